package com.ralletor.bg.core.dpc.dfe_api;

/**
 * connectionLost and reconnected concern the whole DFE. The two press methods report each press
 * separately, keyed by the Print Controller press id.
 */
public interface DFE_IConnectionListener 
{
	public void connectionLost(Throwable t);
	
	public void reconnected();
	
	/**
	 * notifies the listener that one of the presses of this DFE is offline because lost the Print Controller connection.
	 * @param pressId the PrintController press id
	 */
	public void printControllerConnectionLost( String pressId );
	
	/**
	 * notifies the listener that one of presses of this DFE is online again because of a successful reconnection.
	 * @param pressId the PrintController press id
	 */
	public void printControllerReconnected( String pressId );
}
