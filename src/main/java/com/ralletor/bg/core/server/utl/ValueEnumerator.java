package com.ralletor.bg.core.server.utl;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * <P>
 * A Light-Weight Cache Value <i>Enumeration</i> class used to enumerate over
 * the values of the elements in the cache.
 *
 */
class ValueEnumerator<K,V> implements Enumeration<V>{

  private LinkedList<V> iVals = null;

  /**
   * Constructs an Enumerator over the values stored in the given cache entry table,
   * including the entries chained through collisions.
   * @param t Table of cache entries over whose values to enumerate.
   */
  ValueEnumerator (CacheEntry<K, V>t[]) {
    // Values are copied when the enumerator is built. Each one is put at the head of the list, so
    // they come back in reverse of table and collision-chain order.
    for (int f1 = 0; f1 < t.length; f1++)
      for (CacheEntry<K, V> e = t[f1]; e != null; e = e.iCollision)
        iVals = new LinkedList<V>(e.iValue,iVals);
  }

  /**
   * Method to determine if Enumeration has more elements to move onto.
   * @return boolean (true if more elements, false otherwise).
   */
  public boolean hasMoreElements (){
    return(iVals != null);
  }

  /**
   * Method to obtain the next element in the Enumeration.
   * @return Object Next element in Enumeration.
   */
  public V nextElement (){
    // A null list means every value has been returned.
    if (iVals == null)
      throw new NoSuchElementException ();
    Object o = iVals.iObject;
    iVals = iVals.iList;
    return((V) o);
  }
}
