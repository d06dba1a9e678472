// Stand-in for the Google Analytics v3 client: the dispatcher. Trackers write each hit to the log
// at once, so there is nothing to dispatch later.
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager instance = new GAServiceManager();

	private GAServiceManager() {
	}

	public static GAServiceManager getInstance() {
		return instance;
	}

	public void setLocalDispatchPeriod(int seconds) {
		// Nothing is queued, so the period has no effect.
	}
}
