// Stand-in for the WebCenter tunnel client (com.dorviza.wcr.tunnel.tcp), which is not in the
// tree. Here there is no WebCenter server to open a tunnel to: the manager's clientTunnel fails
// as it does when the site can't be reached.
package com.dorviza.wcr.tunnel.tcp.impl;

import com.dorviza.wcr.tunnel.tcp.api.Tunnel;
import com.dorviza.wcr.tunnel.tcp.api.TunnelManger;
import com.dorviza.wcr.tunnel.tcp.wcrhttp.WCRTransportFactory;

import java.net.ConnectException;

public final class TunnelMgrFactory
{
	private TunnelMgrFactory()
	{
	}

	public static TunnelManger tunnelMananger()
	{
		return new TunnelManger()
		{
			@Override
			public Tunnel clientTunnel(WCRTransportFactory aTransportFactory, String aUserName) throws ConnectException
			{
				throw new ConnectException("no WebCenter server to open a tunnel to at " + aTransportFactory.getWebSite());
			}

			@Override
			public void close()
			{
			}

			@Override
			public String toString()
			{
				return "TunnelManager [no tunnels]";
			}
		};
	}
}
