/*
 * Logs in through Facebook and turns the outcome into an activity result for the caller. On
 * creation it shows a progress dialog and, if the network is up, opens the active session for read
 * with email and user_location permissions. Every session change goes through one status callback.
 * Once the session is open while the activity is resumed, it sends an FQL query from a string
 * resource to "/fql" and hands the response to a success or an error handler. Each exit path
 * cancels the dialog, sets a result and finishes, and UiLifecycleHelper is given each lifecycle
 * event so the session can follow the login.
 */
package com.bellera.android.facebooklogin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.bellera.android.R;
import com.bellera.android.base.BaseActivity;
import com.bellera.android.utils.Logger;
import com.bellera.android.utils.Util;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in through Facebook and returns the result to the caller: RESULT_OK with "facebookID" and
 * "email" extras, or RESULT_CANCELED with no network, a failed login, a request error or an empty
 * response.
 */
public class FacebookLogin extends BaseActivity {

	/**
	 * Built in onCreate with the shared callback, and called from onCreate, onResume, onPause,
	 * onSaveInstanceState and onActivityResult.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Shown for the whole login and cancelled on each path before finish().
	 */
	ProgressDialog pd;
	String alreadyHaveBelleraAccount;
	String facebookID = null;
	String email = null;
	// To check whether activity is running or visible
	private boolean isResumed = false;
	/**
	 * Set to true only after the network check passes, and needed together with an opened state
	 * before the FQL query is sent.
	 */
	private boolean facebookLogin=false;
	/**
	 * The same instance goes to the helper, to the open request and to openActiveSession, so each
	 * of these routes ends in onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		pd = new ProgressDialog(this);
		pd.setMessage("Login through Facebook");
		pd.show();
		// Without network no session is touched, and the caller gets RESULT_CANCELED at once.
		if (Util.isNetworkAvailable(this)) {			
			facebookLogin=true;
			Session session = Session.getActiveSession();
			// A session that is neither opened nor closed is opened in place with the permission
			// list. Otherwise openActiveSession is called with allowLoginUI true, and no
			// permission list is set here.
			if (!session.isOpened() && !session.isClosed()) {
				Session.OpenRequest openReq = new Session.OpenRequest(this);
				openReq.setCallback(callback);
				openReq.setPermissions(Arrays.asList("email", "user_location"));
				session.openForRead(openReq);
			} else {
				Session.openActiveSession(this, true, callback);
			}
		} else {
			pd.cancel();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// Changes that arrive while the activity is not resumed are dropped by this method.
		if (isResumed) {
			Session activeSession = Session.getActiveSession();
			System.out.println("active session state : "+activeSession.isOpened()
					+", "+activeSession.isClosed());
			// first time logged in
			if (facebookLogin&&state.isOpened()) {
				// The success handler expects a "data" array whose first row holds "uid" and
				// "contact_email".
				final String fql = getString(R.string.fql);
				Bundle params = new Bundle();
				params.putString("q", fql);
				Request request = new Request(session, "/fql", params, HttpMethod.GET,
						new Request.Callback() {

							@Override
							public void onCompleted(Response response) {
								Logger.LOG("ResultCheck", "Result: " + response.toString());
								FacebookRequestError error = response.getError();
								if (error != null) {
									onFacebookMeRequestError(error);
								} else {									
									GraphObject user = response.getGraphObject();
									onFacebookMeRequestSuccess(user);
								}
							}
						});
				// Runs asynchronously; the progress dialog stays up until onCompleted reaches one
				// of the handlers.
				Request.executeBatchAsync(request);

			} else if (state.isClosed()) {// not logged in
				// A closed state means the login did not complete, and the exception may be null.
				if (exception != null) {
					exception.printStackTrace();
				}
				pd.cancel();
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void onFacebookMeRequestSuccess(GraphObject user) {
		// A response with no graph object counts as a failed login.
		if (user == null) {
			pd.cancel();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		/*
		 * Print JSON Result from Facebook
		 */
		try {
			// toString(2) indents by two spaces; a JSONException here is only logged, and parsing
			// still goes on.
			Logger.LOG("Facebook Me Response :", "Facebook Me Response : %s", user.getInnerJSONObject().toString(2));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		/*
		 * Get Facebook Id and e-mail
		 */
		try {
			// Only the first row of "data" is read, and missing fields become empty strings. An
			// empty or missing array throws, and the login ends with RESULT_CANCELED.
			JSONObject jsonUser = user.getInnerJSONObject().getJSONArray("data").getJSONObject(0);
			String myid = jsonUser.optString("contact_email", "");
			Logger.LOG("Facebook Me Response My Id :", "Facebook Me Response My Id : %s", myid);
			facebookID = jsonUser.optString("uid", "");
			email= jsonUser.optString("contact_email", "");
			pd.cancel();
			Intent intent=new Intent();
			intent.putExtra("facebookID", facebookID);
			intent.putExtra("email",email);
			setResult(RESULT_OK,intent);
			finish();

		} catch (JSONException e) {
			e.printStackTrace();
			pd.cancel();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Any request error ends the login as canceled, with no retry.
	 */
	private void onFacebookMeRequestError(FacebookRequestError error) {
		pd.cancel();
		Logger.LOG("Facebook Me Error : %s", "Facebook Me Error : %s", error);
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the login screen's result to the session, which then calls the status callback.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
		// Cleared before the activity can be hidden, so session changes from here on are ignored.
		isResumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		// Set only after uiHelper.onResume, so changes it delivers during resume are still
		// ignored.
		isResumed = true;
	}

}
