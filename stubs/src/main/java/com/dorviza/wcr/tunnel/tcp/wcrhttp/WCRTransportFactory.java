// Stand-in for the WebCenter tunnel client (com.dorviza.wcr.tunnel.tcp), which is not in the
// tree: the HTTP transport of a tunnel to a WebCenter site. Here there is no WebCenter server;
// it only keeps the site and the account (see TunnelMgrFactory).
package com.dorviza.wcr.tunnel.tcp.wcrhttp;

public class WCRTransportFactory
{
	private final String iWebSite;
	private final String iUserName;
	private final String iPassword;

	private WCRTransportFactory(String aWebSite, String aUserName, String aPassword)
	{
		iWebSite = aWebSite;
		iUserName = aUserName;
		iPassword = aPassword;
	}

	public static WCRTransportFactory newTransportFactory(String aWebSite, String aUserName, String aPassword)
	{
		return new WCRTransportFactory(aWebSite, aUserName, aPassword);
	}

	public String getWebSite()
	{
		return iWebSite;
	}

	@Override
	public String toString()
	{
		return "WCRTransport [site=" + iWebSite + ", user=" + iUserName + "]";
	}
}
