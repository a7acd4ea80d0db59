/*
 * Acts as a client-side proxy: every method forwards one remote procedure call through a single
 * BGM_TClient and hands back the reply. Each method passes a string naming the remote procedure,
 * then its own arguments in order, to RPC and casts the returned object to the declared return
 * type. The constructor creates the client, which is the only instance state and is shared by all
 * calls.
 */
package com.ralletor.bg.core.frip.utils.flexproofer.eficonnect.javaproxy;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Hashtable;
import java.util.Vector;

public class EFIConnect_TProxy {
	
	/**
	 * Fixed service name given to every client together with the caller's server, so all instances
	 * address the same remote service.
	 */
	private static final String sEFIConnectServer = "eficonnectserver";
	
	/**
	 * Set once in the constructor and never reassigned here; every method delegates to it.
	 */
	private BGM_TClient iEFIConnect;
	
	/**
	 * Any exception from building the client propagates, so no proxy exists without a connected
	 * client object.
	 */
	public EFIConnect_TProxy(String aServer) throws Exception
	{
		iEFIConnect = new BGM_TClient(aServer,sEFIConnectServer);
	}

	/**
	 * A reply of another type fails the cast with ClassCastException, while a null reply is
	 * returned as null; the other casting methods behave the same way.
	 */
	public Integer XF_Init(String aAppName) throws Exception 
	{
		Integer result = (Integer) iEFIConnect.RPC("XF_Init",aAppName);
        return result;
	}
	
	/**
	 * The remote reply is discarded, so only exceptions reach the caller.
	 */
	public void XF_End(String aAppName) throws Exception 
	{
		iEFIConnect.RPC("XF_End",aAppName);
	}
	
	/**
	 * The string literal, not the Java method name, selects the remote procedure, so renaming this
	 * method does not change what is called.
	 */
	public Integer getXFWorkflowID(String aAppName,String aWorkflowName) throws Exception 
	{
		Integer result = (Integer) iEFIConnect.RPC("getXFWorkflowID",aAppName,aWorkflowName );
        return result;
	}

	public Integer getXFWorkflowType(String aAppName,String aWorkflowName) throws Exception
	{
		Integer result = (Integer) iEFIConnect.RPC("getXFWorkflowType", aAppName, aWorkflowName);
        return result;
	}

	/**
	 * Raw Vector: element types are whatever the reply contains, so callers must cast each element
	 * themselves.
	 */
	public Vector getXFOptions(String aAppName,String aWorkflowName) throws Exception
	{
		Vector result = (Vector) iEFIConnect.RPC("getXFOptions", aAppName, aWorkflowName);
        return result;
	}

	public Vector getXFStrips(String aAppName,String aWorkflowName) throws Exception
	{
		Vector result = (Vector) iEFIConnect.RPC("getXFStrips", aAppName, aWorkflowName );
        return result;
	}
	
	/**
	 * The identifier is forwarded as the third argument, after the application and workflow names.
	 */
	public Vector getXFCharacterizationData(String aAppName,String aWorkflowName,String aID) throws Exception 
	{
		Vector result = (Vector) iEFIConnect.RPC("getXFCharacterizationData", aAppName, aWorkflowName, aID);
        return result;
	}
	
	public Integer getXFNumberOfWorkflows(String aAppName) throws Exception
	{
		Integer result = (Integer) iEFIConnect.RPC("getXFNumberOfWorkflows",aAppName);
        return result;
	}
	
	public Vector getXFWorkflowNames(String aAppName) throws Exception
	{
		Vector result = (Vector) iEFIConnect.RPC("getXFWorkflowNames", aAppName);
        return result;
	}

	/**
	 * Raw Hashtable: keys and values carry no declared types.
	 */
	public Hashtable getXFWorkflowAttributes(String aAppName,String aWorkflowName) throws Exception
	{
		Hashtable result = (Hashtable) iEFIConnect.RPC("getXFWorkflowAttributes", aAppName, aWorkflowName);
        return result;
	}
	
	public Integer getXFWorkflowNbrInks(String aAppName,String aWorkflowName) throws Exception
	{
		Integer result = (Integer) iEFIConnect.RPC("getXFWorkflowNbrInks", aAppName, aWorkflowName);
        return result;
	}
	
	public String getXFWorkflowPaperSupply(String aAppName,String aWorkflowName) throws Exception
	{
		String result = (String) iEFIConnect.RPC("getXFWorkflowPaperSupply", aAppName, aWorkflowName);
        return result;
	}

	public Hashtable getXFWorkflowMediaSet(String aAppName,String aWorkflowName) throws Exception
	{
		Hashtable result = (Hashtable) iEFIConnect.RPC("getXFWorkflowMediaSet", aAppName, aWorkflowName);
        return result;
	}
	
	public String getApplicationFolder(String aAppName) throws Exception
	{
		String result = (String) iEFIConnect.RPC("getApplicationFolder", aAppName);
        return result;
	}
	
	public Vector getXFWorkflowMargins(String aAppName,String aWorkflowName) throws Exception
	{
		Vector result = (Vector) iEFIConnect.RPC("getXFWorkflowMargins", aAppName, aWorkflowName);
        return result;
	}
	
	public Integer getWhiteColoringAvailable(String aAppName,String aWorkflowName) throws Exception
	{
		Integer result = (Integer) iEFIConnect.RPC("getWhiteColoringAvailable", aAppName, aWorkflowName);
        return result;
	}
	
	public Integer getXFWorkflowNesting(String aAppName,String aWorkflowName ) throws Exception
	{
		Integer result = (Integer) iEFIConnect.RPC("getXFWorkflowNesting", aAppName, aWorkflowName);
        return result;
	}
		
	public Vector getXFOutputDeviceNames(String aAppName) throws Exception
	{
		Vector result = (Vector) iEFIConnect.RPC("getXFOutputDeviceNames", aAppName);
        return result;
	}

	/**
	 * The device name takes the second-argument slot that workflow methods use for the workflow
	 * name.
	 */
	public Integer getXFOutputDeviceEskoID(String aAppName,String aDeviceName) throws Exception
	{
		Integer result = (Integer) iEFIConnect.RPC("getXFOutputDeviceEskoID", aAppName, aDeviceName);
        return result;
	}

	public Hashtable getXFOutputDeviceAttributes(String aAppName,String aDeviceName) throws Exception
	{
		Hashtable result = (Hashtable) iEFIConnect.RPC("getXFOutputDeviceAttributes", aAppName, aDeviceName);
        return result;
	}
	
}
