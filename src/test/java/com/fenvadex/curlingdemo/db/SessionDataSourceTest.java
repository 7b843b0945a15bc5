/*
 * Tests under Robolectric how SessionDataSource moves readings into its session table and
 * measurements into its measurement table. Each test joins the thread returned by
 * insertMeasurementData before counting rows, and counts them through a separate readable
 * connection from SQLiteSessionDBHelper.
 */
package com.fenvadex.curlingdemo.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionDataSourceTest {
	private SessionDataSource source;
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		source = new SessionDataSource(context);
		source.open();
		// This second handle is used only for counting rows, and tearDown closes it before the
		// source.
		db = new SQLiteSessionDBHelper(context).getReadableDatabase();
	}

	@After
	public void tearDown() {
		db.close();
		source.close();
	}

	private long count(String table) {
		return DatabaseUtils.queryNumEntries(db, table);
	}

	@Test
	public void resetAllEmptiesReadingsAndKeepsMeasurements() throws Exception {
		source.insertSessionData("a", 0, 1, 2, 3);
		// The join waits for the background write, so the counts below include it.
		source.insertMeasurementData("a", "1:2").join();
		assertEquals(1, count(SQLiteSessionDBHelper.S_TABLE_NAME));
		// The session table is expected to drop from 1 row to 0, while the single measurement row
		// stays.
		source.resetAll();
		assertEquals(0, count(SQLiteSessionDBHelper.S_TABLE_NAME));
		assertEquals(1, count(SQLiteSessionDBHelper.M_TABLE_NAME));
	}

	@Test
	public void resetListDropsBufferedReadings() throws Exception {
		source.insertSessionData("b", 0, 1, 2, 3);
		// resetList runs before the measurement write, so none of the buffered readings are
		// expected to reach the session table.
		source.resetList();
		source.insertMeasurementData("b", "1:2").join();
		assertEquals(1, count(SQLiteSessionDBHelper.M_TABLE_NAME));
		assertEquals(0, count(SQLiteSessionDBHelper.S_TABLE_NAME));
	}

	@Test
	public void readingsOfTheNextSessionSurviveAWriteInProgress() throws Exception {
		for (int i = 0; i < 5000; i++) source.insertSessionData("c", i, 1, 2, 3);
		Thread first = source.insertMeasurementData("c", "1:2");
		// These readings for d arrive while the write for c may still be running; the expected
		// total of 5000 + 5000 = 10000 means none are lost.
		for (int i = 0; i < 5000; i++) source.insertSessionData("d", i, 1, 2, 3);
		source.insertMeasurementData("d", "3:4").join();
		first.join();
		assertEquals(10000, count(SQLiteSessionDBHelper.S_TABLE_NAME));
	}
}
