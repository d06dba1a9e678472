/*
 * Runs the one-time passcode (OTP) screen: the user types the code sent to their email, and a
 * verify request posts it with the user's stored details and device fields as a single JSON form
 * field. When the server answers with a non-"0" result flag and a message, the user is marked
 * logged in and sent to Help on first run or to Menu otherwise. A countdown from the stored OTP
 * send time keeps the resend button disabled for two minutes. A successful resend resets that time
 * and restarts the countdown. Network calls run in AsyncTasks that show a spinning progress button
 * while they run.
 */
package com.dorvaza.signit.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.JsonObject;
import com.dorvaza.signit.R;
import com.dorvaza.signit.application.ConstantCodes;
import com.dorvaza.signit.application.MyApplication;
import com.dorvaza.signit.gson.GsonParser;
import com.dorvaza.signit.pojo.ResponsePojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Verification extends Activity implements View.OnClickListener
{
	private EditText txtVerificationCode;
	private TextView txtVerificationText, txtCounter;
	private Button btnVerify, btnResendOtp;
	private ImageButton btnProgress;
	/**
	 * Stored OTP send time in milliseconds; the application keeps it in seconds, so each reader
	 * multiplies by 1000.
	 */
	private Long tsLong = 0L;
	/**
	 * Countdown that enables resend when it ends; it is replaced after each successful resend and
	 * cancelled on back, on destroy and on successful verify.
	 */
	private MyCounter timer;
	private Animation mAnim_rotation;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.verification);
		initComponents();
		addListeners();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		MyApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}

	private void addListeners()
	{
		btnVerify.setOnClickListener(this);
		btnResendOtp.setOnClickListener(this);
	}

	public void initComponents()
	{
		// Send an AppView hit.
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		hitParameters.put("&t", "appview");
		hitParameters.put("&cd", getResources().getString(R.string.VerificationScreen));
		MyApplication.getGaTracker().send(hitParameters);

		txtVerificationCode = (EditText) findViewById(R.id.txtVerificationCode);
		btnProgress = (ImageButton) findViewById(R.id.btnVerificationProgress);
		btnVerify = (Button) findViewById(R.id.btnVerify);
		btnResendOtp = (Button) findViewById(R.id.btnResendOtp);
		btnResendOtp.setEnabled(false);
		txtVerificationText = (TextView) findViewById(R.id.txtVerificationText);
		txtCounter = (TextView) findViewById(R.id.txtCounter);

		txtVerificationCode.setTypeface(Typeface.DEFAULT);
		txtVerificationCode.setTransformationMethod(new PasswordTransformationMethod());

		// Resend becomes available two minutes after the OTP was sent
		tsLong = ((MyApplication) getApplicationContext()).getOTPTime() * 1000;
		Long time = (tsLong + 2 * 60 * 1000) - System.currentTimeMillis();

		// Ticks every second to update txtCounter, then hides it and enables resend in onFinish.
		timer = new MyCounter(time, 1000);
		timer.start();

		txtVerificationText.setText("Enter One Time Passcode (OTP) sent to your registered email address "
				+ ((MyApplication) getApplicationContext()).GetEmailAddress());

		// An infinite repeat keeps the spinner rotating until HideProgress clears it.
		mAnim_rotation = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh);
		mAnim_rotation.setRepeatCount(Animation.INFINITE);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Cancelling stops onTick/onFinish from updating views of a screen being left.
		if (timer != null)
			timer.cancel();
		finish();
	}

	/**
	 * Returns false and shows the emptyOTP message when the trimmed input is empty;
	 * whitespace-only input counts as empty.
	 */
	public boolean CheckValidation()
	{
		boolean isValid = false;

		if (txtVerificationCode.getText().toString().trim().equalsIgnoreCase("")
				|| txtVerificationCode.getText().toString().trim().length() == 0)
		{
			isValid = false;
			((MyApplication) getApplicationContext()).showMessage(getResources().getString(R.string.emptyOTP), this);
		}
		else
		{
			isValid = true;
		}
		return isValid;
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();

		switch (id)
		{
		case R.id.btnResendOtp:
			// Compares whole seconds since the stored OTP time; at 60 or fewer seconds the click
			// does nothing.
			if ((System.currentTimeMillis() / 1000) - ((MyApplication) getApplicationContext()).getOTPTime() > 60)
			{
				if (((MyApplication) getApplicationContext()).checkConnectivity())
				{
					// Build and send an Event.
					MyApplication.getGaTracker().send(
							MapBuilder.createEvent(getResources().getString(R.string.VerificationScreen),
									getResources().getString(R.string.ResendOTP),
									getResources().getString(R.string.ResendOTP), null).build());
					new ResendOtpTask().execute();
				}
				else
					((MyApplication) getApplicationContext()).showNetworkDialog(this);

			}

			break;
		case R.id.btnVerify:
			// Validation comes before the connectivity check, so an empty code never reaches the
			// network.
			if (CheckValidation())
			{
				if (((MyApplication) getApplicationContext()).checkConnectivity())
				{
					// Build and send an Event.
					MyApplication.getGaTracker().send(
							MapBuilder.createEvent(getResources().getString(R.string.VerificationScreen),
									getResources().getString(R.string.Verify), getResources()
											.getString(R.string.Verify), null).build());
					new VerifyTask().execute();
				}
				else
					((MyApplication) getApplicationContext()).showNetworkDialog(this);
			}
			break;

		default:
			break;
		}

	}

	public class MyCounter extends CountDownTimer
	{
		public MyCounter(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish()
		{
			txtCounter.setVisibility(View.GONE);
			btnResendOtp.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			// Integer division drops the fraction, so 89999 ms shows as 89 seconds.
			long seconds = (millisUntilFinished / 1000);

			txtCounter.setText("Resend OTP button will be activated after " + seconds +" seconds.");
		}
	}

	/**
	 * Body for the resend request: email address and user id from the application, serialized as a
	 * JSON string.
	 */
	public String JsonOTPRequestString()
	{
		JsonObject obj = new JsonObject();

		obj.addProperty("emailaddress", ((MyApplication) getApplicationContext()).GetEmailAddress());
		obj.addProperty("userId", ((MyApplication) getApplicationContext()).GetUserId());

		return obj.toString();
	}

	/**
	 * Body for the verify request; it reads the code as typed, untrimmed, at the moment the
	 * background task builds it, with fixed "Y" active flag and "android" device type.
	 */
	public String JsonVerifyRequestString()
	{
		JsonObject obj = new JsonObject();
		obj.addProperty("name", ConstantCodes.userName);
		obj.addProperty("pinno", ConstantCodes.userPinNo);
		obj.addProperty("emailaddress", ((MyApplication) getApplicationContext()).GetEmailAddress());
		obj.addProperty("otp", txtVerificationCode.getText().toString());
		obj.addProperty("userId", ((MyApplication) getApplicationContext()).GetUserId());
		obj.addProperty("is_active", "Y");
		obj.addProperty("devicetoken", ConstantCodes.reg_id);
		obj.addProperty("devicetype", "android");
		obj.addProperty("unique_id", "");

		return obj.toString();
	}

	private void ShowProgress()
	{
		btnProgress.setVisibility(View.VISIBLE);
		btnProgress.startAnimation(mAnim_rotation);

	}

	private void HideProgress()
	{
		btnProgress.setVisibility(View.GONE);
		btnProgress.clearAnimation();
	}

	/**
	 * Posts the resend request; on a non-"0" result flag with a non-empty message it restarts the
	 * two-minute lock, and on "0" it shows the server message.
	 */
	private class ResendOtpTask extends AsyncTask<String, Void, ResponsePojo>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			ShowProgress();
		}

		@Override
		protected ResponsePojo doInBackground(String... params)
		{
			GsonParser gsonParser = new GsonParser();
			ResponsePojo mObject = new ResponsePojo();

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			// The JSON goes in one form field named post_json rather than as separate parameters.
			nameValuePairs.add(new BasicNameValuePair("post_json", JsonOTPRequestString()));

			return (ResponsePojo) gsonParser.PostRequest(ConstantCodes.URLPrefix
					+ ConstantCodes.ResendOTP, nameValuePairs, mObject);
		}

		@Override
		protected void onPostExecute(ResponsePojo result)
		{
			super.onPostExecute(result);
			HideProgress();
			// A null result only hides the progress spinner; the user gets no message.
			if (result != null)
			{
				if (!result.getResultflag().equalsIgnoreCase("0"))
				{
					if (result.getMessage() != null && result.getMessage().length() > 0)
					{
						((MyApplication) getApplicationContext())
								.setOTPTime(System.currentTimeMillis() / 1000);

						tsLong = ((MyApplication) getApplicationContext())
								.getOTPTime() * 1000;
						
						Long time = (tsLong + 2 * 60 * 1000) - System.currentTimeMillis();

						timer = new MyCounter(time, 1000);
						timer.start();
						txtCounter.setVisibility(View.VISIBLE);
						btnResendOtp.setEnabled(false);
					}
				}
				else
				{
					if (result.getMessage() != null && result.getMessage().length() > 0)
					{
						((MyApplication) getApplicationContext()).showMessage(result.getMessage(), Verification.this);
					}
				}
			}
		}
	}

	/**
	 * Posts the verify request; success is a non-"0" result flag together with a non-empty
	 * message, and a "0" flag shows the server message.
	 */
	private class VerifyTask extends AsyncTask<String, Void, ResponsePojo>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			ShowProgress();
		}

		@Override
		protected ResponsePojo doInBackground(String... params)
		{
			GsonParser gsonParser = new GsonParser();
			ResponsePojo mObject = new ResponsePojo();

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("post_json", JsonVerifyRequestString()));

			return (ResponsePojo) gsonParser.PostRequest(ConstantCodes.URLPrefix
					+ ConstantCodes.AuthenticateOTP, nameValuePairs, mObject);
		}

		@Override
		protected void onPostExecute(ResponsePojo result)
		{
			super.onPostExecute(result);
			HideProgress();
			if (result != null)
			{
				if (!result.getResultflag().equalsIgnoreCase("0"))
				{
					if (result.getMessage() != null && result.getMessage().length() > 0)
					{
						// Registration is requested only when the stored registration id is
						// non-null but empty, and only when the device is online.
						if (((MyApplication) getApplicationContext()).getRegId() != null
								&& ((MyApplication) getApplicationContext()).getRegId().length() == 0)
						{
							if (((MyApplication) getApplicationContext()).checkConnectivity())
								((MyApplication) getApplicationContext()).register();
						}
						((MyApplication) getApplicationContext()).SetIsLoggedIn(true);
						if (timer != null)
							timer.cancel();
						// First-run users go to Help, others to Menu; finish removes this screen
						// from the back stack, and the zero transitions switch without animation.
						if (((MyApplication) getApplicationContext()).GetIsFirstTime())
						{
							Intent intent;
							intent = new Intent(Verification.this, Help.class);
							startActivity(intent);
							overridePendingTransition(0, 0);
							finish();

						}
						else
						{
							Intent intent;
							intent = new Intent(Verification.this, Menu.class);
							startActivity(intent);
							overridePendingTransition(0, 0);
							finish();
						}
					}
				}
				else
				{
					if (result != null)
					{
						if (result.getMessage() != null && result.getMessage().length() > 0)
						{
							((MyApplication) getApplicationContext())
									.showMessage(result.getMessage(), Verification.this);
						}
					}
				}
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancels the countdown if the activity is destroyed while it is still running.
		if (timer != null)
			timer.cancel();
	}

}
