package com.ralletor.bg.pack.ui.licensing;

/**
* Class for deactivation interface implementations. Provides access to the functionality of deactivating a
* license.
*/
public interface Deactivator
{
	/**
	* Attempt to deactivate the supplied product key and return the result. <code>settings</code> is used
	* to identify the HTTP/HTTPS proxy server, if any.
	*/
	ActivationResult deactivate(ProductKey key, HTTPProxySettings settings);
}
