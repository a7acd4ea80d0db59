/*
 * Exposes a merger server to monitor clients through its own BGM server, named after the merger
 * server with ".interface" appended. Each request is dispatched by its "M" entry to a
 * merger-server call, with arguments in "P1" to "P3". Two lazily created tables are kept in step
 * with those calls: monitor id to client connection id, and monitor id to the pool names that
 * monitor locked. When a connection-dropped event arrives, they are used to unregister the monitor
 * and unlock its pools. run() drives the event loop until ShutDown() or the inner server's
 * Shutdown() clears the active flag.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgmware.BGM_IEventListener;
import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TEvent;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The BG Monitor Merger Interface class.
 * This is an interface to a merger server, to the BGMMonitor's.
 */
class MRG_TBGMMergerInterface implements Runnable, BGM_IHandler, BGM_IEventListener {

    //Instance Area
    private MRG_TBGMMergerServer iMergerServer;
    /**
     * Server whose event loop run() drives; this object is set as its request handler.
     */
    private BGM_TServer iBGMServer;
    /**
     * Set true when run() starts and false by ShutDown() or the inner server's Shutdown(); run()
     * keeps looping only while it is true.
     */
    private boolean iIsActive;
    /**
     * Monitor id (Integer) to the connection id (String) it registered on; null until the first
     * successful registration.
     */
    private Hashtable iMonitorLinks;
    /**
     * Monitor id (Integer) to a Vector of distinct pool names it has locked; null until the first
     * LockPool with a non-negative id.
     */
    private Hashtable iMonitorLocks;


    //_________________________________________________________________________________
    //Instance Area
    /**
     * Creates the interface and its BGM server for the given merger server
     *
     * @param theServer  The server
     */
    MRG_TBGMMergerInterface(MRG_TBGMMergerServer theServer) {
        // The inner server needs iMergerServer's name, so the field must be assigned before the
        // server is built.
        super();
        iMergerServer = theServer;
        iBGMServer = new MRG_TBGMMergerInterfaceServer(iMergerServer.iServerName + ".interface");
        iBGMServer.SetTimeOut(-1);
        iBGMServer.SetHandler(this);
        iIsActive = false;
    }


    //_________________________________________________________________________________
    /**
     * Shut down this interface
     */
    void ShutDown() {
        // Cleared before terminating, so that run() skips the sleep and leaves its loop when
        // EventLoop returns.
        iIsActive = false;
        iBGMServer.Terminate();
    }



    //________________________________________________________________________
    /**
     * Accessor Boolean
     *
     * @return   the active indication
     */

    boolean IsActive() {
        return iIsActive;
    }


    //_________________________________________________________________________________
    /**
     * the loop initiator (for the Thread)
     */
    public void run() {
        MRG_TDBG.TypeC(2, this, "Start running");
        // Set here rather than in the constructor, so IsActive() reports false until the thread
        // has actually started.
        iIsActive = true;
        while (iIsActive) {
            try {
                // If EventLoop returns while still active, the loop waits 10 seconds and enters it
                // again; an exception is printed and the loop restarts at once, without the pause.
                iBGMServer.EventLoop();
                if (iIsActive) {
                    Thread.sleep(10 * 1000);    //10sec
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        MRG_TDBG.TypeC(2, this, "Stopped running");
    }



    //_________________________________________________________________________________
    /**
     * Incoming request processor
     *
     * @param theServer   The server
     * @param theRequest  The request
     * @return            the result
     * @exception Exception   if the method is unknown or the call fails
     */
    public Object Process(BGM_TServer theServer, Hashtable theRequest) throws Exception {
        //Switch
        try {
            String a_method;

            // When "M" is absent the name is null, no branch matches, and the request fails as
            // "unknown method:null".
            a_method = (String)theRequest.get("M");

            if ("RegisterMonitor".equals(a_method)) {
                //Integer RegisterMonitor(String pServerName, Integer monitorRestartNr);
                String a_ServerName = (String)theRequest.get("P1");
                Integer a_Id = (Integer)theRequest.get("P2");
                Integer a_Result = iMergerServer.RegisterMonitor(a_ServerName, a_Id);

                // Links the returned id to the requesting connection so a later drop can
                // unregister it; a negative result is not recorded.
                AddToValidConnectionsList(a_Result, theServer.ClientConnectionOf(theRequest).GetID());
                return a_Result;
            }
            else if ("UnRegisterMonitor".equals(a_method)) {
                //Boolean UnRegisterMonitor(Integer monitorId);
                Integer a_Id = (Integer)theRequest.get("P1");

                // The link is dropped before unregistering, so a connection drop during or after
                // this call no longer finds the id. Its pool locks are released afterwards.
                RemoveFromValidConnectionsList(a_Id);

                Boolean a_Result = iMergerServer.UnRegisterMonitor(a_Id);
                ReleaseAllLockedPool(a_Id);
                return a_Result;
            }
            else if ("LockPool".equals(a_method)) {
                //Boolean LockPool(Integer monitorId, String poolname);
                Integer a_Id = (Integer)theRequest.get("P1");
                String a_Name = (String)theRequest.get("P2");
                Boolean a_Result = iMergerServer.LockPool(a_Id, a_Name);

                // Remembers the pool for this monitor so it can be unlocked if the monitor
                // unregisters or its connection drops.
                AddLockedPool(a_Id, a_Name);
                return a_Result;
            }
            else if ("UnLockPool".equals(a_method)) {
                //Boolean UnLockPool(Integer monitorId, String poolname);
                Integer a_Id = (Integer)theRequest.get("P1");
                String a_Name = (String)theRequest.get("P2");

                Boolean a_Result = iMergerServer.UnLockPool(a_Id, a_Name);
                // Forgets the pool only after the merger server has handled the unlock; if that
                // call throws, the name stays recorded.
                RemoveLockedPool(a_Id, a_Name);
                return a_Result;
            }
            else if ("GenRipTickets".equals(a_method)) {
                //GenerateRipRequest(Integer a_Id, String pServerName, Vector a_Tickets);
                Integer a_Id = (Integer)theRequest.get("P1");
                String a_Name = (String)theRequest.get("P2");
                Vector a_Tickets = (Vector)theRequest.get("P3");

                return iMergerServer.GenerateRipRequest(a_Id, a_Name, a_Tickets);
            }
            else if ("ForceOutEntries".equals(a_method)) {
                //ForceOutEntries(String[] anIds);
                String[] anIds = InflateIds(theRequest.get("P1"));

                return iMergerServer.ForceOutEntries(anIds);
            }
            else if ("HoldEntries".equals(a_method)) {
                //HoldEntries(String[] anIds);
                String[] anIds = InflateIds(theRequest.get("P1"));

                return iMergerServer.HoldEntries(anIds);
            }
            else if ("ReleaseEntries".equals(a_method)) {
                //ReleaseEntries(String[] anIds);
                String[] anIds = InflateIds(theRequest.get("P1"));

                return iMergerServer.ReleaseEntries(anIds);
            }
            else if ("SetPriorities".equals(a_method)) {
                //SetPriorities(String[] anIds, priority) called without a priority
                String[] anIds = InflateIds(theRequest.get("P1"));

                // The client sends no priority argument, so null is passed for it.
                return iMergerServer.SetPriorities(anIds, null);
            }
            else if ("GetDevices".equals(a_method)) {
                //GetDevices(String[] anIds);
                String[] anIds = InflateIds(theRequest.get("P1"));

                return iMergerServer.GetDevices(anIds);
            }
            else if ("GetPools".equals(a_method)) {
                //GetPools(String[] anIds);
                String[] anIds = InflateIds(theRequest.get("P1"));

                return iMergerServer.GetPools(anIds);
            }
            else if ("GetEntries".equals(a_method)) {
                //GetEntries(String[] anIds);
                String[] anIds = InflateIds(theRequest.get("P1"));

                return iMergerServer.GetEntries(anIds);
            }
            else if ("GetTimeLimits".equals(a_method)) {
                //GetTimeLimits();
                return iMergerServer.GetTimeLimits();
            }
            else if ("GetLogFileURL".equals(a_method)) {
                //GetLogFileURL();
                return iMergerServer.GetLogFileURL();
            }
            else if ("LogSize".equals(a_method)) {
                //LogSize()
                return iMergerServer.LogSize();
            }
            else if ("LogBlock".equals(a_method)) {
                //LogBlock(Integer a_FromIndex, Integer a_Offset)
                Integer a_FromIndex = (Integer)theRequest.get("P1");
                Integer a_Offset = (Integer)theRequest.get("P2");

                return iMergerServer.LogBlock(a_FromIndex, a_Offset);
            }
            else if ("ListMT".equals(a_method)) {
                //ListMergeTemplates();
                return MRG_TTemplateBasedMergeAlgorithm.ListMergeTemplates();
            }
            else if ("Debug".equals(a_method)) {
                //Debug(Object arg);
                return iMergerServer.Debug(theRequest.get("P1"));
            }
            else if ("Help".equalsIgnoreCase(a_method)) {
                return PrintUsage();
            }
            else {
                throw new Exception("unknown method:" + a_method);
            }
        }
        catch(Exception e) {
            // Every exception from any branch, including the unknown-method one, is passed to
            // BG_EException.ThrowExc, and what it returns is thrown.
            throw BG_EException.ThrowExc(e);
        }
    }



    //_________________________________________________________________________________
    /**
     * General Merger server Event handler
     * @param a_Event   The event
     */
    public void HandleBGMEvent(BGM_TEvent a_Event) {

        switch (a_Event.GetType()) {
            // Event type 2 is handled as a dropped connection; all other types are ignored.
            case 2 :    //connection dropped
                WhenConnectionDropped(a_Event.GetClientConnectionID());
                break;
            default :
                break;
        }
    }



    //________________________________________________________________________
    /**
     * Unregisters the monitor bound to a dropped connection and releases its pool locks
     */

    private void WhenConnectionDropped(String aConnectionId) {

        MRG_TDBG.TypeC(2, this, "Connection Dropped Started.");
        
        Integer a_Id = null;
        String a_ConnId;

        // With no monitor ever registered, there is nothing to clean up.
        if (iMonitorLinks == null) return;

        a_ConnId = aConnectionId;
        // Linear search for the monitor id whose stored connection id equals the dropped one;
        // aConnectionId must not be null, since equals is called on it.
        Enumeration a_Enum = iMonitorLinks.keys();
        while(a_Enum.hasMoreElements()) {
            a_Id = (Integer)a_Enum.nextElement();
            if (a_ConnId.equals((String)iMonitorLinks.get(a_Id))) {
                break;
            }
            else {
                // Reset on each miss so that, after a full pass with no match, a_Id is null rather
                // than the last key visited.
                a_Id = null;
            }
        }

        // A connection with no registered monitor leaves both tables and the merger server
        // untouched.
        if (a_Id != null) {
            //connection found. Unregistering this monitor
            RemoveFromValidConnectionsList(a_Id);
            iMergerServer.UnRegisterMonitor(a_Id);
            ReleaseAllLockedPool(a_Id);
        }


        MRG_TDBG.TypeC(2, this, "Connection Dropped Stopped.");
    }



    //________________________________________________________________________
    /**
     * add to connectionlist
     */

    //________________________________________________________________________

    private void AddToValidConnectionsList(Integer anId, String aConnId) {
        // Negative ids are not stored. For example, a RegisterMonitor result of -1 creates no
        // link, so dropping that connection later does nothing.
        if (anId.intValue() < 0) return;

        if (iMonitorLinks == null) {
            iMonitorLinks = new Hashtable(10);
        }
        iMonitorLinks.put(anId, aConnId);
        return;
    }

    private void RemoveFromValidConnectionsList(Integer anId) {
        // Removing an unknown id, or removing before any registration, is a no-op.
        if (iMonitorLinks == null) return;
        iMonitorLinks.remove(anId);
        return;
    }

    private void AddLockedPool(Integer anId, String aName) {
        // Same negative-id rule as the connection list, so locks are only tracked for ids that
        // could have been registered.
        if (anId.intValue() < 0) return;

        if (iMonitorLocks == null) {
            iMonitorLocks = new Hashtable(10);
        }

        Vector a_Locks = (Vector)iMonitorLocks.get(anId);
        if (a_Locks == null) {
            a_Locks = new Vector(10);
            iMonitorLocks.put(anId, a_Locks);
        }

        // A pool locked twice by the same monitor is stored once, so it is unlocked once on
        // release.
        if (!a_Locks.contains(aName)) {
            a_Locks.addElement(aName);
        }
    }

    private void RemoveLockedPool(Integer anId, String aName) {
        if (iMonitorLocks == null) return;

        Vector a_Locks = (Vector)iMonitorLocks.get(anId);
        if (a_Locks != null) {
            // An empty Vector stays in the table after its last name is removed;
            // ReleaseAllLockedPool removes the entry.
            a_Locks.removeElement(aName);
        }
    }

    private void ReleaseAllLockedPool(Integer anId) {
        if (iMonitorLocks == null) return;

        Vector a_Locks = (Vector)iMonitorLocks.get(anId);
        if (a_Locks != null) {
            // Each recorded pool is unlocked in lock order. For names "p1" and "p2", if unlocking
            // "p1" throws, the error is printed and "p2" is still unlocked.
            for (int a_Cnt=0; a_Cnt < a_Locks.size(); a_Cnt++) {
                String a_Name = (String)a_Locks.elementAt(a_Cnt);

                try {
                    iMergerServer.UnLockPool(anId, a_Name);
                }
                catch(Throwable e) {
                    e.printStackTrace();
                }
            }
            // The entry is removed even when some unlocks failed, so those pools are not retried.
            iMonitorLocks.remove(anId);
        }
    }

    //_________________________________________________________________________________
    /**
     * MRG_TBGMMergerInterfaceServer: this subclass really implements that an eventloop will hang on the
     * bouncingball device.
     */
    private class MRG_TBGMMergerInterfaceServer extends BGM_TServer {

        //Constructor
        MRG_TBGMMergerInterfaceServer(String aServerName) {
            // The current process id is passed as the server's second constructor argument.
            super(aServerName, new BG_TUInt32(BG_TUtils.ProcessID()));
        }


        //_________________________________________________________________________________
        /**
         * BG Components wants to shutdown the server; the interface stops being active.
         * @return BGM_TServer
         */
        public BGM_TServer Shutdown() {
            // Clearing the outer flag here makes a shutdown started by the server itself also end
            // run()'s loop, not only one started through ShutDown().
            iIsActive = false;

            super.Shutdown();
            return this;
        }
    }



    //________________________________________________________________________
    /**
     * Converts a Vector of ids into a String[]
     *
     * @return   the ids, or null when no ids were given
     */

    private static String[] InflateIds(Object anIdsArg) throws Exception {
        //Inflate the Vector into a String[]
        String[] anIds = null;

        // Null and BG_TAnyNull both yield null, so the merger call receives null rather than an
        // empty array.
        if (anIdsArg != null) {
            if (anIdsArg instanceof BG_TAnyNull) {
                return anIds;
            }
            else if (anIdsArg instanceof Vector) {
                // Order is kept. For example, a Vector holding "a" and "b" becomes {"a", "b"}; an
                // element that is not a String fails with a ClassCastException.
                Vector a_Vector = (Vector) anIdsArg;

                anIds = new String[a_Vector.size()];
                for (int a_Cnt=0; a_Cnt < anIds.length; a_Cnt++) {
                    anIds[a_Cnt] = (String)a_Vector.elementAt(a_Cnt);
                }
            }
            else {
                // Any other argument type rejects the request; Process passes this exception on
                // through BG_EException.ThrowExc.
                throw new Exception("Incompatibel argument for call Getxxx");
            }
        }
        return anIds;
    }


    //_________________________________________________________________________________
    /**
     * Prints the Usage
     *
     * @return   the list of supported methods
     */
    private static String PrintUsage() {
        StringBuffer a_Buffer = new StringBuffer(400);
        final String END_OF_LINE = "\n";

        // The text starts with a newline and puts one before each method name, so it has no
        // trailing newline.
        a_Buffer.append(END_OF_LINE);
        a_Buffer.append("RegisterMonitor");
        a_Buffer.append(END_OF_LINE);
        a_Buffer.append("UnRegisterMonitor");
        a_Buffer.append(END_OF_LINE);
        a_Buffer.append("LockPool");
        a_Buffer.append(END_OF_LINE);
        a_Buffer.append("UnLockPool");
        a_Buffer.append(END_OF_LINE);
        a_Buffer.append("GenRipTickets");
        a_Buffer.append(END_OF_LINE);
        a_Buffer.append("ForceOutEntries");
        a_Buffer.append(END_OF_LINE);
        a_Buffer.append("HoldEntries");
        a_Buffer.append(END_OF_LINE);
        a_Buffer.append("ReleaseEntries");
        a_Buffer.append(END_OF_LINE);
        a_Buffer.append("SetPriorities");
        a_Buffer.append(END_OF_LINE);
        a_Buffer.append("GetDevices");
        a_Buffer.append(END_OF_LINE);
        a_Buffer.append("GetPools");
        a_Buffer.append(END_OF_LINE);
        a_Buffer.append("GetEntries");
        a_Buffer.append(END_OF_LINE);
        a_Buffer.append("GetTimeLimits");
        a_Buffer.append(END_OF_LINE);
        a_Buffer.append("ListMT");
        a_Buffer.append(END_OF_LINE);
        a_Buffer.append("Debug");
        a_Buffer.append(END_OF_LINE);
        a_Buffer.append("LogSize");
        a_Buffer.append(END_OF_LINE);
        a_Buffer.append("LogBlock");
        a_Buffer.append(END_OF_LINE);
        a_Buffer.append("Help");
        return a_Buffer.toString();
    }
}
