// Stand-in for the GCM client library (Google Cloud Messaging): a push service that Maven Central
// does not serve. The app's service extends it; onHandleIntent hands each Intent from the push
// service (here GCMRegistrar.register, or a test) to the matching callback.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {
	private static final String TAG = "GCMBaseIntentService";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService" + Arrays.toString(senderIds));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		Context context = this;
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra("error");
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (unregistered != null) {
				String oldId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldId);
			} else if (error != null) {
				// SERVICE_NOT_AVAILABLE is recoverable: onError hears of it only if
				// onRecoverableError gives up (returns false).
				if (!"SERVICE_NOT_AVAILABLE".equals(error) || !onRecoverableError(context, error))
					onError(context, error);
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				onDeletedMessages(context, parseCount(intent.getStringExtra("total_deleted")));
			} else {
				onMessage(context, intent);
			}
		} else {
			Log.w(TAG, "Unknown intent " + action);
		}
	}

	private static int parseCount(String total) {
		try {
			return total == null ? 0 : Integer.parseInt(total);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/** Returns true to keep waiting for the service, false to report the error to onError. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}
