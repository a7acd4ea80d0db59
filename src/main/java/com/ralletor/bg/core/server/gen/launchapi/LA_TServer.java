/*
 * Starts a named launch server process. main reads the startup properties and checks through a
 * proxy on the bg.server host that no server of that name is running. It also asks for the master
 * server name, sets the localization context, and binds under the name with the process id. It
 * then runs the event loop until the server exits. Requests go to an LA_TServerImpl handler, which
 * Shutdown notifies before the base class shuts down. Debug levels also map onto log4j levels for
 * the root and package loggers.
 */
package com.ralletor.bg.core.server.gen.launchapi;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.net.InetAddress;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

class LA_TServer extends BGM_TServer
{
   /**
    * Assigned in main after CatchProperties has run, so it stays null until main starts.
    */
   private static Logger   sLogger;

   private LA_TServer(String iName)
   {
      SetName(iName);
      SetHandler(new LA_TServerImpl());
   }

   /**
    * Lets the handler stop first, then the base server shuts down.
    */
   public BGM_TServer Shutdown()
   {
      ((LA_TServerImpl) GetHandler()).ShutDown();
      return super.Shutdown();
   }

   /**
    * The public form also changes log4j levels; main calls the private form with false, so the
    * startup debug level leaves log4j untouched.
    */
   public void SetDebugLevel(int pLevel)
   {
      SetDebugLevel(pLevel, true);
   }

   private void SetDebugLevel(int pLevel, boolean pLogMgr)
   {
      super.SetDebugLevel(pLevel);
      if (pLogMgr)
      {
         try
         {
            Level level = Level.ERROR;
            // Mapping: 0 or below stays ERROR, 1 gives WARN, 2 INFO, 3 DEBUG, and 4 or more ALL.
            if (pLevel >= 4)
               level = Level.ALL;
            else if (pLevel >= 3)
               level = Level.DEBUG;
            else if (pLevel >= 2)
               level = Level.INFO;
            else if (pLevel >= 1)
               level = Level.WARN;
            Logger.getRootLogger().setLevel(level);
            Logger.getLogger("com.ralletor.bg.core.server.gen.launchapi").setLevel(level);
         }
         catch (Throwable th)
         {
         }
      }
   }

   public static void main(String[] pArg)
   {
      BGM_TClient.SetClientIdentification("LaunchAPIServer");
      PropertyCatcher.CatchProperties(pArg);
      sLogger = Logger.getLogger(LA_TServer.class);

      BGM_TProxy proxy = null;
      try
      {
         String serverName = System.getProperty("bgm.servername", "LaunchAPIServer");

         sLogger.info(serverName);

         // "?" is logged when the host or the master name cannot be found.
         String host = "?";
         try
         {
            host = InetAddress.getLocalHost().getHostName();
         }
         catch (Throwable th)
         {
         }

         String master = "?";

         try
         {
            String bgserver = System.getProperty("bg.server", "localhost");
            proxy = new BGM_TProxy(bgserver);

            // If the name is already running, or the proxy cannot connect, the stack trace is
            // printed and the process exits with status 1.
            if (proxy.IsRunning(serverName))
               throw new Exception(serverName + ":Server " + serverName + " already running.");

            try
            {
               master = proxy.MasterServerName();
            }
            catch (Throwable th)
            {
            }

            // The proxy is used only for these checks, and it is dropped before binding.
            proxy.CancelConnection();
            proxy = null;
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
            System.exit(1);
         }

         StringBuffer buf = new StringBuffer(80);
         buf.append(serverName);
         buf.append(" starting on ");
         buf.append(host);
         buf.append(" (master:");
         buf.append(master);
         buf.append(") ...");
         sLogger.info(buf.toString());
         buf.setLength(0);
         buf.append(serverName);
         buf.append(":current working dir:");
         buf.append(System.getProperty("user.dir"));

         sLogger.info(buf.toString());

         // Passes the path for this server name; with the default name it is
         // Servers/LaunchAPIServer/Properties.
         IniConfigParameters("Servers/" + serverName + "/Properties", master);

         Properties p = new Properties();
         // Only one of the two is set: with dev.dat.locale given, the client root is never
         // computed.
         String locale = System.getProperty("dev.dat.locale");
         if (locale != null)
            p.setProperty("dev.dat.locale", locale);
         else
            p.setProperty("bg.client.root", BG_TUtils.CalcRoot(null));
         Loc.SetContextProperties(p);

         LA_TServer server = new LA_TServer(serverName);
         server.SetServerVersion("4.0");
         // bgm.tserver.debug defaults to 0; false keeps the log4j levels as configured.
         server.SetDebugLevel(Integer.getInteger("bgm.tserver.debug", 0).intValue(), false);

         sLogger.info("Version:" + server.GetServerVersion());
         sLogger.info("Build  :" + server.GetBuildNumber());

         server.Bind(serverName, new BG_TUInt32(BG_TUtils.ProcessID()));

         server.SetTimeOut(-1);
         server.EventLoop(3600000);
         sLogger.info(serverName + " exits.");
      }
      catch (Throwable th)
      {
         // Any later failure ends the process with status 3, distinct from the status 1 used for
         // the startup checks.
         sLogger.error("", th);
         System.exit(3);
      }
   }

}
