/*
 * Drives the sign-up form with email and password varied, while city and mobile are always filled.
 * An empty password and an email without an at sign must get field errors, and an email already
 * registered through api must bring the email-exists dialog. A new email must end with the session
 * stored, the user ID matching what validateLogin returns, and MainActivity started with
 * FIRST_LOGIN set to "1".
 */
package com.bellera.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.bellera.android.utils.Constant;

import org.junit.Test;

/** Sign up. */
public class SignupActivityTest extends AppTestCase {

	private SignupActivity signup;

	private EditText field(int id) {
		return (EditText) signup.findViewById(id);
	}

	private void signup(String email, String password) {
		signup = start(SignupActivity.class, new Intent());
		field(R.id.edEmailAddress).setText(email);
		field(R.id.edPassword).setText(password);
		field(R.id.edCity).setText("Pune");
		field(R.id.edMobile).setText("123");
		signup.findViewById(R.id.btnSignup).performClick();
	}

	@Test
	public void emptyFieldOrBadEmailGetsFieldError() {
		signup("e@b.c", "");
		assertEquals(app().getString(R.string.errPassword), String.valueOf(field(R.id.edPassword).getError()));
		// Dots but no at sign are expected to fail the email check.
		signup("e.b.c", "pw");
		assertEquals(app().getString(R.string.errInValidEmail), String.valueOf(field(R.id.edEmailAddress).getError()));
	}

	@Test
	public void takenEmailShowsErrorBox() throws Exception {
		api("post/postUserRegister", "email", "t@b.c", "password", "pw");
		signup("t@b.c", "pw");
		waitFor(() -> app().getString(R.string.err_email_exists_msg).equals(String.valueOf(dialogMessage())));
	}

	@Test
	public void newEmailStoresSessionAndOpensMainAsFirstLogin() throws Exception {
		signup("n@b.c", "pw");
		waitFor(() -> signup.isFinishing());
		// The new user's ID is read back by logging in through the API, so it can be compared with
		// what the app stored.
		String userID = api("get/validateLogin", "username", "n@b.c", "password", "pw").getString("user_id");
		assertEquals(Constant.VALUE_LOGIN_YES, Constant.db.getCustomData(Constant.KEY_LOGIN));
		assertEquals(userID, Constant.db.getCustomData(Constant.KEY_USER_ID));
		Intent main = nextActivity(signup);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("1", main.getStringExtra("FIRST_LOGIN"));
	}
}
