/*
 * Answers control commands sent to the load server, choosing by the request table's "M" entry
 * compared without regard to case. The stopit, RegisterTaskManager and UndoPrepareShutdown
 * commands unbind the server and shut it down on a daemon thread; PrepareShutdown stops the load
 * broadcast, prepares the event manager and runs the config observer's preparation on a daemon
 * thread. The three collaborators must be set before Process gets a command that uses them. Every
 * exception, including an unknown command, is rethrown through BG_EException.ThrowExc.
 */
package com.dorviza.server.load.srv;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

class LD_TServerImpl implements BGM_IHandler {

    private static Logger sLogger = Logger.getLogger(LD_TServerImpl.class);

    private LD_TLoadBroadcaster iLoadBroadcaster;
    private LD_TConfigObserver iConfigObserver;
    private LD_TEventMgr iEventMgr;

    void setLoadBroadcaster(LD_TLoadBroadcaster pBroadcaster){
        iLoadBroadcaster = pBroadcaster;
    }

    void setConfigObserver(LD_TConfigObserver pConfigObserver){
        iConfigObserver = pConfigObserver;
    }

    void setEventMgr(LD_TEventMgr pEventMgr) {
    	iEventMgr = pEventMgr;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object Process(BGM_TServer pServer, Hashtable pHashtable) throws Exception {
        try {
            // A missing "M" gives null, which matches no command and ends in "unknown
            // method:null".
            String M = (String) pHashtable.get("M");
            if("stopit".equalsIgnoreCase(M) || "RegisterTaskManager".equalsIgnoreCase(M) || "UndoPrepareShutdown".equalsIgnoreCase(M)){
                // Unbinding first stops new requests; Shutdown runs on its own thread so Process
                // can return TRUE instead of waiting for the shutdown inside this request.
                pServer.UnBind();
                Thread t = new Thread(new LD_TStopper(pServer));
                t.setDaemon(true);
                t.start();
                return Boolean.TRUE;
            }else if("BaseLoad".equalsIgnoreCase(M)) {
                return iLoadBroadcaster.getBaseLoad();
            }else if("PrepareShutdown".equalsIgnoreCase(M)) { // prepare for server shutdown
                iLoadBroadcaster.Stop(); // stop sending the load broadcast messages
                iEventMgr.PrepareShutdown();
                // TRUE is returned at once; the config observer's preparation finishes later on
                // this thread.
                Thread t = new Thread(new LD_TShutdownPreparer());
                t.setDaemon(true);
                t.start();
                return Boolean.TRUE;
            }else if("SysInfo".equalsIgnoreCase(M)){
                return iLoadBroadcaster.SysInfo();
            }else if("help".equalsIgnoreCase(M)){
                return PrintUsage();
            }
            throw new Exception("unknown method:"+M);
        } catch (Exception exc) {
            throw BG_EException.ThrowExc(exc);
        }
    } // Process

    private class LD_TStopper implements Runnable {
        private BGM_TServer iSrv;

        LD_TStopper(BGM_TServer pSrv) {
            iSrv = pSrv;
        }

        @Override
        public void run() {
            sLogger.info("started running");
            iSrv.Shutdown();
        }
    }//LD_TStopper class

    /** controls Shutdown preparer runnable, that finally responses to PrepareShutdown message */
    private class LD_TShutdownPreparer implements Runnable {

        LD_TShutdownPreparer() {
        } // constructor

        @Override
        public void run() {
            sLogger.info("PrepareShutdown started...");
            iConfigObserver.PrepareShutdown();
            sLogger.info("PrepareShutdown done.");
        }
    } // LD_TShutdownPreparer

    /**
     * The reply lists only BaseLoad, help and stopit among the accepted commands.
     */
    private Vector<String> PrintUsage() {
        Vector<String> v = new Vector<>(20);
        v.addElement("BaseLoad");
        v.addElement("help");
        v.addElement("stopit");
        return(v);
    }
}//LD_TServerImpl class
