package com.fenvadex.curlingdemo.db;

import java.sql.Timestamp;
import java.util.ArrayList;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Readings stay in memory and only reach the database when a session's measurement data is
 * written.
 */
public class SessionDataSource {
	private SQLiteDatabase db;
	private SQLiteSessionDBHelper dbHelper;
	private ArrayList<Session> list;
	
	public SessionDataSource (Context context) {
			dbHelper = new SQLiteSessionDBHelper(context);
			list = new ArrayList<Session>();
	}
	
	/**
	 * Must run before resetAll, since db is unset until then.
	 */
	public void open() throws SQLException {
			db = this.dbHelper.getWritableDatabase();
	}
	
	// waits for a batch write in progress, so the database is not closed under it
	public synchronized void close() {
			dbHelper.close();
	}
	
	public void resetList() {
			list.clear();
	}
	
	public void resetAll() {
			// Clears only the readings table; measurement rows stay.
			db.delete(SQLiteSessionDBHelper.S_TABLE_NAME, null, null);
	}
	
	// readings are buffered in memory and written out with the session's measurement data
	public synchronized void insertSessionData(String sessionId, int readNum, float x, float y, float z) {
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			list.add(new Session(sessionId, readNum, x, y, z, timestamp.toString()));
	}
	
	// returns the writer thread, so a caller can wait for the write
	public Thread insertMeasurementData(final String sessionId, final String measurements) {
		// write to the database off the calling thread
		Thread writer = new Thread(new Runnable() {
			@Override
			public void run() {
				doBatchUpdate(new Measurement(sessionId, measurements));
			}
		});
		writer.start();
		return writer;
	}

	// synchronized like insertSessionData, so readings added meanwhile are neither lost nor break the loop
	private synchronized void doBatchUpdate(Measurement set) {
		// reopens the database if close ran before this write began
		open();
		// One transaction, so the measurement row and its readings commit together. An exception
		// skips setTransactionSuccessful, and endTransaction then rolls all of them back.
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(SQLiteSessionDBHelper.M_COLUMN_SESSIONID, set.getSessionID());
			values.put(SQLiteSessionDBHelper.M_COLUMN_MEASUREMENTS, set.getMeasurement());
			db.insert(SQLiteSessionDBHelper.M_TABLE_NAME, null, values);
			
			for (Session s : list) {
				values.clear();
				values.put(SQLiteSessionDBHelper.S_COLUMN_SESSIONID, s.getSessionID());
				values.put(SQLiteSessionDBHelper.S_COLUMN_READNUM, s.getReadNum());
				values.put(SQLiteSessionDBHelper.S_COLUMN_X, s.getX());
				values.put(SQLiteSessionDBHelper.S_COLUMN_Y, s.getY());
				values.put(SQLiteSessionDBHelper.S_COLUMN_Z, s.getZ());
				values.put(SQLiteSessionDBHelper.S_COLUMN_TIMESTAMP, s.getTimestamp());
				db.insert(SQLiteSessionDBHelper.S_TABLE_NAME, null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		// The buffer is emptied even after a failed write, so those readings are not retried.
		list.clear();
	}
}
