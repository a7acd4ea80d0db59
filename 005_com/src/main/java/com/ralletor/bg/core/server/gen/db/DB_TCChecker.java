package com.ralletor.bg.core.server.gen.db;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Internal class that runs the database check statements defined in an XML file.
 *
 */

public class DB_TCChecker implements Runnable
{
	private static Logger sLogger = Logger.getLogger(DB_TCChecker.class);
	private static class TRS implements Runnable
	{
		private DB_TDB iDB;
		private String iStm;
		TRS(DB_TDB aDB, String aStm)
		{
			iDB = aDB;
			iStm = aStm;
		}
		public void run()
		{
			sLogger.info("Running DBCC: "+iStm);
			try
			{
				// The count is logged only when it is positive.
				int i = iDB.RunStatement(iStm);
				if (i>0) sLogger.info("Records adapted: "+i);
			}
			catch (Throwable th)
			{
				String aUrl = iDB.GetDBUrl();
				// The URL is logged only up to "password"; a match at index 0 is not cut.
				int i = (aUrl!=null)? aUrl.toLowerCase().indexOf("password") : -1;
				if (i>0) aUrl = aUrl.substring(0, i);
				sLogger.error("Problem checking Database consistency for " + aUrl, th);
			}
		}
	}
	private static class TRSLst implements Runnable
	{
		private List<TRS> iLst;
		TRSLst(List<TRS> aLst)
		{
			iLst = aLst;
		}
		public void run()
		{
			// Statements run one after another in document order.
			for (TRS aTRS : iLst)
			{
				aTRS.run();
			}
		}
	}

	private DB_TDB iDB;
	private String iXML;
	private String iElm;
	public DB_TCChecker(DB_TDB aDB, String aXML, String aElm)
	{
		iDB = aDB;
		iXML = aXML;
		iElm = aElm;
	}
	public void run()
	{
		//
		// Run the statements defined in the XML file
		//
		List<TRS> aLstFG = null;
		List<TRS> aLstBG = null;
		try
		{
			Document aDoc = iDB.ParseDBXmlFile(iXML);
			// check for statements...
			Element aElement = aDoc.getRootElement();
			// If the element is missing, the resulting exception is caught below and nothing has
			// been scheduled.
			aElement = aElement.getChild(iElm);
			List aLst = aElement.getChildren();
			for (Object o1 : aLst)
			{
				Element aStm = (Element) o1;
				// The dbms match ignores case; a statement without the attribute runs on every
				// DBMS.
				Attribute aAtt = aStm.getAttribute("dbms");
				// Run in specified database? (or in all if no 'dbms' specified...)
				if (aAtt!=null && !aAtt.getValue().equalsIgnoreCase(iDB.GetDBMS())) { continue; }
				// Statement switched off in XML?
				aAtt = aStm.getAttribute("enabled");
				// Only "0" disables a statement; a missing or other value leaves it enabled.
				if (aAtt!=null && "0".equalsIgnoreCase(aAtt.getValue())) { continue; }
				// See if we want to run in separate thread
				aAtt = aStm.getAttribute("newthread");
				// Only "1" selects the background thread.
				boolean bNewThread = aAtt!=null && "1".equalsIgnoreCase(aAtt.getValue());

				// Schedule for running
				TRS aTRS = new TRS(iDB,aStm.getText());
				if (bNewThread)
				{
					if (aLstBG==null) { aLstBG = new ArrayList<TRS>(8); }
					aLstBG.add(aTRS);
				}
				else
				{
					if (aLstFG==null) { aLstFG = new ArrayList<TRS>(8); }
					aLstFG.add(aTRS);
				}
			}
		}
		catch (Throwable th)
		{
			// Statements collected before an error are still run below.
			sLogger.error("Problem checking Database consistency from: " + iXML, th);
		}

		// All background statements share one new thread, started before the foreground list, so
		// both overlap; run() returns without waiting for it.
		if (aLstBG!=null) { (new Thread(new TRSLst(aLstBG))).start(); }
		if (aLstFG!=null) { (new TRSLst(aLstFG)).run(); }
	}
}
