package com.ralletor.bg.core.lotus.EFIConnect.javaproxy64;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.dorviza.server.dev.clt.DEV_TAgentUtils;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Wraps one BGM_TClient connection to the EFIConnect server and sends each call one of two ways.
 * If DEV_TAgentUtils.isForAgent(pServerName) is true, the call goes through the shared devices
 * proxy under an "AGTPRF_" command name, with the server name passed on its own and the other
 * arguments in an Object[]. Otherwise it goes out as an RPC whose argument array starts with the
 * server name. Agent command names do not follow the RPC names mechanically, so renaming one
 * leaves the other unchanged.
 */
public class EFIConnect64_TProxy 
{	
	private static final String sEFIConnectServer = "eficonnectserver64";

	/**
	 * Two independent lazy singletons, so a host-service proxy and a SaaS host-port proxy can
	 * exist side by side.
	 */
	private static EFIConnect64_TProxy sInstance = null;
	private static EFIConnect64_TProxy sSaaSInstance = null;
	/**
	 * Static, so every instance, including the SaaS one, shares the first devices proxy that is
	 * resolved.
	 */
	private static DEV_TProxy iDevicesProxy = null;

	public static EFIConnect64_TProxy getEFIConnectProxy(String pHost) throws Exception
	{
		// Only the first call's pHost matters. Later calls return the cached instance whatever
		// host they pass. If the constructor throws, sInstance stays null and the next call tries
		// again.
		if (sInstance == null)
		{
			String lHost = pHost;
			if (lHost == null)
			{
				// A null host falls back to this machine's host name.
				lHost = InetAddress.getLocalHost().getHostName();
			}

			sInstance = new EFIConnect64_TProxy(lHost);
		}

		return sInstance;
	}
	
	public static EFIConnect64_TProxy getEFISaaSProxy(String pHost, Integer pPort) throws Exception
	{
		// As with getEFIConnectProxy, only the first call's host and port are used. A constructor
		// failure leaves sSaaSInstance null, so the next call retries.
		if(sSaaSInstance == null)
		{
			String lHost = pHost;
			if (lHost == null)
			{
				lHost = InetAddress.getLocalHost().getHostName();
			}

			sSaaSInstance = new EFIConnect64_TProxy(lHost, pPort);
		}
		
		return sSaaSInstance;
	}

	/**
	 * Field initializers run before the constructor body, so the client exists by the time the
	 * constructors configure it.
	 */
	private BGM_TClient iEFIConnect = new BGM_TClient();

	public EFIConnect64_TProxy(String pHost) throws Exception
	{
		// 300 s connect and RPC timeout.
		iEFIConnect.SetConnectTimeOut(300000);
		// Both timeouts are set ahead of Reconnect so the first connection attempt already runs
		// under them. A failed Reconnect propagates out of the constructor.
		iEFIConnect.SetDefaultTimeOut(300000);
		// Connects by host plus the fixed service name, unlike the SaaS constructor, which uses an
		// explicit port and never sets this service name.
		iEFIConnect.SetConnectionAddress(pHost, sEFIConnectServer);
		iEFIConnect.Reconnect();
	}
	
	// For SaaS.
	
	public EFIConnect64_TProxy(String pHost, Integer pPort) throws Exception
	{
		// Connects directly to the given host and port, without tunneling.
		iEFIConnect.SetHostPort(pHost, pPort); 
		// Host, port and tunneling are all set before Reconnect, which opens the connection using
		// them.
		iEFIConnect.setTunnelingEnabled(false);
		iEFIConnect.SetConnectTimeOut(300000);
		iEFIConnect.SetDefaultTimeOut(300000);
		iEFIConnect.Reconnect();
	}


	/**
	 * Resolved lazily, so calls that never go through an agent never need a devices proxy.
	 */
	private DEV_TProxy getDevicesProxy() throws Exception
	{
		if (iDevicesProxy == null)
		{
			try
			{
				// If getResource returns null without throwing, the field stays null and the
				// lookup is retried on the next call.
				iDevicesProxy = BG_TResourceContainer.getInstance().getResource(DEV_TProxy.class);
			}
			catch (Exception ex)
			{
				// Any exception from the container falls back to a devices proxy on this machine's
				// host name, not on the host this EFIConnect proxy was built for.
				iDevicesProxy = new DEV_TProxy(InetAddress.getLocalHost().getHostName());
			}
		}
		return iDevicesProxy;
	}

	/**
	 * Method XF_Init. Prepares XF for use. Always call first
	 * 
	 * @param pServerName
	 * @return Integer
	 * @throws Exception
	 */
	public Integer XF_Init(String pServerName) throws Exception
	{
		// Per the Javadoc, this must run before the other XF calls on the same server name.
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_XFInit", pServerName);

		// Each return cast passes a null reply through as null. A reply of another type throws
		// ClassCastException at this line.
		return (Integer) iEFIConnect.RPC("XF_Init", new Object[]
		{
			pServerName
		});
	}

	/**
	 * Method XF_End. Performs tasks required when ending XF. Always call last.
	 * 
	 * @param pServerName
	 * @return void
	 * @throws Exception
	 */
	public void XF_End(String pServerName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			getDevicesProxy().sendToProofServerViaAgent("AGTPRF_XFEnd", pServerName);
		else
			iEFIConnect.RPC("XF_End", new Object[]
			{
				pServerName
			});
	}

	/**
	 * Method reset. This method can be called to reset XF (if it hangs). XF will
	 * be reinitialized.
	 * 
	 * @param pServerName
	 * @param pFlags
	 * @return Integer
	 * @throws Exception
	 */
	public Integer reset(String pServerName, Integer pFlags) throws Exception
	{
		// The agent branch passes pFlags as a bare extra argument, not inside an Object[] like the
		// other agent calls.
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_XFReset", pServerName, pFlags);

		return (Integer) iEFIConnect.RPC("reset", new Object[]
		{
				pServerName, pFlags
		});
	}

	/**
	 * Method connectionIsValid.
	 * 
	 * @param pServerName
	 * @return Integer
	 * @throws Exception
	 */
	public Integer connectionIsValid(String pServerName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer)getDevicesProxy().sendToProofServerViaAgent("AGTPRF_ConnectionIsValid", pServerName);

		return (Integer) iEFIConnect.RPC("connectionIsValid", new Object[]
		{
				pServerName
		});
	}

	/**
	 * Queries the Esko version.
	 * 
	 * @param pServerName
	 */
	public String getEskoVersion(String pServerName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (String) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetEskoVersion", pServerName);

		return (String) iEFIConnect.RPC("getEskoVersion", new Object[]
		{
			pServerName
		});
	}

	/**
	 * Method getNbrConnections. Queries Esko for the number of connections.
	 * 
	 * @param pServerName
	 * @return String
	 * @throws Exception
	 */
	public String getNbrConnections(String pServerName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (String) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetNbrConnections", pServerName);

		return (String) iEFIConnect.RPC("getNbrConnections", new Object[]
		{
			pServerName
		});
	}
	

	/**
	 * Method getXFWorkflowID. Determines whether XF workflow exists by name.
	 * 
	 * @param pServerName
	 * @param pName
	 * @return workflow ID
	 * @throws Exception
	 */
	public Integer getXFWorkflowID(String pServerName, String pName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFWorkflowID", pServerName, new Object[] { pName });

		return (Integer) iEFIConnect.RPC("getXFWorkflowID", new Object[]
		{
				pServerName, pName
		});
	}

	/**
	 * Method getXFWorkflowType. Determines whether XF workflow is "Proofmaker"
	 * or "Imp/Exp"
	 * 
	 * @param pServerName
	 * @param pName
	 * @return Integer (enum EskoXPSWFTYPE)
	 */

	public Integer getXFWorkflowType(String pServerName, String pName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFWorkflowType", pServerName, new Object[] { pName });

		return (Integer) iEFIConnect.RPC("getXFWorkflowType", new Object[]
		{
				pServerName, pName
		});
	}

	/**
	 * Method getXFWorkflowHoldState. Determines whether XF workflow is on hold.
	 * 
	 * @param pServerName
	 * @param pName
	 * @return Integer
	 */
	public Integer getXFWorkflowHoldState(String pServerName, String pName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFWorkflowHoldState", pServerName, new Object[] { pName });

		return (Integer) iEFIConnect.RPC("getXFWorkflowHoldState", new Object[]
		{
				pServerName, pName
		});
	}

	/**
	 * Method getXFOptions. Retrieve a set of XF specific options from XF.
	 * 
	 * @param pServerName
	 * @param pName
	 * @return Vector
	 */
	public Vector getXFOptions(String pServerName, String pName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Vector) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFOptions", pServerName, new Object[] { pName });

		return (Vector) iEFIConnect.RPC("getXFOptions", new Object[]
		{
				pServerName, pName
		});
	}

	// Retrieve the strip parameters (media loops, etc.) for a workflow

	/**
	 * Method getXFStrips.
	 * 
	 * @param pServerName
	 * @param pName
	 * @return Vector
	 */
	public Vector getXFStrips(String pServerName, String pName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Vector) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFStrips", pServerName, new Object[] { pName });

		return (Vector) iEFIConnect.RPC("getXFStrips", new Object[]
		{
				pServerName, pName
		});
	}

	// Retrieve either the Dtab or the friendly name of the characterization data
	// by specifying the file name

	/**
	 * Method getXFCharacterizationData.
	 * 
	 * @param pServerName
	 * @param pName
	 * @param pFlags
	 * @return Vector
	 */
	public Vector getXFCharacterizationData(String pServerName, String pName, String pFlags) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Vector) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFCharacterizationData", pServerName, new Object[] { pName, pFlags });

		return (Vector) iEFIConnect.RPC("getXFCharacterizationData", new Object[]
		{
				pServerName, pName, pFlags
		});
	}

	/**
	 * Method getXFNumberOfWorkflows. Determines the number of workflows in XF.
	 * 
	 * @param pServerName
	 * @return Integer
	 * @throws Exception
	 */
	public Integer getXFNumberOfWorkflows(String pServerName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFNumberOfWorkflows", pServerName);

		return (Integer) iEFIConnect.RPC("getXFNumberOfWorkflows", new Object[]
		{
				pServerName
		});
	}

	/**
	 * Method getXFWorkflowNames. Retrieves a list of workflow names.
	 * 
	 * @param pServerName
	 * @return Vector
	 * @throws Exception
	 */
	public Vector getXFWorkflowNames(String pServerName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Vector) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFWorkflowNames", pServerName);

		return (Vector) iEFIConnect.RPC("getXFWorkflowNames", new Object[]
		{
				pServerName
		});
	}

	/**
	 * Retrieves all publicly known attributes of the specified workflow.
	 * 
	 * @param pServerName
	 * @param pWorkflowName
	 * @return Hashtable
	 * @throws Exception
	 */
	public Hashtable getXFWorkflowAttributes(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Hashtable) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFWorkflowAttributes", pServerName,
					new Object[] { pWorkflowName });

		return (Hashtable) iEFIConnect.RPC("getXFWorkflowAttributes", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	/**
	 * Retrieve the number of inks in the workflow separation set.
	 * 
	 * @param pServerName
	 * @param pWorkflowName
	 * @return Integer
	 * @throws Exception
	 */
	public Integer getXFWorkflowNbrInks(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFWorkflowNbrInks", pServerName,
					new Object[] { pWorkflowName });

		return (Integer) iEFIConnect.RPC("getXFWorkflowNbrInks", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	/**
	 * Retrieve the separation type (process,spot,defined) and name (if spot) of
	 * inks in the workflow separation set. Only sep types 2,1,0 will be
	 * returned.
	 * 
	 * @param pServerName
	 * @param pWorkflowName
	 * @return Hashtable
	 * @throws Exception
	 */
	public Hashtable<String, Vector<String>> getXFWorkflowInks(String pServerName, String pWorkflowName) throws Exception
	{
		// The generic cast is unchecked. Only Hashtable is verified at run time, so wrong key or
		// element types fail later, where the map's contents are used.
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Hashtable<String, Vector<String>>) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFWorkflowInks",
					pServerName, new Object[] { pWorkflowName });

		return (Hashtable<String, Vector<String>>) iEFIConnect.RPC("getXFWorkflowInks", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	/**
	 * Retrieve the media name currently loaded into the Paper Supply object which
	 * drives a workflow.
	 * 
	 * @param pServerName
	 * @param pWorkflowName
	 * @return String
	 * @throws Exception
	 */
	public String getXFWorkflowPaperSupply(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (String) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFWorkflowPaperSupply", pServerName,
					new Object[] { pWorkflowName });

		return (String) iEFIConnect.RPC("getXFWorkflowPaperSupply", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	/**
	 * Retrieves the media set parameters of the specified workflow.
	 * 
	 * @param pServerName
	 * @param pWorkflowName
	 * @return Hashtable
	 * @throws Exception
	 */
	public Hashtable getXFWorkflowMediaSet(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Hashtable) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFWorkflowMediaSet", pServerName,
					new Object[] { pWorkflowName });

		return (Hashtable) iEFIConnect.RPC("getXFWorkflowMediaSet", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	/**
	 * Method getApplicationFolder. Returns the path of the Apps folder, used
	 * for temporary files. Always terminated with \, e.g c:\apps\
	 * 
	 * @param pServerName
	 * @return String
	 * @throws Exception
	 */
	public String getApplicationFolder(String pServerName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (String) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetApplicationFolder", pServerName);

		return (String) iEFIConnect.RPC("getApplicationFolder", new Object[]
		{
				pServerName
		});
	}

	/**
	 * Retrieves the values of all 4 the media border parameters: top right
	 * bottom and left margin.
	 * 
	 * @param pServerName
	 * @param pWorkflowName
	 * @return Vector
	 * @throws Exception
	 */
	public Vector getXFWorkflowMargins(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Vector) getDevicesProxy()
					.sendToProofServerViaAgent("AGTPRF_GetXFWorkflowMargins", pServerName, new Object[] { pWorkflowName });

		return (Vector) iEFIConnect.RPC("getXFWorkflowMargins", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	/**
	 * Same two-way routing as the documented getters, keyed by workflow name.
	 */
	public Integer getWhiteInkSupportAvailable(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetWhiteInkSupportAvailable", pServerName,
					new Object[] { pWorkflowName });

		return (Integer) iEFIConnect.RPC("getWhiteInkSupportAvailable", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	public Integer getClearInkSupportAvailable(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetClearInkSupportAvailable", pServerName,
					new Object[] { pWorkflowName });

		return (Integer) iEFIConnect.RPC("getClearInkSupportAvailable", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	public Integer getMetallicInkSupportAvailable(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetMetallicInkSupportAvailable", pServerName,
					new Object[] { pWorkflowName });

		return (Integer) iEFIConnect.RPC("getMetallicInkSupportAvailable", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	/**
	 * The agent command name drops the underscore that the RPC name keeps.
	 */
	public Integer getWhite_InkUsed(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetWhiteInkUsed", pServerName, new Object[] { pWorkflowName });

		return (Integer) iEFIConnect.RPC("getWhite_InkUsed", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	public Integer getWhite_Ink2Used(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetWhiteInk2Used", pServerName, new Object[] { pWorkflowName });

		return (Integer) iEFIConnect.RPC("getWhite_Ink2Used", new Object[]
		{
				pServerName, pWorkflowName
		});
	}
	
	public Integer getClear_InkUsed(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetClearInkUsed", pServerName, new Object[] { pWorkflowName });

		return (Integer) iEFIConnect.RPC("getClear_InkUsed", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	public Integer getClear_Ink2Used(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetClearInk2Used", pServerName, new Object[] { pWorkflowName });

		return (Integer) iEFIConnect.RPC("getClear_Ink2Used", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	public Integer getClear_Ink3Used(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetClearInk3Used", pServerName, new Object[] { pWorkflowName });

		return (Integer) iEFIConnect.RPC("getClear_Ink3Used", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	public Integer getMetallic_InkUsed(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetMetallicInkUsed", pServerName, new Object[] { pWorkflowName });

		return (Integer) iEFIConnect.RPC("getMetallic_InkUsed", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	/**
	 * Retrieve the current "nesting" state of a workflow. Returns one of 5
	 * possible types of nesting: false for none, true for no-rotation
	 * normal/rotation-allowed, use-ganging to use the separations ganging scheme
	 * or rip:ip which is partial-pages nesting
	 * 
	 * @param pServerName
	 * @param pWorkflowName
	 * @return Integer (enum ESS_EWFLNestingType)
	 * @throws Exception
	 */
	public Integer getXFWorkflowNesting(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFWorkflowNesting", pServerName,
					new Object[] { pWorkflowName });

		return (Integer) iEFIConnect.RPC("getXFWorkflowNesting", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	/**
	 * Retrieves the name of some physical output device driving the workflow.
	 * For workflows that are not Proofmaker-based, this will return the name of
	 * the workflow itself, since those workflows have no actual physical
	 * output.
	 * 
	 * @param pServerName
	 * @param pWorkflowName
	 * @return String
	 * @throws Exception
	 */
	public String getXFWorkflowProoferName(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (String) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFWorkflowProoferName", pServerName,
					new Object[] { pWorkflowName });

		return (String) iEFIConnect.RPC("getXFWorkflowProoferName", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	/**
	 * Retrieves the ID of some physical output device driving the workflow. For
	 * workflows that are not Proofmaker-based, this will return the ID of the
	 * workflow itself, since those workflows have no actual physical output.
	 * This identifier can be compared with a list of names obtained by
	 * getXFOutputDeviceNames().
	 * 
	 * @param pServerName
	 * @param pWorkflowName
	 * @return Integer
	 * @throws Exception
	 */
	public Integer getXFWorkflowProoferID(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFWorkflowProoferID", pServerName,
					new Object[] { pWorkflowName });

		return (Integer) iEFIConnect.RPC("getXFWorkflowProoferID", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	/**
	 * Retrieves the name of the refinement currently loaded into the workflow
	 * itself.
	 * 
	 * @param pServerName
	 * @param pWorkflowName
	 * @return String
	 * @throws Exception
	 */
	public String getXFWorkflowRefinement(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (String) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFWorkflowRefinement", pServerName,
					new Object[] { pWorkflowName });

		return (String) iEFIConnect.RPC("getXFWorkflowRefinement", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	/**
	 * Retrieve the current refinement state applied to a workflow. Returns one
	 * of three values: Off if no refinement is active Processing if a refinement
	 * is being applied but actual preflight has not yet begun. Preflighting once
	 * refinement has begun.
	 * 
	 * @param pServerName
	 * @param pWorkflowName
	 * @return Integer (enum ESS_EWFLRefinementState)
	 * @throws Exception
	 */
	public Integer getXFWorkflowRefinementState(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFWorkflowRefinementState", pServerName,
					new Object[] { pWorkflowName });

		return (Integer) iEFIConnect.RPC("getXFWorkflowRefinementState", new Object[]
		{
				pServerName, pWorkflowName
		});
    }

    /**
     * Methods getXFWorkflowProfile. Returns the Esko Profile Name for a specified Workflow Name.
     * 
     * XF_Init should be called before.  
     * @param pServerName : IP address of ESKO refine server
     * @param pWorkflowName : name of the Esko workflow
     * @return Esko Profile Name
     * @throws Exception
     */
    public String getXFWorkflowProfile(String pServerName, String pWorkflowName) throws Exception {
    	
    	if (DEV_TAgentUtils.isForAgent(pServerName))
			return (String) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFWorkflowProfile",  pServerName, new Object[] { pWorkflowName });

    	return (String) iEFIConnect.RPC("getXFWorkflowProfile",
				new Object[] { pServerName, pWorkflowName });
    }

	/**
	 * Methods makeXFWorkflowForDevice. Create a workflow for an output device.
	 * The newly created workflow is an unrefined version of the chosen output
	 * device. The workflow that it is based on can be a generic partner or
	 * another instance.
	 * 
	 * @param pServerName
	 *            : IP address of ESKO refine server
	 * @param pWorkflowName
	 *            : name of the new workflow
	 * @param pDeviceName
	 *            : name of the output device
	 * @return String
	 * @throws Exception
	 */
	public String makeXFWorkflowForDevice(String pServerName, String pWorkflowName, String pDeviceName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (String) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_MakeXFWorkflowForDevice", pServerName,
					new Object[] { pWorkflowName, pDeviceName });

		return (String) iEFIConnect.RPC("makeXFWorkflowForDevice", new Object[]
		{
				pServerName, pWorkflowName, pDeviceName
		});
	}

	/**
	 * Methods getXFOutputDeviceNames.
	 * 
	 * @param pServerName
	 *            : IP address of ESKO refine server
	 * @return Vector
	 * @throws Exception
	 */
	public Vector getXFOutputDeviceNames(String pServerName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Vector) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFOutputDeviceNames", pServerName);

		return (Vector) iEFIConnect.RPC("getXFOutputDeviceNames", new Object[]
		{
				pServerName
		});
	}

	/**
	 * Methods getXFOutputDeviceRefinement.
	 * 
	 * @param pServerName
	 *            : IP address of ESKO refine server
	 * @return String
	 * @throws Exception
	 */
	public String getXFOutputDeviceRefinement(String pServerName, String pDeviceName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (String) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFOutputDeviceRefinement", pServerName,
					new Object[] { pDeviceName });

		return (String) iEFIConnect.RPC("getXFOutputDeviceRefinement", new Object[]
		{
				pServerName, pDeviceName
		});
	}

	/**
	 * Looks up an output device by name. Takes the device name, not a workflow name.
	 */
	public Integer getXFOutputDeviceEskoID(String pServerName, String pDeviceName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFOutputDeviceEskoID", pServerName,
					new Object[] { pDeviceName });

		return (Integer) iEFIConnect.RPC("getXFOutputDeviceEskoID", new Object[]
		{
				pServerName, pDeviceName
		});
	}

	/**
	 * The ID goes to the agent as a bare argument, not wrapped in an Object[]. The RPC form sends
	 * it after the server name.
	 */
	public Integer getXFOutputDeviceNameForEskoID(String pServerName, Integer pXFEskoDeviceID) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFOutputDeviceNameForEskoID", pServerName,
					pXFEskoDeviceID);

		return (Integer) iEFIConnect.RPC("getXFOutputDeviceNameForEskoID", new Object[]
		{
				pServerName, pXFEskoDeviceID
		});
	}

	/**
	 * Returns the untyped Hashtable exactly as received. Keys and values are not checked here.
	 */
	public Hashtable getXFOutputDeviceAttributes(String pServerName, String pDeviceName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Hashtable) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFOutputDeviceAttributes", pServerName,
					new Object[] { pDeviceName });

		return (Hashtable) iEFIConnect.RPC("getXFOutputDeviceAttributes", new Object[]
		{
				pServerName, pDeviceName
		});
	}

	public Integer getXFWorkflowSpeedFactor(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFWorkflowSpeedFactor", pServerName,
					new Object[] { pWorkflowName });

		return (Integer) iEFIConnect.RPC("getXFWorkflowSpeedFactor", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	/**
	 * Reply comes back as a raw Vector. setXFWorkflowMirror takes a Vector<Integer>.
	 */
	public Vector getXFWorkflowMirror(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Vector) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFWorkflowMirror", pServerName, new Object[] { pWorkflowName });

		return (Vector) iEFIConnect.RPC("getXFWorkflowMirror", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	public Integer getXFWorkflowAlignment(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFWorkflowAlignment", pServerName,
					new Object[] { pWorkflowName });

		return (Integer) iEFIConnect.RPC("getXFWorkflowAlignment", new Object[]
		{
				pServerName, pWorkflowName
		});
	}

	public Integer getXFWorkflowWhitePrintingMode(String pServerName, String pWorkflowName) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_GetXFWorkflowWhitePrintingMode", pServerName,
					new Object[] { pWorkflowName });

		return (Integer) iEFIConnect.RPC("getXFWorkflowWhitePrintingMode", new Object[]
		{
				pServerName, pWorkflowName
		});

	}

	/**
	 * Setters return the remote Integer status unchanged. This class does not interpret it.
	 */
	public Integer setXFWorkflowSpeedFactor(String pServerName, String pWorkflowName, Integer pSpeedFactor) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_SetXFWorkflowSpeedFactor", pServerName,
					new Object[] { pWorkflowName, pSpeedFactor });

		return (Integer) iEFIConnect.RPC("setXFWorkflowSpeedFactor", new Object[]
		{
				pServerName, pWorkflowName, pSpeedFactor
		});
	}

	/**
	 * pMirror is sent as-is, in the same Vector form that getXFWorkflowMirror returns.
	 */
	public Integer setXFWorkflowMirror(String pServerName, String pWorkflowName, Vector<Integer> pMirror) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_SetXFWorkflowMirror", pServerName,
					new Object[] { pWorkflowName, pMirror });

		return (Integer) iEFIConnect.RPC("setXFWorkflowMirror", new Object[]
		{
				pServerName, pWorkflowName, pMirror
		});
	}

	/**
	 * The agent command is AGTPRF_SetXFWorkflowMargins while the RPC name is
	 * setXFWorkflowMediaMargins. pMargins is sent as-is.
	 */
	public Integer setXFWorkflowMediaMargins(String pServerName, String pWorkflowName, Vector<Double> pMargins) throws Exception
	{
		if (DEV_TAgentUtils.isForAgent(pServerName))
			return (Integer) getDevicesProxy().sendToProofServerViaAgent("AGTPRF_SetXFWorkflowMargins", pServerName,
					new Object[] { pWorkflowName, pMargins });

		return (Integer) iEFIConnect.RPC("setXFWorkflowMediaMargins", new Object[]
		{
				pServerName, pWorkflowName, pMargins

		});

	}

	/**
	 * Returns false unless the copy reports success. An exception from either route propagates
	 * instead of returning false.
	 */
	public boolean copyXFFile(String pServerName, String pRemotePath, String pLocalPath)
			throws Exception
	{
		boolean lReturn = false;
		if (DEV_TAgentUtils.isForAgent(pServerName))
		{
			// The agent reply is unboxed from Boolean, so a null reply throws NullPointerException
			// here instead of yielding false.
			lReturn = (Boolean) getDevicesProxy().sendToProofServerViaAgent(
					"AGTPRF_CopyXFFile", pServerName, new Object[] { pRemotePath, pLocalPath });
		}
		else
		{
			// The direct route calls the RPC "getXFFile", whose reply is an Integer status, not a
			// Boolean.
			Integer lEskoResult = (Integer) iEFIConnect.RPC("getXFFile",
					new Object[] { pServerName, pRemotePath, pLocalPath });
		
			// Only a status of exactly 1 counts as success. A status of 0, 2 or -1 gives false.
			// The null check runs first because comparing with 1 unboxes lEskoResult, and unboxing
			// null would throw.
			if (lEskoResult != null && lEskoResult == 1)
				lReturn = true;
		}
	
		return lReturn;
	}

}
