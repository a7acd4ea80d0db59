/*
 * Runs the task manager's queues and tasks. At startup it reads task, queue, device, satellite and
 * rule settings from the configuration server through short-lived CFS_TProxy connections, builds
 * the TM_TQueue objects kept by name in iTMQueues, and refills their waiting tasks from the
 * database through TM_TDBImpl. Requests to create, hold, cancel, finish, delete or reprioritize
 * tasks enter through package-level methods. These methods update the in-memory TM_TTask registry,
 * the database and the queues, then broadcast events through TM_TEventHandler. Slow or batched
 * work goes as Hashtable entries keyed "M" and "P1" to four TContrWorker threads, which dispatch
 * them in DoASyncRPC and often walk database result sets in IterateAndDo. Initialize must run
 * before Start, and Stop undoes Start while cancelling the tasks that are still running.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TDebugEventListener;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterHelper;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

final class TM_TController implements PropertyChangeListener
{
  private static Logger sLogger = Logger.getLogger(TM_TController.class);
  private static final String sKeySrvTMQueues = "Servers/TaskManager/Queues";  //key of task manager queues
  private static final String sKeySrvTMCQueues = "Servers/TaskManager/CQueues";  //key of container-sub-type queues
  private static final String sKeySrvTMSats = "Servers/TaskManager/Sats";  //key of task manager satellites
  private static final String sKeySrvTMRetired = "Servers/TaskManager/Retired";  //key to retired satellites
  private static final String sKeySrvTMRProxies = "Servers/TaskManager/ReusableProxies";  //key of reusable proxies
  private static final String sKeyDevInstances = "Devices/Instances";  //key of all devices
  /**
   * Child key that holds a queue's idle times. Queue building reads it, and UpdCFSQueueEntry
   * writes it or drops it.
   */
  private static final String sIdleTimes = "IdleTimes";
  /**
   * Child key under a satellite entry that holds its work mode, which SetSatWorkMode restricts to
   * "all" or "boundqueues".
   */
  private static final String sWorkMode = "WorkMode";

  /**
   * Stands for this server's own host in the retired list. SetHostRetired stores iHost under this
   * name, and ReadRetiredFromCFS turns it back into iHost.
   */
  private static final String sLocalHostIndir = "@localhost";


  private static String sRulesResource;
  private static String sDefaultRulesLResource;
  private static String sDefaultRulesNLResource;
  private static String sExtRulesResource;

  private static String sDBCCResource;
  private static String sQReInitList;


  /**
   * Set from tm.sat.retiremaster; when true, Initialize retires this host through the task linker
   * as its last step.
   */
  private static boolean sRetireMaster;
  /**
   * When false, FindForcedQueue returns null at once and no ticket is forced into a queue.
   * sFFIQLookAhead additionally lets CalcForcedQueue search sequence, chain and OK-plan tickets.
   */
  private static boolean sFFIQEnabled = true;
  private static boolean sFFIQLookAhead = false;

  /**
   * Passed to TQRegulator; when false, the regulator admits every running-task registration
   * whatever iMaxConc is.
   */
  private static boolean sQREnabled = true;
  /**
   * Delay handed to each queue's Start call when the controller starts.
   */
  private static int sQueueStartUpDelay;
  /**
   * Period given to the auto-move handler for the periodic DBCC rule; sQReInitFreq plays the same
   * role for the queue re-initialization rule over sQReInitList.
   */
  private static int sDBCCFreq;
  private static int sQReInitFreq;
  private static int sIterateMaxStep0; // initial read
  /**
   * Number of task ids handed to one action call inside each batch that IterateAndDo reads.
   */
  private static int sIterateMaxStep;

  /**
   * Used instead of sIterateMaxStep for the AM_his action only, so history moves go in smaller
   * chunks.
   */
  private static int sIterateMaxM2H; //for slowing down archiving

  /**
   * Upper bound for the licensed concurrent task count: a license value above it collapses iCoTas
   * to 2 in the constructor, while sLimitedCoTas only caps the value.
   */
  private static int sMaxCoTas = 32;
  private static int sLimitedCoTas = 32;


  /**
   * Method names for worker entries: sNoOp is the dummy wake-up entry, and sDelQueOp makes worker
   * 1 run DeleteQueue on the queue named in P1.
   */
  private static final String sNoOp = "noop";
  private static final String sDelQueOp = "DQ_op";

  private String iHost, iServerName;
  /**
   * True until Initialize ends. While it is set, InitializeQueueContents fills a queue only up to
   * the midpoint between its low and high water marks.
   */
  private boolean iInitializing = true;
  private TM_TDBImpl iDB;
  private TM_TTaskLinker iTaskLinker;
  private TM_TEventHandler iEventHandler;
  private TM_TWFController iWFController;
  private TM_TDataCollector iDataCollector;
  private TM_THUChecker iHUChecker;
  private TM_TAMRulesHandler iAMRulesHandler;
  private TM_TIdleTimeHandler iIdleTimeHandler;
  private TM_TSWFTHelperFactory iSWFTHelperFactory;
  /**
   * Background threads: worker 1 runs general asynchronous requests and the hold-until checker's
   * work, 2 runs cancels, 3 has its queue handed to the auto-move rules handler, and 4 runs
   * "M_AMR" entries. Submit chooses among workers 1, 2 and 4.
   */
  private TContrWorker iContrWorker1, iContrWorker2, iContrWorker3, iContrWorker4;
  /**
   * All queues keyed by name, including the internal "_TASKS" queue and volatile container queues;
   * devices, tasks and the database refer to queues by these names.
   */
  private Hashtable<String,TM_TQueue> iTMQueues;
  /**
   * Maps a device name to a queue name. LinkDev2Q fills it and Reconfigure rebuilds it;
   * CreateATaskP1 and FindForcedQueue consult it when a ticket names a device.
   */
  private Hashtable iDevices;
  private Hashtable iLightQueues; //maps task type name to queue
  private Hashtable iHeavyQueues; //maps task type name to queue
  private Hashtable iNormQueues; //keyed by task type name, returns queue
  /**
   * Grown by one element per AddContainerLinkedQueue call; null while no container queue exists,
   * which CalcQueueForSubmittingIn checks first.
   */
  private TContainerLinkedQueue[] iContainerLinkedQueues; //for containers from other sites

  /**
   * Concurrent task count from the license, and below it the clamped value actually used by the
   * CPU queue and the regulator; GetRunLimitsInfo reports both.
   */
  private int iLicCoTas;
  private int iCoTas;
  /**
   * Matches a space, a drive letter, a colon and a backslash inside stage texts. A single instance
   * is shared, so FilterStage resets and reads it under its own lock.
   */
  private Matcher iStageMatcher1;
  private TQRegulator iQRegulator;
  /**
   * Task name to overruled queue name, built from Tasks/OverRule/Queues; only debug output and the
   * info dump read it.
   */
  private Hashtable iTaskQueuesInfo;
  /**
   * The Tasks/Instances tree read at startup; GetTaskDefInfo and ConstructTasksInpFormats look up
   * task definitions in it.
   */
  private BG_TTree iTaskDefInfo;
  /**
   * Serializes HoldTask and SetTaskPriority, so their task, database and event updates for one
   * batch don't interleave with another batch.
   */
  private Byte iTaskHoldPrioLock;
  /**
   * Held by Reconfigure, ReconfigureDevice and CalcDynamicQueues while they read or change the
   * queue map.
   */
  private Byte iReconfigureLock;
  /**
   * Extra update statements that only the periodic DBCC rule runs; never null after
   * InstallDBCCStatements.
   */
  private String[] iDBCCStatements;
  /**
   * Server names under the reusable-proxies key, passed to SendForceQuit by ForceQuitTask.
   */
  private List<String> iNonForceQuitServers;
  private BGM_TDebugEventListener iBGMEventListener;
  /**
   * Created on the first DoLater1 call; Stop shuts it down when it exists.
   */
  private ScheduledExecutorService iScheduledExecutorService;
  private TM_THisController iHisController;
  private TM_TTaskSubmitFilter iTaskSubmitFilter;

  /**
   * Bit flags for the first element of the GetTaskOutputs result; a known and finished task yields
   * 0x01 | 0x02 = 3, a known running task 1, and an unknown one 0.
   */
  private final static int sFlagGTOExists = 0x01;
  private final static int sFlagGTOFinished = 0x02;

  static
  {
    // Each tunable below comes from a system property with the shown fallback. Integer properties
    // go through Integer.getInteger, so a missing or non-numeric value falls back to the default.
    sExtRulesResource = System.getProperty("tm.resource.extrules",
                                           "Servers/TaskManager/ExternalRules");

    // Any value above 0 enables the flag, for example -Dtm.sat.retiremaster=1; 0 or a negative
    // value leaves it off.
    sRetireMaster = Integer.getInteger("tm.sat.retiremaster", 0).intValue()>0;
    sQueueStartUpDelay =  Integer.getInteger("tm.queue.startupdelay", 3500);

    sDBCCResource = System.getProperty("tm.db.dbccstms", "Servers/TaskManager/DBCC");
    sDBCCFreq = Integer.getInteger("tm.db.dbccfreq", 250).intValue();

    sQReInitFreq = Integer.getInteger("tm.queue.reinitfreq", 9).intValue();
    sQReInitList = System.getProperty("tm.queue.reinitlist", "CPU;CPU_LIGHT;CPU_HEAVY");

    sIterateMaxStep0 = Integer.getInteger("tm.it.maxstep0", 1000).intValue();
    sIterateMaxStep = Integer.getInteger("tm.it.maxstep", 50).intValue();
    sIterateMaxM2H = Integer.getInteger("tm.it.maxm2h", 5).intValue();

    // The same above-zero rule turns the FFIQ, look-ahead and queue-regulator switches on or off.
    sFFIQEnabled = Integer.getInteger("tm.ffiq.enb", 1).intValue() > 0;
    sFFIQLookAhead = Integer.getInteger("tm.ffiq.lookahead", 0).intValue() > 0;

    sMaxCoTas = Integer.getInteger("tm.mxcota", 40).intValue();
    sLimitedCoTas = Integer.getInteger("tm.overall.mxrl", 128).intValue();

    sQREnabled =  Integer.getInteger("tm.qr.enb", 1).intValue() > 0;


    sRulesResource = System.getProperty("tm.resource.amrules",
                                        "Servers/TaskManager/AutoMove");

    sDefaultRulesLResource = System.getProperty("tm.resource.amdefruleslic",
                                                "Servers/TaskManager/AutoMoveDefault/Licensed");

    sDefaultRulesNLResource = System.getProperty("tm.resource.amdefrulesnolic",
                                                 "Servers/TaskManager/AutoMoveDefault/NotLicensed");

  }

  /**
   * Wires the helper objects together but reads no configuration. iCoTas is derived from the
   * license value first, because the regulator and the CPU queue both use it.
   */
  TM_TController(String aHost, String aServerName, TM_TEventHandler aEventHandler, TM_TTaskLinker aTaskLinker)
  {
    iStageMatcher1 = Pattern.compile(".*(\\s\\w:\\\\).*").matcher("");
    iHost = aHost;
    iServerName = aServerName;
    iTMQueues = new Hashtable<String,TM_TQueue>(50);
    // Clamping examples: a license of 50 with tm.mxcota at 40 gives 2; a license of 0 or below
    // gives 1; a license of 200 with tm.mxcota raised to 300 is cut to tm.overall.mxrl, which is
    // 128 by default.
    iLicCoTas = BG_TUtils.FlexNumber("flconctasks");
    iCoTas = iLicCoTas;
    if (iCoTas>sMaxCoTas)
    {
      sLogger.warn("License-mismatch(1)?; limiting CoTa from " + iCoTas + " to " + 2);
      iCoTas = 2;
    }
    if (iCoTas<=0)
    {
      sLogger.warn("License-mismatch(2)?; ignoring strange value " + iCoTas + ": defaulting to 1");
      iCoTas = 1;
    }
    if (iCoTas>sLimitedCoTas)
    {
      sLogger.warn("CoTa-Diminuishing the maximum concurrent tasks from " + iCoTas + " to " + sLimitedCoTas);
      iCoTas = sLimitedCoTas;
    }

    iEventHandler = aEventHandler;
    iTaskLinker = aTaskLinker;
    iQRegulator = new TQRegulator(iCoTas, sQREnabled);
    iTaskSubmitFilter = new TM_TTaskSubmitFilter();
    iWFController = new TM_TWFController(this);
    iDataCollector = new TM_TDataCollector(iHost);
    iDataCollector.setDumpObserver(new TInfoDumper());
    iEventHandler.SetDataCollector(iDataCollector);
    iDevices = new Hashtable<Object,Object>(20);
    iLightQueues = new Hashtable<Object,Object>(50);
    iHeavyQueues = new Hashtable<Object,Object>(50);
    iNormQueues  = new Hashtable<Object,Object>(50);
    // Two distinct Byte objects built with new serve only as monitors, so neither lock is shared
    // with a cached boxed value used elsewhere.
    iTaskHoldPrioLock = new Byte((byte) 15);
    iReconfigureLock = new Byte((byte) 16);

    iContrWorker1 = new TContrWorker("Worker_ASyncRPC");
    iContrWorker2 = new TContrWorker("Worker_Cancel");
    iContrWorker3 = new TContrWorker("Worker_AMRMoveTo");
    iContrWorker4 = new TContrWorker("Worker_AMRMoved");
    // The hold-until checker is given worker 1, and the auto-move handler receives worker 3's
    // queue; neither worker thread runs before Start.
    iHUChecker = new TM_THUChecker("HoldUntilChecker", iContrWorker1);
    iAMRulesHandler = new TM_TAMRulesHandler("AutoMoveRulesHandler", iContrWorker3.GetQueue());
    iEventHandler.SetAutoMoveListener(iAMRulesHandler);

    iHisController = new TM_THisController(iHost, iServerName, this);
    iHisController.setAMRulesHandler(iAMRulesHandler);
    iHisController.setEventHandler(iEventHandler);

    // Static wiring: TM_TTask code reaches the workflow controller through this call, so it must
    // happen before any task is built.
    TM_TTask.SetWFController(iWFController);

    // The idle-time handler gets the live queue map, so queues that Reconfigure adds later are in
    // it; Reconfigure then calls Refresh.
    iIdleTimeHandler = new TM_TIdleTimeHandler("IdleTimeHandler", iTMQueues);
    iIdleTimeHandler.SetEventHandler(iEventHandler);
    iSWFTHelperFactory = new TM_TSWFTHelperFactory(iHost);

    sLogger.info("FFIQ enabled  : " + sFFIQEnabled);
    sLogger.info("FFIQ lookahead: " + sFFIQLookAhead);
  }

  TM_TAMRulesHandler GetAMRulesHandler()
  {
    return iAMRulesHandler;
  }

  TM_THUChecker GetHUChecker()
  {
    return iHUChecker;
  }

  TM_TWFController GetWFController()
  {
    return iWFController;
  }

  String GetHost()
  {
    return iHost;
  }

  /**
   * TInfoDumper reads proxy information through this listener. While it is unset, that part of the
   * dump is left out.
   */
  void setBGMEventListener(BGM_TDebugEventListener aBGMEventListener)
  {
    iBGMEventListener = aBGMEventListener;
  }

  /**
   * Reads the configuration over one proxy, then opens the database side. Returns true only when
   * the database started and no step threw. The idle-time handler starts, and iInitializing
   * clears, even after a failure.
   */
  boolean Initialize(TM_TDBImpl aDB)
  {
    boolean ret = true;
    boolean vFlag = false;
    CFS_TProxy vProxy = null;
    String[] vProblemExceptions;

    iDB = aDB;
    iHisController.setDB(iDB);
    try
    {
      // One proxy serves all reads below, and a step that throws skips every later step. The
      // default auto-move rules come from the licensed or the unlicensed resource, depending on
      // hasHisLicense.
      vProxy = new CFS_TProxy(System.getProperty("bg.server", "localhost"));
      iTaskSubmitFilter.Initialize(vProxy);
      ArrayList<String> vList = new ArrayList<String>(10);
      InstallLocDatabases(vProxy);
      iTaskDefInfo = ReadTaskConfiguration(vProxy, vList);
      InstallOverRuleTranspTable(vProxy);
      InstallQueues(vProxy);
      ReadSatsFromCFS(vProxy);
      ReadRetiredFromCFS(vProxy);
      Vector vAutoMoveRules = ReadAutoMoveRules(vProxy, sRulesResource);
      ArrayList vExternalRules = ReadExternalRules(vProxy);
      vProblemExceptions = ReadProblemExceptionList(vProxy);
      iHisController.InstallHistoryPolicy(vProxy);
      InstallDBCCStatements(vProxy);
      Vector vDefaultRules;
      vDefaultRules = ReadAutoMoveRules(vProxy, iHisController.hasHisLicense() ? sDefaultRulesLResource : sDefaultRulesNLResource);
      TM_TQueue.SetOutdatedTasks(vList);
      vList = null;
      // Each reusable-proxy server is recorded as a non-force-quit server and also registered with
      // the task linker. A missing key throws here and ends the startup reads.
      String[] vTemp1 =  ((BG_TTree) vProxy.Get(sKeySrvTMRProxies)).GetChildrenList();
      iNonForceQuitServers = new ArrayList<String>(vTemp1.length+1);
      for (int i=0;i<vTemp1.length;i++)
      {
        iNonForceQuitServers.add(vTemp1[i]);
        iTaskLinker.addReusableProxiesFor(vTemp1[i]);
      }
      // The proxy is released before any database wait, so no connection stays open during the
      // queue reload.
      if (vProxy!=null)
      {
        vProxy.CancelConnection();
      }
      vProxy = null;
      Hashtable vTable = ConstructTasksInpFormats(iTaskDefInfo);
      iWFController.SetTasksInpFormats(vTable);

      //We might need to check if the DB is started ...
      vFlag = iDB.WaitUntilStarted(100*10);
      // Both waits must succeed before queue hold states, the startup consistency run and queue
      // contents are read. Otherwise those three steps are skipped and only an error is logged.
      if (vFlag&&iDB.WaitUntilReachable(500))
      {
        SetupQueueHoldState();
        RunDBCCAtStartup();
        ReadQueueDataFromDB();
      }
      else
      {
        sLogger.error("DB not started within timeout");
      }

      // The workflow controller becomes a listener of each queue now in the map; queues added
      // later get it in Reconfigure.
      InstallQueueListener();

      // Short task ids continue from the database's next value, but only when the database
      // started.
      if (vFlag)
      {
        TM_TTask.InitializeShortId(iDB.CalcNextShortId());
      }
      iTaskLinker.SetDynamicQueues(CalcDynamicQueues());

      if (vProblemExceptions!=null)
      {
        for (int i=0;i<vProblemExceptions.length;i++)
        {
          iTaskLinker.addProblemException(vProblemExceptions[i]);
        }
      }

      iAMRulesHandler.SetRules(vAutoMoveRules);
      vAutoMoveRules = null;
      iAMRulesHandler.SetDefaultRules(vDefaultRules);
      vDefaultRules = null;

      // The default list "CPU;CPU_LIGHT;CPU_HEAVY" becomes three queue names for the periodic
      // re-initialization rule.
      String[] vTemp2 = CSV2Arr(sQReInitList);
      iAMRulesHandler.InstallQReInitRule(sQReInitFreq, vTemp2);
      iAMRulesHandler.InstallDBCCRule(sDBCCFreq);

      ProcessExternalRules(vExternalRules);


      if (sRetireMaster)
      {
        if (iTaskLinker.RetireHost(iHost, false))
        {
          sLogger.info(iHost + " retired.");
        }
        else
        {
          sLogger.info("retiring " + iHost + " failed.");
        }
      }

    }
    catch (Exception e)
    {
      ret = false;
      sLogger.error("Startup failed.", e);
    }

    iIdleTimeHandler.Start();
    iInitializing = false;

    // Example: database started and nothing thrown gives true; database not started gives false
    // even though ret is still true.
    return vFlag ? ret:false;
  }

  //Installs all configured localization databases ...
  private void InstallLocDatabases(CFS_TProxy aProxy)
  {
    // Adds each child name under Resources/Localization/tgf as a localization database. Any
    // failure is logged and startup goes on.
    try
    {
      String[] vLocDBs = ((BG_TTree) aProxy.Get("Resources/Localization/tgf")).GetChildrenList();
      if (vLocDBs!=null)
      {
        for (int i=0;i<vLocDBs.length;i++)
        {
          Loc.addDatabase(vLocDBs[i]);
        }
      }
    }
    catch (Throwable e)
    {
      sLogger.error("Problem with InstallLocDatabases.", e);
    }
  }

  //Reads the task definitions, their queues and implementors ...
  private BG_TTree ReadTaskConfiguration(CFS_TProxy aProxy, ArrayList<String> aList)  throws Exception
  {
    // For each task definition it fills the three queue tables, registers the implementing hosts
    // and collects outdated task names in aList; the returned tree becomes iTaskDefInfo.
    Boolean vCanRunTasks = (Boolean) aProxy.Get("Tasks/CanRunTasks");
    BG_TTree vSatList = (BG_TTree) aProxy.Get("Servers/BGMD/Servers");
    BG_TTree vTasks = (BG_TTree) aProxy.Get("Tasks/Instances");
    BG_TTree vOverRules = null;
    try
    {
      // Overrules are optional: a failed read leaves vOverRules null, and every task then falls
      // back to its own settings.
      vOverRules = (BG_TTree) aProxy.Get("Tasks/OverRule/Queues");
    }
    catch (Throwable e)
    {
      sLogger.warn("Failed reading OverRule/Queues.", e);
    }

    iTaskQueuesInfo = Tree2Hash(vOverRules, "Queue");

    BG_TTree vOverRule = null;

    String[] vTaskNames = vTasks.GetChildrenList();
    for (int i = 0; i < vTaskNames.length; i++)
    {
      BG_TTree vTask = vTasks.GetChild(vTaskNames[i]);
      if (vOverRules!=null)
      {
        vOverRule  = vOverRules.GetChild(vTaskNames[i]);
      }

      //Filling the tables to get the DB queues
      String vStr = null;
      // The same order applies to each of the three tables: the overrule value, then the task's
      // own value, then a fixed default. A task with neither Queue entry lands in "CPU".
      if (vOverRule!=null)
      {
        vStr = (String) vOverRule.GetDataOfChild("Queue", 47);
      }
      if (vStr==null)
      {
        vStr = (String) vTask.GetDataOfChild("Queue", 47);
      }
      if (vStr==null)
      {
        vStr = "CPU";
      }
      iNormQueues.put(vTaskNames[i], vStr);

      vStr = null;
      if (vOverRule!=null)
      {
        vStr = (String) vOverRule.GetDataOfChild("HeavyQueue", 47);
      }
      if (vStr==null)
      {
        vStr = (String) vTask.GetDataOfChild("HeavyQueue", 47);
      }
      if (vStr==null)
      {
        vStr = "CPU_HEAVY";
      }
      iHeavyQueues.put(vTaskNames[i], vStr);

      vStr = null;
      if (vOverRule!=null)
      {
        vStr = (String) vOverRule.GetDataOfChild("LightQueue", 47);
      }
      if (vStr==null)
      {
        vStr = (String) vTask.GetDataOfChild("LightQueue", 47);
      }
      if (vStr==null)
      {
        vStr = "CPU_LIGHT";
      }
      iLightQueues.put(vTaskNames[i], vStr);

      BG_TTree vHosts = vTask.GetChild("Hosts");
      if (vHosts!=null)
      {
        // vCanRunTasks is unboxed here, so Tasks/CanRunTasks must be present when any task has
        // Hosts.
        iTaskLinker.RegisterTaskImplementor(vTaskNames[i], vHosts, vSatList, vCanRunTasks.booleanValue());
      }
      else
      {
        sLogger.warn("No implementors found for task:" + vTaskNames[i]);
      }
      // Names already in aList are not added again.
      if (vTask.GetChild("Outdated")!=null)
      {
        if (!aList.contains(vTaskNames[i]))
        {
          aList.add(vTaskNames[i]);
        }
      }
    }//for (i)
    sLogger.info("ReadTaskConfiguration done.");
    return vTasks;
  }

  //--------------- Priority-Mapping ------------------
  Hashtable<String, String> listPriorityMapping()
  {
    // The priority mapping calls pass straight to the submit filter, whose MapPriority is applied
    // to each ticket in CreateATaskP1.
    return iTaskSubmitFilter.listPriorityMapping();
  }

  boolean registerPriorityMapping(String aFor, String aUser, int aAs) throws Exception
  {
    return iTaskSubmitFilter.registerPriorityMapping(aFor, aUser, aAs);
  }

  boolean unregisterPriorityMapping(String aFor, String aUser) throws Exception
  {
    return iTaskSubmitFilter.unregisterPriorityMapping(aFor, aUser);
  }

  //For use by WFController
  private static Hashtable<String,String> ConstructTasksInpFormats(BG_TTree aTasks)
  {
    // Builds a map from task name to its comma-joined input formats. A task without InputFormats
    // maps to "*", and one with formats pdf and ps maps to "pdf,ps".
    Hashtable<String,String> vTable = new Hashtable<String,String>(50);
    StringBuilder vSB = new StringBuilder(100);

    String[] vTaskNames = aTasks.GetChildrenList();
    for (int i = 0; i < vTaskNames.length; i++)
    {
      BG_TTree vTask = aTasks.GetChild(vTaskNames[i]);

      BG_TList vInpFormats = (BG_TList) vTask.GetDataOfChild("InputFormats", 47);
      // One builder is reused, so it is emptied for each task.
      vSB.setLength(0);
      if (vInpFormats==null)
      {
        vSB.append("*");
      }
      else
      {
        int vCount = 0;
        Enumeration vEnum = vInpFormats.elements();
        while (vEnum.hasMoreElements())
        {
          if (vCount>0)
          {
            vSB.append(",");
          }
          ++vCount;
          vSB.append((String) vEnum.nextElement());
        }//while
      }
      vTable.put(vTaskNames[i], vSB.toString());
    }
    return vTable;
  }

  /**
   * Returns null before Initialize has read the tree, or for an unknown task name.
   */
  BG_TTree GetTaskDefInfo(String aTaskName)
  {
    BG_TTree vRet = null;
    if (iTaskDefInfo!=null)
    {
      vRet = iTaskDefInfo.GetChild(aTaskName);
    }
    return vRet;
  }

  /**
   * Fills the static transparency table that GetTaskOutputs later passes to CalcOutputsPerContext.
   * A missing key is logged at info level only.
   */
  private void InstallOverRuleTranspTable(CFS_TProxy aProxy)
  {
    String vKey = "Tasks/OverRule/Transparency";
    try
    {
      BG_TTree vTrees =  (BG_TTree) aProxy.Get(vKey);
      TM_TTask.FillOverRuleTranspTable(vTrees);
    }
    catch (Throwable e)
    {
      sLogger.info("No entries found for " + vKey);
    }
  }

  /**
   * Returns the child names under Tasks/OverRule/WFs, or an empty array when the read fails.
   */
  private String[] CalcOverRuleWFAlways(CFS_TProxy aProxy)
  {
    String[] vNames = null;
    String vKey = "Tasks/OverRule/WFs";
    try
    {
      BG_TTree vTrees =  (BG_TTree) aProxy.Get(vKey);
      vNames = vTrees.GetChildrenList();
    }
    catch (Throwable e)
    {
      sLogger.info("Problem reading " + vKey);
    }
    finally
    {
      if (vNames==null)
      {
        vNames = new String[0];
      }
    }
    return vNames;
  }

  //-------------- TM-Queues -----------------------------
  private void InstallQueues(CFS_TProxy aProxy) throws Exception
  {
    // Configured queues and container queues come first. The internal "_TASKS" queue is added last
    // and bypasses CfgQ, so it gets this controller as listener but no regulator and no idle
    // times.
    ReadQueuesFromCFS(aProxy);
    ReadCQueuesFromCFS(aProxy);

    // Arguments: not dynamic, run limit 0, reserved channels -1, no bound hosts.
    TM_TQueue vQueue = new TM_TQueue("_TASKS", false, 0, -1, null, iEventHandler, iTaskLinker);
    vQueue.addPropertyChangeListener(this);
    iTMQueues.put(vQueue.Name(), vQueue);
    TM_TTask.SetDTasksQueue(vQueue);
  }

  /**
   * A queue that fails to build is logged and skipped, so one bad entry does not stop the others.
   * Devices are linked only after every queue has been tried.
   */
  private void ReadQueuesFromCFS(CFS_TProxy aProxy) throws Exception
  {
    BG_TTree vQueues = (BG_TTree) aProxy.Get(sKeySrvTMQueues);
    BG_TTree vDevices = (BG_TTree) aProxy.Get(sKeyDevInstances);
    String[] vQueueNames = vQueues!=null ? vQueues.GetChildrenList():new String[0];

    for (int i = 0; i < vQueueNames.length; i++)
    {
      try
      {
        BG_TTree vQK = vQueues.GetChild(vQueueNames[i]);
        BG_TUInt32 vCap = (BG_TUInt32) vQK.GetDataOfChild("RunLimit", 47);
        Boolean vDynLoad = (Boolean) vQK.GetDataOfChild("DynamicLoad", 47);
        Vector vIdleTimes = (Vector) vQK.GetDataOfChild(sIdleTimes, 47);
        Number vReservedProcessingChannels = (Number) vQK.GetDataOfChild("ReservedProcessingChannels", 47);

        String[] vEntries = CalcBoundHosts(vQK);

        if (vDynLoad==null)
        {
          vDynLoad = Boolean.FALSE;
        }
        // Without RunLimit, "CPU" defaults to iCoTas and any other queue to 1; a missing
        // ReservedProcessingChannels is passed on as -1.
        if (vCap==null)
        {
          vCap = new BG_TUInt32(("CPU".equals(vQueueNames[i]) ? (long) iCoTas:1));
        }

        sLogger.info("adding queue:" + vQueueNames[i] + (vDynLoad.booleanValue() ? " dynamic" : (" static " + vCap)));
        TM_TQueue vQueue = new TM_TQueue(vQueueNames[i], vDynLoad.booleanValue(), vCap.intValue(), vReservedProcessingChannels != null ? vReservedProcessingChannels.intValue() : -1, vEntries, iEventHandler, iTaskLinker);
        CfgQ(vQueue, vIdleTimes);
        iTMQueues.put(vQueueNames[i], vQueue);
      }
      catch (Throwable e)
      {
        sLogger.error("Problem while creating queue:" + vQueueNames[i], e);
      }
    }

    // The array is reused for device names. A device naming an unknown queue only causes a
    // warning, and a device without a Queue entry is reported as corrupt.
    vQueueNames = vDevices!=null ? vDevices.GetChildrenList():new String[0];
    for (int i = 0; i < vQueueNames.length; i++)
    {
      String vQName = (String) vDevices.GetChild(vQueueNames[i]).GetDataOfChild("Queue", 47);
      if (vQName!=null)
      {
        if (iTMQueues.containsKey(vQName))
        {
          LinkDev2Q(vQueueNames[i], vQName);
        }
        else
        {
          sLogger.warn("No queue configured for device " + vQueueNames[i]);
        }
      }
      else
      {
        sLogger.warn("Corrupt CFS data for device " + vQueueNames[i]);
      }
    }
  }

  /**
   * Precondition: aQueue is in iTMQueues, which every caller checks before calling. Records the
   * device, marks the queue as a device queue and removes its regulator.
   */
  private void LinkDev2Q(String aDevice, String aQueue)
  {
    sLogger.debug("linking device " + aDevice + " to queue " + aQueue);
    iDevices.put(aDevice, aQueue);
    TM_TQueue vQueue = iTMQueues.get(aQueue);
    vQueue.SetDevQueue(true);
    //at all times, don't switch regulation for devices ...
    vQueue.SetQRegulator(null);
  }

  /**
   * Applies the shared settings to a newly built queue: the controller as listener, "CPU" limited
   * to iCoTas concurrent tasks, the shared regulator on every queue except CPU_LIGHT and FTP, and
   * idle times when given.
   */
  private void CfgQ(TM_TQueue aQueue, Vector aIdleTimes)
  {
    aQueue.addPropertyChangeListener(this);
    if (aQueue.Name().equals("CPU"))
    {
      aQueue.SetMaxConc(iCoTas);
    }
    if (!aQueue.Name().equals("CPU_LIGHT") && !aQueue.Name().equals("FTP"))
    {
      aQueue.SetQRegulator(iQRegulator);
    }
    if (aIdleTimes!=null)
    {
      aQueue.SetIdleTimes(aIdleTimes, false);
    }
  }

  /**
   * Returns null when there is no Hosts child, otherwise its host names, possibly an empty array.
   * The names come from the Hosts node's data when that is a tree or list, or else from the node's
   * own children.
   */
  private String[] CalcBoundHosts(BG_TTree aQK)
  {
    String[] ret = null;

    BG_TTree vHosts = aQK.GetChild("Hosts");
    if (vHosts!=null)
    {
      Object vData = vHosts.GetData();
      if (vData==null)
      {
        // Falling back to the node itself means vData is never null from here on.
        vData = vHosts;
      }
      if (vData!=null)
      {
        if (vData instanceof BG_TTree)
        {
          ret = ((BG_TTree) vData).GetChildrenList(); //may be zero sized
        }
        else if (vData instanceof BG_TList)
        {
          BG_TList vList = (BG_TList) vData;
          ret = new String[vList.size()]; //may be zero sized
          int vIndex = 0;
          Enumeration vEnum = vList.elements();
          while (vEnum.hasMoreElements())
          {
            ret[vIndex++] = (String) vEnum.nextElement();
          }//while
        }//if
      }//if
    }//if
    return ret;
  }

  /**
   * For every host under a container-queue entry it uses a queue named "CPU(host)". If that queue
   * is absent, it is created as a volatile dynamic queue with limit 2 and 0 reserved channels. The
   * queue is then bound to the host and linked to the entry's url; for example, host h1 gives
   * queue "CPU(h1)".
   */
  private void ReadCQueuesFromCFS(CFS_TProxy aProxy) throws Exception
  {
    BG_TTree vQueues = null;
    try
    {
      vQueues = (BG_TTree) aProxy.Get(sKeySrvTMCQueues);
    }
    catch (Throwable e)
    {
      sLogger.info("No CQueues defined.");
    }
    // An unreadable or absent CQueues key is normal; the method just returns.
    if (vQueues==null)
    {
      return;
    }
    String[] vCQNames = vQueues.GetChildrenList();
    for (int i=0;i<vCQNames.length;i++)
    {
      try
      {
        BG_TTree vCQ = vQueues.GetChild(vCQNames[i]);
        BG_TURL vURL = (BG_TURL) vCQ.GetDataOfChild("url", 47);
        BG_TTree vHosts = vCQ.GetChild("Hosts");
        if (vHosts!=null)
        {
          String[] vHostNames = vHosts.GetChildrenList();
          if (vHostNames.length>0)
          {
            for (int j=0;j<vHostNames.length;j++)
            {
              String vQueueName = "CPU(" + vHostNames[j] + ")";
              TM_TQueue vQueue = iTMQueues.get(vQueueName);
              if (vQueue==null)
              {
                sLogger.info("Instantiating volatile Container-Queue " + vQueueName + " for " + vURL.toString2());
                String[] vHosts2 = new String[1];
                vHosts2[0] = vHostNames[j];
                vQueue = new TM_TQueue(vQueueName, true, 2, 0, vHosts2, iEventHandler, iTaskLinker);
                vQueue.SetVolatile(true);
                CfgQ(vQueue, null);
                iTMQueues.put(vQueueName, vQueue);
              }
              else
              {
                sLogger.info("Using Container-Queue " + vQueueName + " for " + vURL.toString2());
              }
              vQueue.BindToHost(vHostNames[j]);
              // The same queue name serves heavy, normal and light loads for this container.
              AddContainerLinkedQueue(vURL, vQueueName);
            }//for
          }//if
        }//if
      }
      catch (Throwable e)
      {
        sLogger.error("Problem while setting up cqueue:" + vCQNames[i]);
      }
    }
  }

  /**
   * Applies each satellite's stored work mode without writing back to CFS. When the key can't be
   * read, BranchAt is tried on it, any failure is ignored, and no satellite is configured.
   */
  private void ReadSatsFromCFS(CFS_TProxy aProxy) throws Exception
  {
    BG_TTree vSats = null;
    try
    {
      vSats = (BG_TTree) aProxy.Get(sKeySrvTMSats);
    }
    catch (Throwable e)
    {
      try
      {
        aProxy.BranchAt(sKeySrvTMSats);
      }
      catch (Throwable e2)
      {
      }
    }
    String[] vSatNames = vSats!=null ? vSats.GetChildrenList():new String[0];
    for (int i = 0; i < vSatNames.length; i++)
    {
      try
      {
        BG_TTree vS = vSats.GetChild(vSatNames[i]);
        String vWorkMode = (String) vS.GetDataOfChild(sWorkMode, 47);
        if (vWorkMode!=null)
        {
          SetSatWorkMode(vSatNames[i], vWorkMode, false);
        }
      }
      catch (Throwable e)
      {
        sLogger.error("Problem while configuring satellite:" + vSatNames[i], e);
      }
    }
  }


  /**
   * Returns 0 for an unknown queue.
   */
  int getReservedProcessingChannels(String aQueueName)
  {
    int vReservedProcessing = 0;
    TM_TQueue queue = iTMQueues.get(aQueueName);
    if (queue != null)
    {
      vReservedProcessing = queue.getReservedProcessing();
    }

    return vReservedProcessing;
  }

  /**
   * Negative counts and unknown queues are ignored silently. CFS is written only when the value
   * the queue returns differs from the old one; for example, old 0, request 2, queue answers 2, so
   * 2 is stored.
   */
  void setReservedProcessingChannels(String aQueueName, int aChannels) throws Exception
  {
    if(aChannels < 0)
    {
      return;
    }

    TM_TQueue queue = iTMQueues.get(aQueueName);

    if (queue == null)
    {
      return;
    }

    int vCurrent = queue.getReservedProcessing();
    if(vCurrent != aChannels)
    {
      int vNew = queue.setReservedProcessing(aChannels);
      if (vCurrent != vNew)
      {
        StoreReservedProcessingChannels(aQueueName, vNew);
      }
    }
  }

  /**
   * Opens a dedicated proxy, writes the value and always releases the proxy; a failure reaches the
   * caller.
   */
  private void StoreReservedProcessingChannels(String aQueueName, int aChannels) throws Exception
  {
    CFS_TProxy vProxy = null;
    try
    {
      vProxy = new CFS_TProxy(System.getProperty("bg.server", "localhost"));
      vProxy.SetAt(sKeySrvTMQueues + "/" + aQueueName + "/ReservedProcessingChannels", new BG_TUInt32(aChannels));
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      if (vProxy!=null)
      {
        vProxy.CancelConnection();
      }
      vProxy = null;
    }
  }

  private void ReadRetiredFromCFS(CFS_TProxy aProxy) throws Exception
  {
    BG_TTree vSats = null;
    try
    {
      vSats = (BG_TTree) aProxy.Get(sKeySrvTMRetired);
    }
    catch (Throwable e)
    {
      try
      {
        aProxy.BranchAt(sKeySrvTMRetired);
      }
      catch (Throwable e2)
      {
      }
    }
    String[] vSatNames = vSats!=null ? vSats.GetChildrenList():new String[0];
    for (int i = 0; i < vSatNames.length; i++)
    {
      try
      {
        String vHost = vSatNames[i];
        if (sLocalHostIndir.equalsIgnoreCase(vHost))
        {
          vHost = iHost;
        }
        SetHostRetired(vHost, true, false, false);
      }
      catch (Throwable e)
      {
        sLogger.error("Problem while configuring retirement:" + vSatNames[i], e);
      }
    }
  }

  Boolean SetHostRetired(String aHost, boolean aRetired, boolean aForced, boolean aPersistCFS) throws Exception
  {
    boolean ret = aRetired ? iTaskLinker.RetireHost(aHost, aForced) : iTaskLinker.UnRetireHost(aHost);
    if (aPersistCFS&&ret)
    {
      CFS_TProxy vProxy = null;
      try
      {
        vProxy = new CFS_TProxy(System.getProperty("bg.server", "localhost"));
        String vHost = iHost.equalsIgnoreCase(aHost) ? sLocalHostIndir : aHost.toLowerCase();
        String vKey = sKeySrvTMRetired + "/" + vHost;
        // Retiring creates the parent key and then the host key; un-retiring deletes the host key
        // and ignores a missing one.
        if (aRetired)
        {
          vProxy.BranchAt(sKeySrvTMRetired);
          vProxy.BranchAt(vKey);
        }
        else
        {
          try
          {
            vProxy.Delete(vKey);
          }
          catch (Throwable e2)
          {
          }
        }
      }
      catch (Exception e)
      {
        throw e;
      }
      finally
      {
        if (vProxy!=null)
        {
          vProxy.CancelConnection();
        }
        vProxy = null;
      }
    }
    return ret ? Boolean.TRUE:Boolean.FALSE;
  }

  /**
   * Puts every queue named in the database's on-hold list on hold before any contents are read.
   * Unknown names and a failed query are ignored.
   */
  private void SetupQueueHoldState()
  {
    Vector vQueueList = null;
    try
    {
      vQueueList = iDB.GetQueuesOnHold();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    if (vQueueList!=null&&vQueueList.size()>0)
    {
      Enumeration vEnum = vQueueList.elements();
      while (vEnum.hasMoreElements())
      {
        String vQueueName = (String) vEnum.nextElement();
        TM_TQueue vQueue = iTMQueues.get(vQueueName);
        if (vQueue!=null)
        {
          vQueue.Hold(true);
        }
      }
    }
  }

  /**
   * Recalls every queue from the database except the internal "_TASKS" queue.
   */
  private void ReadQueueDataFromDB() throws Exception
  {
    sLogger.info("ReadQueueDataFromDB started...");

    Enumeration vEnum = iTMQueues.elements();
    while (vEnum.hasMoreElements())
    {
      TM_TQueue vQueue = (TM_TQueue) vEnum.nextElement();
      if ("_TASKS".equals(vQueue.Name()))
      {
        continue;
      }
      vQueue.Recall();
    }
    sLogger.info("ReadQueueDataFromDB done.");
  }


  /**
   * Asks each queue in turn and stops at the first non-null answer; aRecoverProblems is passed on
   * unchanged.
   */
  String FindQBackEnd(String aTaskId, boolean aRecoverProblems) throws Exception
  {
    String vRet = null;
    Enumeration vEnum = iTMQueues.elements();
    while (vRet==null&&vEnum.hasMoreElements())
    {
      TM_TQueue vQueue = (TM_TQueue) vEnum.nextElement();
      vRet = vQueue.FindQBackEnd(aTaskId, aRecoverProblems);
    }//while
    return vRet;
  }

  private void InstallQueueListener()
  {
    Enumeration vEnum = iTMQueues.elements();
    while (vEnum.hasMoreElements())
    {
      TM_TQueue vQueue = (TM_TQueue) vEnum.nextElement();
      vQueue.addQueueListener(iWFController);
    }//while
  }


  //----------------- DB related ---------------------------
  Object BackupDB(File aToFolder)
  {
    // Returns null when no database is attached, otherwise the database's result. Backup messages
    // go to TBUObserver.
    Boolean vRet = null;
    if (iDB!=null)
    {
      vRet = iDB.BackupDB(aToFolder, new TBUObserver());
    }
    return vRet;
  }


  /**
   * Does nothing before Initialize has set iDB.
   */
  void ReindexDB()
  {
    if (iDB!=null)
    {
      iDB.Reindex("Tasks");
    }
  }


  /**
   * Writes each message string that the backup delivers to the log at error level.
   */
  private static class TBUObserver implements Observer
  {
    //--------------------------- Observer
    public void update(Observable aO, Object aO1)
    {
      sLogger.error((String) aO1);
    }
    //--------------------------- Observer end
  }

  //----------------- History related -----------------------
  File GetHisHotFolder()
  {
    return iHisController.GetHisHotFolder();
  }


  //-------AutoMove specifics

  private static Vector<Hashtable<String, Object>> ReadAutoMoveRules(CFS_TProxy aProxy, String aResourceName)
  {
    // Returns null when the key is unset, which only causes a warning, or on any other failure.
    Vector vRet = null;
    try
    {
      vRet = (Vector) aProxy.Get(aResourceName);
    }
    catch (BG_EException e)
    {
      if ("CFS_EValueNotSet".equals(e.GetSubClassName()))
      {
        sLogger.warn("No AutoMoveRules found at " + aResourceName);
      }
      else
      {
        e.printStackTrace();
      }
    }
    catch (Throwable e)
    {
      sLogger.error("ReadAutoMoveRules failed:", e);
    }
    return vRet;
  }

  /**
   * Writes CFS first; the handler receives the new rules only when that write succeeded, because
   * an exception skips the last line.
   */
  void SetAutoMoveRules(Vector<Hashtable<String, Object>> aRules) throws Exception
  {
    CFS_TProxy vProxy = null;
    try
    {
      vProxy = new CFS_TProxy(System.getProperty("bg.server", "localhost"));
      vProxy.SetAt(sRulesResource, aRules);
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      if (vProxy!=null)
      {
        vProxy.CancelConnection();
      }
      vProxy = null;
    }
    iAMRulesHandler.SetRules(aRules);
  }


  /**
   * Returns null when the list can't be read; Initialize then adds no problem exceptions.
   */
  private String[] ReadProblemExceptionList(CFS_TProxy aProxy)
  {
    String[] ret = null;
    try
    {
      ret = ((BG_TTree) aProxy.Get("Servers/TaskManager/ProblemExceptionList")).GetChildrenList();
    }
    catch (Throwable e)
    {
    }

    return ret;
  }

  /**
   * Collects each child tree under the external-rules key; returns null when the key is unset or
   * unreadable.
   */
  private ArrayList ReadExternalRules(CFS_TProxy aProxy)
  {
    ArrayList ret = null;
    try
    {
      BG_TTree vTree = (BG_TTree) aProxy.Get(sExtRulesResource);
      String[] vNames = vTree.GetChildrenList();
      ret = new ArrayList(vNames.length+1);
      for (int i=0;i<vNames.length;i++)
      {
        ret.add(vTree.GetChild(vNames[i]));
      }
    }
    catch (BG_EException e)
    {
      if ("CFS_EValueNotSet".equals(e.GetSubClassName()))
      {
        sLogger.warn("No ExternalRules at " + sExtRulesResource);
      }
      else
      {
        e.printStackTrace();
      }
    }
    catch (Throwable e)
    {
      sLogger.error("ReadExternalRules failed:", e);
    }
    return ret;
  }

  /**
   * Each rule tree names a Runnable class with an accessible no-argument constructor, a Frequency
   * parsed as int, an Enabled flag and an optional Condition. Rules with Enabled "0" are skipped,
   * and "JDBC=abc" keeps a rule only when the database URL contains abc, ignoring case. Any
   * failure skips just that rule.
   */
  @SuppressWarnings({"unchecked", "deprecation"})
  private void ProcessExternalRules(ArrayList aRules)
  {
    Iterator vIter;
    if (aRules!=null&&aRules.size()>0)
    {
      String vClass = null;
      String vFreq;
      String vEnabled;
      String vCondition;
      final String vDisabled = "0";
      vIter = aRules.iterator();
      while (vIter.hasNext())
      {
        BG_TTree vRule = (BG_TTree) vIter.next();
        try
        {
          vClass = (String) vRule.GetDataOfChild("Class", 47);
          vFreq = (String) vRule.GetDataOfChild("Frequency", 47);
          vEnabled = (String) vRule.GetDataOfChild("Enabled", 47);
          vCondition = (String) vRule.GetDataOfChild("Condition", 47);

          if (vDisabled.equals(vEnabled))
          {
            continue;
          }
          if (vCondition!=null)
          {
            String vFind;

            vFind = "JDBC=";
            if (vCondition.startsWith(vFind))
            {
              if (iDB.GetDBUrl().toLowerCase().indexOf(vCondition.substring(vFind.length()).toLowerCase())<0)
              {
                sLogger.info("Condition not valid for external rule:" + vClass);
                continue;
              }
            }
          }
          Class vC = Class.forName(vClass);
          Runnable vObj = (Runnable) vC.newInstance();
          sLogger.info("Adding external rule:" + vClass);

          iAMRulesHandler.AddExternalRule(vObj, Integer.parseInt(vFreq));
        }
        catch (Throwable e)
        {
          sLogger.error("Problem with external rule:" + vClass, e);
        }
      }
    }
  }

  /**
   * The array is never null afterwards; a missing or unreadable resource leaves it empty.
   */
  private void InstallDBCCStatements(CFS_TProxy aProxy)
  {
    try
    {
      Vector vTable = (Vector) aProxy.Get(sDBCCResource);
      int vSize = vTable.size();
      iDBCCStatements = new String[vSize];
      vTable.toArray(iDBCCStatements);
    }
    catch (Throwable e)
    {
      sLogger.error("InstallDBCCStatements failed:", e);
    }
    finally
    {
      if (iDBCCStatements==null)
      {
        iDBCCStatements = new String[0];
      }
    }
  }

  /**
   * Finds database tasks to force-cancel: tasks whose queue column holds neither a known queue
   * name nor TASKS, and tasks in TASKS whose column 18 is 0, 1 or 2. When aDoPICOCheck is set,
   * tasks with column 18 equal to 3 are added as well.
   */
  private void CancelWeirdTasks(boolean aDoPICOCheck) throws Exception
  {
    int vCount;

    Object[] vA;
    {
      // The known queue names plus "TASKS" form the list; the array has one extra slot for that
      // literal.
      vA = new Object[iTMQueues.size()+1];
      vCount = 0;
      Enumeration vEnum = iTMQueues.keys();
      while (vEnum.hasMoreElements())
      {
        vA[vCount] = vEnum.nextElement();
        vCount++;
      }
      vA[vCount++] = "TASKS";
    }

    //Not in known queues ...
    DB_TFilter vF1 = new DB_TFilter(TM_IIF.sWIPCols[17], " in ", vA);
    vF1.SetNegation(true);

    //IsPICO
    DB_TFilter vF2;
    vF2 = aDoPICOCheck ? new DB_TFilter(TM_IIF.sWIPCols[18], " = ", "3") : null;

    //in wrong state
    String[] vA2 = new String[3];
    vA2[0] = "0";
    vA2[1] = "1";
    vA2[2] = "2";
    DB_TFilter vF22 = new DB_TFilter(TM_IIF.sWIPCols[18], " in ", vA2);

    //in tasks-queue
    DB_TFilter vF23 = new DB_TFilter(TM_IIF.sWIPCols[17], " = ", "TASKS");

    // Each AddAnd or AddOr follows the operands it joins, so the whole set reads: (column 18 in
    // 0,1,2 and queue TASKS) or ((column 18 = 3) or queue unknown), with the middle part only when
    // aDoPICOCheck.
    DB_TFilterSet vFS3 = new DB_TFilterSet();
    vFS3.Add(vF22);
    vFS3.Add(vF23);
    vFS3.AddAnd();

    DB_TFilterSet vF = new DB_TFilterSet();
    vF.Add(vFS3); //broken one

    if (vF2!=null)
    {
      vF.Add(vF2);
      vF.Add(vF1);
      vF.AddOr(); //FS2
    }
    else
    {
      vF.Add(vF1);
    }
    vF.AddOr(); //FS1

    sLogger.debug("DB Tasks consistency check1:searching via " + vF.AsWhereClauseString());
    Vector vId = new Vector(100);
    // Matching ids go to CancelQueuelessTasks, which force-cancels each of them and its children
    // that are not in the list.
    iDB.CollectTaskIds(vF, vId);
    if (vId.size()>0)
    {
      String[] vIds = new String[vId.size()];
      vId.copyInto(vIds);
      sLogger.info("DB Tasks consistency check1:found tasks to cancel:" + vIds.length);
      CancelQueuelessTasks(vIds);
    }
    else
    {
      sLogger.info("DB Tasks consistency check1:no tasks found to cancel:");
    }
  }

  /**
   * Sets TaskType to 'wfs' on every WIPTasks row whose type is neither wfs nor tsk, whose TKID is
   * null and that no TaskPars row names as SubID.
   */
  private void InconsistentieCheck1()
  {
    String vStm = "update WIPTasks set TaskType = 'wfs' where TaskType != 'wfs' and TaskType != 'tsk' and " +
        "TKID is null and not exists (select SubID from TaskPars where SubID = WIPTasks.TaskID)";
    DoRunUpdStatement(vStm);
  }

  /**
   * Runs the configured extra statements one after another; each failure is logged and the
   * remaining statements still run.
   */
  private void InconsistentieCheck2()
  {
    if (iDBCCStatements==null)
    {
      return;
    }
    for (int i=0;i<iDBCCStatements.length;i++)
    {
      DoRunUpdStatement(iDBCCStatements[i]);
    }
  }

  private void RunDBCCAtStartup() throws Exception
  {
    RunDBCC(true);
  }

  private void RunDBCCRule() throws Exception
  {
    RunDBCC(false);
  }

  //aDoPICOCheck:true for startup, false for DBCC
  private void RunDBCC(boolean aDoPICOCheck) throws Exception
  {
    // Order: weird-task cancellation, then the TaskType repair, then at rule time the configured
    // statements. The start and end are timed and logged.
    String vMsg = "Running DB Consistency rule ..." + (aDoPICOCheck ? "(startup)" : "(rule)");
    long vTimingStart = 0;
    vTimingStart = Timings(vMsg, vTimingStart);
    CancelWeirdTasks(aDoPICOCheck);
    InconsistentieCheck1();
    if (!aDoPICOCheck)
    {
      InconsistentieCheck2();
    }
    Timings(vMsg, vTimingStart);
  }

  /**
   * Errors are logged and never thrown, so one failing statement does not stop a DBCC run.
   */
  private void DoRunUpdStatement(String aStatement)
  {
    sLogger.info("Running " + aStatement);
    int vAffected;
    try
    {
      vAffected = 0;
      vAffected = iDB.RunUpdStatement(aStatement);
      if (vAffected>0)
      {
        sLogger.info("affected records:" + vAffected);
      }
    }
    catch (Throwable e)
    {
      sLogger.error("Problem executing " + aStatement, e);
    }
  }

  /**
   * Brings the queue map in line with CFS under iReconfigureLock. New queues are built and
   * started; existing ones get updated capacity, idle times and, where one side has none, host
   * bindings. Queues gone from CFS are stopped and deleted asynchronously. The device map is then
   * rebuilt and the dynamic queue list recalculated.
   */
  void Reconfigure() throws Exception
  {
    synchronized (iReconfigureLock)
    {
      //reads from CFS
      {
        BG_TTree vQueues, vDevices;
        CFS_TProxy vProxy = null;
        try
        {
          vProxy = new CFS_TProxy(System.getProperty("bg.server", "localhost"));
          vQueues = (BG_TTree) vProxy.Get(sKeySrvTMQueues);
          vDevices = (BG_TTree) vProxy.Get(sKeyDevInstances);
        }
        catch (Exception e)
        {
          throw e;
        }
        finally
        {
          if (vProxy!=null)
          {
            vProxy.CancelConnection();
          }
          vProxy = null;
        }

        ArrayList vQToAdd = new ArrayList(10);
        ArrayList vQToDel = new ArrayList(10);
        Hashtable vQSeen = new Hashtable(10);

        //Key-travel ...
        String[] vQueueNames = vQueues.GetChildrenList();
        for (int i = 0; i < vQueueNames.length; i++)
        {
          BG_TTree vQK = vQueues.GetChild(vQueueNames[i]);
          BG_TUInt32 vCap = (BG_TUInt32) vQK.GetDataOfChild("RunLimit", 47);
          Number vReservedProcessingChannels = (Number) vQK.GetDataOfChild("ReservedProcessingChannels", 47);
          Boolean vDynLoad = (Boolean) vQK.GetDataOfChild("DynamicLoad", 47);
          Vector vIdleTimes = (Vector) vQK.GetDataOfChild(sIdleTimes, 47);

          String[] vEntries = CalcBoundHosts(vQK);

          if (vDynLoad==null)
          {
            vDynLoad = Boolean.FALSE;
          }
          if (vCap==null)
          {
            vCap = new BG_TUInt32(("CPU".equals(vQueueNames[i]) ? (long) iCoTas:1));
          }

          TM_TQueue vQueue = iTMQueues.get(vQueueNames[i]);
          if (vQueue==null)
          {
            sLogger.info("Reconfigure: adding new queue:" + vQueueNames[i] + (vDynLoad.booleanValue() ? " dynamic" : (" static " + vCap)));
            vQueue = new TM_TQueue(vQueueNames[i], vDynLoad.booleanValue(), vCap.intValue(), vReservedProcessingChannels != null ? vReservedProcessingChannels.intValue() : -1, vEntries, iEventHandler, iTaskLinker);
            CfgQ(vQueue,vIdleTimes);
            vQToAdd.add(vQueue);
          }
          else
          {
            // For an existing queue a dynamic flag wins; otherwise the static limit applies, and
            // it always has a value because of the default above.
            if (vDynLoad)
            {
              vQueue.SetDynamic();
            }
            else if (vCap!=null)
            {
              vQueue.SetStatic(vCap.intValue());
            }
            if (vIdleTimes!=null)
            {
              vQueue.SetIdleTimes(vIdleTimes, false);
            }
            // Bindings change only when one side is empty: no configured hosts unbinds every
            // current host, and no current hosts binds every configured one. When both sides have
            // hosts nothing changes; for example, current h1 and configured h1 and h2 stays h1.
            String[] vCurBnd = vQueue.GetBoundHosts();
            if (vEntries==null)
            {
              if (vCurBnd!=null)
              {
                for (int j=0;j<vCurBnd.length;j++)
                {
                  UnBindQueueToHost(vQueue.Name(), vCurBnd[j], false);
                }
              }
            }
            else if (vCurBnd==null)
            {
              for (int j=0;j<vEntries.length;j++)
              {
                BindQueueToHost(vQueue.Name(), vEntries[j], false);
              }
            }
          }
          vQSeen.put(vQueueNames[i], Boolean.TRUE);
        }//for
        //Queues no longer configured (except _TASKS and volatile ones) are removed
        Enumeration vEnum = iTMQueues.keys();
        while (vEnum.hasMoreElements())
        {
          String vS = (String) vEnum.nextElement();
          if (vQSeen.containsKey(vS)||"_TASKS".equals(vS))
          {
            continue;
          }
          TM_TQueue vQueue = iTMQueues.get(vS);
          if (vQueue!=null&&vQueue.IsVolatile())
          {
            continue;
          }
          // Removed queues are stopped now but deleted later by worker 1 through a DQ_op entry, so
          // Reconfigure does not wait for their tasks to be cancelled.
          vQToDel.add(vS);
          if (vQueue!=null)
          {
            vQueue.Stop();
          }
        }

        // New queues enter the map only after the scan. Each then gets a CreateQueue broadcast, a
        // recall from the database, the workflow listener and a start without delay.
        Iterator vIter = vQToAdd.iterator();
        while (vIter.hasNext())
        {
          TM_TQueue vQueue = (TM_TQueue) vIter.next();
          iTMQueues.put(vQueue.Name(), vQueue);
          Hashtable vTE = TM_TQueue.CreateQueueEvent(vQueue.Name(), "CreateQueue", null, null);
          iEventHandler.Broadcast(vTE);
          vQueue.Recall();
          vQueue.addQueueListener(iWFController);
          vQueue.Start(0);
        }
        Hashtable vTable = null;
        vIter = vQToDel.iterator();
        while (vIter.hasNext())
        {
          String vQU = (String) vIter.next();
          vTable = new Hashtable(5);
          vTable.put("M", sDelQueOp);
          vTable.put("P1", vQU);
          Submit(vTable);
        }//while

        //Device ...
        vQueueNames = vDevices.GetChildrenList();
        synchronized (iDevices)
        {
          // The device map is cleared and rebuilt under its own lock; devices that point at
          // unknown queues or queues being deleted stay unlinked, with a warning.
          iDevices.clear();
          for (int i = 0; i < vQueueNames.length; i++)
          {
            String vQName = (String) vDevices.GetChild(vQueueNames[i]).GetDataOfChild("Queue", 47);
            if (vQName!=null&&iTMQueues.containsKey(vQName)&&!vQToDel.contains(vQName))
            {
              LinkDev2Q(vQueueNames[i], vQName);
            }
            else
            {
              sLogger.warn("No queue configured for device:" + vQueueNames[i]);
            }
          }
        }
      }

      iTaskLinker.SetDynamicQueues(CalcDynamicQueues());
    }
    // Idle times are refreshed after the reconfigure lock has been released.
    iIdleTimeHandler.Refresh();
  }


  /**
   * Relinks one device from its CFS entry and returns TRUE only when that entry names an existing
   * queue; an unusable entry leaves the old mapping in place.
   */
  Boolean ReconfigureDevice(String aDevice) throws Exception
  {
    Boolean ret = Boolean.FALSE;
    synchronized (iReconfigureLock)
    {
      BG_TTree vDevice;
      CFS_TProxy vProxy = null;
      try
      {
        vProxy = new CFS_TProxy(System.getProperty("bg.server", "localhost"));
        vDevice = (BG_TTree) vProxy.Get(sKeyDevInstances + "/" + aDevice);
      }
      catch (Exception e)
      {
        throw e;
      }
      finally
      {
        if (vProxy!=null)
        {
          vProxy.CancelConnection();
        }
        vProxy = null;
      }
      if (vDevice!=null)
      {
        String vQName = (String) vDevice.GetDataOfChild("Queue", 47);
        if (vQName!=null&&iTMQueues.containsKey(vQName))
        {
          LinkDev2Q(aDevice, vQName);
          ret = Boolean.TRUE;
        }
      }
    }
    return ret;
  }

  //------------------------- PropertyChangeListener
  public void propertyChange(PropertyChangeEvent aEvent)
  {
    // Queue events: QRL and QRH both rebuild the queue's in-memory contents, QERefusedInMem
    // unregisters the refused task id, and QENeeded loads one more entry from the database. Any
    // other name is only logged.
    TM_TQueue vQueue = (TM_TQueue) aEvent.getSource();
    String vProperty = aEvent.getPropertyName();
    sLogger.debug("Queue " + vQueue.Name() + " recieved:" + vProperty);
    if ("QRL".equals(vProperty))
    {
      InitializeQueueContents(vQueue);
    }
    else if ("QRH".equals(vProperty))
    {
      InitializeQueueContents(vQueue);
    }
    else if ("QERefusedInMem".equals(vProperty))
    {
      String vTaskId = (String) aEvent.getNewValue();
      sLogger.debug("  Refused task:" + vTaskId);
      TM_TTask.UnRegQTask(vTaskId);
    }
    else if ("QENeeded".equals(vProperty))
    {
      PrepareNeededQueueEntry(vQueue);
    }
  }
  //------------------------- end PropertyChangeListener

  private void ReInitializeQueueContents(String[] aList)
  {
    // Toggles hold on and then off for each named queue that is not already on hold, under that
    // queue's lock. Unknown names are skipped, and an error on one queue is logged before the next
    // is tried.
    TM_TQueue vQueue;
    for (int i=0;i<aList.length;i++)
    {
      try
      {
        vQueue = iTMQueues.get(aList[i]);
        if (vQueue!=null)
        {
          synchronized (vQueue)
          {
            if (!vQueue.IsOnHold())
            {
              vQueue.Hold(true);
              vQueue.Hold(false);
            }
          }//sync
        }//if
      }
      catch (Throwable e)
      {
        sLogger.error("", e);
      }
    }//for
  }

  //Refills the in-memory contents of a queue from the database, keeping the running tasks.
  private void InitializeQueueContents(TM_TQueue aQueue)
  {
    BG_TList vList;
    // Cancel worker 2 is held for the whole reload, so cancellations block in WaitUntilNotOnHold
    // until the Release at the end.
    iContrWorker2.Hold();
    synchronized (aQueue)
    {
      long vTimingStart = 0;
      Integer vH = null;
      String vMsg = "InitializeQueueContents:" + aQueue.Name();
      // Running tasks are kept. The loop below empties the in-memory contents, unregisters every
      // task that is not running, and pools the running ones so they are neither rebuilt nor
      // filled in again.
      vList = aQueue.GetRunningTasks();
      if (vList==null)
      {
        vList = new BG_TList();
      }
      if (sLogger.isDebugEnabled())
      {
        vTimingStart = Timings(vMsg, vTimingStart);
      }
      ListIterator vIter = aQueue.GetContentsIterator();
      Hashtable vTaskPool = new Hashtable(5);
      while (vIter.hasNext())
      {
        TM_TTask vTask = (TM_TTask) vIter.next();
        if (vTask!=null)
        {
          if (vList.indexOf2(vTask.TaskId())<0)
          {
            TM_TTask.UnRegQTask(vTask.TaskId());
          }
          else
          {
            vTaskPool.put(vTask.TaskId(), vTask);
          }
        }
        vIter.remove();
      }
      try
      {
        int vQRealSize = 0;
        Vector vTask;
        int vMax, vMax2;
        int vT1;
        int vRecs;  //in db

        Vector vInfo;
        vInfo = iDB.QueryTasksOfQueue(aQueue.Name(), true);
        vH = (Integer) vInfo.elementAt(0); //handle is at index 0 of vInfo vector
        vRecs = (Integer) vInfo.elementAt(1);
        vT1 = 1;
        // vMax starts as all matching database rows and loses one for each row that belongs to
        // another queue. After the loop, vMax - vQRealSize goes to SetDBRecs as the count of rows
        // left only in the database.
        vMax = vRecs; //records in db, minus those found for other queues
        vMax2 = aQueue.HW();
        // Target example: HW 20 and LW 10 give 20 normally and 15 during initialization. The loop
        // stops once vWanted, one less than that, entries have been counted.
        if (iInitializing)
        {
          vMax2 = (aQueue.HW() + aQueue.LW())/2;
        }
        int vWanted = vMax2 - 1;
        while (vQRealSize<vWanted)
        {
          // Rows are read in windows of vMax2. With vMax2 15 and 40 rows, the windows are 1-15,
          // 16-30 and 31-40, and reading stops earlier once enough rows were found or the result
          // set has expired.
          int vT2 = vT1 + vMax2 - 1;
          if (vT2>vRecs)
          {
            vT2 = vRecs;
          }
          vTask = null;
          if (vRecs>0)
          {
            vTask = iDB.QueryTasksGet(vH, vT1, vT2, false);
          }
          if (vTask==null||vTask.size()<=1) //when vTask.size()>1 ==> ResultSet not expired
          {
            break;
          }
          Object[] vA3 = new Object[35];
          String vTaskId, vQu;
          synchronized (vTask)
          {
            Enumeration vEnum = vTask.elements();
            ((Integer) vEnum.nextElement()).intValue(); //leading entry, no task row
            while (vEnum.hasMoreElements())
            {
              Vector vNext = (Vector) vEnum.nextElement();
              vNext.copyInto(vA3);
              vTaskId = (String) vA3[0];
              vQu = (String) vA3[19];
              if (aQueue.Name().equals(vQu))
              {
                // A pooled task is running; it stays out of the contents but counts toward
                // vQRealSize. Otherwise a task already in memory is reused, or a new one is built
                // from the row, and then registered and filled in.
                TM_TTask vT = (TM_TTask) vTaskPool.get(vTaskId);
                if (vT==null)
                {
                  vT = TM_TTask.GetMemTask(vTaskId);
                  if (vT==null)
                  {
                    vT = new TM_TTask(vA3);
                  }
                  TM_TTask.RegQTask(vT);
                  aQueue.Fill(vT);
                }
                vQRealSize++;
              }
              else
              {
                vMax--;
              }
            }//while
          }//sync
          vT1 = vT2 + 1;
          if (vT1>vRecs)
          {
            break;
          }
        }//while (vWanted)
        aQueue.SetDBRecs(vMax - vQRealSize);
      }
      catch (Exception e)
      {
        sLogger.warn("", e);
      }
      finally
      {
        // The database handle is closed in every case, and threads waiting on the queue's monitor
        // are woken.
        if (vH!=null)
        {
          try
          {
            iDB.QueryTasksClose(vH);
          }
          catch (Throwable e)
          {
          }
        }
        if (sLogger.isDebugEnabled())
        {
          Timings(vMsg, vTimingStart);
        }
        aQueue.notifyAll();
      }
    }//synchronized
    iContrWorker2.Release();

  }

  /**
   * Loads only the first database row of the queue and hands it to NeededEntryProduced when it
   * belongs to this queue; the handle is always closed.
   */
  private void PrepareNeededQueueEntry(TM_TQueue aQueue)
  {
    synchronized (aQueue)
    {
      Integer vH = null;
      try
      {
        Vector vInfo;
        vInfo = iDB.QueryTasksOfQueue(aQueue.Name(), false);
        vH = (Integer) vInfo.elementAt(0); //handle is at index 0 of vInfo vector
        int vRecs = (Integer) vInfo.elementAt(1);
        if (vRecs>0)
        {
          Vector vTask = iDB.QueryTasksGet(vH, 1, 1, false);
          if (vTask!=null&&vTask.size()>1) //when vTask.size()>1 ==> ResultSet not expired
          {
            Object[] vA3 = new Object[35];
            String vQu;
            Vector vNext = (Vector) vTask.elementAt(1);
            vNext.copyInto(vA3);
            vQu = (String) vA3[19];
            if (aQueue.Name().equals(vQu))
            {
              TM_TTask vT = new TM_TTask(vA3);
              TM_TTask.RegQTask(vT);
              aQueue.NeededEntryProduced(vT);
            }
          }
        }
      }
      catch (Exception e)
      {
        sLogger.warn("", e);
      }
      finally
      {
        if (vH!=null)
        {
          try
          {
            iDB.QueryTasksClose(vH);
          }
          catch (Throwable e)
          {
          }
        }
      }
    }//synchronized
  }


  /**
   * Deletes the CFS entry and, when that worked, runs Reconfigure, which stops the queue and
   * submits its deletion.
   */
  Boolean RemoveQueue(String aQueueName) throws Exception
  {
    boolean vChanged = RemCFSQueueEntry(aQueueName);
    if (vChanged)
    {
      Reconfigure();
    }
    return vChanged ? Boolean.TRUE:Boolean.FALSE;
  }

  /**
   * A negative run limit creates a dynamic queue entry. The queue itself appears only through the
   * Reconfigure that follows.
   */
  Boolean AddQueue(String aQueueName, int aRunLimit) throws Exception
  {
    if (iTMQueues.get(aQueueName)!=null)
    {
      throw new Exception("Queue already exists:" + aQueueName);
    }
    UpdCFSQueueEntry(aQueueName, aRunLimit, aRunLimit<0, null);
    Reconfigure();
    return Boolean.TRUE;
  }

  /**
   * Uses the same run-limit encoding as GetQueueNature: negative means dynamic, positive a static
   * limit, and 0 is refused. When the queue reports a change, CFS is updated unless the queue is
   * volatile, the dynamic list is refreshed and the change event is broadcast.
   */
  Boolean SetQueueNature(String aQueueName, int aNewNature) throws Exception
  {
    boolean vChanged = false;
    Hashtable vTE = null;
    if ("_TASKS".equals(aQueueName))
    {
      throw new Exception("Don't mess with my queue!");
    }
    TM_TQueue vQueue = iTMQueues.get(aQueueName);
    if (vQueue==null)
    {
      throw new Exception("Unknown queue:" + aQueueName);
    }
    if (aNewNature==0)
    {
      throw new Exception("Impossible runlimit:" + aNewNature);
    }
    if (aNewNature<0)
    {
      vTE = vQueue.SetDynamic();
    }
    else
    {
      vTE = vQueue.SetStatic(aNewNature);
    }
    if (vTE!=null)
    {
      vChanged = true;
      if (!vQueue.IsVolatile())
      {
        UpdCFSQueueEntry(vQueue.Name(), vQueue.GetRunLimit(), vQueue.IsDynLoad(), vQueue.GetIdleTimes());
      }
      iTaskLinker.SetDynamicQueues(CalcDynamicQueues());
      iEventHandler.Broadcast(vTE);
    }
    return vChanged ? Boolean.TRUE:Boolean.FALSE;
  }

  /**
   * Returns -1 for a dynamic queue, otherwise its run limit, for example 4.
   */
  int GetQueueNature(String aQueueName) throws Exception
  {
    int vRet;
    TM_TQueue vQueue = iTMQueues.get(aQueueName);
    if (vQueue==null)
    {
      throw new Exception("Unknown queue:" + aQueueName);
    }
    vRet = vQueue.IsDynLoad() ? -1 : vQueue.GetRunLimit();
    return vRet;
  }

  /**
   * Rewrites a queue's CFS entry with RunLimit, DynamicLoad and, when non-empty, IdleTimes, then
   * copies back every other existing child so unrelated settings survive. With empty idle times,
   * the stored IdleTimes child is dropped rather than copied. Failures are only logged.
   */
  private void UpdCFSQueueEntry(String aQueueName, int aCap, boolean aDynLoad, Vector aIdleTimes)
  {

    BG_TTree vTree;
    CFS_TProxy vProxy = null;
    try
    {
      boolean vSetITimes = true;
      vTree = new BG_TTree();
      vTree.Add("RunLimit", new BG_TTree(new BG_TUInt32(aCap)));
      vTree.Add("DynamicLoad", new BG_TTree(aDynLoad ? Boolean.TRUE:Boolean.FALSE));
      if (aIdleTimes!=null&&aIdleTimes.size()>0)
      {
        vTree.Add(sIdleTimes, new BG_TTree(aIdleTimes));
      }
      else
      {
        vSetITimes = false;
      }

      String vKey = sKeySrvTMQueues + '/' + aQueueName;

      vProxy = new CFS_TProxy(System.getProperty("bg.server", "localhost"));
      vProxy.BranchAt(vKey);
      try
      {
        //Updating may kill some sub-trees not retrieved ... avoid it by copying them over ...
        BG_TTree vExisting = (BG_TTree) vProxy.Get(vKey);
        String[] vKeys = vExisting.GetChildrenList();
        for (int i=0;i<vKeys.length;i++)
        {
          if (!vSetITimes&&sIdleTimes.equals(vKeys[i]))
          {
            continue;
          }
          if (vTree.GetChild(vKeys[i])==null)
          {
            vTree.Add(vKeys[i], vExisting.GetChild(vKeys[i]));
          }
        }
      }
      catch (Exception e2)
      {
        sLogger.error("Update CFS(1) failed for " + aQueueName, e2);
      }
      vProxy.SetAt(vKey, vTree);
    }
    catch (Exception e)
    {
      sLogger.error("Update CFS(2) failed for " + aQueueName, e);
    }
    finally
    {
      if (vProxy!=null)
      {
        vProxy.CancelConnection();
      }
      vProxy = null;
    }
  }

  /**
   * Returns false when the delete fails, so RemoveQueue skips Reconfigure.
   */
  private boolean RemCFSQueueEntry(String aQueueName)
  {
    CFS_TProxy vProxy = null;
    boolean vRet = true;
    try
    {
      String vKey = sKeySrvTMQueues + '/' + aQueueName;
      vProxy = new CFS_TProxy(System.getProperty("bg.server", "localhost"));
      vProxy.Delete(vKey);
    }
    catch (Exception e)
    {
      vRet = false;
      sLogger.error("Rem CFS failed for " + aQueueName, e);
    }
    finally
    {
      if (vProxy!=null)
      {
        vProxy.CancelConnection();
      }
      vProxy = null;
    }
    return vRet;
  }


  /**
   * Stores the value under tm.be.send and sets up the event handler with it. Returns the handler's
   * answer, or FALSE on any failure.
   */
  Boolean SetSendBE(String aVal)
  {
    boolean ret = false;
    CFS_TProxy vProxy = null;
    String vKey = "Servers/TaskManager/Properties/tm.be.send";
    try
    {
      vProxy = new CFS_TProxy(System.getProperty("bg.server", "localhost"));
      vProxy.SetAt(vKey, aVal);
      ret = iEventHandler.Setup(vProxy, aVal);
    }
    catch (Throwable e)
    {
      sLogger.error("Problem updating CFS for " + vKey, e);
    }
    finally
    {
      if (vProxy!=null)
      {
        vProxy.CancelConnection();
      }
      vProxy = null;
    }
    return ret ? Boolean.TRUE:Boolean.FALSE;
  }

  /**
   * Binds in the queue and in the task linker, then, when asked, records the host as a child of
   * the queue's Hosts key. The result is the queue's answer; an unknown queue throws.
   */
  Boolean BindQueueToHost(String aQueueName, String aHost, boolean aUpdateCFS) throws Exception
  {
    boolean ret = false;
    TM_TQueue vQueue = iTMQueues.get(aQueueName);

    if (vQueue!=null)
    {
      ret = vQueue.BindToHost(aHost);
      iTaskLinker.AddBoundHostForQueue(aHost, aQueueName);
      if (aUpdateCFS)
      {
        CFS_TProxy vProxy = null;
        try
        {
          vProxy = new CFS_TProxy(System.getProperty("bg.server", "localhost"));
          String vKey = sKeySrvTMQueues + '/' + vQueue.Name() + "/Hosts";
          vProxy.BranchAt(vKey);
          vProxy.BranchAt(vKey + "/" + aHost);
        }
        catch (Exception e)
        {
          throw e;
        }
        finally
        {
          if (vProxy!=null)
          {
            vProxy.CancelConnection();
          }
          vProxy = null;
        }
      }
    }
    else
    {
      throw new Exception("Queue not found:" + aQueueName);
    }
    return ret ? Boolean.TRUE:Boolean.FALSE;
  }


  /**
   * Mirror of BindQueueToHost; a host missing in CFS is not treated as an error, and other CFS
   * failures are only printed.
   */
  Boolean UnBindQueueToHost(String aQueueName, String aHost, boolean aUpdateCFS) throws Exception
  {
    boolean ret = false;
    TM_TQueue vQueue = iTMQueues.get(aQueueName);

    if (vQueue!=null)
    {
      ret = vQueue.UnBindToHost(aHost);
      iTaskLinker.RemoveBoundHostForQueue(aHost, aQueueName);
      if (aUpdateCFS)
      {
        String vKey;
        CFS_TProxy vProxy = null;
        vKey = sKeySrvTMQueues + '/' + vQueue.Name() + "/Hosts";
        try
        {
          vProxy = new CFS_TProxy(System.getProperty("bg.server", "localhost"));
          vProxy.Delete(vKey + "/" + aHost);
        }
        catch (BG_EException e)
        {
          if (!"CFS_EValueNotSet".equals(e.GetSubClassName()))
          {
            e.printStackTrace();
          }
        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }
        finally
        {
          if (vProxy!=null)
          {
            vProxy.CancelConnection();
          }
          vProxy = null;
        }
      }
    }
    else
    {
      throw new Exception("Queue not found:" + aQueueName);
    }
    return ret ? Boolean.TRUE:Boolean.FALSE;
  }


  /**
   * Returns an empty list for a queue without bound hosts and throws for an unknown queue.
   */
  BG_TList ListQueueHosts(String aQueueName) throws Exception
  {
    Object vObj = null;
    TM_TQueue vQueue = iTMQueues.get(aQueueName);

    if (vQueue!=null)
    {
      vObj = new BG_TList();
      BG_TList vList = (BG_TList) vObj;
      String[] vBound = vQueue.GetBoundHosts();
      if (vBound!=null)
      {
        for (int i=0;i<vBound.length;i++)
        {
          vList.addElement(vBound[i]);
        }
      }
    }
    else
    {
      throw new Exception("Queue not found:" + aQueueName);
    }
    return (BG_TList) vObj;
  }


  /**
   * Accepts only "all" and "boundqueues". The satellite name is lowercased for the linker and the
   * CFS key. On success with aUpdateCFS, the WorkMode child is replaced and a WorkMode event is
   * broadcast; a failed broadcast is ignored.
   */
  Boolean SetSatWorkMode(String aSatellite, String aWorkMode, boolean aUpdateCFS) throws Exception
  {
    boolean ret = false;
    String vKey;
    BG_TTree vO;
    if (!"all".equals(aWorkMode)&&!"boundqueues".equals(aWorkMode))
    {
      throw new Exception("Unsupported workmode:" + aWorkMode);
    }
    vKey = aSatellite.toLowerCase(); //ensure consistency ...
    ret = iTaskLinker.SetSatWorkMode(vKey, aWorkMode);
    if (aUpdateCFS&&ret)
    {
      CFS_TProxy vProxy = null;
      try
      {
        vProxy = new CFS_TProxy(System.getProperty("bg.server", "localhost"));
        vKey = sKeySrvTMSats + '/' + vKey;
        vProxy.BranchAt(sKeySrvTMSats);
        vProxy.BranchAt(vKey);

        vO = (BG_TTree) vProxy.Get(vKey);
        vO.Remove(sWorkMode);
        vO.Add(sWorkMode, new BG_TTree(aWorkMode));
        vProxy.SetAt(vKey, vO);
      }
      catch (Exception e)
      {
        throw e;
      }
      finally
      {
        if (vProxy!=null)
        {
          vProxy.CancelConnection();
        }
        vProxy = null;
      }
      try
      {
        Hashtable vTE = new Hashtable(10);
        synchronized (vTE)
        {
          vTE.put("Type", "TaskManager");
          vTE.put("Operation", "WorkMode");
          vTE.put("Sat", aSatellite);
          vTE.put("WorkMode", aWorkMode);
        }
        iEventHandler.Broadcast(vTE);
      }
      catch (Throwable e)
      {
      }
    }
    return ret ? Boolean.TRUE:Boolean.FALSE;
  }


  //----------------- Debugging -----------------------
  Hashtable GetQDebugInfo(String aQueueName)
  {
    // A null or empty name selects every queue; otherwise queue names are matched ignoring case.
    Hashtable ret = new Hashtable(20);
    Enumeration vEnum = iTMQueues.elements();
    while (vEnum.hasMoreElements())
    {
      TM_TQueue vQueue = (TM_TQueue) vEnum.nextElement();
      if (aQueueName!=null&&aQueueName.length()>0&&!(aQueueName.equalsIgnoreCase(vQueue.Name())))
      {
        continue;
      }
      ret.put(vQueue.Name(), vQueue.GetDebugInfo());
    }//while
    return ret;
  }


  /**
   * Only queues that have bound hosts appear in the result.
   */
  Hashtable GetQDebugInfo2()
  {
    Hashtable ret = new Hashtable(20);
    Enumeration vEnum = iTMQueues.elements();
    while (vEnum.hasMoreElements())
    {
      TM_TQueue vQueue = (TM_TQueue) vEnum.nextElement();
      String[] vQH = vQueue.GetBoundHosts();
      if (vQH!=null)
      {
        ret.put(vQueue.Name(), TM_TQueue.GetDebugInfoHlp1(vQH));
      }
    }//while
    return ret;
  }


  /**
   * Returns the live device map itself, not a copy.
   */
  Hashtable GetDevDebugInfo()
  {
    return iDevices;
  }

  /**
   * Maps each child name to its aAttName value and skips children without one; an absent tree
   * gives an empty table.
   */
  private static Hashtable Tree2Hash(BG_TTree aTree, String aAttName)
  {
    Hashtable vRet = new Hashtable(5);
    if (aTree!=null)
    {
      String[] vTmp = aTree.GetChildrenList();
      for (int i=0;i<vTmp.length;i++)
      {
        String vA = (String) aTree.GetChild(vTmp[i]).GetDataOfChild(aAttName, 47);
        if (vA!=null)
        {
          vRet.put(vTmp[i], vA);
        }
      }
    }
    return vRet;
  }

  /**
   * Never returns null, even before the overrules were read.
   */
  Hashtable GetTODebugInfo()
  {
    return iTaskQueuesInfo==null ? (new Hashtable(2)):iTaskQueuesInfo;
  }


  //Optimized for informative display
  Hashtable GetQRDebugInfo()
  {
    // Adds a QRQueues vector with each queue's regulator summary to the regulator's own debug
    // table; queues that return null are left out.
    Hashtable ret = iQRegulator.GetDebugInfo();
    Vector vQueues = new Vector(5);
    ret.put("QRQueues", vQueues);
    Enumeration vEnum = iTMQueues.elements();
    while (vEnum.hasMoreElements())
    {
      TM_TQueue vQueue = (TM_TQueue) vEnum.nextElement();
      String vTemp = vQueue.GetDebugInfo3();
      if (vTemp!=null)
      {
        vQueues.addElement(vTemp);
      }
    }//while
    return ret;
  }

  //see also:TM_TQueue.GetRunningTasksInfo
  Hashtable GetRDebugInfo()
  {
    // Each queue adds its running tasks to the one shared table.
    Hashtable ret = new Hashtable(20);
    Enumeration vEnum = iTMQueues.elements();
    while (vEnum.hasMoreElements())
    {
      TM_TQueue vQueue = (TM_TQueue) vEnum.nextElement();
      vQueue.GetRunningTasksInfo(ret);
    }//while
    return ret;
  }


  Hashtable GetWDebugInfo()
  {
    // Holds one "name:pending entries" string per worker.
    Hashtable ret = new Hashtable(2);
    Vector vWork = new Vector(4);
    ret.put("Work", vWork);
    vWork.addElement(iContrWorker1.iName + ":" + iContrWorker1.GetQueue().NbrOfEntries());
    vWork.addElement(iContrWorker2.iName + ":" + iContrWorker2.GetQueue().NbrOfEntries());
    vWork.addElement(iContrWorker3.iName + ":" + iContrWorker3.GetQueue().NbrOfEntries());
    vWork.addElement(iContrWorker4.iName + ":" + iContrWorker4.GetQueue().NbrOfEntries());
    return ret;
  }

  Hashtable GetHisDebugInfo()
  {
    return iHisController.GetHisDebugInfo();
  }

  /**
   * Without aAll only CPU queues are listed, and _TASKS and TASKS never are. Each entry holds
   * DynLoad and, for static queues only, RunLimit.
   */
  Hashtable GetGetConfigurableQueues(boolean aAll)
  {
    Hashtable ret = new Hashtable(5);
    TM_TQueue vQueue;
    boolean vDynLoad;
    Hashtable vTable;
    String vQueueName;

    Enumeration vEnum = iTMQueues.elements();
    while (vEnum.hasMoreElements())
    {
      vQueue = (TM_TQueue) vEnum.nextElement();
      vQueueName = vQueue.Name();
      if (!aAll)
      {
        if (!vQueue.IsCPUQueue())
        {
          continue;
        }
      }
      if ("_TASKS".equals(vQueueName)||"TASKS".equals(vQueueName))
      {
        continue;
      }
      vTable = new Hashtable(2);
      vDynLoad = vQueue.IsDynLoad();
      vTable.put("DynLoad", vDynLoad ? Boolean.TRUE:Boolean.FALSE);
      if (!vDynLoad)
      {
        vTable.put("RunLimit", new Integer(vQueue.GetRunLimit()));
      }
      ret.put(vQueueName, vTable);
    }
    return ret;
  }


  Vector<Number> GetRunLimitsInfo()
  {
    // Three numbers: the licensed count, the effective count after clamping, and the queue class's
    // maximum run limit.
    Vector ret = new Vector(5);
    ret.addElement(iLicCoTas);
    ret.addElement(iCoTas);
    ret.addElement(TM_TQueue.sMaxRL);
    return ret;
  }

  //----------------- TM lifetime -----------------------

  private TM_TQueue[] CalcDynamicQueues()
  {
    // Takes a snapshot of the dynamic queues under the reconfigure lock. Reconfigure already holds
    // that lock when it calls this method, which Java's reentrant monitors allow.
    TM_TQueue[] ret;
    synchronized (iReconfigureLock)
    {
      TM_TQueue vQueue;
      ArrayList vList = new ArrayList(5);
      Enumeration vEnum = iTMQueues.elements();
      while (vEnum.hasMoreElements())
      {
        vQueue = (TM_TQueue) vEnum.nextElement();
        if (vQueue.IsDynLoad())
        {
          vList.add(vQueue);
        }
      }
      ret = new TM_TQueue[vList.size()];
      vList.toArray(ret);
    }
    return ret;
  }


  /**
   * Starts the collector, the workflow controller, the four workers and every queue with the
   * configured start-up delay, then the hold-until checker and the auto-move rules. Must follow
   * Initialize.
   */
  void Start()
  {
    TM_TQueue vQueue;

    iDataCollector.Start();
    iWFController.Start();

    iContrWorker1.Start();
    iContrWorker2.Start();
    iContrWorker3.Start();
    iContrWorker4.Start();
    Enumeration e = iTMQueues.elements();
    while (e.hasMoreElements())
    {
      vQueue = (TM_TQueue) e.nextElement();
      vQueue.Start(sQueueStartUpDelay);
    }

    TM_TTask.AddHUListener(iHUChecker);
    iHUChecker.Start();

    iAMRulesHandler.Start();
  }

  /**
   * Shutdown order: the scheduler and rule sources first, then workers 3 and 1, then the queues.
   * Worker 2 is restarted after the queues stop, cancels each queue's running tasks and is
   * drained. Tasks still running after about ten one-second checks are given up, and worker 4 gets
   * up to 100 seconds to empty before it stops.
   */
  void Stop()
  {
    TM_TQueue vQueue;
    BG_TList vList;
    Hashtable vTable;

    if (iScheduledExecutorService!=null)
    {
      iScheduledExecutorService.shutdown();
    }

    iDataCollector.Stop();
    iIdleTimeHandler.Stop();

    iAMRulesHandler.Stop();

    iHUChecker.Stop();
    iWFController.Stop();

    iEventHandler.PrepareStop();

    iContrWorker3.Stop();
    iContrWorker1.Stop();
    // Worker 2 stops accepting entries here; its Start below joins the finishing thread before
    // reactivating it.
    iContrWorker2.SetStopWhenEmpty();

    StopAllQueues();
    BGM_TClient.FreeResources();

    iContrWorker2.Start();

    Iterator vIter = iTMQueues.entrySet().iterator();
    Map.Entry vMapEntry;
    while (vIter.hasNext())
    {
      vMapEntry = (Map.Entry) vIter.next();
      vQueue = (TM_TQueue) vMapEntry.getValue();
      vQueue.Stop();
      vList = vQueue.GetRunningTasks();
      if (vList!=null&&vList.size()>0)
      {
        vTable = new Hashtable(4);
        vTable.put("M", "CancelTask");
        vTable.put("P1", vList);
        iContrWorker2.Submit(vTable, false);
      }
    }

    // Second drain: no new entries are accepted, and the wait has effectively no retry limit.
    iContrWorker2.SetStopWhenEmpty();
    iContrWorker2.WaitUntilEmpty(Integer.MAX_VALUE, 1000);

    if (!WaitUntilNoTasksRunning(10))
    {
      sLogger.warn("Giving up on remaining running tasks ...");
      GiveUpAllQueues();
    }

    iContrWorker4.WaitUntilEmpty(100, 1000);
    iContrWorker4.StopAndWait();
  }

  /**
   * Holds every queue without recording it in the database, so UndoPrepareShutdown can restore the
   * recorded hold states.
   */
  void PrepareShutdown()
  {
    sLogger.info("PrepareShutdown");
    iEventHandler.PrepareStop();

    HoldAllQueues();
  }

  void UndoPrepareShutdown()
  {
    sLogger.info("UndoPrepareShutdown");
    iEventHandler.UndoPrepareStop();

    ReleaseAllQueues();
  }

  /**
   * An error on one queue is printed and the rest continue; persistence is off.
   */
  void HoldAllQueues()
  {
    Enumeration e = iTMQueues.keys();
    while (e.hasMoreElements())
    {
      try
      {
        HoldQueue((String) e.nextElement(), true, false);
      }
      catch (Throwable e1)
      {
        e1.printStackTrace();
      }
    }
  }

  //Restore saved state for all queues ...
  private void ReleaseAllQueues()
  {
    // Each queue ends up on hold exactly when its name is in the database hold list; remove
    // reports whether the name was there. A failed query releases every queue.
    Vector vHeld = null;
    try
    {
      vHeld = iDB.GetQueuesOnHold();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (vHeld==null)
      {
        vHeld = new Vector(1);
      }
    }
    Enumeration e = iTMQueues.keys();
    while (e.hasMoreElements())
    {
      String vQu = (String) e.nextElement();
      boolean vFlag = vHeld.remove(vQu);
      try
      {
        HoldQueue(vQu, vFlag, false);
      }
      catch (Throwable e1)
      {
        e1.printStackTrace();
      }
    }
  }

  /**
   * Stops every queue, including _TASKS.
   */
  private void StopAllQueues()
  {
    Iterator iter = iTMQueues.entrySet().iterator();
    while (iter.hasNext())
    {
      ((TM_TQueue) ((Map.Entry) iter.next()).getValue()).Stop();
    }
  }

  /**
   * Checks up to aMaxRetries times and sleeps one second after each check that still finds running
   * tasks. Returns true once none remain.
   */
  private boolean WaitUntilNoTasksRunning(int aMaxRetries)
  {
    Hashtable vRemaining = new Hashtable(1 + iTMQueues.size());
    int vRetries = aMaxRetries;
    boolean vDone = false;

    while (vRetries>0&&!vDone)
    {
      --vRetries;

      if (MakeRunningTasksReport(vRemaining))
      {
        try
        {
          Thread.sleep(1000);
        }
        catch (Throwable e)
        {
        }
      }
      else
      {
        vDone = true;
      }
    }
    return vDone;
  }

  /**
   * Queue name to running-task list, only for queues that have any.
   */
  Hashtable GetRunningTasks()
  {
    Hashtable ret = new Hashtable(1 + iTMQueues.size());
    MakeRunningTasksReport(ret);
    return ret;
  }

  /**
   * Clears aRemaining, refills it with the non-empty running lists per queue, and returns whether
   * any queue has one.
   */
  private boolean MakeRunningTasksReport(Hashtable aRemaining)
  {
    TM_TQueue vQueue;
    BG_TList vList;
    Iterator iter = iTMQueues.entrySet().iterator();
    aRemaining.clear();
    while (iter.hasNext())
    {
      vQueue = (TM_TQueue) (((Map.Entry) iter.next()).getValue());
      vList = vQueue.GetRunningTasks();
      if (vList!=null&&vList.size()>0)
      {
        aRemaining.put(vQueue.Name(), vList);
      }
    }
    return aRemaining.size()>0;
  }


  /**
   * Calls GiveUp on every queue except _TASKS.
   */
  private void GiveUpAllQueues()
  {
    TM_TQueue vQueue;
    Iterator iter = iTMQueues.entrySet().iterator();
    while (iter.hasNext())
    {
      vQueue = (TM_TQueue) (((Map.Entry) iter.next()).getValue());
      if ("_TASKS".equals(vQueue.Name()))
      {
        continue;
      }
      vQueue.GiveUp();
    }
  }

  /**
   * Routes by "M": CancelTask to worker 2, M_AMR to worker 4, and everything else, DQ_op included,
   * to worker 1. Entries are dropped silently once the chosen worker is stopping.
   */
  void Submit(Hashtable aEntry)
  {
    String vMethod = (String) aEntry.get("M");
    if ("CancelTask".equals(vMethod))
    {
      iContrWorker2.Submit(aEntry, false);
    }
    else if ("M_AMR".equals(vMethod))
    {
      iContrWorker4.Submit(aEntry, false);
    }
    else
    {
      iContrWorker1.Submit(aEntry, false);
    }
  }

  /**
   * Urgent path: worker 1 runs this entry before its next regular one.
   */
  void Submit2(Hashtable aEntry)
  {
    iContrWorker1.Submit(aEntry, true);
  }


  /**
   * Cancels each known task whose queue is not TASKS, its subtasks first, and afterwards recalls
   * each affected queue once. Waiting before each id until worker 2 is off hold keeps cancels out
   * of a running queue reload.
   */
  void DoCancelTask(String[] aTaskID) throws Exception
  {
    TM_TQueue vQueue;
    String vQName;
    Hashtable vQNames = new Hashtable(10);
    for (int i = 0;i<aTaskID.length;i++)
    {
      iContrWorker2.WaitUntilNotOnHold();
      TM_TTask vTask = TM_TTask.GetTask(aTaskID[i]);
      if (vTask==null||"TASKS".equals(vTask.GetQueue()))
      {
        continue;
      }
      vQName = DoCancelTask(vTask);
      if (vQName!=null)
      {
        vQNames.put(vQName, Boolean.TRUE);
      }
    }

    try
    {
      Enumeration vEnum = vQNames.keys();
      while (vEnum.hasMoreElements())
      {
        vQueue = iTMQueues.get(vEnum.nextElement());
        if (vQueue!=null)
        {
          vQueue.Recall();
        }
      }//while
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Prevents chaining, cancels subtasks depth-first, then asks the queue to cancel the task. If
   * the queue can't, a cancel goes out through the task linker and null is returned, so that queue
   * is not recalled.
   */
  private String DoCancelTask(TM_TTask aTask) throws Exception
  {
    String vRet = null;
    aTask.PreventChaining();

    DoCancelTask(List2StrArr(aTask.GetSubTasks()));
    TM_TQueue vQueue = iTMQueues.get(aTask.GetQueue());
    if (vQueue!=null)
    {
      boolean vCancelled = vQueue.CancelTask(aTask);
      if (!vCancelled)
      {
        aTask.SendCancel(iTaskLinker);
      }
      else
      {
        vRet = vQueue.Name();
      }
      if (vCancelled)
      {
        iEventHandler.Broadcast(vQueue.CreateQueueEvent(aTask.TaskId(), "Remove"));
      }
    }
    return vRet;
  }

  //Finishes the given tasks as canceled
  private void DoConsiderCanceled(String[] aTaskID) throws Exception
  {
    // The same state object, value 5, finishes each id through FinishTask with no user and no
    // output context.
    BG_TUInt32 vState = new BG_TUInt32(5L);

    for (int i = 0; i < aTaskID.length; i++)
    {
      FinishTask(aTaskID[i], vState, null, (String) null);
    }
  }

  //Force-cancels the given tasks and their children that are not in the list themselves
  private void CancelQueuelessTasks(String[] aTaskID)
  {
    // Index 0 of GetTaskParentChilds is read as the child list. Children that are themselves in
    // aTaskID are skipped because the outer loop reaches them. A failure for one id is printed and
    // the loop goes on.
    BG_TList[] vLists;
    for (int i=0;i<aTaskID.length;i++)
    {
      try
      {
        TM_TTask vTask = new TM_TTask(aTaskID[i]);
        vTask.ForceCanceled();
        vTask.DeleteTempFiles();
        vLists = iDB.GetTaskParentChilds(aTaskID[i]);
        if (vLists[0]!=null&&vLists[0].size()>0)
        {
          String vS;
          Enumeration vEnum = vLists[0].elements();
          while (vEnum.hasMoreElements())
          {
            vS = (String) vEnum.nextElement();
            if (FindStr(aTaskID, vS)<0) //not in task-list to be processed ...
            {
              vTask = new TM_TTask(vS);
              vTask.ForceCanceled();
              vTask.DeleteTempFiles();
            }
          }//while
        }//if
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }//for
  }


  /**
   * Returns TRUE when the task is in state "6" or there is no notification to wait on, and FALSE
   * for an unknown task. A zero or negative aTime waits until finished; a positive one waits once
   * for up to aTime milliseconds and then reports whether the task finished.
   */
  Boolean WaitForTask(String aTaskId, long aTime) throws Exception
  {
    TM_TEventHandler.TWFTNotification vWFNot;
    boolean vRet = false;
    TM_TTask vTask = TM_TTask.GetTask(aTaskId);
    while (true)
    {
      if (vTask==null)
      {
        vRet = false;
        break;
      }
      if ("6".equals(vTask.GetState()))
      {
        vRet = true; //already done ...
        break;
      }
      vWFNot = iEventHandler.CreateWFTNotification(aTaskId);
      if (vWFNot==null)
      {
        vRet = true;
        break;
      }
      if (aTime<0)
      {
        aTime = 0;
      }
      synchronized (vWFNot)
      {
        while (!vWFNot.IsFinished())
        {
          try
          {
            vWFNot.wait(aTime);
          }
          catch (Throwable e)
          {
          }
          if (aTime>0)
          {
            break;
          }
        }
      }
      iEventHandler.UnRegisterWFTNotification(vWFNot);
      vRet = vWFNot.IsFinished();
      break;
    }
    return vRet ? Boolean.TRUE:Boolean.FALSE;
  }


  /**
   * Loads the ticket as a ticket object, stamps status, user and multi-output data, then finishes
   * through the common path.
   */
  void FinishTask(String aTaskId, BG_TUInt32 aState, BG_TUserInfo aUserInfo, Hashtable<String, Vector<BG_TURL>> aMultOutputs, Hashtable<String, Object> aMultOutputsData) throws Exception
  {
    AT_TTicket vTicket = (AT_TTicket) GetTaskTicket(aTaskId, true);
    vTicket.SetExecutionStatus(aState.intValue());
    if (aUserInfo!=null)
    {
      vTicket.SetUserName(aUserInfo);
    }
    if (aMultOutputs!=null)
    {
      vTicket.SetMultiOutputContext(aMultOutputs);
    }
    if (aMultOutputsData!=null)
    {
      vTicket.SetMultiOutputContextData(aMultOutputsData);
    }
    FinishTask(aTaskId, vTicket, aUserInfo);
  }

  /**
   * With an output context, the ticket's current inputs become the implied inputs of that context.
   */
  void FinishTask(String aTaskId, BG_TUInt32 aState, BG_TUserInfo aUserInfo, String aOutputContext) throws Exception
  {
    AT_TTicket vTicket = (AT_TTicket) GetTaskTicket(aTaskId, true);
    vTicket.SetExecutionStatus(aState.intValue());
    if (aUserInfo!=null)
    {
      vTicket.SetUserName(aUserInfo);
    }
    if (aOutputContext!=null)
    {
      Vector vImpliedInputs = new Vector(vTicket.Inputs().size() + 1);
      vImpliedInputs.addAll(vTicket.Inputs());
      vTicket.SetAsOutputContext(aOutputContext, vImpliedInputs, null);
    }
    FinishTask(aTaskId, vTicket, aUserInfo);
  }


  void FinishTask(String aTaskId, AT_TTicket aTicket) throws Exception
  {
    FinishTask(aTaskId, aTicket, null);
  }

  /**
   * Requires the task in memory and in state "4"; a task still in "3" is re-read up to 8 times,
   * one second apart, before an exception. Flags PSATES and PICO move from the ticket to the task,
   * the queue entry is removed, and the workflow controller is told.
   */
  private void FinishTask(String aTaskId, AT_TTicket aTicket, BG_TUserInfo aUserInfo) throws Exception
  {
    TM_TQueue vQueue;
    TM_TTask vTask = TM_TTask.GetTask(aTaskId);
    if (vTask==null)
    {
      throw new Exception("FinishTask failed for " + aTaskId + " : unknown");
    }
    //"4": OutOfSync, "3": Running
    String vState = vTask.GetStateUns();
    if (!"4".equals(vState))
    {
      if ("3".equals(vState))
      {
        int vRetries = 8;
        while (vRetries>0&&!"4".equals(vState))
        {
          --vRetries;
          sLogger.error("FinishTask: Running instead of OutOfSync (retry=" + (8 - vRetries) + ") for " + aTaskId);
          try
          {
            Thread.sleep(1000);
          }
          catch (Throwable e)
          {
          }
          TM_TTask vRetryTask = TM_TTask.GetTask(aTaskId);
          if (vRetryTask!=null)
          {
            vTask = vRetryTask;
            vState = vTask.GetStateUns();
          }

        }
      }
      if (!"4".equals(vState))
      {
        String vErr = "FinishTask failed for " + vTask.ShortTaskId() + " : unexpected state:" + vState;
        sLogger.error(vErr);
        throw new Exception(vErr);
      }
    }
    if (aUserInfo!=null)
    {
      vTask.SetPSTOU(aUserInfo);
    }

    //Transfer some of the parameters:
    Boolean vTemp = (Boolean) aTicket.TaskInfo().remove("PSATES");
    if (vTemp!=null&&vTemp.booleanValue())
    {
      vTask.SetPSATES();
    }

    //Transfer some of the parameters:
    vTemp = (Boolean) aTicket.TaskInfo().remove("PICO");
    if (vTemp!=null&&vTemp.booleanValue())
    {
      vTask.SetPICO();
    }


    // A task already in TASKS or in an unknown queue is only logged, and finishing still goes on.
    String vQName = vTask.GetQueue();
    if ("TASKS".equals(vQName))
    {
      sLogger.error("FinishTask hickup for " + vTask.ShortTaskId() + " : already flagged as finished(?)");
    }
    else
    {
      vQueue = iTMQueues.get(vQName);
      if (vQueue==null)
      {
        sLogger.error("FinishTask hickup for " + vTask.ShortTaskId() + " : unknown queue:" + vTask.GetQueue());
      }
      else
      {
        if (vQueue.RemoveEntry(aTaskId))
        {
          iEventHandler.Broadcast(vQueue.CreateQueueEvent(vTask.TaskId(), "Remove"));
        }
      }
    }

    if (aTicket!=null)
    {
      aTicket.TaskInfo().put("EndedASync", new Date());
    }

    iWFController.HandleFinishArrived(vTask, aTicket);
  }

  //---------------------------- Deleting an entire tree(s) ---------------------------

  private void DeleteTasks(String[] aTaskId) throws Exception
  {
    // Deletes one id after another; DeleteTask catches its own errors.
    for (int i = 0;i<aTaskId.length;i++)
    {
      sLogger.info("Deleting " + aTaskId[i]);
      DeleteTask(aTaskId[i]);
    }
  }

  /**
   * Removes a task everywhere: the memory registry, its queue entry if any, and all database data.
   * It then broadcasts Remove and recurses into the ids in both relation lists. Details come from
   * memory when the task is loaded, otherwise from its database row.
   */
  void DeleteTask(String aTaskId) throws Exception
  {
    try
    {
      String vQueueName = null;
      String vJID = null;
      String vJIDName = null;
      Object vTemp = null;
      BG_TList[] vRelations = null;

      TM_TTask vTask = TM_TTask.GetTask(aTaskId);
      if (vTask!=null)
      {
        vQueueName = vTask.GetQueue();
        vJID = vTask.GetJID();
        // A JID of length 0 or 1 is left out of the event.
        if (null!=vJID&&vJID.length()>1)
        {
          vJIDName = "JID";
        }
        if (vTask.IsTSS())
        {
          vTemp = vTask.GetSource();
        }
      }
      TM_TTask.UnRegQTask(aTaskId);
      if (vQueueName==null)
      {
        try
        {
          Object[] vA = iDB.GetTaskInfo(aTaskId);
          if (vA!=null)
          {
            vRelations = new BG_TList[2];
            vRelations[0] = (BG_TList) vA[3];
            vRelations[1] = (BG_TList) vA[4];
            vQueueName = (String) vA[19];
          }
        }
        catch (Throwable e)
        {
          // Not always an error (multiple GUI's)
          sLogger.debug("No longer found for deleting:" + aTaskId);
        }
      }
      TM_TQueue vQueue = null;
      if (vQueueName!=null)
      {
        vQueue = iTMQueues.get(vQueueName);
      }
      if (vQueue!=null)
      {
        vQueue.GiveUpIfRunning(aTaskId);
        //Events
        vQueue.RemoveEntry(aTaskId);
        iEventHandler.Broadcast(vQueue.CreateQueueEvent(aTaskId, "Remove"));
        //Queues
        vQueue.Recall();
      }

      if (vRelations==null)
      {
        try
        {
          vRelations = iDB.GetTaskParentChilds(aTaskId);
        }
        catch (Throwable e)
        {
          // Not always an error (multiple GUI's)
          sLogger.debug("No longer found for deleting(2):" + aTaskId);
        }
      }
      String [] vTids = {aTaskId};
      iDB.DeleteAllTaskData(vTids);

      Hashtable vTE = TM_TTask.CreateTaskEvent(aTaskId, "Remove", vJIDName, vJID, "BE", Boolean.TRUE);
      if (vTemp!=null)
      {
        vTE.put("Source", vTemp);
      }
      iEventHandler.Broadcast(vTE);
      vTemp = null;
      if (vRelations!=null)
      {
        Object[] vC;
        // Lists are walked from the last index down, so the second relation list is deleted before
        // the first. A failure for one id is printed without stopping the rest.
        for (int j=vRelations.length-1;j>=0;j--)
        {
          if (vRelations[j]==null)
          {
            continue;
          }
          vC = vRelations[j].toArray();
          if (vC!=null)
          {
            for (int i=0;i<vC.length;i++)
            {
              try
              {
                DeleteTask((String) vC[i]);
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
            }
          }
        }//for
      }//if
    }
    catch (Throwable e)
    {
      sLogger.debug("Error while deleting:" + aTaskId, e);
    }
  }

  /**
   * Refuses "_TASKS" and ignores unknown names. Under the queue lock it stops the queue and
   * cancels all its entries, taken from memory or else from the database. It then unhooks and
   * removes the queue and informs the linker and listeners.
   */
  void DeleteQueue(String aQName) throws Exception
  {
    if ("_TASKS".equals(aQName))
    {
      throw new Exception("Don't mess with my queue!");
    }
    TM_TQueue vQueue = iTMQueues.get(aQName);
    if (vQueue==null)
    {
      return;
    }
    synchronized (vQueue)
    {
      vQueue.Stop();
      Vector vTasks = DoGetQueueEntries(vQueue, -1);
      String[] vTaskId = new String[vTasks.size()];
      vTasks.copyInto(vTaskId);
      DoCancelTask(vTaskId);
    }
    vQueue.removePropertyChangeListener(this);
    iTMQueues.remove(vQueue.Name());
    iTaskLinker.WhenQueueDeleted(vQueue.Name());
    iEventHandler.Broadcast(TM_TQueue.CreateQueueEvent(vQueue.Name(), "DeleteQueue", null, null));
  }


  //----------------- DB specific - browse wise ----------------

  private void SyncBeforeDoingNextAMHistoryRule()
  {
    // Blocks until worker 4's queue is empty, polling every second with no practical limit.
    iContrWorker4.WaitUntilEmpty(Integer.MAX_VALUE, 1000);
  }

  //Fetcher over remoting
  Vector QueryTasksOpen(DB_TFilterSet aCrit, Vector aOrderCols, String aIsolation) throws Exception
  {
    // Remote browsing always reads with "nolock"; the caller must close the handle with
    // QueryTasksClose.
    return iDB.QueryTasksOpen(aCrit, aOrderCols, "nolock", aIsolation);
  }

  Boolean QueryTasksClose(Integer aHandle) throws Exception
  {
    return iDB.QueryTasksClose(aHandle);
  }

  Vector QueryTasksGet(Integer aHandle, int aStart, int aEnd) throws Exception
  {
    return iDB.QueryTasksGet(aHandle, aStart, aEnd, true);
  }

  Integer QueryTasksFind(Integer aHandle, String aFilter) throws Exception
  {
    return new Integer(iDB.QueryTasksFind(aHandle, aFilter));
  }

  //Opens a query, fetches at most aMaxRows rows and closes the query again
  Vector QueryTasksAll(DB_TFilterSet aCrit, Vector aOrderCols, String aIsolation, int aMaxRows) throws Exception
  {
    // Example: aMaxRows 15 with 40 matches reads rows 1 to 15. A negative handle gives an empty
    // vector, and the handle is closed in every case.
    Integer vH = null;
    Vector vRet;
    try
    {
      Vector vR = iDB.QueryTasksOpen(aCrit, aOrderCols, "nolock", aIsolation);
      vH = (Integer) vR.elementAt(0);
      int vCount = ((Integer) vR.elementAt(1)).intValue();
      if (vH.intValue()>=0)
      {
        vCount = aMaxRows<vCount ? aMaxRows:vCount;
        vRet = iDB.QueryTasksGet(vH, 1, vCount, false);
      }
      else
      {
        vRet = new Vector(1);
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      if (vH!=null)
      {
        iDB.QueryTasksClose(vH);
      }
    }
    return vRet;
  }


  Vector<Hashtable<String, Number>> FetchInitialLBSituation() throws Exception
  {
    return (iDB.FetchInitialLBSituation());
  }

  //Returns: [0] flags, [1] ticket (only with aWithTicket), followed by the outputs per context
  //or, with aWithTicket and no sub tasks, the marker "GetTaskOutputs-expansionNeeded".
  Vector GetTaskOutputs(String aTaskId, String aTicketInputChain, boolean aWithTicket) throws Exception
  {
    // For finished tasks there are three cases. A parent with subtasks reads the outputs of the
    // chain end and of each id the database adds to vBch. Otherwise, with aWithTicket, only the
    // expansion marker is added; without it, outputs come from the task's own ticket.
    Vector vResult = new Vector(5);

    int vFlags = 0;
    TM_TTask vTask = TM_TTask.GetTask(aTaskId);
    if (vTask==null)
    {
      sLogger.error("GetTaskOutputs failed for " + aTaskId + " : unknown");
      vResult.addElement(new Integer(vFlags));
      return vResult;
    }
    boolean vIsSWFT = "swft".equals(vTask.TaskName());
    vFlags |= sFlagGTOExists;
    boolean vFinished = vTask.IsFinished();
    if (vFinished)
    {
      vFlags |= sFlagGTOFinished;
    }
    AT_TTicket vT1 = null;
    ArrayList<String> vBch = null;
    if (vFinished)
    {
      BG_TList vSubs = null;
      if (!vTask.IsPICO())
      {
        vSubs = vTask.GetSubTasks();
      }
      if (vSubs!=null&&vSubs.size()>0)
      {
        vBch = new ArrayList<String>(10);
        // With a ticket input chain, the last task of that chain in this workflow supplies the
        // ticket; otherwise the task itself does.
        vT1 = TM_TTask.GetTask(aTicketInputChain!=null&&aTicketInputChain.length()>0 ?
            iDB.GetLastInTokenChain(vTask.WFId(), aTicketInputChain, vBch) : aTaskId).GetTicket(false);
      }
      else
      {
        vT1 = vTask.GetTicket(vIsSWFT);
      }
    }
    else if (aWithTicket)
    {
      vT1 = vTask.GetTicket(vIsSWFT);
    }

    if (aWithTicket)
    {
      vResult.addElement(new Integer(vFlags));
      vResult.addElement(vT1);
      if (vBch==null)
      {
        if (vIsSWFT)
        {
          // For an swft task outside the chain case, Audit is removed from the returned ticket's
          // results.
          vT1.Results().remove("Audit");
        }
      }
    }

    if (vFinished)
    {
      if (vBch!=null) //expensive case
      {
        TM_TProxy.CalcOutputsPerContext(vT1, vResult, TM_TTask.sOverRuleTranspTable);
        for (String vId : vBch)
        {
          TM_TTask vT = TM_TTask.GetTask(vId);
          if (vT!=null)
          {
            TM_TProxy.CalcOutputsPerContext(vT.GetTicket(), vResult, TM_TTask.sOverRuleTranspTable);
          }
        }

      }
      else
      {
        if (aWithTicket)
        {
          //Trigger expansion request in a lazy manner ...
          vResult.addElement("GetTaskOutputs-expansionNeeded");
        }
        else
        {
          TM_TProxy.CalcOutputsPerContext(vT1, vResult, TM_TTask.sOverRuleTranspTable);
        }
      }
    }
    return vResult;
  }

  //operates on the swft tasks of a WF
  //aMode "1": returns the ticket of the first task found
  //aMode "2": returns a vector with at index 0,2,4,...:task-id, 1,3,5,...: ticket
  Object GetInfoOfWF(String aWFRef, String aMode, String aOrderBy) throws Exception
  {
    // Reads up to 15 swft rows of the workflow. Element 0 of the result is not a task row, so
    // tasks start at index 1. Example: 3 rows in mode "2" give six elements, id and ticket
    // alternating.
    Object ret = null;
    Vector vOrderCols = new Vector(1);
    vOrderCols.addElement(new Short((short) 1));
    DB_TFilterSet aCrit = new DB_TFilterSet();
    aCrit.Add(new DB_TFilter(TM_IIF.sWIPCols[28], " = ", aWFRef));
    aCrit.Add(new DB_TFilter(TM_IIF.sWIPCols[3], " = ", "swft"));
    aCrit.AddAnd();
    Vector vT = QueryTasksAll(aCrit, vOrderCols, aOrderBy, 15);
    if (vT.size()>1)
    {
      String vTask = (String) ((Vector) vT.elementAt(1)).elementAt(0);
      Object vTicket = GetTaskTicket(vTask, false);
      if (aMode.equals("1"))
      {
        ret = vTicket;
      }
      else if (aMode.equals("2"))
      {
        Vector vRet2 = new Vector(vT.size()*2);
        vRet2.addElement(vTask);
        vRet2.addElement(vTicket);
        for (int i = 2;i<vT.size();i++)
        {
          Vector vV = (Vector) vT.elementAt(i);
          vTask = (String) vV.elementAt(0);
          vTicket = GetTaskTicket(vTask, false);
          vRet2.addElement(vTask);
          vRet2.addElement(vTicket);
        }
        ret = vRet2;
      }
    }
    return ret;
  }

  Vector GetLastInChain(String aWFRef, String aOrderBy) throws Exception
  {
    // Returns at most one id: the first row, by order column -1, among the workflow's tasks whose
    // column 21 does not start with Fork.
    Vector vOrderCols = new Vector(1);
    vOrderCols.addElement(new Short((short) -1));
    DB_TFilterSet aCrit = new DB_TFilterSet();
    //filter ForkXxx
    DB_TFilter vF1 = new DB_TFilter(TM_IIF.sWIPCols[21], " like ", "Fork%");
    vF1.SetNegation(true);
    DB_TFilter vF = new DB_TFilter(TM_IIF.sWIPCols[28], " = ", aWFRef);
    aCrit.Add(vF1);
    aCrit.Add(vF);
    aCrit.AddAnd();
    Vector vT = QueryTasksAll(aCrit, vOrderCols, aOrderBy, 1);
    Vector vRet2 = new Vector(1);
    if (vT.size()>1)
    {
      vRet2.addElement(((Vector) vT.elementAt(1)).elementAt(0)); //column 0
    }
    return vRet2;
  }

  Vector QueryTasksInChain(String aWFRef, String aOrderBy) throws Exception
  {
    // All tasks of the workflow, up to 100 rows, returned as read, leading element included.
    Vector vOrderCols = new Vector(1);
    vOrderCols.addElement(new Short((short) -1));
    DB_TFilterSet aCrit = new DB_TFilterSet();
    DB_TFilter vF = new DB_TFilter(TM_IIF.sWIPCols[28], " = ", aWFRef);
    aCrit.Add(vF);
    Vector vT = QueryTasksAll(aCrit, vOrderCols, aOrderBy, 100);
    return vT;
  }

  Vector FetchEquivInfo(String aTable, String aColumn, String[] aIDs) throws Exception
  {
    return iDB.FetchEquivInfo(aTable, aColumn, aIDs);
  }

  //For debugging ...
  Vector GetLastTasks(int aCount, String aOrderBy) throws Exception
  {
    // No filter, ordered by column -9, at most aCount rows.
    Vector ret = null;
    Vector vOrderCols = new Vector(1);
    vOrderCols.addElement(new Short((short) -9));
    ret = QueryTasksAll(null, vOrderCols, aOrderBy, aCount);
    return ret;
  }

  Hashtable GetTaskMonitorInfo(String aTaskId) throws Exception
  {
    Hashtable ret = new Hashtable(20);
    TM_TTask vTask = TM_TTask.GetTask(aTaskId);
    if (vTask!=null)
    {
      vTask.FillTaskMonitorInfo(ret);
    }
    return ret;
  }

  Hashtable GetTaskInfo(String aTaskId) throws Exception
  {
    Hashtable ret = new Hashtable(20);
    TM_TTask vTask = TM_TTask.GetTask(aTaskId);
    if (vTask!=null)
    {
      vTask.FillTaskInfo(ret);
    }
    return ret;
  }

  //aHoldUntil is only relevant for aHold=true.
  void HoldTask(String[] aTaskId, boolean aHold, Date aHoldUntil) throws Exception
  {
    // A HoldUntil date already in the past becomes an immediate Release. Only tasks whose SetHold
    // succeeds are written to the database and get events; on release, their queues are also told
    // that their entries changed.
    String vEventType;
    Hashtable vQueues = null;
    TM_TTask vTask;
    TM_TQueue vQueue;
    Hashtable[] vEvents;
    String vState = null;
    ArrayList vSets = new ArrayList(aTaskId.length); //only tasks that are sucessfully set to ST_HOLD

    vEventType = aHold ? (aHoldUntil==null ? "Hold" : "HoldUntil") : "Release";
    if (vEventType.equals("HoldUntil")&&aHoldUntil.before(new Date()))
    {
      //Immediate release required ...
      vEventType = "Release";
      aHold = false;
      aHoldUntil = null;
    }
    if (!aHold)
    {
      vQueues = new Hashtable(1 + iTMQueues.size());
    }
    vEvents = new Hashtable[aTaskId.length];
    synchronized (iTaskHoldPrioLock)//MacroSync
    {
      for (int i = 0;i<aTaskId.length;i++)
      {
        vTask = TM_TTask.GetTask(aTaskId[i]);
        if (vTask!=null&&(vQueue = iTMQueues.get(vTask.GetQueue()))!=null)
        {
          if (vTask.SetHold(aHold, aHoldUntil))
          {
            vSets.add(aTaskId[i]);
            vEvents[i] = vQueue.CreateQueueEvent(vTask.TaskId(), vEventType);
            if (vEventType=="HoldUntil")
            {
              vEvents[i].put("HoldUntil", aHoldUntil); // notify all
            }
            if (vQueues!=null)
            {
              vQueues.put(vQueue.Name(), vQueue);
            }
            // All updated tasks are written with the state of the last one that changed.
            vState = vTask.GetState();
          }
        }
      }
      String[] vFinalSets = new String[vSets.size()];
      vSets.toArray(vFinalSets);
      // Called even when no task changed, then with an empty id array.
      iDB.UpdTaskState(vFinalSets, vState, aHoldUntil);
      //Events
      for (int i = 0;i<vEvents.length;i++)
      {
        if (vEvents[i]!=null)
        {
          iEventHandler.Broadcast(vEvents[i]);
        }
      }//for
      //Queues
      if (vQueues!=null)
      {
        Enumeration e1 = vQueues.elements();
        while (e1.hasMoreElements())
        {
          ((TM_TQueue) e1.nextElement()).EntriesChanged();
        }
      }
    }//MacroSync
  }

  /**
   * Works like HoldTask, but events are packed from index 0, and each queue gets the task and its
   * event through ChangedPriority before the database is updated.
   */
  void SetTaskPriority(String[] aTaskId, Byte aPriority) throws Exception
  {

    String vEventType = "ChangePriority";

    TM_TTask vTask;
    TM_TQueue vQueue;
    Hashtable[] vEvents;
    ArrayList vSets = new ArrayList(aTaskId.length); //only tasks that have changed priority
    int vNbEvents = 0;

    vEvents = new Hashtable[aTaskId.length];

    synchronized (iTaskHoldPrioLock)//MacroSync
    {
      for (int i = 0;i<aTaskId.length;i++)
      {
        vTask = TM_TTask.GetTask(aTaskId[i]);
        if (vTask!=null&&(vQueue = iTMQueues.get(vTask.GetQueue()))!=null)
        {
          if (vTask.SetPriority(aPriority))
          {
            vSets.add(vTask.TaskId());
            vEvents[vNbEvents] = vQueue.CreateQueueEvent(vTask.TaskId(), vEventType);
            vQueue.ChangedPriority(vTask, vEvents[vNbEvents]);
            vNbEvents++;

          }
        }
      }

      String[] vFinalSets = new String[vSets.size()];
      vSets.toArray(vFinalSets);
      iDB.UpdTaskPriority(vFinalSets, aPriority);
      //Events
      for (int i = 0; i < vEvents.length; i++)
      {
        if (vEvents[i]!=null)
        {
          iEventHandler.Broadcast(vEvents[i]);
        }
      }
    }//MacroSync

  }


  /**
   * Delayed action of ForceQuitTask: asks every queue to recover the task's slot and logs which
   * back end released it.
   */
  private class TActionReleaseQueueSlot implements Runnable
  {
    private String iTaskId;

    TActionReleaseQueueSlot(String aTaskId)
    {
      iTaskId = aTaskId;
    }

    //------------------------- Runnable
    public void run()
    {
      String vBackEndName;
      try
      {
        if ((vBackEndName = FindQBackEnd(iTaskId, true))!=null)
        {
          sLogger.error("Forced Queue-Slot-Release by " + vBackEndName);
        }
      }
      catch (Throwable e)
      {
        sLogger.error("", e);
      }
    }
    //------------------------- end Runnable
  }

  /**
   * Creates the single scheduler thread on first use; scheduling errors are logged, not thrown.
   */
  private void DoLater1(Runnable aAction, long aDelay, TimeUnit aUnit)
  {
    try
    {
      if (iScheduledExecutorService==null)
      {
        iScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
      }
      iScheduledExecutorService.schedule(aAction, aDelay, aUnit);
    }
    catch (Throwable e)
    {
      sLogger.error("", e);
    }
  }

  /**
   * Returns false for an unknown task. Otherwise a slot release is scheduled five seconds later
   * whatever the force-quit outcome, and the result of SendForceQuit is returned.
   */
  boolean ForceQuitTask(String aTaskId) throws Exception
  {
    TM_TTask vTask = TM_TTask.GetTask(aTaskId);
    if (vTask==null)
    {
      return false;
    }
    //Release queue slot (if still occupied)
    DoLater1(new TActionReleaseQueueSlot(aTaskId), 5L, TimeUnit.SECONDS);
    return vTask.SendForceQuit(iNonForceQuitServers, iTaskLinker);
  }

  void AddTaskMessage(String aTaskId, Hashtable aTM) throws Exception
  {
    TM_TTask.AddTaskMessage(aTaskId, aTM);
  }

  Vector GetTaskMessages(String aTaskId, int aMaxBlocks, int aMsPB) throws Exception
  {
    return iDB.GetTaskMessages(aTaskId, aMaxBlocks, aMsPB);
  }

  /**
   * With a simple message, an INFO message carrying the given parameters is added before the XML
   * message.
   */
  void AddXMLTaskMessage(String aTaskId, String aSimpleMsg, String aLanguageCode, Vector aArgs, Vector aParams) throws Exception
  {
    if (aSimpleMsg!=null)
    {
      Hashtable vTM = new Hashtable(4);
      vTM.put("Severity", "INFO");
      vTM.put("Message", aSimpleMsg);
      vTM.put("Parameters", aParams);
      TM_TTask.AddTaskMessage(aTaskId, vTM);
    }
    TM_TTask.AddXMLTaskMessage(aTaskId, aLanguageCode, aArgs, aParams);
  }

  void AddXMLTaskMessage(String aTaskId, Object aXMLMsg) throws Exception
  {
    TM_TTask.AddXMLTaskMessage(aTaskId, aXMLMsg);
  }

  Vector GetXMLTaskMessages(String aTaskId, int aMaxBlocks, int aMsPB) throws Exception
  {
    return iDB.GetXMLTaskMessages(aTaskId, aMaxBlocks, aMsPB);
  }

  //In memory: the task's ticket.
  //Else from the database: the ticket when aTicket, else its string form.
  Object GetTaskTicket(String aTaskId, boolean aTicket) throws Exception
  {
    Object ret = null;

    TM_TTask vT = TM_TTask.GetMemTask(aTaskId);
    if (vT==null)
    {
      ret = aTicket ? (Object) iDB.GetTaskTicket(aTaskId) : (Object) iDB.GetTaskTicketAsString(aTaskId);
    }
    else
    {
      ret = vT.GetTicket(false);
    }
    return ret;
  }

  String GetTaskAnnotation(String aTaskId) throws Exception
  {
    return iDB.GetTaskAnnotation(aTaskId);
  }

  /**
   * aAnnotation must not be null. The in-memory flag records only whether it is non-empty, and the
   * event carries its length.
   */
  void SetTaskAnnotation(String aTaskId, String aAnnotation) throws Exception
  {
    TM_TTask vT = TM_TTask.GetMemTask(aTaskId);
    if (vT!=null)
    {
      vT.SetAnnotation(aAnnotation.length()>0);
    }
    iDB.SetTaskAnnotation(aTaskId, aAnnotation);
    iEventHandler.Broadcast(TM_TTask.CreateTaskEvent(aTaskId, "SetAnnotation", "Length", new Integer(aAnnotation.length()), null, null));
  }


  /**
   * The database is updated whether or not the task is loaded; WFID goes into the event only for a
   * loaded task.
   */
  void SetProgress(String aTaskId, BG_TUInt8 aProgress) throws Exception
  {
    TM_TTask vT = TM_TTask.GetMemTask(aTaskId);
    if (vT!=null)
    {
      vT.SetProgress(aProgress);
    }
    iDB.UpdTaskProgress(aTaskId, aProgress);

    Hashtable vTE = TM_TTask.CreateTaskEvent(aTaskId, "SetProgress", "Progress", aProgress, null, null);
    if (vT!=null)
    {
      vTE.put("WFID", vT.iWFId);
    }
    iEventHandler.Broadcast(vTE);
  }

  Hashtable GetProgressReport(String aTaskId) throws Exception
  {
    TM_TTask vT;
    Hashtable vRet = new Hashtable(3);
    if ((vT = TM_TTask.GetTask(aTaskId)) != null)
    {
      vT.FillProgressReport(vRet);
    }
    return vRet;
  }

  /**
   * A null stage does nothing, and file paths are shortened first. With aNoMem, neither memory nor
   * the database changes, and only the event is sent.
   */
  void SetStage(String aTaskId, String aStage, boolean aNoMem) throws Exception
  {
    TM_TTask vT;
    String vSourceName;
    Object vSource;
    vSourceName = null;
    vSource = null;
    vT = null;
    if (aStage==null)
    {
      return;
    }
    aStage = FilterStage(aStage);
    if (!aNoMem&&(vT = TM_TTask.GetMemTask(aTaskId))!=null)
    {
      vT.SetStage(aStage);
      if (vT.IsTSS())
      {
        vSource = vT.GetSource();
        if (vSource!=null)
        {
          vSourceName = "Source";
        }
      }
    }
    if (!aNoMem)
    {
      iDB.UpdTaskStage(aTaskId, aStage);
    }
    Hashtable vTE = TM_TTask.CreateTaskEvent(aTaskId, "SetStage", "Stage", aStage, vSourceName, vSource);
    if (vT!=null)
    {
      vTE.put("WFID", vT.iWFId);
    }
    iEventHandler.Broadcast(vTE);
  }

  //Shortens file paths in a stage text to their file name
  private String FilterStage(String aStage)
  {
    String vNew = aStage;
    String vS = null;
    int vFP, vHelp, vSP;
    try
    {
      vSP = aStage.indexOf("file://");
      if (vSP>0)
      {
        vHelp = aStage.lastIndexOf("/");
        if (vHelp>vSP+6)
        {
          vNew = aStage.substring(0, vSP)+aStage.substring(vHelp+1);
        }
      }
      else
      {
        synchronized (iStageMatcher1)
        {
          iStageMatcher1.reset(aStage);
          if (iStageMatcher1.matches())
          {
            vS = iStageMatcher1.group(1);
          }
        }
        if (vS!=null)
        {
          vFP = aStage.indexOf(vS);
          vHelp = aStage.lastIndexOf('\\');
          if (vHelp>vFP+3)
          {
            vNew = aStage.substring(0, vFP+1)+aStage.substring(vHelp+1);
          }
        }
      }
    }
    catch (Throwable e)
    {
    }
    return vNew;
  }

  /**
   * Files made permanent at finish go to the database only; others are also registered on the
   * loaded task.
   */
  void RegisterTempFile(String aTaskId, BG_TURL aURL, boolean aMadePermanentAtFinish) throws Exception
  {
    TM_TTask vT;
    if ((vT = TM_TTask.GetMemTask(aTaskId))!=null&&!aMadePermanentAtFinish)
    {
      vT.RegisterTempFile(aURL);
    }
    iDB.AddTaskTempFile(aTaskId, aURL, aMadePermanentAtFinish);
  }

  void UnRegisterTempFile(String aTaskId, BG_TURL aURL) throws Exception
  {
    TM_TTask vT;
    if ((vT = TM_TTask.GetMemTask(aTaskId))!=null)
    {
      vT.UnRegisterTempFile(aURL);
    }
    iDB.RemTaskTempFile(aTaskId, aURL);
  }


  void RegisterOutputFiles(String aTaskId, Vector aURLs) throws Exception
  {
    TM_TTask vT;
    if ((vT = TM_TTask.GetTask(aTaskId))!=null)
    {
      vT.RegisterOutputFiles(aURLs);
    }
  }

  void RegisterOutputFiles(String aTaskId, Hashtable<String, Vector<BG_TURL>> aURLs) throws Exception
  {
    TM_TTask vT;
    if ((vT = TM_TTask.GetTask(aTaskId))!=null)
    {
      vT.RegisterOutputFiles(aURLs);
    }
  }

  /**
   * Returns false when the task is unknown.
   */
  boolean RegisterReportFiles(String aTaskId, Vector<BG_TURL> aReports) throws Exception
  {
    TM_TTask vT;
    if ((vT = TM_TTask.GetTask(aTaskId))!=null)
    {
      return vT.RegisterReportFiles(aReports);
    }
    return false;
  }

  //---------- Queue info calls

  Vector GetQueues2(boolean aWithTaskCount)
  {
    // Flat list: for each queue other than _TASKS, its name and hold flag, plus its idle flag when
    // aWithTaskCount is set. Two queues without counts give four elements.
    Vector ret = new Vector(6+iTMQueues.size()*3);

    Map.Entry vEntry;
    TM_TQueue vQueue;
    String vS;

    Iterator iter = iTMQueues.entrySet().iterator();
    synchronized (ret)
    {
      while (iter.hasNext())
      {
        vEntry = (Map.Entry) iter.next();
        vQueue = (TM_TQueue) vEntry.getValue();
        vS = vQueue.Name();
        if (!"_TASKS".equals(vS))
        {
          ret.addElement(vS);
          ret.addElement(vQueue.IsOnHold_());
          if (aWithTaskCount)
          {
            ret.addElement(vQueue.IsIdle());
          }
        }
      }//while
    }
    return ret;
  }

  BG_TList GetQueues()
  {
    BG_TList ret = new BG_TList();
    String vS;

    Enumeration vEnum = iTMQueues.keys();
    while (vEnum.hasMoreElements())
    {
      vS = (String) vEnum.nextElement();
      if (!"_TASKS".equals(vS))
      {
        ret.addElement(vS);
      }
    }//while
    return ret;
  }

  /**
   * From memory at most 100 entries are dumped; otherwise the ids come from the database.
   */
  Vector GetQueueEntries(String aQueueName, boolean aFromMemory, boolean aShowTasks) throws Exception
  {
    TM_TQueue vQueue = iTMQueues.get(aQueueName);
    if (vQueue==null)
    {
      throw new Exception("Queue not found:" + aQueueName);
    }
    Vector ret = null;
    if (!aFromMemory)
    {
      ret = DoGetQueueEntriesViaDB(vQueue);
    }
    else
    {
      ret = vQueue.DumpContents(100, aShowTasks);
    }
    return ret;
  }

  /**
   * Falls back to the database when the queue has no in-memory entry list.
   */
  private Vector DoGetQueueEntries(TM_TQueue aQueue, int aMax) throws Exception
  {
    Vector ret = aQueue.GetEntries(aMax);
    if (ret==null)
    {
      ret = DoGetQueueEntriesViaDB(aQueue);
    }
    return ret;
  }

  private Vector DoGetQueueEntriesViaDB(TM_TQueue aQueue) throws Exception
  {
    DB_TFilterSet vCrit = new DB_TFilterSet();
    vCrit.Add(new DB_TFilter(TM_IIF.sWIPCols[17], " = ", aQueue.Name()));
    return iDB.QueryTaskIds(vCrit);
  }

  //Stimulates a queue to synchronize with the database.
  Integer SyncQueue(String aQueueName) throws Exception
  {
    TM_TQueue vQueue = iTMQueues.get(aQueueName);
    if (vQueue==null)
    {
      throw new Exception("Queue not found:" + aQueueName);
    }
    int vCount = 0;
    synchronized (vQueue)
    {
      vCount = vQueue.SyncDB();
    }
    return new Integer(vCount);
  }

  /**
   * Changes nothing and returns FALSE when the queue already is in the requested state. With
   * aUpdCFS, the new state is written through the database's SetQueueOnHold.
   */
  Boolean HoldQueue(String aQueueName, boolean aOnHold, boolean aUpdCFS) throws Exception
  {
    boolean ret = false;
    TM_TQueue vQueue = iTMQueues.get(aQueueName);
    if (vQueue==null)
    {
      throw new Exception("Queue not found:" + aQueueName);
    }
    synchronized (vQueue)
    {
      if (aOnHold!=vQueue.IsOnHold())
      {
        ret = true;
        vQueue.Hold(aOnHold);
        if (aUpdCFS)
        {
          iDB.SetQueueOnHold(aQueueName, aOnHold);
        }
        iEventHandler.Broadcast(TM_TQueue.CreateQueueEvent(aQueueName, aOnHold ? "HoldQueue" : "ReleaseQueue", null, null));
      }
    }//synchronized
    return ret ? Boolean.TRUE:Boolean.FALSE;
  }

  Boolean IsQueueOnHold(String aQueueName) throws Exception
  {
    TM_TQueue vQueue = iTMQueues.get(aQueueName);
    if (vQueue==null)
    {
      throw new Exception("Queue not found:" + aQueueName);
    }
    // no sync
    return vQueue.IsOnHold() ? Boolean.TRUE:Boolean.FALSE;
  }


  /**
   * The idle-time handler checks the times first, so an invalid list throws before the queue
   * changes.
   */
  void SetIdleTimes(String aQueueName, Vector aTimes) throws Exception
  {
    if ("_TASKS".equals(aQueueName))
    {
      throw new Exception("Don't mess with my queue!");
    }
    TM_TQueue vQueue = iTMQueues.get(aQueueName);
    if (vQueue==null)
    {
      throw new Exception("Unknown queue:" + aQueueName);
    }
    iIdleTimeHandler.CheckIdleTimes(aTimes);
    Hashtable vTE = vQueue.SetIdleTimes(aTimes, true);
    if (!vQueue.IsVolatile())
    {
      UpdCFSQueueEntry(vQueue.Name(), vQueue.GetRunLimit(), vQueue.IsDynLoad(), vQueue.GetIdleTimes());
    }
    iIdleTimeHandler.Refresh();
    iEventHandler.Broadcast(vTE);
  }

  Vector GetIdleTimes(String aQueueName) throws Exception
  {
    if ("_TASKS".equals(aQueueName))
    {
      throw new Exception("Don't mess with my queue!");
    }
    TM_TQueue vQueue = iTMQueues.get(aQueueName);
    if (vQueue==null)
    {
      throw new Exception("Unknown queue:" + aQueueName);
    }
    return vQueue.GetIdleTimes();
  }

  //Normally, use GetQueues2
  Boolean IsQueueIdle(String aQueueName) throws Exception
  {
    TM_TQueue vQueue = iTMQueues.get(aQueueName);
    if (vQueue==null)
    {
      throw new Exception("Queue not found:" + aQueueName);
    }
    // no sync
    return vQueue.IsIdle() ? Boolean.TRUE:Boolean.FALSE;
  }

  //Returns the task ID
  String CreateTaskPP(AT_TTicket aTicket, BG_TList aParents, boolean aHold, Hashtable aPPValues) throws Exception
  {
    // Public parameter values are put into the ticket before the normal creation path runs.
    AT_TPublicParameterHelper.putParameterValues(aTicket, aPPValues, iSWFTHelperFactory);
    return CreateTask(aTicket, aParents, aHold, false, false);
  }


  /**
   * Any ID in the task info is dropped. Output base name, input folder and output spec are then
   * derived before the task is created.
   */
  String CreateTask(AT_TTicket aTicket, BG_TList aParents, boolean aHold, boolean aTempInpsIfSucc, boolean aURPC) throws Exception
  {
    aTicket.TaskInfo().remove("ID");
    //output basename may be needed ...
    TM_TWFController.HandleOutputBaseName(aTicket);
    //Check input-Folder:
    TM_TWFController.HandleInputFolder(aTicket, aParents);
    iWFController.HandleOutputSpec(aTicket);

    return CreateATask(aTicket, aParents, aHold, aTempInpsIfSucc, aURPC);
  }

  /**
   * Creates one task per input URL on a copy of the ticket. A failure puts the exception object in
   * that URL's slot, so results line up with aInp.
   */
  BG_TList CreateTasks(AT_TTicket aTicket, BG_TList aParents, boolean aHold, BG_TList aInp) throws Exception
  {
    BG_TList vRet = new BG_TList();
    AT_TTicket vTicket = null;
    BG_TURL vURL;
    Enumeration vEnum = aInp.elements();
    while (vEnum.hasMoreElements())
    {
      vURL = (BG_TURL) vEnum.nextElement();
      try
      {
        vTicket = new AT_TTicket(aTicket, true);
        vTicket.Inputs().clear();
        vTicket.Inputs().addElement(vURL);
        vRet.addElement(CreateTask(vTicket, aParents, aHold, false, false));
      }
      catch (Exception e)
      {
        vRet.addElement(BG_EException.ThrowExc(e));
      }
    }
    return vRet;
  }


  //Create task on hold
  String CreateTask(AT_TTicket aTicket, BG_TList aParents, Date aHoldUntil, boolean aTempInpsIfSucc) throws Exception
  {
    // The task is created held first; HoldTask then applies the date and releases at once when the
    // date has passed.
    String[] vHold = new String[1];
    vHold[0] = CreateTask(aTicket, aParents, true, aTempInpsIfSucc, false);
    sLogger.info("HoldTask (submit-in-hold)");
    HoldTask(vHold, true, aHoldUntil);
    return vHold[0];
  }

  /**
   * Only a single parent supplies the parent workflow id; the forced queue comes from
   * FindForcedQueue.
   */
  private String CreateATask(AT_TTicket aTicket, BG_TList aParents, boolean aHold, boolean aTempInpsIfSucc, boolean aURPC) throws Exception
  {
    String vParWFId = null;
    if (aParents!=null&&aParents.size()==1)
    {
      TM_TTask vT = TM_TTask.GetTask((String) aParents.elementAt(0));
      if (vT!=null)
      {
        vParWFId = vT.WFId();
      }
    }

    TM_TTask vTask = CreateATaskP1(null, aTicket, aParents, vParWFId, aHold, aTempInpsIfSucc, FindForcedQueue(aTicket), null, aURPC, null);

    CreateATaskP2(vTask);

    return vTask.TaskId();
  }

  /**
   * Creates a task without parents inside the given workflow.
   */
  String CreateTask(AT_TTicket aTicket, String aWFId) throws Exception
  {
    String vForcedQueueNo = FindForcedQueue(aTicket);
    TM_TTask vTask = CreateATaskP1(null, aTicket, new BG_TList(), aWFId, false, false, vForcedQueueNo, null, false, null);
    CreateATaskP2(vTask);

    return vTask.TaskId();
  }

  Vector CreateTasksWFCtxt(AT_TTicket aTicket, Vector aSpecifics, AT_TTicket aTicketInputChain2, boolean aTempInpsIfSucc, String aParRel) throws Exception
  {
    return iWFController.CreateTasksWFCtxt(aTicket, aSpecifics, aTicketInputChain2, aTempInpsIfSucc, aParRel);
  }

  /**
   * Builds and registers a task. It picks the type, inherits identity fields from the first
   * parent, applies merge parameters and priority mapping, and chooses the queue. It then writes
   * the task to the database, links it to its parents in memory and broadcasts Create. Submitting
   * to the queue is left to CreateATaskP2, and aParents must not be null.
   */
  TM_TTask CreateATaskP1(String aTaskType, AT_TTicket aTicket, BG_TList aParents, String aParWFID, boolean aHold, boolean aTempInpsIfSucc, String aForcedQueue, String aAppendCanvasID, boolean aURPC, String aFixViaFilter) throws Exception
  {
    iDataCollector.GetPermission();

    if (aTaskType==null)
    {
      aTaskType = iWFController.CalcTaskType(aTicket, aParents);
    }
    BG_TList vParents = aParents;

    //Late initialization: ScheduledOrder ...
    aTicket.consumeSchedulingOrder();

    // Independent tasks get the root canvas id "/" when they are swft, and none otherwise.
    if ("tsk".equals(aTaskType))
    {
      if ("swft".equals(aTicket.TaskName()))
      {
        aTicket.SetCanvasId("/");
      }
      else
      {
        //Independent regular task ...
        aTicket.SetCanvasId(null);
      }
    }

    boolean vURPC = false;

    if (aParents.size()>0)
    {
      String vPar = (String) aParents.elementAt(0);
      TM_TTask vTask = TM_TTask.GetTask2(vPar);
      if (vTask==null)
      {
        String vTN = aTicket!=null ? aTicket.TaskName() : null;
        throw new Exception("Could not create new task for " + vTN + ": parent-task not found:" + vPar);
      }
      else
      {
        vURPC = vTask.IsURPC();

        aTicket.SetSWFTID(vTask.GetSWFTID());

        // With aAppendCanvasID "x" and parent canvas "/a/", the child gets "/a/x/".
        if (aAppendCanvasID==null)
        {
          aTicket.SetCanvasId(vTask.CanvasId());
        }
        else
        {
          aTicket.SetCanvasId(vTask.CanvasId() + aAppendCanvasID + "/");
        }

        // Two special parent workflow ids: "BreakPCRel" keeps the parent's workflow id but drops
        // the parent links and the TKID, and "BreakWF" further below drops both workflow and
        // parents.
        if (!"BreakPCRel".equals(aParWFID))
        {
          aTicket.SetTKID(vTask.TKId());
        }

        //A submitted SWFT inherits the SchedulingOrder of its parent
        if ("swft".equals(aTicket.TaskName()))
        {
          aTicket.setSchedulingOrder(vTask.GetSchedulingOrder());
        }

        // Job fields come from the parent only when the ticket has no JID; a sub-order id is
        // copied only when an order id exists.
        if (aTicket.JID()==null)
        {
          aTicket.SetJID(vTask.GetJID());
          aTicket.SetJobName(vTask.GetJobName());
          aTicket.SetOrderId(vTask.GetOrderId());
          if (aTicket.OrderId()!=null&&aTicket.OrderId().length()>0)
          {
            try
            {
              aTicket.SetSubOrderId(vTask.GetTicket(false).SubOrderId());
            }
            catch (Throwable e)
            {
              //The parent may no longer exist ... ignore
            }
          }
          else
          {
            aTicket.SetSubOrderId(null);
          }
        }
        if ("BreakPCRel".equals(aParWFID))
        {
          aParWFID = vTask.WFId();
          vParents = new BG_TList();
        }
      }//else
    }//if

    // A merge task takes the workflow parameters and lab name of the first task it works for, when
    // that task is still known; errors are only logged.
    if ("merge".equals(aTicket.SourceType()))
    {
      //Take over the WF params of the task the merge works for
      try
      {
        String vPrecH = null;
        Hashtable vTempT = (Hashtable) aTicket.TaskInfo().get("ResultsFromPreviousTask");
        if (vTempT!=null)
        {
          Vector vWorksFor = (Vector) vTempT.get("WorksFor");
          if (vWorksFor!=null&&vWorksFor.size()>0)
          {
            vPrecH = (String) vWorksFor.elementAt(0);
          }
        }
        if (vPrecH!=null)
        {
          TM_TTask vTask = TM_TTask.GetTask2(vPrecH);
          if (vTask!=null)
          {
            AT_TTicket vPrecTicket = vTask.GetTicket(false);
            if (vPrecTicket!=null)
            {
              Hashtable vWFParams = vPrecTicket.GetWFParams();
              if (vWFParams!=null)
              {
                String vWFID = vPrecTicket.GetWFID();
                if (vWFID!=null)
                {
                  aTicket.SetWFParams(vWFID, vWFParams);
                }
              }
              if (vPrecTicket.GetWFID()!=null)
              {
                Object vLab = vPrecTicket.TaskInfo().get("WFLab");
                if (vLab!=null)
                {
                  aTicket.TicketInfo().put("NameFromWFLab", vLab);
                }
              }
            }
          }
        }
      }
      catch (Throwable e)
      {
        sLogger.error("Problem obtaining WF params for merged task ", e);
      }
    }

    if ("BreakWF".equals(aParWFID))
    {
      aParWFID = null;
      vParents = new BG_TList();
    }

    //Don't send TES along ... it's about the state of the ticket anyway, not the task
    aTicket.TaskInfo().remove("TES");

    if (iTaskSubmitFilter.MapPriority(aTicket))
    {
      sLogger.debug("Remapped priority for " + aTicket.Name());
    }

    TM_TTask vTask = new TM_TTask(aTaskType, aTicket, vParents, aParWFID, aHold, aFixViaFilter);

    vTask.SetInpTempIfSucc(aTempInpsIfSucc);

    if (aURPC||vURPC)
    {
      vTask.SetURPC();
    }
    // Queue choice: the forced queue first, then the device's queue, then the load-based choice.
    // Each missing mapping throws.
    String vQueue = aForcedQueue;
    if (vQueue!=null)
    {
      vTask.SetCheckForceFlowInQueue();
    }
    if (vQueue==null)
    {
      String vDevice = aTicket.TaskDestination();
      if (vDevice!=null&&vDevice.length()>0)
      {
        if ((vQueue = (String) iDevices.get(vDevice))==null)
        {
          throw new Exception("Queue not configured for device <" + vDevice + ">.");
        }
      }
      else
      {
        vQueue = CalcQueueForSubmittingIn(aTicket);
        if (vQueue==null)
        {
          throw new Exception("Queue not configured for task " + aTicket.TaskName());
        }
      }
    }

    TM_TQueue vTasksQ = iTMQueues.get(vQueue);
    if (vTasksQ==null)
    {
      throw new Exception("Queue non existing:" + vQueue);
    }
    vTask.SetQueue(vTasksQ.Name());
    // The task is registered in memory, then written to the database as a new row.
    TM_TTask.RegQTask(vTask);
    vTask.DBSyncNew(aTicket);

    //Link the new task as child of its parents in memory
    if (vParents!=null&&vParents.size()>0)
    {
      // Child links are added under the TM_TTask.sMainDoor lock; parents not in memory are only
      // logged at debug level.
      TM_TTask vPar;
      synchronized (TM_TTask.sMainDoor)
      {
        Enumeration vEnum = vParents.elements();
        while (vEnum.hasMoreElements())
        {
          String vParent = (String) vEnum.nextElement();
          vPar = TM_TTask.GetMemTask(vParent);
          if (sLogger.isDebugEnabled())
          {
            sLogger.debug("Adding child " + vTask.TaskId() + " to parent " + vParent);
          }
          if (vPar!=null)
          {
            vPar.AddSubTask(vTask.TaskId());
          }
          else
          {
            if (sLogger.isDebugEnabled())
            {
              sLogger.debug("Parent task not in memory:" + vParent);
            }
          }
        }//while
      }
    } //if
    Hashtable vTE = vTask.CreateTaskEvent("Create");
    iEventHandler.Broadcast(vTE);
    return vTask;
  }

  /**
   * Submits the task under the queue lock. When Submit returns false, the database's neighbours of
   * the task in the queue are added as Previous and Next before the Add event is sent.
   */
  void CreateATaskP2(TM_TTask aTask) throws Exception
  {
    TM_TQueue vQueue = iTMQueues.get(aTask.GetQueue());
    Hashtable vTE = vQueue.CreateQueueEvent(aTask.TaskId(), "Add");
    synchronized (vQueue)
    {
      if (!vQueue.Submit(aTask, vTE))
      {
        String[] vA = iDB.CalculatePositionInQueue(vQueue.Name(), aTask.TaskId());
        if (vA[0]!=null)
        {
          vTE.put("Previous", vA[0]);
        }
        if (vA[1]!=null)
        {
          vTE.put("Next", vA[1]);
        }
      }
      iEventHandler.Broadcast(vTE);
    }
  }


  /**
   * A container-linked queue matched by the first input URL wins. Otherwise the load level picks
   * the table: above 50 heavy, below -50 light, else normal. Example: load 70 for a task mapped to
   * CPU_HEAVY gives CPU while CPU has reserved channels.
   */
  private String CalcQueueForSubmittingIn(AT_TTicket aTicket)
  {
    String vRet = null;
    int vL = aTicket.LoadLevel();
    if (iContainerLinkedQueues!=null)
    {
      try
      {
        Vector vInp = aTicket.Inputs();
        if (vInp!=null&&vInp.size()>0)
        {
          vRet = FindContainerLinkedQueue((BG_TURL) vInp.elementAt(0), vL);
        }
      }
      catch (Throwable e)
      {
        sLogger.error("Problem checking containerqueues for " + aTicket.TaskName(), e);
      }
    }
    if (vRet==null)
    {
      String vTaskName = aTicket.TaskName();
      if (vL>50)
      {
        vRet = (String) iHeavyQueues.get(vTaskName);
      }
      else if (vL< -50)
      {
        vRet = (String) iLightQueues.get(vTaskName);
      }
      else
      {
        vRet = (String) iNormQueues.get(vTaskName);
      }
    }

    if("CPU_HEAVY".equals(vRet))
    {
      // use "CPU" if reserved processing channels are available
      if (getReservedProcessingChannels("CPU") > 0 )
      {
        vRet = "CPU";
      }
    }

    return vRet;
  }

  //If not null, then it contains the queue to submit in
  String FindForcedQueue(AT_TTicket aTicket) throws Exception
  {
    // Returns null when FFIQ is off. A device name maps to its queue; a name that is no device is
    // used directly as a queue name.
    if (!sFFIQEnabled)
    {
      return null;
    }

    String vRet = null;
    String vDeviceName = CalcForcedQueue(aTicket);
    if (vDeviceName!=null)
    {
      vRet = (String) iDevices.get(vDeviceName);
    }
    if (vRet==null)
    {
      vRet = vDeviceName;
    }
    return vRet;
  }


  //Device (or queue) a ticket should be forced into (FFIQ), optionally looking ahead in the following tickets
  private static String CalcForcedQueue(AT_TTicket aTicket)
  {
    // FFIQ TRUE uses the DeviceName task info; a string "@Q1" gives "Q1"; any other string names a
    // ticket parameter whose string value is used. With look-ahead, sequence tickets, the ticket
    // chain and the OK channel plan are searched recursively, stopping at the first hit.
    Object vObj;
    String vRet = null;
    vObj = aTicket.TicketInfo().get("FFIQ");
    if (vObj!=null)
    {
      if (vObj.equals(Boolean.TRUE))
      {
        vObj = aTicket.TaskInfo().get("DeviceName");
        if (vObj!=null&&((String) vObj).length()>0)
        {
          vRet = (String) vObj;
        }
      }
      else if (vObj instanceof String)
      {
        String vS = (String) vObj;
        if (vS.startsWith("@"))
        {
          vRet = vS.substring(1);
        }
        else if ((vObj = aTicket.Parameters().get(vObj))!=null&&vObj instanceof String)
        {
          vRet = (String) vObj;
        }

      }
    }
    if (vRet==null&&sFFIQLookAhead)
    {
      if (aTicket.IsSequence())
      {
        Vector vTickets = aTicket.SequenceTickets();
        for (int i=0;vRet==null&&i<vTickets.size();i++)
        {
          vRet = CalcForcedQueue((AT_TTicket) vTickets.elementAt(i));
        }
      }
      if (vRet==null)
      {
        Hashtable vTickets = aTicket.TicketChain();
        if (vTickets!=null)
        {
          Enumeration vEnum = vTickets.elements();
          while (vRet==null&&vEnum.hasMoreElements())
          {
            vRet = CalcForcedQueue((AT_TTicket) vEnum.nextElement());
          }
        }
      }
      if (vRet==null)
      {
        Hashtable vTickets = aTicket.GetChannelWFPlan("OK");
        if (vTickets!=null)
        {
          Enumeration vEnum = vTickets.elements();
          while (vRet==null&&vEnum.hasMoreElements())
          {
            vRet = CalcForcedQueue((AT_TTicket) vEnum.nextElement());
          }
        }
      }
    }
    return vRet;
  }

  /**
   * Tasks of type wfs or tsk, and unknown tasks, get an empty vector. With aNearestFirst, the
   * closest parent found by the database moves to index 0; an error there keeps the original
   * order.
   */
  Vector FindAncestorHavingTaskTyp(String aChildTaskID, String aTaskType, boolean aIncludeSWFTs, boolean aNearestFirst) throws Exception
  {
    Vector ret = null;
    TM_TTask vE = TM_TTask.GetTask(aChildTaskID);
    boolean vTSK1 = false;
    if (vE!=null)
    {
      String vType = vE.GetTaskType();
      vTSK1 = "wfs".equals(vType)||"tsk".equals(vType);
      if (!vTSK1)
      {
        ret = iDB.FindAncestorHavingTaskTyp(vE, aTaskType, aIncludeSWFTs);
      }
    }
    if (ret==null)
    {
      ret = new Vector(1);
    }
    else if (aNearestFirst&&ret.size()>1)
    {
      try
      {
        String vTA = iDB.FindClosestPar(aChildTaskID, ret);
        if (vTA!=null)
        {
          ret.removeElement(vTA);
          ret.insertElementAt(vTA, 0);
        }
      }
      catch (Throwable e)
      {
      }
    }
    return ret;
  }


  //Applies aAction in batches to all tasks matching aCrit
  void IterateAndDo(DB_TFilterSet aCrit, String aAction, Hashtable aResultAction)
  {
    int vCount2 = -1; //moved tasks, counting starts at 0 for history moves
    Integer vH = null;
    // History moves need the history license. With it, vCount2 counts moved tasks, and the
    // auto-move handler is told that the rule is running.
    if ("MoveToHistory".equals(aAction)||"AM_his".equals(aAction))
    {
      if (!iHisController.hasHisLicense())
      {
        sLogger.warn("IterateAndDo:" + aAction + ":skipped: no license for history");
        return;
      }

      vCount2 = 0;
      iAMRulesHandler.WhenRuleRunning(aCrit);
    }

    sLogger.debug("IterateAndDo:" + aAction + aCrit.AsWhereClauseString());
    try
    {
      // Ids are read in batches of sIterateMaxStep0 rows and handled in chunks of sIterateMaxStep,
      // or sIterateMaxM2H for AM_his. Example: 2500 ids give batches 1-1000, 1001-2000 and
      // 2001-2500, each handled 50 at a time.
      Vector vR = iDB.QueryTaskIdsOpen(aCrit);
      vH = (Integer) vR.elementAt(0);
      int vCount1 = (Integer) vR.elementAt(1);
      int vCount = 0;
      int vP1 = 1, vP2;
      int vLimit = sIterateMaxStep;
      int vLimit1 = sIterateMaxStep0;
      if ("AM_his".equals(aAction))
      {
        vLimit = sIterateMaxM2H; //slows down archiving
      }
      Vector vBA;
      // vCount stays 0 except in the skip case below, so the loop normally ends through the breaks
      // once the last batch is done.
      while (vCount<vCount1)
      {
        vP2 = vP1 + vLimit1 - 1;
        if (vP2>vCount1)
        {
          vP2 = vCount1;
        }
        vBA = null;
        if (vCount1>0)
        {
          vBA = iDB.QueryTaskIdsGet(vH, vP1/*s*/, vP2/*e*/, false);
        }
        if (vBA==null||vBA.size()<=1) //when vBA.size()>1 ==> ResultSet not expired
        {
          break;
        }
        // The handle is closed as soon as the last batch has been fetched, before its chunks run.
        if ((vP2>=vCount1)&&vH!=null)
        {
          try
          {
            iDB.QueryTaskIdsClose(vH);
            vH = null;
          }
          catch (Throwable e)
          {
          }
        }
        int vIndex, vJndex, vMax2, vP3;
        String[] vIds;

        vIndex = 1;
        vJndex = vLimit;
        vMax2 = vBA.size() - 1;
        while (vIndex<=vMax2)
        {
          // Element 0 of a batch is not an id, so chunks cover indexes 1 to size - 1.
          vP3 = vIndex + vJndex - 1; //look ahead ...
          if (vP3>vMax2)
          {
            vP3 = vMax2;
          }
          vIds = new String[vP3 - vIndex + 1];
          synchronized (vBA)
          {
            for (int i=vIndex;i<=vP3;i++)
            {
              vIds[i - vIndex] = (String) vBA.elementAt(i);
            }
          }
          try
          {
            if ("CancelTask".equals(aAction))
            {
              iContrWorker2.WaitUntilNotOnHold(); //Block here to stop querying in an inefficient manner
              DoCancelTask(vIds);
            }
            else if ("HoldTask".equals(aAction))
            {
              HoldTask(vIds, true, null);
            }
            else if ("ReleaseTask".equals(aAction))
            {
              HoldTask(vIds, false, null);
            }
            else if ("HoldTaskUntil".equals(aAction))
            {
              HoldTask(vIds, true, (Date) aResultAction.get("P2"));
            }
            else if ("SetPriority".equals(aAction))
            {
              SetTaskPriority(vIds, (Byte) aResultAction.get("P2"));
            }
            else if ("MoveToHistory".equals(aAction))
            {
              iHisController.MoveToHistory(vIds, false, aResultAction!=null ? (String) aResultAction.get("CLT-ID") : null);
            }
            else if ("MoveToTrash".equals(aAction))
            {
              iHisController.MoveToTrash(vIds);
            }
            else if ("AM_his".equals(aAction)||"AM_trash".equals(aAction))
            {
              // Stale auto-move work sets vCount to MAX_VALUE, which ends the outer loop after
              // this batch; the remaining chunks of the batch test validity again.
              if (!iAMRulesHandler.IsValidWork(aResultAction))
              {
                vCount = Integer.MAX_VALUE;
                sLogger.debug("AutoMove rules:skipping ... (new rules or more recent requests)");
              }
              else
              {
                if (sLogger.isDebugEnabled())
                {
                  sLogger.debug("AutoMove rules:" + aAction + ":" + vP1 + " - " + vP2 + " / " + vCount1);
                }
                iAMRulesHandler.WhenTasksMoved(aResultAction, vIds.length);
                vCount2 += vIds.length;
                if ("AM_his".equals(aAction))
                {
                  iHisController.MoveToHistory(vIds, true, null); //CLT-ID is always null
                }
                else
                {
                  iHisController.MoveToTrash(vIds);
                }
              }
            }
            else if ("DeleteByFilter".equals(aAction))
            {
              DeleteTasks(vIds);
            }
            else if ("ConsiderCanceled".equals(aAction))
            {
              DoConsiderCanceled(vIds);
            }
          }
          catch (Throwable e)
          {
            // A failing chunk is logged at debug level, and the next chunk still runs.
            sLogger.debug("", e);
          }
          vIndex = vP3 + 1;
          if (vIndex>vMax2)
          {
            break;
          }
        }//while (vMax2)
        vP1 = vP2 + 1;
        if (vP1>vCount1)
        {
          break;
        }
      }//while
    }
    catch (Throwable e)
    {
      sLogger.debug("", e);
    }
    finally
    {
      if (vH!=null)
      {
        try
        {
          iDB.QueryTaskIdsClose(vH);
          vH = null;
        }
        catch (Throwable e)
        {
        }
      }
    }

    // Only history actions report back, with the number of tasks moved.
    if (vCount2>=0)
    {
      iAMRulesHandler.WhenRuleRan(aCrit, vCount2);
    }

  }

  //----------------- private helper class  -------------------------
  private class TContrWorker implements Runnable, TM_IBackgroundWorker
  {
    /**
     * One background thread over a SimpleQueue of Hashtable entries, plus a vector of urgent
     * entries that run first. Hold and Release form a counter that pauses the thread and callers
     * of WaitUntilNotOnHold. SetStopWhenEmpty lets the thread finish the remaining entries and
     * exit.
     */
    private String iName;
    private SimpleQueue iRPCQueue;
    private Vector iUrgentRPCs;
    /**
     * Reusable noop entry that only wakes the thread, for urgent submissions and stop requests.
     */
    private SimpleQueueEntry iDummyTrigger;
    private Thread iThread = null;
    /**
     * Operation and id of the entry being run; when it throws, a failure event named after the
     * operation plus "_failed" is broadcast for that id.
     */
    private String iCurrOp;
    private Object iCurrId;
    /**
     * Hold counter: any value above 0 pauses the thread.
     */
    private short iOnHold = 0;
    private boolean iStopWhenEmpty = false;

    //------------------------- Singlethread ctor
    TContrWorker(String aName)
    {
      iName = aName;
      iRPCQueue = new SimpleQueue(40, 10);
      iUrgentRPCs = new Vector(10);
      Hashtable vHop = new Hashtable(1);
      vHop.put("M", sNoOp);
      iDummyTrigger = new SimpleQueueEntry(vHop);
    }

    void Start()
    {
      // The queue is reactivated on every Start; a thread is created only when none is running.
      // A thread ending after SetStopWhenEmpty is awaited first, so the restarted worker accepts
      // and runs new entries.
      Thread vOld = iThread;
      if (iStopWhenEmpty&&vOld!=null)
      {
        try
        {
          vOld.join();
        }
        catch (Throwable e)
        {
        }
        iThread = null;
      }
      iStopWhenEmpty = false;
      iRPCQueue.StartWorking();
      if (iThread==null)
      {
        iThread = new Thread(this, iName);
        iThread.setDaemon(true);
        iThread.start();
      }
    }

    /**
     * Deactivates the queue; the thread leaves its loop when the queue stops being active or
     * reports that through an exception.
     */
    void Stop()
    {
      iRPCQueue.StopWorking();
    }

    /**
     * Discards pending entries, logging their count, and waits until run has cleared iThread.
     */
    void StopAndWait()
    {
      iStopWhenEmpty = true;
      int vNbr = iRPCQueue.NbrOfEntries();
      sLogger.info(iName + ":ommitting entries:" + vNbr);
      iRPCQueue.Reset();
      iRPCQueue.StopWorking();
      while (iThread!=null)
      {
        try
        {
          this.wait(600);
        }
        catch (Throwable e)
        {
        }
      }
    }

    //Controls henceforth the use of the queue
    synchronized void Hold()
    {
      // Nested holds need the same number of Release calls.
      ++iOnHold;
    }

    synchronized void Release()
    {
      // Extra releases clamp at 0, and waiters are woken on every call.
      --iOnHold;
      if (iOnHold < 0)
      {
        iOnHold = 0;
      }
      this.notifyAll();
    }

    synchronized void WaitUntilNotOnHold()
    {
      // Waiters recheck at least every 10 seconds, even without a notify.
      while (iOnHold > 0)
      {
        try
        {
          this.wait(10000);
        }
        catch (Throwable e)
        {
        }
      }
    }

    //No more actions allowed except we want to throw the worker away ...
    void SetStopWhenEmpty()
    {
      iStopWhenEmpty = true;
      //Gets him out when busy waiting for new requests ...
      iRPCQueue.AddQueueEntry(iDummyTrigger);
    }

    /**
     * Polls up to aMaxRetries times, aSleepTime milliseconds apart, and returns without reporting
     * whether the queue emptied.
     */
    void WaitUntilEmpty(int aMaxRetries, long aSleepTime)
    {
      int vRetries = aMaxRetries;
      while (vRetries>0&&iRPCQueue.NbrOfEntries()>0)
      {
        --vRetries;
        try
        {
          Thread.sleep(aSleepTime);
        }
        catch (Throwable e)
        {
        }
      }
    }

    SimpleQueue GetQueue()
    {
      return iRPCQueue;
    }

    //------------------------ TM_IBackgroundWorker ------
    public void Submit(Object aInput, boolean aHighPrio)
    {
      // Once stopping, new submissions are dropped.
      if (iStopWhenEmpty)
      {
        return;
      }
      if (aHighPrio)
      {
        iUrgentRPCs.addElement(aInput);
        iRPCQueue.AddQueueEntry(iDummyTrigger);
      }
      else
      {
        iRPCQueue.AddQueueEntry(new SimpleQueueEntry(aInput));
      }
    }
    //------------------------- Runnable
    public void run()
    {
      SimpleQueueEntry vEntry = null; //regular entry still to be handled
      boolean vKeepRunning = true;
      while (vKeepRunning&&iRPCQueue.IsActive())
      {
        WaitUntilNotOnHold();
        try
        {
          try
          {
            SimpleQueueEntry vCurrent;
            if (vEntry==null)
            {
              vCurrent = iRPCQueue.GetHeadEntry();
            }
            else
            {
              vCurrent = vEntry;
            }
            vEntry = null;
            // The regular entry already taken from the queue waits until every urgent entry has
            // run.
            while (iUrgentRPCs.size()>0)
            {
              Hashtable vUrgent = (Hashtable) iUrgentRPCs.remove(0);
              //keeps the regular entry when an urgent one fails
              vEntry = vCurrent;
              DoASyncRPC(vUrgent);
            }

            if (vCurrent!=null)
            {
              vEntry = null;
              DoASyncRPC((Hashtable) vCurrent.GetTaskDescription());
            }
          }
          catch (SimpleQueueNotActiveException e)
          {
            // A deactivated queue ends the loop.
            vKeepRunning = false;
          }
          catch (Throwable e)
          {
            sLogger.error("", e);
            // Only failures with a known current id are broadcast, as an event named after the
            // operation plus "_failed".
            if (iCurrId!=null)
            {
              Hashtable vTE = TM_TTask.CreateTaskEvent(iCurrId, iCurrOp + "_failed", null, null, null, null);
              vTE.put("Exception", BG_EException.ThrowExc(e));
              iEventHandler.Broadcast(vTE);
            }
          }
        }
        finally
        {
          iCurrOp = null;
          iCurrId = null;
        }
        // When stopping, the loop continues only while entries are left.
        if (iStopWhenEmpty)
        {
          vKeepRunning = iRPCQueue.NbrOfEntries()>0;
        }
      }//while
      // Cleared on exit, so Start creates a new thread and StopAndWait stops waiting.
      iThread = null;
    }
//-------------------------------------------------------

    private void DoASyncRPC(Hashtable aEntry) throws Exception
    {
      // Dispatches on "M". Depending on the method, "P1" holds a task id list, a filter set for
      // IterateAndDo, a single id, a queue name or a hashtable; unknown methods do nothing.
      String vM = (String) aEntry.get("M");
      iCurrOp = vM;
      if ("CancelTask".equals(vM))
      {
        WaitUntilNotOnHold();
        Object vObj = aEntry.get("P1");
        if (vObj instanceof BG_TList)
        {
          iCurrId = vObj;
          BG_TList vList = (BG_TList) vObj;
          DoCancelTask(List2StrArr(vList));
        }//if
        else if (vObj instanceof List)
        {
          // TM_TProxy.CancelTask(String) and (List, reason) send the ids as a plain list
          iCurrId = vObj;
          DoCancelTask((String[]) ((List) vObj).toArray(new String[0]));
        }
        else if (vObj instanceof DB_TFilterSet)
        {
          iCurrId = ((DB_TFilterSet) vObj).AsWhereClauseString();
          IterateAndDo((DB_TFilterSet) vObj, vM, null);
        }
      }
      else if ("Delete".equals(vM))
      {
        String vId = (String) aEntry.get("P1");
        iCurrId = vId;
        DeleteTask(vId);
      }
      else if ("DeleteByFilter".equals(vM))
      {
        DB_TFilterSet vCrit = (DB_TFilterSet) aEntry.get("P1");
        IterateAndDo(vCrit, vM, null);
      }
      else if ("MoveToTrash".equals(vM)||"AM_trash".equals(vM))
      {
        Object vObj = aEntry.get("P1");
        if (vObj instanceof BG_TList)
        {
          iCurrId = vObj;
          BG_TList vList = (BG_TList) vObj;
          iHisController.MoveToTrash(List2StrArr(vList));
        }//if
        else if (vObj instanceof DB_TFilterSet)
        {
          iCurrId = ((DB_TFilterSet) vObj).AsWhereClauseString();
          IterateAndDo((DB_TFilterSet) vObj, vM, aEntry);
        }
      }
      else if ("MoveToHistory".equals(vM)||"AM_his".equals(vM))
      {
        Object vObj = aEntry.get("P1");
        if ("AM_his".equals(vM))
        {
          SyncBeforeDoingNextAMHistoryRule();
        }
        if (vObj instanceof BG_TList)
        {
          iCurrId = vObj;
          BG_TList vList = (BG_TList) vObj;
          iHisController.MoveToHistory(List2StrArr(vList), false, (String) aEntry.get("CLT-ID"));
        }//if
        else if (vObj instanceof DB_TFilterSet)
        {
          iCurrId = ((DB_TFilterSet) vObj).AsWhereClauseString();
          IterateAndDo((DB_TFilterSet) vObj, vM, aEntry);
        }
      }
      else if ("AM_m2hrm2h".equals(vM)||"AM_m2hrdel".equals(vM)
        ||"AM_delrdel".equals(vM) ||
          "AM_delrm2h".equals(vM))
      {
        Object vObj = aEntry.get("P1");
        if (vObj instanceof BG_TList)
        {
          iCurrId = vObj;
          BG_TList vList = (BG_TList) vObj;
          // Single-id history rules only; a list of any other size throws.
          if (vList.size()!=1)
          {
            throw new Exception("to be implemented (37)");
          }
          iHisController.DoHis(iRPCQueue, (String) vList.firstElement(), vM, aEntry);
        }//if
        else if (vObj instanceof DB_TFilterSet)
        {
          iCurrId = ((DB_TFilterSet) vObj).AsWhereClauseString();
          iHisController.IterateAndDoHis(iRPCQueue, (DB_TFilterSet) vObj, vM, aEntry);
        }

      }
      else if ("AM_qr".equals(vM))
      {
        String[] vQus = (String[]) aEntry.get("P1");
        ReInitializeQueueContents(vQus);
      }
      else if ("AM_dbcc".equals(vM))
      {
        RunDBCCRule();
      }
      else if ("MoveJobToHistory".equals(vM))
      {
        String vJKey = (String) aEntry.get("P1");
        iHisController.MoveJobToHistory(vJKey);
      }
      else if ("Moved".equals(vM)||"M_AMR".equals(vM))
      {
        Hashtable vTask = (Hashtable) aEntry.get("P1");
        Hashtable vCrit = (Hashtable) aEntry.get("P5");
        iCurrId = vTask;
        iHisController.MovedToHistory(vTask, vCrit);
      }
      else if ("HUE_op".equals(vM))
      {
        String[] vTaskId = (String[]) aEntry.get("P1");
        HoldTask(vTaskId, false, null);
      }
      else if (sDelQueOp.equals(vM))
      {
        String vQueueName = (String) aEntry.get("P1");
        DeleteQueue(vQueueName);
      }
      else if ("HoldTask".equals(vM)||"ReleaseTask".equals(vM))
      {
        Object vObj = aEntry.get("P1");
        if (vObj instanceof DB_TFilterSet)
        {
          iCurrId = ((DB_TFilterSet) vObj).AsWhereClauseString();
          IterateAndDo((DB_TFilterSet) vObj, vM, null);
        }
      }
      else if ("HoldTaskUntil".equals(vM)||"SetPriority".equals(vM))
      {
        Object vObj = aEntry.get("P1");
        if (vObj instanceof DB_TFilterSet)
        {
          iCurrId = ((DB_TFilterSet) vObj).AsWhereClauseString();
          IterateAndDo((DB_TFilterSet) vObj, vM, aEntry);
        }
      }
      else if ("ConsiderCanceled".equals(vM))
      {
        // Builds the filter: task name in column 3, column 18 in "4" or "3", and column 9 at most
        // the given date when one is present. The second AddAnd joins the date filter only in that
        // case.
        String vTaskName = (String) aEntry.get("P1");
        Date vTTOV = (Date) aEntry.get("P2");
        String[] vA2 = new String[2];
        vA2[0] = "4";
        vA2[1] = "3";
        DB_TFilterSet vCrit = new DB_TFilterSet();

        if (vTTOV!=null)
        {
          vCrit.Add(new DB_TFilter(TM_IIF.sWIPCols[9], " <= ", vTTOV));
        }
        vCrit.Add(new DB_TFilter(TM_IIF.sWIPCols[18], " in ", vA2));
        vCrit.Add(new DB_TFilter(TM_IIF.sWIPCols[3], " = ", vTaskName));
        vCrit.AddAnd();
        if (vTTOV!=null)
        {
          vCrit.AddAnd();
        }

        iCurrId = vCrit.AsWhereClauseString();
        IterateAndDo(vCrit, vM, aEntry);
      }
      else if (sNoOp.equals(vM))
      {
        ;    //nothing to do
      }
    }//DoASyncRPC
  }

//----

  private static String[] List2StrArr(BG_TList aList)
  {
    // Null gives an empty array; elements must be strings.
    String[] ret;
    if (aList==null)
    {
      ret = new String[0];
    }
    else
    {
      ret = new String[aList.size()];
      int vIndex = 0;
      Enumeration vEnum = aList.elements();
      while (vEnum.hasMoreElements())
      {
        ret[vIndex] = (String) vEnum.nextElement();
        vIndex++;
      }//while
    }
    return ret;
  }

  private static int FindStr(String[] aIds, String aId)
  {
    // Index of the first equal entry, or -1 when there is none.
    int vRet = -1;
    for (int i=0;vRet==-1&&i<aIds.length;i++)
    {
      if (aId.equals(aIds[i]))
      {
        vRet = i;
      }

    }//for
    return vRet;
  }


  private long Timings(String aMsg, long aLastOne)
  {
    // Call with 0 to log a start and get the current time; pass that time back to log the elapsed
    // milliseconds.
    long vNew = 0;
    if (aLastOne==0)
    {
      sLogger.info(aMsg + " started.");
      vNew = System.currentTimeMillis();
    }
    else
    {
      vNew = System.currentTimeMillis();
      sLogger.info(aMsg + " millis:" + String.valueOf(vNew - aLastOne));
    }
    return vNew;
  }


  private static String[] CSV2Arr(String aCSV)
  {
    // Splits on semicolons, so "CPU;CPU_LIGHT;CPU_HEAVY" gives three names.
    return aCSV.split(";");
  }


  //---------------------------------------------------------------
  //Debugging support:
  //----------------

  //returns Vector of String (description of each container linked queue)
  Vector ListLinkedContainers()
  {
    // One description string per container-linked queue; empty when none exist.
    Vector vRet;
    if (iContainerLinkedQueues==null)
    {
      vRet = new Vector(1);
    }
    else
    {
      vRet = new Vector(1+iContainerLinkedQueues.length);
      for (int i=0;i<iContainerLinkedQueues.length;i++)
      {
        vRet.addElement(iContainerLinkedQueues[i].toString());
      }
    }
    return vRet;
  }

  private void AddContainerLinkedQueue(BG_TURL aURL, String aQueueName)
  {
    // The heavy, normal and light queues all get the same name here.
    TContainerLinkedQueue vQueue = new TContainerLinkedQueue(aURL, aQueueName, aQueueName, aQueueName);
    if (iContainerLinkedQueues==null)
    {
      iContainerLinkedQueues = new TContainerLinkedQueue[1];
      iContainerLinkedQueues[0] = vQueue;
    }
    else
    {
      TContainerLinkedQueue[] vTemp = new TContainerLinkedQueue[iContainerLinkedQueues.length+1];
      System.arraycopy(iContainerLinkedQueues, 0, vTemp, 0, iContainerLinkedQueues.length);
      vTemp[vTemp.length-1] = vQueue;
      iContainerLinkedQueues = vTemp;
    }
  }

  private String FindContainerLinkedQueue(BG_TURL aURL, int aLoad)
  {
    // The first entry whose URL is an ancestor of aURL decides; null when none matches.
    String vRet = null;
    if (iContainerLinkedQueues!=null)
    {
      for (int i=0;vRet==null&&i<iContainerLinkedQueues.length;i++)
      {
        vRet = iContainerLinkedQueues[i].GetMatchingQueue(aURL, aLoad);
      }
    }
    return vRet;
  }

  /**
   * Maps inputs below a container URL to a queue by load level, with the same thresholds as
   * CalcQueueForSubmittingIn.
   */
  private static class TContainerLinkedQueue
  {
    BG_TURL iURL;
    String iHeavyQueue;
    String iNormQueue;
    String iLightQueue;

    TContainerLinkedQueue(BG_TURL aURL, String aHeavyQueue, String aNormQueue, String aLightQueue)
    {
      iURL = aURL;
      iHeavyQueue = aHeavyQueue;
      iNormQueue = aNormQueue;
      iLightQueue = aLightQueue;
    }

    public String toString()
    {
      return iURL.toString2() + " " + iHeavyQueue + " " + iNormQueue + " " + iLightQueue;
    }

    String GetMatchingQueue(BG_TURL aURL, int aLoad)
    {
      // Example: load 51 gives the heavy queue, -51 the light one, and anything from -50 to 50 the
      // normal one.
      String vRet = null;
      if (iURL.IsAncestorOf(aURL))
      {
        if (aLoad>50)
        {
          vRet = iHeavyQueue;
        }
        else if (aLoad< -50)
        {
          vRet = iLightQueue;
        }
        else
        {
          vRet = iNormQueue;
        }
      }
      return vRet;
    }
  }

  /**
   * Caps running tasks across the regulated queues at iMaxConc, counting registrations keyed by
   * request id. Sleep lets a queue wait until a task unregisters or the timeout passes.
   */
  private static class TQRegulator implements TM_IQRegulator
  {
    private Hashtable<String, String> iRunningTasks;
    private int iMaxConc;
    private boolean iEnb;
    private Object iSyncObj1 = new Object();
    private int iHits = 0;

    TQRegulator(int aMxConc, boolean aEnb)
    {
      iMaxConc = aMxConc;
      iEnb = aEnb;
      iRunningTasks = new Hashtable<String, String>(30);
    }

    //----------- TM_IQRegulator
    public synchronized boolean RegisterRunningTask(String aReqId, String aTaskId, boolean aApplySpecial)
    {
      iHits++;

      boolean vSt = false;
      int vSZ = 0;
      synchronized (iRunningTasks)
      {
        // Admits when regulation is off, when the caller doesn't ask for it, or when fewer than
        // iMaxConc tasks are registered. With iMaxConc 4 and 4 registered, a special request is
        // refused.
        vSZ = iRunningTasks.size();
        //apply property ...
        if (!iEnb||!aApplySpecial||vSZ<iMaxConc)
        {
          iRunningTasks.put(aReqId, aTaskId);
          vSt = true;
        }
      }
      if (!vSt&&sLogger.isDebugEnabled())
      {
        sLogger.debug("RegisterRunningTask failed for " + aTaskId + " (" + vSZ + "/" + iMaxConc + ")");
      }
      return vSt;
    }

    public void UnRegisterRunningTask(String aReqId)
    {
      // Waiters in Sleep are woken after each removal.
      iRunningTasks.remove(aReqId);
      synchronized (iSyncObj1)
      {
        iSyncObj1.notifyAll();
      }
    }

    public void Sleep(long aTimeOut)
    {
      synchronized (iSyncObj1)
      {
        try
        {
          iSyncObj1.wait(aTimeOut);
        }
        catch (Throwable e)
        {
        }
      }
    }
    //----------- end TM_IQRegulator

    Hashtable<String, Object> GetDebugInfo()
    {
      // RunningTasks holds the live table or "None"; Slot requests counts every
      // RegisterRunningTask call.
      Hashtable<String, Object> ret = new Hashtable<String, Object>(10);
      if (iRunningTasks.size()>0)
      {
        ret.put("RunningTasks", iRunningTasks);
      }
      else
      {
        ret.put("RunningTasks", "None");
      }
      ret.put("Slot requests", iHits);
      ret.put("Active", iEnb);
      ret.put("MxConc", iMaxConc);
      return ret;
    }
  }

  //Dumps configuration and run info as XML to the given writer ...
  private class TInfoDumper implements Observer
  {
    /**
     * Target of the Write helpers during one DumpInfo call.
     */
    private OutputStreamWriter iOut;

    //-------------------- Observer
    public void update(Observable aO, Object aO1)
    {
      // Only an OutputStreamWriter argument triggers a dump; errors are logged.
      if (aO1==null||!(aO1 instanceof OutputStreamWriter))
      {
        return;
      }
      try
      {
        DumpInfo((OutputStreamWriter) aO1);
      }
      catch (Throwable e)
      {
        sLogger.error("Problem dumping info.", e);
      }
    }
    //-------------------- end Observer


    //------------- misc helpers
    private synchronized void DumpInfo(OutputStreamWriter aOut) throws IOException
    {
      // Synchronized because the writer is kept in a field that the helpers share.
      iOut = aOut;

      Hashtable vLinkerDebugInfo = iTaskLinker.GetDebugInfo();
      Hashtable vQRDebugInfo = GetQRDebugInfo();
      Hashtable vDevDebugInfo = GetDevDebugInfo();
      String vDynQueueEnabled = TM_TQueue.IsDynQueueEnabled() ? "true":"false";
      String vDBURL = iDB==null?"":iDB.GetDBUrl();

      Vector vProxies = null;
      try
      {
        String vHostAddress = InetAddress.getLocalHost().getHostAddress();
        // Proxy information is optional; any failure, including an unset listener, leaves it out.
        vProxies = (Vector) iBGMEventListener.GetDebugInfo(vHostAddress).get("Proxies");
      }
      catch (Throwable e1)
      {
      }

      Vector vSats = (Vector) vLinkerDebugInfo.get("Satellites");
      vLinkerDebugInfo.get("RefusedSatellites");
      Hashtable vBoundQueues = (Hashtable) vLinkerDebugInfo.get("BoundQueuesPerHost");

      Vector vTemp = null;
      Object vObj = null;
      vTemp = (Vector) vQRDebugInfo.remove("QRQueues");

      vObj = vQRDebugInfo.remove("RunningTasks");

      final String vTagConfig = "config";
      final String vTagBoundQueues = "boundqueues";
      final String vTagTQueues = "taskqueues";
      final String vTagQRQueues = "qrqueues";
      final String vTagDevQueues = "devqueues";
      final String vTagPropType = "properties";
      // Output is three blocks in a row: config, version and runinfosample. Tag names are written
      // as given, and only element text is escaped.
      WriteTag(vTagConfig, false);
      //static part ...
      WriteElem("DynamicEnabled", vDynQueueEnabled);
      WriteElem("Database", vDBURL);
      //dynamic parts ...
      WriteTag(vTagBoundQueues, false);
      WriteBoundQueues(vBoundQueues);
      WriteTag(vTagBoundQueues, true);

      WriteTag(vTagTQueues, false);
      WriteHashtable("taskqueue", "task", "queue", iTaskQueuesInfo);
      WriteTag(vTagTQueues, true);

      WriteTag(vTagQRQueues, false);
      WriteVector("qrqueue", vTemp);
      WriteTag(vTagQRQueues, true);

      WriteTag(vTagDevQueues, false);
      WriteHashtable("devqueue", "device", "queue", vDevDebugInfo);
      WriteTag(vTagDevQueues, true);

      WriteTag(vTagConfig, true);

      final String vTagVersion = "version";
      WriteTag(vTagVersion, false);
      WriteElem("majorversion", BG_TBuildInfo.GetMajorVersion());
      WriteElem("buildnumber", BG_TBuildInfo.GetBuildNumber());
      WriteElem("builddate", BG_TBuildInfo.GetDate());
      WriteTag(vTagVersion, true);

      final String vTagRunInfo = "runinfosample";
      final String vTagQRInfo = "qrinfo";
      final String vTagProxies = "proxies";
      final String vTagSats = "satellites";
      final String vTagRefSats = "refusedsatellites";
      final String vTagRunSince = "runningsince";

      WriteTag(vTagRunInfo, false);

      WriteTag(vTagQRInfo, false);
      WriteHashtable("qr", "k", "v", vQRDebugInfo);
      WriteTag(vTagQRInfo, true);

      WriteTag(vTagProxies, false);
      WriteVector("proxy", vProxies);
      WriteTag(vTagProxies, true);

      WriteTag(vTagSats, false);
      WriteVector("host", vSats);
      WriteTag(vTagSats, true);

      WriteTag(vTagRunInfo, true);
    }

    private void WriteTag(String aTagLabel, boolean aClose) throws IOException
    {
      iOut.write("<");
      if (aClose)
      {
        iOut.write("/");
      }
      iOut.write(aTagLabel);
      iOut.write(">");
    }

    private void WriteElem(String aTagLabel, String aData) throws IOException
    {
      WriteTag(aTagLabel, false);
      iOut.write(escapeElementEntities(aData));
      WriteTag(aTagLabel, true);
    }

    private void WriteVector(String aElemStr, Vector aData) throws IOException
    {
      // Null data writes nothing; each element is written through its toString.
      if (aData==null)
      {
        return;
      }
      Iterator iter = aData.iterator();
      Object vObj;
      while (iter.hasNext())
      {
        vObj = iter.next();
        WriteElem(aElemStr, vObj.toString());
      }//while
    }

    private void WriteHashtable(String aElemStr, String aElemStr1, String aElemStr2, Hashtable aData) throws IOException
    {
      // Example: WriteHashtable("devqueue","device","queue",{d1=q1}) writes
      // <devqueue><device>d1</device><queue>q1</queue></devqueue>.
      if (aData==null)
      {
        return;
      }
      Map.Entry vEntry;

      Iterator iter = aData.entrySet().iterator();
      while (iter.hasNext())
      {
        vEntry = (Map.Entry) iter.next();
        WriteTag(aElemStr, false);
        WriteElem(aElemStr1, vEntry.getKey().toString());
        WriteElem(aElemStr2, vEntry.getValue().toString());
        WriteTag(aElemStr, true);
      }//while

    }

    private void WriteBoundQueues(Hashtable aData) throws IOException
    {
      // Each host key must map to a Vector of queue names.
      if (aData==null)
      {
        return;
      }
      final String vTagBoundQu = "boundqueue";
      Map.Entry vEntry;
      Iterator iter = aData.entrySet().iterator();
      while (iter.hasNext())
      {
        vEntry = (Map.Entry) iter.next();
        WriteTag(vTagBoundQu, false);
        WriteElem("host", (String) vEntry.getKey());
        WriteVector("queue", (Vector) vEntry.getValue());
        WriteTag(vTagBoundQu, true);
      }//while
    }


    /**
     * Escapes &, < and > for element text. A buffer is built only at the first such character, for
     * example "a<b" becomes "a&lt;b"; otherwise the same string is returned.
     */
    private String escapeElementEntities(String aStr)
    {
      char vC;
      StringBuffer vRet = null;
      String vSub;
      for (int i=0;i<aStr.length();i++)
      {
        vC = aStr.charAt(i);
        switch (vC)
        {
          case '&':
            vSub = "&amp;";
            break;
          case '<':
            vSub = "&lt;";
            break;
          case '>':
            vSub = "&gt;";
            break;
          default:
            vSub = null;
        }
        if (vRet==null)
        {
          if (vSub!=null)
          {
            vRet = new StringBuffer(aStr.length() + 20);
            vRet.append(aStr.substring(0, i));
            vRet.append(vSub);
          }
        }
        else
        {
          if (vSub==null)
          {
            vRet.append(vC);
          }
          else
          {
            vRet.append(vSub);
          }
        }//if
      }//for
      return vRet==null ? aStr : vRet.toString();
    }
  }
}//class
