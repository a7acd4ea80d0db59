/*
 * Runs a list of consistency statements against a database as a Runnable. It parses the XML file
 * through the database object and takes the child of the root element named by the owner string.
 * The text of each of that child's elements is then executed in document order, and the number of
 * changed records is logged when it is positive.
 */
package com.ralletor.bg.core.server.gen.db;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Element;

public class DB_TCChecker implements Runnable {

	private static Logger sLogger = Logger.getLogger(DB_TCChecker.class);
	private DB_TDB iDB;
	private String iXML;
	private String iElm;

	public DB_TCChecker(DB_TDB aDB, String aXmlFile, String aOwner) {
		iDB = aDB;
		iXML = aXmlFile;
		iElm = aOwner;
	}

	@Override
	public void run() {
		// One catch wraps the whole loop. So the first failing statement, or a missing owner
		// element, stops all remaining statements, and the failure is only logged.
		try {
			Element top = iDB.ParseDBXmlFile(iXML).getRootElement().getChild(iElm);
			List data = top.getChildren();
			for (Iterator i=data.iterator(); i.hasNext();) {
				Element e = (Element) i.next();
				// Statements restricted to another DBMS are skipped
				Attribute a = e.getAttribute("dbms");
				if( a != null) {
					// The comparison ignores case, and elements without a dbms attribute run on
					// every DBMS.
					if (!a.getValue().equalsIgnoreCase(iDB.GetDBMS())) {
						continue;
					}
				}
				String s = e.getText();
				sLogger.info("Running DBCC:" + s);
				int r = iDB.RunStatement(s);
				if (r > 0) {
					sLogger.info("Records adapted: " + r);
				}
			}
		} catch (Throwable e1) {
			sLogger.error("Problem checking Database consistency for " + iDB.GetDBUrl(), e1);
		}
	}
}
