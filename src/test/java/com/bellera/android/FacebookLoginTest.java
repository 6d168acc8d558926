/*
 * Checks the Facebook login flow end to end. With a user set on Session, the landing's button
 * starts FacebookLogin, which finishes RESULT_OK with the ID and email. Feeding that result back
 * to the landing starts SyncAccountActivity with the same values. With no user, or with no active
 * network, the login must end RESULT_CANCELED.
 */
package com.bellera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bellera.android.facebooklogin.FacebookLogin;
import com.facebook.Session;

import org.junit.Test;

/** The Facebook login. */
public class FacebookLoginTest extends AppTestCase {

	@Test
	public void loginReturnsIdAndEmailThatLandingHandsOnToSyncAccount() throws Exception {
		Session.setStandInUser("fb1", "a@b.c");
		MainSigninActivity main = start(MainSigninActivity.class, new Intent());
		main.findViewById(R.id.btnFacebookLogin).performClick();
		Intent login = nextActivity(main);
		// Built from the very intent the button started, so it runs as the landing launched it.
		final FacebookLogin facebook = start(FacebookLogin.class, login);
		waitFor(() -> facebook.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(facebook).getResultCode());
		Intent data = shadowOf(facebook).getResultIntent();
		assertEquals("fb1", data.getStringExtra("facebookID"));
		assertEquals("a@b.c", data.getStringExtra("email"));
		// The result comes back under the same request intent; the landing is expected to pass the
		// email on under the extra facebookEmail.
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, data);
		Intent sync = nextActivity(main);
		assertEquals(SyncAccountActivity.class.getName(), sync.getComponent().getClassName());
		assertEquals("fb1", sync.getStringExtra("facebookID"));
		assertEquals("a@b.c", sync.getStringExtra("facebookEmail"));
	}

	@Test
	public void failedOrOfflineLoginEndsCancelled() throws Exception {
		final FacebookLogin facebook = start(FacebookLogin.class, new Intent());
		waitFor(() -> facebook.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(facebook).getResultCode());
		Session.setStandInUser("fb1", "a@b.c");
		// Removes the active network; the offline login must finish during setup itself, which is
		// why no waitFor follows.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		FacebookLogin offline = start(FacebookLogin.class, new Intent());
		assertTrue(offline.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(offline).getResultCode());
	}
}
