/*
 * Keeps one process-wide adapter over a SQLite database and uses its config table as a string
 * key-value store. The first call to get builds the helper and opens a writable database at once.
 * getConfig and setConfig then run parameterized SQL against that open handle, and close releases
 * it through the helper.
 */
package com.ralririo.coupon.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class CouponDBAdapter {

	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "coupon.db";
	public static final String DATABASE_TABLE_CONFIG = "config";
	
	public static final String KEY_ID = "id";
	
	public static final String TABLE_CONFIG_INSERT = "INSERT INTO " + DATABASE_TABLE_CONFIG + "(key, value) VALUES (?, ?)";
	public static final String TABLE_CONFIG_UPDATE = "UPDATE " + DATABASE_TABLE_CONFIG + " SET value = ? WHERE key = ?";
	public static final String TABLE_CONFIG_QUERY = "SELECT value FROM " + DATABASE_TABLE_CONFIG + " WHERE key = ?";
	
	private static CouponDBAdapter dbAdapter = null;

	private Context context = null;
	private CouponDBHelper dbHelper = null;
	private SQLiteDatabase db = null;

	private CouponDBAdapter(Context context) {
		this.context = context;
		dbHelper = new CouponDBHelper(this.context, DATABASE_NAME, null,
				DATABASE_VERSION);
		open();
	}

	private CouponDBAdapter open() throws SQLException {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Synchronized so that two threads cannot both see null and build two adapters. The Context
	 * passed on later calls is not used once the adapter exists.
	 */
	public static synchronized CouponDBAdapter get(Context context) throws SQLException {
		if (dbAdapter == null)
			dbAdapter = new CouponDBAdapter(context);
		return dbAdapter;
	}

	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Returns the value from the first matching row, or null when the key has no row.
	 */
	public String getConfig(String key) {
		Cursor c = db.rawQuery(TABLE_CONFIG_QUERY, new String[] {key});
		String value = null;
		if(c.moveToNext()) {
			value = c.getString(0);
		}
		c.close();
		return value;
	}
	
	/**
	 * Works as an upsert by first looking the key up: an existing row is updated, otherwise a new
	 * row is inserted. The cursor is closed before each write.
	 */
	public void setConfig(String key, String value) {
		Cursor c = db.rawQuery(TABLE_CONFIG_QUERY, new String[] {key});
		if(c.moveToNext()) {
			c.close();
			db.execSQL(TABLE_CONFIG_UPDATE, new String[] {value, key});
		}
		else {
			c.close();
			db.execSQL(TABLE_CONFIG_INSERT, new String[] {key, value});
		}
	}
}
