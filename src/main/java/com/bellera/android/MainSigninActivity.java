/*
 * Entry screen for signed-out users, with one click handler per button. Sign in and sign up are
 * plain activity starts. Facebook login is started for a result, and only an OK result with data
 * is passed on. Its facebookID and email extras are handed to SyncAccountActivity.
 */
package com.bellera.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bellera.android.base.BaseActivity;
import com.bellera.android.facebooklogin.FacebookLogin;

/**
 * Landing screen while signed out: opens sign in, sign up or the Facebook login. A successful
 * Facebook login goes on to SyncAccountActivity with the Facebook id and e-mail.
 */
public class MainSigninActivity extends BaseActivity {

	/**
	 * Tells the Facebook login result apart from any other result arriving in onActivityResult.
	 */
	private static final int REQUEST_CODE_FACEBOOK_LOGIN = 101;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The landing layout is shown without an action bar.
		getSupportActionBar().hide();
		setContentView(R.layout.activity_main_signin);
		// TAG and mContext are fields of BaseActivity, set here for its use.
		TAG = "MAIN_SIGNIN_ACTIVITY";
		mContext = this;
	}

	public void btnSigninClick(View v) {
		startActivity(new Intent(this, SigninActivity.class));
	}

	public void btnSignupClick(View v) {
		startActivity(new Intent(this, SignupActivity.class));
	}

	public void btnFacebookLoginClick(View v) {
		startActivityForResult(new Intent(this, FacebookLogin.class), REQUEST_CODE_FACEBOOK_LOGIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled login, or one without an answer, leaves the user on this screen.
		if (requestCode == REQUEST_CODE_FACEBOOK_LOGIN && resultCode == RESULT_OK && data != null) {
			Intent intent = new Intent(this, SyncAccountActivity.class);
			// getStringExtra gives null for a missing extra, so SyncAccountActivity can receive
			// null for either value. The e-mail arrives as "email" and is passed on as
			// "facebookEmail".
			intent.putExtra("facebookID", data.getStringExtra("facebookID"));
			intent.putExtra("facebookEmail", data.getStringExtra("email"));
			startActivity(intent);
		}
	}
}
