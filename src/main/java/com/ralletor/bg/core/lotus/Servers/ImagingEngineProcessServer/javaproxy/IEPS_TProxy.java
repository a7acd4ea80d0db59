package com.ralletor.bg.core.lotus.Servers.ImagingEngineProcessServer.javaproxy;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps one proxy per host so that connections to IEPS are reused.
 * Connections are never closed by this class.
 */
public class IEPS_TProxy
{
    private static final String sIEPServer="ImagingEngineProcessServer";
    private BGM_TClient          iIEPS;
    private static Hashtable<String, IEPS_TProxy> sInstances = null;

    /**
     * Get me the IEPS instance for the given host.
     * The IEPS_TProxy is maintained in an hash table with host name as key for later use.
     * 
     * @param apHost The host name on which the IEPS service runs
     * @return Desired IEPS_TProxy instance.
     * @throws Exception
     */
    public static IEPS_TProxy getIEPSProxy(String apHost) throws Exception {
        // Null or empty hosts are rejected before any lookup.
        if (StringUtils.isEmpty(apHost)) {
            throw new Exception("null host is not valid for IEPS_TProxy");
        }
        // Host keys are upper-cased, so "host1" and "HOST1" share one proxy.
        apHost = apHost.toUpperCase();
        if (null == sInstances) sInstances = new Hashtable<String, IEPS_TProxy>(); 
        IEPS_TProxy lIEPS = null;
        if (sInstances.containsKey(apHost)) {
            lIEPS = sInstances.get(apHost);
            // A cached proxy whose client reports a disconnect is replaced by a new one, and the
            // old client is left as it is.
            boolean lGood = !lIEPS.iIEPS.IsDisconnected(); 
            if (!lGood) {
                // re-create connection if disconnected
                lIEPS = new IEPS_TProxy(apHost);
                sInstances.put(apHost, lIEPS);
            }
        }
        else {
            lIEPS = new IEPS_TProxy(apHost);
            sInstances.put(apHost, lIEPS);
        }
        return lIEPS; 
    }
    
    /**
     * Returns the client instance assigned to this proxy.
     * 
     * @return BGM_TClient The actual Client.
     */
    BGM_TClient getClient() {
        return this.iIEPS;
    }
    
    /**
     * Constructor for IEPS_TProxy
     * 
     * @param apHost
     * @throws Exception
     */
    private IEPS_TProxy(String apHost) throws Exception
    {
        this.iIEPS=new BGM_TClient(apHost, sIEPServer);
    }
}
