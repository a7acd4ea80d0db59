package com.ralletor.bg.core.server.utl;

/**
 * Orders objects by their toString, ignoring case: "abc" and "ABC" have the same rank, and
 * "b" goes after "A".
 */
public class StringCompareCaseInsensitive extends StringCompare
{
  public StringCompareCaseInsensitive()
  {
  }

  protected int CompareStrings(String aLeft, String aRight)
  {
    return aLeft.compareToIgnoreCase(aRight);
  }
}
