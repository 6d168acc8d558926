/*
 * Wraps a SQLiteOpenHelper for bellera.db, whose only table, custom_data, is a key/value store.
 * execNonQuery runs raw SQL on the writable database and execQuery on the readable one. The file
 * and table are created the first time either method opens the database.
 */
package com.bellera.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's SQLite database (bellera.db) and runs SQL statements on it.
 */
public class DBConnect {

	private static final String DB_NAME = "bellera.db";
	/**
	 * onUpgrade does nothing, so raising this number keeps the existing table and data as they
	 * are.
	 */
	private static final int DB_VERSION = 1;

	private SQLiteOpenHelper helper;

	public DBConnect(Context context) {
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				// key is UNIQUE so that "INSERT OR REPLACE" replaces the old value.
				db.execSQL("CREATE TABLE custom_data(key TEXT UNIQUE, value TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Runs a statement that returns no rows.
	 */
	public void execNonQuery(String sql) {
		// The SQL text is run as given, with no bound arguments, so callers must build it
		// complete.
		helper.getWritableDatabase().execSQL(sql);
	}

	/**
	 * Runs a query. The caller closes the returned cursor.
	 */
	public Cursor execQuery(String sql) {
		return helper.getReadableDatabase().rawQuery(sql, null);
	}
}
