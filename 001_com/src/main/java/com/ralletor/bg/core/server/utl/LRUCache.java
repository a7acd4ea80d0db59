/*
 * Keeps a bounded map whose get and put calls reorder entries, dropping the least recently used
 * entry once the size reaches the limit.
 */
package com.ralletor.bg.core.server.utl;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LRUCache<K, V> extends LinkedHashMap<K,V>
{
	private int iMaxEntries;
	
	public LRUCache(int initialCapacity, int maxEntries)
	{
		// The true flag orders entries by access rather than by insertion.
		super(initialCapacity, 0.75f, true);
		setMaxEntries(maxEntries);
	}

	public int getMaxEntries()
	{
		return iMaxEntries;
	}
	
	public int setMaxEntries(int maxEntries)
	{
		int result = iMaxEntries;
		iMaxEntries = maxEntries;
		return result;
	}
	
	protected boolean removeEldestEntry(Map.Entry<K,V> eldest)
	{
		return size() >= iMaxEntries;
	}
}
