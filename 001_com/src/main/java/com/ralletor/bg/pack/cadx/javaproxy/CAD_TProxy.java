/*
 * Client wrapper that sends calls to a remote server process named "CADServer" through one
 * BGM_TClient. The constructor sets the host and service name once; Version and both Query
 * overloads then send the RPCs "version" and "query" and cast each reply to a String or a
 * Hashtable. CancelConnection passes straight through to the client.
 */
package com.ralletor.bg.pack.cadx.javaproxy;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;

/**
  Class that can be used as a proxy to the CAD Server.
*/
public class CAD_TProxy
{
	//================================================================
	static private final String sServer = "CADServer";
	//================================================================
	private BGM_TClient iCad = new BGM_TClient();
	//================================================================
	public CAD_TProxy(String aHostName) 
	 throws Exception
	{
	    iCad.SetConnectionAddress(aHostName, sServer);
	}
	//================================================================
	public String Version() 
	 throws Exception
	{
	    String lVersion = (String) iCad.RPC("version");
	    return lVersion;
	}
	//================================================================
	public Hashtable<String, Object> Query(BG_TURL aFile) 
	 throws Exception
	{
	    // The reply is cast without a check, so a reply of any other type fails here with
	    // ClassCastException.
	    Hashtable<String, Object> lQueryResult = (Hashtable) iCad.RPC("query", aFile);
	    return lQueryResult;
	}
	//================================================================
	public Hashtable<String, Object> Query(String aFile) throws Exception
	{
        // Unlike the BG_TURL overload, the file name reaches RPC inside a one-element Object
        // array.
        Hashtable<String, Object> lQueryResult = (Hashtable) iCad.RPC("query", new Object[]{aFile});
	    return lQueryResult;
	}
	//================================================================
	public void CancelConnection()
	{
	  iCad.CancelConnection();
	}
}
