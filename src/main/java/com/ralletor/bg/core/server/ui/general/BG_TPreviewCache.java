/*
 * Cache of preview images keyed by id, kept in two layers: a map of soft references that holds
 * every entry while memory allows, and an optional access-ordered map of strong references that
 * keeps the most recently used previews from being collected. Writes and removals go to both
 * layers, but lookups read only the soft layer, so the strong layer serves only to keep images
 * reachable. Entries whose images were collected are purged from the soft map on a later put.
 */
package com.ralletor.bg.core.server.ui.general;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiPredicate;

import javax.swing.ImageIcon;

public class BG_TPreviewCache {

	private LruHashMap<String, ImageIcon> mLruCache;
	private SoftHashMap<String, ImageIcon> mSoftCache = new SoftHashMap<String, ImageIcon>();

	public void setCacheSize(int aCacheSize) {
		// Size 0 drops the strong layer; previews it held remain in the soft layer until
		// collected.
		if (aCacheSize == 0) {
			mLruCache = null;
		}
		else {
			if (mLruCache == null) {
				mLruCache = new LruHashMap<String, ImageIcon>();
			}

			mLruCache.setCacheSize(aCacheSize);
		}
	}

	public synchronized ImageIcon put(String aId, ImageIcon aPreview) {
		if (mLruCache != null) {
			mLruCache.put(aId, aPreview);
		}

		BG_TPreviewCache.SoftReferenceEntry<String, ImageIcon> entry = mSoftCache
				.createReference(aId, aPreview);
		// Returns the previous image, or null if there was none or it had already been collected.
		SoftReference<ImageIcon> previousPreview = mSoftCache.put(aId, entry);

		if (previousPreview == null) {
			return null;
		}
		else {
			return previousPreview.get();
		}
	}

	public synchronized ImageIcon get(String aId) {
		SoftReference<ImageIcon> reference = mSoftCache.get(aId);

		if (reference == null) {
			return null;
		}
		else {
			return reference.get();
		}
	}

	public synchronized ImageIcon remove(String aId) {
		if (mLruCache != null) {
			mLruCache.remove(aId);
		}

		SoftReference<ImageIcon> previousPreview = mSoftCache.remove(aId);

		if (previousPreview == null) {
			return null;
		}
		else {
			return previousPreview.get();
		}
	}

	public synchronized boolean removeIf(BiPredicate<String, ImageIcon> aFilter) {
		// The filter sees null for an image that was collected but whose entry has not yet been
		// purged.
		boolean removeIf = mSoftCache.entrySet().removeIf(
				entry -> {
					String key = entry.getKey();
					SoftReference<ImageIcon> softRef = entry.getValue();
					return aFilter.test(key, softRef.get());
				});

		if (mLruCache != null) {
			if (mLruCache.entrySet().removeIf(
					entry -> {
						return aFilter.test(entry.getKey(), entry.getValue());
					})) {
				removeIf = true;
			}
		}

		return removeIf;
	}

	public synchronized void clear() {
		mSoftCache.clear();

		if (mLruCache != null) {
			mLruCache.clear();
		}
	}

	private static class SoftHashMap<K, V> extends
			HashMap<K, SoftReferenceEntry<K, V>> {

		/**
		 * The garbage collector enqueues each soft reference registered here once its image has
		 * been collected.
		 */
		private ReferenceQueue<V> mReferenceQueue = new ReferenceQueue<V>();

		public SoftHashMap() {
		}

		public SoftReferenceEntry<K, V> createReference(K aKey, V aValue) {
			return new SoftReferenceEntry<K, V>(aKey, aValue, mReferenceQueue);
		}

		@Override
		public SoftReferenceEntry<K, V> put(K aKey, SoftReferenceEntry<K, V> aValue) {
			removeStale();
			return super.put(aKey, aValue);
		}

		@Override
		public void putAll(Map<? extends K, ? extends SoftReferenceEntry<K, V>> aMap) {
			removeStale();
			super.putAll(aMap);
		}

		private void removeStale() {
			SoftReferenceEntry<K, V> entry;

			// Each queued reference carries its key, which is what lets the stale map entry be
			// found and removed.
			while ((entry = (SoftReferenceEntry<K, V>)mReferenceQueue.poll()) != null) {
				remove(entry.getKey());
			}
		}

	}

	private static class SoftReferenceEntry<K, V> extends SoftReference<V> {

		private K mKey;

		public SoftReferenceEntry(K aKey, V aValue, ReferenceQueue<? super V> aQueue) {
			super(aValue, aQueue);
			mKey = aKey;
		}

		public K getKey() {
			return mKey;
		}

	}

	private static class LruHashMap<K, V> extends LinkedHashMap<K, V> {

		private int mCacheSize = 0;

		public LruHashMap() {
			// Access order means get and put move an entry to the end, so the eldest entry is the
			// least recently used.
			super(16, 0.75F, true);
		}

		public void setCacheSize(int aCacheSize) {
			mCacheSize = aCacheSize;

			if (mCacheSize > 0) {
				Iterator<K> keys = keySet().iterator();

				// A new size trims least recently used entries at once instead of waiting for the
				// next put.
				while (size() >= mCacheSize) {
					keys.next();
					keys.remove();
				}
			}
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> aEldest) {
			// A size of 0 or less falls back to LinkedHashMap's default, which never evicts.
			if (mCacheSize > 0) {
				return size() >= mCacheSize;
			}
			else {
				return super.removeEldestEntry(aEldest);
			}
		}

	}

}
