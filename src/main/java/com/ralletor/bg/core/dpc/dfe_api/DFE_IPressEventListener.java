/*
 * Callback taking a DFE_IPressEvent, which may arrive as a status or substrate subtype.
 */
package com.ralletor.bg.core.dpc.dfe_api;

public interface DFE_IPressEventListener 
{
	public void handlePressEvent( DFE_IPressEvent event );
}
