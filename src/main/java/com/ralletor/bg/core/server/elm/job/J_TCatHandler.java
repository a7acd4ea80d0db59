/*
 * Caches category lists per type in a Hashtable guarded by iCacheLock, loading a type from J_TDB
 * the first time it is asked for. Writes go to the database first and then drop that type's cached
 * list so the next read reloads it (merge drops it only when something was added). Add and a
 * successful delete also broadcast a CatCreated or CatDeleted event through ELM_TFW.
 */
package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.elm.ELM_TFW;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

class J_TCatHandler
{
  private static Logger sLogger = Logger.getLogger(J_TCatHandler.class);

  private Hashtable iCachedCats;          // (Vector(J_TCatWrapper)...)(type)
  private Byte iCacheLock = new Byte((byte)10);

  private ELM_TFW iFW;
  private J_TDB iJDB;

  J_TCatHandler(ELM_TFW aFW, J_TDB aJDB)
  {
    iFW = aFW;

    iJDB = aJDB;
  }

  void ResetCache()
  {
    synchronized(iCacheLock)
    {
      if (iCachedCats != null)
        iCachedCats.clear();
    }
  }
  
  Vector<J_TCatWrapper> GetCategories(String aType) throws Exception
  {
    Vector oVec = null;

    synchronized(iCacheLock)
    {
      // The first call only creates the table; every miss, including that first one, fetches the
      // type's list from the database and caches it.
      if (iCachedCats == null)
        iCachedCats = new Hashtable(10);
      else
        oVec = (Vector)iCachedCats.get(aType);

      if (oVec == null)
      {
        oVec = iJDB.FetchCategories(aType);
        iCachedCats.put(aType, oVec);
      }
    } // sync

    return oVec;
  }

  void AddCategory(J_TCatWrapper aCat) throws Exception
  {
    iJDB.AddCategory(aCat);

    synchronized(iCacheLock)
    {
      if (iCachedCats != null)
        iCachedCats.remove(aCat.getType());
    }
    
    SendEv(J_IIF.sCatCreated, aCat);
  }
  
  boolean DelCategory(J_TCatWrapper aCat) throws Exception
  {
    boolean rc = iJDB.DeleteCategory(aCat);
    
    synchronized(iCacheLock)
    {
      if (iCachedCats != null)
        iCachedCats.remove(aCat.getType());
    }
    
    if (rc)
      SendEv(J_IIF.sCatDeleted, aCat);
    
    return rc;
  }
  
  J_TCatWrapper GetCategory(String aType, String aCatID) throws Exception
  {
    J_TCatWrapper oCW = null;
    
    // take care to not hold the cache lock too long
    Vector<J_TCatWrapper> cats = GetCategories(aType);
    // Iteration locks the cached Vector itself rather than iCacheLock, so other types stay
    // readable meanwhile; an id that is not in the cached list is looked up in the database
    // directly.
    synchronized(cats)
    {
      Enumeration cenum = cats.elements();

      while (oCW == null && cenum.hasMoreElements())
      {
        J_TCatWrapper cw = (J_TCatWrapper)cenum.nextElement();
        if (cw.getCatId().equals(aCatID))
          oCW = cw;
      }
    }

    if (oCW == null)
      oCW = iJDB.FetchCategory(aType, aCatID);

    return oCW;
  }

  // returns the count of added cats
  int MergeCategories(String aType, Vector aCatNames) throws Exception
  {
    int lAdded = 0;
    
    if (aCatNames != null && aCatNames.size() > 0)
    {
      Vector<J_TCatWrapper>oCats = GetCategories(aType);
      ArrayList nuCats = new ArrayList(aCatNames.size());
      
      for (Enumeration enm = aCatNames.elements(); enm.hasMoreElements();)
      {
        Object cat = enm.nextElement();
        boolean known = false;
        synchronized(oCats)
        {
          for (J_TCatWrapper cw : oCats)
            known = known || cw.getCatId().equals(cat);
        }
        
        if (cat != null && !known)
          nuCats.add(cat);
      }
      
      if (nuCats.size() > 0) 
        lAdded = iJDB.AddCategories(aType, nuCats);
    } // if
    
    if (lAdded > 0)
    {
      synchronized(iCacheLock)
      {
        if (iCachedCats != null)
          iCachedCats.remove(aType);
      }
    }
    
    return lAdded;
  }
  
  private void SendEv(String aEvType, J_TCatWrapper aCat)
  {
    // For example, a category with id X and type CAT1 yields an event whose "Category" key holds X
    // and whose "Type" key holds CAT1, the names at indexes 1 and 0 of J_IIF.sCatCols.
    Hashtable oEv = iFW.CreateEvent(aEvType, J_IIF.sCatCols[J_IIF.sCatColCategory], aCat.getCatId());
    oEv.put(J_IIF.sCatCols[J_IIF.sCatColType], aCat.getType());

    iFW.BroadcastEvent(oEv);
  }
}
