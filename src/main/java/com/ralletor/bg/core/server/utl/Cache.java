/*
 * Holds a bounded key-value map with second-chance eviction. Each entry sits both in a chained
 * hash table (iEntries, linked through iCollision) used for lookup and in a circular ring
 * (iBuffer, through iNext/iPrev) that sets eviction order. get raises an entry's iLife; when put
 * finds the cache full, freeOne spends those lives and evicts. Every removal unlinks the ring
 * first; then removeEntry unlinks the chain, counts down and notifies the listener.
 */
package com.ralletor.bg.core.server.utl;

import java.util.Dictionary;
import java.util.Enumeration;

public class Cache<K,V> extends Dictionary<K,V>
{
         int iCapacity;
         int iCount;
         int iArrSize;
  CacheEntry<K,V>[] iEntries;
  CacheEntry<K,V>   iBuffer;

  CacheListener iListener;

  public Cache(int aExpectedSizeA)
  {
    iCapacity = aExpectedSizeA;
    iCount    = 0;
    // The bucket count is 1.5 times the expected size, truncated, with a floor of 2: 10 gives 15
    // buckets, 1 gives 2.
    iArrSize  = (int)(aExpectedSizeA * 1.5);
    if (iArrSize < 2) iArrSize = 2;
    
    iEntries = new CacheEntry[iArrSize];
  
    iBuffer = null;
  }

  public boolean isEmpty()
  {
    return iCount == 0;
  }

  public int size()
  {
    return iCount;
  }

  public int Capacity()
  {
    return iCapacity;
  }

  public synchronized Enumeration<V> elements()
  {
    return new ValueEnumerator(iEntries);
  }

  public synchronized Enumeration<K> keys()
  {
    return new KeyEnumerator(iEntries);
  }

  public synchronized void clear()
  {
    // Unlink each entry from the ring in iBuffer and then
    // remove it from iEntries.
    for (;iBuffer != null;) {
      CacheEntry<K,V> loBG_TCache_Entry = iBuffer;
      iBuffer = loBG_TCache_Entry.removeSelf();
      removeEntry(loBG_TCache_Entry);
    }
  }
  
  public synchronized V get(Object aKeyA)
  {
    V value = null;
    try {
      CacheEntry<K,V> loBG_TCache_Entry = getEntry(aKeyA);
      // Each hit buys the entry one more pass of freeOne's sweep before it can be evicted.
      loBG_TCache_Entry.iLife++;
      value = loBG_TCache_Entry.iValue;
    }
    catch (NoEntryException e) {
    }
    
    return value;
  }

  public synchronized V put(K aKeyA, V aValueA)
  {
    V value = null;
    try {
      CacheEntry<K,V> loBG_TCache_Entry = getEntry(aKeyA);
      value = loBG_TCache_Entry.iValue;
      loBG_TCache_Entry.iValue = aValueA;
    }
    catch (NoEntryException e) {
      int lIndex = e.iIndex;
      
      CacheEntry<K,V> loBG_TCache_Entry;
      // Eviction must come before iEntries[lIndex] is read below, because the evicted entry may
      // have headed this bucket's chain.
      if (iCount == iCapacity) {
        this.freeOne();
      }
      if (iBuffer == null) {
        iBuffer = CacheEntry.<K,V>seed(lIndex);
        loBG_TCache_Entry = iBuffer;
      } else {
        // insert links the new entry just before iBuffer, so the sweep reaches it last. Like every
        // new entry, it goes on the front of its bucket chain.
        loBG_TCache_Entry = iBuffer.insert(lIndex);
      }
      loBG_TCache_Entry.iKey = aKeyA;
      loBG_TCache_Entry.iValue = aValueA;
      loBG_TCache_Entry.iIndex = lIndex;
      loBG_TCache_Entry.iCollision = iEntries[lIndex];
      iEntries[lIndex] = loBG_TCache_Entry;
      iCount++;
    }
    
    return value;
  }

  public synchronized V remove(Object aKeyA)
  {
    V value = null;
    try {
      CacheEntry<K,V> loBG_TCache_Entry = getEntry(aKeyA);
      // If the removed entry is the sweep position, the position moves to its successor, or to
      // null if it was the only entry.
      if (iBuffer==loBG_TCache_Entry) {
        iBuffer = loBG_TCache_Entry.removeSelf();
      } else {
        loBG_TCache_Entry.removeSelf();
      }
      removeEntry(loBG_TCache_Entry);
      value = loBG_TCache_Entry.iValue;
    }
    catch (NoEntryException e) {
    }
    return value;
  }

  public synchronized CacheListener SetCacheListener(CacheListener aCacheListenerA)
  {
    CacheListener lCli = iListener;
    iListener = aCacheListenerA;
    return lCli;
  }

  private CacheEntry<K,V> getEntry(Object aKeyA) throws NoEntryException
  {
    
    // A null key throws NullPointerException here. A negative remainder is negated: hash -7 with 3
    // buckets gives -1, then 1.
    int lIndex = aKeyA.hashCode() % iArrSize;
    if (lIndex < 0) lIndex = -lIndex;

    for (CacheEntry<K,V> loBG_TCache_Entry = iEntries[lIndex]; loBG_TCache_Entry != null;
                loBG_TCache_Entry = loBG_TCache_Entry.iCollision)
    {
      if (loBG_TCache_Entry.iKey.equals(aKeyA)) {
        return loBG_TCache_Entry;
      }
    }
    throw new NoEntryException(lIndex);
  }

  private void freeOne()
  {
    if (iBuffer == null) {
      return;
    }
    // Moves forward, taking one life from each entry it passes. With A=1 and B=0, starting at A, A
    // drops to 0 and B is evicted.
    while (iBuffer.iLife>0) {
        iBuffer.iLife--;
        iBuffer = iBuffer.iNext;
    }
    CacheEntry<K,V> loBG_TCache_Entry = iBuffer;
    iBuffer = iBuffer.removeSelf();
    removeEntry(loBG_TCache_Entry);
  }

  /**
   * Unlinks only the hash chain, so callers must already have taken the entry out of the ring. The
   * entry must be in its bucket chain.
   */
  void removeEntry(CacheEntry<K,V> aBG_TCache_Entry)
  {
    CacheEntry<K,V> loBG_TCache_Entry = iEntries[aBG_TCache_Entry.iIndex];
    if (loBG_TCache_Entry == aBG_TCache_Entry) {
      iEntries[aBG_TCache_Entry.iIndex] = aBG_TCache_Entry.iCollision;
    } else {
      for (; loBG_TCache_Entry.iCollision != aBG_TCache_Entry; loBG_TCache_Entry = loBG_TCache_Entry.iCollision) {
      }
      loBG_TCache_Entry.iCollision = loBG_TCache_Entry.iCollision.iCollision;
    }
    
    iCount--;
    if (iListener != null)
      iListener.EntryRemoved(aBG_TCache_Entry.iKey,aBG_TCache_Entry.iValue);
  }
}
