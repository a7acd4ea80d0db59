/*
 * Keeps one connection pool per external database id, built on demand from configuration trees
 * read through a config proxy. A database entry holds either a ready JDBC URL or DBMS parts (dbms,
 * host, port, database, user, password), which DbmsData2JdbcUrl fills into a URL template found
 * through the DBMS and JDBC trees. TJDBCHandler records which driver classes have been set up, and
 * TConnectionPool opens connections with up to three attempts. The pool table is also the lock
 * that borrowing, returning, ReInit and Free take, so dropping a pool on a configuration change
 * cannot interleave with a borrow. With the no-argument constructor, ReInit must run before any
 * connection or URL call, since the handler and trees start null.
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

/**
 * <p>
 * Class to hold all connections towards external databases.
 * </p>
 */
public class DB_TConnHandler {

	private static Logger sLogger = Logger.getLogger(DB_TConnHandler.class);

	/**
	 * Child keys of an external database entry: the jdbc keys describe a direct URL, the dbms keys
	 * give the parts placed into a template.
	 */
	private static final String sJdbcType = "jdbctype", sJdbcDriver = "jdbcdriver", sJdbcJar = "jdbcjar", sJdbcUrl = "jdbcurl";
	private static final String sDbmsDB = "database", sDbmsDbms = "dbms", sDbmsHost = "host", sDbmsPort = "port", sDbmsUser = "user", sDbmsPw = "password";

	/**
	 * Pools keyed by external database id; this map is also the monitor for every method that
	 * reads or changes it.
	 */
	private Hashtable<String, TConnectionPool> iConnPerDB;
	private TJDBCHandler iJDBCHandler;
	private BG_TTree iDBMSInfo;
	private BG_TTree iExtDBs;

	private boolean iInited = false;
	/**
	 * True only through the three-argument constructor, and then BorrowConnection builds pools
	 * with zero recoup time and zero reusable count.
	 */
	private boolean iVolatile = false;

	public boolean IsInited() {
		return iInited;
	}

	public DB_TConnHandler() {
		iConnPerDB = new Hashtable<String, TConnectionPool>(10);
	}

	public DB_TConnHandler(TJDBCHandler aJDBCHandler, BG_TTree aExtDBs, BG_TTree aDBMSInfo) {
		iConnPerDB = new Hashtable<String, TConnectionPool>(10);
		iJDBCHandler = aJDBCHandler;
		iDBMSInfo = aDBMSInfo;
		iExtDBs = aExtDBs;
		iInited = true;
		iVolatile = true;
	}

	/**
	 * The JDBC handler is built on the first call only. The new external-database tree is compared
	 * with the previous one, and each id that resembles reports is removed from the table and its
	 * pool shut down, so the next borrow builds a pool from the new entry. On the first call there
	 * is no previous tree, so nothing is dropped. If fetching throws, lDifs stays null and
	 * existing pools are kept.
	 */
	public void ReInit(CFS_TProxy aProxy) {
		synchronized (iConnPerDB) {
			iInited = true;
			List<String> lDifs = null;
			try {
				if (null == iJDBCHandler) {
					iJDBCHandler = new TJDBCHandler((BG_TTree) aProxy.Get("/Resources/Java/JDBCS"));
				}
				BG_TTree lExtDBs = (BG_TTree) aProxy.Get("/Resources/DatabasesExternal");
				iDBMSInfo = (BG_TTree) aProxy.Get("/Resources/DBMS");
				if (null != iExtDBs) lDifs = iExtDBs.resembles(lExtDBs);
				iExtDBs = lExtDBs;
			}
			catch (Throwable e) {
				sLogger.error("Problem while fetching external databases info.", e);
			}
			if (null != lDifs) {
				sLogger.info("ReInit-ing...");
				for (String aDif : lDifs)
					sLogger.warn("Difference found in " + aDif);
				for (String aDif : lDifs) {
					// The pool leaves the table before ShutDown, so a borrower waiting on the lock
					// creates a fresh pool instead of getting this one.
					TConnectionPool lOldConnPool = iConnPerDB.remove(aDif);
					if (null != lOldConnPool) {
						sLogger.info("Releasing possible connections towards " + aDif);
						lOldConnPool.ShutDown(-1);
					}
				}
			}
		}
	}

	/**
	 * Shuts down every pool and empties the table; a later borrow recreates pools from the current
	 * tree.
	 */
	public void Free() {
		synchronized (iConnPerDB) {
			sLogger.info("Free-ing...");
			try {
				for (TConnectionPool lConnPool : iConnPerDB.values()) {
					lConnPool.ShutDown(-1);
				}
				iConnPerDB.clear();
			} catch (Throwable e) {}
		}
	}

	/**
	 * An entry with a jdbcurl is tested as given; otherwise the URL is built with the password
	 * included. If no template is found, FALSE is returned instead of an exception.
	 */
	public Object TestConnection(BG_TTree aPart) throws Exception {
		Object rRet = null;

		if (null != aPart.GetDataOfChild(sJdbcUrl, '/')) rRet = TestConnection((String)aPart.GetDataOfChild(sJdbcType, '/'), (String)aPart.GetDataOfChild(sJdbcDriver, '/'), (String)aPart.GetDataOfChild(sJdbcJar, '/'),
			(String)aPart.GetDataOfChild(sJdbcUrl, '/'));
		else {
			String lAsJdbc[] = DbmsData2JdbcUrl(aPart, iJDBCHandler, iDBMSInfo, true);
			if (null != lAsJdbc) {
				rRet = TestConnection(lAsJdbc[0], lAsJdbc[1], lAsJdbc[2], lAsJdbc[3]);
			} else rRet = Boolean.FALSE;
		}

		return rRet;
	}

	/**
	 * Driver preparation is forced, and the connection is opened only to prove it can be, then
	 * closed in finally with close errors ignored. Returns TRUE on success; any failure is logged
	 * and rethrown wrapped with the type and driver names.
	 */
	public Object TestConnection(String aJdbcType, String aJdbcDriver, String aJdbcJar, String aJdbcUrl) throws Exception {
		Object rRet;
		Connection lConn = null;
		try {
			iJDBCHandler.PrepareDriver(true, aJdbcType, aJdbcDriver, aJdbcJar, aJdbcUrl);
			lConn = DriverManager.getConnection(aJdbcUrl);
		}
		catch (Throwable e) {
			String lMsg = "Problem connecting with jdbc type " + aJdbcType + " and driver " + aJdbcDriver;
			sLogger.error(lMsg, e);
			throw new Exception(lMsg, e);
		} finally {
			try {
				if (null != lConn) lConn.close();
				lConn = null;
			} catch (Throwable e2) {
			}
		}
		rRet = Boolean.TRUE;

		return rRet;
	}

	/**
	 * Resolves the entry's dbms in the DBMS tree, follows its JDBC child to the JDBC tree and
	 * takes its url template; returns null if any link is missing. The result is {JDBC type name,
	 * driver class, jars, URL}. Missing parts become empty strings.
	 */
	private static String[] DbmsData2JdbcUrl(BG_TTree aPart, TJDBCHandler iJDBCHandler, BG_TTree aDBMSInfo, boolean aIncludePwd) {
		String rRet[] = null;

		String lDBMS = (String)aPart.GetDataOfChild(sDbmsDbms, '/');
		BG_TTree lDBMSInfo = aDBMSInfo.GetChild(lDBMS);
		if (null != lDBMSInfo) {
			String lFJdbc = (String) lDBMSInfo.GetDataOfChild("JDBC", '/');
			BG_TTree lJdbcInfo = (lFJdbc != null) ? iJDBCHandler.getJDBCInfoFor(lFJdbc) : null;
			String lUrl = (lJdbcInfo != null) ? (String)lJdbcInfo.GetDataOfChild("url", '/') : null;
			if (null != lUrl) {
				String lDB = (String)aPart.GetDataOfChild(sDbmsDB, '/');
				if (null == lDB) lDB = "";
				String lHost = (String)aPart.GetDataOfChild(sDbmsHost, '/');
				if (null == lHost) lHost = "";
				String lPort = (String)aPart.GetDataOfChild(sDbmsPort, '/');
				if (null == lPort) lPort = "";
				String lUser = (String)aPart.GetDataOfChild(sDbmsUser, '/');
				if (null == lUser) lUser = "";
				Object lPwdO = aPart.GetDataOfChild(sDbmsPw, '/');
				// A password stored as a data block goes through secdc.decrypt; any other value is
				// used as a string.
				String lPwd = (lPwdO instanceof BG_TDataBlock) ? secdc.decrypt(((BG_TDataBlock) lPwdO).GetData()) : (String) aPart.GetDataOfChild(sDbmsPw, '/');
				if (null == lPwd) lPwd = "";

				// If the template has @hostinst@, the whole host replaces it. Otherwise, for the
				// MSSQLServer dbms, a host such as "srv\inst" becomes "srv" and ";instance=inst"
				// is appended to the URL at the end. A backslash in first or last position leaves
				// the host unchanged.
				String lHStr = "@host@";
				String lHInstStr = null;
				if (lUrl.indexOf("@hostinst@") >= 0) {
					lHStr = "@hostinst@";
				} else if (lDBMS.equals("MSSQLServer")) {
					int lInstIdx = lHost.indexOf('\\');
					if (lInstIdx > 0) {
						if (lHost.length() > (lInstIdx + 1)) {
							lHInstStr = ";instance=" + lHost.substring(lInstIdx + 1);
							lHost = lHost.substring(0, lInstIdx);
						}
					}
				}

				// The port placed in the URL comes from DB_TDB.ConvertPort with the JDBC info, not
				// straight from the entry.
				String lSubPort = DB_TDB.ConvertPort(lJdbcInfo, lPort);

				String lDbStr = "@database@";
				String lPrtStr = "@port@";

				String lPreUrl, lPostUrl;
				lPreUrl = lUrl;
				int lHostIdx = lUrl.indexOf(lHStr);
				if (lHostIdx >= 0) {
					lPostUrl = lUrl.substring(lHostIdx + lHStr.length());
					lUrl = lPreUrl.substring(0, lHostIdx) + lHost + lPostUrl;
				}

				lPreUrl = lUrl;
				int lPortIdx = lUrl.indexOf(lPrtStr);
				if (lPortIdx >= 0) {
					lPostUrl = lPreUrl.substring(lPortIdx + lPrtStr.length());
					lUrl = lPreUrl.substring(0, lPortIdx) + lSubPort + lPostUrl;
				}

				lPreUrl = lUrl;
				int lDbIdx = lUrl.indexOf(lDbStr);
				if (lDbIdx >= 0) {
					lPostUrl = lPreUrl.substring(lDbIdx + lDbStr.length());
					lUrl = lPreUrl.substring(0, lDbIdx) + lDB + lPostUrl;
				}
				// User and password were defaulted to empty strings above, so both of these blocks
				// always run.
				if (null != lUser) {
					String lUsrStr = "@user@";

					lPreUrl = lUrl;
					int lUsrIdx = lUrl.indexOf(lUsrStr);
					if (lUsrIdx >= 0) {
						lPostUrl = lPreUrl.substring(lUsrIdx + lUsrStr.length());
						lUrl = lPreUrl.substring(0, lUsrIdx) + lUser + lPostUrl;
					}
					if (null != lPwd) {
						String lPwdStr = "@password@";

						lPreUrl = lUrl;
						int lPwdIdx = lUrl.indexOf(lPwdStr);
						if (lPwdIdx >= 0) {
							lPostUrl = lPreUrl.substring(lPwdIdx + lPwdStr.length());
							// With aIncludePwd false the placeholder is blanked, giving a URL that
							// can be written to logs.
							String lForcedPwd = aIncludePwd ? lPwd : "";
							lUrl = lPreUrl.substring(0, lPwdIdx) + lForcedPwd + lPostUrl;
						}
					}
				}

				// The instance suffix is appended after all substitutions, so it always ends the
				// URL.
				if (null != lHInstStr) {
					lUrl += lHInstStr;
				}

				rRet = new String[4];
				rRet[0] = lFJdbc;
				rRet[1] = (String) lJdbcInfo.GetDataOfChild("driver", '/');
				rRet[2] = (String) lJdbcInfo.GetDataOfChild("jars", '/');
				rRet[3] = lUrl;
			}
		}

		return rRet;
	}

	/**
	 * A null path returns the whole entry tree, which may be null. Otherwise it returns the data
	 * of the child at that slash path, or null if the entry or child is missing.
	 */
	public Object GetInfo(String aExtDBId, String aPath) {
		BG_TTree lPerDB = iExtDBs.GetChild(aExtDBId);

		Object rRet = null;

		if (null == aPath) rRet = lPerDB;
		else if (null != lPerDB) {
			BG_TTree lPart = lPerDB.GetChild(aPath, '/');
			if (null != lPart) rRet = lPart.GetData();
		}

		return rRet;
	}

	/**
	 * A configured jdbcurl is returned as stored; only a built URL honours aIncludePwd.
	 */
	public String CalcJdbcUrl(String aExtDBId, boolean aIncludePwd) {
		String rRet = (String)GetInfo(aExtDBId, sJdbcUrl);
		if (null == rRet) {
			String asJdbc[] = DbmsData2JdbcUrl((BG_TTree)GetInfo(aExtDBId, null), iJDBCHandler, iDBMSInfo, aIncludePwd);
			rRet = (null != asJdbc) ? asJdbc[3] : null;
		}
		return rRet;
	}

	public DB_TDB Wrap(String aExtDBId) {
		long lTime2Recover = 0;
		int lInterBatchWaitTime = 0;

		String lJdbcUrl = (String)GetInfo(aExtDBId, sJdbcUrl);
		String lDbms = (String)GetInfo(aExtDBId, sDbmsDbms);
		if (null == lDbms) {
			String lJdbcType = (String)GetInfo(aExtDBId, sJdbcType);
			if ("jTDS".equalsIgnoreCase(lJdbcType)) {
				lDbms = "MSSQLServer";
			} else if ("Oracle10g".equalsIgnoreCase(lJdbcType)) {
				lDbms = "Oracle10g";
			} else if ("DerbyServer".equalsIgnoreCase(lJdbcType)) {
				lDbms = "DerbyServer";
			} else {
				lDbms = lJdbcType;
			}
		}
		String lHostAlias = (String)GetInfo(aExtDBId, sDbmsHost);
		String lDbAlias = (String)GetInfo(aExtDBId, sDbmsDB);
		if (null == lHostAlias || null == lDbAlias) {
			Pattern lTmpHostPattern = null;
			Pattern lTmpDbAliasPattern = null;
			if ("MSSQLServer".equals(lDbms)) {
				lTmpHostPattern = Pattern.compile(".*:sqlserver://(.*?)/.*");
				lTmpDbAliasPattern = Pattern.compile(".*:sqlserver:/.*/(.*?);.*");
			} else if ("Oracle10g".equals(lDbms)) {
				lTmpHostPattern = Pattern.compile(".*:oracle:.*@(?://)?(.*)[:/].*");
				lTmpDbAliasPattern = Pattern.compile(".*:oracle:.*@.*[:/](.*)");
			} else if ("odbc".equals(lDbms)) {
				// In the odbc case the host alias is set to localhost and the database alias is
				// whatever follows ":odbc:".
				lHostAlias = "localhost";
				lTmpDbAliasPattern = Pattern.compile(".*:odbc:(.*)");
			} else if (null != lJdbcUrl) {
				Pattern lTmpPattern = Pattern.compile("jdbc:mysql://.*");
				Matcher lMatcher = lTmpPattern.matcher(lJdbcUrl);
				if (lMatcher.matches()) {
					lDbms = "MySQL";
					lTmpHostPattern = Pattern.compile("jdbc:mysql://(.*?)/.*");
					lTmpDbAliasPattern = Pattern.compile("jdbc:mysql://.*/(.*?)\\?.*");
				}
			}

			// Patterns fill only aliases that are still null, so configured host and database
			// values take precedence.
			if ((null != lTmpHostPattern) && (null == lHostAlias) && (null != lJdbcUrl)) {
				Matcher lMatcher = lTmpHostPattern.matcher(lJdbcUrl);
				if (lMatcher.matches()) {
					lHostAlias = lMatcher.group(1);
				}
			}
			if ((null != lTmpDbAliasPattern) && (null == lDbAlias) && (null != lJdbcUrl)) {
				Matcher lMatcher = lTmpDbAliasPattern.matcher(lJdbcUrl);
				if (lMatcher.matches()) {
					lDbAlias = lMatcher.group(1);
				}
			}
		}

		// The URL is built only after alias extraction, so for entries made of DBMS parts the
		// aliases come only from the host and database keys.
		if (null == lJdbcUrl) {
			String asJdbc[] = DbmsData2JdbcUrl((BG_TTree)GetInfo(aExtDBId, null), iJDBCHandler, iDBMSInfo, true);
			lJdbcUrl = (null != asJdbc) ? asJdbc[3] : null;
		}

		return new DB_TSADB(lJdbcUrl, lDbms, lTime2Recover, lInterBatchWaitTime, lHostAlias, lDbAlias);
	}

	/**
	 * An unknown id throws. The pool captures the entry tree when it is created, so configuration
	 * changes take effect only after ReInit removes it. Non-volatile pools get a six-minute recoup
	 * time and 3 reusable; both kinds pass 3 as the third argument. CheckOut runs outside the
	 * lock, so other threads can use the table meanwhile.
	 */
	public Connection BorrowConnection(String aExtDBId) throws Exception {
		TConnectionPool lConnPool = null;
		synchronized (iConnPerDB) { // Don't allocate a connection while another thread is busy recoupling.
			lConnPool = iConnPerDB.get(aExtDBId);
			if (null == lConnPool) {
				BG_TTree lPerDB = iExtDBs.GetChild(aExtDBId);
				if (null == lPerDB) throw new Exception("No info available for external database " + aExtDBId);

				int lMaxm = 3;
				lConnPool = iVolatile ? new TConnectionPool(0, 0, lMaxm) : new TConnectionPool(6 * 60 * 1000, 3, lMaxm);
				lConnPool.setInfo(lPerDB);
				lConnPool.setDBMSInfo(iDBMSInfo);
				lConnPool.setJDBCHandler(iJDBCHandler);
				iConnPerDB.put(aExtDBId, lConnPool);
			}
		}
		return (Connection)lConnPool.CheckOut();
	}

	/**
	 * If ReInit or Free removed the pool after the borrow, the connection is closed directly
	 * instead of checked in.
	 */
	public void ReturnConnection(String aExtDBId, Connection aConn) {
		if (null == aConn) return;
		synchronized (iConnPerDB) {
			TConnectionPool lConnPool = iConnPerDB.get(aExtDBId);
			if (null != lConnPool) lConnPool.CheckIn(aConn);
			else {
				try {
					aConn.close();
				}
				catch (Throwable e) {
					sLogger.error("Problem closing(1) connection to " + aExtDBId);
				}
			}
		}
	}

	/**
	 * The connection is removed from its pool via ThrowOut if the pool still exists, and is closed
	 * in either case.
	 */
	public void GiveUpConnection(String aExtDBId, Connection aConn) {
		if (null == aConn) return;
		synchronized (iConnPerDB) {
			TConnectionPool lConnPool = iConnPerDB.get(aExtDBId);
			if (null != lConnPool) lConnPool.ThrowOut(aConn);
			try {
				aConn.close();
			}
			catch (Throwable e) {
				sLogger.error("Problem closing(2) connection to " + aExtDBId);
			}
		}
	}

	/**
	 * Holds the JDBC tree, with children per type name carrying driver, jars and url, plus the
	 * driver classes already set up.
	 */
	public static class TJDBCHandler {
		private BG_TTree iJDBCInfo;
		private Hashtable<String, Boolean> iInitializedDrivers = new Hashtable<String, Boolean>(10);

		private TJDBCHandler() { }

		public TJDBCHandler(BG_TTree aJDBCInfo) {
			this();
			setJDBCInfo(aJDBCInfo);
		}

		private void setJDBCInfo(BG_TTree aJDBCInfo) {
			iJDBCInfo = aJDBCInfo;
		}

		BG_TTree getJDBCInfoFor(String aName) {
			return iJDBCInfo.GetChild(aName);
		}

		/**
		 * The driver class is the argument or, when it is empty, the tree's driver for the type.
		 * An unknown class counts as already set up. Without force, setup runs only for a class
		 * not yet recorded. With force, a type found in the tree still skips setup if already
		 * done, while a type absent from it repeats setup from aJdbcJar. The class is recorded
		 * afterwards.
		 */
		private void PrepareDriver(boolean aForce, String aJdbcType, String aJdbcDriver, String aJdbcJar, String aJdbcUrl) {
			BG_TTree lJdbcInfo = null;
			String lDriverCls = aJdbcDriver;
			if (null == lDriverCls || 0 >= lDriverCls.length()) {
				if (null != aJdbcType) lJdbcInfo = iJDBCInfo.GetChild(aJdbcType);
				if (null != lJdbcInfo) lDriverCls = (String)lJdbcInfo.GetDataOfChild("driver", '/');
			}
			boolean lForce = aForce;
			boolean lAlreadyInited = (null != lDriverCls)?Boolean.TRUE.equals(iInitializedDrivers.get(lDriverCls)):true;
			if (!aForce) lForce = !lAlreadyInited;

			if (null != lDriverCls && lForce) {
				if (null == lJdbcInfo && null != aJdbcType) lJdbcInfo = iJDBCInfo.GetChild(aJdbcType);

				if (null != lJdbcInfo) {
					if (!lAlreadyInited) DB_TDB.SetupJDBCDriver((String)lJdbcInfo.GetDataOfChild("jars", '/'), lDriverCls, aJdbcUrl);
				}
				else {
					URL lJars[] = null;
					try {
						// Jar paths are separated by ';' and become local file URLs. Any failure,
						// including a null jar string, leaves an empty URL array, and setup is
						// still attempted.
						String lJarUrls[] = aJdbcJar.split(";");
						lJars = new URL[lJarUrls.length];
						for (int jj = 0; jj < lJarUrls.length; jj++) {
							BG_TURL lBG_TJarUrl = BG_TURL.FromString2(lJarUrls[jj]);
							File lTmp = new File(lBG_TJarUrl.LocalName());
							lJars[jj] = lTmp.toURL();
						}
					}
					catch(Throwable t) {
						sLogger.error("Problem loading jar-files for driver.", t);
						lJars = new URL[0];
					}
					DB_TDB.SetupJDBCDriver(lJars, lDriverCls, aJdbcUrl);
				}
				iInitializedDrivers.put(lDriverCls, Boolean.TRUE);
			}
		}
	}

	/**
	 * Connection pool for one external database that overrides the create, validate and expire
	 * hooks of DB_TResourcePool.
	 */
	private static class TConnectionPool extends DB_TResourcePool {

		private BG_TTree iInfo;
		private BG_TTree iDBMSInfo;
		private TJDBCHandler iJDBCHandler;

		@SuppressWarnings("synthetic-access")
		protected TConnectionPool(long aTimeToRecoup, int aMaxNrReusable, int aMinNrAvailable) {
			super("ConnHandlerPool", aTimeToRecoup, aMaxNrReusable, aMinNrAvailable);
		}

		private void setInfo(BG_TTree aInfo) {
			iInfo = aInfo;
		}

		private void setDBMSInfo(BG_TTree aDBMSInfo) {
			iDBMSInfo = aDBMSInfo;
		}

		private void setJDBCHandler(TJDBCHandler aJdbcHandler) {
			iJDBCHandler = aJdbcHandler;
		}

		/**
		 * Returns null if no URL can be built, the driver cannot be prepared, or all three
		 * attempts fail. For entries made of DBMS parts the URL is built twice: with the password
		 * to connect and without it for log messages.
		 */
		@Override
		public Object CreateResource() {
			Connection rRet = null;

			String lJdbcUrl = null;
			String lJdbcType = null;
			String lJdbcDriver = null;
			String lJdbcJar = null;

			BG_TTree lUrlInfo = iInfo.GetChild(sJdbcUrl, '/');
			if (null != lUrlInfo) lJdbcUrl = (String)lUrlInfo.GetData();
			String lLogUrl = lJdbcUrl;

			if (null != lJdbcUrl) {
				try {
					BG_TTree lPart = iInfo.GetChild(sJdbcType, '/');
					if (null != lPart) lJdbcType = (String)lPart.GetData();
					lPart = iInfo.GetChild(sJdbcDriver, '/');
					if (null != lPart) lJdbcDriver = (String)lPart.GetData();
					lPart = iInfo.GetChild(sJdbcJar, '/');
					if (null != lPart) lJdbcJar = (String)lPart.GetData();
				}
				catch (Throwable e) {
					sLogger.error("Problem parsing JDBC-info for " + lJdbcUrl, e);
				}
			} else {
				String asJdbc[] = DbmsData2JdbcUrl(iInfo, iJDBCHandler, iDBMSInfo, true);
				if (null == asJdbc) return rRet;
				lJdbcType = asJdbc[0];
				lJdbcDriver = asJdbc[1];
				lJdbcJar = asJdbc[2];
				lJdbcUrl = asJdbc[3];
				lLogUrl = DbmsData2JdbcUrl(iInfo, iJDBCHandler, iDBMSInfo, false)[3];
			}

			boolean lDriverLoaded = false;
			try {
				// Not forced, so driver setup happens once per class across all pools sharing this
				// handler.
				iJDBCHandler.PrepareDriver(false, lJdbcType, lJdbcDriver, lJdbcJar, lJdbcUrl);
				lDriverLoaded = true;
			}
			catch (Throwable e) {
				sLogger.error("Problem preparing jdbc driver " + lJdbcDriver + " from " + lJdbcJar + " for connecting to " + lLogUrl, e);
			}
			if (lDriverLoaded) {
				int lMaxAttempts = 3;
				int lAttemptsLeft = lMaxAttempts;
				while (null == rRet && lAttemptsLeft > 0) {
					// No sleep before the first try. Example: failures log "retrying...2", sleep
					// two seconds, log "retrying...1", sleep, then the third failure logs the
					// error with its exception.
					if (lAttemptsLeft < lMaxAttempts) { // Sleep in between
						try {
							Thread.sleep(2 * 1000);
						} catch (Throwable e) { /* just wake up*/}
					}
					--lAttemptsLeft;
					try {
						rRet = DriverManager.getConnection(lJdbcUrl);
					}
					catch (Throwable e) {
						if (lAttemptsLeft <= 0) sLogger.error("Problem jdbc-connecting to " + lLogUrl, e);
						else sLogger.error("Problem jdbc-connecting to " + lLogUrl + " retrying..." + String.valueOf(lAttemptsLeft));
					}
				}
			}

			return rRet;
		}

		@Override
		public boolean ValidateResource(Object aPooled) {
			boolean rRet = true;
			try {
				rRet = !((Connection)aPooled).isClosed();
			}
			catch (Throwable e) {
				rRet = false;
				sLogger.error("", e);
			}
			return rRet;
		}

		@Override
		public void ExpireResource(Object aExpired) {
			sLogger.debug("ExpireResource");
			try {
				if (null != aExpired) ((Connection)aExpired).close();
			}
			catch (Throwable e) {
				sLogger.error("", e);
			}
		}
	}
}
