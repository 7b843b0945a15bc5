/*
 * Pairs a session id with its measurements string, both set once by the constructor and read back
 * through the two getters.
 */
package com.fenvadex.curlingdemo.db;

/**
 * A session's start:end record.
 */
public class Measurement {
	private String sessionId;
	private String measurements;
	
	public Measurement(String sessionId, String measurements) {
		this.sessionId = sessionId;
		this.measurements = measurements;
	}
	
	public String getSessionID() {
		return sessionId;
	}
	
	public String getMeasurement() {
		return measurements;
	}
}
