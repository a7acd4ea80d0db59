package com.dorviza.server.serveradminreact.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.dorviza.server.aewebapps.WA_TAuthProxy;
import com.dorviza.server.load.srv.LD_TProxy;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * This class holds several proxies which can be accessed from various other
 * classes.
 */
class ServerContext {

    /**
     * Read once when the class loads, from the system property ServerAdmin.ConnectionTimeout, with
     * 5000 as the default.
     */
    private static Logger sLogger = Logger.getLogger(ServerContext.class);

    private static int sConnectionTimeout = Integer.getInteger(
        "ServerAdmin.ConnectionTimeout", 5000);

    /**
     * Each proxy is created on first use by its getter and cached until the matching free method
     * clears it. All access goes through synchronized methods of this instance.
     */
    private BGM_TProxy iBGMD = null;
    private WA_TAuthProxy iAuthProxy = null;
    private TM_TProxy iTMProxy = null;
    private CFS_TProxy iCFSProxy = null;
    private LD_TProxy iLDProxy = null;

    private final String iBGMDHost;

    /**
     * Creates an instance. The proxies are obtained at a later time.
     *
     * @param aBGMDHost
     *            the host for which the BGMD should be contacted
     */
    public ServerContext(String aBGMDHost) {

        this.iBGMDHost = aBGMDHost;
    }

    /**
     * Disconnects and frees resources
     */
    public synchronized void destroy() {

        freeLDProxy();
        freeCFSProxy();
        freeAuthProxy();
        freeTMProxy();
        freeBGMD();
    }

    public String getBGMDHost() {

        return this.iBGMDHost;
    }

    /**
     * Opens a fresh BGMD connection to the given host on port 8088 with a single connect attempt,
     * so an unreachable host fails after one timeout instead of retrying. The caller owns the
     * result and must cancel it.
     */
    BGM_TProxy createBGMProxy(String host) throws UnknownHostException, IOException, Exception {

        BGM_TClient bgmClient = new BGM_TClient();
        bgmClient.setSocketConnectionTimeout(sConnectionTimeout);
        bgmClient.SetConnectAttempts(1);
        bgmClient.SetHostPort(host, 8088);
        bgmClient.Reconnect();
        return new BGM_TProxy(bgmClient);
    }

    /**
     * Creates a BGM_TProxy if it does not yet exists. If the BGMD is not yet
     * ready, an exception is thrown.
     * <p>
     * The object returned by this method should NOT be stored locally. Instead
     * the object should be retrieved by calling this method when necessary.
     *
     * @return a BGM_TProxy.
     * @throws Exception
     *             when connection failed
     * @throws IOException
     *             when connection failed
     * @throws UnknownHostException
     *             when host is invalid
     */
    synchronized BGM_TProxy getBGMD()
        throws Exception {

        // On any failure, including a BGMD that answers but is not ready, the cached proxy is
        // dropped. The next call then reconnects from scratch instead of reusing a half-working
        // connection.
        try {
            if (this.iBGMD == null) {
                this.iBGMD = createBGMProxy(this.iBGMDHost);
            }
            if (!this.iBGMD.IsBGMDReady()) {
                throw new Exception("BGMD is not ready");
            }
        } catch (Exception e) {
            freeBGMD();
            throw e;
        }

        return this.iBGMD;
    }

    private synchronized void freeBGMD() {

        if (this.iBGMD != null) {
            this.iBGMD.CancelConnection();
            this.iBGMD = null;
        }
    }

    /**
     * Creates a CFS_TProxy if it does not yet exist. If the BGM_TProxy cannot
     * be accessed, this will cause an exception to be thrown.
     * <p>
     * The object returned by this method should NOT be stored locally. Instead
     * the object should be retrieved by calling this method when necessary.
     *
     * @return a CFS_TProxy
     * @throws Exception
     *             when connection failed
     */
    synchronized CFS_TProxy getCFSProxy()
        throws Exception {

        // The proxy is built from the server name the BGMD reports. Once cached, it is returned
        // without checking BGMD readiness again.
        if (this.iCFSProxy == null) {
            BGM_TProxy bgmProxy = getBGMD();
            this.iCFSProxy = new CFS_TProxy(bgmProxy.ServerName());
        }

        return this.iCFSProxy;
    }

    /**
     * Creates a LD_TProxy if it does not yet exist. If the BGM_TProxy cannot
     * be accessed, this will cause an exception to be thrown.
     * <p>
     * The object returned by this method should NOT be stored locally. Instead
     * the object should be retrieved by calling this method when necessary.
     *
     * @return a LD_TProxy
     * @throws Exception
     *             when connection failed
     */
    synchronized LD_TProxy getLDProxy()
        throws Exception {

        if (this.iLDProxy == null) {
            BGM_TProxy bgmProxy = getBGMD();
            this.iLDProxy = new LD_TProxy(bgmProxy.ServerName());
        }

        return this.iLDProxy;
    }

    /**
     * Uses a short-lived BGMD connection to the master host only to ask its configuration. That
     * connection is always cancelled in the finally block, even when the check throws. Returns
     * null when the host does not report "RunAsMaster".
     */
    private WA_TAuthProxy createAuthProxy(String host) throws Exception {

        WA_TAuthProxy proxy = null;
        BGM_TProxy bgmProxy = null;
        try {
            bgmProxy = createBGMProxy(host);
            String configuration = bgmProxy.GetServerConfiguration();
            if ("RunAsMaster".equals(configuration)) {
                proxy = new WA_TAuthProxy(host);
            } else {
                sLogger.debug("No connection to LogonServer on host " + host + " since no master:" + configuration);
            }
        } finally {
            if (bgmProxy != null) {
                bgmProxy.CancelConnection();
            }
        }
        return proxy;
    }

    /**
     * Creates a WA_TAuthProxy if it does not yet exist. If the BGM_TProxy
     * cannot be accessed, this will cause an exception to be thrown.
     * <p>
     * The object returned by this method should NOT be stored locally. Instead
     * the object should be retrieved by calling this method when necessary.
     *
     * @return a WA_TAuthProxy
     * @throws Exception
     *             when connection failed
     */
    synchronized WA_TAuthProxy getAuthProxy() throws Exception {

        // A null result from createAuthProxy, or an empty master name, leaves the field null, so
        // every later call asks the BGMD again.
        if (this.iAuthProxy == null) {
            String masterName = getBGMD().MasterServerName();
            if (masterName != null && !masterName.isEmpty()) {
                this.iAuthProxy = createAuthProxy(masterName);
            } else {
                sLogger.debug("MasterServerName is null or empty");
            }
        }

        return this.iAuthProxy;
    }

    private synchronized void freeCFSProxy() {

        if (this.iCFSProxy != null) {
            this.iCFSProxy.CancelConnection();
            this.iCFSProxy = null;
        }
    }

    private synchronized void freeLDProxy() {

        if (this.iLDProxy != null) {
            this.iLDProxy.CancelConnection();
            this.iLDProxy = null;
        }
    }

    private synchronized void freeAuthProxy() {

        if (this.iAuthProxy != null) {
            this.iAuthProxy.CancelConnection();
            this.iAuthProxy = null;
        }
    }

    /**
     * Same pattern as createAuthProxy: the temporary BGMD connection is always cancelled, and null
     * is returned unless the host reports "RunAsMaster".
     */
    private TM_TProxy createTMProxy(String host) throws Exception {

        TM_TProxy proxy = null;
        BGM_TProxy bgmProxy = null;
        try {
            bgmProxy = createBGMProxy(host);
            String configuration = bgmProxy.GetServerConfiguration();
            if ("RunAsMaster".equals(configuration)) {
                proxy = new TM_TProxy(host, 1, 2);
            } else {
                sLogger.debug("No connection to TaskManager on host " + host + " since no master:" + configuration);
            }
        } finally {
            if (bgmProxy != null) {
                bgmProxy.CancelConnection();
            }
        }
        return proxy;
    }

    /**
     * Creates a TM_Proxy if it does not yet exist. If the BGM_TProxy cannot be
     * accessed, this will cause an exception to be thrown.
     * <p>
     * The object returned by this method should NOT be stored locally. Instead
     * the object should be retrieved by calling this method when necessary.
     *
     * @return a TM_TProxy
     * @throws Exception
     *             when connection failed
     */
    synchronized TM_TProxy getTMProxy() throws Exception {

        // As in getAuthProxy, a missing master leaves the field null and the lookup is repeated on
        // the next call.
        if (this.iTMProxy == null) {
            String masterName = getBGMD().MasterServerName();
            if (masterName != null && !masterName.isEmpty()) {
                this.iTMProxy = createTMProxy(masterName);
            } else {
                sLogger.debug("MasterServerName is null or empty");
            }
        }

        return this.iTMProxy;
    }

    private synchronized void freeTMProxy() {

        if (this.iTMProxy != null) {
            this.iTMProxy.CancelConnection();
            this.iTMProxy = null;
        }
    }

}
