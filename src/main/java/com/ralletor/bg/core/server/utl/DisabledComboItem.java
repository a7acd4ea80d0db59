package com.ralletor.bg.core.server.utl;

/**
 * An item of a combo box that can be shown disabled (greyed, not selectable) while it stays in
 * the list, e.g. a dotshape that the chosen screening does not support. It wraps the value in obj
 * and shows as that value's text. Items are equal when their texts are equal ignoring case, and
 * they order themselves alphabetically (Compare) for SortVector and SortArray.
 */
public class DisabledComboItem implements Compare
{
  public Object obj;
  private boolean iEnabled = true;

  public DisabledComboItem(Object aObj)
  {
    obj=aObj;
  }

  public boolean isEnabled()
  {
    return iEnabled;
  }

  public void setEnabled(boolean aEnabled)
  {
    iEnabled=aEnabled;
  }

  public String toString()
  {
    return (obj==null) ? "" : obj.toString();
  }

  public boolean equals(Object aOther)
  {
    if (this==aOther)
      return true;
    if (!(aOther instanceof DisabledComboItem))
      return false;
    return toString().equalsIgnoreCase(aOther.toString());
  }

  public int hashCode()
  {
    return toString().toLowerCase().hashCode();
  }

  public boolean lessThan(Object aLeft, Object aRight)
  {
    return Text(aLeft).compareToIgnoreCase(Text(aRight))<0;
  }

  public boolean lessThanOrEqual(Object aLeft, Object aRight)
  {
    return Text(aLeft).compareToIgnoreCase(Text(aRight))<=0;
  }

  private static String Text(Object aObj)
  {
    return (aObj==null) ? "" : aObj.toString();
  }
}
