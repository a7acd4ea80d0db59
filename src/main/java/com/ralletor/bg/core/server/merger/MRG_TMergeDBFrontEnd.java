/*
 * Keeps per-transaction caches of entries, pools, devices and task housekeeping records in front
 * of a backing MRG_IMergeDBImplementation, and records every change in one pending MRG_TDBEvent.
 * Get methods return the cached object when present; otherwise they load it from the store and
 * cache it. Create, Update and Delete methods change only the caches and the pending event; they
 * do not write to the store. Commit hands the event to the listeners one after another, then
 * applies its deletions and updates to the store, starts a fresh event and empties all four
 * caches. Time limits are kept in no cache and exist here only as event records.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgtypes.BG_TStreamer;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UniqIdFactory;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class MRG_TMergeDBFrontEnd
	implements MRG_IMergeDBS, MRG_IDBEventGenerator
{
	////////////////////////////////////////////////////////////////////////// VARIABLES
	// Temporary cache for current transaction. Cache must be cleared at
	// the end of the transaction !
	private Hashtable		iEntries;
	/**
	 * Pool, device and housekeeping caches keyed by object id, with the same lifetime as iEntries:
	 * filled by Create, Get and Update, emptied only by Clear during Commit.
	 */
	private Hashtable		iPools;
	private Hashtable		iDevices;
	private Hashtable		iTaskHousekeeping;


	/**
	 * Backing store, read on cache misses and by GetDevices and GetTimeLimits, and written only
	 * from DBChanged during Commit.
	 */
	private MRG_IMergeDBImplementation	iDB;
	/**
	 * One-shot slot: ConsumeServerState returns it once and resets it to null.
	 */
	private Object						iServerState;	// restart state of the server

	// DBEventGeneration
	private MRG_TDBEvent	iDBEvent;
	/**
	 * Listeners are called in the order they were added. Vector.addElement does not check for
	 * duplicates, so a listener added twice is called twice, and RemoveDBEventListener removes
	 * only its first occurrence.
	 */
	private Vector			iListeners;

	/**
	 * May stay null, in which case caught exceptions are printed to standard error instead.
	 */
	private MRG_ILogger		iLogger;

	//////////////////////////////////////////////////////////////////////////  CONSTRUCTORS
	public MRG_TMergeDBFrontEnd(MRG_IMergeDBImplementation inDB)
	{
		iDB = inDB;

		iEntries = new Hashtable(200);
		iPools = new Hashtable(80);
		iDevices = new Hashtable(20);
		iTaskHousekeeping = new Hashtable(100);

		// The event must exist before any Create, Update or Delete call, because each of them
		// records into it.
		InitDBEvent();
		iServerState = null;

		iListeners = new Vector(4);
	}
	/////////////////////////////////////////////////////// METHODS
	void SetLogger(MRG_ILogger inLogger)
	{
		iLogger = inLogger;
	}
	////////////////////////////////////////////////////////////////////////// MRG_IMergeDBS interface
	@Override
	public void AddDBEventListener(MRG_IDBEventListener inListener)
	{
		iListeners.addElement(inListener);
	}
	@Override
	public void RemoveDBEventListener(MRG_IDBEventListener inListener)
	{
		iListeners.removeElement(inListener);
	}
	private void InitDBEvent()
	{
		iDBEvent = new MRG_TDBEvent(this);
	}

	@Override
	public MRG_TEntry	CreateEntry(MRG_TPool				inPool,
									BG_TURL					inURL,	 	
									Object					inMetaData,
									Vector					inDependsOn,
									int						inPriority,
									Vector					inLinks,
									int						inRank,
									int						inGroup,
									boolean					inFiltered,
									Hashtable			    inAlias,
									String					inName,
									String					inDescription,
									boolean					inMarked,
									long					inTimeLimit)
	{
		// Generate unique id
		String		id;

		// Entry ids get the "E" prefix; pools use "P" and time limits "T", so each kind is
		// generated separately.
		id = UniqIdFactory.GenerateUniqId("E", null);

		// Create new entry
		MRG_TEntry	entry;
		entry = new MRG_TEntry(id,
									  inPool, inURL, inMetaData,
									  inDependsOn, inPriority, inLinks, 
									  inRank, inGroup, inFiltered,
									  inAlias, inName, inDescription, 
									  inMarked, inTimeLimit);

		// Store entry in cache
		iEntries.put(id, entry);

		// Notify db of modification
		iDBEvent.AddDirtyEntry(entry);

		// Notify db of modification in associated pool
		iDBEvent.AddDirtyPool(inPool);

		// Set timelimit if specified
		if(inTimeLimit > 0)
		{
			// A time limit is created only when inTimeLimit is positive, so zero or a negative
			// value leaves the deadline id unset. The id is stored on the entry so that
			// DeleteEntry can later record the time limit's deletion.
			String		timeLimitId;
			timeLimitId = CreateTimeLimit(id, inTimeLimit).GetId();
			entry.SetDeadLineId(timeLimitId);
		}

		return(entry);
	}

	@Override
	public MRG_TEntry	CloneEntry(MRG_TEntry inEntry)
	{
		// Generate unique ID
		String		id;

		id = UniqIdFactory.GenerateUniqId("E", null);

		MRG_TEntry	entry;
		// The copy receives a fresh id so that it gets its own cache slot and does not replace the
		// source entry. The pool lookup uses the source entry's pool id, and a pool that cannot be
		// found is simply not marked dirty.
		entry = (MRG_TEntry) inEntry.clone();
		entry.SetId(id);

		// Store in cache
		iEntries.put(id, entry);

		// Notify db of modification
		iDBEvent.AddDirtyEntry(entry);

		// Notify db of modification in pool (if it exists already)
		MRG_TPool	pool;
		pool = GetPool(inEntry.GetPoolId());
		if(pool != null) iDBEvent.AddDirtyPool(pool);

		return(entry);
	}

	@Override
	public MRG_TEntry	GetEntry(String inId)
	{
		// See if it is in cache
		MRG_TEntry	entry;
		// A cache hit returns immediately, so any change made earlier in the transaction is
		// visible without a store read.
		entry = (MRG_TEntry) iEntries.get(inId);

		// Try to get it from the database, if not found in cache
		if(entry == null)
		{
			try
			{
				// Store failures are logged and null is returned. A null result is not cached, so
				// the next call queries the store again.
				entry = iDB.GetEntry(inId);
				if(entry != null) iEntries.put(inId, entry);
			}
			catch(Exception ex)
			{
				if(iLogger != null)
					iLogger.Log(ex);
				else
					ex.printStackTrace();
			}
		}

		return(entry);
	}
	@Override
	public boolean	DeleteEntry (String inId)
	{
		// See if it is in cache
		MRG_TEntry  entry;
		// If the entry was not cached, GetEntry loads it and caches it again as a side effect,
		// which is why the id is removed a second time right after. The deletion is recorded even
		// when no entry is found, with an empty pool id.
		entry = (MRG_TEntry) iEntries.remove(inId);

		// Try to get it from the database, if not found in cache
		if(entry == null) entry = GetEntry(inId);
		iEntries.remove(inId);

		// Remove cross references 
		String		poolId = "";
		if(entry != null)
		{
			// Get associated pool id
			poolId = entry.GetPoolId();
			// Notify db of modification in pool
			MRG_TPool		pool;
			pool = GetPool(entry.GetPoolId());
			if(pool != null) iDBEvent.AddDirtyPool(pool);
			String	timeLimitId;
			timeLimitId = entry.GetDeadLineId();
			if(timeLimitId != null)
			{
				// Remove associated time limit
				TimeLimitSatisfied(timeLimitId);
			}
		}

		// Notify db of deletion
		iDBEvent.AddDeletedEntry(inId, poolId);

		// Return true if entry found
		return(entry != null);
	}
	/**
	 * Always returns true. Caching the given instance means later GetEntry calls in this
	 * transaction return this same object.
	 */
	@Override
	public boolean	UpdateEntry (MRG_TEntry inEntry)
	{
		iDBEvent.AddDirtyEntry(inEntry);
		iEntries.put(inEntry.GetId(), inEntry);
		return(true);
	}


	@Override
	public MRG_TPool	CreatePool(MRG_TDevice		inDevice,
								   int				inWidth,
								   int				inHeight,
								   boolean			inAlwaysOn,				
								   String			inIndexingPolicy,
								   double			inMinDuration,
								   double			inMaxDuration,
								   Hashtable		inAttributes,
								   boolean			inFiltered,
								   boolean			inLocked,
								   int				inDebugLevel)
	{
		// Generate unique id
		String	id;
		id = UniqIdFactory.GenerateUniqId("P", null);

		// Create new pool
		MRG_TPool		pool;
		// Unlike CreateEntry, no time limit is involved here; the pool and its device are both
		// marked dirty so that the device is rewritten at Commit.
		pool = new MRG_TPool(id, inDevice, inWidth, inHeight,
							 inAlwaysOn, inIndexingPolicy, inMinDuration, inMaxDuration,
							 inAttributes, inFiltered, inLocked, inDebugLevel);

		// Store in cache
		iPools.put(id, pool);

		// Notify db of modification
		iDBEvent.AddDirtyPool(pool);

		// notify db of modification in associated device
		iDBEvent.AddDirtyDevice(inDevice);

		
		return(pool);
	}


	@Override
	public MRG_TPool	GetPool(String inId)
	{
		// See if it is in cache
		MRG_TPool		pool;
		pool = (MRG_TPool) iPools.get(inId);

		// Try to get it from the database, if not found in cache
		if(pool == null)
		{
			try
			{
				pool = iDB.GetPool(inId);
				if(pool != null) iPools.put(inId, pool);
			}
			catch(Exception ex)
			{
				if(iLogger != null)
					iLogger.Log(ex);
				else
					ex.printStackTrace();
			}
		}

		return(pool);
	}

	@Override
	public boolean	DeletePool (String inId)
	{
		// See if it is in cache
		MRG_TPool		pool;
		// Same pattern as DeleteEntry: a pool found only in the store is re-cached by GetPool and
		// then removed again. Its device id, or "" if the pool is missing, is recorded with the
		// deletion.
		pool = (MRG_TPool) iPools.remove(inId);

		// Try to get it from the database, if not found in cache
		if(pool == null) pool = GetPool(inId);
		iPools.remove(inId);

		// Remove cross references 
		String			deviceId = "";
		if(pool != null)
		{
			// Get associated device id
			deviceId = pool.GetDeviceId();
			// Notify db of modification in associated device
			MRG_TDevice		device;
			device = GetDevice(pool.GetDeviceId());
			if(device != null) iDBEvent.AddDirtyDevice(device);
		} 
		// Notify db of deletion
		iDBEvent.AddDeletedPool(inId, deviceId);

		return(pool != null);
	}

	@Override
	public boolean	UpdatePool (MRG_TPool inPool)
	{
		iDBEvent.AddDirtyPool(inPool);
		iPools.put(inPool.GetId(), inPool);
		return(true);
	}


	/**
	 * The caller supplies the id, so a device already cached under that id is replaced.
	 */
	@Override
	public MRG_TDevice		CreateDevice(String inId)
	{
		MRG_TDevice	device;
		device = new MRG_TDevice(inId);
		iDevices.put(inId, device);
		iDBEvent.AddDirtyDevice(device);
		return(device);
	}

	@Override
	public MRG_TDevice		GetDevice(String inId)
	{
		// See if it is in cache
		MRG_TDevice		device;
		device = (MRG_TDevice) iDevices.get(inId);

		// Try to get it from the database, if not found in cache
		if(device == null)
		{
			try
			{
				device = iDB.GetDevice(inId);
				if(device != null) iDevices.put(inId, device);
			}
			catch(Exception ex)
			{
				if(iLogger != null)
					iLogger.Log(ex);
				else
					ex.printStackTrace();
			}
		}
		return(device);
	}
	@Override
	public boolean		DeleteDevice (String inId)
	{
		Object		o;
		// Unlike DeleteEntry and DeletePool, there is no store lookup. The result is true only if
		// the device was cached in this transaction, but the deletion is recorded either way.
		o =	iDevices.remove(inId);
		iDBEvent.AddDeletedDevice(inId);
		return(o != null);
	}

	@Override
	public boolean	UpdateDevice	(MRG_TDevice inDevice)
	{
		iDBEvent.AddDirtyDevice(inDevice);
		iDevices.put(inDevice.GetId(), inDevice);
		return(true);
	}

	@Override
	public String[]	GetDevices()
	{ 
		// Reads the store directly, which is written only at Commit, so devices created or deleted
		// since the last Commit are not reflected here.
		return(iDB.GetDevices()); 
	}


	@Override
	public MRG_ITaskHkp	CreateTaskHkp(String	   inId,
									  String	   inAddress,
									  AT_TTicket   inTicket)
	{
		MRG_TTaskHkp	hkp;
		hkp = new MRG_TTaskHkp(inId, inAddress, inTicket);
		iTaskHousekeeping.put(inId, hkp);
		iDBEvent.AddDirtyTaskHkp(hkp);
		return(hkp);
	}
	@Override
	public MRG_ITaskHkp	GetTaskHkp(String inId)
	{
		MRG_ITaskHkp   hkp;

		// See if it is in cache
		hkp = (MRG_ITaskHkp) iTaskHousekeeping.get(inId);

		if(hkp == null)
		{
			try
			{
				hkp = iDB.GetTaskHkp(inId);
				if(hkp != null) iTaskHousekeeping.put(inId, hkp);
			}
			catch(Exception ex)
			{
				if(iLogger != null)
					iLogger.Log(ex);
				else
					ex.printStackTrace();
			}
		}

		return(hkp);
	}
	@Override
	public boolean		DeleteTaskHkp(String inId)
	{
		MRG_ITaskHkp   hkp;
		// The deletion is recorded before the cache check, so it reaches the store at Commit even
		// when this returns false.
		iDBEvent.AddDeletedTaskHkp(inId);
		hkp = (MRG_ITaskHkp) iTaskHousekeeping.remove(inId);
		return(hkp != null);
	}
	@Override
	public boolean		UpdateTaskHkp(MRG_ITaskHkp inTaskHkp)
	{
		iDBEvent.AddDirtyTaskHkp(inTaskHkp);
		iTaskHousekeeping.put(inTaskHkp.GetId(), inTaskHkp);
		return(true);
	}

	// TimeLimit management
    private MRG_TTimeLimit	CreateTimeLimit(String inEntryId, long inTimeOut)
	{
		// Generate unique id
		String	id;
		// The time limit is only recorded as dirty in the event, and DBChanged inserts it into the
		// store at Commit; GetTimeLimits therefore does not see it before then.
		id = UniqIdFactory.GenerateUniqId("T", null);

		MRG_TTimeLimit		timeLimit;
		timeLimit = new MRG_TTimeLimit(id, inEntryId, inTimeOut);
		// Add dirty timelimit to dbevent
		iDBEvent.AddDirtyTimeLimit(timeLimit);

		return(timeLimit);
	}
	private void  TimeLimitSatisfied(String inTimeLimitId)
	{
		// No need to delete it from the cache (it's not there)
		iDBEvent.AddDeletedTimeLimit(inTimeLimitId);
	}
	@Override
	public Hashtable	GetTimeLimits()
	{
		// Comes straight from the store, so time limits created or deleted in the open transaction
		// are not included.
		return(iDB.GetTimeLimits());
	}

	// ServerState management
	public void   SetServerState(Object inState)
	{
		iServerState = inState;
	}
	/**
	 * For example, after SetServerState(s) the first call returns s and a second call returns null
	 * until SetServerState is called again.
	 */
	public Object ConsumeServerState()
	{
		Object   state;
		state = iServerState;
		iServerState = null;
		return(state);
	}




	/////////////////////////////////////////////////////////// TRANSACTIONS
	@Override
	public void		Commit(boolean inPassivate)
	{
		// The caches are emptied whether or not anything was fired, so the next transaction reads
		// every object from the store again.
		fireDBChanged();
		Clear();

	}
	private void	Clear()
	{
		iEntries.clear();
		iPools.clear();
		iDevices.clear();
		iTaskHousekeeping.clear();
	}

	private void		fireDBChanged()
	{
		// A clean event is kept and reused without notifying anyone. After firing, a new event
		// replaces it so that the same changes are not applied again at the next Commit.
		if(iDBEvent == null) 
		{
			InitDBEvent();
		} 
		else if(iDBEvent.IsDirty()) 
		{
			// fire event
			fireDBEvent(iDBEvent);

			// Now all listeners are finished
			// init a new dbevent
			InitDBEvent();
		}
	}
	/**
	 * Listeners run one at a time on the calling thread and see the event before the store is
	 * written. An exception thrown by a listener propagates out of Commit, skipping DBChanged, the
	 * new event and Clear.
	 */
	void		fireDBEvent(MRG_TDBEvent	inDBEvent)
	{
		// Propagate the change to all listeners
		if(iListeners.size() > 0)
		{	
			// Enforce serial execution of listeners
			Enumeration		listeners;
			listeners = iListeners.elements();
			while(listeners.hasMoreElements())
			{
				MRG_IDBEventListener    listener;	
				listener = (MRG_IDBEventListener) listeners.nextElement();
				listener.DBChanged(inDBEvent);
			}
		}

		DBChanged(inDBEvent);
	}

	private void		DBChanged(MRG_TDBEvent	inDBEvent)
	{
		// One try block covers every step. If, say, the second DeleteEntry call throws, the
		// remaining deletions and all updates are skipped and the exception is only logged.
		// fireDBChanged then still replaces the event, so those pending changes are dropped.
		try
		{
			// Remove deleted objects from database (if there)
				Hashtable	deletedEntries;
				// Only the keys (object ids) of the deleted-entry and deleted-pool tables are
				// used; deleted devices, task records and time limits come as Vectors of ids.
				deletedEntries = inDBEvent.GetDeletedEntries();
				if(deletedEntries != null)
				{
					Enumeration	ids;
					ids = deletedEntries.keys();
					while(ids.hasMoreElements())
					{
						String	id;
						id = (String) ids.nextElement();
						iDB.DeleteEntry(id);
					}
				}
				Hashtable	deletedPools;
				deletedPools = inDBEvent.GetDeletedPools();
				if(deletedPools != null)
				{
					Enumeration		ids;
					ids = deletedPools.keys();
					while(ids.hasMoreElements())
					{
						String	id;
						id = (String) ids.nextElement();
						iDB.DeletePool(id);
					}
				}
				Vector	deletedDevices;
				deletedDevices = inDBEvent.GetDeletedDevices();
				if(deletedDevices != null)
				{
					for(int i = 0; i < deletedDevices.size(); i++)
					{
						String	id;
						id = (String) deletedDevices.elementAt(i);
						iDB.DeleteDevice(id);
					}
				}
				Vector	deletedTaskHkp;
				deletedTaskHkp = inDBEvent.GetDeletedTaskHkps();
				if(deletedTaskHkp != null)
				{
					for(int i = 0; i < deletedTaskHkp.size(); i++)
					{
						String	id;
						id = (String) deletedTaskHkp.elementAt(i);
						iDB.DeleteTaskHkp(id);
					}
				}
				Vector	deletedTimeLimits;
				deletedTimeLimits = inDBEvent.GetDeletedTimeLimits();
				if(deletedTimeLimits != null)
				{
					for(int i = 0; i < deletedTimeLimits.size(); i++)
					{
						String	id;
						id = (String) deletedTimeLimits.elementAt(i);
						iDB.DeleteTimeLimit(id);
					}
				}

			// Update all modified objects
				Hashtable	dirtyEntries;
				// Deletions are applied before any dirty object is written back.
				dirtyEntries = inDBEvent.GetDirtyEntries();
				if(dirtyEntries != null)
				{
					Enumeration	elements;
					elements = dirtyEntries.elements();
					while(elements.hasMoreElements())
					{
						MRG_TEntry   entry;
						entry = (MRG_TEntry) elements.nextElement();
						iDB.UpdateEntry(entry);
					}
				}
				Hashtable	dirtyPools;
				dirtyPools = inDBEvent.GetDirtyPools();
				if(dirtyPools != null)
				{
					Enumeration	elements;
					elements = dirtyPools.elements();
					while(elements.hasMoreElements())
					{
						MRG_TPool   pool;
						pool = (MRG_TPool) elements.nextElement();
						iDB.UpdatePool(pool);
					}
				}
				Hashtable	dirtyDevices;
				dirtyDevices = inDBEvent.GetDirtyDevices();
				if(dirtyDevices != null)
				{
					Enumeration	elements;
					elements = dirtyDevices.elements();
					while(elements.hasMoreElements())
					{
						MRG_TDevice		device;
						device = (MRG_TDevice) elements.nextElement();
						iDB.UpdateDevice(device);
					}
				}
				Hashtable	dirtyTaskHkps;
				dirtyTaskHkps = inDBEvent.GetDirtyTaskHkps();
				if(dirtyTaskHkps != null)
				{
					Enumeration	elements;
					elements = dirtyTaskHkps.elements();
					while(elements.hasMoreElements())
					{
						MRG_TTaskHkp		taskHkp;
						taskHkp = (MRG_TTaskHkp) elements.nextElement();
						iDB.UpdateTaskHkp(taskHkp);
					}
				}
				Hashtable	dirtyTimeLimits;
				dirtyTimeLimits = inDBEvent.GetDirtyTimeLimits();
				if(dirtyTimeLimits != null)
				{
					Enumeration	elements;
					elements = dirtyTimeLimits.elements();
					while(elements.hasMoreElements())
					{
						MRG_TTimeLimit		timeLimit;
						timeLimit = (MRG_TTimeLimit) elements.nextElement();
						// Time limits are inserted rather than updated, because each dirty one was
						// newly created by CreateTimeLimit.
						iDB.InsertTimeLimit(timeLimit);
					}
				}
		}
		catch(Exception ex)
		{
			if(iLogger != null)
				iLogger.Log(ex);
			else
				ex.printStackTrace();
		}
	}
	/////////////////////////////////////////////////////////// DUMP
	void	DumpDB(PrintWriter inPrintWriter) throws Exception
	{
		// Reports the store's contents only; uncommitted cache contents are not included.
		iDB.Dump(inPrintWriter);
	}
	/////////////////////////////////////////////////////////// TEST
	private static void  StreamTest(Object inObject)
	{

		System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		try
		{
			// Streams the object 1000 times with each of the two streamers and prints the elapsed
			// wall-clock milliseconds for each. Failures are printed and do not propagate.
			int		cycles = 1000;
			long	time1, time2, time3, time4;
			time1 = System.currentTimeMillis();
			for(int i = 0; i < cycles; i++)
			{
				BG_TStreamer.Stream(inObject);
			}
			time2 = System.currentTimeMillis();
			System.out.println("BGStreaming for " + inObject.getClass().getName()
							   + ":" + (time2 - time1) + " millisecs");

			time3 = System.currentTimeMillis();
			for(int i = 0; i < cycles; i++)
			{
				MRG_TDBEvent.JStream(inObject);
			}
			time4 = System.currentTimeMillis();
			System.out.println("JStreaming for " + inObject.getClass().getName()
							   + ":" + (time4 - time3) + " millisecs");


		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		System.out.println("YYYYYYYYYYYYYYYYYYYYYYYYYYYYY");

	}
    ////////////////////////////////////////////////////////////

}
