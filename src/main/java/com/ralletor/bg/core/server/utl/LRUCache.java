/*
 * Map kept in access order (the constructor's true) that evicts the least recently used entry and
 * reports it to an optional listener.
 */
package com.ralletor.bg.core.server.utl;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LRUCache<K,V> extends LinkedHashMap<K,V> {

	private int iMaxEntries;
	private CacheListener iCacheListener;

	public LRUCache(int initialCapacity, int maxEntries) {
		super(initialCapacity, 0.75f, true);
		setMaxEntries(maxEntries);
	}

	public int getMaxEntries()  {
		return iMaxEntries;
	}

	public int setMaxEntries(int maxEntries ) {
		int lEntries=iMaxEntries;
		iMaxEntries = maxEntries ; return lEntries;
	}

	public void setCacheListener(CacheListener aCl) {
		iCacheListener=aCl;
	}

	protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
		// Checked after each insertion, with the new entry counted: with a maximum of 3, adding a
		// third key evicts the eldest and leaves two.
		boolean lRet= size() >= iMaxEntries;
		if (lRet && iCacheListener != null && eldest != null) {
			iCacheListener.EntryRemoved(eldest.getKey(),eldest.getValue());
		}
		return lRet;
	}
}
