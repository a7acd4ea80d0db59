package com.ralletor.bg.core.prc.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/**
 * Each instance opens its own connection to PRCServer on the given host. There is no shared
 * instance here, unlike PM_TProxy.
 */
public class PRC_TProxy
{

	/**
	 * PRC proxy - the PRC server on the master is the server äpar excellence.  
	 * Everybody that needs to connect to a PRC server to ask questions regarding PRC
	 * always goes to the master PRC server for all requests: e.g.: GetPRCRulesets()
	 * 
	 * @throws Exception 
	 */
	
	public PRC_TProxy(String iHostName) throws Exception {
		iSrv = new BGM_TClient(iHostName,"PRCServer");
	}
	
	public BG_TURL GetDataPRCDataUrl() throws Exception 
	{
		return (BG_TURL) iSrv.RPC("GetDataPRCDataUrl");
	}

	public BG_TList GetPRCRulesets() throws Exception 
	{
		BG_TList lNewList = (BG_TList) iSrv.RPC("GetPRCRulesets");
		return lNewList;
	}
	
	public String GetPRCRulesetInfo(String iName) throws Exception 
	{
		return (String) iSrv.RPC("GetPRCRulesetInfo",iName);
	}

	public void CancelConnection()
	{
		// Cancels the connection opened in the constructor.
		if (iSrv != null)
			iSrv.CancelConnection();
	}
	
	// --------- +---------+---------+---------+---------+---------+---------+-
	private BGM_TClient iSrv;
	// EOC
}
