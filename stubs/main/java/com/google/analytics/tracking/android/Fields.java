// Stand-in for the Google Analytics v3 client: the keys of a hit's parameter map.
package com.google.analytics.tracking.android;

public class Fields {
	public static final String HIT_TYPE = "&t";
	public static final String SCREEN_NAME = "&cd";
}
