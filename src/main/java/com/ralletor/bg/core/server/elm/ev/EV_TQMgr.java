package com.ralletor.bg.core.server.elm.ev;

import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Event queue for one three-character name: every event is stored in EV_TDB, and up to iCacheSize
 * are also held in memory. At most one client is registered at a time.
 */
final class EV_TQMgr
{
  private static Logger sLogger = Logger.getLogger(EV_TQMgr.class);

  // 10 seconds
  private static Long sDefaultPollInterval = Long.getLong("elm.ev.pollinterval", 10*1000);

  private static int sCacheSize = Integer.getInteger("elm.ev.cachesize", 50);

  private EV_TDB iDB;

  private String iName;     // Message queue name, svc uid or something similar
  private String iStamp;

  private Object iConnectedClient;      // this is an object, we must not know what it is

  private SimpleQueue iCacheQueue;
  private int iCacheSize;
  
  private Long iDefaultPollInterval;

  EV_TQMgr(String aName, EV_TDB aDB)
  {
    super();
    
    iName = aName;    
    iName = iName.length() > 3 ? iName.substring(0, 3) : iName;
    
    // Key under which the DB record id is put into each event, e.g. name "ABC" gives
    // "ABC__EVID__".
    iStamp = iName + "__EVID__";
    iCacheSize = sCacheSize;
    iCacheQueue = new SimpleQueue(iCacheSize + 5, 20);

    iDefaultPollInterval = sDefaultPollInterval;

    iDB = aDB;
  }

  boolean IsMyType(String aName)
  {
    return iName.equals(aName);
  }

  String Name()
  {
    return iName;
  }

  void Start()
  {
    iCacheQueue.StartWorking();
  }

  void Stop()
  {
    iCacheQueue.StopWorking();
  }

  /**
   * A second client is refused while one is registered; the exception carries the current client's
   * text.
   */
  Long RegisterClient(Object aObj) throws EV_EDupListenerException
  {
    Object oClient = iConnectedClient;
    if (oClient != null)
      throw new EV_EDupListenerException(oClient.toString());

    iConnectedClient = aObj;
    sLogger.info("client registered:" + aObj.toString());
    
    return iDefaultPollInterval;
  }

  boolean UnRegisterClient(Object aObj)
  {
    // aObj must not be null, since equals is called on it.
    boolean bUnreged = aObj.equals(iConnectedClient);

    if (bUnreged)
    {
      sLogger.info("client unregistered:" + aObj.toString());
      iConnectedClient = null;
    }

    return bUnreged;
  }

  // returns true if a client registered with RegisterClient
  // and has not yet unregistered.
  private boolean IsClientStillConnected()
  {
    return iConnectedClient != null;
  }
  
  void HandleIncomingEvBrokerEvent(Hashtable aEv)
  {
    synchronized(iCacheQueue)
    {
      // we must count them in the database
      int lDBCount = iDB.EvRecCount(iName);

      // no reason to continue caching, if the caches are full
      int lQueue = iCacheQueue.NbrOfEntries();
      // With 50 or more rows in the DB or in the queue (default size 50), the event is only
      // written; FillCacheQueue loads it later.
      boolean bWriteOnly = lDBCount >= iCacheSize || lQueue >= iCacheSize;

      try
      {
        // If the insert fails, the event is still cached but has no id, so it is delivered with no
        // DB delete.
        int lID = iDB.InsertEventRec(aEv, iName);
        aEv.put(iStamp, new Integer(lID));
      }
      catch(Throwable t)
      {
        sLogger.error("", t);
      }

      if (!bWriteOnly)
        iCacheQueue.AddQueueEntry(new SimpleQueueEntry(aEv));
    }
  }

  // returns the next enqueued event or null
  // may return an event loaded from the DBMS
  Hashtable GetNextEvent(long aPollIntv)
  {
    synchronized(iCacheQueue)
    {
      // refetch from DB, if necessary
      int lDBCount = iDB.EvRecCount(iName);
      // The cache is refilled from the DB only when it is empty and the DB still holds rows.
      if (iCacheQueue.NbrOfEntries() <= 0 && lDBCount > 0)
        FillCacheQueue();
    }

    SimpleQueueEntry qe = null;
    Hashtable oRet = null;


    // might have unregistered meanwhile
    if (iConnectedClient != null)
    {
      try
      {
        qe = iCacheQueue.GetHeadEntry(aPollIntv);
      }
      catch(Exception e)
      { }

      if (qe != null)
        oRet = (Hashtable)qe.GetTaskDescription();
    }

    if (oRet == null)
    {
      return null;
    }
     
    // Client may be deregistered when we get here.
    Integer lID = (Integer)oRet.get(iStamp);

    // The row is deleted only while a client is connected; if the delete fails, the event is not
    // returned, and the row can be fetched again.
    if (IsClientStillConnected())
    {
      if (lID != null)
      {
        try
        {
          iDB.DeleteEventRec(lID, iName);
        }
        catch(Exception e)
        {
          sLogger.error("", e);
          oRet = null;    // forget that we have fetched it
        }
      }
    }
    else
    {
      // The event is already out of the queue, but its DB row remains, so a later refill can
      // deliver it.
      oRet = null;    // forget that we have fetched it
    }
    
    return oRet;
  }

  private void FillCacheQueue()
  {
    synchronized(iCacheQueue)
    {
      try
      {
        Hashtable[] oRecs = iDB.GetEventRecs(iName, iCacheSize);

        for (int i=0; i<oRecs.length; i++)
        {
          iCacheQueue.AddQueueEntry(new SimpleQueueEntry(oRecs[i]));
        }
      }
      catch(Throwable t)
      {
        sLogger.error("", t);
      }
    } // sync
  }
}
