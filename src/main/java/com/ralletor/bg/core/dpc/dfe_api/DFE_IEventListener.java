/*
 * Callback interface with one method, handleEvent, which takes a DFE_IEvent.
 */
package com.ralletor.bg.core.dpc.dfe_api;

public interface DFE_IEventListener
{
	public void handleEvent( DFE_IEvent event );
}
