/*
 * Client-side proxy that reaches a remote server named by sServer through a BGM_TClient set up in
 * the constructor. Each method sends one RPC by name and casts the reply to the type it returns.
 */
package com.ralletor.bg.pack.cadx.javaproxy;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;

public class CAD_TProxy
{
	private		BGM_TClient	iCad;
	/**
	 * Server name passed with the caller's address when the connection is set up.
	 */
	private 	static final String sServer = "CADServer";
	
	public CAD_TProxy(String aAddress) throws Exception
	{
		iCad = new BGM_TClient();
		iCad.SetConnectionAddress(aAddress, sServer);
	}
	
	public String Version() throws Exception
	{
		return (String) iCad.RPC("version");
	}

	/**
	 * Both Query overloads send the same query call. They differ only in whether the source goes
	 * as a BG_TURL or as a plain string.
	 */
	public Hashtable<String, Object> Query(BG_TURL source) throws Exception
	{
		return (Hashtable<String, Object>) iCad.RPC("query", new Object[] { source });
	}
	
	public Hashtable<String, Object> Query(String source) throws Exception
	{
		return (Hashtable<String, Object>) iCad.RPC("query", new Object[] { source });
	}

	public void CancelConnection()
	{
	  iCad.CancelConnection();
	}
}
