/*
 * Checks that a named proof node is reachable and really is a proof node, then makes it the only
 * host of the current queue on the task manager and reports the result through Messages. run first
 * contacts the daemon on the local host, finds the master server and, unless the name is the
 * master itself, looks the name up in the master's host list case-insensitively, keeping the host
 * list's spelling. It then connects to the node's config server and probes one configuration key,
 * adds the queue to the databases, waits for the task manager to know the queue, and clears every
 * other queue host before adding this one. Afterwards it reports the FlexProof version,
 * consolidates the node and, when sync was pressed, checks that proofer configurations exist. The
 * setters must supply the server name, node and queue before run is called.
 */
package com.ralletor.bg.core.proof.flexproof.cfsedtplugin;

import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs as a Runnable, so every outcome is passed back through iMsgs rather than returned or
 * thrown.
 */
public class ServerChecker
    implements Runnable
{

    /**
     * May be replaced during run by the spelling the master or host list reports, so later
     * case-sensitive comparisons match.
     */
    String iServerName;
    String iCurrentQueue;
    /**
     * Decides whether run ends with the proofer-configuration check against the master.
     */
    boolean iPressedSync;
    CFS_TIDTask iNode;
    Vector iListeners;
    Messages iMsgs;
    private final String iDefaultMessage = "FlexProof";
    private final String iUnknown = "Unknown - Please Synchronize";

    /**
     * Leaves the server name null, so run only reports "No ProofNode Defined" until setProofNode
     * supplies a name.
     */
    public ServerChecker(Messages messages)
    {
        iServerName = null;
        iListeners = new Vector();
        iMsgs = messages;
    }

    public ServerChecker(String serverName, CFS_TIDTask node, String queue, boolean pressedSync, Messages messages)
    {
        // Copying with new String throws a NullPointerException when serverName is null, unlike
        // the one-argument constructor.
        iServerName = new String(serverName);
        iNode = node;
        iCurrentQueue = queue;
        iPressedSync = pressedSync;
        iListeners = new Vector();
        iMsgs = messages;
    }

    /**
     * Stores the name unchecked; null or empty names are caught at the start of run.
     */
    public void setProofNode(String serverName)
    {
        iServerName = serverName;
    }

    public void setNode(CFS_TIDTask node)
    {
        iNode = node;
    }

    public void setQueue(String queue)
    {
        iCurrentQueue = queue;
    }

    public void setPressedSync(boolean pressedSync)
    {
        iPressedSync = pressedSync;
    }

    /**
     * Registers the queue with the config server first and then reconfigures the task; run calls
     * this before polling the task manager for the queue.
     */
    private void addQueueToDbs(CFS_TIDTask task)
        throws Exception
    {
        task.addQueueToDbs(Finder.getConfigServer());
        task.reconfigure();
    }

    @Override
    public void run()
    {
        // Only consulted when a host list was fetched from the master.
        boolean found = false;
        if(iServerName == null || iServerName.equals(""))
        {
            iMsgs.putMessage("Unknown - Please Synchronize", "No ProofNode Defined");
            return;
        }
        try
        {
            String host = Finder.getHost();
            BGM_TProxy localProxy;
            try
            {
                localProxy = new BGM_TProxy(host);
            }
            catch(Exception exception)
            {
                iMsgs.putMessage("Unknown - Please Synchronize", "The server could not be contacted");
                return;
            }
            String masterName = localProxy.MasterServerName();
            BGM_TProxy masterProxy;
            // Names are compared case-insensitively; when the local host is the master, the local
            // proxy is reused instead of opening a second connection.
            if(!masterName.toLowerCase().equals(host.toLowerCase()))
            {
                try
                {
                    masterProxy = new BGM_TProxy(masterName);
                }
                catch(Exception exception)
                {
                    iMsgs.putMessage("Unknown - Please Synchronize", "The Master server could not be contacted");
                    return;
                }
            } else
            {
                masterProxy = localProxy;
            }
            // Stays null when the name is the master or when GetHosts fails, since that failure is
            // swallowed; the host-list check is then skipped and run carries on.
            BG_TList hosts = null;
            if(!iServerName.toLowerCase().equals(masterName.toLowerCase()))
            {
                try
                {
                    hosts = masterProxy.GetHosts("*");
                }
                catch(Exception exception) { }
            } else
            {
                // Adopts the master's own spelling, e.g. "proof1" becomes "PROOF1" if that is what
                // MasterServerName returned.
                iServerName = masterName;
            }
            if(hosts != null)
            {
                for(int index = 0; index < hosts.size(); index++)
                {
                    Hashtable hostInfo = (Hashtable)hosts.elementAt(index);
                    // The loop has no break, so if several entries match, the last one's spelling
                    // is kept; e.g. name "PROOF1" and entry "Proof1" set iServerName to "Proof1".
                    if(hostInfo.get("Name").toString().toLowerCase().equals(iServerName.toLowerCase()))
                    {
                        iServerName = hostInfo.get("Name").toString();
                        found = true;
                    }
                }

                if(!found)
                {
                    iMsgs.putMessage("Unknown - Please Synchronize", "This node is not a proofnode please fill in another nodename!");
                    return;
                }
            }
            CFS_TProxy proofConfigServer;
            try
            {
                proofConfigServer = new CFS_TProxy(iServerName);
            }
            catch(Exception exception)
            {
                iMsgs.putMessage("Unknown - Please Synchronize", "Could not connect to the filled in Proofernode.");
                exception.printStackTrace();
                return;
            }
            try
            {
                // Only success or failure of this lookup matters; a node without this
                // configuration key is treated as not being a proof node.
                proofConfigServer.Get("Servers/BGMD/Servers/IDTask");
            }
            catch(Exception exception)
            {
                iMsgs.putMessage("Unknown - Please Synchronize", "This node is not a proofnode please fill in another nodename!");
                return;
            }
            try
            {
                TM_TProxy taskManager = Finder.getTaskMgrServer();
                addQueueToDbs(iNode);
                int attempts = 0;
                // Poll the task manager until it knows the queue, giving up after 1000 tries
                while(!iNode.existQueue(taskManager))
                {
                    // The loop checks again at once with no delay; the 1001st failed check throws,
                    // and the BG_EException handler below takes over.
                    attempts++;
                    if(attempts > 1000)
                    {
                        iMsgs.putMessage("Unknown - Please Synchronize", "The Queue is not know to the TaskManager");
                        BG_EException queueException = new BG_EException();
                        queueException.SetMessage("The Queue is not know to the TaskManager");
                        throw queueException;
                    }
                }
                // Each listed host other than "ILLEGAL" or this server is removed from the queue;
                // e.g. hosts [A, PROOF1] with name PROOF1 removes A and skips the add.
                BG_TList queueHosts = taskManager.ListQueueHost(iCurrentQueue);
                boolean registered = false;
                if(queueHosts != null && queueHosts.size() > 0)
                {
                    for(Enumeration enumeration = queueHosts.elements(); enumeration.hasMoreElements();)
                    {
                        String queueHost = enumeration.nextElement().toString();
                        // These comparisons are case-sensitive, so a match depends on iServerName
                        // having the spelling settled earlier in run.
                        if(queueHost.equals("ILLEGAL") || queueHost.equals(iServerName))
                        {
                            registered = true;
                            continue;
                        }
                        taskManager.RemQueueHost(iCurrentQueue, queueHost);
                    }

                }
                if(!registered)
                {
                    // A false result from AddQueueHost is reported as a failed connection and ends
                    // run before the version report.
                    if(!taskManager.AddQueueHost(iCurrentQueue, iServerName))
                    {
                        iMsgs.putMessage("Unknown - Please Synchronize", "Connection Failed! \n Could not add the Queue!");
                        return;
                    }
                }
            }
            catch(BG_EException bgException)
            {
                // Retry registering the queue host once more
                try
                {
                    // The retry repeats adding the queue and fixing the queue hosts but does not
                    // wait for existQueue again; any exception here ends run with a failure
                    // message.
                    bgException.printStackTrace();
                    addQueueToDbs(iNode);
                    TM_TProxy taskManager = Finder.getTaskMgrServer();
                    BG_TList queueHosts = taskManager.ListQueueHost(iCurrentQueue);
                    boolean registered = false;
                    if(queueHosts != null && queueHosts.size() > 0)
                    {
                        for(Enumeration enumeration = queueHosts.elements(); enumeration.hasMoreElements();)
                        {
                            String queueHost = enumeration.nextElement().toString();
                            if(queueHost.equals("ILLEGAL") || queueHost.equals(iServerName))
                            {
                                registered = true;
                                continue;
                            }
                            taskManager.RemQueueHost(iCurrentQueue, queueHost);
                        }

                    }
                    if(!registered)
                    {
                        if(!taskManager.AddQueueHost(iCurrentQueue, iServerName))
                        {
                            iMsgs.putMessage("Unknown - Please Synchronize", "Connection Failed! \n Could not add the Queue!");
                            return;
                        }
                    }
                }
                catch(Exception exception)
                {
                    iMsgs.putMessage("Unknown - Please Synchronize", "Connection Failed! \n Could not add the Queue!");
                    exception.printStackTrace();
                    return;
                }
            }
            catch(Exception exception)
            {
                // Other exceptions from the first attempt are only printed, and run goes on to
                // report the version as if registration had worked.
                exception.printStackTrace();
            }
        }
        catch(Exception exception)
        {
            // Reached when getHost, MasterServerName or another call outside the inner handlers
            // throws.
            iMsgs.putMessage("Unknown - Please Synchronize", "This node is not a proofnode please fill in another nodename!");
            return;
        }
        try
        {
            CFS_TProxy configServer = Finder.getConfigServer();
            // The version is read from the central config server returned by Finder, under a path
            // keyed by the node name; any failure, including a missing entry, falls back to the
            // fixed "FlexProof V3.0" text.
            String version = configServer.Get((new StringBuilder("Resources/FlexProofConfigurations/DownLoader/")).append(iServerName).append("/Version").toString()).toString();
            iMsgs.putMessage((new StringBuilder("FlexProof ")).append(version).toString(), null);
        }
        catch(Exception exception)
        {
            iMsgs.putMessage("FlexProof V3.0", null);
        }
        try
        {
            // Errors from consolidation are printed only and do not change the status already
            // reported.
            iNode.Consolidate(true);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        if(iPressedSync)
        {
            // Each failure below sets a message through setConfsAvailable and returns, so the
            // final setConfsAvailable(null) is skipped.
            try
            {
                String host = Finder.getHost();
                BGM_TProxy daemonProxy = null;
                try
                {
                    daemonProxy = new BGM_TProxy(host);
                }
                catch(Exception exception)
                {
                    iMsgs.setConfsAvailable("The deamon could not be contacted");
                    return;
                }
                String masterName = daemonProxy.MasterServerName();
                try
                {
                    // A null result from getCurrentConfigs is taken to mean no proofer
                    // configurations exist for the master.
                    if(iNode.getCurrentConfigs(masterName) == null)
                    {
                        iMsgs.setConfsAvailable("There are no prooferconfigurations defined, please make configurations before using this device");
                        return;
                    }
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                    iMsgs.setConfsAvailable("There are no prooferconfigurations defined, please make configurations before using this device");
                    return;
                }
            }
            catch(Exception exception)
            {
                iMsgs.setConfsAvailable("Could not connect to the configserver");
                exception.printStackTrace();
                return;
            }
        }
        // Reached when sync was not pressed or the configuration check passed, and clears the
        // configuration message with null.
        iMsgs.setConfsAvailable(null);
        iMsgs.getMayUpdate();
    }
}
