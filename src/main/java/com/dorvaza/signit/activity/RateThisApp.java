package com.dorvaza.signit.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dorvaza.signit.R;

/**
 * Asks the user to rate the app once it has been launched often enough or used long enough.
 * Splash counts each launch; Menu asks once per process whether the dialog is due.
 */
public class RateThisApp {

	private static final String PREF_NAME = "RateThisApp";
	private static final String KEY_INSTALL_DATE = "rta_install_date";
	private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
	private static final String KEY_OPT_OUT = "rta_opt_out";
	private static final int LAUNCH_TIMES_THRESHOLD = 7;
	private static final long DAYS_THRESHOLD_MILLIS = 10L * 24 * 60 * 60 * 1000;

	/**
	 * Counts a launch; the first one also stores the time that the days are counted from.
	 */
	public static void onStart(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		if (pref.getLong(KEY_INSTALL_DATE, 0) == 0)
			editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
		editor.putInt(KEY_LAUNCH_TIMES, pref.getInt(KEY_LAUNCH_TIMES, 0) + 1);
		editor.commit();
	}

	/**
	 * Shows the rate dialog when the user has not opted out and either threshold is reached.
	 */
	public static void showRateDialogIfNeeded(final Context context) {
		final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (pref.getBoolean(KEY_OPT_OUT, false))
			return;
		long installDate = pref.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
		if (pref.getInt(KEY_LAUNCH_TIMES, 0) < LAUNCH_TIMES_THRESHOLD
				&& System.currentTimeMillis() - installDate < DAYS_THRESHOLD_MILLIS)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.RateTitle));
		builder.setMessage(context.getResources().getString(R.string.RateMessage));
		builder.setPositiveButton(context.getResources().getString(R.string.RateNow),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Once rated, the user is not asked again.
						pref.edit().putBoolean(KEY_OPT_OUT, true).commit();
						dialog.dismiss();
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
					}
				});
		builder.setNeutralButton(context.getResources().getString(R.string.RateLater),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Starts counting launches and days afresh.
						pref.edit().putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
								.putInt(KEY_LAUNCH_TIMES, 0).commit();
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(context.getResources().getString(R.string.RateNever),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pref.edit().putBoolean(KEY_OPT_OUT, true).commit();
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
}
