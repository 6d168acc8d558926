package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Facebook SDK 3.x UiLifecycleHelper. A login's outcome arrives once the activity
 * is resumed: onResume posts it to the main looper, so it is delivered after the activity's own
 * onResume has finished. The other lifecycle calls do nothing.
 */
public class UiLifecycleHelper {

	/**
	 * The callback is ignored; the SDK's helper passes every state change of the active session to
	 * it.
	 */
	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	/** Delivers the outcome of the active session's recorded login request, if there is one. */
	public void onResume() {
		final Session session = Session.getActiveSession();
		final Session.StatusCallback callback = session.takePendingCallback();
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				session.finishLogin(callback);
			}
		});
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
