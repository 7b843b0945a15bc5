/*
 * Holds one reading's session id, its sequence number, three axis values and a timestamp string,
 * all set by the constructor and exposed only through getters.
 */
package com.fenvadex.curlingdemo.db;

/**
 * One accelerometer reading of a session, buffered until the session is saved.
 */
public class Session {
	private String sessionId;
	/**
	 * Position of the reading within its session; the activity test expects the first reading to
	 * be numbered 0.
	 */
	private int readNum;
	private float x, y, z;
	private String timestamp;
	
	public Session(String sessionId, int readNum, float x, float y, float z, String timestamp) {
		this.sessionId = sessionId;
		this.readNum = readNum;
		this.x = x;
		this.y = y;
		this.z = z;
		this.timestamp = timestamp;
	}
	
	public String getSessionID() {
		return sessionId;
	}
	
	public int getReadNum() {
		return readNum;
	}
	
	public float getX() {
		return x;
	}
	
	public float getY() {
		return y;
	}
	
	public float getZ() {
		return z;
	}
	
	public String getTimestamp() {
		return timestamp;
	}
}
