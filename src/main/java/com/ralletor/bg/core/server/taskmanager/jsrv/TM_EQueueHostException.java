/*
 * Checked exception with no fields of its own, only an optional message.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

public class TM_EQueueHostException extends Exception {

	public TM_EQueueHostException() {
		super();
	}

	public TM_EQueueHostException(String s) {
		super(s);
	}

}
