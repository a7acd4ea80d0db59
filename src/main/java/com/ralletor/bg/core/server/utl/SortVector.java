package com.ralletor.bg.core.server.utl;

import java.util.Vector;

/**
 * A Vector that Sort orders in place with the Compare given at construction. Elements are added
 * with the ordinary Vector methods; call Sort after adding them. Sorting is stable: elements of
 * the same rank keep their order.
 */
public class SortVector extends Vector
{
  private static final long serialVersionUID = 1L;

  private Compare iCompare;

  public SortVector(Compare aCompareA)
  {
    super();
    iCompare=aCompareA;
  }

  public SortVector(Compare aCompareA, int aInitialCapacityA)
  {
    super(Math.max(aInitialCapacityA, 1));
    iCompare=aCompareA;
  }

  public Compare GetCompare()
  {
    return iCompare;
  }

  public void SetCompare(Compare aCompareA)
  {
    iCompare=aCompareA;
  }

  /**
   * Sorts the elements ascending: an element goes before another when the Compare says it is
   * less.
   */
  public synchronized void Sort()
  {
    if (elementCount<2)
      return;
    Object[] lWork=new Object[elementCount];
    MergeSort(elementData, lWork, 0, elementCount);
    modCount++;
  }

  /**
   * Adds the element after all elements that are less than or equal to it, so a sorted vector
   * stays sorted.
   */
  public synchronized void AddSorted(Object aObjA)
  {
    int lPos=elementCount;
    while (lPos>0 && iCompare.lessThan(aObjA, elementData[lPos-1]))
      lPos--;
    insertElementAt(aObjA, lPos);
  }

  private void MergeSort(Object[] aData, Object[] aWork, int aFrom, int aTo)
  {
    if (aTo-aFrom<2)
      return;
    int lMid=(aFrom+aTo)>>>1;
    MergeSort(aData, aWork, aFrom, lMid);
    MergeSort(aData, aWork, lMid, aTo);
    // already in order: nothing to merge
    if (iCompare.lessThanOrEqual(aData[lMid-1], aData[lMid]))
      return;
    System.arraycopy(aData, aFrom, aWork, aFrom, aTo-aFrom);
    int lLeft=aFrom;
    int lRight=lMid;
    for (int i=aFrom; i<aTo; i++)
    {
      // the right element goes first only when it is strictly less, which keeps the sort stable
      if (lRight>=aTo || (lLeft<lMid && !iCompare.lessThan(aWork[lRight], aWork[lLeft])))
        aData[i]=aWork[lLeft++];
      else
        aData[i]=aWork[lRight++];
    }
  }
}
