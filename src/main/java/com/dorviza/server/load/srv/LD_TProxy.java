package com.dorviza.server.load.srv;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Hashtable;

/**
 * Client side of the LoadServer of one host (see LD_TServerImpl for the methods it serves).
 */
public final class LD_TProxy {

    /** the name the LoadServer binds by default (bgm.servername) */
    public static final String SERVER_NAME = "LoadServer";

    private BGM_TClient iSrv;

    /**
     * Connects to the LoadServer registered on the host's BGM daemon.
     */
    public LD_TProxy(String pHost) throws Exception {
        iSrv = new BGM_TClient(pHost, SERVER_NAME);
    }

    public void CancelConnection() {
        if (iSrv != null) {
            iSrv.CancelConnection();
        }
    }

    /**
     * The host's system figures as the load broadcaster gathers them (e.g. "Cpu.length",
     * "Mem.RAM").
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> SysInfo() throws Exception {
        return (Hashtable<String, Object>) iSrv.RPC(30000, "SysInfo");
    }

    /** Stops the load broadcast and prepares the server for a shutdown. */
    public boolean PrepareShutdown() throws Exception {
        return Boolean.TRUE.equals(iSrv.RPC(60000, "PrepareShutdown"));
    }

    /** Ends the server after a PrepareShutdown, so that it is started afresh. */
    public boolean UndoPrepareShutdown() throws Exception {
        return Boolean.TRUE.equals(iSrv.RPC(60000, "UndoPrepareShutdown"));
    }
}
