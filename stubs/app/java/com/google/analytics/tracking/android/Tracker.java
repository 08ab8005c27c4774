/* Stand-in for Google Analytics v3's Tracker: a hit is only logged. */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> hit) {
		Log.i("GoogleAnalytics", trackingId + " " + hit);
	}
}
