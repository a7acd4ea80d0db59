package com.ralletor.bg.core.server.products.bs.bgmware;

import com.ralletor.bg.core.server.products.bs.event.AbstractEvent;

/**
 * This interface must be implemented by the object wishing to be notified
 * of Product Status changes.
 */
public interface WaitForProductStatusListener {
	
	/**
	 * Notifies product status change to all interested listeners
	 * @param aEvent
	 */
	public void productStatusChanged(AbstractEvent aEvent);
	
	/**
	 * Cancels a listener reference of a ticket if present 
	 * @param aReference
	 * @return Whether the listener was found and cancelled
	 */
	public boolean cancel(String aReference);

}
