/*
 * Runs one daemon thread that asks the task manager on the master for work on behalf of this host,
 * sizing each request burst by the latest load sample. The event methods are called from
 * elsewhere, update shared state and wake the thread. A full-burst change wakes waits on both
 * iSyncObj1 and iSyncObj2, while a new queue entry wakes only iSyncObj2 waits. On each pass run()
 * fetches the dynamic queue list if it is null, registers this host for every queue, then requests
 * work and idles. Stop() ends the loop and unregisters by re-registering each known queue with a
 * maximum of 0.
 */
package com.dorviza.server.load.srv;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This component will interact with BGM's Task Manager to obtain and process
 * Tasks in a generic way.
 */
class LD_TDQPuller implements Runnable {
    private static Logger sLogger                        = Logger.getLogger(LD_TDQPuller.class);
    
    /**
     * These defaults are overwritten by the static block below, which runs after these
     * initializers, so its values win (for example the startup sleep becomes 8000 ms, not 4000).
     */
    private static int sTaskBurst      = 5;
    private static int sTaskRWIntv     = 500;
    private static long sStartupSleep  = 4000;
    private static long sSleep1        = 2000;
    /**
     * Load level above which isOkToRW() refuses to request work; a sample below it also triggers a
     * full burst.
     */
    private static double sLoadThreshold   = 75;
    
    /**
     * Woken only by full-burst changes; run() waits on it between bursts, after errors and while
     * idle for a minute.
     */
    private Object iSyncObj1             = new Object();
    /**
     * Woken by every change, including a new queue entry; run() waits on it only after a burst
     * found no work.
     */
    private Object iSyncObj2             = new Object();
    private Thread  iThread;
    private boolean iContinue;
    private String iMaster;
    private String iLHost;
    private TM_TProxy iTMProxy;
    private boolean   iCanRunTasks = true;
    /**
     * Null means the list must be (re)fetched and registered by run(). Event handlers copy the
     * reference first, so a concurrent reset to null cannot make them fail mid-check.
     */
    private ArrayList<String> iDynamicQueues;
    /**
     * Latest load sample; the starting value of 5 lets the first burst run before any sample
     * arrives.
     */
    private Double iLastLoad = 5.0d;
    private double iBaseLoad = 20.0d;
    private double iRefLoad = 20.0d;
    /**
     * Read once per instance from the system property ld.task.max; sent as the processor maximum
     * on each registration.
     */
    int iTasksMax = Integer.getInteger("ld.task.max", 32);
    
    // tuning values can be overridden through system properties
    static {
        sTaskBurst = Integer.getInteger("ld.task.burst", 5);
        sTaskRWIntv = Integer.getInteger("ld.task.rwintv", 500);
        // Integer.getInteger only accepts whole numbers, so the threshold property cannot hold a
        // fraction.
        sLoadThreshold = Integer.getInteger("ld.task.threshold", 75).doubleValue();
        sSleep1 = Integer.getInteger("ld.task.sleep1", 2000).longValue();
        sStartupSleep = Integer.getInteger("ld.task.ssleep", 8000).longValue();
    }
    
    LD_TDQPuller(String iMaster, String iLHost) {
        this.iMaster = iMaster;
        this.iLHost = iLHost;
        try {
            // If this fails, iTMProxy stays null until run() creates it before fetching the
            // dynamic queues.
            iTMProxy = new TM_TProxy(iMaster, true);
        } catch (Throwable th) {
            // retried in run()
        }
    }
    
    /**
     * A null argument keeps the current value; both values feed calcNumberOfWorkRequests().
     */
    void setBaseLoad(Double vBase, Double vRef) {
        if (vBase != null)
            iBaseLoad = vBase;
        if (vRef != null)
            iRefLoad = vRef;
    }

    //------------------------------ EVENT HANDLING --------------------------------------

    /**
     * Called when a queue is no longer dynamic.
     *@param aQ
     */
    void whenQueueBecameStatic(String aQ) {
        ArrayList<String> locQDs = iDynamicQueues;
        if (locQDs != null) {
            if (locQDs.remove(aQ)) {
                sLogger.info("Removed Queue from DynamicQueue list: " + aQ);
            }
        }
        // Wakes the run thread even if the queue was not in the list.
        somethingChanged(true);
    }

    /**
     * Called when a queue became dynamic; registers this host as task processor for it.
     *@param aQ
     */
    void whenQueueBecameDynamic(String aQ) {
        // If the list has not been fetched yet, only the wake-up happens, and registration depends
        // on the queues run() fetches later.
        ArrayList<String> locQDs = iDynamicQueues;
        if (locQDs != null) {
            if (!locQDs.contains(aQ)) {
                locQDs.add(aQ);
                sLogger.info("Added Queue to DynamicQueue list: " + aQ);
                try {
                    // A failure is only logged; the queue stays in the list and is not registered
                    // again until the list is reset to null.
                    iTMProxy.RegisterTaskProcessor(iLHost, aQ, iTasksMax);
                    sLogger.info("Registered as TaskProcessor for queue: " + aQ);
                } catch (Throwable th) {
                    sLogger.error("Problem registering(1) " + iLHost + " as TaskProcessor for queue " + aQ);
                }
            }
        }
        somethingChanged(true);
    }
    
    void whenQueueReleased(String aQ) {
        sLogger.info("Queue released: " + aQ);
        somethingChanged(true);
    }

    /**
     * Called when something was added in one of our queues
     *@param aSQ
     */
    void whenQueueEntryAdded(String aSQ) {
        // Wakes only the short wait after an empty burst, so new work is picked up without cutting
        // short the pause after a busy burst.
        somethingChanged(false);
    }


    /**
     * Called when 'CanRunTasks' changed.
     *@param canRun
     */
    void whenCanRunTasksChanged(boolean canRun) {
        sLogger.info("CanRunTasks: " + canRun);
        iCanRunTasks = canRun;
        somethingChanged(true);
    }

    void whenTaskManagerRunning(boolean running) {
        // reset our current state: the DynQ list.
        sLogger.info("whenTaskManagerRunning");
        // Forces run() to refetch the queues and register again on its next pass.
        iDynamicQueues = null;
        somethingChanged(true);
    }
    
    void whenRunningTasksCountLow(int cnt) {
        somethingChanged(true);
    }


    void whenNewLoadSample(Double v) {
        iLastLoad = v;
        if (v < sLoadThreshold) 
            somethingChanged(true);
    }
    
    /**
     * Example: load 5, base 20, ref 20, burst 5 gives a factor of 20/20 = 1, so floor(95/80*5) =
     * 5, plus 1 = 6 requests. With base 5 and load 50, base is below 20/3, so the factor is 3:
     * floor(50/95*5*3) = 7, giving 8 requests.
     */
    private int calcNumberOfWorkRequests() {
        // BurstReq = 1 + (100 - Load) / (100 - Baseload) * Maxreq * factor
        // factor = 3 when Baseload < Refload / 3, otherwise Refload / Baseload
        
        int total = (int)Math.floor((100-iLastLoad) / (100-iBaseLoad) * sTaskBurst * (iBaseLoad < (iRefLoad / 3) ? 3 : (iRefLoad / iBaseLoad)));
        return 1 + total;
    }

    
    private boolean isOkToRW() {
    
        // The master host ignores CanRunTasks and is limited only by load.
        if (!iCanRunTasks)
            if (!iMaster.equalsIgnoreCase(iLHost)) // running locally?
                return false;
        
        // A load exactly at the threshold is still allowed.
        if (iLastLoad > sLoadThreshold)
            return false;
        
        return true;
    }
    
    /**
     * called whenever something changed that may cause a High load-request-burst 
     */
    private void somethingChanged(boolean needFullBurst) {
        // A full burst notifies both monitors, so it also ends the short wait on iSyncObj2.
        if (needFullBurst) {
            synchronized (iSyncObj1) {
                iSyncObj1.notifyAll();
            }
        }
        synchronized (iSyncObj2) {
            iSyncObj2.notifyAll();
        }
    }
    
    /**
     * Returns after msecs or on a notify on o; interruptions are swallowed. A value of 0 would
     * wait until notified, which is why run() skips the call for 0.
     */
    private void beIdle(Object o, long msecs) {
        synchronized(o) {
            try { 
                o.wait(msecs);
            } catch (Throwable tx) {
                // ignored
            }
        }
    }
    
    void Stop() {
        sLogger.info("Stop request received");
        iContinue = false;
        somethingChanged(true);
        
        ArrayList<String> locQDs = iDynamicQueues;
        if (locQDs != null) {
            // The helper works on a copy of the list. Being a daemon, it cannot keep the JVM
            // alive.
            Thread thread = new Thread(new TUnRegistering(new ArrayList<String>(locQDs)), "DQPuller-UnRegistering");
            thread.setDaemon(true);
            thread.start();
            try {
                // Stop() waits at most 600 ms for unregistering and then returns regardless.
                thread.join(600);
            } catch (Throwable th) {}
        }
    }

    void Start() {
        iContinue = true;
        // If Start() is called again before the old thread has cleared iThread, that thread simply
        // keeps running with iContinue set.
        if (iThread == null) {
            iThread = new Thread(this, "DQPuller");
            iThread.setDaemon(true);
            iThread.start();
        }
    }

    @Override
    public void run() {
        sLogger.info("started");
        Iterator<String> it = null;
        // A plain sleep, so notifications during startup do not shorten it.
        try { Thread.sleep(sStartupSleep); } catch (Throwable tx) {}
        while (iContinue) {
            try {
                String sq = null;
                // Same CanRunTasks rule as isOkToRW(), checked before doing any queue work.
                if ((iCanRunTasks) || iMaster.equalsIgnoreCase(iLHost)) {
                    boolean brk = false;
                    ArrayList<String> locQDs = iDynamicQueues;
                    if (locQDs == null) {
                        try {
                            // (re)fetch the dynamic queues from the TaskMgr on Master
                            if (iTMProxy == null)
                                iTMProxy = new TM_TProxy(iMaster, true);
                            Vector<String> vQDs = iTMProxy.GetDynamicQueues(iLHost);
                            locQDs = new ArrayList<String>(5+vQDs.size());
                            locQDs.addAll(vQDs); 
                            // Published only after it has been filled, so handlers never see a
                            // partly built list.
                            iDynamicQueues = locQDs;
                        } catch (Throwable th) {
                            sLogger.error("Problem obtaining the dynamic queues from " + iMaster);
                        }
                        if (locQDs != null) {
                            try {
                                // register ourselves to the queues, we must-register in order to successfully 'UnRegister' (set max-proc to 0)
                                for (it = locQDs.iterator(); it.hasNext();) {
                                    sq = it.next();
                                    iTMProxy.RegisterTaskProcessor(iLHost, sq, iTasksMax);
                                }
                            } catch (Throwable th) {
                                sLogger.error("Problem registering(2) " + iLHost + " as TaskProcessor for queue " + sq);
                            }
                        }
                    }
                    if (locQDs == null) {
                        // Fetch failed: retry after 3 s or sooner on a full-burst change.
                        beIdle(iSyncObj1, 3000);
                    } else if ((locQDs.size() > 0)&&(iContinue)) {
                        sq = null;
                        int tries = calcNumberOfWorkRequests();
                        int cnt = 0;
                        int totalwork = tries;
                        try {
                            // Each RequestWork call uses one try; a null result means no more
                            // work, so the burst ends early.
                            while ((iContinue)&&(tries > 0)) {
                                // Load or CanRunTasks can change mid-burst, so this is checked
                                // before every request.
                                if (!isOkToRW()) {
                                    brk = true;
                                    break;
                                }
                                sLogger.debug("requesting amount of work: " + cnt + "/" + totalwork);
                                sq = iTMProxy.RequestWork(iLHost);
                                tries--;
                                if (sq == null)
                                    break;
                                cnt++;
                            }
                            if (iContinue) {
                                // If the queues ran dry, wait for sSleep1 on the monitor a new
                                // entry also wakes. Otherwise wait longer the more tasks were
                                // taken: 3 tasks give 500 + 240 = 740 ms.
                                if (!brk && sq == null)
                                    beIdle(iSyncObj2, sSleep1);
                                else 
                                    beIdle(iSyncObj1, sTaskRWIntv + (cnt * 80));
                            }
                        } catch (Throwable th) {
                            // we should reset our iDynamicQueue to null, 
                            //  * we'll do that when UnReg exception happens (BG_EException) 
                            //    to prevent lots exception-noise in the batch.
                            boolean nr = false;
                            // Default pause of 3 s after a failed request.
                            long ebtime = 3000;
                            if (th instanceof BG_EException) {
                                BG_EException bgx = (BG_EException)th;
                                String ssx = bgx.GetSubClassName();
                                if ("TM_ENotRegisteredToDynQueueException".equals(ssx)) {
                                    // when we are not registered, it is no use to try now,
                                    // instead, set the dynqeueue to null so that on next retry, 
                                    // we will re-fetch the dynamic queues and re-register.
                                    iDynamicQueues = null;
                                    nr = true;
                                    ebtime = 0;
                                }
                            }
                            // The not-registered case is expected and is resolved by refetching,
                            // so it is not logged.
                            if (!nr)
                                sLogger.error("Problem while requesting work.", th);
                            if (ebtime > 0) // 0 is meant to retry as soon as possible 
                                beIdle(iSyncObj1, ebtime);
                        }
                    } else if (iContinue) {
                        // No dynamic queues: wait a minute, or less if a queue becomes dynamic or
                        // another full-burst change arrives.
                        beIdle(iSyncObj1, 60 * 1000);
                    }
                } else {    
                    if (iContinue) {
                        // Tasks are not allowed on this non-master host: wait a minute, or until
                        // CanRunTasks changes.
                        beIdle(iSyncObj1, 60 * 1000);
                    }
                }
            } catch (Throwable th) {
                // The loop then continues with the next pass.
                sLogger.error("", th);
            }
        }
        sLogger.info("stopped");
        // Clearing this lets a later Start() create a new thread.
        iThread = null;
    }

    /**
     * Unregisters by setting the processor maximum to 0 for each queue; the first failure silently
     * ends the loop.
     */
    private class TUnRegistering implements Runnable { 
        private ArrayList<String> iQs;
        TUnRegistering(ArrayList<String> cpy) {
            this.iQs = cpy;
        }
        @Override
        public void run() {
            try {
                for (String sq : iQs) {
                    iTMProxy.RegisterTaskProcessor(iLHost, sq, 0);
                }
            } catch (Throwable th) {}
        }
    }
    
    
} // END class LD_TDQPuller
