/*
 * Keeps two caches of proof-server handles, one per connect proxy variant, keyed by the server
 * names that the PM proxy reports for one shared host. It answers workflow, media, strip,
 * measuring-device and reference queries by searching or merging across those caches. The
 * constructor decides from licence flags whether the 32-bit variant may be used, resets the shared
 * caches when the host changes, connects the proxies and fills the caches through
 * checkAndUpdateServerList. Single lookups try the cached servers first and refresh the list only
 * on a miss. Aggregate queries refresh first, drop servers the PM proxy no longer lists, and merge
 * results with 32-bit servers ahead of 64-bit ones. Host, proxies and both caches are static, so
 * every instance sees and changes the same state.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow;

import com.ralletor.bg.core.frip.utils.flexproofer.EFIConnect.javaproxy.EFIConnect_TProxy;
import com.ralletor.bg.core.lotus.EFIConnect.javaproxy32.EFIConnect32_TProxy;
import com.ralletor.bg.core.lotus.EFIConnect.javaproxy64.EFIConnect64_TProxy;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Besides the static state, each instance holds its own 32-bit licence flag and its own lazily
 * built table of older ProofServer handles, so two instances can differ in whether they consult
 * the 32-bit cache.
 */
public class ProofWorkflowManager{
	/**
	 * Host that all proxies and caches refer to; it starts empty, so the first constructor call
	 * with a real host always clears the caches and connects.
	 */
	private static String iAEServerHost = "";
	
	//EFI proof server 64 bits
	private static EFIConnect64_TProxy iEFIConnectServer64 = null;
	/**
	 * Keyed by the proof server name from the PM proxy list; a name lands here or in the 32-bit
	 * table when that constructor succeeds, and it may land in both.
	 */
	private static Hashtable<String, ProofServer64> iProofServers64 = new Hashtable<String, ProofServer64>();
	
	//EFI proof server 32 bits
	private static EFIConnect32_TProxy iEFIConnectServer32 = null;
	private static Hashtable<String, ProofServer32> iProofServers32 = new Hashtable<String, ProofServer32>();
	
	//Strips
	public static String sMeasuringDevices = "MeasuringDevices";
	public static String sLocalizedMeasuringDevices = "LocalizedMeasuringDevices";
	/**
	 * These key names are used both for the tables this class returns and for reading the table
	 * that each server's own getAllStrips returns.
	 */
	public static String sStripTypes = "StripTypes";
	public static String sLocalizedStripTypes = "LocalizedStripTypes";
	
	/**
	 * The version strings are passed unchanged to the server constructors.
	 */
	private static String sExpectedProofServerVersion32 = "18.0.0";
	private static String sExpectedProofServerVersion64 = "20.0.0";
	private static String sLaterProofServerVersion64 = "23.0.0";
	private static String sLatestProofServerVersion64 = "24.0.0";
	private static String sVeryLatestProofServerVersion64 = "25.0.0";
	
	/**
	 * Per instance, unlike the caches; it stays false when the licence check throws or when no
	 * logon server is available.
	 */
	private boolean iProofServer32supported = false;
	
	/**
	 * The host argument is compared case-insensitively with the shared host, so "HostA" followed
	 * by "hosta" reuses the existing proxies and caches.
	 */
	public ProofWorkflowManager(String aServerHostName, boolean isLocalFlex) throws Exception{
		try{
			//check global licences availability
			if (isLocalFlex) {
				// The 32-bit server is allowed only when neither "aesaas" nor "aeps2" is reported
				// and "flriphandler_EOL" is; a local check queries BG_TUtils directly, while a
				// remote one goes through the logon proxy handed to BG_TPerm.
				iProofServer32supported = !BG_TUtils.FlexInfo("aesaas")
						&& !BG_TUtils.FlexInfo("aeps2")
						&& BG_TUtils.FlexInfo("flriphandler_EOL");
			} else {
				Logon_TProxy aLogonServer = UserInfo.GetLogonServer();
				if(aLogonServer!=null){
					BG_TPerm.setLogonProxy(aLogonServer);
					iProofServer32supported = !BG_TPerm.FlexInfo("aesaas")
							&& !BG_TPerm.FlexInfo("aeps2")
							&& BG_TPerm.FlexInfo("flriphandler_EOL");
				}
			}
		}catch(Exception e){
			//if we have no information here we consider that the proof server 32 bits is not available
			e.printStackTrace();
			
			iProofServer32supported = false;
		}
		
		//check that everything is fine
		try{
			// Switching host empties both caches before reconnecting, so handles for the previous
			// host are never checked against the new PM list; because the tables are static, this
			// also affects every other instance.
			if(!iAEServerHost.equalsIgnoreCase(aServerHostName)){
				iProofServers32.clear();
				iProofServers64.clear();
				
				iAEServerHost = aServerHostName;
				
				//force new server
				try{
					iEFIConnectServer64 = EFIConnect64_TProxy.getEFIConnectProxy(iAEServerHost);
				}catch(Exception e){
					e.printStackTrace();
					iEFIConnectServer64 = null;
				}
				
				// When this instance has no 32-bit licence, the static proxy is set to null here,
				// but only on a host change; with the same host, a proxy left by an earlier
				// instance remains.
				if(iProofServer32supported){	//connect to proofing server 32 bits only if supported
					try{
						iEFIConnectServer32 = EFIConnect32_TProxy.getEFIConnectProxy(iAEServerHost);
					}catch(Exception e){
						e.printStackTrace();
						iEFIConnectServer32 = null;
					}
				}else{
					iEFIConnectServer32 = null;
				}
			}
			
			//check proof servers connection
			if(iEFIConnectServer64 == null){
				// Retries a proxy that is still null, whether from a failure just above or from an
				// earlier construction; a second failure leaves it null without failing the
				// constructor.
				try{
					iEFIConnectServer64 = EFIConnect64_TProxy.getEFIConnectProxy(iAEServerHost);
				}catch(Exception e){
					e.printStackTrace();
					iEFIConnectServer64 = null;
				}
			}
			
			// After this licence-gated retry, checkAndUpdateServerList is told whether each proxy
			// is non-null, so a variant whose proxy could not be reached gets no new cache
			// entries.
			if (iProofServer32supported && iEFIConnectServer32 == null) {

				try{
					iEFIConnectServer32 = EFIConnect32_TProxy.getEFIConnectProxy(iAEServerHost);
				}catch(Exception e){
					e.printStackTrace();
					iEFIConnectServer32 = null;
				}
			}
			
			//check proof servers
			checkAndUpdateServerList(iEFIConnectServer32 != null, iEFIConnectServer64 != null);
		}catch(Exception e){
			e.printStackTrace();
			
			// Any failure reaching here, including the PM proxy call inside
			// checkAndUpdateServerList, is reported as one generic exception; proxy connect
			// failures alone never get here because they are caught above.
			throw new Exception("Cannot contact EFI server");
		}
	}
	
	/**
	 * Returns true when at least one handle was added. The scan runs only when the PM list length
	 * differs from the two table sizes added together: with 3 listed names and tables of 2 and 1,
	 * nothing is scanned even if the names themselves changed. A name already in either table is
	 * skipped, so it is never added to the other table later. A name whose constructors throw
	 * stays absent and is tried again on a later mismatching call.
	 */
	private boolean checkAndUpdateServerList(boolean createProofServer32, boolean createProofServer64) throws Exception{
		boolean lIsNew = false;
		Vector aProofServerNames = PM_TProxy.getPMProxy(iAEServerHost).getProofServers();
		
		// A name held in both tables counts twice: with 2 listed names built in both variants, the
		// comparison is 2 against 4, so every call walks the list and skips the known names.
		if(aProofServerNames.size() != (iProofServers32.size() + iProofServers64.size())){
			for(String aServerName : (Vector<String>) aProofServerNames){
				//check server version
				if((!iProofServers32.containsKey(aServerName) && !iProofServers64.containsKey(aServerName))){
					if(createProofServer32){
						try{
							ProofServer32 aProofServer = new ProofServer32(aServerName, iAEServerHost, sExpectedProofServerVersion32);
							iProofServers32.put(aServerName, aProofServer);
							lIsNew = true;
						}catch(Exception e){
						}
					}
					
					// Both variants are tried for the same new name; construction failures are
					// swallowed, so the caller only sees fewer entries.
					if(createProofServer64){
						try{
							ProofServer64 aProofServer = new ProofServer64(aServerName, iAEServerHost, sExpectedProofServerVersion64, sLaterProofServerVersion64, sLatestProofServerVersion64, sVeryLatestProofServerVersion64);
							iProofServers64.put(aServerName, aProofServer);
							lIsNew = true;
						}catch(Exception e){
						}
					}
				}
			}
		}
		
		return lIsNew;
	}
	
	/**
	 * Fetches the whole server list from the PM proxy on each call, so the loops that call it per
	 * key make one remote call per cached server.
	 */
	private boolean isProofServerValid(String aProofServerName) throws Exception{
		return PM_TProxy.getPMProxy(iAEServerHost).getProofServers().contains(aProofServerName);
	}

	/**
	 * Returns null at once when this instance has no 32-bit licence, without touching the cache.
	 * Otherwise a cache-only search runs first, and the server list is refreshed for 32-bit
	 * servers only when that search finds nothing, so a hit costs no refresh.
	 */
	public ProofServer32 getProofServer32(String aWorkflowName){
		if(!iProofServer32supported){
			return null;
		}
		
		ProofServer32 aProofServer = getProofServer32_internal(aWorkflowName, false);
		
		if(aProofServer == null){
			aProofServer = getProofServer32_internal(aWorkflowName, true);
		}
		return aProofServer;
	}
	
	/**
	 * Returns the first cached server whose workflow names contain the given name exactly.
	 * Hashtable order is unspecified, so when two servers offer the same workflow either may be
	 * returned. A failed refresh is ignored and the search runs on the current cache.
	 */
	private ProofServer32 getProofServer32_internal(String aWorkflowName, boolean aCheckAndUpdateServerList){
		ProofServer32 aProofServer = null;
		
		if(aCheckAndUpdateServerList){
			try{
				checkAndUpdateServerList(true, false);
			}catch(Exception e){
			}
		}
		
		for(Iterator i = iProofServers32.keySet().iterator(); i.hasNext() && aProofServer == null;){
			try{
				String aHostName = (String) i.next();
				
				//check that this proof server is always valid, i.e. not removed
				if(!isProofServerValid(aHostName)){
					// Removing through the iterator keeps the iteration valid while pruning names
					// the PM proxy no longer lists; an exception for one key is logged and the
					// loop moves on to the next key.
					i.remove();
					continue;	//the selected proof server is no longer valid
				}
				
				ProofServer32 aTestProofServer = iProofServers32.get(aHostName);
				Vector aWorkflowNames = aTestProofServer.getWorkflowNames();
					
				if(aWorkflowNames.contains(aWorkflowName)){
					aProofServer = aTestProofServer;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return aProofServer;
	}
	
	/**
	 * Same two-pass search as the 32-bit version, but with no licence gate and with a refresh that
	 * builds only 64-bit handles.
	 */
	public ProofServer64 getProofServer64(String aWorkflowName){
		ProofServer64 aProofServer = getProofServer64_internal(aWorkflowName, false);
		if(aProofServer == null){
			aProofServer = getProofServer64_internal(aWorkflowName, true);
		}
		return aProofServer;
	}
	
	private ProofServer64 getProofServer64_internal(String aWorkflowName, boolean aCheckAndUpdateServerList){
		ProofServer64 aProofServer = null;
		
		if(aCheckAndUpdateServerList){
			try{
				checkAndUpdateServerList(false, true);
			}catch(Exception e){
			}
		}
		
		// Mirrors the 32-bit loop: the loop condition stops at the first match, and stale names
		// are pruned as they are met.
		for(Iterator i = iProofServers64.keySet().iterator(); i.hasNext() && aProofServer == null;){
			try{
				String aHostName = (String) i.next();
				
				//check that this proof server is always valid, i.e. not removed
				if(!isProofServerValid(aHostName)){
					i.remove();
					continue;	//the selected proof server is no longer valid
				}
				
				ProofServer64 aTestProofServer = iProofServers64.get(aHostName);
				Vector aWorkflowNames = aTestProofServer.getWorkflowNames();
					
				if(aWorkflowNames.contains(aWorkflowName)){
					aProofServer = aTestProofServer;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return aProofServer;
	}
	
	/**
	 * The older Esko proof servers (the verification strips and the proof-to-device tasks use
	 * them), built on first use from the PM proxy's server list; a server whose construction
	 * throws is left out.
	 */
	private Hashtable<String, ProofServer> iProofServers = null;
	/**
	 * Passed to each ProofServer constructor along with the older connect proxy.
	 */
	private static String sExpectedProofServerVersion = "16.0.2";

	/**
	 * returns the ProofServer item that has the given workflow as output
	 * @param aOutputWorkflow - the given workflow
	 * @return - the ProofServer item, null when none has it
	 */
	public ProofServer getProofServer(String aOutputWorkflow){
		// The table is built only once per instance. If the proxy or server-list call throws, it
		// stays empty but non-null and later calls do not rebuild it. It uses whatever shared host
		// is set at the time of this first call.
		if(iProofServers == null){
			iProofServers = new Hashtable<String, ProofServer>();
			try{
				EFIConnect_TProxy aEFIConnectServer = EFIConnect_TProxy.getEFIConnectProxy(iAEServerHost);
				Vector<String> aProofServerNames = PM_TProxy.getPMProxy(iAEServerHost).getProofServers();
				for(String aProofServerName : aProofServerNames){
					try{
						iProofServers.put(aProofServerName, new ProofServer(aProofServerName, aEFIConnectServer, sExpectedProofServerVersion));
					}catch(Exception e){
						//if an exception occurs we just ignore the server
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		ProofServer aReturn = null;
		for(Iterator<String> i = iProofServers.keySet().iterator(); i.hasNext() && aReturn == null;){
			try{
				ProofServer aProofServer = iProofServers.get(i.next());
				for(ProofWorkflow aProofWorkflow : aProofServer.getProofWorkflows()){
					// Workflow names are compared case-sensitively here, unlike
					// getUniqueProofWorkflowsNames; the break leaves the inner loop, and the outer
					// loop condition ends the search.
					if(aProofWorkflow.getWorkflowName().equals(aOutputWorkflow)){
						aReturn = aProofServer;
						break;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return aReturn;
	}
	
	/**
	 * Removes case-insensitive duplicates from getProofWorkflowsNames, keeping the first spelling
	 * and the original order: ["Proof", "proof", "Other"] gives ["Proof", "Other"]. The cost grows
	 * with the square of the name count.
	 */
	public Vector<String> getUniqueProofWorkflowsNames(){
		Vector aUniqueWorkflowsNames = new Vector();
		Vector aTempWorkflowsNames = getProofWorkflowsNames();
		Vector aUniqueWorkflowsNamesTmp = new Vector();
		
		for(String aWorkflowName : (Vector<String>) aTempWorkflowsNames){
			boolean lFind = false;
			for(String aUniqueWorkflowName : (Vector<String>)aUniqueWorkflowsNames){
				if(StringUtils.equalsIgnoreCase(aUniqueWorkflowName, aWorkflowName)){
					aUniqueWorkflowsNamesTmp.add(aUniqueWorkflowName);
					lFind = true;
				}
			}
			
			if(!lFind){
				aUniqueWorkflowsNames.add(aWorkflowName);
			}
		}
		
		return aUniqueWorkflowsNames;
	}
	
	/**
	 * Query methods of this shape ask the 64-bit server first and the 32-bit one only when no
	 * 64-bit server offers the workflow; each lookup may refresh the server list on a miss.
	 * Returns null when neither variant has the workflow or when an exception is logged.
	 */
	public Vector<String> getProofWorkflowBookNames(String aWorkflowName){
		Vector aProofWorkflowBookNames = null;
		try{
			ProofServer64 aProofServer = getProofServer64(aWorkflowName);
			if(aProofServer != null){
				return aProofServer.getProofWorkflowBookNames(aWorkflowName);
			}
			
			ProofServer32 aProofServer32 = getProofServer32(aWorkflowName);
			if(aProofServer32 != null){
				return aProofServer32.getProofWorkflowBookNames(aWorkflowName);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return aProofWorkflowBookNames;
	}
	
	/**
	 * Defaults to false when no server offers the workflow or a call fails.
	 */
	public boolean getWorkflowWhiteInkSupportAvailable(String aWorkflowName){
		boolean lSupported = false;
		try{
			ProofServer64 aProofServer = getProofServer64(aWorkflowName);
			if(aProofServer != null){
				return  aProofServer.getWorkflowWhiteInkSupportAvailable(aWorkflowName);
			}
			
			ProofServer32 aProofServer32 = getProofServer32(aWorkflowName);
			if(aProofServer32 != null){
				return  aProofServer32.getWorkflowWhiteInkSupportAvailable(aWorkflowName);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return lSupported;
	}
	
	/**
	 * True only when a licensed 32-bit server offers the workflow; a workflow offered by both
	 * variants also gives true, and without the 32-bit licence this is always false.
	 */
	public boolean belongToProofServer32(String aWorkflowName){
		try{
			if(getProofServer32(aWorkflowName) == null){
				return false;
			}else{
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return false;
	}
	
	public ProofWorkflow.WorkflowType getWorkflowType(String aWorkflowName){
		// NoOutputDevice is the answer both when no server offers the workflow and when a call
		// throws.
		ProofWorkflow.WorkflowType aWorkflowType = ProofWorkflow.WorkflowType.NoOutputDevice;
		try{
			ProofServer64 aProofServer = getProofServer64(aWorkflowName);
			if(aProofServer != null){
				return aProofServer.getWorkflowType(aWorkflowName);
			}
			
			ProofServer32 aProofServer32 = getProofServer32(aWorkflowName);
			if(aProofServer32 != null){
				return aProofServer32.getWorkflowType(aWorkflowName);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return aWorkflowType;
	}
	
	/**
	 * Refreshes both caches from the PM list, then prunes names that are no longer listed; pruning
	 * runs even when the refresh fails.
	 */
	public void updateProofServers(){
		try{
			checkAndUpdateServerList(true, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//remove proof servers that are no longer valid
		//------ Proof server 32 bits --------
		for(Iterator i = iProofServers32.keySet().iterator(); i.hasNext();){
			try{
				String aHostName = (String) i.next();
				
				//check that this proof server is always valid, i.e. not removed
				if(!isProofServerValid(aHostName)){
					i.remove();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		//------ Proof server 64 bits --------
		for(Iterator i = iProofServers64.keySet().iterator(); i.hasNext();){
			try{
				String aHostName = (String) i.next();
				
				//check that this proof server is always valid, i.e. not removed
				if(!isProofServerValid(aHostName)){
					i.remove();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	//iterate over all workflows in all proof servers
	public Vector<String> getProofWorkflowsNames(){
		// Concatenates names from the 32-bit cache, then the 64-bit one, keeping duplicates,
		// without refreshing or pruning; a server returning null is skipped.
		Vector aWorkflowNames = new Vector();
		
		//------ Proof server 32 bits --------
		for(Iterator i = iProofServers32.keySet().iterator(); i.hasNext();){
			try{
				String aHostName = (String) i.next();
				ProofServer32 aProofServer = iProofServers32.get(aHostName);
				
				//build workflow names
				Vector aProofServerWorkflowNames = aProofServer.getWorkflowNames();
				
				if(aProofServerWorkflowNames != null){
					aWorkflowNames.addAll(aProofServerWorkflowNames);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		//------ Proof server 64 bits --------
		for(Iterator i = iProofServers64.keySet().iterator(); i.hasNext();){
			try{
				String aHostName = (String) i.next();
				ProofServer64 aProofServer = iProofServers64.get(aHostName);
				
				//build workflow names
				Vector aProofServerWorkflowNames = aProofServer.getWorkflowNames();
				
				if(aProofServerWorkflowNames != null){
					aWorkflowNames.addAll(aProofServerWorkflowNames);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return aWorkflowNames;
	}
	
	/**
	 * Falls back to the 32-bit server also when a 64-bit server is found but returns no workflow
	 * for this name and flag, so the result is null only after both variants fail.
	 */
	public ProofWorkflow getProofWorkflow(String aWorkflowName, boolean aRestrictWorkflows){
		ProofWorkflow aWorkflow = null;
		
		//Check if available on 64 bits proof server
		ProofServer64 aProofServer = null;
		try{
			aProofServer = getProofServer64(aWorkflowName);
		}catch(Exception e){
		}
		
		if(aProofServer != null){
			aWorkflow = aProofServer.getProofWorkflow(aWorkflowName, aRestrictWorkflows);
		}
		
		//Check if available on 32 bits proof server
		if(aWorkflow == null){
			ProofServer32 aProofServer32 = null; 
			try{
				aProofServer32 = getProofServer32(aWorkflowName);
			}catch(Exception e){
			}
			
			if(aProofServer32 != null){
				aWorkflow = aProofServer32.getProofWorkflow(aWorkflowName, aRestrictWorkflows);
			}			
		}
		
		return aWorkflow;
	}
	
	/**
	 * Refreshes both caches, prunes stale names, and merges device names from 32-bit then 64-bit
	 * servers with exact-match de-duplication. The returned table holds the name Vector under
	 * sMeasuringDevices and a String array of matching labels under sLocalizedMeasuringDevices.
	 */
	public Hashtable<String, Object> getAllMeasuringDevices(){
		Vector aMeasuringDevices = new Vector<String>();
		Vector aLocalizedMeasuringDevices = new Vector<String>();
		Hashtable aTable = null;
		
		try{
			checkAndUpdateServerList(true, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//------ Proof server 32 bits --------
		for(Iterator i = iProofServers32.keySet().iterator(); i.hasNext();){
			try{
				String aHostName = (String) i.next();
				
				//check that this proof server is always valid, i.e. not removed
				if(!isProofServerValid(aHostName)){
					i.remove();
					continue;
				}
				ProofServer32 aProofServer = iProofServers32.get(aHostName);
				
				Vector aStaticProofServerMeasuringDevices = aProofServer.getMeasuringDevices();
				String[] aStaticProofServerLocalizedMeasuringDevices = aProofServer.getLocalizedMeasuringDevices();
				
				// i_item follows the position in the server's own list, so each kept name takes
				// the label at the same index, which relies on the two lists coming back in step.
				// Example: server A gives [X, Y] with [x1, y1] and server B gives [Y, Z] with [y2,
				// z2]; the result is [X, Y, Z] with [x1, y1, z2], so the first server's label
				// wins. If a label array is shorter, the index exception is logged and the rest of
				// that server is skipped.
				int i_item = 0;
				for(String aStaticProofServerMeasuringDevice : (Vector<String>) aStaticProofServerMeasuringDevices){
					if(!aMeasuringDevices.contains(aStaticProofServerMeasuringDevice)){
						aMeasuringDevices.add(aStaticProofServerMeasuringDevice);
						aLocalizedMeasuringDevices.add(aStaticProofServerLocalizedMeasuringDevices[i_item]);
					}
					
					i_item++;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		//------ Proof server 64 bits --------
		for(Iterator i = iProofServers64.keySet().iterator(); i.hasNext();){
			try{
				String aHostName = (String) i.next();
				
				//check that this proof server is always valid, i.e. not removed
				if(!isProofServerValid(aHostName)){
					i.remove();
					continue;
				}
				
				ProofServer64 aProofServer = iProofServers64.get(aHostName);
				
				Vector aStaticProofServerMeasuringDevices = aProofServer.getMeasuringDevices();
				String[] aStaticProofServerLocalizedMeasuringDevices = aProofServer.getLocalizedMeasuringDevices();
				
				int i_item = 0;
				for(String aStaticProofServerMeasuringDevice : (Vector<String>) aStaticProofServerMeasuringDevices){
					if(!aMeasuringDevices.contains(aStaticProofServerMeasuringDevice)){
						aMeasuringDevices.add(aStaticProofServerMeasuringDevice);
						aLocalizedMeasuringDevices.add(aStaticProofServerLocalizedMeasuringDevices[i_item]);
					}
					
					i_item++;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// The label Vector becomes a String array of its own size, which matches the name Vector
		// length because both are added to together.
		aTable = new Hashtable<String, Object>();
		aTable.put(sMeasuringDevices, aMeasuringDevices);
		aTable.put(sLocalizedMeasuringDevices, aLocalizedMeasuringDevices.toArray(new String[aLocalizedMeasuringDevices.size()]));
		
		return aTable;
	}
	
	/**
	 * Same merge as getAllMeasuringDevices, over strip names and labels for one media name, stored
	 * under sStripTypes and sLocalizedStripTypes.
	 */
	public Hashtable<String, Object> getAllStrips(String aMediaName){
		Vector aStripNames = new Vector<String>();
		Vector aLocalizedStripNames = new Vector<String>();
		Hashtable aTable = null;
		
		try{
			checkAndUpdateServerList(true, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//------ Proof server 32 bits --------
		for(Iterator i = iProofServers32.keySet().iterator(); i.hasNext();){
			try{
				String aHostName = (String) i.next();
				
				//check that this proof server is always valid, i.e. not removed
				if(!isProofServerValid(aHostName)){
					i.remove();
					continue;
				}
				
				ProofServer32 aProofServer = iProofServers32.get(aHostName);
				
				Vector aProofServerStripNames = aProofServer.getStrips(aMediaName);
				String[] aProofServerLocalizedStripNames = aProofServer.getLocalizedStrips(aMediaName);
				
				int i_item = 0;
				for(String aProofServerStripName : (Vector<String>) aProofServerStripNames){
					if(!aStripNames.contains(aProofServerStripName)){
						aStripNames.add(aProofServerStripName);
						aLocalizedStripNames.add(aProofServerLocalizedStripNames[i_item]);
					}
					
					i_item++;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		//------ Proof server 64 bits --------
		for(Iterator i = iProofServers64.keySet().iterator(); i.hasNext();){
			try{
				String aHostName = (String) i.next();
				
				//check that this proof server is always valid, i.e. not removed
				if(!isProofServerValid(aHostName)){
					i.remove();
					continue;
				}
				
				ProofServer64 aProofServer = iProofServers64.get(aHostName);
				
				Vector aProofServerStripNames = aProofServer.getStrips(aMediaName);
				String[] aProofServerLocalizedStripNames = aProofServer.getLocalizedStrips(aMediaName);
				
				int i_item = 0;
				for(String aProofServerStripName : (Vector<String>) aProofServerStripNames){
					if(!aStripNames.contains(aProofServerStripName)){
						aStripNames.add(aProofServerStripName);
						aLocalizedStripNames.add(aProofServerLocalizedStripNames[i_item]);
					}
					
					i_item++;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		aTable = new Hashtable<String, Object>();
		aTable.put(sStripTypes, aStripNames);
		aTable.put(sLocalizedStripTypes, aLocalizedStripNames.toArray(new String[aLocalizedStripNames.size()]));
		
		return aTable;
	}
	
	/**
	 * Same merge with no media filter; each server returns its own table, which is read with this
	 * class's key constants.
	 */
	public Hashtable<String, Object> getAllStrips(){
		Vector aStripNames = new Vector<String>();
		Vector aLocalizedStripNames = new Vector<String>();
		Hashtable aTable = null;
		
		try{
			checkAndUpdateServerList(true, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//------ Proof server 32 bits --------
		for(Iterator i = iProofServers32.keySet().iterator(); i.hasNext();){
			try{
				String aHostName = (String) i.next();
				
				//check that this proof server is always valid, i.e. not removed
				if(!isProofServerValid(aHostName)){
					i.remove();
					continue;
				}
				ProofServer32 aProofServer = iProofServers32.get(aHostName);
				
				Hashtable aStrips = aProofServer.getAllStrips();
				
				// If either key is missing, the cast value is null and the loop throws; the
				// exception is logged and that server is skipped.
				Vector aProofServerStripNames = (Vector) aStrips.get(sStripTypes);
				String[] aProofServerLocalizedStripNames = (String[]) aStrips.get(sLocalizedStripTypes);
				
				int i_item = 0;
				for(String aProofServerStripName : (Vector<String>) aProofServerStripNames){
					if(!aStripNames.contains(aProofServerStripName)){
						aStripNames.add(aProofServerStripName);
						aLocalizedStripNames.add(aProofServerLocalizedStripNames[i_item]);
					}
					
					i_item++;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		//------ Proof server 64 bits --------
		for(Iterator i = iProofServers64.keySet().iterator(); i.hasNext();){
			try{
				String aHostName = (String) i.next();
				
				//check that this proof server is always valid, i.e. not removed
				if(!isProofServerValid(aHostName)){
					i.remove();
					continue;
				}
				ProofServer64 aProofServer = iProofServers64.get(aHostName);
				
				Hashtable aStrips = aProofServer.getAllStrips();
				
				Vector aProofServerStripNames = (Vector) aStrips.get(sStripTypes);
				String[] aProofServerLocalizedStripNames = (String[]) aStrips.get(sLocalizedStripTypes);
				
				int i_item = 0;
				for(String aProofServerStripName : (Vector<String>) aProofServerStripNames){
					if(!aStripNames.contains(aProofServerStripName)){
						aStripNames.add(aProofServerStripName);
						aLocalizedStripNames.add(aProofServerLocalizedStripNames[i_item]);
					}
					
					i_item++;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		aTable = new Hashtable<String, Object>();
		aTable.put(sStripTypes, aStripNames);
		aTable.put(sLocalizedStripTypes, aLocalizedStripNames.toArray(new String[aLocalizedStripNames.size()]));
		
		return aTable;
	}
	
	/**
	 * Tries the 64-bit proxy first, opening and closing an XF session around the copy. Any
	 * exception on that path, including a null or unreachable proxy, moves on to the 32-bit proxy
	 * when it is licensed. Without the licence the method returns false instead of throwing. An
	 * exception from the 32-bit path propagates to the caller.
	 */
	public boolean copyLocalFileToWorkingDir(String aAESessionId,
			String aInternalFile, String aWorkingDir) throws Exception{
		boolean lCopyOK = false;
		
		try{
			//try 64 bits
			if(iEFIConnectServer64 == null || iEFIConnectServer64.XF_Init(aAESessionId) == 0){
				// A zero from XF_Init is treated as a failed connection; this throw is caught
				// below and sends control to the 32-bit fallback.
				throw new Exception("Cannot contact Proof Server");
			}
			
			lCopyOK = iEFIConnectServer64.copyXFFile(aAESessionId, aWorkingDir, aInternalFile);
			
			iEFIConnectServer64.XF_End(aAESessionId);
		}catch(Exception e){
			if(iProofServer32supported){
				//try 32 bits
				if(iEFIConnectServer32 == null || iEFIConnectServer32.XF_Init(aAESessionId) == 0){
					throw new Exception("Cannot contact Proof Server");
				}
				
				lCopyOK = iEFIConnectServer32.copyXFFile(aAESessionId, aWorkingDir, aInternalFile);
				
				iEFIConnectServer32.XF_End(aAESessionId);
			}
		}
		
		return lCopyOK;
	}
	
	/**
	 * Refreshes and prunes like the other aggregates, then merges references from all servers with
	 * exact-match de-duplication, 32-bit servers first; a server returning null adds nothing.
	 */
	public Vector<String> getAllFograReferences(){
		Vector<String> lReferences = new Vector<String>();
		
		try{
			checkAndUpdateServerList(true, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//------ Proof server 32 bits --------
		for(Iterator i = iProofServers32.keySet().iterator(); i.hasNext();){
			try{
				String aHostName = (String) i.next();
				
				//check that this proof server is always valid, i.e. not removed
				if(!isProofServerValid(aHostName)){
					i.remove();
					continue;
				}
				ProofServer32 aProofServer = iProofServers32.get(aHostName);
				Vector<String> lSrvReferences = aProofServer.getAllFograReferences();
				if(lSrvReferences != null){
					for(String aReference : lSrvReferences){
						if(!lReferences.contains(aReference)){
							lReferences.add(aReference);
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		//------ Proof server 64 bits --------
		for(Iterator i = iProofServers64.keySet().iterator(); i.hasNext();){
			try{
				String aHostName = (String) i.next();
				
				//check that this proof server is always valid, i.e. not removed
				if(!isProofServerValid(aHostName)){
					i.remove();
					continue;
				}
				ProofServer64 aProofServer = iProofServers64.get(aHostName);
				
				Vector<String> lSrvReferences = aProofServer.getAllFograReferences();
				if(lSrvReferences != null){
					for(String aReference : lSrvReferences){
						if(!lReferences.contains(aReference)){
							lReferences.add(aReference);
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return lReferences;
	}
	
	public Vector<String> getAllFograReferences(String aImpositionName){
		Vector<String> lReferences = new Vector<String>();
		
		try{
			checkAndUpdateServerList(true, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//------ Proof server 32 bits --------
		for(Iterator i = iProofServers32.keySet().iterator(); i.hasNext();){
			try{
				String aHostName = (String) i.next();
				
				//check that this proof server is always valid, i.e. not removed
				if(!isProofServerValid(aHostName)){
					i.remove();
					continue;
				}
				ProofServer32 aProofServer = iProofServers32.get(aHostName);
				
				Vector<String> lSrvReferences = null;
				
				// "2.2" is tested before "3.0", so a name containing both takes the V2 list. A
				// name containing neither adds nothing. A null name throws inside the try and is
				// logged for each server, leaving the result empty.
				if(aImpositionName.contains("2.2")){
					lSrvReferences = aProofServer.getAllFograV2References();
				}else if(aImpositionName.contains("3.0")){
					lSrvReferences = aProofServer.getAllFograV3References();
				}
				
				if(lSrvReferences != null){
					for(String aReference : lSrvReferences){
						if(!lReferences.contains(aReference)){
							lReferences.add(aReference);
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		//------ Proof server 64 bits --------
		for(Iterator i = iProofServers64.keySet().iterator(); i.hasNext();){
			try{
				String aHostName = (String) i.next();
				
				//check that this proof server is always valid, i.e. not removed
				if(!isProofServerValid(aHostName)){
					i.remove();
					continue;
				}
				ProofServer64 aProofServer = iProofServers64.get(aHostName);
				
				Vector<String> lSrvReferences = null;
				
				if(aImpositionName.contains("2.2")){
					lSrvReferences = aProofServer.getAllFograV2References();
				}else if(aImpositionName.contains("3.0")){
					lSrvReferences = aProofServer.getAllFograV3References();
				}
				
				if(lSrvReferences != null){
					for(String aReference : lSrvReferences){
						if(!lReferences.contains(aReference)){
							lReferences.add(aReference);
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return lReferences;
	}
}
