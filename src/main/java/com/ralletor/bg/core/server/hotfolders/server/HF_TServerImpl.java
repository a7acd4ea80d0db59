/*
 * Dispatches request messages for a hot-folder server, each a Hashtable whose "M" entry names the
 * operation and whose "P1" to "P4" entries carry its arguments. A few queries are answered at once
 * from HF_TMain: the count, membership and sub-folder names, along with help and debug info. Most
 * operations are marked async on the calling BGM_TServer and queued on one HF_TWorker, which runs
 * on a daemon thread created in Start. Folder URLs are mostly made canonical first, so differently
 * written paths to one folder become the same URL. On "stopit" the worker is stopped and joined
 * before the server's Shutdown is called.
 */
package com.ralletor.bg.core.server.hotfolders.server;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

class HF_TServerImpl implements BGM_IHandler {

  private static Logger sLogger = Logger.getLogger(HF_TServerImpl.class);

  /**
   * Shared zero returned by GHFC whenever the folder count is not positive.
   */
  private static final Integer sInt0 = new Integer(0);

  private HF_TMain iHFMain;
  private HF_TWorker iWorker;
  /**
   * Stays null until Start runs, which is why ShutDown and the stopper check it before joining.
   */
  private Thread       iWorkerThread;

  /**
   * The worker is built here but does no work until Start hands it to a thread.
   */
  HF_TServerImpl(HF_TMain pHFMain, HF_TFW pFW) {
    iHFMain = pHFMain;
    iWorker = new HF_TWorker(pHFMain);
    iWorker.SetProxyProvider(pFW);
  }

  void Start() {
    iWorkerThread = new Thread(iWorker, "WorkerThread");
    // A daemon thread, so a running worker does not by itself keep the JVM alive.
    iWorkerThread.setDaemon(true);
    iWorkerThread.start();
  }

  /**
   * Signals the worker and then blocks until its thread ends; if Start never ran, only the signal
   * is sent. Any failure while joining is logged, not rethrown.
   */
  void ShutDown() {
    iWorker.StopWorking();
    try {
      if (iWorkerThread != null)  {
        iWorkerThread.join();
      }
    }
    catch (Throwable t) {
      sLogger.error("", t);
    }
  }

  /**
   * Matches the operation name case-insensitively against each branch in turn, and the first match
   * returns. Async branches return a placeholder at once, while the worker gets the operation
   * name, a server/message pair and up to four operands padded with nulls.
   */
  public Object Process(BGM_TServer pSrv, Hashtable pMsg) throws Exception {
    try {
      // A missing "M" gives null, which matches no equalsIgnoreCase test and fails "debug".equals
      // too, so it ends in the "unknown method:null" exception.
      String _m = (String)pMsg.get("M");
      if ("stopit".equalsIgnoreCase(_m)) {
        // Unbinding comes first, before the stopper thread starts.
        pSrv.UnBind();
        // Stopping joins the worker thread, so it runs on its own thread; done inline, this
        // Process call would block until the worker finished.
        Thread t = new Thread(new HF_TStopper(pSrv));
        t.setDaemon(true);
        t.start();
        return Boolean.TRUE;
      }

      if ("IsHotFolder".equalsIgnoreCase(_m)) {
        // With no hot folders, FALSE is returned without looking at P1, so P1 is not made
        // canonical in that case.
        if (iHFMain.GetHotFoldersCount() <= 0) { return Boolean.FALSE; }
        BG_TURL _url = GetCanonical((BG_TURL)pMsg.get("P1"));
        return iHFMain.IsHotFolder(_url);
      }

      if ("ListHotSubFolders".equalsIgnoreCase(_m)) {
        // An empty Vector stands in for "no sub-folders" when nothing is registered.
        if (iHFMain.GetHotFoldersCount() <= 0) { return new Vector(0); }
        BG_TURL _url = GetCanonical((BG_TURL)pMsg.get("P1"));
        return iHFMain.GetHotSubFolderNames(_url);
      }

      if ("GHFC".equalsIgnoreCase(_m)) {
        int _cnt = iHFMain.GetHotFoldersCount();
        // For example, a count of 3 returns Integer 3, while 0 or -1 both return the shared zero.
        return (_cnt > 0) ? new Integer(_cnt) : sInt0;
      }
      
      // Unlike the two queries above, there is no count check here; the lookup always goes to
      // HF_TMain.
      if ("GetHotSubFolders".equalsIgnoreCase(_m)) {
        BG_TURL _url = GetCanonical((BG_TURL)pMsg.get("P1"));
        return iHFMain.GetHotSubFolders(_url);
      }

      if ("AddHotFolder".equalsIgnoreCase(_m)) {
    	BG_TURL _url = GetCanonical((BG_TURL) pMsg.get("P1"));
        String _name = (String)pMsg.get("P2");
        Hashtable _ht = (Hashtable)pMsg.get("P3");
        String _uuid = (String) pMsg.get("P4");

        sLogger.debug("Operation AddHotFolder for url : " + _url);
        
        // In every async branch, HandleAsync is called on the message before the work is
        // submitted.
        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _url, _name, _ht, _uuid);

        // The return is 0 whatever the worker later does with the request.
        return new Integer(0);
      }

      if ("RemoveHotFolder".equalsIgnoreCase(_m)) {
        
      	BG_TURL _url = (BG_TURL) pMsg.get("P1");
        boolean _notCanonical = false;
        // When P2 holds Boolean true, the URL is submitted exactly as given, with no canonical
        // lookup; an absent P2 means it is made canonical.
        if (pMsg.containsKey("P2")) {
          _notCanonical = ((Boolean) pMsg.get("P2")).booleanValue(); 
        }
      	if (!_notCanonical) {
          sLogger.debug("Checking canonical url for url " + _url);
          _url = GetCanonical(_url);
      	}

        sLogger.debug("Operation RemoveHotFolder for hotfolder : " + _url);

        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _url, null, null, null);

        return new Integer(0);
      }

      if ("GetHotFoldersFull".equalsIgnoreCase(_m) ||
        "GetHotFoldersSimple".equalsIgnoreCase(_m) ||
        "HotFolders".equalsIgnoreCase(_m) ) {
        // The three listing operations share one branch, and P1 here is a String passed to the
        // worker unchanged.
        String _fn = (String)pMsg.get("P1");
        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _fn, null, null, null);
        return new Integer(0);
      }

      if ("GetConfig".equalsIgnoreCase(_m)) {
      	BG_TURL _url = (BG_TURL) pMsg.get("P1");
        
        boolean _notCanonical = false;
        if (pMsg.containsKey("P2")) {
          _notCanonical = ((Boolean) pMsg.get("P2")).booleanValue(); 
        }
        
      	if (!_notCanonical) {
            sLogger.debug("Checking canonical url for url " + _url);
            _url = GetCanonical(_url);
      	}

        sLogger.debug("Operation GetConfig for hotfolder " + _url);

        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _url, null, null, null);

        return new Integer(0);
      }

      if ("SetConfig".equalsIgnoreCase(_m)) {
        BG_TURL _url = GetCanonical((BG_TURL)pMsg.get("P1"));
        Hashtable _ht = (Hashtable)pMsg.get("P2");

        sLogger.debug("Operation SetConfig for hotfolder " + _url);

        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _url, _ht, null, null);

        return new Integer(0);
      }

      if ("Add2Config".equalsIgnoreCase(_m)) {
        BG_TURL _url = GetCanonical((BG_TURL)pMsg.get("P1"));
        Hashtable _ht = (Hashtable)pMsg.get("P2");

        sLogger.debug("Operation Add2Config for hotfolder " + _url);

        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _url, _ht, null, null);

        return new Integer(0);
      }

      if ("CopyConfig".equalsIgnoreCase(_m)) {
        BG_TURL _url1 = GetCanonical((BG_TURL)pMsg.get("P1"));
        BG_TURL _url2 = GetCanonical((BG_TURL)pMsg.get("P2"));
        // Both flags are passed on as given, including null if the entry is absent.
        Boolean _force = (Boolean) pMsg.get("P3");
        Boolean _addNewKeys = (Boolean) pMsg.get("P4");

        sLogger.debug("Operation CopyConfig from " + _url1 + " to " + _url2);

        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _url1, _url2, _force, _addNewKeys);
        return new Integer(0);
      }

      if ("GetHotFolder".equalsIgnoreCase(_m)) {
        BG_TURL _url = GetCanonical((BG_TURL)pMsg.get("P1"));

        sLogger.debug("Operation GetHotFolder for hotfolder " + _url);

        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _url, null, null, null);

        return new Integer(0);
      }

      if ("GetHotSubFoldersLimitedInfo".equalsIgnoreCase(_m) ||
        "GetHotSubFoldersAllInfo".equalsIgnoreCase(_m)) {
        BG_TURL _url = GetCanonical((BG_TURL)pMsg.get("P1"));

        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _url, null, null, null);

        return new Integer(0);
      }

      if ("StoreCriticalData".equalsIgnoreCase(_m)) {
        sLogger.debug("Operation StoreCriticalData");
        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), null, null, null, null);
        return new Integer(0);
      }

      // Restore/1/2 old hotfolder.
      if ("RS12".equalsIgnoreCase(_m)) {
        BG_TURL _url = GetCanonical((BG_TURL)pMsg.get("P1"));
        Hashtable _ht = (Hashtable)pMsg.get("P2");

        sLogger.debug("Operation Restore12HotFolder " + _url + "\n" + _ht);

        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _url, _ht, null, null);

        return new Integer(0);
      }

      if ("ReStoreCriticalData".equalsIgnoreCase(_m)) {
        Hashtable _ht = (Hashtable)pMsg.get("P1");
        sLogger.debug("Operation ReStoreCriticalData " + _ht);

        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _ht, null, null, null);

        return new Integer(0);
      }

      if ("GFDB".equalsIgnoreCase(_m)) {
        sLogger.debug("Operation GetFullDB ");
        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), null, null, null, null);
        // This branch alone returns -1 rather than 0 as its immediate value.
        return new Integer(-1);
      }

      if ("Help".equalsIgnoreCase(_m)) {
        // The usage list is built fresh on each call by PrintUsage.
        return PrintUsage();
      }

      if ("CHF".equalsIgnoreCase(_m)) {
        // Both source and target are made canonical before the copy is queued.
        BG_TURL _src = GetCanonical((BG_TURL)pMsg.get("P1"));
        sLogger.debug("Copy hotfolder: " + _src);
        BG_TURL _tgt = GetCanonical((BG_TURL)pMsg.get("P2"));
        
        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _src, _tgt, null, null );
        
        return new Integer(0);
      }
      
      if ("Disable".equalsIgnoreCase(_m)) {
        BG_TURL _root = GetCanonical((BG_TURL)pMsg.get("P1"));
        sLogger.debug("Disable sub hotfolders for folder: " + _root);
        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _root, null, null, null );

        return new Integer(0);
      }

      if ("Enable".equalsIgnoreCase(_m)) {
        BG_TURL _root = GetCanonical((BG_TURL)pMsg.get("P1"));
        sLogger.debug("Enable sub hotfolders for folder: " + _root);
        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _root, null, null, null );

        return new Integer(0);
      }
      
      if ("DisableAll".equalsIgnoreCase(_m)) {
        sLogger.debug("Disable all hotfolders");
        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), null, null, null, null );

        return new Integer(0);
      }

      if ("EnableAll".equalsIgnoreCase(_m)) {
        sLogger.debug("Enable all hotfolders");
        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), null, null, null, null );
        return new Integer(0);
      }

      if ("DisableHF".equalsIgnoreCase(_m)) {
        BG_TURL _url = GetCanonical((BG_TURL)pMsg.get("P1"));
        sLogger.debug("Disable hotfolder " + _url);
        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _url, null, null, null );

        return new Integer(0);
      }

      if ("EnableHF".equalsIgnoreCase(_m)) {
        BG_TURL _url = GetCanonical((BG_TURL)pMsg.get("P1"));
        sLogger.debug("Enable hotfolder " + _url);
        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _url, null, null, null );

        return new Integer(0);
      }

      if ("SPI".equalsIgnoreCase(_m)) {
        // The Integer in P1 is queued as is, with no range check here.
        Integer _value = (Integer) pMsg.get("P1");
        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _value, null, null, null );

        return new Integer(0);
      }

      if ("StoreHF".equalsIgnoreCase(_m)) {
        // StoreHF, RestoreHF and CR take their URLs as given, without making them canonical.
        BG_TURL _url = (BG_TURL) pMsg.get("P1");
        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _url, null, null, null );

        return new Integer(0);
      }

      if ("RestoreHF".equalsIgnoreCase(_m)) {
        BG_TURL _url = (BG_TURL) pMsg.get("P1");
        Object _data = pMsg.get("P2");
        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _url, _data, null, null );

        return new Integer(0);
      }

      if ("CR".equalsIgnoreCase(_m)) {
        BG_TURL _src = (BG_TURL) pMsg.get("P1");
        BG_TURL _trg = (BG_TURL) pMsg.get("P2");
        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _src, _trg, null, null );

        return new Integer(0);
      }

      if ("GTC".equalsIgnoreCase(_m)) {
        // Both the hot folder and the child URL are made canonical.
        BG_TURL _hotFolder = GetCanonical((BG_TURL) pMsg.get("P1"));
        BG_TURL _child = GetCanonical((BG_TURL) pMsg.get("P2"));
        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _hotFolder, _child, null, null );

        return new Integer(0);
      }

      if ("STC".equalsIgnoreCase(_m)) {
        BG_TURL _hotFolder = GetCanonical((BG_TURL) pMsg.get("P1"));
        BG_TURL _child = GetCanonical((BG_TURL) pMsg.get("P2"));
        Hashtable _config = (Hashtable) pMsg.get("P3");

        pSrv.HandleAsync(pMsg);
        iWorker.Submit(_m, MakeCB(pSrv, pMsg), _hotFolder, _child, _config, null );

        return new Integer(0);
      }
      
      // Unlike every other name, "debug" is matched case-sensitively, so "Debug" raises the
      // unknown-method exception.
      if (!"debug".equals(_m)) {
        throw new Exception("unknown method:" + _m);
      }

      String _lang = (String) pMsg.get("P1");
        
      // Only "eng" returns worker debug info; any other or missing P1 falls through to the final
      // TRUE.
      if ("eng".equals(_lang)) {
        return iWorker.GetDebugInfo(_lang);
      }
    }
    catch (Exception e) {
      // Every Exception raised in the dispatch passes through ThrowExc, and its result is thrown.
      // This includes ClassCastException from a parameter of the wrong type and IOException from
      // canonicalization.
      throw BG_EException.ThrowExc(e);
    }
    return Boolean.TRUE;
  }

 
  /**
   * Pairs the server and its message into a two-element array, server at index 0 and message at
   * index 1, which the worker receives as its callback data.
   */
  private static Object[] MakeCB(Object pSrv, Object pMsg) {
    Object[] _ret = new Object[2];
    _ret[0] = pSrv;
    _ret[1] = pMsg;
    return _ret;
  }
  
  private static BG_TURL GetCanonical(BG_TURL pURL) throws Exception {
    // getCanonicalPath resolves "." and ".." segments and symbolic links, so a path like /a/b/../c
    // comes back as /a/c before it is turned into a BG_TURL again.
    return BG_TURL.LocalToBG_TURL(new File(pURL.LocalName()).getCanonicalPath());
  }

  /**
   * Builds a fresh five-entry list of operation names for the Help request.
   */
  private Vector PrintUsage() {
    Vector _v = new Vector(5);
    _v.addElement("GHFC (GetHotFoldersCount)");
    _v.addElement("HotFolders");
    _v.addElement("GetHotFoldersFull");
    _v.addElement("GetHotFoldersSimple");
    _v.addElement("help");

    return _v;
  }
  
  /**
   * An inner, non-static class, so run can reach the enclosing handler's worker and thread fields.
   */
  private class HF_TStopper implements Runnable {
    private BGM_TServer iSrv;
    HF_TStopper(BGM_TServer pSrv) { iSrv = pSrv; }
    public void run() {
      iWorker.StopWorking();
      try { 
        if (iWorkerThread != null)  {
          iWorkerThread.join();
        }
      }
      catch (Throwable t) { sLogger.error("", t); }
      // Shutdown is reached even if the join threw, because that failure is caught and only
      // logged.
      iSrv.Shutdown();
    }
  }
}
