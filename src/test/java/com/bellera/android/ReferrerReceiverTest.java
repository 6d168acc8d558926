/*
 * Sends the install referrer broadcast and waits for the app's log line reporting a successful
 * campaign call. The referrer should then be stored in default preferences with a non-empty
 * transaction ID, while MOBILE-CAMPAIGN-STATUS stays false. Signing in with an account registered
 * through api should later set that flag to true.
 */
package com.bellera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Install referrer tracking. */
public class ReferrerReceiverTest extends AppTestCase {

	@Test
	public void referrerStoredAndCampaignConfirmedOnceSignedIn() throws Exception {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=t"));
		// Polls the log under the app's tag, since the test waits on that message to know the
		// referrer work has ended.
		waitFor(() -> ShadowLog.getLogsForTag("Bellera").stream().anyMatch(l -> l.msg.contains("CAMPAIGN STATUS: SUCCESSFUL")));
		assertEquals("utm_source=t", prefs.getString("ReffererValue", null));
		assertTrue(prefs.getBoolean("ReferrerValueFound", false));
		assertFalse(prefs.getString("TransactionId", "").isEmpty());
		assertFalse(prefs.getBoolean("MOBILE-CAMPAIGN-STATUS", false));
		// The campaign status is confirmed only after a real sign-in, so an account is registered
		// first.
		api("post/postUserRegister", "email", "c@b.c", "password", "pw");
		SigninActivity signin = start(SigninActivity.class, new Intent());
		((EditText) signin.findViewById(R.id.edUsername)).setText("c@b.c");
		((EditText) signin.findViewById(R.id.edPassword)).setText("pw");
		signin.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> prefs.getBoolean("MOBILE-CAMPAIGN-STATUS", false));
	}
}
