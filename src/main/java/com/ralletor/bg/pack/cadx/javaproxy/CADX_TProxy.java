/*
 * Forwards calls by name to a BGM_TClient bound to the "CADXServer" service on the given host:
 * "version" returns the reply as a String, and both "query" forms return a Hashtable reply or
 * null.
 */
package com.ralletor.bg.pack.cadx.javaproxy;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;

public class CADX_TProxy{

  private  static final String sServer = "CADXServer";
  private BGM_TClient iCadx;

  public CADX_TProxy(String host) throws Exception {
	  iCadx = new BGM_TClient(host, sServer);
  }

  public String Version() throws Exception {
  		Object o=iCadx.RPC("version");
  		return (String) o;
  }

  public Hashtable Query(BG_TURL url) throws Exception{
  		Object o=iCadx.RPC("query",url);
  		// The check compares exact classes, so a reply whose class is a Hashtable subclass also
  		// yields null.
  		if ( o.getClass() == java.util.Hashtable.class)
			return (Hashtable)o;
		else
			return null;
  }

  public Hashtable Query(String com) throws Exception{
  		Object o=iCadx.RPC("query",com);
  		if ( o.getClass() == java.util.Hashtable.class)
			return (Hashtable)o;
		else
			return null;
  }

};
