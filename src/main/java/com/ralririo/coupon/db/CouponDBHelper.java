/*
 * Builds the database's schema through the platform's open helper. The only table has an
 * autoincrement integer id and free-text key and value columns, so nothing in the schema stops a
 * key from repeating.
 */
package com.ralririo.coupon.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the config table of key and value pairs that CouponDBAdapter reads and writes.
 */
public class CouponDBHelper extends SQLiteOpenHelper {

	public static final String TABLE_CONFIG_CREATE = "CREATE TABLE " + CouponDBAdapter.DATABASE_TABLE_CONFIG + " ("
			+ CouponDBAdapter.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT)";

	public CouponDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The platform calls this only when the database file does not exist yet, before the first
		// database it hands out.
		db.execSQL(TABLE_CONFIG_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
