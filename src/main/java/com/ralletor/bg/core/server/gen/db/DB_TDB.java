/*
 * Wraps one JDBC database for the rest of the server. It owns a pool of connections and tracks
 * whether the database can be reached. DBMS-specific behaviour comes from a configuration tree
 * handed to SetDBMSInfo. DoSetup then connects on a background thread, reads the driver's metadata
 * and supported result-set types, and checks the dbcnv bookkeeping table against its XML
 * definition, so the URL, host, properties and DBMS info must be set before DoSetup. Callers
 * borrow and return connections and run filtered queries, which stay registered by integer id
 * until closed, along with count, update, delete and DDL operations that bring live tables in line
 * with XML table definitions. State changes reach registered watchers through a queue drained by a
 * daemon notifier thread.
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
import java.util.Iterator;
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

//===========================================================================

/**
 database - wrapper
*/

public abstract class DB_TDB {
  /**
   * One log4j logger shared by all instances and by the static helpers below.
   */
  protected static Logger sLogger = Logger.getLogger(DB_TDB.class);

  /**
   * Values held in iDBState. SetState is the only place in this class that changes them, and
   * moving into UnKnown or UnReachable from a different state raises an alert.
   */
  protected static final byte sDBUnInitialized = 0;
  protected static final byte sDBUnKnown = 1;
  protected static final byte sDBKnown = 2;
  protected static final byte sDBUnReachable = 3;
  protected static final byte sDBReachable = 4;

  /**
   * DBMS names that isDerby and isMSSQLServer compare against iDBMS, either whole and ignoring
   * case, or as a case-sensitive prefix.
   */
  public static final String sDBMSMSSqlServer = "MSSQLServer";
  public static final String sDBMSDerby = "Derby";

  //keys to look for in DBMS specifications:
  protected static final String sDbCnvTable = "dbcnv";
  /**
   * Keys read from the DBMS info tree through GetDBMSInfo or GetDataOfChild. A key that is absent
   * leaves the code on its default branch.
   */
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

  /**
   * ScrollForward set to "0" turns a forward-only read request into scroll-insensitive.
   * UseLikeNMdf set to "1" is passed as a flag to the filter set when the where clause is built.
   */
  protected static final String sScrollForward = "ScrollForward";
  protected static final String sUseLikeNMdf = "UseLikeNMdf";
  /**
   * Appended straight after a column name by MakeOrderByClause, so it carries its own surrounding
   * spaces.
   */
  protected static final String sDescending = " DESC ";
  
  /**
   * MessageFormat-style pattern whose two arguments, database name and host, are filled in by
   * TableCheck when it alerts.
   */
  private static final String sAlertDB = "Problem with database:{0} on host {1}";

  /**
   * Read once when the class loads. Integer.getInteger yields 0 when the property is missing or
   * not a number, so TableCheck alerts only when the property is set to a positive value.
   */
  private static final boolean sAlertVT = Integer.getInteger("db.alert.vt", 0).intValue() > 0;

  /**
   * Folder of XML table definitions. getXMLResourcesFolder resolves it once and all instances
   * share it.
   */
  private static File sXMLSources = null;

  /**
   * URL used for every new connection made by MakeConnection and IsOnLine.
   */
  private String iDBUrl;
  /**
   * Opened only in CloseDown; the connection it returns is not kept.
   */
  private String iDBShutDownUrl;
  /**
   * Used in the notifier thread name and in alerts, and GetTableSchema strips it as a prefix from
   * table names.
   */
  protected String iDBName = "";
  /**
   * UseHostAsDirIfSpecified may rewrite it into a directory path; BackupDB copies that directory.
   */
  private String iDBHost;
  private String iDBMS;
  private BG_TTree iDBMSInfo;
  /**
   * Passed to DriverManager on every connect. CalcSchemaValue reads its "user" entry, and
   * GetDebugInfo shows a copy without "password".
   */
  private Properties iDBProps;
  private String iDBDesc = "";//description of a database
  private boolean iAlertingEnabled = true;
  /**
   * Defaults to true; WhenDBMSInfoSet overrides it only when the CheckForDeletedRows key is
   * present.
   */
  public boolean iCheckForDeletedRows = true;

  /**
   * Chooses between the N-variants and the plain variants of the JDBC string and stream calls
   * below; WhenDBMSInfoSet sets it.
   */
  public boolean iUseNString = false;

  /**
   * What the driver reports for scroll-sensitive result sets, recorded by ParseDatabaseMetaData.
   */
  private boolean iRSSSDelDetected;
  private boolean iRSSSInsDetected;
  private boolean iRSSSUpdDetected;

  /**
   * Whether the driver supports updatable concurrency for each scroll type;
   * CalcScrollConcurTypeToUse falls back along these flags.
   */
  private boolean iRSUpdForw;
  private boolean iRSUpdInSens;
  private boolean iRSUpdSens;

  /**
   * The same support flags for read-only concurrency.
   */
  private boolean iRSReadForw;
  private boolean iRSReadInSens;
  private boolean iRSReadSens;

  private boolean iSupportsPositionedDelete;
  private boolean iSupportsSelectForUpdate;
  /**
   * Maps an Integer SQL type code to its DB_TDataType. CalcDBMSTypes fills it lazily and leaves it
   * non-null once it has run, even when the lookup failed.
   */
  private Hashtable iDBMSTypes = null;
  /**
   * Filled from DatabaseMetaData.getSchemas. Keys are upper-cased schema names, and a later row
   * with the same upper-cased name replaces an earlier one.
   */
  private Hashtable iSchemas = new Hashtable(10); //String -> String[] (= {schema,catalog})
  /**
   * Properties handed to every DB_TTableSchema. GetDBMSPropsForTableSchema builds them once and
   * does not rebuild them after the DBMS info changes.
   */
  private Hashtable iDBMSPropsForTableSchema;

  /**
   * Guarded by this object's monitor in SetState and the wait methods, which use wait/notifyAll on
   * it.
   */
  private byte iDBState;
  /**
   * Non-null while setup runs; TSetup clears it when SetupDBSpec returns, and WaitUntilStarted
   * relies on that.
   */
  private Thread iSetupThread;
  /**
   * Created and started on the first NotifyDBWatchers call.
   */
  private TNotifier iNotifier;//to perform notification operations to db-watchers
  /**
   * Holds DB_IWatcher objects; delivery and removal lock on the list itself.
   */
  private ArrayList iWatchers;

  private TJDBCConnectionPool iConnPool;//pool of used jdbc-connections
  /**
   * Last id handed out; GetNewQueryNbr raises it under this object's monitor, so ids start at 1.
   */
  private int iQueryNbr = 0;
  /**
   * Besides id to query, a registration with a secondary key also maps that String key to the
   * Integer id; UnLinkProxy removes both.
   */
  private Hashtable iQueries;//active queries  Integer->DB_TQuery

  //indicators if clob/blob are implemented:
  protected boolean iCLOB = false;
  protected boolean iBLOB = false;
  /**
   * Set when the UnicodeUpdFix1 info value is exactly "1".
   */
  protected boolean iUpdFix1 = false;

  /**
   * Schema that VerifyTable returns for the dbcnv table during setup. It stays null when the
   * database was not reachable or the table could not be checked, and conversion bookkeeping is
   * then skipped.
   */
  private DB_TTableSchema iDbCnvSch;
  /**
   * Column names of the dbcnv table; the two short constants below index into this array.
   */
  private static final String[] sDbCnvCols = new String[]{
    "Name",
    "Date1"};
  private static final short sDbCnvColName = 0;
  private static final short sDbCnvColDate1 = 1;

  //=========================================================================
  protected DB_TDB(long aTMOMillis, int aMaxNumConnections) {
    // The pool is built through the overridable GetConnectionPool, so a subclass can supply its
    // own pool type; no connection is opened here.
    iDBState = sDBUnInitialized;
    iDBProps = new Properties();
    iConnPool =GetConnectionPool(aTMOMillis, aMaxNumConnections, 15);
    iQueries = new Hashtable(20);
    iWatchers = new ArrayList(5);
    return;
  }

  //=========================================================================

  protected TJDBCConnectionPool GetConnectionPool(long aTMOMillis, int aMaxNumConnections, int t) {
    // Passes all three values unchanged to the pool constructor.
    return new TJDBCConnectionPool(aTMOMillis, aMaxNumConnections, t);
  }

  //=========================================================================

  protected abstract DB_IAlerter GetAlerter();

  //=========================================================================

  //==constructor part ====================

  public void DoSetup() {
    // The setup thread is a daemon so it cannot keep the JVM alive. The name suffix (milliseconds
    // mod 1000) only tells threads apart in logs.
    iSetupThread = new Thread(new TSetup(), "SetupDBThread_"+String.valueOf(System.currentTimeMillis()%1000));
    iSetupThread.setDaemon(true);
    iSetupThread.start();
  }

  //=========================================================================

  public boolean WaitUntilStarted(long aTMOMillis) {
    // Joins the setup thread for at most aTMOMillis, where 0 waits without limit as in
    // Thread.join. It returns true once TSetup has cleared the field, and also when DoSetup was
    // never called.
    if (iSetupThread != null) {
      try {
        iSetupThread.join(aTMOMillis);
      }
      catch (Throwable th) {
      }
    }
    return (iSetupThread == null);
  }

  //=========================================================================

  public void AddDBProp(String aKey, String aValue) {
    iDBProps.put(aKey, aValue);
    return;
  }

  //=========================================================================

  public void SetDescription(String aDescription) {
    iDBDesc = aDescription;
    return;
  }

  //=========================================================================

  protected String GetDescription() {
    // Falls back to the URL when no description was set or it is empty.
    String loResult = iDBDesc;
    if (loResult == null || loResult.length() <= 0) {
      loResult = GetDBUrl();
    }
    return loResult;
  }

  //=========================================================================

  public void EnableAlerting(boolean aOnOff) {
    iAlertingEnabled = aOnOff;
    return;
  }

  //=========================================================================

  protected boolean IsAlertingEnabled() {
    return iAlertingEnabled;
  }

  //=========================================================================

  public String GetDBUrl() {
    return iDBUrl;
  }

  //=========================================================================

  protected void SetDBUrl(String aDBUrl) {
    iDBUrl = aDBUrl;
    return;
  }

  //=========================================================================

  protected void SetDBShutDownUrl(String aDBShutDownUrl) {
    iDBShutDownUrl = aDBShutDownUrl;
    return;
  }

  //=========================================================================

  protected void SetDBHost(String aHost) {
    iDBHost = aHost;
    return;
  }

  //=========================================================================

  public boolean isDerby() {
    // A prefix match is case-sensitive while the whole-name match is not: "DERBY" and "Derby10"
    // match, but "derby10" does not.
    if (sDBMSDerby.equalsIgnoreCase(iDBMS)) {
      return true;
    }
    return (iDBMS != null) && iDBMS.startsWith(sDBMSDerby);
  }

  //=========================================================================

  public boolean isMSSQLServer() {
    if (sDBMSMSSqlServer.equalsIgnoreCase(iDBMS)) {
      return true;
    }
    return (iDBMS != null) && iDBMS.startsWith(sDBMSMSSqlServer);
  }

  //==def of interface with derived 	====================

  //=========================================================================

  public void CloseDown(boolean aWaitUntilIdle) {
    // true passes 0 and false passes -1 as the timeout to the pool's ShutDown, which decides what
    // those values mean.
    CloseDown(aWaitUntilIdle ? 0 : -1);
  }

  //=========================================================================

  public void CloseDown(long aTMOMillis) {
    // Watchers are told synchronously here rather than through the queue, so they can react before
    // the pool is shut down and the notifier is stopped.
    sLogger.info("CloseDown");
    DoNotifyDBWatchers(new DB_TEvent(this, DB_TEvent.sOpPrepareShutDown));
    if (iConnPool != null) {
      iConnPool.ShutDown(aTMOMillis);
    }
    if (iNotifier != null) {
      iNotifier.Stop();
    }
    try {
      if (iDBShutDownUrl != null) {
        // Opening the shutdown URL is the whole action; the returned connection is not used and
        // any exception is ignored.
        sLogger.info("DB closedown:" + SafeJdbcUrl(iDBShutDownUrl));
        DriverManager.getConnection(iDBShutDownUrl);
      }
    }
    catch (Throwable th) {//ignore exception
    }
    return;
  }

  //=========================================================================

  //static stuff ============================================

  public static Driver SetupJDBCDriver(String aCP, String aDriverClass, String aUrl) {
    // Tries three ways in turn: a driver already registered for the URL; the driver class loaded
    // through this class's loader; a class loader built from the aCP list, with the driver
    // registered through a wrapper. Returns null when all three fail.
    sLogger.info("setting up JDBC-Driver: " + aDriverClass);
    Driver loResult = TryLoadJDBCDriver(aUrl, null);
    if (loResult != null) {
      return loResult;
    }
    loResult = TryLoadJDBCDriver(aUrl, aDriverClass);
    if (loResult != null) {
      return loResult;
    }
    ClassLoader loClassLoader = null;
    if (aCP != null) {
      try {
        // If the factory throws, the error is logged and loClassLoader stays null, so
        // LoadJDBCDriver falls back to plain Class.forName.
        loClassLoader = EG_TClassLoaderFac.MakeClassLoaderForList("mail.jar", aCP, null);
        if (sLogger != null) {
          sLogger.info("Using classloader " + loClassLoader);
          if (loClassLoader != null && loClassLoader instanceof URLClassLoader) {
            URL[] loUrls = ((URLClassLoader) loClassLoader).getURLs();
            if (loUrls != null) {
              for (int i = 0; i < loUrls.length; i++) {
                // Only for log output. toURI or the File constructor throws for URLs that are not
                // file URLs, and the outer catch then ends the logging loop while keeping the
                // class loader.
                if ((new File(loUrls[i].toURI())).exists()) { //works for URLClassLoader only
                  sLogger.info("added to classpath(jdbc-1):" + loUrls[i].toString());
                }
                else {
                  sLogger.error("problems expected on add to classpath(jdbc-1) for " + loUrls[i].toString());
                }
              }
            }
          }
        }

      }
      catch (Throwable th) {
        if (sLogger != null) {
          sLogger.error("", th);
        }
      }
    }
    return LoadJDBCDriver(loClassLoader, aDriverClass, aUrl);
  }

  //=========================================================================
  static Driver SetupJDBCDriver(URL[] aURLs, String aDriverClass, String aUrl) {
    // Same three steps as the class-path variant, with the class loader built directly from aURLs;
    // the existence check is only for logging and its exceptions are ignored.
    sLogger.info("setting up JDBC-Driver: " + aDriverClass);
    Driver loResult = TryLoadJDBCDriver(aUrl, null);
    if (loResult != null) {
      return loResult;
    }
    loResult = TryLoadJDBCDriver(aUrl, aDriverClass);
    if (loResult != null) {
      return loResult;
    }
    ClassLoader loClassLoader = new URLClassLoader(aURLs);
    if (aURLs != null) {
      try {
        for (int i = 0; i < aURLs.length; i++) {
          if ((new File(aURLs[i].toURI())).exists()) {
            sLogger.info("added to classpath(jdbc-2):" + aURLs[i].toString());
          }
          else {
            sLogger.error("problems expected on add to classpath(jdbc-2) for " + aURLs[i].toString());
          }
        }
      }
      catch (Throwable th) {
      }
    }
    return LoadJDBCDriver(loClassLoader, aDriverClass, aUrl);
  }

  //=========================================================================

  private static Driver TryLoadJDBCDriver(String aUrl, String aDriverClass) {
    // Class.forName only runs the driver class's static initialisation. The result depends only on
    // whether DriverManager then accepts the URL, and every failure is swallowed, so null just
    // means no usable driver yet.
    Driver loResult = null;
    if (aDriverClass != null) {
      Class loClass = null;
      try {
        loClass = Class.forName(aDriverClass);
      }
      catch (Throwable th) {
      }
      if (loClass != null && sLogger != null) {
        sLogger.info("JDBC-Driver class directly available: " + loClass.getName());
      }
    }
    try {
      loResult = DriverManager.getDriver(aUrl);
    }
    catch (Throwable th) {
    }
    if (loResult != null && sLogger != null) {
      sLogger.info("JDBC-Driver directly available: " + loResult.getClass().getName());
    }
    return loResult;
  }

  //=========================================================================

  private static Driver LoadJDBCDriver(ClassLoader aClassLoader, String aDriverClass, String aUrl) {
    // Loads and initialises the driver class through the given loader. If DriverManager still
    // rejects the URL, it creates an instance and registers it wrapped in DB_TDynJDBCDriver:
    // DriverManager ignores drivers whose class isn't visible from the caller's class loader, and
    // the wrapper class belongs to this program.
    Driver loResult = null;
    Class loClass = null;
    if (aDriverClass != null) {
      try {
        if (aClassLoader == null) {
          loClass = Class.forName(aDriverClass);
        }
        else {
          loClass = Class.forName(aDriverClass, true, aClassLoader);
        }
        if (sLogger != null) {
          sLogger.info("JDBC-Driver class loaded:" + loClass.getName());
        }
      }
      catch (Throwable th) {
        if (sLogger != null) {
          sLogger.error("", th);
        }
      }
    }
    try {
      // When this succeeds, registration by the driver's own static code was enough and no wrapper
      // is registered.
      loResult = DriverManager.getDriver(aUrl);//just a test run
    }
    catch (SQLException e) {
      if (sLogger != null) {
        sLogger.info("JDBC-Driver : starting explicit register action (wrapper) for " + aDriverClass);
      }
      try {
        if (loClass != null) {
          // Needs a public no-argument constructor on the driver class; any failure here is logged
          // and null is returned.
          Driver loInstance = (Driver) loClass.newInstance();
          if (sLogger != null && loInstance != null) {
            sLogger.info("JDBC-Driver instance created:" + loInstance.getClass().getName());
          }
          DriverManager.registerDriver(new DB_TDynJDBCDriver(loInstance));
          if (sLogger != null) {
            sLogger.info("JDBC-Driver wrapper registered");
          }
          loResult = DriverManager.getDriver(aUrl);
          if (sLogger != null) {
            sLogger.info("JDBC-Driver obtained for " + SafeJdbcUrl(aUrl));
          }
        }
      }
      catch (Throwable th) {
        if (sLogger != null) {
          sLogger.error("Problem loading JDBC-Driver " + aDriverClass + " for " + SafeJdbcUrl(aUrl), th);
        }

      }
    }
    return loResult;
  }

  //===========================================================================

  private class TSetup implements Runnable {
    /**
     * Runs SetupDBSpec on the setup thread and then clears iSetupThread, which is the signal
     * WaitUntilStarted waits for.
     */
    public void run() {
      sLogger.info("Starting SetupDBSpec ...");
      SetupDBSpec();
      iSetupThread = null;
      sLogger.info("SetupDBSpec done.");
      return;
    }

  }

  //=========================================================================

  protected void SetupDBSpec() {
    // Server info is logged only after the first connection fully succeeded. dbcnv is checked
    // whenever the state is Reachable, which MakeFirstConnection sets as soon as it gets a
    // connection, even if its later metadata steps fail.
    if (MakeFirstConnection()) {
      ReportDBInfo();
    }
    if (iDBState == sDBReachable) {
      iDbCnvSch = VerifyTable(sDbCnvTable);
    }
    return;
  }

  //=========================================================================

  private boolean MakeFirstConnection() {
    // Borrows one connection, records Reachable, then reads capabilities, schemas and data types
    // and caches the table-schema properties. It returns true only when all of these steps
    // succeed; on failure the connection is dropped from the pool instead of returned.
    boolean loResult = false;
    sLogger.info("MakeFirstConnection started...");
    Connection loCon = BorrowConnection();
    if (loCon != null) {
      // Set before the metadata work so that threads blocked in SanityCheck or WaitUntilReachable
      // are released even if parsing fails below.
      SetState(sDBReachable);
      try {
        sLogger.info("Fetching DB metadata...");
        DatabaseMetaData loMetaData = loCon.getMetaData();
        ParseDatabaseMetaData(loMetaData);
        // Given this connection, CalcDBMSTypes neither borrows nor returns one of its own.
        CalcDBMSTypes(loCon);
        String loStr = (String) GetDBMSInfo(sUnicodeUpdFix1Key);
        if (loStr != null) {
          if (loStr.equals("1")) {
            iUpdFix1 = true;
          }
        }
        sLogger.info("Using CLOB/updFix1:"+(iCLOB ? "yes" : "no")+"/"+(iUpdFix1 ? "yes" : "no"));
        // Builds and caches the table-schema properties now; "table.index" falls back to the
        // driver's isCatalogAtStart only when the DBMS info did not provide it.
        GetDBMSPropsForTableSchema();
        if (!iDBMSPropsForTableSchema.containsKey("table.index")) {
          iDBMSPropsForTableSchema.put("table.index", new Boolean(loMetaData.isCatalogAtStart()));
        }
        sLogger.info("First Connection successful; transaction isolation level:" + loCon.getTransactionIsolation());
        loResult = true;
      }
      catch (Throwable th) {
        if (sLogger != null) {
          sLogger.error("Problem making first connection to DB", th);
        }
        // After GiveUpConnection the local is null, so the ReturnConnection below only logs pool
        // counts.
        GiveUpConnection(loCon);
        loCon = null;
      }
      ReturnConnection(loCon);
    }
    sLogger.info("MakeFirstConnection done: " + loResult);
    return loResult;
  }

  //=========================================================================

  private void ReportDBInfo() {
    // Runs only when the DBMS info has an "InfoStatement" and logs each column of its first row as
    // label and value; any failure is logged and the connection is returned in finally.
    Connection loCon = null;
    Statement loStm;
    ResultSet loRS;
    try {
      String loInfoStatement = (String) GetDBMSInfo("InfoStatement");
      if (loInfoStatement != null) {
        loCon = BorrowConnection();
        loStm = loCon.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

        loRS = loStm.executeQuery(loInfoStatement);
        if (loRS.next()) {
          ResultSetMetaData loMeta = loRS.getMetaData();
          int loMaxCols = loMeta.getColumnCount();
          for (int i = 1; i <= loMaxCols; i++) {
            String loColumnName = loMeta.getColumnLabel(i);
            Object loVal = loRS.getObject(i);
            sLogger.info("DB-Info " + loColumnName + " : " + loVal);
          }
        }
        loRS.close();
        loStm.close();
      }
    }
    catch (Throwable th) {
      sLogger.error("Problem reporting db-info", th);
    }
    finally {
      ReturnConnection(loCon);
    }
    return;
  }

  //=========================================================================

  private void ParseDatabaseMetaData(DatabaseMetaData aDatabaseMetaData) throws Exception {
    // Schemas are read first. A second column is taken as catalog only when the result has more
    // than one column, since JDBC getSchemas lists the schema in column 1 and the catalog in
    // column 2.
    sLogger.info("Parsing DB metadata...");
    String[] loSchemaCatalogArr;
    ResultSet loSchemas = aDatabaseMetaData.getSchemas();
    ResultSetMetaData loMetaData = loSchemas.getMetaData();
    while (loSchemas.next()) {
      loSchemaCatalogArr = new String[2];
      loSchemaCatalogArr[0] = loSchemas.getString(1);
      loSchemaCatalogArr[1] = loMetaData.getColumnCount() > 1 ? loSchemas.getString(2) : null; //catalog-info
      sLogger.debug("schema-catalog:" + loSchemaCatalogArr[0] + " " + loSchemaCatalogArr[1]);
      iSchemas.put(loSchemaCatalogArr[0].toUpperCase(), loSchemaCatalogArr);
    }
    loSchemas.close();
    loSchemas = null;
    loMetaData = null;
    boolean isDebug = sLogger.isDebugEnabled();
    if (isDebug) {
      sLogger.debug("----------------------------------");
    }

    sLogger.info("DriverName:" + aDatabaseMetaData.getDriverName());
    sLogger.info("DriverVersion:" + aDatabaseMetaData.getDriverVersion());
    String loURL = aDatabaseMetaData.getURL();
    sLogger.info("Database url:" + SafeJdbcUrl(loURL));
    // The derby.system.home property is logged only for URLs that contain ":derby" after their
    // first character.
    if (loURL != null && loURL.indexOf(":derby") > 0) {
      String loPropertyKey = "derby.system.home";
      sLogger.info(loPropertyKey + ":" + System.getProperty(loPropertyKey));

    }

    sLogger.info("Database user:" + aDatabaseMetaData.getUserName());

    // These flags tell whether a scroll-sensitive result set shows deletes, inserts and updates
    // made by others; they are only recorded and logged here.
    iRSSSDelDetected = aDatabaseMetaData.deletesAreDetected(ResultSet.TYPE_SCROLL_SENSITIVE);
    sLogger.debug("deletesAreDetected:SCROLL_SENSITIVE:" + iRSSSDelDetected);

    iRSSSInsDetected = aDatabaseMetaData.insertsAreDetected(ResultSet.TYPE_SCROLL_SENSITIVE);
    sLogger.debug("insertsAreDetected:SCROLL_SENSITIVE:" + iRSSSInsDetected);

    iRSSSUpdDetected = aDatabaseMetaData.updatesAreDetected(ResultSet.TYPE_SCROLL_SENSITIVE);
    sLogger.debug("updatesAreDetected:SCROLL_SENSITIVE:" + iRSSSUpdDetected);

    boolean isTrue = aDatabaseMetaData.supportsDataManipulationTransactionsOnly();
    sLogger.debug("supportsDataManipulationTransactionsOnly:" + isTrue);

    iSupportsPositionedDelete = aDatabaseMetaData.supportsPositionedDelete();
    sLogger.debug("supportsPositionedDelete:" + iSupportsPositionedDelete);

    iSupportsSelectForUpdate = aDatabaseMetaData.supportsSelectForUpdate();
    sLogger.debug("supportsSelectForUpdate:" + iSupportsSelectForUpdate);

    // Six concurrency probes, one per scroll type and concurrency pair, saved for
    // CalcScrollConcurTypeToUse.
    iRSUpdForw = aDatabaseMetaData.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
    sLogger.debug("supportsResultSetConcurrency:FORWARD_ONLY/CONCUR_UPDATABLE:" + iRSUpdForw);

    iRSUpdInSens = aDatabaseMetaData.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
    sLogger.debug("supportsResultSetConcurrency:SCROLL_INSENSITIVE/CONCUR_UPDATABLE:" + iRSUpdInSens);

    iRSUpdSens = aDatabaseMetaData.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
    sLogger.debug("supportsResultSetConcurrency:SCROLL_SENSITIVE/CONCUR_UPDATABLE:" + iRSUpdSens);

    iRSReadForw = aDatabaseMetaData.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    sLogger.debug("supportsResultSetConcurrency:FORWARD_ONLY/CONCUR_READ_ONLY:" + iRSReadForw);

    iRSReadInSens = aDatabaseMetaData.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    sLogger.debug("supportsResultSetConcurrency:SCROLL_INSENSITIVE/CONCUR_READ_ONLY:" + iRSReadInSens);

    iRSReadSens = aDatabaseMetaData.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
    sLogger.debug("supportsResultSetConcurrency:SCROLL_SENSITIVE/CONCUR_READ_ONLY:" + iRSReadSens);

    sLogger.debug("getDefaultTransactionIsolation:" + aDatabaseMetaData.getDefaultTransactionIsolation());

    return;
  }

  //=========================================================================

  protected void SetDBMSInfo(String aDBMS, BG_TTree aInfo) {
    // Only an exact, case-sensitive match on the MSSQLServer name adds the default UnicodePrefix
    // "n" (when none is configured) and a SUBSTR to SUBSTRING builtin mapping. Derived flags and
    // the host directory are then worked out from the new tree.
    iDBMS = aDBMS;
    iDBMSInfo = aInfo;
    if (sDBMSMSSqlServer.equals(iDBMS)) {
      if (((String) iDBMSInfo.GetDataOfChild(sUnicodePrefixKey, 47)) == null) {
        iDBMSInfo.Add(sUnicodePrefixKey, new BG_TTree("n"));
      }
      iDBMSInfo.Add("BuiltinFunction-SUBSTR", new BG_TTree("SUBSTRING"));
    }
    WhenDBMSInfoSet();
    UseHostAsDirIfSpecified();
    return;
  }

  //=========================================================================

  public void OverruleDBMSInfo(BG_TTree aNewInfo) {
    // Merges only the top-level children of aNewInfo. A child that carries data sets or adds that
    // value and keeps any existing sub-children; a child without data replaces the whole existing
    // subtree. Flags are derived again afterwards, but the host directory and cached table-schema
    // properties are not. Does nothing before SetDBMSInfo.
    if (aNewInfo == null) {
      return;
    }
    if (iDBMSInfo == null) {
      return;
    }

    //merging: keys/value in aNewInfo must overrule those in iDBMSInfo
    BG_TTree loTree, loTmpTree;
    String loKey;
    Object loObj;
    String[] loKeys = aNewInfo.GetChildrenList();
    for (int i = 0; i < loKeys.length; i++) {
      loObj = aNewInfo.GetDataOfChild(loKeys[i], 47);
      loTree = iDBMSInfo.GetChild(loKeys[i]);
      if (loObj == null) {//on tree, then
        loTmpTree = aNewInfo.GetChild(loKeys[i]);
        if (loTmpTree == null) {
          continue;//bork it
        }
        if (loTree != null) {
          iDBMSInfo.Remove(loKeys[i]);
        }
        iDBMSInfo.Add(loKeys[i], loTmpTree);
      }
      else { //on data, then
        if (loTree == null) {
          iDBMSInfo.Add(loKeys[i], new BG_TTree(loObj));
        }
        else {
          loTree.SetData(loObj);
        }
      }
    }
    WhenDBMSInfoSet();
    return;
  }

  //=========================================================================
  private void WhenDBMSInfoSet() {
    // Each flag changes only when its key is present. A non-empty UnicodePrefix turns iUseNString
    // on, and an "NString" value of "SQLFeatureNotImplemented" turns it off again. For example,
    // prefix "n" gives true, and prefix "n" together with that NString marker gives false.
    if (iDBMSInfo == null) {
      return;
    }

    //Notionally specified values:
    Boolean loBool = (Boolean) iDBMSInfo.GetDataOfChild(sCheckForDeletedRowsKey, 47);
    if (loBool != null) {
      iCheckForDeletedRows = loBool.booleanValue();
    }
    
    String loStr = (String) iDBMSInfo.GetDataOfChild(sUnicodePrefixKey, 47);
    if (loStr!=null&&loStr.length()>0) {
      iUseNString=true;
    }
    if ("SQLFeatureNotImplemented".equals(iDBMSInfo.GetDataOfChild("NString", 47))) {
      iUseNString=false;
    }
    return;
  }

  //=========================================================================
  /**
   * This methods replaces PreparedStatement.setString()<br>
   * It uses setNString() if valid for underlying DB, otherwise 
   * falls back to a regular setString()
   */
  public final void setNString(PreparedStatement aStatement,int aParameterIndex, String aValue) throws SQLException {
    if (iUseNString) {
      aStatement.setNString(aParameterIndex, aValue);
    }
    else {
      aStatement.setString(aParameterIndex, aValue);
    }
    return;
  }

  //=========================================================================
  /**
   * This method replaces ResultSet.getString(int aIndex) which returns a String value
   */
  public final String getNString(ResultSet aRS, int aIndex) throws SQLException {
    // Follows the same iUseNString choice as setNString, so values are read with the same variant
    // they were written with.
    if (iUseNString) {
      return aRS.getNString(aIndex);
    }
    else {
      return aRS.getString(aIndex);
    }
  }

  //=========================================================================
  /**
   * This methods replaces PreparedStatement.setCharacterStream()<br>
   * It uses setNCharacterStream() if valid for underlying DB, otherwise 
   * falls back to a regular setCharacterStream()
   */
  public final void setNCharacterStream(PreparedStatement aStatement, int aParameterIndex,Reader aValue, int aLength) throws SQLException {
    // Same switch as setNString; aLength is passed through unchanged as the int length overload.
    if (iUseNString) {
      aStatement.setNCharacterStream(aParameterIndex, aValue,aLength);
    }
    else {
      aStatement.setCharacterStream(aParameterIndex, aValue,aLength);
    }
    return;
  }

  //=========================================================================
  /**
   * This method replaces ResultSet.getCharacterStream(int aIndex) which returns a Reader
   */
  public final Reader getNCharacterStream(ResultSet aRS, int aIndex) throws SQLException {
    // Returns whatever the driver gives for a SQL NULL column; no conversion is done here.
    if (iUseNString) {
      return aRS.getNCharacterStream(aIndex);
    }
    else {
      return aRS.getCharacterStream(aIndex);
    }
  }
  
  
  //=========================================================================
  public void AddDBWatcher(DB_IWatcher aWatcher) {
    // Watchers are called in the order they were added.
    iWatchers.add(aWatcher);
    return;
  }

  //=========================================================================
  public void RemoveDBWatcher(DB_IWatcher aWatcher) {
    synchronized (iWatchers) {
      iWatchers.remove(aWatcher);
    }
    return;
  }

  //=========================================================================

  protected void NotifyDBWatchers(DB_TEvent aEvent) {
    // Events go through the notifier queue and reach watchers on its thread, not on the caller's.
    // The notifier is created and started on first use.
    if (iNotifier == null) {
      iNotifier = new TNotifier(iDBName + "_Notifier_"+String.valueOf(System.currentTimeMillis()%1000));
      iNotifier.Start();
    }
    iNotifier.Submit(aEvent);
    return;
  }

  //=========================================================================
  private void DoNotifyDBWatchers(DB_TEvent aEvent) {
    // Runs while holding the watcher list's lock, so RemoveDBWatcher waits until delivery
    // finishes. An exception from one watcher stops delivery to the ones after it and propagates
    // to the caller.
    DB_IWatcher loWatcher;
    synchronized (iWatchers) {
      for (int i = 0; i < iWatchers.size(); i++) {
        loWatcher = (DB_IWatcher) iWatchers.get(i);
        loWatcher.HandleEvent(aEvent);
      }
    }
    return;
  }

  //=========================================================================

  public void SendAlert(String aDescription, String aMessage, Exception aException) {
    // Shortcut without initiator, message pattern arguments or description arguments.
    SendAlert(null, aDescription, null, aMessage, null, aException);
    return;
  }

  //=========================================================================

  public void SendAlert(String aInitiator, String aDescPattern, Vector aDescArgs, String aMessagePattern, Vector aMessageArgs, Exception aException) {
    // Dropped when alerting is off or the subclass's GetAlerter returns null.
    if (!iAlertingEnabled) {
      return;
    }
    DB_IAlerter loAlerter = GetAlerter();
    if (loAlerter != null) {
      loAlerter.SendAlert(aInitiator, aDescPattern, aDescArgs, aMessagePattern, aMessageArgs, aException);
    }
    return;
  }

  //=========================================================================

  protected synchronized void SetState(byte aNewStatus) {
    // Changes state without a message or exception for the alert.
    SetState(aNewStatus, null, null);
    return;
  }

  //=========================================================================

  protected synchronized void SetState(byte aNewStatus, String aMessage, Exception aException) {
    // notifyAll wakes every thread in WaitUntilReachable and WaitUntilInitialized. An alert goes
    // out only on a real change into UnKnown or UnReachable, so repeated failures while already
    // UnReachable raise no further alerts.
    sLogger.info("Changing DBState from " + iDBState + " to " + aNewStatus);
    byte loPrevState = iDBState;
    iDBState = aNewStatus;
    notifyAll();
    if ((iDBState == sDBUnKnown || iDBState == sDBUnReachable) && (loPrevState != iDBState)) {
      SendAlert(null, aMessage, aException);
    }
    return;
  }

  //=========================================================================

  public synchronized boolean WaitUntilReachable(long aTMOMillis) {
    // Returns at once when UnReachable. With a positive timeout it waits once, and any notify or
    // the timeout ends the wait; with 0 it loops until the state is Reachable. The result reflects
    // the state at return.
    if (iDBState != sDBUnReachable) {
      while (iDBState != sDBReachable) {
        try {
          wait(aTMOMillis);
          if (aTMOMillis > 0) {
            break;
          }
        }
        catch (Throwable th) {
        }
      }
    }
    return (iDBState == sDBReachable);
  }

  //=========================================================================

  private synchronized boolean WaitUntilInitialized(long aTMOMillis) {
    // Same waiting rule as WaitUntilReachable, for leaving UnInitialized.
    while (iDBState == sDBUnInitialized) {
      try {
        wait(aTMOMillis);
        if (aTMOMillis > 0) {
          break;
        }
      }
      catch (Throwable th) {
      }
    }
    return (iDBState != sDBUnInitialized);
  }

//=========================================================================

	public void SanityCheck(String aContext) throws Exception {
		// Reachable returns at once. UnInitialized waits up to 25 s and throws if the state is
		// still UnInitialized or has become UnKnown. Otherwise one wait of up to 100 ms for
		// Reachable follows; UnReachable returns from that wait at once, so it throws. aContext
		// prefixes the exception message.
		if (iDBState == sDBReachable) {
			return;
		}
		if (iDBState == sDBUnInitialized) {
			WaitUntilInitialized(25000);
			if (iDBState == sDBUnInitialized || iDBState == sDBUnKnown) {
				throw new Exception(aContext+"Connection to Database stays uninitialized.");
			}
		}
		if (iDBState == sDBReachable) {
			return;
		}
		WaitUntilReachable(100);
		if (iDBState != sDBReachable) {
			throw new Exception(aContext+"-SC: No connection to database within Timeout.");
		}
		return;
	}

//=========================================================================

  private void UseHostAsDirIfSpecified() {
    // Applies only when HostIsDir is true. A host that is just the separator becomes "". A host
    // without a separator is replaced by a new directory, user.home/<DBMS>/<yyyyMMddHHmmss>,
    // created if needed. A host containing a separator is kept. A trailing separator is ensured.
    // For example, "mydb" with DBMS "Derby" becomes "<user.home>/Derby/<timestamp>/". If
    // HostAsProp names a key, that system property is then set to the host.
    if (iDBMSInfo == null) {
      return;
    }
    try {
      String loPropertyKey = (String) iDBMSInfo.GetDataOfChild(sHostAsPropKey, 47);
      Boolean loBool = (Boolean) iDBMSInfo.GetDataOfChild(sHostIsDirKey, 47);
      String loHost = iDBHost;
      if (loBool != null && loBool.booleanValue() && loHost != null) {
        int loIndex = loHost.indexOf(File.separatorChar);
        if (loIndex == 0 && loHost.length() == 1) { //all kinds of filesystem-roots
          iDBHost = "";
        }
        else {
          if (loIndex < 0) {
            String loDir = System.getProperty("user.home", "c:\\temp");
            loDir += File.separator + iDBMS + File.separator + DateStr();
            File loDirFile = new File(loDir);
            if (!loDirFile.exists()) {
              loDirFile.mkdirs();
            }
            iDBHost = loDir;
          }
          if (!iDBHost.endsWith(File.separator)) {
            iDBHost = iDBHost + File.separator;
          }
        }
      }
      if (loPropertyKey != null && iDBHost != null) {
        System.getProperties().put(loPropertyKey, iDBHost);
        if (sLogger != null) {
          sLogger.info("Setting " + loPropertyKey + " to " + iDBHost);
        }
      }
    }
    catch (Throwable th) {
      sLogger.error("", th);
    }
    return;
  }

  //=========================================================================

  public Object GetDBMSInfo(String aKey) {
    // Returns only the data of a direct child, and null before SetDBMSInfo.
    return (iDBMSInfo != null ? iDBMSInfo.GetDataOfChild(aKey, 47) : null);
  }

  //=========================================================================

  public String GetDBMS() {
    return iDBMS;
  }

  //=========================================================================

  private BG_TTree GetDBMSInfoSubTree(String aKey) {
    // Returns the whole child subtree, used for keys whose entries are themselves children, such
    // as the data-type overrides.
    return (iDBMSInfo != null ? iDBMSInfo.GetChild(aKey) : null);
  }

  //=========================================================================

  public boolean IsCheckForDeletedRowsAllowed() {
    return iCheckForDeletedRows;
  }

  //=========================================================================

  public boolean SupportsPositionedDeletes() {
    return iSupportsPositionedDelete;
  }

  //=========================================================================

  public boolean SupportsSelectForUpdate() {
    return iSupportsSelectForUpdate;
  }

  //=========================================================================

  private boolean isUseLikeNMdf(){
    // True only for the string "1"; any other value or an absent key gives false.
    return "1".equals(iDBMSInfo.GetDataOfChild(sUseLikeNMdf, 47));
  }

  //=========================================================================

  public String AsWhereClauseString(DB_TFilterSet aFilter) {
  	return aFilter.AsWhereClauseString(true, isUseLikeNMdf());
  }

  //=========================================================================

  public String AsWhereClauseString(DB_TFilterSet aFilter, boolean aWithWhere) {
  	return aFilter.AsWhereClauseString(aWithWhere, isUseLikeNMdf());
  }

  //=========================================================================

  public int[] CalcScrollConcurTypeToUse(int aSType, int aCType) {
    // Starts from the requested types and, when the driver lacks support, steps down to the
    // nearest supported one, ending at read-only or forward-only. For example, with read-sensitive
    // unsupported and read-insensitive supported, SCROLL_SENSITIVE/READ_ONLY becomes
    // SCROLL_INSENSITIVE/READ_ONLY. A forward-only read request with ScrollForward "0" is first
    // promoted to insensitive and may then be stepped back.
    int[] loResult = new int[2];

    loResult[0] = aSType;
    loResult[1] = aCType;
    if (aSType == ResultSet.TYPE_FORWARD_ONLY && aCType == ResultSet.CONCUR_READ_ONLY) {
      String loStr = (String) GetDBMSInfo(sScrollForward);
      if (loStr != null) {
        if (loStr.equals("0")) {
          loResult[0] = ResultSet.TYPE_SCROLL_INSENSITIVE;
        }
      }
    }
    //steps:first check on readonly, then on updateable
    if (loResult[1] == ResultSet.CONCUR_READ_ONLY) {
      // Forward-only read-only is the last fallback; if even that is unsupported, the request is
      // kept and only a warning is logged.
      if (loResult[0] == ResultSet.TYPE_FORWARD_ONLY) {
        if (iRSReadForw == false) {
          sLogger.warn("strongly advised to use another driver/dbms (1)");
          //no further talk; will fail somehow
        }
      }
      else {
        if (loResult[0] == ResultSet.TYPE_SCROLL_INSENSITIVE) {
          if (iRSReadInSens == false) {
            if (iRSReadForw == true) {
              loResult[0] = ResultSet.TYPE_FORWARD_ONLY;
            }
            else {
              sLogger.warn("strongly advised to use another driver/dbms (2)");
              //no further talk; will fail somehow
            }
          }
        }
        else if (loResult[0] == ResultSet.TYPE_SCROLL_SENSITIVE) {
          if (iRSReadSens == false) {
            if (iRSReadInSens == true) {
              loResult[0] = ResultSet.TYPE_SCROLL_INSENSITIVE;
            }
            else {
              if (iRSReadForw == true) {
                loResult[0] = ResultSet.TYPE_FORWARD_ONLY;
              }
              else {
                sLogger.warn("strongly advised to use another driver/dbms (3)");
                //no further talk; will fail somehow
              }
            }
          }
        }
      }
    }
    else if (loResult[1] == ResultSet.CONCUR_UPDATABLE) {
      // Updatable forward-only drops to read-only only when forward-only reading is supported;
      // otherwise the request stays as it was.
      if (loResult[0] == ResultSet.TYPE_FORWARD_ONLY) {
        if (iRSUpdForw == false) {
          sLogger.warn("strongly advised to use another driver/dbms (4)");
          if (iRSReadForw == true) {
            loResult[1] = ResultSet.CONCUR_READ_ONLY;
          }
        }
      }
      else
      if (loResult[0] == ResultSet.TYPE_SCROLL_INSENSITIVE) {
        // Prefers keeping updatability by going forward-only. Failing that it keeps the scroll
        // type as read-only, going forward-only only if insensitive reading is unsupported too.
        if (iRSUpdInSens == false) {
          if (iRSUpdForw == true) {
            loResult[0] = ResultSet.TYPE_FORWARD_ONLY;
          }
          else {
            sLogger.warn("strongly advised to use another driver/dbms (5)");
            loResult[1] = ResultSet.CONCUR_READ_ONLY;
            if (iRSReadInSens == false) {
              loResult[0] = ResultSet.TYPE_FORWARD_ONLY;
            }
          }
        }
      }
      else if (loResult[0] == ResultSet.TYPE_SCROLL_SENSITIVE) {
        // Tries updatable insensitive, then updatable forward-only; only then does it give up
        // updatability, keeping the sensitive scroll type if it is readable, else insensitive,
        // else forward-only.
        if (iRSUpdSens == false) {
          if (iRSUpdInSens == true) {
            loResult[0] = ResultSet.TYPE_SCROLL_INSENSITIVE;
          }
          else {
            if (iRSUpdForw == true) {
              loResult[0] = ResultSet.TYPE_FORWARD_ONLY;
            }
            else {
              sLogger.warn("strongly advised to use another driver/dbms (6)");
              loResult[1] = ResultSet.CONCUR_READ_ONLY;
              if (iRSReadSens == false) {
                if (iRSReadInSens == true) {
                  loResult[0] = ResultSet.TYPE_SCROLL_INSENSITIVE;
                }
                else {
                  loResult[0] = ResultSet.TYPE_FORWARD_ONLY;
                }
              }
            }
          }
        }
      }
    }

    // Logged only when something changed, for example "SCROLL_SENSITIVE/READ_ONLY to
    // SCROLL_INSENSITIVE/READ_ONLY".
    if (sLogger.isDebugEnabled()) {
      if (loResult[0] != aSType || loResult[1] != aCType) {
        sLogger.debug(".... changed scrollType from " + RSType2Str(aSType, aCType) + " to " + RSType2Str(loResult[0], loResult[1]));
      }
    }

    return loResult;
  }

  //=========================================================================

  //functions to be used by BG-code:

  public Connection BorrowConnection() { //get a connection from pool
    // Can return null. A null result queues a NoConnCreated event for watchers. Every borrowed
    // connection has to end in ReturnConnection or GiveUpConnection.
    Object loResult = iConnPool.CheckOut();
    boolean isDebug = sLogger.isDebugEnabled();
    if (isDebug) {
      sLogger.debug("BorrowConnection:used:" + iConnPool.GetNumberOfCheckedOut() + " unused:" + iConnPool.GetNumberOfFree());
    }
    if (loResult == null) {
      NotifyDBWatchers(new DB_TEvent(this, DB_TEvent.sOpNoConnCreated));
    }
    return (Connection) loResult;
  }

  //=========================================================================

  public void ReturnConnection(Connection aConnection) { //returns a connection to pool
    // Accepts null so that finally blocks can call it after GiveUpConnection has cleared their
    // local variable.
    if (aConnection != null) {
      iConnPool.CheckIn(aConnection);
    }
    if (sLogger.isDebugEnabled()) {
      sLogger.debug("ReturnConnection:used:" + iConnPool.GetNumberOfCheckedOut() + " unused:" + iConnPool.GetNumberOfFree());
    }
    return;
  }

  //=========================================================================

  public void GiveUpConnection(Connection aConnection) {
    // Takes the connection out of the pool and closes it. The Exception event is queued when the
    // connection was already closed or isClosed threw, because loResult keeps its initial true; a
    // failing close after a false isClosed is only logged.
    if (aConnection == null) {
      return;
    }
    iConnPool.ThrowOut(aConnection);
    boolean loResult = true;
    try {
      loResult = aConnection.isClosed();
      if (!loResult) {
        aConnection.close();
      }
      else {
        sLogger.info("A DataBase Connection was unexpectedly closed.");
      }
    }
    catch (Throwable th) {
      if (sLogger != null) {
        sLogger.error("", th);
      }
    }
    if (sLogger.isDebugEnabled()) {
      sLogger.debug("GiveUpConnection:used:" + iConnPool.GetNumberOfCheckedOut() + " unused:" + iConnPool.GetNumberOfFree());
    }
    if (loResult) {
      NotifyDBWatchers(new DB_TEvent(this, DB_TEvent.sOpException));
    }
    return;
  }

  //=========================================================================

  private Connection MakeConnection(boolean aWaitingPossible) { //should not be called from outside
    // While UnInitialized it waits once, up to 10 s, and then goes on anyway. With waiting not
    // allowed, UnKnown and UnReachable return null at once. A successful connection does not
    // change iDBState here.
    if (iDBState == sDBUnInitialized) {
      WaitUntilInitialized(10000);
    }
    if (iDBState == sDBUnKnown && aWaitingPossible == false) {
      return null;
    }
    if (iDBState == sDBUnReachable && aWaitingPossible == false) {
      return null;
    }
    Connection loCon = null;
    boolean loRetry = false;

    String loErrorMsg = "";
    String loString2 = "NIOLockFile";
    String loString3 = "in use";
    try {
      try {
        // Any failure of this first attempt is dropped; the second attempt, 2 s later, is the one
        // whose SQLException is examined.
        loCon = DriverManager.getConnection(iDBUrl, iDBProps);
      }
      catch (Throwable th) {
        //ignore error in this place; one more attempt follows
      }
      if (loCon == null) { //one more try
        try {
          Thread.sleep(2000L); //wait 2 seconds before making a new attempt
        }
        catch (Throwable th) {
        }
        loCon = DriverManager.getConnection(iDBUrl, iDBProps);
      }
    }
    catch (SQLException e) {
      boolean loFailed = true;
      loErrorMsg = e.getMessage();
      // With waiting allowed, a message containing either marker string, or the last chained
      // exception carrying SQLState "XSDB6", counts as worth retrying rather than a failure.
      if (aWaitingPossible && loErrorMsg != null) {
        if (loErrorMsg.indexOf(loString2) >= 0) {
          loFailed = false;
        }
        else if (loErrorMsg.indexOf(loString3) >= 0) {
          loFailed = false;
        }
      }
      if (aWaitingPossible && loFailed) {
        SQLException e2 = e;
        while (e2.getNextException() != null) { //walk to the end of the exception chain
          e2 = e2.getNextException();
        }
        if ("XSDB6".equals(e2.getSQLState())) {
          loFailed = false;
        }
      }
      // A real failure logs the URL up to any "password" part and moves to UnReachable, which
      // alerts on the first change.
      if (loFailed) {
        String loMessage = "Connection to database could not be made.";
        sLogger.error(loErrorMsg + SafeJdbcUrl(iDBUrl), e);
        SetState(sDBUnReachable, loMessage, e);
        if (!iAlertingEnabled) {
          sLogger.error("Connecting failed to " + SafeJdbcUrl(iDBUrl));
        }
      }
      else {
        loRetry = true;
      }
    }
    // One more call after 6 s with waiting disabled; if that fails, it marks the state
    // UnReachable, and from then on the early checks make it return null.
    if (loRetry) {
      sLogger.warn("Retrying MakeConnection to " + SafeJdbcUrl(iDBUrl) + " err:" + loErrorMsg);
      try {
        Thread.sleep(6000L); //wait 6 seconds before making a new attempt
      }
      catch (Throwable th) {
      }
      loCon = MakeConnection(false);
    }
    return loCon;
  }

//=========================================================================

//queries related access:

  public boolean IsOnLine() throws SQLException {
  	// Connects outside the pool and closes at once; it only returns true, and any failure comes
  	// out as an SQLException.
  	Connection loCon=DriverManager.getConnection(iDBUrl, iDBProps);
  	loCon.close();
  	loCon=null;
  	return true;
  }

  /**
   * A configured Catalogue wins over the connection's own catalog.
   */
  private String CalcCatalogValue(Connection aCon) throws SQLException {
    String loResult = (String) GetDBMSInfo(sCatalogueKey);
    if (loResult == null) {
      loResult = aCon.getCatalog();
    }
    return loResult;
  }

  private String CalcSchemaValue() {
    String loResult = (String) GetDBMSInfo(sSchemaKey);
    if (loResult == null) {
      loResult = "%";
    }
    else
      if (loResult.equals("null")) {
      loResult = null;
    }
    else if (loResult.equals("@user@")) {
      String loUser =
      (String) iDBProps.get("user");
      loResult = (loUser != null ? loUser : null);
    }
    else if (loResult.equals("@USER@")) {
      String loUser =
      (String) iDBProps.get("user");
      loResult = (loUser != null ? loUser.toUpperCase() : null);
    }
    return loResult;
  }

  /**
   * Asks for the best row identifier valid for the session, with nullable columns excluded, using
   * the same catalog and schema rules as GetTableSchema.
   */
  public ResultSet getBestRowIdentifier(Connection aCon, String aTableName) throws Exception {
    String loCatalog = CalcCatalogValue(aCon);
    String loSchema = CalcSchemaValue();
    DatabaseMetaData loMeta = aCon.getMetaData();
    return loMeta.getBestRowIdentifier(loCatalog, loSchema, aTableName, DatabaseMetaData.bestRowSession, false);
  }

  public DB_TTableSchema GetTableSchema(Connection aCon, String aTableName) {
    return GetTableSchema(aCon, aTableName, true);
  }

  /**
   * Tries the name as given and then upper-cased. If neither finds columns, the schema resolved to
   * null and the name holds a dot, it splits "S.T" into schema S and table T and tries again. With
   * the default "%" schema no split happens. The returned schema may have no columns.
   */
  public DB_TTableSchema GetTableSchema(Connection aCon, String aTableName, boolean aExcludeSystemDefinedIndices) {

    String loName = aTableName;
    DB_TTableSchema loResult = new DB_TTableSchema(loName, GetDBMSPropsForTableSchema());
    try {
      String loCatalog = CalcCatalogValue(aCon);
      String loSchema = CalcSchemaValue();
      sLogger.debug("Using catalogue:" + loCatalog);

      ResultSet loRS;

      DatabaseMetaData loMeta = aCon.getMetaData();
      String loColumnName;
      DB_TTableSchema.TTableColumn loTableDesc;
      String loString;
      int loInt;
      short loJdbcType;
      boolean loFound = false;

      if (sLogger.isDebugEnabled()) {
        sLogger.debug("Looking up metadata for table: "+aTableName+"(catalog: "+loCatalog+" schema: "+loSchema+")");
      }
      for (int i=0;i<2;i++) {
        for (int j=0;j<2;j++) {
          String loTypedName = (j==0 ? loName : loName.toUpperCase());
          loFound = false;
          loRS = loMeta.getColumns(loCatalog, loSchema, loTypedName,"%");
          while (loRS.next()) {
            loFound = true;
            // The schema the driver reports for the table replaces the pattern, so the index
            // lookup below is aimed at the table's real schema.
            loSchema = loRS.getString(2);
            loColumnName = loRS.getString(4);
            loJdbcType = loRS.getShort(5);
            loString = loRS.getString(6);
            loInt = loRS.getInt(7);
            sLogger.debug("Column:" + loColumnName+" "+loJdbcType+" "+loString);
            loTableDesc = loResult.AddColumn(loColumnName, loJdbcType, loString, loInt);
            // An exact, case-insensitive DBMS name match is checked here, not the prefix rule of
            // isMSSQLServer. For Derby any type name containing "char", such as VARCHAR or LONG
            // VARCHAR, is marked Unicode.
            if (sDBMSMSSqlServer.equalsIgnoreCase(iDBMS)) {
              if ("nvarchar".equalsIgnoreCase(loString) || "nchar".equalsIgnoreCase(loString) || "ntext".equalsIgnoreCase(loString)) {
                loTableDesc.setUnicode();
              }
            }
            else if (isDerby() &&loString.toLowerCase().indexOf("char")>=0) {//true for nchar,nvarchar,long nvarchar
              loTableDesc.setUnicode();//force interpretation as Java Unicode
            }
          }
          loRS.close();
          loRS = null;
          if (loFound) {
            break;
          }
        }
        if (loFound) {
          break;
        }
        // On a second split attempt the schema is no longer null, so the loop stops after at most
        // one split.
        int loI = loName.indexOf('.');
        if (loSchema == null && loI > 0) {
          loSchema = loName.substring(0, loI);
          loName = loName.substring(loI + 1);
          loResult.SetTableName(loName);
        }
        else {
          break;
        }
      }//for i
      // Indices are read only when columns were found. Otherwise, a name carrying the database
      // name as a prefix is retried without it: with iDBName "shop", "shop.orders" is retried as
      // "orders".
      if (loResult.GetAntColumns() > 0) {
        DB_TTableSchema.TTableIndex loTableIndex = null;
        String loColumnOrdering;
        short loColumnPosition;
        java.util.regex.Pattern loPat=null;
        // When an index column name matches IdxColNamPat, the IdxColNamLookUp statement is run
        // with index name and position. A row found replaces the column name, double quotes
        // removed, and sets the ordering to "D"; lookup errors keep the values read from the
        // metadata.
        String loPatString=(String) GetDBMSInfo("IdxColNamPat");
        String loLookup =(String) GetDBMSInfo("IdxColNamLookUp");
        if (loPatString!=null) {
          loPat = Pattern.compile(loPatString);
        }
        sLogger.debug("TABLE:INDICES:"+loName+":using schema "+loSchema);
        for (int i=0;i<2;i++) {
          String loTypedName = (i==0 ? loName : loName.toUpperCase());
          loFound = false;
          loRS = loMeta.getIndexInfo(loCatalog, loSchema, loTypedName, false, false);
          while (loRS.next()) {
            loFound = true;
            loTableDesc = null;
            // getIndexInfo columns: 4 NON_UNIQUE (hence the negation), 6 INDEX_NAME, 8
            // ORDINAL_POSITION, 9 COLUMN_NAME, 10 ASC_OR_DESC.
            boolean loUnique = !loRS.getBoolean(4);
            String loIndexName = loRS.getString(6);
            if (loIndexName == null) {
              continue; //probably unprocessed statistics
            }
            if (aExcludeSystemDefinedIndices) {
              if (loResult.IsSystemDefinedIndex(loIndexName)) {
                continue;
              }
            }
            loColumnPosition = loRS.getShort(8);
            loColumnName = loRS.getString(9);
            loColumnOrdering = loRS.getString(10);
            if (loPat!=null) {
              if (loPat.matcher(loColumnName).matches()) {
            	PreparedStatement stmt=null;
              	ResultSet rs=null;
              	try {
            		stmt=aCon.prepareStatement(loLookup);
            		stmt.setString(1, loIndexName);
            		stmt.setShort(2,loColumnPosition);
            		rs=stmt.executeQuery();
            		if (rs.next()) {
            		  loColumnOrdering="D";
            		  loColumnName=rs.getString(1);
            		  loColumnName=loColumnName.replaceAll("\\\"","");
            		}
              	}
              	catch (Throwable dummy) {}
              	finally {
              	  if (rs!=null) {try {rs.close();} catch(Throwable dummy) {};rs=null;}
              	  if (stmt!=null) {try {stmt.close();} catch(Throwable dummy) {};stmt=null;}
              	}
              }
            }
            // JDBC orders getIndexInfo rows by index name and then ordinal position, so a new
            // index starts exactly when the name changes and its columns are added in position
            // order.
            if (loTableIndex == null || !loTableIndex.getName().equals(loIndexName)) {
              loTableIndex = loResult.AddIndex(loIndexName, loUnique);
            }
            loTableIndex.AddColumn(loColumnName, loColumnOrdering);
          }
          loRS.close();
          loRS = null;
          if (loFound) {
            break;
          }
        }
      }
      else {
        if (aTableName.startsWith(iDBName+".")) {
          String loTmpName=aTableName.substring(iDBName.length()+1);
          if (loTmpName.length()>0) {
            loResult = GetTableSchema(aCon,loTmpName,aExcludeSystemDefinedIndices);  
          }
        }
      }

      if (loResult.GetAntColumns() <= 0) {
        sLogger.warn("No metadata found for table: "+aTableName+"(catalog: "+loCatalog+" schema: "+loSchema+")");
      }
    }
    catch (Throwable th) {
      if (sLogger != null) {
        sLogger.error("Problem obtaining TableSchema for " + aTableName + "(" + SafeJdbcUrl(iDBUrl) + ")", th);
      }
    }
    return loResult;
  }

  //=========================================================================

  protected DB_TTableSchema GetTableSchema(File aFile) throws Exception {
    // Parse errors and missing files propagate to the caller.
    Document loDoc = File2JDocument(aFile);
    return new DB_TTableSchema(loDoc.getRootElement(), GetDBMSPropsForTableSchema());
  }

  //=========================================================================

  protected DB_TTableSchema GetTableSchema(Document aDoc) throws Exception {
    // Builds the schema from the document's root element with the same DBMS properties as a live
    // lookup.
    return new DB_TTableSchema(aDoc.getRootElement(), GetDBMSPropsForTableSchema());
  }

  //=========================================================================

  public Document ParseDBXmlFile(String aTableName) throws Exception {
    // Finds the file with the same lower-case-first rule as TableName2XmlFile.
    return File2JDocument(TableName2XmlFile(aTableName));
  }

  //=========================================================================

  private static Document File2JDocument(File aFile) throws Exception {
    // The stream is handed to SAX through InputSource; any parse failure is thrown to the caller.
    InputSource loIS = new InputSource(new FileInputStream(aFile));
    SAXBuilder loParser = new SAXBuilder();
    //no resolution of external entities
    loParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    loParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    Document loGenomeDoc = loParser.build(loIS);
    return loGenomeDoc;
  }

//=========================================================================

//embedded stuff:

  //=========================================================================

  public DB_TTableSchema VerifyTable(String aTable) {
    // Reads the XML definition from the table-definition folder.
    return VerifyTable(aTable, null);
  }

  //=========================================================================

  public DB_TTableSchema VerifyTable(String aTable, Document aTableDoc) {
    // Compares the live table with its XML definition, either the given document or the file found
    // in the definitions folder, and creates or alters it as needed. Returns null when no
    // connection exists, the definition is missing or any step throws; in the last case the
    // connection is discarded.
    DB_TTableSchema loResult = null;
    Connection loCon = null;
    try {
      sLogger.info("VerifyTable for " + aTable);
      loCon = BorrowConnection();
      if (loCon != null) {
        DB_TTableSchema loDBSch =  GetTableSchema(loCon, aTable);
        DB_TTableSchema loXMLSch=null;
        if (aTableDoc==null) {
          loXMLSch = GetTableSchema(TableName2XmlFile(aTable));
        }
        else {
          loXMLSch=GetTableSchema(aTableDoc);
        }
        loResult = TableCheck(loCon, loDBSch, loXMLSch);
      }
    }
    catch (Throwable th) {
      sLogger.error("Problem in VerifyTable for " + aTable, th);
      GiveUpConnection(loCon);
      loCon = null;
    }
    finally {
      ReturnConnection(loCon);
    }
    return loResult;
  }

  //=========================================================================

  private DB_TTableSchema TableCheck(Connection aCon, DB_TTableSchema aDBSch, DB_TTableSchema aXMLSch) {
    // An existing table gets column statements (with SELECT placeholders resolved first) and then
    // index statements, re-reading the schema after each batch. A missing table is created. On
    // success the result takes the XML column order and identity column. A statement that fails
    // inside ExecuteStatements is logged there and does not make loOk false here.
    if (aXMLSch == null) { //table-definition for table not available
      return null;
    }

    boolean loOk = true;
    String[] loStatementsColumns;
    String[] loStatementsIndices;
    DB_TTableSchema loResult = null;

    if (aDBSch.GetAntColumns() > 0) { //table is existing in db
      try {
        loStatementsColumns = aDBSch.CheckColumns(aXMLSch);
        if (loStatementsColumns.length > 0) {
          // Runs the batch's SELECT statements first and puts their results into the others; the
          // selects are nulled in the array, so neither logging nor execution repeats them.
          PreProcessStatements(aCon, loStatementsColumns);
          PrStr(loStatementsColumns);
          ExecuteStatements(aCon, null, loStatementsColumns);
          loResult = GetTableSchema(aCon, aDBSch.GetTableName());//get schema again
        }
        loStatementsIndices = aDBSch.CheckIndices(aXMLSch);
        if (loStatementsIndices.length > 0) {
          PrStr(loStatementsIndices);
          ExecuteStatements(aCon, null, loStatementsIndices);
          loResult = GetTableSchema(aCon, aDBSch.GetTableName());//get schema again
        }
        // When no statement was needed, the schema read before is returned as it is.
        loResult = (loResult != null ? loResult : aDBSch);
      }
      catch (Exception ex) {//
        loOk = false;
        if (sAlertVT) {
          Vector loDescArgs = new Vector(2);
          loDescArgs.addElement(iDBName);
          loDescArgs.addElement(iDBHost);
          SendAlert(getClass().getName(), sAlertDB, loDescArgs, ex.getMessage(), null, null);
        }
      }
    }
    else {//table does not exist
      loOk = CreateTable(aCon, aXMLSch);
      if (loOk) {
        loResult = GetTableSchema(aCon, aDBSch.GetTableName());//get schema again
      }
    }
    if (loOk) { //does not make sense to proceed in case of problems
      loResult.ImposeOrder(aXMLSch.GetColumnNames());
      loResult.EnsureIdentityColumn(aXMLSch);
    }
    return loResult;
  }

  //=========================================================================

  protected boolean CreateTable(Connection aCon, DB_TTableSchema aTable) {
    // A Vector under "CreateTable<name>" in the DBMS info replaces the generated DDL, and then no
    // index statements run. Otherwise table statements run before index statements, and the first
    // failure stops the rest.
    String[] loStatementsCreaTable = null;
    String[] loStatementsCreaIdx = null;
    Object loObj = null;
    loObj = (Vector) GetDBMSInfo("CreateTable" + aTable.GetTableName());
    if (loObj == null) {
      loStatementsCreaTable = aTable.MakeSQLCreateTable();
      loStatementsCreaIdx = aTable.MakeSQLCreateIndices();
    }
    else {
      loStatementsCreaTable = new String[((Vector) loObj).size()];
      ((Vector) loObj).copyInto(loStatementsCreaTable);
    }
    if (loStatementsCreaTable != null) {
      for (int i = 0; i < loStatementsCreaTable.length; i++) {
        sLogger.info(loStatementsCreaTable[i]);
      }
    }
    if (loStatementsCreaIdx != null) {
      for (int i = 0; i < loStatementsCreaIdx.length; i++) {
        sLogger.info(loStatementsCreaIdx[i]);
      }
    }
    return ExecuteStatements(aCon, loStatementsCreaTable, loStatementsCreaIdx);
  }

  //=========================================================================

  public boolean DropTable(DB_TTableSchema aTableSch) throws Exception {
    // Uses the "DropTable<name>" Vector from the DBMS info when present. ExecuteStatements reports
    // SQL errors as false, and other errors, including a missing connection, are logged here and
    // also give false.
    String[] loStatementsDropTable = null;
    Object loObj = null;
    loObj = (Vector) GetDBMSInfo("DropTable" + aTableSch.GetTableName());
    if (loObj == null) {
      loStatementsDropTable = aTableSch.MakeSQLDropTable();
    }
    else {
      loStatementsDropTable = new String[((Vector) loObj).size()];
      ((Vector) loObj).copyInto(loStatementsDropTable);
    }
    if (loStatementsDropTable != null) {
      for (int i = 0; i < loStatementsDropTable.length; i++) {
        sLogger.info(loStatementsDropTable[i]);
      }
    }
    Connection loCon = null;
    boolean loResult = false;
    try {
      loCon = BorrowConnection();
      if (loCon == null) {
        throw new Exception("No connection could be made. Check logfile.");
      }
      loResult = ExecuteStatements(loCon, loStatementsDropTable, null);
    }
    catch (SQLException e) {
      sLogger.error("", e);
      GiveUpConnection(loCon);
      loCon = null;
      throw e;
    }
    catch (Throwable th) {
      if (sLogger != null) {
        sLogger.error("", th);
      }
    }
    finally {
      ReturnConnection(loCon);
    }
    return loResult;
  }

  //=========================================================================

  private boolean ExecuteStatements(Connection aCon, String[] aSQL1, String[] aSQL2) {
    // Runs aSQL1 and then aSQL2 on one Statement, skipping null entries. It stops at the first
    // SQLException, logs the statement that failed, and returns false; statements already run stay
    // in effect.
    boolean loResult = true;

    int k = 0;
    Statement loStm = null;
    String index = null;
    try {
      loStm = aCon.createStatement();

      if (aSQL1 != null) {
        for (k = 0; k < aSQL1.length; k++) {
          index = aSQL1[k];
          if (index != null) {
            loStm.executeUpdate(index);
          }
        }
      }
      if (aSQL2 != null) {
        for (k = 0; k < aSQL2.length; k++) {
          index = aSQL2[k];
          if (index != null) {
            loStm.executeUpdate(index);
          }
        }
      }
    }
    catch (SQLException e) {
      sLogger.error("Problem with:" + index);
      sLogger.error(e.getClass().getName() + " - " + e.getMessage());
      sLogger.debug("", e);
      loResult = false;
    }
    finally {
      try {
        if (loStm != null) {
          loStm.close();
        }
      }
      catch (Throwable th) {
      }
      loStm = null;
    }
    return loResult;
  }

  //=========================================================================

  public boolean IsConversionRan(String aConversion) {
    // Counts dbcnv rows whose Name equals aConversion. With no dbcnv schema, or on any error, it
    // answers true.
    boolean loResult = true;
    if (iDbCnvSch != null) {
      try {
        DB_TFilterSet loFilters = new DB_TFilterSet();
        loFilters.Add(new DB_TFilter(sDbCnvCols[sDbCnvColName], " = ", aConversion));
        loResult = CountRecords(iDbCnvSch,loFilters) > 0;
      }
      catch (Throwable th) {
      }
    }
    return loResult;
  }

  //=========================================================================

  public void AddConversionRan(String aConversion) {
    // MakeSQLInsert fills loPars with the parameter position of each column, so the values below
    // are bound by column rather than by a fixed order. Any failure discards the connection
    // without reporting.
    if (iDbCnvSch != null) {
      short[] loPars = new short[sDbCnvCols.length];
      Connection loCon = null;
      try {
        String loSQL = iDbCnvSch.MakeSQLInsert(sDbCnvCols, loPars);
        loCon = BorrowConnection();
        PreparedStatement loStm = loCon.prepareStatement(loSQL);
        loStm.setString(loPars[sDbCnvColName], aConversion);
        loStm.setObject(loPars[sDbCnvColDate1], Date2Timestamp(new Date()), Types.TIMESTAMP);
        loStm.executeUpdate();
      }
      catch (Throwable th) {
        GiveUpConnection(loCon);
        loCon = null;
      }
      finally {
        ReturnConnection(loCon);
      }
    }
    return;
  }

  //===========================================================================
  public static final String ToCommaSep(BG_TList aHostNames) {
    // For example, "a" and "b" give "a,b", and an empty list gives "".
    int loI = 0;
    StringBuffer loBuf = new StringBuffer(40);
    Enumeration loEnum = aHostNames.elements();
    while (loEnum.hasMoreElements()) {
      if (loI > 0) {
        loBuf.append(",");
      }
      loBuf.append((String) loEnum.nextElement());
      loI++;
    }
    return loBuf.toString();
  }

  //=========================================================================

  public static final java.sql.Timestamp Date2Timestamp(java.util.Date aDate) {
    // Null passes through; millisecond precision is kept.
    if (aDate == null) {
      return null;
    }
    return new Timestamp(aDate.getTime());
  }

  //=========================================================================

  public static final java.util.Date Timestamp2Date(java.sql.Timestamp aTimestamp) {
    // Null passes through; the nanoseconds below one millisecond are dropped.
    if (aTimestamp == null) {
      return null;
    }
    return new Date(aTimestamp.getTime());
  }

  //=========================================================================

  public static final String MakeOrderByClause(String[] aColNames, short[] aPos) {
    return MakeOrderByClause(null, aColNames, aPos);
  }

  //=========================================================================

  public static final String MakeOrderByClause(String aTable, String[] aColNames, short[] aPos) {
    // Each entry indexes aColNames and a negative entry means descending. Column 0 descending is
    // written Short.MIN_VALUE, since -0 equals 0 and negating MIN_VALUE as a short overflows.
    // Example: names {"id","name"}, positions {1, Short.MIN_VALUE}, table "t" give " ORDER BY
    // t.name,t.id DESC ".
    if (aPos == null || aPos.length == 0) {
      return "";
    }
    StringBuffer loBuf = new StringBuffer(60);
    loBuf.append(" ORDER BY ");
    short loShort = 0;
    boolean isDescending = false;
    for (int i = 0; i < aPos.length; i++) {
      if (i > 0) {
        loBuf.append(",");
      }
      loShort = aPos[i];
      isDescending = false;
      if (loShort < 0) {
        if (loShort == Short.MIN_VALUE) {
          loShort = 0;
        }
        else {
          loShort = (short) -loShort;
        }
        isDescending = true;
      }
      if (aTable != null) {
        loBuf.append(aTable);
        loBuf.append(".");
      }
      loBuf.append(aColNames[loShort]);
      if (isDescending) {
        loBuf.append(sDescending);
      }
    }
    return loBuf.toString();
  }

  //=========================================================================

  public static final void ResolveWhereClause(PreparedStatement aStmt, DB_TFilterSet aFilterSet, DB_TTableSchema aTableSch, int aParOffset) throws SQLException {
    // aParOffset is the number of placeholders before the where clause, so binding starts at
    // aParOffset + 1.
    ResolveWhereClause(aStmt, new DB_TTableSchema[]{aTableSch}, aFilterSet, aParOffset); //
    return;
  }

  //=========================================================================

  public static final void ResolveWhereClause(PreparedStatement aStmt, DB_TFilterSet aFilterSet, DB_TTableSchema aTableSch) throws SQLException {
    ResolveWhereClause(aStmt, new DB_TTableSchema[]{aTableSch}, aFilterSet, 0); //
    return;
  }

  //=========================================================================

  public static final void ResolveWhereClause(PreparedStatement aStmt, DB_TFilterSet aFilterSet, DB_TTableSchema[] aTableSchs) throws SQLException {
    ResolveWhereClause(aStmt, aTableSchs, aFilterSet, 0); //
    return;
  }

  //=========================================================================

  private static void DetermineColType(DB_TTableSchema aTableSch, String aColName, int[] aResult) {
    // Fills slot 0 with the column's SQL type and slot 1 with its width for VARCHAR and CHAR
    // columns only, leaving 0 otherwise.
    aResult[0] = aTableSch.GetColumnType(aColName);
    aResult[1] = 0;
    if (Types.VARCHAR == aResult[0] || Types.CHAR == aResult[0]) {
      aResult[1] = aTableSch.GetColumnWidth(aColName);
    }
  }

  //=========================================================================

  private static final void ResolveWhereClause(PreparedStatement aStmt, DB_TTableSchema[] aTableSchs, DB_TFilterSet aFilterSet, int aParOffset) throws SQLException {
    // Binds every expanded filter value in filter order, one parameter per value from aParOffset +
    // 1, which has to match the placeholder order produced by AsWhereClauseString. The column type
    // is looked up at each filter's first value, or at every value for exists filters. With a
    // single schema that schema is used; otherwise the filter's table name selects one. An unknown
    // type falls back to untyped setObject.
    if (aFilterSet == null) {
      return;
    }
    DB_TFilter[] loFilters = aFilterSet.AsFilters();
    if (loFilters == null) {
      return;
    }

    DB_TTableSchema loAss = (aTableSchs != null && aTableSchs.length == 1 ? aTableSchs[0] : null);
    int loPoint = 0;
    int loSize = 0;
    int loColType = Integer.MAX_VALUE;
    int loParIndex = aParOffset + 1;
    //for database natives, use Integer.MAX_VALUE as type
    //  the types VARCHAR and CHAR are resolved into their sizes
    int[] loTypeResolvePlaceHolder = new int[2];
    for (int i = 0; i < loFilters.length; i++) {
      if (loFilters[i] == null) {
        continue;
      }
      loSize = -1;
      boolean loBGEquals = loFilters[i].IsRelBGEquals(); //optimisation
      boolean isUseExists = loFilters[i].IsRelExists();
      String loColName = loFilters[i].GetColumnName();
      Vector loVec = loFilters[i].GetValuesToBeExpanded();
      if (loVec == null) {
        continue;
      }
      // A since-date, when present, replaces every value of the filter.
      Date loSinceDate = loFilters[i].CalcSinceDate(); //resolved to Date already
      synchronized (loVec) {
        Object loObj;
        Enumeration loEnum = loVec.elements();
        loPoint = -1;
        String loString;
        while (loEnum.hasMoreElements()) {
          loObj = loEnum.nextElement();
          loPoint++;
          if (loSinceDate != null) {
            loObj = loSinceDate;
          }
          else
            if (loBGEquals) { //for old parpacks
            loString = "";
            try {
              loString = ObjAsHRString(null, null, loObj);
            }
            catch (Throwable th) {
              sLogger.error("", th);
            }
            loObj = loString;
          }
          // Type and size carry over from the first value to the rest of the same filter; exists
          // filters can name a different table and column per value, so they look each one up.
          if (isUseExists || loPoint <= 0) { //if it is the first call, or isUseExists,so determine column type
            if (!isUseExists && loAss != null) {
              DetermineColType(loAss, loColName, loTypeResolvePlaceHolder);
              loColType = loTypeResolvePlaceHolder[0];
              loSize = loTypeResolvePlaceHolder[1];
            }
            else { //look up the column type by table name
              String loTableName = loFilters[i].GetTableName();
              String loLocalColName = loColName;
              if (isUseExists) {
                Object loStringArr[] = loFilters[i].GetValuesToBeExpandedEx(loPoint);
                loTableName = (String) loStringArr[0];
                loLocalColName = (String) loStringArr[1];
              }
              boolean loFound=false;
              if (loTableName != null && loTableName.length() > 0) {
                for (int j=0;!loFound&&j < aTableSchs.length; j++) {
                  if (aTableSchs[j].GetTableName().equals(loTableName)) {
                    DetermineColType(aTableSchs[j], loLocalColName, loTypeResolvePlaceHolder);
                    loFound=true;
                    loColType = loTypeResolvePlaceHolder[0];
                    loSize = loTypeResolvePlaceHolder[1];
                  }
                }
              }
              if (!loFound) {
                loColType = Integer.MAX_VALUE;
              }
            }
          }
//process:
          if (loColType != Integer.MAX_VALUE) {
            // Date becomes Timestamp for TIMESTAMP columns, Short becomes BigDecimal for DECIMAL
            // columns, and strings are cut to the column width: "abcdef" for VARCHAR(4) binds
            // "abcd".
            if (loColType == Types.TIMESTAMP && loObj instanceof java.util.Date) { //do conversion is possible
              loObj = Date2Timestamp((Date) loObj);
            }
            else
              if (loObj instanceof Short) {
              if (loColType == Types.DECIMAL) {
                loObj = new BigDecimal(((Short) loObj).doubleValue());
              }
            }
            else if (loSize > 0 && loObj instanceof String) {
              loObj = Truncate((String) loObj, loSize);
            }
            aStmt.setObject(loParIndex, loObj, loColType);
          }
          else {
            // Without a known type a Date is still sent as Timestamp, the JDBC type that holds
            // both date and time.
            if (loObj instanceof java.util.Date) {
              loObj = Date2Timestamp((Date) loObj);
            }
            aStmt.setObject(loParIndex, loObj);
          }
          loParIndex++;
        }//while
      } //synchronized
    } //for
    return;
  }

  //=========================================================================

  private static final void ResolveColumns(PreparedStatement aStmt, DB_TTableSchema aTableSchemas, String[] aColNames, Object[] aColValues, int aParOffset) throws SQLException {
    // Parameter aParOffset + 1 + i gets column i. BG_TAnyNull binds SQL NULL with the column type,
    // CLOB columns are streamed from a String, and a Short for a DECIMAL column is replaced by a
    // BigDecimal in the caller's array.
    int loColType;
    for (int i = 0; i < aColNames.length; i++) {
      if (aTableSchemas != null) {
        loColType = aTableSchemas.GetColumnType(aColNames[i]);
      }
      else {
        loColType = Integer.MAX_VALUE;
      }
      if (aColValues[i] instanceof BG_TAnyNull) {
        aStmt.setNull(aParOffset + 1 + i, loColType);
      }
      else if (loColType == Types.CLOB) {
      	String loCharString=(String) aColValues[i];
      	aStmt.setCharacterStream(aParOffset + 1 + i, new StringReader(loCharString), loCharString.length());
      }
      else {
        if (loColType != Integer.MAX_VALUE) {
          if ((loColType == Types.TIMESTAMP) && (aColValues[i] instanceof java.util.Date)) {
            aStmt.setObject(aParOffset + 1 + i, Date2Timestamp((Date) aColValues[i]), loColType);
          }
          else
            if (aColValues[i] instanceof Short) {
            if (loColType == Types.DECIMAL) {
              aColValues[i] = new BigDecimal(((Short) aColValues[i]).doubleValue());
            }
            aStmt.setObject(aParOffset + 1 + i, aColValues[i], loColType);
          }
          else {
            aStmt.setObject(aParOffset + 1 + i, aColValues[i], loColType);
          }
        }
        else {
          aStmt.setObject(aParOffset + 1 + i, aColValues[i]);
        }
      }
    }
    return;
  }

  //=========================================================================

  public static Object Str2DBColType(DB_TTableSchema aTableSch, String aColName, Object aValue) throws java.lang.Exception {
    // Only String values are converted. Integer column types use parseInt, so a BIGINT text beyond
    // the int range throws. Date and time types take "now" or the yyyyMMddHHmmss format. FLOAT and
    // DOUBLE use parseDouble. Other types pass through, for example "42" for INTEGER becomes
    // Integer 42.
    Object loResult = aValue;
    if (aValue != null && aValue instanceof String) {
      int loColType = aTableSch.GetColumnType(aColName);
      if (Types.BIGINT == loColType ||
          Types.INTEGER == loColType ||
          Types.TINYINT == loColType ||
          Types.SMALLINT == loColType) {
        loResult = Integer.parseInt((String) aValue);
      }
      else if (Types.DATE == loColType ||
          Types.TIME == loColType ||
          Types.TIMESTAMP == loColType) { //do conversion if possible
        if ("now".equalsIgnoreCase((String) aValue)) {
          loResult = new java.util.Date();
        }
        else {
          loResult = (new SimpleDateFormat("yyyyMMddHHmmss")).parse((String) aValue);
        }
      }
      else if (Types.FLOAT == loColType ||
          Types.DOUBLE == loColType) {
        loResult = Double.parseDouble((String) aValue);
      }
    }
    return loResult;
  }

  //=========================================================================

  public static final short[] ShortVec2Arr(Vector aVec) {
    // Returns null for a null or empty vector; every element has to be a Short.
    short[] loArr = null;
    if (aVec != null && aVec.size() > 0) {
      loArr = new short[aVec.size()];
      synchronized (aVec) {
        for (int i = 0; i < loArr.length; i++) {
          loArr[i] = ((Short) aVec.elementAt(i)).shortValue();
        }
      }
    }
    return loArr;
  }

  //=========================================================================

  public static final long Timings(String aWhat, long aStart) {
    // Pass 0 to start and get the current time; pass that value back later to log the elapsed
    // milliseconds.
    long loMilis = 0;
    if (aStart == 0) {
      sLogger.debug(aWhat + " started.");
      loMilis = System.currentTimeMillis();
    }
    else {
      loMilis = System.currentTimeMillis();
      sLogger.debug(aWhat + " millis:" + String.valueOf(loMilis - aStart));
    }
    return loMilis;
  }

  //=========================================================================

  public void ConnectionPoolStatus() {
    sLogger.info("ConnectionPoolStatus at " + System.currentTimeMillis());
    sLogger.info("  connections   used:" + iConnPool.GetNumberOfCheckedOut());
    sLogger.info("  connections unused:" + iConnPool.GetNumberOfFree());
    return;
  }

  //=========================================================================

  public Hashtable GetDebugInfo() {
    // The properties are copied before "password" is removed, so the live connection properties
    // keep it.
    Hashtable loResult = new Hashtable(10);
    Hashtable loProps = new Hashtable(iDBProps);
    loProps.remove("password");
    loResult.put("Props", loProps);
    loResult.put("DB", iDBName);
    loResult.put("DBMS", iDBMS);
    if (iDBUrl != null) {
      loResult.put("jdbc-url", SafeJdbcUrl(iDBUrl));
    }
    if (iDBHost != null) {
      loResult.put("Host", iDBHost);
    }
    loResult.put("Resource=Connection", iConnPool.GetDebugInfo());
    return loResult;
  }
  //=========================================================================

  public Hashtable GetQueryInfo() {
    // Both primary ids and secondary keys show up, with the query's text or, for a secondary key,
    // the id it points to.
    Hashtable loResult = new Hashtable(10);
    synchronized (iQueries) {
      Object loObject;
      Object loKey;
      Enumeration loEnum = iQueries.keys();
      while (loEnum.hasMoreElements()) {
        loKey = loEnum.nextElement();
        loObject = iQueries.get(loKey);
        loResult.put(loKey.toString(), loObject.toString());
      }
    }
    return loResult;
  }

  //=========================================================================

  protected class TJDBCConnectionPool extends DB_TResourcePool {

    /**
     * From system property db.til; the default -1 keeps each connection's driver default
     * isolation.
     */
    protected int iTransactionIsolationLevel = Integer.getInteger("db.til", -1);

    protected TJDBCConnectionPool(long aTMOMillis, int aMaxNumResources,int t) {
      super("TJDBCConnectionPool", aTMOMillis, aMaxNumResources, t);
      return;
    }

    //=========================================================================

    public Object CreateResource() {
      // Allows MakeConnection's retry path and may return null. A failure to set the isolation
      // level is logged and the connection is still used.
      Connection loResult = MakeConnection(true); //wait if necessary
      if ((iTransactionIsolationLevel >= 0)&&(loResult!=null)) {
        try {
          loResult.setTransactionIsolation(iTransactionIsolationLevel);
        }
        catch (Throwable th) {
          sLogger.error("Problem setting transactionIsolation to " + iTransactionIsolationLevel,th);
        }
      }
      return loResult;
    }

    //=========================================================================

    public boolean ValidateResource(Object aResource) {
      // A connection counts as valid while it is not closed; an error while checking counts as
      // invalid.
      boolean loResult = true;

      try {
        loResult = !((Connection) aResource).isClosed();
      }
      catch (Exception ex) {
        loResult = false;
        sLogger.error("", ex);
      }
      return loResult;
    }

    //=========================================================================

    public void ExpireResource(Object aResource) {
      // Closes the connection; a close error is logged and not rethrown.
      sLogger.debug("ExpireResource");
      try {
        if (aResource != null) {
          ((Connection) aResource).close();
        }
      }
      catch (Exception ex) {
        sLogger.error("", ex);
      }
      if (sLogger.isDebugEnabled()) {
        sLogger.debug("ExpireResource:connections used:" + GetNumberOfCheckedOut() + " unused:" + GetNumberOfFree());
      }
      return;
    }

  }
   //=========================================================================

  public void ConnectionDropped(String aQueryID) {
    // aQueryID is a secondary key, which maps to the Integer id; closing the query returns its
    // connection to the pool.
    Integer loIntegerObj = (Integer) iQueries.get(aQueryID);
    if (loIntegerObj != null) {//there is still an opening query for that connection
      sLogger.debug("Misbehaving client:ConnectionDropped:" + aQueryID);
      try {
        QueryClose(loIntegerObj);
      }
      catch (Throwable th) {
        sLogger.error("", th);
      }
    }
    return;
  }

  //=========================================================================

  public DB_TQuery QueryForID(Integer aID) {
    // Returns null for unknown or closed ids, and for a secondary key, whose entry holds an id
    // rather than a query.
    return (DB_TQuery) iQueries.get(aID);
  }

  //=========================================================================

  public Vector QueryAll(String aQuery, DB_TFilterSet aFilter, DB_TTableSchema aTableSch, String aOrderByClause, String aDesc) throws Exception {
    return QueryAll(aQuery, aFilter, aTableSch, null, aOrderByClause, aDesc);
  }

  //=========================================================================

  public Vector QueryAll(String aQuery, DB_TFilterSet aFilter, DB_TTableSchema aTableSch, String aGroupByClause, String aOrderByClause, String aDesc) throws Exception {
    return QueryAll(aQuery, aFilter, new DB_TTableSchema[]{aTableSch}, aGroupByClause, aOrderByClause, aDesc);
  }

  //=========================================================================

  public Vector QueryAll(String aQuery, DB_TFilterSet aFilter, DB_TTableSchema[] aTableSchs, String aGroupByClause, String aOrderByClause, String aDesc) throws Exception {
    // Starts the query, reads rows 1 to the reported count through the subclass's Query, and
    // closes it. An id of -1, meaning no rows or no connection, gives an empty vector.
    Vector loResult = QueryStart(aQuery, aFilter, aTableSchs, aGroupByClause, aOrderByClause, aDesc);
    Integer loQueryID = (Integer) loResult.elementAt(0);
    Integer loRowCount = (Integer) loResult.elementAt(1);
    loResult = null;
    if (loQueryID.intValue() != -1) {
      loResult = Query(loQueryID, new Integer(1), loRowCount);
      QueryClose(loQueryID);
    }
    else {
      loResult = new Vector(1);
    }
    return loResult;
  }

  //=========================================================================

  //has to be redefined by derived classes:
  protected Vector Query(Integer aID, Integer aBegin, Integer aEnd) throws Exception {
    // Paged row reading belongs to subclasses; QueryAll relies on the override.
    return null;
  }

  //=========================================================================

  public Vector<Number> QueryStart(String aQuery, DB_TFilterSet aFilter, DB_TTableSchema aTableSch, String aOrderByClause, String aDesc) throws Exception {
    return QueryStart(aQuery, aFilter, aTableSch, null, aOrderByClause, aDesc);
  }

  //=========================================================================

  public Vector<Number> QueryStart(String aQuery, DB_TFilterSet aFilter, DB_TTableSchema aTableSch, String aGroupByClause, String aOrderByClause, String aDesc) throws Exception {
    return QueryStart(aQuery, aFilter, new DB_TTableSchema[]{aTableSch}, aGroupByClause, aOrderByClause, aDesc);
  }

  //=========================================================================

  public Vector<Number> QueryStart(String aQuery, DB_TFilterSet aFilter, DB_TTableSchema[] aTableSchs, String aOrderByClause, String aDesc) throws Exception {
    return QueryStart(aQuery, aFilter, aTableSchs, null, aOrderByClause, aDesc);
  }

  //=========================================================================

  public Vector<Number> QueryStart(String aQuery, DB_TFilterSet aFilter, DB_TTableSchema[] aTableSchs, String aGroupByClause, String aOrderByClause, String aDesc) throws Exception {
    // Asks for scroll-sensitive read-only result sets unless UseScrollSensitive1 is "0";
    // CalcScrollConcurTypeToUse may still adjust this.
    int loS = ResultSet.TYPE_SCROLL_SENSITIVE;
    String loStr = (String) GetDBMSInfo(sUseScrollSensitive1Key);
    if (loStr != null) {
      if (loStr.equals("0")) {
        loS = ResultSet.TYPE_SCROLL_INSENSITIVE;
      }
    }
    
    return QueryStart(aQuery, aFilter, aTableSchs, aGroupByClause, aOrderByClause, loS, ResultSet.CONCUR_READ_ONLY, aDesc);

  }
  //=========================================================================
  
  public Vector<Number> QueryStart(String aQuery, DB_TFilterSet aFilter, DB_TTableSchema aTableSch, String aOrderByClause, int aTypeScroll, int aTypeConcur, String aDesc) throws Exception {
    return QueryStart(aQuery, aFilter, new DB_TTableSchema[]{aTableSch}, null, aOrderByClause, aTypeScroll, aTypeConcur, aDesc);
  }

  //=========================================================================
  
  public Vector<Number> QueryStart(String aQuery, DB_TFilterSet aFilter, DB_TTableSchema[] aTableSchs, String aOrderByClause, int aTypeScroll, int aTypeConcur, String aDesc) throws Exception {
  	return QueryStart(aQuery,aFilter,aTableSchs,null,aOrderByClause,aTypeScroll,aTypeConcur,aDesc);
  }

  //=========================================================================
  
  public Vector<Number> QueryStart(String aQuery, DB_TFilterSet aFilter, DB_TTableSchema[] aTableSchs, String aGroupByClause,String aOrderByClause, int aTypeScroll, int aTypeConcur,String aDesc) throws Exception {
  	// Clauses are joined without separators, so group-by and order-by text must bring their own
  	// leading space and keyword. With rows, the connection, statement and result set stay open
  	// inside a registered DB_TQuery, and the caller must QueryClose the id. With none, id -1 is
  	// returned and the connection goes back at once. Failures discard the connection.
  	SanityCheck("QueryStart:");
  	Integer loQueryID = new Integer( -1);
    String loSQL;
    String loString = null;
    long loStartTicks = 0;
    int loRowCount = 0;
    int loResultSetType = -1;
    Connection loCon = null;

    //compose statement
    loSQL = aQuery;
    loString = (aFilter != null ? AsWhereClauseString(aFilter) : null);//"where "
    if (loString != null && loString.length() > 0) {
      loSQL += loString;
    }

    if (aGroupByClause != null && aGroupByClause.length() > 0) {
      loSQL += aGroupByClause;
    }
    if (aOrderByClause != null && aOrderByClause.length() > 0) {
      loSQL += aOrderByClause;
    }
    if (sLogger.isDebugEnabled()) {
      sLogger.debug("QueryStart:" + loSQL);
    }

    try {
      //create a connection and get all results:
      loCon = BorrowConnection();
      if (loCon != null) {

        int[] loScrollConcurType = CalcScrollConcurTypeToUse(aTypeScroll, aTypeConcur);
        PreparedStatement loStm = loCon.prepareStatement(loSQL, loScrollConcurType[0], loScrollConcurType[1]);
        ResolveWhereClause(loStm, aTableSchs, aFilter, 0);
        ResultSet loRS=null;
        String loTmpCommand="executeQuery";
        boolean isDebug=sLogger.isDebugEnabled();
        if (isDebug) {
          loStartTicks = Timings(loTmpCommand, 0);
        }
        loRS = loStm.executeQuery();
        if (isDebug) {
          Timings(loTmpCommand, loStartTicks);
        }
        if (loRS != null) {
          loResultSetType = loRS.getType();

          if (isDebug) {
            DumpResultSetType(loRS);
            loTmpCommand = "tolast";
          }
          // Forward-only cannot count rows without reading them, so the count is set to 1 even
          // when the result is empty; scrollable results count via last(), which gives 0 when
          // empty.
          if( loResultSetType == ResultSet.TYPE_FORWARD_ONLY || aTypeScroll==ResultSet.TYPE_FORWARD_ONLY) {
            loRowCount = 1;
          }
          else {
            if (isDebug) {
              loStartTicks = Timings(loTmpCommand, 0);
            }
            if (loRS.last()) {
              loRowCount = loRS.getRow();
            }
            if (isDebug) {
              Timings(loTmpCommand, loStartTicks);
            }
          }
          if (isDebug) {
            DumpMetaData(loRS);
          }
        }
        else {
          sLogger.debug("QueryStart:ResultSet null");
        }

        if (loRowCount > 0) {
        	DB_TQuery loQuery=new DB_TQuery(loCon, loStm, loRS, loRowCount, loSQL);
          loQueryID = QueryStart(loQuery,aDesc);
        }
        else {
          loStm.close();
          ReturnConnection(loCon);
        }
        if (isDebug) {
          String loSize = (loResultSetType != ResultSet.TYPE_FORWARD_ONLY ? String.valueOf(loRowCount) : "forward");
          sLogger.debug("QueryStart:" + "rows:" + loSize);
          sLogger.debug("QueryStart:query id:" + (loQueryID == null ? "null" : loQueryID.toString()));
        }

      }
    }
    catch (Throwable th) {
      GiveUpConnection(loCon);
      sLogger.error("Problem in QueryStart for " + aQuery, th);
      throw new Exception("Check log file.",th);
    }
    // Element 0 is the query id (-1 when nothing was registered) and element 1 the row count.
    Vector<Number> loResult = new Vector<Number>(2);

    loResult.addElement(loQueryID);
    loResult.addElement(new Integer(loRowCount));
    return loResult;
  }

//=========================================================================
  /**
   * Registers a query object.
   * @param aQuery a query object
   * @param aKey optional, a second identifier for the query object;
   * when given, the id of the query object is also registered under this key
   * @return the id of the query object
   */
  public Integer QueryStart(DB_TQuery aQuery,String aKey) {
    // Registers id to query and, when a key is given, key to id; a repeated key replaces its
    // earlier mapping.
    if (aKey != null) {
      aQuery.iSID = aKey;
    }
    iQueries.put(aQuery.iID, aQuery);
    if (aKey != null) {
      iQueries.put(aQuery.iSID, aQuery.iID); //giving a second too
    }
    return aQuery.iID;
  }

  //=========================================================================

  public Boolean QueryClose(Integer aQueryID) throws Exception {
    // Returns FALSE for an unknown or already closed id; DB_TQuery.Close returns the connection
    // even when closing fails.
    sLogger.debug("QueryClose :" + aQueryID.toString());

    DB_TQuery loQuery = UnLinkProxy(aQueryID);
    if (loQuery == null) {
      return Boolean.FALSE;
    }

    try {
      loQuery.Close();
    }
    catch (SQLException e) {
      sLogger.error("", e);
      throw e;
    }
    return Boolean.TRUE;
  }

  //=========================================================================

  public int CountRecords(DB_TTableSchema aTableSchema, DB_TFilterSet aFilterSet) throws Exception {
  	// Borrows a connection, counts, and returns it. On any failure the connection is discarded;
  	// non-SQL errors are rethrown as a generic exception.
  	SanityCheck("CountRecords:");
    int loRowCount = 0;
    Connection loCon = null;

    try {
      loCon = BorrowConnection();
      if (loCon == null) {
        throw new Exception("No connection could be made. Check logfile.");
      }
      loRowCount = CountRecords(loCon, aTableSchema, aFilterSet);
    }
    catch (SQLException e) {
      sLogger.error("", e);
      GiveUpConnection(loCon);
      loCon = null;
      throw e;
    }
    catch (Throwable th) {
      sLogger.error("", th);
      GiveUpConnection(loCon);
      loCon = null;
      throw new Exception("Check log file.");
    }
    finally {
      ReturnConnection(loCon);
    }
    return loRowCount;
  }

  //=========================================================================

  public int CountRecords(Connection aCon, DB_TTableSchema aTableSchema, DB_TFilterSet aFilterSet) throws Exception {
    // Builds "select count(*) from <table>" plus the where clause. Returns -1 when aCon is null or
    // no row comes back.
    SanityCheck("CountRecords:");
    String loSQL;
    String loString = null;
    int loRowCount = -1;

    //compose statement
    loSQL = "select count(*) from " + aTableSchema.GetTableName();
    if (aFilterSet != null) {
      loString = AsWhereClauseString(aFilterSet);
    }
    if (loString != null && loString.length() > 0) {
      loSQL += loString;
    }
    sLogger.debug("CountRecords:" + loSQL);

    //prepare statement
    PreparedStatement loStm = null;
    ResultSet loRS;
    try {
      if (aCon != null) {
        loStm = aCon.prepareStatement(loSQL, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        ResolveWhereClause(loStm, new DB_TTableSchema[]{aTableSchema}, aFilterSet, 0);
        loRS = loStm.executeQuery();
        if (loRS != null && loRS.next()) {
          loRowCount = loRS.getInt(1);
        }
        else {
          sLogger.debug("CountRecords:ResultSet null");
        }
      }
    }
    catch (SQLException e) {
      sLogger.error("", e);
      loStm = null;
      throw e;
    }
    catch (Throwable th) {
      sLogger.error("", th);
      loStm = null;
      throw new Exception("Check log file.");
    }
    finally {
      if (loStm != null) {
        loStm.close();
      }
      loStm = null;
    }
    return loRowCount;
  }


  //=========================================================================

  public int DeleteRecords(DB_TTableSchema aTableSchema, DB_TFilterSet aFilterSet) throws Exception {
  	// Same borrow, discard-on-failure and return pattern as CountRecords.
  	SanityCheck("DeleteRecords:");
    int loRowCount = 0;
    Connection loCon = null;

    try {
      loCon = BorrowConnection();
      if (loCon == null) {
        throw new Exception("No connection could be made. Check logfile.");
      }
      loRowCount = DeleteRecords(loCon, aTableSchema, aFilterSet);
    }
    catch (SQLException e) {
      sLogger.error("", e);
      GiveUpConnection(loCon);
      loCon = null;
      throw e;
    }
    catch (Throwable th) {
      sLogger.error("", th);
      GiveUpConnection(loCon);
      loCon = null;
      throw new Exception("Check log file.");
    }
    finally {
      ReturnConnection(loCon);
    }
    return loRowCount;
  }

  //=========================================================================

  public int DeleteRecords(Connection aCon, DB_TTableSchema aTableSchema, DB_TFilterSet aFilterSet) throws Exception {
  	// MakeSQLDelete builds the statement from the where clause, which can be null for a delete
  	// without filter; returns the number of rows deleted.
  	SanityCheck("DeleteRecords:");
    String loSQL;
    int loUpdates = 0;

    //prepare statement
    long loStartTicks = 0;
    String loTmpCommand = "DeleteRecords:executeUpdate";
    boolean isDebug=sLogger.isDebugEnabled();

    PreparedStatement loStm = null;
    try {
      String loWhereClause = (aFilterSet != null ? AsWhereClauseString(aFilterSet) : null);
      loSQL = aTableSchema.MakeSQLDelete(loWhereClause);
      sLogger.debug("DeleteRecords:" + loSQL);
      if (isDebug) {
        loStartTicks = Timings(loTmpCommand, 0);
      }
      loStm=aCon.prepareStatement(loSQL);
      ResolveWhereClause(loStm, new DB_TTableSchema[] {aTableSchema}, aFilterSet,0);
      loUpdates = loStm.executeUpdate();
      sLogger.debug(" records deleted:" + String.valueOf(loUpdates));
      if (isDebug) {
        Timings(loTmpCommand, loStartTicks);
      }
    }
    catch (Exception e) {
      loStm = null;
      throw e;
    }
    finally {
      if (loStm != null) {
        loStm.close();
      }
    }
    return loUpdates;
  }


  //=========================================================================
  public int UpdateRecords(DB_TTableSchema aTableSchema, DB_TFilterSet aFilterSet, java.util.Hashtable aValues) throws Exception {
    // A duplicate-key failure is rethrown without discarding the connection, which finally returns
    // to the pool; other failures discard it.
    SanityCheck("UpdateRecords:");
    int loRowCount = 0;
    Connection loCon = null;

    try {
      loCon = BorrowConnection();
      if (loCon == null) {
        throw new Exception("No connection could be made. Check logfile.");
      }
      loRowCount = UpdateRecords(loCon, aTableSchema, aFilterSet, aValues);
    }
    catch (DB_EDuplKeyException e) {
    	sLogger.error("", e);
    	throw e;
    }
    catch (SQLException e) {
      sLogger.error("", e);
      GiveUpConnection(loCon);
      loCon = null;
      throw e;
    }
    catch (Throwable th) {
      sLogger.error("", th);
      GiveUpConnection(loCon);
      loCon = null;
      throw new Exception("Check log file.");
    }
    finally {
      ReturnConnection(loCon);
    }
    return loRowCount;
  }

  //=========================================================================

  public int UpdateRecords(Connection aCon, DB_TTableSchema aTableSchema, DB_TFilterSet aFilterSet, java.util.Hashtable aValues) throws Exception {
    // Column order comes from the Hashtable's key iteration. SET parameters are bound first and
    // the where parameters after them: two columns and one filter value bind positions 1, 2 and 3.
    String[] loColNames = new String[aValues.size()];
    Object[] loColValues = new Object[loColNames.length];
    synchronized (aValues) {
      aValues.keySet().toArray(loColNames);
      for (int i = 0; i < loColNames.length; i++) {
        loColValues[i] = aValues.get(loColNames[i]);
      }
    }

    String loWhere = null;
    if (aFilterSet != null) {
      loWhere = AsWhereClauseString(aFilterSet);
    }
    String loSQL = aTableSchema.MakeSQLUpdate(loColNames, loWhere);
    int loUpdates = 0;
    PreparedStatement loStm = null;
    try {
    	DB_TTableSchema[] loST=new DB_TTableSchema[]{aTableSchema};
      loStm = aCon.prepareStatement(loSQL);
      ResolveColumns(loStm, aTableSchema, loColNames, loColValues, 0);
      ResolveWhereClause(loStm, loST,aFilterSet, loColNames.length);
      loUpdates = loStm.executeUpdate();
    }catch (SQLException e) {
    	loStm = null;
    	if (e.getErrorCode()==2601) { //vendor error code for a duplicate key
    		throw new DB_EDuplKeyException(e.getMessage());
    	}
    	throw e;
    } 
    catch (Exception e) {
      loStm = null;
      throw e;
    }
    finally {
      if (loStm != null) {
        loStm.close();
      }
    }
    return loUpdates;
  }

  //=========================================================================
//maintenance related stuff:

  public void DropTables(String[] aTables) throws Exception {
    // Drops each name with its own DROP TABLE and stops at the first failure; tables already
    // dropped stay dropped. An SQL error discards the connection.
    if (aTables == null) {
      return;
    }
    Connection loCon = null;
    Statement loStmt = null;
    String loTable;
    try {
      loCon = BorrowConnection();
      if (loCon == null) {
        throw new Exception("No connection could be made. Check logfile.");
      }
      loStmt = loCon.createStatement();
      for (int i = 0; i < aTables.length; i++) {
        loTable = "DROP TABLE " + aTables[i];
        sLogger.info(loTable);
        loStmt.executeUpdate(loTable);
        sLogger.info(loTable + " done.");
      }
    }
    catch (SQLException e) {
      sLogger.error("", e);
      GiveUpConnection(loCon);
      loCon = null;
      throw e;
    }
    catch (Throwable th) {
      sLogger.error("", th);
      throw new Exception("Check log file.");
    }
    finally {
      if (loStmt != null) {
        loStmt.close();
      }
      loStmt = null;
      ReturnConnection(loCon);
    }
    return;
  }

  //=========================================================================

  public void DropTable(String aTableName) throws Exception {
    // Single-table form of DropTables.
    String[] loTab = new String[1];
    loTab[0] = aTableName;
    DropTables(loTab);
    return;
  }

//=========================================================================

  //helper objects:

  //=========================================================================

  private DB_TQuery UnLinkProxy(Integer aID) {
    // Removes the id and, when present, its secondary key, so neither lookup finds the query
    // again.
    Object loResult = iQueries.remove(aID);
    if (loResult != null && ((DB_TQuery) loResult).iSID != null) {
      iQueries.remove(((DB_TQuery) loResult).iSID);
    }
    return (DB_TQuery) loResult;
  }

  //=========================================================================

  private synchronized Integer GetNewQueryNbr() { //by counting the 'QueryStarts'.
    ++iQueryNbr;
    return new Integer(iQueryNbr);
  }

  //=========================================================================

  private static void DumpMetaData(ResultSet aRS) {
    try {
      // Writes each column's name, JDBC type code and DBMS type name to standard output;
      // QueryStart calls it only with debug logging on.
      ResultSetMetaData loMeta = aRS.getMetaData();
      int loMaxCols = loMeta.getColumnCount();
      for (int i = 1; i <= loMaxCols; i++) {
        String loColumnName = loMeta.getColumnName(i);
        int loColumnType = loMeta.getColumnType(i);
        String loColumnTypeName = loMeta.getColumnTypeName(i);
        System.out.println("Column " + i + " " + loColumnName + " JDBC type:" + loColumnType + " DBMS type:" + loColumnTypeName);
      }
    }
    catch (Throwable th) {
      sLogger.error("", th);
    }
    return;
  }

  //=========================================================================

  protected static void DumpResultSetType(ResultSet aRS) {
    // Logs the scroll and concurrency type the driver actually delivered.
    try {
      String loType = RSType2Str(aRS.getType(), aRS.getConcurrency());
      sLogger.debug("ResultSet type:" + loType);
    }
    catch (Throwable th) {
      sLogger.error("", th);
    }
    return;
  }

  //=========================================================================

  private Hashtable GetDBMSPropsForTableSchema() {
    // Built once from the DBMS info. The IdentitySupport Vector gives identity_crea from element 0
    // and identity_drop from element 1, and other keys are copied only when present.
    if (iDBMSPropsForTableSchema == null) {
      iDBMSPropsForTableSchema = new Hashtable(5);
      if (iDBMS != null) {
        iDBMSPropsForTableSchema.put("DBMS", iDBMS);
      }
      iDBMSPropsForTableSchema.put("datatypes", GetDBMSDataTypes());
      iDBMSPropsForTableSchema.put("uniprefix", GetDBMSUnicodePrefixForDataTypes());
      Object loObj = GetDBMSInfo(sUseCreateParamsKey);
      if (loObj != null) {
        iDBMSPropsForTableSchema.put("createparams", loObj);
      }
      loObj = GetDBMSInfo(sIdentityDDLWordKey);
      if (loObj != null) {
        iDBMSPropsForTableSchema.put("identity_word", loObj);
      }
      loObj = GetDBMSInfo(sLockHintsKey);
      if (loObj != null) {
        iDBMSPropsForTableSchema.put("LockHints", loObj);
      }
      loObj = GetDBMSInfo(sUniqueIndexDDLWordKey);
      if (loObj != null) {
        iDBMSPropsForTableSchema.put("uniqueindex_word", loObj);
      }
      loObj = GetDBMSInfo("index.col.desc");
      if (loObj != null) {
        iDBMSPropsForTableSchema.put("index.col.desc", loObj);
      }
      loObj = GetDBMSInfo("table.index");
      if (loObj != null) {
        iDBMSPropsForTableSchema.put("table.index", loObj);
      }
      loObj = GetDBMSInfo("drop.index.postfix");
      if (loObj != null) {
        iDBMSPropsForTableSchema.put("drop.index.postfix", loObj);
      }
      loObj = GetDBMSInfo("create.table");
      if (loObj != null) {
        iDBMSPropsForTableSchema.put("create.table", loObj);
      }
      loObj = GetDBMSInfo(sIdentitySupportKey);
      if (loObj != null) {
        Vector loVec = (Vector) loObj;
        iDBMSPropsForTableSchema.put("identity_crea", loVec.elementAt(0));
        iDBMSPropsForTableSchema.put("identity_drop", loVec.elementAt(1));
      }
      loObj = GetDBMSInfo("ColOpALTER");
      if (loObj != null) {
        iDBMSPropsForTableSchema.put("ColOpALTER", loObj);
      }
      loObj = GetDBMSInfo("alter.col.datatype1");
      if (loObj != null) {
        iDBMSPropsForTableSchema.put("alter.col.datatype1", loObj);
      }
    }
    return iDBMSPropsForTableSchema;
  }

  //=========================================================================

  public DB_TDataType GetDBMSDataType(int aSQLType) {
    // Computes the type table on first use; returns null when the DBMS has no type for that SQL
    // code.
    if (iDBMSTypes == null) {
      CalcDBMSTypes(null);
    }
    return (DB_TDataType) iDBMSTypes.get(new Integer(aSQLType));
  }

  //=========================================================================

  protected Hashtable GetDBMSDataTypes() {
    if (iDBMSTypes == null) {
      CalcDBMSTypes(null);
    }
    return iDBMSTypes;
  }

  //=========================================================================

  private void CalcDBMSTypes(Connection aCon) {
    // No CLOB key sets iCLOB true. A CLOB key sets it false and, unless the value is "STANDARD",
    // maps that local type name to Types.CLOB; BLOB works the same way without the STANDARD case.
    // DataTypesLocalCode and OverRuleDataTypes children, keyed by SQL type number, then adjust
    // entries; for example, child "12" with data "5" sets local code 5 on the type for code 12. A
    // bad entry ends its whole subtree loop.
    Connection loCon = aCon;
    Hashtable loLocalTypes = new Hashtable(5);
    String loStr = (String) GetDBMSInfo(sCLOBKey);
    if (loStr != null) {
      iCLOB = false;
      if (!loStr.equals("STANDARD")) {
        loLocalTypes.put(loStr, new Integer(Types.CLOB));
      }
    }
    else {
      iCLOB = true;
    }
    loStr = (String) GetDBMSInfo(sBLOBKey);
    if (loStr != null) {
      iBLOB = false;
      loLocalTypes.put(loStr, new Integer(Types.BLOB));
    }
    else {
      iBLOB = true;
    }
    try {
      if (loCon == null) {
        loCon = BorrowConnection();
      }
      DatabaseMetaData loMeta = loCon.getMetaData();
      loStr = (String) GetDBMSInfo(sUseLocalDataTypesKey);
      iDBMSTypes = DB_TDataType.GetDataTypes(loMeta, loLocalTypes, loStr == null ? true : !loStr.equals("0"));
      // A connection is returned or discarded only when it was borrowed here, never one the caller
      // passed in.
      if (aCon == null) {
        ReturnConnection(loCon);
      }
    }
    catch (Exception ex) {
      if (sLogger != null) {
        sLogger.error("", ex);
      }
      if (aCon == null) {
        GiveUpConnection(loCon);
      }
    }
    finally {
      if (iDBMSTypes == null) {
        iDBMSTypes = new Hashtable(1);
      }
    }
    try {
      BG_TTree loTree = GetDBMSInfoSubTree(sLocalDataTypesKey);
      if (loTree != null) {
        String[] loKeys = loTree.GetChildrenList();
        for (int i = 0; i < loKeys.length; i++) {
          int loSQLType = Integer.parseInt(loKeys[i]);
          String loCode = (String) loTree.GetDataOfChild(loKeys[i], 47);
          DB_TDataType loType = (DB_TDataType) iDBMSTypes.get(new Integer(loSQLType));
          if (loType != null) {
            loType.overruleLocalCode(Integer.parseInt(loCode));
            System.out.println("overruled localcode for datatype:" + loType.getSQLType());
          }
        }
      }
    }
    catch (Throwable th) {
      sLogger.error("", th);
    }
    try {
      BG_TTree loTree = GetDBMSInfoSubTree(sOverRuleDataTypesKey);
      if (loTree != null) {
        String[] loKeys = loTree.GetChildrenList();
        for (int i = 0; i < loKeys.length; i++) {
          DB_TDataType loType = (DB_TDataType) iDBMSTypes.get(new Integer(Integer.parseInt(loKeys[i])));
          if (loType != null) {
            loType.overruleLocalType((String) loTree.GetDataOfChild(loKeys[i], 47));
          }
        }
      }
    }
    catch (Throwable th) {
      sLogger.error("", th);
    }
    if (sLogger.isDebugEnabled()) {
      try {
        Enumeration loEnum = iDBMSTypes.elements();
        while (loEnum.hasMoreElements()) {
          sLogger.debug("DBMS type:" + loEnum.nextElement().toString());
        }
      }
      catch (Exception ex) {
        if (sLogger != null) {
          sLogger.error("", ex);
        }
      }
    }
    return;
  }

  //=========================================================================

  private String GetDBMSUnicodePrefixForDataTypes() {
    // Returns "" when no UnicodePrefix is configured.
    String loResult = (String) GetDBMSInfo(sUnicodePrefixKey);
    return (loResult != null ? loResult : "");
  }

  //=========================================================================

  public int RunStatement(String aSQL) throws Exception {
    // Returns the update count when the statement produced no result set, and -1 when it did.
    // Failures discard the connection and are wrapped with the SQL text.
    int loResult = -1;
    Connection loCon = null;
    try {
      loCon = BorrowConnection();
      Statement loStm = loCon.createStatement();
      if (!loStm.execute(aSQL)) {
        loResult = loStm.getUpdateCount();
      }
      loStm.close();
    }
    catch (Throwable th) {
      GiveUpConnection(loCon);
      loCon = null;
      throw new Exception("Problem executing: " + aSQL, th);
    }
    finally {
      ReturnConnection(loCon);
    }
    return loResult;
  }

  //=========================================================================

  public int RunUpdStatement(String aSQL) throws Exception {
    // Like RunStatement, but only for statements that return an update count.
    int loResult = -1;
    Connection loCon = null;
    try {
      loCon = BorrowConnection();
      Statement loStm = loCon.createStatement();
      loResult = loStm.executeUpdate(aSQL);
      loStm.close();
    }
    catch (Throwable th) {
      GiveUpConnection(loCon);
      loCon = null;
      throw new Exception("Problem executing: " + aSQL, th);
    }
    finally {
      ReturnConnection(loCon);
    }
    return loResult;
  }

  //=========================================================================

  private ClassLoader GetClassLoaderOfDriver() {
    // Unwraps DB_TDynJDBCDriver so that the CLOB helper classes are loaded through the same loader
    // as the driver itself; returns null on failure, which leads to plain Class.forName.
    ClassLoader loResult = null;
    try {
      Driver loDriver = DriverManager.getDriver(iDBUrl);
      if (loDriver != null) {
        if (loDriver instanceof DB_TDynJDBCDriver) {
          loDriver = ((DB_TDynJDBCDriver) loDriver).getDriver();
        }
        loResult = loDriver.getClass().getClassLoader();
      }
    }
    catch (Throwable th) {
      sLogger.error("", th);
    }
    return loResult;
  }

  //=========================================================================

  public boolean IsPureCLOB() {
    return iCLOB;
  }

  //=========================================================================

  public Clob MakeEmptyCLOB() throws Exception {
    // Calls the static no-argument method named by CLOB_meth1 on the class named by CLOB_class;
    // both keys must be configured.
    String loClassName = (String) GetDBMSInfo(sCLOBClassKey);
    String loMethodName = (String) GetDBMSInfo(sCLOBMeth1Key);
    ClassLoader loClassLoader = GetClassLoaderOfDriver();
    Class loClass;
    if (loClassLoader == null) {
      loClass = Class.forName(loClassName);
    }
    else {
      loClass = Class.forName(loClassName, true, loClassLoader);
    }
    return (Clob) loClass.getMethod(loMethodName).invoke(null);
  }

  //=========================================================================

  public void FillCLOB(Connection aCon, String aSelect, String aValue) throws Exception {
    // aSelect must return the CLOB as its first column through an updatable forward-only result.
    // The CLOB_meth2 method on the configured class returns a Writer that receives aValue. A
    // connection in auto-commit is switched off for the write, committed and switched back;
    // otherwise committing is left to the caller. A CLOB of a different class is logged and left
    // unwritten.
    long loStartTicks = 0;
    Statement loStm = null;
    try {
      String loClassName = (String) GetDBMSInfo(sCLOBClassKey);
      String loMethodName = (String) GetDBMSInfo(sCLOBMeth2Key);
      ClassLoader loClassLoader = GetClassLoaderOfDriver();
      Class loClass;
      if (loClassLoader == null) {
        loClass = Class.forName(loClassName);
      }
      else {
        loClass = Class.forName(loClassName, true, loClassLoader);
      }
      Method loMethod = loClass.getMethod(loMethodName);
      String loTmpCommand = "FillCLOB:executeQuery";
      if (sLogger.isDebugEnabled()) {
        loStartTicks = Timings(loTmpCommand, 0);
      }
      boolean loAutoCommit = aCon.getAutoCommit();
      if (loAutoCommit) {
        aCon.setAutoCommit(false);
      }
      loStm = aCon.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
      ResultSet loRS = loStm.executeQuery(aSelect);
      if (loRS.next()) {
        Clob loClob = loRS.getClob(1);
        if (loClass.isInstance(loClob)) {
          Writer loWriter = (Writer) loMethod.invoke(loClob);
          loWriter.write(aValue);
          loWriter.flush();
          loWriter.close();
        }
        else {
          sLogger.info("FillCLOB:" + loClob.getClass().getName() + "<>" + loClass.getName());
        }
      }
      loRS.close();
      if (loAutoCommit) {
        aCon.commit();
        aCon.setAutoCommit(loAutoCommit);
      }
      if (sLogger.isDebugEnabled()) {
        Timings(loTmpCommand, loStartTicks);
      }
    }
    catch (Throwable th) {
      String loMessage = "Problem in FillCLOB for " + aSelect;
      sLogger.error(loMessage, th);
      throw new Exception(loMessage, th);
    }
    finally {
      if (loStm != null) {
        loStm.close();
      }
    }
    return;
  }

  //=========================================================================

  public String ReadCLOB(ResultSet aRS, int aIndex) throws Exception {
    // Reads through the column's character stream or through the Clob depending on iCLOB. The text
    // is trimmed, and SQL NULL or an empty value gives null.
    String loResult = null;
    Reader loReader;
    if (!iCLOB) {
      loReader = aRS.getCharacterStream(aIndex);
    }
    else {
      Clob loClob = aRS.getClob(aIndex);
      loReader = (loClob != null ? loClob.getCharacterStream() : null);
    }
    if (loReader != null) {
      loResult = ReadStringFromReader(loReader, true);
    }
    return loResult;
  }

  //=========================================================================

  public String ReadNCLOB(ResultSet aRS, int aIndex) throws Exception {
    // Falls back to ReadCLOB unless N-strings are in use; otherwise it takes the same paths
    // through the NClob variant.
    if (!iUseNString) {
      return ReadCLOB(aRS, aIndex);
    }
    String loResult = null;
    Reader loReader;
    if (!iCLOB) {
      loReader = aRS.getCharacterStream(aIndex);
    }
    else {
      loReader = aRS.getNClob(aIndex).getCharacterStream();
    }
    if (loReader != null) {
      loResult = ReadStringFromReader(loReader, true);
    }
    return loResult;
  }

  //=========================================================================

  public byte[] ReadBLOB(ResultSet aRS, int aIndex) throws Exception {
    // JDBC Blob positions start at 1, so this reads the whole value at once.
    Blob loBlob = aRS.getBlob(aIndex);
    return loBlob.getBytes(1L, (int) loBlob.length());
  }

  //=========================================================================

  protected static final String Truncate(String aString, int aMaxLength) {
    // "abcdef" with 4 gives "abcd"; anything shorter than aMaxLength comes back unchanged.
    if (aString == null) {
      return aString;
    }
    if (aString.length() < aMaxLength) {
      return aString;
    }
    return aString.substring(0, aMaxLength);
  }

  //=========================================================================

  private static String ReadStringFromReader(Reader aReader, boolean aTrim) throws Exception {
    // Reads 1024 characters at a time until end of stream and returns null when nothing was read.
    // The buffer is sized on the first read: 100 characters give a capacity of 101, and a full
    // read gives 2049.
    String loResult = null;
    char[] loChars = new char[1024];
    StringBuffer loBuf = null;
    while (true) {
      int loRead = aReader.read(loChars, 0, loChars.length);
      if (loRead < 0) {
        if (loBuf != null) {
          loResult = loBuf.toString();
          if (aTrim) {
            loResult = loResult.trim();
          }
        }
        return loResult;
      }
      if (loBuf == null) {
        int loCapacity = 2 * loChars.length + 1;
        if (loRead < loChars.length) {
          loCapacity = loRead + 1;
        }
        loBuf = new StringBuffer(loCapacity);
      }
      loBuf.append(loChars, 0, loRead);
    }
  }

  //=========================================================================

  public class DB_TQuery {
    /**
     * Keeps a connection, statement and result set open between QueryStart and Close so that rows
     * can be read page by page; the id comes from the outer instance's counter.
     */
    private Integer iID;
    private String iSID;
    String iQuery;
    private java.sql.Connection iCon;
    private PreparedStatement iStm;
    private ResultSet iRS;
    private long iCreationTime;
    private int iRowCount;

    DB_TQuery(java.sql.Connection aCon, PreparedStatement aStatement,  ResultSet aResult, int aRowCount,String aQuery) {
      iID = GetNewQueryNbr();
      iCon = aCon;
      iStm = aStatement;
      iRS = aResult;
      iRowCount = aRowCount;
      iCreationTime = System.currentTimeMillis();
      return;
    }

    //=========================================================================

    public String toString() {
      // Format is id:secondary key:creation time, with ":statement" appended while the statement
      // is open; a missing key prints "null".
      StringBuffer loResult = new StringBuffer(80);
      loResult.append(iID);
      loResult.append(":");
      loResult.append(iSID);
      loResult.append(":");
      loResult.append(new Date(iCreationTime));
      if (iStm != null) {
        loResult.append(":");
        loResult.append(iStm.toString());
      }
      return loResult.toString();
    }

    //=========================================================================

    public ResultSet GetResultSet() {
      return iRS;
    }

    //=========================================================================

    public int GetRowCount() {
      return iRowCount;
    }

    //=========================================================================

    public Integer GetID() {
      return iID;
    }

    //=========================================================================

    public long GetCreationTime() {
      return iCreationTime;
    }

    //=========================================================================

    public ResultSet Refresh() throws SQLException {
      // Re-runs the same prepared statement and recounts: 1 for forward-only, otherwise the last
      // row number or 0 when empty.
      if (iRS != null) {
        try {
          iRS.close();
        }catch (Throwable th) {
          //no further talk
        }
        iRS = null;
      }
      iRS = iStm.executeQuery();
      iRowCount = 1;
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

    //=========================================================================

    public void Close() throws SQLException {
      // Closes result set then statement; the finally block returns the connection to the pool
      // even when closing fails.
      try {
          iRS.close();
          iRS = null;
          iStm.close();
          iStm = null;
        
      }
      catch (SQLException e) {
        throw (e);//these needed to be done; and return back to the pool
      }
      finally {
        ReturnConnection(iCon);
      }
    }

  }

 //=========================================================================

  private class TNotifier implements Runnable {
    /**
     * Delivers DB_TEvent objects to watchers on its own daemon thread, in submission order,
     * through a SimpleQueue.
     */
    private String iName;
    private SimpleQueue iEventQueue;
    private Thread iThread = null;

    //=========================================================================

    TNotifier(String aName) {
      iName = aName;
      iEventQueue = new SimpleQueue(10, 5);
      return;
    }

    //=========================================================================

    void Start() {
      // The queue is made active before the thread starts, so the run loop finds it working; a
      // second Start does not create a second thread while one is set.
      iEventQueue.StartWorking();
      if (iThread == null) {
        iThread = new Thread(this, iName);
        iThread.setDaemon(true);
        iThread.start();
      }
      return;
    }

    //=========================================================================

    void Stop() {
      // Stops the queue, which ends the run loop; the thread is not joined.
      iEventQueue.StopWorking();
      return;
    }

    //=========================================================================

    void Submit(DB_TEvent aEvent) {
      iEventQueue.AddQueueEntry(new SimpleQueueEntry(aEvent));
      return;
    }

    //=========================================================================

    public void run() {
      DB_TEvent loEvent;
      SimpleQueueEntry loEntry = null;
      // Each entry is delivered through DoNotifyDBWatchers. A failing event is logged and the loop
      // goes on, and the queue's not-active exception ends the loop.
      while (iEventQueue.IsActive()) {
        try {
          loEntry = null;
          loEntry = iEventQueue.GetHeadEntry();
          loEvent = (DB_TEvent) loEntry.GetTaskDescription();
          DoNotifyDBWatchers(loEvent);
        }
        catch (SimpleQueueNotActiveException Ex) { //queue stopped
          break;
        }
        catch (Throwable th) {
          sLogger.error("", th);
        }
      }
      iThread = null;
      return;
    }
  }

  //=========================================================================

  private static File TableName2XmlFile(String aTableName) {
    // Tries "<lower-case name>.xml" and then "<name>.xml" as given, for example "Orders" gives
    // orders.xml and then Orders.xml. The second path is returned even when it does not exist, and
    // null when no folder is known.
    File loResult = null;
    File loDir = getXMLResourcesFolder();
    if (loDir != null) {
      String loTableName = aTableName.toLowerCase();
      loResult = new File(loDir, loTableName + ".xml");
      if (!loResult.exists()) {
        loResult = new File(loDir, aTableName + ".xml"); //try one more time with other case
      }
    }
    return loResult;
  }

  //=========================================================================

  private static File getXMLResourcesFolder() {
    // db.xml is used as given. Otherwise bg.client.root, or BG_TUtils.CalcRoot, gets "dat/db"
    // appended. If that is not a directory, the environment root plus "dat/db" is taken without
    // checking it. A null result is not cached and is computed again on the next call.
    if (sXMLSources == null) {
      File loFile = null;
      String loDir = System.getProperty("db.xml");
      if (loDir == null) {
        loDir = System.getProperty("bg.client.root");
        if (loDir == null) {
          loDir = BG_TUtils.CalcRoot(null);
        }
        loFile = new File(loDir + File.separator + "dat" + File.separator + "db");
      }
      else {
        loFile = new File(loDir);
      }
      if (loFile.isDirectory()) {
        sXMLSources = loFile;
      }
      else { //so make a new attempt
        loFile = getProgRoot();
        if (loFile != null) {
          sXMLSources = new File(loFile + File.separator + "dat" + File.separator + "db");
        }
        else {
          if (sLogger != null) {
            sLogger.warn("TableName2XmlFile:root directory undefined:" + loDir);
          }
        }
      }
    }
    return sXMLSources;
  }

  //=========================================================================

  private static File getProgRoot() { //normally 1 program tree active in a jvm.
    // Reads the environment variable named by BG_TUtils.ProductTreeName; a missing variable or a
    // non-directory gives null.
    File loFile = null;
    try {
      String lo = System.getenv(BG_TUtils.ProductTreeName());
      File loF = new File(lo);
      if (loF.isDirectory()) {
        loFile = loF;
      }
    }
    catch (Throwable th) {
    }
    return loFile;
  }

  //=========================================================================

  private static String RSType2Str(int aSType, int aCType) {
    // For example, TYPE_FORWARD_ONLY with CONCUR_READ_ONLY gives "FORWARD_ONLY/READ_ONLY"; an
    // unknown concurrency appends "unknown" without a slash.
    String loResult = "unknown";
    if (aSType == ResultSet.TYPE_FORWARD_ONLY) {
      loResult = "FORWARD_ONLY";
    }
    else
      if (aSType == ResultSet.TYPE_SCROLL_SENSITIVE) {
      loResult = "SCROLL_SENSITIVE";
    }
    else
      if (aSType == ResultSet.TYPE_SCROLL_INSENSITIVE) {
      loResult = "SCROLL_INSENSITIVE";
    }
    if (aCType == ResultSet.CONCUR_READ_ONLY) {
      loResult += "/" + "READ_ONLY";
    }
    else
      if (aCType == ResultSet.CONCUR_UPDATABLE) {
      loResult += "/" + "UPDATABLE";
    }
    else {
      loResult += "unknown";
    }
    return loResult;
  }

  //=========================================================================

  private static void PrStr(String[] aStr) {
    // Logs each non-null statement at info level, so entries nulled by PreProcessStatements are
    // skipped.
    if (aStr != null) {
      for (int i = 0; i < aStr.length; i++) {
        if (aStr[i] != null) {
          sLogger.info(aStr[i]);
        }
      }
    }
    return;
  }

  //=========================================================================

  protected static String DateStr() {
    // Fourteen-digit local timestamp, used to name a fresh host directory.
    return (new java.text.SimpleDateFormat("yyyyMMddHHmmss")).format( new java.util.Date());
  }

  //=========================================================================

  public static String ObjAsHRString(CharArrayWriter aArrRW, BG_THumanReadableOutputStream aHRW, Object aValue) throws Exception {
    // Writes the value without indentation into the char buffer and returns its text. The reset,
    // write and read happen under the writer's lock so a shared writer pair can be reused; a
    // caller-supplied aHRW is expected to write into the supplied aArrRW.
    CharArrayWriter loArrRW = aArrRW;
    BG_THumanReadableOutputStream loHRW = aHRW;
    if (loArrRW == null) {
      loArrRW = new CharArrayWriter(8192);
    }
    if (loHRW == null) {
      loHRW = new BG_THumanReadableOutputStream( (new PrintWriter(loArrRW)));
    }
    loHRW.SetIndentEnabled(false);
    String loString = null;
    synchronized (loHRW) {
      loArrRW.reset();
      loHRW.WriteObject(aValue);
      loString = loArrRW.toString();
    }
    return loString;
  }

  //=========================================================================

  private static int CopyFolder(File aSrc, File aTarget, boolean aRenameFiles, Observer aObserver) {
    // Copies recursively and returns the number of files copied; a source that cannot be listed
    // gives 0. A folder or file that fails is reported to the observer, when one is given, and
    // skipped, and the copy goes on.
    int nCopied = 0;
    File[] flList = aSrc.listFiles();
    if (flList == null) {
      return nCopied;
    }
    File loFile;
    for (int i = 0; i < flList.length; i++) {
      loFile = new File(aTarget, flList[i].getName());
      if (flList[i].isDirectory()) {
        BG_TUtils.CreateDirectoryEx(loFile, flList[i]);
        if ( !loFile.exists() || !loFile.isDirectory()) {
          String loParentPath = null;
          try {
            loParentPath = (loFile.getParentFile()).getCanonicalPath();
          }
          catch (Throwable th) {
          }
          String loMessage = "Problem creating folder " + loFile.getName() + " in " + loParentPath;
          if (aObserver != null) {
            aObserver.update(null, loMessage);
          }
          continue;
        }
        nCopied += CopyFolder(flList[i], loFile, aRenameFiles, aObserver);
      }
      else {
        String loError = BG_TUtils.CopyFile(flList[i], loFile, !aRenameFiles);
        if (loError != null) {
          String loParentPath = null;
          try {
            loParentPath = (loFile.getParentFile()).getCanonicalPath();
          }
          catch (Throwable th) {
          }
          String loMessage = "Problem copying file " + loFile.getName() + " towards " + loParentPath + "(" + loError + ")";
          if (aObserver != null) {
            aObserver.update(null, loMessage);
          }
          continue;
        }
        ++nCopied;
      }
    }
    return nCopied;
  }

  //=========================================================
  static String ConvertPort(BG_TTree aRoot,String aPort) {
  	// Prefixes ":" unless the port is null or empty, the tree is null or its portColon is "0":
  	// "1527" gives ":1527", and ":1527" stays unchanged.
  	String loPort=aPort;
    if (loPort!=null&&loPort.length()>0&&aRoot!=null&&!"0".equals(aRoot.GetDataOfChild("portColon",
        47))) {
    	if (!loPort.startsWith(":")) {
    		loPort=  ":" + loPort;
    	}
    }
    return loPort;
  }

	//=========================================================
  public static String SafeJdbcUrl(String aURL) {
  	if (aURL==null) {
  		return aURL;
  	}
  	String loPWDString="password";
  	int loInt=aURL.indexOf(loPWDString);
  	return (loInt>0 ? aURL.substring(0,loInt) : aURL);
  }

	//=========================================================
  private static String Select1String(Connection aCon,String aSelect) throws Exception {
  	// Returns the first column of the first row as a String, or null when there is no row.
  	String loResult=null;
    Statement loStmt=aCon.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    ResultSet loRS=loStmt.executeQuery(aSelect);
    if (loRS!=null&&loRS.next()) {
    	loResult=loRS.getString(1);
    	loRS.close();loRS=null;
    	loStmt.close();loStmt=null;
    }
    return loResult;
  }
  
  //=========================================================
  private void PreProcessStatements(Connection aCon,String[] aDDLStatements) throws Exception {
  	// Statements starting with "SELECT " (any case) are nulled in the array and run first. The
  	// word after SELECT names a placeholder @word@, which gets the select's first column. Example:
  	// "SELECT maxlen FROM cfg" yielding "200" turns "VARCHAR(@maxlen@)" into "VARCHAR(200)".
  	// Selects returning no row are ignored.
  	List loSelectsToBeDoneFirst=null;
    String loStr;
    int loI;
    for (int i=0;i<aDDLStatements.length;i++) {
    	if (aDDLStatements[i]!=null) {
	    	loStr=aDDLStatements[i].toUpperCase();
	    	if (loStr.startsWith("SELECT ")) {
	    		if (loSelectsToBeDoneFirst==null) {
	    			loSelectsToBeDoneFirst=new ArrayList(aDDLStatements.length);
	    		}
	    		loSelectsToBeDoneFirst.add(aDDLStatements[i]);
	    		aDDLStatements[i]=null;
	    	}
    	}
    }
    if (loSelectsToBeDoneFirst==null) {
    	return;
    }
    Pattern loPatSelect=null;
    Matcher loMatSelect=null;
    String loSelect;
    String loGroup;
    Hashtable loParamValues=new Hashtable(4);
    Object loObj;
    for (Iterator it=loSelectsToBeDoneFirst.iterator();it.hasNext();) {
    	loSelect=(String) it.next();
    	loObj=Select1String(aCon,loSelect);
    	if (loObj==null) {
    		continue;
    	}
    	if (loPatSelect==null) {
    		loPatSelect=Pattern.compile("(?i)SELECT (\\S+) .*");
    		loMatSelect=loPatSelect.matcher("");
    	}
    	loMatSelect.reset(loSelect);
    	if (loMatSelect.matches()) {
    		loGroup=loMatSelect.group(1);
    		if (loGroup!=null) {
    			loParamValues.put("@"+loGroup+"@",loObj);
    		}
    	}
    }
  	if (loParamValues.size()<=0) {
  		return;
  	}
  	String loTag;
  	String loValue;
  	Enumeration loEnum=loParamValues.keys();
  	while (loEnum.hasMoreElements()) {
  		loTag=(String) loEnum.nextElement();
  		loValue=(String) loParamValues.get(loTag);
  		for (int i=0;i<aDDLStatements.length;i++) {
  			if (aDDLStatements[i]==null) {
  				continue;
  			}
  			aDDLStatements[i]=aDDLStatements[i].replace(loTag,loValue);
  		}
  	}
    return;
  }
  
//=========================================================
  public Boolean BackupDB(File aFolder , Observer aObserver) {
    // Runs only for Derby: freezes the database, copies the host directory to aFolder, and
    // unfreezes in finally so a failed copy does not leave it frozen. Returns TRUE after the copy
    // and unfreeze; otherwise FALSE, with the error passed to the observer.
    Boolean loResult = Boolean.FALSE;
  	if (!isDerby()) {
  		return loResult;
  	}
    Connection loCon = null;
  	Statement loStm=null;
    try {
      sLogger.info("Backing up Database into " + aFolder);
      loCon = BorrowConnection();
      if (loCon != null) {
        loStm = loCon.createStatement();
        loStm.executeUpdate( "CALL SYSCS_UTIL.SYSCS_FREEZE_DATABASE()");
        try {
          File loRoot = new File(iDBHost);
          CopyFolder(loRoot, aFolder, true, aObserver);
        }
        finally {
          loStm.executeUpdate("CALL SYSCS_UTIL.SYSCS_UNFREEZE_DATABASE()");
        }
        loResult = Boolean.TRUE;
      }
    }
    catch (Throwable th) {
      sLogger.error("Problem in BackupDB", th);
      if (aObserver != null) {
        aObserver.update(null, th);
      }
      GiveUpConnection(loCon);
      loCon = null;
    }
    finally {
      if (loStm != null) {
      	try {
      		loStm.close();
      	}
      	catch (Throwable th) {
      		//swallow exception
      	}
      }
      loStm = null;
      ReturnConnection(loCon);
      sLogger.info("Backing up Database " + iDBName + " done ");
    }
    return loResult;
  }
  
//=========================================================

  public void Reindex(String aTag) {
  	// For each XML definition whose root "tag" equals aTag and whose table exists, this drops the
  	// indices the XML defines, rebuilds the primary key on non-Derby systems, rereads the schema
  	// and lets TableCheck recreate what is missing. A failing file is logged and skipped.
  	File loDir = getXMLResourcesFolder();
  	sLogger.info("Reindexing for "+aTag+" (Folder: "+loDir+")");
  	File[] loFiles = loDir.listFiles();
  	Connection loCon = null;
  	Level loSavedLevel=sLogger.getLevel();
  	Level loLevel=null;
  	try {
  		// A level of INFO or coarser is lowered to INFO for the run and restored in finally; when
  		// the logger had no level of its own it is set to INFO and left so.
  		if (loSavedLevel!=null) {
  			if (loSavedLevel.isGreaterOrEqual(Level.INFO)) {
  				loLevel=loSavedLevel;
  				sLogger.setLevel(Level.INFO);//temporarily
  			}
  		}
  		else {
  			sLogger.setLevel(Level.INFO);
  		}
  		loCon = BorrowConnection();
    for (int i=0;i<loFiles.length;i++) {
    	try {
	      Document loDoc=File2JDocument(loFiles[i]);
	      Element loRoot=loDoc.getRootElement();
	      String loT=loRoot.getAttributeValue("tag");
	      if (!aTag.equals(loT)) {
	      	continue;
	      }
	      String loTableName=loRoot.getAttributeValue("name");
	      DB_TTableSchema loDBSchema=null;
	      try {
	        loDBSchema=GetTableSchema(loCon, loTableName, false);
	        if (loDBSchema.GetAntColumns()<=0) {//an existing table is expected here
	        	sLogger.warn("Skipping unexisting table "+loTableName);
	        	continue;
	        }
	      }catch (Throwable dummy) {
	      	sLogger.warn("Problem fetching structure-info for table "+loTableName);
	      	continue;
	      }
	      sLogger.info("Reindexing table "+loTableName);
	      DB_TTableSchema loXMLSch=GetTableSchema(loDoc);
	      
	      String[] loStmtsPK=null;
	      if (!isDerby()) {
		      ArrayList loIndices=loXMLSch.getPrimaryKeys();
		      if (loIndices!=null) {
		        loStmtsPK=loDBSchema.MakeSQLRecreateIndexPK(loIndices);
		      }
	      }
	      String[] loDropStmts=loXMLSch.MakeSQLDropIndices();
	      if (loStmtsPK==null&&(loDropStmts==null||loDropStmts.length<=0)) {
	      	sLogger.info("  no indices defined for "+loTableName);
	      }
	      else {
		      if (loDropStmts!=null&&loDropStmts.length>0) {
		      	sLogger.info("  dropping "+loDropStmts.length+" indices for "+loTableName);
		      	ExecuteStatements(loCon, loDropStmts, null);
		      }
		      if (loStmtsPK!=null) {
		        sLogger.info("  recreating primary key for "+loTableName);
		      	ExecuteStatements(loCon, loStmtsPK, null);
		      }
	      	// The schema is read again after the drops so that TableCheck sees the indices as
	      	// missing and creates them from the XML definition.
	      	loDBSchema=GetTableSchema(loCon,loTableName);//after changes in table-def
	      	DB_TTableSchema loResultSchema=TableCheck(loCon,loDBSchema,loXMLSch);
	      }
    	}
    	catch (Throwable th) {
    		sLogger.error("Problem with "+loFiles[i],th);
    	}
    }
    
  	}
  	catch (Throwable th) {
  		sLogger.error("Problem in reindex for "+aTag,th);
  	}
  	finally {
  		if (loCon!=null) {
  			ReturnConnection(loCon);
  		}
  		if (loLevel!=null) { 
  		  sLogger.setLevel(loSavedLevel);
  		}
  	}
  	return;
  }
  
//=========================================================
  
  
}

//===========================================================================
