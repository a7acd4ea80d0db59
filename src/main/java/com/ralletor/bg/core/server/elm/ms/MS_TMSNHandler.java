/*
 * Serves the definitions loaded from MS_TDB through a lazily filled cache and keeps that cache in
 * step with changes. Reads go through GetMSDefinitions under iCacheLock. Adding, deleting or
 * updating a definition writes to the database, drops the cache and broadcasts an event through
 * the framework. An internal event with operation "fdbc" also drops the cache. New names also get
 * a default job filter in the configuration store, and GetMSDefinitionsCpp flattens the wrappers
 * into plain tables.
 */
package com.ralletor.bg.core.server.elm.ms;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.ELM_TFW;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MS_TMSNHandler implements EB_IHandler
{
	private static Logger sLogger = Logger.getLogger(MS_TMSNHandler.class);

	private ELM_TFW iFW;
	private MS_TDB iDB;
	/**
	 * Used only as the monitor guarding iMSDefinitions.
	 */
	private Byte iCacheLock = new Byte((byte)10);
	private Vector iMSDefinitions;

	MS_TMSNHandler(ELM_TFW aFW, MS_TDB aDB)
	{
		iFW    = aFW;
		iDB    = aDB;
		// Registering here lets framework events clear the cache from construction on.
		iFW.AddInternalEventListener(this);
	}

	/**
	 * Returns the cached Vector itself, so every caller shares one instance until the cache is
	 * cleared. A failed fetch leaves the cache empty, and the next call retries.
	 */
	public Vector<MS_TNameWrapper> GetMSDefinitions() throws Exception
	{
		synchronized (iCacheLock)
		{
			if (iMSDefinitions == null)
			{
				iMSDefinitions = iDB.FetchMSDefinitions();
			}
			return iMSDefinitions;
		}
	}

	/**
	 * Hashtable rejects null values, so absent fields are left out.
	 */
	private void put(Hashtable aDest, String aKey, Object aValue)
	{
		if (aValue != null)
		{
			aDest.put(aKey, aValue);
		}
	}

	/**
	 * Color becomes a list of red, green and blue integers from 0 to 255, and usage and type are
	 * boxed as Short. The nickname, comments, color and icon keys appear only when set.
	 */
	Vector<Hashtable> GetMSDefinitionsCpp() throws Exception
	{
		Vector lMSNList = GetMSDefinitions();

		Vector lCppList = new Vector(lMSNList.size());

		for (MS_TNameWrapper lNameWrapper : (Vector<MS_TNameWrapper>)lMSNList)
		{
			Hashtable<String, Object> lReport = new Hashtable<String, Object>();
			put(lReport, "name", lNameWrapper.getName());
			put(lReport, "nickname", lNameWrapper.getNickname());
			put(lReport, "comments", lNameWrapper.getComments());

			Color lColor = lNameWrapper.getColor();

			if (lColor != null)
			{
				Vector lColorComponents = new Vector(3);
				lColorComponents.add(new Integer(lColor.getRed()));
				lColorComponents.add(new Integer(lColor.getGreen()));
				lColorComponents.add(new Integer(lColor.getBlue()));

				lReport.put("color", lColorComponents);
			}

			byte[] iconBytes = lNameWrapper.getIcon();
			if(iconBytes != null)
			{
				lReport.put("icon", new BG_TDataBlock(iconBytes));
			}

			put(lReport, "usage", lNameWrapper.getUsage());
			put(lReport, "type", lNameWrapper.getType());

			lCppList.add(lReport);
		}
		return lCppList;
	}

	/* ********** EB_IHandler ********** */

	public void HandleEvent(Hashtable aEvent)
	{
		String lOperation = (String) aEvent.get("Operation");
		if ("fdbc".equals(lOperation))
		{
			ClearCache();
		}
	}

	/* ********** MS_TMSNHandler ********** */

	private void ClearCache()
	{
		synchronized (iCacheLock)
		{
			iMSDefinitions = null;
		}
	}

	/**
	 * Linear search by exact, case-sensitive name; returns the first match or null.
	 */
	public MS_TNameWrapper GetMSName(String aMSN) throws Exception
	{
		Vector lMSNs = GetMSDefinitions();

		MS_TNameWrapper rWrapper = null;
		Iterator iter = lMSNs.iterator();
		while (rWrapper == null && iter.hasNext())
		{
			MS_TNameWrapper lCandidate = (MS_TNameWrapper)iter.next();
			if (lCandidate.getName().equals(aMSN))
			{
				rWrapper = lCandidate;
			}
		}

		return rWrapper;
	}

	/**
	 * An unknown name returns true, the same answer as a type-0 definition.
	 */
	public boolean IsSystemMSN(String aMSN) throws Exception
	{
		boolean rIsSystem = true;

		MS_TNameWrapper lWrapper = GetMSName(aMSN);
		if (lWrapper != null)
		{
			rIsSystem = lWrapper.IsSystem();
		}

		return rIsSystem;
	}

	/**
	 * Duplicates by name are only logged. The cache is cleared before the filter and event steps,
	 * so a listener that reads definitions sees the new name.
	 */
	void AddMSN(MS_TNameWrapper aMSN) throws Exception
	{
		// only add names that don't exist yet
		if (GetMSName(aMSN.getName()) == null)
		{
			iDB.AddMSName(aMSN);
			ClearCache();

			CreateFilter(iFW.GetCFSProxy(), aMSN.getName());

			Hashtable lEvent = iFW.CreateEvent("MSNameCreated", "ID", aMSN);
			lEvent.put("ElemType", "ms");
			iFW.BroadcastEvent(lEvent);
		}
		else
		{
			sLogger.debug("The milestone name already exists:" + aMSN.getName());
		}
	}

	/**
	 * Broadcasts only when the database reports a deletion, and the event carries the name string
	 * rather than a wrapper.
	 */
	boolean DelMSN(String aMSN) throws Exception
	{
		boolean rDeleted = iDB.DeleteMSN(aMSN);

		if (rDeleted)
		{
			ClearCache();

			Hashtable lEvent = iFW.CreateEvent("MSNameDeleted", "ID", aMSN);
			lEvent.put("ElemType", "ms");
			iFW.BroadcastEvent(lEvent);
		}

		return rDeleted;
	}

	/**
	 * Updates and broadcasts a MS definition.
	 * Only broadcasts if at least one row was updated.
	 * @param aMSDefinitionName
	 * @param aColsToUpd
	 * @return number of updated rows
	 * @throws Exception if an error occured
	 */
	int updateMilestoneDefinition(String aMSDefinitionName, Hashtable<String, Object> aColsToUpd) throws Exception
	{
		// Clearing the cache first makes GetMSName reload, so the event carries the wrapper as
		// stored after the update; if the lookup finds nothing, no event is sent.
		int rUpdateCount = iDB.updateMilestoneDefinition(aMSDefinitionName, aColsToUpd);
		if (rUpdateCount > 0)
		{
			ClearCache();

			// notify about the change
			MS_TNameWrapper lWrapper = GetMSName(aMSDefinitionName);
			if (lWrapper != null)
			{
				Hashtable lEvent = iFW.CreateEvent("MSNameUpdated", "ID", lWrapper);
				lEvent.put("ElemType", "ms");
				iFW.BroadcastEvent(lEvent);
			}
		}
		return rUpdateCount;
	}

	/**
	 * Adds a filter under the key name + "Reached" (for "Proof", "ProofReached") holding the name
	 * and the state flags false, false, true. An existing key is left untouched and the table is
	 * not written back. Failures are logged, never thrown, so AddMSN still broadcasts.
	 */
	private static void CreateFilter(CFS_TProxy aProxy, String aMS)
	{
		Vector lJFilter = new Vector(3);
		lJFilter.add(Boolean.FALSE);
		lJFilter.add(Boolean.FALSE);
		lJFilter.add(Boolean.TRUE);

		Hashtable lOneMSFilter = new Hashtable(2);
		lOneMSFilter.put("States", lJFilter);
		lOneMSFilter.put("MSName", aMS);

		Hashtable lJobFilterWrapper = new Hashtable(1);
		lJobFilterWrapper.put("Milestones", lOneMSFilter);

		String lJobFilterPath = "Resources/PilotPlus/JFilters";
		Hashtable lJobFilters;
		try
		{
			try
			{
				lJobFilters = (Hashtable) aProxy.Get(lJobFilterPath);
			}
			catch (CFS_TProxy.CFS_EIllegalPath e)
			{
				// no filters stored yet; any other error is not caught here, since writing back
				// would replace them all
				lJobFilters = new Hashtable(1);
			}

			String lFilterKey = aMS+"Reached";

			if (!lJobFilters.containsKey(lFilterKey))
			{
				lJobFilters.put(lFilterKey, lJobFilterWrapper);
				aProxy.SetAt(lJobFilterPath, lJobFilters);
			}
		}
		catch (Throwable e)
		{
			sLogger.error("Problem adding JobFilter for new Milestone " + aMS, e);
		}
	}
}
