package com.ralletor.bg.core.server.log;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TLog4jBridge;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.File;
import java.net.InetAddress;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
* This server implements logging facilities for the Automation Engine.
* 
* The folder for the logs is taken from the property 'log.folder' when set. Otherwise the share
* 'AutomationEngineLogging' on the local host is used when it exists and is writable, else DATAROOT/LOGGING.
*
* If you need to change the properties of this server. It can be done by creating a property-list as described 
* in the DATAROOT/Servers/LogServer/Properties file:<br>
* <pre>
* Key                      Default     Description
*   bgm.tserver.debug       0           0=silent, 1=new and gone connections, 2=also timer info, ...
*   log.engine.cache        20          Number of logs retained in memory (minimum 20)
*   log.engine.highwater    5000        High watermark to FLUSH.
*   log.engine.mxread       20000       Max number of bytes we will try to read for log.
*   log.engine.writers      1           Number of writer threads. >0 => as configured
*                                       <=0 => 2/3 of concurrent tasks,mimimum 2
* </pre>
*
*
* BGMware comment:<br>
* Like any other server, LogServer extends BGM_TServer:
* " Extend the basic TServer to give the server its intelligence (to do)."<br>
* In this server here we do :
* <ul>
*   <li> Create a Log_TEngine, that through it's thread manages writing to files</li>
*   <li> Create an EventProvider that allows us to perform actions on Events.</li>
*   <li> Serve externally sent commands through Log_TServerImpl.</li>
* </ul>
*/


class Log_TServer extends BGM_TServer {
   private static Logger	sLogger;

   private Log_TServer(String aServName, File aLogDir, String aMaster) {
       SetName(aServName);
       SetHandler(new Log_TServerImpl(aLogDir, aMaster));
   }
   
   
   /**
    * Shut down the LogServer.
    */
   public BGM_TServer Shutdown() {
      // Override in order to provide an orderly shutdown for 'our' data
      Log_TServerImpl theIntelligence = (Log_TServerImpl)GetHandler();
      theIntelligence.ShutDown();
      //
      return super.Shutdown();
   }
   
   
   /**
    * Start the LogServer.
    * Command line arguments are caught as properties.
    */
   public static void main(String[] args) {
   		PropertyCatcher.CatchProperties(args);
   		sLogger = Logger.getLogger(Log_TServer.class);
   		BGM_TClient.SetClientIdentification("LogServer");

   		String theConfigServer = null;
   		try {
   	   		String theServerName = System.getProperty("bgm.servername","LogServer");
   			sLogger.info("starting...");
   			//
   			String theHostname = "?";
   			try {
   	   			theHostname = InetAddress.getLocalHost().getHostName();
   			} catch (Throwable e){/*Ignore*/}
   			//
   			String theMaster = "?";
   			try {
   	   			theConfigServer = System.getProperty("bg.server", "localhost");
   	   			BGM_TProxy theConfigProxy = new BGM_TProxy(theConfigServer);
   	   			//
   	   			if (theConfigProxy.IsRunning(theServerName)){
   	   				throw new Exception(theServerName+":Server "+theServerName+" already running.");
   	   			}
   	   			//
   	   			try {
   	   		 		theMaster = theConfigProxy.MasterServerName();
   	   			} catch (Throwable e){/*Ignore*/}
   	   			//
   	   			theConfigProxy.CancelConnection();
   	   			theConfigProxy = null;
   			} catch (Exception e) {
   				e.printStackTrace();
   				System.exit(1);
   			}
   			//
   			StringBuffer theBuffer = new StringBuffer(80);
   			theBuffer.append(" on ");
   			theBuffer.append(theHostname);
   			theBuffer.append(" (master:");
   			theBuffer.append(theMaster);
   			theBuffer.append(") ...");
   			sLogger.info(theBuffer.toString());
   			//
   			IniConfigParameters("Servers/"+theServerName+"/Properties", theMaster);
   			// Prepare logging engine
   			String theLogFolder = System.getProperty("log.folder");
   			File theLogDir = null;
   			String theLogMode = "";
   			if (theLogFolder != null){
   				theLogDir = new File(theLogFolder);
   	   			if (!theLogDir.exists()){
   	   				theLogDir.mkdirs();
   	   			}
   	   			//
   	   			if (!theLogDir.exists()){
   	   				throw new Exception(theServerName+":directory for logging could not be created:"+theLogDir);
   	   			} else if (!theLogDir.canWrite()){
   	   				throw new Exception(theServerName+":directory for logging is not writable:"+theLogDir);
   	   			}
   	   			theLogMode = "overruled";
   			} else {
   				try {
   					BG_TURL theURL = new BG_TURL("file://"+theHostname+"/AutomationEngineLogging");
   					File theLocation = new File(theURL.LocalName(false));
   					if (theLocation.exists() && theLocation.canWrite()){
   						theLogDir = theLocation;
   					}
   					theLogMode = "share";
   				} catch (Throwable e){/*Ignore*/}
   				//
   				if (theLogDir == null){
   					String theDataroot = System.getProperty("DATAROOT","c:\\");
   	   	   			File theLocation = new File(theDataroot);
   	   	   			theLogDir = new File(theLocation, "LOGGING");
   	   	   			
   	   	   			if (!theLogDir.exists()){
   	   	   				theLogDir.mkdirs();
   	   	   			}
   	   	   			//
   	   	   			if (!theLogDir.exists()){
   	   	   				throw new Exception(theServerName+":directory for logging could not be created:"+theLogDir);
   	   	   			} else if (!theLogDir.canWrite()){
   	   	   				throw new Exception(theServerName+":directory for logging is not writable:"+theLogDir);
   	   	   			}
   	   	   			theLogMode = "relative";
   				}
   			}
   			// Build and remember our Server-object
   			theBuffer.setLength(0);
   			theBuffer.append("using for logging(");
   			theBuffer.append(theLogMode);
   			theBuffer.append("):");
   			theBuffer.append(theLogDir);
   			sLogger.info(theBuffer.toString());
   			// Method 'main' does not use parameters.
   			args = null;
   			Log_TServer theServer = new Log_TServer(theServerName,theLogDir,theMaster);
   			theServer.SetDebugLevel(Integer.getInteger("bgm.tserver.debug", 0).intValue());
   			theServer.SetServerVersion("16.1.0");
   			theServer.SetLogger (new BGM_TLog4jBridge(theServerName));
   			theServer.setReuseInputBuffer(Integer.getInteger("bgm.tserver.rib",1).intValue()>0);
   			sLogger.info("Version:"+theServer.GetServerVersion());
   			sLogger.info("Build  :"+theServer.GetBuildNumber());
   			sLogger.info("BGM_TServer.TClientHandler.iReuseInputBuffer: "+theServer.isReuseInputBuffer());
   			// start engine
   			((Log_TServerImpl)theServer.GetHandler()).Start();
   			//
   			theServer.Bind(theServerName,new BG_TUInt32(BG_TUtils.ProcessID()));
   			// Create and start the event-processing in it's own thread.
   			TEventProvider	theProvider = new TEventProvider(theConfigServer,theServerName,(EB_IHandler)theServer.GetHandler());
   			Thread	 		theEventsThread = new Thread(theProvider,"EventProvider");
   			theEventsThread.setDaemon(true);
   			theEventsThread.start();
   			// Drop control to TServer to handle our requests
   			theServer.SetTimeOut(-1);
   			theServer.EventLoop();
   			//
   			sLogger.info(theServerName+" finished.");
   		} catch (Throwable e) {
   			e.printStackTrace();
   			System.exit(3);
   		}
   }


   ///////////////////////////////////////////////////////////////////////////////////////////////////////////////


   /**
    * Event provider.
    * Create a thread and register to the event broker.
    */
   private static class TEventProvider implements Runnable{
      private String 		iHost;
      private String 		iServerName;
      private EB_TListener	iEBListener;
      private EB_IHandler	iHandler;

      TEventProvider(String aHost, String aServerName, EB_IHandler aHandler){
          iHost = aHost;
          iServerName = aServerName;
          iHandler = aHandler;
      }


      public void run(){
          Hashtable theFilter = new Hashtable(4);
          theFilter.put("Type","TaskManager");
          while (iEBListener == null){
              try {
                  iEBListener = new EB_TListener(iHost);
                  theFilter.put("Operation","Remove");
                  iEBListener.AddFilter(theFilter);
                  theFilter.put("Operation","ReqAddToLog");
                  iEBListener.AddFilter(theFilter);
                  //
                  // Set handler for EventBroker messages
                  //
                  iEBListener.SetHandler(iHandler);
              } catch (Throwable e) {
                  e.printStackTrace();
                  if (iEBListener != null) {
                      iEBListener.Stop();
                      iEBListener = null;
                  }
                  try{
                      Thread.sleep(3000);
                  }catch(Throwable t){/*Ignore*/}
              }
          }
          System.out.println(iServerName+" EventBroker Listener in place.");
      }

   }


}
