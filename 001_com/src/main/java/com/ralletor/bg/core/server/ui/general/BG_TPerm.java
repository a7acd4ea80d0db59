/*
 * Answers permission and license questions for the UI through static lookups that cache answers
 * from two proxies, which must be set with setCFSProxy and setLogonProxy before the first query.
 * UAR loads the access-right tree once from the configuration proxy; IDs missing from that tree
 * count as granted, and all others are asked of the logon proxy and cached per ID. FlexInfo caches
 * per-ID flags, and FlexInfos fetches many uncached IDs in one call so that later FlexInfo calls
 * hit the cache. None of the caches are cleared here.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;

import java.util.Hashtable;
import java.util.Vector;

abstract public class BG_TPerm {
	private static BG_TTree sUARs = null;
	/**
	 * Maps an access-right ID to the logon proxy's answer; only successful lookups are stored, so
	 * a failed call is asked again next time.
	 */
	private static Hashtable<String, Boolean> sUARCache = new Hashtable<String, Boolean>();
	private static Hashtable<String, Boolean> sFlexInfoCache = new Hashtable<String, Boolean>(); // Note: needed because some rights can be given in advance together -> no proxy access needed

	private static CFS_TProxy sCFSProxy;
	public static void setCFSProxy(CFS_TProxy aCFSProxy)
	{
		sCFSProxy = aCFSProxy;
	}

	private static Logon_TProxy sLogonProxy;
	public static void setLogonProxy(Logon_TProxy aLogonProxy)
	{
		sLogonProxy = aLogonProxy;
	}

	private BG_TPerm(){}

	// --------------------------------

	public static boolean UAR(String aID)
	{
		// The tree is loaded once; if loading fails, an empty BG_TTree is kept instead, so the
		// load is not retried.
		if (sUARs == null)
			try {
				sUARs = (BG_TTree) sCFSProxy.Get("Resources/UserAccessRights");
			} catch (Throwable e) {
				e.printStackTrace();
				sUARs = new BG_TTree();
			}
		// IDs without a child entry in the tree are granted without asking the logon proxy.
		if (sUARs.GetChild(aID) == null)
			return true;
		Boolean lUAR = false;
		Boolean lCacheVal = sUARCache.get(aID);
		if (lCacheVal == null)
		{
			// If the proxy call throws, the result stays false and nothing is cached.
			try {
				lUAR = sLogonProxy.HasAccessRight(aID);
				sUARCache.put(aID, lUAR);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		else
		{
			lUAR = lCacheVal;
		}
		return lUAR;
	}
	
	public static boolean FlexInfo(String aID)
	{
		Boolean lFlexInfo = false;
		
		Boolean lCacheVal = sFlexInfoCache.get(aID);
		if (lCacheVal == null)
		{
			try 
			{
				lFlexInfo = sLogonProxy.FlexInfo(aID);
				sFlexInfoCache.put(aID, lFlexInfo);
			} 
			catch (Throwable e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			lFlexInfo = lCacheVal;
		}

		return lFlexInfo.booleanValue();
	}
	
	/**
	 * Pairs the i-th requested ID with the i-th returned value, so the proxy's results must keep
	 * request order. Example: with "a" cached, the request {"a","b","c"} sends {"b","c"} and
	 * stores two values.
	 */
	public static void FlexInfos(Vector<String> aFlexInfoIDs)
	{
		Vector<String> lFlexInfoIDs = new Vector<String>(aFlexInfoIDs.size());
		for(String lID: aFlexInfoIDs)
		{
			if(!sFlexInfoCache.containsKey(lID))
				lFlexInfoIDs.add(lID);
		}

		// Empty input, or input that is all cached, makes no proxy call.
		if(lFlexInfoIDs.isEmpty())
			return;
		
		// On failure nothing is cached, so later FlexInfo calls query each ID singly.
		try
		{
			Vector<Boolean> lFlexInfos = sLogonProxy.FlexInfos(lFlexInfoIDs);
			for(int i = 0; i < lFlexInfoIDs.size(); i++)
			{
				String lID = lFlexInfoIDs.get(i);
				Boolean lValue = lFlexInfos.get(i);
				
				sFlexInfoCache.put(lID, lValue);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private static final String sLicClientServer = "flclientserver";

	private static short sIsAdmin = 0; // 0 = undefined, 1 = false, 2 = true
	public static boolean IsAdministrator()
	{
		// The answer is cached only after a successful proxy call; on failure sIsAdmin stays 0,
		// this call returns false and the next call asks again.
		if (sIsAdmin == 0)
		{
			try {
				boolean lIsAdmin = sLogonProxy.IsAdministrator();
				if (!lIsAdmin)
					lIsAdmin = !sLogonProxy.FlexInfo(sLicClientServer); // without the client/server license every user counts as administrator
				sIsAdmin = lIsAdmin ? (short) 2 : (short)1;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return sIsAdmin == 2;
	}
}
