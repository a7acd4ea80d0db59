/*
 * Represents one named imaging device, with its queue and type, and the PixelMachine connection it
 * is bound to. setPixelMachine creates that connection from either a shared JMF web server or a
 * config file under sBasePathStr. It can also record the device's host, port, queue and class in
 * the config server under Devices/Instances, using a proxy borrowed from the resource pool. The
 * resulting connection is kept for getPixelMachine.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.dorviza.jdf.core.JMF_TWebInterface;

import java.io.File;

public class PM_TDevice {

    /**
     * A static field shared by all devices. It must be set before a device without a web server
     * binds a PixelMachine. If it is null, new File(null, name) resolves the config file against
     * the working directory.
     */
    public static String sBasePathStr = null;
    private PM_TConnection iPixelMachineConnection = null;
    private String iName;
    private String iQueue;
    private String iType;
    private PM_TSignaller iSignaller = null;
    private JMF_TWebInterface iWebServer = null;
    private PM_TResourcePool iPMResourcePool;

    /**
     * With this constructor the connection builds its own web interface from the config file and
     * reports to this signaller.
     */
    public PM_TDevice(String iName, String iQueue, String iType, PM_TSignaller iSignaller, PM_TResourcePool aPMResourcePool) {
        this.iName = iName;
        this.iQueue = iQueue;
        this.iType = iType;
        this.iSignaller = iSignaller;
        this.iPMResourcePool = aPMResourcePool;
    }

    /**
     * With this constructor connections reuse the given web server, so neither the config file nor
     * the signaller is involved.
     */
    public PM_TDevice(String iName, String iQueue, String iType, JMF_TWebInterface iWebServer, PM_TResourcePool aPMResourcePool) {
        this.iName = iName;
        this.iQueue = iQueue;
        this.iType = iType;
        this.iWebServer = iWebServer;
        this.iPMResourcePool = aPMResourcePool;
    }

    public void setName(String iName) {
        this.iName = iName;
    }

    public void setQueue(String iQueue) {
        this.iQueue = iQueue;
    }

    /**
     * Always writes the host to the config server. Any failure leaves null, or a partly set-up
     * connection, without throwing.
     */
    public PM_TConnection setPixelMachine(String aHost, Integer aPort) {
        PM_TConnection pmConnection = null;
        try {
            pmConnection = setPixelMachine(aHost, aPort, true);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        return pmConnection;
    }

    /**
     * Only sets the host and port on the connection; it does not connect. The finally block stores
     * whatever connection exists, even after a failure. A missing config file stores null. A null
     * aPort throws while unboxing after the connection exists, so the connection is kept with its
     * host set and the default port 8000.
     */
    public PM_TConnection setPixelMachine(String aHost, Integer aPort, boolean aStoreHostInCfs) {
        PM_TConnection pmConnection = null;
        try {
            if (iWebServer != null) {
                pmConnection = new PM_TConnection(iWebServer);
            } else {
                File configFile = getConfigFileForWebServer();
                File lFile = new File(configFile.getAbsolutePath());
                if (!lFile.exists()) {
                    throw new Exception("file not found: " + lFile.getName());
                }
                pmConnection = new PM_TConnection(lFile.toString(), iSignaller);
            }
            pmConnection.iHost = aHost;
            pmConnection.iPort = aPort;
            // An empty host skips the config server entirely, and a null host throws
            // NullPointerException here.
            if (aStoreHostInCfs && !aHost.isEmpty()) {
                CFS_TProxy cfsProxy = iPMResourcePool.borrowCFSProxy();
                try {
                    String lInstance = PM_IServer.sInstancesPath + getName();
                    // create if not exists
                    {
                        try {
                            // A failed Get is treated as "branch does not exist", which leads to
                            // creating it.
                            cfsProxy.Get(PM_IServer.sInstancesPath);
                        } catch (Exception e) {
                            cfsProxy.BranchAt("Devices/Instances");
                        }
                        try {
                            cfsProxy.Get(lInstance);
                        } catch (Exception e) {
                            // Queue and class are written only when the instance branch is new. The
                            // queue stored is the device's own queue, and existing instances keep
                            // their old values.
                            cfsProxy.BranchAt(lInstance);
                            String key = lInstance + "/" + PM_IServer.sQueueKey;
                            cfsProxy.BranchAt(key);
                            cfsProxy.SetAt(key, iQueue);
                            key = lInstance + "/" + PM_IServer.sClassKey;
                            cfsProxy.BranchAt(key);
                            cfsProxy.SetAt(key, iType);
                        }
                    }
                    // Host and port are rewritten on every call, unlike queue and class.
                    String key = lInstance + "/" + PM_IServer.sHostKey;
                    cfsProxy.BranchAt(key);
                    cfsProxy.SetAt(key, aHost);
                    key = lInstance + "/" + PM_IServer.sPortKey;
                    cfsProxy.BranchAt(key);
                    cfsProxy.SetAt(key, aPort);
                } finally {
                    // The borrowed proxy goes back to the pool even when a config-server call
                    // throws.
                    iPMResourcePool.returnCFSProxy(cfsProxy);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            iPixelMachineConnection = pmConnection;
        }

        return pmConnection;
    }

    private static File getConfigFileForWebServer() {
        // The file name is fixed, and only the base directory can change.
        return new File(sBasePathStr, "JDFPimagingWebServer.xml");
    }

    public String getName() {
        return iName;
    }

    public String getQueue() {
        return iQueue;
    }

    public String getType() {
        return iType;
    }

    public PM_TConnection getPixelMachine() {
        return iPixelMachineConnection;
    }
}
