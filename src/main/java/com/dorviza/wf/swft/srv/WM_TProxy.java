/*
 * Wraps one BGM_TClient bound to the "WFMgr" name at a given address, and turns each workflow
 * operation into a remote call that names a method and passes its arguments. All calls after
 * construction go through the single iServer client. Replies come back as Object and are cast
 * here. The boolean calls turn a null reply into false, and the link and paused-block calls turn a
 * reply of the wrong type into null.
 */
package com.dorviza.wf.swft.srv;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;

import java.util.Vector;

public class WM_TProxy
{
	/**
	 * Read once at class load from the system property; if it is absent or not an integer, 3 * 60
	 * * 1000 = 180000 is used.
	 */
	static int sGetWFReportTimeout = Integer.getInteger("swft.getwfreport.timeout", 3 * 60 * 1000);
	public static final String sWFTokenThreshold = "swft.hwfd.thhtokens";
	private BGM_TClient iServer;

	public WM_TProxy(String RMIAddress) throws Exception
	{
		this(RMIAddress, true);
	}

	public WM_TProxy(String RMIAddress, boolean aPing) throws Exception
	{
		// With aPing true the address is passed to the client's constructor; otherwise the client
		// is built empty and only given the address afterwards.
		if (aPing)
			iServer = new BGM_TClient(RMIAddress, "WFMgr");
		else {
			iServer = new BGM_TClient();
			iServer.SetConnectionAddress(RMIAddress, "WFMgr");
		}
	}

	public BGM_TClient getBGMClient()
	{
		return iServer;
	}

	public void CancelConnection()
	{
		if (iServer != null)
			iServer.CancelConnection();
	}

	public String GetWFReport(String aWFId) throws Exception
	{
		return GetWFReport(aWFId, false);
	}

	public String GetWFReport(String aWFId, boolean aUncompressReport) throws Exception
	{
		// Both report methods call the remote GetWFReport; this one sends FALSE as the second
		// argument, while GetWFReportDownloadLink sends TRUE there.
		BGM_TRequest.Builder builder = BGM_TRequest.builder().timeout(sGetWFReportTimeout).method("GetWFReport", aWFId, Boolean.FALSE, aUncompressReport);

		// Only an uncompressed request skips zipping, so GetWFReport(id) always asks for a zipped
		// reply.
		if (!aUncompressReport) {
			builder = builder.zipped();
		}
		return (String) iServer.RPC(builder.build());
	}

	public String GetWFReportDownloadLink(String aWFId, boolean aInline) throws Exception
	{
		BGM_TRequest request = BGM_TRequest.builder().timeout(180000).method("GetWFReport", aWFId, Boolean.TRUE, aInline ? Boolean.TRUE : Boolean.FALSE).build();
		Object result = iServer.RPC(request);
		// Null or any non-String reply gives null instead of a ClassCastException.
		return result == null || !(result instanceof String) ? null : result.toString();
	}

	public int FireTriggersForWF(String aWFId) throws Exception
	{
		Object o = iServer.RPC(60000, "FireTriggersForWF", new Object[] { aWFId });
		// The reply must be a Number; a null reply throws NullPointerException.
		return ((Number) o).intValue();
	}

	private Vector getInheritedTokenData(String aWFId, Vector<String> aTokenNames) throws Exception
	{
		// Boolean.TRUE is sent in place of a missing token name list
		Object o = aTokenNames == null ? Boolean.TRUE : aTokenNames;
		return (Vector) iServer.RPC(180000, "ITKD", new Object[] { aWFId, o });
	}

	public boolean PauseWF(String aWFId, boolean aPause) throws Exception
	{
		Boolean result = (Boolean) iServer.RPC(60000, "PauseWF", new Object[] { aWFId, aPause ? Boolean.TRUE : Boolean.FALSE });
		return result != null ? result.booleanValue() : false;
	}

	public boolean isWFPaused(String aWFId) throws Exception
	{
		Boolean result = (Boolean) iServer.RPC(60000, "isWFPaused", new Object[] { aWFId });
		return result != null ? result.booleanValue() : false;
	}

	public boolean PauseWFBlock(String aWFId, String aBlockLocator, boolean aPause) throws Exception
	{
		Boolean result = (Boolean) iServer.RPC(60000, "PauseWFBlock", new Object[] { aWFId, aBlockLocator, aPause ? Boolean.TRUE : Boolean.FALSE });
		return result != null ? result.booleanValue() : false;
	}

	public Vector<String> ListPausedWFBlocks(String aWFId) throws Exception
	{
		Object result = iServer.RPC(60000, "ListPausedWFBlocks", new Object[] { aWFId });
		// Any reply that is not a Vector gives null.
		return (result != null) && (result instanceof Vector) ? (Vector) result : null;
	}

	public void setProperty(String aName, Object aValue) throws Exception
	{
		iServer.RPC(40000, "setProperty", new Object[] { aName, aValue });
	}

	public Object getProperty(String aName) throws Exception
	{
		return iServer.RPC(40000, "getProperty", new Object[] { aName });
	}
}
