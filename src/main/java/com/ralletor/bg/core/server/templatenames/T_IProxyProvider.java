package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgmware.BGM_IClient;

import java.util.HashMap;
import java.util.Map;

/**
 * This interface provides an application proxy to SmartName capabilities.
 * In other words - this class has the necessary access information to access a SmartName service.
 *
 */
public interface T_IProxyProvider {

  /**
   * Create a new client connection.
   * <p>This call will not be buffered.
   *
   * @param aHost
   * @param aName
   * @return a BGM client interface
   * @throws Exception
   */
  BGM_IClient NewBGMClient(String aHost, String aName) throws Exception;

  /**
   * Retrieve a cached connection for given host/name.
   *
   * @param aHost
   * @param aName
   * @return a BGM client interface
   */
  BGM_IClient GetBGMClient(String aHost, String aName);

  /**
   * Registers an new (or invalid) highly persistent BGM proxy.<br>
   *
   * @param aHost the host address
   * @param aName the server name to be connected or a number prefixed with a number sign
   * @param aClient the given connection for the host/name
   * @see com.ralletor.bg.core.server.bgmware.BGM_TClient
   */
  void RegisterBGMClient(String aHost, String aName, BGM_IClient aClient);

  /**
   * Cancel all connections.
   */
  void CancelAllConnections();

  /**
   * A hook for centralized usage statistics maintainence.
   * The returned dictionary may contain any information relevant to the client (the SmartNames provider).
   *
   * @return For example a listing of all available connections; the default implementation returns an empty map.
   */
  default Map<String, Object> getDebugInfo() {
    // The capacity only sizes the map. Each call returns a new, empty and mutable map.
    return new HashMap<String, Object>(1);
  }

  /**
   * A hook for usage-specific systems. Concurrency management should be handled here.<br>
   * It is up to the implementation to do resource-pooling.<br>
   * The default implementation returns {@link #GetBGMClient(String, String)}.
   *
   * @param aHost
   * @param aName the server name to be connected
   * @return a standard or pooled client as the connection manager decides
   */
  default BGM_IClient BorrowClient(String aHost, String aName) {
    // There is no pooling by default. The registered client is handed out, or null when none is
    // registered for this host and name. Callers should still call ReturnClient so that a pooling
    // implementation gets the client back.
    return GetBGMClient(aHost, aName);
  }

  /**
   * A hook for usage-specific systems.
   * Here you may handle the retour and assess wether to supersede/hide a connection or to dispose of it.
   *
   * <p>The default implementation does nothing.
   *
   * @param aHost
   * @param aName the server name to be connected
   * @param aGivenClient the earlier fetched connection
   */
  default void ReturnClient(String aHost, String aName, BGM_IClient aGivenClient) {
  }
}
