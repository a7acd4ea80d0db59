package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/** Provides a default implementation of T_IProxyProvider. */
public class T_TDefaultProxyProvider implements T_IProxyProvider {

    /**
     * Keyed by MakeHSKey. Every access is made under the instance lock through the synchronized
     * methods.
     */
    private Hashtable<String,BGM_TClient> iProxies = new Hashtable<String,BGM_TClient>(5);

/** Retrieve a server connection for the given host and service.
     * If one was previously created via RegisterBGMClient(), this should be returned. If not, null should be returned.
     * @param hostName the host for which the connection is needed.
     * @param serviceName the service for which the connection is needed.
     * @return the connection iProxy to retrieve data from the server.
     */
    public synchronized BGM_TClient GetBGMClient(String hostName, String serviceName) {
        String hsKey = MakeHSKey(hostName, serviceName);
        return iProxies.get(hsKey);
    }

    /** Registers a connection iProxy which then should be returned by GetBGMClient.
     * A null client removes the registration.
     * @param pHostName the host for which the connection iProxy is being registered.
     * @param pServiceName the service for which the connection iProxy is being registered.
     * @param pClient the connection iProxy to retrieve data from the server.
     */
    public synchronized void RegisterBGMClient(String pHostName, String pServiceName, BGM_TClient pClient) {
        String hsKey = MakeHSKey(pHostName, pServiceName);
        if (pClient == null) {
            iProxies.remove(hsKey);
        } else {
            iProxies.put(hsKey, pClient);
        }
    }

    /** Cancels all registered connections and forgets them. */
    public synchronized void CancelAllConnections() {
        Collection<BGM_TClient> proxies = iProxies.values();
        for (Iterator<BGM_TClient> it = proxies.iterator(); it.hasNext();) {
            BGM_TClient p = it.next();
            p.CancelConnection();
        }
        // After clearing, GetBGMClient returns null until a client is registered again.
        iProxies.clear();
    }

    private static String MakeHSKey(String pHostName, String pServiceName) {
        // Matching ignores case, so "Host" and "Svc" give "host_svc". Neither name may be null.
        // Pairs containing "_" can share a key: ("a_b","c") and ("a","b_c") both give "a_b_c".
        return pHostName.toLowerCase() + '_' + pServiceName.toLowerCase();
    }

}
