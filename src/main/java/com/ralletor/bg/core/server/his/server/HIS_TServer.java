/*
 * Starts the history server process. main sets the client identity, refuses to start when a server
 * of the same name is already registered, sets up configuration and localization, then builds the
 * server with HIS_TServerImpl as its handler. Prepare, Bind under the process id, the background
 * data conversion and the scheduler with its worker all run before EventLoop, which blocks until
 * the server stops. After that the scheduler and worker are stopped. The process exits with 0 on a
 * normal end, 1 when the already-running check fails, and 3 on any other error.
 */
package com.ralletor.bg.core.server.his.server;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.File;
import java.net.InetAddress;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/***
* History server.
*/
class HIS_TServer extends BGM_TServer
{
   /**
    * Set at the start of main; instance methods and the conversion thread rely on it being
    * non-null.
    */
   private static Logger  sLogger= null;

   /**
    * Result of BG_TUtils.FlexInfo, read once in the constructor and passed to HIS_TServerImpl.
    */
   private boolean iLic= false;

/*** Construction
******************************************************************************/

   private HIS_TServer(String pServerName)
   {
      this.SetName(pServerName);

      iLic= BG_TUtils.FlexInfo("fljobhistory");

      // One impl object serves both as request handler and as event listener.
      HIS_TServerImpl lImpl= new HIS_TServerImpl(this.iLic, pServerName);
      this.SetHandler(lImpl);
      this.AddBGMEventListener(lImpl);
   }

   public BGM_TServer Shutdown()
   {
      ((HIS_TServerImpl)GetHandler()).ShutDown();
      return super.Shutdown();
   }

   protected boolean AllowExit()
   {
      return true;
   }

   private void Prepare()
   {
      // HIS_TDB.GetInstance runs only when iLic is true; otherwise only a warning is logged.
      if (this.iLic)
      {
         HIS_TDB lDB=  HIS_TDB.GetInstance();
      }
      else
      {
         sLogger.warn("No license.");
      }
      // load language database
      try
      {
         CFS_TProxy lCF= new CFS_TProxy(System.getProperty("bg.server", "localhost"));
         String lLangKey= "Resources/Localization/tgf";
         // Each child key under this config tree is registered as a Loc database; any failure here
         // is logged and startup goes on.
         BG_TTree lTree= (BG_TTree)lCF.Get(lLangKey);
         String[] lDbKey= lTree.GetChildrenList();
         int lIdx= 0;
         if (lDbKey != null)
         {
            for (lIdx= 0; lIdx < lDbKey.length; lIdx++)
            {
               Loc.addDatabase(lDbKey[lIdx]);
            }
            lDbKey= null;
         }
      }
      catch (Throwable ex)
      {
         sLogger.error("", ex);
      }
   }

   public static void main(
      String[] pArgs
   )
   {
      // set identification
      BGM_TClient.SetClientIdentification(HIS_IIF.sServerName);
      PropertyCatcher.CatchProperties(pArgs);
      sLogger= Logger.getLogger(HIS_TServer.class);
      try
      {
         String lSrvName= System.getProperty("bgm.servername", HIS_IIF.sServerName);

         sLogger.info(lSrvName);

         String lLocAddr="?";
         // The host name falls back to "?" when it cannot be found, and it is used only for
         // logging.
         try{ lLocAddr= InetAddress.getLocalHost().getHostName(); } catch (Throwable ex) {}
         String lMasterAddr="?";
         try
         {
            String lSCAddr= System.getProperty("bg.server", "localhost");
            BGM_TProxy lBGM= new BGM_TProxy(lSCAddr);
            // Both a running duplicate and a failed registry check end in exit code 1.
            if (lBGM.IsRunning(lSrvName))
            {
               throw new Exception(lSrvName + ":Server " + lSrvName + " already running.");
            }
            // If the master server name cannot be read it stays "?", which is still passed to
            // IniConfigParameters and setHost.
            try{ lMasterAddr= lBGM.MasterServerName(); } catch (Throwable ex){}
            lBGM.CancelConnection();
            lBGM=   null;
            lSCAddr= null;
         }
         catch (Throwable ex)
         {
            sLogger.error("", ex);
            System.exit(1);
         }
         StringBuffer lBuf= new StringBuffer(80);
         lBuf.append(lSrvName).append(" starting on ").append(lLocAddr)
            .append(" (master:").append(lMasterAddr).append(") ...");
         sLogger.info(lBuf.toString());
         lBuf.setLength(0);
         lBuf.append(lSrvName).append(":current working dir:")
            .append(System.getProperty("user.dir"));
         sLogger.info(lBuf.toString());
         lBuf= null;
         // Key "Servers/<name>/Properties"; the conversion thread writes its reset flag under the
         // same key.
         String lServerPropsKey= "Servers" + "/" + lSrvName + "/Properties";
         BGM_TServer.IniConfigParameters(lServerPropsKey, lMasterAddr);
         Properties lProps=      new Properties();
         // dev.dat.locale takes precedence; only when it is absent is bg.client.root calculated.
         String lDBGenCtxKey= System.getProperty("dev.dat.locale");
         if ( lDBGenCtxKey != null )
         {
            lProps.setProperty("dev.dat.locale", lDBGenCtxKey);
         }
         else
         {
            lProps.setProperty("bg.client.root", BG_TUtils.CalcRoot(null));
         }
         Loc.SetContextProperties(lProps);
         lProps=   null;
         lDBGenCtxKey= null;
         HIS_TServer lSrv= new HIS_TServer(lSrvName);
         lSrv.SetDebugLevel(Integer.getInteger("bgm.tserver.debug", 0).intValue());
         lSrv.SetServerVersion("2.0.0_1");
         sLogger.info("Version:" + lSrv.GetServerVersion());
         sLogger.info("Build  :" + lSrv.GetBuildNumber());
         // Set before Prepare, which may call HIS_TDB.GetInstance.
         HIS_TDB.SetResourceKey(System.getProperty("his.resource.database"));
         lSrv.Prepare();
         // Registers the server under its name together with the current process id.
         lSrv.Bind(lSrvName, new BG_TUInt32(BG_TUtils.ProcessID()));
         HIS_TDBConversionHandler lConvHandling= new HIS_TDBConversionHandler(lServerPropsKey);
         lConvHandling.Start();
         lConvHandling= null;
         //---- shedule
         HIS_TSheduler lShedule= new HIS_TSheduler("HIS-Sheduler");
         HIS_TSheduledWorker lWorker= new HIS_TSheduledWorker("HIS-SheduledWorker");
         lShedule.setObserver(lWorker);
         lWorker.setHost(lMasterAddr);
         ((HIS_TServerImpl)lSrv.GetHandler()).setSheduler(lShedule);
         lWorker.setWorker(((HIS_TServerImpl)lSrv.GetHandler()).getWorker());
         lWorker.Start();
         HIS_TShedules lSheduledObej= new HIS_TShedules();
         // With no DATAROOT property, new File(null) throws NullPointerException, which leads to
         // exit code 3.
         lSheduledObej.setDATAROOT(new File(System.getProperty("DATAROOT")));
         lShedule.setSettings((Vector)lSheduledObej.ParseSettingsFile().get("Schedules"));
         // Timeout -1 is set just before EventLoop, which does not return until the server stops.
         lSrv.SetTimeOut(-1);
         lSrv.EventLoop();
         // Clears the schedules, then gives the worker up to 1000 ms to stop.
         lShedule.setSettings(null);
         lWorker.Stop(1000l);
         lWorker= null;
         lShedule= null;
      }
      catch (Throwable ex)
      {
         sLogger.error("", ex);
         System.exit(3);
      }
      System.exit(0);
   }

   /**
    * convert data to the latest format
    */
   private static class HIS_TDBConversionHandler
      implements Runnable
   {
      private String iServerPropsKey;
      private Thread iThread;

      HIS_TDBConversionHandler(String pServerPropsKey)
      {
         this.iServerPropsKey= pServerPropsKey;
      }

      /**
       * Starts a thread only while none is recorded; it is a daemon thread, so it does not keep
       * the JVM alive.
       */
      void Start()
      {
         if (this.iThread == null)
         {
            this.iThread= new Thread(this, "HIS_Conversions");
            this.iThread.setDaemon(true);
            this.iThread.start();
         }
      }

      /**
       * Writes one value into this server's configuration; errors are logged and not passed on.
       */
      private void UpdServerProps(String pSysProp, String pVal)
      {
         try
         {
            CFS_TProxy lProxy= new CFS_TProxy(System.getProperty("bg.server", "localhost"));
            lProxy.SetAt(this.iServerPropsKey + "/" + pSysProp, pVal);
            lProxy= null;
         }
         catch (Throwable ex)
         {
            HIS_TServer.sLogger.error("", ex);
         }
      }

      public void run()
      {
         HIS_TDB lDB=  HIS_TDB.GetInstance();
         // Runs only when the database starts within 60000 ms and is reachable within 1000 ms;
         // otherwise the thread just ends.
         if (lDB.WaitUntilStarted(60000L) && lDB.WaitUntilReachable(1000L))
         {
            // conversion is done once; its system property is reset to 0 afterwards
            String lSysProp= "his.conv.subtasks";
            int lVal= Integer.getInteger(lSysProp, 0).intValue();
            if (lVal > 0)
            {
               // The flag is reset before the delete, so even a failed delete is not retried on
               // the next start.
               this.UpdServerProps(lSysProp, "0");
               try
               {
                  HIS_TServer.sLogger.info("doing conversion:" + lSysProp);
                  DB_TFilterSet lFS= new DB_TFilterSet();
                  // Deletes every history record whose TaskType equals "sub".
                  lFS.Add(new DB_TFilter(HIS_TProxy.ColumnName(HIS_TProxy.sColTaskType), " = ", "sub"));
                  int lDeleted= lDB.DeleteRecords(lFS);
                  lFS= null;
                  HIS_TServer.sLogger.info("  records deleted:" + lDeleted);
               }
               catch (Throwable ex)
               {
                  HIS_TServer.sLogger.error("", ex);
               }
            }
         }
         // Clears the reference so that Start may launch the thread again.
         this.iThread= null;
      }
   }
}
