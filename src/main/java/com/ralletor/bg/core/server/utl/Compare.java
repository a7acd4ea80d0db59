package com.ralletor.bg.core.server.utl;

/**
 * Ordering used by SortVector (and by SortArray for elements that implement it): tells whether
 * one object goes before another.
 */
public interface Compare
{
  /**
   * @return true when aLeft goes strictly before aRight
   */
  public boolean lessThan(Object aLeft, Object aRight);

  /**
   * @return true when aLeft goes before aRight or both have the same rank
   */
  public boolean lessThanOrEqual(Object aLeft, Object aRight);
}
