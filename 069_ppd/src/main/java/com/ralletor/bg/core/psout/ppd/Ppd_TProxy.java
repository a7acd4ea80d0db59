/*
 * Forwards each call to a BGM_TClient opened on the given slot for "PpdServer", naming the remote
 * operation by string and casting the reply to a Hashtable.
 */
package com.ralletor.bg.core.psout.ppd;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Hashtable;

public class Ppd_TProxy {

	/**
	 * Created once in the constructor and shared by every call.
	 */
	private BGM_TClient iServer;

	public Ppd_TProxy(String aSlot) throws Exception {
		iServer = new BGM_TClient(aSlot, "PpdServer");
	}

	public void refresh() throws Exception {
		// Any reply is discarded.
		iServer.RPC("refresh");
	}

	@SuppressWarnings("unchecked")
	public Hashtable ppdurls() throws Exception {
		// A reply that is not a Hashtable throws ClassCastException here, while a null reply is
		// returned as null.
		return (Hashtable) iServer.RPC("ppdurls");
	}

	@SuppressWarnings("unchecked")
	public Hashtable ppds() throws Exception {
		return (Hashtable) iServer.RPC("ppds");
	}

	@SuppressWarnings("unchecked")
	public Hashtable ppdInfo(String aPPDName, String aLocale) throws Exception {
		return (Hashtable) iServer.RPC("ppdInfo", aPPDName, aLocale);
	}

	@SuppressWarnings("unchecked")
	public Hashtable ppdInfo(String aPPDName) throws Exception {
		// Each one-argument overload sends its own operation name ending in "2", with only the PPD
		// name as argument.
		return (Hashtable) iServer.RPC("ppdInfo2", aPPDName);
	}

	@SuppressWarnings("unchecked")
	public Hashtable ppdUIInfo(String aPPDName, String aLocale)
			throws Exception {
		return (Hashtable) iServer.RPC("ppdUIInfo", aPPDName, aLocale);
	}

	@SuppressWarnings("unchecked")
	public Hashtable ppdUIInfo(String aPPDName) throws Exception {
		return (Hashtable) iServer.RPC("ppdUIInfo2", aPPDName);
	}

	@SuppressWarnings("unchecked")
	public Hashtable ppdJCLUIInfo(String aPPDName, String aLocale)
			throws Exception {
		return (Hashtable) iServer.RPC("ppdJCLUIInfo", aPPDName, aLocale);
	}

	@SuppressWarnings("unchecked")
	public Hashtable ppdJCLUIInfo(String aPPDName) throws Exception {
		// Same pattern as the other locale-less overloads.
		return (Hashtable) iServer.RPC("ppdJCLUIInfo2", aPPDName);
	}
}
