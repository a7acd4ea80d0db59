/*
 * Runs tasks for a task-wrapper server process. A BGM server receives Execute, Cancel and Shutdown
 * requests through Process, and each Execute request is handed, with the controller, to a
 * TW_TTaskWorker on a thread pool that is built on first use. Tasks report stages, progress,
 * messages and results to the task manager through pooled TM_TProxy connections. Tasks register by
 * ID in iTasks, which CancelTask and DoShutDown consult; a Byte marker there stands for a task
 * canceled before it registered. In offline mode there is no BGM server: tickets read from files
 * run one after another in runIt, and reports go to standard out or are dropped.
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
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.log.Log_TProxy;
import com.ralletor.bg.core.server.products.bs.bgmware.P_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.templatenames.T_IProxyProvider;
import com.ralletor.bg.core.server.templatenames.T_TDefaultProxyProvider;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.LRUCache;
import com.dorviza.server.auth.clt.A_TProxy;
import com.dorviza.server.auth.clt.A_TUser;
import com.dorviza.utl.concur.U_TResourcePool;
import com.dorviza.utl.concur.U_TResourcePool.TResourceWrapper;
import com.dorviza.wf.swft.srv.WM_TProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raw Hashtable, ArrayList and Vector types are used throughout for request tables and handler
 * lists, hence the suppressed warnings. As the BGM_IHandler of its own TBGMServer, this class gets
 * every incoming request in Process.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
final class TW_TTaskController implements BGM_IHandler
{
    private static Logger sLogger = LoggerFactory.getLogger(TW_TTaskController.class);

    // Static, so the host is resolved once per process by BGServerHost and shared by every
    // controller and every proxy it creates.
    private static String sMasterHost = null;

    // Prefix of configuration keys. CalcTempDirSpec reads sTasksTempDirKey from the configuration
    // server when the task.tempdir property is unset.
    private static final String sResourcesTasksKey = "Resources/Tasks/";
    private static final String sTasksTempDirKey = sResourcesTasksKey + "TempDir";

    // Checked by SetStage: when false, stages flagged as intermediate are not sent to the task
    // manager.
    private static boolean sIntermediateEvents = false;

    // can't generate unique ID over a period of months - but don't need that
    private static String sAlmostUnique = null;

    // Keys of the Hashtable that AddMessage sends to the task manager: severity, the unformatted
    // message key and its parameter list.
    static final String sMsgSeverity = "Severity";
    static final String sMsgMessage = "Message";
    static final String sMsgParameters = "Parameters";

    // Cached temp directory. It is filled by CalcTempDirSpec on first use or set directly by
    // SetTempDirSpec.
    private static String sTempDirSpec = null;

    // numbers the tickets of the tasks created offline
    private static int sDTCounter = 0;

    // -1 means unset. The constructor uses it only when its own corePoolSize argument is not
    // positive.
    private static int sMaxWorkerThreads = -1;

    // Handlers registered through SetCancelHandler and SetShutDownHandler. Each constructor takes
    // the first one from its task class's package and removes it from the list. Handlers left in a
    // list are used by CancelTask and DoShutDown only when no handler was associated.
    private static ArrayList sTaskCancelHandlers = new ArrayList(5);
    private static ArrayList sTaskShutDownHandlers = new ArrayList(5);
    // Read once by the constructor, so SetTaskFactory only affects controllers created after it is
    // called.
    private static TW_ITaskFactory sTaskFactory = null;
    // Gets every request method Process does not handle itself, and debug level changes from
    // TBGMServer.SetDebugLevel.
    private static BGM_IHandler sTWInterfaceExtension = null;

    // Static although the Associate methods set them from an instance, so the most recently
    // associated handler serves every controller in the process.
    private static TW_ITaskCancelHandler iTaskCancelHandler = null;
    private static TW_ITaskShutDownHandler iTaskShutDownHandler = null;

    // sAlmostUnique is the current time in milliseconds modulo 10000, a string of 1 to 4 digits.
    // The task.intermediateevents property defaults to 1, so intermediate events stay on unless it
    // is set to 0 or less.
    static
    {
        sAlmostUnique = String.valueOf(System.currentTimeMillis() % 10000);
        int lOption = Integer.getInteger("task.intermediateevents", 1).intValue();

        if (lOption > 0)
        {
            sIntermediateEvents = true;
        }
    }

    // Set only by Finish. Execute checks it to unbind the BGM server once a task ends during
    // shutdown.
    private boolean iShuttingDown;
    private Class iTaskClass;
    private TW_ITaskFactory iTaskFactory;
    // Passed to the BGM event loop in runIt. The shadow constructor sets -1, which is what
    // IsServer tests.
    private int iTimeOut;
    String iServerName = null;
    private boolean iIsCanceled;
    // Per-controller counter appended to temporary file names by GetTempFileSpec_, so names from
    // one controller do not repeat.
    private long iTmpCounter;
    // Maps a task ID to its running TW_TTask, or to a Byte marker left by CancelTask for an ID not
    // yet registered. RegisterTask, UnRegisterTask, ListTasks and the marker write lock on the map
    // itself.
    private Map<String, Object> iTasks;

    // iExecutorService is created on the first SubmitTaskExecutionRequest while holding this lock.
    // Idle worker threads end after iESKeepAliveTime seconds.
    private Object iLockExecutorService = new Object();
    private ThreadPoolExecutor iExecutorService;
    private int iESCorePoolSize;
    private long iESKeepAliveTime = 20;

    private Object iTMProxyLock = new Object();
    // Pools of task manager and log connections. Each is created under its lock on first borrow,
    // sized by getTMProxyPoolSize or getLogProxyPoolSize.
    private TTMProxyPool iTMProxyPool;

    private Object iLogProxyLock = new Object();
    private TLogProxyPool iLogProxyPool;

    // The proxies below are each built on first use with double-checked locking on their own lock
    // object, so creating one never waits on another. Free cancels most of them.
    private BGM_TClient iAAProxy;
    private Object iAAProxyLock = new Object();

    private WM_TProxy iWMProxy;
    private Object iWMProxyLock = new Object();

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

    private TW_IRepoClient iRepoClient;
    private Object iRepoClientLock = new Object();

    // Null offline. Otherwise it is created in the constructor, with this controller as its
    // handler.
    private TBGMServer iBGMServer;
    // Shared with shadow controllers by CreateShadowTaskController. GetTNProxies fills it with a
    // default provider when it is still null.
    private T_IProxyProvider iTNProxies;

    // Users found by getUser, keyed by name. The LRU map is wrapped as synchronized because task
    // threads call getUser concurrently.
    private Map<String, A_TUser> iUsersCache = Collections.synchronizedMap(new LRUCache<String, A_TUser>(10, 10));

    // user tokens per repository type
    private Map<Object, Object> iTokens = new Hashtable<Object, Object>(4);

    // Offline (--offline, --ticket=<file>): no BGM server is made; the tickets read from files run
    // in runIt, messages and stages go to standard out and the task log to standard error.
    private boolean iOffLine;
    // Starts at 1 and numbers both offline ticket IDs from files ("OFFLINE-1-...") and offline
    // subtask IDs ("OFFLINE-ST2"), so the two kinds share one sequence.
    private int iTiCounter = 1;
    // Filled by SubmitTicketFromFile while command line arguments are processed, then emptied by
    // RunOffLine after every ticket in it has run.
    private final List<AT_TTicket> iOffLineTickets = new ArrayList<AT_TTicket>(2);

    /**
     * Worker count for controllers created later, when their own argument is not positive.
     */
    static void SetMaxWorkerThreads(int aNew)
    {
        sMaxWorkerThreads = aNew;
    }

    // The order matters. The pool size is fixed before the BGM server exists, the BGM server is
    // created before the task factory is handed it, and handlers are associated before any request
    // can arrive. Class.forName fails with ClassNotFoundException for an unknown task class name.
    TW_TTaskController(boolean aOffLine, String aTaskClassName, String aServerName, int aTimeOut, int corePoolSize) throws ClassNotFoundException, Exception
    {
        iOffLine = aOffLine;
        iServerName = aServerName;
        iTimeOut = aTimeOut;
        iShuttingDown = false;
        iTaskClass = Class.forName(aTaskClassName);
        iTaskFactory = sTaskFactory;
        iTasks = new Hashtable<String, Object>(15);
        iIsCanceled = false;

        // The pool size is chosen by priority: the argument, then the static setting, then the
        // "flconctasks" number capped at 18. For example, with arguments 0 and -1 and a flex
        // number of 30 the size is 18; a result of 0 or less becomes 1.
        if (corePoolSize > 0)
        {
            iESCorePoolSize = corePoolSize;
        }
        else if (sMaxWorkerThreads > 0)
        {
            iESCorePoolSize = sMaxWorkerThreads;
        }
        else
        {
            iESCorePoolSize = Math.min(18, BG_TUtils.FlexNumber("flconctasks"));
        }

        if (iESCorePoolSize <= 0)
        {
            iESCorePoolSize = 1;
        }

        sLogger.error("TaskController {} initialized, task workers: {}", aTaskClassName, iESCorePoolSize);

        // Only online. The server sends every incoming request to Process on this controller.
        if (!iOffLine)
        {
            iBGMServer = new TBGMServer(iServerName, new BG_TUInt32(BG_TUtils.ProcessID()));
            iBGMServer.SetHandler(this);
        }
        iTmpCounter = 1;

        // At most one cancel handler is taken. It is removed from the static list so that another
        // controller for a different package cannot claim it, and so that CancelTask's fallback
        // loop no longer calls it.
        Iterator iSearch = sTaskCancelHandlers.iterator();

        while (iSearch.hasNext())
        {
            TW_ITaskCancelHandler iTCH = (TW_ITaskCancelHandler) iSearch.next();

            if (AssociateCancelHandler(iTCH))
            {
                iSearch.remove();
                break;
            }
        }

        // Shutdown handlers are matched by package and removed in the same way as the cancel
        // handlers above.
        iSearch = sTaskShutDownHandlers.iterator();

        while (iSearch.hasNext())
        {
            TW_ITaskShutDownHandler iTSDH = (TW_ITaskShutDownHandler) iSearch.next();

            if (AssociateShutDownHandler(iTSDH))
            {
                iSearch.remove();
                break;
            }
        }

        // A factory that is both a Consumer and an Observer only gets accept. Offline both forms
        // receive a null server.
        if (iTaskFactory != null && iTaskFactory instanceof Consumer)
        {
            ((Consumer) iTaskFactory).accept(iBGMServer);
        }
        // The factories of the servers (WFTasks, ElemServer, WFMgr, Publish) are Observers, handed
        // the BGM server through update; it is null offline.
        else if (iTaskFactory instanceof Observer)
        {
            ((Observer) iTaskFactory).update(null, iBGMServer);
        }
    }

    // The shadow controller has no task class, no iTasks map, no BGM server and no pool. Only
    // methods that touch none of these are usable on it. The -1 timeout makes IsServer answer
    // true.
    private TW_TTaskController() // Constructor used by shadow-TaskController
    {
        iTimeOut = -1;
        iShuttingDown = false;
        iIsCanceled = false;
        iESCorePoolSize = 1;
        iTmpCounter = 1;
    }

    // Task manager connections per controller: 2 when the controller runs more than 5 workers,
    // else 1. For example, 18 workers share 2 connections.
    int getTMProxyPoolSize()
    {
        return iESCorePoolSize > 5 ? 2 : 1;
    }

    // Log connections follow the same rule as the task manager connections: 2 above 5 workers,
    // else 1.
    int getLogProxyPoolSize()
    {
        return iESCorePoolSize > 5 ? 2 : 1;
    }

    // Answer for the "debug" request of Process. Each entry holds a pool's or the executor's own
    // statistics, or "---" when that part was never created.
    private Map<String, Object> getDebugInfo()
    {
        Map<String, Object> vRet = new Hashtable<String, Object>(4);

        String key = "TM-ProxyPool";
        if (iTMProxyPool != null)
        {
            vRet.put(key, iTMProxyPool.getDebugInfo());
        }
        else
        {
            vRet.put(key, "---");
        }

        key = "Log-ProxyPool";
        if (iLogProxyPool != null)
        {
            vRet.put(key, iLogProxyPool.getDebugInfo());
        }
        else
        {
            vRet.put(key, "---");
        }

        key = "ThreadPoolExecutor";
        if (iExecutorService != null)
        {
            vRet.put(key, ((TThreadPoolExecutor) iExecutorService).getDebugInfo());
        }
        else
        {
            vRet.put(key, "---");
        }

        return vRet;
    }

    // Closes the two connection pools, ignoring IOException from either, and cancels the
    // connections of the proxies that were created.
    void Free()
    {
        if (iTMProxyPool != null)
        {
            try
            {
                iTMProxyPool.close();
            }
            catch (IOException x)
            {
            }
        }

        if (iLogProxyPool != null)
        {
            try
            {
                iLogProxyPool.close();
            }
            catch (IOException x)
            {
            }
        }

        if (iCFSProxy != null)
        {
            iCFSProxy.CancelConnection();
        }

        if (iCWProxy != null)
        {
            iCWProxy.CancelConnection();
        }

        if (iFSProxy != null)
        {
            iFSProxy.CancelConnection();
        }

        if (iJProxy != null)
        {
            iJProxy.CancelConnection();
        }

        if (iATProxy != null)
        {
            iATProxy.CancelConnection();
        }

        if (iAAProxy != null)
        {
            iAAProxy.CancelConnection();
        }

        if (iWMProxy != null)
        {
            iWMProxy.CancelConnection();
        }
    }

    // Only controllers constructed after this call use the factory, since the constructor copies
    // it into iTaskFactory.
    static void SetTaskFactory(TW_ITaskFactory aFactory)
    {
        sTaskFactory = aFactory;
    }

    static void SetInterfaceExtension(BGM_IHandler aTWInterface)
    {
        sTWInterfaceExtension = aTWInterface;
    }

    // The shadow gets the master's proxy provider, or none when aMasterTC is null, in which case
    // its own GetTNProxies builds a default one.
    static TW_TTaskController CreateShadowTaskController(TW_TTaskController aMasterTC)
    {
        TW_TTaskController vRet = new TW_TTaskController();

        if (aMasterTC != null)
        {
            vRet.iTNProxies = aMasterTC.iTNProxies;
        }

        return vRet;
    }

    // True for a shadow controller, or for one built with a timeout of -1.
    boolean IsServer()
    {
        return iTimeOut == -1;
    }

    boolean OffLine()
    {
        return iOffLine;
    }

    boolean IsCanceled()
    {
        return iIsCanceled;
    }

    // Compares the full class name, package included.
    boolean IsForTask(String aTaskClassName)
    {
        return iTaskClass.getName().equals(aTaskClassName);
    }

    BGM_TServer GetBGMServer()
    {
        return iBGMServer;
    }

    void setTNProxies(T_IProxyProvider aTNProxies)
    {
        iTNProxies = aTNProxies;
    }

    // The provider is built once under the controller's own lock. Its ElemServer client is the J
    // proxy's BGM client, and its WFMgr client comes from the WM proxy, both registered under the
    // J client's host. A registration failure is only logged, and the partly filled provider is
    // kept without retry.
    T_IProxyProvider GetTNProxies()
    {
        if (iTNProxies == null)
        {
            synchronized (this)
            {
                if (iTNProxies == null)
                {
                    iTNProxies = new T_TDefaultProxyProvider();

                    try
                    {
                        BGM_TClient lClient = GetJProxy().GetBGMClient();
                        String lHost = lClient.GetHost();

                        iTNProxies.RegisterBGMClient(lHost, "ElemServer", lClient);
                        iTNProxies.RegisterBGMClient(lHost, "WFMgr", GetWMProxy().getBGMClient());
                    }
                    catch (Exception x)
                    {
                        sLogger.error("", x);
                    }
                }
            }
        }

        return iTNProxies;
    }

    // The caller must hand the wrapper back through returnTMProxy, which every user below does in
    // a finally block. The -1 acquire timeout is passed to the pool unchanged. A thread
    // interrupted while waiting for a connection gets InterruptedException.
    private TResourceWrapper borrowTMProxy() throws InterruptedException
    {
        if (iTMProxyPool == null)
        {
            synchronized (iTMProxyLock)
            {
                if (iTMProxyPool == null)
                {
                    iTMProxyPool = new TTMProxyPool(BGServerHost(), "TW_TTask-TMProxyPool", getTMProxyPoolSize(), -1);
                }
            }
        }
        return iTMProxyPool.borrowResource();
    }

    // Only valid after a borrow, because the pool exists only once borrowTMProxy has created it.
    private void returnTMProxy(TResourceWrapper aProxyWrapper)
    {
        iTMProxyPool.returnResource(aProxyWrapper);
    }

    private static class TTMProxyPool extends U_TResourcePool<TM_TProxy>
    {
        private String iHost;

        TTMProxyPool(String aHost, String aPoolName, int aPoolSize, int aAcquireTimeout)
        {
            super(aPoolName, aPoolSize, aAcquireTimeout);
            iHost = aHost;
        }

        /**
         * Returns null, without logging, when the TM_TProxy constructor throws.
         */
        public TM_TProxy createResource()
        {
            TM_TProxy vRet = null;

            try
            {
                vRet = new TM_TProxy(iHost, true);
            }
            catch (Exception x)
            {
            }

            return vRet;
        }

    }

    // Built like the task manager pool, on first borrow and against BGServerHost, but holding log
    // connections for logForTask.
    private TResourceWrapper borrowLogProxy() throws InterruptedException
    {
        if (iLogProxyPool == null)
        {
            synchronized (iLogProxyLock)
            {
                if (iLogProxyPool == null)
                {
                    iLogProxyPool = new TLogProxyPool(BGServerHost(), "TW_TTask-LogProxyPool", getLogProxyPoolSize(), -1);
                }
            }
        }
        return iLogProxyPool.borrowResource();
    }

    // Only valid after borrowLogProxy has created the pool.
    private void returnLogProxy(TResourceWrapper aProxyWrapper)
    {
        iLogProxyPool.returnResource(aProxyWrapper);
    }

    private static class TLogProxyPool extends U_TResourcePool<Log_TProxy>
    {
        private String iHost;

        TLogProxyPool(String aHost, String aPoolName, int aPoolSize, int aAcquireTimeout)
        {
            super(aPoolName, aPoolSize, aAcquireTimeout);
            iHost = aHost;
        }

        /**
         * Returns null, without logging, when the Log_TProxy constructor throws.
         */
        public Log_TProxy createResource()
        {
            Log_TProxy vRet = null;

            try
            {
                vRet = new Log_TProxy(iHost, true);
            }
            catch (Exception x)
            {
            }

            return vRet;
        }

    }

    // Double-checked creation under iATProxyLock. Once set, the field is returned without locking.
    AT_TProxy GetATProxy() throws Exception
    {
        if (iATProxy == null)
        {
            synchronized (iATProxyLock)
            {
                if (iATProxy == null)
                {
                    iATProxy = new AT_TProxy(BGServerHost());
                }
            }
        }
        return iATProxy;
    }

    // Creates the proxy, then registers paths it may cache: device classes, the product tree and,
    // when the product tree name contains "bg_prog_", a "Resources/tname_" path built from the
    // rest of the name. For example, "Bg_Prog_Demo" gives "Resources/bg_prog_demo" and
    // "Resources/tname_demo".
    CFS_TProxy GetCFSProxy() throws Exception
    {
        if (iCFSProxy == null)
        {
            synchronized (iCFSProxyLock)
            {
                if (iCFSProxy == null)
                {
                    iCFSProxy = new CFS_TProxy(BGServerHost());
                }

                // pe server-side are cache in masterbg
                // daca cumva cineva mai are nevoie de cache direct fara BG
                // probabil tre' !!!!!
                try
                {
                    // activate cache
                    iCFSProxy.addCacheabledPath("Devices/Classes");

                    final String lProductName = BG_TUtils.ProductTreeName().toLowerCase();
                    iCFSProxy.addCacheabledPath("Resources/" + lProductName);

                    // activate APP cache in format Resources/tname_<suffix>
                    final String lApp = "bg_prog_";
                    final int lInd = lProductName.indexOf(lApp);
                    if (lInd >= 0)
                    {
                        iCFSProxy.addCacheabledPath("Resources/tname_" + lProductName.substring(lInd + lApp.length()));
                    }
                }
                catch (Exception x)
                {
                    sLogger.error("", x);
                }
            }
        }
        return iCFSProxy;
    }

    // Other proxies reuse the J proxy's BGM client: GetProductProxy and GetTNProxies.
    J_TProxy GetJProxy() throws Exception
    {
        if (iJProxy == null)
        {
            synchronized (iJProxyLock)
            {
                if (iJProxy == null)
                {
                    iJProxy = new J_TProxy(BGServerHost(), true);
                }
            }
        }
        return iJProxy;
    }

    // No connection of its own: it shares the BGM client of the J proxy, creating that proxy first
    // when needed.
    P_TProxy GetProductProxy() throws Exception
    {
        if (iProductProxy == null)
        {
            synchronized (iPProxyLock)
            {
                if (iProductProxy == null)
                {
                    iProductProxy = new P_TProxy(GetJProxy().GetBGMClient());
                }
            }
        }
        return iProductProxy;
    }

    FS_TProxy GetFSProxy() throws Exception
    {
        if (iFSProxy == null)
        {
            synchronized (iFSProxyLock)
            {
                if (iFSProxy == null)
                {
                    iFSProxy = new FS_TProxy(BGServerHost());
                }
            }
        }
        return iFSProxy;
    }

    CW_TProxy GetCWProxy() throws Exception
    {
        if (iCWProxy == null)
        {
            synchronized (iCWProxyLock)
            {
                if (iCWProxy == null)
                {
                    iCWProxy = new CW_TProxy(BGServerHost());
                }
            }
        }
        return iCWProxy;
    }

    WM_TProxy GetWMProxy() throws Exception
    {
        if (iWMProxy == null)
        {
            synchronized (iWMProxyLock)
            {
                if (iWMProxy == null)
                {
                    iWMProxy = new WM_TProxy(BGServerHost(), false);
                }
            }
        }
        return iWMProxy;
    }

    // A bare BGM client addressed to the "AAServer" service on the master host, with tunneling
    // turned off. getUser and lookupUser wrap it in a new A_TProxy on each call.
    BGM_TClient GetAAProxy() throws Exception
    {
        if (iAAProxy == null)
        {
            synchronized (iAAProxyLock)
            {
                if (iAAProxy == null)
                {
                    iAAProxy = new BGM_TClient();
                    iAAProxy.SetConnectionAddress(BGServerHost(), "AAServer");
                    iAAProxy.setTunnelingEnabled(false);
                }
            }
        }
        return iAAProxy;
    }

    // Only users that are found are cached, so a name the server does not know is fetched again on
    // every call. Two threads missing the cache at once may both fetch the user, and the last put
    // wins.
    A_TUser getUser(String aName) throws Exception
    {
        A_TUser vRet = iUsersCache.get(aName);

        if (vRet == null)
        {
            vRet = new A_TProxy(GetAAProxy()).getUser(aName);

            if (vRet != null)
            {
                iUsersCache.put(aName, vRet);
            }
        }

        return vRet;
    }

    // Not cached; each call asks the server again.
    BG_TUserInfo lookupUser(BG_TUserInfo aUserInfo) throws Exception
    {
        return new A_TProxy(GetAAProxy()).lookupUser(aUserInfo);
    }

    // A null ticket gives null. Otherwise the task comes from the factory, or from the task
    // class's no-argument constructor. It is bound to this controller and the ticket, and must
    // then report a task ID. The two reflection exceptions are logged and rethrown with their
    // stack trace refilled here.
    private TW_TTask CreateTaskWrapper(AT_TTicket aTicket) throws Exception
    {
        TW_TTask vRet = null;

        if (aTicket == null)
        {
            return vRet;
        }

        try
        {
            if (iTaskFactory == null)
            {
                vRet = (TW_TTask) iTaskClass.getDeclaredConstructor().newInstance();
            }
            else
            {
                vRet = iTaskFactory.CreateTask(aTicket);
            }

            vRet.SetTaskController(this);
            vRet.SetTicket(aTicket);
            String lID = vRet.TaskID();

            if (lID == null)
            {
                throw new Exception("Bad ticket:missing taskid");
            }
        }
        catch (IllegalAccessException x)
        {
            sLogger.error("", x);
            x.fillInStackTrace();

            throw x;
        }
        catch (InstantiationException x)
        {
            sLogger.error("", x);
            x.fillInStackTrace();

            throw x;
        }

        return vRet;
    }

    // Online, the BGM event loop runs until it returns or throws. Either way iIsCanceled becomes
    // true, so the loop body runs at most once. A failure shuts down without terminating the
    // server, unless shutdown had already started. The pool is then shut down and waited on for up
    // to 20000 seconds before the method returns.
    void runIt()
    {
        if (iOffLine)
        {
            RunOffLine();
            return;
        }

        while (!iIsCanceled)
        {
            try
            {
                iBGMServer.EventLoop(iTimeOut);
                iIsCanceled = true;
            }
            catch (Exception x)
            {
                sLogger.error("", x);

                if (!iIsCanceled)
                {
                    try
                    {
                        DoShutDown(false);
                    }
                    catch (Exception y)
                    {
                        sLogger.error("", y);
                    }
                }
                iIsCanceled = true;
            }
        }

        if (iExecutorService != null)
        {
            iExecutorService.shutdown();
            try
            {
                iExecutorService.awaitTermination(2 * 10000, TimeUnit.SECONDS);
            }
            catch (Exception x)
            {
            }
        }
    }

    // Offline: the tickets submitted from files run one after the other on the calling thread,
    // each through Execute, as a TaskManager request would.
    private void RunOffLine()
    {
        // The status line is printed even when Execute threw, showing whatever execution status
        // the ticket holds by then.
        for (AT_TTicket lTicket : iOffLineTickets)
        {
            try
            {
                Execute(lTicket);
            }
            catch (Exception x)
            {
                sLogger.error("", x);
            }
            ToStdOut("TASK " + lTicket.TaskID() + " STATUS :finished with execution status " + lTicket.ExecutionStatus());
        }
        iOffLineTickets.clear();
        // Marking the controller canceled makes later RegisterTask calls fail and WaitForTask and
        // LaunchSubTask throw.
        iIsCanceled = true;
    }

    static void ToStdOut(String aMsg)
    {
        // Each line is prefixed with the thread name, e.g. "main>text".
        System.out.println(Thread.currentThread().getName() + ">" + aMsg);
    }

    /**
     * Processing stops at the first null argument. --ticket=<file> is taken offline only; online
     * the tickets come in through Execute.
     */
    void ProcessCommandLineArguments(String[] aArgs)
    {
        // substring(9) drops the 9 characters of "--ticket=", so "--ticket=/tmp/a.ticket" submits
        // "/tmp/a.ticket". Every other argument, including --offline and --help, is only reported
        // as ignored here.
        for (int i = 0; i < aArgs.length; i++)
        {
            String lArg = aArgs[i];

            if (lArg == null)
            {
                break;
            }

            if (lArg.startsWith("--ticket") && iOffLine)
            {
                SubmitTicketFromFile(lArg.substring(9));
            }
            else
            {
                ToStdOut("Ignored argument <" + lArg + ">");
            }
        }
    }

    // Exits the process with status 1 after printing.
    static void PrintUsage()
    {
        ToStdOut("Usage: [options]");
        ToStdOut("options:       ");
        ToStdOut("   --ticket=file   : execute task for ticket from file");
        ToStdOut("   --offline       : execute server in offline mode   ");
        ToStdOut("   --help");
        System.exit(1);
    }

    // Returns false when the file could not be read or held no ticket. Nothing is queued then, and
    // iTiCounter is not advanced.
    boolean SubmitTicketFromFile(String aTicketFile)
    {
        AT_TTicket lTicket = ReadTicketFromFile(aTicketFile);

        if (lTicket == null)
        {
            return false;
        }

        // For example, the first ticket read from /tmp/job.ticket gets ID "OFFLINE-1-job".
        lTicket.SetTaskID("OFFLINE-" + iTiCounter++ + "-" + FileName2TaskId(aTicketFile));
        iOffLineTickets.add(lTicket);

        return true;
    }

    /**
     * Drops the directory and everything from the first dot of the file name on, then replaces
     * characters not allowed in file names by '_'. With separator '/', "/tmp/a.b.ticket" gives
     * "a".
     */
    private static String FileName2TaskId(String aFileName)
    {
        String lName;
        int lBdIdx = aFileName.lastIndexOf(File.separatorChar);
        // The dot search starts after the last separator, so dots in directory names are not
        // taken. When there is no separator, lBdIdx is -1 and the search starts at 0.
        int lDotIdx = aFileName.indexOf('.', lBdIdx + 1);

        lName = (lDotIdx > 0) ? aFileName.substring(0, lDotIdx) : aFileName;

        if (lBdIdx > 0)
        {
            lName = lName.substring(lBdIdx + 1);
        }

        // Replaces / \ : " * ? < > with '_'.
        return lName.replace('/', '_').replace('\\', '_').replace(':', '_').replace('"', '_').replace('*', '_').replace('?', '_').replace('<', '_')
            .replace('>', '_');
    }

    // Returns null on any read error, and also when the file holds something other than a ticket;
    // only the error case is reported.
    private AT_TTicket ReadTicketFromFile(String aFileName)
    {
        AT_TTicket vRet = null;

        // try-with-resources closes the file on every path, including read errors.
        try (FileInputStream lFIS = new FileInputStream(aFileName))
        {
            Object lObject = new BG_THumanReadableInputStream(lFIS).ReadObject();

            if (lObject == null)
            {
                // A null object is turned into an exception so that it is reported like a read
                // error.
                throw new Exception("null");
            }

            if (lObject instanceof AT_TTicket)
            {
                vRet = (AT_TTicket) lObject;
            }
        }
        catch (Exception x)
        {
            ToStdOut(BG_TStreamException.MessageFrom("", x));
            ToStdOut("Ticket from " + aFileName + " ignored.");
        }

        return vRet;
    }

    // Public entry with no message code; Process calls the two-argument form directly with the
    // request's P2.
    public void Cancel(String a1) throws Exception
    {
        Cancel(a1, null);
    }

    // Every failure from CancelTask is rethrown as what BG_EException.ThrowExc returns for it.
    private void Cancel(String a1, // Task code
            String a2 // message code
    ) throws Exception
    {
        try
        {
            CancelTask(a1, a2);
        }
        catch (Exception x)
        {
            throw BG_EException.ThrowExc(x);
        }
    }

    // Runs one task on the calling thread and records the result in the ticket it was given, which
    // is also returned. A failure to post the "Starting" stage is ignored. A task canceled during
    // its run gets status 5, the value Process also sets for tickets arriving after cancellation.
    // A missing license adds an error message to the task and gives status 3.
    AT_TTicket Execute(AT_TTicket a1) throws Exception
    {
        TW_TTask lTask = null;

        try
        {
            lTask = CreateTaskWrapper(a1);

            try
            {
                SetStage(lTask.TaskID(), "Starting", true);
            }
            catch (Exception x)
            {
            }

            // doExecute's result is converted by TW_TTask.Task2TicketStatus before it is stored in
            // the ticket.
            int lExecutionStatus = TW_TTask.Task2TicketStatus(lTask.doExecute());
            a1.SetExecutionStatus(lExecutionStatus);
        }
        catch (TW_ETaskCanceled x)
        {
            a1.SetExecutionStatus(5);
        }
        catch (TW_ENoLic x)
        {
            if (lTask != null)
            {
                lTask.AddMessage("ERROR", "taskmonitor.err.tasknolic", x.getMessage());
            }

            a1.SetExecutionStatus(3);
        }
        catch (Exception x)
        {
            throw BG_EException.ThrowExc(x);
        }
        finally
        {
            // Once shutdown has begun, the server is unbound as each task ends. Any exception here
            // is ignored, so it cannot hide the task's own result or exception.
            try
            {
                if (ShuttingDown())
                {
                    iBGMServer.UnBind();
                }
            }
            catch (Exception x)
            {
            }
        }
        return a1;
    }

    // Delegates to TBGMServer.Shutdown, which starts the terminator thread and runs
    // DoShutDown(true).
    public void ShutDown() throws Exception
    {
        try
        {
            iBGMServer.Shutdown();
        }
        catch (Exception x)
        {
            throw BG_EException.ThrowExc(x);
        }
    }

    // Finish runs first, so tasks ending from now on see ShuttingDown. Tasks are canceled, and
    // with aTerminating the server is terminated, only when the associated handler, or every
    // remaining static handler, agrees.
    private void DoShutDown(boolean aTerminating) throws Exception
    {
        Finish();

        boolean lOK = true;

        if (iTaskShutDownHandler != null)
        {
            lOK = iTaskShutDownHandler.ShutDown();
        }
        else
        {
            Iterator iSearch = sTaskShutDownHandlers.iterator();

            while (iSearch.hasNext())
            {
                TW_ITaskShutDownHandler iTSDH = (TW_ITaskShutDownHandler) iSearch.next();

                if (!iTSDH.ShutDown())
                {
                    lOK = false;
                }
            }
        }

        if (lOK)
        {
            iIsCanceled = true;

            // The IDs are copied first because CancelTask writes markers into iTasks while this
            // loop runs.
            String[] lTasks = ListTasks();

            for (int i = 0; i < lTasks.length; i++)
            {
                CancelTask(lTasks[i], null);
            }

            if (aTerminating)
            {
                iBGMServer.Terminate();
            }
        }
    }

    // Public form of the shutdown flag; ShuttingDownT answers the same field for package callers.
    public boolean ShuttingDown()
    {
        return iShuttingDown;
    }

    boolean ShuttingDownT()
    {
        return iShuttingDown;
    }

    void Finish()
    {
        iShuttingDown = true;
    }

    // Rejects new tasks once the controller is canceled. If a Byte marker for the ID is present,
    // the task was canceled before it started: it is canceled at once and then stored. For
    // example, CancelTask("T1") before T1 registers makes T1 canceled on registration. A second
    // live task with the same ID is refused.
    void RegisterTask(TW_TTask aTask) throws TW_ETaskException
    {
        if (aTask == null)
        {
            return;
        }

        if (iIsCanceled)
        {
            throw new TW_ETaskException("Controller shut down!");
        }

        synchronized (iTasks)
        {
            String lTaskID = aTask.TaskID();

            if (iTasks.containsKey(lTaskID))
            {
                Object lEnt = iTasks.get(lTaskID);

                if (lEnt == null || (lEnt instanceof Byte))
                {
                    aTask.Cancel();
                    iTasks.remove(lTaskID);
                }
                else
                {
                    throw new TW_ETaskException("Illegal task ID:" + lTaskID);
                }
            }
            iTasks.put(lTaskID, aTask);
        }
    }

    // Removes whatever is stored under the task's ID, a live task or a cancel marker.
    void UnRegisterTask(TW_TTask aTask)
    {
        synchronized (iTasks)
        {
            String lTaskID = aTask.TaskID();
            iTasks.remove(lTaskID);
        }
    }

    // A snapshot of the IDs taken under the map lock, markers included.
    private String[] ListTasks()
    {
        String[] vRet = null;

        synchronized (iTasks)
        {
            vRet = new String[iTasks.size()];

            int i = 0;

            for (Iterator iSearch = iTasks.keySet().iterator(); iSearch.hasNext();)
            {
                String lTaskID = (String) iSearch.next();
                vRet[i++] = lTaskID;
            }
        }

        return vRet;
    }

    // Resolution order: the bg.server system property, then the master server name reported by the
    // BGM proxy on localhost, then the local host name, then "localhost". The temporary proxy
    // connection is always canceled. The result is cached in sMasterHost for later calls.
    static String BGServerHost()
    {
        if (sMasterHost == null)
        {
            try
            {
                sMasterHost = System.getProperty("bg.server");
            }
            catch (Exception x)
            {
                sLogger.error("", x);
            }

            if (sMasterHost == null)
            {
                BGM_TProxy lBG = null;

                try
                {
                    lBG = new BGM_TProxy("localhost");
                    sMasterHost = lBG.MasterServerName();
                }
                catch (Exception x)
                {
                    sLogger.error("", x);
                }
                finally
                {
                    if (lBG != null)
                    {
                        lBG.CancelConnection();
                    }
                }
            }

            if (sMasterHost == null)
            {
                try
                {
                    sMasterHost = InetAddress.getLocalHost().getHostName();
                }
                catch (Exception x)
                {
                    sLogger.error("", x);
                }
            }

            if (sMasterHost == null)
            {
                sMasterHost = "localhost";
            }
        }
        return sMasterHost;
    }

    // Posting the "Task assigned" stage is best effort: any failure, including a request whose P1
    // is not a ticket, is ignored. The pool is built once under iLockExecutorService, and each
    // request is queued as a worker holding the whole request table.
    private void SubmitTaskExecutionRequest(Hashtable aRequest)
    {
        try
        {
            AT_TTicket lTicket = (AT_TTicket) aRequest.get("P1");
            SetStage(lTicket.TaskID(), "Task assigned", true);
        }
        catch (Exception x)
        {

        }

        synchronized (iLockExecutorService)
        {
            if (iExecutorService == null)
            {
                sLogger.info("Initializing ThreadPoolExeceutor with corePoolSize: {} and keepAliveTime: {} seconds", iESCorePoolSize,
                    iESKeepAliveTime);
                iExecutorService = new TThreadPoolExecutor(iESCorePoolSize, iESKeepAliveTime);
            }
        }

        iExecutorService.execute(new TW_TTaskWorker(this, aRequest));
    }

    // Tracks the workers that are running so that the terminator can cancel them, and logs run
    // statistics when the pool terminates.
    private static class TThreadPoolExecutor extends ThreadPoolExecutor
    {
        private List<TW_TTaskWorker> iActiveWorkers;

        TThreadPoolExecutor(int aCorePoolSize, long aKeepAliveTime)
        {
            // max dubla - extrem de catre terminator
            super(aCorePoolSize, 2 * aCorePoolSize, aKeepAliveTime, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(/* no limit */), new TThreadFactory());
            // Core threads also end after the keep-alive time when idle, so an idle controller can
            // drop to zero worker threads.
            allowCoreThreadTimeOut(true);
            iActiveWorkers = new ArrayList<TW_TTaskWorker>(20);
        }

        /**
         * Every runnable reaching the pool comes from SubmitTaskExecutionRequest, which makes the
         * cast to TW_TTaskWorker hold.
         */
        protected void beforeExecute(Thread aThread, Runnable aWorker)
        {
            super.beforeExecute(aThread, aWorker);

            synchronized (iActiveWorkers)
            {
                iActiveWorkers.add((TW_TTaskWorker) aWorker);
            }
        }

        protected void afterExecute(Runnable aWorker, Throwable aThrow)
        {
            super.afterExecute(aWorker, aThrow);

            synchronized (iActiveWorkers)
            {
                iActiveWorkers.remove(aWorker);
            }
        }

        /**
         * The list is copied under the lock and the workers are called outside it, so workers that
         * finish meanwhile are not blocked on the lock. The log line counts only the workers for
         * which ThrowAsyncOnCurrent answered true.
         */
        private void cancelActiveWorkers()
        {
            List<TW_TTaskWorker> lActiveWorkers = null;

            synchronized (iActiveWorkers)
            {
                int lSize = iActiveWorkers.size();

                if (lSize > 0)
                {
                    // sa nu tina lock-ul mult timp
                    lActiveWorkers = new ArrayList<TW_TTaskWorker>(1 + lSize);
                    lActiveWorkers.addAll(iActiveWorkers);
                }
            }

            if (lActiveWorkers == null)
            {
                sLogger.info("there are no ActiveWorkers to cancel");
                return;
            }

            int lCount = 0;
            for (TW_TTaskWorker lTaskWorker : lActiveWorkers)
            {
                if (lTaskWorker.ThrowAsyncOnCurrent())
                {
                    lCount++;
                }

            }

            sLogger.info("cancelActiveWorkers done for {} workers", lCount);
        }

        // metoda din ThreadPoolExecutor
        protected void terminated()
        {
            // Runs once, after shutdown when the last worker has ended; the figures cover the
            // whole life of the pool.
            super.terminated();

            sLogger.error("STAT   task-requests scheduled: {}", getTaskCount());
            sLogger.error("STAT   task-requests completed: {}", getCompletedTaskCount());
            sLogger.error("STAT   max simultaneous task-workers: {}", getLargestPoolSize());
        }

        /**
         * Snapshot of the pool's counters for the debug request; the maximum reported as
         * configured is the core size.
         */
        Map<String, Object> getDebugInfo()
        {
            Map<String, Object> vRet = new Hashtable<String, Object>(4);

            vRet.put("task-requests scheduled", getTaskCount());
            vRet.put("task-requests completed", getCompletedTaskCount());
            vRet.put("current number of task-workers", getPoolSize());
            vRet.put("max simultaneous task-workers", getLargestPoolSize());
            vRet.put("max configured task-workers", getCorePoolSize());
            vRet.put("keepAliveTime(Seconds)", getKeepAliveTime(TimeUnit.SECONDS));

            return vRet;
        }
    }
    // class TThreadPoolExecutor

    private static class TThreadFactory implements ThreadFactory
    {
        private final ThreadGroup iGroup;
        private final AtomicLong iThreadNumber;

        /**
         * Threads go into the group of the thread that built the factory, which is the thread
         * creating the pool.
         */
        TThreadFactory()
        {
            iThreadNumber = new AtomicLong(1);
            iGroup = Thread.currentThread().getThreadGroup();
        }

        public Thread newThread(Runnable aRunnable)
        {
            // Names run Worker_1, Worker_2 and so on. Daemon threads do not keep the JVM alive
            // once the main thread ends.
            Thread vRet = new Thread(iGroup, aRunnable, "Worker_" + iThreadNumber.getAndIncrement());
            vRet.setDaemon(true);
            return vRet;
        }
    }
    // class TThreadFactory

    boolean AssociateCancelHandler(TW_ITaskCancelHandler aTaskCancelHandler)
    {
        // Matches on package equality between the task class and the handler class. Since
        // iTaskCancelHandler is static, a match replaces the handler for every controller.
        if (iTaskClass.getPackage().equals(aTaskCancelHandler.getClass().getPackage()))
        {
            iTaskCancelHandler = aTaskCancelHandler;
            return true;
        }
        return false;
    }

    boolean AssociateShutDownHandler(TW_ITaskShutDownHandler aTaskShutDownHandler)
    {
        // Package match, as for cancel handlers; the static field is replaced for all controllers.
        if (iTaskClass.getPackage().equals(aTaskShutDownHandler.getClass().getPackage()))
        {
            iTaskShutDownHandler = aTaskShutDownHandler;
            return true;
        }
        return false;
    }

    // Only handlers added before a controller is constructed can be associated with it. The others
    // stay in the list for the fallback loops.
    static void SetCancelHandler(TW_ITaskCancelHandler aTaskCancelHandler)
    {
        sTaskCancelHandlers.add(aTaskCancelHandler);
    }

    static void SetShutDownHandler(TW_ITaskShutDownHandler aTaskShutDownHandler)
    {
        sTaskShutDownHandlers.add(aTaskShutDownHandler);
    }

    // Online, a pooled log connection writes the lines under the task ID and is returned in the
    // finally block. A failure to borrow or write reaches the caller.
    void logForTask(String aTaskID, String aMessage) throws Exception
    {
        if (iOffLine)
        {
            // Offline traces go to stderr as "id:msg".
            System.err.println(new StringBuilder(aMessage.length() + 20).append(aTaskID).append(":").append(aMessage).toString());
            return;
        }

        TResourceWrapper w = null;
        try
        {
            w = borrowLogProxy();
            ((Log_TProxy) w.getResource()).writeLinesTaskId(aTaskID, aMessage);
        }
        finally
        {
            if (w != null)
            {
                returnLogProxy(w);
            }
        }
    }

    // When the handlers agree, an ID with no running task gets a Byte marker, so RegisterTask
    // cancels that task when it arrives. A running task is canceled directly. The lookup happens
    // outside the map lock and only the marker write is locked.
    void CancelTask(String a1, // Task ID
            String a2 // message ID
    )
    {
        boolean lOK = true;

        if (iTaskCancelHandler != null)
        {
            lOK = iTaskCancelHandler.Cancel(a1, a2);
        }
        else
        {
            Iterator iSearch = sTaskCancelHandlers.iterator();

            while (iSearch.hasNext())
            {
                TW_ITaskCancelHandler iTCH = (TW_ITaskCancelHandler) iSearch.next();

                if (!iTCH.Cancel(a1, a2))
                {
                    lOK = false;
                }
            }
        }

        if (lOK)
        {
            Object lEnt = iTasks.get(a1);

            if (lEnt == null || !(lEnt instanceof TW_TTask))
            {
                synchronized (iTasks)
                {
                    iTasks.put(a1, Byte.valueOf((byte) 1));
                }
            }
            else
            {
                TW_TTask lRunning = (TW_TTask) lEnt;
                lRunning.Cancel();
            }
        }
    }

    // Reports status 5 for the task to the task manager. Offline nothing is sent. A failure is
    // logged, not thrown, so the caller goes on.
    void ConsiderCanceled(String a1)
    {
        if (iOffLine)
        {
            return;
        }

        TResourceWrapper w = null;
        try
        {
            w = borrowTMProxy();
            ((TM_TProxy) w.getResource()).FinishTask(a1, 5);
        }
        catch (Exception x)
        {
            sLogger.error("ConsiderCanceled-FinishTask failed for task {}", a1, x);
            return;
        }
        finally
        {
            if (w != null)
            {
                returnTMProxy(w);
            }
        }
    }

    // Formats a3 with a4 through MessageFormat, where single quotes act as quoting. When the count
    // of '{' differs from the parameter count, placeholders for all parameters are appended. For
    // example, "Copied {0}" with ["x","y"] becomes "Copied {0} {0}  {1} " and formats to "Copied x
    // x  y " plus a newline. Returns the formatted text, or null when suppressed.
    String AddMessage(String a1, // Task ID
            String a2, // type
            String a3, // message key
            List a4, // parameters
            String[] a5, boolean a6) throws Exception
    {
        String lMsg = null;

        if (a4 != null && a4.size() > 0)
        {
            Object[] lParameters = new Object[a4.size()];
            a4.toArray(lParameters);

            String lMessage = a3;
            int lNoParam = CountChar(lMessage, '{');

            if (lNoParam != lParameters.length)
            {
                lMessage += MakeArgsLoc(lParameters.length);
            }

            lMessage = lMessage + "\n";
            lMsg = MessageFormat.format(lMessage, lParameters);
        }
        else
        {
            lMsg = a3 + "\n";
        }

        // The message is suppressed only when every entry of a5 equals it, which includes an empty
        // a5; a null entry always lets it through.
        boolean lChanged = false;

        for (int i = 0; i < a5.length; i++)
        {
            if (a5[i] == null)
            {
                lChanged = true;
                break;
            }

            if (!a5[i].equals(lMsg))
            {
                lChanged = true;
            }
        }

        if (!lChanged)
        {
            lMsg = null;
        }

        if (lMsg != null && iOffLine)
        {
            ToStdOut(new StringBuilder(100).append("TASK ").append(a1).append(a2).append(":").append(lMsg).toString());
        }
        else if (lMsg != null && a6)
        {
            TResourceWrapper w = null;
            try
            {
                w = borrowTMProxy();

                boolean lParamProblems = false;

                Hashtable lM = new Hashtable(3);

                try
                {
                    lM.put(sMsgSeverity, a2);
                    lM.put(sMsgMessage, a3);
                    lM.put(sMsgParameters, a4);
                    ((TM_TProxy) w.getResource()).AddMessage(a1, lM);
                }
                catch (Exception x)
                {
                    lParamProblems = true;
                    List lCurrentList = new ArrayList(a4.size() + 1);

                    for (Object lEnt : a4)
                    {
                        lCurrentList.add(String.valueOf(lEnt));
                    }

                    lM.put(sMsgParameters, lCurrentList);
                }

                if (lParamProblems)
                {
                    ((TM_TProxy) w.getResource()).AddMessage(a1, lM);
                }

            }
            finally
            {
                if (w != null)
                {
                    returnTMProxy(w);
                }
            }

        }

        return lMsg;
    }

    // Offline, XML messages are dropped; online, all five values go on a pooled task manager
    // connection.
    void AddXMLMessage(String a1, // Taak ID
            String a2, // Categorie
            String a3, // Message
            String[] a4, // Lijst van parameters
            Object[] a5 // Lijst van parametervalues

    ) throws Exception
    {
        if (iOffLine)
        {
            return;
        }

        TResourceWrapper w = null;
        try
        {
            w = borrowTMProxy();
            ((TM_TProxy) w.getResource()).AddXMLMessage(a1, a2, a3, a4, a5);
        }
        finally
        {
            if (w != null)
            {
                returnTMProxy(w);
            }
        }
    }

    // Same offline rule as the other form; the message object is passed on unchanged.
    void AddXMLMessage(String a1, // Taskcode
            Object a2 // The XML Message
    ) throws Exception
    {
        if (iOffLine)
        {
            return;
        }

        TResourceWrapper w = null;
        try
        {
            w = borrowTMProxy();
            ((TM_TProxy) w.getResource()).AddXMLMessage(a1, a2);
        }
        finally
        {
            if (w != null)
            {
                returnTMProxy(w);
            }
        }
    }

    // Offline, every stage is printed, intermediate or not. Online, an intermediate stage is
    // dropped when sIntermediateEvents is false.
    void SetStage(String a1, // Task ID
            String a2, // Stage code
            boolean a3 // intermediate event?
    ) throws Exception
    {
        if (iOffLine)
        {
            ToStdOut("TASK " + a1 + " STATUS :" + a2);
            return;
        }

        if (a3 && !sIntermediateEvents)
        {
            return;
        }

        TResourceWrapper w = null;
        try
        {
            w = borrowTMProxy();
            ((TM_TProxy) w.getResource()).SetStage(a1, a2, a3);
        }
        finally
        {
            if (w != null)
            {
                returnTMProxy(w);
            }
        }
    }

    // Offline, progress 40 for T1 prints as "TASK T1 PROGRESS :40%".
    void SetProgress(String a1, // Task ID
            int a2 // progress
    ) throws Exception
    {
        if (iOffLine)
        {
            ToStdOut("TASK " + a1 + " PROGRESS :" + a2 + "%");
            return;
        }

        TResourceWrapper w = null;
        try
        {
            w = borrowTMProxy();
            ((TM_TProxy) w.getResource()).SetProgress(a1, a2);
        }
        finally
        {
            if (w != null)
            {
                returnTMProxy(w);
            }
        }
    }

    // Sent as a non-intermediate stage, so sIntermediateEvents never filters it. Offline, the
    // printed text only checks whether a2 is "taskmanager.Attention".
    void SetAttention(String a1, // Task ID
            String a2 // stage code
    ) throws Exception
    {
        if (iOffLine)
        {
            ToStdOut("TASK " + a1 + ("taskmanager.Attention".equals(a2) ? " went into " : " went out of ") + "Attention mode");
            return;
        }

        TResourceWrapper w = null;
        try
        {
            w = borrowTMProxy();
            ((TM_TProxy) w.getResource()).SetStage(a1, a2, false);
        }
        finally
        {
            if (w != null)
            {
                returnTMProxy(w);
            }
        }
    }

    // Offline, nothing is recorded.
    void setSource(String a1, // Task ID
            String a2, // source
            String a3 // logical location
    ) throws Exception
    {
        if (iOffLine)
        {
            return;
        }

        TResourceWrapper w = null;
        try
        {
            w = borrowTMProxy();
            ((TM_TProxy) w.getResource()).setSource(a1, a2, a3);
        }
        finally
        {
            if (w != null)
            {
                returnTMProxy(w);
            }
        }
    }

    /**
     * Create a task for a ticket
     * 
     * @param a1 the ticket
     * @return the created taskid or an exception
     */
    String CreateTask(String aParentTaskID, AT_TTicket a1, boolean aSuspended) throws Exception
    {
        // Offline, no task manager exists: the ticket is written to a file and the ID derived from
        // that file name is returned.
        if (iOffLine)
        {
            return CreateTaskOffLineHelper(a1);
        }
        String vRet = null;
        TResourceWrapper w = null;
        // The ticket's creation time is set before it is sent, and the caller's ticket object
        // keeps that time.
        a1.SetCreationTime(new Date());

        try
        {
            w = borrowTMProxy();
            vRet = ((TM_TProxy) w.getResource()).CreateTask(a1, aParentTaskID, aSuspended);
        }
        finally
        {
            if (w != null)
            {
                returnTMProxy(w);
            }
        }

        return vRet;
    }

    /**
     * Create a task with a ticket
     * 
     * @param a1 The ticket
     * @return The created taskid or an exception
     */
    String CreateTask(AT_TTicket a1, BG_TList aDependingTasks, boolean aSuspended) throws Exception
    {
        // Offline handling is the same as in the other CreateTask form.
        if (iOffLine)
        {
            return CreateTaskOffLineHelper(a1);
        }
        String vRet = null;
        TResourceWrapper w = null;
        a1.SetCreationTime(new Date());

        try
        {
            w = borrowTMProxy();
            vRet = ((TM_TProxy) w.getResource()).CreateTask(a1, aDependingTasks, aSuspended);
        }
        finally
        {
            if (w != null)
            {
                returnTMProxy(w);
            }
        }

        return vRet;
    }

    /**
     * Offline: writes the ticket to &lt;temp dir&gt;/&lt;task class&gt;DT&lt;n&gt;.ticket and answers the
     * task id made from that name. With task.donotwritetickets &gt; 0 no file is written.
     */
    private String CreateTaskOffLineHelper(AT_TTicket aTicket)
    {
        String lFileName = "";
        // sDTCounter is static and pre-incremented, so the first file in the process is number 1
        // across all controllers. For example, task class a.b.MyTask writes
        // "<temp>/MyTaskDT1.ticket" and answers "MyTaskDT1". A write failure is only logged, and
        // the ID is still returned.
        if (Integer.getInteger("task.donotwritetickets", 0).intValue() <= 0)
        {
            String lClassName = iTaskClass.getName();
            lFileName = CalcTaskFileName(lClassName.substring(lClassName.lastIndexOf('.') + 1) + "DT" + (++sDTCounter) + ".ticket");
            try (FileOutputStream lFOS = new FileOutputStream(lFileName))
            {
                new BG_THumanReadableOutputStream(lFOS).WriteObject(aTicket);
                sLogger.debug("CreateDerivedTask:wrote ticket to " + lFileName);
            }
            catch (Exception e)
            {
                sLogger.error("", e);
            }
        }
        return FileName2TaskId(lFileName);
    }

    // Throws TW_ETaskCanceled once the controller is canceled. Otherwise it opens its own
    // TM_TProxy for the wait, so a long wait does not hold a pooled connection. The connection is
    // canceled in the finally block.
    boolean WaitForTask(String a1, // Task ID
            int a2 // Timeout
    ) throws Exception
    {
        if (IsCanceled())
        {
            throw new TW_ETaskCanceled("Shutting down");
        }

        TM_TProxy lT = null;

        boolean vRet = false;

        String lID = a1;

        try
        {
            lT = new TM_TProxy(BGServerHost());
            vRet = lT.WaitForTask(lID, a2);
        }
        finally
        {
            if (lT != null)
            {
                lT.CancelConnection();
            }
        }

        return vRet;
    }

    // Offline, null is returned.
    Hashtable GetTaskInfo(String a1) throws Exception
    {
        Hashtable vRet = null;
        if (iOffLine)
        {
            return null;
        }

        TResourceWrapper w = null;
        try
        {
            w = borrowTMProxy();
            vRet = ((TM_TProxy) w.getResource()).GetTaskInfo(a1);
        }
        finally
        {
            if (w != null)
            {
                returnTMProxy(w);
            }
        }
        return vRet;
    }

    // Offline, null is returned; online, the task manager supplies the ticket.
    AT_TTicket GetTaskTicket(String a1) throws Exception
    {
        AT_TTicket vRet = null;
        if (iOffLine)
        {
            return null;
        }

        TResourceWrapper w = null;
        try
        {
            w = borrowTMProxy();
            vRet = ((TM_TProxy) w.getResource()).GetTaskTicket(a1);
        }
        finally
        {
            if (w != null)
            {
                returnTMProxy(w);
            }
        }
        return vRet;
    }

    // Offline, the finished ticket is not reported.
    void FinishTask(String a1, // Task ID
            AT_TTicket a2// the ticket
    ) throws Exception
    {
        if (iOffLine)
        {
            return;
        }

        TResourceWrapper w = null;
        try
        {
            w = borrowTMProxy();
            ((TM_TProxy) w.getResource()).FinishTask(a1, a2);
        }
        finally
        {
            if (w != null)
            {
                returnTMProxy(w);
            }
        }
    }

    // With a3, the messages are sent under a key chosen from a2: 0 gives "OK", 1 gives "Warning",
    // and any other value gives "Error". Without a3, only the status is sent.
    void FinishTask(String a1, // Taak ID
            int a2, // Status
            Vector a3 // Messages - can be null
    ) throws Exception
    {
        if (iOffLine)
        {
            return;
        }

        TResourceWrapper w = null;
        try
        {
            w = borrowTMProxy();
            if (a3 != null)
            {
                Hashtable lM = new Hashtable(3);

                if (0 == a2)
                {
                    lM.put("OK", a3);
                }
                else if (1 == a2)
                {
                    lM.put("Warning", a3);
                }
                else
                {
                    lM.put("Error", a3);
                }
                ((TM_TProxy) w.getResource()).FinishTask(a1, a2, null, lM);
            }
            else
            {
                ((TM_TProxy) w.getResource()).FinishTask(a1, a2);
            }
        }
        finally
        {
            if (w != null)
            {
                returnTMProxy(w);
            }
        }

    }

    // Offline, temporary files are not registered with the task manager.
    void RegisterTempFile(String a1, BG_TURL a2, boolean aKeepFile) throws Exception
    {
        if (iOffLine)
        {
            return;
        }

        TResourceWrapper w = null;
        try
        {
            w = borrowTMProxy();
            ((TM_TProxy) w.getResource()).RegisterTempFile(a1, a2, aKeepFile);
        }
        finally
        {
            if (w != null)
            {
                returnTMProxy(w);
            }
        }

    }

    // Offline, there is nothing to unregister.
    void UnRegisterTempFile(String aTaskID, BG_TURL aTempFileURL) throws Exception
    {
        if (iOffLine)
        {
            return;
        }

        TResourceWrapper w = null;
        try
        {
            w = borrowTMProxy();
            ((TM_TProxy) w.getResource()).UnRegisterTempFile(aTaskID, aTempFileURL);
        }
        finally
        {
            if (w != null)
            {
                returnTMProxy(w);
            }
        }

    }

    /**
     * Run a sub task for a ticket - wait for it to finish, then return it.
     * 
     * @param a1 The parent taskid - used for monitoring
     * @param a2 the subtask to run
     * @return The subticket after finishing.
     */
    AT_TTicket LaunchSubTask(String a1, AT_TTicket a2) throws Exception
    {
        // A canceled controller refuses new subtasks by throwing TW_ETaskCanceled.
        if (IsCanceled())
        {
            throw new TW_ETaskCanceled("Shutting down");
        }

        AT_TTicket vRet = null;

        // Offline, the subtask is not run: a copy of the ticket, made with AT_TTicket(a2, false),
        // gets an ID from iTiCounter and is returned at once.
        if (iOffLine)
        {
            vRet = new AT_TTicket(a2, false);
            vRet.SetTaskID("OFFLINE-ST" + iTiCounter++);
            return vRet;
        }

        String lSubTaskID;
        a2.SetCreationTime(new Date());
        // The subticket gets priority 127 and the current creation time before it is created under
        // the parent a1.
        a2.SetPriority(127);
        TResourceWrapper w = null;
        try
        {
            w = borrowTMProxy();
            lSubTaskID = ((TM_TProxy) w.getResource()).CreateTask(a2, a1);
        }
        finally
        {
            if (w != null)
            {
                returnTMProxy(w);
            }
        }
        // A timeout of -1 is passed to the task manager's wait. The ticket returned is fetched
        // fresh after the wait, not the object that was passed in.
        WaitForTask(lSubTaskID, -1);
        vRet = GetTaskTicket(lSubTaskID);
        return vRet;
    }

    // Joins the temp directory, the platform separator and aSpec. The first call resolves the temp
    // directory.
    private static final String CalcTaskFileName(String aSpec)
    {
        return new StringBuilder(200).append(CalcTempDirSpec()).append(File.separator).append(aSpec).toString();
    }

    // Resolution order: the task.tempdir property, then the local name of the configuration
    // server's Resources/Tasks/TempDir URL from localhost, then user.home plus "Temp" (for example
    // "/home/u/Temp"). The directory is created when missing, and the result is cached in
    // sTempDirSpec.
    static final String CalcTempDirSpec()
    {
        if (sTempDirSpec == null)
        {
            sTempDirSpec = System.getProperty("task.tempdir");
            if (sTempDirSpec == null)
            {
                CFS_TProxy lCFS = null;
                try
                {
                    lCFS = new CFS_TProxy("localhost");
                    // Any configuration server failure is ignored, which leads to the home
                    // directory fallback.
                    sTempDirSpec = ((BG_TURL) lCFS.Get(sTasksTempDirKey)).LocalName();
                }
                catch (Exception x)
                {
                }
                finally
                {
                    if (lCFS != null)
                    {
                        lCFS.CancelConnection();
                    }
                }
            }
            if (sTempDirSpec == null)
            {
                StringBuilder lSB = new StringBuilder(200);

                String lHomeDir = System.getProperty("user.home");
                lSB.append(lHomeDir);

                if (!lHomeDir.endsWith(File.separator))
                {
                    lSB.append(File.separator);
                }
                lSB.append("Temp");
                sTempDirSpec = lSB.toString();
            }
            File vT = new File(sTempDirSpec);

            if (!vT.exists())
            {
                try
                {
                    // mkdir's boolean result is not checked. The fixed fallback path is used only
                    // when mkdir throws.
                    vT.mkdir();
                }
                catch (Exception y)
                {
                    sLogger.error("", y);
                    sTempDirSpec = "C:\\Temp";
                }
            }
        }

        return sTempDirSpec;
    }

    static final void SetTempDirSpec(String aDirSpec)
    {
        sTempDirSpec = aDirSpec;
    }

    // Both public forms go to the same helper, so temporary and short-term files get the same kind
    // of name.
    String GetTempFileSpec(String a1, // Task ID
            String a2, // Task Code
            String a3// File Extension
    ) throws Exception
    {
        return GetTempFileSpec_(a1, a2, a3);
    }

    String GetShortTermFileSpec(String a1, // Task ID
            String a2, // Task Code
            String a3// File Extension
    ) throws Exception
    {
        return GetTempFileSpec_(a1, a2, a3);
    }

    // For example, task code "export", sAlmostUnique "4821", counter 3 and extension ".xml" give
    // "<temp>/export_temp_48213.xml". The counter grows by one per call on this controller.
    private String GetTempFileSpec_(String a1, // Task ID
            String a2, // Task Code
            String a3// File Extension
    ) throws Exception
    {
        StringBuilder lSB = new StringBuilder(200);
        lSB.append(CalcTaskFileName(a2));
        lSB.append("_temp_").append(sAlmostUnique).append(iTmpCounter++);

        lSB.append(a3);
        return lSB.toString();
    }

    // An inner class, so it reads the controller's iTasks and iExecutorService. With aMode true it
    // only cancels the running workers; otherwise it forces the process to exit.
    private class TW_TTerminator implements Runnable
    {
        private boolean iClean;

        TW_TTerminator(boolean aMode)
        {
            iClean = aMode;
        }

        public void run()
        {
            // In forced mode, exit follows 5 seconds after start when no task was registered. When
            // tasks remain, it waits 20 seconds. If none are left then, it exits 5 seconds later,
            // 25 seconds in all. If tasks are still there, it starts a clean terminator and waits
            // 30 more seconds, 50 in all.
            if (iClean)
            {
                ThrowCanceledOnExecute();
            }
            else
            {
                long lWait = 5 * 1000;

                if (iTasks.size() > 0)
                {
                    try
                    {
                        // sleep another 20 sec
                        Thread.sleep(20 * 1000);
                    }
                    catch (Throwable y)
                    {
                    }
                }

                if (iTasks.size() > 0)
                {
                    // still something there
                    lWait = 30 * 1000;

                    try
                    {
                        Thread vT = new Thread(new TW_TTerminator(true), "TW_TTerminator_Clean");
                        vT.setDaemon(true);
                        vT.start();
                    }
                    catch (Exception y)
                    {
                    }
                }

                try
                {
                    Thread.sleep(lWait);
                }
                catch (Exception y)
                {
                }
                sLogger.error("System.exit forced...");
                System.exit(1);
            }

        }

        /**
         * Cancels only the workers running in the pool; requests still waiting in the queue are
         * left alone.
         */
        private void ThrowCanceledOnExecute()
        {
            // trimte canceled
            if (iExecutorService != null)
            {
                ((TThreadPoolExecutor) iExecutorService).cancelActiveWorkers();
            }
        }

    }

    // The controller's own server. It tells the interface extension about debug level changes and
    // runs the shutdown sequence.
    private class TBGMServer extends BGM_TServer
    {
        TW_TTerminator iTerminator = null;

        TBGMServer(String a1, BG_TUInt32 a2)
        {
            super(a1, a2);
        }

        public void SetDebugLevel(int aDebugLevel)
        {
            super.SetDebugLevel(aDebugLevel);

            if (sTWInterfaceExtension != null) // let other layers know it changed
            {
                // Forwarded to the extension as a request with "M" set to SetDebugLevel and the
                // level in "P1"; a failure there is only logged.
                Hashtable lRequest = new Hashtable(3);
                lRequest.put("M", "SetDebugLevel");
                lRequest.put("P1", aDebugLevel);
                try
                {
                    sTWInterfaceExtension.Process(this, lRequest);
                }
                catch (Exception x)
                {
                    sLogger.error("", x);
                }
            }
        }

        /**
         * Marks the controller canceled first, so new Execute requests get status 5. A second call
         * returns at once because the terminator already exists. Then it unbinds, starts the
         * daemon terminator that will end the process, shuts the base server down, and cancels the
         * tasks with DoShutDown(true).
         */
        public BGM_TServer Shutdown()
        {
            iIsCanceled = true;

            if (iTerminator != null)
            {
                return this;
            }

            UnBind();

            iTerminator = new TW_TTerminator(false);

            try
            {
                Thread vT = new Thread(iTerminator, "TW_TTerminator_Main");
                vT.setDaemon(true);
                vT.start();
            }
            catch (Exception x)
            {
                sLogger.error("", x);
            }

            super.Shutdown();

            try
            {
                DoShutDown(true);
            }
            catch (Exception x)
            {
                sLogger.error("", x);
            }

            return this;
        }

    }

    // Dispatches on the request's "M" entry. Execute replies to a canceled controller with the
    // ticket set to status 5. Otherwise the user token in P2 is stored under the repository type
    // in P3 ("EQUIPM" when P3 is missing), the request is marked async, and it is queued on the
    // pool. Unknown methods go to the interface extension or fail.
    public Object Process(BGM_TServer aHandlingServer, Hashtable a1) throws Exception
    {
        Object vRet = Boolean.valueOf(true);
        String lMethod = (String) a1.get("M");

        try
        {
            if ("Execute".equals(lMethod))
            {
                if (IsCanceled())
                {
                    AT_TTicket lTicket = (AT_TTicket) a1.get("P1");
                    lTicket.SetExecutionStatus(5);
                    vRet = lTicket;
                }
                else
                {
                    Object lUserToken = a1.get("P2");
                    Object lRepoType = a1.get("P3");

                    if (lUserToken != null)
                    {
                        if (lRepoType == null)
                            lRepoType = "EQUIPM";

                        iTokens.put(lRepoType, lUserToken);
                    }

                    aHandlingServer.HandleAsync(a1);
                    SubmitTaskExecutionRequest(a1);
                }
            }
            else if ("Cancel".equals(lMethod))
            {
                Cancel((String) a1.get("P1"), (String) a1.get("P2"));
            }
            else if ("Shutdown".equals(lMethod))
            {
                ShutDown();
            }
            else if ("reconsiderLicenses".equals(lMethod))
            {
                TW_TTask.clearLicensesCache();
            }
            else
            {
                if (sTWInterfaceExtension != null)
                {
                    vRet = sTWInterfaceExtension.Process(aHandlingServer, a1);
                }
                else
                {
                    throw new Exception("unknown method:" + lMethod);
                }
            }
        }
        catch (Exception x)
        {
            // debugging - ignore errors
            if (!"debug".equals(lMethod))
            {
                // Only the "debug" request swallows errors; every other failure is rethrown as
                // what BG_EException.ThrowExc gives.
                throw BG_EException.ThrowExc(x);
            }
        }

        // For "debug", a Map answer from the extension gets the controller's info added under
        // "TaskController-debug". A null answer is replaced by that info. Any other non-null
        // answer is returned unchanged.
        if ("debug".equals(lMethod))
        {
            Map<String, Object> debugInfo = getDebugInfo();
            if (vRet != null)
            {
                if (vRet instanceof Map)
                {
                    ((Map<String, Object>) vRet).put("TaskController-debug", debugInfo);
                }
            }
            else
            {
                vRet = debugInfo;
            }
        }
        return vRet;
    }
    // Process

    private static int CountChar(String aS, char aChar)
    {
        int vRet = 0;

        for (int i = 0; i < aS.length(); i++)
        {
            i = aS.indexOf(aChar, i);
            if (i < 0)
                break;
            vRet++;
        }

        return vRet;
    }

    // Produces one " {i} " per parameter, numbered from 0; 2 gives " {0}  {1} ". An extra space is
    // left between neighbours.
    private static String MakeArgsLoc(int aCnt)
    {
        String vRet = null;

        StringBuilder lSB = new StringBuilder(20);

        for (int i = 0; i < aCnt; i++)
        {
            lSB.append(" {");
            lSB.append(i);
            lSB.append("} ");
        }

        vRet = lSB.toString();
        return vRet;
    }

    // The client class is loaded by name through reflection and built with (iServerName, 5,
    // false), then configured from the configuration server, all once under iRepoClientLock. Every
    // call, the cached client included, passes all stored user tokens to it, so tokens from later
    // Execute requests reach it too.
    TW_IRepoClient getRepoClient() throws Exception
    {
        TW_IRepoClient vRet = iRepoClient;

        if (vRet == null)
        {
            synchronized (iRepoClientLock)
            {
                vRet = iRepoClient;

                if (vRet == null)
                {
                    Class vClass = Class.forName("com.dorviza.server.cloud.map.srv.CM_TRepoClient");
                    Constructor vCons = vClass.getConstructor(String.class, int.class, boolean.class);

                    iRepoClient = (TW_IRepoClient) vCons.newInstance(iServerName, Integer.valueOf(5), false);
                    iRepoClient.extractInfoFromCFS(GetCFSProxy());
                    vRet = iRepoClient;
                }
            }
        }

        if (vRet != null)
        {
            synchronized (iTokens)
            {
                for (Object lT : iTokens.keySet())
                {
                    vRet.addUserToken(String.valueOf(lT), String.valueOf(iTokens.get(lT)));
                }
            }
        }

        return vRet;
    }

}// class TW_TTaskController
