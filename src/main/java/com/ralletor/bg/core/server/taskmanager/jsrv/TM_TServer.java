package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TLog4jBridge;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.gen.db.DB_IWatcher;
import com.ralletor.bg.core.server.gen.db.DB_TDerbyServer;
import com.ralletor.bg.core.server.gen.db.DB_TEvent;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Task manager server process. It is also a database watcher, so database events can shut it down.
 * main builds and runs the only instance.
 */
public class TM_TServer extends BGM_TServer implements DB_IWatcher {
  private static Logger sLogger;
  /**
   * Default of 90 s, replaced in main by tm.startupdb.delay. TDBWatcher reads the same value for
   * its probe waits.
   */
  private static long sStartupDBDelay = (long) 90 * 1000L;
  //
  private String iIntVer = "16.1";
  //
  // hold the TDBWatcher after GUI notification of fallback DB usuage and
  // livetime of the fallback db instance.
  private TDBWatcher iDBMSWatcher;
  // event handling
  private TM_TEventHandler iEventHandler;
  //
  private DB_TDerbyServer iDerbyServer;

  /**
   * Only main calls this. The event handler is needed before SetHandler, because Shutdown and
   * SendEvent use it.
   */
  private TM_TServer (String aName, TM_TEventHandler eventHandler, TM_TTaskLinker aTLink, Object pid) {
	iEventHandler = eventHandler;
	SetName(aName);
	SetPID(pid);
	SetStopServingRPCAfterShutReceived(false);
	SetHandler(new TM_TServerImpl (this, aTLink));
  }
  //
  /**
   * Retrieve some internal version information.
   */
  String GetInternalVersion () {
	return iIntVer;
  }
  //
  @Override
  protected boolean AllowExit () {
	// GUI always may stop TM.
	return true;
  }

  @Override
  public String GetBuildNumber () {
	// -5 means tm.forced.build is not set (or is set to -5). For example, -Dtm.forced.build=1234
	// yields "1234" instead of the jar value.
	int i = Integer.getInteger("tm.forced.build", -5);
	if (i == -5) {
	  // use value read from jar file
	  return super.GetBuildNumber();
	} else {
	  // use value determined by system parameter 
	  return "" + i;
	}
  }

  @Override
  public BGM_TServer Shutdown () {
	// The watcher is stopped first. Stop only clears its loop flag, so a running poll still
	// finishes.
	StopDBWatcher();
	SendEvent("Shutdown received");
	UnBind();
	iEventHandler.PrepareStop();
	SendEvent("Servicing_stopped");
	// stop all running tasks and notify.
	((TM_TServerImpl) GetHandler()).Stop();
	return super.Shutdown();
  }

  // event handling
  void SendEvent (final String anOperation) {
	final Hashtable e = new Hashtable(4);
	e.put("Type", GetName());
	e.put("PID", GetPID());
	e.put("Version", GetServerVersion());
	e.put("Build", GetBuildNumber());
	e.put("Operation", anOperation);
	// time of the event
	e.put("Time", new Date());
	iEventHandler.Broadcast(e);
  }

  // interface DB_IWatcher 
  @Override
  public void HandleEvent (DB_TEvent anEvent) {
	// Every database event is broadcast and logged before deciding whether to shut down.
	SendEvent(anEvent.GetOp());
	sLogger.warn("DataBase:" + anEvent.GetOp());
	if (DB_TEvent.sOpNoConnCreated.equals(anEvent.GetOp())) {
	  // no connections requested since the last shutdown.
	  // No reactivation of this connector instance !
	  // -> bring down the current server
	  Shutdown();
	} else if (DB_TEvent.sOpException.equals(anEvent.GetOp())) {
	  boolean myFailed = false;
	  try {
		// With no registered instance there is nothing to check, and the server keeps running.
		TM_TDBImpl myDB = TM_TDBImpl.GetInstance_();
		if (myDB != null) {
		  // only a failing check brings the server down
		  myDB.IsOnLine();
		}
	  } catch (Exception e) {
		sLogger.error("HandleEvent:", e);
		myFailed = true;
	  }
	  if (myFailed) {
		// database check failed
		// -> bring down the current server
		Shutdown();
	  }
	}
  }
  //
  private void StartDBWatcher () {
	// Probes the primary resource, not the fallback one.
	iDBMSWatcher = new TDBWatcher (this, System.getProperty("tm.resource.database"));
	iDBMSWatcher.Start();
  }

  private void StopDBWatcher () {
	// Repeated calls are harmless; the field is null afterwards.
	if (iDBMSWatcher != null) {
	  iDBMSWatcher.Stop();
	}
	iDBMSWatcher = null;
  }

  private void NotifyGUI (final String aHeader, final Vector aHeaderValues, final String aDetails,
	  final Vector aDetailValues) {
	final Hashtable e = EB_TSender.CreateAlertEvent(GetName(), aHeader, aHeaderValues, aDetails, aDetailValues);
	e.put("Mail", Boolean.FALSE);
	iEventHandler.Broadcast(e);
  }

  /**
   * One-element argument list that fills "{0}" in the alert detail texts with the current time.
   */
  private Vector MakeD () {
	final Vector myV = new Vector(1);
	myV.addElement(new Date());
	return myV;
  }

  /**
   * Compare build of server with build of client under contol of this server
   * and server version with parameter.
   */
  void CheckVersion (final String anID, final Hashtable anInfo) throws TM_EVersionConflictException {
	String myMsg;
	String myExp = GetBuildNumber();
	// Only the trimmed part before the first ';' (or the whole string without one) is compared, e.g. "1234 ;
	// x" gives "1234". A missing client "Build" entry never matches.
	int mySemi = myExp.indexOf(";");
	String myI = (mySemi < 0 ? myExp : myExp.substring(0, mySemi)).trim();
	String myBld = (String) anInfo.get("Build");
	if (!myI.equals(myBld)) {
	  myMsg = "Build expected:<" + myI + "> " + anID + ":" + myBld;
	  sLogger.error("Version conflict:" + myMsg);
	  throw new TM_EVersionConflictException(myMsg);
	}
	//checking maj,min no of version of client and of server
	String myVer = (String) anInfo.get("Version");
	String myServerVer = GetServerVersion();
	// Prefix match. Server "16.1.3" accepts client versions "16.1" and "16", and also "1".
	if (!myServerVer.startsWith(myVer)) {
	  myMsg = "Version expected:<" + myServerVer + "> " + anID + ":" + myVer;
	  sLogger.error("Version conflict:" + myMsg);
	  throw new TM_EVersionConflictException(myMsg);
	}
  }

  /**
   * run the server performing the following steps:
   * 
   * 1. (if dll permits) bind name to registry. 2. setup and start handler. 3. do
   * loop.
   */
  public static void main (String[] aParamSet) {
	//
	// handle dev.dat.locale
	PropertyCatcher.CatchProperties(aParamSet);
	// set CLDID
	BGM_TClient.SetClientIdentification("TaskManager");
	BGM_TClient.SetBGMDProxyPoolSize(6);
	//
	sLogger = Logger.getLogger(TM_TServer.class);
	final BG_TUInt32 pid = new BG_TUInt32(BG_TUtils.ProcessID());
	try {
	  final String mySrvName = System.getProperty("bgm.servername", "TaskManager");
	  // This placeholder name is registered while booting, so a concurrent start sees it and
	  // exits.
	  final String mySrvNameBooting = mySrvName + "_booting";
	  sLogger.info(mySrvName);
	  String myHostname = "?";
	  try {
		myHostname = InetAddress.getLocalHost().getHostName();
	  } catch (Throwable e) {
	  }
	  String myMaster = "?";
	  BGM_TProxy myBooter = null;
	  BGM_TServer aBootingServ = null;
	  try {
		final String mySrv = System.getProperty("bg.server", "localhost");
		myBooter = new BGM_TProxy(mySrv);
		// todo : is this senceless ? In  case of server already running, need a restart it anyway, proc kill
		boolean myRunning = myBooter.IsRunning(mySrvName);
		// Exit code 1 covers an instance already running or booting, or a booter that cannot be
		// reached.
		if (myRunning) {
		  throw new Exception(mySrvName + ":Server " + mySrvName + " already running (1).");
		}
		myRunning = myBooter.IsRunning(mySrvNameBooting);
		if (myRunning) {
		  throw new Exception(mySrvName + ":Server " + mySrvName + " already booting.");
		}
		aBootingServ = new BGM_TServer(mySrvNameBooting, pid);
		try {
		  // Stays "?" if the lookup fails; the configuration read and the Derby start still use
		  // it.
		  myMaster = myBooter.MasterServerName();
		} catch (Throwable e) {
		}
	  } catch (Exception e) {
		sLogger.error("exiting...", e);
		System.exit(1);
	  }
	  //
	  StringBuffer sb = new StringBuffer(80);
	  sb.append(" starting on ");
	  sb.append(myHostname);
	  sb.append(" (master:");
	  sb.append(myMaster);
	  sb.append(") (");
	  sb.append(BG_TUtils.FlexVendorString("cusid"));
	  sb.append(") ...");
	  sLogger.info(sb.toString());
	  sb.setLength(0);
	  sb.append(":current working dir:");
	  sb.append(System.getProperty("user.dir"));
	  sLogger.info(sb.toString());
	  //
	  final String myCFSPath = "Servers/" + mySrvName + "/Properties";
	  IniConfigParameters(myCFSPath, myMaster, sLogger);
	  //
	  Properties myProps = new Properties();
	  String mySubRoot = System.getProperty("dev.dat.locale");
	  // Only one of the two properties is set; dev.dat.locale wins.
	  if (mySubRoot != null) {
		// dev.dat.locale overwrites bg.client.root
		myProps.setProperty("dev.dat.locale", mySubRoot);
	  } else {
		myProps.setProperty("bg.client.root", BG_TUtils.CalcRoot(null));
	  }
	  Loc.SetContextProperties(myProps);
	  //
	  TM_TEventHandler myEV = new TM_TEventHandler();
	  // Handler and linker reference each other. Both are wired before the server and the
	  // controller are built.
	  TM_TTaskLinker myTLink = new TM_TTaskLinker(myHostname);
	  myEV.setTaskLinker(myTLink);
	  myTLink.setEventHandler(myEV);
	  TM_TTask.sEventSender = myEV;
	  TM_TServer theServer = new TM_TServer(mySrvName, myEV, myTLink, pid);
	  theServer.SetDebugLevel(Integer.getInteger("bgm.tserver.debug", 0).intValue());
      theServer.SetServerVersion(System.getProperty("tm.version.rel", BG_TBuildInfo.GetMajorVersion()));
      theServer.SetLogger(new BGM_TLog4jBridge(mySrvName));
	  sLogger.info("Version:" + theServer.GetServerVersion());
	  sLogger.info("Build  :" + theServer.GetBuildNumber());
	  sLogger.info("    pid:" + pid.intValue());
	  sLogger.info(" intern:" + theServer.GetInternalVersion());
	  //
	  myEV.Setup(null, System.getProperty("tm.be.send", "1"));
	  myEV.Start();
	  sLogger.info("Booting...");
	  theServer.SendEvent("Booting");
	  //
	  //initialize controller.
	  TM_TController myCtrl = new TM_TController(myHostname, mySrvName, myEV, myTLink);
	  // use controller in ServerImpl
	  ((TM_TServerImpl) theServer.GetHandler()).SetController(myCtrl);
	  // use controller to send alert events
	  myEV.setController(myCtrl);
	  //
	  // delay after which proceding in case of database that is not reachable 
	  sStartupDBDelay = Long.getLong("tm.startupdb.delay", 90000l).longValue();
	  // Default idle time is 10 min = 600000 ms.
	  long myIdleTime = Long.getLong("tm.db.connmaxidletime", 10l * 60l * 1000l);
	  int myMaxConn = Integer.getInteger("tm.db.maxconn", 75).intValue();
	  final String myDBResource = System.getProperty("tm.resource.database");
	  boolean myOnLine = false;
	  final int derbyServer = Integer.getInteger("tm.derby.server", 0).intValue();
	  // Derby is started only when tm.derby.server > 0. A failure is logged and startup goes on.
	  // The configuration connection is always cancelled.
	  if (derbyServer > 0) {
		CFS_TProxy myCFS = null;
		try {
		  myCFS = new CFS_TProxy(myMaster);
		  final BG_TTree myDerbyConfig = (BG_TTree) myCFS.Get(myDBResource);
		  theServer.iDerbyServer = DB_TDerbyServer.startDerbyServer(myDerbyConfig, sLogger, true);
		} catch (Throwable e) {
		  sLogger.error("Problem in startup of DerbyServer", e);
		} finally {
		  if (myCFS != null) {
			myCFS.CancelConnection();
		  }
		}
	  }
	  boolean myGotFallbackDB = false;
	  // Cleared once the primary is reachable. A primary that is reachable but fails its sanity
	  // check does not lead to the fallback, and the server boots unable to serve.
	  boolean myUnavailable = true;
	  TM_TDBImpl myDB = new TM_TDBImpl(System.getProperty("tm.resource.database"), myIdleTime, myMaxConn);
	  myDB.EnableAlerting(true);
	  myDB.DoSetup();
	  if (myDB.WaitUntilStarted(sStartupDBDelay)) {
		if (myDB.WaitUntilReachable(1000)) {
		  // initialisation (sanity check) needed
		  myUnavailable = false;
		  try {
			myDB.SanityCheck("");
			myOnLine = true;
		  } catch (Throwable e) {
			myOnLine = false;
		  }
		}
	  }
	  if (!myOnLine && myUnavailable) {
		// primary db not running or not reachable after sStartupDBDelay msec !
		TM_TDBImpl myFbDB = new TM_TDBImpl(System.getProperty("tm.resource.fbdb"), -1l, 15);
		myFbDB.EnableAlerting(false);
		myFbDB.DoSetup();
		if (myFbDB.WaitUntilStarted(sStartupDBDelay)) {
		  if (myFbDB.WaitUntilReachable(1000)) {
			// initialisation (sanity check) needed
			try {
			  myFbDB.SanityCheck("");
			  myOnLine = true;
			  myGotFallbackDB = true;
			  myDB = myFbDB;
			} catch (Throwable e) {
			  myOnLine = false;
			}
		  }
		}
	  }
	  //
	  // provide DB interface to ticket implementation.
	  TM_TDBImpl.RegisterInstance(myDB, myGotFallbackDB);
	  TM_TTask.SetDB(myDB);
	  boolean myReady = myOnLine;
	  //
	  // activate the controller, which should call OnLine in DB impl. when needed
	  myCtrl.Initialize(myDB);
	  //
	  // start server etc.
	  sLogger.info("Booted...");
	  theServer.SendEvent("Booted");
	  // Second check, because another instance may have bound since the first check.
	  boolean myRunning = myBooter.IsRunning(mySrvName);
	  myBooter.CancelConnection();
	  myBooter = null;
	  if (myRunning) {
		theServer.SendEvent("Stopping:other instance already running.");
		throw new Exception(mySrvName + ":Server " + mySrvName + " already running (2).");
	  }
	  // Bind under the real name before the placeholder is destroyed, so one of the two names is
	  // always registered.
	  theServer.Bind(mySrvName, pid);
	  sLogger.info("Bind done");
	  aBootingServ.Destroy();
	  aBootingServ = null;
	  // The watcher is added only when online. On fallback, the polling thread shuts the server
	  // down once the primary is back.
	  if (myReady) {
		myDB.AddDBWatcher(theServer);
		myCtrl.Start();
		theServer.SendEvent("SystemStartup");
		if (myGotFallbackDB) {
		  sLogger.warn("FallBack Database used ...");
		  sLogger.warn("Fix the Database !!");
		  theServer.SendEvent("FallBack DataBase");
		  theServer.NotifyGUI("TaskManager Database Problem.", null, "using fallback mechanism. ({0})", theServer.MakeD());
		  theServer.StartDBWatcher();
		}
	  } else {
		sLogger.error("Booted, but unable to servicing...");
		theServer.SendEvent("Booted, but unable to servicing");
		try {
		  ((TM_TServerImpl) theServer.GetHandler()).Stop();
		} catch (Throwable e) {
		}
		// A database that is reachable but failed its sanity check gets no watcher.
		if (!myDB.WaitUntilReachable(500)) {
		  theServer.StartDBWatcher();
		}
	  }
	  sLogger.info("Ready to serve");
	  // further time out of eventloop
	  theServer.SetTimeOut(-1);
	  theServer.EventLoop();
	  sLogger.info("Eventloop done. ");
	  theServer.SendEvent("SystemStopped");
	  myEV.Stop();
	  if (theServer.iDerbyServer != null) {
		theServer.iDerbyServer.stop();
	  }
	  // Statistics are printed and the database closed only if it came online. "Props" is left out
	  // of the output.
	  if (myReady) {
		Hashtable aStat = myDB.GetDebugInfo();
		aStat.remove("Props");
		BG_THumanReadableOutputStream hros = new BG_THumanReadableOutputStream(System.out);
		hros.WriteObject("TM DB statistics:");
		hros.WriteObject(aStat);
		myDB.CloseDown();
	  }
	} catch (Throwable e) {
	  // Any failure after the early checks exits with code 3.
	  sLogger.error("TaskManager:exiting with an exception.", e);
	  System.exit(3);
	}
  }

  /**
   * polls the primary database while it is not available and shuts the server down
   * once the database is reachable again.
   */
  private static class TDBWatcher implements Runnable {
	private TM_TServer iSrv;
	private String iDBResource;
	private Thread iThread;
	// is the thread running ?
	private boolean iContinue = true;
	private long iPollFrequency;

	TDBWatcher (final TM_TServer aSrv, final String aDBResource) {
	  iSrv = aSrv;
	  iDBResource = aDBResource;
	  // Default poll interval is 60000 ms.
	  iPollFrequency = Long.getLong("tm.polldb.delay", 60000l);
	}

	void Start () {
	  iThread = new Thread(this, "TM_TDBWatcher");
	  iThread.setDaemon(true);
	  iThread.start();
	}

	void Stop () {
	  iContinue = false;
	  if (iThread != null) {
		// no join: the thread will stop once the poll wait has finished
	  }
	}

	// => Runnable.run
	@Override
	public void run () {
	  int myMsgCount = 0;
	  final int myMsgFreq = 5;
	  TM_TDBImpl myDB = null;
	// The previous probe is closed before each new one, so at most one probe instance is open.
	loop:while (iContinue) {
		try {
		  if (myDB != null) {
			myDB.CloseDown();
		  }
		  try {
			// Sleeps first, so the first probe happens one interval after Start.
			Thread.sleep(iPollFrequency);
		  } catch (Throwable e) {
			// it's OK to be interrupted
		  }
		  // Probe instance: 90 s idle time, 5 connections, no alerting.
		  myDB = new TM_TDBImpl(iDBResource, (long) 90 * 1000, 5);
		  myMsgCount++;
		  myDB.EnableAlerting(false);
		  myDB.DoSetup();
		  // delay after which proceding in case of database that is not reachable 
		  myDB.WaitUntilStarted(TM_TServer.sStartupDBDelay);
		  // Reachable is enough, with no sanity check. The loop ends and the server shuts down so
		  // that a restart can use the primary.
		  if (myDB.WaitUntilReachable(500)) {
			iContinue = false;
			Hashtable event = new Hashtable(4);
			event.put("Type", iSrv.GetName());
			event.put("Operation", "FallBackDBUsageStopped");
			iSrv.iEventHandler.Broadcast(event);
			sLogger.warn("Good news:" + myDB.GetDBUrl() + ":seems to be up.");
			iSrv.NotifyGUI("TaskManager Database.", null, "retrying ...({0})", iSrv.MakeD());
			try {
			  // no new tasks accepted, no events distributed
			  (((TM_TServerImpl) iSrv.GetHandler())).PrepareShutdown();
			  // wait for test alerts to ba sent
			  Thread.sleep(5000);
			} catch (Throwable e) {
			}
			iSrv.Shutdown();
			break loop;
		  } else if (myMsgCount % myMsgFreq == 0) {
			iSrv.NotifyGUI("TaskManager Database Problem not fixed yet.", null, "still running on fallback mechanism. ({0})", iSrv.MakeD());
		  }
		} catch (Throwable e) {
		  // retry on next poll
		}
	  } // end of loop
	  iThread = null;
	}
  }
}
