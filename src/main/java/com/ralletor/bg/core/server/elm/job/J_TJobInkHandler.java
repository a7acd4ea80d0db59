package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ELM_TFW;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.utl.Cache;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/** Handles the job inks. All requests and events concerning job inks are handled
*  by this class.<BR>
*  There's a cache (Cache class, see below) for the job inks.
*/
public final class J_TJobInkHandler implements EB_IHandler
{
/** Logger for this class */
private static Logger sLogger = Logger.getLogger(J_TJobInkHandler.class);

/** Job inks are cached */
private Cache iCache;

/** Reference to the framework */
private ELM_TFW iFW;

/** Reference to the J_TDB */
private J_TDB iJDB;

/** Constructor
*  @param pFW Reference to the framework
*  @param pJDB Reference to the J_TDB
*/
J_TJobInkHandler(ELM_TFW pFW, J_TDB pJDB)
{
	iFW = pFW;
	iJDB = pJDB;
	// Capacity comes from the system property job.inks.cachesize, 10 when it is unset or not a
	// number.
	iCache = new Cache(Integer.getInteger("job.inks.cachesize", 10).intValue());
	iFW.AddInternalEventListener(this);
}

/** Returns all job inks for the given job, from the memory cache or else from the database
*  @param pJobID ID for job in question
*  @return A Vector holding a J_TInkWrapper instance for each known ink in the given JobID
*  @exception Exception
*/
public Vector GetJobInks(String pJobID) throws Exception
{
	// The cached Vector itself is returned, so every caller and the cache share one instance.
	Vector vJobStorage = (Vector)iCache.get(pJobID);
	if (vJobStorage == null)
	{
		vJobStorage = iJDB.FetchJobInks(pJobID);
		iCache.put(pJobID , vJobStorage);
	}
	return vJobStorage;
}

/** Deletes all job inks from the given job
*  @param pJobID ID of the job in question
*  @exception Exception
*/
public void DelJobInks(String pJobID) throws Exception
{
	// Dropping the entry first means the next GetJobInks reloads from the database instead of
	// serving the old list.
	iCache.remove(pJobID);
	iJDB.DeleteJobInks(pJobID);
	FireJobInkEvent("JobInksDeleted", pJobID, null);
}

/** Deletes all job inks from the given job and sets the given inks
*  @param pJobID ID of the job in question
*  @param pInks New J_TInkWrapper array of job inks
*  @exception Exception
*/
public void SetJobInks(String pJobID, J_TInkWrapper[] pInks) throws Exception
{
	// The entry is dropped, not refilled; the next read loads what was just stored.
	iCache.remove(pJobID);
	iJDB.SetJobInks(pJobID, pInks);
	FireJobInkEvent("JobInksSet", pJobID, pInks);
}

/** Streams all job inks to the the destination URL
*  @param pJobID ID of the job in question
*  @param pDest Destination URL
*/
void StreamAllJobInks(String pJobID, BG_TURL pDest)
{
	try{
		// Any failure, including one from GetJobInks, is logged and not passed to the caller.
		ELM_TFW.Stream2JobConfigDir(pDest, "jobinks.bin", GetJobInks(pJobID));
	}
	catch(Throwable e){sLogger.error("",e);}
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
		WhenJobDeleted((String)pEvent.get("ID"));
	else if ("SHDED".equals(vOperation))
	{
		sLogger.debug("shutdown hook");
	}
	else if ("fdbc".equals(vOperation))
		// flush caches
		iCache.clear();
}

/** Handles a job delete event. Deletes any job inks in the database and caches that
*  had been set to this job.
*  @param pJobID ID of the deleted job.
*/
private void WhenJobDeleted(String pJobID)
{
	try
	{
		// A database failure is only logged; the cache entry below is still removed.
		iJDB.DeleteJobInks(pJobID);
	}
	catch(Throwable e){sLogger.error("",e);}

	// cache housekeeping
	iCache.remove(pJobID);
}

/** Sends a job event when something has changed in the job inks
*  @param pOperation Known operation string for the framework
*  @param pJobID ID of the job in question
*  @param pJobInks Job inks set to that job in a J_TInkWrapper[]. Can be null in the case of a delete event.
*  @return Hashtable containing all data broadcasted
*/
private Hashtable FireJobInkEvent(String pOperation, String pJobID, J_TInkWrapper[] pJobInks)
{
	Hashtable vEvent = iFW.CreateEvent(pOperation, "ID", pJobID);
	vEvent.put("ElemType", "job");
	vEvent.put("BE", Boolean.TRUE);
	// Delete events carry no JobInks key; set events carry the inks as converted by Arr2Vec_cpp.
	if(pJobInks != null) vEvent.put("JobInks", J_TInkWrapper.Arr2Vec_cpp(pJobInks));
	iFW.BroadcastEvent(vEvent);
	return vEvent;
}

}
