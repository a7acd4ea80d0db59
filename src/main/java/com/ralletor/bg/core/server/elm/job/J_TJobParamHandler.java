package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ELM_TFW;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.utl.Cache;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/** Class handling job parameters. All requests and events concerning job parameters are handled
*  here.<BR><BR>
*  Job parameters are cached by this class!
*/
public final class J_TJobParamHandler implements EB_IHandler
{
/** Logger for this class */
private static Logger sLogger = Logger.getLogger(J_TJobParamHandler.class);
/** Reference to the framework */
private ELM_TFW iFW;
/** Reference to the J_TDB class */
private J_TDB iJDB;
/** Job parameter lists cached per job ID */
private Cache iCache;
/** Job IDs currently locked while their job parameters are fetched or replaced */
private ArrayList iReplLocks;

/**
 * This is read once at class load from job.param.se. Unset (default 1) or any value above 0
 * enables change events for every instance; 0 or below disables them.
 */
private static boolean sSendJPEvents = true;

static {
	// If the property cannot be read, events stay enabled.
	try {
		sSendJPEvents = Integer.getInteger("job.param.se" , 1).intValue() > 0;
	}
	catch(Throwable e){}
}
/** The job handler of the plug-in */
private J_TJobHandler iJobHandler;

/** Constructor
*  @param pFW Reference to the framework
*  @param pJDB Reference to the J_TDB class
*/
J_TJobParamHandler(ELM_TFW pFW, J_TDB pJDB)
{
	iFW = pFW;
	iJDB = pJDB;
	iReplLocks = new ArrayList(30);
	// Capacity comes from the system property job.param.cachesize, 20 when it is unset or not a
	// number.
	iCache = new Cache(Integer.getInteger("job.param.cachesize", 20).intValue());
	iFW.AddInternalEventListener(this);

	sLogger.info("Sending JobParameter change events:" + sSendJPEvents);
}

/** Collects complete JobParam list for given job
*  @param pJobID ID of job in question
*  @return Vector with J_TJobParamWrapper objects
*/
Vector GetJobParams(String pJobID) throws Exception
{
	return GetJobParams(pJobID, J_TProxy.sJPAll);
}

/** Collects job parameter list for given job and filters job params based on the given parameter type
*  @param pJobID ID of job in question
*  @param pFilter JobParameter to return (one of the constants of J_TProxy)
*  @return Vector with J_TJobParamWrapper objects matching the given filter
*/
public Vector<J_TJobParamWrapper> GetJobParams(String pJobID, Short pFilter) throws Exception
{
	// The all-parameters filter returns the cached Vector itself; any other filter returns a new
	// Vector. pFilter must not be null.
	Vector vJobStorage = (Vector)iCache.get(pJobID);
	if (vJobStorage == null)
	{
		boolean gotLock = false;
		try
		{
			// ReqReplLock gives up after five waits of 2500 ms, about 12.5 s. The fetch then runs
			// without the lock, and finally releases only a lock actually taken.
			gotLock = ReqReplLock(pJobID);
			// Fetching and caching under the job's lock keeps this put from interleaving with
			// ReplJobParams, which rewrites the same entry under that lock.
			vJobStorage = iJDB.FetchJobParams(pJobID);
			iCache.put(pJobID, vJobStorage);
		}
		finally
		{
			if (gotLock) FreeReplLock(pJobID);
		}
	}

	if (pFilter.equals(J_TProxy.sJPAll) == false)
		vJobStorage = FilterJobParameterList(vJobStorage, pFilter);
	return vJobStorage;
}

/** Collects one single J_TJobParamWrapper for the given Job (does not create a new vector out of vector holding all job parameters)
*  @param pJobID ID of job in question
*  @param pParamName Name of Job parameter in question
*  @return The matching job parameter, or null if none was found
*/
J_TJobParamWrapper Get1JobParam(String pJobID, String pParamName) throws Exception
{
	J_TJobParamWrapper vRet = null;
	Vector vJobStorage = GetJobParams(pJobID, J_TProxy.sJPAll);
	// Iterating under the Vector's own monitor blocks its synchronized mutators during the search.
	// The first case-insensitive name match wins; the result is null when there is none.
	synchronized(vJobStorage)
	{
		Iterator vei = vJobStorage.iterator();
		while (vei.hasNext() && vRet == null)
		{
			J_TJobParamWrapper v = (J_TJobParamWrapper)vei.next();
			if (v.getName().equalsIgnoreCase(pParamName))
				vRet = v;
		}
	}
	return vRet;
}

/** Collects all system job parameter names for given job. A system parameter is defined by a job parameter with a NULL TaskName value.
*  @param pJobID ID of job in question
*  @param pFilter JobParameter to return (one of the constants of J_TProxy)
*  @return Vector with the job parameter names
*/
Vector<String> GetJobParamNames(String pJobID, Short pFilter) throws Exception
{
	Vector vJobStorage = GetJobParams(pJobID, pFilter);
	Vector vRet = null;
	if (vJobStorage == null)
	{
		vRet = new Vector<String>(1);
	}
	else
	{
		vRet = new Vector<String>(vJobStorage.size()+1);
	
		Iterator vei = vJobStorage.iterator();
		synchronized(vRet)
		{
			while (vei.hasNext())
			{
				J_TJobParamWrapper vJPW = (J_TJobParamWrapper)vei.next();
				// Only system parameters (null task name) are listed, after pFilter has been
				// applied.
				if(vJPW.getTaskName() == null)
					vRet.addElement(vJPW.getName());
			}
		}
	}
	return vRet;
}

/** Filters all job parameters from the given List according to the given filter parameter
*  @param pJobParameterList list with all job parameters to be filtered. Note that J_TJobParamWrapper objects have to be the vector elements.
*  @param pFilter JobParameter to return (one of the constants of J_TProxy)
*  @return New vector with filtered J_TJobParamWrapper objects
*/
private static Vector FilterJobParameterList(AbstractList pJobParameterList, Short pFilter)
{
	Vector vRet = new Vector<J_TJobParamWrapper>(pJobParameterList.size());
	Iterator vEI = pJobParameterList.iterator();
	synchronized(vRet)
	{
		while (vEI.hasNext())
		{
			J_TJobParamWrapper vJPW = (J_TJobParamWrapper)vEI.next();
			// A filter matching no branch, sJPAll included, yields an empty Vector.
			if (J_TProxy.sJPBCs.equals(pFilter))
			{
				if (vJPW.isBarCode())
					vRet.addElement(vJPW);
			}
			else if (J_TProxy.sJPSRs.equals(pFilter))
			{
				if (vJPW.isStepRepeat())
					vRet.addElement(vJPW);
			}
			else if (J_TProxy.sJPSNs.equals(pFilter))
			{
				if (vJPW.isJDFSmartName())
					vRet.addElement(vJPW);
			}
			else if (J_TProxy.sJPAllExcBCs.equals(pFilter))
			{
				if (!vJPW.isBarCode())
					vRet.addElement(vJPW);
			}	
			else if (J_TProxy.sJPAllExcBCSRs.equals(pFilter))
			{
				if (!vJPW.isBarCode() && !vJPW.isStepRepeat())
					vRet.addElement(vJPW);
			}
			else if (J_TProxy.sJPAllExcBCSRSNs.equals(pFilter))
			{
				if (!vJPW.isBarCode() && !vJPW.isStepRepeat() && !vJPW.isJDFSmartName())
					vRet.addElement(vJPW);
			}
			else if (J_TProxy.sJPAllExcSRSNs.equals(pFilter))
			{
				if (!vJPW.isStepRepeat() && !vJPW.isJDFSmartName())
					vRet.addElement(vJPW);
			}
		}
	}
	return vRet;
}


/** Deletes the passed job parameters from database and cache (does not check if job parameters exist)
*  @param pJobParams The job parameters to be deleted
*/
public void DelJobParams(J_TJobParamWrapper[] pJobParams) throws Exception
{
	// Null or empty input does nothing and fires no event.
	if (pJobParams == null || pJobParams.length <= 0)
		return;

	iJDB.DeleteJobParams(pJobParams);
	for (int i = 0; i < pJobParams.length; i++)
	{
		// Each affected job's cache entry is dropped, once the database holds the change, so its
		// next read reloads from the database. Elements must not be null.
		Vector vJobStorage = (Vector)iCache.remove(pJobParams[i].getJID());
	}
	FireJobParamEvent("JobParamDeleted", pJobParams, null);
}

/** Updates the passed job parameters in database and cache (does not check if job parameters exist)
*  @param pJobParams The job parameters to be updated
*/
public void UpdJobParams(J_TJobParamWrapper[] pJobParams) throws Exception
{
	if (pJobParams == null || pJobParams.length <= 0 ) return;

	iJDB.UpdateJobParams(pJobParams);
	for (int i = 0; i < pJobParams.length; i++)
	{
		Vector vJobStorage = (Vector)iCache.remove(pJobParams[i].getJID());
	}
	FireJobParamEvent("JobParamUpdated", pJobParams, "JobParamValue");
}

/** Adds the passed job parameters to database and cache (does not check if job parameters exist)
*  @param pJobParams The job parameters to be added
*/
public void AddJobParams(J_TJobParamWrapper[] pJobParams) throws Exception
{
	AddJobParams(pJobParams, true, null);
}

/** Adds the passed job parameters to database and cache (does not check if job parameters exist)
*  @param pJobParams The job parameters to be added
*  @param pDoRefreshCache If true, the cached job parameters of the affected jobs are dropped
*  @param pDeleted Job parameters to report as deleted before the add event, may be null
*/
private void AddJobParams(J_TJobParamWrapper[] pJobParams, boolean pDoRefreshCache, J_TJobParamWrapper[] pDeleted) throws Exception
{
	if (pJobParams != null && pJobParams.length > 0)
	{
		iJDB.AddJobParams(pJobParams);
		if (pDoRefreshCache)
		{
			// refresh cache
			for (int i = 0; i < pJobParams.length; i++)
			{
				// Null elements are skipped only here; the database call and the event still
				// receive the whole array.
				if (pJobParams[i] == null) continue;
				Vector vJobStorage = (Vector)iCache.remove(pJobParams[i].getJID());
			}
		}
	}
	// The delete event is fired before the add event, and even when no parameters are added.
	if (pDeleted != null && pDeleted.length > 0)
		FireJobParamEvent("JobParamDeleted", pDeleted, null);
	if (pJobParams != null && pJobParams.length > 0)
		FireJobParamEvent("JobParamAdded", pJobParams, "JobParamValue");
}

/** Tries up to 5 times, waiting 2.5 seconds each, to lock the given job ID
*  @return true if the lock was obtained
*/
private boolean ReqReplLock(String pJobID)
{
	// There are five attempts. wait(2500) releases the monitor and returns on FreeReplLock's
	// notifyAll or after 2.5 s. The lock is not reentrant: a thread already holding pJobID waits
	// out all attempts and gets false.
	int iter = 5;
	synchronized(iReplLocks)
	{
		while (iter > 0)
		{
			iter--;

			if (!iReplLocks.contains(pJobID))
			{
				iReplLocks.add(pJobID);
				return true;
			}
			// An interrupt is swallowed and counts as one more attempt.
			try { iReplLocks.wait(2500); }catch(Throwable e){};
		}
	}
	return false;
}
private void FreeReplLock(String pJobID)
{
	synchronized(iReplLocks)
	{
		iReplLocks.remove(pJobID);
		// notifyAll wakes waiters for every job ID; each rechecks its own.
		iReplLocks.notifyAll();
	}
}

/** Deletes all existing job parameters for a given job and adds the passed job parameters to database and cache
*  @param pJobID ID of the job in question
*  @param pParamIDpattern The likeable pattern for jobparamname to select the jobparameters that will be deleted
*  @param pJobParams The job parameters to be added
*  @return The result of the database delete
*/
int ReplJobParams(String pJobID, String pParamIDpattern, J_TJobParamWrapper[] pJobParams) throws Exception
{
	boolean gotLock = false;
	J_TJobParamWrapper[] vEventJPs = null;
	try
	{
		ArrayList vJPList = new ArrayList(10);
		gotLock = ReqReplLock(pJobID);
		Vector vJobStorage = (Vector)iCache.get(pJobID);
		// Only an already cached list is rewritten. With no entry the cache stays empty, and the
		// next read fetches from the database.
		if (vJobStorage != null)
		{
			Vector vNewParams = null;
			ArrayList events = null;
			// 30 slots of headroom for added parameters: 12 cached entries give an initial
			// capacity of 42.
			vNewParams = new Vector(vJobStorage.size() + 30);
			synchronized(vNewParams)
			{
				// Removed parameters are collected only when events are enabled. Otherwise
				// vEventJPs stays null and no delete event follows.
				if(sSendJPEvents)
					events = new ArrayList(vJobStorage.size());
				Iterator vei = vJobStorage.iterator();
				while (vei.hasNext())
				{
					J_TJobParamWrapper pw = (J_TJobParamWrapper)vei.next();
					// Cached names are matched by plain, case-sensitive prefix.
					if (pw.getName().startsWith(pParamIDpattern))
					{
						if (events != null)
							events.add(pw);
					}
					else
						vNewParams.addElement(pw);
				}
				if(events != null && events.size() > 0)
				{
					vEventJPs = new J_TJobParamWrapper[events.size()];
					events.toArray(vEventJPs);
				}

				if(pJobParams != null && pJobParams.length > 0)
					for (int i = 0; i < pJobParams.length; i++)
						vNewParams.addElement(pJobParams[i]);

				iCache.put(pJobID, vNewParams);
			}
		}
		int vRet = iJDB.DeleteJobParams(pJobID, pParamIDpattern);
		// false keeps the entry just written above; the removed parameters are reported as deleted
		// before the add event.
		AddJobParams(pJobParams, false, vEventJPs);
		return vRet;
	}
	finally
	{
		if (gotLock)
			FreeReplLock(pJobID);
	}
}

/** Streams all job parameters to the the destination URL
*  @param pJobID ID of the job in question
*  @param pDest Destination URL
*/
void setJobHandler(J_TJobHandler pJobHandler)
{
	iJobHandler = pJobHandler;
}

void StreamAllJobParams(String pJobID, BG_TURL pDest)
{
	try
	{
		ELM_TFW.Stream2JobConfigDir(pDest, "jobparams.bin", GetJobParams(pJobID));
	}
	catch(Exception e)
	{
		sLogger.error("StreamJobParams failed for " + pJobID, e);
	}
}

/** Method is called by the EB_TDispatcher. If an event from eventdispatcher is arriving, this method is invoked
*  @param pEvent Event hashtable to be handled
*/
@Override
public void HandleEvent(Hashtable pEvent)
{
	String vOperation = (String)pEvent.get("Operation");
	if (vOperation == null) return;

	if ("JobDeleted".equals(vOperation))
		WhenJobDeleted((String)pEvent.get("ID"), pEvent.get("JobURL"));
	else if ("SHDED".equals(vOperation))
		sLogger.info("shutdown hook");
	else if ("fdbc".equals(vOperation))
		// flush caches
		iCache.clear();
}

/** Handles a job delete event. Deletes all job parameters in the database and caches that
*  had been set to this job.
*  @param pJobID ID of the deleted job.
*  @param pJobURL URL of the job folder of the deleted job (not used).
*/
private void WhenJobDeleted(String pJobID, Object pJobURL)
{
	try
	{
		iJDB.DeleteJobParams(pJobID);
	}
	catch(Exception e){sLogger.error("WhenJobDeleted failed for " + pJobID, e);}

	// cache housekeeping
	iCache.remove(pJobID);
}

/** Sends job parameter events
*  @param pOperation Known operation for the framework
*  @param pJobParams All job parameter wrappers arranged as one array. They are split into one event per job by this routine
*  @param pParamNameForValue JobEvent key for job parameter value. If this param is null the values are not added to the job event
*/
private void FireJobParamEvent(String pOperation, J_TJobParamWrapper[] pJobParams, String pParamNameForValue)
{
	if(!sSendJPEvents)
		return;

	// One event is sent per job ID found in the array.
	for(Iterator vei = Split(pJobParams).entrySet().iterator(); vei.hasNext(); )
	{
		Map.Entry v = (Map.Entry)vei.next();
		FireJobParamEvent(pOperation, (String)v.getKey(), (ArrayList)v.getValue(), pParamNameForValue);
	}
}

/** Sends a job parameter event.
*  @param pOperation Known operation for the framework
*  @param pJobID ID of the job in question
*  @param pJobParams List with all job parameter wrappers
*  @param pParamNameForValue JobEvent key for job parameter value. If this param is null the values are not added to the job event
*  @return The broadcasted event, or null if job parameter events are disabled
*/
private Hashtable FireJobParamEvent(String pOperation, String pJobID, ArrayList pJobParams, String pParamNameForValue)
{
	if(!sSendJPEvents)
		return null;

	Hashtable vEvent = iFW.CreateEvent(pOperation, "ID", pJobID);
	vEvent.put("ElemType", "job");
	vEvent.put("BE", Boolean.TRUE);
	Vector vJobParams = new Vector<Hashtable>(pJobParams.size()+1);
	synchronized(vJobParams)
	{
		Iterator vei = pJobParams.iterator();
		while (vei.hasNext())
		{
			J_TJobParamWrapper p = (J_TJobParamWrapper)vei.next();
			if (p == null) continue;
			// Keys with null values are left out. The value is added only when pParamNameForValue
			// is given, so delete events carry none.
			Hashtable vHT = new Hashtable(3);
			if (p.getID() != null)    vHT.put("JobParamID", p.getID());
			if (p.getName() != null)  vHT.put("JobParam",   p.getName());
			if (pParamNameForValue != null && p.getValue() != null)
				vHT.put(pParamNameForValue, p.getValue());
			vJobParams.addElement(vHT);
		}
		vEvent.put("JobParams", vJobParams);
	}
	iFW.BroadcastEvent(vEvent);
	return vEvent;
}

/** Splits a list of J_TJobParamWrapper to sublists for each jobid found. The result table
*  is a Hashtable of jobid -> ArrayList of J_TJobParamWrapper and has an entry for each jobid found.
*  @param pJobParams J_TJobParamWrapper[] that should be splitted. CAUTION: getJID() is called on each element!
*  @return Hashtable mapping each job ID to its job parameters
*/
private Hashtable Split(J_TJobParamWrapper[] pJobParams)
{
	ArrayList vJPL = null;
	Hashtable vRet = new Hashtable(3);
	try
	{
		// A null element throws in getJID. The error is logged and the table built so far is
		// returned, so later elements get no event.
		for(int i = 0; i < pJobParams.length; i++)
		{
			String vJobID = pJobParams[i].getJID();
			vJPL = (ArrayList)vRet.get(vJobID);
			if(vJPL == null)
			{
				// Sized for the whole array so a single job's list never grows.
				vJPL = new ArrayList(pJobParams.length);
				vRet.put(vJobID, vJPL);
			}
			vJPL.add(pJobParams[i]);
		}
	}
	catch(Throwable e) {sLogger.error("",e);}
	return vRet;
}
}
