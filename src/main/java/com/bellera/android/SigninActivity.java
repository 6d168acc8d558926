/*
 * Shows a username and password form, checks that both are filled, and sends a get/validateLogin
 * request through SigningTask, whose background step reads the values the click handler stored. On
 * an ACTIVE reply the user id and names are saved to preferences and to Constant.db. The referrer
 * flags left by the referrer receiver decide whether a TyrooTrackTask starts, and the app then
 * moves to MainActivity in a fresh task. Server errors and transport failures are shown through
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

public class SigninActivity extends BaseActivity {

	private EditText edUsername;
	private EditText edPassword;

	/**
	 * These are written on the UI thread by btnLoginClick just before the task starts, and read on
	 * the background thread by SigningTask.
	 */
	String strUsername;
	String strPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_singin);
		TAG = "SIGNIN_ACTIVITY";
		mContext = this;
		findViews();
	}

	@Override
	public void findViews() {
		edUsername = (EditText) findViewById(R.id.edUsername);
		edPassword = (EditText) findViewById(R.id.edPassword);
	}

	public void btnLoginClick(View v) {
		strUsername = edUsername.getText().toString();
		strPassword = edPassword.getText().toString();
		// Only one error is shown at a time: when both fields are empty, the username field gets
		// the error and the focus.
		if (strUsername.equals("") || strPassword.equals("")) {
			if (strUsername.equals("")) {
				edUsername.setError(getString(R.string.errUsername));
				edUsername.requestFocus();
			} else if (strPassword.equals("")) {
				edPassword.setError(getString(R.string.errPassword));
				edPassword.requestFocus();
			}
		} else {
			// This passes false for isCancellable, while the sign-up task passes true.
			new SigningTask(mContext, getString(R.string.alert_dialog_title), getString(R.string.lm_signing), false).execute();
		}
	}

	public void goMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		// NEW_TASK with CLEAR_TASK empties the back stack, so Back does not return to this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("logged_in", true);
		startActivity(intent);
		finish();
	}

	public class SigningTask extends BaseTask<Void, Void, JSONObject> {

		protected SigningTask(Context context, String loadingTitle, String loadingMessage, boolean isCancellable) {
			super(context, loadingTitle, loadingMessage, isCancellable);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// The request is built and sent only while hasError() is false; otherwise null is
			// returned at once.
			if (!hasError()) {
				JSONObject request = new JSONObject();

				try {
					request.put("request", "get/validateLogin");
					JSONObject para = new JSONObject();
					para.put("token", getString(R.string.web_token));
					para.put("username", strUsername);
					para.put("password", strPassword);
					para.put("created_from", getString(R.string.created_from));
					request.put("para", para);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Only the request name is logged, the parameters hold the password and token.
				Logger.LOG("REQUEST-BELLERA-SIGNING LOGGER: %s", request.optString("request"));
				try {
					HttpResponse response = JSONUtil.getInstance().request(getString(R.string.web_url), request);

					JSONObject object = new JSONObject(Util.inputStreamToString(response.getEntity().getContent()));
					Logger.LOG("RESPONSE-BELLERA-SIGNING LOGGER: %s", object);

					// A reply holding an "error" object is mapped through JSONUtil.getError and
					// stored with setError, and the method falls through to return null.
					if (!object.has("error")) {
						return object;
					} else {

						JSONObject error = object.getJSONObject("error");
						Errors err = JSONUtil.getError(error);
						setError(err);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					// Transport, stream and JSON parse failures all map to the same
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
					// A missing "status", "user_id", "firstname" or "lastname" throws
					// JSONException, which is caught below, so nothing is saved and the screen
					// stays open.
					String status = result.getString("status");

					// Any status other than ACTIVE, compared ignoring case, does nothing: no
					// message is shown and no navigation happens.
					if (!Util.isEmptyString(status) && status.equalsIgnoreCase("ACTIVE")) {
						String userID = result.getString("user_id");
						final String firstName = result.getString("firstname");
						String lastName = result.getString("lastname");
						HashMap<String, String> signMap = new HashMap<String, String>();
						signMap.put(Constant.KEY_LOGIN, Constant.VALUE_LOGIN_YES);
						signMap.put(Constant.KEY_USER_ID, userID);
						signMap.put(Constant.KEY_FIRST_NAME, firstName);
						signMap.put(Constant.KEY_LAST_NAME, lastName);
						// The login state is stored twice: as preferences through
						// Util.savePreference and as key/value rows in Constant.db. SplashActivity
						// reads the Constant.db copy to choose its next screen.
						Util.savePreference(mContext, signMap);
						Constant.db.insertCustomData(Constant.KEY_USER_ID, userID);
						Constant.db.insertCustomData(Constant.KEY_LOGIN, Constant.VALUE_LOGIN_YES);
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("UserId_Campaign", userID);
						// commit() writes synchronously, so the campaign user id is stored before
						// the tracking task below can start.
						editor.commit();
						boolean referrerValueFound = sharedPreferences.getBoolean("ReferrerValueFound", false);
						boolean mAppCampainStatusSent = sharedPreferences.getBoolean("MOBILE-CAMPAIGN-STATUS", false);
						// The task starts only when the referrer receiver has recorded a referrer
						// and MOBILE-CAMPAIGN-STATUS is still false or absent.
						if (referrerValueFound && !mAppCampainStatusSent) {
							TyrooTrackTask tyrooTrackTask = new TyrooTrackTask(mContext);
							tyrooTrackTask.execute();
						}

						final Intent intent = new Intent(SigninActivity.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra("logged_in", true);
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
