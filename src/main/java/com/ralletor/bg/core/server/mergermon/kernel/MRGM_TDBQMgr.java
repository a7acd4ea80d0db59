/*
 * Runnable that reads the helper's DB event queue and passes each queued request's command, cast
 * to MRG_TDBEvent, to the helper's ProcessChanges. The queue and the blocking flag are read from
 * the helper once, at the start of run. The loop ends when the queue throws
 * SimpleQueueNotActiveException, or, in non-blocking mode, as soon as the queue is empty.
 */
package com.ralletor.bg.core.server.mergermon.kernel;

import com.ralletor.bg.core.server.merger.MRG_TDBEvent;
import com.ralletor.bg.core.server.merger.MRG_TDBG;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.ralletor.bg.core.server.utl.SimpleRequest;

/**
 * Processes the DB event queue, handing each event to the merge DB helper.
 **/

class MRGM_TDBQMgr implements Runnable {

  private MRGM_IDBQMgrHlp iMergeDB;

  MRGM_TDBQMgr(MRGM_IDBQMgrHlp pMergeDB) {
    iMergeDB = pMergeDB;
  }

  public void run() {
    SimpleQueue xSimpleQueue = iMergeDB.GetDBEventQueue();
    boolean xBlockWhenEmpty = iMergeDB.GetBlockWhenQEmpty();
    MRG_TDBEvent xCmdProc = null;
    SimpleRequest xSrq;
    SimpleQueueEntry xSqe;

    boolean xRun = true;
    while (xRun) {
      try {
        // In blocking mode GetHeadEntry is called even on an empty queue, and a null result simply
        // retries.
        if (xBlockWhenEmpty || !xSimpleQueue.IsEmpty()) {
          if ((xSqe = xSimpleQueue.GetHeadEntry()) == null) {
            continue;
          }
        } else
          break; // no entries in Q and non blocking behavior requested
        xSrq = (SimpleRequest) xSqe.GetTaskDescription();
        xCmdProc = (MRG_TDBEvent) xSrq.iCommand;
        iMergeDB.ProcessChanges(xCmdProc);
      }

      catch (SimpleQueueNotActiveException pE) {
        MRG_TDBG.TypeC(2, MRGM_TDBQMgr.this, "stop running");
        xRun = false;
      }

      catch (java.lang.Exception pEx) {
        // Other failures are only printed, so one bad event does not stop the loop.
        pEx.printStackTrace();
      }
    }
  }
}
