/*
 * Clicks each of the three buttons on the signed-out landing and checks which activity each one
 * starts; each nextActivity call consumes one intent, so each check sees only the click just
 * before it.
 */
package com.bellera.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.bellera.android.facebooklogin.FacebookLogin;

import org.junit.Test;

/** The signed-out landing. */
public class MainSigninActivityTest extends AppTestCase {

	@Test
	public void buttonsOpenSigninSignupAndFacebookLogin() {
		MainSigninActivity main = start(MainSigninActivity.class, new Intent());
		main.findViewById(R.id.btnSignin).performClick();
		assertEquals(SigninActivity.class.getName(), nextActivity(main).getComponent().getClassName());
		main.findViewById(R.id.btnSignup).performClick();
		assertEquals(SignupActivity.class.getName(), nextActivity(main).getComponent().getClassName());
		main.findViewById(R.id.btnFacebookLogin).performClick();
		assertEquals(FacebookLogin.class.getName(), nextActivity(main).getComponent().getClassName());
	}
}
