package com.ralletor.bg.core.server.utl;

/**
 * Orders objects by their toString, case sensitive (String.compareTo). A null goes before any
 * other object.
 */
public class StringCompare implements Compare
{
  public StringCompare()
  {
  }

  public boolean lessThan(Object aLeft, Object aRight)
  {
    return Compare(aLeft, aRight) < 0;
  }

  public boolean lessThanOrEqual(Object aLeft, Object aRight)
  {
    return Compare(aLeft, aRight) <= 0;
  }

  /**
   * Compares the two texts; subclasses change the way the texts are compared.
   */
  protected int CompareStrings(String aLeft, String aRight)
  {
    return aLeft.compareTo(aRight);
  }

  private int Compare(Object aLeft, Object aRight)
  {
    if (aLeft==null)
      return (aRight==null) ? 0 : -1;
    if (aRight==null)
      return 1;
    return CompareStrings(aLeft.toString(), aRight.toString());
  }
}
