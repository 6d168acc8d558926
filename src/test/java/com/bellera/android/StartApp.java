/*
 * Starts the app from the launch intent the package manager reports, then polls for up to 30
 * seconds until the splash starts another activity or shows a dialog. If another activity was
 * started, it builds that activity from its intent and prints its class; otherwise it prints the
 * dialog message, or that nothing was reached. Nothing is asserted, so only exceptions fail it. It
 * starts no backend of its own, so whatever answers web_url decides the path.
 */
package com.bellera.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app from its launcher entry under Robolectric, against the backend stand-in that is
 * already running (see README), and prints the screen it reaches. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.bellera.android");
		// SplashActivity is always the class built, with the launch intent passed in as its
		// intent.
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		System.out.println("Started " + launch.getComponent().getClassName());
		long deadline = System.currentTimeMillis() + 30000;
		Intent next = null;
		AlertDialog dialog = null;
		// Stops at the first started intent or dialog; the 10 ms sleep lets background work move
		// on between rounds.
		while (next == null && dialog == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			Thread.sleep(10);
		}
		if (next != null) {
			// The class is loaded by name from the intent; asSubclass throws if it is not an
			// Activity.
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Activity reached = Robolectric.buildActivity(screen, next).setup().get();
			System.out.println("Reached " + reached.getClass().getName());
		} else if (dialog != null) {
			System.out.println("Stayed on the splash with the dialog: " + shadowOf(dialog).getMessage());
		} else {
			System.out.println("Reached no other screen in 30 s");
		}
	}
}
