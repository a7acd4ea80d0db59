package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Hashtable;

/**
 * This class is a proxy for the RPC interface of the monitor.<br>
 * The RPC interface will be stimulated by events.
 */
public class MRG_TMonitorProxy {
	
	/**
	 * This table is filled once in the static block and only read afterwards, so all proxies share
	 * it.
	 */
	private static final Hashtable sRPCWhenMergerServerDead =  new Hashtable(1);
	static { sRPCWhenMergerServerDead.put(MRG_TMonitorIIF.sMeth, MRG_TMonitorIIF.sWhenMergerServerDead); }	
	private Hashtable iRPCDBChanged;
	private BGM_TClient iBGMClient;

	/**
	 * constructor
	 * 
	 * @param aMonitorHost - host name to connect to
	 * @param aMonitorPort - port number of monitor on aMonitorHost
	 */
	public MRG_TMonitorProxy(String aMonitorHost, int aMonitorPort) throws Exception {
		System.out.println("MRG_TMonitorProxy: Binding to " + aMonitorHost + " on port " + aMonitorPort);
		// One table per proxy is reused for every DBChanged call. Only P1 changes between calls.
		iRPCDBChanged = new Hashtable(2);
		iRPCDBChanged.put(MRG_TMonitorIIF.sMeth, MRG_TMonitorIIF.sDBChanged);
        iBGMClient = new BGM_TClient(aMonitorHost, aMonitorPort);
    }

    /**
     * RPC call to inform the monitor about modifications in MRG_TMergeDB.
     * 
     * @param anEvent - description of changes in MRG_TMergeDB
     * 
     */
    public void DBChanged(MRG_TDBEvent anEvent) throws Exception {
    	// P1 is set only for this call and removed afterwards. Concurrent calls on one proxy would
    	// share the same table.
    	iRPCDBChanged.put(MRG_TMonitorIIF.sP1, anEvent);
        iBGMClient.RPC(iRPCDBChanged);
        // If RPC throws, P1 is left in place until the next call overwrites it.
        iRPCDBChanged.remove(MRG_TMonitorIIF.sP1);
    }

    /**
     * RPC call to inform the monitor that merger server died.
     * 
     */
    public void WhenMergerServerDead() throws Exception {
    	iBGMClient.RPC(sRPCWhenMergerServerDead);
    }
    
}
