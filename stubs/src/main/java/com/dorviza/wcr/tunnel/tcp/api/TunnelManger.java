// Stand-in for the WebCenter tunnel client (com.dorviza.wcr.tunnel.tcp), which is not in the
// tree: opens tunnels to WebCenter sites. Here there is no WebCenter server (see
// TunnelMgrFactory).
package com.dorviza.wcr.tunnel.tcp.api;

import com.dorviza.wcr.tunnel.tcp.wcrhttp.WCRTransportFactory;

import java.io.IOException;

public interface TunnelManger
{
	/** Opens a client tunnel over the transport, signed in as aUserName. */
	Tunnel clientTunnel(WCRTransportFactory aTransportFactory, String aUserName) throws IOException;

	void close() throws IOException;
}
