/*
 * Holds settings read from a configuration element and turns them into one linked database object.
 * ExtractElementInfo must run first to fill either a BSResource string or a table of DB settings.
 * Link2DB then builds a file-based database from the resource or a JDBC one from the table, starts
 * it, and keeps it only if it comes up within the waits. SanityCheck reports when a link was tried
 * but failed, and UnLinkDB closes the kept database.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.templatenames.T_TName;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class DB_TConfigurator {

	private static Logger sLogger = Logger.getLogger(DB_TConfigurator.class);
	private String iBSResource;
	private Hashtable iDBInfo;
	private T_TName iTmpl;
	protected DB_TDB iDB;
	/**
	 * Counts Link2DB calls that found no database. It is also the lock that serializes those
	 * calls.
	 */
	private BG_TUInt8 iDBConnectAttempts;

	public DB_TConfigurator(T_TName aTmpl) {
		iTmpl = aTmpl;
		iDBConnectAttempts = new BG_TUInt8(0);
	}
	
	public void SetBSResource(String aBSResource) {
		iBSResource = aBSResource;
	}

	private void SetDBInfo(Hashtable aDBInfo) {
		iDBInfo = aDBInfo;
	}

	public void UnLinkDB() {
		if (iDB != null) {
			iDB.CloseDown(false);
		}
	}

	public void SanityCheck() throws Exception {
		// Zero attempts means Link2DB has not been called yet, which is not treated as an error.
		if (iDBConnectAttempts.intValue() > 0 && iDB == null) {
			throw  new Exception("No connection established.");
		}
	}

	public DB_TDB Link2DB() throws Exception {
		// The default timeout of 3600*1000 ms is one hour. The connection limit comes from the
		// db.maxconn system property, and is 5 when that is unset.
		return Link2DB(3600*1000, Integer.getInteger("db.maxconn",5).intValue());
	}

	// Only the first attempt tries to connect; later attempts just log when no database is linked
	public DB_TDB Link2DB(long aTimeout, int aMaxConn) throws Exception {
		if (iDB == null) {
			String what = null;
			synchronized (iDBConnectAttempts) {			
				// Example: the first call reads 0, stores 1 and connects. A second call while iDB
				// is still null reads 1, stores 2 and only logs fatal.
				int i = iDBConnectAttempts.intValue();
				iDBConnectAttempts.setValue(++i);
				if (i > 1) {
					sLogger.fatal("Unable to establish connection to " + toString());
				} else {
					if (iDB == null) {
						DB_TDB db = null;
						// A BSResource takes precedence over DB settings when both were
						// configured.
						if (iBSResource != null) {
							db = new DB_TFSDB(iBSResource, aTimeout, aMaxConn);
							what = iBSResource;
						} else if (iDBInfo != null) {
							String jdbcDriver = (String) iDBInfo.get("jdbc-driver");
							String jdbcJars = (String) iDBInfo.get("jdbc-jars");
							String jdbcUrl = (String) iDBInfo.get("jdbc-url");
							// URL and host values are passed through iTmpl.Resolve only when a
							// template was given.
							if (jdbcUrl != null && iTmpl != null) {
								jdbcUrl = iTmpl.Resolve(jdbcUrl);
							}
							String dbms = (String) iDBInfo.get("Dbms");
							String host = (String) iDBInfo.get("Host");
							String name = (String) iDBInfo.get("Name");
							String user = (String) iDBInfo.get("User");
							String psw = (String) iDBInfo.get("Password");
							if (host != null && iTmpl != null) {
								host = iTmpl.Resolve(host);
							}
							db = new DB_TSADB(jdbcUrl, dbms, aTimeout, aMaxConn, host, name);
							if (user != null) {
								db.AddDBProp("user", user);
							}
							if (psw != null) {
								db.AddDBProp("password", psw);
							}
							// The driver is set up after the database object is built but before
							// DoSetup starts it below.
							DB_TDB.SetupJDBCDriver(jdbcJars,jdbcDriver,jdbcUrl);
							what = jdbcUrl;
						}
						if (db != null) {
							db.SetDescription(what);
							db.DoSetup();
							// Waits up to 60 seconds for start-up, then up to one second for the
							// database to answer. On either failure iDB stays null, so later calls
							// only log and SanityCheck throws.
							if (db.WaitUntilStarted(60*1000)) {
								if (db.WaitUntilReachable(1000)) {
									iDB = db;
								} else {
									sLogger.error("Problem establishing first connection(2) within timeout to database " + what);
								}
							} else {
								sLogger.error("Problem establishing first connection(1) within timeout to database " + what);
							}
						} else {
							sLogger.error("Problem determining which database to use.");
						}
					}
				}
			}
		}
		return iDB;
	}

	public void ExtractElementInfo(Element aElement) {
		// Only direct child elements are read, and a repeated BSResource or DB child replaces the
		// earlier value.
		for (Node n = aElement.getFirstChild(); n != null; n = n.getNextSibling()) { 
			 if (n.getNodeType() == Node.ELEMENT_NODE) {
				 String elName = n.getNodeName();
				 if (elName.equals("BSResource")) {
					 SetBSResource(GetElText((Element)n));
				 } else if (elName.equals("DB")) {
					 SetDBInfo(El2Hashtable((Element)n));
				 } else {
					 sLogger.warn("not supported:" + elName);
				 }
			}
		 }
	}

	@Override
	public String toString() {
		StringBuffer rc = new StringBuffer(300);
		if (iBSResource != null) {
			rc.append("BSResource:");
			rc.append(iBSResource);
			rc.append("\n\r");
		}
		if (iDBInfo != null) {
			rc.append("DB:");
			rc.append("\n\r");
			H2String(rc,iDBInfo,"   ");
			rc.append("\n\r");
		}
		if (iDB != null) {
			rc.append("Database instantiated:");
			rc.append("\n\r");
			H2String(rc,iDB.GetDebugInfo(),"   ");
			rc.append("\n\r");
		}
		return rc.toString();
	}

	private static void H2String(StringBuffer aSB, Hashtable aH, String aFill) {
		for (Enumeration e = aH.keys(); e.hasMoreElements(); ) {
			 Object k = e.nextElement();
			 aSB.append(aFill);
			 aSB.append(k);
			 aSB.append(" : ");
			 Object v = aH.get(k);
			 // The password value is masked as "...". Nested tables are written on the following
			 // lines, indented three more spaces.
			 if ("Password".equals(k)) {
			 	aSB.append("...");
			 } else if (v instanceof Hashtable) {
			 	aSB.append("\n\r");
			 	H2String(aSB,(Hashtable)v,aFill + "   ");
			 } else {
			 	aSB.append(v);
			 }
			 aSB.append("\n\r");
		}
	}

	private static Hashtable El2Hashtable(Element aElement) {
		Hashtable rc = new Hashtable(5);
		for (Node n = aElement.getFirstChild(); n != null; n = n.getNextSibling()) { 
			 if (n.getNodeType() == Node.ELEMENT_NODE) {
				 String name = n.getNodeName();
				 String value = GetElText((Element)n);
				 // Child elements without a text node are left out, and with duplicate names the
				 // last one wins.
				 if (value != null) {
					 rc.put(name,value);
				 }
			}
		}
		return rc;
	}

	private static String GetElText(Element aElement) {
		Text t = GetElTextAsEl(aElement);
		return t != null ? t.getNodeValue() : null;
	}

	// Returns the first text child node of the element, null if there is none
	private static Text GetElTextAsEl(Element aElement) {
		Text t = null;
		if (aElement != null)  {
			Node ns = aElement.getFirstChild();
			while (t == null && ns != null) {
				if (ns.getNodeType() == Node.TEXT_NODE) {
					t = (Text) ns;
				} else {
					ns = ns.getNextSibling();
				}
			}
		}
		return t;
	}
}
