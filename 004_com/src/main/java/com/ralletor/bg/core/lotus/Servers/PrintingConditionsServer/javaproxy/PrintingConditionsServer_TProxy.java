/*
 * Provides one client-side proxy per printing-conditions host and lists the conditions that host
 * holds. getPrintingConditionsServerProxy keeps a static map from upper-cased host to proxy. It
 * builds a new BGM_TClient-backed proxy when none exists or when the stored one reports it is
 * disconnected. getPrintingConditions fetches id, name and status for every condition, reuses
 * cached PrintingCondition objects by name so their identity survives refreshes, and then replaces
 * the cache. getPrintingCondition refreshes first, so each lookup costs a full list RPC.
 */
package com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.javaproxy;

import com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.srv.PC_IServer;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class PrintingConditionsServer_TProxy {
	/**
	 * Service name passed together with the host to the BGM_TClient constructor.
	 */
	private final static String				sPrintingConditionsServererver	= "PrintingConditionsServer";												;
	private BGM_TClient						iPrintingConditionsServer		= null;
	/**
	 * Created lazily on the first lookup and keyed by upper-cased host.
	 */
	private static Hashtable<String, PrintingConditionsServer_TProxy>	sInstances	= null;
	/**
	 * Cache of the last fetched list, searched by name. Despite the prefix, it belongs to each
	 * instance, not to the class.
	 */
	private Vector<PrintingCondition>		sPrintingConditions	= new Vector<PrintingCondition>();

	public static PrintingConditionsServer_TProxy getPrintingConditionsServerProxy(String host) throws Exception {
		if (StringUtils.isEmpty(host))
			throw new Exception("null host is not valid for PrintingConditionsServer_TProxy");
		// Upper-casing makes lookups case-insensitive, so "db1" and "DB1" map to the same proxy.
		host = host.toUpperCase();
		PrintingConditionsServer_TProxy proxy = null;
		// check if instance already exists.
		if (sInstances == null)
			sInstances = new Hashtable<String, PrintingConditionsServer_TProxy>();
		if (sInstances.containsKey(host)) {
			proxy = sInstances.get(host);
			// A replacement proxy starts with an empty cache, so condition objects fetched through
			// the old proxy are not reused.
			if (proxy.iPrintingConditionsServer.IsDisconnected()) {
				proxy = new PrintingConditionsServer_TProxy(host);
				sInstances.put(host, proxy);
			}
		} else {
			proxy = new PrintingConditionsServer_TProxy(host);
			sInstances.put(host, proxy);
		}
		return proxy;
	}

	private PrintingConditionsServer_TProxy(String aHost) throws Exception {
		iPrintingConditionsServer = new BGM_TClient(aHost, sPrintingConditionsServererver);
	}

	public Vector<PrintingCondition> getPrintingConditions()throws Exception {
		Vector<PrintingCondition> printingConditions = new Vector<PrintingCondition>();
		Vector ret = null;
		String[] pcKeys = {
				PC_IServer.sPrintingConditionId,
				PC_IServer.sPrintingConditionKeys[0],
				PC_IServer.sPrintingConditionKeys[4]};
		// Requests only the id, name (index 0) and completeness state (index 4) for all
		// conditions. Each list element is expected to be a Hashtable keyed by those strings.
		ret = (Vector) iPrintingConditionsServer.RPC(PC_IServer.sGetPrintingConditions, new Vector(Arrays.asList(pcKeys)));
		Iterator it = ret.iterator();
		while (it.hasNext()) {
			Hashtable pc = (Hashtable) it.next();
			String name = (String) pc.get(PC_IServer.sPrintingConditionKeys[0]);
			String id = (String) pc.get(PC_IServer.sPrintingConditionId);
			String status = (String) pc.get(PC_IServer.sPrintingConditionKeys[4]);
			// Looks the name up in the previous list. That list is still in place here because the
			// cache is replaced only after the loop.
			PrintingCondition printingCondition = getCachedPrintingCondition(name);
			if (printingCondition == null) {
				printingCondition = new PrintingCondition(iPrintingConditionsServer, id, name, status);
			}else{
				printingCondition.setId(id);
				printingCondition.setStatus(status);
			}
			printingConditions.add(printingCondition);
		}
		// This empties the previous internal vector; callers are handed their own copy, so
		// vectors they hold are not affected.
		sPrintingConditions.removeAllElements();
		sPrintingConditions = printingConditions;
		return new Vector<PrintingCondition>(sPrintingConditions);
	}
	
	public PrintingCondition getPrintingCondition(String aName) throws Exception{
		// The refresh replaces the cache with the returned copy, so the search below sees current
		// data. A name absent from the server yields null.
		sPrintingConditions = getPrintingConditions();
		return getCachedPrintingCondition(aName);
	}
	
	private PrintingCondition getCachedPrintingCondition(String aName) throws Exception{
		PrintingCondition printingCondition = null;
		// The loop does not stop at a match, so when names repeat, the last one in list order
		// wins.
		for (PrintingCondition pc : sPrintingConditions) {
			if (pc.getName().equals(aName)) {
				printingCondition = pc;
			}	
		}
		return printingCondition;
	}

}
