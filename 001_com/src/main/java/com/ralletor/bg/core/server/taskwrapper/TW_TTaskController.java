/*
 * Hosts task implementations in one process, either behind a BGM server (CORBA mode) or directly
 * from ticket files named on the command line, and routes their calls to remote services. Tickets
 * become task wrappers through CreateTaskWrapper, are registered by ID in iTasks, and are queued
 * on iTaskQueue for worker threads started by StartNewWorker; run() picks RunCorba or RunDirect
 * and then waits for the workers. Task-facing calls such as SetStage, AddMessage and FinishTask
 * print to stdout when offline and otherwise go through lazily built proxies to the task manager
 * and other servers. Cancel and shutdown requests first pass through optional handler vetoes, and
 * a watchdog thread ends the process if tasks linger after shutdown. While a capturing task runs,
 * stdout and stderr are forwarded into that task's log through println.
 */
package com.ralletor.bg.core.server.taskwrapper;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TStreamException;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.log.Log_TProxy;
import com.ralletor.bg.core.server.products.bs.bgmware.P_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.templatenames.T_IProxyProvider;
import com.ralletor.bg.core.server.templatenames.T_TDefaultProxyProvider;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.OutForwarder;
import com.ralletor.bg.core.server.utl.OutRedirector;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.dorviza.wf.swft.srv.WM_TProxy;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observer;
import java.util.Vector;

class TW_TTaskController implements Runnable, BGM_IHandler, OutForwarder {

    /**
     * Cached server host, shared by every controller in the process; BGServerHost fills it once
     * and nothing here resets it, so the offline flag only matters on the first call.
     */
    private static String sMasterHost = null;
    private final static String sResourcesTasksKey = "Resources/Tasks/";
    /**
     * Config-server key that CalcTempDirSpec reads when no task.tempdir property is set.
     */
    private final static String sTasksTempDirKey =
        sResourcesTasksKey + "TempDir";
    /**
     * Set from task.intermediateevents in the static block; when false, SetStage drops stages
     * flagged as intermediate in online mode.
     */
    private static boolean sIntermediateEvents = false;
    /**
     * Both redirection flags are fixed at class load from the task.oredir and
     * task.oredir.neverstop properties.
     */
    private final static boolean sDoORedirection;
    private final static boolean sORedirectionNeverStop;
    /**
     * The millisecond clock modulo 10000 at class load, so a value from 0 to 9999 that is put into
     * temp file names to set them apart between processes.
     */
    private static String sAlmostUnique = null;
    /**
     * False only when the task.donotwritetickets property is above 0; CreateTaskOffLineHelper then
     * skips writing derived tickets.
     */
    private final static boolean sDTTicketsToFile;

    final static String sPromptThreadName = "ControllerPrompt";

    final static String sMsgSeverity = "Severity";
    final static String sMsgMessage = "Message";
    final static String sMsgParameters = "Parameters";

    /**
     * Numbers derived-ticket files; it is static, so numbering continues across controllers in the
     * same process.
     */
    private static int sDTCounter = 0;
    private static String sTempDirSpec = null;

    private static int sMaxWorkerThreads = 5;
    /**
     * Pending handlers added by SetCancelHandler and SetShutDownHandler; each controller's
     * constructor takes out the first one whose package matches its task class.
     */
    private static ArrayList sTaskCancelHandlers = new ArrayList(5);
    private static ArrayList sTaskShutDownHandlers = new ArrayList(5);
    private static TW_ITaskFactory sTaskFactory = null;
    private static BGM_IHandler sTWInterfaceExtension = null;
    /**
     * These are static despite their instance-style prefix, so the last controller that associates
     * a handler sets it for all controllers.
     */
    private static TW_ITaskCancelHandler iTaskCancelHandler = null;
    private static TW_ITaskShutDownHandler iTaskShutDownHandler = null;

    private static TEventSender sEventSender = null;

    private int iMaxWorkerThreads;
    private boolean iOffLine, iCorba, iThreadSafe, iRunPrompt, iShuttingDown;
    private Class iTaskClass;
    private TW_ITaskFactory iTaskFactory;
    private SimpleQueue iTaskQueue;
    /**
     * Maps a task ID to its TW_TTask, or to a Byte marker when CancelTask ran for an ID that was
     * not registered yet.
     */
    private Hashtable iTasks;
    /**
     * Maps a worker thread's name to the task it runs; CurrentTask and output redirection depend
     * on it.
     */
    private Hashtable iTaskThreads;
    /**
     * Task whose output is being captured; iLastActiveTID keeps the ID that println logs to and
     * stays set after iActiveT goes back to null.
     */
    private TW_TTask iActiveT;
    private String iLastActiveTID;
    private TW_ITaskPrompt iPrompt;
    /**
     * -1 marks a server (see IsServer); in CORBA mode the value is also handed to EventLoop.
     */
    private int iTimeOut;
    String iServerName;
    private boolean iIsCanceled;
    private Vector iWorkers;
    /**
     * iTiCounter numbers offline task IDs for both submitted tickets and subtasks; iTmpCounter
     * numbers temp file names.
     */
    private long iTiCounter, iTmpCounter;

    /**
     * Each proxy has its own lock object, used only for double-checked lazy creation in its
     * getter.
     */
    private TM_TProxy iTMProxy;
    private Object iTMProxyLock = new Object();
    private WM_TProxy iWMProxy;
    private Object iWMProxyLock = new Object();
    private Log_TProxy iLogProxy;
    private CFS_TProxy iCFSProxy;
    private Object iCFSProxyLock = new Object();
    private AT_TProxy iATProxy;
    private Object iATProxyLock = new Object();
    private J_TProxy iJProxy;
    private Object iJProxyLock = new Object();
    private P_TProxy iProductProxy;
    private Object iPProxyLock = new Object();
    private FS_TProxy iFSProxy;
    private Object iFSProxyLock = new Object();
    private CW_TProxy iCWProxy;
    private Object iCWProxyLock = new Object();
    /**
     * Only built in CORBA mode; in direct mode it stays null, so ShutDown and the Execute cleanup
     * cannot be used there.
     */
    private TW_TBGMServer iBGMServer;
    private T_TDefaultProxyProvider iTNProxies;
    private TRedirHandler iRedirHandler;

    static {
        boolean useFile = true;
        //---------------------------------------------
        // Special case to ensure no ticketfiles are written
        //---------------------------------------------
        try {
            // Integer.getInteger returns the default when the property is missing or not a number,
            // so unset means ticket files are written.
            if (Integer.getInteger("task.donotwritetickets", 0).intValue() > 0) {
                useFile = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        sDTTicketsToFile = useFile;
        //---------------------------------------
        // OUT(ERR) redirection
        //---------------------------------------
        boolean bOR = true;
        boolean bNeverStop = false;
        try {
            int orVal = Integer.getInteger("task.oredir", 1).intValue();
            if (orVal <= 0) {
                bOR = false;
            }
            // The default of 1 makes never-stop the normal case: once started, redirection is only
            // undone when this property is set to 0 or below.
            int nsVal = Integer.getInteger("task.oredir.neverstop", 1).intValue();
            if (nsVal > 0) {
                bNeverStop = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        sDoORedirection = bOR;
        sORedirectionNeverStop = bNeverStop;
        try {
            sAlmostUnique =
                String.valueOf(System.currentTimeMillis() % 10000);
        }
        catch (Throwable t) {
        }
        finally {
            if (sAlmostUnique == null) {
                sAlmostUnique = "";
            }
        }
        // Also defaults to 1, so intermediate stage events are sent unless the property is set to
        // 0 or below.
        if (Integer.getInteger("task.intermediateevents", 1).intValue() > 0) {
            sIntermediateEvents = true;
        }
    }

    /**
     * Throws ClassNotFoundException from Class.forName before any other state is built when the
     * task class name cannot be loaded.
     */
    TW_TTaskController
        (  boolean offLine, boolean corba, String className
         , boolean threadSafe, String serverName, int timeOut
         , int nbrofWT
        ) throws ClassNotFoundException,Exception {
        TW_TDBG.TypeC
            (1,this
            , "serverName:"+serverName + ":"
              +"timeOut:"+timeOut+":"
              +"threadSafe:"+threadSafe
            );
        iOffLine = offLine;
        iCorba = corba;
        iServerName = serverName;
        iTimeOut = timeOut;
        iShuttingDown = false;
        iThreadSafe = threadSafe;
        iRunPrompt = false;      // default no controlprompt!
        iTaskClass = Class.forName(className);
        // The static factory is copied here, so a later SetTaskFactory call does not affect this
        // controller.
        iTaskFactory = sTaskFactory;
        iTaskQueue = new SimpleQueue();
        iTasks = new Hashtable(10);
        iTaskThreads = new Hashtable(10);
        iActiveT = null;
        iLastActiveTID = null;
        iPrompt = null;
        iIsCanceled = false;

        // The controller is the redirection forwarder, so redirected output arrives in println
        // below.
        iRedirHandler = new TRedirHandler(iOffLine, this);
        iRedirHandler.SetNeverStopRedir(sORedirectionNeverStop);

        //===========================================
        // initialize object that should be handed to
        // task server
        //===========================================
        iMaxWorkerThreads =
            nbrofWT > 0 ? nbrofWT : sMaxWorkerThreads;
        // When BG_TUtils.ProcessID gives a non-negative PID, the server is built with it;
        // otherwise only the name is used.
        if (iCorba) {
            int pid = BG_TUtils.ProcessID();
            if (pid >= 0) {
                iBGMServer = new TW_TBGMServer
                    (iServerName, new BG_TUInt32(pid));
            }
            else {
                iBGMServer = new TW_TBGMServer(iServerName);
            }
            iBGMServer.SetHandler(this);
        }
        else {
            // A direct-mode server (timeout -1) always runs the control prompt; other direct runs
            // only get it from the --controller argument.
            if (IsServer()) {
                iRunPrompt = true;
            }
        }
        iWorkers = new Vector(5);
        iTiCounter = 1;
        iTmpCounter = 1;
        iTMProxy = null;
        iLogProxy = null;
        // The log proxy is tried only online; if creation fails it stays null and LogForTask
        // quietly does nothing.
        if (!iOffLine) {
            try {
                iLogProxy = new Log_TProxy(BGServerHost(iOffLine));
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Stops at the first handler whose package matches the task class and removes it, leaving
        // the rest for other controllers; e.g. handlers from p.a and p.b with a task class in p.b
        // take the p.b one and keep p.a listed.
        Iterator iter = sTaskCancelHandlers.iterator();
        while (iter.hasNext()) {
            TW_ITaskCancelHandler handler =
                (TW_ITaskCancelHandler)iter.next();
            if (AssociateCancelHandler(handler)) {
                iter.remove();
                break;
            }
        }
        iter = sTaskShutDownHandlers.iterator();
        while (iter.hasNext()) {
            TW_ITaskShutDownHandler handler =
                (TW_ITaskShutDownHandler)iter.next();
            if (AssociateShutDownHandler(handler)) {
                iter.remove();
                break;
            }
        }
        // A factory that also implements Observer receives the BGM server through update; in
        // direct mode that argument is null.
        if (iTaskFactory != null &&
            (iTaskFactory instanceof Observer)) {
                ((Observer)iTaskFactory).update(null,iBGMServer);
        }
    }

    /**
     * Leaves the queue, task tables, worker list and BGM server unset, so only methods that don't
     * touch them can be used on a shadow controller.
     */
    private TW_TTaskController() {
        // used for shadows. NO CHECKING
        // GetBGMServer() will not work!!
        iOffLine = false;
        iCorba = true;
        iServerName = null;
        iTimeOut = -1;
        iShuttingDown = false;
        iThreadSafe = true;
        iRunPrompt = false;      // default no controlprompt!
        iTaskClass = null;
        iTaskQueue = null;
        iTasks = null;
        iTaskThreads = null;
        iActiveT = null;
        iLastActiveTID = null;
        iPrompt = null;
        iIsCanceled = false;
        iMaxWorkerThreads = 1;
        iWorkers = null;
        iTiCounter = 1;
        iTmpCounter = 1;
        iTMProxy = null;
        iLogProxy = null;
    }

    /**
     * Only proxies that were actually created are closed; the static event sender is stopped and
     * cleared, which affects every controller, and a later GetEventSender then builds a new one.
     */
    void Free() {
        if (iTMProxy != null) {
            iTMProxy.CancelConnection();
        }
        if (iLogProxy != null) {
            iLogProxy.CancelConnection();
        }
        if (iCFSProxy != null) {
            iCFSProxy.CancelConnection();
        }
        if (iCWProxy != null) {
            iCWProxy.CancelConnection();
        }
        if (iFSProxy != null) {
            iFSProxy.CancelConnection();
        }
        if (iJProxy != null) {
            iJProxy.CancelConnection();
        }
        if (sEventSender != null) {
            sEventSender.Stop();
        }
        sEventSender = null;
    }  // end of Free

    static void SetTaskFactory(TW_ITaskFactory taskFactory) {
        // used if task implementations require
        // additional state
        // NOTE: set BEFORE creating the TaskController
        sTaskFactory = taskFactory;
    }

    static void SetInterfaceExtension(BGM_IHandler extensionHandler) {
        // for server process that wants to extend
        // the BGM interface with other methods
        // NOTE: set BEFORE creating the TaskController
        sTWInterfaceExtension = extensionHandler;
    }

    /**
     * Gives access to the private no-argument constructor for shadow controllers.
     */
    static TW_TTaskController CreateShadowTaskController() {
        return new TW_TTaskController();
    }

    boolean OffLine() {
        return iOffLine;
    }

    boolean ThreadSafe() {
        return iThreadSafe;
    }

    boolean Corba() {
        return iCorba;
    }

    /**
     * Server mode is defined only by the timeout: exactly -1 means server, any other value means a
     * run that ends with its workers.
     */
    boolean IsServer() {
        return iTimeOut == -1;
    }

    boolean IsCanceled() {
        return iIsCanceled;
    }

    /**
     * Compares the fully qualified class name, so a simple name such as "MyTask" never matches.
     */
    boolean IsForTask(String aTaskClassName) {
        return iTaskClass.getName().equals(aTaskClassName);
    }

    BGM_TServer GetBGMServer() {
        return iBGMServer;
    }

    /**
     * Double-checked creation under this object's monitor; if fetching either client fails, the
     * error is printed and the provider is returned with whatever was registered before the
     * failure. Both clients are registered under the job server's host name.
     */
    T_IProxyProvider GetTNProxies() {
        // allows tasks to get access to the same reusable proxies
        // as TNCxxxx objects that are provided to on-line tasks.
        if (iTNProxies == null) {
            synchronized (this) {
                if (iTNProxies == null) {
                    iTNProxies = new T_TDefaultProxyProvider();
                    try {
                        BGM_TClient aBGMC = GetJProxy().GetBGMClient();
                        String aHost = aBGMC.GetHost();
                        iTNProxies.RegisterBGMClient
                            (aHost, "ElemServer", aBGMC);
                        iTNProxies.RegisterBGMClient
                            (aHost, "WFMgr", GetWMProxy().getBGMClient());
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
        return iTNProxies;
    } // end of GetTNProxies

    /**
     * Every online task-manager call in this class runs this first, since iTMProxy is otherwise
     * null until first use.
     */
    private void InitTMProxy() throws Exception {
        if (iTMProxy == null) {
            synchronized (iTMProxyLock) {
                if (iTMProxy == null) {
                    iTMProxy = new TM_TProxy(BGServerHost(iOffLine));
                }
            }
        }
    } // end of InitTMProxy

    /**
     * Same double-checked pattern as the other getters, with its own lock so creating one proxy
     * does not block the others.
     */
    AT_TProxy GetATProxy() throws Exception {
        if (iATProxy == null) {
            synchronized (iATProxyLock) {
                if (iATProxy == null) {
                    iATProxy = new AT_TProxy(BGServerHost(iOffLine));
                }
            }
        }
        return iATProxy;
    } // end of GetATProxy

    /**
     * The cacheable paths are added right after creation while still holding the lock; a failure
     * there is printed and the proxy is returned without them.
     */
    CFS_TProxy GetCFSProxy() throws Exception {
        if (iCFSProxy == null) {
            synchronized (iCFSProxyLock) {
                if (iCFSProxy == null) {
                    iCFSProxy = new CFS_TProxy(BGServerHost(iOffLine));
                }
                try {
                    iCFSProxy.addCacheabledPath
                        ("Devices/Classes");
                    // add production tree related path
                    String aProductTree =
                        BG_TUtils.ProductTreeName().toLowerCase();
                    iCFSProxy.addCacheabledPath("Resources/"+aProductTree);

                    // add shortname production tree
                    String aProdPat = "bg_prog_";
                    // Example: a product tree of "BG_PROG_ABC" becomes "bg_prog_abc", the pattern
                    // is found at 0, the index moves to 8, and "Resources/tname_abc" is added next
                    // to "Resources/bg_prog_abc". Without the pattern only the second path is
                    // added.
                    int aProcIdx = aProductTree.indexOf(aProdPat);
                    if (aProcIdx >= 0) {
                        aProcIdx += aProdPat.length();
                        iCFSProxy.addCacheabledPath
                            ("Resources/tname_"+aProductTree.substring(aProcIdx));
                    }
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        return iCFSProxy;
    } // end of GetCFSProxy

    /**
     * The second constructor argument is passed as true; the J proxy is also the source of the BGM
     * client used by GetProductProxy and GetTNProxies.
     */
    J_TProxy GetJProxy() throws Exception {
        if (iJProxy == null) {
            synchronized (iJProxyLock) {
                if (iJProxy == null) {
                    iJProxy = new J_TProxy
                        (BGServerHost(iOffLine),true);
                }
            }
        }
        return iJProxy;
    } // end of GetJProxy

    /**
     * Built on the J proxy's BGM client, so the first call here also creates the J proxy.
     */
    P_TProxy GetProductProxy() throws Exception {
        if (iProductProxy == null) {
            synchronized (iPProxyLock) {
                if (iProductProxy == null) {
                    iProductProxy = new P_TProxy(GetJProxy().GetBGMClient());
                }
            }
        }
        return iProductProxy;
    } // end of GetProductProxy

    FS_TProxy GetFSProxy() throws Exception {
        if (iFSProxy == null) {
            synchronized (iFSProxyLock) {
                if (iFSProxy == null) {
                    iFSProxy = new FS_TProxy
                        (BGServerHost(iOffLine));
                }
            }
        }
        return iFSProxy;
    } // end of GetFSProxy

    CW_TProxy GetCWProxy() throws Exception {
        if (iCWProxy == null) {
            synchronized (iCWProxyLock) {
                if (iCWProxy == null) {
                    iCWProxy = new CW_TProxy
                        (BGServerHost(iOffLine));
                }
            }
        }
        return iCWProxy;
    } // end of GetCWProxy

    /**
     * Shares the BGServerHost host with the other proxies; GetTNProxies uses its BGM client.
     */
    WM_TProxy GetWMProxy() throws Exception {
        if (iWMProxy == null) {
            synchronized (iWMProxyLock) {
                if (iWMProxy == null) {
                    iWMProxy = new WM_TProxy(BGServerHost(iOffLine), false);
                }
            }
        }
        return iWMProxy;
    } // end of GetWMProxy

    /**
     * Locks on the class object because the sender is static and shared by all controllers, not
     * owned by this instance.
     */
    TEventSender GetEventSender() {
        if (sEventSender == null) {
            synchronized (this.getClass()) {
                if (sEventSender == null) {
                    sEventSender = new TEventSender(BGServerHost(iOffLine));
                }
            }
        }
        return sEventSender;
    } // end of GetEventSender

    /**
     * Returns null for a null ticket, which callers treat as nothing to run. With a factory the
     * factory builds the task; otherwise the task class needs a public no-argument constructor.
     */
    private TW_TTask CreateTaskWrapper(AT_TTicket aTicket)
        throws Exception {
        TW_TTask aTW = null;
        if (aTicket == null) {
            return aTW;
        }
        try {
            if (iTaskFactory == null) {
                aTW = (TW_TTask)iTaskClass.newInstance();
            }
            else {
                aTW = iTaskFactory.CreateTask(aTicket);
            }
            aTW.SetTaskController(this);
            aTW.SetTicket(aTicket);
            // This check runs after SetTicket, so the ID comes from the ticket; the plain
            // Exception thrown here is not among the caught types and always reaches the caller.
            if (aTW.TaskID() == null) {
                throw new Exception("Bad ticket:missing taskid");
            }
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
            // In CORBA mode the reflection error goes back to the remote caller; in direct mode
            // the whole process exits with status 1.
            if (iCorba) {
                throw (Exception)e.fillInStackTrace();
            }
            System.exit(1);
        }
        catch(InstantiationException e2) {
            e2.printStackTrace();
            if (iCorba) {
                throw (Exception)e2.fillInStackTrace();
            }
            System.exit(1);
        }
        return aTW;
    } // end of CreateTaskWrapper

    /**
     * The queue is started before either loop so entries can be taken, stopped after the loop
     * ends, and only then are the workers joined, so run returns after they finish.
     */
    public void run() {
        iTaskQueue.StartWorking();
        if (iCorba) {
            RunCorba();
        }
        else {
            RunDirect();
        }
        iTaskQueue.StopWorking();
        try {
            TW_TDBG.TypeC(2,this,"run about to end.");
            TW_TDBG.ShowRunningThreads(5);
        }
        catch (Throwable t) {
        }
        JoinWithWorkers();
    } // end of run

    /**
     * Thread.enumerate only sees threads of the current thread group and its subgroups, and the
     * array is sized from an estimate, so workers started after the sizing can be missed. Workers
     * are recognized purely by the "Worker_" prefix that StartNewWorker gives them.
     */
    private void JoinWithWorkers() {
        //----------------------------------------
        // as long as there are worker threads
        // that are running we should wait for them
        // to stop.
        //----------------------------------------
        TW_TDBG.TypeC(2,this,"JoinWithWorkers started.");
        Thread[] aAllThreads = new Thread[Thread.activeCount()];
        Thread.enumerate(aAllThreads);
        for (int t = 0; t < aAllThreads.length; t++) {
            Thread aThread = aAllThreads[t];
            if (aThread != null) {
                if (aThread.getName().startsWith ("Worker_")) {
                    try {
                        aThread.join();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        TW_TDBG.TypeC(2,this,"JoinWithWorkers done.");
    } // end of JoinWithWorkers

    void RunCorba() {
        TW_TDBG.TypeC(2,this,"RunCorba started.");
        // A task class that is not thread-safe gets a single worker up front; thread-safe ones get
        // a worker per Execute request in Process, up to the cap.
        if (!iThreadSafe) {
            StartNewWorker();
        }
        while(!iIsCanceled) {
            try {
                TW_TDBG.TypeC
                    (1,this,"Calling BGM_TServer.EventLoop timeout:"
                    +iTimeOut
                    );
                iBGMServer.EventLoop(iTimeOut);
                TW_TDBG.TypeC(1,this,"BGM_TServer.EventLoop returned");
                // A normal return from EventLoop ends the loop; cleanup then comes from whoever
                // stopped the server.
                iIsCanceled = true;
            }
            catch (Throwable t) {
                t.printStackTrace();
                // If no shutdown had started yet, DoShutDown(false) cancels tasks without calling
                // Terminate on the server.
                if (!iIsCanceled) {
                    // "normal" shutdown will do cleanup
                    try {
                        DoShutDown(false);
                    }
                    catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                iIsCanceled = true;
            }
        }
        TW_TDBG.TypeC(2,this,"RunCorba done.");
    } // end of RunCorba

    void RunDirect() {
        // prompt control
        Thread aPromptT = null;
        // Since the flag is false, the GUI frame branch below runs and the server case at the end
        // calls iPrompt.Join instead of joining a prompt thread.
        final boolean bUseThread = false;

        TW_TDBG.TypeC(2,this,"RunDirect started");
        if (iRunPrompt) {
            if  (bUseThread) {
                if (iPrompt == null) {
                    iPrompt = new TW_TTaskPrompt(this);
                }
                aPromptT = new Thread
                        (  (Runnable)iPrompt
                         , sPromptThreadName
                        );
                if (!IsServer()) {
                    aPromptT.setDaemon(true); // other Threads keep process up
                }
                aPromptT.start();
            }
            else {
                TW_TDBG.TypeC(5,this,"Before frame make");
                TW_TDBG.ShowRunningThreads(Thread.NORM_PRIORITY);
                if (iPrompt == null) {
                    iPrompt = new TW_TTaskGUIPrompt
                        (this, iTaskClass.getName());
                }
                TW_TDBG.TypeC(5,this,"After frame make, before show");
                TW_TDBG.ShowRunningThreads(Thread.NORM_PRIORITY);
                ((Frame)iPrompt).setVisible(true);
                TW_TDBG.TypeC(5,this,"After show");
                TW_TDBG.ShowRunningThreads(Thread.NORM_PRIORITY);
            }
            // make sure some contents is shown
            if (iPrompt != null) {
                // Fills the prompt with tasks already registered from command-line tickets.
                iPrompt.SetTaskContents(ListTasks());
            }
        }

        Vector aWorkerVector = new Vector(1+iMaxWorkerThreads);
        if (!iThreadSafe) {
            aWorkerVector.addElement(StartNewWorker());
        }
        else {
            // One worker per queued ticket, up to the cap; e.g. three tickets give three workers,
            // eight tickets with a cap of 5 give five, and StartNewWorker returns null for the
            // rest.
            int aQueueSize = iTaskQueue.NbrOfEntries();
            for (int wt = 0; wt < aQueueSize; wt++) {
                Thread aWT = StartNewWorker();
                if (aWT != null) {
                    aWorkerVector.addElement(aWT);
                }
            }
        }
        // make array of threads from vector
        Thread[] aWorkerThreads = new Thread[aWorkerVector.size()];
        int aCounter = 0;
        Enumeration aEnum = aWorkerVector.elements();
        while(aEnum.hasMoreElements()) {
            aWorkerThreads[aCounter++] = (Thread)aEnum.nextElement();
        }
        // A non-server run ends after its workers: it joins them all, then cancels the prompt so
        // the frame does not keep the run alive.
        if (!IsServer()) {
            // server itself takes care of shutting down
            TW_TDBG.TypeC(2,this,"RunOffLine done: joining with workers");
            try {
                for (int w = 0; w < aWorkerThreads.length; w++) {
                    aWorkerThreads[w].join();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            TW_TDBG.TypeC
                (2,this,"RunOffLine done: joined with all workers");
            if (iPrompt != null) {
                iPrompt.Cancel();
            }
        }
        else if (bUseThread)  {
            // join (like offline) with prompt
            if (aPromptT != null) {
                try {
                    aPromptT.join();
                }
                catch (Exception e) {
                	e.printStackTrace();
                }
            }
        }
        else {
		  // notify prompt!
	      iPrompt.Join();
        }
    } // end of RunDirect

    static void SetMaxWorkerThreads(int aNew) {
        sMaxWorkerThreads =  aNew;
    } // end of SetMaxWorkerThreads

    /**
     * Synchronized on iWorkers so concurrent Execute requests cannot exceed iMaxWorkerThreads;
     * names are "Worker_" plus the list size after adding, giving Worker_1, Worker_2 and so on,
     * which CurrentTask and JoinWithWorkers rely on. Returns null once the cap is reached.
     */
    Thread StartNewWorker() {
        Thread aT = null;
        synchronized(iWorkers) {
            if (iWorkers.size() < iMaxWorkerThreads) {
                TW_TTaskWorker aWorker = new TW_TTaskWorker(this);
                iWorkers.addElement(aWorker);
                aT = new Thread(aWorker, "Worker_"+iWorkers.size());
                aT.start();
                TW_TDBG.TypeC
                    (2,this,"Thread "+aT.getName()+" started");
            }
        }
        return aT;
    } // end of StartNewWorker

    //==============================================
    // Methods that could be called via CORBA
    //==============================================

    public void Cancel(String aTaskID) throws Exception {
        // Remote entry point; CancelTask does the work and any failure is wrapped by
        // BG_EException.ThrowExc for the caller.
        TW_TDBG.TypeC(2,this,"Cancel started for "+aTaskID);
        try {
            CancelTask(aTaskID);
        }
        catch (Exception e) {
            throw BG_EException.ThrowExc(e);
        }
        TW_TDBG.TypeC(2,this,"Cancel done.");
    } // end of Cancel

    //-- request to execute server task and provide output ticket --
    public AT_TTicket Execute(AT_TTicket aTicket) throws java.lang.Throwable {
        // Runs the task on the calling thread and returns the same ticket with its execution
        // status set from DoExecuteCorba through Task2TicketStatus.
        TW_TTask aTW = null;
        TW_TDBG.TypeC(2,this,"Execute started");
        try {
            aTW = CreateTaskWrapper(aTicket);
            try {
                // A failure to report the starting stage is ignored so that it cannot stop the
                // task itself.
                SetStage(aTW.TaskID(), "Starting", true);
            }
            catch (Throwable t) {
            }
            // Registration throws when the controller is canceled or the ID is already held by
            // another task; both land in the general branch below and are rethrown.
            RegisterTask(aTW);
            aTicket.SetExecutionStatus
                (TW_TTask.Task2TicketStatus(aTW.DoExecuteCorba())
                );
        }
        catch (Exception e) {
            // Cancellation maps to status 5 and a missing license to status 3 with the
            // taskmonitor.err.tasknolic message; every other exception goes back to the remote
            // caller.
            if (e instanceof TW_ETaskCanceled) {
                aTicket.SetExecutionStatus(5);
            }
            else if (e instanceof TW_ENoLic) {
                if (aTW != null) {
                    aTW.AddMessage
                        ( "ERROR"
                        , "taskmonitor.err.tasknolic"
                        , e.getMessage()
                        );
                }
                aTicket.SetExecutionStatus(3);
            }
            else {
                throw BG_EException.ThrowExc(e);
            }
        }
        finally {
            try {
                // Once shutdown has started, each Execute that finishes unbinds the server; errors
                // are dropped because the server may already be gone.
                if (ShuttingDown()) {
                    iBGMServer.UnBind();
                }
            }
            catch (Throwable t2) {
                // must be shutting down!
            }
        }
        TW_TDBG.TypeC(2,this,"Execute done");
        return aTicket;
    }

    /**
     * Goes through iBGMServer, so it needs CORBA mode; TW_TBGMServer.Shutdown then does the real
     * work.
     */
    public void ShutDown() throws Exception {
        try {
            iBGMServer.Shutdown();
        }
        catch (Exception e) {
            throw BG_EException.ThrowExc(e);
        }
    } // end of ShutDown

    /**
     * Finish sets the shutting-down flag first, so it is set even when a handler vetoes the rest.
     */
    private void DoShutDown(boolean bCallSuper) throws Exception {
        TW_TDBG.TypeC(2,this,"DoShutDown started:"+bCallSuper);
        Finish();
        try {
            boolean bDoGlobalShutdown = true;
            if (bDoGlobalShutdown) {
                // With an associated handler only that one is asked; otherwise every handler still
                // in the static list is asked, any false vetoes, and all are still called.
                if (iTaskShutDownHandler != null) {
                    if (!iTaskShutDownHandler.ShutDown()) {
                        bDoGlobalShutdown = false;
                    }
                }
                else {
                    Iterator iter = sTaskShutDownHandlers.iterator();
                    while (iter.hasNext()) {
                        TW_ITaskShutDownHandler handler =
                            (TW_ITaskShutDownHandler)iter.next();
                        if (!handler.ShutDown()) {
                            bDoGlobalShutdown = false;
                        }
                    }
                }
            }
            if (bDoGlobalShutdown) {
                iIsCanceled = true;
                // The snapshot also holds IDs that only carry a Byte cancel marker; CancelTask on
                // those just writes the marker again.
                String[] aTasks = ListTasks();
                for (int t = 0; t < aTasks.length; t++) {
                    CancelTask(aTasks[t]);
                }
                // Terminate is only called from TW_TBGMServer.Shutdown, which passes true; the
                // RunCorba error path passes false.
                if (iCorba) {
                    if (bCallSuper) {
                        iBGMServer.Terminate();
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        TW_TDBG.TypeC(2,this,"DoShutDown Done.");
    } // end of DoShutDown

    /**
     * ShuttingDown and ShuttingDownT read the same flag, which only Finish sets and this class
     * never clears.
     */
    public boolean ShuttingDown() {
        return iShuttingDown;
    } // end of ShuttingDown

    boolean ShuttingDownT() {
        return iShuttingDown;
    } // end of ShuttingDownT

    void Finish() {
        iShuttingDown = true;
    } // end of Finish

    void RegisterTask (TW_TTask aTask) throws TW_ETaskException {
        TW_TDBG.TypeC(2,this,"RegisterTask ");
        if (aTask == null) {
            return;
        }
        // No new task is accepted once the controller is canceled, so a late Execute fails instead
        // of starting work.
        if (iIsCanceled) {
            throw new TW_ETaskException("Controller shut down!");
        }
        synchronized (iTasks) {
            String aTaskID = aTask.TaskID();
            // A Byte marker means a cancel arrived before the task: e.g. Cancel("T7") stores the
            // marker, then RegisterTask for T7 cancels the new task at once and replaces the
            // marker with it. A real task under the same ID is rejected.
            if (iTasks.containsKey(aTaskID)) {
                Object aObj = iTasks.get(aTaskID);
                if (aObj != null) {
                    if (!(aObj instanceof Byte)) {
                        // odd condition
                        throw new TW_ETaskException
                            ("Illegal task ID:"+aTaskID);
                    }
                    // notify the new one to start canceling
                }
                aTask.Cancel();
                iTasks.remove(aTaskID);
            }
            iTasks.put(aTaskID, aTask);
            TW_TDBG.TypeC(2,this,"Task Registered "+aTaskID);
        }
        // The prompt refresh happens after the lock is released because ListTasks takes the lock
        // again.
        if (iPrompt != null) {
            iPrompt.SetTaskContents(ListTasks());
        }
    } //end of RegisterTask

    /**
     * Removes by ID, so it clears whatever entry the ID holds, including a marker.
     */
    void UnRegisterTask (TW_TTask aTask) {
        synchronized (iTasks) {
            String aTaskID = aTask.TaskID();
            iTasks.remove(aTaskID);
        }
        if (iPrompt != null) {
            iPrompt.SetTaskContents(ListTasks());
        }
    } // end of UnRegisterTask

    /**
     * Built under the lock so the array size and the number of enumerated keys always agree.
     */
    String[] ListTasks() {
        synchronized (iTasks) {
            String[] aTasks = new String[iTasks.size()];
            int taskcntr= 0;
            Enumeration aKeyEnum = iTasks.keys();
            while (aKeyEnum.hasMoreElements()) {
                aTasks[taskcntr++] =(String)aKeyEnum.nextElement();
            }
            return aTasks;
        }
    } // end of ListTasks

    /**
     * Tried in order: the bg.server property and then the master server name from a BGM proxy on
     * localhost (both only online), then the local host name, then "localhost". The first result
     * is cached for the whole process.
     */
    static String BGServerHost(boolean aOffLine) {
        if (sMasterHost == null) {
            if (!aOffLine) {
                try {
                    sMasterHost = System.getProperty("bg.server");
                }
                catch (Exception e) {
                    sMasterHost = null;
                }
            }
            if (!aOffLine && (sMasterHost == null)) {
                try {
                    BGM_TProxy aMaster = new BGM_TProxy ("localhost");
                    sMasterHost = aMaster.MasterServerName();
                    aMaster.CancelConnection();
                }
                catch (Exception e) {
                }
            }
            if (sMasterHost == null) {
                try {
                    InetAddress aLocalIPA = InetAddress.getLocalHost();
                    sMasterHost = aLocalIPA.getHostName();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (sMasterHost == null) {
                sMasterHost = "localhost";
            }
        }
        return sMasterHost;
    } // end of BGServerHost

    /**
     * The first capturing task becomes the one whose ID println logs to; redirection is started
     * each time while a capturing task is active.
     */
    void RegisterWorkerThread(TW_TTask aTask) {
        synchronized(iTaskThreads) {
            if (iActiveT == null && aTask.IsCaptureOutput()) {
                iActiveT = aTask;
                iLastActiveTID = aTask.TaskID();
            }
            iTaskThreads.put(Thread.currentThread().getName(), aTask);
            if (iActiveT != null) {
                iRedirHandler.StartIORedirection();
            }
        }
    } // end of RegisterWorkerThread

    /**
     * Picks a new active task among those still running; since the loop does not break, the last
     * capturing one in enumeration order wins.
     */
    void UnRegisterWorkerThread() {
        synchronized(iTaskThreads) {
            iTaskThreads.remove(Thread.currentThread().getName());
            boolean bWasCapturing = false;
            if (iActiveT != null) {
                bWasCapturing = iActiveT.IsCaptureOutput();
            }
            iActiveT = null;
            if (iTaskThreads.size() > 0) {
                Enumeration aEnum = iTaskThreads.elements();
                while(aEnum.hasMoreElements()) {
                    TW_TTask aT = (TW_TTask)aEnum.nextElement();
                    if (aT.IsCaptureOutput()) {
                        iActiveT = aT;
                        iLastActiveTID = aT.TaskID();
                    }
                }
            }
            // Redirection stops only when the departing active task captured output and no
            // capturing task remains; e.g. two capturing workers where one ends keep redirection
            // running for the other.
            if (bWasCapturing && iActiveT == null) {
                iRedirHandler.StopIORedirection();
            }
        }
    } // end of UnRegisterWorkerThread

    /**
     * Returns null on threads that never called RegisterWorkerThread, such as the prompt or a
     * server dispatch thread.
     */
    TW_TTask CurrentTask() {
        return (TW_TTask)iTaskThreads.get(Thread.currentThread().getName());
    } // end of CurrentTask

    /**
     * Switches the process-wide stdout and stderr redirectors on and off; its run method does the
     * switching off on a separate thread.
     */
    private static class TRedirHandler implements Runnable {

        private Byte iLock;
        private boolean iOffLine;
        private boolean iNeverStopRedir;
        private OutForwarder iForwarder;

        TRedirHandler(boolean aOffLine, OutForwarder aForwarder) {
            // The Byte object only serves as the monitor that keeps start and reset from
            // interleaving.
            iLock = new Byte((byte)4);
            iNeverStopRedir = false;
            iOffLine = aOffLine;
            iForwarder = aForwarder;
        }

        void SetNeverStopRedir(boolean aBool) {
            iNeverStopRedir = aBool;
        } // end of SetNeverStopRedir

        /**
         * Does nothing offline or when task.oredir disabled redirection; redirector failures are
         * swallowed so task execution is not affected.
         */
        void StartIORedirection() {
            if (!iOffLine && sDoORedirection == true) {
                //-------------------------------------------
                // Setup server task's output redirection
                //-------------------------------------------
                synchronized(iLock) {
                    try{
                        OutRedirector aOutRedir =
                            OutRedirector.GetStdOutRedirector();
                        OutRedirector aErrRedir =
                            OutRedirector.GetStdErrRedirector();
                        aOutRedir.SetForwarder(iForwarder);
                        aOutRedir.Start();
                        aErrRedir.SetForwarder(iForwarder);
                        aErrRedir.Start();
                    }
                    catch(Throwable t) {
                    }
                }
            }
        } // end of StartIORedirection

        /**
         * The reset runs on a daemon thread so that the worker calling this does not wait for the
         * redirector lock; with never-stop set it is skipped entirely.
         */
        void StopIORedirection() {
            if (!iOffLine && sDoORedirection == true) {
                //-------------------------------------------
                // Deactivate server task's output redirection
                // on a separate daemon thread
                //-------------------------------------------
                if (iNeverStopRedir == false) {
                    try {
                        Thread aT =
                            new Thread(this, "RedirectorCloser");
                        aT.setDaemon(true);
                        aT.start();
                    }
                    catch(Throwable t) {
                    }
                }
            }
        } // end of StopIORedirection

        /**
         * Clears the forwarder before each reset so no further output reaches the controller's
         * println.
         */
        public void run() {
            synchronized (iLock) {
                try{
				    OutRedirector aOutRedir =
                        OutRedirector.GetStdOutRedirector();
				    OutRedirector aErrRedir =
					    OutRedirector.GetStdErrRedirector();
                    aOutRedir.SetForwarder(null);
                    aOutRedir.Reset();
                    aErrRedir.SetForwarder(null);
                    aErrRedir.Reset();
                }
                catch(Throwable t) {
                }
            }
        }

    } // end of TRedirHandler

    //---------------------------------------
    // Local FUNCTIONS
    //---------------------------------------

    static void ToStdOut(String aMsg) {
        // Prefixes the thread name, e.g. "Worker_2>Task started" on thread Worker_2.
        Thread aT = Thread.currentThread();
        System.out.println(aT.getName()+">"+aMsg);
    } // end of ToStdOut

    /**
     * Processing stops at the first null entry; in CORBA mode --ticket and --controller are logged
     * as ignored because tickets come from the server instead.
     */
    void ProcessCommandLineArguments(String[] aArgs) {
        int argidx= 0;
        for(;argidx < aArgs.length;argidx++) {
            String arg = aArgs[argidx];
            if (arg == null) {
                break; //#############
            }
            if (arg.startsWith("--ticket")) {
                if (iCorba) {
                    LogServerMsg("Ignored argument <"+arg+">");
                    continue; //#############################
                }
                // Skips the 9 characters of "--ticket=", so "--ticket=jobs/run.ticket" submits
                // "jobs/run.ticket".
                SubmitTicketFromFile(arg.substring(9));
            }
            else if (arg.compareTo("--controller") == 0) {
                if (iCorba) {
                    LogServerMsg("Ignored argument <"+arg+">");
                }
                else {
                    iRunPrompt = true;
                }
            }
            else {
                LogServerMsg("Ignored argument <"+arg+">");
            }
        }
    } // end of ProcessCommandLineArguments

    /**
     * Ends the process with status 1 after printing, so it never returns to the caller.
     */
    static void PrintUsage() {
        ToStdOut("Usage: [options]");
        ToStdOut("options:       ");
        ToStdOut("   --ticket=file   : execute task for ticket from file");
        ToStdOut("   --offline       : execute server in offline mode   ");
        ToStdOut("   --help");
        System.exit(1);
    } // end of PrintUsage

    /**
     * Example: with iTiCounter at 1 and file "jobs/run.ticket", the task ID becomes
     * "OFFLINE-1-run" and the counter moves to 2. Returns false only when the file gave no ticket.
     */
    boolean SubmitTicketFromFile(String aTicketFile) {
        boolean bSubmitted = false;
        AT_TTicket aTicket = ReadTicketFromFile(aTicketFile);
        if (aTicket != null) {
            aTicket.SetTaskID(
                new String("OFFLINE-"+iTiCounter++
                          +"-"+FileName2TaskId(aTicketFile)
                          )
                             );
            Submit(aTicket);
            bSubmitted = true;
        }
        return bSubmitted;
    } // end of SubmitTicketFromFile

    /**
     * Keeps the file name without its folder and extension; e.g. with '/' as separator,
     * "dir/a.b.ticket" has bdIdx 3 and dotIdx 5, giving "dir/a" and then "a".
     */
    private static String FileName2TaskId(String aFileName) {
        String aLName;
        int bdIdx = aFileName.lastIndexOf(File.separatorChar);
        // strip off extension (searched only in the file name part)
        int dotIdx = aFileName.indexOf('.', bdIdx + 1);
        if (dotIdx > 0) {
            aLName = aFileName.substring(0,dotIdx);
        }
        else {
            aLName = aFileName;
        }
        // strip off backdir
        if (bdIdx > 0) {
            aLName = aLName.substring(bdIdx+1,aLName.length());
        }
        String aRetval =
            aLName.replace('/','_').replace('\\','_').replace(':','_')
                  .replace('"','_').replace('*','_').replace('?','_')
                  .replace('<','_').replace('>','_');
        return aRetval;
    } // end of FileName2TaskId

    /**
     * The stream is closed as soon as the object is read; a null object is logged as an error,
     * while an object of another type gives null without a log line.
     */
    private AT_TTicket ReadTicketFromFile(String aFileName) {
        AT_TTicket aTicket = null;
        FileInputStream aFIS = null;
        try {
            aFIS = new FileInputStream(aFileName);
            BG_THumanReadableInputStream aRIS =
                new BG_THumanReadableInputStream(aFIS);
            Object aTicketAsObject = aRIS.ReadObject();
            aFIS.close();
            aFIS = null;
            if (aTicketAsObject == null) {
                throw new Exception("null");
            }
            if (aTicketAsObject instanceof AT_TTicket) {
                aTicket = (AT_TTicket)aTicketAsObject;
            }
        }
        catch (Exception e) {
            LogServerMsg(BG_TStreamException.
                         MessageFrom("",e));
            LogServerMsg("Ticket from "+aFileName+" ignored.");
            if (aFIS != null) {
                try {
                    aFIS.close();
                }catch (Exception e2) {}
            }
        }
        return aTicket;
    } // end of ReadTicketFromFile

    /**
     * Every failure is printed and the ticket dropped, so nothing is queued for it; only a
     * registered task reaches the queue.
     */
    private void Submit(AT_TTicket aTicket) {
        if (aTicket == null) {
            return;
        }
        TW_TDBG.TypeC(2,this,"Submit ticket for "+aTicket.TaskID());

        TW_TTask aTask = null;
        try {
            if (iIsCanceled) {
                throw new TW_ETaskException("Controller shut down!");
            }
            aTask = CreateTaskWrapper(aTicket);
            if (aTask == null) {
                return; // ########################
            }
            RegisterTask(aTask);
        }
        catch (TW_ETaskException e) {
            e.printStackTrace();
            aTask = null;
            return; // ###### ###################
        }
        catch (BG_EException bge) {
            bge.PrintInfo();
            aTask = null;
            return; // #####################
        }
        catch (Exception e2) {
            e2.printStackTrace();
            aTask = null;
            return; // #####################
        }
        SimpleQueueEntry aEntry = new SimpleQueueEntry(aTask);
        iTaskQueue.AddQueueEntry(aEntry);
    } // end of Submit

    /**
     * Used on the CORBA path: the whole request table, whose "P1" holds the ticket, is queued; the
     * stage report is best effort and its failures are ignored.
     */
    private void Submit(Hashtable aParameters) {
        TW_TDBG.TypeC(2,this,"Submit"); 
        if (aParameters == null) {
            return;
        }
        try {
            String sTID = ((AT_TTicket)aParameters.get("P1")).TaskID();
            SetStage(sTID, "Task assigned", true);
        } catch (Throwable t) {}
        SimpleQueueEntry aEntry = new SimpleQueueEntry(aParameters);
        iTaskQueue.AddQueueEntry(aEntry);
    } // end of Submit

    SimpleQueue GetTaskQueue() {
        return iTaskQueue;
    } // end of GetTaskQueue

    /**
     * Package equality is the only test; on a match the static handler field is set, which affects
     * every controller in the process.
     */
    boolean AssociateCancelHandler(TW_ITaskCancelHandler aTCH) {
        // the cancelhandler is only taken when it is
        // in the same package as the task class
        boolean b =
          iTaskClass.getPackage().equals(aTCH.getClass().getPackage());
        if (b) {
          iTaskCancelHandler = aTCH;
        }
        return b;
    } // end of AssociateCancelHandler

  /**
   * Same rule as AssociateCancelHandler, applied to the static shutdown handler.
   */
  boolean AssociateShutDownHandler(TW_ITaskShutDownHandler aTSDH) {
      // the shutdownhandler is only taken when it is
      // in the same package as the task class
      boolean b =
        iTaskClass.getPackage().equals(aTSDH.getClass().getPackage());
      if (b) {
        iTaskShutDownHandler = aTSDH;
      }
      return b;
  } // end of AssociateShutDownHandler

    static void SetCancelHandler(TW_ITaskCancelHandler aTaskCancelHandler) {
        // place where cancelhandlers get registered
        sTaskCancelHandlers.add(aTaskCancelHandler);
    } // end of SetCancelHandler

  static void SetShutDownHandler(TW_ITaskShutDownHandler aTSDH) {
      // place where handlers get registered
      sTaskShutDownHandlers.add(aTSDH);
  } // end of SetShutDownHandler

    /**
     * Any handler returning false stops the cancel; otherwise a registered task is canceled
     * directly, and an unknown ID gets a Byte marker so a later RegisterTask cancels the task on
     * arrival.
     */
    void CancelTask(String aTaskID) {
        TW_TDBG.TypeC(2,this,"CancelTask started for "+aTaskID);
        boolean bDoCancel = true;
        if (iTaskCancelHandler != null) {
          if (!iTaskCancelHandler.Cancel(aTaskID)) {
              bDoCancel = false;
          }
        }
        else {
          Iterator iter = sTaskCancelHandlers.iterator();
          while (iter.hasNext()) {
              TW_ITaskCancelHandler handler =
                  (TW_ITaskCancelHandler)iter.next();
              if (!handler.Cancel(aTaskID)) {
                  bDoCancel = false;
              }
          }
        }
        if (bDoCancel) {
            Object aTaskObj = iTasks.get(aTaskID);
            TW_TDBG.TypeC(2,this,"CancelTask XXX for "+aTaskObj);
            if (aTaskObj != null && aTaskObj instanceof TW_TTask) {
                ((TW_TTask)aTaskObj).Cancel();
            }
            else {
                synchronized (iTasks) {
                    // mark the task ID as canceled
                    iTasks.put(aTaskID, new Byte((byte)1));
                }
            }
        }
        TW_TDBG.TypeC(2,this,"CancelTask done for "+aTaskID);
    } // end of CancelTask

    /**
     * Reports status 5 to the task manager, the same code Execute uses for a canceled task;
     * failures are only printed.
     */
    void ConsiderCanceled(String aTaskID) {
        try {
            InitTMProxy();
            iTMProxy.FinishTask(aTaskID,5);
        }
        catch (Throwable t) {
            System.out.println
                ("ConsiderCanceled-FinishTask failed for task "+
                 aTaskID
                );
            t.printStackTrace();
        }
    } // end of ConsiderCanceled

    /**
     * Swallows the exception that the two-argument form declares, for callers that cannot handle
     * one.
     */
    private void LogServerMsg(String aMsg) {
        try {
            LogServerMsg(null,aMsg);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    } // end of LogServerMsg

    /**
     * Output goes only to stdout through ToStdOut, with "TASK <id>:" added when a task ID is
     * given.
     */
    private void LogServerMsg(String aTaskID, String aMsg) throws Exception {
         if (aTaskID == null) {
            ToStdOut(aMsg);
         }
         else {
             ToStdOut("TASK "+aTaskID+":"+aMsg);
        }
    } // end of LogServerMsg

    /**
     * A no-op when the log proxy is null, which is always the case offline.
     */
    void LogForTask(String aTaskID,String aMsg) throws Exception  {
        if (iLogProxy == null) {
            return; // ##################
        }
        iLogProxy.writeLinesTaskId(aTaskID, aMsg);
    } // end of LogForTask

    void LogForTask
        (String aTaskID, String aMsg, Log_TProxy aProxy)
        throws Exception  {
        // The controller's own proxy wins when present; the caller's proxy is only a fallback.
        Log_TProxy aTheProxy =  (iLogProxy != null ? iLogProxy : aProxy);
        if (aTheProxy == null) {
            return; // ##################
        }
        aTheProxy.writeLinesTaskId(aTaskID, aMsg);
    } // end of LogForTask

    /**
     * Offline writes "<id>:<msg>" to stderr; online log failures are ignored so tracing never
     * breaks a task.
     */
    void TraceForTask (String aTaskID, String aMsg) {
        if (iOffLine) {
            System.err.println
                (new StringBuffer(aMsg.length()+20).
                 append(aTaskID).append(":").append(aMsg).
                 toString());
            return; // #################
        }
        try {
            LogForTask(aTaskID,aMsg);
        }
        catch (Throwable t) {
        }
    } // end of TraceForTask

    /**
     * Returns the text that was written, or null when it matches every earlier message, so the
     * caller can pass it back in aOldMessage next time.
     */
    String AddMessage
        (String aTaskID, String aSev, String aMess
         , Vector aMsgParms, String[] aOldMessage
         , boolean bHoldBack
        ) throws Exception
    {
        String aCheckMsg = null;
        if (aMsgParms != null && aMsgParms.size() > 0) {
            Object[] aMsgParmArray = new Object[aMsgParms.size()];
            aMsgParms.copyInto(aMsgParmArray);
            // When the '{' count differs from the parameter count, placeholders are appended; e.g.
            // "Copied" with two parameters becomes "Copied {0}  {1} " before formatting.
            int aParCntr = CountChar(aMess,'{');
            String aMessW = aMess;
            if (aParCntr != aMsgParmArray.length) {
                aMessW += MakeArgsLoc(aMsgParmArray.length);
            }
            aCheckMsg =
                (MessageFormat.format(aMessW+"\n", aMsgParmArray));
        }
        else {
            aCheckMsg = aMess + "\n";
        }
        boolean bWrite = false;
        // Writes when any earlier entry is null or differs from the new text; an empty array
        // leaves bWrite false, so nothing is written.
        for(int om = 0; om < aOldMessage.length;om++) {
            if (aOldMessage[om] == null) {
                bWrite = true;
                break; // #############
            }
            if (!aOldMessage[om].equals(aCheckMsg)) {
                bWrite = true;
            }
        }
        if (!bWrite) {
            aCheckMsg = null;
        }
        if (aCheckMsg != null) {
            // Offline the line is built from "TASK", the ID, the severity and a colon directly
            // joined, then printed and returned.
            if (iOffLine) {
                StringBuffer aBuf = new StringBuffer(100);
                aBuf.append("TASK ").append(aTaskID);
                aBuf.append(aSev).append(":");
                aCheckMsg = aBuf.append(aCheckMsg).toString();
                ToStdOut(aCheckMsg);
            }
            else {
                // Online the message goes to the task manager only when bHoldBack is true, and it
                // carries the raw text and parameter vector rather than the formatted text.
                if (bHoldBack) {
                    InitTMProxy();
                    Hashtable aParms = new Hashtable(3);
                    aParms.put(sMsgSeverity,                     aSev);
                    aParms.put(sMsgMessage,aMess);
                    aParms.put(sMsgParameters,aMsgParms);
                    iTMProxy.AddMessage
                        (aTaskID, aParms);
                }
            }
        }
        return aCheckMsg;
    } // end of AddMessage

    /**
     * Offline both XML message forms do nothing; online they are passed to the task manager
     * unchanged.
     */
    void AddXMLMessage(String aTaskID, String aMsgType, String aMdID, String[] aMsgNames,Object[] aParmArray) throws Exception {
        if (iOffLine) {
            return;
        }
        else {
            InitTMProxy();
            iTMProxy.AddXMLMessage
                (aTaskID, aMsgType, aMdID, aMsgNames, aParmArray);
        }
    } // end of AddXMLMessage

    void AddXMLMessage(String aTaskID,Object aElementMsgData) throws Exception {
        if (iOffLine) {
            return;
        }
        else {
            InitTMProxy();
            iTMProxy.AddXMLMessage
                (aTaskID, aElementMsgData);
        }
    } // end of AddXMLMessage

    /**
     * Offline every stage is printed; online an intermediate stage is only sent while
     * sIntermediateEvents is on, and a final stage is always sent.
     */
    void SetStage(String aTaskID, String aStage,boolean bIntermediate) throws Exception  {
        if (iOffLine) {
            ToStdOut("TASK "+aTaskID+" STATUS :"+aStage);
        }
        else {
            if (!bIntermediate || sIntermediateEvents) {
                InitTMProxy();
                iTMProxy.SetStage(aTaskID,aStage,bIntermediate);
            }
        }
    } // end of SetStage

    /**
     * Offline prints the value as a percentage, e.g. 40 gives "PROGRESS :40%"; no range check is
     * done here.
     */
    void SetProgress (String aTaskID, int aLoadState)  throws Exception {
        if (iOffLine) {
            ToStdOut("TASK "+aTaskID
                     +" PROGRESS :"+aLoadState+"%");
        }
        else {
            InitTMProxy();
            iTMProxy.SetProgress(aTaskID,aLoadState);
        }
    } // end of SetProgress

  /**
   * Online the mode is sent as a non-intermediate stage, so it is never dropped by the
   * intermediate-events setting.
   */
  void SetAttention(String aTID,String aAttentionMode) throws Exception {
    if (iOffLine) {
        if ("taskmanager.Attention".equals(aAttentionMode)) {
            ToStdOut("TASK "+aTID+" went into "+"Attention mode");
        }
        else {
            ToStdOut("TASK "+aTID+" went out of "+"Attention mode");
        }
    }
    else {
        InitTMProxy();
        iTMProxy.SetStage(aTID,aAttentionMode,false);
    }
  } // end of SetAttention

    /**
     * Offline the ticket is written to a file and the returned ID comes from that file name;
     * online the creation time is stamped before the task manager creates the child.
     */
    String CreateTask(String aParentID, AT_TTicket aTicket, boolean bProtected) throws Exception {
        String aDerivedTID = null;
        if (iOffLine) {
          aDerivedTID = CreateTaskOffLineHelper(aTicket);
        }
        else {
            InitTMProxy();
            aTicket.SetCreationTime(new java.util.Date());
            aDerivedTID =
              iTMProxy.CreateTask(aTicket,aParentID,bProtected);
        }
        return aDerivedTID;
    } // end of CreateTask

    /**
     * Same as the parent-ID form except that follow-up information is passed instead of a parent
     * task ID.
     */
    String CreateTask(AT_TTicket aTicket, BG_TList aFollowUpInfo, boolean bProtected) throws Exception {
        String aDerivedTID = null;
        if (iOffLine) {
          aDerivedTID = CreateTaskOffLineHelper(aTicket);
        }
        else {
            InitTMProxy();
            aTicket.SetCreationTime(new java.util.Date());
            aDerivedTID = iTMProxy.CreateTask(aTicket,aFollowUpInfo,bProtected);
        }
        return aDerivedTID;
    } // end of CreateTask

    /**
     * Uses its own task-manager connection rather than iTMProxy and closes it after the wait
     * returns; a canceled controller refuses to wait at all.
     */
    boolean WaitForTask(String aChildTID, int aLMSWait) throws Exception {
        if (IsCanceled()) {
            throw new TW_ETaskCanceled("Shutting down");
        }
        TM_TProxy aL = new TM_TProxy(BGServerHost(iOffLine));
        boolean aResult = true;
        aResult = aL.WaitForTask(aChildTID,aLMSWait);
        aL.CancelConnection();
        return aResult;
    } // end of WaitForTask

    /**
     * Offline there is no task manager, so task info and tickets are null.
     */
    Hashtable GetTaskInfo(String aChildTID) throws Exception {
        if (iOffLine) {
            return null;
        }
        else {
            InitTMProxy();
            Hashtable aTaskInfo = iTMProxy.GetTaskInfo(aChildTID);
            return aTaskInfo;
        }
    } // end of GetTaskInfo

    AT_TTicket GetTaskTicket(String aChildTID) throws Exception {
        if (iOffLine) {
            return null;
        }
        else {
            InitTMProxy();
            return iTMProxy.GetTaskTicket(aChildTID);
        }
    } // end of GetTaskTicket

    /**
     * Offline nothing is reported; online InitTMProxy runs first.
     */
    void FinishTask(String aTaskID, AT_TTicket aOutTicket) throws Exception  {
        if (iOffLine) {
            return;
        }
        InitTMProxy();
        iTMProxy.FinishTask(aTaskID,aOutTicket);
    } // end of FinishTask

  void FinishTask(String aTaskID,int aExecutionResult, Vector aMssgListNAV) throws Exception  {
        if (iOffLine) {
            return;
        }
        InitTMProxy();
        if(aMssgListNAV != null) {
            Hashtable aMsgTable = new Hashtable(3);
            // Result 0 files the messages under "OK", 1 under "Warning", and any other value, e.g.
            // 2, under "Error".
            if(0 == aExecutionResult)
                aMsgTable.put("OK", aMssgListNAV);
            else if(1 == aExecutionResult)
                aMsgTable.put("Warning", aMssgListNAV);
            else
                aMsgTable.put("Error", aMssgListNAV);
            iTMProxy.FinishTask(aTaskID,aExecutionResult,null,aMsgTable);
        }
        else {
            iTMProxy.FinishTask(aTaskID,aExecutionResult);
        }
    } // end of FinishTask

    /**
     * Online only; GetTempFileSpec_ calls this for every name it creates.
     */
    void RegisterTempFile(String aTaskID, BG_TURL aFileSpec,boolean bShortTerm) throws Exception  {
        if (iOffLine) {
            return;
        }
        InitTMProxy();
        iTMProxy.RegisterTempFile(aTaskID,aFileSpec,bShortTerm);
    } // end of RegisterTempFile

    void UnRegisterTempFile(String aTaskID, BG_TURL aFileSpec) throws Exception  {
        if (iOffLine) {
            return;
        }
        InitTMProxy();
        iTMProxy.UnRegisterTempFile(aTaskID,aFileSpec);
    } // end of UnRegisterTempFile

    //--------------------------------------------------------
    // Execute subtask using TaskManager
    //--------------------------------------------------------
    AT_TTicket LaunchSubTask(String aSubTaskType, AT_TTicket aSubAT) throws Exception {
          // Both modes refuse new subtasks once the controller is canceled.
          if (IsCanceled()) {
              throw new TW_ETaskCanceled("Shutting down");
          }
        AT_TTicket aSubATOut = null;
        if (iOffLine) {
            // Offline nothing runs: a copy of the input ticket comes back with an ID like
            // "OFFLINE-ST3", using the same counter as submitted tickets.
            aSubATOut = new AT_TTicket(aSubAT,false);
            aSubATOut.SetTaskID(new String("OFFLINE-ST"+iTiCounter++));
        }
        else {
            InitTMProxy();
            aSubAT.SetCreationTime(new java.util.Date());
            // Online the subtask gets priority 0x7F (127), then this thread blocks in WaitForTask
            // with -1 and reads the output ticket afterwards.
            aSubAT.SetPriority(0x7F);
            String aSubTaskID=
                iTMProxy.CreateTask(aSubAT,aSubTaskType);
            WaitForTask(aSubTaskID,-1);
            aSubATOut = iTMProxy.GetTaskTicket(aSubTaskID);
        }
        return aSubATOut;
    } // end of LaunchSubTask

    /**
     * Returns null online. When ticket writing is disabled, no file is written and the name stays
     * empty before conversion; write errors are printed and the ID is still derived from the
     * chosen name.
     */
    private String CreateTaskOffLineHelper(AT_TTicket aTicket) {
        if (!iOffLine) {
            return null; // #################
        }
        String aDTTicketFileName = "";
        if (sDTTicketsToFile) {
            try {
                aDTTicketFileName = CalcDerivedTaskTicketFileName(iOffLine);
                FileOutputStream aFOS =
                    new FileOutputStream(aDTTicketFileName);
                BG_THumanReadableOutputStream aRHOS =
                    new BG_THumanReadableOutputStream(aFOS);
                aRHOS.WriteObject(aTicket);
                aFOS.flush();
                aFOS.close();
                TW_TDBG.TypeC
                    (2,this,"CreateDerivedTask:wrote ticket to "+aDTTicketFileName
                    );
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return FileName2TaskId(aDTTicketFileName);
    } // end of CreateTaskOffLineHelper

  /**
   * Joins the temp folder from CalcTempDirSpec and the given name with the platform separator.
   */
  private final static String CalcTaskFileName(String aSimpleFileName, boolean aOffLine) {
        return (new StringBuffer(200)).
               append(CalcTempDirSpec(aOffLine)).
               append(File.separator).
               append(aSimpleFileName).
               toString();
    } // end of CalcTaskFileName

  /**
   * Example: task class com.x.MyTask with the counter moving to 3 gives "<temp>/MyTaskDT3.ticket",
   * and FileName2TaskId later turns it into "MyTaskDT3".
   */
  private final String CalcDerivedTaskTicketFileName(boolean aOffLine) {
        ++sDTCounter;
        String aTaskClassName = iTaskClass.getName();
        int posClassName = aTaskClassName.lastIndexOf('.')+1;
        return
            (new StringBuffer(200)).
             append(CalcTempDirSpec(aOffLine)).
             append(File.separator).
             append(aTaskClassName.substring(posClassName)).
             append("DT").append(sDTCounter).
             append(".ticket").
             toString();
    } // end of CalcDerivedTaskTicketFileName

    /**
     * Tried in order: the task.tempdir property, the config server's TempDir entry on localhost
     * (online only), then "Temp" under user.home; the folder is created if missing and the result
     * is cached for the process.
     */
    static final String CalcTempDirSpec(boolean aOffLine) {
        if (sTempDirSpec == null) {
            sTempDirSpec = System.getProperty("task.tempdir");
            if (sTempDirSpec == null && !aOffLine) {
                CFS_TProxy aTmpProxy = null;
                try {
                    aTmpProxy = new CFS_TProxy("localhost");
                    sTempDirSpec =
                        ((BG_TURL)aTmpProxy.Get(sTasksTempDirKey)).LocalName();
                }
                catch (Throwable t) {
                }
                finally {
                    if (aTmpProxy != null) {
                        aTmpProxy.CancelConnection();
                    }
                }
            }
            if (sTempDirSpec == null) {
                StringBuffer aLStemp = new StringBuffer(200);
                String aHomeDir = System.getProperty("user.home");
                aLStemp.append(aHomeDir);
                // Example: a home of "/home/u" gives "/home/u/Temp"; a home already ending in the
                // separator gets no second one.
                if (!aHomeDir.endsWith(File.separator)) {
                    aLStemp.append(File.separator);
                }
                aLStemp.append("Temp");
                sTempDirSpec = aLStemp.toString();
            }
            java.io.File aTmpDirectory =
                new java.io.File(sTempDirSpec);
            if (!aTmpDirectory.exists() )
            {
                try {
                    // mkdir only creates the last folder level; the fixed fallback path below is
                    // only used when it throws.
                    aTmpDirectory.mkdir();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    sTempDirSpec = "C:\\Temp";
                }
            }
        }
        return sTempDirSpec;
    } // end of CalcTempDirSpec

    /**
     * Overrides the cached folder; null makes the next CalcTempDirSpec call work it out again.
     */
    static final void SetTempDirSpec(String aNewTDS) {
        sTempDirSpec = aNewTDS;
    } // end of SetTempDirSpec

    /**
     * Names the log "<temp>/<taskID>.log" and announces it on stdout.
     */
    BG_TURL GetLogFileSpec(String aTaskID)  throws Exception {
        BG_TURL aLogUrl =
            BG_TURL.LocalToBG_TURL(CalcTaskFileName(aTaskID,iOffLine) + ".log");
        LogServerMsg(aTaskID, " using logfile " + aLogUrl);
        return aLogUrl;
    } // end of GetLogFileSpec

    /**
     * Long-term and short-term temp files differ only in the flag registered with the task
     * manager.
     */
    BG_TURL GetTempFileSpec(String aTaskID,String aPrefix,String aSuffix)  throws Exception {
        return GetTempFileSpec_(aTaskID,aPrefix,aSuffix,false);
    } // end of GetTempFileSpec

    BG_TURL GetShortTermFileSpec(String aTaskID,String aPrefix,String aSuffix)  throws Exception {
        return GetTempFileSpec_(aTaskID,aPrefix,aSuffix,true);
    } // end of GetShortTermFileSpec

    /**
     * Example: prefix "rep", sAlmostUnique "1234", counter 7 and suffix ".txt" give
     * "<temp>/rep_temp_12347.txt"; the counter then moves to 8 and the file is registered for the
     * task.
     */
    private BG_TURL GetTempFileSpec_(String aTaskID,String aPrefix,String aSuffix, boolean bShortTerm)  throws Exception {
        BG_TURL aFSpec =  null;
        StringBuffer aFName = new StringBuffer(200);
        aFName.append(CalcTaskFileName(aPrefix,iOffLine));
        aFName.append("_temp_").append(sAlmostUnique).append(iTmpCounter++);
        aFName.append(aSuffix);
        aFSpec = BG_TURL.LocalToBG_TURL(aFName.toString());
        RegisterTempFile(aTaskID,aFSpec,bShortTerm);
        TW_TDBG.TypeC(2,this,"tempfile spec to use:"+aFSpec);
        return aFSpec;
    } // end of GetTempFileSpec_

    //========================================================================
    // private, helper classes
    //========================================================================
  private class TW_TTerminator implements Runnable {
    /**
     * True for the helper that interrupts workers, false for the watchdog that ends the process.
     */
    private boolean iClean;

      TW_TTerminator(boolean aClean) {
        iClean = aClean;
      } // end of constructor

      /**
       * The watchdog waits 20 seconds if tasks are still registered, then starts a cleaning helper
       * if any remain, waits 30 more seconds and exits with status 1, so at most about 50 seconds
       * pass. Both threads are daemons, so a process that ends on its own is not held up.
       */
      public void run() {
        if (iClean) {
          ThrowCanceledOnExecute();
        }
        else {
          if (iTasks.size() > 0) {
              try {
                Thread.sleep(20000); // 20 seconds
              }
              catch (Throwable t2) {
              }
          }
          if (iTasks.size() > 0) {
              try {
                //---------------------
                // make sure to start
                // clean ones.
                //---------------------
                Thread aCleanerT =
                  new Thread(new TW_TTerminator(true),
                             "TW_TTerminator_Clean"
                            );
                aCleanerT.setDaemon(true);
                aCleanerT.start();
              }
              catch (Throwable t) {
              }
          }
          try {
            Thread.sleep(30000); // 30 seconds extra!!
          }
          catch (Throwable t2) {
          }
          System.exit(1);
        }
      } // end of run

      /**
       * Asks every worker ever started to throw into its current task; errors are ignored so one
       * worker cannot block the rest.
       */
      private void ThrowCanceledOnExecute() {
          try {
              Enumeration aWE = iWorkers.elements();
              while(aWE.hasMoreElements()) {
                  TW_TTaskWorker aW =
                      (TW_TTaskWorker)aWE.nextElement();
                  aW.ThrowAsyncOnCurrent();
              }
          }
          catch (Throwable t) {
          }
      } // end of ThrowCanceledOnExecute

    } // end of inner class TW_TTerminator

  /**
   * Server subclass that gives shutdown and debug-level requests this controller's handling.
   */
  private class TW_TBGMServer extends BGM_TServer {
    TW_TTerminator iTerminator = null;

    TW_TBGMServer(String aName) {
        super(aName);
    } // end of constructor

    TW_TBGMServer(String aName, BG_TUInt32 aPID) {
        super(aName, aPID);
    } // end of constructor

    /**
     * Also forwards the new level to the interface extension as a request with "M" set to
     * "SetDebugLevel" and "P1" to the level.
     */
    public void SetDebugLevel(int aDL) {
        super.SetDebugLevel(aDL);
        if (sTWInterfaceExtension != null) {
            Hashtable aParms = new Hashtable(3);
            aParms.put("M", "SetDebugLevel");
            aParms.put("P1", new Integer(aDL));
            try {
                sTWInterfaceExtension.Process(this,aParms);
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
    } // end of SetDebugLevel

  /**
   * A second call returns at once because the terminator already exists. The order is unbind,
   * start the watchdog, run the base shutdown, then DoShutDown(true), so the watchdog ends the
   * process even if cleanup stalls.
   */
  public BGM_TServer Shutdown() {
    iIsCanceled = true;
    if (iTerminator != null) {
      return this; // ################
    }
    UnBind();
    iTerminator =  new TW_TTerminator(false);
    TW_TDBG.TypeC(2,this,"Shutdown received");
    try {
      Thread aTerminatorT =
        new Thread(iTerminator,"TW_TTerminator_Main");
      aTerminatorT.setDaemon(true);
      aTerminatorT.start();
    }
    catch (Throwable t) {
    }
    super.Shutdown();
    try {
        DoShutDown(true);
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    TW_TDBG.TypeC(2,this,"Shutdown done");
    return this;
  } // end of Shutdown

  } // end of inner class TW_TBGMServer

    /**
     * Dispatches on the "M" entry; answers Boolean.TRUE unless a branch sets another value, and
     * wraps every failure with BG_EException.ThrowExc.
     */
    public Object Process(BGM_TServer aHandler, Hashtable aParms) throws Exception {

        Object aReturn = Boolean.TRUE;
        try {
            String aMeth = (String)aParms.get("M");
            if ("Execute".equals(aMeth)) {
                // After cancellation an Execute request is not queued: its ticket comes back at
                // once with status 5.
                if (IsCanceled()) {
                    AT_TTicket aTicket = (AT_TTicket)aParms.get("P1");
                    aTicket.SetExecutionStatus(5);
                    aReturn = aTicket;
                }
                else {
                    //------------------------------
                    // handshake with BGM_TClient
                    // on the Execute request
                    //------------------------------
                    aHandler.HandleAsync(aParms);
                    Submit(aParms);
                    if (ThreadSafe()) {
                        StartNewWorker();
                    }
                }
            }
            else if ("Cancel".equals(aMeth)) {
                Cancel((String)aParms.get("P1"));
            }
            else if ("Shutdown".equals(aMeth)) {
                ShutDown();
            }
            else {
                // Unknown methods go to the interface extension when one is set; otherwise they
                // fail with "unknown method:".
                if (sTWInterfaceExtension == null) {
                    throw new Exception("unknown method:"+aMeth);
                }
                aReturn = sTWInterfaceExtension.Process(aHandler,aParms);
            }
        }
        catch (Exception e) {
            throw BG_EException.ThrowExc(e);
        }
        return aReturn;
    } // end of Process

    /**
     * Called by the redirectors with each output line; it lands in the log of the last active
     * capturing task, and failures are dropped so printing never throws.
     */
    public void println(String aLog) {
        if (iLastActiveTID != null) {
            try {
                // PROBLEM:  line should be thread specific
                LogForTask(iLastActiveTID, aLog+"\n");
            }
            catch (Throwable t) {
            }
        }
    } // end of println

    /**
     * Counts every occurrence of the character; e.g. "x {0} y {1}" gives 2 for '{'.
     */
    private static int CountChar(String aSt, char aC) {
        int aCounter = 0;
        for (int a = 0; a < aSt.length(); a++) {
            a = aSt.indexOf(aC,a);
            if (a < 0) {
                break;
            }
            aCounter++;
        }
        return aCounter;
    } // end of CountChar

    /**
     * Example: 2 gives " {0}  {1} ", one placeholder per parameter, each with spaces around it.
     */
    private static String MakeArgsLoc(int aNbr) {
        StringBuffer aBuf = new StringBuffer(20);
        for (int loc = 0; loc < aNbr; loc++) {
            aBuf.append(" {");
            aBuf.append(loc);
            aBuf.append("} ");
        }
        return aBuf.toString();
    } // end of MakeArgsLoc

    /**
     * Sends file events from a queue on a single daemon thread; each queued entry is an Object[]
     * pair of operation code and payload.
     */
    static class TEventSender implements Runnable {

        static final String sOpRptDel = "RD";
        static final String sOpRptNewFold = "RNF";
        static final String sOpSendEv = "SE";
        private String iHost;
        private Thread iThread;
        private SimpleQueue iEventsToSendQueue;

        /**
         * The queue is started here, so entries can be added before the sending thread exists.
         */
        TEventSender(String aHost) {
            iHost = aHost;
            iEventsToSendQueue = new SimpleQueue(10, 5);
            iEventsToSendQueue.StartWorking();
        } // end of constructor

        /**
         * Starts the thread on first use, then queues the event; payload types must match the
         * operation code that run expects.
         */
        void Submit(Object aTheEvent) {
            Start();
            iEventsToSendQueue.AddQueueEntry
                (new SimpleQueueEntry(aTheEvent));
        } // end of Submit

        void Stop() {
            iEventsToSendQueue.StopWorking();
        } // end of Stop

        /**
         * Double-checked start under this object's monitor so at most one sender thread is created
         * at a time.
         */
        void Start() {
            if (iThread == null) {
                synchronized (this) {
                    if (iThread == null) {
                        // makes this a real daemon
                        // although what is in the waiting queue will be dropped
                        iThread = new Thread(this,"EBSender");
                        iThread.setDaemon(true);
                        iThread.start();
                    }
                }
            }
        } // end of Start

        /**
         * Blocks on the queue until the queue is stopped; the broadcast connection is created with
         * the first event and closed when the loop ends. One message table is reused for every
         * event.
         */
        public void run() {
            boolean bContinue = true;
            Hashtable aMessage = new Hashtable(5);
            EB_TSender aSender = null;
            while(bContinue && iEventsToSendQueue.IsActive()) {
                try {
                    Object aTaskStuff = null;
                    // blocking call until at least one entry
                    aTaskStuff =
                        iEventsToSendQueue.GetHeadEntry().GetTaskDescription();
                    Vector[] aDeleted = null;
                    Object[] aTuple = (Object[])aTaskStuff;
                    if (aSender == null) {
                        aSender = new EB_TSender(iHost);
                    }
                    // "RD" carries a Vector[] of deleted names, "RNF" a new folder URL and "SE" a
                    // ready message table; any other code is skipped.
                    if (sOpRptDel.equals(aTuple[0])) {
                        aDeleted = (Vector[])aTuple[1];
                        if (FillDelEvent(aMessage, aDeleted)) {
                            aSender.Broadcast(aMessage);
                        }
                    }
                    else if (sOpRptNewFold.equals(aTuple[0])) {
                        if (FillNewFoldEvent(aMessage, (BG_TURL)aTuple[1])) {
                            aSender.Broadcast(aMessage);
                        }
                    }
                    else if (sOpSendEv.equals(aTuple[0])) {
                        aSender.Broadcast((Hashtable)aTuple[1]);
                    }
                }
                catch(SimpleQueueNotActiveException saq) {
                    bContinue = false;
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // Cleared so that a later Start can create a new thread.
            iThread = null;
            if (aSender != null) {
                aSender.CancelConnection();
            }
        } // end of run

        /**
         * Index 0 of aDeleted holds deleted folders and each later index holds files. All later
         * indices add to the same "Files" table. Names are grouped per
         * parent: /a/x, /a/y and /b/z give {/a:[x,y], /b:[z]}. Returns true when at least one name
         * was added.
         */
        private boolean FillDelEvent(Hashtable aMsgTable, Vector[] aDeleted) {
            boolean bGoOn = false;
            aMsgTable.clear();
            aMsgTable.put("FILEEVENT",Boolean.TRUE);
            aMsgTable.put("Operation","DELETED");
            for(int c = 0; c < aDeleted.length;c++) {
                if (aDeleted[c] == null ) {
                    continue;
                }
                // Slot 0 always starts a fresh table; later slots reuse the "Files" table already
                // in the message, so files from several vectors are merged.
                Hashtable aFiles = (c > 0 && aMsgTable.get("Files") != null) ? (Hashtable)aMsgTable.get("Files") : new Hashtable(5);
                Iterator aNs = aDeleted[c].iterator();
                synchronized(aFiles) {
                    while(aNs.hasNext()) {
                        try {
                            // group the deleted names per parent folder
                            BG_TURL aD = (BG_TURL)aNs.next();
                            BG_TURL aP = aD.Parent();
                            Vector aNames = (Vector)aFiles.get(aP);
                            if (aNames == null) {
                                aNames = new Vector(aDeleted[c].size()+1);
                                aFiles.put(aP, aNames);
                            }
                            aNames.addElement(aD.FileName());
                            bGoOn = true;
                        }
                        catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }// end of synchronized
                // An empty table is removed so that a message never carries an empty "Folders" or
                // "Files" entry left over from reuse.
                if (c == 0) {
                    if (aFiles.size() > 0) {
                        aMsgTable.put("Folders",aFiles);
                    }
                    else {
                        aMsgTable.remove("Folders");
                    }
                }
                else {
                    if (aFiles.size() > 0) {
                        aMsgTable.put("Files",aFiles);
                    }
                    else {
                        aMsgTable.remove("Files");
                    }
                }
            } //end for
            return bGoOn;
        } // end of FillDelEvent

        /**
         * The "Folders" table is placed in the message before the name is read, so it is present
         * even when naming fails; false is then returned and run sends nothing.
         */
        private boolean FillNewFoldEvent(Hashtable aMsgTable, BG_TURL aNewFolder) {
            boolean bGoOn = false;
            aMsgTable.clear();
            aMsgTable.put("FILEEVENT",Boolean.TRUE);
            aMsgTable.put("Operation","NEW");
            Hashtable aFolders = new Hashtable(2);
            Vector aNames = new Vector(2);
            aMsgTable.put("Folders",aFolders);
            try {
                aNames.addElement(aNewFolder.FileName());
                aFolders.put(aNewFolder.Parent(), aNames);
                bGoOn = true;
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
            return bGoOn;
        } // end of FillNewFoldEvent

    } // end of inner class TEventSender

} // end of class TW_TTaskController
