package com.ralletor.bg.core.server.mergermon.kernel;

import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TBGTypes;
import com.ralletor.bg.core.server.merger.MRG_IMergeDB;
import com.ralletor.bg.core.server.merger.MRG_TBGMProxy;
import com.ralletor.bg.core.server.merger.MRG_TDBEvent;
import com.ralletor.bg.core.server.merger.MRG_TDBG;
import com.ralletor.bg.core.server.taskwrapper.TW_TBGMProxy;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Kernel behaviour for monitoring the bg-merger.
 */
public class MRGM_TMonitorKernel implements MRGM_IMonitorInterface {

    static final String sCallbackThread = "bgm monitor interface";

    private TW_TBGMProxy iMergerTW;
    private MRGM_TBGMDB iMergeDB;
    private MRG_TBGMProxy iServerProxy;
    private MRGM_TBGMMonitorInterface iMonitorInterface;
    private String iHost;
    private MRGM_ITimeToQuitListener iTimeToQuitHandler = null;
    private boolean iActive;
    private Vector iStateChangeListeners = new Vector(6);
    private String iMergerServerName;
    private boolean iStartUpServer = false;
    private static MRGM_TMonitorKernel sInstance = null;

    static {
        // because the monitor can also start the merger
        // it immediately needs to be able to unmarshall returning BG-objects.
        try {
            String lPackageName = "com.ralletor.bg.core.server.merger.";
            BG_TBGTypes.RegisterBGType("MRG_TEntry", lPackageName);
            BG_TBGTypes.RegisterBGType("MRG_TPool", lPackageName);
            BG_TBGTypes.RegisterBGType("MRG_TDevice", lPackageName);
            BG_TBGTypes.RegisterBGType("MRG_TTaskHkp", lPackageName);
            BG_TBGTypes.RegisterBGType("MRG_TTimeLimit", lPackageName);
            BG_TBGTypes.RegisterBGType("MRG_TDBEvent", lPackageName);
            BG_TBGTypes.RegisterBGType("MRG_TMergerResult", lPackageName);
            BG_TBGTypes.RegisterBGType("MRG_TMergePosition", lPackageName);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Return the instance of the monitorkernel
     *
     * @return
     */
    public static MRGM_TMonitorKernel GetInstance() {
        // The kernel is created lazily on first request. The constructor itself also stores the
        // new instance.
        if (sInstance == null) {
            synchronized (MRGM_TMonitorKernel.class) {
                if (sInstance == null) {
                    sInstance = new MRGM_TMonitorKernel();
                }
            }
        }
        return sInstance;
    }

    /**
     * Return the instance of the monitorkernel without creating a new one
     * when none exists.
     *
     * @return null in case no instance exists.
     */
    public static MRGM_TMonitorKernel GetInstance_() {
        // no locking. The checking and locking is done
        // when an instance is created and maintained
        // by the user of this class.
        // (the central kernel)
        return sInstance;
    }

    /**
     * Only allowed to be called for
     * cleaning up when the kernel is shut down.
     */
    private static void UnRegisterInstance() {
        sInstance = null;
    }

    /**
     * Return a handle to the TaskWrapper
     *
     * @return
     */
    public TW_TBGMProxy GetTW() {
        return iMergerTW;
    }

    /**
     * Return a handle to the local merge database holding relevant process info.
     *
     * @return MRGM_TBGMDB with internal data
     */
    MRGM_TBGMDB GetDB() {
        return iMergeDB;
    }

    /**
     * Return a handle to the local merge database holding relevant process info.
     *
     * @return MRGM_TBGMDB with internal data throug MRG_IMergeDB interface
     */
    public MRG_IMergeDB GetMergeDB() {
        return iMergeDB;
    }
    /**
     * Return a handle to the object communication interface of
     * the merge process server. null returned when inactive...
     *
     * @return
     */
    public MRG_TBGMProxy GetMergerServerProxy() {
        return iServerProxy;
    }

    private MRGM_TMonitorKernel() {
        iActive = false;
        iMonitorInterface = new MRGM_TBGMMonitorInterface(this);
        iMergeDB = new MRGM_TBGMDB();
        // The tree model listens to the database from construction on, before any activation.
        MRGM_TDBTreeModel lDBTreeModel = MRGM_TDBTreeModel.GetInstance();
        iMergeDB.addDBEventListener(lDBTreeModel);
        sInstance = this;
    }

    /**
     * Specify the objectserver which is acting as the nameserver.
     *
     * @param aHost
     */
    public void SetHost(String aHost) {
        iHost = aHost;
    }

    /**
     * set the name of the merger
     *
     * @param aName
     */
    public void SetMergerServerName(String aName) {
        iMergerServerName = aName;
    }

    /**
     * set the boolean which tells whether the merger
     * is started on activation (true) or must already be running (false).
     *
     * @param aStartIt true=start it, false=require a running merger (default)
     */
    public void SetStartupServer(boolean aStartIt) {
        iStartUpServer = aStartIt;
    }

    /**
     * return the name of the host where the merger is started
     *
     * @return
     */
    public String GetHost() {
        return iHost;
    }

    /**
     * Set the handler to which a message can be sent
     * when the gui can quit by shutting down
     *
     * @aHandler
     */
    public void SetTimeToQuitHandler(MRGM_ITimeToQuitListener aHandler) {
        iTimeToQuitHandler = aHandler;
    }

    /**
     * The name of the merger being monitored...
     *
     * @return
     */
    public String GetMergerServerName() {
        return iMergerServerName;
    }

    /**
     * Return the status of the user interface utilities to
     * be available.
     *
     * @return true when utilities are accessible
     */
    public boolean IsActive() {
        return iActive;
    }

    private void SetActive(boolean aActive) {
        // Listeners are only notified on a real transition. Setting the same state twice fires
        // nothing.
        boolean lActiveStateChanged = iActive != aActive;
        iActive = aActive;
        if (lActiveStateChanged) {
            fireStateChange();
        }
    }

    /**
     * Explicit request for starting the server regardless
     * of the setting whether this should be done automatically.
     * Activate is then called.
     *
     * @throws Exception
     */
    public void StartServer()
            throws Exception {
        if (iActive) {
            return;
        }
        // admits a start up of the server even if it is specified
        // that it should not be done automatically.
        boolean lStartIt = iStartUpServer;
        // The flag is forced only for this one Activate call and then restored, so later automatic
        // activations keep the configured behaviour.
        iStartUpServer = true;
        try {
            Activate();
        }
        finally {
            iStartUpServer = lStartIt;
        }
    }

    /**
     * Binds to the TaskWrapper and starts a
     * new mergeserver when the startup flag is set,
     * otherwise requires a running one.
     *
     * @throws Exception
     */
    public void Activate()
            throws Exception {
        if (iActive) {
            return;
        }
        // names are set before call...attention
        if (iHost == null) {
            iHost = "localhost";
        }
        // default name of the merger
        if (iMergerServerName == null) {
            iMergerServerName = "merge";
        }
        String lTWName = null;
        boolean lListening = false;

        MRG_TDBG.TypeC(2, this, "contacting " + iMergerServerName + " on host " + iHost);

        // everything should indicate an in active
        // state becasue all references are null
        try {
            ///////////////////////////////////////////
            // resolve objects by looking for monitor server
            // and contacting a client, whose result is used W.R.T.
            //
            // -setting the task wrapper proxy
            // -optionally starting a server
            //         --> in that case the name of the
            //             server is set
            //
            ///////////////////////////////////////////
            if (false == iStartUpServer) {
                // This probe connection is only used to check that the named merger is running. It
                // is cancelled right after the check succeeds.
                BGM_TProxy lManagerTW = new BGM_TProxy(iHost);
                String lNameNeeded = iMergerServerName;
                if (lManagerTW.IsRunning(iMergerServerName)) {
                    lTWName = lNameNeeded;
                    lManagerTW.CancelConnection();
                    lManagerTW = null;
                } else {
                    throw new Exception("no merger servers active");
                }
            }
            else {
                // When the server is started, the task wrapper is bound under the merger's own
                // name without checking that it is running.
                lTWName = iMergerServerName;
            }
            ///////////////////////////////////////////
            // setup the connection which is
            // to be used and binds on the name
            // which was found
            ///////////////////////////////////////////
            MRG_TDBG.TypeC(2, this, "binding to TW_TBGMProxy:<" + iHost + ">:<" + lTWName + ">");
            iMergerTW = new TW_TBGMProxy(lTWName,iHost);

            MRG_TDBG.TypeC(0, this, "binding to mergerserverinterface " + iMergerServerName + " on:" + iHost);
            /////////////////////////////////////////////////
            // connect to the proxy once a name is know which
            // is to be used and reset all handles to their
            // inital state (no linked peers) (locks ahead...)
            //
            ////////////////////////////////////////////////
            iServerProxy = new MRG_TBGMProxy(iHost, iMergerServerName);
            // because after bind remote objects may start
            // notifying the merger kernel.
            StartListeningForCallBacks();
            lListening = true;
            // this call goes remote and initiates the link
            // to the merge server...
            iServerProxy.RegisterMonitor(iMonitorInterface.Port());
            // The database is loaded before the state becomes active, so state listeners never see
            // an active kernel with an empty database. If any step above throws, iActive stays
            // false and Activate can be called again.
            ResetDB();
            SetActive(true);
        }
        catch (Exception exc) {
            if (null != iMergerTW) {
                iMergerTW.CancelConnection();
            }
            iMergerTW = null;
            if (lListening) {
                StopListeningForCallBacks();
            }
            if (null != iServerProxy) {
                iServerProxy.CancelConnection();
            }
            iServerProxy = null;
            throw exc;
        }
        finally {

        }
    }

    /**
     * Clean all data towards the current user interface
     * and unregisters from the merger.
     */
    private void CleanUp() {
        MRG_TDBG.TypeC(2, this, "@@@@ cleanup started @@@@");
        // Teardown runs only while active, so repeated calls are harmless. Going inactive first
        // tells listeners before any connection is closed.
        if (iActive) {
            SetActive(false);
            // still here in case shut down functionality is used...
            if (null != iMergerTW) {
                iMergerTW.CancelConnection();
            }
            iMergerTW = null;
            StopListeningForCallBacks();
            iMergeDB.Stop();
            // Unregistering must come before the server proxy's connection is cancelled, since it
            // is a remote call through that proxy.
            UnRegisterWithServer();
            if (null != iServerProxy) {
                iServerProxy.CancelConnection();
            }
            iServerProxy = null;
        }
        MRG_TDBG.TypeC(2, this, "@@@@ cleanup done @@@@");
    }

    /**
     * Clear and reload the configuration of
     * the merger.
     */
    public void ResetDB() {
        // The database is restarted against the current server proxy and reloads its content from
        // it.
        iMergeDB.Start(iServerProxy);
    }

/////////////////////////// public interface towards application  ////////////////////////
    /**
     * killes the connection to the merger without shutting the merger down.
     */
    public void StopOnUsrRequest() {
        // The singleton reference is dropped, so the next GetInstance builds a new kernel. That
        // new kernel fetches the tree model again in its constructor.
        CleanUp();
        MRGM_TDBTreeModel.UnRegisterInstance();
        UnRegisterInstance();
    }

/////////////////////////// public interface towards application  ////////////////////////
    /**
     * Force the merger to shutdown
     */
    public void ShutDownServer() {
        MRG_TDBG.TypeC(2, this, "@@@@ ShutDownServer started @@@@");
        // CleanUp sets iMergerTW to null, so the proxy is kept here to send the shutdown
        // afterwards. When the kernel is inactive, CleanUp does nothing and the shutdown still
        // goes out through this reference.
        TW_TBGMProxy lTW = iMergerTW;
        CleanUp();
        try {
            if (null != lTW) {
                lTW.ShutDown();
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
            // expected
        }
        MRG_TDBG.TypeC(2, this, "@@@@ ShutDownServer done @@@@");
    }


/////////  MRGM_IMonitorInterface implementation  ///////////
    /**
     * Notified by the merge server when one or more entries
     * have been added or removed or altered.
     *
     * @param aEvent event causing the change
     */
    @Override
    public void DBChanged( MRG_TDBEvent aEvent) {

        MRG_TDBG.TypeC(2, this, "DBChanged started");
        iMergeDB.DBChanged(aEvent);

        MRG_TDBG.TypeC(2, this, "DBChanged stopped");
    }

/////////  MRGM_IMonitorInterface implementation  ///////////
    /**
     * notified when the merger process server dies.
     *
     * @throws Exception
     */
    @Override
    public void WhenMergerServerDead()
            throws Exception {
        if (null == iServerProxy) {
            return; // multiple linked
        }
        MRG_TDBG.TypeC(2, this, "@@@@ WhenMergerServerDead started @@@@");
        // Clearing the proxy first makes any repeated death notice return at the check above. It
        // also makes CleanUp skip the remote unregister and the proxy's CancelConnection, so
        // nothing more is sent to the dead server.
        iServerProxy = null; //used as lock...!
        CleanUp();
        // the handler needs to be warned seperately
        // because when the handler is called it
        // might try to delete this one again by calling the
        // deactivate
        if (null != iTimeToQuitHandler) {
            iTimeToQuitHandler.TimeToQuit(false); // false indicates user did NOT trigger it...
        }
        MRG_TDBG.TypeC(2, this, "@@@@ WhenMergerServerDead done @@@@");
    }

    private void StartListeningForCallBacks() {
        MRG_TDBG.TypeC(2, this, "StartListeningForCallBacks started");
        if (MRG_TDBG.OnLevel(3)) {
            MRG_TDBG.ShowRunningThreads();
        }
        // make sure of activation
        Thread lThread = new Thread(iMonitorInterface, "bgm monitor interface");
        // As a daemon, the callback thread does not keep the JVM alive once the application's
        // other threads end.
        lThread.setDaemon(true);
        lThread.start();

        // This blocks until the monitor interface reports it is active, so its port is usable when
        // it is registered.
        iMonitorInterface.WaitUntilActive();
        MRG_TDBG.TypeC(2, this, "StartListeningForCallBacks after startup thread for mergermonitor");
        if (MRG_TDBG.OnLevel(3)) {
            MRG_TDBG.ShowRunningThreads();
        }
        MRG_TDBG.TypeC(2, this, "StartListeningForCallBacks done");
    }

    private void StopListeningForCallBacks() {
        MRG_TDBG.TypeC(2, this, "StopListeningForCallBacks started");
        iMonitorInterface.ShutDown();
        MRG_TDBG.TypeC(2, this, "StopListeningForCallBacks done");
    }

    void UnRegisterWithServer() {
        MRG_TDBG.TypeC(2, this, "UnRegisterWithServer Started");
        try {
            if (null != iServerProxy) {
                iServerProxy.UnRegisterMonitor();
            }
            else {
                MRG_TDBG.TypeC(2, this, "  UnRegisterWithServer:ServerProxy not OK");
            }
        } catch (Exception lExc) {
            // Failures here are only printed so that the rest of CleanUp still runs.
            lExc.printStackTrace(); // just cleaning up
        }
        MRG_TDBG.TypeC(2, this, "UnRegisterWithServer done");
    }

    //////// state notification /////////
    /**
     * Aadd an entry point to trigger when the state of the kernel
     * changes.
     *
     * @param aListener added
     */
    public void AddStateChangeListener(MRGM_IStateChangeListener aListener) {
        MRG_TDBG.TypeC(1, this, "addStateChangeListener:" + aListener.getClass().getName());
        iStateChangeListeners.addElement(aListener);
    }

    /**
     * Remove from event dispatching.
     *
     * @param aListener removed.
     */
    public void removeStateChangeListener(MRGM_IStateChangeListener aListener) {
        iStateChangeListeners.removeElement(aListener);
    }

    private void fireStateChange() {
        MRG_TDBG.TypeC(1, this, "fireStateChange started");
        try {
            // size of the listeners could change when
            // events are dispatched
            Vector lListeners = new Vector(iStateChangeListeners.size());
            for (Enumeration lEnum = iStateChangeListeners.elements(); lEnum.hasMoreElements();) {
                lListeners.addElement(lEnum.nextElement());
            }
            for (Enumeration lEnum = lListeners.elements(); lEnum.hasMoreElements();) {
                MRGM_IStateChangeListener lListener =
                        (MRGM_IStateChangeListener) lEnum.nextElement();
                MRG_TDBG.TypeC(1, this, "triggering listener:" + lListener.getClass().getName());
                // Every listener receives the state current at dispatch time, not a value captured
                // per listener.
                lListener.StateChanged(iActive);
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
            // this operation can always happen.
            // even at the end of the main thread (swing)
            // the exception and is ignored.
        }
        MRG_TDBG.TypeC(1, this, "fireStateChange Done");
    }

    /**
     * Add listener to the merger database.
     * Listeners can be added before an activation
     * makes the database live...
     *
     * @param aListener called with updated objects.
     */
    public void addDBEventListener(MRGM_IDBEventListener aListener) {
        if (null != iMergeDB) {
            iMergeDB.addDBEventListener(aListener);
        }
    }

    /**
     * remove the listener from this class
     *
     * @param aListener
     */
    public void removeDBEventListener(MRGM_IDBEventListener aListener) {
        if (null != iMergeDB) {
            iMergeDB.removeDBEventListener(aListener);
        }
    }

    /**
     * Lets the central kernel regain full control
     * of its representations of the database.
     */
    public void SetCUI() {
        if (null != iMergeDB) {
            iMergeDB.SetCUI();
        }
    }   
}
