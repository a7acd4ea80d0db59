/*
 * Keeps one proxy per host name, compared without regard to case, each wrapping a BGM_TClient for
 * the "BGCMS" server and replaced when its client reports it is disconnected.
 * getPrintingConditions fetches the current names by RPC and rebuilds the instance's list, reusing
 * existing PrintingCondition handles by name. getPrintingCondition refreshes that list and then
 * searches it.
 */
package com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.javaproxy;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class PrintingConditionsServer_TProxy {
	private static final String sServer = "BGCMS";
	private BGM_TClient iPrintingConditionsServer;
	/**
	 * Created on first use; keys are upper-cased hosts, so "hostA" and "HOSTA" share one instance.
	 */
	private static Hashtable<String,PrintingConditionsServer_TProxy> sInstances = null;
	/**
	 * Per instance, despite its prefix: the list built by the last getPrintingConditions call,
	 * which getCachedPrintingCondition searches.
	 */
	private Vector<PrintingCondition> sPrintingConditions = new Vector<PrintingCondition>();
	
	public static PrintingConditionsServer_TProxy getPrintingConditionsServerProxy(String aHost) throws Exception {
		// StringUtils.isEmpty rejects both null and "".
		if (StringUtils.isEmpty(aHost)) {
			throw new Exception("null host is not valid for PrintingConditionsServer_TProxy");
		}
		if (sInstances == null) {
			sInstances = new Hashtable<String,PrintingConditionsServer_TProxy>();
		}
		PrintingConditionsServer_TProxy lInstance = null;
		if (sInstances.containsKey(aHost.toUpperCase())) {
			lInstance = sInstances.get(aHost.toUpperCase());
			// A replacement instance starts with an empty list, so handles from the disconnected
			// one are not reused.
			if (lInstance.iPrintingConditionsServer.IsDisconnected()) {
				// re-initialize the instance
				lInstance = new PrintingConditionsServer_TProxy(aHost);
				sInstances.put(aHost.toUpperCase(),lInstance );
			}
		}
		else {
			lInstance = new PrintingConditionsServer_TProxy(aHost);
			sInstances.put(aHost.toUpperCase(),lInstance );
		}
		return lInstance;
    }
	
	private PrintingConditionsServer_TProxy(String aHost) throws Exception {		
		iPrintingConditionsServer = new BGM_TClient(aHost,sServer);
    }
	
	public Vector<PrintingCondition> getPrintingConditions() throws Exception {
		Vector<PrintingCondition> lPrintingConditions = new Vector<PrintingCondition>();
		@SuppressWarnings("unchecked")
		Vector<String> lPrintingConditionNames = (Vector<String>)iPrintingConditionsServer.RPC("GetPrintingConditions");
		for (String lName : lPrintingConditionNames) {
			// Reusing the cached handle keeps the same object across refreshes; names the server
			// no longer returns are dropped from the new list.
			PrintingCondition lPrintingCondition = getCachedPrintingCondition(lName); 
			if (lPrintingCondition == null) {
				lPrintingCondition = new PrintingCondition(iPrintingConditionsServer,lName);
			}
			lPrintingConditions.add(lPrintingCondition);
		}
		// Only the previous internal vector is emptied here; callers get their own copy.
		sPrintingConditions.removeAllElements();
		sPrintingConditions = lPrintingConditions;
		// A copy is returned so that callers changing their vector do not alter the list.
		return new Vector<PrintingCondition>(sPrintingConditions);
    }

	public PrintingCondition getPrintingCondition(String aName) throws Exception {
		// Hits the server on every call; returns null when no name matches.
		sPrintingConditions = getPrintingConditions();
		return getCachedPrintingCondition(aName);
    }
	
	private PrintingCondition getCachedPrintingCondition(String aName) throws Exception {
		PrintingCondition lResult = null;
		// The loop does not stop at the first match, so if names differ only in case, the last one
		// wins.
		for(PrintingCondition lPrintingCondition : sPrintingConditions) {
			if (lPrintingCondition.getName().equalsIgnoreCase(aName)) {
				lResult = lPrintingCondition;				
			}
		}
		return lResult;
    }
}
