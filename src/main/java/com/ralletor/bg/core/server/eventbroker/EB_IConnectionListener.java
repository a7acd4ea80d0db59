package com.ralletor.bg.core.server.eventbroker;

import java.util.EventListener;

/**
 *  The listener interface for receiving connection events. 
 */
public interface EB_IConnectionListener extends EventListener {
	
	/**
	 * Paired with connectionRestored; both receive an EB_TConnectionEvent whose getID() tells them
	 * apart.
	 */
	public void connectionLost(EB_TConnectionEvent event);
	
	public void connectionRestored(EB_TConnectionEvent event);
}
