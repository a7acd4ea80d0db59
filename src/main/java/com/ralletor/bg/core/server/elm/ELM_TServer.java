/*
 * Runs the element server process. main refuses to start if a server of the same name is already
 * running or booting. It registers a temporary "_booting" entry, then sets up localization,
 * trusted connections, the event handler, optional embedded Derby, the database and the framework.
 * Between boot stages it exits with status 1 if the proxy reports not ready. It then binds under
 * the real name and runs the event loop. Database events reach HandleEvent, which can call
 * Shutdown. If the database is unreachable at boot, a watcher thread polls it and shuts the server
 * down once it becomes reachable.
 */
package com.ralletor.bg.core.server.elm;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TLog4jBridge;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.db.DB_IWatcher;
import com.ralletor.bg.core.server.gen.db.DB_TDerbyServer;
import com.ralletor.bg.core.server.gen.db.DB_TEvent;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
Part of the core:<br>
The main Server-Loop of the ElemServer. Should be started as  a separate process.<br>
Supports Properties:
<ul>
<li>"bgm.servername" the name of the server, "ElemServer" if not set.
<li>"bgm.tserver.debug" integer debugging flag to control debug output.
</ul>
*/
class ELM_TServer extends BGM_TServer implements DB_IWatcher
{
	private static Logger	sLogger;
	private TDBWatcher	iDBMSWatcher;
	private ELM_TFW		iFW;
	private ELM_TEventHandler	iEventHandler;
	private DB_TDerbyServer	iDerbyServer;
	/**
	 * Shared shutdown guard and monitor: 0 means idle, 1 means a shutdown is running.
	 */
	private BG_TUInt8				iBusyShutdowning = new BG_TUInt8((byte)0);

	/**
		Object is directly called from<code>main(...)</code>.
		No one else should instantiate.
	@param aName So this is the name of the Server!
	*/
	private ELM_TServer(String aName)
	{
		SetName(aName);
		SetHandler(new ELM_TServerImpl(this));
	}//end:ELM_TServer

	/**
		Resolves to: <br>sending events<br>call-back super.Shutdown()
		@see com.ralletor.bg.core.server.bgmware.BGM_TServer#Shutdown
	*/
	public BGM_TServer Shutdown()
	{
		// Returned at once when a shutdown is already running, so re-entrant or concurrent calls
		// from HandleEvent or the watcher do nothing.
		BGM_TServer		lServer = ELM_TServer.this;

		synchronized(iBusyShutdowning)
		{
			if(iBusyShutdowning.intValue() > 0)
				return lServer;
			iBusyShutdowning.setValue(1);
		}

		sLogger.info("Shutdown");

		// The order matters: stop the watcher, announce, unbind so no new requests arrive, prepare
		// the event handler, announce, stop the handler, then run the superclass shutdown.
		StopDBWatcher();
		SendEvent("Shutdown received");
		UnBind();
		iEventHandler.PrepareStop();
		SendEvent("Servicing_stopped");
		((ELM_TServerImpl)GetHandler()).Stop();

		lServer = super.Shutdown();

		synchronized(iBusyShutdowning)
		{
			// Reset to 0 so a later call can run again.
			iBusyShutdowning.setValue(0);
		}

		return lServer;
	}//end:Shutdown

	void SendEvent(String aMessage)
	{
		Hashtable	lEvent = new Hashtable(4);

		lEvent.put("Type",GetName());
		lEvent.put("Version",GetServerVersion());
		lEvent.put("Build",GetBuildNumber());
		lEvent.put("Operation",aMessage);
		lEvent.put("Time",new Date());

		iFW.BroadcastEvent(lEvent);
	}//end:SendEvent

	/**
	 * Every DB event is broadcast. Only connection-creation failure, or an exception while the DB
	 * is offline, leads to shutdown.
	 */
	public void HandleEvent(DB_TEvent aEvent)
	{
		SendEvent(aEvent.GetOp());
		DBG_Type(0,aEvent.GetOp()," "+new Date());
		if(DB_TEvent.sOpNoConnCreated.equals(aEvent.GetOp()))
		{
			Shutdown();
			return;
		}
		if(DB_TEvent.sOpException.equals(aEvent.GetOp()))
		{
			//check if connection to DB is lost by default!
			boolean	lShutdown = false;

			try
			{
				// The return value is ignored; only a thrown exception counts as a lost
				// connection.
				iFW.GetDB().IsOnLine();
			}
			catch (Exception tij)
			{
				lShutdown = true;
				sLogger.error("",tij);
			}

			if(lShutdown)
			{
				Shutdown();
			}

			return;
		}
	}//end:HandleEvent

	private void StartDBWatcher()
	{
		iDBMSWatcher = new TDBWatcher(this,System.getProperty("elm.resource.database"));
		iDBMSWatcher.Start();
	}//end:StartDBWatcher

	private void StopDBWatcher()
	{
		if(iDBMSWatcher !=null)
			iDBMSWatcher.Stop();
		// Cleared after stopping, so a second call does nothing.
		iDBMSWatcher = null;
	}//end:StopDBWatcher
	/**
	@param args   the command line arguments,
	handed over to the <code>PropertyCatcher</code>.
	*/
	public static void main(String[] args){
		BGM_TClient.SetClientIdentification("ElemServer");
		PropertyCatcher.CatchProperties(args);
		sLogger = Logger.getLogger(ELM_TServer.class);

		BG_TUInt32	lProcessID = new BG_TUInt32(BG_TUtils.ProcessID());

		try
		{

			String  lBGCellName = System.getProperty("bgm.servername","ElemServer");
			// Marks a starting instance; the check below makes a second instance started meanwhile
			// stop.
			String	lBootCellName = lBGCellName+"_booting";
			sLogger.info(lBGCellName);
			// This server name is refused with exit status 0.
			if(lBGCellName.equals("JFServer"))
			{
				sLogger.info(lBGCellName + " totally obsolete!");
				System.exit(0);
			}

			String  lThisHost = "?";

			try
			{
				// Stays "?" if the lookup fails; the master host name is handled the same way.
				lThisHost = InetAddress.getLocalHost().getHostName();
			}
			catch(Throwable ti){};
			String  lMasterHost = "?";
			BGM_TProxy		lBGProxy = null;
			BGM_TServer		lTmpServer = null;
			try
			{
			String	lBGRem = System.getProperty("bg.server","localhost");

			lBGProxy = new BGM_TProxy(lBGRem);

			if(lBGProxy.IsRunning(lBGCellName))
			throw new Exception(lBGCellName+":Server " + lBGCellName + " already running.");
			if(lBGProxy.IsRunning(lBootCellName))
			throw new Exception(lBGCellName+":Server " + lBGCellName + " already booting.");

			// Temporary registration under the boot name. It is destroyed only after Bind under
			// the real name succeeds.
			lTmpServer = new BGM_TServer(lBootCellName,lProcessID);

			try{lMasterHost = lBGProxy.MasterServerName();}
			catch(Throwable xx){}
			}
			catch(Exception e){e.printStackTrace();System.exit(1);}

			StringBuffer	lWrkBuf = new StringBuffer(80);

			lWrkBuf.append(" starting on ");
			lWrkBuf.append(lThisHost);
			lWrkBuf.append(" (master:");
			lWrkBuf.append(lMasterHost);
			lWrkBuf.append(") ...");
			sLogger.info(lWrkBuf.toString());
			lWrkBuf.setLength(0);
			lWrkBuf.append(lBGCellName);
			lWrkBuf.append(":current working dir:");
			lWrkBuf.append(System.getProperty("user.dir"));
			sLogger.info(lWrkBuf.toString());

			//a lookup to see whether there are cell-specific  proxy-settings
			//or maybe there is just a remote location reflection.
			IniConfigParameters0("Resources/Internet/Proxy",
			lMasterHost);
			//setup our initial configuration included in the classpath
			//excluding the master usually we use the master specific Resources
			//for the server instance.
			IniConfigParameters("Servers/"+lBGCellName
			+"/Properties",
			lMasterHost,
			sLogger);

			Properties	lLocProperties = new Properties();

			String		lDevDatLocale = System.getProperty("dev.dat.locale");

			if(lDevDatLocale!=null)
			{
				lLocProperties.setProperty("dev.dat.locale",lDevDatLocale);
			}
			else
			{
				//make sure the client root is as we think.
				lLocProperties.setProperty("bg.client.root",
					BG_TUtils.CalcRoot(null));
			}

			Loc.SetContextProperties(lLocProperties);
			try
			{
				Loc.addDatabase("jobserver");
			}
			catch (Throwable ti)
			{}
			ELM_TServer lServer = new ELM_TServer(lBGCellName);
			lServer.SetDebugLevel(Integer.getInteger("bgm.tserver.debug",0));
			lServer.SetServerVersion("16.1");

			lServer.SetLogger(new BGM_TLog4jBridge(lBGCellName));

			sLogger.info("Version:"+lServer.GetServerVersion());
			sLogger.info("Build  :"+lServer.GetBuildNumber());
			sLogger.info("    pid:"+lProcessID.intValue());

			String			lConns;
			String			lConnArray[];

			// Reads elm.trusted.conn1 and elm.trusted.conn2 as comma-separated lists. For example,
			// "a,b" adds two unlimited entries.
			for(int i = 1; i<=2; i++)
			{
				lConns = System.getProperty("elm.trusted.conn"+i);

				if(lConns != null)
				{
					lConnArray = lConns.split(",");
					for(int j = 0; j < lConnArray.length;j++)
					{
						sLogger.info("adding (unlimited) trusted conn:"+lConnArray[j]);
						lServer.AddTrustedForConn(null,lConnArray[j]);
					}//end:for
				}//end:if
			}//end:for

			//allow Pilot too many uncontrolled conns, but be aware of disabling by 0
			int	lConnsPerPilot = Integer.getInteger("pilot.trusted.conn",25);

			sLogger.info("allowing for conn/Pilot:"+lConnsPerPilot);
			lServer.AddTrustedForConn(null,"Pilot.*",true,lConnsPerPilot);

			lServer.iEventHandler = new ELM_TEventHandler();
			lServer.iEventHandler.Start();

			int lDerby = Integer.getInteger("elm.derby.server", 0);

			ELM_TDBImpl lTDBI =
			new ELM_TDBImpl(System.getProperty("elm.resource.database"));

			// A value above 0 forces Derby on. The default of 0 starts it only if the DB
			// implementation reports Derby. A negative value, for example -1, fails both tests, so
			// Derby never starts.
			if((lDerby>0) || (lDerby>=0 && lTDBI.isDerby()))
			{
				lServer.iDerbyServer = new DB_TDerbyServer(sLogger);
				lServer.iDerbyServer.run();
			}

			lTDBI.EnableAlerting(true);
			lTDBI.DoSetup();

			lServer.iFW = new ELM_TFW(lServer.iEventHandler,lTDBI);
			((ELM_TServerImpl)lServer.GetHandler()).SetFW(lServer.iFW);

			sLogger.info("Booting...");
			lServer.SendEvent("Booting");

			if(!lBGProxy.IsBGMDReady())
			{
				System.exit(1);
			}

			boolean	lSeemsToBeUp = true;

			lServer.iFW.InitializeDBIndeps();

			if(!lBGProxy.IsBGMDReady())
			{
				System.exit(1);
			}

			int		lWaitMillis = Integer.getInteger("elm.db.startup",60000);

			// The wait is at least 60000 ms; for example, a setting of 30000 becomes 60000.
			if(lWaitMillis < 60000)
				lWaitMillis = 60000;

			sLogger.info("Waiting on DB-Ready signal");

			// Boot continues even if setup is still running when the wait expires.
			if(lTDBI.WaitUntilStarted(lWaitMillis))
			sLogger.info("Thread for setting up DB has finished");
			else
			sLogger.info("Thread for setting up DB is still running, continuing nevertheless");

			if(!lBGProxy.IsBGMDReady())
			{
				System.exit(1);
			}

			// A false result still lets boot finish, but servicing is switched off further down.
			lSeemsToBeUp = lTDBI.Initialize();

			if(!lSeemsToBeUp)
			{
				sLogger.error("DATABASE INITIALIZATION FAILED.");
			}

			lServer.iFW.Initialize();

			if(!lBGProxy.IsBGMDReady())
			{
				System.exit(1);
			}

			lServer.iFW.Start();

			if(!lBGProxy.IsBGMDReady())
			{
				System.exit(1);
			}

			sLogger.info("Booted...");
			lServer.SendEvent("Booted");

			// Checks again after the long boot. If another instance has bound meanwhile, the
			// exception ends in exit status 3.
			boolean lAlreadyRunning = lBGProxy.IsRunning(lBGCellName);

			lBGProxy.CancelConnection();
			lBGProxy = null;
			if(lAlreadyRunning)
			{
				lServer.SendEvent("Stopping:other instance already running.");
				throw new Exception(lBGCellName+":Server " + lBGCellName + " already running.");
			}

			lServer.Bind(lBGCellName,lProcessID);
			sLogger.info("Bind done");
			lTmpServer.Destroy();
			lTmpServer = null;

			if(lSeemsToBeUp)
			{
				lTDBI.AddDBWatcher(lServer);
				lServer.SendEvent("SystemStartup");
			}
			else
			{
				sLogger.error("Booted, but unable to servicing...");
				lServer.SendEvent("Booted, but unable to servicing");
				try
				{
					((ELM_TServerImpl)lServer.GetHandler()).setServicing(false);
				}
				catch (Throwable t)
				{}
				// If the DB is not reachable within 500 ms, the watcher polls it and calls
				// Shutdown once it comes back. No DB watcher is added on this path.
				if(!lServer.iFW.GetDB().WaitUntilReachable(500))
				{
					//a quite uhmmm... serious flaw...
					//Seems, the database is broken completely, so try to regain
					lServer.StartDBWatcher();
				}
			}
			lServer.SetTimeOut(-1);

			lServer.EventLoop();

			sLogger.info("Eventloop done. ");
			lServer.SendEvent("SystemStopped");
			lServer.iFW.Stop();
			if(lServer.iDerbyServer !=null)
				lServer.iDerbyServer.stop();

			if(lSeemsToBeUp)
			{
				Hashtable	lDBStatistics = lServer.iFW.GetDB().GetDebugInfo();
				// "Props" is removed before the statistics are printed.
				lDBStatistics.remove("Props");
				Hashtable	lIJStatistics = null;

				try
				{
					// Queries the job plug-in with M=debug and P1=ij. Any failure is ignored, and
					// the IJ section is then not printed.
					ELM_IPlugIn	lPlugIn = lServer.iFW.GetPlugIn("job");
					if(lPlugIn != null)
					{
						Hashtable params = new Hashtable(3);
						params.put("M","debug");
						params.put("P1","ij");
						lIJStatistics = (Hashtable)lPlugIn.Process(lServer,params);
					}
				}
				catch (Throwable tij)
				{}

				BG_THumanReadableOutputStream	lStream = new BG_THumanReadableOutputStream(System.out);
				lStream.WriteObject("ELM DB statistics:");
				lStream.WriteObject(lDBStatistics);
				// The DB is closed after its statistics are written; the IJ statistics are printed
				// afterwards.
				lServer.iFW.GetDB().CloseDown();

				if(lIJStatistics !=null)
				{
					lStream.WriteObject("IJ statistics:");
					lStream.WriteObject(lIJStatistics);
				}

			}//end:if
		}catch (Throwable ti)
		{
			sLogger.error("exiting with an exception.",ti);
			// Status 3 covers any Throwable that reaches this point, including the late duplicate
			// check.
			System.exit(3);
		}
		System.exit(0);
	}//end:main

	/**
	 * Polls the database resource on a daemon thread and shuts the server down once a fresh
	 * connection becomes reachable.
	 */
	private static class TDBWatcher implements Runnable
	{
		private ELM_TServer	iSrv;
		private String			iResource;
		private long			iPollFrequency;
		private boolean		iContinue = true;
		private Thread		iThread;

		TDBWatcher(ELM_TServer aSrv, String aResource)
		{
			iSrv = aSrv;
			iResource = aResource;
			// The default is 60000 ms, set through elm.polldb.delay.
			iPollFrequency = Long.getLong("elm.polldb.delay"
			, 1000l * 60l);
		}//end:TDBWatcher

		void Start()
		{
			iThread = new Thread(this, "TDBWatcher");
			iThread.setDaemon(true);
			iThread.start();
		}

		void Stop()
		{
			// Only clears the flag. The thread notices it at the next loop check, after its
			// current sleep and probe.
			iContinue = false;
			if(iThread != null)
			{
				//we don't wait anyway, we just touch and return.
			}
		}//end:Stop

		public void run()
		{
			boolean			lContinue = true;
			ELM_TDBImpl	lTDBI = null;

			while(lContinue && iContinue)
			{
				try
				{
					// The previous probe's implementation is closed before each new attempt.
					if(lTDBI != null)
						lTDBI.CloseDown();
					try{Thread.sleep(iPollFrequency);}catch (Throwable tij){};

					lTDBI = new ELM_TDBImpl(iResource);
					lTDBI.EnableAlerting(false);
					lTDBI.DoSetup();

					// Waits up to 90 s for setup; the result is ignored and reachability decides.
					lTDBI.WaitUntilStarted(1000 * 90);

					// If unreachable, the loop closes this instance and tries again after the next
					// sleep.
					if(!lTDBI.WaitUntilReachable(500))
						continue;

					lContinue = false;
					sLogger.warn("Good news:" + lTDBI.GetDBUrl() + ":seems to be up.");
					// Once the DB is reachable, the server is shut down and polling ends.
					// Exceptions inside the loop are swallowed and the loop retries.
					iSrv.Shutdown();
					break;
				}
				catch (Throwable tij)
				{
				}
			}//end:while

			iThread = null;
		}//end:run
	}//end:TDBWatcher

}//end:ELM_TServer
