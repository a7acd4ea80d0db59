/*
 * Client-side marks resource manager that turns each call into one RPC on a connection to
 * MarksServer at the given address. Each RPC method clears and refills the one shared request
 * table while holding its lock, so concurrent callers are serialized and never mix parameters. The
 * type goes in P1, the name in P2 and saved data, wrapped in a data block, in P3. Replies are cast
 * to the type the server returns for that method.
 */
package com.ralletor.bg.core.marks.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Vector;

public class MARKS_TProxy implements MARKS_IResourceMgr {
  private final BGM_TClient iClient;
  /**
   * Reused request table whose own monitor guards the clear, fill and send sequence; two callers
   * filling it at once would send mixed keys.
   */
  private final Hashtable iRPCDesc;

  public MARKS_TProxy(String pAddress) {
    iClient=new BGM_TClient();
    iClient.SetConnectionAddress(pAddress,MARKS_IIF.sServerName);
    iRPCDesc=new Hashtable(3);
  }

  public void CancelConnection() {
    if (iClient!=null) {
      iClient.CancelConnection();
    }
  }

  public BG_TURL Root() throws Exception {
    BG_TURL lRtn=null;
    synchronized(iRPCDesc) {
      iRPCDesc.clear();
      iRPCDesc.put(MARKS_IIF.sMeth,MARKS_IIF.sRoot);
      lRtn=(BG_TURL)iClient.RPC(iRPCDesc);
    }
    return lRtn;
  }

  // P1 carries the type, P2 the name
  public byte[] Get(String pName,String pType) throws Exception {
    byte[] lRtn=null;
    synchronized(iRPCDesc) {
      iRPCDesc.clear();
      iRPCDesc.put(MARKS_IIF.sMeth,MARKS_IIF.sGet);
      iRPCDesc.put(MARKS_IIF.sP1,pType);
      iRPCDesc.put(MARKS_IIF.sP2,pName);
      BG_TDataBlock lTmp=(BG_TDataBlock)iClient.RPC(iRPCDesc);
      // The server replies to Get with a data block, which is unwrapped to plain bytes here.
      lRtn=lTmp.GetData();
    }
    return lRtn;
  }

  public void Save(String pName,String pType,byte[] pValue) throws Exception {
    synchronized(iRPCDesc) {
      iRPCDesc.clear();
      iRPCDesc.put(MARKS_IIF.sMeth,MARKS_IIF.sSave);
      iRPCDesc.put(MARKS_IIF.sP1,pType);
      iRPCDesc.put(MARKS_IIF.sP2,pName);
      iRPCDesc.put(MARKS_IIF.sP3,new BG_TDataBlock(pValue));
      iClient.RPC(iRPCDesc);
    }
  }

  public void Delete(String pName,String pType) throws Exception {
    synchronized(iRPCDesc) {
      iRPCDesc.clear();
      iRPCDesc.put(MARKS_IIF.sMeth,MARKS_IIF.sDelete);
      iRPCDesc.put(MARKS_IIF.sP1,pType);
      iRPCDesc.put(MARKS_IIF.sP2,pName);
      iClient.RPC(iRPCDesc);
    }
  }

  public String[] List(String pType) throws Exception {
    String lRtn[]=null;
    synchronized(iRPCDesc) {
      iRPCDesc.clear();
      iRPCDesc.put(MARKS_IIF.sMeth,MARKS_IIF.sList);
      iRPCDesc.put(MARKS_IIF.sP1,pType);
      // The server replies to List with a Vector of names, copied into an array of the same size;
      // an empty directory gives an empty array.
      Vector lTmp=(Vector)iClient.RPC(iRPCDesc);
      lRtn=new String[lTmp.size()];
      lTmp.copyInto(lRtn);
    }
    return lRtn;
  }

  public String[] List() throws Exception {
    // Without a type the list defaults to GRS, which matches the server's default when P1 is
    // absent.
    return List(MARKS_IIF.sTypeGRS);
  }

  public BG_TURL GetURL(String pName,String pType) throws Exception {
    BG_TURL lRtn=null;
    synchronized(iRPCDesc) {
      iRPCDesc.clear();
      iRPCDesc.put(MARKS_IIF.sMeth,MARKS_IIF.sGetURL);
      iRPCDesc.put(MARKS_IIF.sP1,pType);
      iRPCDesc.put(MARKS_IIF.sP2,pName);
      lRtn=(BG_TURL)iClient.RPC(iRPCDesc);
    }
    return lRtn;
  }



}
