// Stand-in for the GCM client library (Google Cloud Messaging): a push service that Maven Central
// does not serve. It keeps the registration id and the "registered on server" flag in
// SharedPreferences, and register() plays the push service: it makes a registration id and hands
// it to the app's GCMBaseIntentService in a REGISTRATION Intent through startService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static final String TAG = "GCMRegistrar";
	private static final String PREFS = "gcm_stand_in";
	private static final String KEY_REG_ID = "registrationId";
	private static final String KEY_ON_SERVER = "registeredOnServer";

	private GCMRegistrar() {
	}

	/** Throws when the device cannot receive push messages (before Android 2.2). */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			throw new UnsupportedOperationException("Device must be at least API level 8");
	}

	/** Throws when the manifest declares no service that extends GCMBaseIntentService. */
	public static void checkManifest(Context context) {
		if (findService(context) == null)
			throw new IllegalStateException("No GCMBaseIntentService declared in the manifest of "
					+ context.getPackageName());
	}

	/** The stored registration id, or "" when the device is not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	/** Asks for a registration: the app's service receives a new registration id. */
	public static void register(Context context, String... senderIds) {
		String service = findService(context);
		if (service == null) {
			Log.e(TAG, "No GCMBaseIntentService to register");
			return;
		}
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setClassName(context.getPackageName(), service);
		intent.putExtra("registration_id", "stand-in-" + UUID.randomUUID());
		context.startService(intent);
	}

	/** Called when the context that registered goes away; this stand-in holds nothing for it. */
	public static void onDestroy(Context context) {
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(KEY_ON_SERVER, false);
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(KEY_REG_ID, regId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The class name of the manifest's service that extends GCMBaseIntentService, or null. */
	private static String findService(Context context) {
		try {
			ServiceInfo[] services = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
			if (services == null)
				return null;
			for (ServiceInfo info : services) {
				Class<?> type = Class.forName(info.name, false, context.getClassLoader());
				if (GCMBaseIntentService.class.isAssignableFrom(type))
					return info.name;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Package not found", e);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Service class not found", e);
		}
		return null;
	}
}
