/*
 * Client-side proxy that forwards device, queue, proof-server and configuration operations to the
 * remote server named "PixelMachineServer" through one BGM_TClient. Most methods pack their
 * arguments into an Object array and send it under a fixed operation name. They cast the returned
 * Object to the expected type, so a reply of the wrong type surfaces as ClassCastException.
 * getConfiguration and getQueueEntries return null instead. One shared instance is created lazily
 * by getPMProxy. The static block registers PM_TConfiguration with BG_TBGTypes under this package
 * when the class loads, before any proxy can exist.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TBGTypes;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class PM_TProxy implements PM_IServer {
	/**
	 * Carries every remote call of this proxy; set once in the constructor and never replaced.
	 */
	private BGM_TClient iBGMClient;
	static {
		try {
			// A registration failure is only printed, so the class still loads and proxies can
			// still be made.
			BG_TBGTypes.RegisterBGType("PM_TConfiguration", "com.ralletor.bg.core.lotus.Workflow.Imaging.task.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stays null until the first successful getPMProxy call, and is shared by all callers after
	 * that.
	 */
	private static PM_TProxy sInstance = null;

	/**
	 * aHost only counts on the first successful call: getPMProxy("a") followed by getPMProxy("b")
	 * returns the proxy bound to "a" both times. If construction throws, sInstance stays null and
	 * the next call tries again.
	 */
	public static PM_TProxy getPMProxy(String aHost) throws Exception {
		if(sInstance == null){
			String host = aHost;

			// A null host falls back to this machine's own host name.
			if (host == null)
				host = InetAddress.getLocalHost().getHostName();

			sInstance = new PM_TProxy(host);
		}
		return sInstance;
	}


	/**
	 * Private, so instances exist only through getPMProxy; the bind target is printed to standard
	 * output.
	 */
	private PM_TProxy(String aHost) throws Exception {
		System.out.println("Binding to PixelMachineServer on " + aHost);
				
		iBGMClient = new BGM_TClient(aHost, "PixelMachineServer");
	}

	public String getStatus(String aDev, Integer aID) throws Exception {
		return (String) iBGMClient.RPC("GetStatus", new Object[] { aDev, aID });
	}

	public boolean isCompatibleVersion(String aManufacturer, int aAPIVersion)
			throws Exception {
		// The int is boxed before sending; the reply is unboxed, so a null reply throws
		// NullPointerException.
		return ((Boolean) iBGMClient.RPC("IsCompatibleVersion",
				new Object[] { aManufacturer, Integer.valueOf(aAPIVersion) })
				.booleanValue());
	}

	public PM_TConfiguration getConfiguration(String aDev, Integer aID)
			throws Exception {
		Object result;
		result = iBGMClient.RPC("GetConfiguration", new Object[] { aDev, aID });
		// Any other reply, including null, yields null rather than a ClassCastException, so
		// callers must check for null.
		if (result instanceof PM_TConfiguration)
			return (PM_TConfiguration) result;
		return null;
	}

	public void addDevice(String aDevice, String aHost, String aQ) throws Exception {
		iBGMClient.RPC("AddDev", new Object[] { aDevice, aHost, aQ });
	}

	public void removeDevice(String aDev) throws Exception {
		iBGMClient.RPC("DelDev", new Object[] { aDev });
	}

	public void renameDevice(String aOld, String aNew, String aQueue)
			throws Exception {
		iBGMClient.RPC("RenDev", new Object[] { aOld, aNew, aQueue });
	}

	@SuppressWarnings("unchecked")
	public Vector<String> getDevices() throws Exception {
		// Unchecked cast: element types are not verified, and a non-String element fails only when
		// it is read as a String.
		return (Vector<String>) iBGMClient.RPC("GetDev");
	}

	public String getQueueName(String aDev) throws Exception {
		return (String) iBGMClient.RPC("GetQueueName", new Object[] { aDev });
	}

	public void setPixelMachine(String device, String pixelMachine,
			Integer aRamImage, Boolean aMixedPages) throws Exception {
		iBGMClient.RPC("SetPm", new Object[] { device, pixelMachine, aRamImage,
				aMixedPages });
	}

	public Integer getPixelMachine(String device, String pixelMachine)
			throws Exception {
		Object res = iBGMClient.RPC("GetPm", new Object[] { device, pixelMachine });

		return (Integer) res;
	}

	public Integer getAvailability(String aDev) throws Exception {
		Object res = iBGMClient.RPC("GetAvail", new Object[] { aDev });

		return (Integer) res;
	}

	public String getHost(String aDev) throws Exception {
		return (String) iBGMClient.RPC("GetHost", new Object[] { aDev });
	}

	public Integer getPort(String aDev) throws Exception {
		return (Integer) iBGMClient.RPC("GetPort", new Object[] { aDev });
	}

	public void Configure(String device, Integer dev_type, BigInteger units, Integer standard) throws Exception {
		// Uses the RPC overload with a leading 0, unlike the other methods. units is sent as its
		// decimal string, so a null units throws NullPointerException before anything is sent.
		iBGMClient.RPC(0, "Configure", new Object[] { device, dev_type,units.toString(),standard });
	}

	public void SetMaxActiveWorkers(String aDeviceId, Integer aMaxJobs) throws Exception {
		iBGMClient.RPC("SetMaxActiveWorkers", new Object[] {aDeviceId,aMaxJobs});
	}

	public int GetMemory(String iDevice) throws Exception {
		Object result = iBGMClient.RPC("GetMemory", new Object[] { iDevice });

		// Unboxing to int throws NullPointerException if the server replies null.
		return (Integer) result;
	}

	public void SetMemory(String iDevice, Integer memory) throws Exception {
		iBGMClient.RPC("SetMemory", new Object[] { iDevice, memory });
	}

	public boolean UseDotCenteredRosette(String aDeviceIndicator) throws Exception {
		// The remote operation is named GetRosette; the Boolean reply is unboxed, so null fails
		// with NullPointerException.
		Object result = iBGMClient.RPC("GetRosette", new Object[] { aDeviceIndicator });

		return (Boolean) result;
	}

	public void SetRosette(String iDevice, Boolean aUseDotCenteredRosette) throws Exception {
		iBGMClient.RPC("SetRosette", new Object[] { iDevice, aUseDotCenteredRosette });
	}

	@SuppressWarnings("unchecked")
	public Hashtable<String,Object> getRulingMismatchBehavior(String aDeviceIndicator) throws Exception {
			// Unchecked cast; keys and values are not verified against the declared types.
			return (Hashtable<String, Object>) iBGMClient.RPC("GetRulingMismatchBehavior", new Object[] { aDeviceIndicator });
	}

	public void setRulingMismatchBehavior(String aDeviceIndicator, Hashtable<String, Object> aHashTable) throws Exception {
			iBGMClient.RPC("SetRulingMismatchBehavior", new Object[] { aDeviceIndicator, aHashTable });
	}
	
	public void start(String aDeviceId) throws Exception {
		iBGMClient.RPC("Start", new Object[] { aDeviceId });
	}

	public void stop(String aDeviceId) throws Exception {
		iBGMClient.RPC("Stop", new Object[] { aDeviceId });
	}

	public String submit(String device, String file,
			String aID) throws Exception {
		Object res = iBGMClient.RPC("Submit", new Object[] { device, file, aID });
		return (String) res;
	}

	@SuppressWarnings("unchecked")
	public Vector<String> getQueueEntries(String aDev)
			throws Exception {
		Object res = iBGMClient.RPC("GetQueueEntries", new Object[] { aDev });

		// A non-Vector reply, including null, gives null, which callers must tell apart from an
		// empty Vector.
		if (res instanceof Vector)
			return ((Vector<String>) res);

		return null;
	}

	public String getQueueEntryStatus(String aDev, String aID)
			throws Exception {
		Object res = iBGMClient.RPC("GetQueueEntryStatus", new Object[] { aDev,
				aID });

		return (String) res;
	}


	public int getQueueEntryPriority(String aDev, String aID)
			throws Exception {
		Object res = iBGMClient.RPC("GetQueueEntryPriority", new Object[] { aDev,
				aID });

		// The reply is unboxed to int, so a null reply throws NullPointerException.
		return (Integer) res;
	}

	public String getQueueEntrySubmitTime(String aDev, String aID)
			throws Exception {
		Object res = iBGMClient.RPC("GetQueueEntrySubmitTime", new Object[] {
				aDev, aID });

		return (String) res;
	}

	public String getQueueEntryJobId(String aDev, String aID)
			throws Exception {
		Object res = iBGMClient.RPC("GetQueueEntryJobId", new Object[] { aDev,
				aID });

		return (String) res;
	}

	public String holdQueueEntry(String aDev, String aID)
			throws Exception {
		Object res = iBGMClient.RPC("HoldQueueEntry", new Object[] { aDev, aID });

		return (String) res;
	}

	public String removeQueueEntry(String aDev, String aID)
			throws Exception {
		Object res = iBGMClient.RPC("RemoveQueueEntry", new Object[] { aDev,
				aID });

		return (String) res;
	}

	public String abortQueueEntry(String aDev, String aID)
			throws Exception {
		Object res = iBGMClient.RPC("AbortQueueEntry", new Object[] { aDev,
				aID });

		return (String) res;
	}

	public String suspendQueueEntry(String aDev, String aID)
			throws Exception {
		Object res = iBGMClient.RPC("SuspendQueueEntry", new Object[] { aDev,
				aID });

		return (String) res;
	}

	public String releaseQueueEntry(String aDev, String aID)
			throws Exception {
		Object res = iBGMClient.RPC("ReleaseQueueEntry", new Object[] { aDev,
				aID });

		return (String) res;
	}

	public String setQueueEntryPosition(String aDev, String aID,int position) throws Exception {
		// position is autoboxed to Integer inside the argument array.
		Object res = iBGMClient.RPC("SetQueueEntryPosition", new Object[] { aDev, aID, position });

		return (String) res;
	}

	public String setQueueEntryPriority(String aDev,String aID,int priority) throws Exception {
		Object res = iBGMClient.RPC("SetQueueEntryPriority", new Object[] { aDev, aID, priority });

		return (String) res;
	}

	public String holdQueue(String aDev) throws Exception {
		Object res = iBGMClient.RPC("HoldQueue", new Object[] { aDev });

		return (String) res;
	}

	public String flushQueue(String aDev) throws Exception {
		Object res = iBGMClient.RPC("FlushQueue", new Object[] { aDev });

		return (String) res;
	}

	public String releaseQueue(String aDev) throws Exception {
		Object res = iBGMClient.RPC("ReleaseQueue", new Object[] { aDev });

		return (String) res;
	}

	public void updatePMServer() throws Exception {
		iBGMClient.RPC("UpdatePMServer");
	}

	@SuppressWarnings("unchecked")
	public Vector<String> getProofServers() throws Exception {
		return (Vector<String>) iBGMClient.RPC("GetProofServers");
	}

	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> getProofServerShareInfo(String aProofServer)
			throws Exception {
		return (Hashtable<String, Object>) iBGMClient.RPC("GetProofServerShareInfo",
				new Object[] { aProofServer });
	}

	public boolean addProofServer(String aProofServer) throws Exception {
		return (Boolean) iBGMClient.RPC("AddProofServer", new Object[]{aProofServer});
	}

	public void removeProofServer(String aProofServer) throws Exception {
		iBGMClient.RPC("RemoveProofServer", new Object[]{aProofServer});
	}

	@SuppressWarnings("unchecked")
	public Hashtable<String,Object> Query(BG_TURL aURL, String[] aQuery) throws Exception {
		// Copies the query strings into a Vector; a null aQuery throws NullPointerException from
		// Arrays.asList.
		Vector<String> query = new Vector<String>(Arrays.asList(aQuery));

		// Sends the URL and Vector as separate RPC arguments instead of wrapping them in an Object
		// array.
		return (Hashtable<String, Object>) iBGMClient.RPC("Query", aURL, query);
	}
}
