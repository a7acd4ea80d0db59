package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TStreamException;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This internal class is meant to send alerts for database problems
 *
 */

class DB_TBSAlerter implements DB_IAlerter
{
	static private Logger sLogger = Logger.getLogger(DB_TBSAlerter.class);

	private String iDBDesc = "BS db";		// DB description
	private String iDBUrl;		// DB URL
	private String iLineSep;	// the OS line separator

	DB_TBSAlerter(String aDescription) {
		SetDescription(aDescription);
		iLineSep = System.getProperty("line.separator");
	}


	//
	// Set a description for the database we send alerts for
	//
	void SetDescription(String aDescription)
	{
		// A null description keeps the default "BS db".
		if (aDescription!=null)
		{
			iDBDesc = Securify(aDescription);
		}
	}


	//
	// Set the URL of the database we send alerts for
	//
	void SetDBUrl(String aDBUrl)
	{
		// A null URL stays null and is then left out of the log and the alert body.
		iDBUrl = Securify(aDBUrl);
	}

	private String Securify(String s)
	{
		String aRes = s;
		// Cuts the text at the first "pass", ignoring case: "db;user=a;password=b" becomes
		// "db;user=a;...". Null input is returned as is.
		int i = (s!=null)? s.toLowerCase().indexOf("pass") : -1;
		if (i>=0)
		{
			aRes = s.substring(0, i) + "...";
		}
		return aRes;
	}


	//
	// Send an alert for the problems passed as parameters
	//
	public void SendAlert(String aAlertType, String aSubject, Vector aSendToList, String aMessage, Vector aExampleData, Exception aException)
	{
		//
		// Log both on the console and in Eventbroker messages
		//
		sLogger.info("ALERT =================");
		if (iDBDesc!=null) { sLogger.info(iDBDesc); }
		if (iDBUrl!=null) { sLogger.info(iDBUrl); }
		if (aMessage!=null) { sLogger.info(aMessage); }
		if (aExampleData!=null) { sLogger.info(BG_THumanReadableOutputStream.AsString(aExampleData)); }
		if (aException!=null) { sLogger.info("", aException); }
		sLogger.info("=======================");

		//
		// send out an alert message
		//
		EB_TSender aAlertSender = null;
		try
		{
			// Get Subject
			String aAlertSubject = (aSubject!=null)? aSubject : "Database problem ";
			String aAlertBody = (iDBDesc!=null)? iDBDesc + iLineSep : "";
			if (iDBUrl!=null) aAlertBody += iDBUrl + iLineSep;
			// A null message with no exception is appended as the text "null" by string
			// concatenation.
			aAlertBody += (aException==null)? aMessage : BG_TStreamException.MessageFrom(aMessage,aException);

			// The event broker host comes from the system property bg.server, defaulting to
			// localhost.
			String aEBHost = System.getProperty("bg.server", "localhost");
			aAlertSender = new EB_TSender(aEBHost);
			aAlertSender.Alert(aAlertType, aAlertSubject, aSendToList, aAlertBody, aExampleData);

			sLogger.info("Alert sent for " + aAlertSubject);
		}
		catch (Exception e)
		{
			// Sending failures are only logged; an alert never throws to the caller.
			sLogger.error("Problem sending alert: ", e);
		}
		finally
		{
			// Runs even when Alert fails, as long as the sender was created.
			if (aAlertSender!=null) aAlertSender.CancelConnection();
		}
	}

}
