package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

/** Allows clients to retrieve a server connection proxy. */
public interface T_IProxyProvider {
    /** Retrieve a server connection for the given host and service.
     * If one was previously created via RegisterBGMClient(), this should be returned. If not, null should be returned.
     * @param hostName the host for which the connection is needed.
     * @param serviceName the service for which the connection is needed.
     * @return the connection iProxy to retrieve data from the server.
     */
    BGM_TClient GetBGMClient(String hostName, String serviceName);

    /** Registers a connection iProxy which then should be returned by GetBGMClient.
     * @param hostName the host for which the connection iProxy is being registered.
     * @param serviceName the service for which the connection iProxy is being registered.
     * @param client the connection iProxy to retrieve data from the server.
     */
    void RegisterBGMClient(String hostName, String serviceName, BGM_TClient client);

    /** Notifies that all active connections should be cancelled. */
    void CancelAllConnections();
}
