/*
 * Runs a socket server that listens on one port, either a fixed one or the highest free port in a
 * range, and starts a daemon thread for each accepted connection. That thread reads request
 * blocks, decodes each into a Hashtable and answers it: built-in control methods are handled here
 * and everything else goes to the configured BGM_IHandler. When a server name is given, a daemon
 * handler registers the listening address with bgmd over a BGM_TClient and obeys the commands bgmd
 * sends back. EventLoop blocks the caller until Terminate, Shutdown or an idle timeout, and it
 * stays open while any non-shutdown request is still being processed. Process-wide settings come
 * from system properties and can be refreshed through IniConfigParameters. A connection can also
 * be handed over to a data-connection handler, and the default factory pairs even and odd
 * connection ids into one async server part.
 */
package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TStreamException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;

/**
 * BGM_TServer implements ServerSocket Handling and
 * Event Loop handling of the application.
 */
public class BGM_TServer {
    /**
     * Method names that ProcessRPC answers itself before the user handler is called. Matching is
     * case-sensitive, except for DumpThreads, which is compared with equalsIgnoreCase.
     */
    private static final String sMethDBGLvl = "SetDebugLevel";
    private static final String sMethVers = "GetServerVersion";
    private static final String sMethBuild = "GetBuildNumber";
    private static final String sMethDumpThreads = "DumpThreads";
    private static final String sMethClientIdentification = "SetClientIdentification";
    private static final String sMethGetClients = "GetClients";
    private static final String sMethGetNbrConn = "GetNumberConnections";
    private static final String sMethGetAsyncClients = "GetAsyncClients";
    private static final String sMethSetLog4jLvl = "SetLog4jLvl";
    private static final String sMethSetLog4jThreshold = "SetLog4jThreshold";
    private static final String sMethForceLog4jLvl = "ForceLog4jLvl";
    private static final String sMethTimeZone = "TimeZone";
    private static final String sMethCharset = "defaultCharset";
    private static final String sMethInstallRPCIVL = "installivl";
    private static final String sMethFQDN = "FQDN";

    /**
     * Value returned by GetServerVersion until a subclass calls SetServerVersion.
     */
    private static final String sDefaultVersion = "1.1";

    /**
     * When the server does not bind to the wildcard address, this chooses between the local host's
     * IP text (true) and its host name (false). The choice applies both to the bind address and to
     * the address registered with bgmd.
     */
    private static boolean sUseRawIP = false;

    /**
     * When false, every host-name field of a client handler holds the IP text instead, so no
     * reverse lookup is made per connection.
     */
    private static boolean sDoReverseDNS = false;

    /**
     * The static block overwrites this initializer. Its property default is 1, so the server binds
     * to the wildcard address unless bg.bindany is set to 0 or less.
     */
    private static boolean sBindAny = false;

    /**
     * Applied with setKeepAlive to every socket that the accept loop receives.
     */
    private static boolean sUseKeepAlive = true;

    /**
     * Each server copies this into iZipRPCAllowed when it is constructed, so later changes reach
     * only servers created afterwards or those calling setZipRPCAllowed.
     */
    private static boolean sZipRPCAllowed = true;

    private static boolean sReuseInputBuffer = false;

    /**
     * sThreadsHW is a threshold on the JVM's live thread count: per-application connection limits
     * are checked only above it. sMaxConnPerApp is the default limit used once that check is
     * active.
     */
    private static int sThreadsHW = 100;
    private static int sMaxConnPerApp = 10;

    /**
     * Filled on the first TimeZone request and never refreshed, so a later change of the JVM
     * default zone is not reported.
     */
    private static TimeZone sTimeZone;

    static {

        // Integer.getInteger reads a system property as an int and falls back to the given default
        // when the property is absent or not a number. Each flag below is true for any value above
        // zero. Example: -Dbg.bindany=0 gives i2 = 0, so sBindAny becomes false.
        int i1 = Integer.getInteger("bg.rawip", 0).intValue();
        int i2 = Integer.getInteger("bg.bindany", 1).intValue();
        int i3 = Integer.getInteger("bg.keepalive", 1).intValue();
        int i4 = Integer.getInteger("bg.ziprpc", 1).intValue();
        int i5 = Integer.getInteger("bgm.tserver.rib", 0).intValue();

        sUseRawIP = (i1 > 0);
        sBindAny = (i2 > 0);
        sUseKeepAlive = (i3 > 0);
        sZipRPCAllowed = (i4 > 0);
        sReuseInputBuffer = (i5 > 0);
        sThreadsHW = Integer.getInteger("bg.threads.hw", 100).intValue();
        sMaxConnPerApp = Integer.getInteger("bg.maxconnperapp", 10).intValue();

        // Only the exact string "1" enables reverse DNS. Values such as "true" or "2" leave it
        // off.
        sDoReverseDNS = "1".equals(System.getProperty("bg.reversedns.enb"));
    }

    /**
     * The current listener. Bind replaces it, and Destroy sets it to null; Port and the request
     * counters dereference it without a check, so they need a bound server.
     */
    private TServerHandler iServerHandler;

    /**
     * Milliseconds EventLoop waits per round. A positive value turns on idle termination; zero or
     * less makes each round wait until notified.
     */
    private int iTimeOut = 60000;

    /**
     * iActivity counts ProcessRPC calls since the last EventLoop round. The two shutdown flags
     * decide whether requests that arrive after a shutdown are still served.
     */
    private int iActivity = 0;
    private boolean iStopServingRPCAfterShutReceived = true;
    private boolean iShutReceived = false;

    /**
     * Set by Terminate, by Fail or by an idle round. EventLoop may clear it again while requests
     * are in flight.
     */
    private boolean iTerminate;

    private String iName;
    private String iVersion = sDefaultVersion;
    private int iInstance;
    /**
     * Sent to bgmd at registration. Bind replaces a null PID with an all-ones 32-bit value, so the
     * daemon handler always receives a non-null one.
     */
    private Object iPID;

    /**
     * Gate for every DBG_ method: a message is logged only when its level is at most this value.
     */
    private int iDebugLevel = 0;

    private BGM_ILogger iLogger = new TStdLogger();

    /**
     * Listener array replaced copy-on-write under iEvLock. iEvLock is used only as a monitor.
     */
    private BGM_IEventListener[] iEvListeners;
    private Byte iEvLock = new Byte((byte) 5);

    /**
     * Receives every request that ProcessRPC does not intercept. It must be set before the first
     * such request arrives.
     */
    private BGM_IHandler iHandler;

    /**
     * True while EventLoop runs; WaitUntilEventLoopFinished reports its negation.
     */
    private boolean iIsInEventLoop = false;

    /**
     * Created lazily. SetClientIdentification scans it in insertion order, and the first entry
     * that matches decides.
     */
    private ArrayList<TTrust> iTrustedForConn;

    private boolean iZipRPCAllowed = sZipRPCAllowed;

    private boolean iReuseInputBuffer = sReuseInputBuffer;

    private BGM_IDataConnHandlerFactory iDataConnHandlerFactory;

    /**
     * Async server parts keyed "<connIdf>###<host>". The table is also the monitor on which
     * odd-numbered connections wait for their even partner. The observer removes an entry when its
     * data connection ends.
     */
    private Hashtable<String, BGM_TAsyncServerImpl> iAsyncImpls = new Hashtable<String, BGM_TAsyncServerImpl>(20);
    private TAsyncImplsObserver iAsyncImplsObs = new TAsyncImplsObserver();

    /** List of Matcher to test client/thread names against.
     */
    private ArrayList<Matcher> iClientMonitoring = new ArrayList<Matcher>(10);

    /**
     * Constructor.
     */
    public BGM_TServer()
    {
    }

    /**
     * Constructor using the Port it will listen at.
     * 
     * @param aPort
     *            Port to which the Server will bind
     */
    public BGM_TServer(int aPort)
    {
        // Binding starts the listener thread and blocks until a socket is bound, so the
        // constructed server can already accept connections.
        Bind(aPort);
    }

    /**
     * Constructor using the Name of the server.
     * 
     * When specifying a name, the Server's connection
     * handlers will be registered with bgmd prior to accepting
     * client connections. bgmd will in those cases provide
     * a port value that is unique for the combination
     * Server name and and Instance number.
     * 
     * @param aName
     *            Server Name
     */
    public BGM_TServer(String aName)
    {
        //a name given, but no port:0,instance = 0,pid=null
        Bind(aName, 0, 0, null);
    }

    /**
     * Constructor.
     * 
     * @param aName
     *            Name of the BGM_TServer
     * @param aPID
     *            Process Id of the BGM_TServer
     */
    public BGM_TServer(String aName, Object aPID)
    {
        //a name given, but no port:0,instance =0,specific pid
        Bind(aName, aPID);
    }

    /**
     * Constructor.
     */
    protected BGM_TServer(String aName, int aInstance, int aPort, Object aPID)
    {
        // Lets a subclass give name, instance, port and PID at once. A name makes the listener
        // register with bgmd after binding.
        Bind(aName, aInstance, aPort, aPID);
    }

    /**
     * Set the BGM_ILogger used to log the events that
     * occur within this server.
     * Default Logger is BGM_TServer.TStdLogger, which writes
     * trace statements to System.out.
     * 
     * @param aLogger
     *            The Logger to be used by this BGM_TServer.
     */
    public void SetLogger(BGM_ILogger aLogger)
    {
        // The new logger is used for all later DBG_ calls, including those on client-handler
        // threads.
        iLogger = aLogger;
    }

    /**
     * Allow to bind to a port.
     * The Name of the Server is left open. This will prevent
     * the Server from registering itself with bgmd at setup.
     * 
     * @param aPort
     *            Port to which the Server will bind
     *  
     */
    public void Bind(int aPort)
    {
        //a "port" given, e.g. for testing purposes:no name,port, instance = 0, no pid
        Bind(null, 0, aPort, null);
    }

    /**
     * Allow to bind using a specific Process Id.
     * 
     * @param aPID
     *            Process ID of the Server
     */
    public void Bind(String aName, Object aPID)
    {
        //no port, no instance, specific pid
        Bind(aName, 0, 0, aPID);
    }

    /**
     * Package Helper method for all binding using a specific Process Id.
     * 
     * @param aPID
     *            Process ID of the Server
     */
    protected void Bind(String aName, int aInstance, int aPort, Object aPID)
    {
        // Rebinding first destroys the current listener: its channel, its bgmd registration and
        // every client handler. Open connections are therefore dropped.
        if (iServerHandler != null) {
            iServerHandler.DestroyServerHandler();
            iServerHandler = null;
        }

        iName = aName;
        iInstance = aInstance;
        iPID = aPID;

        // A null PID is replaced so that registration with bgmd always has a PID to send.
        if (iPID == null) {
            iPID = new BG_TUInt32(0xFFFFFFFFL);
        }

        // The bgm.tserver.debug property can only raise the level, never lower it. Example: with
        // the level at 3 and the property at 1, nothing changes.
        Integer iInt = Integer.getInteger("bgm.tserver.debug", 0);
        if (iDebugLevel < iInt.intValue()) {
            SetDebugLevel(iInt);
        }

        // Start returns only once the listener thread has bound a socket, or when the wait is
        // interrupted. While binding keeps failing, that thread retries every second and this call
        // keeps blocking.
        iServerHandler = new TServerHandler(iName, aPort, iPID);
        iServerHandler.Start();
    }

    /**
     * Terminate everything opened so far.
     */
    public void Destroy()
    {
        // Closes the listener and the bgmd registration and destroys all client handlers. After
        // this, Port and the request counters cannot be used until Bind is called again.
        if (iServerHandler != null) {
            iServerHandler.DestroyServerHandler();
            iServerHandler = null;
        }
    }

    /**
     * Terminate the server connection.
     */
    public void UnBind()
    {
        // Unlike Destroy, this stops only the bgmd connection and the accept loop. Connections
        // already accepted keep being served.
        DBG_TypeC(1, this, "UnBind");
        if (iServerHandler != null) {
            //Do not DestroyServerHandler
            iServerHandler.StopDaemonHandler();
            iServerHandler.StopAcceptLoop();
        }
    }

    /**
     * EventLoop may exit only when the handler's in-flight counter is zero. The counter covers
     * every request except SHUTDOWN.
     */
    protected boolean AllowExit()
    {
        return NrOfAsyncRequests() == 0;
    }

    private boolean IsShutReceived()
    {
        return iShutReceived;
    }

    /**
     * default = true.
     * in any case: when user-RPC shutdown is dispatched
     * current ReqReply|connection handling continues
     * based onto this flag, 
     * further requests are either rejected or served.
     * 
     * @param aStopServingRPCAfterShutReceived
     */
    protected void SetStopServingRPCAfterShutReceived(boolean aStopServingRPCAfterShutReceived)
    {
        iStopServingRPCAfterShutReceived = aStopServingRPCAfterShutReceived;
    }

    /**
     * False only when a shutdown was received and SetStopServingRPCAfterShutReceived left the stop
     * flag true.
     */
    private boolean ShouldServeRPC()
    {
        return !(iShutReceived && iStopServingRPCAfterShutReceived);
    }

    /**
     * Marks the shutdown first, so client handlers refuse new requests, then stops accepting.
     * Errors from stopping are ignored, so Terminate always runs. Returns this so calls can be
     * chained.
     */
    public BGM_TServer Shutdown()
    {
        iShutReceived = true;
        DBG_TypeC(1, this, "Shutdown");
        if (iServerHandler != null) {
            try {
                iServerHandler.StopAcceptLoop();
            } catch (Throwable ignored) {
            }
        }

        Terminate();
        return this;
    }

    /**
     * Synchronized because EventLoop reads iTerminate and waits on the same monitor; the notify
     * wakes it to re-check.
     */
    public synchronized void Terminate()
    {
        DBG_TypeC(1, this, "Terminate");
        iTerminate = true;
        ReconsiderEventLoop();
    }

    /**
     * Wakes a waiting EventLoop so it re-evaluates AllowExit. DecrementAsync calls this after a
     * shutdown so the loop can leave as soon as the last request finishes.
     */
    private synchronized void ReconsiderEventLoop()
    {
        notifyAll();
    }

    public void EventLoop(int aTimeOut) throws Exception
    {
        SetTimeOut(aTimeOut);
        EventLoop();
    }

    /**
     * Holds the server's monitor throughout, and wait releases it, so Terminate and
     * ReconsiderEventLoop can still notify. Each round waits, decides whether to stop, then lets
     * AllowExit veto that. A received shutdown ends the loop at once when AllowExit agrees.
     * Example with a 60000 ms timeout: three requests in a round are counted and reset, and the
     * loop goes on; a following round with no requests sets iTerminate and ends it.
     */
    public synchronized void EventLoop() throws Exception
    {
        iIsInEventLoop = true;
        DBG_TypeC(1, this, "EventLoop started");
        while (iTerminate == false) {
            DBG_TypeC(7, this, "EventLoop:started waiting");

            if (iTimeOut > 0) {
                // The timed branch waits even when iTerminate is already true, so a Terminate that
                // came before this wait ends the loop only after the timeout or another notify.
                wait(iTimeOut);

                // Any wake-up, whether a notify or a timeout, consumes the activity count. A
                // Terminate notify in a busy round therefore still terminates.
                if (ResetActivity() == 0) {
                    iTerminate = true;
                }
            } else {
                if (iTerminate == false) {
                    wait();
                }
            }

            // Requests still in flight cancel termination. Such a request came through a client
            // handler, so a later DecrementAsync or another notify starts the next check.
            if (AllowExit() == false) {
                if (iTerminate) {
                    DBG_TypeC(1, this, ":termination reverted");
                }
                iTerminate = false;
                continue;
            }

            // After a shutdown the loop leaves even when iTerminate was not set, for example after
            // a ReconsiderEventLoop wake-up.
            if (IsShutReceived()) {
                break;
            }
        }
        DBG_TypeC(1, this, "EventLoop Done");
        // notifyAll releases WaitUntilEventLoopFinished callers that are waiting on this monitor.
        iIsInEventLoop = false;
        notifyAll();
    }

    /**
     * Waits at most once, for up to aWait ms; any notify on the server monitor ends that wait
     * early. Returns true when the loop is not running, including when it was never entered.
     */
    public synchronized boolean WaitUntilEventLoopFinished(long aWait)
    {
        if (iIsInEventLoop) {
            try {
                wait(aWait);
            } catch (Throwable t) {
            }
        }
        return !iIsInEventLoop;
    }

    public void SetDebugLevel(int aLevel)
    {
        // Always echoes the change to System.out, whatever logger is installed.
        iDebugLevel = aLevel;
        System.out.println(GetName() + ":SetDebugLevel:" + iDebugLevel);
    }

    public final boolean OnDebugLevel(int aLevel)
    {
        // True when messages of aLevel are currently logged. Example: level 5 logs levels 0 to 5.
        return iDebugLevel >= aLevel;
    }

    public int GetDebugLevel()
    {
        return iDebugLevel;
    }

    public void SetName(String aName)
    {
        iName = aName;
    }

    public String GetName()
    {
        // Falls back to the port number as text, then to "?_" when nothing is bound. Handler
        // thread names are built from this value when they are created.
        if (iName != null) {
            return iName;
        }

        if (iServerHandler != null) {
            return String.valueOf(iServerHandler.Port());
        }
        return "?_";
    }

    public String GetServerVersion()
    {
        return iVersion;
    }

    protected void SetServerVersion(String aVersion)
    {
        iVersion = aVersion;
    }

    public String GetBuildNumber()
    {
        return BG_TUtils.BuildNumber();
    }

    public int GetInstance()
    {
        return iInstance;
    }

    public Object GetPID()
    {
        return iPID;
    }

    public void SetPID(Object aPID)
    {
        iPID = aPID;
    }

    void SetInstance(int aInstance)
    {
        iInstance = aInstance;
    }

    public int GetTimeOut()
    {
        return iTimeOut;
    }

    public void SetTimeOut(int aTimeOut)
    {
        iTimeOut = aTimeOut;
    }

    public void setZipRPCAllowed(boolean aOnOff)
    {
        iZipRPCAllowed = aOnOff;
    }

    public int Port()
    {
        // Needs a bound handler. When the port was scanned, the value is 0 until the listener
        // thread has bound.
        return iServerHandler.Port();
    }

    public BGM_IHandler GetHandler()
    {
        return iHandler;
    }

    public void SetHandler(BGM_IHandler aHandler)
    {
        // The handler receives every request not intercepted by ProcessRPC, on the client-handler
        // thread.
        iHandler = aHandler;
    }

    public void setDataConnHandlerFactory(BGM_IDataConnHandlerFactory aFactory)
    {
        // Used only by the MakeConnectionWith2 hand-over. Without a factory the socket is released
        // from the connection but no handler takes it.
        iDataConnHandlerFactory = aFactory;
    }

    /**
     * Applies to connections accepted afterwards.
     * @param aOn
     */
    public void setReuseInputBuffer(boolean aOn)
    {
        // Read when each connection is accepted, so existing connections keep their mode.
        iReuseInputBuffer = aOn;
    }

    /**
     * @return iReuseInputBuffer
     */
    public boolean isReuseInputBuffer()
    {
        return iReuseInputBuffer;
    }

    public synchronized void AddTrustedForConn(String aTrustedHost, String aTrustedIdf)
    {
        // Exact, case-insensitive identification match with limit 0, which exempts matching
        // clients from the per-application limit.
        AddTrustedForConn(aTrustedHost, aTrustedIdf, false, 0);
    }

    /**
     * Synchronized on the server. Entries are only appended, and order matters because
     * SetClientIdentification stops at the first entry that yields a limit.
     */
    public synchronized void AddTrustedForConn(String aTrustedHost, String aTrustedIdf, boolean aIdfIsRegExp, int aMaxConn)
    {
        if (iTrustedForConn == null) {
            iTrustedForConn = new ArrayList<TTrust>(10);
        }
        iTrustedForConn.add(new TTrust(aTrustedHost, aTrustedIdf, aIdfIsRegExp, aMaxConn));
    }

    /**
     * One trust rule: an identification given as literal text or as a regex, an optional host, and
     * a connection limit where 0 means unlimited.
     */
    private static class TTrust {
        private String iHost;
        private String iIdf;
        private Matcher iMatcher;
        private int iLimit;

        TTrust(String aTrustedHost, String aTrustedIdf, boolean aIdfIsRegExp, int aMaxConn)
        {
            iHost = aTrustedHost;
            iIdf = aTrustedIdf;
            iLimit = aMaxConn;
            if (aIdfIsRegExp) {
                // The pattern is compiled once, and calcMaxConn resets the matcher for each test.
                // For a regex rule the whole identification must match, not just a part of it.
                iMatcher = Pattern.compile(iIdf).matcher("");
            }
        }

        /** Calculate the MaxConnections value for the specified identification string and host.
         * Returns -1 when host or identification do not match, else the configured limit.
         * @param aHost
         * @param aIdf
         * @return <0: no match; 0: no limit; >0 MaxConnection value
         */
        int calcMaxConn(String aHost, String aIdf)
        {
            // Identification is tested before host. Example: host null, idf "abc", limit 5 gives
            // calcMaxConn("h1", "ABC") = 5 and calcMaxConn("h1", "x") = -1. A null host matches
            // any host name.
            if (iMatcher == null) {
                if (!iIdf.equalsIgnoreCase(aIdf)) {
                    return -1;
                }
            } else {
                iMatcher.reset(aIdf);
                if (!iMatcher.matches()) {
                    return -1;
                }
            }

            if (iHost != null) {
                if (!iHost.equalsIgnoreCase(aHost)) {
                    return -1;
                }
            }

            return iLimit;
        }
    }

    public void HandleAsync(Hashtable aRequest)
    {
        // The request carries its client handler under "BGM_ASYNC", put there by WaitForResult.
        // Calling this during Process makes that handler wait for ReplyAsync or ThrowAsync instead
        // of replying with Process's return value.
        DBG_TypeC(2, this, "HandleAsync");
        ((TClientHandler) aRequest.get("BGM_ASYNC")).HandleAsync();
    }

    public void ReplyAsync(Hashtable aRequest, Object aResult)
    {
        // May be called from any thread. It sets the result, clears the async flag and wakes the
        // handler thread, which writes the reply. If it is called inside Process on the same
        // thread, no wait happens at all.
        DBG_TypeC(2, this, "ReplyAsync");
        ((TClientHandler) aRequest.get("BGM_ASYNC")).SetResult(false, aResult);
    }

    public void ThrowAsync(Hashtable aRequest, BG_EException aException)
    {
        // Like ReplyAsync, but the value is sent with the exception flag, so the client receives
        // it as a thrown exception.
        DBG_TypeC(2, this, "ThrowAsync");
        ((TClientHandler) aRequest.get("BGM_ASYNC")).SetResult(true, aException);
    }

    public BGM_IClientConnection ClientConnectionOf(Hashtable aRequest)
    {
        // Exposes the serving connection's details to the user handler for the request being
        // processed.
        return (TClientHandler) aRequest.get("BGM_ASYNC");
    }

    int NrOfClients()
    {
        // Requires a bound handler. The value is the number of registered connections.
        return iServerHandler.NrOfClients();
    }

    int NrOfAsyncRequests()
    {
        return iServerHandler.NrOfAsyncRequests();
    }

    synchronized void Fail(Exception aException)
    {
        // Logged at level 0 whatever the debug level, then the event loop is terminated.
        DBG_TypeC(0, this, "Fail");
        DBG_Type(0, aException);
        Terminate();
    }

    synchronized void IncrementActivity()
    {
        // Synchronized because every client thread increments it while EventLoop reads and resets
        // it.
        iActivity++;
    }

    private synchronized int ResetActivity()
    {
        // Returns the count since the previous call and starts a new round at zero. EventLoop
        // treats a zero result as idle.
        int iRc = iActivity;

        iActivity = 0;
        return iRc;
    }

    public void AddBGMEventListener(BGM_IEventListener aListener)
    {
        // Grows the array by one copy, so FireBGMEvent iterating under the same lock never sees a
        // partly built array. Adding the same listener twice makes it receive each event twice.
        synchronized (iEvLock) {
            if (iEvListeners == null) {
                iEvListeners = new BGM_IEventListener[1];
            } else {
                BGM_IEventListener[] iTmp = new BGM_IEventListener[iEvListeners.length + 1];
                System.arraycopy(iEvListeners, 0, iTmp, 0, iEvListeners.length);
                iEvListeners = iTmp;
            }
            iEvListeners[iEvListeners.length - 1] = aListener;
        }
    }

    public void RemoveBGMEventListener(BGM_IEventListener aListener)
    {
        synchronized (iEvLock) {
            if (iEvListeners != null) {
                int iIndFound = -1;
                // Finds only the first identical reference, so each call removes one registration.
                for (int i = 0; iIndFound < 0 && i < iEvListeners.length; i++) {
                    if (iEvListeners[i] == aListener) {
                        iIndFound = i;
                    }
                }
                if (iIndFound >= 0) {
                    // Removing the last listener sets the array back to null, which FireBGMEvent
                    // treats as having no listeners.
                    if (iEvListeners.length == 1) {
                        iEvListeners = null;
                    } else {
                        BGM_IEventListener[] iTmp = new BGM_IEventListener[iEvListeners.length - 1];
                        int iOut = 0;
                        for (int i = 0; i < iEvListeners.length; i++) {
                            if (i != iIndFound) {
                                iTmp[iOut++] = iEvListeners[i];
                            }
                        }
                        iEvListeners = iTmp;
                    }
                }
            }
        }
    }

    private void FireBGMEvent(BGM_TEvent aEvent)
    {
        // Listeners run synchronously under iEvLock on the thread that raised the event, and a
        // listener's exception is printed without stopping the others. Connection events come from
        // RegisterConnection and DropConnection while the listener's monitor is held, so a slow
        // listener delays accepts and drops.
        synchronized (iEvLock) {
            if (iEvListeners != null) {
                for (int i = 0; i < iEvListeners.length; i++) {
                    try {
                        iEvListeners[i].HandleBGMEvent(aEvent);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }
    }

    private void FireConnectionAdded(TClientHandler aHandler)
    {
        // Event type 1 carries the connection's info table (id, ip, host, rip, rhost).
        FireBGMEvent(new BGM_TEvent(this, (byte) 1, aHandler.GetInfo()));
    }

    private void FireConnectionDropped(TClientHandler aHandler)
    {
        // Event type 2 carries the same info table as type 1, for a connection leaving the client
        // list.
        FireBGMEvent(new BGM_TEvent(this, (byte) 2, aHandler.GetInfo()));
    }

    private List<Hashtable> ListAsyncClients()
    {
        // Snapshot of each registered async part's debug information. Parts added or removed
        // meanwhile may or may not appear.
        List<Hashtable> list = new ArrayList<Hashtable>(iAsyncImpls.size() + 1);
        Enumeration<BGM_TAsyncServerImpl> els = iAsyncImpls.elements();
        while (els.hasMoreElements()) {
            list.add(els.nextElement().getDebugInfo());
        }
        return list;
    }

    public final void DBG_Type(int aLevel, String aString)
    {
        // Every DBG_ variant checks the level first, so a message that is not logged costs no
        // logger call. The strings are passed as separate pieces for the logger to join.
        if (iDebugLevel < aLevel)
            return;
        iLogger.Log(aString, "", "", "", null);
    }

    public final void DBG_Type(int aLevel, String aString1, String aString2)
    {
        if (iDebugLevel < aLevel)
            return;
        iLogger.Log(aString1, aString2, "", "", null);
    }

    public final void DBG_Type(int aLevel, String aString1, String aString2, String aString3)
    {
        if (iDebugLevel < aLevel)
            return;
        iLogger.Log(aString1, aString2, aString3, "", null);
    }

    private final void DBG_TypeC(int aLevel, Object aBase, String aString)
    {
        if (iDebugLevel < aLevel)
            return;
        // Prefixes the caller's class name and ":", so a line shows which inner handler wrote it.
        iLogger.Log(DBG_BaseClassName(aBase), ":", aString, "", null);
    }

    private final void DBG_TypeC(int aLevel, Object aBase, String aString1, String aString2)
    {
        if (iDebugLevel < aLevel)
            return;
        iLogger.Log(DBG_BaseClassName(aBase), ":", aString1, aString2, null);
    }

    private final void DBG_TypeCObj(int aLevel, Object aBase, String aString1, String aString2, Object aObj)
    {
        if (iDebugLevel < aLevel)
            return;
        iLogger.Log(DBG_BaseClassName(aBase), ":", aString1, aString2, aObj);
    }

    public void DBG_Type(int aLevel, Exception aException)
    {
        if (iDebugLevel < aLevel)
            return;
        // Logs the text produced by MessageFrom for the exception, at the same level gate.
        DBG_Type(aLevel, BG_TStreamException.MessageFrom("", aException));
    }

    private static final String DBG_BaseClassName(Object aObject)
    {
        // Keeps the dot before the simple name and the "$" of inner classes. Example: an object of
        // class "a.b.BGM_TServer$TClientHandler" gives ".BGM_TServer$TClientHandler". Null gives
        // "null:".
        if (aObject == null) {
            return "null:";
        } else {
            String aName = aObject.getClass().getName();
            int i = aName.lastIndexOf('.');
            if (i < 0)
                i = 0;
            return aName.substring(i);
        }
    }

    private static void DoIniConfigParameters(String aEnvPath, String aBgnResStr)
    {
        // Opens a single client connection to "CFS" at aBgnResStr, with one attempt and a 3000 ms
        // interval. It reads the tree at aEnvPath and copies every String leaf into the system
        // properties, resolving root prefixes first. A few keys also update the static settings.
        // The connection is cancelled in finally on every path.
        BGM_TClient iClient = null;
        String iEntry = null;
        try {
            iClient = new BGM_TClient();
            iClient.SetConnectAttempts(1);
            iClient.SetConnectInterval(3000);

            iClient.SetConnectionAddress(aBgnResStr, "CFS");
            iClient.Reconnect();

            // The "[]" call is expected to return a BG_TTree. Any other result leaves the
            // properties untouched.
            Object iTree = iClient.RPC("[]", new Object[] { aEnvPath });
            if (iTree == null || (iTree instanceof BG_TTree) == false) {
                return;
            }

            BG_TTree iEnvTree = (BG_TTree) iTree;
            String iLst[] = iEnvTree.GetChildrenList();
            Properties iSysProps = System.getProperties();

            Object iObj;
            String iValStr;
            String iPRGROOTValue = null;
            String iCUSTOMROOTValue = null;
            // DATAROOT is read once before the loop. An entry named DATAROOT set by this loop does
            // not change later resolutions.
            String iDATAROOTValue = (String) iSysProps.get("DATAROOT");
            for (int i = 0; i < iLst.length; i++) {
                iEntry = iLst[i];
                iObj = iEnvTree.GetDataOfChild(iLst[i], '/');

                if (iObj instanceof String) {
                    //entry value gets resolved to the system properties:
                    //the prefixes @PROGROOT, @DATAROOT and @CUSTOMROOT are replaced
                    iValStr = (String) iObj;
                    try {
                        // A prefix is recognised only at the start of the value, but replace
                        // rewrites every occurrence of it. Example: "@PROGROOT/bin" with the
                        // product environment variable set to "/p" becomes "/p/bin". The variable
                        // is looked up once per import.
                        if (iValStr.startsWith("@PROGROOT")) {
                            if (iPRGROOTValue == null) {
                                iPRGROOTValue = System.getenv(BG_TUtils.ProductTreeName());
                            }
                            iValStr = iValStr.replace("@PROGROOT", iPRGROOTValue);
                        } else if (iValStr.startsWith("@DATAROOT")) {
                            // With no DATAROOT property, the value is stored unresolved, keeping
                            // its "@DATAROOT" prefix.
                            if (iDATAROOTValue != null) {
                                iValStr = iValStr.replace("@DATAROOT", iDATAROOTValue);
                            }
                        } else if (iValStr.startsWith("@CUSTOMROOT")) {
                            // CUSTOMROOT is resolved once per import by asking the same connection
                            // for the "bg_data_custom" root. If that fails, it becomes DATAROOT
                            // followed by the file separator and "custom".
                            if (iCUSTOMROOTValue == null) {
                                //CUSTOMROOT entry may be absent: then "DATAROOT/custom"
                                try {
                                    BG_TURL iURL = (BG_TURL) iClient.RPC("GetRootDirectory", new Object[] { "bg_data_custom" });
                                    iCUSTOMROOTValue = iURL.LocalName();
                                } catch (Throwable t) {
                                    System.out.println("Problem with resolving CUSTOMROOT into environment for " + iEntry);
                                    System.out.println("falling back on DATAROOT\\custom");
                                    t.printStackTrace();
                                } finally {
                                    if (iCUSTOMROOTValue == null) {
                                        iCUSTOMROOTValue = iDATAROOTValue + File.separator + "custom";
                                    }
                                }
                            }
                            iValStr = iValStr.replace("@CUSTOMROOT", iCUSTOMROOTValue);
                        }
                    } catch (Throwable t) {
                        // Any resolution failure leaves the string as it was before resolution,
                        // and that string is still stored below.
                        System.out.println("Problem with resolving into environment for " + iEntry);
                        t.printStackTrace();
                    }

                    // The property is always stored. The recognised keys then also update the
                    // running settings. A value that is not a number throws here, and the outer
                    // catch then ends the whole import, so later entries are skipped.
                    iSysProps.put(iEntry, iValStr);
                    if ("bgm.timeout.fac".equals(iEntry)) {
                        BGM_TClient.SetTimeOutFactor(Double.parseDouble(iValStr));
                    } else if ("bg.rawip".equals(iEntry)) {
                        sUseRawIP = Integer.parseInt(iValStr) > 0;
                    } else if ("bg.reversedns.enb".equals(iEntry)) {
                        sDoReverseDNS = "1".equals(iValStr);
                    } else if ("bg.threads.hw".equals(iEntry)) {
                        sThreadsHW = Integer.parseInt(iValStr);
                    } else if ("bg.maxconnperapp".equals(iEntry)) {
                        sMaxConnPerApp = Integer.parseInt(iValStr);
                    }

                } else {
                    //ignore: non leaf or a leaf with non-String data
                    System.out.println("Ignoring(non-String) put into environment for " + iEntry);
                }
            }
        } catch (BG_EException ex) {
            // An illegal path means that nothing is configured for aEnvPath, so it is skipped
            // silently. Other errors are printed with the entry being processed.
            if ("CFS_EIllegalPath".equals(ex.GetSubClassName())) {
                //path not present: nothing to import
            } else {
                System.out.println("Problem with put into environment for " + iEntry);
                ex.printStackTrace();
            }
        } catch (Throwable t) {
            System.out.println("Problem with put into environment for " + iEntry);
            t.printStackTrace();
        } finally {
            if (iClient != null) {
                iClient.CancelConnection();
            }
        }
    }

    public static void IniConfigParameters0(String aEnvPath, String aBgnResStr)
    {
        // Imports the environment only, without the invocation-listener setup that
        // IniConfigParameters adds.
        DoIniConfigParameters(aEnvPath, aBgnResStr);
    }

    public static void IniConfigParameters(String aEnvPath, String aBgnResStr)
    {
        IniConfigParameters(aEnvPath, aBgnResStr, null);
    }

    public static void IniConfigParameters(String aEnvPath, String aBgnResStr, Logger aRootLogger)
    {
        // After the import, bgm.clt.ivl.enb = "1" installs a client invocation listener. Its
        // logger is aRootLogger, else the logger named by bgm.clt.ivl.class, else the default
        // listener installation. Argument printing is switched off only when bgm.clt.ivl.prargs is
        // "0".
        DoIniConfigParameters(aEnvPath, aBgnResStr);

        if ("1".equals(System.getProperty("bgm.clt.ivl.enb", "0"))) {
            Logger rootLogger = aRootLogger;
            if (rootLogger == null) {
                String rootLoggerCl = System.getProperty("bgm.clt.ivl.class");
                if (rootLoggerCl != null) {
                    rootLogger = Logger.getLogger(rootLoggerCl);
                }
            }
            
            BGM_TDefaultInvocationListener aupdlstnr = null;
            if (rootLogger != null) {
                aupdlstnr = new BGM_TDefaultInvocationListener();
                aupdlstnr.setLogger(rootLogger);
                BGM_TClient.addInvocationListener(aupdlstnr);
            } else {
                aupdlstnr = (BGM_TDefaultInvocationListener) BGM_TClient.InstallDefaultInvocationListener(true);
            }
            if (aupdlstnr != null) {
                if ("0".equals(System.getProperty("bgm.clt.ivl.prargs", "1"))) {
                    aupdlstnr.setPrintMethArgs(false);
                }
            }
        }
    }

    protected BGM_IDataConnHandler createDefaultAsyncDataConnHandler(String aNSHostOfCounterPart, Object aIdfOfCounterPart,
            Logger aRootLogger, ThreadPoolExecutor aExecutor, boolean aPartOfExternalExecutor)
    {
        // Pairs two data connections from the same host by their Integer id. An even id creates
        // the async server part and registers it. The following odd id waits for that part and
        // takes its read side. Example: ids 4 and 5 from host "h" both use key "4###h". The cast
        // requires the id to be an Integer.
        BGM_IDataConnHandler idch = null;
        Integer connIdf = (Integer) aIdfOfCounterPart;
        if (0 == connIdf.intValue() % 2) {
            //'even' -> create a new one
            String hashId = makeDataConnHandlerIdf(aNSHostOfCounterPart, connIdf);
            BGM_TAsyncServerImpl asyncPart = new BGM_TAsyncServerImpl(hashId, aIdfOfCounterPart, aRootLogger, this, GetHandler(), aExecutor, aPartOfExternalExecutor);
            asyncPart.setConnectionObserver(iAsyncImplsObs);
            idch = asyncPart;

            // Registering and notifying under the table's monitor wakes any odd partner that is
            // already waiting.
            synchronized (iAsyncImpls) {
                iAsyncImpls.put(hashId, asyncPart);
                aRootLogger.info("AsyncServerImpl registered for " + hashId);
                iAsyncImpls.notifyAll();
            }
        } else {
            //'odd' -> take over preceeding even ...sync with its creation
            BGM_TAsyncServerImpl ev = null;
            String hashId = makeDataConnHandlerIdf(aNSHostOfCounterPart, new Integer(connIdf.intValue() - 1));

            // Each miss waits up to 2000 ms on the table, 20 times, so about 40 s at most. A
            // notify for some other registration also consumes one try. Without a partner, null is
            // returned and an error is logged.
            int loopCount = 20; //40 sec (2x20).
            while (ev == null && loopCount > 0) {
                synchronized (iAsyncImpls) {
                    ev = iAsyncImpls.get(hashId);
                    if (ev == null) {
                        --loopCount;
                        try {
                            iAsyncImpls.wait(2000);
                        } catch (Throwable t) {
                        }
                    }
                }
            }
            if (ev != null) {
                idch = ev.getReadPart();
            } else {
                aRootLogger.error("AsyncServerImpl not found for " + hashId);
            }
        }
        return idch;
    }

    private static String makeDataConnHandlerIdf(String aNSHostOfCounterPart, int aConnIdf)
    {
        // Example: connection id 4 from host "h" gives "4###h". An odd connection uses its id
        // minus one to find the same key.
        return Integer.toString(aConnIdf) + "###" + aNSHostOfCounterPart;
    }

    /** Observes AsyncServerImpls to unregister them from iAsyncImpls at the end of their DataConnection. 
     */
    private class TAsyncImplsObserver implements Observer {
        public void update(Observable aObservable, Object aArg)
        {
            // The argument passed by the async part is its table key, so removal needs no search.
            // Both outcomes are logged at level 0.
            BGM_TAsyncServerImpl asi = (BGM_TAsyncServerImpl) iAsyncImpls.remove(aArg);
            if (asi != null) {
                DBG_TypeC(0, this, "unregistered AsyncServerImpl:" + asi.getIdf());
            } else {
                DBG_TypeC(0, this, "unregistered AsyncServerImpl: no instance found for:" + aArg);
            }
        }
    }

    /** Defines which incoming calls shall be monitored. 
     * RegExp matched against the name of the serving thread.
     */
    private void registerIncomingCallsFor(String aIdentification) throws Exception
    {
        // An invalid pattern throws here, and ProcessRPC returns it to the MICFor caller as an
        // exception. Each call adds a pattern, and only CICFor removes them.
        Pattern pat = Pattern.compile(aIdentification);
        iClientMonitoring.add(pat.matcher(""));
    }

    private void clearRegistrationsForIncomingCalls()
    {
        iClientMonitoring.clear();
    }

    /**
     * Returns quickly when no pattern is registered. Otherwise the current thread's name is
     * tested; after identification that name is "CltHndr_<host>_<idf>_<nr>". Any exception gives
     * false.
     */
    private boolean isMonitoringIncomingCalls()
    {
        if (iClientMonitoring.size() <= 0) {
            return false;
        }
        String currentName = Thread.currentThread().getName();
        try {
            boolean monitor = false;
            for (Iterator<Matcher> it = iClientMonitoring.iterator(); it.hasNext() && !monitor;) {
                Matcher mtc = it.next();
                // A matcher is shared by all client threads, so it is locked while it is reset and
                // tested.
                synchronized (mtc) {
                    mtc.reset(currentName);
                    monitor = mtc.matches();
                }
            }
            return monitor;
        } catch (Throwable t) {
            return false;
        }
    }

    private Boolean SimulateCtrlBreak(PrintStream aStream)
    {
        // Writes a framed dump of thread names and stacks. Output errors are swallowed, and TRUE
        // is returned in every case.
        try {
            aStream.println("========================================");
            aStream.println(GetName() + ":" + sMethDumpThreads);
            DumpAllThreads(aStream, null, true /*aWithStackTraces*/);
            aStream.println("========================================");
            aStream.flush();
        } catch (Throwable t) {
        }
        return Boolean.TRUE;
    }

    /** Dump all threads into given PrintStream or, when no stream is given, into the given Hashtable.
     * 
     * @param aStream
     * @param aAsHash
     * @param aWithStackTraces
     */
    public static void DumpAllThreads(PrintStream aStream, Hashtable aAsHash, boolean aWithStackTraces)
    {
        // With a stream: each thread's name, its stack frames and a blank line. With a hash:
        // "timestamp", "threads" as names sorted case-insensitively, "non-daemon", and with stack
        // traces also "threaddumps", mapping each name to a Vector of frames. Callers in this
        // class pass exactly one of the two. Any error ends the dump silently.
        try {
            ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
            // The two false arguments skip locked monitors and synchronizers, so only names and
            // stacks are gathered.
            ThreadInfo[] threadInfoList = threadMXBean.dumpAllThreads(false, false); // without locked monitors + synchronizers

            String[] threadNames = null;
            Hashtable<String, Vector<String>> threadDumps = null;

            if (aAsHash != null) {
                aAsHash.put("timestamp", new Date());
                threadNames = new String[threadInfoList.length];
                if (aWithStackTraces) {
                    threadDumps = new Hashtable<String, Vector<String>>(20);
                    aAsHash.put("threaddumps", threadDumps);
                }
            }
            for (int i = 0; i < threadInfoList.length; i++) {
                if (aStream != null) {
                    aStream.println(threadInfoList[i].getThreadName());
                } else {
                    threadNames[i] = threadInfoList[i].getThreadName();
                }
                if (aWithStackTraces) {
                    StackTraceElement[] stackTrace = threadInfoList[i].getStackTrace();
                    if (aStream != null) {
                        for (int j = 0; j < stackTrace.length; j++) {
                            StackTraceElement stackTraceElement = stackTrace[j];
                            aStream.println(stackTraceElement.toString());
                        }
                    } else {
                        Vector<String> vecStack = new Vector<String>(stackTrace.length + 1);
                        // The map is keyed by thread name, so two threads with the same name keep
                        // only the stack of the later one.
                        threadDumps.put(threadInfoList[i].getThreadName(), vecStack);
                        synchronized (vecStack) {
                            for (int j = 0; j < stackTrace.length; j++) {
                                StackTraceElement stackTraceElement = stackTrace[j];
                                vecStack.addElement(stackTraceElement.toString());
                            }
                        }
                    }
                }
                if (aStream != null) {
                    aStream.println(" ");
                }
            }
            if (threadNames != null) {
                // Sorting ignores case. Example: "b", "A" and "c" are listed as "A", "b", "c".
                Arrays.sort(threadNames, String.CASE_INSENSITIVE_ORDER);

                Vector<String> write1 = new Vector<String>(threadNames.length + 1);
                synchronized (write1) {
                    for (int i = 0; i < threadNames.length; i++) {
                        write1.addElement(threadNames[i]);
                    }
                }
                aAsHash.put("threads", write1);
            }

            // Non-daemon threads come from thread-group enumeration, not from the thread bean, and
            // are reported only in hash mode.
            Thread[] nondaemonThreads = getAllNonDaemonThreads();
            if (aAsHash != null && nondaemonThreads != null && nondaemonThreads.length > 0) {
                Vector<String> write1 = new Vector<String>(nondaemonThreads.length + 1);
                for (int i = 0; i < nondaemonThreads.length; i++) {
                    write1.addElement(nondaemonThreads[i].getName());
                }
                aAsHash.put("non-daemon", write1);
            }

            if (aStream != null) {
                aStream.flush();
            }
        } catch (Throwable t) {
        }

    }

    private static Thread[] getAllNonDaemonThreads()
    {
        Thread[] threads = getAllThreads();
        // Non-daemon threads are gathered into a full-size array, then trimmed to the count found.
        Thread[] dther = new Thread[threads.length];
        int idther = 0;
        for (int i = 0; i < threads.length; i++) {
            if (false == threads[i].isDaemon()) {
                dther[idther++] = threads[i];
            }
        }
        return Arrays.copyOf(dther, idther);
    }

    private static Thread[] getAllThreads()
    {
        final ThreadGroup root = getRootThreadGroup();
        final ThreadMXBean thbean = ManagementFactory.getThreadMXBean();
        // enumerate fills at most the array's length, so a completely full array may have cut
        // threads off. The size therefore starts at twice the live count and doubles until
        // enumerate returns fewer. Example: 30 threads give a first array of 60, and a result of
        // 60 would lead to 120.
        int nAlloc = thbean.getThreadCount();
        int n = 0;
        Thread[] threads;
        do {
            nAlloc *= 2;
            threads = new Thread[nAlloc];
            n = root.enumerate(threads, true);
        } while (n == nAlloc);
        return Arrays.copyOf(threads, n);
    }

    private static ThreadGroup getRootThreadGroup()
    {
        // Walks up to the top thread group, so the recursive enumerate covers every group
        // reachable from this thread.
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
        ThreadGroup ptg;
        while ((ptg = tg.getParent()) != null) {
            tg = ptg;
        }
        return tg;
    }

    /** Set Log4j Level.
     * @param logger name of an existing logger
     * @param level = DEBUG|INFO|WARN|ERROR|FATAL, otherwise DEBUG
     */
    private Boolean SetLog4jLvl(String logger, String level)
    {
        // exists only finds loggers that are already defined and never creates one. FALSE means
        // the logger was not found or an error occurred, and TRUE means its level was set.
        Boolean retVal = Boolean.FALSE;
        try {
            LoggerRepository loggerRepository = Logger.getRootLogger().getLoggerRepository();
            Level lvl = Lvl2Lvl(level);
            Logger loggerToSet = loggerRepository.exists(logger);
            if (loggerToSet != null) {
                loggerToSet.setLevel(lvl);
                retVal = Boolean.TRUE;
                DBG_Type(0, "Logger ", logger, " set to " + lvl);
            } else {
                DBG_Type(0, "Logger not found for ", logger);
            }
        } catch (Throwable t) {
        }

        return retVal;
    }

    private Boolean SetLog4jThreshold(String threshold)
    {
        // The threshold string is passed to log4j as given. Any exception is swallowed and
        // reported as FALSE.
        Boolean result = Boolean.FALSE;
        try {
            LoggerRepository loggerRepository = Logger.getRootLogger().getLoggerRepository();
            loggerRepository.setThreshold(threshold);
            result = Boolean.TRUE;
            DBG_Type(0, "LoggerRepository Threshold set to " + loggerRepository.getThreshold());
        } catch (Throwable t) {
        }
        return result;
    }

    /** Set Log4j Level of all loggers with specified prefix.
     * @param logger prefix of the logger names; empty -> All
     * @param level = DEBUG|INFO|WARN|ERROR|FATAL, otherwise DEBUG
     */
    private int ForceLog4jLvl(String logger, String level)
    {
        // The result is the number of loggers changed. Only currently defined loggers whose name
        // starts with the prefix are included, and an empty prefix matches all of them. A null
        // prefix makes startsWith throw, which is caught, giving 0.
        int result = 0;
        try {
            LoggerRepository loggerRepository = Logger.getRootLogger().getLoggerRepository();
            Level lvl = Lvl2Lvl(level);

            Enumeration<Logger> currentLoggers = loggerRepository.getCurrentLoggers();
            while (currentLoggers.hasMoreElements()) {
                Logger someLoggerInstance = currentLoggers.nextElement();
                if (someLoggerInstance.getName().startsWith(logger)) {
                    someLoggerInstance.setLevel(lvl);
                    ++result;
                }
            }
            DBG_Type(0, "Adapted level to " + lvl, " for " + result, " loggers");
        } catch (Throwable t) {
        }
        return result;
    }

    private static Level Lvl2Lvl(String level)
    {
        // Compared case-insensitively, and anything unrecognised, null included, maps to DEBUG.
        // Example: "warn" gives WARN, and "TRACE" gives DEBUG.
        Level lvl = Level.DEBUG;
        if ("INFO".equalsIgnoreCase(level)) {
            lvl = Level.INFO;
        } else if ("WARN".equalsIgnoreCase(level)) {
            lvl = Level.WARN;
        } else if ("ERROR".equalsIgnoreCase(level)) {
            lvl = Level.ERROR;
        } else if ("FATAL".equalsIgnoreCase(level)) {
            lvl = Level.FATAL;
        }
        return lvl;
    }

    /**
     * Private logger used in the event BGM_TServer.iLogger
     * is not set.
     */
    private class TStdLogger implements BGM_ILogger {
        /**
         * One buffer per logger, reused for each line and reset after it is written. The writer
         * does not flush itself, so Log flushes explicitly.
         */
        private ByteArrayOutputStream iDBGBuffer;
        private PrintWriter iDBGWriter;

        TStdLogger()
        {
            iDBGBuffer = new ByteArrayOutputStream(1024);
            iDBGWriter = new PrintWriter(iDBGBuffer, false);
        }

        public void Log(String a1, String a2, String a3, String a4, Object aObject)
        {
            // Locked so that lines from concurrent client threads do not interleave in the shared
            // buffer. A line reads "<server name>:<thread name>>" followed by the four parts.
            synchronized (this) {
                try {
                    Thread iThread = Thread.currentThread();
                    iDBGWriter.print(GetName());
                    iDBGWriter.print(":");
                    iDBGWriter.print(iThread.getName());
                    iDBGWriter.print(">");
                    iDBGWriter.print(a1);
                    iDBGWriter.print(a2);
                    iDBGWriter.print(a3);
                    iDBGWriter.println(a4);
                    iDBGWriter.flush();

                    // The whole buffer goes to System.out in one write and is then cleared for the
                    // next message.
                    iDBGBuffer.writeTo(System.out);
                    iDBGBuffer.reset();
                } catch (Throwable t1) {
                }

                // An optional object is written after the line in human-readable form. If
                // streaming fails, a nested Log call reports its type; monitors are reentrant, so
                // that nested call does not block.
                if (aObject != null) {
                    try {
                        BG_THumanReadableOutputStream hrstream = new BG_THumanReadableOutputStream(iDBGBuffer);
                        try {
                            hrstream.WriteObject(aObject);
                        } catch (Throwable t) {
                            Log("Could not HRstream object of type ", aObject.getClass().getName(), "", "", null);
                        }
                        iDBGBuffer.writeTo(System.out);
                        iDBGBuffer.reset();
                    } catch (Throwable t2) {
                    }
                }
            }
        }
    }

    /**
     * Private class used in implementation
     * of BGM_TServer to listen for client
     * connections.
     * Each time BGM_Server accept an incoming connection,
     * a TClientHandler is started and the connection
     * is processed as per the following rule:
     *  upon connection acceptance, wait for an 
     *  incoming Hashtable telling the details of 
     *  the invocation to be made.
     *  e.g, for an RPC, the Hashtable
     *  has the following fields
     *   M  = yyy, name of the member function to be
     *         called.
     *   P1  = val1 first argument of call
     *   P2  = val2 second argument of call
     *    .
     *    .
     *    .
     */
    private final class TClientHandler implements Runnable, BGM_IClientConnection {
        /**
         * The socket is null after a MakeConnectionWith2 hand-over, and Stop then leaves it to the
         * data handler.
         */
        private Socket iSocket;
        /**
         * Staging buffer for every outgoing block on this connection. Only this handler's thread
         * writes to it.
         */
        private BGM_TByteArrayOutputStream iBuffer;
        /** not null: when receiving at input stream: read into this buffer. when deserializing: copy from this. */
        private BGM_TBuf iReuseInputBuf;
        /**
         * Owner of the client list; this handler removes itself from it in Stop.
         */
        private TServerHandler iServerHandler;

        /**
         * iRequest, iResult and iException describe the request in progress. They are written by
         * WaitForResult, and by SetResult from another thread when the reply is async.
         */
        private Hashtable iRequest;
        /**
         * True from HandleAsync until SetResult, guarded by this handler's monitor. WaitForResult
         * waits while it is set.
         */
        private boolean iAsync;
        private boolean iException;
        private Object iResult;

        private Thread iThread;
        /**
         * Cleared by Stop. The run loop tests it before each read.
         */
        private boolean iContinue;

        /*
         * set when the socket is no longer owned by this handler:
         * no reply is written anymore then
         */
        private boolean iSocketClosed = false;

        /**
         * Cleared when the per-application limit is exceeded. The current reply is still sent, and
         * then the connection is held for 20 s and closed.
         */
        private boolean iGiveService = true;
        /**
         * iConnName is fixed at construction and identifies the connection in GetID and in events.
         * iMyName follows the thread name as it changes.
         */
        private String iConnName;
        private String iMyName;
        private String iHostName;
        private String iHostIP;
        private String iRHostName;
        private String iRHostIP;
        private int iRPort;

        /**
         * Null until SetClientIdentification is received.
         */
        private String iClientIdf;
        private int iCltNr;

        TClientHandler(Socket aSocket, TServerHandler aServerHandler, int aCltNr, boolean aReuseInputBuf)
        {
            iSocket = aSocket;
            iServerHandler = aServerHandler;
            iCltNr = aCltNr;

            iBuffer = new BGM_TByteArrayOutputStream(4096);
            // The first name uses the local port. It is replaced by the peer's host text once the
            // remote address is known. Example: server "S" on port 5000, client 7 gives
            // "S_ClientHandler_5000_7", then "S_ClientHandler_<peer>_7".
            iMyName = BGM_TServer.this.GetName() + "_ClientHandler_" + String.valueOf(aSocket.getLocalPort()) + "_"
                    + String.valueOf(aCltNr);

            if (aReuseInputBuf) {
                iReuseInputBuf = new BGM_TBuf();
            }

            try {
                // getInetAddress is the address the socket is connected to, i.e. the peer. A name
                // is looked up only when reverse DNS is on; otherwise the name equals the IP text.
                // On failure both fields take the handler name.
                InetAddress ia = iSocket.getInetAddress();
                iHostIP = ia.getHostAddress();
                iHostName = sDoReverseDNS ? ia.getHostName() : iHostIP;
            } catch (Throwable t) {
                iHostIP = iMyName;
                iHostName = iMyName;
            }

            try {
                // "unknown" remains when the remote address is not an InetSocketAddress or reading
                // it fails.
                iRHostName = iRHostIP = "unknown";
                iRPort = iSocket.getPort();
                SocketAddress slv = iSocket.getRemoteSocketAddress();
                if (slv instanceof InetSocketAddress) {
                    InetAddress ia = ((InetSocketAddress) slv).getAddress();
                    iRHostIP = ia.getHostAddress();
                    iRHostName = sDoReverseDNS ? ia.getHostName() : iRHostIP;

                    // The handler name is rebuilt with the peer's host text, replacing the
                    // local-port form.
                    iMyName = BGM_TServer.this.GetName() + "_ClientHandler_" + iRHostName + "_" + String.valueOf(aCltNr);
                }
            } catch (Throwable t) {
            }
            // Captured before any thread rename, so it stays the same after identification.
            iConnName = iMyName;
        }

        public String GetHost()
        {
            return iHostName;
        }

        public String GetHostIP()
        {
            return iHostIP;
        }

        public String GetID()
        {
            return iConnName;
        }

        public Socket getSocket()
        {
            return iSocket;
        }

        public void setSocketClosed()
        {
            iSocketClosed = true;
        }

        private Hashtable GetInfo()
        {
            // Keys "id", "ip" and "host" come from the connected address, and "rip" and "rhost"
            // from the remote socket address.
            Hashtable result = new Hashtable(5);
            result.put("id", iConnName);
            result.put("ip", iHostIP);
            result.put("host", iHostName);
            result.put("rip", iRHostIP);
            result.put("rhost", iRHostName);
            return result;
        }

        public String toString()
        {
            return toString(false);
        }

        public String toString(boolean aRemoteHostName)
        {
            StringBuffer connStr = new StringBuffer(80);
            connStr.append("tcp://");
            if (aRemoteHostName) {
                connStr.append(iRHostName);
            } else {
                connStr.append(iRHostIP);
            }
            connStr.append(":");
            connStr.append(iRPort);
            connStr.append("/");
            connStr.append(iClientIdf);
            return connStr.toString();
        }

        private void SetClientIdentification(String aClientIdf)
        {
            // Identification renames the thread first, so monitoring patterns can match on it. The
            // limit is checked only above sThreadsHW live threads. A trust rule with limit 0
            // exempts the client, and a positive limit replaces sMaxConnPerApp. Then other
            // connections with the same IP and identification are counted. Example: limit 10 and
            // 10 such connections gives refusal. The reply to this request is still TRUE.
            iClientIdf = aClientIdf;
            ReconsiderThreadName();

            //connections per application are only limited when already more than sThreadsHW threads alive:
            boolean cdGiveService = iServerHandler.hasAlreadyManyConnections();
            int cdMaxPerApp = sMaxConnPerApp;
            // Trust rules test the remote host name, while the count below compares the IP text.
            if (cdGiveService && iTrustedForConn != null) {
                Iterator<TTrust> trIt = iTrustedForConn.iterator();
                while (cdGiveService && trIt.hasNext()) {
                    TTrust tr = (TTrust) trIt.next();
                    int calced = tr.calcMaxConn(iRHostName, iClientIdf);
                    if (calced == 0) {
                        cdGiveService = false;
                    } else if (calced > 0) {
                        cdMaxPerApp = calced;
                        break;
                    }
                }
            }

            if (cdGiveService) {
                // The count excludes this connection itself, so a limit of 10 allows 10
                // connections in total.
                int counter = iServerHandler.WhenCounterPartFullyKnown(this);
                if (counter >= cdMaxPerApp) {
                    iGiveService = false;
                    DBG_TypeC(0, this, "Refusing service to " + iClientIdf + " on " + iRHostName + " : too many connections " + counter + "/" + cdMaxPerApp);
                }
            }
        }

        private void ReconsiderThreadName()
        {
            try {
                // The new name has the form "CltHndr_<host>_<idf>_<nr>". Renaming the live thread
                // also changes what isMonitoringIncomingCalls matches.
                iMyName = "CltHndr_" + iRHostName + "_" + iClientIdf + "_" + String.valueOf(iCltNr);
                if (iThread != null) {
                    iThread.setName(iMyName);
                }
            } catch (Throwable t) {
            }
        }

        synchronized void Start()
        {
            // Runs only once per handler. The thread is a daemon, so open connections do not keep
            // the JVM alive.
            if (iThread == null) {
                iThread = new Thread(this, iMyName);
                iThread.setDaemon(true);

                iContinue = true;
                iThread.start();
            }
        }

        synchronized void Stop()
        {
            DBG_TypeC(2, this, "Stop started.");

            // Clearing iContinue and closing the socket ends the read loop. DropConnection then
            // removes this handler and fires the dropped event, but only once, because a second
            // removal finds nothing.
            iContinue = false;
            try {
                if (iSocket != null) {
                    iSocket.close();
                }
            } catch (Throwable ignored) {
            }
            iServerHandler.DropConnection(this);
            DBG_TypeC(2, this, "Stop done.");
        }

        public void run()
        {
            // b_OK stays null until the first reply is written. While it is null, a 1.5 s read
            // timeout applies, so a peer that sends nothing is dropped.
            long nbrOfCalls = 0;
            Boolean b_OK = null; 
            try {
                //Tell the client what kind of Server
                Object objs[] = new Object[3];
                // The greeting block sends connection class 1, version 0 and the server name, or
                // "" without one. The client reads it before sending its first request.
                objs[0] = new BG_TUInt16(1); //ConnClassId 1
                objs[1] = new BG_TUInt16(0); //Version
                objs[2] = (iName == null ? "" : iName);
                BGM_TSupport.WriteBlock(iSocket, iBuffer, objs);

                BG_TInputStream iIStream = null;
                Object iObject = null;
                Object iWResult = null;

                while (iContinue) {
                    iResult = null;
                    iWResult = null;
                    iRequest = null;

                    if(null == b_OK)
                    {
                        //the first request must arrive within 1500 millis: we will not wait forever
                        try {
                            iSocket.setSoTimeout(1500);
                        } catch (Throwable t) {
                        }
                    }

                    byte[] ib;  //if available, input buf
                    // With a reuse buffer, every block is read into the same BGM_TBuf. Otherwise a
                    // new array is returned for each block.
                    if (iReuseInputBuf != null) {
                        BGM_TSupport.ReadBlock(iSocket, iReuseInputBuf);
                        ib = iReuseInputBuf.GetBuffer();
                    } else {
                        iObject = null;
                        ib = BGM_TSupport.ReadBlock(iSocket);
                    }

                    // After the first block arrives the timeout is removed, so later requests can
                    // be any distance apart.
                    if(null == b_OK)
                    {
                        //after first data received: no read timeout anymore
                        try {
                            iSocket.setSoTimeout(0);
                        } catch (Throwable ignored) {
                        }
                    }
                    
                    nbrOfCalls++;
                    // A request that arrives after a stopping shutdown is answered with an
                    // exception whose message is "Shutdown in progress", and the connection then
                    // closes.
                    if (ShouldServeRPC() == false /*
                                                   * means: after receiving "shutdown", do not take on
                                                   * new requests
                                                   */) {
                        BG_EException thr = new BG_EException();
                        thr.SetMessage("Shutdown in progress");
                        iException = true;
                        iResult = thr;
                        BGM_TSupport.WriteBlock(iSocket, iBuffer, Boolean.FALSE, iResult);
                        b_OK = null;
                        break;
                    }

                    // One BG_TInputStream serves the whole connection; only its underlying byte
                    // stream is replaced per request.
                    ByteArrayInputStream iBBuf = new ByteArrayInputStream(ib);
                    if (iIStream == null) {
                        iIStream = new BG_TInputStream(iBBuf);
                    } else {
                        iIStream.SetInputStream(iBBuf);
                    }

                    iObject = iIStream.ReadObject();
                    // A block that is not a Hashtable throws ClassCastException, which ends the
                    // connection through the catch below.
                    iRequest = (Hashtable) iObject;

                    if (isMonitoringIncomingCalls()) {
                        //TODO-MIC: print method to MIC and stack if required?
                        DBG_Type(0, "MIC-RPC: " + iRequest.get("M") + " --total: " + nbrOfCalls);
                    }

                    DBG_TypeCObj(6, this, "run:", "incoming RPC:", iRequest);

                    // PZIPPED is removed before dispatch, so handlers never see it. The reply is
                    // compressed only if the server allows it and the client sent TRUE.
                    Boolean zipped = (Boolean) iRequest.remove("PZIPPED");
                    boolean resZip = iZipRPCAllowed && zipped != null;
                    if (resZip) {
                        resZip = zipped.booleanValue();
                    }

                    //Start RPC Call
                    WaitForResult();

                    DBG_TypeCObj(7, this, "run:", "RPC result:", iResult);

                    //The connection has ended meanwhile
                    if (iSocketClosed == true) {
                        b_OK = null;
                        break;
                    }

                    if (iException) {
                        iWResult = iResult;
                        b_OK = Boolean.FALSE;
                    } else {
                        iWResult = iResult;
                        b_OK = Boolean.TRUE;
                    }
                    // A null result is sent as the null marker object, because a block needs a
                    // value.
                    if (iWResult == null) {
                        iWResult = BG_TAnyNull.sInstance;
                    }

                    //only a non-null regular result gets zipped
                    if (resZip == true && iException == false && iResult != null) {
                        BGM_TSupport.WriteBlockZipped(iSocket, iBuffer, "11", iWResult);
                    } else {
                        BGM_TSupport.WriteBlock(iSocket, iBuffer, b_OK, iWResult);
                    }

                    iResult = null;
                    iWResult = null;
                    iObject = null;

                    // Detaches the request bytes so they are not kept until the next block.
                    iIStream.SetInputStream(null);

                    // A shutdown seen after answering closes the connection once this reply has
                    // been sent.
                    if (ShouldServeRPC() == false) {
                        b_OK = null;
                        break;
                    }

                    if (iGiveService == false) {
                        DBG_TypeC(0, this, "No GiveService: Waiting...");
                        try {
                            // A refused client is held for 20 s before closing, which delays its
                            // reconnect attempts.
                            Thread.sleep(20000);
                        } catch (Throwable ignored) {
                        }
                        b_OK = null;
                        break;
                    }
                }
            } catch (Throwable ex) {
                // A timeout here means no first request arrived within 1.5 s. Stream and runtime
                // errors are always printed; other errors, such as the peer closing, only at debug
                // level 5 or higher.
                if (ex instanceof SocketTimeoutException) {
                    DBG_Type(0, "refused connection:unidentified stranger?");
                }

                if (ex instanceof BG_TStreamException || ex instanceof RuntimeException) {
                    ex.printStackTrace();
                }
                if (OnDebugLevel(5)) {
                    ex.printStackTrace();
                    DBG_Type(1, "thread run finished due to ", ex.toString());
                }
            } finally {
                // Stop always runs, so the handler leaves the client list however the loop ended.
                Stop();

                if (iGiveService == false) {
                    DBG_TypeC(0, this, "No GiveService exited (rpcCalls:" + nbrOfCalls + ")");
                }
            }
            iThread = null;
            DBG_TypeC(1, this, "run done. (RPC calls:" + nbrOfCalls + ")");
        }

        void DestroyClientHandler()
        {
            DBG_TypeC(1, this, "DestroyClientHandler started.");
            // Stop closes the socket first, which unblocks a pending read. The interrupt then
            // reaches a thread that is waiting elsewhere.
            Stop();
            try {
                if (iThread != null) {
                    iThread.interrupt();
                }
            } catch (Throwable t) {
            }
            DBG_TypeC(1, this, "DestroyClientHandler done.");
        }

        private synchronized void WaitForResult() throws Exception
        {
            // Synchronized, so HandleAsync called from Process re-enters on the same thread, while
            // SetResult from another thread blocks until wait releases the monitor. Every request
            // except SHUTDOWN, matched case-insensitively, is counted in the handler, so AllowExit
            // keeps EventLoop running until it completes. An exception from ProcessRPC becomes the
            // result with the exception flag set.
            Object result = null;
            iAsync = false;
            iException = false;
            iResult = null;

            boolean proactive = false;
            // Puts this handler into the request, so the server's async methods can find it from
            // the Hashtable alone.
            iRequest.put("BGM_ASYNC", this);
            boolean internalOperation = false;
            String methodName = (String) iRequest.get("M");
            if (methodName != null && methodName.toUpperCase().equals("SHUTDOWN")) {
                internalOperation = true;
            }

            if (internalOperation == false) {
                iServerHandler.IncrementAsync();
            }
            try {
                result = ProcessRPC(iRequest);
            } catch (Exception ex) {
                proactive = true;
                result = BG_EException.ThrowExc(ex);
            }
            // The loop guards against spurious wake-ups. If ReplyAsync already ran inside Process,
            // iAsync is false and no wait happens.
            if (iAsync) {
                while (iAsync) {
                    wait();
                }
            } else {
                // A BGM_TRPCResult carries its own exception flag and value. Any other value is a
                // normal result, unless an exception produced it.
                if (result != null && (result instanceof BGM_TRPCResult)) {
                    BGM_TRPCResult inv = (BGM_TRPCResult) result;
                    iException = inv.isException();
                    iResult = inv.getResult();
                } else {
                    iException = proactive;
                    iResult = result;
                }
            }
            // The decrement also runs for async replies, but only after SetResult has arrived.
            if (internalOperation == false) {
                iServerHandler.DecrementAsync();
            }
        }

        synchronized void HandleAsync()
        {
            // Must be called during Process on this handler's thread, before Process returns.
            // WaitForResult checks the flag only after that.
            iAsync = true;
        }

        synchronized void SetResult(boolean aException, Object aResult)
        {
            DBG_TypeC(1, this, "SetResult");
            // The reply values are set before the flag is cleared. Both happen under this monitor,
            // so the woken thread sees a complete result.
            iException = aException;
            iResult = aResult;
            iAsync = false;
            notifyAll();
        }

        private Object ProcessRPC(Hashtable aRequest) throws Exception
        {
            Object result = null;
            // Built-in methods also count as activity, so control calls keep the idle timeout from
            // firing.
            BGM_TServer.this.IncrementActivity();

            //
            // Before calling processing which should have been
            // in the abstract Handler.process() (to be totally independant
            // from the BGM paradigme it comprises), we check
            // if the method being called is perhaps one
            // that we should nevertheless call.
            //
            if (aRequest != null) {
                try {
                    String interceptSet = (String) aRequest.get("M");
                    // P1 must be an Integer. Any other type raises a cast error, which is returned
                    // as an exception.
                    if (sMethDBGLvl.equals(interceptSet)) {
                        // Catch the SetDebugLevel in case BGM is being debugged.
                        Integer iLevel = (Integer) aRequest.get("P1");
                        BGM_TServer.this.SetDebugLevel(iLevel);
                        return Boolean.TRUE;
                    } else if (sMethVers.equals(interceptSet)) {
                        // Catch the GetServerVersion request.
                        return BGM_TServer.this.GetServerVersion();
                    } else if (sMethBuild.equals(interceptSet)) {
                        // Catch the GetBuildNumber request.
                        return BGM_TServer.this.GetBuildNumber();
                    } else if (sMethDumpThreads.equalsIgnoreCase(interceptSet)) {
                        // Catch the simulated CTRL+BREAK request.
                        Boolean detailed = (Boolean) aRequest.get("P1");
                        // Without P1, the dump goes to System.out and TRUE is returned. With a
                        // Boolean P1, a hash is returned, and the Boolean decides whether stacks
                        // are included.
                        if (detailed == null) {
                            return BGM_TServer.this.SimulateCtrlBreak(System.out);
                        } else {
                            Hashtable asHash = new Hashtable(2);
                            DumpAllThreads(null, asHash, detailed);
                            return asHash;
                        }
                    } else if (sMethClientIdentification.equals(interceptSet)) {
                        // P1 is the client's identification. It may set iGiveService to false,
                        // which closes the connection after this reply.
                        SetClientIdentification((String) aRequest.get("P1"));
                        return Boolean.TRUE;
                    } else if (sMethGetNbrConn.equals(interceptSet)) {
                        // The connection count is sent as an unsigned 32-bit value.
                        return new BG_TUInt32(iServerHandler.NrOfClients());
                    } else if (sMethGetClients.equals(interceptSet)) {
                        // A missing P1 lists connections by IP text; TRUE lists them by remote
                        // host name.
                        Boolean remotePrefered = (Boolean) aRequest.get("P1");
                        boolean remoteName = remotePrefered == null ? false : remotePrefered.booleanValue();

                        return iServerHandler.ListClients(remoteName);
                    } else if (sMethGetAsyncClients.equals(interceptSet)) {
                        return BGM_TServer.this.ListAsyncClients();
                    } else if (sMethSetLog4jLvl.equals(interceptSet)) {
                        String logger = (String) aRequest.get("P1");
                        String level = (String) aRequest.get("P2");
                        return BGM_TServer.this.SetLog4jLvl(logger, level);
                    } else if (sMethSetLog4jThreshold.equals(interceptSet)) {
                        String threshold = (String) aRequest.get("P1");
                        return BGM_TServer.this.SetLog4jThreshold(threshold);
                    } else if (sMethForceLog4jLvl.equals(interceptSet)) {
                        String prefix = (String) aRequest.get("P1");
                        String level = (String) aRequest.get("P2");
                        return BGM_TServer.this.ForceLog4jLvl(prefix, level);
                    } else if (sMethTimeZone.equals(interceptSet)) {
                        // The zone is read on first use only, and its ID string is returned.
                        if (sTimeZone == null) {
                            sTimeZone = TimeZone.getDefault();
                        }
                        return sTimeZone.getID();
                    } else if (sMethCharset.equals(interceptSet)) {
                        return Charset.defaultCharset().name();
                    }
                    //==================================================
                    //----------------- Socket hand-over to data connection handlers -----------------
                    else if ("MakeConnectionWith2".equals(interceptSet)) {
                        // TRUE is written before the hand-over, because afterwards this handler no
                        // longer owns the socket. iSocket is cleared so Stop will not close it.
                        // The data handler runs on this thread, so the thread stays busy for the
                        // data connection's lifetime. The id has the form
                        // "<ip>-<identification>-<P2>".
                        BGM_TSupport.WriteBlock(iSocket, iBuffer, Boolean.TRUE, Boolean.TRUE);
                        Socket socket = iSocket;
                        setSocketClosed();
                        iSocket = null;
                        if (iDataConnHandlerFactory != null) {
                            Object aId = aRequest.get("P1"); //Async-Integer or userObject
                            String serverName = (String) aRequest.get("P2");
                            String dataConnIdf = iHostIP + "-" + iClientIdf + "-" + serverName;
                            BGM_IDataConnHandler idch = iDataConnHandlerFactory.createDataConnHandler(dataConnIdf, aId);
                            if (idch != null) {
                                idch.setSocket(socket);
                                idch.run();
                            }
                        }
                        return Boolean.TRUE;
                    } else if ("installivl".equals(interceptSet)) {
                        // Installs with true unless P1 is exactly FALSE; a missing P1 also gives
                        // true.
                        BGM_TClient.InstallDefaultInvocationListener(!Boolean.FALSE.equals(aRequest.get("P1")));
                        return Boolean.TRUE;
                    } else if ("MICFor".equals(interceptSet)) {
                        // MICFor adds a thread-name pattern for call monitoring, and CICFor
                        // removes all of them.
                        registerIncomingCallsFor((String) aRequest.get("P1"));
                        return Boolean.TRUE;
                    } else if ("CICFor".equals(interceptSet)) {
                        clearRegistrationsForIncomingCalls();
                        return Boolean.TRUE;
                    } else if (sMethFQDN.equals(interceptSet)) {
                        // The bgm.fqdn property takes precedence over looking up the canonical
                        // name of the local host.
                        String fqDomainName = System.getProperty("bgm.fqdn");
                        if (fqDomainName == null) {
                            InetAddress localhost = InetAddress.getLocalHost();
                            fqDomainName = localhost.getCanonicalHostName();
                        }
                        return fqDomainName;
                    }
                    //==================================================

                } catch (Exception ex) {
                    // Errors raised by the built-in methods reach the client as a BG_EException.
                    throw BG_EException.ThrowExc(ex);
                }
            }

            // If we reached this point, we have to process whatever
            // the other side wants to do.
            DBG_TypeC(5, this, "calling Handler's Process.");
            // Every unrecognised method goes to the handler installed with SetHandler.
            result = BGM_TServer.this.GetHandler().Process(BGM_TServer.this, aRequest);
            DBG_TypeC(5, this, "called Handler's Process.");
            return result;
        }
    }

    /**
     * Class used to listen at the Server Socket
     * and wait for client connections.
     */
    private final class TServerHandler implements Runnable {
        /**
         * iDaemon exists only while a named server is registered. iClients becomes null after
         * DestroyServerHandler, which NrOfClients and DropConnection tolerate.
         */
        private TDaemonHandler iDaemon;
        private ServerSocketChannel iSocketCh;
        private Vector<TClientHandler> iClients;
        private String iName;
        private Object iPID;
        /**
         * iContinue keeps the outer bind loop and the accept loop running. StopAcceptLoop and
         * DestroyServerHandler clear it.
         */
        private boolean iContinue = true;
        private boolean iReady = false;

        /**
         * Zero asks run to scan for a port, and the found port is stored here, so later rebinds
         * reuse it.
         */
        private int iPort;
        /**
         * Requests in progress, changed under this handler's monitor. EventLoop reads it through
         * NrOfAsyncRequests.
         */
        private int iAsyncCount = 0;

        private Thread iThread;
        private ThreadMXBean iThreadBean = ManagementFactory.getThreadMXBean();

        TServerHandler(String aName, int aPort, Object aPID)
        {
            iName = aName;
            iPort = aPort;
            iPID = aPID;
            iClients = new Vector<TClientHandler>(10);
        }

        synchronized int NrOfClients()
        {
            return iClients == null ? 0 : iClients.size();
        }

        synchronized void RegisterConnection(TClientHandler aClient)
        {
            // The event fires while this monitor is held, so listeners run before the accept loop
            // continues.
            iClients.addElement(aClient);
            FireConnectionAdded(aClient);
        }

        synchronized void DropConnection(TClientHandler aClient)
        {
            // After DestroyServerHandler the list is gone and drops are ignored. A handler that is
            // not in the list fires no event.
            if (iClients == null) {
            } else if (iClients.removeElement(aClient)) {
                FireConnectionDropped(aClient);
            }
        }

        synchronized BG_TList ListClients(boolean aRemoteHostName)
        {
            BG_TList result = new BG_TList();

            // Builds a sorted snapshot of each connection's text form. An error yields the list
            // gathered so far, which may be empty.
            try {
                String[] br = null;
                Iterator<TClientHandler> it = iClients.iterator();
                br = new String[iClients.size()];
                int u = 0;
                while (it.hasNext()) {
                    br[u++] = it.next().toString(aRemoteHostName);
                }
                Arrays.sort(br, String.CASE_INSENSITIVE_ORDER);
                synchronized (result) {
                    for (int i = 0; i < br.length; i++) {
                        result.addElement(br[i]);
                    }
                }
            } catch (Throwable ignored) {
            }
            return result;
        }

        private boolean hasAlreadyManyConnections()
        {
            // The count covers every live thread in the JVM, not just client handlers. Example:
            // with the default of 100, 101 live threads make this true.
            return iThreadBean.getThreadCount() > sThreadsHW;
        }

        private int WhenCounterPartFullyKnown(TClientHandler aClient)
        {
            // Counts other connections with the same IP and identification. Any exception ends the
            // count with the value reached so far.
            int counter = 0;
            synchronized (this) {
                try {
                    for (TClientHandler tch : iClients) {
                        if (tch != aClient && tch.iHostIP.equals(aClient.iHostIP) && tch.iClientIdf.equals(aClient.iClientIdf)) {
                            ++counter;
                        }
                    }
                } catch (Throwable t) {
                }
            }
            return counter;
        }

        int Port()
        {
            return iPort;
        }

        InetSocketAddress ListenAddress()
        {
            // Null until a channel is bound or after Stop. The daemon uses it to register the real
            // address and port.
            return iSocketCh != null ? (InetSocketAddress) iSocketCh.socket().getLocalSocketAddress() : null;
        }

        synchronized void SetReady(boolean aReady)
        {
            // Ready is announced only after a successful bind; Start waits for it. Stop resets it
            // to false.
            iReady = aReady;

            if (iReady == true) {
                notifyAll();
            }
        }

        private synchronized void WaitUntilReady()
        {
            // An interrupt ends the wait even when not ready, so Start may return before a bind
            // has succeeded.
            while (iReady == false) {
                try {
                    wait();
                } catch (Exception ignored) {
                    break;
                }
            }
        }

        synchronized void Start()
        {
            // Starts only once per handler, then blocks the caller until the first bind succeeds.
            if (iThread == null) {
                iThread = new Thread(this, BGM_TServer.this.GetName() + "_ServerHandler");
                iThread.setDaemon(true);

                iContinue = true;
                iThread.start();

                WaitUntilReady();
            }
        }

        synchronized void Stop()
        {
            // Closing the channel makes a blocked accept throw AsynchronousCloseException. The
            // bgmd registration is left to StopDaemonHandler.
            if (iSocketCh != null) {
                DBG_TypeC(1, this, "Stop started.");
                try {
                    iSocketCh.close(); //unblocks a pending accept
                } catch (Exception ignored) {
                }
                DBG_TypeC(1, this, "Stop done.");
            }

            iSocketCh = null;
            SetReady(false);
        }

        synchronized void StopAcceptLoop()
        {
            DBG_TypeC(1, this, "StopAcceptLoop started.");
            // The flag is cleared before the interrupt, so the run loop does not bind again after
            // the accept fails.
            iContinue = false;
            try {
                if (iThread != null)
                    iThread.interrupt(); //accept: ClosedByInterruptException
            } catch (Exception ignored) {
            }
            Stop();
            DBG_TypeC(1, this, "StopAcceptLoop done.");
        }

        synchronized void StopDaemonHandler()
        {
            DBG_TypeC(1, this, "StopDaemonHandler started.");
            // Cleared even if destroying fails, so a later call will not act on it again.
            if (iDaemon != null) {
                try {
                    iDaemon.DestroyDaemon();
                } catch (Throwable t) {
                } finally {
                    iDaemon = null;
                }
            }
            DBG_TypeC(1, this, "StopDaemonHandler done.");
        }

        public void run()
        {
            // Numbers connections for thread names, counting from 1 over this listener thread's
            // lifetime.
            int clientNr = 1;
            // Each round binds a channel, registers with bgmd when named, announces ready and
            // accepts until stopped. Failed rounds are retried after a pause.
            while (iContinue) {
                iSocketCh = null;
                iDaemon = null;

                try {
                    String local = null;
                    InetSocketAddress lv = null;

                    //If not bindany, we  will instantiate the
                    //ServerSocket using the local IP.
                    if (sBindAny == false) {
                        try {
                            InetAddress aLocal = InetAddress.getLocalHost();
                            if (sUseRawIP) {
                                local = aLocal.getHostAddress();
                            } else {
                                local = aLocal.getHostName();
                            }
                        } catch (Throwable ignored) {
                            ignored.printStackTrace();
                        }
                    }

                    iSocketCh = ServerSocketChannel.open();
                    // Ports are tried from SERVER_PORT_MAX down to SERVER_PORT_MIN, and the first
                    // that binds wins. Example: with the top port taken and the next free, the
                    // server gets the next one. The backlog is 10.
                    if (iPort == 0) {
                        //Take the highest free port within the
                        //specified range of ports.
                        int aTmpServPort = BGM_TSupport.SERVER_PORT_MAX;

                        for (; aTmpServPort >= BGM_TSupport.SERVER_PORT_MIN; --aTmpServPort) {
                            try {
                                if (local != null) {
                                    lv = new InetSocketAddress(local, aTmpServPort);
                                } else {
                                    lv = new InetSocketAddress(aTmpServPort);
                                }

                                iSocketCh.socket().bind(lv, 10); // Default = 50
                                iPort = aTmpServPort;
                                break;
                            } catch (Throwable ignored) {
                                continue;
                            }
                        }

                        // Only an exhausted scan leaves the counter below the minimum. That
                        // failure goes to the general catch, which retries after one second.
                        if (aTmpServPort < BGM_TSupport.SERVER_PORT_MIN) {
                            throw new IOException("No free port:" + BGM_TSupport.SERVER_PORT_MIN);
                        }
                    } else {
                        if (local != null) {
                            lv = new InetSocketAddress(local, iPort);
                        } else {
                            lv = new InetSocketAddress(iPort);
                        }

                        iSocketCh.socket().bind(lv, 10);
                    }

                    //If a Server name is specified, we register
                    //the connection with bgmd.
                    if (iName != null) {
                        iDaemon = new TDaemonHandler(iName, iPID);
                        iDaemon.Start();
                    }

                    // Releases the thread blocked in Start before the first accept.
                    SetReady(true);

                    DBG_TypeC(0, this, "listen-accept starting on " + lv);

                    while (iContinue) {
                        SocketChannel aClient = iSocketCh.accept();

                        // A connection accepted while stopping is not given a handler.
                        if (iContinue == false)
                            break;

                        try {
                            if (aClient != null) {
                                aClient.socket().setKeepAlive(sUseKeepAlive);

                                DBG_TypeC(2, this, "New connection accepted;keepalive=" + sUseKeepAlive);

                                // The reuse flag is read at accept time. Registering before Start
                                // puts the connection in the list before its thread can drop it.
                                TClientHandler aHandler = new TClientHandler(aClient.socket(), this, clientNr++, iReuseInputBuffer);
                                RegisterConnection(aHandler);
                                aHandler.Start();
                            } else {
                                DBG_TypeC(0, this, "accept returned null.");
                            }
                        } catch (OutOfMemoryError memErr) {
                            // Out of memory ends the whole process with status 1, after printing
                            // the thread names without stacks.
                            System.out.println(iName + " exiting due to OutOfMemoryError:" + memErr.getMessage());
                            try {
                                DumpAllThreads(System.out, null, false);
                            } catch (Throwable t) {
                            }
                            System.exit(1);
                        } catch (Exception aExc) {
                            // Any other failure while setting up a connection closes just that
                            // connection, and the accept loop continues.
                            DBG_Type(0, aExc);

                            if (aClient != null) {
                                aClient.close();
                            }
                            aClient = null;
                        }
                    }
                    DBG_TypeC(0, this, "listen-accept loop stopped(1) on " + lv);
                } catch (ClosedByInterruptException ie) {
                    // An interrupt or an asynchronous close ends this round. The while condition
                    // decides whether to bind again, so a close from Fail while iContinue is still
                    // true leads to a fresh bind.
                    iSocketCh = null;
                    Stop(); //release ServerSocketChannel + Announcement
                } catch (AsynchronousCloseException ae) {
                    iSocketCh = null;
                    Stop(); //release ServerSocketChannel + Announcement
                } catch (Exception aExc) {
                    // Other failures stop the daemon and the channel. The one-second pause applies
                    // only when another round will follow.
                    if (iContinue) {
                        DBG_Type(0, aExc);
                    }
                    StopDaemonHandler();
                    Stop();

                    // Create a small delay before recreating a new ServerHandler.
                    // This will keep us from flooding the system with 100% CPU usage...
                    // if some persistent Exception condition exists.
                    if (iContinue) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            DBG_TypeC(0, this, "listen-accept loop stopped(2)");
            // Releases the channel once more on the way out and clears the thread so no further
            // Stop is aimed at it.
            Stop(); //release ServerSocketChannel + Announcement
            iThread = null;
            DBG_TypeC(1, this, "run done.");
        }

        synchronized void Fail(Exception aException)
        {
            // Terminates the server's event loop, then closes the channel. The run loop then binds
            // again if iContinue is still set.
            BGM_TServer.this.Fail(aException);
            Stop();
        }

        synchronized void DestroyServerHandler()
        {
            // Stops accepting and the bgmd connection first, so no new clients arrive while
            // existing ones are destroyed. An array snapshot is needed because each destroy
            // removes its handler from iClients.
            iContinue = false;
            DBG_TypeC(1, this, "DestroyServerHandler started.");
            StopAcceptLoop();
            StopDaemonHandler();

            Object[] cltArr = iClients.toArray();
            for (int i = 0; i < cltArr.length; i++) {
                try {
                    ((TClientHandler) cltArr[i]).DestroyClientHandler();
                } catch (Exception ignored) {
                    System.out.println(ignored.getMessage());
                }
            }
            // With the list gone, handlers that finish later find nothing to drop and fire no
            // event.
            iClients = null;
            DBG_TypeC(1, this, "DestroyServerHandler done.");
        }

        synchronized int GetInstance()
        {
            // Both delegate to the server, so the instance number assigned by bgmd is visible
            // through GetInstance.
            return BGM_TServer.this.GetInstance();
        }

        synchronized void SetInstance(int aInstance)
        {
            BGM_TServer.this.SetInstance(aInstance);
        }

        synchronized int NrOfAsyncRequests()
        {
            return iAsyncCount;
        }

        synchronized void IncrementAsync()
        {
            // Called once per counted request, before processing. DecrementAsync undoes it
            // afterwards.
            iAsyncCount++;
        }

        void DecrementAsync()
        {
            // The server's lock is taken after this one is let go: the event loop, holding the
            // server's lock, takes this one in NrOfAsyncRequests.
            synchronized (this) {
                iAsyncCount--;
            }

            // After a shutdown, each finished request wakes EventLoop so it can re-test AllowExit.
            if (BGM_TServer.this.IsShutReceived()) {
                BGM_TServer.this.ReconsiderEventLoop();
            }
        }

        /*
         * Class used to register with bgmd and 
         * to handle the commands bgmd sends.
         */
        private final class TDaemonHandler implements Runnable {
            /**
             * iName and iPID are the values that bgmd registration sends. iBGMDClient is the live
             * connection, which Stop cancels and clears.
             */
            private String iName;
            private Object iPID;
            private BGM_TClient iBGMDClient;

            private Thread iThread;
            private boolean iContinue;

            TDaemonHandler(String aName, Object aPID)
            {
                iName = aName;
                iPID = aPID;
            }

            synchronized void Start()
            {
                // Starts one daemon thread per registration, marked as a daemon so it does not
                // keep the JVM alive.
                if (iThread == null) {
                    iThread = new Thread(this, BGM_TServer.this.GetName() + "_DaemonHandler");
                    iThread.setDaemon(true);

                    iContinue = true;
                    iThread.start();
                }
            }

            public void run()
            {
                // Each attempt connects to bgmd at the bg.bgmd host (default localhost) on port
                // 8088 and registers. It then reads commands until stopped. Consecutive failures
                // are counted, and a successful registration resets the count.
                DBG_TypeC(0, this, "run starting...");
                int aDaemonLoop = 0;
                while (iContinue) {
                    try {
                        String bgmdName = System.getProperty("bg.bgmd", "localhost");
                        iBGMDClient = new BGM_TClient();
                        iBGMDClient.SetIdentification(iName + "-daemon");
                        iBGMDClient.SetHostPort(bgmdName, 8088);
                        iBGMDClient.Reconnect();

                        String local = null;
                        InetSocketAddress lv = null;

                        //If not BindAny, we retrieve the IP be used
                        if (sBindAny == false) {
                            try {
                                lv = ListenAddress();
                                if (lv != null) {
                                    InetAddress ia = lv.getAddress();
                                    if (ia != null && ia.isLoopbackAddress() == false) {
                                        if (sUseRawIP) {
                                            local = ia.getHostAddress();
                                        } else {
                                            local = ia.getHostName();
                                        }
                                    }
                                }
                            } catch (Throwable aThrowable) {
                                aThrowable.printStackTrace();
                            }
                        }

                        if (local == null) {
                            local = BG_TUtils.HostName();
                        }

                        if (iPID == null) {
                            SetPID(BG_TUtils.ProcessID());
                        }

                        // The real bound port is preferred. The configured port is the fallback if
                        // the channel is not yet known. Both numbers are sent as unsigned 16-bit
                        // values.
                        BG_TUInt16 iPort = new BG_TUInt16(lv != null ? lv.getPort() : Port());
                        BG_TUInt16 iInstance = new BG_TUInt16(GetInstance());
                        BG_TUInt16 iResult;

                        if (local == null) {
                            iResult = (BG_TUInt16) iBGMDClient.RPC("Register", new Object[] {
                                    iName,
                                    iPort,
                                    iInstance,
                                    iPID
                            });
                        } else {
                            iResult = (BG_TUInt16) iBGMDClient.RPC("RegisterEx", new Object[] {
                                    local,
                                    iName,
                                    iPort,
                                    iInstance,
                                    iPID
                            });
                        }

                        DBG_TypeC(1, this, "Server " + iName, " registered with bgmd on " + bgmdName);

                        //upon successfull registration: set instance for response
                        SetInstance(iResult.intValue());
                        aDaemonLoop = 0;

                        // Commands arrive on the same connection, one String each. DEBUGLEVEL is
                        // followed by an Integer, and unknown commands are ignored.
                        BG_TInputStream iStream = new BG_TInputStream(iBGMDClient.GetInputStream());

                        while (iContinue) {
                            // Stop on another thread may have cleared the client, which ends
                            // reading.
                            if (iBGMDClient == null) {
                                iContinue = false;
                                break;
                            }
                            String iCMsg = (String) iStream.ReadObject();

                            if (iContinue == false) {
                                break;
                            }
                            DBG_TypeC(0, this, "Server " + iName, " received " + iCMsg);
                            if (iCMsg.equals("SHUTDOWN")) {
                                BGM_TServer.this.Shutdown();
                            } else if (iCMsg.equals("DEBUGLEVEL")) {
                                Integer iVLevel = (Integer) iStream.ReadObject();
                                BGM_TServer.this.SetDebugLevel(iVLevel);
                            } else if (iCMsg.equals("THREADDUMP")) {
                                BGM_TServer.this.SimulateCtrlBreak(System.out);
                            } else if (iCMsg.equals("FORCEQUIT")) {
                                // FORCEQUIT ends the process at once with status 2, without
                                // running the event-loop shutdown.
                                System.exit(2);
                            }
                        }
                    } catch (BG_EException bgex) {
                        String exname = bgex.GetSubClassName();
                        // A duplicate instance or a shutdown in progress fails the server at once,
                        // without retrying. That terminates the event loop and closes the channel.
                        if ("BGM_EDuplicateInstance".equals(exname) || "BGM_EShutdownInProgress".equals(exname)
                                || bgex instanceof BGM_TProxy.BGM_EShutdownInProgress) {
                            TServerHandler.this.Fail(bgex);
                            iContinue = false;
                            //no retry!
                        } else {
                            // Other errors are retried after one second. The fifth consecutive
                            // failure fails the server.
                            ++aDaemonLoop;
                            if (aDaemonLoop >= 5) {
                                TServerHandler.this.Fail(bgex);
                                iContinue = false;
                                //no retry!
                            } else {
                                // We wait a while before creating a new connection to bgmd
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    } catch (ClosedByInterruptException cie) {
                        // An interrupt during I/O ends the daemon without failing the server.
                        iContinue = false;
                    } catch (Exception aExc) {
                        ++aDaemonLoop;
                        if (aDaemonLoop >= 5) {
                            TServerHandler.this.Fail(aExc);
                            iContinue = false;
                            //no retry!
                        } else {
                            // We wait a while before creating a new connection to bgmd
                            try {
                                Thread.sleep(1000);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                // Cancels the bgmd connection on every exit path of the loop.
                Stop();
                iThread = null;
                DBG_TypeC(0, this, "run done.");
            }

            synchronized void Stop()
            {
                DBG_TypeC(1, this, "Stop started.");
                iContinue = false;
                // Cancelling the connection also unblocks a pending ReadObject on the daemon
                // thread.
                if (iBGMDClient != null) {
                    iBGMDClient.CancelConnection();
                    iBGMDClient = null;
                }
                DBG_TypeC(1, this, "Stop done.");
            }

            void DestroyDaemon()
            {
                // Clears the flag and cancels the connection first, so the interrupted thread
                // leaves its loop instead of reconnecting.
                iContinue = false;
                DBG_TypeC(1, this, "DestroyDaemon started.");
                Stop();
                try {
                    if (iThread != null) {
                        iThread.interrupt();
                    }
                } catch (Throwable t) {
                }
                DBG_TypeC(1, this, "DestroyDaemon done.");
            }
        }
    }
}
