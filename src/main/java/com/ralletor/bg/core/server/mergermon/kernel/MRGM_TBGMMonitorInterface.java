/*
 * Hosts a middleware server on its own thread and turns incoming calls and connection events into
 * notifications for the monitor kernel. run() builds the server, publishes it by setting the
 * active flag, and keeps calling its event loop until the flag is cleared, then destroys the
 * server. Process dispatches each request by its "M" entry to the matching kernel method, and a
 * connection dropped while active also reports the merger as dead. Callers start run() on a
 * thread, use WaitUntilActive before asking for Port, and call ShutDown to clear the flag and
 * terminate the server.
 */
package com.ralletor.bg.core.server.mergermon.kernel;

import com.ralletor.bg.core.server.bgmware.BGM_IEventListener;
import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TEvent;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.merger.MRG_TDBEvent;
import com.ralletor.bg.core.server.merger.MRG_TDBG;

import java.util.Hashtable;

/**
   Middle layer between the bg-middleware and the monitor kernel
 */
class MRGM_TBGMMonitorInterface implements Runnable, BGM_IHandler, BGM_IEventListener {

    private MRGM_IMonitorInterface iKernel;
    private MRGM_TInterface iBGMServer;
    private boolean iActive;                   // synchronized access !!

    MRGM_TBGMMonitorInterface(MRGM_IMonitorInterface pKernel) {
        iKernel = pKernel;
        iActive = false;
    }

    /**
     * Clearing the flag first lets the run loop stop at its next check, and SetActive also wakes
     * any thread blocked in WaitUntilActive.
     */
    void ShutDown() {
        MRG_TDBG.TypeC(2, this, "ShutDown started");
        SetActive(false);
        if (iBGMServer != null) iBGMServer.Terminate();
        MRG_TDBG.TypeC(2, this, "ShutDown done");
    }

    /**
     * Waits on this object's monitor until SetActive notifies with the flag set; an interruption
     * is printed and the wait resumes, so this returns only once the flag is true.
     */
    synchronized void WaitUntilActive() {
        while (!iActive) {
            try {
                this.wait();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    synchronized void SetActive(boolean pValue) {
        iActive = pValue;
        this.notifyAll();
    }

    /**
     * -1 means no server exists yet or any more, so call WaitUntilActive first to get a real port.
     */
    int Port() {
        if (iBGMServer != null) {
            return iBGMServer.Port();
        } else {
            return -1;
        }
    }

    public void run() {
        MRG_TDBG.TypeC(2, this, "AAAAAAAAA run Started");
        iBGMServer = new MRGM_TInterface(0);
        iBGMServer.SetTimeOut(-1);
        iBGMServer.SetHandler(this);
        // The flag is set only after the handler is installed, so released waiters see a server
        // ready to dispatch.
        SetActive(true);
        while (iActive) {
            try {
                // Any throwable from the event loop is printed and the loop is entered again while
                // the flag stays set.
                iBGMServer.EventLoop();
            } catch (Throwable ex1) {
                ex1.printStackTrace();
            }
        }
        SetActive(false);
        // The field is cleared before destroying, so Port and ShutDown no longer reach the server
        // being torn down.
        MRGM_TInterface tmpServer = iBGMServer;
        iBGMServer = null;
        tmpServer.DestroyMe();
        MRG_TDBG.TypeC(2, this, "AAAAAAAAA run Stopped");

    }


    public Object Process(BGM_TServer pCaller, Hashtable pMessage) throws Exception {
        try {
            // A message carries the method name under "M" and its argument under "P1"; any other
            // name is rejected with an exception.
            String method = (String) pMessage.get("M");
            MRG_TDBG.TypeC(2, this, "Process:" + method);
            if ("DBChanged".equals(method)) {
                MRG_TDBEvent event = (MRG_TDBEvent) pMessage.get("P1");
                iKernel.DBChanged(event);
                return Boolean.TRUE;
            } else if ("WhenMergerServerDead".equals(method)) {
                iKernel.WhenMergerServerDead();
                return Boolean.TRUE;
            } else {
                throw new Exception("unknown method:" + method);
            }
        } catch (Exception ex) {
            throw BG_EException.ThrowExc(ex);
        }
    }

    public void HandleBGMEvent(BGM_TEvent pEvent) {
        pEvent.GetSource();
        switch (pEvent.GetType()) {
            case 2: // connection dropped
                MRG_TDBG.TypeC(2, this, "ConnectionDropped");
                // A drop after shutdown has cleared the flag is not reported to the kernel.
                if (iActive) {
                    try {
                        iKernel.WhenMergerServerDead();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case 1: // connection added
                MRG_TDBG.TypeC(2, this, "ConnectionAdded");
                break;
        }
    }

    /** Server for the dialog with the Merger */
    class MRGM_TInterface extends BGM_TServer {

        MRGM_TInterface(int pPort) {
            super(pPort);
        }

        protected boolean AllowExit() {
            return true;
        }

        void DestroyMe() {
            Destroy();
        }
    }
}
