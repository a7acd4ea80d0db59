/*
 * Wraps a BGM_TClient bound to the named instance's "ScreenFilterServer" and turns one call into a
 * hashtable request.
 */
package com.ralletor.bg.core.base.dshlib.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Client proxy for the ScreenFilterServer.
 */
public class ScreenFilter_TProxy {

   private static final String sScreenFilter_TProxy = "ScreenFilter_TProxy";
   
   private BGM_TClient iServer;

   public ScreenFilter_TProxy(String sInstanceName) throws Exception {
      iServer = new BGM_TClient(sInstanceName, "ScreenFilterServer");
   }
   
   public Vector getScreenFilters() throws Exception {
      Hashtable hRequest = new Hashtable();
      // The "M" entry names the remote operation; no other parameters are sent.
      hRequest.put("M", "getscreenfilters");
      // A reply that is not a Vector causes a ClassCastException; a null reply is returned as
      // null.
      return (Vector) iServer.RPC(hRequest);
    }
}
