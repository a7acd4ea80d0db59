package com.ralletor.bg.core.server.gen.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that can manage a variable number of pooled resources
 *
 * @param <T> the resource type
 */
public abstract class DB_TResourcePool<T>
{
	/**
	 * Shared by every pool subclass; the housekeeper uses it too.
	 */
	protected static Logger sLogger = LoggerFactory.getLogger(DB_TResourcePool.class);

	/**
	 * The housekeeper thread that runs all the ResourcePool instances.
	 */
	private static final THouseKeeper sHouseKeeper = new THouseKeeper();

	// Counts the pools made with the default name, so each gets its own name.
	private static final AtomicInteger sDefaultNameCount = new AtomicInteger();


	// Stops the HouseKeeper Thread
	public static void Stop()
	{
		sHouseKeeper.Stop();
	}

	private long iExpirationTime;	// expiration time in ms
	private int iPeakSize; 	// highest seen number of resources in the pool
	private int iMaxSize;    // maximum number of resources in the pool
	private Hashtable<T,Long> iLocked, iUnLocked;	// Hashtable for the locked/unlocked resources
	private boolean iStopped;

	private int iOccOutOfResources = 0; 	// # occurences where resources where requested but none available
	private int iOccResourceCreation = 0;	// # occurences where resources had to be created
	private int iOccResourceUsage = 0; 		// # occurences where resources have been taken from this pool to be used
	private int iOccResourceExpired = 0; 	// # occurences where resources existing in the pool were expired
	private int iOccResourceTooMany = 0; 	// # occurences where resources existing in the pool were expired because there were too many of it in the pool
	private String iName;


	/**
	 * Create a new pool with a default name "ResourceWatcher-N", N counting such pools.
	 */
	public DB_TResourcePool(long lExpirationTime, int lMaxSize, int iCapacity) {
		this("ResourceWatcher-" + sDefaultNameCount.incrementAndGet(), lExpirationTime, lMaxSize, iCapacity);
	}

	/**
	 * Create a new pool for your specific type of resources.
	 *
	 * @param lExpirationTime the maximum time period that a resource can remain in the pool and unused;
	 *                        after this period, the resource will get expired.
	 * @param lMaxSize the maximum number of resources (in pool and used); 0 means infinite or 'no maximum'
	 */
	public DB_TResourcePool(String name, long lExpirationTime, int lMaxSize, int iCapacity) {
		iName = name;
		iStopped = false;
		iExpirationTime = lExpirationTime;
		iMaxSize = lMaxSize;
		iLocked = new Hashtable<T,Long>(iCapacity);
		iUnLocked = new Hashtable<T,Long>(iCapacity);

		// register ourselves with the house keeper that runs in the background and invokes our RecallChecking() periodically
		sHouseKeeper.registerPool(this);
	}


	public void SetExpirationTime(long lExpTime) {
		iExpirationTime = lExpTime;
		// A trigger is sent so the new limit is applied without waiting for the next sweep.
		TriggerCleanUpper();
	}
	/**
	 * Sets the maximum number of entries in the pool.
	 */
	public void SetMaximum(int lMaxSize) {
		iMaxSize = lMaxSize;
		TriggerCleanUpper();
	}


	/**
	 * Returns the maximum number of entries in the pool. Returns 0 in case there
	 * are no restrictions on the maximum size of the pool.
	 */
	public int GetMaxSize() {
		return iMaxSize;
	}

	/**
	 * Returns the highest number of entries seen in the pool.
	 */
	public int GetPeakSize() {
		return iPeakSize;
	}

	/**
	 * Returns the expiration time pool maintenance in ms
	 */
	public long GetExpirationTime() {
		return iExpirationTime;
	}

	/**
	 * Returns the current number of checked out entries.
	 */
	public int GetNumberOfCheckedOut() {
		return iLocked.size();
	}


	/**
	 * Returns the current number of free entries.
	 */
	public int GetNumberOfFree() {
		return iUnLocked.size();
	}

	// Returns the amount of times the pool was out of resources (resources were created on the fly instead of being pooled)
	int GetTimesOutOfResource() { return iOccOutOfResources; }

	// Returns the amount of times the resources were created
	int GetTimesResourceCreation() { return iOccResourceCreation; }

	/** See {@link #GetDebugInfo2()}. */
	public Vector<String> GetDebugInfo() {
		Vector<String> v = new Vector<String>(10);

		v.addElement("Resource Expiration: " + GetExpirationTime());
		v.addElement("Resource Maximum: " + GetMaxSize());
		v.addElement("Resource    Used: "+ GetNumberOfCheckedOut());
		v.addElement("Resource  UnUsed: "+ GetNumberOfFree());
		v.addElement("Times Resource Created               : "+GetTimesResourceCreation());
		v.addElement("Times no Resource available from pool: "+GetTimesOutOfResource());
		v.addElement("Times Resource Used                  : "+iOccResourceUsage);
		v.addElement("Times Resource Expired               : "+iOccResourceExpired);
		v.addElement("Times Resource too many              : "+iOccResourceTooMany);
		v.addElement("Highest number of Resources in pool  : "+iPeakSize);

		return v;
	}

	/**
	 * Return a <b>map</b> of debug info with the following possible keys:
	 * <ul><li>exp = expiry time</li>
	 * <li>max = maximum size</li>
	 * <li>peak = highest seen pool size</li>
	 * <li>used = checked out</li>
	 * <li>unused = pooled, but not checked out</li>
	 * <li>created = number of times resources were created</li>
	 * <li>usage = times pooled resources were used</li>
	 * <li>notavailable = times there was no resource available but one was created on the fly</li>
	 * <li>expired = times resources were expired</li>
	 * <li>toomany = times resources were expired because there were too many</li>
	 * </ul>
	 * @return the map
	 */
	public HashMap<String, Number> GetDebugInfo2() {
		HashMap<String, Number> m = new HashMap<String, Number>(6);

		m.put("exp", GetExpirationTime());
		m.put("max", GetMaxSize());
		m.put("peak", GetPeakSize());
		m.put("used", GetNumberOfCheckedOut());
		m.put("unused", GetNumberOfFree());
		m.put("created", GetTimesResourceCreation());
		m.put("notavailable", GetTimesOutOfResource());
		m.put("usage", iOccResourceUsage);
		m.put("expired", iOccResourceExpired);
		m.put("toomany", iOccResourceTooMany);

		return m;
	}


	// called from outside and clears all the statistics
	public void resetDebugInfo() {
		iOccOutOfResources = 0;
		iOccResourceCreation = 0;
		iOccResourceUsage = 0;
		iOccResourceExpired = 0;
		iOccResourceTooMany = 0;
	}


	/**
	 * Shut down the resource pool
	 *
	 * @param blocking if true, only returns if there are no more checked out entries
	 */
	public synchronized void ShutDown(boolean blocking) {
		// true maps to 0 (wait until everything is checked in), false maps to -1 (return at once).
		ShutDown(blocking ? 0 : -1);
	}

	/**
	 * Shut down the resource pool
	 *
	 * @param timeout &lt;0 for no blocking, 0 to block until all entries are checked in, or timeout in ms
	 */
	public synchronized void ShutDown(long timeout) {
		iStopped = true;
		// The housekeeper stops calling RecallChecking for this pool.
		sHouseKeeper.unregisterPool(this);
		// Free resources are expired immediately. Resources still checked out are expired as they
		// come back, through iStopped in CheckIn.
		FreeAllUnLocked();
		if (timeout >= 0) {
			while (iLocked.size()>0) {
				// wait releases the monitor so CheckIn can run and call notifyAll.
				try {wait(timeout);} catch (Throwable t) {}
				if (timeout > 0) break; // a positive timeout waits only once
			}
		}
	}


	/**
	 * Get a view on all resources currently checked out.
	 * WARNING: Accessing the resources in this list may cause freezing or
	 * other unwanted behavior depending on the implementation!
	 *
	 * @return an unmodifiable set of the used resources
	 */
	protected Set<T> getCheckedOutResources() {
		// The view is backed by the live table, so it changes as resources move.
		return Collections.unmodifiableSet(iLocked.keySet());
	}

	/**
	 * Get a view on all currently free resources.
	 *
	 * @return an unmodifiable set of the currently free resources
	 */
	protected Set<T> getFreeResources() {
		return Collections.unmodifiableSet(iUnLocked.keySet());
	}

	/**
	 * Override this method to create a new resource of the type you manage.
	 *
	 * @return the new instance.
	 */
	public abstract T CreateResource();



	/**
	 * This is called from CheckOut with the pool monitor held. false makes the pool expire the
	 * resource.
	 */
	public abstract boolean ValidateResource(T resource);

	/**
	 * This is called with the pool monitor held. The wrappers below count the case first.
	 */
	public abstract void ExpireResource(T resource);

	private synchronized void ExpireResource_(T resource) {
		iOccResourceExpired++;
		ExpireResource(resource);
	}


	private synchronized void TooManyResource_(T resource) {
		iOccResourceTooMany++;
		ExpireResource(resource);
	}


	/**
	 * Check out a resource
	 *
	 * @return a resource, or <code>null</code> if the pool is stopped
	 * or no resource could be created
	 */
	public synchronized T CheckOut() {
		if (iStopped) return null;

		long now = System.currentTimeMillis();
		T t = null;
		if (iUnLocked.size() > 0) {
			// Hashtable's keys() Enumeration is not fail-fast, so removing entries while
			// enumerating does not throw.
			Enumeration<T> enumel = iUnLocked.keys();
			while(t==null && enumel.hasMoreElements()) {
				t = enumel.nextElement();
				iUnLocked.remove(t);
				// Resources that fail validation are expired and counted, and the search moves on
				// to the next free one.
				if (ValidateResource(t)) {
					// t is still valid then
					iLocked.put(t, now);
				} else {
					// object failed validation
					ExpireResource_(t);
					t = null;
				}
			}
		}
		// The maximum never blocks creation here. Reaching it only counts an out-of-resources
		// case, and CheckMaxSize later trims free entries.
		if (t == null) {
			// no objects available, create a new one
			if (NeedSizeChecking()) {
				if (iLocked.size() + iUnLocked.size() >= iMaxSize)
				{
					iOccOutOfResources++;	// this is also 'out of resources', but by choice
				}
			}
			else
			{
				// With no maximum set, every creation counts as out of resources.
				iOccOutOfResources++;
			}
			t = CreateResource();
			// This is counted even when CreateResource returns null.
			iOccResourceCreation++;
			if (t != null) {
				iLocked.put(t, now);
				int iCur = iLocked.size()+iUnLocked.size();
				// The peak counts both checked-out and free resources, e.g. 3 locked plus 2
				// unlocked gives 5.
				if (iCur > iPeakSize) iPeakSize = iCur;
			}
		}
		if (t != null) { iOccResourceUsage++; }
		return t;
	}


	/**
	 * Check in a resource
	 *
	 * @param t the resource
	 */
	public void CheckIn(T t) {
		if (t == null) return;

		boolean doTrigger = false;
		// TriggerCleanUpper runs after the monitor is released. Its offer may block for up to 2 s,
		// and the housekeeper may be waiting for this pool's monitor in RecallChecking.
		synchronized (this) {
			iLocked.remove(t);
			// After shutdown, a returned resource is expired instead of pooled. notifyAll wakes a
			// blocking ShutDown that waits for iLocked to empty.
			if (iStopped) {
				ExpireResource_(t);
				notifyAll();
			} else {
				doTrigger = true;
				long now = System.currentTimeMillis();
				// The check-in time is the start of the idle period that CheckExpirationTime
				// measures.
				iUnLocked.put(t, now);
			}
		}
		if (doTrigger) TriggerCleanUpper();
	}


	/**
	 * Removes an arbitrary resource from the pool of both unlocked and locked. The resource is not
	 * expired, and the pool no longer tracks it afterwards.
	 *
	 * @param t the resource to remove
	 */
	public synchronized void ThrowOut(T t) {
		if (t == null) return;

		// remove it from both pool, just to be sure
		iLocked.remove(t);
		iUnLocked.remove(t);
	}


	private boolean NeedExpChecking() {
		return iExpirationTime > 0;
	}

	private boolean NeedSizeChecking() {
		return iMaxSize > 0;
	}


	/**
	 * Removes all expired unlocked resources and removes unlocked resources that
	 * exceed the maximum number of resources in the pool.
	 *
	 * @return the number of milliseconds until the next object reaches expiration
	 */
	private synchronized long RecallChecking(long now) {
		// This stays -1 when expiry is disabled, which the housekeeper treats like "no deadline".
		long next = -1; // in ms to the next resource about to be expired
		if (NeedExpChecking()) {
			next = CheckExpirationTimes(now);
		}
		if (NeedSizeChecking()) {
			// Size trimming runs after expiry, so it counts only the surviving resources.
			CheckMaxSize();
		}
		return next;
	}

	/**
	 * Remove old objects if more than 'maxsize' of objects are still active
	 */
	private synchronized void CheckMaxSize() {
		int iCur = iLocked.size() + iUnLocked.size();
		// Example: max 10, 7 locked and 6 free gives iDiff 3, so three free resources are expired
		// as too many.
		if (iCur > iMaxSize) {
			// remove as many unlocked as to get back to maxsize
			int iDiff = iCur - iMaxSize;
			while (iDiff > 0) {
				if (iUnLocked.size() > 0) {
					Enumeration<T> enUnlocked = iUnLocked.keys();
					T t = null;
					while(iDiff > 0 && enUnlocked.hasMoreElements()) {
						t = enUnlocked.nextElement();
						iUnLocked.remove(t);
						iDiff--;
						// t is one too many, get rid off it
						TooManyResource_(t);
						t = null;
					}
				} else {
					// When only locked resources remain, the pool stays above the maximum until
					// they are checked in.
					return; // remark: we will not remove locked items
				}
			}
		}

	}


	private synchronized long CheckExpirationTimes(long now) {
		long next = Long.MAX_VALUE;
		// remove unused too old resources
		T t;
		if (iUnLocked.size() > 0) {
			int i = 0;
			// Keys are copied first because CheckExpirationTime removes expired entries from
			// iUnLocked.
			Object ts[] = new Object[iUnLocked.size()];

			// need to use this enumeration to get elements, will be modified
			Enumeration<T> enUnlocked = iUnLocked.keys();
			while(enUnlocked.hasMoreElements()) {
				ts[i++] = enUnlocked.nextElement();
			}

			for (i = 0; i < ts.length; i++) {
				t = (T)ts[i];
				long exp = CheckExpirationTime(t, now);
				// keep the shortest time to expiry
				if (exp > 0 && exp < next) next = exp;
			}
		}
		// 0 means nothing is pending. The housekeeper ignores non-positive values and falls back
		// to its default sleep.
		if (next == Long.MAX_VALUE) next = 0; // no more resources to check
		return next;
	}

	private synchronized long CheckExpirationTime(T t, long now) {
		long exp = -1;
		long lastcheckout = iUnLocked.get(t).longValue();
		// The check is strictly greater: an idle time exactly equal to iExpirationTime survives
		// this round.
		if (now - lastcheckout > iExpirationTime) {
			// object timeout, expire it
			iUnLocked.remove(t);
			ExpireResource_(t);
			t = null;
			// MAX_VALUE keeps an expired entry from ever becoming the shortest time to expiry.
			exp = Long.MAX_VALUE;
		} else {
			// Example: expiration 60000 ms and checked in 45000 ms ago gives 15000 ms left.
			exp = iExpirationTime - (now - lastcheckout); // return ms to expiry
		}
		return exp;
	}


	/**
	 * Removes all unlocked items, for instance because of a lost connection to a server.
	 */
	public synchronized void FreeAllUnLocked() {
		T t = null;
		// remove all unused resources
		while (iUnLocked.size() > 0) {
			Enumeration<T> enUnlocked = iUnLocked.keys();
			while(enUnlocked.hasMoreElements()) {
				t = enUnlocked.nextElement();
				iUnLocked.remove(t);
				ExpireResource_(t);
				t = null;
			}
		}
	}


	private void TriggerCleanUpper() {
		// With neither limit set, RecallChecking has nothing to do, so no trigger is sent.
		if (NeedExpChecking() || NeedSizeChecking()) sHouseKeeper.Trigger(this);
	}


	private static class THouseKeeper implements Runnable {
		private boolean iContinue = true;
		private Thread iThread;
		private long iSleepTime = 15000; //15 seconds
		private static final String sThreadName = "_ResourceWAtcher__";

		// Registered pools
		private Hashtable<String, DB_TResourcePool> iResourcePools = new Hashtable<String, DB_TResourcePool> (15);

		// trigger queue to messages of this thread
		private ArrayBlockingQueue<Object> iQueue = new ArrayBlockingQueue<Object>(50, false);


		THouseKeeper() {
		}


		// Stops the main thread
		void Stop() {
			synchronized(this) {
				iContinue = false;
				iQueue.clear();
				iResourcePools.clear();
			}
			// The marker is put outside the lock, so a blocking put never holds the housekeeper
			// monitor. It wakes run() at once instead of after the current poll timeout.
			try {iQueue.put(Boolean.FALSE);} catch (Throwable t) {}
		}


		// Starts the main thread
		private synchronized void Start() {
			if (iContinue) {
				if (iThread == null) {
					iThread = new Thread(this, sThreadName);
					iThread.setDaemon(true);// does not prevent system shutdown
					iThread.start();
				}
			}
		}


		// Registers a new Pool.
		void registerPool(DB_TResourcePool pool) {
			synchronized (this) {
				// put returns any pool already registered under this name. That old pool's name is
				// cleared before ShutDown, so its unregisterPool does not remove the new pool now
				// stored under the same key.
				pool = iResourcePools.put(pool.iName, pool);
				if (pool != null) {
					sLogger.error("Pool "+pool.iName +" was already registered with HouseKeeper!");
					pool.iName=null;
				}
				// A pool registered after Stop() re-enables the loop. Start() creates a thread only
				// when none is recorded.
				iContinue = true;
				Start();
			}
			// The old pool is shut down without holding the housekeeper monitor.
			if (pool != null) pool.ShutDown(-1);
		}


		synchronized void unregisterPool(DB_TResourcePool pool) {
			String name = pool.iName;
			if (name != null) {
				iResourcePools.remove(name);
			}
		}


		// Triggers the scheduler to check the given pool.
		boolean Trigger(DB_TResourcePool pool)
		{
			// A trigger from the housekeeper thread itself is refused. The offer below can wait up
			// to 2 s on a full queue, and that queue is drained only by this same thread.
			if (sThreadName.equals(Thread.currentThread().getName())) {
				return false;
			}
			try {
				// Waits up to 2 s for room in the 50-slot queue and then drops the trigger. The
				// pool is still checked by the next timed sweep.
				return iQueue.offer(pool, 2, TimeUnit.SECONDS);
			} catch (Throwable t) {
				//ignore
			}
			return false;
		}


		// The main loop checking expiration times and telling to check the maximum pool size
		@Override
		public void run() {
			Object o;
			long tt;
			long next = iSleepTime;
			long sweepAt = System.currentTimeMillis() + next;
			while(iContinue) {
				o = null;
				try {
					// A pool in the queue means "check this one now". A null after the timeout
					// means "sweep all registered pools".
					o = iQueue.poll(Math.min(next, Math.max(0, sweepAt - System.currentTimeMillis())), TimeUnit.MILLISECONDS);
				} catch (Throwable t) {
					//ignore;
				}
				if (!iContinue || Boolean.FALSE.equals(o)) break; // no more

				long now = System.currentTimeMillis();

				if (o == null || now >= sweepAt) {
					// check all pools. Create a snapshot of iResourcePools
					List<DB_TResourcePool> pools = new ArrayList<DB_TResourcePool>(iResourcePools.values());

					next = iSleepTime; // assume default wait time
					for (DB_TResourcePool pool : pools) {
						tt = pool.RecallChecking(now);
						// next becomes the smallest positive report, capped at iSleepTime. For
						// example, reports of 4000 and 9000 give a 4000 ms wait.
						if (tt > 0 && tt < next) next = tt; // another pool reported a shorter timeout?
					}
					sweepAt = now + next;
				} else {
					// one pool given
					tt = ((DB_TResourcePool)o).RecallChecking(now);
					// The next wait comes from this pool's report, within 1..iSleepTime, and never
					// passes the next full sweep.
					next = (tt > 0 && tt < iSleepTime) ? tt : iSleepTime; // if a pool reported a shorter timeout, use it
				}
			}
			synchronized (this) {
				iThread = null;
				// A pool registered while this thread was stopping needs a new thread.
				if (iContinue) Start();
			}
		}
	}


}
