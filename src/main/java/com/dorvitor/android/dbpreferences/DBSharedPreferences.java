/*
 * Keeps preference values as text rows, one per key, in a single SQLite table, through one helper
 * shared per application context. The typed getters and putters turn values into strings with
 * String.valueOf and back with the parse methods, then pass through the synchronized get and put.
 * get reads one row, and put either upserts or deletes it. A missing row makes every getter return
 * the caller's default.
 */
package com.dorvitor.android.dbpreferences;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Application preferences kept in an SQLite database. Each put is written at
 * once; putting a null String removes the key, so that the default is read
 * back.
 */
public class DBSharedPreferences extends SQLiteOpenHelper {

	private static final String DB_NAME = "preferences.db";
	private static final String TABLE = "prefs";

	private static DBSharedPreferences mInstance = null;

	private final Context mAppCtx;

	private DBSharedPreferences(Context appCtx) {
		super(appCtx, DB_NAME, null, 1);
		mAppCtx = appCtx;
	}

	/**
	 * @param ctx
	 * @return the preferences of the application that ctx belongs to
	 */
	public static synchronized DBSharedPreferences getInstance(Context ctx) {
		Context appCtx = ctx.getApplicationContext();
		// A new helper is built whenever the application context differs from the one the cached
		// instance was made with; otherwise every caller shares the same one.
		if (mInstance == null || mInstance.mAppCtx != appCtx)
			mInstance = new DBSharedPreferences(appCtx);
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Because key is the primary key, each key has at most one row, and this is what lets
		// put's CONFLICT_REPLACE overwrite the row instead of adding a second one.
		db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private synchronized String get(String key) {
		Cursor c = getReadableDatabase().query(TABLE, new String[] { "value" }, "key = ?",
				new String[] { key }, null, null, null);
		try {
			// With no row this returns null, which the getters turn into their default.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private synchronized void put(String key, String value) {
		if (value == null) {
			// Once the row is gone, later gets return null and so read back the default.
			getWritableDatabase().delete(TABLE, "key = ?", new String[] { key });
			return;
		}
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		// CONFLICT_REPLACE drops any row with the same key first, so putting "a" and then "b"
		// under one key leaves a single row holding "b".
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public String getString(String key, String def) {
		String value = get(key);
		return value == null ? def : value;
	}

	public void putString(String key, String value) {
		put(key, value);
	}

	public int getInt(String key, int def) {
		String value = get(key);
		// A stored value that is not a decimal int, such as text written by putString, makes
		// parseInt throw NumberFormatException instead of returning def.
		return value == null ? def : Integer.parseInt(value);
	}

	public void putInt(String key, int value) {
		put(key, String.valueOf(value));
	}

	public boolean getBoolean(String key, boolean def) {
		String value = get(key);
		// parseBoolean gives true only for "true", ignoring case; any other stored text, such as
		// "1", reads as false, not as the default.
		return value == null ? def : Boolean.parseBoolean(value);
	}

	public void putBoolean(String key, boolean value) {
		put(key, String.valueOf(value));
	}
}
