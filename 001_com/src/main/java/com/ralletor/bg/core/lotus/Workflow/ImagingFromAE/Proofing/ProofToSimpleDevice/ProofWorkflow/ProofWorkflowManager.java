package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow;

import com.ralletor.bg.core.frip.utils.flexproofer.EFIConnect.javaproxy.EFIConnect_TProxy;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TProxy;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * class to maintain all proofworkflows available
 * 
 *
 */
public class ProofWorkflowManager {

	private String iAEServerHost = null;
	private EFIConnect_TProxy iEFIConnectServer = null;
	
	private Hashtable<String,ProofServer> iProofServers = new Hashtable<String,ProofServer>();
	
	public static String sMeasuringDevices = "MeasuringDevices";
	public static String sLocalizedMeasuringDevices = "LocalizedMeasuringDevices";
	
	public static String sStripTypes = "StripTypes";
	
	public static String sLocalizedStripTypes = "LocalizedStripTypes";

	private static String sExpectedProofServerVersion = "16.0.2";
	
	/**
	 * constructor
	 * @param aAEServerHost - aehost containing the proofworkflows
	 */
	public ProofWorkflowManager(String aAEServerHost){
		// Any failure reaching the EFI proxy or the server list lands in the outer catch. There
		// the original exception is wrapped with a fixed message and rethrown, so no manager is
		// built.
		try {
			iAEServerHost = aAEServerHost;
			iEFIConnectServer = EFIConnect_TProxy.getEFIConnectProxy(iAEServerHost);
			
			//update the proofworkflowstructure
			Vector<String> lProofServerNames = PM_TProxy.getPMProxy(iAEServerHost).getProofServers();
			for (String lProofServerName : lProofServerNames){
				try {
					// A server whose construction throws is left out with nothing logged.
					ProofServer lProofServer = new ProofServer(lProofServerName, iEFIConnectServer, sExpectedProofServerVersion);
					iProofServers.put(lProofServerName, lProofServer);
				} catch (Exception e) {
					//if an exception accour we just ignore the server
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot contact EFI server", e);
		}
	}

	/**
	 * returns the ProofServer item that has the given workflow as output
	 * @param aOutputWorkflow - the given workflow
	 * @return - the ProofServer item
	 */
	public ProofServer getProofServer(String aOutputWorkflow){
		ProofServer lReturn = null;
		Enumeration<String> lProofServerNames = iProofServers.keys();
		// Servers are visited in Hashtable key order, which is unspecified. If several servers
		// have the workflow, any one of them may be returned.
		while ((lProofServerNames.hasMoreElements()) && (lReturn == null)){
			try{
				String lProofServerName = lProofServerNames.nextElement();
				ProofServer lProofServer = iProofServers.get(lProofServerName);
				//now check if the given does occur in one of the outputs
				Vector<ProofWorkflow> lProofWorkflows = lProofServer.getProofWorkflows();
				for (ProofWorkflow lProofWorkflow : lProofWorkflows){
					if (lProofWorkflow.getWorkflowName().equals(aOutputWorkflow)){
						lReturn = lProofServer;
						break;
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return lReturn;
	}
	
	/**
	 * get all available proofworkflows
	 * @return - a vector with proofworkflow items
	 */
	public Vector<ProofWorkflow> getProofWorkflows(){
		Vector<ProofWorkflow> lReturn = new Vector<ProofWorkflow>();
		Enumeration<String> lProofServerNames = iProofServers.keys();
		while (lProofServerNames.hasMoreElements()){
			try{
				String lProofServerName = lProofServerNames.nextElement();
				ProofServer lProofServer = iProofServers.get(lProofServerName);
				lReturn.addAll(lProofServer.getProofWorkflows());
			} catch (Exception e){
				e.printStackTrace();
			}
		} 
		return lReturn;
	}
	
	
	/**
	 * returns all unique proofworkflows from all proof-servers
	 * @return - unique proof workflows from all workflows
	 */
	public Vector<ProofWorkflow> getUniqueProofWorkflows() {
		// A name found more than once, compared ignoring case, is dropped completely rather than
		// kept once. This holds on different servers or the same one. The first copy is recorded
		// in lTemp and removed at the end. For example, A on servers 1 and 2 plus B only on server
		// 2 gives just B. A server that throws is skipped silently, keeping what it had already
		// added.
		Vector<ProofWorkflow> lReturn = new Vector<ProofWorkflow>();
		Vector<ProofWorkflow> lTemp = new Vector<ProofWorkflow>();
		Enumeration<String> lProofServerNames = iProofServers.keys();
		while (lProofServerNames.hasMoreElements()){
			try{
				String lProofServerName = lProofServerNames.nextElement();
				ProofServer lProofServer = iProofServers.get(lProofServerName);
				Vector<ProofWorkflow> lProofWorkflows = lProofServer.getProofWorkflows();
				//now check if the row already a part if the list
				for (ProofWorkflow lProofWorkflow : lProofWorkflows){
					boolean lFound = false;
					for (ProofWorkflow lWorkflow : lReturn){
						if (StringUtils.equalsIgnoreCase(lWorkflow.getWorkflowName(), lProofWorkflow.getWorkflowName())){
							lTemp.add(lWorkflow);
							lFound = true;
						}
					}
					if (!lFound)
						lReturn.add(lProofWorkflow);
				}
			} catch (Exception e){
			}
		}
		// clean up the result
		for (ProofWorkflow lWorkflow : lTemp){
			// remove deletes one occurrence per call, so repeated entries in lTemp for the same
			// object do no harm.
			lReturn.remove(lWorkflow);
		}
		return lReturn;
	}
	
	/**
	 * get the proofworkflow with the given name
	 * @param aProofWorkflowName - the given name
	 * @param unique - search only in the unique proofworkflows
	 * @return - the proofworkflow
	 */
	public ProofWorkflow getProofWorkflow(String aProofWorkflowName, boolean unique){
		ProofWorkflow lReturn = null;
		Vector<ProofWorkflow> lProofWorkflows;
		if (unique) {
			lProofWorkflows = getUniqueProofWorkflows();
		} else {
			lProofWorkflows = getProofWorkflows();
		}
		for (ProofWorkflow lProofWorkflow : lProofWorkflows){
			// This is an exact, case-sensitive match. The loop does not stop, so with duplicates
			// the last match wins.
			if (lProofWorkflow.getWorkflowName().equals(aProofWorkflowName)){
				lReturn = lProofWorkflow;
			}
		}
		return lReturn;
	}

	/**
	 * return all measuringdevices, that are available. They are returned in a hashtable with
	 * - a vector containing the names of the devices
	 * - an array containing the localized names of the devices
	 * @return - the hashtable with the names
	 */
	public Hashtable<String,Object> getAllMeasuringDevices(){
		Vector<String> lNames = new Vector<String>();
		Vector<String> lLabels = new Vector<String>();
		
		Enumeration<String> lProofServerNames = iProofServers.keys();
		while (lProofServerNames.hasMoreElements()){
			try{
				String lProofServerName = lProofServerNames.nextElement();
				ProofServer lProofServer = iProofServers.get(lProofServerName);
				//now get all measuringdevices from this proofserver
				Vector<String> lProofServerDevices = lProofServer.getMeasuringDevices();
				String[] lProofServerLabels = lProofServer.getLocalizedMeasuringDevices();
				
				// Labels are taken at the same index as names, so each server's label array must
				// be at least as long as its device list. Otherwise the exception ends that
				// server's remaining entries but keeps earlier ones. For a name seen twice, the
				// label from the first server visited is kept.
				for (int i = 0; i < lProofServerDevices.size(); i++){
					String lDevice = lProofServerDevices.get(i);
					//check if it is already in the vector
					if (!lNames.contains(lDevice)){
						lNames.add(lDevice);
						lLabels.add(lProofServerLabels[i]);
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		//now prepare to return 
		Hashtable<String,Object> lReturn = new Hashtable<String,Object>();
		lReturn.put(sMeasuringDevices, lNames);
		// The label array stays parallel to the names vector, so index i of both refers to the
		// same device.
		lReturn.put(sLocalizedMeasuringDevices, lLabels.toArray(new String[lLabels.size()]));
		return lReturn;
	}
	
	/**
	 * return all strips, that are available. They are returned in a hashtable with
	 * - a vector containing the names of the strips
	 * - an array containing the localized names of the strips
	 * @param aMeasuringDevice - the measuring device
	 * @return - the hashtable with the names
	 */
	public Hashtable<String,Object> getAllStrips(String aMeasuringDevice){
		Vector<String> lNames = new Vector<String>();
		Vector<String> lLabels = new Vector<String>();
		
		Enumeration<String> lProofServerNames = iProofServers.keys();
		while (lProofServerNames.hasMoreElements()){
			try{
				String lProofServerName = lProofServerNames.nextElement();
				ProofServer lProofServer = iProofServers.get(lProofServerName);
				//now get all strips from this proofserver
				Vector<String> lProofServerStrips = lProofServer.getStrips(aMeasuringDevice);
				String[] lProofServerLabels = lProofServer.getLocalizedStrips(aMeasuringDevice);
				// Same de-duplication as getAllMeasuringDevices: the first label seen for each
				// name wins.
				for (int i = 0; i < lProofServerStrips.size(); i++){
					String lDevice = lProofServerStrips.get(i);
					//check if it is already in the vector
					if (!lNames.contains(lDevice)){
						lNames.add(lDevice);
						lLabels.add(lProofServerLabels[i]);
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		//now prepare to return 
		Hashtable<String,Object> lReturn = new Hashtable<String,Object>();
		lReturn.put(sStripTypes, lNames);
		lReturn.put(sLocalizedStripTypes, lLabels.toArray(new String[lLabels.size()]));
		return lReturn;
	}

	/**
	 * return all strips, that are available. They are returned in a hashtable with
	 * - a vector containing the names of the strips
	 * - an array containing the localized names of the strips
	 * @return - the hashtable with the names
	 */
	public Hashtable<String,Object> getAllStrips(){
		Vector<String> lNames = new Vector<String>();
		Vector<String> lLabels = new Vector<String>();
		
		Enumeration<String> lProofServerNames = iProofServers.keys();
		while (lProofServerNames.hasMoreElements()){
			try{
				String lProofServerName = lProofServerNames.nextElement();
				ProofServer lProofServer = iProofServers.get(lProofServerName);
				//now get all strips from this proofserver
				Hashtable<String,Object> lProofServerStrips = lProofServer.getAllStrips();
				// These casts assume ProofServer.getAllStrips fills the same two keys with a
				// Vector<String> and a String[].
				Vector<String> lStrips = (Vector<String>) lProofServerStrips.get(sStripTypes);
				String[] lLabelStrips = (String[]) lProofServerStrips.get(sLocalizedStripTypes);
				for (int i = 0; i < lStrips.size(); i++){
					String lDevice = lStrips.get(i);
					//check if it is already in the vector
					if (!lNames.contains(lDevice)){
						lNames.add(lDevice);
						lLabels.add(lLabelStrips[i]);
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		//now prepare to return 
		Hashtable<String,Object> lReturn = new Hashtable<String,Object>();
		lReturn.put(sStripTypes, lNames);
		lReturn.put(sLocalizedStripTypes, lLabels.toArray(new String[lLabels.size()]));
		return lReturn;
	}
	
	
	/**
	 * method will copy the given filename to the working-dir.
	 * @param aAEServerHost - Proofserver to use
	 * @param aFileName - the given filename
	 * @param aWorkingDir - the given working dir
	 * @return - true in case of success
	 * @throws Exception - in case of problems
	 */
	public boolean copyLocalFileToWorkingDir(String aAEServerHost, String aFileName, String aWorkingDir) throws Exception{
		//initialize
		if (iEFIConnectServer.XF_Init(aAEServerHost).intValue() == 0){
			throw new Exception("cannot contact proof server");
		}
		// This uses the host passed in, not the one given to the constructor. A 0 from XF_Init was
		// already turned into an exception. XF_End below runs only if copyXFFile returns normally.
		boolean lReturn = iEFIConnectServer.copyXFFile(aAEServerHost, aWorkingDir, aFileName);
    	//stop
		iEFIConnectServer.XF_End(aAEServerHost);
    	return lReturn;
	}

	/**
	 * returns a vector with file names of all fogra references from all proof servers
	 * @return - the file names without duplicates
	 */
	public Vector<String> getAllFograReferences(){
		Vector<String> lReturn = new Vector<String>();
		Enumeration<String> lProofServerNames = iProofServers.keys();
		while (lProofServerNames.hasMoreElements()){
			// Unlike the other lookups there is no try/catch here, so an exception from any server
			// reaches the caller.
			String lProofServerName = lProofServerNames.nextElement();
			ProofServer lProofServer = iProofServers.get(lProofServerName);
			Vector<String> lProofServerFile = lProofServer.getAllFograReferences();
			if (lProofServerFile != null){
				for (String lFile : lProofServerFile){
					if (!lReturn.contains(lFile))
						lReturn.add(lFile);
				}
			}
		} 
		return lReturn;
	}
	
	
	
	/**
	 * returns a vector with file names of all fogra references of the given version from all proof servers
	 * @param aVersion - the fogra version, "2.2" or "3.0"
	 * @return - the file names without duplicates
	 */
	public Vector<String> getAllFograReferences(String aVersion){
		Vector<String> lReturn = new Vector<String>();
		Enumeration<String> lProofServerNames = iProofServers.keys();
		while (lProofServerNames.hasMoreElements()){
			String lProofServerName = lProofServerNames.nextElement();
			ProofServer lProofServer = iProofServers.get(lProofServerName);
			Vector<String> lProofServerFile = null;
			// The version is matched with contains, so any string containing "2.2" or "3.0"
			// selects that set. Anything else adds nothing and gives an empty vector, and a null
			// version throws.
			if (aVersion.contains("2.2")){
				lProofServerFile = lProofServer.getAllFograV2References();
			} else if (aVersion.contains("3.0")){
				lProofServerFile = lProofServer.getAllFograV3References();
			}
			if (lProofServerFile != null){
				for (String lFile : lProofServerFile){
					if (!lReturn.contains(lFile))
						lReturn.add(lFile);
				}
			}
		} 
		return lReturn;
	}
	
}
