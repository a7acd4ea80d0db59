/*
 * Keeps a live set of WebCenter remote-approval services and ties them to an approval database and
 * a task-manager synchronizer. Startup runs in a fixed order: load service configs from CFS,
 * connect the database, synchronize with the task manager, then start every service on its own
 * thread. The shared service set is guarded by synchronizing on the set itself, and callers
 * iterate over a copy taken under that lock. Event-broker events add, update, rename or remove
 * services while running. Approval-event exceptions trigger a full stop/reconnect/resync/restart
 * cycle on a background thread. setTaskFactory is meant to run before initialize, because the
 * services and task handling read the factory field as it is at that moment.
 */
package com.ralletor.bg.print.publish.task;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.print.publish.utils.ConfigInstance;
import com.dorviza.utl.http.H_TPoster;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.Message;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;

/**
 * One instance owns all the collaborators built in its constructor, and its inner classes use the
 * outer instance's fields directly. A configured task factory, and a call to initialize, are
 * needed before the services do any work.
 */
class Manager
{
    private final static Logger sLogger = Logger.getLogger (Manager.class);

    /**
     * Used both for the event-broker filter in createCFSListener and to recheck each event's type
     * in HandleEvent.
     */
    private static final String sType = "Type";
    private static final String sRemoteApprovalInstance = "RemoteApprovalInstance";
    /**
     * Attribute keys and operation values read in HandleEvent. The operation is compared with
     * equals, so an event without an Operation attribute matches none of Delete, Change or Rename
     * and is ignored.
     */
    private static final String sID = "ID";
    private static String sOperation = "Operation";
    private static String sDelete = "Delete";
    private static String sChange = "Change";
    private static String sRename = "Rename";
    private static String sName = "Name";

    /**
     * Every read or write of this set synchronizes on it. add returns false for an element the set
     * already holds, and addWebCenterService uses that result to decide whether to start the new
     * service.
     */
    private final HashSet<WebCenterService> iWebCenterServices = new HashSet<WebCenterService>(1);
    /**
     * Services are read from the children of this CFS path. When a service is added by name, only
     * instances whose Class child equals the device class are kept.
     */
    private final CFSConfigurator iCFSConfigurator = new CFSConfigurator ("Remote Approval Sites/Instances/", "WebCenter");
    private final ProxyProvider iProxyProvider;
    private final EB_TListener iEBListener;
    private final ApprovalDatabase iApprovalDatabase;
    private final TasksSynchronizer iTaskSynchronizer;
    private final ApprovalEventExceptionListener iApprovalEventExceptionListener;
    /**
     * Reported as "Started" by getDebugInfo.
     */
    private final Date iCreationTime = new Date ();

    /**
     * Not final because it is injected after construction; anything created before setTaskFactory
     * runs receives null.
     */
    private Main.BSTaskFactory iTaskFactory;
    /**
     * DocumentBuilder instances are not thread-safe, so each thread gets its own builder from the
     * shared, pre-configured factory.
     */
    private final ThreadLocal<DocumentBuilder> iDocumentBuilderThreadLocal;
    private final WCRConnectionConfigurator iWCRConnectionConfigurator;

    public Manager (ProxyProvider aProxyProvider)
    {
        iProxyProvider = aProxyProvider;
        iEBListener = createCFSListener (iProxyProvider.getBSServer ());
        // iCFSConfigurator is a field initializer, so it already exists when it is registered as
        // the listener's handler here.
        iEBListener.SetHandler (iCFSConfigurator);

        iDocumentBuilderThreadLocal = new ThreadDocumentBuilder (DocumentBuilderFactory.newInstance ());
        // The system property pub.resource.database overrides the default database resource path.
        iApprovalDatabase = new ApprovalDatabase (System.getProperty("pub.resource.database", "/Resources/Databases/Database_Publish_embedded"));
        iTaskSynchronizer = new TasksSynchronizer ();
        // This constructor submits its worker thread at once. The worker refers to
        // iApprovalDatabase and iTaskSynchronizer, which are assigned on the lines above.
        iApprovalEventExceptionListener = new ApprovalEventExceptionListener ();
        iWCRConnectionConfigurator = new WCRConnectionConfigurator();
    }

    void setTaskFactory (Main.BSTaskFactory aTaskFactory)
    {
        iTaskFactory = aTaskFactory;
    }

    ProxyProvider getProxyProvider ()
    {
        return iProxyProvider;
    }

    ApprovalDatabase getApprovalDatabase ()
    {
        return iApprovalDatabase;
    }

    ThreadLocal<DocumentBuilder> getDocumentBuilder ()
    {
        return iDocumentBuilderThreadLocal;
    }

    public WCRConnectionConfigurator getWCRConnectionConfigurator ()
    {
        return iWCRConnectionConfigurator;
    }

    /**
     * Each step depends on the one before it. waitUntilSynchronized has no timeout, so if the task
     * manager is unreachable this call blocks until the retrier succeeds. The 30-second wait for
     * service start-up has its result ignored, so starter threads may still be running when this
     * returns.
     */
    void initialize () throws InterruptedException
    {
        iCFSConfigurator.initialize ();
        iApprovalDatabase.start ();
        iApprovalDatabase.waitUntilConnected ();
        iTaskSynchronizer.synchronize ();
        iTaskSynchronizer.waitUntilSynchronized ();
        startWebCenterServices (30L, TimeUnit.SECONDS);
    }

    boolean stop (long aTimeout, TimeUnit aTimeUnit) throws InterruptedException
    {
        // The exception listener goes first, so a queued approval exception cannot start a restart
        // cycle during shutdown. The event listener goes next, so no configuration event can add
        // or restart a service while services are being stopped.
        iApprovalEventExceptionListener.stop ();
        iEBListener.Stop ();

        // The synchronizer and the database are stopped whether or not every service stopped in
        // time. Only the service-stop result is returned.
        boolean theStoppedWebCenterServices = stopWebCenterServices (aTimeout, aTimeUnit);
        iTaskSynchronizer.stop ();
        iApprovalDatabase.stop (false);

        return theStoppedWebCenterServices;
    }

    /**
     * Each non-pending approval document is passed to the task created for its task ID. The count
     * is set only after the loop, so any failure returns 0 even if earlier documents were handled.
     * For example, with 5 documents and a failure on the third, two are handled, the error is
     * logged and 0 is returned.
     */
    int handleFinishedApprovalCycles ()
    {
        int theCount = 0;

        try
        {
            Collection<ApprovalDocument> theApprovalDocuments = iApprovalDatabase.retrieveNonPendingApprovalDocuments ();

            for (ApprovalDocument theApprovalDocument : theApprovalDocuments)
            {
                Task theTask = (Task) iTaskFactory.CreateTask (theApprovalDocument.getTaskID ());
                theTask.handleApprovalEvent (theApprovalDocument);
            }

            theCount = theApprovalDocuments.size ();
            sLogger.info (theCount + " finished approval cycles were handled");
        }
        catch (Exception e)
        {
            sLogger.error ("Failed to handle finished approval cycles", e);
        }

        return theCount;
    }

    /**
     * Documents are read first and then deleted, so the database rows are gone before any remote
     * service is asked to stop its cycles. Documents are grouped per source ID so each service
     * gets one call. For example, sources A, A, B give one call with two documents to service A
     * and one call with one document to service B. Documents whose source has no managed service
     * are only deleted.
     */
    void stopApprovalCycles (String aTaskID) throws Exception
    {
        try
        {
            Collection<ApprovalDocument> theApprovalDocuments = null;

            // retrieve all approval document of the specified task
            theApprovalDocuments = iApprovalDatabase.retrieveApprovalDocuments (aTaskID);
            // remove all approval documents of the specified task
            iApprovalDatabase.removeApprovalDocumentsByTaskID (aTaskID);


            // The retrieval result may be null or empty; then only the deletion above takes
            // effect.
            if (theApprovalDocuments != null && ! theApprovalDocuments.isEmpty ())
            {
                // group approval documents by sourceID
                HashMap<String, List<ApprovalDocument>> theMap = new HashMap<String, List<ApprovalDocument>> ();

                for (ApprovalDocument doc : theApprovalDocuments)
                {
                    String theSourceID = doc.getSourceID ();
                    List<ApprovalDocument> theDocs = theMap.get (theSourceID);

                    if (theDocs == null)
                    {
                        theDocs = new ArrayList<ApprovalDocument> ();
                        theMap.put (theSourceID, theDocs);
                    }

                    theDocs.add (doc);
                }

                for (Map.Entry<String, List<ApprovalDocument>> entry : theMap.entrySet ())
                {
                    String sourceID = entry.getKey (); // sourceID
                    List<ApprovalDocument> theDocs = entry.getValue ();

                    if (theDocs.size () > 0)
                    {
                        // The service is matched on its config instance ID; a source with no
                        // matching service gets no stop call.
                        WebCenterService theWebCenterService = getWebCenterServiceByID (sourceID);
                        if (theWebCenterService != null)
                        {
                            theWebCenterService.stopApprovalCycles (theDocs, aTaskID);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // at least remove approval documents that could be removed
            try
            {
                iApprovalDatabase.removeApprovalDocumentsByTaskID (aTaskID);
            }
            catch (Exception e1)
            {
                sLogger.error ("Failed to remove approval documents for task "+ aTaskID, e1);
            }

            // The original failure is rethrown; a failure of the cleanup removal above is only
            // logged.
            throw e;
        }
    }

    /**
     * A new Migrator is built on each call with the current task factory. It runs on every
     * successful synchronization attempt, and its count is returned.
     */
    int runMigration ()
    {
        return new Migrator (iProxyProvider, iApprovalDatabase, iDocumentBuilderThreadLocal, iTaskFactory, iWCRConnectionConfigurator).migrate ();
    }

    /**
     * Returns false if not all starter threads finished within the timeout; those threads keep
     * running in the background.
     */
    boolean startWebCenterServices (long aTimeout, TimeUnit aTimeUnit) throws InterruptedException
    {
        return doStartWebCenterServices ().await (aTimeout, aTimeUnit);
    }

    void startWebCenterServices () throws InterruptedException
    {
        doStartWebCenterServices ().await ();
    }

    /**
     * Works on a snapshot and starts one daemon thread per service, with one latch count each.
     * With zero services the latch starts at 0, so await returns true at once. A service is
     * started only if the database is online when its thread runs; otherwise its thread just
     * counts down.
     */
    private CountDownLatch doStartWebCenterServices ()
    {
        final List<WebCenterService> theWebCenterServices = copyWebCenterServices ();
        final CountDownLatch theCountDownLatch = new CountDownLatch (theWebCenterServices.size ());
        // Incremented while each thread name is built on the calling thread, so three services
        // give starter threads numbered 0, 1 and 2.
        int theIndex = 0;

        for (final WebCenterService theWebCenter : theWebCenterServices)
        {
            Thread t = new Thread (new Runnable ()
            {
                @Override
                public void run ()
                {

                    try
                    {
                        // IllegalStateException from this block is swallowed without logging; any
                        // other exception is logged. Both still count down in the finally block.
                        if (iApprovalDatabase.isOnline ())
                        {
                            theWebCenter.start ();
                        }
                    }
                    catch (IllegalStateException e)
                    {

                    }
                    catch (Exception e)
                    {
                        sLogger.error ("Starting WebCenterService failed",  e);
                    }
                    finally
                    {
                        // The count-down is in finally so that a failed start never leaves a
                        // waiter blocked.
                        theCountDownLatch.countDown ();
                    }
                }
            }, "WebCenterServiceStarter-" + (theIndex++));

            t.setDaemon (true);
            t.start ();
        }

        return theCountDownLatch;
    }

    /**
     * The copy is made under the set's lock, so callers can iterate without holding it while
     * services are added or removed concurrently.
     */
    private List<WebCenterService> copyWebCenterServices ()
    {
        synchronized (iWebCenterServices)
        {
            return new ArrayList<WebCenterService> (iWebCenterServices);
        }
    }

    boolean stopWebCenterServices (long aTimeout, TimeUnit aTimeUnit) throws InterruptedException
    {
        return doStopWebCenterServices ().await (aTimeout, aTimeUnit);
    }

    void stopWebCenterServices () throws InterruptedException
    {
        doStopWebCenterServices ().await ();
    }

    /**
     * Mirrors doStartWebCenterServices, but with no database check and no catch. An exception from
     * stop ends that thread, but the finally block still counts the latch down.
     */
    private CountDownLatch doStopWebCenterServices ()
    {
        final List<WebCenterService> theWebCenterServices = copyWebCenterServices ();
        final CountDownLatch theCountDownLatch = new CountDownLatch (theWebCenterServices.size ());
        int theIndex = 0;

        for (final WebCenterService theWebCenter : theWebCenterServices)
        {
            Thread t = new Thread (new Runnable ()
            {
                @Override
                public void run ()
                {
                    try
                    {
                      theWebCenter.stop ();
                    }
                    finally
                    {
                        theCountDownLatch.countDown ();
                    }
                }
            }, "WebCenterServiceStopper-" + (theIndex++));

            t.setDaemon (true);
            t.start ();
        }

        return theCountDownLatch;
    }

    /**
     * Builds a Hashtable of sections keyed by name. The version string joins the major version,
     * release stage, "Build" plus build number, date and time, separated by spaces. Hashtable
     * rejects null values, so every value put here must be non-null.
     */
    Object getDebugInfo ()
    {
        Hashtable<String, Object> theDebugInfo = new Hashtable<String, Object> ();

        // build version, start time and host
        StringBuffer theVersionInfo = new StringBuffer (80);
        theVersionInfo.append (BG_TBuildInfo.GetMajorVersion ().trim ()).append (" ");
        theVersionInfo.append (BG_TBuildInfo.GetReleaseStage ().trim ()).append (" ");
        theVersionInfo.append ("Build ").append (BG_TBuildInfo.GetBuildNumber ().trim ()).append (" ");
        theVersionInfo.append (BG_TBuildInfo.GetDate ()).append (" ").append (BG_TBuildInfo.GetTime ());
        theDebugInfo.put ("Version", theVersionInfo.toString ());
        theDebugInfo.put ("Started", iCreationTime);

        theDebugInfo.put ("Host", iProxyProvider.getBSServer ());
        List<WebCenterService> theServices = copyWebCenterServices ();
        Vector<Object> theWebCenterServices = new Vector<Object> (theServices.size ());

        for (WebCenterService theWebCenterService : theServices)
        {
            theWebCenterServices.add (theWebCenterService.getDebugInfo ());
        }

        theDebugInfo.put ("WebCenters", theWebCenterServices);

        theDebugInfo.put ("ProxyProvider", iProxyProvider.getDebugInfo ());
        theDebugInfo.put ("ApprovalDatabase", iApprovalDatabase.getDebugInfo ());

        return theDebugInfo;
    }

    /**
     * Builds a throwaway service from the given config tree that is never added to the managed
     * set. It then returns the WebCenter version info reported by that service's checkConnection
     * result.
     */
    String checkConnection (String aName, BG_TTree aConfigTree) throws Exception
    {
        ConfigInstance theConfigInstance = new ConfigInstance (aConfigTree, aName);
        WebCenterService theUnmanagedWebCenterService = new WebCenterService (iApprovalDatabase, theConfigInstance, iTaskFactory, iApprovalEventExceptionListener, iDocumentBuilderThreadLocal, iProxyProvider);
        return theUnmanagedWebCenterService.checkConnection ().getWebCenterVersionInfo ();
    }

    /**
     * Linear search under the set's lock; returns the first service whose config ID equals aID, or
     * null if none does. aID must not be null, since equals is called on it.
     */
    WebCenterService getWebCenterServiceByID (String aID)
    {
        synchronized (iWebCenterServices)
        {
            for (WebCenterService theWebCenterService : iWebCenterServices)
            {
                if (aID.equals (theWebCenterService.getConfigInstance ().getID ()))
                {
                    return theWebCenterService;
                }
            }

            return null;
        }
    }

    /**
     * Same search as getWebCenterServiceByID, but on the config instance name.
     */
    WebCenterService getWebCenterServiceByName (String aName)
    {
        synchronized (iWebCenterServices)
        {
            for (WebCenterService theWebCenterService : iWebCenterServices)
            {
                if (aName.equals (theWebCenterService.getConfigInstance ().getName ()))
                {
                    return theWebCenterService;
                }
            }

            return null;
        }
    }

    /**
     * Registers a filter that passes only events whose Type is RemoteApprovalInstance. Any failure
     * becomes a RuntimeException, which makes the Manager constructor fail.
     */
    private EB_TListener createCFSListener (String aServer)
    {
        EB_TListener theEBListener = null;

        try
        {
            theEBListener = new EB_TListener (aServer);
            Hashtable theFilter = new Hashtable (1);
            theFilter.put (sType, sRemoteApprovalInstance);
            theEBListener.AddFilter (theFilter);
            return theEBListener;
        }
        catch (Exception e)
        {
            throw new RuntimeException ("Failed to install CFS Listener", e);
        }
    }

    /**
     * Brings this server in line with the task manager: a sanity-check RPC, then migration, then
     * handling of finished approval cycles. One attempt runs at once; if it throws, a scheduled
     * retrier repeats it. A successful attempt shuts down the retrier and wakes every waiter
     * through iSynchronized.
     */
    class TasksSynchronizer
    {
        /**
         * Non-null only while a retrier is scheduled; guarded by iLock.
         */
        private ScheduledExecutorService iExecutor = null;
        private final long iInitialDelay;
        private final long iDelay;
        private final ReentrantLock iLock = new ReentrantLock ();
        private final Condition iSynchronized = iLock.newCondition ();
        /**
         * Cleared at the start of synchronize and set only by a successful doSynchronize, which
         * then signals waiters.
         */
        private boolean iIsSynchronized;

        public TasksSynchronizer ()
        {
            // Both values are seconds, taken from system properties, with defaults of 90 and 60.
            iInitialDelay = Long.getLong ("pub.tasksync.initialdelay", 90L);
            iDelay = Long.getLong ("pub.tasksync.delay", 60L);
        }

        /**
         * Any exception from the first attempt is logged at info level and hands over to the
         * retrier instead of reaching the caller.
         */
        public void synchronize ()
        {
            try
            {
                iIsSynchronized = false;
                doSynchronize ();
            }
            catch (Exception e)
            {
                sLogger.info ("Retrying to establish the connection to TM every " + iDelay + " seconds");
                startRetrier ();
            }
        }

        public void stop ()
        {
            iLock.lock ();

            try
            {
                if (iExecutor != null)
                {
                    iExecutor.shutdownNow ();
                    iExecutor = null;
                }
            }
            finally
            {
                iLock.unlock();
            }
        }

        /**
         * The loop exits only once the flag is true, so this variant returns true whenever it
         * returns normally.
         */
        public boolean waitUntilSynchronized () throws InterruptedException
        {
            iLock.lock ();

            try
            {
                while (! iIsSynchronized)
                {
                    iSynchronized.await ();
                }

                return iIsSynchronized;
            }
            finally
            {
                iLock.unlock ();
            }
        }

        /**
         * Each wait may use the whole timeout, and a wake-up while the flag is still false starts
         * a new full wait. The total wait can therefore exceed aTimeout. Returns false only when a
         * wait timed out first.
         */
        public boolean waitUntilSynchronized (long aTimeout, TimeUnit aTimeUnit) throws InterruptedException
        {
            iLock.lock ();

            try
            {
                boolean theTimeout = false;

                while (! iIsSynchronized && ! theTimeout)
                {
                    theTimeout = ! iSynchronized.await (aTimeout, aTimeUnit);
                }

                return iIsSynchronized;
            }
            finally
            {
                iLock.unlock ();
            }
        }

        /**
         * Opens a client to the configured server under the name TaskManager and makes two RPC
         * calls. Any failure propagates and makes the synchronization attempt fail. The connection
         * is cancelled in finally whether the calls succeed or not.
         */
        private void sanityCheck () throws UnknownHostException, IOException, Exception {
            BGM_TClient theClient = null;

            try
            {
                theClient = new BGM_TClient (iProxyProvider.getBSServer (), "TaskManager");
                theClient.RPC ("SanityCheck");
                theClient.RPC ("SanityCheck2");
            }
            finally
            {
                if (theClient != null)
                {
                    theClient.CancelConnection ();
                    theClient = null;
                }
            }
        }

        /**
         * The three steps run before the lock is taken. When this runs on the retrier thread,
         * shutdownNow interrupts that same thread and stops further scheduled runs, so success
         * ends the retries.
         */
        private void doSynchronize () throws UnknownHostException, IOException, Exception {
            sanityCheck ();
            runMigration ();
            handleFinishedApprovalCycles ();

            iLock.lock ();
            try
            {
                if (iExecutor != null)
                {
                    iExecutor.shutdownNow ();
                    iExecutor = null;
                }

                iIsSynchronized = true;
                iSynchronized.signalAll ();
            }
            finally
            {
                iLock.unlock ();
            }
        }

        /**
         * Failed attempts are logged only at debug level and do not stop the schedule.
         */
        private void startRetrier ()
        {
            Runnable theSyncTask = new Runnable ()
            {
                @Override
                public void run ()
                {
                    try
                    {
                        doSynchronize ();
                    }
                    catch (Exception e)
                    {
                        sLogger.debug ("Synchronize failed", e);
                    }
                }
            };

            iLock.lock ();

            try
            {
                iExecutor = Executors.newSingleThreadScheduledExecutor (new DaemonThreadFactory ("TaskSynchronizer"));
                // With fixed delay, the next attempt starts iDelay seconds after the previous one
                // ends. With the defaults, the first retry runs 90 seconds after scheduling and
                // each later one 60 seconds after the previous attempt finishes.
                iExecutor.scheduleWithFixedDelay (theSyncTask, iInitialDelay, iDelay, TimeUnit.SECONDS);
            } finally
            {
                iLock.unlock ();
            }
        }
    }

    /**
     * Turns approval-event exceptions into a full restart of services, database and
     * synchronization, run on one daemon worker thread. The single-slot queue means at most one
     * restart is pending while another runs. Further exceptions offered while the slot is full are
     * dropped.
     */
    class ApprovalEventExceptionListener
    {
        /**
         * Capacity 1; offer returns false and discards the exception when the slot is taken.
         */
        private final BlockingQueue<Exception> iQueue = new ArrayBlockingQueue<Exception>(1);
        private final ExecutorService iExecutor = Executors.newSingleThreadExecutor (new DaemonThreadFactory("ApprovalEventExceptionListener"));

        public ApprovalEventExceptionListener ()
        {
            iExecutor.submit (new Runnable ()
            {
                @Override
                public void run ()
                {
                    try
                    {
                        while (true)
                        {
                            // Checked once per loop. take and the untimed waits below also end the
                            // loop by throwing InterruptedException when stop interrupts the
                            // worker.
                            if (Thread.interrupted ())
                            {
                                throw new InterruptedException ();
                            }

                            iQueue.take ();

                            // Services stop before the database restarts, the database is
                            // connected before resynchronizing, and services start only after
                            // synchronization succeeds. All waits here are untimed.
                            stopWebCenterServices ();
                            iApprovalDatabase.stop (false);
                            iApprovalDatabase.start ();
                            iApprovalDatabase.waitUntilConnected ();
                            iTaskSynchronizer.synchronize ();
                            iTaskSynchronizer.waitUntilSynchronized ();
                            startWebCenterServices ();
                        }
                    }
                    catch (InterruptedException e)
                    {

                    }
                }
            });
        }

        /**
         * Only the arrival of an exception matters; neither the message nor the exception is read
         * by the worker.
         */
        public void onException (Message aMessage, Exception aException)
        {
            iQueue.offer (aException);
        }

        /**
         * shutdownNow interrupts the worker and ends its loop, including a restart that is blocked
         * in one of its untimed waits.
         */
        public void stop ()
        {
            iExecutor.shutdownNow ();
        }
    }

    /**
     * Event handler that keeps iWebCenterServices in line with the instance configurations stored
     * under iCFSPath. It reads CFS through proxy resources borrowed from the ProxyProvider.
     */
    private class CFSConfigurator implements EB_IHandler
    {
        private final String iCFSPath;
        private final String iDeviceClass;

        CFSConfigurator (String aCFSPath, String aDeviceClass)
        {
            iCFSPath = aCFSPath;
            iDeviceClass = aDeviceClass;
        }

        /**
         * Adds every configured instance without starting it; Manager.initialize starts them
         * later. A failure is logged rather than thrown, so initialization goes on with the
         * services added so far.
         */
        public void initialize ()
        {
            try
            {
                addWebCenterServices ();
            }
            catch (Exception e)
            {
                sLogger.error ("Initialization failed", e);
            }
        }

        /**
         * Borrows a proxy resource for a single Get call.
         */
        private Object get (String aPath) throws Exception
        {
            Object retVal = null;
            ProxyProvider.TResource cfsResource = null;

            try
            {
                cfsResource = iProxyProvider.borrowResource ();
                retVal = cfsResource.getCFSProxy ().Get (aPath);
            } catch (Exception e)
            {
                // On failure the resource goes to giveUpResource; then, as on success, the finally
                // block passes it to returnResource, and the exception is rethrown.
                iProxyProvider.giveUpResource (cfsResource);
                throw e;
            } finally
            {
                iProxyProvider.returnResource (cfsResource);
            }

            return retVal;
        }

        /**
         * Reads the whole subtree once and adds one service per child, passing each child's own
         * subtree and not starting it.
         */
        private void addWebCenterServices () throws Exception
        {
            BG_TTree theCFSTree = (BG_TTree) get (iCFSPath);

            for (String theName : theCFSTree.GetChildrenList ())
            {
                addWebCenterService (theName, theCFSTree.GetChild (theName), false);
            }
        }

        private void addWebCenterService (String aName, boolean aPerformStart) throws Exception
        {
            BG_TTree theConfigInstanceTree = (BG_TTree) get (iCFSPath + "/" + aName);
            // Only an instance whose Class data equals the device class becomes a service; other
            // instances are skipped silently.
            Object theClass = theConfigInstanceTree.GetDataOfChild ("Class", 47);

            if (iDeviceClass.equals (theClass))
            {
                addWebCenterService (aName, theConfigInstanceTree, aPerformStart);
            }
        }

        /**
         * Stops the old service, then removes it and rebuilds it from freshly read CFS config
         * under the set's lock. The nested synchronized block in addWebCenterService re-enters
         * that same lock. If the read fails, the old service is already gone and the exception
         * goes to HandleEvent, which logs it.
         */
        private void updateWebCenterService (WebCenterService aWebCenterService) throws Exception
        {
            aWebCenterService.stop ();

            synchronized (iWebCenterServices)
            {
                iWebCenterServices.remove (aWebCenterService);
                addWebCenterService (aWebCenterService.getConfigInstance ().getName (), true);
            }
        }

        /**
         * Unsubscribes and stops the service before it leaves the set.
         */
        private void removeWebCenterService (final WebCenterService aWebCenterService)
        {
            aWebCenterService.unsubscribe ();
            aWebCenterService.stop ();

            // Stopping the service's approval cycles runs on a separate daemon thread, so
            // HandleEvent returns without waiting for it.
            Thread theThread = new Thread (new Runnable ()
            {
                        @Override
                        public void run ()
                        {
                            aWebCenterService.stopApprovalCycles ();
                        }
            }, "Approval cycle stopper-" + aWebCenterService.getConfigInstance ().getName ());

            theThread.setDaemon (true);
            theThread.start ();

            synchronized (iWebCenterServices)
            {
                iWebCenterServices.remove (aWebCenterService);
            }
        }

        /**
         * Builds a service for the given config subtree and adds it under the set's lock.
         */
        private void addWebCenterService (String aName, BG_TTree aConfigInstanceTree, boolean aPerformStart)
        {
            ConfigInstance theConfigInstance = new ConfigInstance (aConfigInstanceTree, aName);
            WebCenterService theWebCenterService = new WebCenterService (iApprovalDatabase, theConfigInstance, iTaskFactory, iApprovalEventExceptionListener, iDocumentBuilderThreadLocal, iProxyProvider);
            boolean theAdded = false;

            synchronized (iWebCenterServices)
            {
                theAdded = iWebCenterServices.add (theWebCenterService);
            }

            try
            {
                // Starts only a service that was newly added, asked to start, and found with the
                // database online. An SQLException from the check or the start is swallowed, which
                // leaves the service in the set unstarted.
                if (theAdded && aPerformStart && iApprovalDatabase.isOnline ())
                {
                    theWebCenterService.start ();
                }
            }
            catch (SQLException e)
            {

            }
        }

        /**
         * Acts only on events with the expected type, a non-empty ID and a name. Rename restarts
         * the matching service under the new name, or adds it if unknown. Change updates a known
         * service or adds an unknown one. Delete removes a known service and ignores an unknown
         * ID.
         */
        @Override
        public void HandleEvent (Hashtable aAttributes)
        {
            if (sRemoteApprovalInstance.equals (aAttributes.get (sType)))
            {
                sLogger.debug ("HandleEvent " + aAttributes);
                String theID = (String) aAttributes.get (sID);

                if (theID != null && theID.length() > 0)
                {
                    Object theOperation = aAttributes.get (sOperation);
                    String theName = (String) aAttributes.get (sName);
                    if (theName == null)
                    {
                        return;
                    }
                    // Reads the same key as sID, so this holds the value already checked above.
                    String theServiceID = (String) aAttributes.get("ID");
                    if (theServiceID == null)
                    {
                        return;
                    }
                    // Exceptions from stop or start in this branch are not caught here and leave
                    // HandleEvent.
                    if (sRename.equals (theOperation))
                    {
                        WebCenterService theWebCenterService = getWebCenterServiceByID (theServiceID);
                        if (theWebCenterService != null)
                        {
                            theWebCenterService.stop ();
                            theWebCenterService.getConfigInstance ().setName (theName);
                            theWebCenterService.start ();
                        }
                        else
                        {
                            try
                            {
                                sLogger.info ("Adding WebCenterService:" + theName);
                                addWebCenterService (theName, true);
                                sLogger.info ("Added WebCenterService:" + theName);
                            }
                            catch (Exception e)
                            {
                                sLogger.error ("Failed to add WebCenterService:" + theName, e);
                            }
                        }
                    }
                    else if (sChange.equals (theOperation))
                    {
                        // An unknown ID is read from CFS by its name and added; a known one is
                        // rebuilt through updateWebCenterService.
                        WebCenterService theWebCenterService = getWebCenterServiceByID (theServiceID);

                        if (theWebCenterService == null)
                        {
                            try
                            {
                                sLogger.info ("Adding WebCenterService:" + theName);
                                addWebCenterService (theName, true);
                                sLogger.info ("Added WebCenterService:" + theName);
                            }
                            catch (Exception e)
                            {
                                sLogger.error ("Failed to add WebCenterService:" + theName, e);
                            }
                        }
                        else {
                            try {
                                sLogger.info ("Updating WebCenterService:" + theName);
                                updateWebCenterService (theWebCenterService);
                                sLogger.info ("Updated WebCenterService:" + theName);
                            }
                            catch (Exception e) {
                                sLogger.error ("Failed to update WebCenter Service:" + theName, e);
                            }
                        }
                    }
                    else if (sDelete.equals (theOperation))
                    {
                        // Only services already in the set are removed; nothing is read from CFS.
                        WebCenterService theWebCenterService = getWebCenterServiceByID (theServiceID);

                        if (theWebCenterService != null)
                        {
                            sLogger.info ("Removing WebCenterService:" + theName);
                            removeWebCenterService (theWebCenterService);
                            sLogger.info ("Removed WebCenterService:" + theName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Configures the shared factory once; each thread gets its own builder from initialValue on
     * its first get.
     */
    private static class ThreadDocumentBuilder extends ThreadLocal<DocumentBuilder>
    {
        private final DocumentBuilderFactory iDocumentBuilderFactory;

        public ThreadDocumentBuilder (DocumentBuilderFactory aDocumentBuilderFactory)
        {
            iDocumentBuilderFactory = aDocumentBuilderFactory;

            // do not resolve external entities or DTDs of parsed documents
            try
            {
                iDocumentBuilderFactory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
                iDocumentBuilderFactory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
                iDocumentBuilderFactory.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (ParserConfigurationException e)
            {
                // The first setFeature that fails jumps here, so the features after it are not
                // set. For example, if the second call fails, the DTD-loading feature stays at its
                // default.
                sLogger.warn ("Failed to disable external entities", e);
            }
        }

        /**
         * Runs once per thread, on that thread's first get.
         */
        @Override
        protected DocumentBuilder initialValue ()
        {
            try
            {
                return iDocumentBuilderFactory.newDocumentBuilder ();
            }
            catch (ParserConfigurationException e)
            {
                // Parser configuration failure becomes unchecked and is thrown from get.
                throw new RuntimeException (e);
            }
        }
    }

    /**
     * All threads get the same name and are daemons, so they never keep the JVM alive.
     */
    private static class DaemonThreadFactory implements ThreadFactory
    {
        private final String iName;

        DaemonThreadFactory (String aName)
        {
            iName = aName;
        }

        @Override
        public Thread newThread (Runnable aRunnable)
        {
            Thread theThread = new Thread (aRunnable, iName);
            theThread.setDaemon (true);
            return theThread;
        }
    }

    /**
     * Applies timeouts in milliseconds to each outgoing HTTP connection. The values are read once,
     * at class initialization, from system properties.
     */
    private static class WCRConnectionConfigurator extends H_TPoster.TConnectionConfigurator
    {
        /**
         * Defaults are 30000 ms to connect and 120000 ms to read; setting either property to -1
         * leaves that timeout unset on the connection.
         */
        private static int CONNECT_TIMEOUT = Integer.getInteger ("pub.connect.timeout", 30000);
        private static int READ_TIMEOUT = Integer.getInteger ("pub.read.timeout", 120000);

        @Override
        public void beforeConnecting (HttpURLConnection aConnection)
        {
            // A null connection is ignored; each timeout is applied only when it is not -1.
            if (aConnection != null)
            {
                if (CONNECT_TIMEOUT != -1)
                {
                    aConnection.setConnectTimeout (CONNECT_TIMEOUT);
                }

                if (READ_TIMEOUT != -1)
                {
                    aConnection.setReadTimeout (READ_TIMEOUT);
                }
            }
        }
    }
}
