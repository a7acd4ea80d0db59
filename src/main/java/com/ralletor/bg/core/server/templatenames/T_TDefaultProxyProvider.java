package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgmware.BGM_IClient;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Establishes connections to the SmartNames listeners.
 * <p>Registered connections are kept per host and name.
 * To kill all existing connections, call {@link #CancelAllConnections()}.
 *
 */
public class T_TDefaultProxyProvider implements T_IProxyProvider {

  /**
   * The registered connections.
   * <p>Key: lower-cased host and name
   * <br>Value: BGM_IClient
   */
  private Hashtable<String,BGM_IClient> iProxies = new Hashtable<String, BGM_IClient>(5);
  
  /**
   * If set, connections are made to this host instead of the requested one.
   */
  private String mPublicHost;

  

  /**
   * Only affects clients created afterwards. Registry keys still use the requested host.
   */
  public void SetPublicHost(String aPublicHost) {
   mPublicHost = aPublicHost;
  }


  // doc see interface
  @Override
  public BGM_IClient NewBGMClient(String aHost, String aNameorMID) throws Exception {
   BGM_IClient myClient = null;
   // The public host is used only to connect; keys are still built from aHost.
   String myConnectHost = (mPublicHost!=null?mPublicHost:aHost);
   // Example: "#12" connects by number 12; a non-numeric rest throws NumberFormatException. The
   // new client is not registered.
   if (aNameorMID.startsWith("#"))
    myClient = new BGM_TClient(myConnectHost, Integer.parseInt(aNameorMID.substring(1)));
   else
    myClient = new BGM_TClient(myConnectHost, aNameorMID);
   return myClient;
  }

  
  @Override
  public synchronized BGM_IClient GetBGMClient(String aHost, String aNameorMID) {
   String myKey = getKey(aHost, aNameorMID);
   return iProxies.get(myKey);
  }

  // doc see interface
  @Override
  public synchronized void RegisterBGMClient(String aHost, String aNameorMID, BGM_IClient aClient) {
   String myKey = getKey(aHost, aNameorMID);
   BGM_IClient myClient = null;
   // A null client unregisters. Any client removed or replaced is cancelled.
   if (aClient==null)
    myClient = iProxies.remove(myKey);
   else
    myClient = iProxies.put(myKey, aClient);
   if (myClient!=null)
    // definitely cancel previous connection for key
    myClient.CancelConnection();
  }

  /* (non-Javadoc)
   * @see com.ralletor.bg.core.server.templatenames.T_IProxyProvider#CancelAllConnections()
   */
  @Override
  public synchronized void CancelAllConnections() {
   for (BGM_IClient myClient : iProxies.values()) {
    myClient.CancelConnection();
   }
   iProxies.clear();
  }
  
  private static String getKey(String aHost, String aNameorMID) {
   // Lower-casing makes "Host"/"Srv" and "host"/"srv" the same key. A null host or name throws.
   return aHost.toLowerCase() + "_" + aNameorMID.toLowerCase();  
  }

  /* (non-Javadoc)
   * @see com.ralletor.bg.core.server.templatenames.T_IProxyProvider#getDebugInfo()
   */
  @Override
  public Map<String, Object> getDebugInfo() {
   // Only the keys carry information, and they are copied under the lock so the map can be read
   // afterwards.
   Hashtable<String,Object> myHash = new Hashtable<>(4);
   synchronized(this) {
    Set<String> myKeys = iProxies.keySet();
    for (String myKey : myKeys) {
     myHash.put(myKey, Boolean.TRUE);
    }
   }
   return myHash;
  }
  
  
  
}
