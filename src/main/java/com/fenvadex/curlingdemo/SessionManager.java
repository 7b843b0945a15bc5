/*
 * Callback that CountDown calls when its time runs out; the activity implements it.
 */
package com.fenvadex.curlingdemo;

public interface SessionManager {
	public void startSession();
}
