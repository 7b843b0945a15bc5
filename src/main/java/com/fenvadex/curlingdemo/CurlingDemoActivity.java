/*
 * Records accelerometer sessions into a database, driven by one toggle button and one Cancel
 * button. Checking the toggle starts a CountDown, and when it finishes it calls back into
 * startSession. startSession makes a fresh session ID, notes the start time and registers for
 * accelerometer events. Each event then stores one row. Unchecking the toggle unregisters, saves
 * the session's start and end seconds, and after every tenth session copies the database file to
 * external storage. The data source is opened in onCreate and onResume and closed in onPause.
 */
package com.fenvadex.curlingdemo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fenvadex.curlingdemo.db.SQLiteSessionDBHelper;
import com.fenvadex.curlingdemo.db.SessionDataSource;

/**
 * Passed to CountDown as its SessionManager, so the end of the countdown calls startSession here.
 */
public class CurlingDemoActivity extends Activity implements SensorEventListener, SessionManager {
	
	private SensorManager sensorManager;
	private SessionDataSource datasource;
	/**
	 * Stored with every row of the current session; nextSession sets it to uniqueID() followed by
	 * the start time in seconds.
	 */
	private String sessionID;
	private int sessionCount;
	/**
	 * Index stored with each sensor row; reset to 0 per session and incremented after each insert.
	 */
	private int currentReading;
	/**
	 * Whole epoch seconds, joined as "start:end" when the session is saved.
	 */
	private long startSeconds, lastReadingSeconds;
	
	TextView xAxis,yAxis,zAxis, timer;
	
	private CountDown countDown;
		
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		xAxis = (TextView) findViewById(R.id.xAxis);
		yAxis = (TextView) findViewById(R.id.yAxis);
		zAxis = (TextView) findViewById(R.id.zAxis);
		timer = (TextView) findViewById(R.id.session_timer);
		
		sessionCount = 0;
		sessionID = uniqueID();
		
		// count down from 10 before a session starts, ticking every half second
		countDown = new CountDown(timer, this, 11000, 500);
		
        // Open instance of database to write to
		datasource = new SessionDataSource(this);
		datasource.open();
		
        // Get an instance of the SensorManager
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
	}
	
    /**
     * Joins the ANDROID_ID with the hardware serial; if the reflective lookup throws, the serial
     * part is empty and only the ANDROID_ID is returned.
     */
    public String uniqueID() {
    	String device_id = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    	String serial = "";
    	// the hardware serial is only reachable through the hidden SystemProperties class
    	try {
    		Class<?> systemProperties = Class.forName("android.os.SystemProperties");
    		Method get = systemProperties.getMethod("get", String.class);
    		serial = (String) get.invoke(systemProperties, "ro.serialno");
    	} catch (Exception e) {
    		serial = "";
    	}
    	return device_id + serial;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.options_menu, menu);
	    return true;
	}
	
	/**
	 * Handles clicks from both buttons by view id. For the toggle, the branch depends on its new
	 * checked state and on whether Cancel is enabled, which holds only during the countdown.
	 */
	public void onClick(View v) {
		if(v.getId() == R.id.control_button) {
			//if we're counting down, and then cancelled we get here too!, make sure we're checked first
			if(((ToggleButton) v).isChecked()) {
				startTimerCountdown();
			}
			// Cancel is enabled only while counting down: stop the countdown, there is no session to save
			else if(findViewById(R.id.cancel_button).isEnabled()) {
				countDown.cancel();
				findViewById(R.id.cancel_button).setEnabled(false);
				timer.setText("00:00");
			}
			else {
				// Unchecked with Cancel disabled means recording is running, so this stops and
				// saves it.
				endSession();
			}
		}
		else if(v.getId() == R.id.cancel_button) {
			// Skips the rest of the countdown and starts recording at once.
			cancelSession();
		}
	}

	private void startTimerCountdown() {
		countDown.start();
		// onClick reads this enabled state to tell a running countdown from a running session.
		findViewById(R.id.cancel_button).setEnabled(true);
	}

	@Override
	public void startSession() {
		// Runs first so sessionID and currentReading are fresh before any sensor event can arrive.
		nextSession();
		// Whole seconds, like lastReadingSeconds, so the pair can be compared.
		startSeconds = (System.currentTimeMillis()/1000);
        // From here onSensorChanged stores one row per event until endSession unregisters.
        sensorManager.registerListener(this, 
            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_GAME);
	}

	private void nextSession() {
		//UI Updates
		String label = "Session: "+Integer.toString(sessionCount+1);
    	TextView sessionLabel = (TextView) findViewById(R.id.sessionLabel);
    	sessionLabel.setText(label);
		Button cancel = (Button)findViewById(R.id.cancel_button);
		cancel.setEnabled(false);
		
		//reset reading count and unique id
		currentReading = 0;
		// The appended seconds keep IDs apart across sessions on the same device, e.g. uniqueID()
		// followed by "1234".
		sessionID = uniqueID() + Long.toString(System.currentTimeMillis()/1000);
	}

	private void endSession() {
		sensorManager.unregisterListener(this);
		final ToggleButton button = (ToggleButton) findViewById(R.id.control_button);
		button.setChecked(false);
		button.setTextOff("Start");
		
		// insert meas start/end for session
		Thread writer = datasource.insertMeasurementData(sessionID, startSeconds+":"+lastReadingSeconds);
		sessionCount++;
		
		// dump a copy of DB to sdcard every 10th session
		if(sessionCount % 10 == 0) {
			// wait for this session's write, so the copy holds it
			try {
				writer.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag, and the backup still runs.
				Thread.currentThread().interrupt();
			}
			backupDB();
		}
		
		new AlertDialog.Builder(this)
			.setMessage("Session " + sessionCount + " saved")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
	}

	private void copyDatabase() {
	}

	//user cancels count down
	private void cancelSession() {
		countDown.cancel();
		TextView textView = (TextView)findViewById(R.id.session_timer);
		textView.setText("00:00");
		startSession();
	}


	/**
	 * Prepends with until the total length reaches placesTo, e.g. pad("7", "0", 3) gives "007". An
	 * inString already at least placesTo long is returned unchanged.
	 */
	String pad(String inString, String with, int placesTo) {
		StringBuilder sb = new StringBuilder(placesTo);
		while(sb.length() + inString.length() < placesTo ) {
			sb.insert(0, with);
		}
		sb.append(inString);
		return sb.toString();
	}
    
	/**
	 * Copies the file from getDatabasePath to the external storage root under the same name;
	 * FileOutputStream replaces any earlier copy.
	 */
	protected void backupDB() {
        File sd = Environment.getExternalStorageDirectory();
        File dbsrc = getDatabasePath(SQLiteSessionDBHelper.DB_NAME);
        File dest = new File(sd, SQLiteSessionDBHelper.DB_NAME);
        copyFile(dbsrc, dest);
	}
	
	/**
	 * Copies in 1 KB chunks. Each failure shows a short Toast and returns without throwing,
	 * closing the streams opened so far.
	 */
	protected void copyFile(File src, File dst) {
		InputStream istream;
		try{
			istream = new FileInputStream(src);
		} catch (FileNotFoundException e1) {
			Toast.makeText(this, "backup copy src not found, ignoring", Toast.LENGTH_SHORT).show();
			return;
		}
		OutputStream ostream;
		try {
			ostream = new FileOutputStream(dst);
		} catch (FileNotFoundException e1) {
			Toast.makeText(this, "backup copy dst not found, ignoring", Toast.LENGTH_SHORT).show();
			try { istream.close(); } catch (IOException e2) { }
			return;
		}
 
		// Stream the content to the second
		byte[] buffer = new byte[1024];
		int length;
		try{
			// read returns -1 at end of file, which ends the loop.
			while((length = istream.read(buffer)) > 0) {
				ostream.write(buffer, 0, length);
			}
		} catch (IOException e1) {
			Toast.makeText(this, "backup copy file:io problem, ignoring", Toast.LENGTH_SHORT).show();
			try { istream.close(); } catch (IOException e2) { }
			try { ostream.close(); } catch (IOException e2) { }
			return;
		}
 
		//Close the streams
		try {
			istream.close();
			ostream.close();
		} catch (IOException e1) {
			Toast.makeText(this, "backup copy file:io problem, ignoring", Toast.LENGTH_SHORT).show();
			try { ostream.close(); } catch (IOException e2) { }
			return;
		}
	}
	
	/**
	 * Reopens the data source that onPause closed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		//Open datasource
		datasource.open();
	}

	@Override
	protected void onPause() {
		super.onPause();

		//close datasource
		datasource.close();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * values[0..2] are the x, y and z acceleration. Each event refreshes the end time and stores
	 * one row under the current sessionID and reading index.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;
		lastReadingSeconds = (System.currentTimeMillis()/1000);
		// Insert measurement into database
		datasource.insertSessionData(sessionID, currentReading, values[0], values[1], values[2]);
		currentReading++;
    }

	private void deleteDatabase() {
	    File sd = Environment.getExternalStorageDirectory();

	    if (sd.canWrite()) {
	        String currentDBPath = "//data//"+"com.example.curlingdemo"+"//databases//db";
	        String backupDBPath = sd+"\\"+SQLiteSessionDBHelper.DB_NAME+"dumps"+"\\"+sessionCount+".db";
	        File currentDB = new File(currentDBPath);
	        File backupDB = new File(backupDBPath);

	        if (backupDB.exists()){
	            backupDB.delete();
	        }
	    }
	}

}
