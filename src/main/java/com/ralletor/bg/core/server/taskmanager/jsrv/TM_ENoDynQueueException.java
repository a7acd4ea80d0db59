/*
 * Checked exception carrying only an optional message; its type alone identifies the failure.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

public class TM_ENoDynQueueException extends Exception {

	public TM_ENoDynQueueException() {
		super();
	}

	public TM_ENoDynQueueException(String s) {
		super(s);
	}

}
