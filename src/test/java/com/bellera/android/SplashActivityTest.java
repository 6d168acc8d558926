/*
 * Starts the splash screen and checks where its version check leads. By default it opens the
 * signed-out landing and saves the video limit as a preference. A signed-in user with the server's
 * version set to "1.00" goes to MainActivity. Any other version shows the update dialog with no
 * next screen and no saved limit, and a stopped server shows the HTTP error dialog.
 */
package com.bellera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.bellera.android.utils.Constant;
import com.bellera.android.utils.Util;
import com.bellera.backend.BackendServer;

import org.junit.Test;

/** The version check at launch. */
public class SplashActivityTest extends AppTestCase {

	@Test
	public void sameVersionSavesSettingsAndOpensSignedOutLanding() throws Exception {
		final SplashActivity splash = start(SplashActivity.class, new Intent());
		waitFor(() -> splash.isFinishing());
		assertEquals(MainSigninActivity.class.getName(), nextActivity(splash).getComponent().getClassName());
		// The expected value is compared as a string, exactly as saved.
		assertEquals("52428800", Util.getPreferenceValue(app(), Constant.KEY_VIDEO_LIMIT_SIZE));
	}

	@Test
	public void signedInUserWithSameVersionNumberOpensMainActivity() throws Exception {
		signedInUser("s@b.c");
		// settings and server are shared by the whole class, so each test that changes a key
		// removes it in finally.
		settings.setProperty("version", "1.00");
		try {
			final SplashActivity splash = start(SplashActivity.class, new Intent());
			waitFor(() -> splash.isFinishing());
			assertEquals(MainActivity.class.getName(), nextActivity(splash).getComponent().getClassName());
		} finally {
			settings.remove("version");
		}
	}

	@Test
	public void otherVersionShowsUpdateDialog() throws Exception {
		settings.setProperty("version", "2.0");
		try {
			SplashActivity splash = start(SplashActivity.class, new Intent());
			waitFor(() -> dialogMessage() != null);
			assertEquals(app().getString(R.string.alert_app_version_update), String.valueOf(dialogMessage()));
			assertNull(nextActivity(splash));
			// An empty string shows that the settings were not saved.
			assertEquals("", Util.getPreferenceValue(app(), Constant.KEY_VIDEO_LIMIT_SIZE));
		} finally {
			settings.remove("version");
		}
	}

	@Test
	public void serverDownShowsErrorBox() throws Exception {
		// The finally block starts a new server with the same settings and assigns it to server,
		// so later tests and stopBackend have a running instance.
		server.stop();
		try {
			start(SplashActivity.class, new Intent());
			waitFor(() -> dialogMessage() != null);
			assertEquals(app().getString(R.string.err_http_msg), String.valueOf(dialogMessage()));
		} finally {
			server = BackendServer.start(settings);
		}
	}
}
