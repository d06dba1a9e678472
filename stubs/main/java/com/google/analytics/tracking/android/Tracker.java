// Stand-in for the Google Analytics v3 client: a tracker. A hit is written to the log instead of
// being sent; none is written while the user has opted out.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private static final String TAG = "Analytics";

	private final GoogleAnalytics analytics;
	private final String trackingId;

	Tracker(GoogleAnalytics analytics, String trackingId) {
		this.analytics = analytics;
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> params) {
		if (analytics.isAppOptOut())
			return;
		if (analytics.getLogger().getLogLevel().compareTo(Logger.LogLevel.INFO) <= 0)
			Log.i(TAG, (analytics.isDryRun() ? "dry run " : "") + trackingId + " " + params);
	}
}
