/*
 * Writes debug-level messages to logcat under the single tag Bellera.
 */
package com.bellera.android.utils;

import android.util.Log;

/**
 * Debug logging with String.format style messages.
 */
public class Logger {

	private static final String TAG = "Bellera";

	/**
	 * Logs the formatted text. If the format does not fit the arguments, the format text itself is
	 * logged.
	 */
	public static void LOG(String format, Object... args) {
		String text;
		try {
			text = String.format(format, args);
		} catch (Exception e) {
			// If the format is null, String.valueOf logs the text "null" instead of throwing
			// again.
			text = String.valueOf(format);
		}
		Log.d(TAG, text);
	}
}
