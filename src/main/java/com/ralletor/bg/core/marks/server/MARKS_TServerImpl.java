/*
 * Server-side RPC handler that reads the method name and parameters P1 and P2 from each request
 * table and forwards them to the local manager. Results are wrapped in the types the proxy casts
 * to: a data block for Get, a Vector for List, a URL for Root and GetURL, and Boolean.TRUE for
 * Save and Delete. Help, SupportedTypes and stopit are matched without regard to case, while the
 * protocol methods need exact case. Every exception, including an unknown method, passes through
 * BG_EException before leaving.
 */
package com.ralletor.bg.core.marks.server;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Vector;

class MARKS_TServerImpl implements BGM_IHandler {
  MARKS_TLocalMgr iLocalMgr;

  MARKS_TServerImpl(MARKS_TLocalMgr pLocalMgr) {
    iLocalMgr=pLocalMgr;
  }

  void SetLocalMgr(MARKS_TLocalMgr pLocalMgr) {
    iLocalMgr=pLocalMgr;
  }

  public Object Process(BGM_TServer pServer,Hashtable pRPC) throws Exception {
    try {
      String lMeth=(String)pRPC.get(MARKS_IIF.sMeth);
      String lP1=(String)pRPC.get(MARKS_IIF.sP1);
      String lP2=(String)pRPC.get(MARKS_IIF.sP2);
      if (MARKS_IIF.sList.equals(lMeth)) {
        // List without a type defaults to GRS; Root passes a null type through, which the manager
        // answers with the overall root.
        if (lP1==null) {
          lP1=MARKS_IIF.sTypeGRS;
        }
        return List(lP1);
      }
      else if (MARKS_IIF.sRoot.equals(lMeth)) {
        return Root(lP1);
      }
      else if (MARKS_IIF.sGet.equals(lMeth)) {
        return Get(lP2,lP1);
      }
      else if (MARKS_IIF.sSave.equals(lMeth)) {
        // P3 must hold a data block; if it is missing, Save fails with a NullPointerException.
        return Save(lP2,lP1,(BG_TDataBlock)pRPC.get(MARKS_IIF.sP3));
      }
      else if (MARKS_IIF.sDelete.equals(lMeth)) {
        return Delete(lP2,lP1);
      }
      else if (MARKS_IIF.sGetURL.equals(lMeth)) {
        return GetURL(lP2,lP1);
      }
      else if (MARKS_IIF.sHelp.equalsIgnoreCase(lMeth)) {
        return PrintUsage();
      }
      else if ("stopit".equalsIgnoreCase(lMeth)) {
        // The hosting server is asked to shut down, and the caller still gets TRUE as the reply.
        pServer.Shutdown();
        return Boolean.TRUE;
      }
      else if ("supportedtypes".equalsIgnoreCase(lMeth)) {
        Vector lRtn=new Vector(4);
        lRtn.addElement(MARKS_IIF.sTypeGRS);
        lRtn.addElement(MARKS_IIF.sTypeDMK);
        lRtn.addElement(MARKS_IIF.sTypeDFEDMK);
        return lRtn;
      }
      throw new Exception("unknown method:"+lMeth);
    }
    catch (Exception ex) {
      throw BG_EException.ThrowExc(ex);
    }
  }

  private BG_TDataBlock Get(String pName,String pType) throws Exception {
    // File bytes are wrapped in a data block for transport, and the proxy unwraps them with
    // GetData.
    BG_TDataBlock lRtn=new BG_TDataBlock(iLocalMgr.Get(pName,pType));
    return lRtn;
  }

  private Boolean Save(String pName,String pType,BG_TDataBlock pValue) throws Exception {
    iLocalMgr.Save(pName,pType,pValue.GetData());
    return Boolean.TRUE;
  }

  private Boolean Delete(String pName,String pType) throws Exception {
    iLocalMgr.Delete(pName,pType);
    return Boolean.TRUE;
  }

  private Vector List(String pType) throws Exception {
    // Names are copied into a Vector because the proxy casts the List reply to Vector.
    String[] lEntries=iLocalMgr.List(pType);
    Vector lRtn=new Vector(lEntries.length);
    synchronized(lRtn) {
      for (int i=0;i<lEntries.length;i++) {
        lRtn.addElement(lEntries[i]);
      }
    }
    return lRtn;
  }

  private BG_TURL GetURL(String pName,String pType) throws Exception {
    BG_TURL lRtn=iLocalMgr.GetURL(pName,pType);
    return lRtn;
  }

  private BG_TURL Root(String pType) throws Exception {
    return iLocalMgr.RootURL(pType);
  }

  private Vector<String> PrintUsage() {
    // Usage lines name each command with its parameters in call order, name before type.
    Vector<String> lRtn=new Vector<String>(20);
    lRtn.addElement(MARKS_IIF.sRoot);
    lRtn.addElement("SupportedTypes");
    lRtn.addElement(MARKS_IIF.sList+" <type>");
    lRtn.addElement(MARKS_IIF.sDelete+" <name> <type> ");
    lRtn.addElement(MARKS_IIF.sGetURL+" <name> <type> ");
    return lRtn;
  }

}
