/*
 * Checked exception holding nothing beyond an optional message string.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

public class TM_ENotServicingException extends Exception {

	public TM_ENotServicingException() {
		super();
	}

	public TM_ENotServicingException(String s) {
		super(s);
	}

}
