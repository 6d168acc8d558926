package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK 3.x AppEventsLogger: activateApp reports to Facebook's analytics,
 * so here it does nothing.
 */
public class AppEventsLogger {

	public static void activateApp(Context context, String applicationId) {
	}
}
