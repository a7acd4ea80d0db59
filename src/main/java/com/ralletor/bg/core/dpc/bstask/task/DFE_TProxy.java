package com.ralletor.bg.core.dpc.bstask.task;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

/** Proxy class for represenating the DFE on a queue device. */
public class DFE_TProxy 
{
  private BGM_TClient   iSrv;  
  public  DFE_TProxy(String aServer)
     throws UnknownHostException, IOException, Exception
  {   // throws when server could no be caontacted.
    // Creates this proxy's own client for the "dfe" service on aServer; the constructor fails if
    // the server cannot be reached.
    iSrv = new BGM_TClient(aServer, "dfe");
  }
    
  public  void CancelConnection(){
    iSrv.CancelConnection(); 
  }

  public List<? extends Map/*NodeName, IDeviceCapsPropertyList*/> getDeviceInfos() throws Exception {
    return (List<? extends Map>)iSrv.RPC("GetDeviceInfos");
  }
  
  public List<? extends List<? extends String>> getSubstrates(String iQueueId, String aPaperSizeID) throws Exception {
    Object tmp = iSrv.RPC("GetSubstrates", iQueueId, aPaperSizeID); // may return null if error occured
    // A BG_TAnyNull reply becomes a plain null, so callers must check for null. A reply that is
    // not a List throws ClassCastException here, but element types are not checked.
    return (tmp instanceof BG_TAnyNull) ? null : (List<? extends List<? extends String>>)tmp;
  }

  public List<? extends List<? extends String>> getPrintJobTickets(String iQueueId, String dataType) throws Exception {
    Object tmp = iSrv.RPC("GetAllDFETickets", iQueueId, dataType); // may return null if error occured 
    return (tmp instanceof BG_TAnyNull) ? null : (List<? extends List<? extends String>>)tmp;
  }

  public List<? extends String/*Marks*/> getFinishingMarks(String iQueueID, String aMarkSize) throws Exception {
    Object tmp = iSrv.RPC(("GetFinishingMarks"), iQueueID, aMarkSize); // may return null if error occured
    return (tmp instanceof BG_TAnyNull) ? null : (List<? extends String>)tmp;
  }

  public List<? extends Map /*IDevCapsPropertyListSortable*/> getColorStrategyInfos(String iQueueId,String aColorStandard) throws Exception {
    Object tmp = iSrv.RPC("GetColorStrategyInfos", iQueueId, aColorStandard); // may retrun null if error occured
    return (tmp instanceof BG_TAnyNull) ? null : (List<? extends Map>)tmp;
  }
}
