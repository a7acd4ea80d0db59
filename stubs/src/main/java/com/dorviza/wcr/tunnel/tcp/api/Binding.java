// Stand-in for the WebCenter tunnel client (com.dorviza.wcr.tunnel.tcp), which is not in the
// tree: a binding forwards a port through a tunnel to a WebCenter site. Here there is no
// WebCenter server, so no binding is ever made (see TunnelMgrFactory).
package com.dorviza.wcr.tunnel.tcp.api;

import java.io.IOException;

public interface Binding
{
	void close() throws IOException;
}
