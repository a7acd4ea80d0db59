/*
 * Checked exception with an optional message and no added state; callers tell it apart by type
 * alone.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

public class TM_ENotRegisteredToDynQueueException extends Exception {

	public TM_ENotRegisteredToDynQueueException() {
		super();
	}

	public TM_ENotRegisteredToDynQueueException(String s) {
		super(s);
	}

}
