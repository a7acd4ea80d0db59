/*
 * Receives administrative commands as a Hashtable whose "M" entry names the command and whose "P1"
 * and "P2" entries carry its arguments, and dispatches them to the Manager. Names are matched
 * without regard to case. The commands handled before the license check (debug, Stop/StopIt,
 * CheckConnection, the two log level commands and Help) run on any installation. Every command
 * after that check fails with "No license" unless the server was built with a license. A name
 * matched by neither group raises NoSuchMethodException.
 */
package com.ralletor.bg.print.publish.task;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Server implements BGM_IHandler {
	
	private static final Logger sLogger = Logger.getLogger(Server.class);
	
	private static final String sDebug = "debug";
	private static final String sHelp = "Help";
	private static final String sStopIt = "StopIt";
	private static final String sStop = "Stop";
	private static final String sSetLogLevel = "SetLogLevel";
	private static final String sSetDebugLevel = "SetDebugLevel";
	private static final String sDropTables = "DropTables";
	private static final String sSanityCheck = "SanityCheck";
	private static final String sCheckConnection = "CheckConnection" ;
	private static final String sCheckFinishedApprovalCycles = "CheckFinishedApprovalCycles";
	private static final String sRunMigration = "RunMigration";
	private static final String sBackupDB = "BackupDB";
	private static final String sStartWebCenterServices = "StartWebCenterServices";
	private static final String sStopWebCenterServices = "StopWebCenterServices";
	private static final String sReIndex ="Reindex";
	private final Manager iManager;
	private final boolean iHasLicense;
	
	/**
	 * The license flag is fixed here and decides, for the whole lifetime of the server, which
	 * commands Process accepts.
	 */
	Server(final Manager pManager, final boolean pHasLicense) {
		iManager = pManager;
		iHasLicense = pHasLicense;
	}
	
	/**
	 * Unregisters the task wrapper registered under Main's class name; Process calls this for both
	 * Stop and StopIt and then reports TRUE.
	 */
	void stop() {
		TW_TTask.UnInit(Main.class.getName());
	}

	@Override
	public Object Process(final BGM_TServer pSrvr, final Hashtable pHash) throws Exception {
		final String method = (String) pHash.get("M");
		sLogger.debug("Received method " + method);
		if (sDebug.equalsIgnoreCase(method)) {
			return iManager.getDebugInfo();
		} else if (sStopIt.equalsIgnoreCase(method) || sStop.equalsIgnoreCase(method)) {
			stop();
			return Boolean.TRUE;
		} else if (sCheckConnection.equalsIgnoreCase(method)) {
			final String name = (String) pHash.get("P1");
			final BG_TTree lSetup = (BG_TTree) pHash.get("P2");
			try {
				return iManager.checkConnection(name, lSetup);
			} catch (final Exception ex) {
				// Any failure is rethrown as a BG_EException whose data table holds the original
				// class name and message, so the caller sees the cause rather than only the
				// wrapper.
				final BG_EException excData = BG_EException.ThrowExc(ex);
				final Hashtable tempHash = new Hashtable();
				tempHash.put("classname", ex.getClass().getName());
				tempHash.put("message", ex.getMessage());
				excData.SetData(tempHash);
				throw excData;
			}
		} else if (sSetDebugLevel.equalsIgnoreCase(method)) {
			// P1 must be an Integer: a missing value gives NullPointerException and another type
			// gives ClassCastException. For example, 7 fails the first test and passes the second,
			// so it gives DEBUG; anything below 5, negatives included, stays INFO.
			final int lGiven = ((Integer) pHash.get("P1")).intValue();
			Level level = Level.INFO;
			if (lGiven >= 10)
				level = Level.ALL;
			else if (lGiven >= 5)
				level = Level.DEBUG;
			// Both the root logger and this package's logger are set, so a level configured on the
			// package logger cannot keep it louder or quieter than requested.
			Logger.getRootLogger().setLevel(level);
			Logger.getLogger("com.ralletor.bg.print.publish").setLevel(level);
			pSrvr.DBG_Type(0, "Log4j level set to " + level);
			return "log4j level set to " + level.toString();

		} else if (sSetLogLevel.equalsIgnoreCase(method)) {
			final int lGiven = ((Integer) pHash.get("P1")).intValue();
			Level level = Level.FATAL;
			// Thresholds step by two: 9 gives DEBUG, 7 gives INFO, 3 gives ERROR, and 0 or 1 stays
			// FATAL.
			if (lGiven >= 10)
				level = Level.ALL;
			else if (lGiven >= 8)
				level = Level.DEBUG;
			else if (lGiven >= 6)
				level = Level.INFO;
			else if (lGiven >= 4)
				level = Level.WARN;
			else if (lGiven >= 2)
				level = Level.ERROR;
			Logger.getRootLogger().setLevel(level);
			Logger.getLogger("com.ralletor.bg.print.publish").setLevel(level);
			pSrvr.DBG_Type(0, "Log4j level set to " + level);
			return "LogLevel set to " + level.toString();
		} else if (sHelp.equalsIgnoreCase(method)) {
			final Vector ret = new Vector();
			ret.add("Help");
			ret.add("debug");
			ret.add(sDropTables);
			ret.add("SetLogLevel 0 = FATAL, 2 = ERROR, 4 = WARN, 6 = INFO, "
					+ " 8 = DEBUG, 10 = ALL");
			ret.add("SetDebugLevel 0 = INFO,  5 = DEBUG, 10 = ALL");
			ret.add(sSanityCheck);
			ret.add(sCheckConnection);
			ret.add(sCheckFinishedApprovalCycles);
			ret.add(sRunMigration);
			ret.add(sBackupDB + " backupfolder");
			ret.add(sStartWebCenterServices);
			ret.add(sStopWebCenterServices);
			ret.add(sStop);
			return ret;
		}
		
		// Without a license even an unknown name is answered with "No license" rather than
		// NoSuchMethodException, because this check comes before the final else.
		if (!(iHasLicense)) {
			throw new Exception("No license");
		}
		
		if (sSanityCheck.equalsIgnoreCase(method)) {
			final String password = (String) pHash.get("P1");
			iManager.getApprovalDatabase().doSanityCheck(password);
			return Boolean.TRUE;
		} else if (sBackupDB.equalsIgnoreCase(method)) {
			final String path = (String) pHash.get("P1");
			// P1 is the backup folder; a null path makes the File constructor throw
			// NullPointerException.
			return iManager.getApprovalDatabase().backup(
					new File(path));
		} else if (sCheckFinishedApprovalCycles.equalsIgnoreCase(method)) {
			return iManager.handleFinishedApprovalCycles();
		} else if (sRunMigration.equalsIgnoreCase(method)) {
			return iManager.runMigration();
		} else if (sStartWebCenterServices.equalsIgnoreCase(method)) {
			return iManager.startWebCenterServices(60L, TimeUnit.SECONDS);
		} else if(sStopWebCenterServices.equalsIgnoreCase(method)){
			return iManager.stopWebCenterServices(60L, TimeUnit.SECONDS);
		} else if (sDropTables.equalsIgnoreCase(method)) {
			// With no database the drop is skipped but TRUE is still returned; Reindex below
			// follows the same rule.
			final ApprovalDatabase l = iManager.getApprovalDatabase();
			if(l != null){
				l.dropTables();
			}
			return Boolean.TRUE;
		} else  if (sReIndex.equalsIgnoreCase(method)) {
			final ApprovalDatabase l = iManager.getApprovalDatabase();
			if(l != null){
				l.reIndex();
			}
			return Boolean.TRUE;
		}else {
			throw new NoSuchMethodException(method);
		}
	}
}
