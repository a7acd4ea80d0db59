/*
 * Wraps one BGM_TClient bound to a connection address and the DIM service, forwarding GetIcon as a
 * remote call and letting a pending connection be cancelled.
 */
package com.ralletor.bg.core.io.dim.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;

public class DIM_TProxy
{
	/**
	 * Milliseconds each GetIcon call waits.
	 */
	private static final int sTimeOut = 120000;	// 2 mns
	private BGM_TClient iSrv = new BGM_TClient();

	public void CancelConnection()
	{
		iSrv.CancelConnection();
	}

	public DIM_TProxy(String apConnection)
	{
		iSrv.SetConnectionAddress(apConnection, "DIM");
	}

	public Hashtable GetIcon(BG_TURL aJobURL, Hashtable apURLParams) throws Exception
	{
		return ((Hashtable) iSrv.RPC(sTimeOut, "GetIcon", new Object[] {aJobURL, apURLParams}));
	}
}
