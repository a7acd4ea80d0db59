/*
 * Runs queued history-database jobs one at a time on the thread that calls run. Submit wraps a job
 * name, a callback and up to three arguments in a HIS_TWork and puts it on a SimpleQueue. run
 * takes entries until the queue is stopped and hands each to Process, which dispatches on the name
 * to HIS_TDB. Results and converted exceptions go back to the requester through DoCallBack, and
 * the file jobs also broadcast an event through SendEv. A reusable XML buffer and RPC clients are
 * cached in iResources between jobs and dropped whenever the queue yields no entry.
 */
package com.ralletor.bg.core.server.his.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

// Processes HIS_TWork entries put on the queue

class HIS_TWorker implements Runnable
{ private static Logger sLogger = Logger.getLogger(HIS_TWorker.class);
  /**
   * Key under which the XML buffer used by MoveToHistory is kept between jobs.
   */
  private static final String sXMLBufKey    = "XMLBUF";
  /**
   * Wait period passed to GetHeadEntry; a null result after it is treated as idle time.
   */
  private static final long   sKeepPeriod   = 180000L;
  
  private SimpleQueue iQueue;
  private String     iName;
  private EB_TSender iEBSender;
  /**
   * Cache used only from the worker loop: the XML buffer under sXMLBufKey and one BGM_TClient per
   * callback host and server.
   */
  private Hashtable iResources; 

  HIS_TWorker(String aName)
  { iName = aName;
    iQueue = new SimpleQueue();
    iResources = new Hashtable(10);
  }

  /**
   * Stops the queue; run then leaves its loop when IsActive turns false or GetHeadEntry throws
   * SimpleQueueNotActiveException.
   */
  void StopWorking()
  { iQueue.StopWorking();
  }

  /**
   * The meaning of aObj1 to aObj3 depends on aTask; for XMLReport, for example, they are a
   * BG_TURL, a DB_TFilterSet and a property Vector.
   */
  void Submit(String aTask, Object aCallBack, Object aObj1, Object aObj2, Object aObj3)
  { iQueue.AddQueueEntry(new HIS_TWork(aTask, aCallBack, aObj1, aObj2, aObj3));
  }

  /**
   * An exception from a job is logged and the loop carries on with the next entry.
   */
  public void run()
  { boolean  lStay = true;
    iQueue.StartWorking();
    while (lStay && iQueue.IsActive()) 
    { try
      { HIS_TWork lTask = (HIS_TWork) iQueue.GetHeadEntry(sKeepPeriod);
        if(lTask != null)
          Process(lTask);
        else if(iResources.size() > 0)
        { sLogger.debug("run: clearing hold resources");
          iResources.clear(); // let Java GC clean up
          System.gc();
        }
      } catch (SimpleQueueNotActiveException eNA)
      { lStay = false;
      } catch (Throwable lE)
      { sLogger.error("",lE);
      }
    }
  }

  /**
   * Every file job closes its stream, sends its event and answers the callback in finally, so the
   * requester hears back even when the job fails; the failure is then rethrown and logged by run.
   */
  private void Process(HIS_TWork aTask) throws Exception
  { String lCallMe = (String) aTask.GetTaskDescription();
    Object lCB = aTask.iCB;
    Hashtable lEv;
    sLogger.debug("Process:"+lCallMe);
    lEv = new Hashtable(4);
    // Every event carries the job name under M.
    lEv.put("M", lCallMe);
    HIS_TDB lTDB = HIS_TDB.GetInstance();

    if("MoveToHistory".equals(lCallMe))
    { Object lAnswer = null;
      Hashtable lAnswers = new Hashtable(10);
      BG_TList lHists = (BG_TList)aTask.iObj1;
      PreparedStatement lPSt;
      // Reuses the buffer cached by an earlier batch, or gets a new one from HIS_TDB, and puts it
      // back after the batch.
      ByteArrayOutputStream lBuffer = (ByteArrayOutputStream)iResources.get(sXMLBufKey);
      if(lBuffer == null)
        lBuffer = lTDB.GetXMLBuffer();
      // List2HashtArr may return a larger array; the returned one replaces this one so later
      // entries reuse it.
      Hashtable[] lFiltersIn = new Hashtable[10]; // allocate once (and reallocate if needed)
      
      lPSt = lTDB.PrepareMoveToHistory();
      Enumeration lHEnum  = lHists.elements();
      while(lHEnum.hasMoreElements())
      { BG_TList lHist = (BG_TList)lHEnum.nextElement();
        lFiltersIn = HIS_TDB.List2HashtArr(lHist,lFiltersIn);
        lAnswers.clear();
        // A null statement here means the previous entry failed and released it, so preparation is
        // retried for each following entry.
        if(lPSt == null)
          lPSt = lTDB.PrepareMoveToHistory();
        int lNoAdded = -1;
        Hashtable lDebugInfo = null;
        if(lPSt != null)
        { lDebugInfo = new Hashtable(10);
          // A negative count signals failure, and the debug table is sent under P5.
          lNoAdded = lTDB.DoMoveToHistory (lAnswers,lFiltersIn,lHist.size(),lPSt,true,lBuffer,lDebugInfo);
        } else
          HIS_TDB.ConstrMoveToHistAnswer (lAnswers,lFiltersIn,lHist.size(),Boolean.FALSE);
        DoCallBack (lAnswers,lCB,"P5",lDebugInfo); // always with this arg
        // After a failure the statement is released with true and cleared. lNoAdded stays -1 when
        // no statement was available, so this path also runs in that case.
        if(lNoAdded < 0)
        { lTDB.UnPrepareMoveToHistory(lPSt,true);
          lPSt = null;
        }
      }
      // A statement still held after the last entry is released with false.
      if(lPSt != null)
        lTDB.UnPrepareMoveToHistory(lPSt,false);
      iResources.put(sXMLBufKey,lBuffer);
    } else if("DelRecs".equals(lCallMe))
    { DB_TFilterSet lFilterSet = (DB_TFilterSet)aTask.iObj1;
      Object lAnswer = null;
      try
      { int  lNoDels = lTDB.DeleteRecords(lFilterSet);
        lAnswer = new Integer(lNoDels);
      } catch (Exception lE)
      { lTDB.ResetDBActivity();
        // ThrowExc converts the exception into the answer object; DoCallBack routes a
        // BG_EException to ThrowAsync.
        lAnswer = BG_EException.ThrowExc(lE);
        throw lE;
      } finally
      { DoCallBack(lAnswer,lCB, null, null);
      }
    } else if("XMLReport".equals(lCallMe))
    { BG_TURL  lURL    = (BG_TURL)aTask.iObj1; // 'file' URL may be a target to write to
      DB_TFilterSet lFilterSet  = (DB_TFilterSet)aTask.iObj2;
      Vector<Object>  lProperties = (Vector<Object>)aTask.iObj3;
      int lConstrResult = -1;
      FileOutputStream lOS = null;
      Object lAnswer = null;
      try
      { String lFileName = lURL.LocalName();
        sLogger.debug("Process:"+lCallMe+lFileName);
        // LocalName gives the path on this server; an existing file is overwritten.
        lOS = new FileOutputStream(lFileName);
        int lStored = lTDB.GenerateXMLReport(lFilterSet,lProperties,lOS,null);
        lAnswer = new Integer(lStored);
        lEv.put("To",lURL);
        lEv.put("Written",new Integer(lStored));
      } catch (Exception lE)
      { lEv.put("Exception",ME(lE));
        lEv.put("URL",lURL);
        lTDB.ResetDBActivity();
        lAnswer = BG_EException.ThrowExc(lE);
        throw lE;
      } finally
      { if(lOS != null)
        { lOS.flush();
          lOS.close();
        }
        SendEv(lEv);
        DoCallBack(lAnswer,lCB, null, null);
      }
    } else if("Flush2XML".equals(lCallMe))
    { BG_TURL  lURL    = (BG_TURL)aTask.iObj1; // 'file' URL may be a target to write to
      DB_TFilterSet lFilterSet  = (DB_TFilterSet)aTask.iObj2;
      Boolean lLocksIgnored = (Boolean)aTask.iObj3;
      int lConstrResult = -1;
      FileOutputStream lOS = null;
      Object lAnswer = null;
      try
      { String lFileName = lURL.LocalName();
        sLogger.debug("Process:"+lCallMe+lFileName);
        lOS = new FileOutputStream(lFileName);
        int lStored = lTDB.Flush2XML(lFilterSet,lOS, lLocksIgnored, null);
        lAnswer = new Integer(lStored);
        lEv.put("To",lURL);
        lEv.put("Written",lAnswer);
        // Flushed is TRUE exactly when locks were not ignored, so lLocksIgnored must be non-null.
        lEv.put("Flushed",lLocksIgnored.booleanValue()?Boolean.FALSE:Boolean.TRUE);
      } catch (Exception lE)
      { lEv.put("Exception",ME(lE));
        lEv.put("URL",lURL);
        lTDB.ResetDBActivity();
        lAnswer = BG_EException.ThrowExc(lE);
        throw lE;
      } finally
      { if(lOS != null)
        { lOS.flush();
          lOS.close();
        }
        SendEv(lEv);
        DoCallBack(lAnswer,lCB, null, null);
      }
    } else if("XML2His".equals(lCallMe)) // means to restore a backup
    { int lResult = -1;
      BG_TURL  lURL    = (BG_TURL)aTask.iObj1; // 'file' URL may be a target to read from
      FileInputStream    lIS = null;
      Object lAnswer = null;
      try
      { String  lURLName = lURL.LocalName();
        sLogger.debug("Process:"+lCallMe+lURLName);
        lIS = new FileInputStream(lURLName);
        // Restores records from the file; the count is sent as the answer and broadcast as
        // Restored.
        int lStored = lTDB.XML2His(lIS, null);
        lAnswer = new Integer(lStored);
        lEv.put("From",lURL);
        lEv.put("Restored",lAnswer);
      } catch (Exception lE)
      { lEv.put("Exception",ME(lE));
        lEv.put("URL",lURL);
        lTDB.ResetDBActivity();
        lAnswer = BG_EException.ThrowExc(lE);
        throw lE;
      } finally
      { if(lIS != null)
          lIS.close();
        SendEv(lEv);
        DoCallBack(lAnswer,lCB, null, null);
      }
    }
  }

  /**
   * Handles two callback shapes. A Hashtable with Method, Host and Server keys gets an RPC
   * carrying M=method and P1=answer, plus aParamKey only when both it and aParam5 are non-null. An
   * Object[] holding a server and the original message gets an async reply. A null or other
   * callback is ignored, and any failure is logged rather than thrown.
   */
  private void    DoCallBack(Object aAnswer,Object aCB, Object aParamKey, Object aParam5)
  { if(aCB == null)
      return;
    try
    { if(aCB instanceof Hashtable)
      { Hashtable lCBm = (Hashtable)aCB;
        String lMethod = (String)lCBm.get("Method");
        String lHost  = (String)lCBm.get("Host");
        String lServer = (String)lCBm.get("Server");
        // Host and server are joined without a separator, so host "h1" and server "S" give the key
        // "h1S".
        String lSK=lHost+lServer;
        Hashtable lMsg = new Hashtable(2);
        lMsg.put("M",lMethod);
        lMsg.put("P1",aAnswer);
        if(aParamKey != null && aParam5 != null)
          lMsg.put(aParamKey,aParam5);
        BGM_TClient lClient = (BGM_TClient)iResources.get(lSK);
        if(lClient == null)
        { lClient = new BGM_TClient(lHost, lServer);
          iResources.put(lSK,lClient);
        }
        lClient.RPC(10000,lMsg);
      } else if(aCB instanceof Object[]) // [server,msg]
      { Object[] lCBa = (Object[])aCB;
        BGM_TServer lServer = (BGM_TServer)lCBa[0];
        Hashtable lMsg = (Hashtable)lCBa[1];
        // An answer that is a BG_EException is delivered as a thrown error, and any other value as
        // a normal reply.
        if(aAnswer instanceof BG_EException)
          lServer.ThrowAsync(lMsg,(BG_EException)aAnswer);
        else
          lServer.ReplyAsync(lMsg,aAnswer);
      }
    } catch (Throwable lE)
    { sLogger.error("",lE);
    }
  }

  /**
   * Adds Time and Server to the event. The sender is created once, for the host in system property
   * bg.server or localhost, and broadcast errors are only logged.
   */
  private void SendEv(Hashtable aEv)
  { aEv.put("Time", new Date());
    aEv.put("Server", iName);
    try
    { if(iEBSender == null)
      { String lBG_server     = System.getProperty("bg.server", "localhost");
        iEBSender = new EB_TSender(lBG_server);
      }
      iEBSender.Broadcast(aEv);
    } catch (Throwable lE)
    { sLogger.error("",lE);
    }
  }

  /**
   * Formats the message and short class name: new IOException("disk full") gives "disk full
   * (.IOException)", and a null message leaves just " (.IOException)".
   */
  private String ME(Exception aE)
  { StringBuffer lSB = new StringBuffer(80);
    if(aE.getMessage() != null)
      lSB.append(aE.getMessage());
    lSB.append(" (");
    lSB.append(BaseClassName(aE));
    lSB.append(")");
    return lSB.toString();
  }
  
  private static String BaseClassName(Object aObject)
  { if(aObject == null)
      return "null:";
    String lRes = aObject.getClass().getName();
    int lIdx = lRes.lastIndexOf('.'); // up to this point, chop
    if(lIdx<0)
      lIdx = 0;
    // The cut starts at the last dot, which is kept: "java.io.IOException" has its last dot at
    // index 7 and gives ".IOException", while a name without a dot is returned whole.
    lRes = lRes.substring(lIdx);
    return lRes;
  }

//--------------------------------------------------
  private class  HIS_TWork extends SimpleQueueEntry
  { Object  iObj1;
    Object  iObj2;
    Object  iObj3;
    Object  iCB;

    /**
     * Queue entry carrying the job name, which is passed to SimpleQueueEntry and read back by
     * Process through GetTaskDescription, together with the callback and arguments.
     */
    HIS_TWork(String aTaskD, Object aCB, Object aObj1, Object aObj2, Object aObj3)
    { super(aTaskD);
      iCB     = aCB;
      iObj1   = aObj1;
      iObj2   = aObj2;
      iObj3   = aObj3;
    }

  }
}
