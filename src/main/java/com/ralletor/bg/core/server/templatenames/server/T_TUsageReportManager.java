package com.ralletor.bg.core.server.templatenames.server;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.dorviza.jdf.srv.JDF_TProxy;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

/**
 * Wraps the lifetime management of usage reporters.
 */
public class T_TUsageReportManager {

    private static Logger sLogger = Logger.getLogger(T_TUsageReportManager.class);

    private String mMaster;
    /**
     * A concurrent map is used because server threads create, look up and abandon reporters while
     * the executor runs them.
     */
    private ConcurrentMap<String, T_TUsageReporter> mReporters = new ConcurrentHashMap<String, T_TUsageReporter>();
    private ExecutorService mExecutor;

    private CFS_TProxy mConfigureProxy;
    private AT_TProxy mTicketProxy;
    private JDF_TProxy mJDFProxy;
    private ELM_TProxy mElemProxy;

    /**
     * Creates a new usage report manager.
     * 
     * @param master How to access the master server the proxies connect to.
     * @param executor Instance where threads will be executed on.
     */
    public T_TUsageReportManager(String master, ExecutorService executor) {
        mMaster = master;
        mExecutor = executor;
    }

    /**
     * Creates a new Smart Name usage reporter that will run in the executor threadpool.
     * 
     * @param reporterID ID to reference the reporter by.
     * @return The new reporter.
     * @throws Exception If a server proxy can't be created.
     */
    public T_TUsageReporter createReporter(String reporterID) throws Exception {
        T_TUsageReporter reporter = new T_TUsageReporter(getTicketProxy(), getConfigureProxy(), getJDFProxy(), getElemProxy());
        // The reporter is registered before it is submitted, so getReporter finds it as soon as
        // this call returns.
        mReporters.put(reporterID, reporter);
        mExecutor.execute(reporter);
        return reporter;
    }

    /**
     * Returns the usage reporter associated with the provided ID.
     * 
     * @param reporterID ID of the reporter to get.
     * @return The reporter or null if no reporter with that ID exists.
     */
    public T_TUsageReporter getReporter(String reporterID) {
        return mReporters.get(reporterID);
    }

    /**
     * Cancels the associated reporters and removes its reference from this manager.
     * 
     * @param reporterID ID of the reporter to abandon.
     */
    public void abandonReporter(String reporterID) {
        // remove() makes abandoning happen once per reporter: a second request finds nothing and
        // is only logged.
        T_TUsageReporter reporter = mReporters.remove(reporterID);
        if (reporter != null) {
            reporter.cancel(true);
        } else {
            sLogger.info("Ignored request to abandon reporter " + reporterID + ". The reporter is not registered.");
        }
    }

    /**
     * Each proxy is created on first use and then shared by all reporters. The method is
     * synchronized so that concurrent first calls create only one proxy.
     */
    private synchronized CFS_TProxy getConfigureProxy() throws Exception {
        if (mConfigureProxy == null) {
            mConfigureProxy = new CFS_TProxy(mMaster, false);
        }
        return mConfigureProxy;
    }

    private synchronized AT_TProxy getTicketProxy() throws Exception {
        if (mTicketProxy == null) {
            mTicketProxy = new AT_TProxy(mMaster, false);
        }
        return mTicketProxy;
    }

    private synchronized JDF_TProxy getJDFProxy() throws Exception {
        if (mJDFProxy == null) {
            mJDFProxy = new JDF_TProxy(mMaster, false);
        }
        return mJDFProxy;
    }

    private synchronized ELM_TProxy getElemProxy() throws Exception {
        if (mElemProxy == null) {
            mElemProxy = new ELM_TProxy(mMaster, true);
        }
        return mElemProxy;
    }
}
