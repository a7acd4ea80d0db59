package com.ralletor.bg.core.server.products.thumbs;

import com.ralletor.bg.core.server.products.base.ProductLog;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps keys to SoftReferences, so the collector may reclaim cached values under memory pressure. A
 * daemon thread then drops the entries whose referent was cleared. All map access is synchronized
 * on this instance.
 */
public class P_SoftCache implements Runnable {

	// The internal HashMap that will hold the SoftReference.
	private HashMap iCache = new HashMap();

	// The ReferenceQueue is used to cleanup soft references that are no longer needed.
	private ReferenceQueue iRefereneceQueue = new ReferenceQueue();

	// The cleanup thread object.
	private Thread iCleanupThread = null;

	/**
	 * Puts the specified element into the cache, using the given key. The element will be garbage collected if there is
	 * low memory. WARNING: If an object was previously set to the same key, it will be replaced silently.
	 *
	 * @param pKey The key to identify the element by.
	 * @param pElement The element to cache.
	 */
	public synchronized void put(Object pKey, Object pElement) {

		// Wrap the element with a SoftReference registered at the reference queue.
		SoftReference softRef = new SoftReference(pElement, iRefereneceQueue);

		// start() does nothing once a cleanup thread exists, so the thread is created lazily on
		// the first put. After stop() the field is null again, and a later put starts a new
		// thread.
		start();

		// Put the SoftReference into the cache.
		iCache.put(pKey, softRef);
	}

	/**
	 * Gets the specified element from cache, according to the given key. Will return null if the element is no longer
	 * in cache.
	 *
	 * @param pKey The key identifying the element to return.
	 * @return The cached element, if found.
	 */
	public synchronized Object get(Object pKey) {

		/*
		 * Get the SoftReference represented by the given key. A return value of null means that the key has never been
		 * associated with a value.
		 */
		SoftReference softRef = (SoftReference) iCache.get(pKey);

		// Return null if nothing was found for the given key.
		if (softRef == null) { return null; }

		// Get and return the cached element if it still exists in memory.
		return softRef.get();
	}

	/**
	 * Removes the element from cache associated with the given key.
	 *
	 * @param pKey The key of the element to remove.
	 */
	public synchronized void remove(Object pKey) {
		iCache.remove(pKey);
	}

	/**
	 * Returns the number of elements in the cache. The cache can contain null elements. It is therefore importand to
	 * note that the return does not necessary have to equal the number of non-null elements.
	 *
	 * @return The number of elements in the cache.
	 */
	public synchronized int size() {
		// This count still includes entries whose referent is cleared until the next cleanup pass
		// removes them.
		return iCache.size();
	}

	/**
	 * Clears the cache.
	 */
	public synchronized void clear() {
		iCache.clear();
	}

	/**
	 * Clears all elements which satisfy the condition. The elements are checked with the match method. If need be the
	 * key can be casted to the type that is used in put/get/remove of elements.
	 */
	public synchronized void clear(CacheElementCondition pCondition) {

		Iterator keys = iCache.entrySet().iterator();

		Map.Entry entry = null;
		SoftReference value = null;

		while (keys.hasNext()) {
			entry = (Map.Entry) keys.next();
			value = (SoftReference) entry.getValue();

			// value.get() is null when the referent was already collected, so match must accept a
			// null value. Removal goes through the iterator; removing from the map directly inside
			// this loop would throw ConcurrentModificationException.
			if (pCondition.match(entry.getKey(), value.get()) == true) {
				keys.remove();
			}

		}

	}

	/**
	 * Removes any elements from cache which no longer exists in memory.
	 */
	public synchronized void cleanup() {

		// Iterate over the entire cache.
		Iterator keyIterator = iCache.entrySet().iterator();
		while (keyIterator.hasNext()) {

			// If the cached element no longer exists, remove it from the cache.
			if (((SoftReference) ((Map.Entry) keyIterator.next()).getValue()).get() == null) {
				keyIterator.remove();
			}
		}
	}

	/**
	 * Stops the thread for this object.
	 */
	public synchronized void stop() {

		if (iCleanupThread != null && iCleanupThread.isAlive()) {
			// The interrupt surfaces as InterruptedException from the blocking remove() in run(),
			// which ends the thread.
			iCleanupThread.interrupt();
			iCleanupThread = null;
		}

		clear();
	}

	/**
	 * Starts the thread for this object.
	 */
	public synchronized void start() {

		if (iCleanupThread != null) { return; }

		iCleanupThread = new Thread(this);
		iCleanupThread.setDaemon(true);

		// Setting priority to minimum, to tell VM to only run this thread if there is absolutely no other work.
		iCleanupThread.setPriority(Thread.MIN_PRIORITY);

		// Start the thread.
		iCleanupThread.start();
	}

	/**
	 * For use by the cleanup thread. Waits for a SoftReference to be found on the ReferenceQueue, and removes it from
	 * the cache.
	 */
	public void run() {
		// remove() blocks until at least one reference is enqueued. The poll loop drains the rest
		// of the burst, so one full cleanup scan handles them all. The scan is needed because a
		// dequeued reference carries no link back to its key. References of replaced or removed
		// entries are enqueued too; the scan then finds nothing to drop.
		try {
			while (true) {

				// Wait for the next element cleaned up by the VM.
				iRefereneceQueue.remove();

				// Remove any additional elements that are ready for gc.
				while (iRefereneceQueue.poll() != null) {
				}

				// Cleanup any of the released references.
				cleanup();
			}
		} catch (InterruptedException ex) {
			/*
			 * If we're interrupted, that just means that we want to exit. Not a problem.
			 */
		} catch (Exception ex) {
			ProductLog.error(ex);
		}
	}

	/**
	 * Use the match(.) mehod to check an element from the cache. Match will be called on every element from the
	 * SoftCache. If match returns true, the element is removed from the cache at that iteration.
	 */
	public interface CacheElementCondition {

		public boolean match(Object pKey, Object pValue);
	}

}
