/*
 * Counts down before a session: each tick shows the remaining time as mm:ss in a TextView, and
 * finishing shows 00:00 and calls startSession on the SessionManager.
 */
package com.fenvadex.curlingdemo;

import android.os.CountDownTimer;
import android.widget.TextView;

public class CountDown extends CountDownTimer {
	
	private TextView text;
	private SessionManager sm;
	
	public CountDown(TextView tv, SessionManager sman, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		text = tv;
		sm = sman;
	}

	@Override
	public void onFinish() {
		text.setText("00:00");
		sm.startSession();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// For example, 10500 ms truncates to 10 s and shows as 00:10.
		long totalSeconds = millisUntilFinished / 1000;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = (totalSeconds % 60);
		text.setText(String.format("%02d:%02d", minutes, seconds));
	}
}
