// Stand-in for the WebCenter client library (com.dorviza.wcrwf), which is not in the tree: it
// connects the publish server to the approval events of a WebCenter site. Here there is no
// WebCenter server to talk to; this class only keeps the settings of one site for the listener.
package com.dorviza.wcrwf;

public class WebCenterConfigBuilder
{
	private final String iWebSite;
	private final String iID;
	private final String iName;
	private final String iUserName;
	private final String iPassword;
	private final boolean iDirect;

	/**
	 * aDirect is true when the site is reached directly, false when it is reached through a
	 * connector (a tunnel).
	 */
	public WebCenterConfigBuilder(String aWebSite, String aID, String aName, String aUserName, String aPassword, boolean aDirect)
	{
		iWebSite = aWebSite;
		iID = aID;
		iName = aName;
		iUserName = aUserName;
		iPassword = aPassword;
		iDirect = aDirect;
	}

	public String getWebSite()
	{
		return iWebSite;
	}

	public String getName()
	{
		return iName;
	}

	@Override
	public String toString()
	{
		return "WebCenterConfig [site=" + iWebSite + ", id=" + iID + ", name=" + iName + ", user=" + iUserName + ", direct=" + iDirect + "]";
	}
}
