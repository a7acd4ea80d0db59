package com.ralletor.bg.core.io.dim.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Map;

/**
 * The proxy class for the Design Image Manager.
 */

public class DIM_TProxy {
    /**
     * Holds 120000, the same value GetIcon passes as its RPC timeout.
     */
    private final static int sTimeOut = 120000;

    private final BGM_TClient iSrv;

    /**
     * Cancels a started transaction.
     * @exception Nothing.
     */
    public void CancelConnection() {

        iSrv.CancelConnection();

    }

    /**
     * Creates the Design Image Manager proxy class.
     * @param  pServer The server name where the Design Image Manager resides.
     * @exception Nothing.
     *
     */
    public DIM_TProxy(String pServer) {
        // This constructor only creates the client and records its address, and it declares no
        // checked exception. Server errors surface from GetIcon.
        iSrv = new BGM_TClient();

        iSrv.SetConnectionAddress(pServer, "DIM");
    }

    /**
     * Gets a design image in an image set from the Design Image Manager.
     * @param pPath  The path to the design subdirectory in the Central Software Directory.
     * @param pIndex The map identifying the design image in the image set.
     * @return The Hashtable representing the design image.
     * @exception Exception in case of errors in the server transaction.
     */
    @SuppressWarnings("rawtypes")
    public Hashtable<?, ?> GetIcon(BG_TURL pPath, Map<?, ?> pIndex) throws Exception {
        // This RPC form takes a timeout first, then the method name and the arguments in order:
        // path, index. The raw Hashtable cast is why rawtypes is suppressed.
        return (Hashtable) iSrv.RPC(120000, "GetIcon", new Object[] {pPath, pIndex});
    }

}
