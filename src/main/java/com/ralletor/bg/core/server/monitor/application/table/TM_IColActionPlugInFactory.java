package com.ralletor.bg.core.server.monitor.application.table;

import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

/**
 * Factory interface for Non GUI Plug-ins dedicated to
 * specific table columns.
 */
public interface TM_IColActionPlugInFactory {
	/**
	 * Set the proxyProvider.<br>
	 * @param proxyProvider Proxy provider for use by factory
	 */
	public void SetProxyProvider (PL_TProxyProvider proxyProvider);

	/**
	 * Return the desired PlugIn.<br>
	 * @param modelIndex Model's Column index for which a PlugIn is created.
	 */
	public TM_IColActionPlugIn GetColActionPlugIn(
		int modelIndex);
}
