/*
 * Keeps client-side caches of entries, pools and devices, filled on demand through a server proxy,
 * and turns server change events into grouped deltas for registered listeners. Start must run
 * before lookups can reach the server: it sets the proxy, resets the queue, sizes or clears the
 * caches, loads all devices, then fires a reset followed by a full device and pool announcement.
 * DBChanged only enqueues events. The queue manager, handed this object as its helper, is either
 * started on its own thread by SetCUI or posted to the Swing event thread after each enqueue.
 * ProcessChanges updates the caches and fires device, pool and entry events, in that order.
 */
package com.ralletor.bg.core.server.mergermon.kernel;

import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.merger.MRG_IMergeDB;
import com.ralletor.bg.core.server.merger.MRG_TBGMProxy;
import com.ralletor.bg.core.server.merger.MRG_TDBEvent;
import com.ralletor.bg.core.server.merger.MRG_TDBG;
import com.ralletor.bg.core.server.merger.MRG_TDevice;
import com.ralletor.bg.core.server.merger.MRG_TEntry;
import com.ralletor.bg.core.server.merger.MRG_TPool;
import com.ralletor.bg.core.server.utl.Cache;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleRequest;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompare;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.SwingUtilities;

class MRGM_TBGMDB implements MRG_IMergeDB,MRGM_IDBQMgrHlp {
	/**
	 * Orders the keys collected by HashtableKeys2Vector.
	 */
	private static final StringCompare	sStringComparer = new StringCompare();
	/**
	 * Created by the first addDBEventListener; while it is null, every fire method returns without
	 * building or sending an event.
	 */
	private Vector                      iDBEventListeners= null;
	private SimpleQueue                 iDBEventQueue;
	private MRG_TBGMProxy               iServerProxy;
	/**
	 * Created once by GetQMgr, so the dedicated thread and every invokeLater post share the same
	 * manager instance.
	 */
	private MRGM_TDBQMgr                iQMgr;
	private Cache       iEntries;
	private Cache       iPools;
	/**
	 * All known devices keyed by id; Start sets it to null so FetchAllDevices replaces it, and
	 * after any FetchAllDevices call it is never null.
	 */
	private Hashtable     iDevices;

	/**
	 * When false, DBChanged posts the queue manager to the Swing event thread after each enqueue;
	 * SetCUI sets it true and starts a dedicated thread instead.
	 */
	private boolean iBlockWhenQEmpty;

	/**
	 * Caches start at capacity 2, below the threshold of 5 that InitializeCaches checks, so the
	 * first Start replaces them with configured sizes.
	 */
	MRGM_TBGMDB() {
		iDBEventQueue   = new SimpleQueue(20,5);
		iEntries		= new Cache(2);
		iPools			= new Cache(2);
		iBlockWhenQEmpty= false;
		iQMgr           = null;
	}

	private void InitializeCaches() {
		// Only the entry cache's capacity is tested, and both caches are replaced together; later
		// Starts keep the configured caches and just empty them.
		if (iEntries.Capacity()<5) {
			iEntries        = new Cache(GetInteger("mergermon.cachesizeE",500));
			iPools			= new Cache(GetInteger("mergermon.cachesizeP",100));
		} else {
			iEntries.clear();
			iPools.clear();
		}
	}

	/**
	 * With the proxy cleared, every later fetch returns without contacting the server, so lookups
	 * answer only from the caches.
	 */
	void Stop() {
		iServerProxy = null;
		iDBEventQueue.StopWorking();
	}

	/**
	 * The order matters: the proxy must be set before FetchAllDevices so the device load reaches
	 * the server, and fireDBReset comes last so listeners read the freshly loaded device table.
	 */
	void Start(MRG_TBGMProxy pBGMProxy) {
		MRG_TDBG.TypeC(2,this,"Reset");
		iServerProxy = pBGMProxy;
		iDBEventQueue.Reset();
		InitializeCaches();
		iDevices = null;
		FetchAllDevices();
		fireDBReset();
	}
	public SimpleQueue GetDBEventQueue() {
		return iDBEventQueue;
	}
	public boolean GetBlockWhenQEmpty() {
		return iBlockWhenQEmpty;
	}
	void SetBlockWhenQEmpty(boolean pBlockWhenEmpty) {
		iBlockWhenQEmpty = pBlockWhenEmpty;
	}
	/**
	 * Calling this more than once starts another thread on the same manager instance.
	 */
	void SetCUI() {
		SetBlockWhenQEmpty(true);
		Start1Qmgr();
	}

	private void Start1Qmgr() {
		(new Thread(GetQMgr(),"MRGM_TDB-QMgr")).start();
	}

	private MRGM_TDBQMgr GetQMgr() {
		if (iQMgr == null ) {
			iQMgr = new MRGM_TDBQMgr(this);
		}
		return iQMgr;
	}

	private boolean IsServerProxyOK() {
		return (iServerProxy != null);
	}

	/**
	 * A null event is only printed; a non-null one is wrapped and queued. Exceptions are printed
	 * rather than passed to the caller.
	 */
	void DBChanged(MRG_TDBEvent pDBEvent) {
		MRG_TDBG.TypeC(2,this,"DBChanged started");
		try {
			if (pDBEvent != null) {
				iDBEventQueue.AddQueueEntry(new SimpleQueueEntry(new SimpleRequest(pDBEvent)));
				if (!iBlockWhenQEmpty) {
					SwingUtilities.invokeLater(GetQMgr());
				}
			} else {
				System.out.println("Received from server:"+pDBEvent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		MRG_TDBG.TypeC(2,this,"DBChanged stopped");
	}
	/**
	 * On a cache miss the single id is fetched and the cache is read again; the result is null
	 * when there is no proxy, the fetch fails or the server does not return the id.
	 */
	public MRG_TEntry GetEntry(String pId) {
		MRG_TEntry lEntry = (MRG_TEntry)iEntries.get(pId);
		if (lEntry == null) {
			Vector lMiss = new Vector(1);
			lMiss.addElement(pId);
			FetchEntries(lMiss);
			lEntry = (MRG_TEntry)iEntries.get(pId);
		}
		return lEntry;
	}

	public MRG_TPool GetPool(String pId){
		MRG_TPool lPool = (MRG_TPool)iPools.get(pId);
		if (lPool == null) {
			Vector lMiss = new Vector(1);
			lMiss.addElement(pId);
			FetchPools(lMiss);
			lPool = (MRG_TPool)iPools.get(pId);
		}
		return lPool;
	}

	/**
	 * The table is loaded first because FetchDevices would otherwise do a full load and return
	 * without looking for the one id.
	 */
	public MRG_TDevice GetDevice(String pId){
		if (iDevices == null) {
			FetchAllDevices();
		}
		MRG_TDevice lDev = (MRG_TDevice)iDevices.get(pId);
		if (lDev == null) {
			Vector lMiss = new Vector(1);
			lMiss.addElement(pId);
			FetchDevices(lMiss);
			lDev = (MRG_TDevice)iDevices.get(pId);
		}
		return lDev;
	}

	public Hashtable GetTimeLimits() {
		return FetchTimeLimits();
	}

	/**
	 * The ids are copied while holding the table's lock and come in Hashtable enumeration order,
	 * not sorted.
	 */
	public String[] GetDevices(){
		Vector lDevices = null;
		if (iDevices == null) {
			FetchAllDevices();
		}
		String[] lResult = null;
		synchronized(iDevices) {
			lResult= new String[iDevices.size()];
			int li = 0;
			for (Enumeration e = iDevices.keys(); e.hasMoreElements(); ) {
				String lK = (String)e.nextElement();
				lResult[li++] = lK;
			}
		}
		return lResult;
	}

	void TriggerServerException(Object pYn) throws Exception {
		MRG_TDBG.TypeC(2,this,"TriggerServerException");
	}

	/**
	 * Returns an array parallel to pIds: cached entries first, then every miss fetched in one
	 * server call. For example, ids [a,b,c] with only a cached give lMiss [null,b,c] and one fetch
	 * of [b,c]; if the server returns only b, the result is [A,B,null]. pIds must hold Strings, or
	 * copyInto throws.
	 */
	MRG_TEntry[] GetEntries(Vector pIds) {
		if(null == pIds) {
			return null;
		} else {
			MRG_TEntry[] lResult = new MRG_TEntry[pIds.size()];
			String[] lMiss = new String[pIds.size()];
			pIds.copyInto(lMiss);
			int lnMiss = 0;
			for (int li=0; li < lMiss.length; li++) {
				MRG_TEntry lEntry = (MRG_TEntry)iEntries.get(lMiss[li]);
				if (lEntry != null) {
					lResult[li] = lEntry;
					// Nulling a hit marks it as resolved, so both later passes skip it.
					lMiss[li] = null;
				} else {
					lnMiss++;
				}
			}
			if (lnMiss>0) {
				Vector lwMiss = new Vector(lnMiss);
				for (int li=0; li < lMiss.length; li++) {
					if (null != lMiss[li]) {
						lwMiss.addElement(lMiss[li]);
					}
				}
				Hashtable lHits = FetchEntries(lwMiss);
				// A null reply skips this loop, so every miss stays null in the result.
				for (int li=0; lHits != null && li < lMiss.length; li++) {
					if (null != lMiss[li]) {
						MRG_TEntry lEntry = (MRG_TEntry)lHits.get(lMiss[li]);
						lResult[li] = lEntry;
					}
				}
			}
			return lResult;
		}
	}
	/**
	 * Replaces the whole table. Without a proxy it keeps the existing table or creates an empty
	 * one, and the finally block ensures a non-null table even after an exception or a null reply.
	 */
	private void FetchAllDevices() {
		if (!IsServerProxyOK()){
			if (iDevices == null) {
				iDevices = new Hashtable(1);
			}
			return;
		} else {
			try {
				iDevices = iServerProxy.GetDevices(null);
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			} finally {
				if (iDevices == null) {
					iDevices = new Hashtable(1);
				}
			}
		}
	}
	/**
	 * Merges the returned devices into the table without removing any; if the table was never
	 * loaded, a full load is done instead.
	 */
	private void FetchDevices(Vector pIds) {
		if (iDevices == null) {
			FetchAllDevices();
			return;
		}
		if (!IsServerProxyOK()){
			return;
		}
		try {
			Hashtable lHits = iServerProxy.GetDevices(pIds);
			if (lHits == null) {
				return;
			}
			for (Enumeration e = lHits.keys(); e.hasMoreElements(); ) {
				String   lId  = (String)e.nextElement();
				Object   lVal = lHits.get(lId);
				iDevices.put(lId,lVal);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Merges the returned pools into the pool cache; a null reply or an exception leaves the cache
	 * unchanged apart from any pools already stored.
	 */
	private void FetchPools(Vector pIds) {
		if (!IsServerProxyOK()){
			return;
		}
		try {
			Hashtable lHits = iServerProxy.GetPools(pIds);
			if (lHits == null) {
				return;
			}
			for (Enumeration e = lHits.keys(); e.hasMoreElements(); ) {
				String   lId  = (String)e.nextElement();
				Object   lVal = lHits.get(lId);
				iPools.put(lId,lVal);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	/**
	 * Also returns the server's map, so GetEntries reads the hits directly from it rather than
	 * from the cache.
	 */
	private Hashtable FetchEntries(Vector pIds) {
		Hashtable lHits = null;
		if (!IsServerProxyOK()){
			return lHits;
		}
		try {
			lHits = iServerProxy.GetEntries(pIds);
			if (lHits == null) {
				return lHits;
			}
			for (Enumeration e = lHits.keys(); e.hasMoreElements(); ) {
				String   lId  = (String)e.nextElement();
				Object   lVal = lHits.get(lId);
				iEntries.put(lId,lVal);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return lHits;
	}

	private Hashtable FetchTimeLimits() {
		Hashtable lHits = null;
		if (!IsServerProxyOK()){
			return lHits;
		}
		try {
			lHits = iServerProxy.GetTimeLimits();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return lHits;
	}

	/**
	 * Applies one server event to the caches and collects what changed per pool and per device,
	 * then notifies listeners once per kind.
	 */
	public void ProcessChanges(MRG_TDBEvent lDBEvent) {
		MRG_TDBG.TypeC(2,this,"Processing changes ...");
		// per pool id: [0] added entries, [1] removed entry ids, [2] updated entries
		Hashtable  lEntryDeltaES = new Hashtable(5);
		Hashtable  lPoolsDelta   = null;
		Hashtable  lPoolsRemove  = null;
		Vector     lDevicesDelta = null;
		Vector     lDevicesRemove= null;
		Hashtable lEntryUpds     = lDBEvent.GetDirtyEntries();
		if (lEntryUpds != null) {
			for (Enumeration e = lEntryUpds.keys(); e.hasMoreElements(); ) {
				String                                  lKey   = (String)e.nextElement();
				MRG_TEntry                              lEntry = (MRG_TEntry)lEntryUpds.get(lKey);
				// The value that put displaces decides the slot: an id not cached before goes to
				// slot 0 (added), one already cached goes to slot 2 (updated).
				Object                                       lRemoved   =  iEntries.put(lKey,lEntry);
				Vector                                lAddedSoFar= (Vector)lEntryDeltaES.get(lEntry.GetPoolId());
				if (lAddedSoFar == null) {
					lAddedSoFar = new Vector(3);
					for (int li = 0; li < 3;  li++) {
						lAddedSoFar.addElement(new Vector(9));
					}
					lEntryDeltaES.put(lEntry.GetPoolId(),lAddedSoFar);
				}
				((Vector)lAddedSoFar.elementAt((lRemoved == null ? 0 : 2))).addElement(lEntry);
			}
		}
		// Pool changes are grouped by device id as [new pool ids, updated pool ids], the same
		// two-slot shape that fireDBReset sends.
		Hashtable lPoolUpds = lDBEvent.GetDirtyPools();
		if (lPoolUpds != null) {
			for (Enumeration e = lPoolUpds.keys(); e.hasMoreElements(); ) {
				String   lKey  = (String)e.nextElement();
				MRG_TPool lPool = (MRG_TPool)lPoolUpds.get(lKey);
				Object lRemoved =  iPools.put(lKey,lPool);
				Vector lAddedSoFar = null;
				// The map is created by the first pool, so the lookup is skipped then because the
				// map is still empty.
				if (lPoolsDelta == null) {
					lPoolsDelta = new Hashtable(5);
				} else {
					lAddedSoFar = (Vector)lPoolsDelta.get(lPool.GetDeviceId());
				}
				if (lAddedSoFar == null) {
					lAddedSoFar = new Vector(2);
					for (int li = 0; li < 2;  li++) {
						lAddedSoFar.addElement(new Vector(9));
					}
					lPoolsDelta.put(lPool.GetDeviceId(),lAddedSoFar);
				}
				((Vector)lAddedSoFar.elementAt((lRemoved == null ? 0 : 1))).addElement(lPool.GetId());
			}
		}
		// Device changes apply only once the table is loaded. Only newly added ids are reported;
		// updates replace the stored device silently.
		if (iDevices != null) {
			Hashtable lDevUpds = lDBEvent.GetDirtyDevices();
			if (lDevUpds != null) {
				for (Enumeration e = lDevUpds.keys(); e.hasMoreElements(); ) {
					String   lKey   = (String)e.nextElement();
					MRG_TDevice lDevice= (MRG_TDevice)lDevUpds.get(lKey);
					if (null == iDevices.put(lKey,lDevice)) { // addition
						if (null == lDevicesDelta) {
							lDevicesDelta = new Vector(5);
						}
						lDevicesDelta.addElement(lKey);
					}
				}
			}
		}

		// The event maps each deleted entry id to its pool id, which is used when the entry is not
		// cached. Removed ids go into slot 1 of the same per-pool triple, so a pool's additions,
		// removals and updates arrive in one event.
		Hashtable lEntryDels = lDBEvent.GetDeletedEntries();
		if (lEntryDels != null) {
			for (Enumeration e = lEntryDels.keys(); e.hasMoreElements(); ) {
				String   lKey   = (String)e.nextElement();
				MRG_TEntry lEntry = (MRG_TEntry)iEntries.remove(lKey);
				String     lPoolId= null;
				if (lEntry == null) {
					lPoolId = (String)lEntryDels.get(lKey);
				} else {
					lPoolId = lEntry.GetPoolId();
				}

				Vector lRemovedSoFar= (Vector)lEntryDeltaES.get(lPoolId);
				if (lRemovedSoFar == null) {
					lRemovedSoFar = new Vector(3);
					for (int li = 0; li < 3;  li++) {
						lRemovedSoFar.addElement(new Vector(9));
					}
					lEntryDeltaES.put(lPoolId,lRemovedSoFar);
				}
				((Vector)lRemovedSoFar.elementAt(1)).addElement(lKey);
			}
		}
		// Pool deletions are grouped by device id in a separate map, using the event's device id
		// when the pool is not cached.
		Hashtable lPoolDels = lDBEvent.GetDeletedPools();
		if (lPoolDels != null) {
			for (Enumeration e = lPoolDels.keys(); e.hasMoreElements(); ) {
				String     lKey   = (String)e.nextElement();
				MRG_TPool   lPool  = (MRG_TPool)iPools.remove(lKey);
				String      lDevId = null;
				if (lPool == null) {
					lDevId = (String)lPoolDels.get(lKey);
				} else {
					lDevId  = lPool.GetDeviceId();
				}

				Vector lRemovedSoFar= null;
				if (lPoolsRemove == null) {
					lPoolsRemove = new Hashtable(5);
				} else {
					lRemovedSoFar = (Vector)lPoolsRemove.get(lDevId);
				}
				if (lRemovedSoFar == null) {
					lRemovedSoFar = new Vector(3);
					lPoolsRemove.put(lDevId,lRemovedSoFar);
				}
				lRemovedSoFar.addElement(lKey);
			}
		}
		// The deleted-device vector is passed on to listeners as it is; when no table is loaded,
		// no removals are reported.
		if (iDevices != null) {
			Vector lDevDels = lDBEvent.GetDeletedDevices();
			if (lDevDels != null) {
				lDevicesRemove = lDevDels;
				for (Enumeration e = lDevDels.elements(); e.hasMoreElements(); ) {
					String     lKey   = (String)e.nextElement();
					iDevices.remove(lKey);
				}
			}
		}
		// Device and pool events are fired even when nothing changed, with null deltas, and the
		// entry event is fired even if its map is empty.
		fireDevicesChanged(lDevicesDelta,lDevicesRemove);
		firePoolsChanged(lPoolsDelta,lPoolsRemove);
		fireEntriesChanged(lEntryDeltaES);
		MRG_TDBG.TypeC(2,this,"Processing changes done.");
	}

	/**
	 * Duplicates are not checked, so a listener added twice receives every event twice.
	 */
	void addDBEventListener(MRGM_IDBEventListener pDBEL) {
		MRG_TDBG.TypeC(2,this,"addDBEventListener:"+pDBEL);
		if (iDBEventListeners == null) {
			iDBEventListeners = new Vector(10);
		}
		iDBEventListeners.addElement(pDBEL);
	}

	void removeDBEventListener(MRGM_IDBEventListener pDBEL) {
		MRG_TDBG.TypeC(2,this,"removeDBEventListener:"+pDBEL);
		if (iDBEventListeners == null) {
			return;
		}
		iDBEventListeners.removeElement(pDBEL);
	}

	private void fireEntriesChanged(Hashtable pEntryDelta){
		if (iDBEventListeners == null) {
			return;
		}
		fireDBEvent(
			new MRGM_TDBEvent(
				this,
				(byte) 1,
				pEntryDelta,
				null
			)
		);
	}
	private void firePoolsChanged(Hashtable pPoolDelta, Hashtable pPoolRemove){
		if (iDBEventListeners == null) {
			return;
		}
		fireDBEvent(
			new MRGM_TDBEvent(
				this,
				(byte) 2,
				pPoolDelta,
				pPoolRemove
			)
		);
	}
	private void fireDevicesChanged(Vector pDevicesDelta, Vector pDevicesRemove){
		if (iDBEventListeners == null) {
			return;
		}
		fireDBEvent(
			new MRGM_TDBEvent(
				this,
				(byte) 3,
				pDevicesDelta,
				pDevicesRemove
			)
		);
	}
	/**
	 * After the reset event, every device id is announced as added in sorted order, and each
	 * device's pool ids are announced as new with an empty updated list.
	 */
	private void fireDBReset(){
		fireDBEvent(
			new MRGM_TDBEvent(
				this,
				(byte) 4,
				null,
				null
			)
		);
		Vector lOneToAll = HashtableKeys2Vector(iDevices);
		fireDevicesChanged(
				lOneToAll,
				null
		);
		Hashtable lAllToAll = new Hashtable(1+lOneToAll.size());
		for (int li = 0; li < lOneToAll.size(); li++) {
			String lDevId = (String)lOneToAll.elementAt(li);
			MRG_TDevice lDev = GetDevice(lDevId);
			if (lDev != null) {
				Vector lDsC = new Vector(2);
				lDsC.addElement(HashtableKeys2Vector(lDev.GetPooles()));
				lDsC.addElement(new Vector(1));
				lAllToAll.put(lDevId,lDsC);
			}
		}
		firePoolsChanged(
			lAllToAll,
			null
		);
	}
	/**
	 * Delivers synchronously on the caller's thread in registration order while holding the
	 * listener vector's lock; an exception from one listener propagates and the later listeners
	 * are not called.
	 */
	private final void fireDBEvent(MRGM_TDBEvent pDBEvent){
		if (iDBEventListeners == null) {
			return;
		}
		synchronized(iDBEventListeners) {
			for (int li = 0; li < iDBEventListeners.size(); li++) {
				((MRGM_IDBEventListener)iDBEventListeners.elementAt(li)).DBChanged(pDBEvent);
			}
		}
	}

	/**
	 * Prints a labelled dump of a table to standard output; a null table prints nothing.
	 */
	static void ShowHashtable(String pS, Hashtable pH){
		if (pH == null) {
			return;
		}
		System.out.println(pS);
		for (Enumeration e = pH.keys(); e.hasMoreElements(); ) {
			Object lK = e.nextElement();
			Object lV = pH.get(lK);
			System.out.println("key:"+lK+"    value:"+lV);
		}
	}

	static void ShowVector(String pS, Vector pV){
		if (pV == null) {
			return;
		}
		System.out.println(pS);
		for (Enumeration e = pV.elements(); e.hasMoreElements(); ) {
			Object lV = e.nextElement();
			System.out.println("val:"+lV);
		}
	}
	/**
	 * Returns the table's keys sorted with the shared comparer, or null for a null table.
	 */
	static SortVector HashtableKeys2Vector(Hashtable pH) {
		SortVector lReturn = null;
		if (pH != null) {
			lReturn = new SortVector(sStringComparer,pH.size());
			for (Enumeration e = pH.keys(); e.hasMoreElements(); ) {
				Object lId = e.nextElement();
				lReturn.addElement(lId);
			}
			lReturn.Sort();
		}
		return lReturn;
	}

	/**
	 * Reads an integer property from the context's properties and falls back to lDefault when
	 * there is no context, no properties, no value or an unparsable value. Any positive final
	 * value is printed, defaults included: for example "abc" for mergermon.cachesizeE prints that
	 * it is set to 500.
	 */
	static int GetInteger(String lId, int lDefault) {
		int lCS = lDefault;
		IContext lContext = Context.getContext();
		if (lContext != null) {
			Properties lProperties = lContext.getBGProperties();
			if (lProperties != null) {
				String lCS_S = lProperties.getProperty(lId);
				if (lCS_S != null) {
					try{
						lCS = Integer.valueOf(lCS_S).intValue();
					}catch( Throwable ignored ) {
					}
				}
				if (lCS > 0) {
					System.out.println (lId+" set to "+lCS);
				}
			}
		}
		return lCS;
	}
}
