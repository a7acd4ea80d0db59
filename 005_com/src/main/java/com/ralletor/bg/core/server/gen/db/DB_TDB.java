/*
 * Wraps one JDBC database for the rest of the server. It finds or wraps a JDBC driver, keeps a
 * pool of connections, reads the driver's metadata once on a background setup thread, and uses the
 * DBMS settings tree iDBMSInfo to pick SQL types, result-set types and DDL words. Table structures
 * described in XML files are compared with the live schema and patched by VerifyTable/TableCheck,
 * and the dbcnv table records which data conversions have run. Open queries live in iQueries until
 * QueryClose, a dropped client session or the idle housekeeper closes them. The state byte
 * iDBState, guarded by this object's monitor, decides whether new connections are attempted and is
 * awaited by SanityCheck before counts, deletes, updates and queries.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.dorviza.utl.cloader.EG_TClassLoaderFac;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * Main DB class with 'dbcnv' table support to keep track of any performed datamodel conversion.
 */
public abstract class DB_TDB {
    protected static Logger sLogger = Logger.getLogger(DB_TDB.class);
    /**
     * Values of iDBState, changed only through SetState. MakeConnection refuses new connections
     * without retry in sDBUnKnown and sDBUnReachable, SanityCheck treats only sDBReachable as
     * usable, and WaitUntilInitialized waits while the state is sDBUnInitialized.
     */
    protected static final byte sDBUnInitialized = 0;
    protected static final byte sDBUnKnown = 1;
    protected static final byte sDBKnown = 2;
    protected static final byte sDBUnReachable = 3;
    protected static final byte sDBReachable = 4;
    // known dbms
    public static final String sDBMSMSSqlServer = "MSSQLServer";
    public static final String sDBMSDerby = "Derby";
    // keys used on DBMS level
    protected static final String sDbCnvTable = "dbcnv";
    protected static final String sCatalogueKey = "Catalogue";
    protected static final String sSchemaKey = "Schema";
    protected static final String sUnicodePrefixKey = "UnicodePrefix";
    private static final String sHostAsPropKey = "HostAsProp";
    private static final String sHostIsDirKey = "HostIsDir";
    protected static final String sCheckForDeletedRowsKey = "CheckForDeletedRows";
    protected static final String sUniqueIndexDDLWordKey = "UniqueIndex";
    protected static final String sIdentityDDLWordKey = "IdentityWord";
    protected static final String sLockHintsKey = "LockHints";
    protected static final String sUseCreateParamsKey = "UseCreateParams";
    protected static final String sIdentitySupportKey = "IdentitySupport";
    protected static final String sUnicodeUpdFix1Key = "UnicodeUpdFix1";
    private static final String sBLOBKey = "BLOB";
    private static final String sCLOBKey = "CLOB";
    protected static final String sCLOBClassKey = "CLOB_class";
    protected static final String sCLOBMeth1Key = "CLOB_meth1";
    protected static final String sCLOBMeth2Key = "CLOB_meth2";
    private static final String sUseLocalDataTypesKey = "UseDataTypesLocalCode";
    protected static final String sLocalDataTypesKey = "DataTypesLocalCode";
    private static final String sOverRuleDataTypesKey = "OverRuleDataTypes";
    protected static final String sUseScrollSensitive1Key = "UseScrollSensitive1";
    protected static final String sScrollForward = "ScrollForward";
    protected static final String sUseLikeNMdf = "UseLikeNMdf";
    // sql-keywords
    protected static final String sDescending = " DESC ";
    /**
     * Message pattern sent with TableCheck alerts; the alert parameters passed alongside it are
     * iDBName and iDBHost, in that order, for the placeholders {0} and {1}.
     */
    private static final String sAlertDB = "Problem with database:{0} on host {1}";
    /**
     * Read once when the class loads, from the integer system property db.alert.vt; any value
     * above 0 turns on alerts when TableCheck fails while altering an existing table.
     */
    private static final boolean sAlertVT = Integer.getInteger("db.alert.vt", 0) > 0;
    /**
     * Folder of the per-table XML descriptions, resolved lazily by getXMLResourcesFolder and
     * shared by every instance of the class.
     */
    private static File sXMLSources;
    protected String iDBName = "";
    private String iDBHost;
    private String iDBMS;
    private BG_TTree iDBMSInfo;
    private String iDBDesc = "";
    /**
     * Starts true; WhenDBMSInfoSet overwrites it with the CheckForDeletedRows Boolean whenever
     * that setting is present.
     */
    public boolean iCheckForDeletedRows = true;
    /**
     * Chooses between the national-character and the plain JDBC calls in setNString, getNString,
     * the character-stream pair and ReadNCLOB; WhenDBMSInfoSet sets it from the UnicodePrefix and
     * NString settings.
     */
    public boolean iUseNString = false;
    private String iDBUrl;
    private String iDBShutDownUrl;
    private boolean iAlertingEnabled = true;
    /**
     * Driver capabilities filled in by ParseDatabaseMetaData on the first connection. The iRSUpd*
     * and iRSRead* flags are what CalcScrollConcurTypeToUse consults before a statement is
     * prepared; until the first connection succeeds they are all false.
     */
    private boolean iRSSSDelDetected;
    private boolean iRSSSInsDetected;
    private boolean iRSSSUpdDetected;
    private boolean iRSUpdForw;
    private boolean iRSUpdInSens;
    private boolean iRSUpdSens;
    private boolean iRSReadForw;
    private boolean iRSReadInSens;
    private boolean iRSReadSens;
    private boolean iSupportsPositionedDelete;
    private boolean iSupportsSelectForUpdate;
    /**
     * Connection properties handed to every DriverManager.getConnection call; CalcSchemaValue
     * reads the user entry from here and GetDebugInfo publishes a copy without the password entry.
     */
    protected Properties iDBProps;
    /**
     * Maps an Integer SQL type code to its DB_TDataType. CalcDBMSTypes builds it lazily and leaves
     * an empty table after a failure, so once built it is never null again and is not recomputed.
     */
    private Hashtable iDBMSTypes = null;
    /**
     * Schema rows from the driver keyed by upper-cased schema name; each value is a two-element
     * array holding the schema name and the catalog name, or null as catalog when the driver
     * reports one column only.
     */
    private Hashtable iSchemas = new Hashtable(10);
    /**
     * Settings handed to every DB_TTableSchema built here. It is created once by
     * GetDBMSPropsForTableSchema and then kept for the life of the instance, so it reflects the
     * DBMS info present at that moment.
     */
    private Hashtable iDBMSPropsForTableSchema;
    private byte iDBState;
    /**
     * Non-null while the setup thread runs; TSetup clears it when SetupDBSpec returns, which is
     * the signal WaitUntilStarted tests.
     */
    private Thread iSetupThread;
    private TNotifier iNotifier;
    /**
     * Watchers receiving DB_TEvents; DoNotifyDBWatchers and RemoveDBWatcher lock this list while
     * they use it.
     */
    private ArrayList iWatchers;
    private TJDBCConnectionPool iConnPool;
    /**
     * When true, QueryStart also maps a client session id to its query id, which lets
     * ConnectionDropped find and close the query of a lost client.
     */
    private boolean iQueryCleanupWhenConnectionLost = true;
    private boolean iQueryCleanupWhenIdle = false;
    private TQueryHouseKeeper iQueryHouseKeeper;
    /**
     * Last query id handed out; GetNewQueryNbr increments it under the instance lock, so the first
     * id issued is 1.
     */
    private int iQueryNbr = 0;
    /**
     * Holds two kinds of entries side by side: Integer query id to DB_TQuery, and String session
     * id to Integer query id. Every reader checks the key or value type to tell them apart, and
     * UnLinkProxy removes both entries of a query together.
     */
    private Hashtable iQueries;
    /**
     * Set by CalcDBMSTypes: true when no CLOB or BLOB type name is configured. With iCLOB true,
     * ReadCLOB and ReadNCLOB read through the java.sql Clob interface instead of a plain character
     * stream.
     */
    protected boolean iCLOB = false;
    protected boolean iBLOB = false;
    protected boolean iUpdFix1 = false;
    /**
     * Schema of the dbcnv table, set by SetupDBSpec only when the database was reachable. While it
     * is null the conversion methods do nothing: IsConversionRan answers true and RemConversionRan
     * returns 0.
     */
    private DB_TTableSchema iDbCnvSch;
    /**
     * Column names of dbcnv used by the conversion methods; the two short constants below are
     * indexes into this array.
     */
    private static final String[] sDbCnvCols = new String[]{"Name", "Date1"};
    private static final short sDbCnvColName = 0;
    private static final short sDbCnvColDate1 = 1;

    /**
     * The pool is created at once, allowing at most 15 idle connections, but it creates
     * connections through MakeConnection, which first waits while the state is still
     * uninitialised; DoSetup must be called to leave that state.
     */
    protected DB_TDB(long aConnectionTimeOut, int aMaxDBConnections) {
        iDBState = sDBUnInitialized;
        iDBProps = new Properties();
        iConnPool = GetConnectionPool(aConnectionTimeOut, aMaxDBConnections, 15);
        iQueries = new Hashtable(20);
        iWatchers = new ArrayList(5);
    }

    public String getDBName() {
        return iDBName;
    }

    /**
     * Acts only when the flag actually changes. Switching it off removes every session-id entry
     * (String key) from iQueries while the queries themselves stay open; the keys are collected
     * first and removed afterwards so the key enumeration is not changed while it is being walked.
     */
    public void setQueryCleanupWhenConnectionLost(boolean aEnabled) {
        boolean lFoo = iQueryCleanupWhenConnectionLost;
        iQueryCleanupWhenConnectionLost = aEnabled;
        if (lFoo != iQueryCleanupWhenConnectionLost) {
            if (!iQueryCleanupWhenConnectionLost) {
                synchronized (iQueries) {
                    List lIds = new ArrayList(10);
                    Enumeration lEnum = iQueries.keys();
                    while (lEnum.hasMoreElements()) {
                        Object lKey = lEnum.nextElement();
                        if (lKey instanceof String) {
                            lIds.add(lKey.toString());
                        }
                    }
                    for (String lId : (List<String>) lIds) {
                        iQueries.remove(lId);
                    }
                }
            }
        }
    }

    /**
     * Acts only when the flag changes. Enabling starts a daemon housekeeper that checks every
     * db.query.autoclean.min minutes (default 1) for queries idle longer than aIdleMinutes;
     * disabling stops and drops it. Calling it again with true and another idle time changes
     * nothing, because the flag is already on.
     */
    public void setQueryCleanupWhenIdle(boolean aEnabled, int aIdleMinutes) {
        boolean lFoo = iQueryCleanupWhenIdle;
        iQueryCleanupWhenIdle = aEnabled;
        if (lFoo != iQueryCleanupWhenIdle) {
            if (iQueryCleanupWhenIdle && iQueryHouseKeeper == null) {
                iQueryHouseKeeper = new TQueryHouseKeeper();
                iQueryHouseKeeper.setCheckEveryMinutes(Integer.getInteger("db.query.autoclean.min", 1));
                iQueryHouseKeeper.setIdleMinutes(aIdleMinutes);
                Thread lT = new Thread(iQueryHouseKeeper, "QueryHouseKeeper_" + System.currentTimeMillis() % 1000);
                lT.setDaemon(true);
                lT.start();
            }
            if (!iQueryCleanupWhenIdle && iQueryHouseKeeper != null) {
                iQueryHouseKeeper.Stop();
                iQueryHouseKeeper = null;
            }
        }
    }

    private boolean isKeepConnectionIds() {
        return iQueryCleanupWhenConnectionLost;
    }

    /**
     * Overridable factory for the pool; the pool name is built from the current time formatted as
     * yyyyMMddHHmmssSS.
     */
    protected TJDBCConnectionPool GetConnectionPool(long aConnectionTimeOut, int aMaxDBConnections, int aMaxNbrIdleConnections) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSS");
        return new TJDBCConnectionPool(sdf.format(new Date()), aConnectionTimeOut, aMaxDBConnections, aMaxNbrIdleConnections);
    }

    protected abstract DB_IAlerter GetAlerter();

    /**
     * Runs SetupDBSpec on a daemon thread and returns at once. iSetupThread is assigned before the
     * thread starts, so a WaitUntilStarted call made right after this one already sees it.
     */
    public void DoSetup() {
        iSetupThread = new Thread(new TSetup(), "SetupDBThread_" + System.currentTimeMillis() % 1000);
        iSetupThread.setDaemon(true);
        iSetupThread.start();
    }

    /**
     * @param aTimeout in ms
     * @return true when SetupDBThread finished
     */
    public boolean WaitUntilStarted(long aTimeout) {
        // The field is copied first because TSetup sets it to null when done. A timeout of 0 waits
        // without limit, as Thread.join does, and interruptions are ignored.
        Thread lT = iSetupThread;
        if (lT != null) {
            try {
                lT.join(aTimeout);
            }
            catch (Throwable lE) {
            }
        }
        // Also true when DoSetup was never called, since the field is then null as well.
        return iSetupThread == null;
    }

    public void AddDBProp(String aKey, String aVal) {
        iDBProps.put(aKey, aVal);
    }

    public void SetDescription(String aDesc) {
        iDBDesc = aDesc;
    }

    protected String GetDescription() {
        // Falls back to the JDBC URL when no description was set or it is empty; that URL may
        // still hold credentials, as no SafeJdbcUrl cut is applied here.
        String lDesc = iDBDesc;
        if (lDesc == null || lDesc.length() <= 0) {
            lDesc = GetDBUrl();
        }
        return lDesc;
    }

    public void EnableAlerting(boolean aAlerting) {
        iAlertingEnabled = aAlerting;
    }

    protected boolean IsAlertingEnabled() {
        return iAlertingEnabled;
    }

    public String GetDBUrl() {
        return iDBUrl;
    }

    protected void SetDBUrl(String aUrl) {
        iDBUrl = aUrl;
    }

    protected void SetDBShutDownUrl(String aUrl) {
        iDBShutDownUrl = aUrl;
    }

    protected void SetDBHost(String aHost) {
        iDBHost = aHost;
    }

    /**
     * True for an exact match ignoring case or for a case-sensitive prefix: "Derby10" matches,
     * "derby10" does not. False while iDBMS is still null.
     */
    public boolean isDerby() {
        if (sDBMSDerby.equalsIgnoreCase(iDBMS)) {
            return true;
        }
        else {
            if (iDBMS != null && iDBMS.startsWith(sDBMSDerby)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same matching rule as isDerby, applied to sDBMSMSSqlServer.
     */
    public boolean isMSSQLServer() {
        if (sDBMSMSSqlServer.equalsIgnoreCase(iDBMS)) {
            return true;
        }
        else {
            if (iDBMS != null && iDBMS.startsWith(sDBMSMSSqlServer)) {
                return true;
            }
        }
        return false;
    }

    public void CloseDown(boolean aWithWait) {
        // true becomes a wait time of 0 and false becomes -1; both are passed on to the pool's
        // ShutDown.
        CloseDown(aWithWait ? 0 : -1);
    }

    public void CloseDown(long aWaitTime) {
        // Watchers are told synchronously, on the caller's thread, before the pool is shut down.
        // Then the notifier and the housekeeper are stopped, and when a shutdown URL was set a
        // connection to it is requested; the SQLState XJ015 from that request is logged as a
        // successful closedown, while any other failure is logged at debug level only.
        sLogger.info("CloseDown");
        DoNotifyDBWatchers(new DB_TEvent(this, DB_TEvent.sOpPrepareShutDown));
        if (iConnPool != null) {
            iConnPool.ShutDown(aWaitTime);
        }
        if (iNotifier != null) {
            iNotifier.Stop();
        }
        if (iQueryHouseKeeper != null) {
            iQueryHouseKeeper.Stop();
        }
        try {
            if (iDBShutDownUrl != null) {
                sLogger.info("DB closedown:" + SafeJdbcUrl(iDBShutDownUrl));
                DriverManager.getConnection(iDBShutDownUrl);
            }
        }
        catch (SQLException lSE) {
            if ("XJ015".equals(lSE.getSQLState())) {
                sLogger.info("Successfull CloseDown for " + SafeJdbcUrl(iDBShutDownUrl) + " : " + lSE.getMessage());
            }
            else {
                sLogger.debug("Problem CloseDown for " + SafeJdbcUrl(iDBShutDownUrl), lSE);
            }
        }
        catch (Exception lE) {
            sLogger.debug("Problem CloseDown for " + SafeJdbcUrl(iDBShutDownUrl), lE);
        }
    }

    public static Driver SetupJDBCDriver(String aJarName, String aDriverClassName, String aJDBCURL) {
        // Tries three sources in order and returns the first driver that accepts aJDBCURL: one
        // already registered, the named class on the current class path, and a class loader built
        // by EG_TClassLoaderFac from aJarName. Returns null when none yields a driver.
        sLogger.info("setting up JDBC-Driver: " + aDriverClassName);
        Driver lDriver = null;
        // try to obtain driver directly first
        lDriver = TryLoadJDBCDriver(aJDBCURL, null);
        if (lDriver != null) {
            return lDriver;
        }
        lDriver = TryLoadJDBCDriver(aJDBCURL, aDriverClassName);
        if (lDriver != null) {
            return lDriver;
        }

        ClassLoader lCL = null;
        // Problems while building or inspecting the loader are only logged; LoadJDBCDriver then
        // runs with whatever loader was obtained, and with null it falls back to Class.forName on
        // the current class path.
        if (aJarName != null) {
            try {
                String lPathName = "mail.jar";
                lCL = EG_TClassLoaderFac.MakeClassLoaderForList(lPathName, aJarName, null);
                if (sLogger != null) {
                    sLogger.info("Using classloader " + lCL);
                    if (lCL != null && lCL instanceof URLClassLoader) {
                        URLClassLoader lURLCL = (URLClassLoader) lCL;
                        // Each URL of the loader is logged as present or as an expected problem,
                        // depending on whether it names an existing file; missing ones stay in the
                        // loader.
                        URL[] lURLArr = lURLCL.getURLs();

                        if (lURLArr != null) {
                            for (int j = 0; j < lURLArr.length; j++) {
                                if (new File(lURLArr[j].toURI()).exists()) {
                                    sLogger.info("added to classpath(jdbc-1):" + lURLArr[j].toString());
                                }
                                else {
                                    sLogger.error("problems expected on add to classpath(jdbc-1) for " + lURLArr[j].toString());
                                }
                            }
                        }
                    }
                }
            }
            catch (Throwable lE) {
                if (sLogger != null) {
                    sLogger.error("", lE);
                }
            }
        }
        return LoadJDBCDriver(lCL, aDriverClassName, aJDBCURL);
    }

    /**
     * Unless the driver is already available, loads the driver class via a classloader over the given URLs,
     * after which it is wrapped in a {@link DB_TDynJDBCDriver} and registered with the {@link DriverManager}.
     * @param    aUrls   the locations to load the driver class from
     * @param    aDriverClassName   the name of the driver class
     * @param    aJDBCURL   the URL, containing the DB connection details
     * @return the {@link Driver} instance associated with the given URL
     */
    static Driver SetupJDBCDriver(URL[] aUrls, String aDriverClassName, String aJDBCURL) {
        // Same first two attempts as the jar-based variant; only when both fail is a class loader
        // built over aUrls.
        sLogger.info("setting up JDBC-Driver: " + aDriverClassName);
        Driver lDriver = null;
        // try to obtain driver directly first
        lDriver = TryLoadJDBCDriver(aJDBCURL, null);
        if (lDriver != null) {
            return lDriver;
        }
        lDriver = TryLoadJDBCDriver(aJDBCURL, aDriverClassName);
        if (lDriver != null) {
            return lDriver;
        }

        // The loader's parent is the system class loader. URLs that are not existing files are
        // logged as errors but kept; an exception while checking, such as a URL that is not a file
        // URI, ends the check silently and does not stop the load.
        URLClassLoader lCL = new URLClassLoader(aUrls);
        if (aUrls != null) {
            try {
                for (int i = 0; i < aUrls.length; i++) {
                    if (new File(aUrls[i].toURI()).exists()) {
                        sLogger.info("added to classpath(jdbc-2):" + aUrls[i].toString());
                    }
                    else {
                        sLogger.error("problems expected on add to classpath(jdbc-2) for " + aUrls[i].toString());
                    }
                }
            }
            catch (Throwable e) {
            }
        }

        return LoadJDBCDriver(lCL, aDriverClassName, aJDBCURL);
    }

    private static Driver TryLoadJDBCDriver(String aJDBCURL, String aDriverClassName) {
        // With a class name, that class is loaded and initialised first, ignoring any failure,
        // before DriverManager is asked for a driver accepting the URL. Every error is swallowed,
        // so the result is either a driver or null.
        Driver lDriver = null;
        if (aDriverClassName != null) {
            Class lClz = null;
            try {
                lClz = Class.forName(aDriverClassName);
            }
            catch (Throwable ee) {
            }

            if (lClz != null && sLogger != null) {
                sLogger.info("JDBC-Driver class directly available: " + lClz.getName());
            }
        }

        try {
            lDriver = DriverManager.getDriver(aJDBCURL);
        }
        catch (Throwable ee) {
        }

        if (lDriver != null && sLogger != null) {
            sLogger.info("JDBC-Driver directly available: " + lDriver.getClass().getName());
        }
        return lDriver;
    }

    private static Driver LoadJDBCDriver(ClassLoader aCL, String aDriverClassName, String aJDBCURL) {
        // Loads the class through aCL when given, else from the current class path. If
        // DriverManager still has no driver for the URL, the class is instantiated, registered
        // wrapped in DB_TDynJDBCDriver, and DriverManager is asked again.
        Class lClz = null;
        Driver lDriver = null;
        if (aDriverClassName != null) {
            try {
                if (aCL == null) {
                    lClz = Class.forName(aDriverClassName);
                }
                else {
                    lClz = Class.forName(aDriverClassName, true, aCL);
                }
                if (sLogger != null) {
                    sLogger.info("JDBC-Driver class loaded:" + lClz.getName());
                }
            }
            catch (Throwable e) {
                if (sLogger != null) {
                    sLogger.error("", e);
                }
            }
        }
        // Only a SQLException from this lookup leads to the wrapper registration; when the class
        // could not be loaded (lClz null) that branch does nothing and null is returned.
        try {
            lDriver = DriverManager.getDriver(aJDBCURL);
        }
        catch (SQLException lE) {
            if (sLogger != null) {
                sLogger.info("JDBC-Driver : starting explicit register action (wrapper) for " + aDriverClassName);
            }
            try {
                if (lClz != null) {
                    Driver lOrigDriver = (Driver) lClz.newInstance();
                    if (sLogger != null && lOrigDriver != null) {
                        sLogger.info("JDBC-Driver instance created:" + lOrigDriver.getClass().getName());
                    }
                    DriverManager.registerDriver(new DB_TDynJDBCDriver(lOrigDriver));
                    if (sLogger != null) {
                        sLogger.info("JDBC-Driver wrapper registered");
                    }
                    lDriver = DriverManager.getDriver(aJDBCURL);
                    if (sLogger != null) {
                        sLogger.info("JDBC-Driver obtained for " + SafeJdbcUrl(aJDBCURL));
                    }
                }
            }
            catch (Throwable e1) {
                if (sLogger != null) {
                    sLogger.error("Problem loading JDBC-Driver " + aDriverClassName + " for " + SafeJdbcUrl(aJDBCURL), e1);
                }
            }
        }
        return lDriver;
    }

    /**
     * Clears iSetupThread once SetupDBSpec returns normally, whether or not the database was
     * reached, so WaitUntilStarted reports completion in both cases.
     */
    private class TSetup implements Runnable {

        public void run() {
            sLogger.info("Starting SetupDBSpec ...");
            SetupDBSpec();
            iSetupThread = null;
            sLogger.info("SetupDBSpec done.");
        }
    }

    /**
     * Runs in a seperate thread.
     */
    protected void SetupDBSpec() {
        // The info statement runs only after the first connection succeeded, and dbcnv is
        // verified, or created from its XML description when absent, only while the state is
        // reachable.
        if (MakeFirstConnection()) {
            ReportDBInfo();
        }
        if (iDBState == sDBReachable) {
            iDbCnvSch = VerifyTable(sDbCnvTable);
        }
    }

    private boolean MakeFirstConnection() {
        // Borrowing makes the pool call MakeConnection; a connection moves the state to reachable,
        // which also wakes threads waiting on this object. Metadata parsing, type calculation and
        // the table-schema settings follow, and table.index defaults to the driver's
        // isCatalogAtStart when not configured.
        boolean lRes = false;
        sLogger.info("MakeFirstConnection started...");
        Connection lCon = BorrowConnection();
        if (lCon != null) {
            SetState(sDBReachable);
            try {
                // gather db-context
                sLogger.info("Fetching DB metadata...");
                DatabaseMetaData lDmd = lCon.getMetaData();
                ParseDatabaseMetaData(lDmd);
                CalcDBMSTypes(lCon);
                String lTmp = (String) GetDBMSInfo(sUnicodeUpdFix1Key);
                if (lTmp != null && lTmp.equals("1")) {
                    iUpdFix1 = true;
                }
                sLogger.info("Using CLOB/updFix1:" + (iCLOB ? "yes" : "no") + "/" + (iUpdFix1 ? "yes" : "no"));
                GetDBMSPropsForTableSchema();
                if (!iDBMSPropsForTableSchema.containsKey("table.index")) {
                    iDBMSPropsForTableSchema.put("table.index", new Boolean(lDmd.isCatalogAtStart()));
                }
                sLogger.info("First Connection successful; transaction isolation level:" + lCon.getTransactionIsolation());
                lRes = true;
            }
            catch (Throwable lE) {
                if (sLogger != null) {
                    sLogger.error("Problem making first connection to DB", lE);
                }
                GiveUpConnection(lCon);
                lCon = null;
            }
            // ReturnConnection ignores null, so after the failure branch this call does nothing.
            ReturnConnection(lCon);
        }
        sLogger.info("MakeFirstConnection done: " + lRes);
        return lRes;
    }

    private void ReportDBInfo() {
        Connection lCon = null;
        try {
            // Runs the optional InfoStatement setting and logs each column label and value of the
            // first row only; failures are logged and the connection is returned in every case.
            String lStatement = (String) GetDBMSInfo("InfoStatement");
            if (lStatement != null) {
                lCon = BorrowConnection();
                Statement lStm = lCon.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                ResultSet lRS = lStm.executeQuery(lStatement);
                if (lRS.next()) { // only expect one record
                    ResultSetMetaData lMd = lRS.getMetaData();
                    int lNbrCols = lMd.getColumnCount();
                    for (int i = 1; i <= lNbrCols; i++) {
                        String lColName = lMd.getColumnLabel(i);
                        Object lColVal = lRS.getObject(i);
                        sLogger.info("DB-Info " + lColName + " : " + lColVal);
                    }
                }
                lRS.close();
                lStm.close();
            }
        }
        catch (Throwable lE) {
            sLogger.error("Problem reporting db-info", lE);
        }
        finally {
            ReturnConnection(lCon);
        }
    }

    private void ParseDatabaseMetaData(DatabaseMetaData lDMD) throws Exception {
        // Fills iSchemas and the capability flags that CalcScrollConcurTypeToUse and the Supports*
        // getters expose; everything else here is only logged.
        sLogger.info("Parsing DB metadata...");
        ResultSet lRS = lDMD.getSchemas();
        ResultSetMetaData rsmd = lRS.getMetaData();
        for (; lRS.next();) {
            String[] lInfo = new String[2];
            lInfo[0] = lRS.getString(1);
            if (rsmd.getColumnCount() > 1) {
                lInfo[1] = lRS.getString(2);
            }
            else {
                lInfo[1] = null;
            }
            sLogger.debug("schema-catalog:" + lInfo[0] + " " + lInfo[1]);
            // Keys are upper-cased so later lookups ignore case; a schema whose upper-cased name
            // repeats replaces the earlier entry.
            iSchemas.put(lInfo[0].toUpperCase(), lInfo);
        }
        lRS.close();
        lRS = null;
        rsmd = null;
        sLogger.debug("----------------------------------");
        sLogger.info("DriverName:" + lDMD.getDriverName());
        sLogger.info("DriverVersion:" + lDMD.getDriverVersion());
        String lURL = lDMD.getURL();
        sLogger.info("Database url:" + lURL);
        if (lURL != null) {
            // For URLs containing ":derby" after the first character, the derby.system.home system
            // property is logged as well.
            if (lURL.indexOf(":derby") > 0) {
                String lKey = "derby.system.home";
                String lPropVal = System.getProperty(lKey);
                sLogger.info(lKey + ":" + lPropVal);
            }
        }
        sLogger.info("Database user:" + lDMD.getUserName());
        // The three SCROLL_SENSITIVE detection flags are only stored and logged here; the
        // concurrency flags below are the ones that steer result-set choices.
        iRSSSDelDetected = lDMD.deletesAreDetected(ResultSet.TYPE_SCROLL_SENSITIVE);
        sLogger.debug("deletesAreDetected:SCROLL_SENSITIVE:" + iRSSSDelDetected);
        iRSSSInsDetected = lDMD.insertsAreDetected(ResultSet.TYPE_SCROLL_SENSITIVE);
        sLogger.debug("insertsAreDetected:SCROLL_SENSITIVE:" + iRSSSInsDetected);
        iRSSSUpdDetected = lDMD.updatesAreDetected(ResultSet.TYPE_SCROLL_SENSITIVE);
        sLogger.debug("updatesAreDetected:SCROLL_SENSITIVE:" + iRSSSUpdDetected);
        boolean lTmp = lDMD.supportsDataManipulationTransactionsOnly();
        sLogger.debug("supportsDataManipulationTransactionsOnly:" + lTmp);
        iSupportsPositionedDelete = lDMD.supportsPositionedDelete();
        sLogger.debug("supportsPositionedDelete:" + iSupportsPositionedDelete);
        iSupportsSelectForUpdate = lDMD.supportsSelectForUpdate();
        sLogger.debug("supportsSelectForUpdate:" + iSupportsSelectForUpdate);
        iRSUpdForw = lDMD.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        sLogger.debug("supportsResultSetConcurrency:FORWARD_ONLY/CONCUR_UPDATABLE:" + iRSUpdForw);
        iRSUpdInSens = lDMD.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        sLogger.debug("supportsResultSetConcurrency:SCROLL_INSENSITIVE/CONCUR_UPDATABLE:" + iRSUpdInSens);
        iRSUpdSens = lDMD.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        sLogger.debug("supportsResultSetConcurrency:SCROLL_SENSITIVE/CONCUR_UPDATABLE:" + iRSUpdSens);
        iRSReadForw = lDMD.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        sLogger.debug("supportsResultSetConcurrency:FORWARD_ONLY/CONCUR_READ_ONLY:" + iRSReadForw);
        iRSReadInSens = lDMD.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        sLogger.debug("supportsResultSetConcurrency:SCROLL_INSENSITIVE/CONCUR_READ_ONLY:" + iRSReadInSens);
        iRSReadSens = lDMD.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
        sLogger.debug("supportsResultSetConcurrency:SCROLL_SENSITIVE/CONCUR_READ_ONLY:" + iRSReadSens);
        sLogger.debug("getDefaultTransactionIsolation:" + lDMD.getDefaultTransactionIsolation());
    }

    protected void SetDBMSInfo(String aDBMS, BG_TTree aDBMSInfo) {
        // iDBHost must already be set, because UseHostAsDirIfSpecified at the end rewrites it from
        // the new settings. For sDBMSMSSqlServer, matched exactly and case-sensitively here unlike
        // isMSSQLServer, UnicodePrefix defaults to "n" and a SUBSTR-to-SUBSTRING entry is added
        // before WhenDBMSInfoSet reads the prefix, so iUseNString becomes true unless NString is
        // marked SQLFeatureNotImplemented.
        iDBMS = aDBMS;
        iDBMSInfo = aDBMSInfo;
        if (sDBMSMSSqlServer.equals(iDBMS)) {
            // use 'n'-prefixed unicode types unless a prefix is configured
            String lVal = (String) iDBMSInfo.GetDataOfChild(sUnicodePrefixKey, '/');
            if (lVal == null) {
                iDBMSInfo.Add(sUnicodePrefixKey, new BG_TTree("n"));
            }
            iDBMSInfo.Add("BuiltinFunction-SUBSTR", new BG_TTree("SUBSTRING"));
        }
        WhenDBMSInfoSet();
        UseHostAsDirIfSpecified();
    }

    public void OverruleDBMSInfo(BG_TTree aDBMSInfo) {
        // Merges aDBMSInfo into the existing tree and does nothing when either tree is null, so
        // SetDBMSInfo must come first. WhenDBMSInfoSet runs again afterwards, but the host
        // handling does not, and the cached data types and table-schema settings keep their
        // earlier values once built.
        if (aDBMSInfo == null) {
            return;
        }
        if (iDBMSInfo == null) {
            return;
        }
        String[] lKeys = aDBMSInfo.GetChildrenList();
        for (int i = 0; i < lKeys.length; i++) {
            Object lData = aDBMSInfo.GetDataOfChild(lKeys[i], '/');
            BG_TTree lOriVal = iDBMSInfo.GetChild(lKeys[i]);
            // A child without data is taken as a subtree and replaces the existing child as a
            // whole; a child with data overwrites the data of the existing node or is added as a
            // new leaf. Example: overruling Schema with "@USER@" changes only that node's data.
            if (lData == null) { // a tree
                BG_TTree lSubTree = aDBMSInfo.GetChild(lKeys[i]);
                if (lSubTree != null) {
                    if (lOriVal != null) {
                        iDBMSInfo.Remove(lKeys[i]);
                    }
                    iDBMSInfo.Add(lKeys[i], (BG_TTree) lSubTree);
                }
            }
            else {
                if (lOriVal == null) {
                    iDBMSInfo.Add(lKeys[i], new BG_TTree(lData));
                }
                else {
                    lOriVal.SetData(lData);
                }
            }
        }
        WhenDBMSInfoSet();
    }

    private void WhenDBMSInfoSet() {
        // Reads CheckForDeletedRows and UnicodePrefix; a non-empty prefix turns iUseNString on and
        // the NString value SQLFeatureNotImplemented turns it off again, the latter winning when
        // both are present. Values of the wrong type make the casts throw ClassCastException.
        if (iDBMSInfo == null) {
            return;
        }
        Boolean lYNCheckForDeletedRows = (Boolean) iDBMSInfo.GetDataOfChild(sCheckForDeletedRowsKey, '/');
        if (lYNCheckForDeletedRows != null) {
            iCheckForDeletedRows = lYNCheckForDeletedRows;
        }
        String lUnicodePrefix = (String) iDBMSInfo.GetDataOfChild(sUnicodePrefixKey, '/');
        if (lUnicodePrefix != null && lUnicodePrefix.length() > 0) {
            iUseNString = true;
        }
        if ("SQLFeatureNotImplemented".equals(iDBMSInfo.GetDataOfChild("NString", '/'))) {
            iUseNString = false;
        }
    }

    /**
     * Routes to the national-character JDBC method when iUseNString is set and to the plain one
     * otherwise; the three methods below follow the same rule, so callers need not know which the
     * DBMS supports.
     */
    public final void setNString(PreparedStatement aPStm, int i, String aValue) throws SQLException {
        if (iUseNString) {
            aPStm.setNString(i, aValue);
        }
        else {
            aPStm.setString(i, aValue);
        }
    }

    public final String getNString(ResultSet aRS, int i) throws SQLException {
        if (iUseNString) {
            return aRS.getNString(i);
        }
        else {
            return aRS.getString(i);
        }
    }

    public final void setNCharacterStream(PreparedStatement aPStm, int i, Reader aRead, int len) throws SQLException {
        if (iUseNString) {
            aPStm.setNCharacterStream(i, aRead, len);
        }
        else {
            aPStm.setCharacterStream(i, aRead, len);
        }
    }

    public final Reader getNCharacterStream(ResultSet aRS, int i) throws SQLException {
        if (iUseNString) {
            return aRS.getNCharacterStream(i);
        }
        else {
            return aRS.getCharacterStream(i);
        }
    }

    public void AddDBWatcher(DB_IWatcher aDW) {
        // Duplicates are kept, so a watcher added twice receives every event twice; the list is
        // changed here without taking its lock.
        iWatchers.add(aDW);
    }

    public void RemoveDBWatcher(DB_IWatcher aDW) {
        // Waits while DoNotifyDBWatchers holds the list lock, so a removal never happens in the
        // middle of a delivery from another thread.
        synchronized (iWatchers) {
            iWatchers.remove(aDW);
        }
    }

    protected void NotifyDBWatchers(DB_TEvent aEvent) {
        // Delivery is asynchronous: events go to a queue drained by one daemon TNotifier thread,
        // created on first use and named after iDBName. Callers such as BorrowConnection therefore
        // return before any watcher runs.
        if (iNotifier == null) { // actually: only one 
            long lTimeRef = System.currentTimeMillis() % 1000;
            iNotifier = new TNotifier(iDBName + "_Notifier_" + lTimeRef);
            iNotifier.Start();
        }
        iNotifier.Submit(aEvent);
    }

    private void DoNotifyDBWatchers(DB_TEvent aEvent) {
        // Calls each watcher in registration order on the current thread while holding the list
        // lock; an exception from a watcher stops the loop and reaches the caller, whereas
        // TNotifier catches and logs it.
        synchronized (iWatchers) {
            for (int i = 0; i < iWatchers.size(); i++) {
                DB_IWatcher lW = (DB_IWatcher) iWatchers.get(i);
                lW.HandleEvent(aEvent);
            }
        }
    }

    public void SendAlert(String aSubject, String aMessage, Exception aE) {
        // Short form: aSubject becomes the alert message and aMessage the detailed message, with
        // no class, parameters or correlators.
        SendAlert(null, aSubject, null, aMessage, null, aE);
    }

    public void SendAlert(String aClass, String aMessage, Vector aParams, String aDetailedMessage, Vector aCorrelators, Exception aE) {
        // Dropped silently when alerting is disabled or GetAlerter returns null.
        if (!iAlertingEnabled) {
            return;
        }
        DB_IAlerter lA = GetAlerter();
        if (lA != null) {
            lA.SendAlert(aClass, aMessage, aParams, aDetailedMessage, aCorrelators, aE);
        }
    }

    protected synchronized void SetState(byte aNewState) {
        // Same as the three-argument form without message or exception, so an alert raised by it
        // carries neither.
        SetState(aNewState, null, null);
    }

    protected synchronized void SetState(byte aNewState, String aMessage, Exception aE) {
        // Logs the change, stores the state and wakes every thread waiting on this object in
        // WaitUntilReachable or WaitUntilInitialized. An alert goes out only on entering
        // sDBUnKnown or sDBUnReachable from a different state, so repeated failures while
        // unreachable alert once.
        sLogger.info("Changing DBState from " + iDBState + " to " + aNewState);
        byte lOld = iDBState;
        iDBState = aNewState;
        notifyAll();
        if ((iDBState == sDBUnKnown) || (iDBState == sDBUnReachable)) {
            if (lOld != iDBState) {
                SendAlert(null, aMessage, aE);
            }
        }
    }

    /**
     * @return true if DBState==sDBReachable
     */
    public synchronized boolean WaitUntilReachable(long aTimeOut) {
        // Returns at once in the unreachable state. With aTimeOut above 0 it waits at most once,
        // so any SetState call ends the wait even if the new state is not reachable; with 0 it
        // keeps waiting until the state becomes reachable.
        if (iDBState != sDBUnReachable) {
            while (iDBState != sDBReachable) {
                try {
                    wait(aTimeOut);
                    if (aTimeOut > 0) {
                        break;
                    }
                }
                catch (Throwable e) {
                }
            }
        }
        return iDBState == sDBReachable;
    }

    private synchronized boolean WaitUntilInitialized(long aTimeOut) {
        // With a positive timeout it waits at most once; with 0 it waits until some SetState call
        // leaves sDBUnInitialized. The result tells whether that state has been left.
        while (iDBState == sDBUnInitialized) {
            try {
                wait(aTimeOut);
                if (aTimeOut > 0) {
                    break;
                }
            }
            catch (Throwable e) {
            }
        }
        return iDBState != sDBUnInitialized;
    }

    public void SanityCheck(String aLogPrefix) throws Exception {
        // Reachable returns at once. While uninitialised it waits up to 25 seconds once and fails
        // if the state is still uninitialised or unknown. Otherwise it waits up to 100 ms for
        // reachability; sDBUnReachable (3) makes WaitUntilReachable return at once, so the
        // exception message ends with "(State=3)".
        if (iDBState == sDBReachable) {
            return;
        }
        if (iDBState == sDBUnInitialized) {
            WaitUntilInitialized(25000);
            if (iDBState == sDBUnInitialized || iDBState == sDBUnKnown) {
                throw new Exception(aLogPrefix + "Connection to Database stays uninitialized.");
            }
        }
        if (iDBState == sDBReachable) {
            return;
        }
        WaitUntilReachable(100);
        if (iDBState != sDBReachable) { // so, we should be unreachable
            String lErr = "-SC: No connection to database within Timeout. (State=" + iDBState + ")";
            throw new Exception(aLogPrefix + lErr);
        }
    }

    /**
     * When {@link #sHostIsDirKey} is set, turns {@link #iDBHost} into a directory path; when {@link #sHostAsPropKey}
     * names a property, sets that system-property to the value of {@link #iDBHost}.
     */
    private void UseHostAsDirIfSpecified() {
        if (iDBMSInfo == null) {
            return;
        }
        try {
            // HostAsProp must name a property as a String and HostIsDir must hold a Boolean, or
            // the casts throw and the whole step is only logged.
            String lPropName = (String) iDBMSInfo.GetDataOfChild(sHostAsPropKey, '/');
            Boolean lHostIsDir = (Boolean) iDBMSInfo.GetDataOfChild(sHostIsDirKey, '/');
            String lDBHost = iDBHost;
            if (lHostIsDir != null && lHostIsDir.booleanValue() && lDBHost != null) {
                // lLastSlash holds the first separator position. A host that is exactly one
                // separator becomes the empty string; a host with no separator is replaced by a
                // new folder under user.home (or c:\temp when unset) named after iDBMS and the
                // current time, e.g. "mydb" with iDBMS "Derby" becomes
                // <user.home>/Derby/<yyyyMMddHHmmss>/; any other host is kept. Non-empty results
                // end with a separator.
                int lLastSlash = lDBHost.indexOf(File.separatorChar);
                if (lLastSlash == 0 && lDBHost.length() == 1) {
                    iDBHost = "";
                }
                else {
                    if (lLastSlash < 0) {
                        // no dir at all
                        String lUsrWrkDir = System.getProperty("user.home", "c:\\temp") + File.separator + iDBMS + File.separator + DateStr();
                        File lUsrWrkDirF = new File(lUsrWrkDir);
                        if (!lUsrWrkDirF.exists()) {
                            lUsrWrkDirF.mkdirs();
                        }
                        iDBHost = lUsrWrkDir;
                    }
                    if (!iDBHost.endsWith(File.separator)) {
                        iDBHost = iDBHost + File.separator;
                    }
                }
            }
            // The property is set even when HostIsDir is off, and then holds the host exactly as
            // given.
            if (lPropName != null && iDBHost != null) {
                System.getProperties().put(lPropName, iDBHost);
                if (sLogger != null) {
                    sLogger.info("Setting " + lPropName + " to " + iDBHost);
                }
            }
        }
        catch (Throwable lE) {
            sLogger.error("", lE);
        }
    }

    public Object GetDBMSInfo(String aKey) {
        // Null when no settings tree was set or the key is absent; the key is resolved by BG_TTree
        // with '/' passed as separator.
        Object lRes = null;
        if (iDBMSInfo != null) {
            lRes = iDBMSInfo.GetDataOfChild(aKey, '/');
        }
        return lRes;
    }

    public String GetDBMS() {
        return iDBMS;
    }

    private BG_TTree GetDBMSInfoSubTree(String aKey) {
        // Returns the child node itself, used where a setting is a subtree of entries rather than
        // one value.
        BG_TTree lRes = null;
        if (iDBMSInfo != null) {
            lRes = iDBMSInfo.GetChild(aKey);
        }
        return lRes;
    }

    public boolean IsCheckForDeletedRowsAllowed() {
        return iCheckForDeletedRows;
    }

    public boolean SupportsPositionedDeletes() {
        return iSupportsPositionedDelete;
    }

    public boolean SupportsSelectForUpdate() {
        return iSupportsSelectForUpdate;
    }

    private boolean isUseLikeNMdf() {
        // Needs iDBMSInfo to be set, unlike GetDBMSInfo; only the string "1" turns the option on.
        return "1".equals(iDBMSInfo.GetDataOfChild(sUseLikeNMdf, '/'));
    }

    public String AsWhereClauseString(DB_TFilterSet lFS) {
        // Builds the WHERE text from the filter set with table-qualified column names and passes
        // the DBMS's UseLikeNMdf option on; the two-argument form lets the caller drop the table
        // names.
        return lFS.AsWhereClauseString(true, isUseLikeNMdf());
    }

    public String AsWhereClauseString(DB_TFilterSet lFS, boolean aWithTableName) {
        return lFS.AsWhereClauseString(aWithTableName, isUseLikeNMdf());
    }

    public int[] CalcScrollConcurTypeToUse(int aRSType, int aConcurType) {
        // Returns {resultSetType, concurrency} adapted to what the driver reported in
        // ParseDatabaseMetaData, giving up scroll sensitivity first and updatability last.
        // Example: SCROLL_SENSITIVE/UPDATABLE without updatable scroll support but with updatable
        // forward-only support gives FORWARD_ONLY/UPDATABLE; with no updatable support at all it
        // becomes read-only and stays sensitive if readable sensitive results are supported.
        int[] lRes = new int[2];
        lRes[0] = aRSType;
        lRes[1] = aConcurType;

        if (aRSType == ResultSet.TYPE_FORWARD_ONLY && aConcurType == ResultSet.CONCUR_READ_ONLY) {
            // we override resultset-type here
            String lTmp = (String) GetDBMSInfo(sScrollForward);
            if (lTmp != null && lTmp.equals("0")) {
                lRes[0] = ResultSet.TYPE_SCROLL_INSENSITIVE;
            }
        }

        if (lRes[1] == ResultSet.CONCUR_READ_ONLY) {
            if (lRes[0] == ResultSet.TYPE_FORWARD_ONLY) {
                if (!iRSReadForw) {
                    sLogger.warn("strongly advised to use another driver/dbms (1)");
                }
                // ok; nothing to do
            }
            else if (lRes[0] == ResultSet.TYPE_SCROLL_INSENSITIVE) {
                if (!iRSReadInSens) {
                    if (iRSReadForw) {
                        lRes[0] = ResultSet.TYPE_FORWARD_ONLY;
                    }
                    else {
                        // we're out of luck
                        sLogger.warn("strongly advised to use another driver/dbms (2)");
                    }
                }
            }
            else if (lRes[0] == ResultSet.TYPE_SCROLL_SENSITIVE) {
                if (!iRSReadSens) {
                    if (iRSReadInSens) {
                        lRes[0] = ResultSet.TYPE_SCROLL_INSENSITIVE;
                    }
                    else if (iRSReadForw) {
                        lRes[0] = ResultSet.TYPE_FORWARD_ONLY;
                    }
                    else {
                        // we're out of luck
                        sLogger.warn("strongly advised to use another driver/dbms (3)");
                    }
                }
            }
        }
        else if (lRes[1] == ResultSet.CONCUR_UPDATABLE) {
            if (lRes[0] == ResultSet.TYPE_FORWARD_ONLY) {
                // Forward-only updatable without support keeps forward-only but drops to read-only
                // when read-only forward is supported; otherwise the request is left unchanged
                // apart from the warning.
                if (!iRSUpdForw) {
                    sLogger.warn("strongly advised to use another driver/dbms (4)");
                    if (iRSReadForw) {
                        lRes[1] = ResultSet.CONCUR_READ_ONLY;
                    }
                }
            }
            else if (lRes[0] == ResultSet.TYPE_SCROLL_INSENSITIVE) {
                if (!iRSUpdInSens) {
                    if (iRSUpdForw) {
                        lRes[0] = ResultSet.TYPE_FORWARD_ONLY;
                    }
                    else {
                        // we're out of luck
                        sLogger.warn("strongly advised to use another driver/dbms (5)");
                        lRes[1] = ResultSet.CONCUR_READ_ONLY;
                        if (!iRSReadInSens) {
                            lRes[0] = ResultSet.TYPE_FORWARD_ONLY;
                        }
                    }
                }
            }
            else if (lRes[0] == ResultSet.TYPE_SCROLL_SENSITIVE) {
                if (!iRSUpdSens) {
                    if (iRSUpdInSens) {
                        lRes[0] = ResultSet.TYPE_SCROLL_INSENSITIVE;
                    }
                    else if (iRSUpdForw) {
                        lRes[0] = ResultSet.TYPE_FORWARD_ONLY;
                    }
                    else {
                        // we're out of luck
                        sLogger.warn("strongly advised to use another driver/dbms (6)");
                        lRes[1] = ResultSet.CONCUR_READ_ONLY;
                        if (!iRSReadSens) {
                            if (iRSReadInSens) {
                                lRes[0] = ResultSet.TYPE_SCROLL_INSENSITIVE;
                            }
                            else {
                                lRes[0] = ResultSet.TYPE_FORWARD_ONLY;
                            }
                        }
                    }
                }
            }
        }

        if (sLogger.isDebugEnabled()) {
            // Logged only when the result differs from the request, for example
            // "SCROLL_SENSITIVE/READ_ONLY" changed to "FORWARD_ONLY/READ_ONLY".
            if (lRes[0] != aRSType || lRes[1] != aConcurType) {
                sLogger.debug(".... changed scrollType from " + RSType2Str(aRSType, aConcurType) + " to " + RSType2Str(lRes[0], lRes[1]));
            }
        }
        return lRes;
    }

    public Connection BorrowConnection() {
        // May return null. The pool's CheckOut decides whether a free connection is reused or a
        // new one is created through CreateResource and MakeConnection. A null result queues an
        // sOpNoConnCreated event for the watchers. Each borrowed connection must go back through
        // ReturnConnection or, after a failure, GiveUpConnection.
        Connection lConn = (Connection) iConnPool.CheckOut();
        if (sLogger.isDebugEnabled()) {
            sLogger.debug("BorrowConnection:used:" + iConnPool.GetNumberOfCheckedOut() + " unused:" + iConnPool.GetNumberOfFree());
        }
        if (lConn == null) {
            NotifyDBWatchers(new DB_TEvent(this, DB_TEvent.sOpNoConnCreated));
        }
        return lConn;
    }

    public void ReturnConnection(Connection aCon) {
        // Null is ignored, so callers can always call this in a finally block after setting a
        // discarded connection to null.
        if (aCon != null) {
            iConnPool.CheckIn(aCon);
        }
        if (sLogger.isDebugEnabled()) {
            sLogger.debug("ReturnConnection:used:" + iConnPool.GetNumberOfCheckedOut() + " unused:" + iConnPool.GetNumberOfFree());
        }
    }

    public void GiveUpConnection(Connection aCon) {
        // Removes the connection from the pool for good and closes it if still open. Watchers get
        // an sOpException event only when the connection was found already closed or isClosed
        // failed; closing an open connection, even if close itself throws, raises no event.
        if (aCon == null) {
            return;
        }
        iConnPool.ThrowOut(aCon);
        boolean lClosed = true;
        try {
            lClosed = aCon.isClosed();
            if (lClosed == false) {
                aCon.close();
            }
            else {
                sLogger.info("A DataBase Connection was unexpectedly closed.");
            }
        }
        catch (Throwable lE) {
            if (sLogger != null) {
                sLogger.error("", lE);
            }
        }
        if (sLogger.isDebugEnabled()) {
            sLogger.debug("GiveUpConnection:used:" + iConnPool.GetNumberOfCheckedOut() + " unused:" + iConnPool.GetNumberOfFree());
        }
        if (lClosed) {
            NotifyDBWatchers(new DB_TEvent(this, DB_TEvent.sOpException));
        }
    }

    /**
     * a {@link TJDBCConnectionPool} can make new connections on behalf of the DB_TDB-class
     * @param aRetry when true, a database that is locked or in use is retried once
     * @return the new connection or null
     */
    private Connection MakeConnection(boolean aRetry) {
        // Called by the pool through CreateResource with aRetry true. While uninitialised it first
        // waits up to 10 seconds once, unless another thread changes the state earlier; this also
        // applies to the first connection made by the setup thread itself.
        if (iDBState == sDBUnInitialized) {
            WaitUntilInitialized(10000);
        }
        // In the unknown or unreachable state only the call with aRetry true gets through, so the
        // pool can still probe a lost database; the delayed second call with aRetry false is then
        // refused at once.
        if (iDBState == sDBUnKnown && !aRetry) { // in this state no new connections can be made
            return null;
        }
        if (iDBState == sDBUnReachable && !aRetry) { // in this state no new connections can be made
            return null;
        }
        Connection lCon = null;
        boolean lDoRetry = false;
        String lErr = "";
        String lLockFileText = "NIOLockFile";
        String lAlreadyInUseText = "in use";
        boolean lRes = false;
        try {
            // The first failure of any kind is swallowed and the attempt repeated once after 2
            // seconds; only an exception from this second attempt reaches the handler below.
            try {
                lCon = DriverManager.getConnection(iDBUrl, iDBProps);
            }
            catch (Throwable e) {
                // second best effort to solve ....
            }
            if (lCon == null) {
                try {
                    Thread.sleep(2000);
                }
                catch (Throwable ee) {
                }
                lCon = DriverManager.getConnection(iDBUrl, iDBProps);
            }
        }
        catch (SQLException lSE) {
            lRes = true;
            lErr = lSE.getMessage();
            if (aRetry && lErr != null) {
                if (lErr.indexOf(lLockFileText) >= 0) {
                    lRes = false;
                }
                else if (lErr.indexOf(lAlreadyInUseText) >= 0) {
                    lRes = false;
                }
            }
            if (aRetry && lRes) {
                SQLException lSE2 = lSE;
                while (lSE2.getNextException() != null) {
                    lSE2 = lSE2.getNextException();
                }
                if ("XSDB6".equals(lSE2.getSQLState())) {
                    lRes = false;
                }
            }
            if (lRes) {
                String lStr = "Connection to database could not be made.";
                sLogger.error(lErr + SafeJdbcUrl(iDBUrl), lSE);
                SetState(sDBUnReachable, lStr, lSE);
                if (iAlertingEnabled == false) {
                    sLogger.error("Connecting failed to " + SafeJdbcUrl(iDBUrl));
                }
            }
            else {
                lDoRetry = true;
            }
        }
        if (lDoRetry) {
            sLogger.warn("Retrying MakeConnection to " + SafeJdbcUrl(iDBUrl) + " err:" + lErr);
            try {
                Thread.sleep(6000);
            }
            catch (Throwable ee) {
            }
            lCon = MakeConnection(false);
        }
        return lCon;
    }

    public boolean IsOnLine() throws SQLException {
        // Opens and closes a fresh connection outside the pool; it returns true or throws the
        // SQLException, never false.
        DriverManager.getConnection(iDBUrl, iDBProps).close();
        Connection lCon = null;
        return true;
    }

    private String CalcCatalogValue(Connection aCon) throws SQLException {
        // The configured Catalogue wins; the literal "null" means no catalogue filter, and an
        // unset value means the connection's current catalogue.
        String s = (String) GetDBMSInfo(sCatalogueKey);
        if ("null".equals(s)) {
            s = null;
        }
        else if (s == null) {
            s = aCon.getCatalog();
        }
        return s;
    }

    private String CalcColumnPattern() {
        // ColumnPattern defaults to "%", matching every column; the literal "null" turns the
        // pattern into Java null.
        String s = (String) GetDBMSInfo("ColumnPattern");
        if ("null".equals(s)) {
            s = null;
        }
        else if (s == null) {
            s = "%";
        }
        return s;
    }

    private String CalcSchemaValue() {
        // Unset means "%" for any schema; "null" means null; "@user@" and "@USER@" take the user
        // connection property as given or upper-cased, or null if absent; any other value is used
        // literally. Example: "@USER@" with user "app" gives "APP".
        String s = (String) GetDBMSInfo(sSchemaKey);
        if (s == null) {
            s = "%";
        }
        else if (s.equals("null")) {
            s = null;
        }
        else if (s.equals("@user@")) {
            String lTmp = (String) iDBProps.get("user");
            if (lTmp != null) {
                s = lTmp;
            }
            else {
                s = null;
            }
        }
        else if (s.equals("@USER@")) {
            String lTmp = (String) iDBProps.get("user");
            if (lTmp != null) {
                s = lTmp.toUpperCase();
            }
            else {
                s = null;
            }
        }
        return s;
    }

    public ResultSet getBestRowIdentifier(Connection aCon, String aTableName) throws Exception {
        // Uses the same catalogue and schema rules as GetTableSchema, transaction scope and no
        // nullable columns; the caller must close the returned ResultSet.
        String lCatalog = CalcCatalogValue(aCon);
        String lSchemaName = CalcSchemaValue();
        return aCon.getMetaData().getBestRowIdentifier(lCatalog, lSchemaName, aTableName, DatabaseMetaData.bestRowTransaction, false);
    }

    public DB_TTableSchema GetTableSchema(Connection aCon, String aName) {
        return GetTableSchema(aCon, aName, true);
    }

    public DB_TTableSchema GetTableSchema(Connection aCon, String aName, boolean aSkipSystemIndices) {
        // Reads the live columns and indices of one table from JDBC metadata into a new
        // DB_TTableSchema. An absent table yields a schema with no columns rather than null, and
        // any error is logged and the partial schema returned.
        String lName = aName;
        DB_TTableSchema lRes = new DB_TTableSchema(lName, GetDBMSPropsForTableSchema());
        try {
            String lCatalog = CalcCatalogValue(aCon);
            String lSchemaName = CalcSchemaValue();
            String lCP = CalcColumnPattern();
            sLogger.debug("Using catalogue:" + lCatalog);
            DatabaseMetaData lDmd = aCon.getMetaData();
            if (sLogger.isDebugEnabled()) {
                sLogger.debug("Looking up metadata for table: " + aName + "(catalog: " + lCatalog + " schema: " + lSchemaName + ")");
            }

            boolean lFound = false;
            // Up to four column lookups: the name as given, then upper-cased, and if both find
            // nothing while the schema is null, both again after splitting "schema.table" at the
            // first dot. Example: "APP.ORDERS" with Schema "null" is retried as schema APP and
            // table ORDERS.
            for (int lSchemaOrTable = 0; lSchemaOrTable < 2; lSchemaOrTable++) {
                for (int lLtUc = 0; lLtUc < 2; lLtUc++) {
                    String lTmp = (lLtUc == 0) ? lName : lName.toUpperCase();
                    lFound = false;
                    ResultSet lRS = lDmd.getColumns(lCatalog, lSchemaName, lTmp, lCP);
                    while (lRS.next()) {
                        lFound = true;
                        // The schema of the matched rows replaces a pattern such as "%" and is
                        // used afterwards for the index lookup.
                        lSchemaName = lRS.getString(2);
                        String lColName = lRS.getString(4);
                        short lColType = lRS.getShort(5);
                        String lTypeName = lRS.getString(6);
                        int lColWidth = lRS.getInt(7);
                        sLogger.debug("Column:" + lColName + " " + lColType + " " + lTypeName);
                        DB_TTableSchema.TTableColumn lTmpCol = lRes.AddColumn(lColName, lColType, lTypeName, lColWidth);
                        // On sDBMSMSSqlServer (compared ignoring case) the nvarchar, nchar and
                        // ntext types mark a column as Unicode; under isDerby() any type name
                        // containing "char" does.
                        if (sDBMSMSSqlServer.equalsIgnoreCase(iDBMS)) {
                            if ("nvarchar".equalsIgnoreCase(lTypeName) || "nchar".equalsIgnoreCase(lTypeName) || "ntext".equalsIgnoreCase(lTypeName)) {
                                lTmpCol.setUnicode();
                            }
                        }
                        else if (isDerby()) {
                            if (lTypeName.toLowerCase().indexOf("char") >= 0) {
                                lTmpCol.setUnicode();
                            }
                        }
                    }
                    lRS.close();
                    if (lFound) {
                        break;
                    }
                }// for ltLcUc
                if (lFound) {
                    break;
                }
                // maybe table-name is schema.table
                int lDotPos = lName.indexOf('.');
                if (lSchemaName == null && lDotPos > 0) {
                    lSchemaName = lName.substring(0, lDotPos);
                    lName = lName.substring(lDotPos + 1);
                    lRes.SetTableName(lName);
                }
                else {
                    break;
                }
            } // for lSchemaOrTable
            // Indices are only looked up once columns were found, again trying the table name as
            // given and then upper-cased.
            if (lRes.GetAntColumns() > 0) { // table found, so look for indices
                Pattern lIdxColNamPat = null;
                // IdxColNamPat and IdxColNamLookUp are optional settings. Index columns whose
                // reported name matches the pattern are resolved with the lookup statement, bound
                // with index name and ordinal; when it returns a row, its name with double quotes
                // removed is used and the column is taken as descending ("D"). Lookup failures
                // keep the reported name.
                String lIdxColNam = (String) GetDBMSInfo("IdxColNamPat");
                String lIdxColNamLookUp = (String) GetDBMSInfo("IdxColNamLookUp");
                if (lIdxColNam != null) {
                    lIdxColNamPat = Pattern.compile(lIdxColNam);
                }

                sLogger.debug("TABLE:INDICES:" + lName + ":using schema " + lSchemaName);
                DB_TTableSchema.TTableIndex lTmpIdx = null;
                for (int lLtUc = 0; lLtUc < 2; lLtUc++) {
                    String lTableName = (lLtUc == 0) ? lName : lName.toUpperCase();
                    lFound = false;
                    ResultSet lRS = lDmd.getIndexInfo(lCatalog, lSchemaName, lTableName, false, false);
                    while (lRS.next()) { // catalog,schema,table,nonunique,indexqualify,indexname,type,ordinal,colname,ascdesc,cardinality,pages,filter
                        lFound = true;
                        boolean lUnique = !lRS.getBoolean(4);
                        String lIdxName = lRS.getString(6);
                        // Rows without an index name are skipped, and with aSkipSystemIndices so
                        // are the indices DB_TTableSchema classes as system-defined.
                        if (lIdxName == null || aSkipSystemIndices && lRes.IsSystemDefinedIndex(lIdxName)) {
                            continue;
                        }
                        short lOrdinal = lRS.getShort(8);
                        String lColNam = lRS.getString(9);
                        String lColOrder = lRS.getString(10);
                        if (lIdxColNamPat != null && lIdxColNamPat.matcher(lColNam).matches()) {
                            // the real column name is looked up for matching (expression-)columns
                            PreparedStatement lColNamLookUpPStm = null;
                            ResultSet lColNamLookUpRS = null;
                            try {
                                lColNamLookUpPStm = aCon.prepareStatement(lIdxColNamLookUp);
                                lColNamLookUpPStm.setString(1, lIdxName);
                                lColNamLookUpPStm.setShort(2, lOrdinal);
                                lColNamLookUpRS = lColNamLookUpPStm.executeQuery();
                                if (lColNamLookUpRS.next()) {
                                    lColOrder = "D";
                                    lColNam = lColNamLookUpRS.getString(1);
                                    lColNam = lColNam.replaceAll("\\\"", "");
                                }
                            }
                            catch (Throwable ee) {
                            }
                            finally {
                                if (lColNamLookUpRS != null) {
                                    try {
                                        lColNamLookUpRS.close();
                                    }
                                    catch (Throwable ee) {
                                    }
                                }
                                if (lColNamLookUpPStm != null) {
                                    try {
                                        lColNamLookUpPStm.close();
                                    }
                                    catch (Throwable ee) {
                                    }
                                }
                            }
                        }
                        // A new index entry starts whenever the index name differs from the
                        // previous row's; this relies on getIndexInfo listing the rows of one
                        // index together, ordered by ordinal.
                        if (lTmpIdx == null || lTmpIdx.getName().equals(lIdxName) == false) {
                            lTmpIdx = lRes.AddIndex(lIdxName, lUnique);
                        }
                        lTmpIdx.AddColumn(lColNam, lColOrder);
                    }
                    lRS.close();
                    if (lFound) {
                        break;
                    }
                } // for ltLcUc
            } // if lRes.GetAntCOlumns
            // If nothing was found and the name starts with iDBName plus a dot, the lookup runs
            // again on the rest; e.g. "shop.orders" in database "shop" becomes "orders".
            if (lRes.GetAntColumns() <= 0) {
                if (aName.startsWith(iDBName + ".")) { // so there is a context that could be removed to find a table
                    String lTmpName = aName.substring(iDBName.length() + 1);
                    if (lTmpName.length() > 0) {
                        lRes = GetTableSchema(aCon, lTmpName, aSkipSystemIndices);
                    }
                }
            }
            if (lRes.GetAntColumns() <= 0) {
                sLogger.warn("No metadata found for table: " + aName + "(catalog: " + lCatalog + " schema: " + lSchemaName + ")");
            }
        }
        catch (Throwable lE) {
            if (sLogger != null) {
                sLogger.error("Problem obtaining TableSchema for " + aName + "(" + SafeJdbcUrl(iDBUrl) + ")", lE);
            }
        }
        return lRes;
    }

    protected DB_TTableSchema GetTableSchema(File aFile) throws Exception {
        // Builds the desired schema from an XML description, using the same DBMS settings as the
        // live-schema reader so that both can be compared.
        Document lDoc = File2JDocument(aFile);
        return new DB_TTableSchema(lDoc.getRootElement(), GetDBMSPropsForTableSchema());
    }

    protected DB_TTableSchema GetTableSchema(Document aDoc) throws Exception {
        return new DB_TTableSchema(aDoc.getRootElement(), GetDBMSPropsForTableSchema());
    }

    public Document ParseDBXmlFile(String aTableName) throws Exception {
        // Throws when no XML folder can be resolved or the file does not exist, since opening the
        // file then fails.
        File lFile = TableName2XmlFile(aTableName);
        Document lDoc = File2JDocument(lFile);
        return lDoc;
    }

    private static Document File2JDocument(File aFile) throws Exception {
        // External general and parameter entities are switched off on the SAX parser before the
        // document is built.
        InputSource lIS = new InputSource(new FileInputStream(aFile));
        SAXBuilder lSB = new SAXBuilder();
        lSB.setFeature("http://xml.org/sax/features/external-general-entities", false);
        lSB.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return lSB.build(lIS);
    }

    public DB_TTableSchema VerifyTable(String aTableName) {
        return VerifyTable(aTableName, null);
    }

    /**
     * Will first make a table-check and then patch any difference by making <b>a minimal alter</b> 
     * (also indices-wise).
     * Can also create the table when it was not existing yet.
     * @param aTableName the table to verify
     * @param aOverruleDesc description to use instead of the table's xml-file, may be null
     * @return table-schema after alter
     */
    public DB_TTableSchema VerifyTable(String aTableName, Document aOverruleDesc) {
        DB_TTableSchema lRes = null;
        Connection lCon = null;
        try {
            sLogger.info("VerifyTable for " + aTableName);
            lCon = BorrowConnection();
            if (lCon != null) {
                DB_TTableSchema lDBTS = null;

                // The live schema is read first, then the desired one from the XML file or from
                // aOverruleDesc. A missing XML description makes the read throw, which is logged,
                // discards the connection and returns null.
                lDBTS = GetTableSchema(lCon, aTableName);

                DB_TTableSchema lTS = null;
                if (aOverruleDesc == null) {
                    lTS = GetTableSchema(TableName2XmlFile(aTableName));
                }
                else {
                    lTS = GetTableSchema(aOverruleDesc);
                }

                lRes = TableCheck(lCon, lDBTS, lTS);
            }
        }
        catch (Throwable lE) {
            sLogger.error("Problem in VerifyTable for " + aTableName, lE);
            GiveUpConnection(lCon);
            lCon = null;
        }
        finally {
            ReturnConnection(lCon);
        }
        return lRes;
    }

    /**
     *  the presented table-schema is touched by this method; is to be regarded as one throwable
     */
    private DB_TTableSchema TableCheck(Connection aCon, DB_TTableSchema aDBTS, DB_TTableSchema aFileTS) {
        // For an existing table, CheckColumns yields statements for column differences; leading
        // SELECT statements among them are run first to fill @alias@ placeholders, then the rest
        // run and index differences from CheckIndices follow, the schema being re-read after each
        // executed batch. A missing table is created from the file schema. On success the result
        // takes the file's column order and identity column.
        if (aFileTS == null) {
            return null;
        }
        DB_TTableSchema lRes = null;
        boolean lSuccess = false;
        if (aDBTS.GetAntColumns() > 0) { // from here on reverse case is ignored .. if not existing, no action 
            lSuccess = true;
            try {
                DB_TTableSchema lTS = null;
                String[] lSt = aDBTS.CheckColumns(aFileTS);
                if (lSt.length > 0) {
                    PreProcessStatements(aCon, lSt);
                    PrStr(lSt);
                    ExecuteStatements(aCon, null, lSt);
                    // Re-reading the table lets the returned schema reflect the altered structure
                    // rather than the one read before the change.
                    lTS = GetTableSchema(aCon, aDBTS.GetTableName());
                }
                // even when synchronised, indices could not be quite well ...
                String[] lSt1 = aDBTS.CheckIndices(aFileTS);
                if (lSt1.length > 0) {
                    PrStr(lSt1);
                    ExecuteStatements(aCon, null, lSt1);
                    lTS = GetTableSchema(aCon, aDBTS.GetTableName());
                }
                lRes = lTS == null ? aDBTS : lTS;
            }
            catch (Exception e) {
                // An exception here marks the check as failed and returns null; an alert is sent
                // only when db.alert.vt is above 0.
                lSuccess = false;
                if (sAlertVT) {
                    Vector lP = new Vector(2);
                    lP.addElement(iDBName);
                    lP.addElement(iDBHost);
                    SendAlert(getClass().getName(), sAlertDB, lP, e.getMessage(), null, null);
                }
            }
        }
        else {
            // A missing table is created and then read back from the database under the live
            // schema's table name.
            lSuccess = CreateTable(aCon, aFileTS);
            if (lSuccess) {
                lRes = GetTableSchema(aCon, aDBTS.GetTableName());
            }
        }
        if (lSuccess) {
            lRes.ImposeOrder(aFileTS.GetColumnNames());
            lRes.EnsureIdentityColumn(aFileTS);
        }
        return lRes;
    }

    protected boolean CreateTable(Connection aCon, DB_TTableSchema aTS) {
        String[] lSt = null;
        String[] lSt1 = null;
        // A DBMS setting named CreateTable plus the table name, holding a Vector of SQL strings,
        // replaces both the generated table and index statements. Every statement is logged and
        // then run in order, table statements before index ones; the result is false at the first
        // failing statement.
        Vector lTL = (Vector) GetDBMSInfo("CreateTable" + aTS.GetTableName());
        if (lTL == null) {
            lSt = aTS.MakeSQLCreateTable();
            lSt1 = aTS.MakeSQLCreateIndices();
        }
        else {
            lSt = new String[lTL.size()];
            lTL.copyInto(lSt);
        }
        if (lSt != null) {
            for (int i = 0; i < lSt.length; i++) {
                sLogger.info(lSt[i]);
            }
        }
        if (lSt1 != null) {
            for (int i = 0; i < lSt1.length; i++) {
                sLogger.info(lSt1[i]);
            }
        }
        boolean lRT = ExecuteStatements(aCon, lSt, lSt1);
        return lRT;
    }

    public boolean DropTable(DB_TTableSchema aTS) throws Exception {
        String[] lSt = null;
        // A DropTable plus table-name setting replaces the generated statements in the same way.
        // The no-connection exception is caught by the second handler, so the method then logs it
        // and returns false instead of throwing.
        Vector lTL = (Vector) GetDBMSInfo("DropTable" + aTS.GetTableName());
        if (lTL == null) {
            lSt = aTS.MakeSQLDropTable();
        }
        else {
            lSt = new String[lTL.size()];
            lTL.copyInto(lSt);
        }
        if (lSt != null) {
            for (int i = 0; i < lSt.length; i++) {
                sLogger.info(lSt[i]);
            }
        }
        Connection lCon = null;
        boolean lRes = false;
        try {
            lCon = BorrowConnection();
            if (lCon == null) {
                throw new Exception("No connection could be made. Check logfile.");
            }
            return ExecuteStatements(lCon, lSt, null);
        }
        catch (SQLException lE) {
            sLogger.error("", lE);
            GiveUpConnection(lCon);
            lCon = null;
            throw lE;
        }
        catch (Throwable lE) {
            if (sLogger != null) {
                sLogger.error("", lE);
            }
        }
        finally {
            ReturnConnection(lCon);
        }
        return lRes;
    }

    private boolean ExecuteStatements(Connection aCon, String[] aSt, String[] aSt1) {
        // Runs both arrays in order on one Statement and skips null entries, which
        // PreProcessStatements leaves for extracted or unresolved statements. The first
        // SQLException is logged together with its statement and stops the run with false;
        // statements already executed are not undone here.
        boolean lRT = true; // returntype
        Statement lStm = null;
        String lSQL = null;
        try {
            lStm = aCon.createStatement();
            if (aSt != null) {
                for (int i = 0; i < aSt.length; i++) {
                    lSQL = aSt[i];
                    if (lSQL != null) {
                        lStm.executeUpdate(lSQL);
                    }
                }
            }
            if (aSt1 != null) {
                for (int i = 0; i < aSt1.length; i++) {
                    lSQL = aSt1[i];
                    if (lSQL != null) {
                        lStm.executeUpdate(lSQL);
                    }
                }
            }
        }
        catch (SQLException e) {
            sLogger.error("Problem with:" + lSQL);
            sLogger.error(e.getClass().getName() + " - " + e.getMessage());
            sLogger.debug("", e);
            return false;
        }
        finally {
            try {
                if (lStm != null) {
                    lStm.close();
                }
            }
            catch (Throwable ee) {
            }
            lStm = null;
        }
        return lRT;
    }

    public boolean IsConversionRan(String aConvId) {
        // A conversion counts as run whenever it cannot be checked: with no dbcnv schema or on any
        // error the answer stays true. It is false when the count is 0, or -1 for no count row.
        boolean lHasRunCnv = true;
        if (iDbCnvSch != null) {
            try {
                DB_TFilterSet lFS1 = new DB_TFilterSet();
                lFS1.Add(new DB_TFilter(sDbCnvCols[sDbCnvColName], " = ", aConvId));
                int lDbCnvCnt = CountRecords(iDbCnvSch, lFS1);
                lHasRunCnv = lDbCnvCnt > 0;
            }
            catch (Throwable e) {
                // will remain true 
            }
        }
        return lHasRunCnv;
    }

    public void AddConversionRan(String aConvId) {
        // Inserts one dbcnv row holding the id and the current time. lColIdxs is used afterwards
        // as the parameter position of each column, so MakeSQLInsert must fill it. Any failure
        // discards the connection and is otherwise silent.
        if (iDbCnvSch != null) {
            short[] lColIdxs = new short[sDbCnvCols.length];
            Connection lCon = null;
            try {
                String lSql = iDbCnvSch.MakeSQLInsert(sDbCnvCols, lColIdxs);
                lCon = BorrowConnection();
                PreparedStatement lPSt = lCon.prepareStatement(lSql);
                lPSt.setString(lColIdxs[sDbCnvColName], aConvId);
                lPSt.setObject(lColIdxs[sDbCnvColDate1], Date2Timestamp(new Date()), java.sql.Types.TIMESTAMP);
                lPSt.executeUpdate();
                lPSt.close();
                lPSt = null;
            }
            catch (Throwable lT) {
                GiveUpConnection(lCon);
                lCon = null;
            }
            finally {
                ReturnConnection(lCon);
            }
        }
    }

    /**
     * @param aConvId
     * @return number of rows removed
     */
    public int RemConversionRan(String aConvId) {
        // The WHERE text built from the single filter holds exactly one parameter, bound to
        // aConvId. Returns the number of deleted rows, or 0 when dbcnv is unavailable or the
        // delete fails.
        int lEffected = 0;
        if (iDbCnvSch != null) {
            Connection lCon = null;
            try {
                DB_TFilterSet lFS1 = new DB_TFilterSet();
                lFS1.Add(new DB_TFilter(sDbCnvCols[sDbCnvColName], " = ", aConvId));
                String lSql = iDbCnvSch.MakeSQLDelete(AsWhereClauseString(lFS1));
                lCon = BorrowConnection();
                PreparedStatement lPSt = lCon.prepareStatement(lSql);
                lPSt.setString(1, aConvId); // needs only this parameter
                lEffected = lPSt.executeUpdate();
                lPSt.close();
                lPSt = null;
            }
            catch (Throwable lT) {
                GiveUpConnection(lCon);
                lCon = null;
            }
            finally {
                ReturnConnection(lCon);
            }
        }
        return lEffected;
    }

    public static final String ToCommaSep(BG_TList aTL) {
        // Joins the elements, each of which must be a String, with commas and no spaces; an empty
        // list gives "".
        StringBuilder lBuf = new StringBuilder(40);
        int i = 0;
        for (Enumeration lEnum = aTL.elements(); lEnum.hasMoreElements();) {
            if (i > 0) {
                lBuf.append(",");
            }
            Object lTmp = lEnum.nextElement();
            String lStr = (String) lTmp;
            lBuf.append(lStr);
            i++;
        }
        return lBuf.toString();
    }

    public static final Timestamp Date2Timestamp(Date aDate) {
        // Null in gives null out; otherwise the millisecond value is kept, and Timestamp2Date
        // below does the reverse.
        if (aDate == null) {
            return null;
        }
        return new Timestamp(aDate.getTime());
    }

    public static final Date Timestamp2Date(Timestamp aTimestamp) {
        if (aTimestamp == null) {
            return null;
        }
        return new Date(aTimestamp.getTime());
    }

    public static final String MakeOrderByClause(String[] aCols, short[] aOrder) {
        // Same as the three-argument form without a table alias.
        return MakeOrderByClause(null, aCols, aOrder);
    }

    /**
     * @param aCols - are the columns as used in database
     * @param aOrder - points to index of aCols and also indicates descending order, 
     * that meaning this value is negative.
     * @return empty-string if aOrder is void.
     */
    public static final String MakeOrderByClause(String aTblAs, String[] aCols, short[] aOrder) {
        // An empty or null order gives "", so callers can append the result unconditionally.
        if (aOrder == null || aOrder.length == 0) {
            return "";
        }
        StringBuilder lBuf = new StringBuilder(60);
        lBuf.append(" ORDER BY ");
        int j = 0;
        for (int i = 0; i < aOrder.length; i++) {
            if (i > 0) {
                lBuf.append(",");
            }
            short lColIdx = aOrder[i];
            boolean lDesc = false;
            // -32768 stands for column 0 descending, because index 0 has no negative form and
            // negating -32768 does not fit a short. Example: cols {A,B,C}, order {2,-1} and alias
            // t give " ORDER BY t.C,t.B DESC ".
            if (lColIdx < 0) { // descending flag is negative
                if (lColIdx == -32768) {
                    lColIdx = 0;
                }
                else {
                    lColIdx = (short) -lColIdx;
                }
                lDesc = true;
            }
            if (aTblAs != null) {
                lBuf.append(aTblAs).append(".");
            }
            lBuf.append(aCols[lColIdx]);
            if (lDesc) {
                lBuf.append(sDescending);
            }
        }
        return lBuf.toString();
    }

    public static final void ResolveWhereClause(PreparedStatement aPS, DB_TFilterSet aFS, DB_TTableSchema aTS, int aFirstIndex) throws SQLException {
        // The overloads bind the filter values of aFS to the statement's parameters, starting
        // after aFirstIndex parameters that are already bound; 0 means binding starts at parameter
        // 1.
        ResolveWhereClause(aPS, new DB_TTableSchema[]{aTS}, aFS, aFirstIndex);
    }

    public static final void ResolveWhereClause(PreparedStatement aPS, DB_TFilterSet aFS, DB_TTableSchema aTS) throws SQLException {
        ResolveWhereClause(aPS, new DB_TTableSchema[]{aTS}, aFS, 0);
    }

    public static final void ResolveWhereClause(PreparedStatement aPS, DB_TFilterSet aFS, DB_TTableSchema[] aTS) throws SQLException {
        ResolveWhereClause(aPS, aTS, aFS, 0);
    }

    /**
     * Obtain the type in <i>aDTAO[0]</i> and its width in <i>aDTAO[1]</i>
     * @param aTS TableSchema to be referenced
     * @param aColName Colname in current TS
     * @param aDTAO Array to be overwritten
     */
    private static void DetermineColType(DB_TTableSchema aTS, String aColName, int[] aDTAO) {
        aDTAO[0] = aTS.GetColumnType(aColName);
        aDTAO[1] = 0;
        // A width is reported only for CHAR and VARCHAR, so only values for those columns get
        // truncated by ResolveWhereClause; every other type gets 0.
        if (Types.CHAR == aDTAO[0] || Types.VARCHAR == aDTAO[0]) {
            aDTAO[1] = aTS.GetColumnWidth(aColName);
        }
    }

    private static final void ResolveWhereClause(PreparedStatement aPS, DB_TTableSchema[] aTS, DB_TFilterSet aFS, int aFirstIndex) throws SQLException {
        // Walks the filters in order and binds every value of each filter's value vector to
        // consecutive parameters, which must match the order in which AsWhereClauseString wrote
        // the placeholders. Null filters and filters without values bind nothing.
        if (aFS == null) {
            return;
        }
        DB_TFilter[] lFA = aFS.AsFilters();
        if (lFA == null) {
            return;
        }
        // Exactly one schema means types are looked up by column name in it; any other count, or
        // null, means the schema is picked by the table name the filter names.
        DB_TTableSchema lTS = aTS == null || aTS.length != 1 ? null : aTS[0];
        int i = 0;
        int j = 0;
        int k = aFirstIndex + 1; // for first index
        // lColType will be overwritten when aTS is not void
        int lColType = Integer.MAX_VALUE;
        int[] lDetermineColTypeAndWidth = new int[2];
        for (i = 0; i < lFA.length; i++) {
            if (lFA[i] != null) {
                int lColWidth = -1;
                boolean lRelBGEquals = lFA[i].IsRelBGEquals();
                boolean lRelExists = lFA[i].IsRelExists();
                String lColName = lFA[i].GetColumnName();
                Vector lFV = lFA[i].GetValuesToBeExpanded();
                if (lFV == null) {
                    continue;
                }
                // A since-date replaces every value of the filter, and BG-equals filters compare
                // against the human-readable text of each value, which stays empty when writing it
                // fails.
                Date lSinceDate = lFA[i].CalcSinceDate();
                synchronized (lFV) {
                    int lOuterJoinCnt = -1;
                    for (Enumeration lEnum = lFV.elements(); lEnum.hasMoreElements();) {
                        Object o = lEnum.nextElement();
                        lOuterJoinCnt++;
                        if (lSinceDate != null) {
                            o = lSinceDate;
                        }
                        else if (lRelBGEquals) {
                            String lCode = "";
                            try {
                                lCode = ObjAsHRString(null, null, o);
                            }
                            catch (Throwable lT) {
                                // leave empty
                                sLogger.error("", lT);
                            }
                            o = lCode;
                        }
                        // only obtain tableschema-based colType when : no exists-relation (which 
                        // uses additional outerjoin-table)  ||  when no outerjoin at all (just the first)
                        if (lRelExists || lOuterJoinCnt == 0) {
                            if (!lRelExists && lTS != null) { // determine coltype from this colname/tableschema
                                DetermineColType(lTS, lColName, lDetermineColTypeAndWidth);
                                lColType = lDetermineColTypeAndWidth[0];
                                lColWidth = lDetermineColTypeAndWidth[1];
                            }
                            else { // determine coltype from other tableschema
                                boolean lFound = false;
                                String lTblNam = lFA[i].GetTableName();
                                String lTmpColName = lColName;
                                if (lRelExists) { // sorry; misused for outer-joins
                                    Object[] lRefTblNClName = lFA[i].GetValuesToBeExpandedEx(lOuterJoinCnt);
                                    // resolve the table/colname to be compared against
                                    lTblNam = (String) lRefTblNClName[0];
                                    lTmpColName = (String) lRefTblNClName[1];
                                }
                                if (lTblNam != null && lTblNam.length() > 0) {
                                    for (int l = 0; !lFound && l < aTS.length; l++) {
                                        if (aTS[l].GetTableName().equals(lTblNam)) {
                                            // determine coltype from previous tableschema
                                            DetermineColType(aTS[l], lTmpColName, lDetermineColTypeAndWidth);
                                            // mark as found
                                            lFound = true;
                                            lColType = lDetermineColTypeAndWidth[0];
                                            lColWidth = lDetermineColTypeAndWidth[1];
                                        }
                                    }
                                }
                                if (!lFound) {
                                    lColType = Integer.MAX_VALUE;
                                }
                            }
                        }
                        // Untyped binding still turns a java.util.Date into a Timestamp. Typed
                        // binding converts Dates only for TIMESTAMP columns and Shorts to
                        // BigDecimal for DECIMAL columns, and cuts Strings to the column width:
                        // "ABCDEF" for a VARCHAR(4) binds "ABCD".
                        if (lColType == Integer.MAX_VALUE) {
                            if (o instanceof Date) {
                                o = Date2Timestamp((Date) o);
                            }
                            aPS.setObject(k++, o);
                        }
                        else {
                            if (lColType == Types.TIMESTAMP && o instanceof Date) {
                                o = Date2Timestamp((Date) o);
                            }
                            else if (o instanceof Short) {
                                if (lColType == Types.DECIMAL) {
                                    o = new BigDecimal(((Short) o).doubleValue());
                                }
                            }
                            else if (lColWidth > 0 && o instanceof String) {
                                o = Truncate((String) o, lColWidth);
                            }
                            aPS.setObject(k++, o, lColType);
                        }
                    }
                } // synch
            } // if lFA[i] != null
        } // for i
    }

    private static final void ResolveColumns(PreparedStatement aPS, DB_TTableSchema aTS, String[] aCols, Object[] aVals, int aPSOffset) throws SQLException {
        // Binds aVals[i] to parameter aPSOffset+1+i for each column. BG_TAnyNull binds SQL NULL of
        // the column type; CLOB columns expect a String and are bound as a character stream of its
        // length; without a schema values go untyped; Dates and Shorts are converted as in
        // ResolveWhereClause, but Strings are not truncated.
        int lColType;
        for (int i = 0; i < aCols.length; i++) {
            if (aTS != null) {
                lColType = aTS.GetColumnType(aCols[i]);
            }
            else {
                lColType = Integer.MAX_VALUE;
            }
            Object o = aVals[i];
            if (o instanceof BG_TAnyNull) { // before any other check
                aPS.setNull(aPSOffset + 1 + i, lColType);
            }
            else if (lColType == Types.CLOB) { // expect a String
                String lTmp2 = (String) o;
                StringReader lSR = new StringReader(lTmp2);
                aPS.setCharacterStream(aPSOffset + 1 + i, lSR, lTmp2.length());
            }
            else if (lColType == Integer.MAX_VALUE) {
                aPS.setObject(aPSOffset + 1 + i, o);
            }
            else {
                // some conversion
                if (lColType == Types.TIMESTAMP && o instanceof Date) {
                    o = Date2Timestamp((Date) aVals[i]);
                }
                else if ((o instanceof Short) && lColType == Types.DECIMAL) {
                    o = new BigDecimal(((Short) aVals[i]).doubleValue());
                }
                aPS.setObject(aPSOffset + 1 + i, o, lColType);
            }
        }
    }

    /**
     * may 'fix' a received String when its column's a Integer or Date 
     * @param aTS
     * @param aFilterValue
     * @param aFilterColName
     * @return potential fixed object
     * @throws Exception
     */
    public static Object Str2DBColType(DB_TTableSchema aTS, String aFilterColName, Object aFilterValue) throws Exception {
        Object lRes = aFilterValue;
        // Only Strings are converted: the integer SQL types parse to Integer, FLOAT and DOUBLE to
        // Double, and date or time types from yyyyMMddHHmmss, with "now" in any case becoming the
        // current Date. Example: "20" for a SMALLINT column becomes Integer 20; "2x" throws
        // NumberFormatException.
        if (aFilterValue != null && aFilterValue instanceof String) {
            int lColType = aTS.GetColumnType(aFilterColName);
            if (Types.BIGINT == lColType || Types.INTEGER == lColType || Types.SMALLINT == lColType || Types.TINYINT == lColType) {
                lRes = Integer.parseInt((String) aFilterValue);
            }
            else if (Types.FLOAT == lColType || Types.DOUBLE == lColType) {
                lRes = Double.parseDouble((String) aFilterValue);
            }
            else if (Types.TIMESTAMP == lColType || Types.TIME == lColType || Types.DATE == lColType) {
                if ("now".equalsIgnoreCase((String) aFilterValue)) {
                    lRes = new Date(); // not 'fixed' at this place
                }
                else {
                    lRes = new SimpleDateFormat("yyyyMMddHHmmss").parse((String) aFilterValue);
                }
            }
        }
        return lRes;
    }

    public static final short[] ShortVec2Arr(List aV) {
        // Null for a null or empty list; the elements must be Numbers and are narrowed to short,
        // e.g. Integer 70000 becomes 4464. The list is locked while it is copied.
        if (aV == null || aV.size() <= 0) {
            return null;
        }
        short[] lRes = new short[aV.size()];
        synchronized (aV) {
            for (int i = 0; i < lRes.length; i++) {
                Object lI = aV.get(i);
                lRes[i] = ((Number) lI).shortValue();
            }
        }
        return lRes;
    }

    public static final long Timings(String aMsg, long aPrevTime) {
        // Pass 0 to start a measurement and receive the start time; pass that time back to log the
        // elapsed milliseconds at debug level and receive the end time, which can start the next
        // lap.
        long lRes;
        if (aPrevTime == 0) {
            sLogger.debug(aMsg + " started.");
            lRes = System.currentTimeMillis();
        }
        else {
            long lEndTime = System.currentTimeMillis();
            sLogger.debug(aMsg + " millis:" + String.valueOf(lEndTime - aPrevTime));
            lRes = lEndTime;
        }
        return lRes;
    }

    public void ConnectionPoolStatus() {
        // Logs the current numbers of borrowed and free pooled connections at info level.
        sLogger.info("ConnectionPoolStatus at " + System.currentTimeMillis());
        sLogger.info("  connections   used:" + iConnPool.GetNumberOfCheckedOut());
        sLogger.info("  connections unused:" + iConnPool.GetNumberOfFree());
    }

    public Hashtable GetDebugInfo() {
        // Publishes a copy of the connection properties without the password entry, the URL cut by
        // SafeJdbcUrl, the host when known and the pool's own debug table.
        Hashtable lR = new Hashtable(10);
        Hashtable lProps = new Hashtable(iDBProps);
        lProps.remove("password");
        lR.put("Props", lProps);
        lR.put("DB", iDBName);
        lR.put("DBMS", iDBMS);
        if (iDBUrl != null) {
            lR.put("jdbc-url", SafeJdbcUrl(iDBUrl));
        }
        if (iDBHost != null) {
            lR.put("Host", iDBHost);
        }
        lR.put("Resource=Connection", iConnPool.GetDebugInfo());
        return lR;
    }

    public Hashtable GetQueryInfo() {
        // Lists open queries only, id to description text; the session-id entries of iQueries are
        // skipped because their values are Integers.
        Hashtable lR = new Hashtable(10);
        synchronized (iQueries) {
            Enumeration e = iQueries.keys();
            while (e.hasMoreElements()) {
                Object lId = e.nextElement();
                Object lQ = iQueries.get(lId);
                if (lQ instanceof DB_TQuery) {
                    lR.put(lId.toString(), lQ.toString());
                }
            }
        }
        return lR;
    }

    /**
     * Pool callbacks for DB_TResourcePool: new connections come from MakeConnection with retry
     * allowed, a connection is valid while it is not closed, and expiring one closes it.
     */
    protected class TJDBCConnectionPool extends DB_TResourcePool {
        /**
         * Read from system property db.til when the pool is created; negative values, the default,
         * leave the driver's isolation level untouched.
         */
        protected int iTransactionIsolationLevel = Integer.getInteger("db.til", -1);

        protected TJDBCConnectionPool(String aId, long aConnectionTimeOut, int aMaxDBConnections, int aMaxNbrIdleConnections) {
            super("TJDBCConnectionPool-" + aId, aConnectionTimeOut, aMaxDBConnections, aMaxNbrIdleConnections);
        }

        public Object CreateResource() {
            Connection lCon = MakeConnection(true);
            // A failure to set the isolation level is logged and the connection is still handed
            // out.
            if (iTransactionIsolationLevel >= 0 && lCon != null) {
                try {
                    lCon.setTransactionIsolation(iTransactionIsolationLevel);
                }
                catch (Throwable lE) {
                    sLogger.error("Problem setting transactionIsolation to " + iTransactionIsolationLevel, lE);
                }
            }
            return lCon;
        }

        public boolean ValidateResource(Object aRes) {
            boolean lValid;
            try {
                // Only isClosed is checked, so a connection the server dropped without the driver
                // noticing still counts as valid.
                lValid = !((Connection) aRes).isClosed();
            }
            catch (Exception lE) {
                lValid = false;
                sLogger.error("", lE);
            }
            return lValid;
        }

        public void ExpireResource(Object aRes) {
            sLogger.debug("ExpireResource");
            try {
                if (aRes != null) {
                    ((Connection) aRes).close();
                }
            }
            catch (Exception lE) {
                sLogger.error("", lE);
            }
            if (sLogger.isDebugEnabled()) {
                sLogger.debug("ExpireResource:connections used:" + GetNumberOfCheckedOut() + " unused:" + GetNumberOfFree());
            }
        }
    }

    public void ConnectionDropped(String aSID) {
        // Finds a query by client session id, which is only recorded while
        // iQueryCleanupWhenConnectionLost is on, and closes it; closing also removes both entries
        // through UnLinkProxy. Unknown ids do nothing.
        Integer lId = (Integer) iQueries.get(aSID);
        if (lId != null) {
            sLogger.debug("Misbehaving client:ConnectionDropped:" + aSID);
            try {
                QueryClose(lId);
            }
            catch (Throwable lE) {
                sLogger.error("Problem closing query corresponding to " + aSID, lE);
            }
        }
    }

    public DB_TQuery QueryForID(Integer aId) {
        // Null for unknown or already closed ids.
        return (DB_TQuery) iQueries.get(aId);
    }

    public Vector QueryAll(String aSql, DB_TFilterSet aFS, DB_TTableSchema aTS, String aClause2, String aSID) throws Exception {
        // The overloads fill in missing clauses with null and a single schema as a one-element
        // array before reaching the general form.
        return QueryAll(aSql, aFS, aTS, null, aClause2, aSID);
    }

    public Vector QueryAll(String aSql, DB_TFilterSet aFS, DB_TTableSchema aTS, String aClause1, String aClause2, String aSID)
            throws Exception {
        return QueryAll(aSql, aFS, new DB_TTableSchema[]{aTS}, aClause1, aClause2, aSID);
    }

    public Vector QueryAll(String aSql, DB_TFilterSet aFS, DB_TTableSchema[] aTSs, String aClause1, String aClause2, String aSID)
            throws Exception {
        // Opens the query, fetches rows 1 to rowCount through Query and then closes it; a result
        // with no rows (id -1) gives an empty Vector. Query returns null in this class, so the
        // result is null unless a subclass overrides it.
        Vector<Number> lStart = QueryStart(aSql, aFS, aTSs, aClause1, aClause2, aSID);
        Integer lId = (Integer) lStart.elementAt(0);
        Integer lRowCount = (Integer) lStart.elementAt(1);
        Vector lRes;
        if (lId.intValue() != -1) {
            lRes = Query(lId, new Integer(1), lRowCount);
            QueryClose(lId);
        }
        else {
            lRes = new Vector(1);
        }
        return lRes;
    }

    protected Vector Query(Integer aId, Integer aFrom, Integer aCount) throws Exception {
        // Hook returning null in this class; QueryAll passes it the query id, the first row 1 and
        // the row count.
        return null;
    }

    public Vector<Number> QueryStart(String aSql, DB_TFilterSet aFS, DB_TTableSchema aTS, String aClause2, String aSID)
            throws Exception {
        return QueryStart(aSql, aFS, aTS, null, aClause2, aSID);
    }

    public Vector<Number> QueryStart(String aSql, DB_TFilterSet aFS, DB_TTableSchema aTS, String aClause1, String aClause2,
            String aSID) throws Exception {
        return QueryStart(aSql, aFS, new DB_TTableSchema[]{aTS}, aClause1, aClause2, aSID);
    }

    public Vector<Number> QueryStart(String aSql, DB_TFilterSet aFS, DB_TTableSchema[] aTSs, String aClause2, String aSID)
            throws Exception {
        return QueryStart(aSql, aFS, aTSs, null, aClause2, aSID);
    }

    public Vector<Number> QueryStart(String aSql, DB_TFilterSet aFS, DB_TTableSchema[] aTSs, String aClause1, String aClause2,
            String aSID) throws Exception {
        // Defaults to scroll-sensitive read-only results, or scroll-insensitive when
        // UseScrollSensitive1 is "0".
        int lRSType = ResultSet.TYPE_SCROLL_SENSITIVE;
        String lTmp = (String) GetDBMSInfo(sUseScrollSensitive1Key);
        if (lTmp != null && lTmp.equals("0")) {
            lRSType = ResultSet.TYPE_SCROLL_INSENSITIVE;
        }
        return QueryStart(aSql, aFS, aTSs, aClause1, aClause2, lRSType, ResultSet.CONCUR_READ_ONLY, aSID);
    }

    public Vector<Number> QueryStart(String aSql, DB_TFilterSet aFS, DB_TTableSchema aTS, String aClause2, int aRSType, int aConcurType,
            String aSID) throws Exception {
        return QueryStart(aSql, aFS, new DB_TTableSchema[]{aTS}, null, aClause2, aRSType, aConcurType, aSID);
    }

    public Vector<Number> QueryStart(String aSql, DB_TFilterSet aFS, DB_TTableSchema[] aTSs, String aClause2, int aRSType, int aConcurType,
            String aSID) throws Exception {
        return QueryStart(aSql, aFS, aTSs, null, aClause2, aRSType, aConcurType, aSID);
    }

    public Vector<Number> QueryStart(String aSql, DB_TFilterSet aFS, DB_TTableSchema[] aTSs, String aClause1, String aClause2,
            int aRSType, int aConcurType, String aSID) throws Exception {
        // Returns {queryId, rowCount}. The SQL is aSql plus the WHERE text of aFS, aClause1 and
        // aClause2, joined without added spaces. When rows exist, connection, statement and result
        // set stay open in a registered DB_TQuery that the caller must end with QueryClose; with
        // no rows the statement is closed, the connection returned and the id stays -1.
        SanityCheck("QueryStart:");
        long lStart = 0;
        Integer lQueryId = new Integer(-1);
        int lRowCount = 0;
        int lRSTypeUsed = -1;
        Connection lCon = null;
        String lSql = aSql;
        String lWhere = aFS != null ? AsWhereClauseString(aFS) : null;
        if (lWhere != null && lWhere.length() > 0) {
            lSql = lSql + lWhere;
        }
        if (aClause1 != null && aClause1.length() > 0) {
            lSql = lSql + aClause1;
        }
        if (aClause2 != null && aClause2.length() > 0) {
            lSql = lSql + aClause2;
        }
        sLogger.debug("QueryStart:" + lSql);
        try {
            lCon = BorrowConnection();
            if (lCon != null) {
                // The requested types are first adapted to driver support; ResolveWhereClause then
                // binds the filter values from parameter 1.
                int[] lTypes = CalcScrollConcurTypeToUse(aRSType, aConcurType);
                PreparedStatement lPStm = lCon.prepareStatement(lSql, lTypes[0], lTypes[1]);
                ResolveWhereClause(lPStm, aTSs, aFS, 0);
                String lMsg = "executeQuery";
                if (sLogger.isDebugEnabled()) {
                    lStart = Timings(lMsg, 0);
                }
                ResultSet lRS = lPStm.executeQuery();
                if (sLogger.isDebugEnabled()) {
                    Timings(lMsg, lStart);
                }
                if (lRS != null) {
                    lRSTypeUsed = lRS.getType();
                    if (sLogger.isDebugEnabled()) {
                        DumpResultSetType(lRS);
                        lMsg = "tolast";
                    }
                    // The row count comes from moving to the last row, which leaves the cursor
                    // there; for a forward-only request or result it is unknown and reported as 1
                    // so that a query is still registered. Example: a scrollable result of 42 rows
                    // gives [id, 42]; forward-only gives [id, 1] even when empty.
                    if (lRSTypeUsed != ResultSet.TYPE_FORWARD_ONLY && aRSType != ResultSet.TYPE_FORWARD_ONLY) {
                        if (sLogger.isDebugEnabled()) {
                            lStart = Timings(lMsg, 0);
                        }
                        if (lRS.last()) {
                            lRowCount = lRS.getRow();
                        }
                        if (sLogger.isDebugEnabled()) {
                            Timings(lMsg, lStart);
                        }
                    }
                    else {
                        lRowCount = 1;
                    }
                    if (sLogger.isDebugEnabled()) {
                        DumpMetaData(lRS);
                    }
                }
                else {
                    sLogger.debug("QueryStart:ResultSet null");
                }
                if (lRowCount > 0) {
                    lQueryId = QueryStart(new DB_TQuery(lCon, lPStm, lRS, lRowCount, lSql), aSID);
                }
                else {
                    // Closing the statement also closes its result set, as JDBC specifies, so the
                    // empty result needs no separate close.
                    lPStm.close();
                    ReturnConnection(lCon);
                }
                if (sLogger.isDebugEnabled()) {
                    String lRows = lRSTypeUsed != ResultSet.TYPE_FORWARD_ONLY ? String.valueOf(lRowCount) : "forward";
                    sLogger.debug("QueryStart:rows:" + lRows);
                    sLogger.debug("QueryStart:query id:" + lQueryId.toString());
                }
            }
        }
        catch (Throwable lE) {
            // Any failure discards the connection and is rethrown as a generic exception carrying
            // the cause.
            GiveUpConnection(lCon);
            sLogger.error("Problem in QueryStart for " + aSql, lE);
            throw new Exception("Check log file.", lE);
        }
        Vector<Number> lRes = new Vector<Number>(2);
        lRes.addElement(lQueryId);
        lRes.addElement(new Integer(lRowCount));
        return lRes;
    }

    public Integer QueryStart(DB_TQuery aQuery, String aSID) {
        // Registers the query under its id and, when a session id is given and session tracking is
        // on, also maps the session id to the query id; a second query for the same session
        // replaces the earlier mapping.
        iQueries.put(aQuery.iID, aQuery);
        if (aSID != null && isKeepConnectionIds()) {
            aQuery.iSID = aSID;
            iQueries.put(aQuery.iSID, aQuery.iID);
        }
        return aQuery.iID;
    }

    public Boolean QueryClose(Integer aId) throws Exception {
        // Unlinks first, so the query leaves iQueries even when closing it fails; an unknown id
        // gives FALSE. DB_TQuery.Close returns the connection to the pool in every case.
        DB_TQuery lQuery = UnLinkProxy(aId);
        if (lQuery == null) {
            return Boolean.FALSE;
        }
        try {
            lQuery.Close();
        }
        catch (SQLException lE) {
            sLogger.error("Problem closing Query " + aId, lE);
            throw lE;
        }
        return Boolean.TRUE;
    }

    public int CountRecords(DB_TTableSchema aTS, DB_TFilterSet aFS) throws Exception {
        // Borrows a connection for one count. SQL errors discard the connection and propagate;
        // other errors are logged, discard the connection and become a generic exception. Returns
        // -1 when the count query gives no row.
        SanityCheck("CountRecords:");
        Connection lCon = null;
        try {
            lCon = BorrowConnection();
            if (lCon == null) {
                throw new Exception("No connection could be made. Check logfile.");
            }
            return CountRecords(lCon, aTS, aFS);
        }
        catch (SQLException lE) {
            sLogger.error("", lE);
            GiveUpConnection(lCon);
            lCon = null;
            throw lE;
        }
        catch (Throwable lE) {
            sLogger.error("", lE);
            GiveUpConnection(lCon);
            lCon = null;
            throw new Exception("Check log file.");
        }
        finally {
            ReturnConnection(lCon);
        }
    }

    public int CountRecords(Connection aCon, DB_TTableSchema aTS, DB_TFilterSet aFS) throws Exception {
        // Counts with "select count(*) from" plus the table name and the filter's WHERE text, on a
        // forward-only read-only statement, using the caller's connection without returning it.
        SanityCheck("CountRecords:");
        int lRes = -1;
        String lSql = "select count(*) from " + aTS.GetTableName();
        String lWhere = aFS != null ? AsWhereClauseString(aFS) : null;
        if (lWhere != null && lWhere.length() > 0) {
            lSql = lSql + lWhere;
        }
        sLogger.debug("CountRecords:" + lSql);
        PreparedStatement lPStm = null;
        try {
            if (aCon != null) {
                lPStm = aCon.prepareStatement(lSql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                ResolveWhereClause(lPStm, new DB_TTableSchema[]{aTS}, aFS, 0);
                ResultSet lRS = lPStm.executeQuery();
                if (lRS != null && lRS.next()) {
                    lRes = lRS.getInt(1);
                }
                else {
                    sLogger.debug("CountRecords:ResultSet null");
                }
            }
        }
        catch (SQLException lE) {
            sLogger.error("", lE);
            lPStm = null;
            throw lE;
        }
        catch (Throwable lE) {
            sLogger.error("", lE);
            lPStm = null;
            throw new Exception("Check log file.");
        }
        finally {
            if (lPStm != null) {
                lPStm.close();
            }
        }
        return lRes;
    }

    public int DeleteRecords(DB_TTableSchema aTS, DB_TFilterSet aFS) throws Exception {
        // Same borrowing and error rules as CountRecords; the result is the driver's count of
        // deleted rows.
        SanityCheck("DeleteRecords:");
        Connection lCon = null;
        try {
            lCon = BorrowConnection();
            if (lCon == null) {
                throw new Exception("No connection could be made. Check logfile.");
            }
            return DeleteRecords(lCon, aTS, aFS);
        }
        catch (SQLException lE) {
            sLogger.error("", lE);
            GiveUpConnection(lCon);
            lCon = null;
            throw lE;
        }
        catch (Throwable lE) {
            sLogger.error("", lE);
            GiveUpConnection(lCon);
            lCon = null;
            throw new Exception("Check log file.");
        }
        finally {
            ReturnConnection(lCon);
        }
    }

    public int DeleteRecords(Connection aCon, DB_TTableSchema aTS, DB_TFilterSet aFS) throws Exception {
        // MakeSQLDelete receives null as WHERE text when aFS is null. The caller's connection is
        // neither returned nor discarded here.
        SanityCheck("DeleteRecords:");
        PreparedStatement lPStm = null;
        int lRes;
        try {
            long lStart = 0;
            String lSql = aTS.MakeSQLDelete(aFS != null ? AsWhereClauseString(aFS) : null);
            sLogger.debug("DeleteRecords:" + lSql);
            String lMsg = "DeleteRecords:executeUpdate";
            if (sLogger.isDebugEnabled()) {
                lStart = Timings(lMsg, 0);
            }
            lPStm = aCon.prepareStatement(lSql);
            ResolveWhereClause(lPStm, new DB_TTableSchema[]{aTS}, aFS, 0);
            lRes = lPStm.executeUpdate();
            sLogger.debug(" records deleted:" + String.valueOf(lRes));
            if (sLogger.isDebugEnabled()) {
                Timings(lMsg, lStart);
            }
        }
        catch (Exception lE) {
            lPStm = null;
            throw lE;
        }
        finally {
            if (lPStm != null) {
                lPStm.close();
            }
        }
        return lRes;
    }

    public int UpdateRecords(DB_TTableSchema aTS, DB_TFilterSet aFS, Hashtable aVals) throws Exception {
        // A DB_EDuplKeyException passes through without discarding the connection, which is then
        // returned to the pool normally; other SQL errors discard it.
        SanityCheck("UpdateRecords:");
        Connection lCon = null;
        try {
            lCon = BorrowConnection();
            if (lCon == null) {
                throw new Exception("No connection could be made. Check logfile.");
            }
            return UpdateRecords(lCon, aTS, aFS, aVals);
        }
        catch (DB_EDuplKeyException lE) {
            sLogger.error("", lE);
            throw lE;
        }
        catch (SQLException lE) {
            sLogger.error("", lE);
            GiveUpConnection(lCon);
            lCon = null;
            throw lE;
        }
        catch (Throwable lE) {
            sLogger.error("", lE);
            GiveUpConnection(lCon);
            lCon = null;
            throw new Exception("Check log file.");
        }
        finally {
            ReturnConnection(lCon);
        }
    }

    public int UpdateRecords(Connection aCon, DB_TTableSchema aTS, DB_TFilterSet aFS, Hashtable aVals)
            throws Exception {
        // Column names come from the table's key order, taken under its lock. SET values are bound
        // first at positions 1 to n, then the WHERE values from n+1: two values and one filter use
        // parameters 1 and 2 for SET and 3 for WHERE. Driver error code 2601 is rethrown as
        // DB_EDuplKeyException.
        String[] lCols = new String[aVals.size()];
        Object[] lVals = new Object[lCols.length];
        synchronized (aVals) {
            aVals.keySet().toArray(lCols);
            for (int i = 0; i < lCols.length; i++) {
                lVals[i] = aVals.get(lCols[i]);
            }
        }
        String lWhere = null;
        if (aFS != null) {
            lWhere = AsWhereClauseString(aFS);
        }
        String lSql = aTS.MakeSQLUpdate(lCols, lWhere);
        PreparedStatement lPStm = null;
        try {
            DB_TTableSchema[] lTSs = {aTS};
            lPStm = aCon.prepareStatement(lSql);
            ResolveColumns(lPStm, aTS, lCols, lVals, 0);
            ResolveWhereClause(lPStm, lTSs, aFS, lCols.length);
            return lPStm.executeUpdate();
        }
        catch (SQLException lE) {
            lPStm = null;
            if (lE.getErrorCode() == 2601) { // duplicate key
                throw new DB_EDuplKeyException(lE.getMessage());
            }
            throw lE;
        }
        catch (Exception lE) {
            lPStm = null;
            throw lE;
        }
        finally {
            if (lPStm != null) {
                lPStm.close();
            }
        }
    }

    public void DropTables(String[] aTables) throws Exception {
        // Runs DROP TABLE for each name in order on one statement and stops at the first failure;
        // drops already done stay done.
        if (aTables == null) {
            return;
        }
        Connection lCon = null;
        Statement lStm = null;
        try {
            lCon = BorrowConnection();
            if (lCon == null) {
                throw new Exception("No connection could be made. Check logfile.");
            }
            lStm = lCon.createStatement();
            for (int i = 0; i < aTables.length; i++) {
                String lSql = "DROP TABLE " + aTables[i];
                sLogger.info(lSql);
                lStm.executeUpdate(lSql);
                sLogger.info(lSql + " done.");
            }
        }
        catch (SQLException lE) {
            sLogger.error("", lE);
            GiveUpConnection(lCon);
            lCon = null;
            throw lE;
        }
        catch (Throwable lE) {
            sLogger.error("", lE);
            throw new Exception("Check log file.");
        }
        finally {
            if (lStm != null) {
                lStm.close();
            }
            ReturnConnection(lCon);
        }
    }

    public void DropTable(String aTable) throws Exception {
        // One-table form of DropTables.
        String[] lTables = new String[1];
        lTables[0] = aTable;
        DropTables(lTables);
    }

    private DB_TQuery UnLinkProxy(Integer aId) {
        // Removes the query and, when one was recorded, its session-id entry, so neither kind of
        // entry outlives the other.
        DB_TQuery lQuery = (DB_TQuery) iQueries.remove(aId);
        if (lQuery != null && lQuery.iSID != null) {
            iQueries.remove(lQuery.iSID);
        }
        return lQuery;
    }

    private synchronized Integer GetNewQueryNbr() {
        // Synchronised on the DB_TDB instance, the same monitor that SetState and the wait methods
        // use.
        iQueryNbr++;
        return new Integer(iQueryNbr);
    }

    private static void DumpMetaData(ResultSet aRS) {
        // Writes to standard output rather than the logger; QueryStart calls it only when debug
        // logging is on.
        try {
            ResultSetMetaData lMd = aRS.getMetaData();
            int lNbrCols = lMd.getColumnCount();
            for (int i = 1; i <= lNbrCols; i++) {
                String lColName = lMd.getColumnName(i);
                int lColType = lMd.getColumnType(i);
                String lTypeName = lMd.getColumnTypeName(i);
                System.out.println("Column " + i + " " + lColName + " JDBC type:" + lColType + " DBMS type:" + lTypeName);
            }
        }
        catch (Throwable lE) {
            sLogger.error("", lE);
        }
    }

    protected static void DumpResultSetType(ResultSet aRS) {
        try {
            String lType = RSType2Str(aRS.getType(), aRS.getConcurrency());
            sLogger.debug("ResultSet type:" + lType);
        }
        catch (Throwable lE) {
            sLogger.error("", lE);
        }
    }

    private Hashtable GetDBMSPropsForTableSchema() {
        // Built once on first use from the DBMS name, data types, Unicode prefix and each optional
        // DDL-related setting that is present. IdentitySupport must be a Vector whose first two
        // elements become identity_crea and identity_drop. A call before the DBMS info is set
        // caches a table without those settings.
        if (iDBMSPropsForTableSchema == null) {
            iDBMSPropsForTableSchema = new Hashtable(5);
            if (iDBMS != null) {
                iDBMSPropsForTableSchema.put("DBMS", iDBMS);
            }
            // Getting the data types may borrow a connection through CalcDBMSTypes when none were
            // built yet.
            iDBMSPropsForTableSchema.put("datatypes", GetDBMSDataTypes());
            iDBMSPropsForTableSchema.put("uniprefix", GetDBMSUnicodePrefixForDataTypes());
            Object lTmp = GetDBMSInfo(sUseCreateParamsKey);
            if (lTmp != null) {
                iDBMSPropsForTableSchema.put("createparams", lTmp);
            }
            lTmp = GetDBMSInfo(sIdentityDDLWordKey);
            if (lTmp != null) {
                iDBMSPropsForTableSchema.put("identity_word", lTmp);
            }
            lTmp = GetDBMSInfo(sLockHintsKey);
            if (lTmp != null) {
                iDBMSPropsForTableSchema.put("LockHints", lTmp);
            }
            lTmp = GetDBMSInfo(sUniqueIndexDDLWordKey);
            if (lTmp != null) {
                iDBMSPropsForTableSchema.put("uniqueindex_word", lTmp);
            }
            lTmp = GetDBMSInfo("index.col.desc");
            if (lTmp != null) {
                iDBMSPropsForTableSchema.put("index.col.desc", lTmp);
            }
            lTmp = GetDBMSInfo("table.index");
            if (lTmp != null) {
                iDBMSPropsForTableSchema.put("table.index", lTmp);
            }
            lTmp = GetDBMSInfo("drop.index.postfix");
            if (lTmp != null) {
                iDBMSPropsForTableSchema.put("drop.index.postfix", lTmp);
            }
            lTmp = GetDBMSInfo("create.table");
            if (lTmp != null) {
                iDBMSPropsForTableSchema.put("create.table", lTmp);
            }
            lTmp = GetDBMSInfo(sIdentitySupportKey);
            if (lTmp != null) {
                Vector lIdentity = (Vector) lTmp;
                iDBMSPropsForTableSchema.put("identity_crea", lIdentity.elementAt(0));
                iDBMSPropsForTableSchema.put("identity_drop", lIdentity.elementAt(1));
            }
            lTmp = GetDBMSInfo("ColOpALTER");
            if (lTmp != null) {
                iDBMSPropsForTableSchema.put("ColOpALTER", lTmp);
            }
            lTmp = GetDBMSInfo("alter.col.datatype1");
            if (lTmp != null) {
                iDBMSPropsForTableSchema.put("alter.col.datatype1", lTmp);
            }
        }
        return iDBMSPropsForTableSchema;
    }

    public DB_TDataType GetDBMSDataType(int aSQLType) {
        // Null for SQL types the driver did not report; the first call may build the type table
        // with a borrowed connection.
        if (iDBMSTypes == null) {
            CalcDBMSTypes(null);
        }
        return (DB_TDataType) iDBMSTypes.get(new Integer(aSQLType));
    }

    protected Hashtable GetDBMSDataTypes() {
        if (iDBMSTypes == null) {
            CalcDBMSTypes(null);
        }
        return iDBMSTypes;
    }

    private void CalcDBMSTypes(Connection aCon) {
        // Builds iDBMSTypes from the driver's type info through DB_TDataType.GetDataTypes, adding
        // configured CLOB and BLOB type names, then applies two optional overrule subtrees keyed
        // by SQL type number. A given aCon is used and left open; otherwise a connection is
        // borrowed and returned or discarded here.
        Connection lCon = aCon;
        Hashtable lExtraTypes = new Hashtable(5);
        // A CLOB setting turns iCLOB off, and any value except STANDARD is added as a type name
        // mapped to Types.CLOB, e.g. "TEXT". Without a setting iCLOB is true. BLOB works the same,
        // except that every configured value is added.
        String lClob = (String) GetDBMSInfo(sCLOBKey);
        if (lClob != null) {
            iCLOB = false;
            if (!lClob.equals("STANDARD")) {
                lExtraTypes.put(lClob, new Integer(Types.CLOB));
            }
        }
        else {
            iCLOB = true;
        }
        String lBlob = (String) GetDBMSInfo(sBLOBKey);
        if (lBlob != null) {
            iBLOB = false;
            lExtraTypes.put(lBlob, new Integer(Types.BLOB));
        }
        else {
            iBLOB = true;
        }
        try {
            if (lCon == null) {
                lCon = BorrowConnection();
            }
            DatabaseMetaData lDmd = lCon.getMetaData();
            String lUseLocal = (String) GetDBMSInfo(sUseLocalDataTypesKey);
            // UseDataTypesLocalCode is on unless set to exactly "0".
            iDBMSTypes = DB_TDataType.GetDataTypes(lDmd, lExtraTypes, lUseLocal == null ? true : !lUseLocal.equals("0"));
            if (aCon == null) {
                ReturnConnection(lCon);
            }
        }
        catch (Exception lE) {
            if (sLogger != null) {
                sLogger.error("", lE);
            }
            if (aCon == null) {
                GiveUpConnection(lCon);
            }
        }
        finally {
            // Leaves an empty table after a failure, so later calls find it non-null and do not
            // try again.
            if (iDBMSTypes == null) {
                iDBMSTypes = new Hashtable(1);
            }
        }
        try {
            // DataTypesLocalCode children are SQL type numbers whose data is an integer code
            // passed to overruleLocalCode; a non-numeric entry aborts the rest of this loop with a
            // logged error.
            BG_TTree lTree = GetDBMSInfoSubTree(sLocalDataTypesKey);
            if (lTree != null) {
                String[] lKeys = lTree.GetChildrenList();
                for (int i = 0; i < lKeys.length; i++) {
                    int lSQLType = Integer.parseInt(lKeys[i]);
                    String lLocalCode = (String) lTree.GetDataOfChild(lKeys[i], '/');
                    DB_TDataType lType = (DB_TDataType) iDBMSTypes.get(new Integer(lSQLType));
                    if (lType != null) {
                        lType.overruleLocalCode(Integer.parseInt(lLocalCode));
                        System.out.println("overruled localcode for datatype:" + lType.getSQLType());
                    }
                }
            }
        }
        catch (Throwable lE) {
            sLogger.error("", lE);
        }
        try {
            // OverRuleDataTypes children are SQL type numbers whose String data is passed to
            // overruleLocalType; entries for types the driver did not report are ignored.
            BG_TTree lTree = GetDBMSInfoSubTree(sOverRuleDataTypesKey);
            if (lTree != null) {
                String[] lKeys = lTree.GetChildrenList();
                for (int i = 0; i < lKeys.length; i++) {
                    DB_TDataType lType = (DB_TDataType) iDBMSTypes.get(new Integer(Integer.parseInt(lKeys[i])));
                    if (lType != null) {
                        lType.overruleLocalType((String) lTree.GetDataOfChild(lKeys[i], '/'));
                    }
                }
            }
        }
        catch (Throwable lE) {
            sLogger.error("", lE);
        }
        if (sLogger.isDebugEnabled()) {
            try {
                Enumeration lEnum = iDBMSTypes.elements();
                while (lEnum.hasMoreElements()) {
                    sLogger.debug("DBMS type:" + lEnum.nextElement().toString());
                }
            }
            catch (Exception lE) {
                if (sLogger != null) {
                    sLogger.error("", lE);
                }
            }
        }
    }

    private String GetDBMSUnicodePrefixForDataTypes() {
        // Empty string when no UnicodePrefix is configured, so type names get no prefix.
        String lPrefix = (String) GetDBMSInfo(sUnicodePrefixKey);
        return lPrefix != null ? lPrefix : "";
    }

    public int RunStatement(String aSql) throws Exception {
        // Runs any SQL and returns its update count, or -1 when it produced a result set. Failures
        // discard the connection and are rethrown with the SQL in the message.
        int lRes = -1;
        Connection lCon = null;
        try {
            lCon = BorrowConnection();
            Statement lStm = lCon.createStatement();
            if (!lStm.execute(aSql)) {
                lRes = lStm.getUpdateCount();
            }
            lStm.close();
        }
        catch (Throwable lE) {
            GiveUpConnection(lCon);
            lCon = null;
            throw new Exception("Problem executing: " + aSql, lE);
        }
        finally {
            ReturnConnection(lCon);
        }
        return lRes;
    }

    public int RunUpdStatement(String aSql) throws Exception {
        // Like RunStatement but for statements that only update; a statement returning a result
        // set makes executeUpdate throw.
        Connection lCon = null;
        int lRes;
        try {
            lCon = BorrowConnection();
            Statement lStm = lCon.createStatement();
            lRes = lStm.executeUpdate(aSql);
            lStm.close();
        }
        catch (Throwable lE) {
            GiveUpConnection(lCon);
            lCon = null;
            throw new Exception("Problem executing: " + aSql, lE);
        }
        finally {
            ReturnConnection(lCon);
        }
        return lRes;
    }

    /**
     * An open query that owns its pooled connection, statement and result set until Close. Its id
     * comes from GetNewQueryNbr at construction. Reading the result set or row count refreshes the
     * last-use time that the idle housekeeper compares against.
     */
    public class DB_TQuery {
        private Integer iID;
        private String iSID;
        String iQuery;
        private java.sql.Connection iCon;
        private java.sql.PreparedStatement iStm;
        private java.sql.ResultSet iRS;
        private long iRUTime;
        private boolean iNeverIdle = false;
        private long iCreationTime; // not used(yet?) for logic, just for visualisation
        private int iRowCount;

        DB_TQuery(java.sql.Connection aCon, java.sql.PreparedStatement aPS, java.sql.ResultSet aRS, int aRowCount, String aQuery) {
            iID = DB_TDB.this.GetNewQueryNbr();
            iCon = aCon;
            iStm = aPS;
            iRS = aRS;
            iRowCount = aRowCount;
            iCreationTime = System.currentTimeMillis();
            iRUTime = iCreationTime;
        }

        public String toString() {
            // Shows id, session id and creation time, then the query text or, when that is null,
            // the statement's own toString.
            StringBuilder lSB = new StringBuilder(120);
            lSB.append(iID);
            lSB.append(":");
            lSB.append(iSID);
            lSB.append(":");
            lSB.append(new Date(iCreationTime));
            if (iQuery != null) {
                lSB.append(":");
                lSB.append(iQuery);
            }
            else if (iStm != null) {
                lSB.append(":");
                lSB.append(iStm.toString());
            }
            return lSB.toString();
        }

        public java.sql.ResultSet GetResultSet() {
            updRUTime();
            return iRS;
        }

        public int GetRowCount() {
            updRUTime();
            return iRowCount;
        }

        public java.lang.Integer GetID() {
            return iID;
        }

        public long GetCreationTime() {
            return iCreationTime;
        }

        /**
         * closes current resultset and executes stm
         * @return new resultset resulting from stm-execute
         */
        public java.sql.ResultSet Refresh() throws java.sql.SQLException {
            if (iRS != null) {
                try {
                    iRS.close();
                }
                catch (Throwable t) {
                }
            }
            updRUTime();
            iRS = iStm.executeQuery();
            // The row count is recomputed as in QueryStart: a scrollable result moves to its last
            // row and reports that row number, or 0 when empty, while a forward-only result
            // reports 1.
            iRowCount = 1; // just reset ( no call to next anymore )
            if (iRS.getType() != ResultSet.TYPE_FORWARD_ONLY) {
                if (iRS.last()) {
                    iRowCount = iRS.getRow();
                }
                else {
                    iRowCount = 0;
                }
            }
            return iRS;
        }

        public void Close() throws java.sql.SQLException {
            // Closes the result set, then the statement, and returns the connection to the pool in
            // the finally block even when closing throws.
            try {
                iRS.close();
                iRS = null;
                iStm.close();
                iStm = null;
            }
            catch (java.sql.SQLException lE) {
                throw lE;
            }
            finally {
                DB_TDB.this.ReturnConnection(iCon);
            }
        }

        public void setNeverIdle() {
            // Exempts this query from closing by the idle housekeeper for the rest of its life.
            iNeverIdle = true;
        }

        public void updRUTime() {
            iRUTime = System.currentTimeMillis();
        }

        /**
         * @param aCurrentTimeMillis - star time that is considered
         * @return true meaning is was idle since
         */
        boolean isIdleSince(long aCurrentTimeMillis) {
            // Idle means last used strictly before the given moment; with 30 idle minutes, a query
            // last touched 31 minutes ago is idle and one touched 29 minutes ago is not.
            return iNeverIdle ? false : (iRUTime < aCurrentTimeMillis);
        }
    }

    /**
     * Delivers DB_TEvents to watchers on one daemon thread, in the order submitted. Exceptions
     * from watchers are logged and the loop goes on; it ends when the queue stops working.
     */
    private class TNotifier implements Runnable {
        private String iName;
        private SimpleQueue iEventQueue;
        private Thread iThread = null;

        TNotifier(String aName) {
            iName = aName;
            iEventQueue = new SimpleQueue(10, 5);
        }

        void Start() {
            // The queue is started before the thread so that run sees it active; a second Start
            // creates no second thread while the first one is set.
            iEventQueue.StartWorking();
            if (iThread == null) {
                iThread = new Thread(this, iName);
                iThread.setDaemon(true);
                iThread.start();
            }
        }

        void Stop() {
            iEventQueue.StopWorking();
        }

        void Submit(DB_TEvent aEvent) {
            iEventQueue.AddQueueEntry(new SimpleQueueEntry(aEvent));
        }

        public void run() {
            // The loop ends when IsActive turns false or GetHeadEntry throws
            // SimpleQueueNotActiveException; iThread is then cleared.
            while (iEventQueue.IsActive()) {
                try {
                    SimpleQueueEntry Entry = null;
                    Entry = iEventQueue.GetHeadEntry();
                    DoNotifyDBWatchers((DB_TEvent) Entry.GetTaskDescription());
                }
                catch (SimpleQueueNotActiveException lSQNAE) {
                    break;
                }
                catch (Throwable t) {
                    sLogger.error("", t);
                }
            }// while
            iThread = null;
        }
    }

    private static File TableName2XmlFile(String aToBeArchived) {
        // Looks for <folder>/<lower-cased name>.xml and falls back to the name as given; the
        // returned file may not exist, and null means no folder. Example: "DbCnv" tries dbcnv.xml,
        // then DbCnv.xml.
        File lRes = null;
        File lRoot = getXMLResourcesFolder();
        if (lRoot != null) {
            String lTmp2 = aToBeArchived.toLowerCase(); // all files are now lowercase
            lRes = new File(lRoot, lTmp2 + ".xml");
            if (lRes.exists() == false) {
                lRes = new File(lRoot, aToBeArchived + ".xml");
            }
        }
        return lRes;
    }

    private static File getXMLResourcesFolder() {
        // Resolution order: the system property db.xml as the folder itself; else <bg.client.root
        // or BG_TUtils.CalcRoot>/dat/db. If the chosen folder is not a directory, <product
        // root>/dat/db from getProgRoot is taken without checking that it exists. A null result is
        // not cached, so the search runs again on the next call.
        if (sXMLSources == null) {
            File lDir = null;
            String lDBXmlRoot = System.getProperty("db.xml");
            if (lDBXmlRoot == null) {
                lDBXmlRoot = System.getProperty("bg.client.root");
                if (lDBXmlRoot == null) {
                    lDBXmlRoot = BG_TUtils.CalcRoot(null);
                }
                lDir = new File(lDBXmlRoot + File.separator + "dat" + File.separator + "db");
            }
            else {
                lDir = new File(lDBXmlRoot);
            }
            if (lDir.isDirectory()) {
                sXMLSources = lDir;
            }
            else {
                File lDirTmp = getProgRoot();
                if (lDirTmp != null) {
                    sXMLSources = new File(lDirTmp + File.separator + "dat" + File.separator + "db");
                }
                else if (sLogger != null) {
                    sLogger.warn("TableName2XmlFile:root directory undefined:" + lDBXmlRoot);
                }
            }
        }
        return sXMLSources;
    }

    /**
     * The product root, taken from the environment variable named by the product tree name.
     */
    private static File getProgRoot() {
        File lRoot = null;
        try {
            // Null when the environment variable is unset, since new File(null) throws and that is
            // swallowed, or when it does not name a directory.
            String lProdTreeNam = BG_TUtils.ProductTreeName();
            String lRootS = System.getenv(lProdTreeNam);
            File lTmp = new File(lRootS);
            if (lTmp.isDirectory()) {
                lRoot = lTmp;
            }
        }
        catch (Throwable t) {
        }
        return lRoot;
    }

    private static String RSType2Str(int aRSType, int aConcurType) {
        // Example: FORWARD_ONLY with CONCUR_READ_ONLY gives "FORWARD_ONLY/READ_ONLY"; an unknown
        // concurrency appends "unknown" without a slash.
        String lRSType = "unknown";
        if (aRSType == java.sql.ResultSet.TYPE_FORWARD_ONLY) {
            lRSType = "FORWARD_ONLY";
        }
        else if (aRSType == java.sql.ResultSet.TYPE_SCROLL_SENSITIVE) {
            lRSType = "SCROLL_SENSITIVE";
        }
        else if (aRSType == java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE) {
            lRSType = "SCROLL_INSENSITIVE";
        }
        String lRet = "";
        if (aConcurType == java.sql.ResultSet.CONCUR_READ_ONLY) {
            lRet = lRSType + "/READ_ONLY";
        }
        else if (aConcurType == java.sql.ResultSet.CONCUR_UPDATABLE) {
            lRet = lRSType + "/UPDATABLE";
        }
        else {
            lRet = lRSType + "unknown";
        }
        return lRet;
    }

    private static void PrStr(String[] aStL) {
        // Logs each non-null statement at info level; a null array logs nothing.
        if (aStL != null) {
            for (int i = 0; i < aStL.length; i++) {
                if (aStL[i] != null) {
                    sLogger.info(aStL[i]);
                }
            }
        }

    }

    protected static String DateStr() {
        // Current local time as yyyyMMddHHmmss; UseHostAsDirIfSpecified uses it to name a
        // generated host folder.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String lRes = sdf.format(new java.util.Date());
        return lRes;
    }

    public static String ObjAsHRString(CharArrayWriter aCAW, BG_THumanReadableOutputStream aHRStm, Object aChangedObject) throws Exception {
        // Writes an object through BG_THumanReadableOutputStream into a char buffer with
        // indentation off and returns the text. A given buffer is reset first, so its earlier
        // content is lost; locking the stream keeps callers that share one stream from mixing
        // their output.
        CharArrayWriter lCAW = aCAW;
        BG_THumanReadableOutputStream lHRStm = aHRStm;
        if (lCAW == null) {
            lCAW = new CharArrayWriter(8192);
        }
        if (lHRStm == null) {
            lHRStm = new BG_THumanReadableOutputStream(new PrintWriter(lCAW));
        }
        lHRStm.SetIndentEnabled(false);
        String lCode = null;
        synchronized (lHRStm) {
            lCAW.reset();
            lHRStm.WriteObject(aChangedObject);
            lCode = lCAW.toString();
        }
        return lCode;
    }

    private static int CopyFolder(File aSrcDir, File aTgtDir, boolean aIgnoreSCMDirs, Observer aErrs) {
        // Copies aSrcDir into aTgtDir recursively and returns the number of files copied; folders
        // are created through BG_TUtils.CreateDirectoryEx and not counted. Problems are sent as
        // String messages to aErrs, which may be null, and the copy goes on. CopyFile receives the
        // inverse of aIgnoreSCMDirs.
        int lRes = 0;
        File[] lFrom = aSrcDir.listFiles();
        if (lFrom == null) {
            return lRes;
        }
        for (int i = 0; i < lFrom.length; i++) {
            File lTo = new File(aTgtDir, lFrom[i].getName());
            if (lFrom[i].isDirectory()) {
                BG_TUtils.CreateDirectoryEx(lTo, lFrom[i]);
                if (lTo.exists() && lTo.isDirectory()) {
                    lRes += CopyFolder(lFrom[i], lTo, aIgnoreSCMDirs, aErrs);
                }
                else {
                    String lDir = null;
                    try {
                        lDir = lTo.getParentFile().getCanonicalPath();
                    }
                    catch (Throwable t) {
                    }
                    String lMsg = "Problem creating folder " + lTo.getName() + " in " + lDir;
                    if (aErrs != null) {
                        aErrs.update(null, lMsg);
                    }
                }
            }
            else {
                String lS = BG_TUtils.CopyFile(lFrom[i], lTo, !aIgnoreSCMDirs);
                if (lS != null) {
                    String lDir = null;
                    try {
                        lDir = lTo.getParentFile().getCanonicalPath();
                    }
                    catch (Throwable t) {
                    }
                    String lMsg = "Problem copying file " + lTo.getName() + " towards " + lDir + "(" + lS + ")";
                    if (aErrs != null) {
                        aErrs.update(null, lMsg);
                    }
                }
                else {
                    lRes++;
                }
            }
        }
        return lRes;
    }

    static String ConvertPort(BG_TTree aDBMSInfo, String aPort) {
        // Prefixes a colon unless portColon is "0" or the port already starts with one; a null or
        // empty port, or missing settings, return the port unchanged. Example: "123" becomes
        // ":123".
        String lPort = aPort;
        if (lPort != null && lPort.length() > 0 && aDBMSInfo != null) {
            Object lColon = aDBMSInfo.GetDataOfChild("portColon", '/');
            if ("0".equals(lColon) == false) {
                if (lPort.startsWith(":") == false) {
                    lPort = ":" + lPort;
                }
            }
        }
        return lPort;
    }

    public static String SafeJdbcUrl(String aUrl) {
        if (aUrl == null) {
            return aUrl;
        }
        int i = aUrl.indexOf("password");
        String lRes = null;
        if (i > 0) {
            lRes = aUrl.substring(0, i);
        }
        else {
            lRes = aUrl;
        }
        return lRes;
    }

    /**
     * just the first select-statement 
     *
     * @return the only result  as <code>String</code>.
     */
    private static String Select1String(Connection aCon, String aStmt) throws Exception {
        String lRes = null;
        Statement lStm1 = aCon.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        ResultSet lRS = lStm1.executeQuery(aStmt);
        // Returns the first column of the first row as a String, or null when the query gives no
        // row.
        if (lRS != null && lRS.next()) {
            lRes = lRS.getString(1);
            lRS.close();
            lStm1.close();
        }
        return lRes;
    }

    /**
     * Replaces any select-statement with the return-value of its execution.
     * @param aCon
     * @param aSt
     * @throws Exception
     */
    private void PreProcessStatements(Connection aCon, String[] aSt) throws Exception {
        List lPreSQLs = null;
        // Every statement that begins with "SELECT " in any case is moved out of the array,
        // leaving null in its place so ExecuteStatements skips it.
        for (int i = 0; i < aSt.length; i++) {
            if (aSt[i] != null && aSt[i].toUpperCase().startsWith("SELECT ")) {
                if (lPreSQLs == null) {
                    lPreSQLs = new ArrayList(aSt.length);
                }
                lPreSQLs.add(aSt[i]);
                aSt[i] = null;
            }
        }
        if (lPreSQLs == null) {
            return;
        }
        Matcher lM = null;
        Hashtable lPre1Res = new Hashtable(4);
        String lUnresolved = "___UNRESOLVED__";
        for (String lSt1SQL : (List<String>) lPreSQLs) {
            String lSt1Res = Select1String(aCon, lSt1SQL);
            String lPre1Alias = null;
            // The alias is the first word after SELECT: "SELECT maxlen FROM t" stores its result
            // under "@maxlen@". A SELECT that returns no row maps to the marker ___UNRESOLVED__,
            // and one whose text does not match the pattern stores nothing.
            if (lM == null) {
                lM = Pattern.compile("(?i)SELECT (\\S+) .*").matcher("");
            }
            lM.reset(lSt1SQL);
            if (lM.matches()) {
                lPre1Alias = lM.group(1); // columnname
            }

            String lV = lSt1Res;
            if (lSt1Res == null) {
                sLogger.error("************************");
                sLogger.error("Problem executing statement: " + lSt1SQL);
                sLogger.error("No result was returned.");
                sLogger.error("************************");
                lV = lUnresolved;
            }
            if (lPre1Alias != null) {
                lPre1Res.put("@" + lPre1Alias + "@", lV);
            }
        }
        if (lPre1Res.size() <= 0) {
            return;
        }

        Enumeration lEn = lPre1Res.keys();
        while (lEn.hasMoreElements()) {
            String lSt1SQLAlias = (String) lEn.nextElement();
            String lSt1Res = (String) lPre1Res.get(lSt1SQLAlias);
            // Each remaining statement containing a placeholder gets every occurrence replaced by
            // the result, or is dropped when that placeholder is unresolved. Example: "ALTER TABLE
            // t ALTER c VARCHAR(@maxlen@)" with result "40" becomes "... VARCHAR(40)".
            for (int i = 0; i < aSt.length; i++) {
                if (aSt[i] != null && aSt[i].indexOf(lSt1SQLAlias) >= 0) {
                    if (lUnresolved.equals(lSt1Res)) {
                        sLogger.error("  Skipping statement(unresolved): " + aSt[i]);
                        aSt[i] = null;
                    }
                    else {
                        aSt[i] = aSt[i].replace(lSt1SQLAlias, lSt1Res);
                    }
                }
            }
        }
    }

    /**
     * Periodically closes queries that have been idle for too long.
     */
    private class TQueryHouseKeeper implements Runnable {
        private boolean iContinue = true;
        private Object iLock = new Object();
        private int iCheckEveryMinutes;
        private int iIdleMinutes;

        private void setCheckEveryMinutes(int iCheckEveryMinutes) {
            this.iCheckEveryMinutes = iCheckEveryMinutes;
        }


        private void setIdleMinutes(int iIdleMinutes) {
            this.iIdleMinutes = iIdleMinutes;
        }

        
        private void Stop() {
            // The flag is cleared before the notify, so the woken thread sees it and exits without
            // a final check.
            iContinue = false;
            synchronized (iLock) {
                iLock.notifyAll();
            }
        }
        public void run() {
            sLogger.info("Starting QueryHouseKeeper ...");
            while (iContinue) {
                synchronized (iLock) {
                    try {
                        // An interval of 0 makes wait(0) block until Stop is called, so no check
                        // ever runs.
                        iLock.wait(iCheckEveryMinutes * 60000);
                    }
                    catch (Throwable t) {
                    }
                    if (iContinue) {
                        checkIdleQueries();
                    }
                }
                if (!iContinue) {
                    break;
                }
            }// while
            sLogger.info("QueryHouseKeeper done.");
        }
        
        private void checkIdleQueries() {
            // Candidates are collected under the iQueries lock and closed afterwards, outside it,
            // because QueryClose removes entries and the key enumeration must not change while it
            // runs. Example: 30 idle minutes checked at 12:00 closes queries last used before
            // 11:30; each auto-close is logged at error level.
            if (iQueries.size() <= 0) {
                return;
            }
            sLogger.info("QueryHouseKeeper checking for idle queries...");
            List lToBeClosed = new ArrayList(10);
            long lIdleSince = System.currentTimeMillis() - (iIdleMinutes * 60000);
            int lNb = 0;
            synchronized (iQueries) {
                Enumeration e = iQueries.keys();
                while (e.hasMoreElements()) {
                    Object lId = e.nextElement();
                    Object lQuery = iQueries.get(lId);
                    if (lQuery instanceof DB_TQuery) {
                        DB_TQuery lDQ = (DB_TQuery) lQuery;
                        lNb++;
                        if (lDQ.isIdleSince(lIdleSince)) {
                            lToBeClosed.add(lDQ);
                        }
                    }
                }
            }
            int lNb2 = 0;
            for (DB_TQuery q : (List<DB_TQuery>) lToBeClosed) {
                sLogger.error("Auto-closing query " + q.iID + " : " + q.iQuery);
                try {
                    QueryClose(q.iID);
                    lNb2++;
                }
                catch (Exception lE) {
                    sLogger.error("Problem auto-closing query.", lE);
                }
            }
            sLogger.info("QueryHouseKeeper checking for idle queries done: " + lNb2 + "/" + lNb);
        }
    }

    /** 
     * Blob related stuff.
     */
    public boolean IsPureCLOB() {
        // True when no CLOB type name is configured; ReadCLOB then reads through
        // ResultSet.getClob.
        return iCLOB;
    }

    /**
     * Writes aCharStr into the CLOB selected by aSql, using the driver-specific CLOB class.
     * @param aSql
     * @param aCharStr
     */
    public void FillCLOB(java.sql.Connection aCon, String aSql, String aCharStr) throws Exception {
        long lStart = 0;
        Statement lStm1 = null;
        try {
            Method lSetCharacterStreamM = null;
            // Loads the configured CLOB class through the driver's own class loader when known,
            // and looks up the no-argument method named by CLOB_meth2, which must return a Writer
            // on the CLOB.
            String lClobClass = (String) GetDBMSInfo("CLOB_class");
            String lClobM2 = (String) GetDBMSInfo("CLOB_meth2");
            ClassLoader lCL = GetClassLoaderOfDriver();
            Class lClazz = null;
            if (lCL == null) {
                lClazz = Class.forName(lClobClass);
            }
            else {
                lClazz = Class.forName(lClobClass, true, lCL);
            }
            lSetCharacterStreamM = lClazz.getMethod(lClobM2);

            String lMsg1 = "FillCLOB:executeQuery";
            if (sLogger.isDebugEnabled()) {
                lStart = DB_TDB.Timings(lMsg1, 0);
            }

            // Auto-commit is switched off for the update; when it had been on, the change is
            // committed and auto-commit restored afterwards, and when it was already off the
            // caller must commit.
            boolean lFoo = aCon.getAutoCommit();
            if (lFoo) {
                aCon.setAutoCommit(false);
            }

            lStm1 = aCon.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            ResultSet lRS = lStm1.executeQuery(aSql);
            // Only the first row's first column is written; a CLOB of another class is only logged
            // and left unchanged.
            while (lRS.next()) {
                Clob lC1 = lRS.getClob(1);
                if (lClazz.isInstance(lC1)) { // it should!
                    Writer lW = (Writer) lSetCharacterStreamM.invoke(lC1, (Object[]) null);
                    lW.write(aCharStr);
                    lW.flush();
                    lW.close();
                }
                else {
                    sLogger.info("FillCLOB:" + lC1.getClass().getName() + "<>" + lClazz.getName());
                }
                break;
            }
            lRS.close();

            if (lFoo) {
                aCon.commit();
                aCon.setAutoCommit(lFoo);
            }

            if (sLogger.isDebugEnabled()) {
                lStart = DB_TDB.Timings(lMsg1, lStart);
            }
        }
        catch (Throwable e) {
            String lErr = "Problem in FillCLOB for " + aSql;
            sLogger.error(lErr, e);
            throw new Exception(lErr, e);
        }
        finally {
            if (lStm1 != null) {
                lStm1.close();
                lStm1 = null;
            }
        }
    }

    private ClassLoader GetClassLoaderOfDriver() {
        // Unwraps DB_TDynJDBCDriver to reach the real driver; null when no driver matches iDBUrl
        // or its class came from the bootstrap loader.
        ClassLoader lCL = null;
        try {
            Driver lPreLoadedDrv = DriverManager.getDriver(iDBUrl);
            if (lPreLoadedDrv != null) {
                if (lPreLoadedDrv instanceof DB_TDynJDBCDriver) {
                    lPreLoadedDrv = ((DB_TDynJDBCDriver) lPreLoadedDrv).getDriver();
                }
                lCL = lPreLoadedDrv.getClass().getClassLoader();
            }
        }
        catch (Throwable t) {
            sLogger.error("", t);
        }
        return lCL;
    }

    public Clob MakeEmptyCLOB() throws Exception {
        // Invokes the configured factory method CLOB_meth1 of the CLOB class with a null target,
        // so it must be a static method without arguments.
        String lClobClass = (String) GetDBMSInfo(sCLOBClassKey);
        String lClobM1 = (String) GetDBMSInfo(sCLOBMeth1Key);
        ClassLoader lCL = GetClassLoaderOfDriver();
        Class lClazz = null;
        if (lCL == null) {
            lClazz = Class.forName(lClobClass);
        }
        else {
            lClazz = Class.forName(lClobClass, true, lCL);
        }
        Method lM1 = lClazz.getMethod(lClobM1);
        Clob lC2 = (Clob) lM1.invoke(null);
        return lC2;
    }

    public String ReadCLOB(java.sql.ResultSet aRS, int aColIdx) throws Exception {
        // Reads the whole column as trimmed text and returns null when the reader is null; with
        // iCLOB set it goes through getClob, else through getCharacterStream.
        String lRes = null;
        java.io.Reader lReader = null;
        if (!iCLOB) {
            lReader = aRS.getCharacterStream(aColIdx);
        }
        else {
            lReader = aRS.getClob(aColIdx).getCharacterStream();
        }
        if (lReader != null) {
            lRes = ReadStringFromReader(lReader, true);
        }
        return lRes;
    }

    public String ReadNCLOB(java.sql.ResultSet aRS, int aColIdx) throws Exception {
        // Falls back to ReadCLOB unless iUseNString is set; otherwise it reads the same way
        // through getNClob.
        if (!iUseNString) {
            return ReadCLOB(aRS, aColIdx);
        }
        String lRes = null;
        java.io.Reader lReader = null;
        if (!iCLOB) {
            lReader = aRS.getCharacterStream(aColIdx);
        }
        else {
            lReader = aRS.getNClob(aColIdx).getCharacterStream();
        }
        if (lReader != null) {
            lRes = ReadStringFromReader(lReader, true);
        }
        return lRes;
    }

    public byte[] ReadBLOB(java.sql.ResultSet aRS, int aColIdx) throws Exception {
        // Reads the whole blob into memory; blob byte positions start at 1.
        Blob lB = aRS.getBlob(aColIdx);
        return lB.getBytes(1, (int) lB.length());
    }

    protected static final String Truncate(String aString, int aWidth) {
        // Keeps at most aWidth characters: ("hello", 3) gives "hel", and ("hi", 3) stays "hi".
        if (aString == null) {
            return aString;
        }
        if (aString.length() < aWidth) {
            return aString;
        }
        return aString.substring(0, aWidth);
    }

    private static String ReadStringFromReader(Reader aRdr, boolean aTrimResult) throws Exception {
        // Reads in 1024-character chunks; the builder is sized from the first chunk, read count
        // plus 1 when it is short, else 2049. Empty input gives null rather than "", so an empty
        // CLOB reads as null.
        String lRes = null;
        char[] la = new char[1024];
        int lRead = 0;
        StringBuilder lSB = null;
        while (true) {
            lRead = aRdr.read(la, 0, la.length);
            if (lRead < 0) {
                break;
            }
            if (lSB == null) {
                int lTSBInitSize = 2 * la.length + 1;
                if (lRead < la.length) {
                    lTSBInitSize = lRead + 1;
                }
                lSB = new StringBuilder(lTSBInitSize);
            }
            lSB.append(la, 0, lRead);
        }
        if (lSB != null) {
            lRes = lSB.toString();
            if (aTrimResult) {
                lRes = lRes.trim();
            }
        }
        return lRes;
    }

    /**
     * @param aBackupFolder location where backup is placed
     * @param aErrs the observed can only be a String or a Throwable
     * @return true when backup is executed successfully
     */
    public Boolean BackupDB(File aBackupFolder, Observer aErrs) {
        Boolean lRes = Boolean.FALSE;
        // Acts only when isDerby(); any other DBMS returns FALSE without doing anything.
        if (!isDerby()) {
            return lRes;
        }
        Statement lStm = null;
        Connection lCon = null;
        try {
            sLogger.info("Backing up Database into " + aBackupFolder);
            lCon = BorrowConnection();
            if (lCon != null) {
                lStm = lCon.createStatement();
                // The database is frozen while its files under iDBHost are copied and unfrozen in
                // a finally block even if the copy throws. Per-file copy problems go to aErrs but
                // still give TRUE.
                lStm.executeUpdate("CALL SYSCS_UTIL.SYSCS_FREEZE_DATABASE()");
                try {
                    File lSrc = new File(iDBHost);
                    CopyFolder(lSrc, aBackupFolder, true, aErrs);
                }
                finally {
                    lStm.executeUpdate("CALL SYSCS_UTIL.SYSCS_UNFREEZE_DATABASE()");
                }
                lRes = Boolean.TRUE;
            }
        }
        catch (Throwable lE) {
            sLogger.error("Problem in BackupDB", lE);
            // Failures reach aErrs as the Throwable itself and discard the connection.
            if (aErrs != null) {
                aErrs.update(null, lE);
            }
            GiveUpConnection(lCon);
            lCon = null;
        }
        finally {
            if (lStm != null) {
                try {
                    lStm.close();
                }
                catch (Throwable ee) {
                }
            }
            ReturnConnection(lCon);
            sLogger.info("Backing up Database " + iDBName + " done ");
        }
        return lRes;
    }

    /**
     * Reindexes all tables whose xml-description carries the given 'tag'.
     * @param aTag
     */
    public void Reindex(String aTag) {
        File lHome = getXMLResourcesFolder();
        sLogger.info("Reindexing for " + aTag + " (Folder: " + lHome + ")");
        File[] lFA = lHome.listFiles();
        Connection lCon = null;
        // Sets the logger to INFO for the run when its level is unset or INFO and coarser, and a
        // level that was set is restored at the end; a finer level is left alone, lFoo then being
        // null.
        Level lFoo = sLogger.getLevel();
        try {
            Level lDelta = Level.INFO;
            if (lFoo != null) {
                if (lFoo.isGreaterOrEqual(lDelta)) {
                    sLogger.setLevel(lDelta);
                }
                else {
                    lFoo = null;
                }
            }
            else {
                sLogger.setLevel(lDelta);
            }
            lCon = BorrowConnection();
            // Each file in the XML folder is parsed, and only those whose root tag attribute
            // equals aTag are handled; a failure with one file, including one that is not XML, is
            // logged and the next one tried.
            for (int i = 0; i < lFA.length; i++) {
                try {
                    Document lDoc = File2JDocument(lFA[i]);
                    Element lDBE = lDoc.getRootElement();
                    String lTag = lDBE.getAttributeValue("tag");
                    if (aTag.equals(lTag)) {
                        String lTableName = lDBE.getAttributeValue("name");
                        DB_TTableSchema lCurTS = null;
                        try {
                            lCurTS = GetTableSchema(lCon, lTableName, false);
                            if (lCurTS.GetAntColumns() <= 0) {
                                sLogger.warn("Skipping unexisting table " + lTableName);
                                continue;
                            }
                        }
                        catch (Throwable lXcp) {
                            sLogger.warn("Problem fetching structure-info for table " + lTableName);
                            continue;
                        }
                        sLogger.info("Reindexing table " + lTableName);
                        DB_TTableSchema lNewTS = GetTableSchema(lDoc);
                        String[] lSts2 = null;
                        // Outside isDerby() the primary key is recreated from the XML key
                        // definition. The indices listed in the XML are dropped first, then
                        // TableCheck compares a freshly read schema with the XML one and adds back
                        // whatever differs.
                        if (!isDerby()) {
                            ArrayList lDDLs = lNewTS.getPrimaryKeys();
                            if (lDDLs != null) {
                                lSts2 = lCurTS.MakeSQLRecreateIndexPK(lDDLs);
                            }
                        }
                        String[] lSts1 = lNewTS.MakeSQLDropIndices();
                        if (lSts2 != null || (lSts1 != null && lSts1.length > 0)) {
                            if (lSts1 != null && lSts1.length > 0) {
                                sLogger.info("  dropping " + lSts1.length + " indices for " + lTableName);
                                ExecuteStatements(lCon, lSts1, null);
                            }
                            if (lSts2 != null) {
                                sLogger.info("  recreating primary key for " + lTableName);
                                ExecuteStatements(lCon, lSts2, null);
                            }
                            // below 'desyncs' the objects lCurTS and lNewTS because of change in dbms
                            TableCheck(lCon, GetTableSchema(lCon, lTableName), lNewTS);
                        }
                        else {
                            sLogger.info("  no indices defined for " + lTableName);
                        }
                    }
                }
                catch (Throwable lE) {
                    sLogger.error("Problem with " + lFA[i], lE);
                }
            }
        }
        catch (Throwable lE) {
            sLogger.error("Problem in reindex for " + aTag, lE);
        }
        finally {
            if (lCon != null) {
                ReturnConnection(lCon);
            }
            if (lFoo != null) {
                sLogger.setLevel(lFoo);
            }
        }
    }
}
