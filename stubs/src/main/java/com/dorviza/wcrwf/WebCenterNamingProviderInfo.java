// Stand-in for the WebCenter client library (com.dorviza.wcrwf), which is not in the tree: its
// WebCenterNamingProviderInfo asks a WebCenter site for its naming provider (where its approval
// events are served) and its version. Here there is no WebCenter server to ask, so create fails
// as it does when the site can't be reached.
package com.dorviza.wcrwf;

import java.net.ConnectException;

public class WebCenterNamingProviderInfo
{
	private final String iWebCenterVersionInfo;

	private WebCenterNamingProviderInfo(String aWebCenterVersionInfo)
	{
		iWebCenterVersionInfo = aWebCenterVersionInfo;
	}

	public static WebCenterNamingProviderInfo create(String aWebSite) throws ConnectException
	{
		throw new ConnectException("no WebCenter server to ask at " + aWebSite);
	}

	public String getWebCenterVersionInfo()
	{
		return iWebCenterVersionInfo;
	}
}
