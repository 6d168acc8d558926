/*
 * Static helpers shared by the screens. Network checks and stream reading support the server
 * calls. Preferences live in one private file, BelleraPrefs. errorbox turns an Errors value into a
 * string resource and shows it through alertbox. The settings helpers read and open the developer
 * options.
 */
package com.bellera.android.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Patterns;

import com.bellera.android.R;
import com.bellera.android.base.Errors;

/**
 * Helpers for network state, preferences, dialogs and simple checks.
 */
public class Util {

	private static final String PREFS_NAME = "BelleraPrefs";

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, which counts as
		// unavailable.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String inputStreamToString(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		// The text is always decoded as UTF-8, whatever charset the response declares.
		Reader reader = new InputStreamReader(is, "UTF-8");
		try {
			char[] buffer = new char[4096];
			int n;
			while ((n = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, n);
			}
		} finally {
			// Closing the reader also closes the wrapped stream, so the caller must not reuse it.
			reader.close();
		}
		return sb.toString();
	}

	public static void savePreference(Context context, HashMap<String, String> values) {
		// All values go through one editor and one commit, so they are saved together or not at
		// all.
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * Returns the stored value, or "" when the key is missing.
	 */
	public static String getPreferenceValue(Context context, String key) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void alertbox(Context context, String message) {
		alertbox(context, message, null);
	}

	/**
	 * Shows the message with an OK button, which runs the listener if one is given.
	 */
	public static void alertbox(Context context, String message, DialogInterface.OnClickListener listener) {
		// With a null listener, the OK button only dismisses the dialog.
		new AlertDialog.Builder(context)
				.setTitle(R.string.alert_dialog_title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.show();
	}

	/**
	 * Shows the message for the error.
	 */
	public static void errorbox(Context context, Errors error) {
		int resId;
		switch (error) {
		case NETWORK_ERROR:
			resId = R.string.err_network_msg;
			break;
		case HTTP_ERROR:
			resId = R.string.err_http_msg;
			break;
		case NO_DATA_FOUND:
			resId = R.string.err_no_data_msg;
			break;
		case ADD_FAVORITE:
			resId = R.string.err_add_favorite_msg;
			break;
		case INVALID_AUTH_KEY:
			resId = R.string.err_invalid_auth_msg;
			break;
		case USER_IS_ALREADY_REGISTERED:
			resId = R.string.err_user_registered_msg;
			break;
		case NO_RECORD_FOUND:
			resId = R.string.err_no_record_msg;
			break;
		case INVALID_USERNAME_PASSWORD:
			resId = R.string.err_invalid_login_msg;
			break;
		case EMAIL_ALREADY_EXIST:
			resId = R.string.err_email_exists_msg;
			break;
		// Errors without a case here, such as DEFAULT_ERROR, show the default message.
		default:
			resId = R.string.err_default_msg;
			break;
		}
		alertbox(context, context.getString(resId));
	}

	/**
	 * True for null or blank text.
	 */
	public static boolean isEmptyString(String text) {
		return text == null || text.trim().equals("");
	}

	public static boolean validateEmailAddress(String email) {
		// Throws NullPointerException for null text, so callers check isEmptyString first.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * True when the "Don't keep activities" developer option is on.
	 */
	public static boolean isAlwaysFinishActivitiesOptionEnabled(Context context) {
		// The default 0 makes a missing setting count as off.
		return Settings.Global.getInt(context.getContentResolver(),
				Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
	}

	public static void showDeveloperOptionsScreen(Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
		// NEW_TASK lets the screen open from a Context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
