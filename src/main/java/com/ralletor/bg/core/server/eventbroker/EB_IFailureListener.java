package com.ralletor.bg.core.server.eventbroker;

import java.util.EventListener;

/**
 *  The listener interface for receiving failure events. 
 */
public interface EB_IFailureListener extends EventListener {
	
	/**
	 * The event's getCause() returns the Throwable passed to it, possibly null.
	 */
	public void connectionFailed(EB_TFailureEvent event);
}
