package com.ralletor.bg.core.server.containerserver.monitor;

/**
 *	A listener interface for CW_TContainerEvents
 */

public interface CW_IContainerListener
{
	/**
	 * Called when a new container is added.
	 * @param event The container event
	 */
	public void containerAdded( CW_TContainerEvent event );
	
	/**
	 * Called when a container is updated.
	 * @param event The container event
	 */
	public void containerUpdated( CW_TContainerEvent event );
	
	/**
	 * Called when a container is removed.
	 * @param event The container event
	 */
	public void containerRemoved( CW_TContainerEvent event );
}
