/*
 * Starts the resource server process: it finds the data root, builds the file-backed manager on
 * it, wraps that in the request handler and runs the server event loop until shutdown. The root
 * comes from the dgc.dir system property or, if that is empty, from the configuration server's
 * bg_data_dgc root directory. Any startup error prints a trace and exits with status 3.
 */
package com.ralletor.bg.core.dgc.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.File;

class DGC_TBGMServer extends BGM_TServer {

  private DGC_TBGMServer(DGC_TLocalMgr aLocalMgr) {
    super();
    SetName(DGC_IIF.sServerName);
    SetHandler(new DGC_TBGMServerImpl(aLocalMgr));
  }

  public static void main(String[] aArgs) {
    BGM_TClient.SetClientIdentification(DGC_IIF.sServerName);
    PropertyCatcher.CatchProperties(aArgs);
    System.out.println(DGC_IIF.sServerName+":starting");
    try {
      //connect to configurationserver
      //read our base dgc directory
      String dir = System.getProperty("dgc.dir");
      if (dir==null||dir.length()<=0) {
        CFS_TProxy cfsp = null;
        try {
          // bg.server defaults to localhost; a lookup failure is only printed, so the
          // empty-directory check below reports it.
          cfsp = new CFS_TProxy(System.getProperty("bg.server","localhost"));
          dir = cfsp.GetRootDirectory("bg_data_dgc").LocalName();
        }
        catch (Throwable t) {
          t.printStackTrace();
        }
        finally {
          // The proxy serves this single lookup, so its connection is cancelled whether or not the
          // lookup succeeded.
          if (cfsp!=null) {
            cfsp.CancelConnection();
            cfsp=null;
          }
        }
      }
      if (dir==null||dir.length()<=0) {
    	  throw new Exception("Undefined dgc.dir");
      }
      System.out.println(DGC_IIF.sServerName+":dir:"+dir);
      // The one-argument constructor selects the version 1 layout, with a single folder and file
      // extensions.
      DGC_TLocalMgr lm = new DGC_TLocalMgr(new File(dir));
      BGM_TServer server = new DGC_TBGMServer(lm);
      // Binds under the server name and passes the current process ID.
      server.Bind(server.GetName(),new BG_TUInt32(BG_TUtils.ProcessID()));
      server.SetTimeOut(-1);
      server.EventLoop();
    }
    catch (Throwable t) {
      t.printStackTrace();
      System.exit(3);
    }
  }

}
