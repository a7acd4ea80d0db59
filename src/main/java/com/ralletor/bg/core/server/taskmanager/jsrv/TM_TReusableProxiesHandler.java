package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * reusable proxies.
 * proxies that will do no retries (TM ensembles).
 */
final class TM_TReusableProxiesHandler
{
  /**
   * Settings are read from the system properties tm.reuseproxies.enb and tm.reuseproxies.max.
   */
  final static private  String sTMRProxies = "tm.reuseproxies" ;

  private Hashtable<String, TResourcePool> iReusableProxies ;

  private String iHost ;

  private static boolean sEnabled = true ;

  private static int  sMaxPerServer = 8 ;
  
  static
  {
    // Read once when the class loads, so later property changes have no effect; an enb value of 0
    // or less disables pooling, and both default to enabled and 8.
    sEnabled      = Integer.getInteger(sTMRProxies + ".enb", 1).intValue() > 0;
    sMaxPerServer = Integer.getInteger(sTMRProxies + ".max", 8);    
  }

  /**
   * One pool per server name; every pooled proxy connects to the same host and server.
   */
  private static class TResourcePool extends DB_TResourcePool<TBGMClientWrapper>
  {
    private String iHost, iServerName ;

    TResourcePool(String pHost, String pServerName)
    {
      super("ReusableProxies-" + pServerName, -1, -1, 8);
      iHost = pHost;
      iServerName = pServerName;
    }

    public TBGMClientWrapper CreateResource()
    {
      return new TBGMClientWrapper(this, iHost, iServerName);
    }

    public boolean ValidateResource(TBGMClientWrapper pResource)
    {
      return true;
    }

    public void ExpireResource(TBGMClientWrapper pResource)
    {
      pResource.closeConnection();
    }
  }

  /**
   * Proxy that ignores retry and connect-attempt settings and goes back to its pool on
   * CancelConnection.
   */
  static class TBGMClientWrapper extends BGM_TClient
  {
    private TResourcePool iPool;

    TBGMClientWrapper(TResourcePool pPool, String pHost, String pServerName)
    {
      super();
      iPool = pPool;
      SetConnectionAddress(pHost, pServerName);
    }

    private void closeConnection()
    {
      super.CancelConnection();
    }

    public int SetRPCRetries(int pRetries)
    {
      // no retries: the count is kept at 0
      return 0;
    }

    /**
     * Returns this so chained calls keep working while the attempt count is dropped.
     */
    public BGM_TClient SetConnectAttempts(int pAttempts)
    {
      return this;
    }

    public void CancelConnection()
    {
      // only really close when too many free proxies are pooled,
      // otherwise hand the proxy back to the pool
      if (iPool.GetNumberOfFree() > sMaxPerServer)
      {
        super.CancelConnection();
        iPool.ThrowOut(this);
      }
      else
      {
        iPool.CheckIn(this);
      }
    }

  }

  TM_TReusableProxiesHandler(String pHost)
  {
    iHost = pHost;
    iReusableProxies = new Hashtable<String, TResourcePool>(6);
  }


  void addServerName(String pServerName)
  {
    // Adding a name that is already known replaces its pool.
    iReusableProxies.put(pServerName, new TResourcePool(iHost, pServerName));
  }

  Hashtable getDebugInfo()
  {
    Hashtable retVal = new Hashtable(5);

    for (Enumeration lEnum = iReusableProxies.elements(); lEnum.hasMoreElements();)
    {
      TResourcePool lPool = (TResourcePool) lEnum.nextElement();
      retVal.put(lPool.iServerName, lPool.GetDebugInfo());
    }

    retVal.put("enabled", sEnabled);

    return retVal;
  }

  /**
   * @param pServerName  name of the server the proxy connects to
   * @return  a pooled proxy, handed back to the pool on CancelConnection.
   *          null when disabled or the server name is unknown.
   */
  BGM_TClient getReusableProxy(String pServerName)
  {
    if (!sEnabled)
    {
      return null;
    }

    TResourcePool lPool = iReusableProxies.get(pServerName);
    // Callers must end with CancelConnection so the proxy goes back to this pool.
    return lPool == null ? null : (BGM_TClient) lPool.CheckOut();
  }

}
