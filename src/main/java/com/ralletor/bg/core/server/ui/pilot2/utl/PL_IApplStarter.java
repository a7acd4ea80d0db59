package com.ralletor.bg.core.server.ui.pilot2.utl;

/**
 * Starts BG applications
 */
public interface PL_IApplStarter
{
	/**
	 * Starts the given BG application
	 */
	abstract void startApplication(String pAppName) throws Exception;
	
	/**
	 * Returns the enabled state of the given BG application
	 */
	public boolean isEnabled(String pAppName);
}
