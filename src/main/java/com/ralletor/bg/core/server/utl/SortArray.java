package com.ralletor.bg.core.server.utl;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts arrays in place, e.g. the choices of a combo box. Elements that implement Compare order
 * themselves; numbers are ordered by value; other elements by their toString, ignoring case first
 * (so "a" and "B" come in alphabetical order) and then by case. Nulls go first.
 */
public final class SortArray
{
  private SortArray()
  {
  }

  private static final Comparator<Object> sAscending = new Comparator<Object>()
  {
    public int compare(Object aLeft, Object aRight)
    {
      if (aLeft==aRight)
        return 0;
      if (aLeft==null)
        return -1;
      if (aRight==null)
        return 1;
      if (aLeft instanceof Compare)
      {
        Compare lCmp=(Compare)aLeft;
        if (lCmp.lessThan(aLeft, aRight))
          return -1;
        return lCmp.lessThanOrEqual(aLeft, aRight) ? 0 : 1;
      }
      if (aLeft instanceof Number && aRight instanceof Number)
        return Double.compare(((Number)aLeft).doubleValue(), ((Number)aRight).doubleValue());
      String lLeft=aLeft.toString();
      String lRight=aRight.toString();
      int lRes=lLeft.compareToIgnoreCase(lRight);
      return (lRes!=0) ? lRes : lLeft.compareTo(lRight);
    }
  };

  /**
   * Sorts aArray ascending; a null array is left alone. The sort is stable.
   */
  public static void SortArrayAscending(Object[] aArray)
  {
    if (aArray!=null && aArray.length>1)
      Arrays.sort(aArray, sAscending);
  }

  /**
   * Sorts aArray descending, the reverse of SortArrayAscending.
   */
  public static void SortArrayDescending(Object[] aArray)
  {
    if (aArray!=null && aArray.length>1)
      Arrays.sort(aArray, sAscending.reversed());
  }
}
