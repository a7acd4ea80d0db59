package com.ralletor.bg.core.server.products.bs.bgmware;

/**
 * This interfaces allows Products waiting for Part creation or status change
 * support from specialized tasks
 */
public interface WaitForProductStatusSupport {
	
	/**
	 * Add a listener to be notified on a product status change
	 * @param aListener
	 */
	public void addWaitForProductStatusListener(WaitForProductStatusListener aListener);
	
	/**
	 * Remove a listener from the ones interested in a product status change
	 * @param aListener
	 */
	public void removeWaitForProductStatusListener(WaitForProductStatusListener aListener);
	
	/**
	 * Propagates the cancellation of a listener reference of a ticket 
	 * @param aReference
	 * @return Whether a listener for the provided reference was cancelled
	 */
	public boolean cancel(String aReference);

}
