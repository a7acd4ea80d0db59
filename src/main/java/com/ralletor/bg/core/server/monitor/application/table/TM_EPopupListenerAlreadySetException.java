package com.ralletor.bg.core.server.monitor.application.table;

/**
 * Exception, thrown when the GenPopupListener is already set for a table.
 */
public class TM_EPopupListenerAlreadySetException extends Exception {
	/**
	 * Package-private, so only classes in this package can create it.
	 */
	TM_EPopupListenerAlreadySetException() {
	}
}
