// Stand-in for the WebCenter tunnel client (com.dorviza.wcr.tunnel.tcp), which is not in the
// tree: a tunnel to a WebCenter site, through which local addresses are made reachable. Here
// there is no WebCenter server, so no tunnel is ever opened (see TunnelMgrFactory).
package com.dorviza.wcr.tunnel.tcp.api;

import java.io.IOException;
import java.net.InetSocketAddress;

public interface Tunnel
{
	/** Makes aTarget reachable from the WebCenter side under aName. */
	Binding createDownStreamBinding(InetSocketAddress aTarget, String aName) throws IOException;

	void close() throws IOException;
}
