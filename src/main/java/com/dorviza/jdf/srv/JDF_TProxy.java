package com.dorviza.jdf.srv;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.net.URL;

public class JDF_TProxy  {
	private BGM_TClient iServer;

	/**
	 * Creates a proxy connected to the JDFServer at the given address.
	 * @param zServerAddr Full internet address
	 */
	public JDF_TProxy(String zServerAddr) throws Exception {
		this(zServerAddr, true);
	}
	/**
	 * Creates a proxy for the JDFServer at the given address.
	 * @param zServerAddr Full internet address
	 * @param zDirectConnect If true, the client is created for the address directly;
	 *                       otherwise only the connection address is set on a new client.
	 */
	public JDF_TProxy(String zServerAddr, boolean zDirectConnect) throws Exception {
		// Both branches target the same "JDFServer" service. They differ only in using the
		// two-argument constructor or setting the address on a bare client.
		if ( zDirectConnect ) {
			iServer = new BGM_TClient(zServerAddr, JDF_IIF.sServerName);
		} else {
			iServer = new BGM_TClient();
			iServer.SetConnectionAddress(zServerAddr, JDF_IIF.sServerName);
		}
	}
	public BGM_TClient getClient() {
		return iServer;
	}

	//-------------------------------------------------------------------------
	//	CancelConnection
	//	Cancel an opened connection with a remote server.
	//-------------------------------------------------------------------------
	public void CancelConnection() {
		// With a null client, cancelling does nothing and does not throw.
		if ( iServer != null ) {
			iServer.CancelConnection();
		}
	}
	// ===============================================================
	// The following functions call the server side methods:
	// ===============================================================
	public void ProcessJDF(BG_TURL[] zJDFPrefs, BG_TURL zResult ) throws Exception {
		// An empty array returns without any server call. A null array throws
		// NullPointerException.
		if ( zJDFPrefs.length <= 0 ) return;
		java.util.Vector v = new java.util.Vector(zJDFPrefs.length);

		synchronized (v) {
			for (int i=0; i<zJDFPrefs.length; i++) {
				v.addElement(zJDFPrefs[i]);
			}
		}
		// The server gets the preferences as one Vector, with the result URL as the second
		// argument.
		Object[] params = new Object[] {v, zResult};

		iServer.RPC(60000, JDF_IIF.sProcessJDF, params);
	}
	public void ProcessJDF(BG_TURL zJDFScript, BG_TURL zJDFPref, BG_TURL zResult) throws Exception {
		Object[] params = new Object[] {zJDFScript, zJDFPref, zResult};
		iServer.RPC(60000, JDF_IIF.sProcessJDFAP, params);
	}
	public Object DoProcessJDF(BG_TURL zData, String zCmd) throws Exception {
		return iServer.RPC(-1, JDF_IIF.sDoProcessJDF, new Object[] {zData, zCmd});
	}
	public String[] CreateJobFromJDF(BG_TURL zJDF_InFile, java.util.Hashtable<?, ?> zParams) throws Exception {
		// The reply must be a Vector of Strings. Otherwise the cast or toArray throws
		// ClassCastException or ArrayStoreException.
		java.util.Vector v = (java.util.Vector)iServer.RPC(120000, JDF_IIF.sCreateJob, new Object[] {zJDF_InFile, zParams});
		String[] sResults = new String[v.size()];
		v.toArray(sResults);
		return sResults;
	}
	public void auditJDF(BG_TURL zJDF_InFile) throws Exception {
		iServer.RPC(60000, JDF_IIF.sAuditJDF, new Object[] {zJDF_InFile});
	}
	public java.util.Hashtable<?, ?> infoJDF(BG_TURL zJDF_InFile, String zDeviceName) throws Exception {
		return (java.util.Hashtable) iServer.RPC(-1, JDF_IIF.sInfoJDF, new Object[] {zJDF_InFile, zDeviceName});
	}
	public java.net.URL GetJMFWebAddress() throws Exception {
		// Looks up the "JMF" key of product "JDFP".
		return GetJMFWebAddress("JDFP", "JMF");
	}
	private java.net.URL GetJMFWebAddress(String zProductName, String zJMF_KeyName) throws Exception {
		java.net.URL url=null;
		Object result=iServer.RPC(40000, JDF_IIF.sGetJMFWebAddr, new Object[] {zProductName, zJMF_KeyName});
		// Any reply that is not a String yields null. A String that is not a valid URL throws
		// MalformedURLException.
		if (result instanceof String)
		{
			url=new java.net.URL((String)result);
		}
		return url;
	}
	public boolean PingJMFSite(URL zJMFUrl) throws Exception {
		if ( zJMFUrl == null ) return false;
		String jmfAddr = zJMFUrl.toString();
		if ( ! jmfAddr.toLowerCase().startsWith("http") ) return false;
		Boolean bool = (Boolean)iServer.RPC(150000, JDF_IIF.sPingJMFSite, new Object[] {jmfAddr});
		return bool.booleanValue();
	}
	/**
	 * Get some user configuration from the server.
	 * @param zUserCfg Name of the user configuration.
	 * @return The value from server.
	 */
	public Object GetUsrConfig(String zUserCfg) throws Exception {
		 return iServer.RPC(60000, JDF_IIF.sGetUsrCfg, new Object[] {zUserCfg});
	}
	public void SetUsrConfig(String zUserCfg, Object zValue) throws Exception {
		 iServer.RPC(60000, JDF_IIF.sSetUsrCfg, new Object[] {zUserCfg, zValue});
	}


}
