/*
 * Picks the first screen at launch: findViews loads the stored user id and login flag from
 * Constant.db, then SplashTask sends get/validate_version with that user id. When the server's
 * version equals the app_version string resource, optional settings from the reply are saved to
 * preferences. The user then goes to MainActivity or MainSigninActivity, depending on the login
 * flag. Otherwise a non-cancellable dialog offers the store page. Because onCreate calls findViews
 * before starting the task, userID and islogin are set before the background step and
 * onPostExecute read them.
 */
package com.bellera.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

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
import org.holoeverywhere.widget.ProgressBar;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Checks the application version with the server and then opens the next
 * screen.
 */
public class SplashActivity extends BaseActivity {

	ProgressBar pb;
	SplashTask splashTask;
	/**
	 * Set in findViews and compared against Constant.VALUE_LOGIN_YES in startNextActivity.
	 */
	String islogin;
	String userID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_Sherlock_Light);
		setContentView(R.layout.splash);

		mContext = this;

		findViews();
		splashTask = new SplashTask(mContext, null, null, false);
		splashTask.execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void findViews() {
		pb = (ProgressBar) findViewById(R.id.pb);
		// A missing user id becomes an empty string, which is then sent as the userid parameter.
		if (Constant.db.getCustomData(Constant.KEY_USER_ID) != null) {
			userID = Constant.db.getCustomData(Constant.KEY_USER_ID);
		} else {
			userID = "";
		}

		// On first launch no login row exists, so VALUE_LOGIN_NO is inserted and read back;
		// islogin therefore comes from the database in both branches.
		if (Constant.db.getCustomData(Constant.KEY_LOGIN) != null) {
			islogin = Constant.db.getCustomData(Constant.KEY_LOGIN);
		} else {
			Constant.db.insertCustomData(Constant.KEY_LOGIN, Constant.VALUE_LOGIN_NO);
			islogin = Constant.db.getCustomData(Constant.KEY_LOGIN);
		}
		Logger.LOG("Main Splash Actitivity UserId: %s", userID);
	}

	public void startNextActivity() {
		// The match ignores case; any other value, including VALUE_LOGIN_NO, leads to
		// MainSigninActivity.
		if (islogin.equalsIgnoreCase(Constant.VALUE_LOGIN_YES)) {
			Intent intent = new Intent(mContext, MainActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(mContext, MainSigninActivity.class);
			startActivity(intent);
		}
		// The splash is finished in both branches, so Back does not return to it.
		finish();
	}

	/**
	 * AsyncTask Class in Background <br> AsynchronousTask Class for the
	 * SplashScreen. Its called in the activity starting time.</br>
	 */
	private class SplashTask extends BaseTask<Void, Void, JSONObject> {

		protected SplashTask(Context context, String loadingTitle, String loadingMessage, boolean isCancellable) {
			super(context, loadingTitle, loadingMessage, isCancellable);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Requests the current application version and settings from the
		 * server.
		 */
		@Override
		protected JSONObject doInBackground(Void... params) {
			// The request is skipped when hasError() is already true, and null is returned.
			if (!hasError()) {
				JSONObject request = new JSONObject();
				try {
					request.put("request", "get/validate_version");
					JSONObject para = new JSONObject();
					para.put("token", getString(R.string.web_token));
					para.put("userid", userID);
					request.put("para", para);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Only the request name is logged, the parameters hold the token.
				Logger.LOG("REQUEST-BELLERA-VALIDATE-VERSION: %s", request.optString("request"));
				try {
					HttpResponse response = JSONUtil.getInstance().request(getString(R.string.web_url), request);

					JSONObject object = new JSONObject(Util.inputStreamToString(response.getEntity().getContent()));
					Logger.LOG("RESPONSE-BELLERA-VALIDATE-VERSION: %s", object);

					// Only a reply without an "error" key is returned; an error object is mapped
					// through JSONUtil.getError and stored with setError.
					if (!object.has("error")) {
						return object;
					} else {

						JSONObject error = object.getJSONObject("error");
						Errors err = JSONUtil.getError(error);
						setError(err);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					// Network, stream and JSON parse failures all become Errors.HTTP_ERROR.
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

		/**
		 * Using the json data in the result JSONObject we compare the current
		 * version of the application with the updated version code from the
		 * server side.
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// The progress bar is hidden before either branch, so it is gone even when an error
			// box or the update dialog follows.
			pb.setVisibility(View.GONE);
			HashMap<String, String> userCheckMap = new HashMap<String, String>();
			if (!hasError()) {
				float appVersion = 0f;
				try {
					// If "version" is missing or not a number, appVersion stays 0f, which differs
					// from any nonzero app_version and leads to the update dialog.
					appVersion = Float.valueOf(result.getString("version"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// getString throws when the key is missing, so video_limit and its message are
					// simply left out of the map.
					String videoLimit = result.getString("video_limit");
					userCheckMap.put(Constant.KEY_VIDEO_LIMIT_SIZE, videoLimit);
				} catch (Exception e) {
				}
				try {
					String videoLimitMsg = result.getString("video_limit_message");
					userCheckMap.put(Constant.KEY_VIDEO_LIMIT_MSG, videoLimitMsg);
				} catch (Exception e) {
				}
				try {
					// optString does not throw on a missing key, so these two entries are always
					// put.
					String showNotificationPopUp = result.optString("notification_popup");
					userCheckMap.put(Constant.KEY_NOTIFICATION_POP_UP, showNotificationPopUp);
				} catch (Exception e) {
				}
				try {
					String smsAlertText = result.optString("sms_popup_text");
					userCheckMap.put(Constant.KEY_SMS_POPUP_TEXT, smsAlertText);
				} catch (Exception e) {
				}
				// Versions are compared as floats, so "1.2" and "1.20" match; the settings map is
				// saved only on a match.
				if (Float.valueOf(getString(R.string.app_version)) == appVersion) {
					Util.savePreference(mContext, userCheckMap);
					startNextActivity();
				} else {
					// The activity is never finished on this path, so no next screen opens from
					// here.
					new AlertDialog.Builder(mContext).setMessage(R.string.alert_app_version_update)
							.setTitle(getString(R.string.alert_dialog_title)).setCancelable(false)
							.setPositiveButton(getString(R.string.btn_download_now), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// Without a network an alert is shown, and the store URL is
									// not opened.
									if (Util.isNetworkAvailable(mContext)) {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse(getString(R.string.play_store_url)));
										startActivity(intent);
									} else {
										Util.alertbox(mContext, getString(R.string.err_network_msg));
									}
								}
							}).show();
				}
			} else {
				// Any exception from showing the error box is ignored, and no next screen opens
				// after an error.
				try {
					Util.errorbox(mContext, getError());
				} catch (Exception e) {

				}
			}
		}
	}
}
