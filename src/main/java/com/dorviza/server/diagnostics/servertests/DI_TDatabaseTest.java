/*
 * Gives database-oriented server tests shared helpers: reading the list of databases from an XML
 * file, loading and registering JDBC drivers named in configuration trees, building JDBC URLs from
 * templates, reading a stored administrator password and checking SQL Server role membership.
 * Costly lookups are cached in the shared context under string keys such as "Databases",
 * "MSSQLInfos" and "JDBCDriver." plus a DBMS name, so later tests reuse them. With no shared
 * context, each call recomputes. URL building flows from a DI_TDatabaseInfo or a settings tree
 * into one private method, which fills placeholders in the template reached through the DBMS
 * entry's "JDBC" child and the matching JDBC subtree. Role checks first switch the connection's
 * database and then query membership for each fixed role.
 */
package com.dorviza.server.diagnostics.servertests;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_TResultBuilder;
import com.dorviza.server.serveradminreact.server.MSSQLInfoProvider;
import com.dorviza.utl.cloader.EG_TClassLoaderFac;
import com.dorviza.utl.crypto.secdc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract test base class for database tests that need to 
 * read the database info.
 *
 */
public abstract class DI_TDatabaseTest extends DI_TServerTest {

	/**
	 * Must be set before getDatabases first runs without a cached list, because readDatabases
	 * opens it directly.
	 */
	private URL mDbXmlUrl;
	 
	/**
	 * Sets the URL of the db.xml file.
	 * @param dbXmlUrl The db xml file's URL
	 */
	public void setDbXmlUrl(URL dbXmlUrl) { mDbXmlUrl = dbXmlUrl; }
	
	/**
	 * @return The URL of the db.xml file. 
	 */
	protected URL getDbXmlUrl() { return mDbXmlUrl; }
	
	/**
	 * Returns the db.xml entries, read once and then cached under "Databases" in the shared
	 * context; with no shared context the file is parsed on every call.
	 */
	protected DI_TServerTestSuiteFactory.XMLDatabaseInfo[] getDatabases() throws Exception {
		DI_TServerTestSuiteFactory.XMLDatabaseInfo[] databases = null;
		if ( getSharedContext() != null ) {
			databases = (DI_TServerTestSuiteFactory.XMLDatabaseInfo[]) getSharedContext().get("Databases");
		}
		if ( databases == null ) {
			databases = readDatabases();
			if ( getSharedContext() != null ) {
				getSharedContext().put("Databases", databases);
			}
		}
		return databases;
	}
	
	/**
	 * Follows the same caching pattern as getDatabases, keyed "MSSQLInfos"; the provider's set is
	 * copied into an array whose order is whatever the set iterator yields.
	 */
	protected MSSQLInfoProvider.MSSQLInfo[] getMSSQLInfos() {
		MSSQLInfoProvider.MSSQLInfo[] mssInfos = null;
		if ( getSharedContext() != null ) {
			mssInfos = (MSSQLInfoProvider.MSSQLInfo[]) getSharedContext().get("MSSQLInfos");
		}
		if ( mssInfos == null ) {
			Set mssInfoSet = new MSSQLInfoProvider().queryMSSQLInfos();
			mssInfos = (MSSQLInfoProvider.MSSQLInfo[]) mssInfoSet.toArray(new MSSQLInfoProvider.MSSQLInfo[mssInfoSet.size()]);
			if ( getSharedContext() != null ) {
				getSharedContext().put("MSSQLInfos", mssInfos);
			}
		}
		return mssInfos;
	}
		
	/**
	 * Returns the value of the DBMS entry's "JDBC" child, the same value that loadJDBCDriver and
	 * CalcJDBCUrl use as the key into the JDBC trees.
	 */
	protected String getJDBCDriverName(String dbms, BG_TTree dbtree) {
		BG_TTree dbspec = dbtree.GetChild(dbms);
		String driverClass = (String) dbspec.GetDataOfChild("JDBC", 47);
		return driverClass;
	}
	
	protected void loadJDBCDriver(String dbms, BG_TTree dbconf, BG_TTree jdbcs) {
		// The marker is stored even when loading failed, so each DBMS is attempted at most once
		// per shared context.
		if ( getSharedContext() != null && getSharedContext().containsKey("JDBCDriver." + dbms) ) {
			return;
		}
		// The DBMS entry names a JDBC subtree whose "jars", "driver" and "url" children drive the
		// steps below.
		final BG_TTree jdbc = jdbcs.GetChild((String) dbconf.GetChild(dbms).GetDataOfChild("JDBC", 47));
		ClassLoader classLoader = null;
		// Without a jars list, or if building the loader fails, the driver class is resolved
		// through this class's own loader.
		String jars = (String) jdbc.GetDataOfChild("jars", 47);
		if ( jars != null ) {
			try {
				classLoader = EG_TClassLoaderFac.MakeClassLoaderForList("mail.jar", jars, null);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		String jdbcDriverClassName = (String) jdbc.GetDataOfChild("driver", 47);
		Class jdbcDriverClass = null;
		if ( jdbcDriverClassName != null ) {
			try {
				if ( classLoader == null ) {
					jdbcDriverClass = Class.forName(jdbcDriverClassName);
				} else {
					jdbcDriverClass = Class.forName(jdbcDriverClassName, true, classLoader);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		
		// DriverManager is asked first so that a driver already registered for the template URL is
		// reused; only on SQLException is the loaded class instantiated.
		String jdbcUrl = (String) jdbc.GetDataOfChild("url", 47);
		if ( jdbcUrl != null ) {
			try {
				DriverManager.getDriver(jdbcUrl);
			} catch (SQLException sqle) {
				if ( jdbcDriverClass != null ) {
					try {
						Driver d = (Driver) jdbcDriverClass.newInstance();
						// DriverManager only hands out drivers whose class is visible to its
						// caller's class loader, so a driver from a separate jar loader is
						// registered through the wrapper class, which is loaded alongside this
						// code.
						DriverManager.registerDriver(new DynJDBCDriver(d));
						
						// The repeated lookup checks that the registered driver accepts the URL; a
						// failure here is only printed.
						DriverManager.getDriver(jdbcUrl);
					} catch (Throwable jdbce) {
						jdbce.printStackTrace();
					}
				}
			}
		}
		
		if ( getSharedContext() != null ) {
			getSharedContext().put("JDBCDriver." + dbms, "");
		}
	}

	/**
	 * The text of the first dbkey element in the test config is mapped through the CFS data to an
	 * index, and the CFS child with that index holds the settings. Either lookup failing leaves
	 * the result marked ERROR before the exception is thrown.
	 */
	protected DI_TDatabaseInfo getCFSDatabaseInfo(DI_TResultBuilder resultProvider) throws Exception {
		Node dbkeyElem = getConfig().getElementsByTagName("dbkey").item(0);
		String dbkey = dbkeyElem.getTextContent();
		String dbindex = (String) getCFSDataOfChild(dbkey);
		if ( dbindex == null || dbindex.isEmpty() ) {
			resultProvider.setStatus(DI_IResult.Status.ERROR);
			throw new Exception("No database configured for " + dbkey);
		}
		BG_TTree db = getCFSChild(dbindex);
		if ( db == null ) {
			resultProvider.setStatus(DI_IResult.Status.ERROR);
			throw new Exception("Database info not found for " + dbindex + " <- " + dbkey);
		}
		return DI_TDatabaseUtilities.createDatabaseInfo(db);
	}
	
	/**
	 * Cached under "DefaultSAPassword"; the fallback below is cached too, so a missing or
	 * unreadable file is not retried within one shared context.
	 */
	protected String getDefaultSAPassword() {
		String sapwd = null;
		if ( getSharedContext() != null ) {
			sapwd = (String) getSharedContext().get("DefaultSAPassword");
		}
		if ( sapwd == null ) {
			try {
				final File sapwdFile = new File(getDataRoot(), "SECURE" + File.separator + "dbms_mssqlserver.pwd");
				if ( sapwdFile.exists() ) {
					BufferedReader br = null;
					try {
						br = new BufferedReader(new InputStreamReader(new FileInputStream(
							sapwdFile)));
						// An empty file or a blank first line raises an exception here, which the
						// outer catch turns into the fallback value.
						String encrypted = br.readLine().trim();
						// Surrounding double quotes are stripped only when both the first and the
						// last character are quotes.
						if ( encrypted.charAt(0) == '"' && encrypted.charAt(encrypted.length()-1) == '"' ) {
							encrypted = encrypted.substring(1, encrypted.length() - 1);
						}
						sapwd = secdc.str_decrypt(encrypted, secdc.str_ecdckey());
					} finally {
						if ( br != null ) {
							br.close();
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			if ( sapwd == null ) {
				sapwd = "<DEFAULT_SA_PASSWORD>";
			}
			if ( getSharedContext() != null ) {
				getSharedContext().put("DefaultSAPassword", sapwd);
			}
		}
		return sapwd;
	}
	
	/**
	 * Reads a text column with getNString or getString depending on whether the DBMS is configured
	 * for Unicode strings; the choice is cached per DBMS by isUseNString.
	 */
	protected final String getNString(ResultSet rs, int index, String dbms) throws Exception {
		
			if ( isUseNString(dbms) ) {
				return rs.getNString(index);
			} else {
				return rs.getString(index);
			}

	}
	
	/**
	 * Caches the DI_TDatabaseUtilities decision per DBMS under "UseNString." plus the DBMS name,
	 * using the CFS trees Resources/DBMS and Resources/Java/JDBCS.
	 */
	private boolean isUseNString(String dbms) throws Exception {
				
			if ( getSharedContext() != null ) {
				Boolean useNString = (Boolean) getSharedContext().get("UseNString." + dbms);
				if ( useNString != null ) {
					return useNString.booleanValue();
				} 
			}
			boolean useN = DI_TDatabaseUtilities.isUseNString(dbms, getCFSChild("Resources/DBMS"), getCFSChild("Resources/Java/JDBCS"));
			if ( getSharedContext() != null ) { getSharedContext().put("UseNString." + dbms, Boolean.valueOf(useN)); }
			return useN;
		
	}
	
	/**
	 * Host and instance are joined with a backslash so the private overload can split them again
	 * for SQL Server; for example, host "db1", instance "SQL1" and port 1433 become "db1\SQL1" and
	 * "1433", while a negative port becomes an empty string.
	 */
	protected static String CalcJDBCUrl(DI_TDatabaseInfo dbInfo, BG_TTree dbconf, BG_TTree jdbcs, boolean addDB) throws Exception {
		if ( dbInfo == null ) {
			return null;
		}
		String host = dbInfo.getHost();
		if ( dbInfo.getInstance() != null && !dbInfo.getInstance().isEmpty() ) {
			host += "\\" + dbInfo.getInstance();
		}
		int port = dbInfo.getPort();
		String sport = port < 0 ? "" : String.valueOf(port);
		return CalcJDBCUrl(dbInfo.getDbms(), host, sport, 
			dbInfo.getDatabase(), dbInfo.getUser(), dbInfo.getPassword(), 
			dbconf, jdbcs, addDB);
	}
	
	/**
	 * Reads the settings tree's string children; a password stored as a data block is restored
	 * with DataBlock2Str, and any other password type aborts.
	 */
	protected static String CalcJDBCUrl(BG_TTree dbsettings, BG_TTree dbconf, BG_TTree jdbcs, boolean addDB) throws Exception {
		if ( dbsettings == null ) {
			return null;
		}
		String DBMS = (String) dbsettings.GetDataOfChild("dbms", 47);
		String DATABASE = (String) dbsettings.GetDataOfChild("database", 47);
		String HOST = (String) dbsettings.GetDataOfChild("host", 47);
		String PORT = (String) dbsettings.GetDataOfChild("port", 47);
		String USER = (String) dbsettings.GetDataOfChild("user", 47);
		Object pwd = dbsettings.GetDataOfChild("password", 47);
		String PASSWORD;
		if ( pwd instanceof String ) {
			PASSWORD = (String) pwd;
		} else if ( pwd instanceof BG_TDataBlock ) {
			PASSWORD = DataBlock2Str((BG_TDataBlock) pwd);
		} else {
			throw new Exception("Database password unspecified.");
		}
		return CalcJDBCUrl(DBMS, HOST, PORT, DATABASE, USER, PASSWORD, dbconf, jdbcs, addDB);
	}
	
	private static String CalcJDBCUrl(String DBMS, String HOST, String PORT, String DATABASE, 
			String USER, String PASSWORD, BG_TTree dbconf, BG_TTree jdbcs, boolean addDB) throws Exception {
		BG_TTree dbs = null;
		BG_TTree jdbc = null;
				
		// A missing database is tolerated only when addDB is false, since the placeholder is then
		// removed.
		if ( null == DATABASE && addDB ) {
			throw new Exception("Database name unspecified.");
		}
		if ( null == HOST ) {
			throw new Exception("Database host unspecified.");
		}
		// A non-blank port gets a leading colon, so "@host@@port@" yields "host:port"; an already
		// prefixed port is kept as given.
		if ( PORT != null && PORT.trim().length() > 0 && !PORT.startsWith(":")) {
				PORT = ":" + PORT.trim();
		}
		
		dbs = dbconf.GetChild(DBMS);
		jdbc = jdbcs.GetChild((String) dbs.GetDataOfChild("JDBC", 47));
		String Url = (String) jdbc.GetDataOfChild("url", 47);
		if ( null == Url ) {
			throw new Exception("JDBC url unspecified.");
		}
		
		String hostTag = "@host@";
		String instance = null;
		if ( DBMS.equals("MSSQLServer") ) {
			// the url may carry host and instance in one "@hostinst@" placeholder
			if ( Url.indexOf("@hostinst@") >= 0 ) {
				hostTag = "@hostinst@";
			} else {
			// there is no place for 'instance' in the JDBC url
				int instIndex = HOST.indexOf('\\');
				// The instance is split off only when the backslash is neither the first nor the
				// last character; it is appended to the finished URL as ";instance=" plus its
				// name.
				if ( instIndex > 0 && HOST.length() > instIndex + 1 ) {
					instance = ";instance=" + HOST.substring(instIndex+1);
					HOST = HOST.substring(0, instIndex);
				} 
			}
		} else if ( DBMS.equals("Derby") ) {
			// For Derby the host acts as a directory, so the database becomes host, separator and
			// name.
			DATABASE = HOST + File.separator + DATABASE;
		}
		final String ORG = Url;
		int hostIndex = ORG.indexOf(hostTag);
		if ( hostIndex >= 0 ) {
			Url = ORG.substring(0, hostIndex) + HOST + ORG.substring(hostIndex + hostTag.length());
		}
		final String ORG1 = Url;
		hostIndex = ORG1.indexOf("@port@");
		if ( hostIndex >= 0 ) {
			Url = ORG1.substring(0, hostIndex) + PORT + ORG1.substring(hostIndex + "@port@".length());
		}
		final String ORG2 = Url;
		hostIndex = ORG2.indexOf("@database@");
		if ( hostIndex >= 0 ) {
			// Without a database, the placeholder is removed together with what introduces it: a
			// preceding "/", or for "...;key=@database@" everything from the last ";" before it,
			// or nothing more otherwise.
			if ( addDB ) {
				Url = ORG2.substring(0, hostIndex) + DATABASE + ORG2.substring(hostIndex + "@database@".length());
			} else {
				// remove DATABASE 
				if ( ORG2.substring(0, hostIndex).endsWith("/") ) {
					Url = ORG2.substring(0, hostIndex - 1) + ORG2.substring(hostIndex + "@database@".length());
				} else if ( ORG2.substring(0, hostIndex).endsWith("=") ) {
					final String ORGA = ORG2.substring(0, hostIndex);
					final String ORGB = ORGA.substring(0, ORGA.lastIndexOf(";"));
					Url = ORGB + ORG2.substring(hostIndex + "@database@".length());
				} else {
					Url = ORG2.substring(0, hostIndex) + ORG2.substring(hostIndex + "@database@".length());
				}
			}
		}
		
		final String ORG3 = Url;
		int userIndex = -1;
		// The user placeholder, and the password placeholder with it, are filled only when a user
		// is given.
		if ( USER != null ) {
			userIndex = ORG3.indexOf("@user@");
			if ( userIndex >= 0 ) {
				Url = ORG3.substring(0, userIndex) + USER + ORG3.substring(userIndex + "@user@".length());
			}
			final String ORG4 = Url;
			if ( PASSWORD != null ) {
				int pwdIndex = ORG4.indexOf("@password@");
				if ( pwdIndex >= 0 ) {
					Url = ORG4.substring(0, pwdIndex) + PASSWORD + ORG4.substring(pwdIndex + "@password@".length());
				}
			}
		}
		
		if ( instance != null ) {
			Url = Url + instance;
		}
		
		return Url;
	}
	
	/**
	 * Switches the connection's current database with a USE statement on a quoted identifier; for
	 * example, the name a"b becomes USE "a""b". Warnings are read before the statement is closed,
	 * because getWarnings may not be called on a closed statement.
	 */
	protected static SQLWarning changeMSSQLDBContext(Connection con, String newDBContext) throws SQLException {
		Statement stmt = null;
		SQLWarning w = null;
		try {
			stmt = con.createStatement();
			StringBuffer sql = new StringBuffer("USE \"");
			// double quotes inside a quoted identifier are escaped by doubling them
			sql.append(newDBContext != null ? newDBContext.replace("\"", "\"\"") : null);
			sql.append("\"");
			stmt.executeUpdate(sql.toString());
			w = stmt.getWarnings();
		} finally {
			if ( stmt != null ) {
				stmt.close();
			}
		}
		return w;
	}
	
	/**
	 * Returns true only when the user belongs to every fixed database role except
	 * db_denydatawriter and db_denydatareader, and to neither of those two. The loop stops at the
	 * first role that fails, and an empty role list yields true. Passing dbName changes the
	 * connection's current database, which is not switched back. Membership uses exact string
	 * comparison against the member names from sp_helprolemember.
	 */
	protected static boolean evaluateMSSQLDBFixedRoles(Connection con, String user, String dbName) throws SQLException {
		if ( dbName != null ) {
			changeMSSQLDBContext(con, dbName);
		}
		
		boolean canUse = true;
		final List roles = getMSSQLDBFixedRoles(con);
		for ( Iterator it = roles.iterator(); it.hasNext(); ) {
			String role = (String) it.next();
			final List members = getMSSQLDBRoleMembers(con, role);
			if ( "db_denydatawriter".equals(role) || "db_denydatareader".equals(role) ) {
				if ( members.contains(user) ) {
					canUse = false;
					break;
				}
			} else {
				if ( ! members.contains(user) ) {
					canUse = false;
					break;
				}
			}
		}
		
		return canUse;
	}
		
    // getParentLogger is resolved by reflection, so drivers lacking it can still be wrapped
    static class DynJDBCDriver implements Driver {

    	/**
    	 * The driver loaded through a separate class loader; every Driver call is forwarded to it.
    	 */
    	private Driver iDriver;
    	
		DynJDBCDriver(Driver driver) {
    		iDriver = driver;
    	}
    	
    	Driver getDriver() {
    		return iDriver;
    	}

		public boolean acceptsURL(String url) throws SQLException {
			return iDriver.acceptsURL(url);
		}

		public Connection connect(String url, Properties info) throws SQLException {
			return iDriver.connect(url, info);
		}

		public int getMajorVersion() {
			return iDriver.getMajorVersion();
		}

		public int getMinorVersion() {
			return iDriver.getMinorVersion();
		}

		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
			return iDriver.getPropertyInfo(url, info);
		}

		public boolean jdbcCompliant() {
			return iDriver.jdbcCompliant();
		}
		
		/**
		 * Returns null when the wrapped driver's method exists but invoking it fails; only a
		 * missing method raises the exception.
		 */
		public Logger getParentLogger() throws SQLFeatureNotSupportedException {
			Logger logger = null;
			Method method = null;
			try {
				method = iDriver.getClass().getMethod("getParentLogger");
			} catch (Throwable t) {
				method = null;
			}
			if ( method == null ) {
				throw new SQLFeatureNotSupportedException("java 6 Driver not yet implementing Java 7 interface");
			}
			try {
				logger = (Logger) method.invoke(iDriver);
			} catch (Throwable t) {
				logger = null;
			}
			return logger;
		}
    }
    
	/**
	 * Parses the db.xml at mDbXmlUrl and turns each db element under the first Resources/Databases
	 * element into an entry, in document order. Each db must have desc, key and enabled children,
	 * and only an enabled text of exactly "1" marks the entry as enabled.
	 */
	private DI_TServerTestSuiteFactory.XMLDatabaseInfo[] readDatabases() throws Exception {
		DI_TServerTestSuiteFactory.XMLDatabaseInfo desc;
		final List list = new ArrayList();
		InputStream in = mDbXmlUrl.openStream();
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// External entity resolution is switched off when the parser supports these features.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException pce) {
			// parser does not support these features, keep its defaults
		}
		final DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(in);
		Element resources = (Element) doc.getElementsByTagName("Resources").item(0);
		Element dbs = (Element) resources.getElementsByTagName("Databases").item(0);
		NodeList ndbs = dbs.getElementsByTagName("db");
		for ( int i = 0, l = ndbs.getLength(); i < l; ++i ) {
			Element db = (Element) ndbs.item(i);
			String desc_ = db.getElementsByTagName("desc").item(0).getTextContent();
			String key = db.getElementsByTagName("key").item(0).getTextContent();
			String enabled = db.getElementsByTagName("enabled").item(0).getTextContent();
			desc = new DI_TServerTestSuiteFactory.XMLDatabaseInfo(desc_, key, "1".equals(enabled));
			list.add(desc);
		}
		
		return (DI_TServerTestSuiteFactory.XMLDatabaseInfo[]) list.toArray(new DI_TServerTestSuiteFactory.XMLDatabaseInfo[list.size()]);
	}

	/**
	 * Decodes the first GetSize bytes of the block as UTF-8, then inverts each char's 16 bits; for
	 * example, 0xFF9E becomes 0x0061.
	 */
	private static String DataBlock2Str(BG_TDataBlock block) {
		String str = null;
		try {
			str = new String(block.GetData(), 0, block.GetSize(), "UTF8");
		} catch (Exception e) {
			// UTF8 is always supported
		}
		// every character is stored bit-inverted
		char[] ch = new char[str.length()];
		str.getChars(0, ch.length, ch, 0);
		for ( int i = 0; i < ch.length; ++i ) {
			ch[i] = (char) (~((short)ch[i]) & 0xFFFF); 
		}
		return new String(ch);
	}
	
	/**
	 * Runs sp_helpdbfixedrole in the connection's current database and collects the first column,
	 * the role names; closing the call also closes its result set.
	 */
	private static List<String> getMSSQLDBFixedRoles(Connection con) throws SQLException {
		CallableStatement cs = null;
		final List roles = new ArrayList();
		try {
			cs = con.prepareCall("{call sp_helpdbfixedrole}");
			final ResultSet rs = cs.executeQuery();
			if ( rs != null ) {
				while ( rs.next() ) {
					roles.add(rs.getString(1));
				}
			}
		} finally {
			if ( cs != null ) { cs.close(); }
		}
		return roles;
	}
	
	/**
	 * Runs sp_helprolemember for one role and collects the second result column, the member names.
	 */
	private static List<String> getMSSQLDBRoleMembers(Connection con, String role) throws SQLException {
		CallableStatement cs = null;
		final List members = new ArrayList();
		try {
			cs = con.prepareCall("{call sp_helprolemember (?)}");
			cs.setString(1, role);
			final ResultSet rs = cs.executeQuery();
			if ( rs != null ) {
				while ( rs.next() ) {
					members.add(rs.getString(2));
				}
			}
		} finally {
			if ( cs != null ) { cs.close(); }
		}
		return members;
	}
	
}
