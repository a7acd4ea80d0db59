package com.ralletor.bg.core.server.ui.tgf;

/**
 * Callback for watchers of a data provider, handed the new data object.
 */
public interface TGF_IDataProviderObserver
{
	/**
	 * Called when the observed data changes.
	 * @param aData current data object
	 */
	public void dataUpdate(Object aData);
	
	
	
}
