/*
 * Stand-in for Google Analytics v3, which no registry reachable here serves: a plain stand-in for the
 * analytics service that only logs each hit.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
