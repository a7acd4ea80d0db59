/*
 * Forwards print queries to the "PrintServer" service through a client opened on the given server;
 * enumPsPrinters passes an extra 15000 argument while ppdSpec does not, and both cast the result
 * and pass errors up.
 */
package com.ralletor.bg.core.print.print;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Vector;

public class Print_TProxy {
    private BGM_TClient iServer;

    public Print_TProxy(String serverName) throws Exception {
        this.iServer = new BGM_TClient(serverName, "PrintServer");
    }

    public Vector<String> enumPsPrinters() throws Exception {
        return (Vector) this.iServer.RPC(15000, "enumPsPrinters");
    }

    public String ppdSpec(String printerName) throws Exception {
        return (String) this.iServer.RPC("ppdSpec", printerName);
    }
}
