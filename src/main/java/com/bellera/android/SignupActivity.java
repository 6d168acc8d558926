/*
 * Collects an email, password, city and mobile number, checks them on the UI thread, and sends a
 * post/postUserRegister request through SignupTask, which reads the values the click handler
 * stored in the activity's fields. An ACTIVE reply is handled as on the sign-in screen: the user
 * id and names go to preferences and Constant.db. A TyrooTrackTask starts when a referrer was
 * recorded and the campaign status is not yet set. MainActivity then opens in a new task, here
 * with the server's first_login value as an extra. Failures set an Errors value that is shown with
 * Util.errorbox.
 */
package com.bellera.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.bellera.android.base.BaseActivity;
import com.bellera.android.base.BaseTask;
import com.bellera.android.base.Errors;
import com.bellera.android.utils.Constant;
import com.bellera.android.utils.JSONUtil;
import com.bellera.android.utils.Logger;
import com.bellera.android.utils.Util;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends BaseActivity {

	private EditText edEmailAddress;
	private EditText edPassword;
	private EditText edCity;
	private EditText edMobile;

	/**
	 * These are filled by btnSignupClick before the task starts and are read on the background
	 * thread, so they must be set before any execute call.
	 */
	String strEmail;
	String strPassword;
	String strCity;
	String strMobile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_singup);
		TAG = "SIGNUP_ACTIVITY";
		mContext = this;
		findViews();
	}

	@Override
	public void findViews() {
		edEmailAddress = (EditText) findViewById(R.id.edEmailAddress);
		edPassword = (EditText) findViewById(R.id.edPassword);
		edCity = (EditText) findViewById(R.id.edCity);
		edMobile = (EditText) findViewById(R.id.edMobile);
	}

	public void btnSignupClick(View v) {
		strEmail = edEmailAddress.getText().toString();
		strPassword = edPassword.getText().toString();
		strCity = edCity.getText().toString();
		strMobile = edMobile.getText().toString();

		// Empty fields are checked in form order (email, password, city, mobile), and only the
		// first empty one gets an error and the focus.
		if (strEmail.equals("") || strPassword.equals("") || strCity.equals("") || strMobile.equals("")) {
			if (strEmail.equals("")) {
				edEmailAddress.setError(getString(R.string.errEmptyEmail));
				edEmailAddress.requestFocus();
			} else if (strPassword.equals("")) {
				edPassword.setError(getString(R.string.errPassword));
				edPassword.requestFocus();
			} else if (strCity.equals("")) {
				edCity.setError(getString(R.string.errCity));
				edCity.requestFocus();
			} else if (strMobile.equals("")) {
				edMobile.setError(getString(R.string.errMobile));
				edMobile.requestFocus();

			}
		} else if (Util.validateEmailAddress(strEmail)) {
			// The email format is checked only after every field is non-empty; this passes true
			// for isCancellable, while the sign-in task passes false.
			new SignupTask(mContext, getString(R.string.alert_dialog_title), getString(R.string.lm_signingup), true).execute();
		} else {
			// An email in the wrong format gets the format error in place of an empty-field error.
			edEmailAddress.setError(getString(R.string.errInValidEmail));
			edEmailAddress.requestFocus();
		}
	}

	public void goMainActivity() {
		// This opens SigninActivity, not MainActivity; CLEAR_TOP removes any activities above an
		// existing SigninActivity in the stack.
		Intent intent = new Intent(this, SigninActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	public class SignupTask extends BaseTask<Void, Void, JSONObject> {

		protected SignupTask(Context context, String loadingTitle, String loadingMessage, boolean isCancellable) {
			super(context, loadingTitle, loadingMessage, isCancellable);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Nothing is sent when hasError() is already true, and the method returns null.
			if (!hasError()) {
				JSONObject request = new JSONObject();
				try {
					request.put("request", "post/postUserRegister");
					JSONObject para = new JSONObject();
					para.put("token", getString(R.string.web_token));
					para.put("email", strEmail);
					para.put("password", strPassword);
					para.put("city", strCity);
					para.put("mobile", strMobile);
					// facebook_id is always sent as an empty string from this form.
					para.put("facebook_id", "");
					para.put("created_from", getString(R.string.created_from));
					request.put("para", para);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Only the request name is logged, the parameters hold the password and token.
				Logger.LOG("REQUEST-BELLERA-SIGNING UP LOGGER: %s", request.optString("request"));
				try {
					HttpResponse response = JSONUtil.getInstance().request(getString(R.string.web_url), request);

					JSONObject object = new JSONObject(Util.inputStreamToString(response.getEntity().getContent()));
					Logger.LOG("RESPONSE-BELLERA-SIGNING LOGGER: %s", object);

					// An "error" object in the reply becomes an Errors value through
					// JSONUtil.getError and setError, and the method then returns null.
					if (!object.has("error")) {
						return object;
					} else {

						JSONObject error = object.getJSONObject("error");
						Errors err = JSONUtil.getError(error);
						setError(err);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					// Transport, stream and JSON parse failures all collapse into
					// Errors.HTTP_ERROR.
					setError(Errors.HTTP_ERROR);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					setError(Errors.HTTP_ERROR);
				} catch (IOException e) {
					e.printStackTrace();
					setError(Errors.HTTP_ERROR);
				} catch (JSONException e) {
					e.printStackTrace();
					setError(Errors.HTTP_ERROR);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (!hasError()) {
				try {
					// If any of status, user_id, firstname, lastname or first_login is missing,
					// JSONException stops the block before anything is saved or opened.
					String status = result.getString("status");

					// Other statuses leave the user on this screen with no message.
					if (!Util.isEmptyString(status) && status.equalsIgnoreCase("ACTIVE")) {
						String userID = result.getString("user_id");
						String firstName = result.getString("firstname");
						String lastName = result.getString("lastname");
						// This is kept as the raw string and is forwarded unchanged as the
						// FIRST_LOGIN extra.
						String First_Login = result.getString("first_login");

						HashMap<String, String> signMap = new HashMap<String, String>();
						signMap.put(Constant.KEY_LOGIN, Constant.VALUE_LOGIN_YES);
						signMap.put(Constant.KEY_USER_ID, userID);
						signMap.put(Constant.KEY_FIRST_NAME, firstName);
						signMap.put(Constant.KEY_LAST_NAME, lastName);
						Util.savePreference(mContext, signMap);
						// Constant.db holds the login flag that SplashActivity checks on the next
						// launch.
						Constant.db.insertCustomData(Constant.KEY_USER_ID, userID);
						Constant.db.insertCustomData(Constant.KEY_LOGIN, Constant.VALUE_LOGIN_YES);
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("UserId_Campaign", userID);
						// commit() is synchronous, so UserId_Campaign is stored before the
						// tracking task is started.
						editor.commit();
						boolean referrerValueFound = sharedPreferences.getBoolean("ReferrerValueFound", false);
						boolean mAppCampainStatusSent = sharedPreferences.getBoolean("MOBILE-CAMPAIGN-STATUS", false);
						// This uses the same gate as sign-in: a referrer was recorded by the
						// referrer receiver and MOBILE-CAMPAIGN-STATUS is not yet true.
						if (referrerValueFound && !mAppCampainStatusSent) {
							TyrooTrackTask tyrooTrackTask = new TyrooTrackTask(mContext);
							tyrooTrackTask.execute();
						}
						Intent intent = new Intent(SignupActivity.this, MainActivity.class);
						// NEW_TASK with CLEAR_TASK clears the back stack, so Back from
						// MainActivity leaves the app and does not return here.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra("logged_in", true);
						intent.putExtra("FIRST_LOGIN", First_Login);

						startActivity(intent);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Util.errorbox(mContext, getError());
			}
		}
	}
}
