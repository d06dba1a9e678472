// Stand-in for the Google Analytics v3 client: an uncaught-exception handler that records the
// crash as an exception hit, then hands it on to the handler it wraps.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Tracker tracker;
	private final Thread.UncaughtExceptionHandler originalHandler;

	public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager,
			Thread.UncaughtExceptionHandler originalHandler, Context context) {
		this.tracker = tracker;
		this.originalHandler = originalHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put(Fields.HIT_TYPE, "exception");
		hit.put("&exd", throwable + " (@" + thread.getName() + ")");
		hit.put("&exf", "1");
		tracker.send(hit);
		if (originalHandler != null)
			originalHandler.uncaughtException(thread, throwable);
	}
}
