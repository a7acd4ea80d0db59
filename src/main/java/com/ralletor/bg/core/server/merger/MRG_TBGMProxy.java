/*
 * Wraps a BGM_TClient so that remote methods can be called by name. Each public method clears one
 * shared Hashtable, puts the method name under "M" and its arguments under "P1" to "P3", sends the
 * table with RPC and casts the reply. RegisterMonitor stores the registration number returned by
 * the server. LockPool, UnLockPool and GenerateRipRequest send that number as P1, and
 * UnRegisterMonitor needs it too. Because every call refills the same descriptor table, calls on
 * one instance must not overlap.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

public class MRG_TBGMProxy {

	/**
	 * Client connection to the broker, opened in the constructor; every RPC goes through it.
	 */
	private BGM_TClient iBGMClient = null;
	/**
	 * Request descriptor reused by every call: "M" holds the remote method name and "P1" to "P3"
	 * hold the positional arguments.
	 */
	private Hashtable iRPCDesc = null;
	/**
	 * Server-issued monitor id, held as -1 until RegisterMonitor succeeds.
	 */
	private Integer iRegistrationNumber = null;

	public MRG_TBGMProxy( String aBGMBroker, String aProcessBasename  ) 
						throws Exception   {
		// The remote interface is addressed by the process basename with ".interface" appended,
		// e.g. "merger" becomes "merger.interface".
		iBGMClient = new BGM_TClient (aBGMBroker, aProcessBasename + ".interface");
		iRPCDesc = new Hashtable(5);
		// -1 means "not registered", and UnRegisterMonitor checks for it.
		iRegistrationNumber = new Integer(-1);
	}
	
	public void CancelConnection() {
		iBGMClient.CancelConnection();	
	}
	
	public void RegisterMonitor (int aPollingTime) throws Exception {
		// Clearing first stops arguments left by an earlier call, such as a P3 from
		// GenerateRipRequest, from being sent with this request.
		iRPCDesc.clear();
		iRPCDesc.put ("M", "RegisterMonitor");
		// P1 is the local host's IP address as text, so the server can tell which machine
		// registered.
		iRPCDesc.put ("P1", InetAddress.getLocalHost().getHostAddress() );
		iRPCDesc.put ("P2", new Integer (aPollingTime) );
		// The reply must be an Integer, otherwise the cast throws ClassCastException and the old
		// registration number is kept.
		iRegistrationNumber = ((Integer)iBGMClient.RPC(iRPCDesc));
	}

	public void UnRegisterMonitor() throws Exception {
		// Without a prior registration no request is sent. The stored number is not set back to -1
		// afterwards.
		if (iRegistrationNumber.intValue() == -1) {
			return;
		}

		iRPCDesc.clear();
		iRPCDesc.put ("M", "UnRegisterMonitor");
		iRPCDesc.put ("P1", iRegistrationNumber);
		iBGMClient.RPC(iRPCDesc);
	}

	public void LockPool ( 	String aPoolId )
					throws Exception {
		iRPCDesc.clear();
		iRPCDesc.put ("M", "LockPool");
		// Sends -1 if RegisterMonitor has not been called.
		iRPCDesc.put ("P1", iRegistrationNumber);
		iRPCDesc.put ("P2", aPoolId);
		iBGMClient.RPC(iRPCDesc);
	}

	public void UnLockPool ( 	String aPoolId )
					throws Exception {
		iRPCDesc.clear();
		iRPCDesc.put ("M", "UnLockPool");
		iRPCDesc.put ("P1", iRegistrationNumber);
		iRPCDesc.put ("P2", aPoolId);
		iBGMClient.RPC(iRPCDesc);
	}

	public void GenerateRipRequest(String aPoolId, 
							  MRG_TMergerResult[] aResults) 
				  throws Exception {	
		// A null or empty result array sends nothing to the server.
		if ( (aResults == null) || 
			 (aResults.length <= 0) )	{
		 	return;
		}
		// The results are sent as a Vector in the same order as the array.
		Vector aVector = new Vector(aResults.length);
		for (int i = 0; i < aResults.length; i++) {
			aVector.addElement (aResults[i]);		
		}

		iRPCDesc.clear();
		iRPCDesc.put ("M", "GenRipTickets");
		iRPCDesc.put ("P1", iRegistrationNumber);
		iRPCDesc.put ("P2", aPoolId);
		iRPCDesc.put ("P3", aVector);
		
		iBGMClient.RPC(iRPCDesc);
	}

	public void ForceOutEntries (Vector aEntryIds)
			 				throws Exception {
		iRPCDesc.clear();
		iRPCDesc.put ("M", "ForceOutEntries");
		// Hashtable rejects null values, so a null aEntryIds throws NullPointerException before
		// any RPC is made.
		iRPCDesc.put ("P1", aEntryIds);
		iBGMClient.RPC(iRPCDesc);
	}

	public void HoldEntries (Vector aEntryIds)
			 				throws Exception {
		iRPCDesc.clear();
		iRPCDesc.put ("M", "HoldEntries");
		iRPCDesc.put ("P1", aEntryIds);
		iBGMClient.RPC(iRPCDesc);
	}

	public void ReleaseEntries (Vector aEntryIds)
			 				throws Exception {
		iRPCDesc.clear();
		iRPCDesc.put ("M", "ReleaseEntries");
		iRPCDesc.put ("P1", aEntryIds);
		iBGMClient.RPC(iRPCDesc);
	}

	public Hashtable GetDevices (Vector aDeviceIds)
							throws Exception {
		Hashtable aResultTable = null;
		iRPCDesc.clear();
		iRPCDesc.put ("M", "GetDevices");
		// A null id list is replaced by the BG_TAnyNull marker, because Hashtable cannot hold
		// null. GetPools and GetEntries have no such substitution.
		iRPCDesc.put ("P1", (aDeviceIds!=null? aDeviceIds:BG_TAnyNull.sInstance));

		Object aResult = iBGMClient.RPC(iRPCDesc);
		// Any reply that is not a Hashtable, including null, makes this method return null rather
		// than throw.
		if ( (aResult != null) &&
			 (aResult instanceof Hashtable) ) {
			aResultTable = (Hashtable)aResult;
		}
		return aResultTable;
	}

	public Hashtable GetPools (Vector aPoolIds)
							throws Exception {
		iRPCDesc.clear();
		iRPCDesc.put ("M", "GetPools");
		iRPCDesc.put ("P1", aPoolIds);
		// A reply of another type throws ClassCastException here.
		return ((Hashtable)iBGMClient.RPC(iRPCDesc));
	}

	public Hashtable GetEntries(Vector aEntryIds)
							throws Exception {
		iRPCDesc.clear();
		iRPCDesc.put ("M", "GetEntries");
		iRPCDesc.put ("P1", aEntryIds);
		return ((Hashtable)iBGMClient.RPC(iRPCDesc));
	}	 	

	public Hashtable GetTimeLimits()
							throws Exception {
		iRPCDesc.clear();
		iRPCDesc.put ("M", "GetTimeLimits");
		return (Hashtable)iBGMClient.RPC(iRPCDesc);
	}

	public BG_TURL GetLogFileURL() 
							throws Exception {
		iRPCDesc.clear();
		iRPCDesc.put ("M", "GetLogFileURL");
		return (BG_TURL)iBGMClient.RPC(iRPCDesc);
	}

	public Integer LogSize()
							throws Exception {
		iRPCDesc.clear();
		iRPCDesc.put ("M", "LogSize");
		return (Integer)iBGMClient.RPC(iRPCDesc);
	}

	public String[] ListMergeTemplates() 
							throws Exception {
		iRPCDesc.clear();
		iRPCDesc.put ("M", "ListMT");
		// The reply must be a Vector of Strings: copyInto throws ArrayStoreException for other
		// elements, and a null reply throws NullPointerException.
		Vector aMTs = (Vector)iBGMClient.RPC(iRPCDesc);
		String[] aResult = new String[aMTs.size()];
		aMTs.copyInto(aResult);
		return aResult;
	}

	public BG_TDataBlock LogBlock(	Integer aPosition, 
									Integer aSize)
							throws Exception {
		iRPCDesc.clear();
		iRPCDesc.put ("M", "LogBlock");
		iRPCDesc.put ("P1", aPosition);
		iRPCDesc.put ("P2", aSize);
		return (BG_TDataBlock)iBGMClient.RPC(iRPCDesc);
	}


	public Object Debug(Object aParam)
							throws Exception {
		iRPCDesc.clear();
		iRPCDesc.put ("M", "Debug");
		iRPCDesc.put ("P1", aParam);
		// The reply is returned uncast, whatever the server sends.
		return iBGMClient.RPC(iRPCDesc);
	}
}
