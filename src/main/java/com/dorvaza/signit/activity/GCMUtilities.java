package com.dorvaza.signit.activity;

import android.content.Context;
import android.content.Intent;

/**
 * Push helpers: hands a message to the receivers that MyApplication and Register register for
 * the display action.
 */
public final class GCMUtilities {

	private static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";
	private static final String EXTRA_MESSAGE = "message";

	public static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
