/*
 * Reports database problems: each alert is written to the log and then sent as a message through
 * an event-broker sender. The database description and URL are placed before the error text. Both
 * pass through Securify when they are stored, so the logged and sent text stops before any "pass"
 * substring.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TStreamException;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;

import java.util.Vector;

import org.apache.log4j.Logger;

class DB_TBSAlerter implements DB_IAlerter {

	private static Logger sLogger = Logger.getLogger(DB_TBSAlerter.class);
	private String iDBDesc = "BS db";
	private String iDBUrl;
	private String iLineSep;

	DB_TBSAlerter(String aDbDesc) {
		SetDescription(aDbDesc);
		iLineSep = System.getProperty("line.separator");
	}

	void SetDescription(String aDBDesc) {
		// A null description keeps the default "BS db".
		if (aDBDesc != null) {
			iDBDesc = Securify(aDBDesc);
		}
	}

	void SetDBUrl(String aDBURL) {
		iDBUrl = Securify(aDBURL);
	}

	// Cuts off everything from "pass" onwards so passwords don't end up in alerts or logs
	private String Securify(String aS) {
		String s = aS;
		// Example: "host/db?user=a&password=b" becomes "host/db?user=a&...". The match is
		// case-sensitive, so "Password" is not cut.
		int i = aS != null ? aS.indexOf("pass") : -1;
		if (i >= 0) {
			s = aS.substring(0,i) + "...";
		}
		return s;
	}

	@Override
	public void SendAlert(String aFrom, String aAlert, Vector aTo, String aEMessage, Vector aEExceptionList, java.lang.Exception anException) {
		sLogger.info("ALERT =================");
		if (iDBDesc != null) {
			sLogger.info(iDBDesc);
		}
		if (iDBUrl != null) {
			sLogger.info(iDBUrl);
		}
		if (aEMessage != null) {
			sLogger.info(aEMessage);
		}
		if (aEExceptionList != null) {
			sLogger.info(BG_THumanReadableOutputStream.AsString(aEExceptionList));
		}
		if (anException != null) {
			sLogger.info("", anException);
		}
		sLogger.info("=======================");
		EB_TSender s = null;
		// Any Exception while building or sending the message is only logged and does not reach
		// the caller. The finally block cancels the sender's connection whether or not Alert
		// succeeded.
		try {
			String subject = aAlert != null ? aAlert : "Database problem ";
			String msg = iDBDesc != null ? iDBDesc +iLineSep : "";
			if (iDBUrl != null) {
				msg += iDBUrl +iLineSep;
			}
			msg += anException == null ? aEMessage : BG_TStreamException.MessageFrom(aEMessage, anException); 
			// The broker host comes from the bg.server system property, with localhost when it is
			// unset.
			s = new EB_TSender(System.getProperty("bg.server", "localhost"));
			s.Alert(aFrom, subject, aTo, msg, aEExceptionList);
			sLogger.info("Alert sent for " + aAlert);
		} catch (Exception e) {
			sLogger.error("Problem sending alert: ",e);			
		} finally {
			if (s != null) {
				s.CancelConnection();
			}
		}
	}
}
