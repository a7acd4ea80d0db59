package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

/**
* Interface for objects that wish to observe the smart name resolving process.
*/
public interface PL_ISNResolverObserver
{
	/**
	* The resolver started resolving smart names.
	*/
	void resolvingStarted();

	/**
	* This smart name was resolved.
	*/
	void smartNameResolved(String inName, Object inValue);

	/**
	* The resolver finished resolving smart names.
	*/
	void resolvingDone();
}
