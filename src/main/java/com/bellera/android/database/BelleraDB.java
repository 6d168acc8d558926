package com.bellera.android.database;

import android.content.Context;
import android.database.Cursor;

/**
 * Key/value store on top of DBConnect, using the custom_data table.
 */
public class BelleraDB extends DBConnect {

	// The shared database
	private static BelleraDB _db;
	public static final String KEY_FORSALE_TERMS = "FORSALE_TERMS";
	public static final String VALUE_FORSALE_AGREE_TERMS = "AGREE";
	public static final String VALUE_FORSALE_DISAGREE_TERMS = "DISAGREE";

	/**
	 * This keeps the first caller's Context, and later calls ignore their argument. BaseActivity
	 * builds its own instance, so Constant.db can be a different object.
	 */
	public static BelleraDB sharedDB(Context context) {
		if (_db != null)
			return _db;

		_db = new BelleraDB(context);

		return _db;
	}

	private interface ISql {
		/**
		 * Values are formatted into quoted SQL literals, so every argument goes through escape()
		 * first.
		 */
		String INSERT_CUSTOM_DATA = "INSERT OR REPLACE INTO custom_data(key,value) VALUES('%s', '%s')";
		String SELECT_CUSTOM_DATA = "SELECT value FROM custom_data WHERE key='%s'";
		String DELETE_CUSTOM_DATA = "DELETE FROM custom_data WHERE key='%s'";
	}

	public BelleraDB(Context context) {
		super(context);
	}

	// Escapes single quotes so a value can be placed inside an SQL string literal
	private static String escape(String text) {
		// For example, O'Brien becomes O''Brien. Null stays null, and String.format then writes it
		// as the text null.
		return text == null ? null : text.replace("'", "''");
	}

	/**
	 * Method for inserting custom data
	 */
	public void insertCustomData(String key, String value) {
		String sql = String.format(ISql.INSERT_CUSTOM_DATA, escape(key), escape(value));
		this.execNonQuery(sql);
	}

	/**
	 * Method for getting custom data with a specific key
	 */
	public String getCustomData(String key) {
		String sql = String.format(ISql.SELECT_CUSTOM_DATA, escape(key));
		String value = null;

		Cursor cursor = this.execQuery(sql);

		// Only the first row is read. A stored empty string comes back as null, so callers cannot
		// tell it apart from a missing key.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToNext();
			value = cursor.getString(0);
			if (value.equals(""))
				value = null;
		}

		// The cursor is closed on every path that reaches the return.
		if (cursor != null) {
			cursor.close();
		}

		return value;
	}

	/**
	 * Method for deleting custom data with a specific key
	 */
	public void deleteCustomData(String key) {
		String sql = String.format(ISql.DELETE_CUSTOM_DATA, escape(key));
		this.execNonQuery(sql);
	}

}
