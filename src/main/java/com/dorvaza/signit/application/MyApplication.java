/*
 * Process-wide application object whose onCreate configures Google Analytics (dispatch period,
 * logging, an opt-out preference listener and a crash reporter) and records the SDK level in
 * ConstantCodes. Activities use its helpers: a connectivity check, alert dialogs, a red
 * required-field star, and bitmap sampling sized to the display. Typed getters and setters share
 * one private SharedPreferences file. register() gets the GCM registration id and stores it both
 * in ConstantCodes.reg_id and in preferences. If the id is empty it starts GCM registration, and
 * the receiver's broadcast later launches RegisterTask; otherwise RegisterTask posts
 * JsonRequestString to the backend at once.
 */
package com.dorvaza.signit.application;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;
import com.dorvaza.signit.R;
import com.dorvaza.signit.gson.GsonParser;
import com.dorvaza.signit.pojo.ResponsePojo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MyApplication extends Application {

	/**
	 * Held only in memory; no preference accessor below stores it.
	 */
	private String signatureName;

	/**
	 * These public fields live only as long as the process and are shared by any screen that holds
	 * this application object.
	 */
	public Bitmap bitmapCaptured;
	public Boolean isImageSaved = false;
	public Boolean isRateDialogShown = false;
	public static Boolean isHomeStarted = false;

	public static Boolean isSdCardPresent = false;
	/**
	 * Seconds between local dispatches of queued hits.
	 */
	static final int GA_DISPATCH_PERIOD = 30;
	/**
	 * False means hits really go out instead of being dropped locally.
	 */
	static final boolean GA_IS_DRY_RUN = false;
	static final Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.VERBOSE;
	static final String GA_PROPERTY_ID = "UA-XXXXXXXX-X";
	/**
	 * Preference key whose boolean value turns Analytics opt-out on or off.
	 */
	static final String TRACKING_PREF_KEY = "SignItTrackingPref";
	/**
	 * Static so getGaTracker and getGaInstance work without an instance; both stay null until
	 * onCreate has run initializeGa.
	 */
	static Tracker mTracker;
	static GoogleAnalytics mGa;
	// Preferences hold their listeners weakly, so this field keeps the opt-out listener alive.
	private SharedPreferences.OnSharedPreferenceChangeListener trackingPrefListener;

	public String getSignatureName() {
		return signatureName;
	}

	public void setSignatureName(String signatureName) {
		this.signatureName = signatureName;
	}

	/**
	 * The tracker must exist before the ExceptionReporter is built, because that reporter is
	 * handed getGaTracker().
	 */
	private void initializeGa() {
		Logger lg;
		mGa = GoogleAnalytics.getInstance(this);
		mTracker = mGa.getTracker(GA_PROPERTY_ID);
		GAServiceManager.getInstance().setLocalDispatchPeriod(
				GA_DISPATCH_PERIOD);
		mGa.setDryRun(GA_IS_DRY_RUN);
		lg = mGa.getLogger();
		lg.setLogLevel(GA_LOG_VERBOSITY);
		SharedPreferences userPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The listener acts only on changes made after this point; the value already stored is not
		// read here.
		userPrefs
				.registerOnSharedPreferenceChangeListener(trackingPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
					@Override
					public void onSharedPreferenceChanged(
							SharedPreferences sharedPreferences, String key) {
						if (key.equals(TRACKING_PREF_KEY)) {
							GoogleAnalytics.getInstance(
									getApplicationContext())
									.setAppOptOut(
											sharedPreferences.getBoolean(key,
													false));
						}
					}
				});
		// Wraps the previous default handler, so an uncaught exception is reported to Analytics
		// and then still handed on to that handler.
		Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
				getGaTracker(), GAServiceManager.getInstance(),
				Thread.getDefaultUncaughtExceptionHandler(), this);

		Thread.setDefaultUncaughtExceptionHandler(myHandler);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Analytics is set up first so later code can call getGaTracker and get a tracker back.
		initializeGa();
		ConstantCodes.OSversion = Build.VERSION.SDK_INT;
	}

	public static Tracker getGaTracker() {
		return mTracker;
	}

	public static GoogleAnalytics getGaInstance() {
		return mGa;
	}

	/**
	 * Returns true as soon as any network reports connected, and false when none does or the array
	 * is empty.
	 */
	public boolean checkConnectivity() {
		Boolean bNetwork = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfos = cm.getAllNetworkInfo();

		for (NetworkInfo tempNetworkInfo : networkInfos) {
			if (tempNetworkInfo.isConnected()) {
				bNetwork = true;
				break;
			}
		}
		return bNetwork;
	}

	/**
	 * Builds the dialog on the given context, which must be able to show a window, such as an
	 * activity.
	 */
	public void showNetworkDialog(Context mContext) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Alert");
		builder.setMessage(getResources().getString(R.string.msg_connection));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// Back does not dismiss it, so the user must pick one of the two buttons.
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.btnsettings),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Close the dialog and open the wireless settings
						dialog.dismiss();
						Intent intent = new Intent(
								Settings.ACTION_WIRELESS_SETTINGS);

						// Needed because startActivity here runs on the application context, not
						// on an activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.msg_btn_Cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing but close the dialog
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Reads the size of the picture at path, then sets options.inSampleSize to halve it as often as
	 * its longer side still covers the display's, so a full-resolution photo and its rotated copy
	 * fit in memory.
	 */
	public void sampleToDisplay(String path, BitmapFactory.Options options) {
		// First pass fills only outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Expects inSampleSize to be at least 1 on entry, since 0 would divide by zero. Example: a
		// 4000x3000 photo on a 1920x1080 display gives 4000/2 = 2000 ≥ 1920, so the size becomes
		// 2, then 4000/4 = 1000 stops the loop. If the file can't be read, outWidth and outHeight
		// are -1 and the loop never runs.
		while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= Math.max(metrics.widthPixels,
				metrics.heightPixels))
			options.inSampleSize *= 2;
		// Reset so the caller's next decodeFile with these options returns pixels.
		options.inJustDecodeBounds = false;
	}

	/**
	 * A plain alert with a single OK button that only dismisses it.
	 */
	public void showMessage(String message, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Alert");
		builder.setMessage(message);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.msg_btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * CheckBox and EditText both extend TextView, so CheckBox is tested first and the TextView
	 * branch excludes EditText. The current text or hint is re-parsed as HTML with the star
	 * appended, so earlier spans are lost, and a second call adds a second star.
	 */
	public void AddStar(View view) {
		if (view instanceof CheckBox) {
			String data = ((CheckBox) view).getText().toString();
			((CheckBox) view).setText(Html.fromHtml(data
					+ "<font color='#A52A2A'> *</font>"),
					TextView.BufferType.SPANNABLE);

		} else if (view instanceof TextView && !(view instanceof EditText)) {
			String data = ((TextView) view).getText().toString();
			((TextView) view).setText(Html.fromHtml(data
					+ "<font color='#C11B17'> *</font>"),
					TextView.BufferType.SPANNABLE);
		} else if (view instanceof EditText) {
			// For input fields the star goes on the hint, leaving the typed text untouched.
			String data = ((EditText) view).getHint().toString();
			((EditText) view).setHint(Html.fromHtml(data
					+ "<font color='#C11B17'> *</font>"));
		}
	}

	/**
	 * Every accessor below opens the same file named by R.string.SignItPREF in mode 0 (private);
	 * commit writes to disk before returning, blocking the caller.
	 */
	public void SetPasscode(String passcode) {
		SharedPreferences settings = getSharedPreferences(
				getResources().getString(R.string.SignItPREF), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(getResources().getString(R.string.Passcode), passcode);
		editor.commit();
	}

	public void SetEmail(String email) {
		SharedPreferences settings = getSharedPreferences(
				getResources().getString(R.string.SignItPREF), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(getResources().getString(R.string.Email), email);
		editor.commit();
	}

	public void SetUserId(String userid) {
		SharedPreferences settings = getSharedPreferences(
				getResources().getString(R.string.SignItPREF), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(getResources().getString(R.string.UserId), userid);
		editor.commit();
	}

	/**
	 * Getters return "" for strings never stored.
	 */
	public String GetPasscode() {
		SharedPreferences settings = getSharedPreferences(
				getResources().getString(R.string.SignItPREF), 0);
		return settings.getString(getResources().getString(R.string.Passcode), "");
	}

	public String GetUserId() {
		SharedPreferences settings = getSharedPreferences(
				getResources().getString(R.string.SignItPREF), 0);
		return settings.getString(getResources().getString(R.string.UserId), "");
	}

	/**
	 * Defaults to true, so a fresh install counts as a first run until false is stored.
	 */
	public boolean GetIsFirstTime() {
		SharedPreferences settings = getSharedPreferences(
				getResources().getString(R.string.SignItPREF), 0);
		return settings.getBoolean(getResources().getString(R.string.IsFirstTime),
				true);
	}

	public void SetIsFirstTime(boolean isLoggedIn) {
		SharedPreferences settings = getSharedPreferences(
				getResources().getString(R.string.SignItPREF), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(getResources().getString(R.string.IsFirstTime), isLoggedIn);
		editor.commit();
	}

	/**
	 * Defaults to false, while IsAppUpgraded defaults to true.
	 */
	public boolean GetIsAppInstalled() {
		SharedPreferences settings = getSharedPreferences(
				getResources().getString(R.string.SignItPREF), 0);
		return settings.getBoolean(
				getResources().getString(R.string.IsAppInstalled), false);
	}

	public void SetIsAppInstalled(boolean isLoggedIn) {
		SharedPreferences settings = getSharedPreferences(
				getResources().getString(R.string.SignItPREF), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(getResources().getString(R.string.IsAppInstalled), isLoggedIn);
		editor.commit();
	}

	public boolean GetIsAppUpgraded() {
		SharedPreferences settings = getSharedPreferences(
				getResources().getString(R.string.SignItPREF), 0);
		return settings.getBoolean(getResources().getString(R.string.IsAppUpgraded),
				true);
	}

	public void SetIsAppUpgraded(boolean isAppUpgraded) {
		SharedPreferences settings = getSharedPreferences(
				getResources().getString(R.string.SignItPREF), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(getResources().getString(R.string.IsAppUpgraded), isAppUpgraded);
		editor.commit();
	}

	public String GetEmailAddress() {
		SharedPreferences settings = getSharedPreferences(
				getResources().getString(R.string.SignItPREF), 0);
		return settings.getString(getResources().getString(R.string.Email), "");
	}

	public void SetIsLoggedIn(boolean isLoggedIn) {
		SharedPreferences settings = getSharedPreferences(
				getResources().getString(R.string.SignItPREF), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(getResources().getString(R.string.IsLoggedIn), isLoggedIn);
		editor.commit();
	}

	public boolean GetIsLoggedIn() {
		SharedPreferences settings = getSharedPreferences(
				getResources().getString(R.string.SignItPREF), 0);
		return settings.getBoolean(getResources().getString(R.string.IsLoggedIn),
				false);
	}

	/**
	 * Returns 0 when no time has been stored yet.
	 */
	public long getOTPTime() {
		SharedPreferences settings = getSharedPreferences(
				getResources().getString(R.string.SignItPREF), 0);
		return settings.getLong(getResources().getString(R.string.OTPTimePref), 0);
	}

	public void setOTPTime(long time) {
		SharedPreferences settings = getSharedPreferences(
				getResources().getString(R.string.SignItPREF), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(getResources().getString(R.string.OTPTimePref), time);
		editor.commit();
	}

	public String getRegId() {
		SharedPreferences settings = getSharedPreferences(
				getResources().getString(R.string.SignItPREF), 0);
		return settings.getString(getResources().getString(R.string.RegId), "");
	}

	public void setRegId(String id) {
		SharedPreferences settings = getSharedPreferences(
				getResources().getString(R.string.SignItPREF), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(getResources().getString(R.string.RegId), id);
		editor.commit();
	}

	/**
	 * Registering push notification
	 */
	public void register() {
		String SENDER_ID = "YOUR_GCM_SENDER_ID";
		checkNotNull(SENDER_ID, "SENDER_ID");
		// The receiver is registered before GCMRegistrar.register so the later registration
		// broadcast is not missed.
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));
		// These GCMRegistrar checks throw if the device lacks GCM support or the manifest is
		// missing required entries.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		ConstantCodes.reg_id = GCMRegistrar.getRegistrationId(this);
		// Stored even when empty, so preferences hold "" until a real id arrives.
		setRegId(ConstantCodes.reg_id);
		// An empty id means the device is not registered yet: registration runs asynchronously and
		// the receiver posts afterwards. A known id is posted right away.
		if (ConstantCodes.reg_id.equals("")) {
			GCMRegistrar.register(this, SENDER_ID);
		} else {
			new RegisterTask().execute("");
		}
	}

	public class RegisterTask extends AsyncTask<String, Void, ResponsePojo> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ResponsePojo doInBackground(String... params) {
			GsonParser gsonParser = new GsonParser();
			ResponsePojo mObject = new ResponsePojo();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("post_json", JsonRequestString()));
			mObject = (ResponsePojo) gsonParser.PostRequest(
					ConstantCodes.URLPrefix + ConstantCodes.RegisterPushNotification,
					nameValuePairs, mObject);
			return mObject;
		}

		@Override
		protected void onPostExecute(ResponsePojo result) {
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Throws with the R.string.error_config message formatted with the given name.
	 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(getString(R.string.error_config, name));
		}
	}

	/**
	 * Values are read from preferences at call time, so devicetoken is whatever setRegId last
	 * stored, and unique_id is always sent empty.
	 */
	public String JsonRequestString() {
		JsonObject json = new JsonObject();
		json.addProperty("emailaddress",
				GetEmailAddress());
		json.addProperty("devicetoken", getRegId());
		json.addProperty("devicetype", "android");
		json.addProperty("unique_id", "");
		json.addProperty("userId", GetUserId());
		return json.toString();
	}

	/**
	 * Reacts to the broadcast registered in register(). Each branch makes a new RegisterTask,
	 * since an AsyncTask instance can run only once.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString("message");
			// Only on these two messages is the id fetched again and saved before posting; any
			// other message posts the token already stored.
			if (newMessage.trim().equals(getString(R.string.gcm_registered))
					|| newMessage.trim().equals(getString(R.string.server_registered))) {
				ConstantCodes.reg_id = GCMRegistrar.getRegistrationId(MyApplication.this);
				setRegId(ConstantCodes.reg_id);
				new RegisterTask().execute("");
			} else {
				new RegisterTask().execute("");
			}
		}
	};

}
