package com.ralletor.bg.core.server.gen.db;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Reads SQL statements from one child element of a database XML file and runs them. Statements
 * without newthread="1" run in document order on the calling thread; the rest run in order on one
 * extra thread started afterwards.
 */
public class DB_TCChecker
	implements Runnable {

	// Instance Attributes	
	private DB_TDB iDB;
	private	String	iXML;
	private String iElm;
	private	Marker	iMarker;
	
	// Class Attributes
    private static	Logger sLogger = LoggerFactory.getLogger(DB_TCChecker.class);
    
    private static class TRS
    	implements Runnable {
    	
    	// Instance Attributes	
    	private DB_TDB iDB;
    	private String iStm;
    	private	Marker	iMarker;
    	
    	TRS(Marker aMarker, DB_TDB aDB, String aStm) {
    		this.iMarker = aMarker;
    		this.iDB = aDB;
    		this.iStm = aStm;
    	}
    	
		@Override
		public void run() {
			DB_TCChecker.sLogger.info(this.iMarker, "Running DBCC: {}", this.iStm);
			String		url;
			int	n = 0;
			// A failing statement is only logged, so the remaining statements in the same list
			// still run.
			try {
				// check if command is DELETE or UPDATE.
				boolean dml = false;
				String stm = this.iStm.toUpperCase();
				// Only statements starting with "DELETE " or "UPDATE " go through RunUpdStatement.
				// The check ignores case and needs the trailing space; everything else uses
				// RunStatement.
				if (stm.startsWith("DELETE ") || stm.startsWith("UPDATE ")) {
					dml = true;
				}
				if (dml) {
					n = this.iDB.RunUpdStatement(this.iStm);
				} else {
					n = this.iDB.RunStatement(this.iStm);
				}
				if (n > 0) {
					DB_TCChecker.sLogger.info(this.iMarker, "Records adapted: {}", n);
				}
			} catch (Throwable thrw) {
				// strip any password from the url before logging it
				url = this.iDB.GetDBUrl();
				int	ix = (url == null) ? -1 : url.toLowerCase().indexOf("password");
				// Cutting at the first "password" (any case) leaves that word and everything after
				// it out of the log.
				if (ix > 0) {
					url = url.substring(0, ix);
				}
				DB_TCChecker.sLogger.error("Problem checking Database consistency for {}", url, thrw);
			}
		}
    	
    }
    
    private static class TRSLst
    	implements Runnable {

    	// Instance Attributes
    	private List<TRS> iLst;
    	
    	TRSLst(List<TRS> aLst) {
    		this.iLst = aLst;
    	}

		@Override
		public void run() {
			for (TRS now: this.iLst) {
				now.run();
			}
		}
    }

    
    // Public Operations
    public DB_TCChecker(DB_TDB aDB, String aXML, String aElm) {
    	super();
		// initialize instance attributes
    	this.iDB = aDB;
    	this.iXML = aXML;
    	this.iElm = aElm;
    }
	
    public void setMarker(Marker aMarker) {
    	this.iMarker = aMarker;
    }
	
	@Override
	public void run() {
		// The valid statements are either in this list or another list for parallel processing!
		List<TRS> lst1 = null;		// run one after the other
		List<TRS> lst2 = null;		// run all in parallel
		try {
			// First get xml structure from XML file.
			Element rt = this.iDB.ParseDBXmlFile(this.iXML).getRootElement().getChild(iElm);
			// The main iterator is in the list of children.
			@SuppressWarnings("unchecked")
			List<Element> lst = rt.getChildren();
			// Iterate the statements
			for (Element now: lst) {
				Attribute att = now.getAttribute("dbms");
				// An element without a dbms attribute applies to every DBMS; the name comparison
				// ignores case.
				if (att != null && !att.getValue().equalsIgnoreCase(this.iDB.GetDBMS())) {
					// other dbms
					continue;
				}
				att = now.getAttribute("enabled");
				// Without an enabled attribute a statement counts as enabled.
				if (att != null && "0".equalsIgnoreCase(att.getValue())) {
					// disabled
					continue;
				}
				// In a separate thread ?
				att = now.getAttribute("newthread");
				boolean parallel = (att != null && "1".equalsIgnoreCase(att.getValue()));
				// Get SQL statement
				TRS trs = new TRS(this.iMarker, this.iDB, now.getText());
				if (parallel) {
					if (lst2 == null) {
						lst2 = new ArrayList<TRS>(8);
					}
					lst2.add(trs);					
				} else {
					if (lst1 == null) {
						lst1 = new ArrayList<TRS>(8);
					}
					lst1.add(trs);
				}
			}
		} catch (Throwable thrw) {
			// There is no return here, so statements collected before a failure part way through
			// the loop still run below.
			DB_TCChecker.sLogger.error("Problem checking Database consistency from: {}",  this.iXML, thrw);
		}
		// The sequential statements finish before the parallel thread is started.
		if (lst1 != null) {
			new TRSLst(lst1).run();
		}
		if (lst2 != null) {
			// The thread is named after the XML file, and run() returns without waiting for it.
			Thread thr = new Thread(new TRSLst(lst2), this.iXML);
			thr.start();
		}
	}

}
