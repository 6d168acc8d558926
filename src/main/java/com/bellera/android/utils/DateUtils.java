/*
 * Thin wrappers around SimpleDateFormat that turn failures into null or empty text.
 */
package com.bellera.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses and formats dates with SimpleDateFormat patterns.
 */
public class DateUtils {

	/**
	 * Returns the parsed date, or null when the text does not match the pattern.
	 */
	public static Date parseDate(String pattern, String text) {
		try {
			// A new formatter on each call avoids sharing SimpleDateFormat, which is not
			// thread-safe, across threads. The English locale keeps month and day names the same
			// whatever the device language.
			return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Returns the formatted date, or "" for a null date.
	 */
	public static String formatDate(String pattern, Date date) {
		if (date == null)
			return "";
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
	}
}
