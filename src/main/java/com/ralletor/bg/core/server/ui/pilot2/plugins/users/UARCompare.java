/*
 * Orders Hashtable rows by the localized text of their "DESC" entry, case-insensitively: both
 * looked-up strings go through Loc.translate and are upper-cased before String.compareTo. lessThan
 * needs a negative result, while lessThanOrEqual also accepts equal texts.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.users;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.utl.Compare;

import java.util.Hashtable;

class UARCompare implements Compare
{
  @Override
  public boolean lessThan(Object aLeft,Object aRight)
  {
    final Hashtable lLeft = (Hashtable) aLeft;
    final Hashtable lRight = (Hashtable) aRight;
    return Loc.translate((String) lLeft.get("DESC")).toUpperCase().compareTo(Loc.translate((String) lRight.get("DESC")).toUpperCase()) < 0;
  }
  @Override
  public boolean lessThanOrEqual(Object aLeft,Object aRight)
  {
    final Hashtable lLeft = (Hashtable) aLeft;
    final Hashtable lRight = (Hashtable) aRight;
    return Loc.translate((String) lLeft.get("DESC")).toUpperCase().compareTo(Loc.translate((String) lRight.get("DESC")).toUpperCase()) <= 0;
  }
}
