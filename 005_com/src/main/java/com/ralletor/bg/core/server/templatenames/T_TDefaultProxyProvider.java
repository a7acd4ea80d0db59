/*
 * Creates BGM clients and keeps a registry of them keyed by lowercased IP and alias, guarded by
 * this object's monitor.
 */
package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Hashtable;

public class T_TDefaultProxyProvider implements T_IProxyProvider
{

  private Hashtable<String, BGM_TClient> iProxies = new Hashtable<String, BGM_TClient>(5);

  private String mPublicHost;

  public void SetPublicHost(String aIP)
  {
    mPublicHost = aIP;
  }


  public BGM_TClient NewBGMClient(String aIP, String aPort) throws Exception
  {
    BGM_TClient rc = null;
    // Once SetPublicHost has been given a host, every new client connects to that host and the
    // passed IP is ignored.
    if (mPublicHost != null)
    {
      aIP = mPublicHost;
    }
    // A "#" prefix marks a numeric port, so "#8080" connects on port 8080; any other text is
    // passed on as properties or alias. New clients are not registered here.
    if (aPort.startsWith("#"))
    {
      rc = new BGM_TClient(aIP, Integer.parseInt(aPort.substring(1)));
    }
    else
    {
      rc = new BGM_TClient(aIP, aPort);
    }
    return rc;
  }

  public synchronized BGM_TClient GetBGMClient(String aIP, String aPropsOrAlias)
  {
    String key = getKey(aIP, aPropsOrAlias);
    BGM_TClient rc = (BGM_TClient) iProxies.get(key);
    return rc;
  }

  public synchronized void RegisterBGMClient(String aIP, String aPropsOrAlias, BGM_TClient aClient)
  {
    String key = getKey(aIP, aPropsOrAlias);
    // Registering null removes the entry for that key.
    if (aClient == null)
    {
      iProxies.remove(key);
    }
    else
    {
      iProxies.put(key, aClient);
    }
  }

  public synchronized void CancelAllConnections()
  {
    for (BGM_TClient client: iProxies.values())
    {
      client.CancelConnection();
    }
    iProxies.clear();
  }

  private static String getKey(String aIP, String aPropsOrAlias)
  {
    // The key is case-insensitive: "Host" and "MAIN" give "host_main".
    return aIP.toLowerCase() + "_" + aPropsOrAlias.toLowerCase();
  }

}
