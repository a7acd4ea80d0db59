/*
 * Client-side proxy that forwards PPD queries to the remote "PpdServer" service through one
 * BGM_TClient. The remote procedure names match the method names, and each query method casts the
 * reply to Hashtable.
 */
package com.ralletor.bg.core.psout.ppd;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Hashtable;

public class Ppd_TProxy
{
	/**
	 * Single connection that every call uses; it is assigned only in the constructor.
	 */
	private BGM_TClient	iServer;

	public Ppd_TProxy(String servername) throws Exception
	{
		iServer = new BGM_TClient(servername, "PpdServer");
	}

	public void refresh() throws Exception
	{
		iServer.RPC("refresh");

	}

	public Hashtable ppdurls() throws Exception
	{
		// A reply that is not a Hashtable fails here with ClassCastException.
		return (Hashtable)iServer.RPC("ppdurls");

	}

	public Hashtable ppds() throws Exception
	{
		return (Hashtable)iServer.RPC("ppds");

	}

	public Hashtable ppdInfo(String ppdurl, String password) throws Exception
	{
		return (Hashtable)iServer.RPC("ppdInfo", new Object [] {ppdurl, password});

	}

	public Hashtable ppdInfo(String ppdName) throws Exception
	{
		// The overload without a password calls the separate RPC name "ppdInfo2".
		return (Hashtable)iServer.RPC("ppdInfo2", new Object [] {ppdName});
	}

	public Hashtable ppdUIInfo(String ppdName, String password) throws Exception
	{
		return (Hashtable)iServer.RPC("ppdUIInfo", new Object [] {ppdName, password});
	}

	public Hashtable ppdUIInfo(String ppdName) throws Exception
	{
		return (Hashtable)iServer.RPC("ppdUIInfo2", new Object [] {ppdName});
	}

	public Hashtable ppdJCLUIInfo(String ppdName, String password) throws Exception
	{
		return (Hashtable)iServer.RPC("ppdJCLUIInfo", new Object [] {ppdName, password});
	}

	public Hashtable ppdJCLUIInfo(String ppdName) throws Exception
	{
		// Same pattern as the other password-free overloads: the remote name gets a "2" suffix.
		return (Hashtable)iServer.RPC("ppdJCLUIInfo2", new Object [] {ppdName});
	}
}
