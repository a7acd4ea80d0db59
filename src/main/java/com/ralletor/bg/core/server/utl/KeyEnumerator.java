/*
 * Enumerates a snapshot of a cache's keys. The constructor copies every key from each bucket chain
 * into a linked list, so later cache changes are not seen.
 */
package com.ralletor.bg.core.server.utl;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class KeyEnumerator<K,V> implements Enumeration<K>
{
  private LinkedList<K> iVals=null;

  KeyEnumerator(CacheEntry<K,V> aVectA[])
  {
    for (int i=0; i<aVectA.length; i++)
      for (CacheEntry<K,V> temp=aVectA[i]; temp!=null; temp=temp.iCollision)
      {
        // Prepending reverses the order: the last key copied comes out first.
        iVals=new LinkedList<K>(temp.iKey,iVals);
      }
  }

  public boolean hasMoreElements()                                // KeyEnumerator
  {
    if (iVals==null) return false;
    return true;
  }

  public K nextElement()
  {
    if (iVals==null)
    {
      throw new NoSuchElementException();
    }
    else
    {
      K obj=iVals.iObject;
      iVals=iVals.iList;
      return obj;
    }
  }
}
