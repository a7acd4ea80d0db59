package com.ralletor.bg.core.server.utl;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * Makes identifiers that are unique within this process: the prefix followed by a number that
 * grows per prefix, e.g. "E1", "E2", "P1". A namespace, the ids already in use (e.g. the keys of a
 * database file), can be passed: the numbers then continue after the highest number found there
 * for that prefix, so a restarted server does not hand out an id twice.
 */
public final class UniqIdFactory
{
  private static final HashMap<String, Long> sCounters = new HashMap<String, Long>();

  private UniqIdFactory()
  {
  }

  /**
   * @param aPrefix     the start of the id; null is taken as ""
   * @param aNamespace  ids in use (Strings), or null
   * @return a new id: aPrefix plus a number higher than any handed out before for that prefix
   *         and than any in aNamespace
   */
  public static synchronized String GenerateUniqId(String aPrefix, Enumeration aNamespace)
  {
    String lPrefix=(aPrefix==null) ? "" : aPrefix;
    Long lCounter=sCounters.get(lPrefix);
    long lLast=(lCounter==null) ? 0 : lCounter.longValue();
    if (aNamespace!=null)
    {
      while (aNamespace.hasMoreElements())
      {
        Object lObj=aNamespace.nextElement();
        if (lObj==null)
          continue;
        String lId=lObj.toString();
        if (!lId.startsWith(lPrefix) || lId.length()==lPrefix.length())
          continue;
        try
        {
          long lNr=Long.parseLong(lId.substring(lPrefix.length()));
          if (lNr>lLast)
            lLast=lNr;
        }
        catch (NumberFormatException e)
        {
          // another prefix that starts the same way, e.g. "EX1" for prefix "E"
        }
      }
    }
    lLast++;
    sCounters.put(lPrefix, Long.valueOf(lLast));
    return lPrefix+lLast;
  }
}
