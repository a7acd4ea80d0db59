/*
 * Client wrapper for the remote service registered as "eficonnectserver" on a given host. Each
 * remote-call method packs its arguments in order into an Object array and sends them through
 * BGM_TClient.RPC under a remote name equal to its own. It then casts the reply to its declared
 * return type; XF_End drops the reply. copyXFFile is the one method whose remote name differs.
 * getEFIConnectProxy keeps one shared instance in a static field, so the host given on its first
 * call decides the host for every later call. Exceptions from the client and failed casts reach
 * the caller unchanged.
 */
package com.ralletor.bg.core.frip.utils.flexproofer.EFIConnect.javaproxy;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

public class EFIConnect_TProxy {

	/**
	 * Service name sent with the host to BGM_TClient; every call through the proxy goes to this
	 * one service.
	 */
	private static final String sEFIConnectServer = "eficonnectserver";
	
	/**
	 * Shared instance. Once set it is not replaced, though the public constructor can still build
	 * separate proxies outside this cache.
	 */
	private static EFIConnect_TProxy sInstance = null;

	/**
	 * JavaBean of the server being wrapped,
	 * instantiated in the constructor.
	 */
	private BGM_TClient iEFIConnect;

	/**
	 * Returns the proxy for the eficonnect server located
	 * on the specified computer.
	 *
	 * @param pServerName
	 *     Name or IP address of the server computer.
	 *     If <b>null</b>, local computer is assumed.
	 */
	public static EFIConnect_TProxy getEFIConnectProxy(String pServerName)
	throws Exception {
		// Only the first call creates the proxy: getEFIConnectProxy("hostA") followed by
		// getEFIConnectProxy("hostB") returns the proxy for hostA both times.
		if (null == sInstance) {
		    String serverName = pServerName;
		    if (null == serverName) {
				// A null name falls back to this machine's host name. InetAddress.getLocalHost can
				// throw UnknownHostException, which propagates and leaves the cache empty.
				serverName = InetAddress.getLocalHost().getHostName();
		    }
		    sInstance = new EFIConnect_TProxy(serverName);
		}
		return sInstance;
	}

	/**
	 * Instantiates a new proxy that communicate with the specified
	 * server.
	 *
	 * @param pServerName
	 *     Name of the computer to be connected to.
	 */	
	public EFIConnect_TProxy(String pServerName)
	throws Exception {
	    // Any exception from creating the client propagates, so no proxy object is returned in
	    // that case.
	    iEFIConnect  = new BGM_TClient(pServerName,sEFIConnectServer);
	}

	public Integer XF_Init(String p1)
	throws Exception {
	    // The reply is cast, not converted: a null reply comes back as null, and a reply of
	    // another type throws ClassCastException here.
	    return (Integer)iEFIConnect.RPC("XF_Init",
					    new Object[]{p1});
	}

	public void XF_End(String p1)
	throws Exception {
		// Any reply of the remote call is discarded.
		iEFIConnect.RPC("XF_End",
				new Object[]{p1});
	}

	public String getEskoVersion(String p1)
	throws Exception {
		return (String)iEFIConnect.RPC("getEskoVersion",
				new Object[]{p1});
	}

	/**
	 * Arguments are sent in the order given, and none of them is checked for null here.
	 */
	public Integer getXFWorkflowID(String p1,
			String p2)
	throws Exception {
		return (Integer)iEFIConnect.RPC("getXFWorkflowID",
				new Object[]{p1,
				p2});
	}

	public Integer getXFWorkflowType(String p1,
			String p2)
	throws Exception {
		return (Integer)iEFIConnect.RPC("getXFWorkflowType",
				new Object[]{p1,
				p2});
	}

	public Vector getXFOptions(String p1,
			String p2)
	throws Exception {
		// Raw Vector; its element types are whatever the server sends.
		return (Vector)iEFIConnect.RPC("getXFOptions",
				new Object[]{p1,
				p2});
	}

	public Vector getXFStrips(String p1,
			String p2)
	throws Exception {
		return (Vector)iEFIConnect.RPC("getXFStrips",
				new Object[]{p1,
				p2});
	}

	public Vector getXFCharacterizationData(String p1,
			String p2,
			String p3)
	throws Exception {
		return (Vector)iEFIConnect.RPC("getXFCharacterizationData",
				new Object[]{p1,
				p2,
				p3});
	}

	public Integer getXFNumberOfWorkflows(String p1)
	throws Exception {
		return (Integer)iEFIConnect.RPC("getXFNumberOfWorkflows",
				new Object[]{p1});
	}

	public Vector getXFWorkflowNames(String p1)
	throws Exception {
		return (Vector)iEFIConnect.RPC("getXFWorkflowNames",
				new Object[]{p1});
	}

	public Hashtable getXFWorkflowAttributes(String p1,
			String p2)
	throws Exception {
		return (Hashtable)iEFIConnect.RPC("getXFWorkflowAttributes",
				new Object[]{p1,
				p2});
	}

	public Integer getXFWorkflowNbrInks(String p1,
			String p2)
	throws Exception {
		return (Integer)iEFIConnect.RPC("getXFWorkflowNbrInks",
				new Object[]{p1,
				p2});
	}

	/**
	 * The generic cast is unchecked at run time, so wrong key or element types fail only later,
	 * when entries are read.
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Vector<String>> getXFWorkflowInks(String p1,
			String p2)
	throws Exception {
		return (Hashtable<String, Vector<String>>)iEFIConnect.RPC("getXFWorkflowInks",
				new Object[]{p1,
				p2});
	}

	public String getXFWorkflowPaperSupply(String p1,
			String p2)
	throws Exception {
		return (String)iEFIConnect.RPC("getXFWorkflowPaperSupply",
				new Object[]{p1,
				p2});
	}

	public Hashtable getXFWorkflowMediaSet(String p1,
			String p2)
	throws Exception {
		return (Hashtable)iEFIConnect.RPC("getXFWorkflowMediaSet",
				new Object[]{p1,
				p2});
	}

	public String getApplicationFolder(String p1)
	throws Exception {
		return (String)iEFIConnect.RPC("getApplicationFolder",
				new Object[]{p1});
	}

	public Vector getXFWorkflowMargins(String p1,
			String p2)
	throws Exception {
		return (Vector)iEFIConnect.RPC("getXFWorkflowMargins",
				new Object[]{p1,
				p2});
	}

	public Integer getWhiteInkSupportAvailable(String p1,
			String p2)
	throws Exception {
		return (Integer)iEFIConnect.RPC("getWhiteInkSupportAvailable",
				new Object[]{p1,
				p2});
	}

	public Integer getClearInkSupportAvailable(String p1,
			String p2)
	throws Exception {
		return (Integer)iEFIConnect.RPC("getClearInkSupportAvailable",
				new Object[]{p1,
				p2});
	}

	public Integer getWhite_InkUsed(String p1,
			String p2)
	throws Exception {
		return (Integer)iEFIConnect.RPC("getWhite_InkUsed",
				new Object[]{p1,
				p2});
	}

	public Integer getWhite_Ink2Used(String p1,
			String p2)
	throws Exception {
		return (Integer)iEFIConnect.RPC("getWhite_Ink2Used",
				new Object[]{p1,
				p2});
	}

	public Integer getClear_InkUsed(String p1,
			String p2)
	throws Exception {
		return (Integer)iEFIConnect.RPC("getClear_InkUsed",
				new Object[]{p1,
				p2});
	}

	public Integer getClear_Ink2Used(String p1,
			String p2)
	throws Exception {
		return (Integer)iEFIConnect.RPC("getClear_Ink2Used",
				new Object[]{p1,
				p2});
	}

	public Integer getClear_Ink3Used(String p1,
			String p2)
	throws Exception {
		return (Integer)iEFIConnect.RPC("getClear_Ink3Used",
				new Object[]{p1,
				p2});
	}

	public Integer getXFWorkflowNesting(String p1,
			String p2)
	throws Exception {
		return (Integer)iEFIConnect.RPC("getXFWorkflowNesting",
				new Object[]{p1,
				p2});
	}

	public String getXFWorkflowProoferName(String p1,
			String p2)
	throws Exception {
		return (String)iEFIConnect.RPC("getXFWorkflowProoferName",
				new Object[]{p1,
				p2});
	}
	
	public String getXFWorkflowRefinement(String p1,
			String p2)
	throws Exception {
		return (String)iEFIConnect.RPC("getXFWorkflowRefinement",
				new Object[]{p1,
				p2});
	}

	public String getXFWorkflowProfile(String p1,
			String p2)
	throws Exception {
		return (String)iEFIConnect.RPC("getXFWorkflowProfile",
				new Object[]{p1,
				p2});
	}

	public String makeXFWorkflowForDevice(String p1,
			String p2,
			String p3)
	throws Exception {
		return (String)iEFIConnect.RPC("makeXFWorkflowForDevice",
				new Object[]{p1,
				p2,
				p3});
	}

	public Vector getXFOutputDeviceNames(String p1)
	throws Exception {
		return (Vector)iEFIConnect.RPC("getXFOutputDeviceNames",
				new Object[]{p1});
	}

	public String getXFOutputDeviceRefinement(String p1,
			String p2)
	throws Exception {
		return (String)iEFIConnect.RPC("getXFOutputDeviceRefinement",
				new Object[]{p1,
				p2});
	}

	public Integer getXFOutputDeviceEskoID(String p1,
			String p2)
	throws Exception {
		return (Integer)iEFIConnect.RPC("getXFOutputDeviceEskoID",
				new Object[]{p1,
				p2});
	}

	/**
	 * The second argument is sent as an Integer, unlike the String arguments of the other device
	 * lookups.
	 */
	public Integer getXFOutputDeviceNameForEskoID(String p1,
			Integer p2)
	throws Exception {
		return (Integer)iEFIConnect.RPC("getXFOutputDeviceNameForEskoID",
				new Object[]{p1,
				p2});
	}

	public Hashtable getXFOutputDeviceAttributes(String p1,
			String p2)
	throws Exception {
		return (Hashtable)iEFIConnect.RPC("getXFOutputDeviceAttributes",
				new Object[]{p1,
				p2});
	}
	
	public Integer getXFWorkflowSpeedFactor(String p1, String p2)
	throws Exception {
		return (Integer)iEFIConnect.RPC("getXFWorkflowSpeedFactor",
				new Object[]{p1,
				p2});
	}
	
	public Vector getXFWorkflowMirror(String p1, String p2)
	throws Exception {
		return (Vector)iEFIConnect.RPC("getXFWorkflowMirror",
				new Object[]{p1,
				p2});
	}
	
	public Integer getXFWorkflowAlignment(String p1, String p2)
	throws Exception {
		return (Integer)iEFIConnect.RPC("getXFWorkflowAlignment",
				new Object[]{p1,
				p2});
	}

	/**
	 * The Integer reply is passed back as is; nothing here interprets it.
	 */
	public Integer setXFWorkflowSpeedFactor(String p1, String p2, Integer p3)
	throws Exception {
		return (Integer)iEFIConnect.RPC("setXFWorkflowSpeedFactor",
				new Object[]{p1,
				p2, p3});
	}
	
	/**
	 * The Vector travels as a single element of the argument array, next to the two strings.
	 */
	public Integer setXFWorkflowMirror(String p1, String p2, Vector<Integer> p3)
	throws Exception {
		return (Integer)iEFIConnect.RPC("setXFWorkflowMirror",
				new Object[]{p1,
				p2, p3});
	}
	
	public Integer setXFWorkflowMediaMargins(String p1, String p2, Vector<Double> p3)
	throws Exception {
		return (Integer)iEFIConnect.RPC("setXFWorkflowMediaMargins",
				new Object[]{p1,
				p2, p3});
	}

	/**
	 * Calls the remote "getXFFile" with three arguments and reduces its Integer reply to a
	 * boolean: 1 gives true, while null, 0 or any other number gives false. A reply that is not an
	 * Integer throws ClassCastException.
	 */
	public boolean copyXFFile(String p1, String p2, String p3) throws Exception {
		Integer res = (Integer)iEFIConnect.RPC("getXFFile",
				new Object[]{p1, p2, p3});
		return (null != res && res.intValue() == 1);
	}
}
