/*
 * Turns remote requests into calls on the local resource manager. Each request is a Hashtable
 * whose method key selects List, Get, Save, Delete, Help or StopIt, with arguments under the keys
 * P1 to P3, and P1 is always read as the Short resource type. Results go back as a data block, a
 * Vector of names, a help string or Boolean TRUE, and every exception is rethrown through
 * BG_EException.
 */
package com.ralletor.bg.core.dgc.server;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;

import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

class DGC_TBGMServerImpl implements BGM_IHandler {
  private static final String sStopIt="StopIt";
  /**
   * All requests share this manager; SetLocalMgr replaces it for later calls.
   */
  DGC_TLocalMgr iLocalMgr;

  DGC_TBGMServerImpl(DGC_TLocalMgr aLocalMgr) {
    super();
    iLocalMgr=aLocalMgr;
  }

  void SetLocalMgr(DGC_TLocalMgr aLocalMgr) {
    iLocalMgr=aLocalMgr;
  }
  /**
  * BGM_IHandler interface
  */
  public void ConnectionAdded(BGM_TServer s, Socket socket) {
  }
  /**
  * BGM_IHandler interface
  */
  public void ConnectionDropped(BGM_TServer s, Socket socket) {
  }
  /**
  * Handles the remote calls.
  */
  public Object Process(BGM_TServer s,Hashtable aData) throws java.lang.Exception {
    try {
      // List, Get, Save and Delete match case-sensitively, while Help and StopIt ignore case.
      String meth = (String)aData.get(DGC_IIF.sMeth);
      // std methods
      Short p1 = (Short) aData.get(DGC_IIF.sP1);
      //returns
      if (DGC_IIF.sList.equals(meth)) {
        // A missing flag counts as false, so a client may send only the type.
        Boolean p2 = (Boolean) aData.get(DGC_IIF.sP2);
        if (p2 == null){
        	p2 = Boolean.FALSE;
        }
        Boolean p3 = (Boolean) aData.get(DGC_IIF.sP3);
        if (p3 == null){
        	p3 = Boolean.FALSE;
        }
        return List(p1,p2,p3);
      }
      else if (DGC_IIF.sGet.equals(meth)) {
        String p2 = (String) aData.get(DGC_IIF.sP2);
        return Get(p1,p2);
      }
      else if (DGC_IIF.sSave.equals(meth)) {
        String p2 = (String) aData.get(DGC_IIF.sP2);
        BG_TDataBlock p3 = (BG_TDataBlock) aData.get(DGC_IIF.sP3);
        return Save(p1,p2,p3);
      }
      else if (DGC_IIF.sDelete.equals(meth)) {
        String p2 = (String) aData.get(DGC_IIF.sP2);
        return Delete(p1,p2);
      }
      else if (DGC_IIF.sHelp.equalsIgnoreCase(meth)) {
        return PrintUsage();
      }
      else if (sStopIt.equalsIgnoreCase(meth)) {
        // StopIt requests shutdown and then falls through to the TRUE reply below.
        s.Shutdown();
      }
      else {
        throw new Exception("unknown method:"+meth);
      }
      return Boolean.TRUE;
    }
    catch (Exception e) {
      // Unknown methods, bad casts and manager failures all leave as the exception that
      // BG_EException.ThrowExc returns.
      throw BG_EException.ThrowExc(e);
    }
  }

  private BG_TDataBlock Get(Short aResourceType,String aResourceName) throws Exception {
    // Unboxing means a missing P1 throws NullPointerException here, which Process then reports.
    return new BG_TDataBlock(iLocalMgr.Get (aResourceType.shortValue(), aResourceName));
  }

  private Boolean Save(Short aResourceType,String aResourceName,BG_TDataBlock aBytes) throws Exception {
    iLocalMgr.Save(aResourceType, aResourceName, aBytes.GetData());
    return Boolean.TRUE;
  }

  private Boolean Delete(Short aResourceType,String aResourceName) throws Exception {
    iLocalMgr.Delete(aResourceType, aResourceName);
    return Boolean.TRUE;
  }

  /**
   * Copies the manager's already sorted array into a Vector, keeping its order.
   */
  private Vector<String> List(Short aResourceType, Boolean aStrip, Boolean aShowShift) throws Exception {
    String[] names = iLocalMgr.List(aResourceType.shortValue(), aStrip, aShowShift);
    Vector<String> vec = new Vector<String>(names.length);
    for (int i=0;i<names.length;i++) {
      vec.addElement(names[i]);
    }
    return vec;
  }

  /**
   * Builds a fixed help text with the platform line separator; it gives examples only for type
   * codes 1 to 4.
   */
  private String PrintUsage() {
    StringBuffer  usage = new StringBuffer(500);
    String nl = System.getProperty("line.separator");
    usage.append(nl);
    usage.append("Examples:");
    usage.append(nl);
    usage.append("List 1S           for dgc   ");
    usage.append(nl);
    usage.append("List 2S           for scrdgc");
    usage.append(nl);
    usage.append("List 3S           for refdgc");
    usage.append(nl);
    usage.append("List 4S           for dgcstrategy");
    usage.append(nl);
    usage.append("Delete 1S <name>  ");
    usage.append(nl);
    usage.append("Get    1S <name>  ");
    return usage.toString();
  }
}
