/*
 * Client-side proxy that binds one BGM_TClient to the given address under the "CRDServer" name at
 * construction and forwards each query to it as a named RPC, casting the reply to the expected
 * type.
 */
package com.dorviza.server.crd.clt;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

public class CRD_TProxy {
    private BGM_TClient iClient = new BGM_TClient();

    public CRD_TProxy (String pCrdServerAddress) {
        this.iClient.SetConnectionAddress(pCrdServerAddress, "CRDServer");
    }

    /**
     * Returns the synchronization status of the server.
     */
    public String getSynchronizationStatus () throws Exception {
        return (String)this.iClient.RPC("GetSyncStatus", 2);
    }


    public Boolean forceSynchronization() throws Exception {
        // Issues the "SetMode" call; a reply that is not a Boolean throws ClassCastException.
        return (Boolean)this.iClient.RPC("SetMode", 2);
    }

    public void cancelConnection () {
        this.iClient.CancelConnection();
    }

}
