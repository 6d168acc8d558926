/*
 * Covers linking a Facebook login to an account. facebook() builds the intent carrying the
 * Facebook ID and email that the landing passes on. With YES, which is checked by default, an
 * existing account's email and password sign that user in. With NO, entering city and mobile
 * creates a user under the Facebook email. SyncAccountYES_Activity is also driven directly: it
 * must show the invalid-login dialog on a wrong password and then accept the right one on the same
 * screen.
 */
package com.bellera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.bellera.android.utils.Constant;
import com.bellera.android.utils.Util;

import org.junit.Test;

/** Linking a Facebook login to a Bellera account. */
public class SyncAccountActivityTest extends AppTestCase {

	private static Intent facebook() {
		return new Intent().putExtra("facebookID", "fb1").putExtra("facebookEmail", "f@b.c");
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String register(String email) throws Exception {
		return api("post/postUserRegister", "email", email, "password", "pw").getString("user_id");
	}

	/**
	 * Checks the login flag and user ID in Constant.db and that MainActivity was the next screen,
	 * consuming that started intent.
	 */
	private static void assertSignedInToMain(Activity activity, String userID) {
		assertEquals(Constant.VALUE_LOGIN_YES, Constant.db.getCustomData(Constant.KEY_LOGIN));
		assertEquals(userID, Constant.db.getCustomData(Constant.KEY_USER_ID));
		assertEquals(MainActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
	}

	@Test
	public void yesSignsInExistingUser() throws Exception {
		String userID = register("y@b.c");
		final SyncAccountActivity sync = start(SyncAccountActivity.class, facebook());
		assertTrue(((RadioButton) sync.findViewById(R.id.radioAccountYES)).isChecked());
		type(sync, R.id.edUsername, "y@b.c");
		type(sync, R.id.edPassword, "pw");
		sync.findViewById(R.id.btnSignup).performClick();
		waitFor(() -> sync.isFinishing());
		assertSignedInToMain(sync, userID);
	}

	@Test
	public void noMakesUserForFacebookEmail() throws Exception {
		final SyncAccountActivity sync = start(SyncAccountActivity.class, facebook());
		// Clicking NO switches the form, so city and mobile are filled only after it.
		sync.findViewById(R.id.radioAccountNO).performClick();
		type(sync, R.id.edCity, "Pune");
		type(sync, R.id.edMobile, "123");
		sync.findViewById(R.id.btnSignup).performClick();
		waitFor(() -> sync.isFinishing());
		// Looks up the created user by logging in with the Facebook email and an empty password,
		// which the new account is expected to accept.
		String userID = api("get/validateLogin", "username", "f@b.c", "password", "").getString("user_id");
		// Only the NO path also checks that the user ID was saved as a preference.
		assertEquals(userID, Util.getPreferenceValue(app(), Constant.KEY_USER_ID));
		assertSignedInToMain(sync, userID);
	}

	@Test
	public void existingAccountScreenRejectsWrongPasswordThenSignsIn() throws Exception {
		String userID = register("z@b.c");
		final SyncAccountYES_Activity sync = start(SyncAccountYES_Activity.class, facebook());
		type(sync, R.id.edUsername, "z@b.c");
		type(sync, R.id.edPassword, "bad");
		sync.findViewById(R.id.btnSignup).performClick();
		waitFor(() -> app().getString(R.string.err_invalid_login_msg).equals(String.valueOf(dialogMessage())));
		// Only the password is retyped, so the same activity must still accept a second attempt
		// after the error dialog.
		type(sync, R.id.edPassword, "pw");
		sync.findViewById(R.id.btnSignup).performClick();
		waitFor(() -> sync.isFinishing());
		assertSignedInToMain(sync, userID);
	}
}
