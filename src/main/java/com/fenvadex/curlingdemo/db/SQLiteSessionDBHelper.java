/*
 * Defines the schema of the app's SQLite database and creates its two tables the first time the
 * file is opened through this helper. The table and column names are public constants, so queries
 * elsewhere can be built from them. Neither table declares a key or constraint, so repeated
 * session ids or read numbers are stored as separate rows.
 */
package com.fenvadex.curlingdemo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the readings table and the measurement (start:end) table of all sessions.
 */
public class SQLiteSessionDBHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "curlingdemo.db";
	/**
	 * SQLiteOpenHelper compares this with the version recorded in the database file to decide
	 * whether onCreate or onUpgrade runs.
	 */
	private static final int DB_VERSION = 1;
	
	public static final String S_TABLE_NAME = "session";
	public static final String S_COLUMN_SESSIONID = "session_id";
	public static final String S_COLUMN_READNUM = "read_num";
	public static final String S_COLUMN_X = "x";
	public static final String S_COLUMN_Y = "y";
	public static final String S_COLUMN_Z = "z";
	public static final String S_COLUMN_TIMESTAMP = "timestamp";
	
	public static final String M_TABLE_NAME = "measurement";
	public static final String M_COLUMN_SESSIONID = "session_id";
	public static final String M_COLUMN_MEASUREMENTS = "measurements";
	
	public SQLiteSessionDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Readings table: one row per accelerometer sample, keyed by nothing, so samples of a
		// session are found only through session_id.
		db.execSQL("CREATE TABLE " + S_TABLE_NAME + " ("
				+ S_COLUMN_SESSIONID + " TEXT, "
				+ S_COLUMN_READNUM + " INTEGER, "
				+ S_COLUMN_X + " REAL, "
				+ S_COLUMN_Y + " REAL, "
				+ S_COLUMN_Z + " REAL, "
				+ S_COLUMN_TIMESTAMP + " TEXT)");
		// Measurement table: one text value per session; the activity test expects it to read as
		// two digit runs joined by a colon.
		db.execSQL("CREATE TABLE " + M_TABLE_NAME + " ("
				+ M_COLUMN_SESSIONID + " TEXT, "
				+ M_COLUMN_MEASUREMENTS + " TEXT)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists, so there is nothing to upgrade from.
	}
}
