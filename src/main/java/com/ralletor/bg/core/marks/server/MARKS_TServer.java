/*
 * Entry point of the marks server process. It finds the storage root, builds the local manager on
 * it and serves RPCs through the handler until shut down. The root comes from the marks.dir
 * property or, when that is empty, from the configuration server's bg_data_marks entry. If neither
 * gives a root, the process prints the error and exits with status 3, as it does for any start-up
 * failure.
 */
package com.ralletor.bg.core.marks.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

class MARKS_TServer extends BGM_TServer {

  private MARKS_TServer(MARKS_TLocalMgr pLocalMgr) {
    super();
    this.SetName(MARKS_IIF.sServerName);
    this.SetHandler(new MARKS_TServerImpl(pLocalMgr));
  }

  public static void main(String[] pArgs) {
    BGM_TClient.SetClientIdentification(MARKS_IIF.sServerName);
    PropertyCatcher.CatchProperties(pArgs);
    try {
      BG_TURL lDir=null;
      String lStrDir=System.getProperty("marks.dir");
      // An empty marks.dir counts as unset and falls through to the configuration server.
      if ((lStrDir!=null)&&(lStrDir.length()>0)) {
        lDir=new BG_TURL(lStrDir);
      }
      else {
        CFS_TProxy ibgcfs=null;
        try {
          ibgcfs=new CFS_TProxy(System.getProperty("bg.server","localhost"));
          lDir=ibgcfs.GetRootDirectory("bg_data_marks");
        }
        catch(Exception ex) {ex.printStackTrace();}
        finally {
          if (ibgcfs!=null) {
            ibgcfs.CancelConnection();
          }
        }
      }
      if (lDir==null) {
        throw new Exception("Undefined marks.dir");
      }
      System.out.println(MARKS_IIF.sServerName+":dir:"+lDir);
      MARKS_TLocalMgr lLocalMgr=new MARKS_TLocalMgr(lDir);
      MARKS_TServer lThis=new MARKS_TServer(lLocalMgr);
      // Registration under the server name and process id comes before the event loop, which then
      // blocks this thread.
      lThis.Bind(lThis.GetName(),new BG_TUInt32(BG_TUtils.ProcessID()));
      lThis.SetTimeOut(-1);
      lThis.EventLoop();
    }
    catch (Throwable ex) {
      ex.printStackTrace();
      System.exit(3);
    }
  }

}
