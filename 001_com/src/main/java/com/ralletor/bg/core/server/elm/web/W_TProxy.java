/*
 * Client-side proxy that reaches the Web element on the server through remote calls. Each method
 * builds a request with MakeRPC, tagged with the element type and a command name from W_IIF, and
 * sends it through iSrv.RPC with the value 50000. The nested TCfg is a map of configuration
 * entries keyed by the W_IIF property names, with typed accessors. The default-configuration calls
 * read and write TCfg objects.
 */
package com.ralletor.bg.core.server.elm.web;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.elm.ELM_TProxy;

import java.util.Hashtable;
import java.util.List;

/**
 * Proxy class for Web-Element
 *
 */
public final class W_TProxy extends ELM_TProxy
{
  public W_TProxy(BGM_TClient aBGMClient)
  {
    super(aBGMClient);
  }

  /**
   * List all Certificates
   */
  public List<String> listCertificates(String aRef, String aPassword) throws Exception
  {
    // The reply is cast unchecked to a list of strings; the keystore reference and password are
    // the two call arguments, and the third is null.
    return(List<String>)iSrv.RPC(50000, MakeRPC(W_IIF.sElemTyp, W_IIF.sListCertificates, aRef, aPassword, null));
  }
  
  public TCfg getElemDefaultConfiguration() throws Exception
  {
    // The reply is copied into a new TCfg so that callers get the typed accessors; a null reply
    // would make putAll throw NullPointerException.
    TCfg lRC = new TCfg();
    lRC.putAll((Hashtable)iSrv.RPC(50000, MakeRPC(W_IIF.sElemTyp, W_IIF.sElemDefGetCfg,        null, null, null)));
    return lRC;
  }

  public void setElemDefaultConfiguration(TCfg aCfg) throws Exception
  {
    Hashtable lRq = MakeRPC(W_IIF.sElemTyp, W_IIF.sElemDefSetCfg, aCfg, null, null);
    // The return value of the call is ignored.
    iSrv.RPC(50000, lRq);
  }

  
  public static class TCfg extends Hashtable<String, Object>
  {
    public boolean isHttpEnabled()
    {
      // Only a stored Boolean.TRUE counts as enabled; a missing key, or a value of another type
      // such as the string "true", reads as false.
      return Boolean.TRUE.equals(get(W_IIF.sHTTPEnabled));
    }

    public void setHttpEnabled(boolean aVal)
    {
      put(W_IIF.sHTTPEnabled, aVal ? Boolean.TRUE : Boolean.FALSE);
    }

    public int getHttpPort()
    {
      // Throws NullPointerException when the port key is absent and ClassCastException when its
      // value is not a Number; setHttpPort stores an autoboxed Integer.
      return ((Number) get(W_IIF.sHTTPPort)).intValue(); 
    }

    public void setHttpPort(int aVal)
    {
      put(W_IIF.sHTTPPort, aVal);
    }

    public boolean isHttpsEnabled()
    {
      return Boolean.TRUE.equals(get(W_IIF.sHTTPSEnabled));
    }

    public void setHttpsEnabled(boolean aVal)
    {
      put(W_IIF.sHTTPSEnabled, aVal ? Boolean.TRUE : Boolean.FALSE);
    }

    public int getHttpsPort()
    {
      return ((Number) get(W_IIF.sHTTPSPort)).intValue();
    }

    public void setHttpsPort(int aVal)
    {
      put(W_IIF.sHTTPSPort, aVal);
    }

    public String getKeyStoreAlias()
    {
      return (String) get(W_IIF.sKSAlias);
    }

    public void setKeyStoreAlias(String aVal)
    {
      setKV(W_IIF.sKSAlias, aVal);
    }

    public String getKeyStoreRef()
    {
      return (String) get(W_IIF.sKSRef);
    }

    public void setKeyStoreRef(String aVal)
    {
      setKV(W_IIF.sKSRef, aVal);
    }

    public String getKeyStorePath()
    {
      return (String) get(W_IIF.sKSPath);
    }

    public void setKeyStorePath(String aVal)
    {
      setKV(W_IIF.sKSPath, aVal);
    }

    public void setKeyStorePassword(String aVal)
    {
      setKV(W_IIF.sKSPassword, aVal);
    }

    public String getAPLoginService()
    {
      return (String) get(W_IIF.sAccessPointsLoginService);
    }

    public void setAPLoginService(String aVal)
    {
      setKV(W_IIF.sAccessPointsLoginService, aVal);
    }

    public String getAPAuthMeth()
    {
      return (String) get(W_IIF.sAccessPointsAuthMeth);
    }

    public void setAPAuthMeth(String aVal)
    {
      setKV(W_IIF.sAccessPointsAuthMeth, aVal);
    }

    /**
     * A null value removes the key instead of storing it, because Hashtable rejects null values;
     * the matching getter then returns null.
     */
    private void setKV(String aKey, String aVal)
    {
      if (aVal == null)
      {
        remove(aKey);
      }
      else
      {
        put(aKey, aVal);
      }
    }
  }

}
