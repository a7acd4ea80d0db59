/*
 * Keeps one lazily created proxy per backend service, all bound to the server name given at
 * construction. It also owns a background thread that sends queued broadcast messages. Callers
 * fetch a proxy through its Get method, which creates it on first use and caches it, and release
 * connections through the Free methods or FreeAll. The constructor starts the sender thread at
 * once, and FreeAll stops it before cancelling proxy connections. A static helper maps a path
 * under an old hotfolder location onto a new one.
 */
package com.ralletor.bg.core.server.hotfolders.server;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.dorviza.jdf.srv.JDF_TProxy;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public final class HF_TFW
{
    private static Logger sLogger = Logger.getLogger(HF_TFW.class);

    private static final String sShutDowning = "BGM_EShutdownInProgress";

    private CFS_TProxy iCFSProxy;
    private TM_TProxy iTMProxy;
    private J_TProxy iJobProxy;
    private FS_TProxy iFSProxy;
    private CW_TProxy iCWProxy;
    private Logon_TProxy iLogonProxy;
    private JDF_TProxy iJDFProxy;
    /**
     * Created on first use by GetEBSender, which the sender thread calls for each message it
     * sends.
     */
    private EB_TSender iEBSender;
    private String iServer;
    private TEventSender iEventSender;

    /**
     * Starting the sender here means Broadcast can be used as soon as the object exists.
     */
    HF_TFW(String server)
    {
        iServer = server;
        iEventSender = new TEventSender("OutgoingEventsSender");
        iEventSender.Start();
    }

    /**
     * The queue is stopped first, so the sender thread leaves its loop on its next check instead
     * of going on sending while the connections below are cancelled.
     */
    public void FreeAll()
    {
        sLogger.info("Freeing proxies...");
        iEventSender.Stop();

        FreeCFSProxy();
        FreeFileProxy();
        FreeJobProxy();
        FreeTMProxy();
        FreeLogonProxy();
        FreeContainerProxy();
        FreeJDFProxy();
    }

    //We're going to send message to background => add to queue
    public void Broadcast(Hashtable msg)
    {
        // Returns once the message is queued; send errors are handled on the sender thread and
        // never reach the caller.
        iEventSender.Broadcast(msg);
    }

    public String GetServer()
    {
        return iServer;
    }

    /**
     * Created on first call and reused afterwards; if the constructor throws, the field stays null
     * and the next call tries again. The other Get methods follow the same pattern.
     */
    public FS_TProxy GetFileProxy() throws Exception
    {
        if (iFSProxy == null)
        {
            iFSProxy = new FS_TProxy(iServer);
        }
        return iFSProxy;
    }

    public void FreeFileProxy()
    {
        // Only cancels the connection; the cached instance stays in the field and is what a later
        // GetFileProxy returns.
        if (iFSProxy != null) iFSProxy.CancelConnection();
    }

    public CFS_TProxy GetCFSProxy() throws Exception
    {
        if (iCFSProxy == null)
        {
            iCFSProxy = new CFS_TProxy(iServer);
        }
        return iCFSProxy;
    }

    public void FreeCFSProxy()
    {
        if (iCFSProxy != null) iCFSProxy.CancelConnection();
    }

    public J_TProxy GetJobProxy() throws Exception
    {
        if (iJobProxy == null)
        {
            iJobProxy = new J_TProxy(iServer);
        }
        return iJobProxy;
    }

    public void FreeJobProxy()
    {
        if (iJobProxy != null) iJobProxy.CancelConnection();
    }

    public TM_TProxy GetTaskManagerProxy() throws Exception
    {
        if (iTMProxy == null)
        {
            iTMProxy = new TM_TProxy(iServer);
        }
        return iTMProxy;
    }

    public void FreeTMProxy()
    {
        if (iTMProxy != null) iTMProxy.CancelConnection();
    }

    public Logon_TProxy GetLogonProxy() throws Exception
    {
        if (iLogonProxy == null)
        {
            iLogonProxy = new Logon_TProxy(iServer);
        }
        return iLogonProxy;
    }

    public void FreeLogonProxy()
    {
        if (iLogonProxy != null) iLogonProxy.CancelConnection();
    }

    public CW_TProxy GetContainerProxy() throws Exception
    {
        if (iCWProxy == null)
        {
            iCWProxy = new CW_TProxy(iServer);
        }
        return iCWProxy;
    }

    public void FreeContainerProxy()
    {
        if (iCWProxy != null) iCWProxy.CancelConnection();
    }

    public JDF_TProxy GetJDFProxy() throws Exception
    {
        if (iJDFProxy == null)
        {
            iJDFProxy = new JDF_TProxy(iServer);
        }
        return iJDFProxy;
    }

    public void FreeJDFProxy()
    {
        if (iJDFProxy != null) iJDFProxy.CancelConnection();
    }

    public EB_TSender GetEBSender() throws Exception
    {
        if (iEBSender == null)
        {
            iEBSender = new EB_TSender(iServer);
        }
        return iEBSender;
    }

    /**
     * Maps a child of the old parent onto the corresponding location under the new parent.
     *
     * @param aOldParent the old parent location
     * @param aChild     the child to map
     * @param aNewParent the new parent location
     * @return the mapped child location
     * @throws Exception
     */

    public static BG_TURL TakeOverChildRelation(BG_TURL aOldParent, BG_TURL aChild, BG_TURL aNewParent) throws Exception
    {
        // All the checks below compare the toString2 forms. For example, old "/hf/in", child
        // "/hf/in/sub/x" and new "/hf2/in" give "/hf2/in/sub/x".
        String sOldParent = aOldParent.toString2();
        String sNewChild = aChild.toString2();
        // Sibling case: with old "/hf/in" and child "/hf/out" (same parent), the result is the
        // child's name under the new parent's parent, e.g. "/hf2/out". A child equal to the old
        // parent skips this and is handled by the length check below.
        if (aChild.Parent().equals(aOldParent.Parent()) && !sNewChild.equals(sOldParent))
        {
            if (sLogger.isDebugEnabled()) sLogger.debug("TakeOverChildRelation: The destination is on same level as hotfolder -> create the destination folder at level of new hotfolder");
            return aNewParent.Parent().Child(aChild.FileName());
        }
        if (!sNewChild.startsWith(sOldParent))
        {
            if (sLogger.isDebugEnabled()) sLogger.debug("TakeOverChildRelation: The destination is not relative to the hotfolder -> return the chld as is");
            return aChild;
        }

        // Because the prefix already matched, equal length means the child is the old parent
        // itself.
        if (sNewChild.length() == sOldParent.length())
        {
            if (sLogger.isDebugEnabled()) sLogger.debug("TakeOverChildRelation: The destination is the hotfolder itself -> return the new parent as destination");
            return aNewParent;
        }

        // Rejects prefix matches that don't fall on a path boundary. For example, old "/hf/in" and
        // child "/hf/in2/x" match as a prefix, but the next character is '2', so the child is
        // returned unchanged.
        if (sNewChild.charAt(sOldParent.length()) != '/')
        {
            if (sLogger.isDebugEnabled()) sLogger.debug("TakeOverChildRelation: The child is not relative to the parent -> return the child as is");
            return aChild;
        }
        // Keeps the leading '/', e.g. "/sub/x", so plain string concatenation with the new parent
        // gives a well-formed path.
        String sRelativeSpec = sNewChild.substring(sOldParent.length());
        if (sLogger.isDebugEnabled()) sLogger.debug("TakeOverChildRelation: relative spec = " + sRelativeSpec);
        return BG_TURL.FromString2(aNewParent.toString2() + sRelativeSpec);
    }

    /**
     * Takes broadcast messages from a queue and sends them one at a time through the event broker
     * sender on its own daemon thread, so the thread does not keep the JVM alive.
     */
    private class TEventSender implements Runnable
    {
        private String iName;
        private Thread iThread;
        private SimpleQueue iEventsToSendQueue;

        TEventSender(String threadname)
        {
            iName = threadname;
            iEventsToSendQueue = new SimpleQueue(100, 20);
        }

        void Broadcast(Hashtable broadcastmsg)
        {
            iEventsToSendQueue.AddQueueEntry(new SimpleQueueEntry(broadcastmsg));
        }

        void Start()
        {
            // The queue is activated before the thread starts, so the IsActive check in run passes
            // on its first pass.
            iEventsToSendQueue.StartWorking();
            // Guards against a second thread; run clears iThread when it ends, so Start after a
            // stop can create a new one.
            if (iThread == null)
            {
                iThread = new Thread(this, iName);
                iThread.setDaemon(true);
                iThread.start();
            }
        }

        /**
         * Only deactivates the queue; the loop in run ends on the next IsActive check or when the
         * queue throws SimpleQueueNotActiveException.
         */
        void Stop()
        {
            iEventsToSendQueue.StopWorking();
        }

        /**
         * Each pass takes one queued message and sends it. A failure in one message is caught, and
         * the loop goes on with the next.
         */
        public void run()
        {
            boolean activeloop = true;
            boolean mayExecuteBroadcast = true;
            while (activeloop && iEventsToSendQueue.IsActive())
            {
                try
                {
                    SimpleQueueEntry sqe = null;
                    Hashtable broadcastmsg = (Hashtable) iEventsToSendQueue.GetHeadEntry().GetTaskDescription();
                    boolean datasent = false;

                    // After a shutdown error this stays false, so later messages are still taken
                    // from the queue but are dropped instead of sent.
                    if (mayExecuteBroadcast)
                    {
                        GetEBSender().Broadcast(broadcastmsg);
                    }
                }
                catch (BG_EException be)
                {
                    // Only a BG_EException whose subclass name matches the shutdown marker
                    // (case-insensitive) turns sending off; any other BG_EException is ignored
                    // without logging, and that message is lost.
                    if (sShutDowning.equalsIgnoreCase(be.GetSubClassName()))
                    {
                        mayExecuteBroadcast = false;//we cannot broadcast anymore
                    }
                }
                catch (SimpleQueueNotActiveException sae)
                {
                    // The queue was stopped while being read, which is the normal way out of the
                    // loop after Stop.
                    activeloop = false;
                }
                catch (Throwable e)
                {
                    sLogger.error("", e);
                }
            }
            sLogger.info("TEventSender:stopped");
            // Clearing the reference lets a later Start create a fresh thread.
            iThread = null;
        }
    }
}
