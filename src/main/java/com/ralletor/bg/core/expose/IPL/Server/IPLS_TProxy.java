/*
 * Client-side stub for the remote IPLServer service. The constructor binds one BGM_TClient to the
 * given URL. Each public method forwards to that client's RPC under its own method name, passing
 * any argument wrapped in an Object array, then casts the reply to the type it declares.
 */
package com.ralletor.bg.core.expose.IPL.Server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;

/**
 * <p>Title: IPLS_TProxy</p>
 * <p>Description: sends requests to the IPL server </p>
 */

public class IPLS_TProxy {

  private BGM_TClient iSrv = null;

  public IPLS_TProxy ( String sURL ) throws Exception {
    iSrv = new BGM_TClient ( sURL, "IPLServer" );
  }

  public BG_TURL GetDataIPL() throws Exception {
    // A reply of any other type makes the cast throw ClassCastException, and exceptions raised by
    // RPC pass straight to the caller.
    return ( BG_TURL ) iSrv.RPC ( "GetDataIPL" );
  }

  public BG_TURL StoreCIPParams ( Hashtable ht ) throws Exception {
    return ( BG_TURL ) iSrv.RPC ( "StoreCIPParams", new Object[] { ht } );
  }

  public BG_TList GetPlateSettingList() throws Exception {
    return ( BG_TList ) iSrv.RPC ( "GetPlateSettingList" );
  }
//------------------------------------------------------------------------------
  public BG_TList GetPressConfigList() throws Exception {
    return ( BG_TList ) iSrv.RPC ( "GetPressConfigList" );
  }
//------------------------------------------------------------------------------
  public Hashtable GetCIPAdmData ( String sGUID ) throws Exception {
    return ( Hashtable ) iSrv.RPC ( "GetCIPAdmData", new Object[] { sGUID } );
  }
//------------------------------------------------------------------------------

}

//------------------------------------------------------------------------------
