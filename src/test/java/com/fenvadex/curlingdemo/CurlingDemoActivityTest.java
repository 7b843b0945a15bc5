/*
 * Robolectric tests that drive CurlingDemoActivity through its control and Cancel buttons, feed
 * accelerometer events through the shadow sensor manager, and then check the screen, the sensor
 * listener and the database. Main-looper time is advanced by idle(), which is what runs the
 * countdown. Saved rows are written off the main thread, so database checks go through rows(),
 * which polls until the expected row count appears. The lazily opened db connection is shared by a
 * test's queries and closed after each test.
 */
package com.fenvadex.curlingdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import com.fenvadex.curlingdemo.db.SQLiteSessionDBHelper;

@RunWith(RobolectricTestRunner.class)
public class CurlingDemoActivityTest {
	/**
	 * Kept so a test can push the activity through pause, stop and resume.
	 */
	private ActivityController<CurlingDemoActivity> controller;
	private CurlingDemoActivity activity;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;
	/**
	 * Stays null until rows() first needs it; tearDown closes it only then.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		// setup() runs the activity through create, start and resume, so its views exist and
		// onResume has already run.
		controller = Robolectric.buildActivity(CurlingDemoActivity.class).setup();
		activity = controller.get();
		sensors = shadowOf((SensorManager) activity.getSystemService(android.content.Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Registering the sensor lets send() build events for it; an event reaches the activity
		// only while the activity is a registered listener.
		sensors.addSensor(accelerometer);
	}

	@After
	public void tearDown() {
		if (db != null) db.close();
	}

	private TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	private void idle(long ms) {
		// Advances the paused main looper's clock, running every task posted or delayed within
		// that span, such as countdown ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void toggle() {
		// The same button starts and stops, so two calls make one start/stop cycle.
		activity.findViewById(R.id.control_button).performClick();
	}

	private void send(float x, float y, float z) {
		sensors.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
	}

	/** Starts a session through Cancel, sends the readings and stops it again. */
	private void session(float... xs) {
		// Pressing Cancel right after Start skips the countdown, so the readings sent next belong
		// to the running session; with no arguments an empty session is saved.
		toggle();
		activity.findViewById(R.id.cancel_button).performClick();
		for (float x : xs) send(x, 0, 0);
		toggle();
	}

	/** Waits for the writer thread: returns the column's values once the table has the expected rows. */
	private String[] rows(String sql, int expected) throws InterruptedException {
		if (db == null) db = new SQLiteSessionDBHelper(activity).getReadableDatabase();
		// Re-queries every 50 ms; at i == 100 (after about 5 s) it returns whatever rows exist, so
		// a missing write fails the assertion instead of hanging.
		for (int i = 0; ; i++) {
			try (Cursor c = db.rawQuery(sql, null)) {
				if (c.getCount() >= expected || i == 100) {
					String[] out = new String[c.getCount()];
					while (c.moveToNext()) out[c.getPosition()] = c.getString(0);
					return out;
				}
			}
			Thread.sleep(50);
		}
	}

	@Test
	public void launchShowsTheScreenAndOpensTheDatabase() {
		for (int id : new int[] {R.id.sessionLabel, R.id.session_timer, R.id.xAxis, R.id.yAxis, R.id.zAxis}) {
			assertNotNull(text(id));
		}
		// A Button is a TextView, so text() can read its label.
		assertEquals("Start", text(R.id.control_button).getText().toString());
		assertFalse(activity.findViewById(R.id.cancel_button).isEnabled());
		assertTrue(activity.getDatabasePath(SQLiteSessionDBHelper.DB_NAME).exists());
	}

	@Test
	public void optionsMenuInflates() {
		// A PopupMenu with no anchor is used only to obtain an empty Menu to inflate into.
		assertTrue(activity.onCreateOptionsMenu(new android.widget.PopupMenu(activity, null).getMenu()));
	}

	@Test
	public void startCountsDownAndEnablesCancel() {
		toggle();
		idle(1000);
		assertEquals("00:09", text(R.id.session_timer).getText().toString());
		assertTrue(activity.findViewById(R.id.cancel_button).isEnabled());
	}

	@Test
	public void stopDuringCountdownCancelsItAndSavesNothing() {
		toggle();
		idle(2000);
		toggle();
		// Idling well past the countdown's length shows that stopping cancelled it: no listener is
		// registered later and no saved dialog appears.
		idle(11000);
		assertFalse(sensors.hasListener(activity));
		assertFalse(activity.findViewById(R.id.cancel_button).isEnabled());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void countdownEndStartsTheSession() {
		toggle();
		// 11 s covers the whole countdown, so its finish handler has run.
		idle(11000);
		assertEquals("00:00", text(R.id.session_timer).getText().toString());
		assertEquals("Session: 1", text(R.id.sessionLabel).getText().toString());
		assertFalse(activity.findViewById(R.id.cancel_button).isEnabled());
		assertTrue(sensors.hasListener(activity));
	}

	@Test
	public void cancelSkipsTheRestOfTheCountdown() {
		toggle();
		idle(2000);
		activity.findViewById(R.id.cancel_button).performClick();
		assertEquals("00:00", text(R.id.session_timer).getText().toString());
		assertTrue(sensors.hasListener(activity));
	}

	@Test
	public void readingsAreKeptNumberedFromZero() throws Exception {
		session(1.5f, 2.5f, 3.5f);
		// SQLite renders the REAL 1.5 as "1.5", so each row reads like "0,1.5".
		String sql = "SELECT read_num || ',' || x FROM session ORDER BY read_num";
		// Arrays.toString joins the three rows with ", ", giving the expected string.
		assertEquals("[0,1.5, 1,2.5, 2,3.5]", java.util.Arrays.toString(rows(sql, 3)));
	}

	@Test
	public void stopSavesTheMeasurementAndItsReadings() throws Exception {
		toggle();
		// Uses the real countdown end instead of Cancel to start the session.
		idle(11000);
		send(1, 2, 3);
		toggle();
		assertFalse(sensors.hasListener(activity));
		String[] m = rows("SELECT session_id || '=' || measurements FROM measurement", 1);
		assertEquals(1, m.length);
		// The row is passed as the failure message so a mismatch shows what was stored.
		assertTrue(m[0], m[0].matches(".+=\\d+:\\d+"));
		String[] s = rows("SELECT session_id || '=' || y || ',' || z FROM session", 1);
		// The readings must carry the same session id as the measurement; y and z come back as 2.0
		// and 3.0.
		assertEquals(m[0].split("=")[0] + "=2.0,3.0", s[0]);
		assertEquals("Session 1 saved",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void everyTenthSessionBacksUpTheDatabase() throws Exception {
		File backup = new File(Environment.getExternalStorageDirectory(), SQLiteSessionDBHelper.DB_NAME);
		// Waiting for all nine measurement rows first ensures the missing backup is not just a
		// write still pending.
		for (int i = 1; i <= 9; i++) session();
		rows("SELECT * FROM measurement", 9);
		assertFalse(backup.exists());
		session();
		// Opened right after the tenth stop, with no wait, and read-only so the test cannot alter
		// the backup.
		SQLiteDatabase copy = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(10, DatabaseUtils.queryNumEntries(copy, SQLiteSessionDBHelper.M_TABLE_NAME));
		copy.close();
	}

	@Test
	public void sessionSavesAfterPauseAndResume() throws Exception {
		// Cycles the lifecycle first so the session runs on a resumed, not freshly created,
		// activity.
		controller.pause().stop().restart().start().resume();
		// new float[3000] sends 3000 readings whose x is 0.
		session(new float[3000]);
		controller.pause();
		assertEquals(1, rows("SELECT * FROM measurement", 1).length);
		assertEquals(3000, rows("SELECT * FROM session", 3000).length);
	}

	@Test
	public void copyFileToastsAndReturnsOnMissingFiles() {
		File dir = activity.getCacheDir();
		// A missing source must toast and create no destination file.
		activity.copyFile(new File(dir, "missing"), new File(dir, "copy"));
		assertEquals("backup copy src not found, ignoring", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(dir, "copy").exists());
		// The destination's parent directory does not exist, which must toast instead of throwing.
		activity.copyFile(activity.getDatabasePath(SQLiteSessionDBHelper.DB_NAME), new File(dir, "no/such/dir"));
		assertEquals("backup copy dst not found, ignoring", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void countdownShowsMinutesAndSecondsWithoutHours() {
		TextView tv = new TextView(activity);
		// onTick is called directly, so the timer never runs and only the formatting is checked.
		CountDown cd = new CountDown(tv, activity, 11000, 500);
		cd.onTick(9500);
		assertEquals("00:09", tv.getText().toString());
		// 3725000 ms is 3725 s, or 62 min 5 s; "02:05" shows the minutes wrap at 60 and hours are
		// dropped.
		cd.onTick(3725000);
		assertEquals("02:05", tv.getText().toString());
	}
}
