/*
 * Registers a user, removes the active network and submits valid credentials on the sign-in
 * screen. The background task must show the network error dialog and start no activity, so the
 * offline check has to come before any server call.
 */
package com.bellera.android.base;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.bellera.android.AppTestCase;
import com.bellera.android.R;
import com.bellera.android.SigninActivity;

import org.junit.Test;

/** The network check of the background tasks. */
public class BaseTaskTest extends AppTestCase {

	@Test
	public void offlineTaskShowsNetworkErrorInsteadOfCallingServer() throws Exception {
		// Registering first means the credentials would succeed online, leaving the missing
		// network as the only cause of failure.
		api("post/postUserRegister", "email", "off@x.com", "password", "secret");
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SigninActivity signin = start(SigninActivity.class, new Intent());
		((EditText) signin.findViewById(R.id.edUsername)).setText("off@x.com");
		((EditText) signin.findViewById(R.id.edPassword)).setText("secret");
		signin.findViewById(R.id.btnLogin).performClick();
		String network = signin.getString(R.string.err_network_msg);
		waitFor(() -> network.equals(String.valueOf(dialogMessage())));
		// No MainActivity may start while offline.
		assertNull(nextActivity(signin));
	}
}
