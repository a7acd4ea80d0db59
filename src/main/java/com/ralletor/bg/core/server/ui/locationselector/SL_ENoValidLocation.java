package com.ralletor.bg.core.server.ui.locationselector;

/**
 * Exception class to signal the lack of a valid location.
 */
public class SL_ENoValidLocation extends Exception {
	/**
	 * Gives an empty message rather than null from getMessage().
	 */
	public SL_ENoValidLocation () {
		super("");
	}

	public SL_ENoValidLocation (String msg) {
		super(msg);
	}
}
