/*
 * Manages JDBC connections to externally configured databases, keyed by logical database name.
 * Configuration trees describe each database either by an explicit JDBC URL or by DBMS attributes
 * (dbms, host, port, database, user, password). These trees come from a config server through
 * ReInit or are passed to the three-argument constructor. DbmsData2JdbcUrl turns those attributes
 * into a URL from a per-JDBC-type template. BorrowConnection lazily creates one TConnectionPool
 * per logical name under the iConnPerDB lock, and callers hand each connection back through
 * ReturnConnection or GiveUpConnection. ReInit compares old and new database configuration and
 * shuts down the pools whose entries differ, while TJDBCHandler records which drivers it has set
 * up so pools can skip repeated setup.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.dorviza.utl.crypto.secdc;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DB_TConnHandler
{
   
   private static Logger sLogger = Logger.getLogger(DB_TConnHandler.class);
   
   /**
    * Child keys read from a database's configuration subtree when it names its JDBC connection
    * directly.
    */
   private static final String sJdbcType = "jdbctype";
   private static final String sJdbcDriver = "jdbcdriver";
   private static final String sJdbcJar = "jdbcjar";
   private static final String sJdbcUrl = "jdbcurl";

   /**
    * Child keys describing a database by DBMS attributes, used to build a URL when no jdbcurl
    * child exists.
    */
   private static final String sDbmsDB = "database";
   private static final String sDbmsDbms = "dbms";
   private static final String sDbmsHost = "host";
   private static final String sDbmsPort = "port";
   private static final String sDbmsUser = "user";
   private static final String sDbmsPw = "password";
   
   /**
    * One pool per logical database name; the map also serves as the lock for all pool creation,
    * lookup, return and shutdown.
    */
   private Hashtable<String, TConnectionPool> iConnPerDB;
   private TJDBCHandler iJDBCHandler;
   /**
    * DBMS descriptions keyed by dbms name; each one's JDBC child names the entry in the JDBC info
    * to use.
    */
   private BG_TTree iDBMSInfo;
   /**
    * Subtree with one child per logical database; replaced on each ReInit.
    */
   private BG_TTree iExtDBs;
   private boolean iInited = false;
   /**
    * True only for handlers built by the three-argument constructor; BorrowConnection then gives
    * new pools a zero timeout and zero max instead of six minutes and 3.
    */
   private boolean iVolatile = false;
   
   /**
    * Leaves handler, DBMS and database info null, so ReInit must run before BorrowConnection,
    * GetInfo, Wrap or TestConnection.
    */
   public DB_TConnHandler()
   {
      iConnPerDB = new Hashtable<String, TConnectionPool>(10);
   }
   
   /**
    * Builds a ready handler from given trees without a config server; marked volatile, so its
    * pools are built with zero timeout and max.
    */
   public DB_TConnHandler(TJDBCHandler aSJDBCHandler, BG_TTree aThisDBs, BG_TTree aThisDBMSInfo)
   {
      iConnPerDB = new Hashtable<String, TConnectionPool>(10);
      iJDBCHandler = aSJDBCHandler;
      iDBMSInfo = aThisDBMSInfo;
      iExtDBs = aThisDBs;
      iInited = true; 
      iVolatile = true;
   }
   
   public boolean IsInited()
   {
      return iInited;
   }

   /**
    * Reloads external database and DBMS info from the config server under the pool lock. When
    * earlier database info exists, resembles lists the differing entries, and each entry's pool is
    * removed and shut down so the next borrow builds a fresh pool from the new info. On the first
    * call nothing is compared, so no pool is dropped; if fetching fails the error is logged and no
    * pool is shut down.
    */
   public void ReInit(CFS_TProxy aThisConfigServer)
   {
      synchronized (iConnPerDB)
      {
         iInited = true; 
         List diffs = null;
         
         BG_TTree extDBs = null;
         try
         {
            if ( iJDBCHandler == null )
            {
               iJDBCHandler = new TJDBCHandler();
               // Only reached while no handler exists, so JDBC info is loaded once and not
               // refreshed on later calls.
               iJDBCHandler.setJDBCInfo((BG_TTree) aThisConfigServer.Get("/Resources/Java/JDBCS"));
            }
            extDBs = (BG_TTree) aThisConfigServer.Get("/Resources/DatabasesExternal");
            iDBMSInfo = (BG_TTree) aThisConfigServer.Get("/Resources/DBMS");
            
            if ( iExtDBs != null )
            {
               // Must run before iExtDBs is overwritten; each returned entry is used below as a
               // logical database name to find its pool.
               diffs = iExtDBs.resembles(extDBs);
            }
            iExtDBs = extDBs;
            
         }
         catch (Throwable e)
         {
            sLogger.error("Problem while fetching external databases info.", e);
         }
         
         if ( diffs != null )
         {
            sLogger.info("ReInit-ing..." + diffs.size());
            for (String diff : (List<String>) diffs)
            {
               sLogger.warn("Difference found in " + diff);
            }
            for (String diff : (List<String>) diffs)
            {
               // Removing first means a later BorrowConnection, which waits on this same lock,
               // creates a new pool instead of reusing the one being shut down.
               TConnectionPool pool = iConnPerDB.remove(diff);
               if ( pool != null )
               {
                  sLogger.info("Releasing possible connections towards " + diff);
                  pool.ShutDown(-1);
               }
            }
         }
      }
   }

   /**
    * Shuts down every pool and empties the map, so later borrows build new pools from the current
    * info.
    */
   public void Free()
   {
      synchronized (iConnPerDB)
      {
         sLogger.info("Free-ing...");
         try
         {
            for (TConnectionPool pool : iConnPerDB.values())
            {
               pool.ShutDown(-1);
            }
            iConnPerDB.clear();
         }
         catch (Throwable e)
         {
            
         }
      }
   }
   
   /**
    * Opens and closes one connection to test a database description. An explicit jdbcurl wins;
    * otherwise the URL is built twice, once with the password for connecting and once with it
    * blanked for log messages. Returns Boolean.FALSE when the DBMS attributes cannot be turned
    * into a URL, Boolean.TRUE on success, and throws when connecting fails.
    */
   public Object TestConnection(BG_TTree aDBInfo) throws Exception
   {
      Object result = null;
   
      String url= (String) aDBInfo.GetDataOfChild(sJdbcUrl,47);
      if ( url != null )
      {
         result = TestConnection ( 
               (String) aDBInfo.GetDataOfChild(sJdbcType,47),
               (String) aDBInfo.GetDataOfChild(sJdbcDriver,47),
               (String) aDBInfo.GetDataOfChild(sJdbcJar,47),
               url
               );
      }
      else
      {
         String[] infos = DbmsData2JdbcUrl(aDBInfo,iJDBCHandler, iDBMSInfo, true);
         if ( infos != null )
         {
            result = TestConnection( infos[0], infos[1], infos[2], infos[3],
                  DbmsData2JdbcUrl(aDBInfo,iJDBCHandler, iDBMSInfo, false)[3] );
         }
         else
         {
            result = Boolean.FALSE;
         }
      }

      return result;
   }
   
   /**
    * Variant for explicit settings; the connecting URL doubles as the one shown in error messages.
    */
   public Object TestConnection(String aType, String aDriver, String aJar, String aUrl) throws Exception
   {
      return TestConnection(aType, aDriver, aJar, aUrl, aUrl);
   }

   /**
    * Forces driver preparation, then opens a connection only to prove it works; the finally block
    * closes it and ignores close errors. Any failure, including driver setup, is logged with
    * aLogUrl and rethrown wrapped in an Exception.
    */
   private Object TestConnection(String aType, String aDriver, String aJar, String aUrl, String aLogUrl) throws Exception
   {
      Connection con = null;
      try
      {
         iJDBCHandler.PrepareDriver(true,aType,aDriver,aJar,aUrl);

         con = DriverManager.getConnection( aUrl );
      }
      catch (Throwable e)
      {
         String err = "Problem connecting to " + aLogUrl;
         sLogger.error(err, e);
         throw new Exception(err, e);
      }
      finally
      {
         try
         {
            if( con != null )
            {
               con.close();
            }
            con = null;
         }
         catch (Throwable ee)
         {
         }
      }
      return Boolean.TRUE;
   }

   /** 
    * Try to calculate an acceptable jdbc url +  extra info (jdbctype, jdbcdriver, jdbcjars) from database attrs-info (dbms, host, user, password etc.).
    * 
    * @param aDBConnData the 'database's tt-subtree
    * @return null if no success; array with String-s otherwise: 0 : jdbctype 1: jdbcdriver 2: jdbcjar 3: jdbcurl
    */
   private static String[] DbmsData2JdbcUrl(BG_TTree aDBConnData, TJDBCHandler aJDBCHandler, BG_TTree aDBMSData, boolean eWithPasswd)
   {
      // The dbms name picks the DBMS entry, whose JDBC child names the JDBC type; that type's
      // entry supplies the URL template, driver and jars. Any missing link returns null.
      String dMs = (String) aDBConnData.GetDataOfChild(sDbmsDbms, 47);
      
      BG_TTree dbmsInfo = aDBMSData.GetChild(dMs);
      if ( dbmsInfo== null )
      {
         return null;
      }
      String type = (String) dbmsInfo.GetDataOfChild("JDBC", 47);
      
      if ( type == null )
      {
         return null;
      }
      BG_TTree jdbcInfo = aJDBCHandler.getJDBCInfoFor(type);
      if ( jdbcInfo == null ) return null;
      String url = (String) jdbcInfo.GetDataOfChild("url", 47);
      if ( url == null) return null;
      // Missing attributes become empty strings, so a marker with no value is simply removed from
      // the template.
      String database = (String) aDBConnData.GetDataOfChild(sDbmsDB, 47);
      if ( database == null) database = "";
      String host = (String) aDBConnData.GetDataOfChild(sDbmsHost, 47);
      if ( host == null) host = "";
      String port = (String) aDBConnData.GetDataOfChild(sDbmsPort, 47);
      if ( port == null) port = "";
      String user = (String) aDBConnData.GetDataOfChild(sDbmsUser, 47);
      if ( user == null) user = "";
      String pwd; 
      // A password stored as a data block is decrypted with secdc; any other value is read as
      // text.
      Object pwdData = aDBConnData.GetDataOfChild(sDbmsPw, 47);
      if ( pwdData instanceof BG_TDataBlock )
      {
         pwd = secdc.decrypt(((BG_TDataBlock)pwdData).GetData());
      }
      else
      {
         pwd = (String) aDBConnData.GetDataOfChild(sDbmsPw, 47);
      }
      if ( pwd == null) pwd = "";
      
      // Templates may use @hostinst@ instead of @host@; then the host value goes in unchanged,
      // instance part included.
      String hostMarker = "@host@";
      String instanceSpec = null;
      if (url.indexOf("@hostinst@")>= 0)
      {
         hostMarker = "@hostinst@";
      }
      else if ( dMs.equals ( "MSSQLServer") )
      {
         int pos = host.indexOf('\\');
         if ( pos > 0 && host.length() > pos + 1 )
         {
            instanceSpec = ";instance=" + host.substring ( pos+1 );
            host = host.substring ( 0, pos );
         }
      }
      
      String adaptedPort = DB_TDB.ConvertPort(jdbcInfo, port);
      
      String databaseMarker = "@database@";
      String portMarker = "@port@";
      
      String urlNew = null;
      int pos = url.indexOf(hostMarker);
      if ( pos >= 0 )
      {
         url = url.substring(0, pos) + host + url.substring(pos + hostMarker.length());
      }
      
      urlNew = url;
      pos = url.indexOf(portMarker);
      if ( pos >= 0 )
      {
         url = urlNew.substring(0, pos) + adaptedPort + urlNew.substring(pos + portMarker.length());
      }
      if ( true )
      {
         urlNew = url;
         pos = url.indexOf(databaseMarker);
         if ( pos >= 0 )
         {
            url = urlNew.substring(0, pos) + database + urlNew.substring(pos + databaseMarker.length());
         }
      }
      
      if ( user != null)
      {
         String userMarker ="@user@";

         urlNew = url;
         pos = url.indexOf(userMarker);
         if ( pos >= 0 )
         {
            url = urlNew.substring(0, pos) + user + urlNew.substring(pos + userMarker.length());
         }
         
         if ( pwd != null)
         {
            String passwordMarker = "@password@";
            
            urlNew = url;
            pos = url.indexOf(passwordMarker);
            if ( pos >= 0 )
            {
               // With eWithPasswd false the marker is replaced by nothing, giving a URL fit for
               // log messages.
               url = urlNew.substring(0, pos) + (eWithPasswd ? pwd : "") 
                     + urlNew.substring(pos + passwordMarker.length());
            }
         }
      }

      
      // Appended after all substitutions, so it always ends the URL.
      if ( instanceSpec != null )
      {
         url += instanceSpec;
      }
      
      // Driver and jars come from the JDBC type entry, not from the database description.
      String[] result = new String[4];
      result[0] = type;
      result[1] = (String) jdbcInfo.GetDataOfChild("driver", 47);
      result[2] = (String) jdbcInfo.GetDataOfChild("jars", 47);
      result[3] = url;
      return result;
   }
   
   /**
    * With aPath null returns the logical database's whole subtree, or null if it is unknown;
    * otherwise returns the data of the child at aPath, or null when the database or child is
    * missing. Needs iExtDBs set by the constructor or ReInit.
    */
   public Object GetInfo(String aLogical, String aPath)
   {
      BG_TTree extDB = iExtDBs.GetChild(aLogical);
      Object result = null;
      
      if (aPath == null)
      {
         result = extDB;
      }
      else if (extDB != null)
      {
         BG_TTree info = extDB.GetChild(aPath, 47);
         if (info != null)
         {
            result = info.GetData();
         }
      }
      
      return result;
   }
   
   /**
    * Returns the explicit jdbcurl if configured; otherwise builds the URL from DBMS attributes,
    * with or without the password as eWithPasswd asks.
    */
   public String CalcJdbcUrl(String aLogical,boolean eWithPasswd)
   {
      String result = (String) GetInfo(aLogical,sJdbcUrl);
      if ( result == null)
      {
         result = DbmsData2JdbcUrl((BG_TTree) GetInfo(aLogical, null),iJDBCHandler, iDBMSInfo,eWithPasswd)[3];
      }
      return result;
   }
   
   /**
    * Builds a DB_TSADB descriptor with zero meta value and release count. The DBMS name comes from
    * the dbms child or is mapped from jdbctype. When host or database is not configured, they are
    * parsed from the explicit URL with DBMS-specific patterns; MySQL and PostgreSQL URLs are
    * recognized by prefix and also set the DBMS name. Without an explicit URL, one is built with
    * the password.
    */
   public DB_TDB Wrap(String aLogical)
   {
      long aMetaTrop =  0;
      int aReleaseCount = 0;
      
      String aUrl = (String) this.GetInfo(aLogical, sJdbcUrl);
      String aDbms = (String) this.GetInfo(aLogical, sDbmsDbms);
      if ( aDbms== null )
      {
         String aDbmsOnDB = (String) this.GetInfo(aLogical, sJdbcType);
         // Matching ignores case but writes a fixed spelling, e.g. "oracle10g" becomes
         // "Oracle10g"; unknown types pass through as they are.
         if ( "jTDS".equalsIgnoreCase(aDbmsOnDB) )
         {
            aDbms = "MSSQLServer";
         }
         else if ( "Oracle10g".equalsIgnoreCase(aDbmsOnDB) )
         {
            aDbms = "Oracle10g";
         }
         else if ( "DerbyServer".equalsIgnoreCase(aDbmsOnDB) )
         {
            aDbms = "DerbyServer";
         }
         else 
         {
            aDbms = aDbmsOnDB;
            
         }
      }
      String aHost    = (String) this.GetInfo(aLogical, sDbmsHost);
      String aDB      = (String) this.GetInfo(aLogical, sDbmsDB);
      if ( aHost== null || aDB == null )
      {
         Pattern hostPsn = null;
         Pattern dbsePsn = null;
         if (  "MSSQLServer".equals(aDbms) )
         {
            hostPsn = Pattern.compile(".*:sqlserver://(.*?)/.*");
            dbsePsn = Pattern.compile(".*:sqlserver:/.*/(.*?);.*");
         }
         else if (  "Oracle10g".equals(aDbms) )
         {
            // Example: "jdbc:oracle:thin:@dbhost:1521:orcl" gives host "dbhost:1521", since the
            // greedy group stops at the last ':' or '/', and database "orcl".
            hostPsn = Pattern.compile(".*:oracle:.*@(?://)?(.*)[:/].*");
            dbsePsn = Pattern.compile(".*:oracle:.*@.*[:/](.*)");
         }
         else if (  "odbc".equals(aDbms) )
         {
            // Host is set to localhost in this branch even if one was configured; the database is
            // the text after ":odbc:".
            aHost = "localhost";
            dbsePsn = Pattern.compile(".*:odbc:(.*)");
         }
         else if ( aUrl != null && Pattern.compile("jdbc:mysql://.*").matcher(aUrl).matches() )
         {
            aDbms = "MySQL";
            hostPsn = Pattern.compile("jdbc:mysql://(.*?)/.*");
            dbsePsn = Pattern.compile("jdbc:mysql://.*/(.*?)\\?.*");
         }
         else if ( aUrl != null && Pattern.compile("jdbc:postgresql://.*").matcher(aUrl).matches() )
         {
            aDbms = "Postgres";
            hostPsn = Pattern.compile("jdbc:postgresql://(.*?)/.*");
            dbsePsn = Pattern.compile("jdbc:postgresql://.*/(.*?)\\?.*");
         }
         Matcher mtc;
         // Patterns only fill values that are still null, and only when an explicit URL exists.
         if ( hostPsn!= null && aHost == null && aUrl != null )
         {
            mtc = hostPsn.matcher(aUrl);
            if ( mtc.matches() )
            {
               aHost = mtc.group(1);
            }
         }
         if ( dbsePsn!= null && aDB == null && aUrl != null )
         {
            mtc = dbsePsn.matcher(aUrl);
            if ( mtc.matches() )
            {
               aDB = mtc.group(1);
            }
         }
      }
      
      if ( aUrl == null )
      {
         aUrl = DbmsData2JdbcUrl((BG_TTree) this.GetInfo(aLogical, null),iJDBCHandler, iDBMSInfo,true)[3];
      }
      DB_TSADB result =
         new DB_TSADB(aUrl, aDbms, aMetaTrop, aReleaseCount, aHost, aDB);

      return result;
   }
   
   /**
    * Gets or lazily creates the pool for the name under the lock, then checks out after leaving
    * it, so a slow connect does not block other callers of this handler. Throws when the name has
    * no configuration. The connection should come back through ReturnConnection or
    * GiveUpConnection with the same name.
    */
   public Connection BorrowConnection(String aLogicalDB) throws Exception
   {
      Connection connection = null;
      
      // Find pool and store in this DB_TConnHandler
      TConnectionPool pool = null;
      synchronized (iConnPerDB)
      {
         pool = iConnPerDB.get(aLogicalDB);
         if ( pool == null )
         {
            BG_TTree dbInfo = iExtDBs.GetChild(aLogicalDB);
            if (dbInfo == null)
            {
               throw new Exception("No info available for external database " + aLogicalDB);
            }
            String sPName = "DB_TConnHandler-" + aLogicalDB;
            // Non-volatile pools get timeout 1000*60*6 = 360000 ms, max 3 and shutdown max 3;
            // volatile ones get 0, 0 and 3.
            pool = 
               iVolatile 
               ? new TConnectionPool ( sPName,0,0,3) 
               : new TConnectionPool ( sPName, 1000 * 60 * 6, 3, 3);
            // The pool keeps the trees current at creation; after ReInit replaces them it keeps
            // using the old ones until it is removed.
            pool.setInfo(dbInfo);
            pool.setDBMSInfo(iDBMSInfo);
            pool.setJDBCHandler(iJDBCHandler);
            iConnPerDB.put(aLogicalDB, pool);
         }
      }
      
      connection =  (Connection) pool.CheckOut();
      
      return connection;
   }
   
   /**
    * Checks the connection back into its pool; when ReInit or Free has removed the pool, the
    * connection is closed instead. Null is ignored.
    */
   public void ReturnConnection(String aLogicalDB, Connection aConnection)
   {
      if (aConnection == null)
      {
         return;
      }
      
      synchronized (iConnPerDB)
      {
         TConnectionPool pool = iConnPerDB.get(aLogicalDB);
         
         if ( pool != null )
         {
            pool.CheckIn ( aConnection );
         }
         else
         {
            try
            {
               aConnection.close();
            }
            catch (Throwable e)
            {
               sLogger.error("Problem closing(1) connection to " + aLogicalDB);
            }
         }
      }
   }
   
   /**
    * For connections that must not be reused: the pool drops it through ThrowOut and it is then
    * closed, whether or not a pool still exists.
    */
   public void GiveUpConnection(String aLogicalDB, Connection aConnection)
   {
      if (aConnection == null)
      {
         return;
      }
      
      synchronized (iConnPerDB)
      {
         TConnectionPool pool = iConnPerDB.get((aLogicalDB));
         if (pool != null)
         {
            pool.ThrowOut(aConnection);
         }
         
         try
         {
            aConnection.close();
         }
         catch (Throwable e)
         {
            sLogger.error("Problem closing(2) connection to " + aLogicalDB);
         }
      }
   }

   /**
    * Holds the JDBC info tree, one child per JDBC type with url, driver and jars children, and
    * records which driver classes have been set up.
    */
   public static class TJDBCHandler
   {
      private BG_TTree iJDBCInfo;
      /**
       * Shared by every pool built with this handler, so a driver set up for one database is known
       * to all.
       */
      private Hashtable<String, Boolean> iInitializedDrivers = new Hashtable<String, Boolean>(10);
      
      private TJDBCHandler()
      {
         
      }
      
      public TJDBCHandler(BG_TTree aJDBCInfo)
      {
         this();
         setJDBCInfo(aJDBCInfo);
      }
      
      /**
       * Private, so outside code sets the info only through the public constructor.
       */
      private void setJDBCInfo(BG_TTree aJDBCInfo)
      {
         iJDBCInfo = aJDBCInfo;
      }
      
      BG_TTree getJDBCInfoFor(String aType)
      {
         return iJDBCInfo.GetChild(aType);
      }
      
      /**
       * Uses the explicit driver name, else the driver child of the JDBC type entry; with no
       * driver name nothing happens. Unforced calls do nothing once the driver is recorded. With a
       * type entry, setup uses its jars and runs only for unrecorded drivers, even when forced;
       * without one, the aJdbcJaR list is used and setup runs whenever prepare is set.
       */
      private void PrepareDriver(boolean aForce, String aJdbcType, String aJdbcDriver, String aJdbcJaR, String aUrl)
      {
         BG_TTree jdbcInfo = null;
         
         String driver = aJdbcDriver;
         if ( driver== null || driver.length() <= 0 )
         {
            if ( aJdbcType != null )
            {
               jdbcInfo = iJDBCInfo.GetChild(aJdbcType);
            }
            if ( jdbcInfo != null )
            {
               driver = (String) jdbcInfo.GetDataOfChild("driver", 47);
            }
         }
         
         boolean prepare = aForce;
         
         // A missing driver name counts as done, so unforced calls skip it.
         boolean done = driver != null ? Boolean.TRUE.equals(iInitializedDrivers.get(driver)) : true;
         
         if ( !aForce ) 
         {
            prepare = !done;
         }
         
         if ( driver != null )
         {  
            if ( prepare )
            {
               if ( jdbcInfo == null && aJdbcType != null )
               {
                  jdbcInfo = iJDBCInfo.GetChild(aJdbcType);
               }
               if ( jdbcInfo != null )
               {
                  if ( !done )
                  {               
                     DB_TDB.SetupJDBCDriver(
                         (String) jdbcInfo.GetDataOfChild("jars", 47),
                         driver, aUrl);
                  }
               }
               else 
               {
                  // Each semicolon-separated entry is parsed as a BG_TURL and its local name
                  // turned into a file URL, e.g. "a.jar;b.jar" gives two URLs. Any failure,
                  // including a null list, falls back to an empty array and setup still runs.
                  URL[] jarUrls = null;
                  try
                  {
                     String[] jdbcJaRs;
                     jdbcJaRs = aJdbcJaR.split(";");
                     jarUrls = new URL[jdbcJaRs.length];
                     URL url;
                     for (int ix = 0; ix < jdbcJaRs.length; ix++)
                     {
                        BG_TURL bgurl = BG_TURL.FromString2(jdbcJaRs[ix]);
                        url = new File(bgurl.LocalName()).toURL();
                        jarUrls[ix] = url;
                     }

                  }
                  catch (Throwable e)
                  {
                     sLogger.error("Problem loading jar-files for driver.", e);
                     jarUrls = new URL[0];
                  }

                  DB_TDB.SetupJDBCDriver(jarUrls,driver,aUrl);
               }
               // Reached only if setup did not throw, so only drivers whose setup completed are
               // recorded.
               iInitializedDrivers.put(driver, Boolean.TRUE);
            }
         }
      }
   }
   
   /**
    * Pool of JDBC connections for one logical database, supplying the connection-specific create,
    * validate and expire steps to DB_TResourcePool.
    */
   private static class TConnectionPool extends DB_TResourcePool{

      private BG_TTree iInfo;
      private BG_TTree iDBMSInfo;
      private TJDBCHandler iJDBCHandler;
      
      private TConnectionPool(String aName, long aTimeOut, int aMax, int aShutDownMax)
      {
         super(aName,aTimeOut,aMax,aShutDownMax);
      }
      
      private void setInfo(BG_TTree aInfo)
      {
         iInfo = aInfo;
      }

      private void setDBMSInfo(BG_TTree aDBMSInfo)
      {
         iDBMSInfo = aDBMSInfo;
      }
      
      private void setJDBCHandler(TJDBCHandler aJDBCHandler)
      {
         iJDBCHandler = aJDBCHandler;
      }
      
      /**
       * Takes connection details from explicit jdbc keys or builds them from DBMS attributes,
       * prepares the driver unforced, then tries to connect up to three times. Returns null when
       * driver setup fails or every attempt fails.
       */
      public Object CreateResource()
      {
         Connection result = null;
         
         String jdbcType = null;
         String jdbcDriver = null;
         String jdbcJar = null;
         String jdbcUrl = null;
         // url without the password, for logging
         String logUrl = null;
         
         // See if an explicit jdbc url is configured
         BG_TTree explicit = iInfo.GetChild(sJdbcUrl,47);
         if ( explicit != null )
         {
            jdbcUrl = (String) explicit.GetData();
         }
         // Type, driver and jar are optional; a read error is logged and the connect goes ahead
         // with what was read.
         if( jdbcUrl != null )
         {
            logUrl = jdbcUrl;
            try
            {
               explicit = iInfo.GetChild(sJdbcType,47);
               if ( explicit != null )
               {
                  jdbcType = (String) explicit.GetData();
               }
               explicit = iInfo.GetChild(sJdbcDriver,47);
               if ( explicit != null )
               {
                  jdbcDriver = (String) explicit.GetData();
               }
               explicit = iInfo.GetChild(sJdbcJar,47);
               if ( explicit != null )
               {
                  jdbcJar = (String) explicit.GetData();
               }
            }
            catch (Throwable e)
            {
               sLogger.error("Problem parsing JDBC-info for " + jdbcUrl, e);
            }
         }
         else
         {
            // The second build blanks the password so log messages carry a URL without it.
            String[] jdbcInfos = DbmsData2JdbcUrl(iInfo,iJDBCHandler, iDBMSInfo, true);
            jdbcType = jdbcInfos[0];
            jdbcDriver = jdbcInfos[1];
            jdbcJar = jdbcInfos[2];
            jdbcUrl = jdbcInfos[3];
            logUrl = DbmsData2JdbcUrl(iInfo,iJDBCHandler, iDBMSInfo, false)[3];
         }
         
         boolean aOkDriver = false;
         try
         {
            iJDBCHandler.PrepareDriver(false,jdbcType,jdbcDriver,jdbcJar,jdbcUrl);
            
            aOkDriver = true;
         }
         catch (Throwable e)
         {
            sLogger.error(
                  "Problem preparing jdbc driver " + jdbcDriver + " from "+ jdbcJar + " for connecting to " + logUrl, 
                  e);
         }
         
         if ( aOkDriver )
         {
            // try up to 3 times :-)
            int tries = 3;
            // Trace: attempt one runs at once, leaving countDown 2; after a failure it sleeps 2 s,
            // tries again leaving 1, then sleeps and tries a last time leaving 0. Only that last
            // failure is logged with its exception, and the loop ends.
            int countDown = tries;
            while ( result == null && countDown > 0 )
            {
               if ( countDown < tries )
               {
                  try
                  {
                     Thread.sleep(2*1000);
                  }
                  catch (Throwable e)
                  {
                     
                  }
               }
               
               countDown--;
               
               try
               {
                  result = DriverManager.getConnection(jdbcUrl);
               }
               catch (Throwable e)
               {
                  if ( countDown <= 0 )
                  {
                     sLogger.error("Problem jdbc-connecting to " + logUrl, e);
                  }
                  else
                  {
                     sLogger.error("Problem jdbc-connecting to " + logUrl + " retrying..." + countDown);
                  }
               }
            }
         }
         
         return result;
      }
      
      /**
       * A connection is valid while not closed; any error checking it counts as invalid.
       */
      public boolean ValidateResource(Object aResource)
      {
         boolean result = false;
         try
         {
            result = ! ((Connection)aResource).isClosed();
         }
         catch (Throwable e)
         {
            result = false;
            sLogger.error("",e);
         }
         return result;
      }
      
      /**
       * Closes the expired connection; close errors are logged, not thrown.
       */
      public void ExpireResource(Object aResource)
      {
         sLogger.debug("ExpireResource");
         try
         {
            if ( aResource != null )
            {
               ((Connection)aResource).close();
            }
         }
         catch (Throwable e)
         {
            sLogger.error("",e);
         }
      }
      
   }
   
}
