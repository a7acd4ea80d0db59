/*
 * Wraps one remote client bound to the service name "IPLServer" on the host given to the
 * constructor. Each method sends a single RPC by operation name, with at most one argument. It
 * casts the reply to the type that method returns, so a reply of another type throws
 * ClassCastException there. Every failure is passed on to the caller.
 */
package com.ralletor.bg.core.expose.IPL.Server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;

public class IPLS_TProxy 
{
    private BGM_TClient iSrv;
   
    public IPLS_TProxy(String theHostName) throws Exception
    {
    	iSrv = new BGM_TClient(theHostName,"IPLServer");
    }
   
    public BG_TURL GetDataIPL() throws Exception
    {   	
      return (BG_TURL) iSrv.RPC("GetDataIPL");        
    }
   
    public BG_TURL StoreCIPParams(Hashtable modelParam) throws Exception
    {   	
      return (BG_TURL) iSrv.RPC("StoreCIPParams", modelParam);        
    }
   
    public BG_TList GetPlateSettingList() throws Exception  
    {
   	  return (BG_TList) iSrv.RPC("GetPlateSettingList");
    }
   
    public BG_TList GetPressConfigList() throws Exception
    {    	
    	  return (BG_TList) iSrv.RPC("GetPressConfigList");
    }
    
    public Hashtable GetCIPAdmData(String plateSettingName) throws Exception
    {
        return (Hashtable) iSrv.RPC("GetCIPAdmData", plateSettingName);
    }
}
