/*
 * Links this host's event flow to event brokers. init() connects iEBSender to the master's broker
 * with the master filters. On the master it also adds the local-host filters there and hands the
 * local handler to the master listener. Any other host opens a second connection to its own broker
 * for local events. run() retries init() every 5 seconds and shuts the server down if the
 * connection never comes up. Once connected it drains a bounded queue filled by SendMasterEvent()
 * and broadcasts each event to the master. The setters must be called before Start(), because
 * init() iterates both filter lists and fails on null.
 */
package com.dorviza.server.load.srv;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This component will send events from each host to the master.
 * It will also receive events from the master.
 */
class LD_TEventMgr implements Runnable {

    private static Logger sLogger = Logger.getLogger(LD_TEventMgr.class);

    private String iName;
    private String iMaster;
    private String iLHost;
    private Thread iThread;
    /**
     * Holds at most 100 events waiting to be broadcast.
     */
    private ArrayBlockingQueue<Hashtable> iEventsToSendQueue;
    private boolean iContinue = true;
    private BGM_TServer iServer;
    private EB_TListener iEBSender;
    private EB_TListener iLHEBListener;
    private LD_TMEventListener iMEventListener;
    private EB_IHandler iLHEventListener;
    private ArrayList<Hashtable> iMEvFilters;
    private ArrayList<Hashtable> iLHEvFilters;

    LD_TEventMgr(String master, String host, String name) {
        iName = name;
        iMaster = master;
        iLHost = host;
        iEventsToSendQueue = new ArrayBlockingQueue<Hashtable>(100);
    }

    void setServer(BGM_TServer server) {
        iServer = server;
    }

    void setMasterEventsListener(LD_TMEventListener meListener) {
        iMEventListener = meListener;
    }

    void setLocalHostEventsListener(EB_IHandler lheListener) {
        iLHEventListener = lheListener;
    }

    void setMasterEventsFilter(ArrayList<Hashtable> meFilter) {
        iMEvFilters = meFilter;
    }

    void setLocalHostEventsFilter(ArrayList<Hashtable> lheFilter) {
        iLHEvFilters = lheFilter;
    }

    void SendMasterEvent(Hashtable ev) {
        // Events are dropped silently while there is no master connection, including after it was
        // lost.
        if (iEBSender != null) {
            try {
                // Blocks the caller up to 10 s when the queue is full, then logs and drops the
                // event.
                if (!iEventsToSendQueue.offer(ev, 10, TimeUnit.SECONDS))
                sLogger.error("Problem adding Event into queue.");
            } catch (Throwable th) {}
        }
    }

    void Stop() {
        // run() notices this within its 3-second poll.
        iContinue = false;
        if (iEBSender != null)
            iEBSender.Stop();
        if (iLHEBListener != null) {
            iLHEBListener.Stop();
            iLHEBListener = null;
        }
    }

    void Start() {
        if (iThread == null) {
            iThread = new Thread(this, iName);
            iThread.setDaemon(true);
            iThread.start();
        }
    }
    
    void PrepareShutdown() {
        if (iMEventListener != null)
            iMEventListener.PrepareShutdown();
        if (iLHEventListener != null) {
            if (iLHEventListener instanceof LD_TLHEventListener) {
                ((LD_TLHEventListener)iLHEventListener).PrepareShutdown(); 
            }                
        }
        
        // Local events stop arriving, while the master connection stays open.
        if (iLHEBListener != null) {
            iLHEBListener.Stop();
            iLHEBListener = null;
        }
    }
    

    /**
     * Creates only the connections that are still missing, so a retry keeps the ones that already
     * succeeded.
     */
    private boolean init() {
        boolean master = iMaster.equalsIgnoreCase(iLHost);
        boolean ok = true;
        if (iEBSender == null) {
            try {
                iEBSender = new EB_TListener(iMaster);
                iEBSender.addConnectionListener(new TConnectionListener());
                iEBSender.SetHandler(iMEventListener);
                for (Hashtable ebF : iMEvFilters)
                    iEBSender.AddFilter(ebF);
                if (master) {
                    iMEventListener.setLHEventListener(iLHEventListener);
                    for (Hashtable ebF : iLHEvFilters)
                        iEBSender.AddFilter(ebF);
                }
            } catch (Throwable th) {
                ok = false;
                // Cleared so the next init() attempt reconnects from scratch.
                iEBSender = null;
                sLogger.fatal("Problem connecting to EventBroker(1) on " + iMaster, th);
            }
        }
        // On the master, local-host events arrive through the master connection, so no second
        // connection is opened.
        if ((ok)&&(!master)&&(iLHEBListener == null)) {
            try {
                iLHEBListener = new EB_TListener(iLHost);
                iLHEBListener.SetHandler(iLHEventListener);
                for (Hashtable ebF : iLHEvFilters)
                    iLHEBListener.AddFilter(ebF);
            } catch (Throwable th) {
                ok = false;
                sLogger.fatal("Problem connecting to EventBroker(2) on " + iLHost, th);
            }
        }
        // Each call sets iContinue back to true, so run() can enter its loop.
        iContinue = true;
        return ok;
    }
    
    private class TConnectionListener implements EB_IConnectionListener {
        @Override
        public void connectionRestored(EB_TConnectionEvent aEvent) {}
        @Override
        public void connectionLost(EB_TConnectionEvent aEvent) {
            WhenMasterEventBrokerGone();
        }
    }

    private void WhenMasterEventBrokerGone() {
        // the Server->Shutdown() is run in a separate daemon thread,
        // so that the caller (e.g. the event-broker) is not blocked by it.

        sLogger.fatal("WhenMasterEventBrokerGone ");
        // Also makes SendMasterEvent() drop events from now on.
        iEBSender = null; // needed for the init/retry
        Thread ht = new Thread(new LD_TStopper(iServer));
        ht.setDaemon(true);
        ht.start();
    }

    private class LD_TStopper implements Runnable {
        private BGM_TServer iSrv;
        LD_TStopper(BGM_TServer aSrv) {
            iSrv = aSrv;
        }
        public void run() {
            sLogger.info("started running");
            try {
                // Waits half a second before shutting the server down.
                Thread.sleep(500); 
            } catch (Throwable th) {}
            iSrv.Shutdown();
        }
    }
    
    @Override
    public void run() {
        boolean ok = true;
        boolean initialized = init();
        if (!initialized) {
            ok = false;
            // 48 tries at 5 s apart is about 4 minutes. The server is shut down only if every
            // retry fails.
            int max = 4 * 12; // we will retry 12 times a minute for 4 minutes to get our connections.
            while ((!initialized)&&(max > 0)) {
                try { Thread.sleep(5000); } catch (Throwable th) {}
                max--;
                initialized = init();
            }
            // ok ends up equal to initialized; the loop below checks both.
            ok = initialized;
            if (!initialized)
                WhenMasterEventBrokerGone();
        }
        boolean shutdownFlag = false;
        while ((initialized)&&(ok)&&(iContinue)) {
            try {
                // The 3-second timeout keeps the loop checking iContinue even when no events
                // arrive.
                Hashtable evt = iEventsToSendQueue.poll(3, TimeUnit.SECONDS);
                if (evt != null)
                    iEBSender.Broadcast(evt);
            } catch (BG_EException bgx) { 
                // not logged
                if ("BGM_EShutdownInProgress".equalsIgnoreCase(bgx.GetSubClassName())) { 
                    shutdownFlag = true;
                }
            } catch (Throwable th) {
                sLogger.error("Problem broadcasting event.", th);
            }
        }
        sLogger.info("stopped");
        // Clearing this lets a later Start() launch a new thread.
        iThread = null;
    }
}
