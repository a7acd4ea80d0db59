package com.ralletor.bg.core.server.utl;

/**
 * Node in two lists at once: a hash chain through iCollision and a circular doubly linked ring
 * through iNext/iPrev.
 */
class CacheEntry<K,V>
{
  int iIndex;
  CacheEntry<K,V> iCollision;
  CacheEntry<K,V> iNext;
  CacheEntry<K,V> iPrev;
  int     iLife;
  K    iKey;
  V  iValue;

  CacheEntry(int aIndexA)
  {
    iIndex = aIndexA;
    iLife = 0;
  }

  static <K,V> CacheEntry<K,V> seed(int aIndexA)
  {
    CacheEntry<K,V> lEntry = new CacheEntry<K,V>(aIndexA);
    lEntry.iNext = lEntry;
    lEntry.iPrev = lEntry;
    return lEntry;
  }

  /**
   * The new entry goes just before this one, so it is last in the ring when called on the ring
   * start.
   */
  CacheEntry<K,V> insert(int aIndexA)
  {
    /**
     * Insert a new entry, return a pointer to new entry
     */
    CacheEntry<K,V> iNew = new CacheEntry<K,V>(aIndexA);
    iNew.iPrev = iPrev;
    iNew.iPrev.iNext = iNew;
    iPrev = iNew;
    iNew.iNext = this;
    return iNew;
  }


  CacheEntry<K,V> removeSelf()
  {
    /**
     * Remove entry, return a pointer to next entry
     * in ring (may be null)
     */
    if (this == iNext) return null;
    // This node keeps its own iNext/iPrev links after it leaves the ring.
    iNext.iPrev = iPrev;
    iPrev.iNext = iNext;
    return iNext;
  }
}
