/*
 * Thin wrapper that composes a BGM_TClient bound to a view server's address under the name
 * "Viewer". It turns register, unregister and list calls into RPCs keyed by the short codes in
 * Constants.
 */
package com.dorviza.server.viewer.vsm;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;

import java.util.Hashtable;
import java.util.Vector;

public class VSM_TProxy {
    private final BGM_TClient iSrv = new BGM_TClient();

    public VSM_TProxy( String aViewServerAddress ) throws Exception{
        iSrv.SetConnectionAddress( aViewServerAddress, "Viewer" );
    }

    public void CancelConnection() {
        iSrv.CancelConnection();
    }

    public void registerViewServerImplementor( String aName, BG_TUInt8 aVersion ) throws Exception {
        iSrv.RPC( Constants.sRegisterViewServerImplementor, new Object[] { aName, aVersion } );
    }

    public void unRegisterViewServerImplementor( String aName ) throws Exception {
        iSrv.RPC( Constants.sUnregisterViewServerImplementor, new Object[] { aName } );
    }

    /**
     * The cast checks only that the RPC result is a Hashtable. Key and element types are not
     * checked, so a mismatch shows up later, where entries are used.
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Vector<Object>> getViewServerImplementors() throws Exception {
        return (Hashtable<String, Vector<Object>>)iSrv.RPC( Constants.sGetViewServerImplementors );
    }

    /**
     * Unlike the no-argument overload, this sends "vsm" as the method and puts the "gvsi" code and
     * the load flag in the argument array.
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Vector<Object>> getViewServerImplementors( boolean addLoadInfo ) throws Exception {
        return (Hashtable<String, Vector<Object>>)iSrv.RPC( Constants.sElemType, new Object[] { Constants.sGetViewServerImplementors,
                addLoadInfo ? Boolean.TRUE : Boolean.FALSE } );
    }
}
