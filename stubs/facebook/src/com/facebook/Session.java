package com.facebook;

import java.util.List;

import android.app.Activity;

/**
 * Stand-in for the Facebook SDK 3.x Session. No Facebook server is asked: opening a session only
 * records the login request, and UiLifecycleHelper.onResume delivers its outcome, OPENED when a
 * stand-in user is set with setStandInUser, else CLOSED_LOGIN_FAILED.
 */
public class Session {

	private static Session activeSession;
	private static String standInUid;
	private static String standInEmail;

	private SessionState state = SessionState.CREATED;
	private StatusCallback pendingCallback;

	/** Told of a session's state change. */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** A login request: the callback to tell of the outcome, and the permissions asked for. */
	public static class OpenRequest {

		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		/**
		 * The permissions are dropped; the SDK keeps them for the login.
		 */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	/**
	 * Test hook of the stand-in: signs in the user that the next logins return (uid and email
	 * become the "uid" and "contact_email" of the /fql answer), or with a null uid signs nobody
	 * in, so the next logins fail. Either way the active session is replaced by a new one, so the
	 * next login starts afresh.
	 */
	public static void setStandInUser(String uid, String email) {
		standInUid = uid;
		standInEmail = uid == null ? null : email;
		activeSession = new Session();
	}

	static String getStandInUid() {
		return standInUid;
	}

	static String getStandInEmail() {
		return standInEmail;
	}

	/** Returns the active session, creating one when there is none. */
	public static Session getActiveSession() {
		if (activeSession == null) {
			activeSession = new Session();
		}
		return activeSession;
	}

	/** Records a login on the active session, on a new one if the active session is closed. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		// allowLoginUI is ignored: a login is always recorded and the session returned, where the
		// SDK returns null when there is no cached token and no login UI.
		if (getActiveSession().isClosed()) {
			activeSession = new Session();
		}
		activeSession.pendingCallback = callback;
		return activeSession;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	/** Records the login request; its outcome comes when the activity is resumed. */
	public void openForRead(OpenRequest openRequest) {
		// There is no state check, unlike the SDK, which throws when the session is already opened
		// or closed.
		pendingCallback = openRequest.callback;
	}

	/** Takes the recorded login request, so that its outcome is delivered only once. */
	StatusCallback takePendingCallback() {
		StatusCallback callback = pendingCallback;
		pendingCallback = null;
		return callback;
	}

	/** Finishes the login: OPENED with a stand-in user, else CLOSED_LOGIN_FAILED. */
	void finishLogin(StatusCallback callback) {
		Exception exception = null;
		if (standInUid != null) {
			state = SessionState.OPENED;
		} else {
			state = SessionState.CLOSED_LOGIN_FAILED;
			exception = new Exception("Facebook login failed: no user signed in");
		}
		callback.call(this, state, exception);
	}
}
