/*
 * Drives the sign-in form. login starts a fresh SigninActivity, fills both fields and clicks the
 * button. Empty fields must get an error on that field, a wrong password the invalid-login dialog,
 * and the right password must store login state and user ID in Constant.db and start MainActivity.
 */
package com.bellera.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.bellera.android.utils.Constant;

import org.junit.Test;

/** Sign in. */
public class SigninActivityTest extends AppTestCase {

	/**
	 * Replaced by each login call, so field always reads from the screen started last.
	 */
	private SigninActivity signin;

	private EditText field(int id) {
		return (EditText) signin.findViewById(id);
	}

	private void login(String username, String password) {
		signin = start(SigninActivity.class, new Intent());
		field(R.id.edUsername).setText(username);
		field(R.id.edPassword).setText(password);
		signin.findViewById(R.id.btnLogin).performClick();
	}

	@Test
	public void emptyFieldGetsError() {
		login("", "pw");
		// getError can be null; String.valueOf turns that into "null", so the assertion fails
		// instead of throwing.
		assertEquals(app().getString(R.string.errUsername), String.valueOf(field(R.id.edUsername).getError()));
		login("e@b.c", "");
		assertEquals(app().getString(R.string.errPassword), String.valueOf(field(R.id.edPassword).getError()));
	}

	@Test
	public void wrongPasswordShowsErrorBox() throws Exception {
		api("post/postUserRegister", "email", "w@b.c", "password", "pw");
		login("w@b.c", "bad");
		// dialogMessage is compared as text, so the wait keeps polling while no dialog exists.
		waitFor(() -> app().getString(R.string.err_invalid_login_msg).equals(String.valueOf(dialogMessage())));
	}

	@Test
	public void rightPasswordStoresSessionAndOpensMain() throws Exception {
		String userID = api("post/postUserRegister", "email", "r@b.c", "password", "pw").getString("user_id");
		login("r@b.c", "pw");
		waitFor(() -> signin.isFinishing());
		assertEquals(Constant.VALUE_LOGIN_YES, Constant.db.getCustomData(Constant.KEY_LOGIN));
		assertEquals(userID, Constant.db.getCustomData(Constant.KEY_USER_ID));
		assertEquals(MainActivity.class.getName(), nextActivity(signin).getComponent().getClassName());
	}
}
