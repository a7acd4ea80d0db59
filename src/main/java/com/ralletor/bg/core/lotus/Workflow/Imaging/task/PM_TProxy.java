package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TBGTypes;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Client-side proxy to the remote PixelMachineServer. Each method forwards to one named RPC and
 * casts the Object reply. A reply of another type throws ClassCastException, except where an
 * instanceof check maps it to null or 0.
 */
public class PM_TProxy implements PM_IServer
{
	/**
	 * Runs once at class load, so both configuration types are registered with BG_TBGTypes before
	 * getPMProxy can open a connection or issue an RPC.
	 */
	static
	{
		try
		{
			String strPkg = "com.ralletor.bg.core.lotus.Workflow.Imaging.task.";
			BG_TBGTypes.RegisterBGType("PM_TConfiguration", strPkg);
			BG_TBGTypes.RegisterBGType("PM_TBladeConfiguration", strPkg);
		} 
		catch (Exception e) 
		{
			// A failed registration is only printed. The class still loads, and the proxy can
			// still be created.
			e.printStackTrace();
		}
		// Create a singleton (i.e. an instance only needs to be created once)
		sInstance = null;
	}

	/**
	 * Get an instance of PixelMachine (singleton)
	 * 
	 * @return PixelMachine object
	 * @throws Exception
	 */
	public static PM_TProxy getPMProxy(String iHost) throws Exception
	{
		// The host is used only on the first successful call. Later calls return the existing
		// proxy and ignore iHost, even if it names a different machine.
		if (sInstance == null) 
		{
			String aHost = iHost;
			// A null host binds to this machine's own host name. If that lookup throws, sInstance
			// stays null.
			if (aHost == null)
				aHost = InetAddress.getLocalHost().getHostName();
			// If the constructor throws, sInstance stays null, so the next call tries to bind
			// again.
			sInstance = new PM_TProxy(aHost);
		}
		return sInstance;
	}

	private PM_TProxy(String iHost) throws Exception
	{
		System.out.println("Binding to PixelMachineServer on " + iHost);
		// Binds by service name on the given host. The service name must match the name the server
		// registers under.
		iBGMClient = new BGM_TClient(iHost, "PixelMachineServer");
	}
	// ---------+---------+---------+---------+---------+---------+---------+-

	/**
	 * Get status of a screen
	 * 
	 * @param iDevice
	 * @param iResult
	 * @return string device status
	 * @throws Exception
	 */
	public String getStatus(String iDevice, Integer iResult) throws Exception 
	{
		return (String) iBGMClient.RPC("GetStatus", iDevice, iResult);
	}

	/**
	 * Check if pm server is compatible
	 * 
	 * @param iDevice
	 * @param iVersionNum
	 * @return true/false
	 */
	public boolean isCompatibleVersion(String iDevice, int iVersionNum) throws Exception
	{
		// The reply is unboxed. A null reply throws NullPointerException, and a non-Boolean reply
		// throws ClassCastException.
		return (boolean) (Boolean) iBGMClient.RPC("IsCompatibleVersion", iDevice, iVersionNum);
	}
	// ---------+---------+---------+---------+---------+---------+---------+-

	/**
	 * Get configuration of a screen
	 * 
	 * @param iDevice
	 * @return PM configuration object
	 * @throws Exception
	 */
	public PM_TConfiguration getConfiguration(String iDevice, Integer iResult) throws Exception 
	{
		Object lResult = iBGMClient.RPC("GetConfiguration", iDevice, iResult);
		// Any reply that is not a PM_TConfiguration, including null, yields null instead of an
		// exception, so callers must check for null.
		if (lResult instanceof PM_TConfiguration) 
			return (PM_TConfiguration) lResult;
		else 
			return null;
	}

	/**
	 * Get stored configuration
	 * 
	 * @param iDevice
	 * @return PM configuration object
	 * @throws Exception
	 */
	public PM_TConfiguration getStoredConfiguration(String iDevice) throws Exception 
	{
		Object lResult = iBGMClient.RPC("GetStoredConfiguration", iDevice);
		if (lResult instanceof PM_TConfiguration) 
			return (PM_TConfiguration) lResult;
		else 
			return null;
	}
	// ---------+---------+---------+---------+---------+---------+---------+-

	/**
	 * Get build number associated with a screen
	 * 
	 * @param iDevice
	 * @param iResult
	 * @return build number
	 * @throws Exception
	 */
	public Integer getBuildNumber(String iDevice, Integer iResult) throws Exception 
	{
		Object lResult = iBGMClient.RPC("GetBuildNumber", iDevice, iResult);
		// Only an Integer reply is passed through.
		if ( lResult instanceof Integer )
			return (Integer) lResult;
		// Null or non-Integer replies map to 0, so callers cannot tell build 0 apart from an
		// unknown build.
		return 0; // Unknown build number
	}

	/**
	 * Add a device
	 * 
	 * @param iDevice
	 * @param iHost
	 * @param iQueue
	 * @throws Exception
	 */
	public void addDevice(String iDevice, String iHost, String iQueue) throws Exception 
	{
		iBGMClient.RPC("AddDev", iDevice, iHost, iQueue);
	}

	/**
	 * Remove a device
	 * 
	 * @param iDevice
	 * @throws Exception
	 */
	public void removeDevice(String iDevice) throws Exception 
	{
		iBGMClient.RPC("DelDev", iDevice);
	}

	/**
	 * Rename a device
	 * 
	 * @param iDevice
	 * @param iOldName
	 * @param iNewName
	 * @throws Exception
	 */
	public void renameDevice(String iDevice, String iOldName, String iNewName) throws Exception 
	{
		iBGMClient.RPC("RenDev", iDevice, iOldName, iNewName);
	}

	/**
	 * Get a vector of device names
	 * 
	 * @return vector of device names
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Vector<String> getDevices() throws Exception 
	{
		// Unchecked cast. Only the Vector type is checked here. A non-String element fails later,
		// where it is read as a String.
		return (Vector<String>) iBGMClient.RPC("GetDev");
	}

	/**
	 * Get name of a device queue
	 * 
	 * @param iDevice
	 * @return name of a device queue
	 * @throws Exception
	 */
	public String getQueueName(String iDevice) throws Exception 
	{
		return (String) iBGMClient.RPC("GetQueueName", iDevice);
	}

	/**
	 * Set PixelMachine
	 * 
	 * @param iDevice
	 * @param iAttribute
	 * @param iValue
	 * @param iParam
	 * @throws Exception
	 */
	public void setPixelMachine(String iDevice, String iAttribute,
			Integer iValue, Boolean iParam) throws Exception 
	{
		iBGMClient.RPC("SetPm", iDevice, iAttribute, iValue, iParam);
	}

	/**
	 * Get PixelMachine
	 * 
	 * @param iDevice
	 * @param iAttribute
	 * @return PixelMachine
	 * @throws Exception
	 */
	public Integer getPixelMachine(String iDevice, String iAttribute) 
	throws Exception 
	{
		return (Integer) iBGMClient.RPC("GetPm", iDevice, iAttribute);
	}

	/**
	 * Get availability of a device
	 * 
	 * @param iDevice
	 * @return availability of a device
	 * @throws Exception
	 */
	public Integer getAvailability(String iDevice) throws Exception 
	{
		return (Integer) iBGMClient.RPC("GetAvail", iDevice);
	}

	/**
	 * Get host name of a device
	 * 
	 * @param iDevice
	 * @return host name of a device
	 * @throws Exception
	 */
	public String getHost(String iDevice) throws Exception 
	{
		return (String) iBGMClient.RPC("GetHost", iDevice);
	}

	/**
	 * Get a port number
	 * 
	 * @param iDevice
	 * @return port number
	 * @throws Exception
	 */
	public Integer getPort(String iDevice) throws Exception 
	{
		return (Integer) iBGMClient.RPC("GetPort", iDevice);
	}

	/**
	 * Configure a PixelMachine screen
	 * 
	 * @param iDevice
	 * @param iPitchWidth
	 * @param iAngle
	 * @param iPPI
	 * @param iColors
	 * @param iBlades
	 * @throws Exception
	 */
	public void Configure(String iDevice, Integer iPitchWidth, Integer iAngle, BigInteger iPPI,
			Integer iColors, Vector<PM_TBladeConfiguration> iBlades)
	throws Exception 
	{
		// iPPI is sent as its decimal string, e.g. 2400 becomes "2400". A null iPPI throws
		// NullPointerException before any RPC is sent. Unlike the other calls, this one passes a
		// leading 0 to RPC.
		iBGMClient.RPC(0, "Configure", iDevice, iPitchWidth, iAngle, iPPI.toString(),
				iColors, iBlades);
	}

	/**
	 * Set max active workers
	 * 
	 * @param iDevice
	 * @param inMaxWorkers
	 * @throws Exception
	 */
	public void SetMaxActiveWorkers(String iDevice, Integer inMaxWorkers) throws Exception 
	{
		iBGMClient.RPC("SetMaxActiveWorkers", iDevice, inMaxWorkers);
	}

	/**
	 * Get GetMemory attribute
	 * 
	 * @param iDevice
	 * @return GetMemory attribute
	 * @throws Exception
	 */
	public int GetMemory(String iDevice) throws Exception 
	{
		// Unboxed into int. A null reply throws NullPointerException.
		return (Integer) iBGMClient.RPC("GetMemory", iDevice);
	}

	/**
	 * Set SetMemory attribute
	 * 
	 * @param iDevice
	 * @param iMemory
	 * @throws Exception
	 */
	public void SetMemory(String iDevice, Integer iMemory) throws Exception 
	{
		iBGMClient.RPC("SetMemory", iDevice, iMemory);
	}

	/**
	 * Use dot centered rosette
	 * 
	 * @param iDevice
	 * @return true/false
	 * @throws Exception
	 */
	public boolean UseDotCenteredRosette(String iDevice) throws Exception 
	{
		return (boolean) (Boolean) iBGMClient.RPC("GetRosette", iDevice);
	}

	/**
	 * Set rosette
	 * 
	 * @param iDevice
	 * @param iParam
	 * @throws Exception
	 */
	public void SetRosette(String iDevice, Boolean iParam) throws Exception 
	{
		iBGMClient.RPC("SetRosette", iDevice, iParam);
	}

	/**
	 * Get GetRulingMismatchBehavior attribute
	 * 
	 * @param inDevice
	 * @return hashtable of ruling mismatch behavior
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> getRulingMismatchBehavior(String inDevice)
	throws Exception 
	{
		return (Hashtable<String, Object>) iBGMClient.RPC("GetRulingMismatchBehavior", inDevice);
	}

	/**
	 * Set SetRulingMismatchBehavior attribute
	 * 
	 * @param inDevice
	 * @param inBehavior
	 * @throws Exception
	 */
	public void setRulingMismatchBehavior(String inDevice, Hashtable<String, Object> inBehavior) throws Exception 
	{
		iBGMClient.RPC("SetRulingMismatchBehavior", inDevice, inBehavior);
	}

	/**
	 * Get max memory limit
	 * 
	 * @param iDevice
	 * @return max memory limit
	 * @throws Exception
	 */
	public int getMaxMemLimit(String iDevice) throws Exception 
	{
		// Unboxed into int. A null reply throws NullPointerException.
		return (Integer) iBGMClient.RPC("GetMaxMemLimit", iDevice);
	}

	/**
	 * Start PM server
	 * 
	 * @param iDevice
	 * @throws Exception
	 */
	public void start(String iDevice) throws Exception 
	{
		iBGMClient.RPC("Start", iDevice);
	}

	/**
	 * Stop PM server
	 * 
	 * @param iDevice
	 * @throws Exception
	 */
	public void stop(String iDevice) throws Exception 
	{
		iBGMClient.RPC("Stop", iDevice);
	}

	/**
	 * Submit a PM job using a specific queue
	 * 
	 * @param iDevice
	 * @param iJob
	 * @param inQueueName
	 * @return string message
	 * @throws Exception
	 */
	public String submit(String iDevice, String iJob, String inQueueName) throws Exception 
	{
		return (String) iBGMClient.RPC("Submit", iDevice, iJob, inQueueName);
	}

	/**
	 * Get queue entries of a PM queue
	 * 
	 * @param iQueueName
	 * @return vector of queue entries
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Vector<String> getQueueEntries(String iQueueName) throws Exception 
	{
		Object lResult = iBGMClient.RPC("GetQueueEntries", iQueueName);
		// A null or non-Vector reply yields null. Element types are not checked.
		if (lResult instanceof Vector) 
			return (Vector<String>) lResult;
		else 
			return null;
	}

	/**
	 * Get queue status for a PM queue
	 * 
	 * @param iQueue
	 * @param iServerName
	 * @return queue status information
	 * @throws Exception
	 */
	public String getQueueEntryStatus(String iQueue, String iServerName) 
	throws Exception 
	{
		return (String) iBGMClient.RPC("GetQueueEntryStatus", iQueue, iServerName);
	}

	/**
	 * Get queue priority for a PM entry in a PM queue
	 * 
	 * @param iQueue
	 * @param iServerName
	 * @return queue priority for a PM entry
	 * @throws Exception
	 */
	public int getQueueEntryPriority(String iQueue, String iServerName)
	throws Exception 
	{
		// Unboxed into int. A null reply throws NullPointerException.
		return (Integer) iBGMClient.RPC("GetQueueEntryPriority", iQueue, iServerName);
	}

	/**
	 * Get submit time for a PM entry in a PM queue
	 * 
	 * @param iQueue
	 * @param iServerName
	 * @return submit time for a PM entry
	 * @throws Exception
	 */
	public String getQueueEntrySubmitTime(String iQueue, String iServerName)
	throws Exception 
	{
		return (String) iBGMClient.RPC("GetQueueEntrySubmitTime", iQueue, iServerName);
	}

	/**
	 * Get job Id for a PM entry in a PM queue
	 * 
	 * @param iQueue
	 * @param iServerName
	 * @return job Id for a PM entry
	 * @throws Exception
	 */
	public String getQueueEntryJobId(String iQueue, String iServerName)
	throws Exception 
	{
		return (String) iBGMClient.RPC("GetQueueEntryJobId", iQueue, iServerName);
	}

	/**
	 * Hold a PM entry in a PM queue
	 * 
	 * @param iQueue
	 * @param iServerName
	 * @return string message
	 * @throws Exception
	 */
	public String holdQueueEntry(String iQueue, String iServerName)
	throws Exception 
	{
		return (String) iBGMClient.RPC("HoldQueueEntry", iQueue, iServerName);
	}

	/**
	 * Remove a PM entry in a PM queue
	 * 
	 * @param iQueue
	 * @param iServerName
	 * @return string message
	 * @throws Exception
	 */
	public String removeQueueEntry(String iQueue, String iServerName)
	throws Exception 
	{
		return (String) iBGMClient.RPC("RemoveQueueEntry", iQueue, iServerName);
	}

	/**
	 * Abort a PM entry in a PM queue
	 * 
	 * @param iQueue
	 * @param iServerName
	 * @return string message
	 * @throws Exception
	 */
	public String abortQueueEntry(String iQueue, String iServerName)
	throws Exception 
	{
		return (String) iBGMClient.RPC("AbortQueueEntry", iQueue, iServerName);
	}

	/**
	 * Suspend a PM entry in a PM queue
	 * 
	 * @param iQueue
	 * @param iServerName
	 * @return string message
	 * @throws Exception
	 */
	public String suspendQueueEntry(String iQueue, String iServerName)
	throws Exception 
	{
		return (String) iBGMClient.RPC("SuspendQueueEntry", iQueue, iServerName);
	}

	/**
	 * Release a PM entry in a PM queue
	 * 
	 * @param iQueue
	 * @param iServerName
	 * @return string message
	 * @throws Exception
	 */
	public String releaseQueueEntry(String iQueue, String iServerName)
	throws Exception 
	{
		return (String) iBGMClient.RPC("ReleaseQueueEntry", iQueue, iServerName);
	}

	/**
	 * Set the position of a PM entry in a PM queue
	 * 
	 * @param iQueue
	 * @param iServerName
	 * @param iPosition
	 * @return string message
	 * @throws Exception
	 */
	public String setQueueEntryPosition(String iQueue, String iServerName,
			int iPosition) throws Exception 
	{
		return (String) iBGMClient.RPC("SetQueueEntryPosition", iQueue, iServerName, iPosition);
	}

	/**
	 * Set a PM entry priority in a PM queue
	 * 
	 * @param iQueue
	 * @param iServerName
	 * @param iPriority
	 * @return string message
	 * @throws Exception
	 */
	public String setQueueEntryPriority(String iQueue, String iServerName, int iPriority)
	throws Exception 
	{
		return (String) iBGMClient.RPC("SetQueueEntryPriority", iQueue, iServerName, iPriority);
	}

	/**
	 * Hold a PM queue
	 * 
	 * @param iQueue
	 * @return string message
	 * @throws Exception
	 */
	public String holdQueue(String iQueue) throws Exception 
	{
		return (String) iBGMClient.RPC("HoldQueue", iQueue);
	}

	/**
	 * Flush a PM queue
	 * 
	 * @param iQueue
	 * @return string message
	 * @throws Exception
	 */
	public String flushQueue(String iQueue) throws Exception 
	{
		return (String) iBGMClient.RPC("FlushQueue", iQueue);
	}

	/**
	 * Release a PM queue
	 * 
	 * @param iQueue
	 * @return string message
	 * @throws Exception
	 */
	public String releaseQueue(String iQueue) throws Exception 
	{
		return (String) iBGMClient.RPC("ReleaseQueue", iQueue);
	}

	/**
	 * Update PM server
	 * 
	 * @throws Exception
	 */
	public void updatePMServer() throws Exception 
	{
		iBGMClient.RPC("UpdatePMServer");
	}

	/**
	 * Get proof servers
	 * 
	 * @return Vector of proof servers
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Vector<String> getProofServers() throws Exception 
	{
		return (Vector<String>) iBGMClient.RPC("GetProofServers");
	}

	/**
	 * Get proof server share info
	 * 
	 * @param iProofServer
	 * @return hashtable includes proof server share info
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> getProofServerShareInfo(String iProofServer)
	throws Exception 
	{
		return (Hashtable<String, Object>) iBGMClient.RPC("GetProofServerShareInfo", iProofServer);
	}

	/**
	 * Add a proof server
	 * 
	 * @param iProofServer
	 * @return true/false
	 * @throws Exception
	 */
	public boolean addProofServer(String iProofServer) throws Exception 
	{
		// Unboxed into boolean. A null reply throws NullPointerException.
		return (Boolean) iBGMClient.RPC("AddProofServer", iProofServer);
	}

	/**
	 * Remove a proof server
	 * 
	 * @param iProofServer
	 * @throws Exception
	 */
	public void removeProofServer(String iProofServer) throws Exception 
	{
		iBGMClient.RPC("RemoveProofServer", iProofServer);
	}

	/**
	 * Query
	 * 
	 * @param iURL
	 * @param iKeys
	 * @return hashtable includes the query result
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> Query(BG_TURL iURL, String[] iKeys)
	throws Exception 
	{
		// convert string array to vector
		Vector<String> keyList = new Vector<String>(Arrays.asList(iKeys));
		// The keys go out as a Vector copied from iKeys. An empty array sends an empty Vector, and
		// a null array throws NullPointerException before the RPC.
		return (Hashtable<String, Object>) iBGMClient.RPC("Query", iURL, keyList);
	}

	/**
	 * Check if pm server supports a features
	 * 
	 * @param iFeature
	 * @param iOption
	 * @return true/false
	 * @throws Exception
	 */
	public Boolean isSupported(String iFeature, Boolean iOption)
	throws Exception 
	{
		// The result stays boxed, so a null reply is returned as null rather than throwing.
		return (Boolean) iBGMClient.RPC("IsSupported", iFeature, iOption);
	}

	// Attributes ----------------------------------------------------------
	// ---------+---------+---------+---------+---------+---------+---------+-
	// Singleton
	private BGM_TClient iBGMClient;
	/**
	 * One instance is shared by every caller of getPMProxy, so all of them use a single
	 * BGM_TClient and the host chosen on the first call.
	 */
	private static PM_TProxy sInstance;
	// EOC
}
