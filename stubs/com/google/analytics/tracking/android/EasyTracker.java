/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no registry here serves.
 * It keeps the app's calls working and sends nothing anywhere: no network.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class EasyTracker {

	private static EasyTracker sInstance;

	public static EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}

	/**
	 * Discards params, unlike Analytics, which sends them.
	 */
	public void send(Map<String, String> params) {
	}
}
