/*
 * Client stub for the PrintServer service on a given host; each method makes one RPC call through
 * a BGM_TClient and casts the reply.
 */
package com.ralletor.bg.core.print.print;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Vector;

public class Print_TProxy {

    private BGM_TClient iServer;

public Print_TProxy(String host) throws Exception {
    iServer = new BGM_TClient(host,"PrintServer");
}

public Vector<String> enumPsPrinters() throws Exception {
    return (Vector)iServer.RPC(15000, "enumPsPrinters");
}

public String ppdSpec(String printerName) throws Exception {
    // The printer name is passed as the only argument.
    return (String)iServer.RPC("ppdSpec", new Object[] { printerName } );
}
}
