/*
 * Client for a single PixelMachine server at a given host and port. Most calls go over HTTP
 * through a PM_TMessenger, while start and stop go through the watchdog proxy. Almost every public
 * operation first calls the private connect(), which creates or reconnects the messenger to the
 * current host and port, and then forwards one request. Job submissions also carry a return JMF
 * address taken from a JMF web interface. That interface is either shared by the caller or built
 * from a property file by getWebInterface.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.lotus.Servers.PixelMachineWatchDogServer.javaproxy.PMWDS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.dorviza.jdf.core.JDF_TUtl;
import com.dorviza.jdf.core.JMF_TController;
import com.dorviza.jdf.core.JMF_TWebInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFDoc;

public class PM_TConnection {

    private static final Logger sLogger = Logger.getLogger(PM_TConnection.class);
    /**
     * Defaults apply until connect(host, port) runs or a same-package class such as PM_TDevice
     * assigns these fields directly.
     */
    protected String iHost = "localhost";
    protected int iPort = 8000;
    protected PM_TConfiguration iConfiguration = null;
    protected JMF_TWebInterface iJmfWebInterface = null;
    protected PM_TMessenger iMsger;

    /**
     * getWebInterface listens on port 0 here, and it returns null if the property file cannot be
     * used. In that case a later submit fails inside its catch and returns null.
     */
    public PM_TConnection(String iWebServerProperties, PM_ISignaller iSig) {
        iJmfWebInterface = getWebInterface(iWebServerProperties, iSig, 0);
        iMsger = new PM_TMessenger("PixelMachine Connection");
    }

    /**
     * Shares the caller's web interface rather than building one, so several connections can
     * report back through the same JMF endpoint.
     */
    public PM_TConnection(final JMF_TWebInterface iwi) {
        try {
            iJmfWebInterface = iwi;
            iMsger = new PM_TMessenger("PixelMachine Connection");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public String getHost() {
        return iHost;
    }

    public int getPort() {
        return iPort;
    }

    /**
     * This overloads equals rather than overriding Object.equals, so collections and hashCode
     * never call it. Hosts are compared case-insensitively, and a null argument throws
     * NullPointerException.
     */
    public boolean equals(PM_TConnection aPMConnection) {
        return aPMConnection.getHost().equalsIgnoreCase(getHost()) && aPMConnection.getPort() == getPort();
    }

    public PM_TConfiguration connect(String aHost, int aPort) {
        iHost = aHost;
        iPort = aPort;
        String lServerPath;
        lServerPath = "http://" + iHost + ":" + iPort;
        return (iMsger.Connect(lServerPath));
    }

    /**
     * Of the whole configuration, only maxActiveWorkers is sent.
     */
    public String sendConfiguration(PM_TConfiguration config) {
        connect();
        return (iMsger.SetMaxActiveWorkers(config.maxActiveWorkers));
    }

    public String getStatus() {
        connect();
        return (iMsger.GetQueueStatus());
    }

    public String SetMaxActiveWorkers(int maxActiveWorkers) {
        connect();
        return (iMsger.SetMaxActiveWorkers(maxActiveWorkers));
    }

    /**
     * Asks the watchdog to start the server, then polls the status every 2 s, up to 10 times
     * (about 20 s). It returns as soon as the status is non-empty. If the server never answers, or
     * the proxy cannot be obtained, it returns "".
     */
    public String start() {
        String pmQueueStatus = "";
        try {
            PMWDS_TProxy lPixelMachineWatchDogServer = PMWDS_TProxy.getPMWDSProxy(iHost);
            sLogger.debug("pixelMachineWatchDogServer starting PixelMachine on " + iHost);
            lPixelMachineWatchDogServer.StartThread();
            int lWaitTime = 10;
            while (lWaitTime > 0) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ignore) {
                    ignore.printStackTrace();
                }
                pmQueueStatus = getStatus();
                // A non-empty queue status is taken as proof that the server is up and answering.
                if (!pmQueueStatus.isEmpty()) {
                    return pmQueueStatus;
                }
                lWaitTime--;
            }
        } catch (Exception ignore) {
            sLogger.error("Cannot get proxy to pixelMachineWatchDogServer on " + iHost);
            ignore.printStackTrace();
        }

        return pmQueueStatus;
    }

    /**
     * Mirrors start, but stops as soon as the status becomes empty, which is taken to mean the
     * server no longer answers. After 10 polls it returns the last, still non-empty status.
     */
    public String stop() {
        String pmQueueStatus = "";
        try {
            PMWDS_TProxy lPixelMachineWatchDogServer = PMWDS_TProxy.getPMWDSProxy(iHost);
            sLogger.debug("pixelMachineWatchDogServer stopping PixelMachine on " + iHost);
            lPixelMachineWatchDogServer.StopThread();
            int lWaitTime = 10;
            while (lWaitTime > 0) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ignore) {
                    ignore.printStackTrace();
                }
                pmQueueStatus = getStatus();
                if (pmQueueStatus.isEmpty()) {
                    return pmQueueStatus;
                }
                lWaitTime--;
            }
        } catch (Exception ignore) {
            sLogger.error("Cannot get proxy to pixelMachineWatchDogServer on " + iHost);
            ignore.printStackTrace();
        }

        return pmQueueStatus;
    }

    public String shutdown() {
        connect();
        return iMsger.Shutdown();

    }

    /**
     * Uses no options and a priority of 50, the same defaults as the JDFDoc overload.
     */
    public String submit(String aFile) {
        return submit(aFile, null, 50);
    }

    /**
     * Returns null on any failure, because every Throwable is caught and only printed.
     */
    public String submit(String aFile, String aOptions, int lPriority) {
        String lStatus = null;
        try {
            connect();
            {
                JDFDoc lJdf = null;
                BG_TURL lUrl;
                if (aFile.contains("file://")) {
                    lUrl = BG_TURL.FromString2(aFile);
                } else if (new File(aFile).isAbsolute()) {
                    lUrl = BG_TURL.FromString2("file:" + aFile);
                } else {
                    lUrl = BG_TURL.LocalToBG_TURL(aFile);
                }
                String lFullFile = lUrl.toString();
                File f = new File(aFile);
                String lfn = f.getName();
                // Keeps the resolved URL up to and including its last "/" and appends the local
                // file name. The server therefore gets the converted directory together with the
                // original file name.
                String lRemoteFile = lFullFile.substring(0, lFullFile.lastIndexOf("/") + 1) + lfn;
                lStatus = iMsger.SubmitQueueEntry(lRemoteFile, getReturnJMF(), aOptions, lPriority);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return lStatus;
    }

    public String submit(JDFDoc aJdf) {
        return submit(aJdf, null, 50);
    }

    public String submit(JDFDoc aJdf, String aOptions, int lPriority) {
        String lStatus = null;
        try {
            connect();
            {
                lStatus = iMsger.SubmitQueueEntry(aJdf, getReturnJMF(), aOptions, lPriority);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return lStatus;
    }

    /**
     * Like each queue call below, this reconnects first if the messenger has lost its connection.
     */
    public Vector<String> getQueueEntries() {
        connect();
        return iMsger.GetQueueEntries();
    }

    public String getQueueEntryStatus(String lEntryId) throws Exception {
        connect();
        return iMsger.GetQueueEntryStatus(lEntryId);
    }

    public int getQueueEntryPriority(String lEntryId) throws Exception {
        connect();
        return iMsger.GetQueueEntryPriority(lEntryId);
    }

    public String getQueueEntrySubmitTime(String lEntryId) throws Exception {
        connect();
        return iMsger.GetQueueEntrySubmitTime(lEntryId);
    }

    public String getQueueEntryJobId(String lEntryId) throws Exception {
        connect();
        return iMsger.GetQueueEntryJobId(lEntryId);
    }

    public String holdQueueEntry(String lEntryId) {
        connect();
        return iMsger.HoldQueueEntry(lEntryId);
    }

    public String removeQueueEntry(String lEntryId) {
        connect();
        return iMsger.RemoveQueueEntry(lEntryId);
    }

    public String abortQueueEntry(String lEntryId) {
        connect();
        return iMsger.AbortQueueEntry(lEntryId);
    }

    public String suspendQueueEntry(String lEntryId) {
        connect();
        return iMsger.SuspendQueueEntry(lEntryId);
    }

    public String setQueueEntryPosition(String lEntryId, int lNewPosition) {
        connect();
        return iMsger.SetQueueEntryPosition(lEntryId, lNewPosition);
    }

    public String setQueueEntryPriority(String lEntryId, int lNewPriority) {
        connect();
        return iMsger.SetQueueEntryPriority(lEntryId, lNewPriority);
    }

    public String releaseQueueEntry(String lEntryId) {
        connect();
        return iMsger.ReleaseQueueEntry(lEntryId);
    }

    public String holdQueue() {
        connect();
        return iMsger.HoldQueue();
    }

    public String flushQueue() {
        connect();
        return iMsger.FlushQueue();
    }

    public String releaseQueue() {
        connect();
        return iMsger.ReleaseQueue();
    }

    private String getReturnJMF() {
        // Asks the web interface for the address of its "JDFP" JMF service and passes null when
        // none is found. A null web interface throws here, and submit catches that.
        URL url = iJmfWebInterface.GetWebAddress("JDFP", "JMF");
        return url != null ? url.toString() : null;
    }

    /**
     * Recreates the messenger if it is missing and only connects when it is not already connected.
     * A failed connect is not reported here; the forwarded call that follows has to deal with it.
     */
    private void connect() {
        if (iMsger == null) {
            iMsger = new PM_TMessenger("PixelMachine Connection");
        }
        if (!iMsger.IsConnected()) {
            String lServerPath;
            lServerPath = "http://" + iHost + ":" + iPort;
            iMsger.Connect(lServerPath);
        }
    }

    /**
     * Builds a JMF web interface under the user's .lotus folder, using a tmp root, a webroot and a
     * per-call temp directory named jmf_ plus a millisecond timestamp. Any failure, including a
     * missing property file, is printed and yields null. The property stream is closed only after
     * AddConfigStream has been given it.
     */
    public static JMF_TWebInterface getWebInterface(String aPropertyFile, PM_ISignaller signaller, int port) {
        JMF_TWebInterface lWebInterface = null;
        InputStream lStream = null;
        String lDate = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        File lBase = new File(System.getProperty("user.home"), ".lotus");
        File lTempRoot = new File(lBase, "tmp");
        File lWebroot = new File(lBase, "webroot");
        File lTempDir = new File(lTempRoot, "jmf_" + lDate);

        try {
            lStream = new FileInputStream(aPropertyFile);
            JMF_TController lController = new JMF_TController(new T_TName(), null);
            {
                lWebInterface = new JMF_TWebInterface(lController);
                // Called on the tmp root before the root is created again, so the per-call jmf_
                // directory starts under a freshly made tmp root.
                JDF_TUtl.DeleteFile(lTempRoot);
                if (!lTempRoot.exists()) {
                    lTempRoot.mkdirs();
                }
                if (!lWebroot.exists()) {
                    lWebroot.mkdirs();
                }
                lController.SetTempDir(lTempDir);
                lWebInterface.SetPort(port);
                lWebInterface.SetTempDir(lTempRoot);
                lWebInterface.AddConfigStream(lStream);
                // The signaller is handed over through a static setter rather than stored on the
                // returned interface.
                PM_TSignalHandler.SetSignaller(signaller);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (lStream != null) {
                try {
                    lStream.close();
                } catch (Throwable t) {
                    //- swallow
                }
            }
        }

        return (lWebInterface);
    }
}
