package com.ralletor.bg.core.dpc.bstask.task;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler2;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler3;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * DFE_TPress is a high level abstraction for a RIP, the DFE_IPressHandler.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class DFE_TPress {

    private static Logger sLogger = Logger.getLogger(DFE_TPress.class);

    /**
     * DFESJob status 
     */
    private static final String sStatusInRetainList = "inRetainList";
    private static final String sStatusFinished = "finished";

    private final DFE_TProxyProvider iProxyProvider;

    private final DFE_TDFEPressInfo iInfo;
    private DFE_IPressHandler iPressHandler;
    private DFE_IDevCapsProvider iDevCapsProvider;
    private DFE_IHandlerFactory iPressHandlerFactory;

    private ScheduledExecutorService iReconnectorService;
    private ScheduledFuture<?> iReconnectorTask = null;

    // Message of the most recent failed connect, appended to every "not connected" error. It stays
    // empty until a failure occurs, becomes null when the exception has no message, and is not
    // cleared by a later successful connect.
    private String iConnectionFailure = "";

    // re-connect time: after every 15 seconds
    private final long iReconnectTime = 15L;

    // Goes DISCONNECTED, CONNECTING, CONNECTED in connect, and DISCONNECTING, DISCONNECTED in
    // stop. A connect that fails part way leaves it at CONNECTING.
    private ConnectionState iConnectionState = ConnectionState.DISCONNECTED;

    DFE_TPress(DFE_TDFEPressInfo aInfo, DFE_TProxyProvider aProxyProvider) {
        iProxyProvider = aProxyProvider;
        iInfo = aInfo;
        iPressHandler = null;
        iDevCapsProvider = null;

    }

    DFE_TDFEPressInfo getInfo() {
        return iInfo;
    }


    void setPressHandlerFactory(DFE_IHandlerFactory aHandlerFactory) {
        iPressHandlerFactory = aHandlerFactory;
    }

    DFE_IPressHandler getPressHandler() {
        return iPressHandler;
    }

    // True while a handler exists or a retry is scheduled. start rejects a second start on this,
    // and stop clears both so start can be called again.
    synchronized boolean isStarted() {
        return iPressHandler != null || iReconnectorTask != null;
    }
    
    // Not synchronized, so a connect finishing on the reconnector thread may not be seen here at
    // once.
    boolean isConnected() {
        return iConnectionState == ConnectionState.CONNECTED;
    }

    /**
     * Starts the Press. Establish the connection to the press. If the
     * connection could not be established, re-connect every 15 seconds
     * until the connection is finally established
     */
    synchronized void start(boolean aEnableEventBroker) {
        // A second start without a stop throws, so an existing executor and retry task are never
        // replaced.
        if (isStarted()) {
            throw new IllegalStateException("DFE_TPress is already started:" + iInfo.getCFSName());
        }

        // Each start gets its own single-thread executor, and stop shuts it down.
        iReconnectorService = Executors.newSingleThreadScheduledExecutor(
                new DaemonThreadFactory("Press Reconnector-" + iInfo.getCFSName()));

        try {
            connect();

        } catch (Throwable e) {
            // Any failure, including an Error, is recorded and retried, and start never throws for
            // it. With aEnableEventBroker false the failure is silent: there is no log, alert or
            // shutdown event, but the retries still run.
            iConnectionFailure = e.getMessage();
            if (aEnableEventBroker) {
                sLogger.error("Connection to Press " + iInfo.getCFSName() + " could not be established:", e);
                sLogger.info("Retrying to establish the connection to Press " + iInfo.getCFSName()
                        + " every " + iReconnectTime + " seconds");
                // The alert and the shutdown event swallow their own failures, so an unreachable
                // event broker cannot stop the retry task from being scheduled.
                sendRedAlert();
                sendShutdownEvent();
            }
            submitReconnectorTask();
        }

    }

    /**
     * Make a connection to the RIP, send the startup event and update the
     * press info.
     * @throws Exception if the press handler could not be created
     */
    private void connect() throws Exception {
        // The state reaches CONNECTED only at the end. An exception in between leaves CONNECTING,
        // which isConnected and getDebugInfo treat as not connected.
        iConnectionState = ConnectionState.CONNECTING;

        iPressHandler = iPressHandlerFactory.createPressHandler(iInfo.getID());
        if (iPressHandler == null) {
            throw new Exception("Failed to create PressHandler " + iInfo.getCFSName());
        }

        sLogger.info("Connected to Press " + iInfo.getCFSName());
        // The startup event goes out before the press info is read, so it is sent even if
        // getPressInfo then throws.
        sendStartUpEvent();

        // Add some more info to Info
        Map lInfo = iPressHandler.getPressInfo();
        // A null map keeps the values given at construction. A missing key overwrites its field
        // with null, and a non-String value throws ClassCastException and fails the connect.
        if (lInfo != null) {
            // the actual id
            iInfo.setInternalType((String) lInfo.get("presstype"));
            // a more user friendly name for the id
            iInfo.setName((String) lInfo.get("pressname"));
            // the type of the press
            iInfo.setPressType((String) lInfo.get("presstypedescription"));
        }

        iConnectionState = ConnectionState.CONNECTED;
    }

    /**
     * Try to make a connection to the RIP
     */
    private synchronized void reconnect() {
        // Runs on the reconnector thread. Because it is synchronized, it cannot interleave with
        // start, stop or restart.
        try {
            connect();
            // after successful connection, we can cancel the task
            if (iReconnectorTask != null) {
                // cancel(false) because this code runs inside the task being cancelled. It stops
                // further runs without interrupting the current one.
                iReconnectorTask.cancel(false);
                iReconnectorTask = null;
            }
        } catch (Throwable e) {
            iConnectionFailure = e.getMessage();
            // Logged at debug level because this fires on every retry while the press stays
            // unreachable.
            sLogger.debug("Connection to Press " + iInfo.getCFSName() + " could not be established:", e);
        }
    }

    /**
     * Submit a task for reconnecting to the RIP
     */
    private void submitReconnectorTask() {
        // The caller must hold the lock (only start calls this), so iReconnectorTask is written
        // under the same monitor that reconnect and stop use.
        assert Thread.holdsLock(this);
        Runnable lTask = new Runnable() {
            @Override
            public void run() {
                reconnect();
            }
        };
        // Uses a fixed delay, not a fixed rate. The first try comes 15 s after start and each
        // later try 15 s after the previous one ends. For example, attempts taking 5 s begin at 15
        // s, 35 s and 55 s.
        iReconnectorTask = iReconnectorService.scheduleWithFixedDelay(lTask, iReconnectTime, iReconnectTime, TimeUnit.SECONDS);
    }

    /**
     * Stops the Press.
     */
    synchronized void stop() {
        // Every step checks for null, so calling stop when not started simply ends in
        // DISCONNECTED.
        iConnectionState = ConnectionState.DISCONNECTING;

        // Free the device capabilities provider
        if (iDevCapsProvider != null) {
            iDevCapsProvider = null;
        }

        boolean lWasConnected = false;
        if (iPressHandler != null) {
            iPressHandler.free();
            iPressHandler = null;

            lWasConnected = true;
        }

        if (iReconnectorTask != null) {
            iReconnectorTask.cancel(false);
            iReconnectorTask = null;
        }

        if (iReconnectorService != null) {
            iReconnectorService.shutdownNow();
            iReconnectorService = null;
        }

        if (lWasConnected) {
            sLogger.info("Disconnected Press " + iInfo.getCFSName());
        }

        iConnectionState = ConnectionState.DISCONNECTED;
    }

    /**
     * restart the Press
     */
    synchronized void restart() {
        // Both steps run under one lock, so no other synchronized call sees the press between stop
        // and start. start(true) always reports a failed connect to the event broker.
        stop();
        start(true);
    }

    /**
     * Gets the DevCapsProvider for this RIP. If it not available, then create a new one.
     */
    synchronized DFE_IDevCapsProvider getDevCapsProvider() {
        // Created lazily and only for handlers implementing DFE_IPressHandler2. Returns null
        // otherwise, or when no handler exists. stop discards the cached provider.
        if (iDevCapsProvider == null && iPressHandler instanceof DFE_IPressHandler2) {
            iDevCapsProvider = ((DFE_IPressHandler2) iPressHandler).createDevCapsProvider();
        }
        return iDevCapsProvider;
    }

    // Collects the tickets of the press as name/id pairs
    ArrayList<ArrayList<String>> getDFETicketsPP() {
        ArrayList<ArrayList<String>> lRetValue = null;
        if (iPressHandler == null) {
            throw new IllegalStateException("Press " + iInfo.getCFSName()
                    + " is not connected (" + iConnectionFailure + ")");
        }

        // Only DFE_IPressHandler3 exposes ticket infos. For other handlers the result is null, not
        // an empty list.
        if (iPressHandler instanceof DFE_IPressHandler3) {
            DFE_IPressHandler3 lPressHandler3 = (DFE_IPressHandler3) iPressHandler;
            try {
                Map lTickets = lPressHandler3.getTicketInfos();
                // Any failure, including a null map, reaches callers wrapped in a
                // RuntimeException.
                lRetValue = new ArrayList<ArrayList<String>>(lTickets.size());
                // Order follows the map's iteration order. Classic-workflow tickets are listed
                // only when static, and all others are listed whatever their dataType. For
                // example, a static classic ticket named "Gloss" with key "12" gives ["Gloss
                // (Classic)", "12"], and a missing name shows as "null (...)".
                for (Map.Entry lMapEntry : (Set<Map.Entry>) lTickets.entrySet()) {
                    // The ID is the key of the map
                    Map lTicket = (Map) lMapEntry.getValue();
                    // For those tickets of type "classicWorkFlow", we only add the "static" one.
                    if ("classicWorkflow".equals(lTicket.get("workflowType"))) {
                        if ("static".equals(lTicket.get("dataType"))) {
                            ArrayList<String> lOneTicket = new ArrayList<String>(2);
                            lOneTicket.add((String) lTicket.get("name") + " (Classic)");
                            lOneTicket.add((String) lMapEntry.getKey());
                            lRetValue.add(lOneTicket);
                        }
                    } else {
                        ArrayList<String> lOneTicket = new ArrayList<String>(2);
                        lOneTicket.add((String) lTicket.get("name") + " (Dynamic)");
                        lOneTicket.add((String) lMapEntry.getKey());
                        lRetValue.add(lOneTicket);
                    }
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return lRetValue;
    }

    /**
     * @return all tickets of the press as name/id pairs
     */
    ArrayList<ArrayList<String>> getAllDFETickets() {
        // Same result as getDFETicketsPP, including null for handlers without DFE_IPressHandler3.
        return getDFETicketsPP();
    }

    /**
     * @param aGetVDP if true the returned print run templates are variable
     * data printing templates
     * @return a collection of print run template names
     */
    ArrayList<ArrayList<String>> getDFETickets(boolean aGetVDP) {
        ArrayList<ArrayList<String>> lRetValue = null;
        if (iPressHandler == null) {
            throw new IllegalStateException("Press " + iInfo.getCFSName()
                    + " is not connected (" + iConnectionFailure + ")");
        }
        try {
            // Asks for tickets whose dataType is "variable" (VDP) or "static", sorted by name.
            Hashtable lFilterHash = new Hashtable(3);
            lFilterHash.put("filterPath", "dataType");
            lFilterHash.put("filterValue", aGetVDP ? "variable" : "static");

            Hashtable lSortHash = new Hashtable(3);
            lSortHash.put("sortPath", "name");

            Vector lSortedTicketIDs = iPressHandler.getSortedTicketIDs(lFilterHash, lSortHash);
            // A null from either handler call yields null rather than an empty list.
            if (lSortedTicketIDs == null) {
                return lRetValue;
            }

            Vector lTicketNames = iPressHandler.getTicketNames(lSortedTicketIDs);
            if (lTicketNames == null) {
                return lRetValue;
            }
            lRetValue = new ArrayList<ArrayList<String>>(lSortedTicketIDs.size());

            // Names and ids pair by index, so the handler must return one name per id in the same
            // order. Fewer names end in an IndexOutOfBoundsException, wrapped as a
            // RuntimeException.
            for (int i = 0; i < lSortedTicketIDs.size(); i++) {
                ArrayList<String> lOneTicket = new ArrayList<String>(2);
                lOneTicket.add((String) lTicketNames.get(i));
                lOneTicket.add((String) lSortedTicketIDs.get(i));
                lRetValue.add(lOneTicket);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return lRetValue;
    }

    /**
     * @return a modifiable collection of parameter names that can be
     * overruled
     */
    Collection<String> getOverrulableOptions() {
        if (iPressHandler == null) {
            throw new IllegalStateException("Press " + iInfo.getCFSName()
                    + " is not connected (" + iConnectionFailure + ")");
        }
        // The handler's own collection is returned when non-null, so adding "author" writes into
        // it. An empty unmodifiable collection would throw UnsupportedOperationException here.
        Collection<String> lRetValue = iPressHandler.getPrintRunOptionsToSupportByCWFS();
        if (lRetValue == null) {
            lRetValue = new ArrayList<String>();
        }
        // An empty result becomes the single option "author", so callers never receive an empty
        // collection.
        if (lRetValue.isEmpty()) {
            lRetValue.add("author");
        }
        return lRetValue;
    }

    /**
     * @return the id of the default print run template
     */
    String getDefaultTicketID(boolean aGetVDP) {
        if (iPressHandler == null) {
            throw new IllegalStateException("Press " + iInfo.getCFSName()
                    + " is not connected (" + iConnectionFailure + ")");
        }
        return aGetVDP ? iPressHandler.getDefaultVDPTicketID() : iPressHandler.getDefaultTicketID();
    }

    /**
     * @param aJobID the print run id as a string
     * @return the name of the print run with the given id
     */
    String getPrintJobName(String aJobID) {
        String lRetValue = null;
        if (iPressHandler == null) {
            throw new IllegalStateException("Press " + iInfo.getCFSName()
                    + " is not connected (" + iConnectionFailure + ")");
        }
        Map lInfo = iPressHandler.getPrintRunInfo(aJobID);
        // Returns null when the handler has no info for the id, or when the info has no "name".
        lRetValue = lInfo == null ? null : (String) lInfo.get("name");
        return lRetValue;
    }

    /**
     * @param aJobID the print run id as a string
     * @return a map containing the properties of the given job ID
     */
    Map<String, Object> getPrintJobInfo(String aJobID) {
        Map<String, Object> lRetValue = null;
        if (iPressHandler == null) {
            throw new IllegalStateException("Press " + iInfo.getCFSName()
                    + " is not connected (" + iConnectionFailure + ")");
        }
        lRetValue = iPressHandler.getPrintRunInfo(aJobID);
        return lRetValue;
    }

    /**
     * @param aJobID the print run id as a string
     * @return true if the print run is locked
     */
    boolean isLockedPrintJob(String aJobID) {
        if (iPressHandler == null) {
            throw new IllegalStateException("Press " + iInfo.getCFSName()
                    + " is not connected (" + iConnectionFailure + ")");
        }
        return iPressHandler.isLockedPrintRun(aJobID);
    }

    /**
     * 
     * @param aJobID the print run id as a string
     * @return true if the print run is failed
     */
    boolean isFailedPrintRunState(String aJobID) {
        if (iPressHandler == null) {
            throw new IllegalStateException("Press " + iInfo.getCFSName()
                    + " is not connected (" + iConnectionFailure + ")");
        }

        return iPressHandler.isFailedPrintRunState(aJobID);
    }

    /**
     * Deletes the given job id
     *
     * @param aJobID the print run id as a string
     */
    void deletePrintJob(String aJobID) throws Exception {
        String lError = null;
        if (iPressHandler == null) {
            throw new IllegalStateException("Press " + iInfo.getCFSName()
                    + " is not connected (" + iConnectionFailure + ")");
        }
        // The handler reports failure as a non-null message, which is rethrown as a checked
        // Exception.
        lError = iPressHandler.deletePrintRun(aJobID);
        if (lError != null) {
            throw new Exception(lError);
        }
    }

    // True only for "finished" and "inRetainList". Any other status, including null, counts as not
    // done.
    boolean isDone(String aStatus) {
        return sStatusFinished.equals(aStatus) || sStatusInRetainList.equals(aStatus);
    }


    /**
     * Submits a print job to the press.
     *
     * @param aJobName the name of the job
     * @param aContentFiles the content files of the job
     * @param auxiliaryFiles the auxiliary files of the job
     * @param aPrintRunTemplateID the id of the requested print run template
     * @param aRequestedOptions the requested print run options
     * @return the id of the created print run
     */
    String submitPrintJob(String aJobName,
            File[] aContentFiles,
            File[] auxiliaryFiles,
            String aPrintRunTemplateID,
            Hashtable<String, Object> aRequestedOptions) {
        String lRetValue = null;
        if (iPressHandler == null) {
            throw new IllegalStateException("Press " + iInfo.getCFSName()
                    + " is not connected (" + iConnectionFailure + ")");
        }

        try {
            // Auxiliary files reach only DFE_IPressHandler3 handlers. Other handlers receive the
            // job without them.
            if (iPressHandler instanceof DFE_IPressHandler3) {
                DFE_IPressHandler3 lPressHandler = (DFE_IPressHandler3) iPressHandler;
                lRetValue = lPressHandler.createPrintRun(aJobName, aContentFiles,
                        auxiliaryFiles, aPrintRunTemplateID, aRequestedOptions);
            } else {
                lRetValue = iPressHandler.createPrintRun(aJobName, aContentFiles,
                        aPrintRunTemplateID, aRequestedOptions);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return lRetValue;
    }

    /**
     * @param aJobID the print run id as a string
     * @return the progress of the print run
     */
    int getProgress(String aJobID) {
        if (iPressHandler == null) {
            throw new IllegalStateException("Press " + iInfo.getCFSName()
                    + " is not connected (" + iConnectionFailure + ")");
        }
        return iPressHandler.progressForPrintRunState(aJobID);
    }

    Hashtable getDebugInfo() {
        Hashtable lRetValue = new Hashtable();
        lRetValue.put("Info", iInfo.getDebugInfo());

        // Press info is added only in the CONNECTED state, so no handler call is made while a
        // connect is still in progress.
        if (isConnected()) {
            lRetValue.put("PressInfo", iPressHandler.getPressInfo());
        }
        return lRetValue;
    }

    /**
     * Sends a red alert to the eventbroker to indicate that the connection to the press failed.
     */
    private void sendRedAlert() {
        DFE_TProxyProvider.TResource lEBProxy = null;
        try {
            lEBProxy = iProxyProvider.borrowResource();

            EB_TSender lSender = lEBProxy.getEBSender();
            Vector lAlertArgs = new Vector(1);
            lAlertArgs.add(iInfo.getCFSName());

            // The same argument vector, holding the CFS name, is passed for both keys.
            lSender.Alert("DFEServer",
                    "dfe.printcontroller.connection.failed",
                    lAlertArgs,
                    "dfe.printcontroller.connection.failed.msg",
                    lAlertArgs);
        } catch (Throwable ex) {
            // Logged and swallowed, so event delivery never aborts start or connect.
            sLogger.error("Failed to send Red Alert", ex);
            if (lEBProxy != null) {
                iProxyProvider.giveUpResource(lEBProxy);
            }
        } finally {
            if (lEBProxy != null) {
                iProxyProvider.returnResource(lEBProxy);
            }
        }
    }

    // Broadcasts a "Dispatcher"/"Starting" event naming this press as both the node and its only
    // device. Failures are only logged.
    private void sendStartUpEvent() {
        DFE_TProxyProvider.TResource lEBProxy = null;
        try {
            lEBProxy = iProxyProvider.borrowResource();
            Hashtable table = new Hashtable();
            table.put("Type", "Dispatcher");
            table.put("Action", "Starting");
            table.put("RipNodeName", iInfo.getCFSName());
            table.put("DigiPortNumber", -1);

            Vector devices = new Vector();

            devices.add(iInfo.getCFSName());

            table.put("DeviceNames", devices);

            EB_TSender lSender = lEBProxy.getEBSender();
            lSender.Broadcast(table);
        } catch (Throwable ex) {
            sLogger.error("Failed to send Startup event", ex);
            if (lEBProxy != null) {
                iProxyProvider.giveUpResource(lEBProxy);
            }
        } finally {
            if (lEBProxy != null) {
                iProxyProvider.returnResource(lEBProxy);
            }
        }
    }

    // Mirrors sendStartUpEvent with Action "Stopping". start sends it when the first connect
    // fails.
    private void sendShutdownEvent() {
        DFE_TProxyProvider.TResource lEBProxy = null;
        try {
            lEBProxy = iProxyProvider.borrowResource();
            Hashtable table = new Hashtable();
            table.put("Type", "Dispatcher");
            table.put("Action", "Stopping");
            table.put("RipNodeName", iInfo.getCFSName());
            table.put("DigiPortNumber", -1);

            Vector devices = new Vector();

            devices.add(iInfo.getCFSName());

            table.put("DeviceNames", devices);

            EB_TSender lSender = lEBProxy.getEBSender();
            lSender.Broadcast(table);
        } catch (Throwable ex) {
            sLogger.error("Failed to send Shutdown event", ex);
            if (lEBProxy != null) {
                iProxyProvider.giveUpResource(lEBProxy);
            }
        } finally {
            if (lEBProxy != null) {
                iProxyProvider.returnResource(lEBProxy);
            }
        }
    }

    /**
     * Stores all the meta information about a press that can not be obtained
     * from a communication with the press itself
     */
    static class DFE_TDFEPressInfo {

        private String iID;
        private String iInternalType;
        private String iName;
        private String iPressType;
        private String iCFSName;

        DFE_TDFEPressInfo(String aCFSName, String aID, String aInternalType,
                String aName, String aPressType) {
            iCFSName = aCFSName;
            iID = aID;
            iInternalType = aInternalType;
            iName = aName;
            iPressType = aPressType;
        }

        String getCFSName() {
            return iCFSName;
        }

        void setCFSName(String aCFSName) {
            iCFSName = aCFSName;
        }

        String getID() {
            return iID;
        }

        String getInternalType() {
            return iInternalType;
        }

        String getName() {
            return iName;
        }

        String getPressType() {
            return iPressType;
        }

        void setInternalType(String aInternalType) {
            iInternalType = aInternalType;
        }

        void setName(String aName) {
            iName = aName;
        }

        void setPressType(String aPressType) {
            iPressType = aPressType;
        }


        Hashtable getDebugInfo() {
            Hashtable lRetValue = new Hashtable(5);
            // String.valueOf turns null fields into "null" because Hashtable rejects null values.
            lRetValue.put("CFSName", String.valueOf(iCFSName));
            lRetValue.put("ID", String.valueOf(iID));
            lRetValue.put("InternalType", String.valueOf(iInternalType));
            lRetValue.put("PressType", String.valueOf(iPressType));
            lRetValue.put("Name", String.valueOf(iName));
            return lRetValue;
        }
    }

    // Daemon threads, so a pending reconnect never keeps the JVM from exiting. Every thread gets
    // the name given here.
    private static class DaemonThreadFactory implements ThreadFactory {

        private final String iName;

        DaemonThreadFactory(final String aName) {
            iName = aName;
        }

        @Override
        public Thread newThread(Runnable aRunnable) {
            Thread lThread = new Thread(aRunnable, iName);
            lThread.setDaemon(true);
            return lThread;
        }
    }
}
