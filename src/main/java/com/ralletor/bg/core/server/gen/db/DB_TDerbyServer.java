/*
 * Starts and stops an Apache Derby network server through reflection, loading NetworkServerControl
 * by name at run time, and can switch on Derby's built-in user authentication for a database.
 * startDerbyServer sets the derby.system.home system property before the server is created, then
 * runs it at once or leaves that to the caller through the returned Runnable. turnOnBuiltInUsers
 * borrows a connection from a DB_TDB and sets three database properties through Derby's system
 * procedure.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class DB_TDerbyServer implements Runnable {

	/**
	 * Derby property names set by turnOnBuiltInUsers; sDBP is the procedure call each statement
	 * starts with.
	 */
	private static final String sDBRA = "derby.connection.requireAuthentication";
	private static final String sDBAP = "derby.authentication.provider";
	private static final String sDBU = "derby.user.";
	private static final String sDBP = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY";

	/**
	 * The database's host child is used as Derby's system home directory.
	 */
	public static DB_TDerbyServer startDerbyServer(BG_TTree aInfo, Logger aLogger, boolean eStart) throws Exception {
		String host = (String) aInfo.GetDataOfChild("host", 47);
		return startDerbyServer(host, aLogger, eStart);
	}

	public static DB_TDerbyServer startDerbyServer(String aHost, Logger aLogger, boolean eStart) throws Exception {
		String key = "derby.system.home";

		// Set before the control object is made, so the server boots with this home directory.
		System.getProperties().put(key, aHost);
		if (aLogger != null) {
			aLogger.info("Setting(0) derby.system.home to " + aHost);
		}
		DB_TDerbyServer startup = new DB_TDerbyServer(aLogger);

		if (eStart) {
			startup.run();
		}

		return startup;
	}

	private Logger iLogger;

	public DB_TDerbyServer(Logger aLogger) {
		iLogger = aLogger;
	}

	/**
	 * Creates a control object with Derby defaults and calls start with a null writer. Errors are
	 * logged, or printed when no logger exists, and never thrown.
	 */
	public void run() {
		if (iLogger != null) {
			iLogger.info("Starting Derby DB-Server ...");
		}
		try {
			Object server = CreateNetWorkServerControl(-1, null, null);
			server.getClass().getMethod("start", new Class[] { PrintWriter.class }).invoke(server, new Object[] { null });

			if (iLogger != null) {
				// The port shown is the derby.drda.portNumber property, or 1527 when it is unset.
				iLogger.info("Derby DB-Server started  (" + System.getProperty("derby.drda.portNumber", "1527") + ").");
				String key = "derby.system.home";
				iLogger.info(key + " : " + System.getProperty(key));
			}
		} catch (Throwable e) {
			if (iLogger != null) {
				iLogger.error("Problem starting Derby DB-Server.", e);
			} else {
				e.printStackTrace(System.out);
			}
		}
	}

	public void stop() {
		stop(-1, null, null);
	}

	/**
	 * With a user, stores the password as the derby.user.<name> system property and connects to
	 * the local host on aPortnumber with those credentials; stop() passes no user, so Derby
	 * defaults are used.
	 */
	private void stop(int aPortnumber, String aUser, char[] aPwd) {
		if (iLogger != null) {
			iLogger.info("Stopping Derby DB-Server");
		}
		if (aUser != null) {
			System.setProperty("derby.user." + aUser, new String(aPwd));
		}
		try {
			Object server = CreateNetWorkServerControl(aPortnumber, aUser, aPwd);
			server.getClass().getMethod("shutdown").invoke(server);

			if (iLogger != null) {
				iLogger.info("Derby DB-Server stopped.");
			}
		} catch (Throwable e) {
			if (iLogger != null) {
				iLogger.error("Problem stopping Derby DB-Server.", e);
			} else {
				e.printStackTrace(System.out);
			}
		}
	}

	private Object CreateNetWorkServerControl(int aPortnumber, String aUser, char[] aPwd) throws Exception {
		Class controlClass = Class.forName("org.apache.derby.drda.NetworkServerControl");
		if (aUser == null) {
			return controlClass.newInstance();
		} else {
			return controlClass.getConstructor(new Class[] { InetAddress.class, Integer.TYPE, String.class, String.class }).newInstance(
					new Object[] { InetAddress.getLocalHost(), new Integer(aPortnumber), aUser, new String(aPwd) });
		}
	}
	
	/**
	 * Example: makeSetDBPropStm("derby.user.bob", "it's") gives CALL
	 * SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.user.bob', 'it''s').
	 */
	private static String makeSetDBPropStm(String aProp,String aVal) {
		StringBuilder result = new StringBuilder(120);
		
		result.append(sDBP);
		result.append("('");
		// quotes are doubled so the values stay inside the SQL string literals
		result.append(aProp == null ? null : aProp.replace("'", "''"));
		result.append("', '");
		result.append(aVal == null ? null : aVal.replace("'", "''"));
		result.append("')");
		
		return result.toString();
	}
	
	/**
	 * Requires authentication, selects the BUILTIN provider and stores aUser's password, in that
	 * order. The connection goes back to aDB in the finally block even when a statement fails.
	 */
	public static void turnOnBuiltInUsers(DB_TDB aDB, String aUser, char[] aPwd) throws SQLException {
		Connection connection = null;
		try {
			connection = aDB.BorrowConnection();

			Statement statement = connection.createStatement();
			String sql = makeSetDBPropStm(sDBRA, "true");
			statement.executeUpdate(sql);
			sql = makeSetDBPropStm(sDBAP, "BUILTIN");
			statement.executeUpdate(sql); 
			sql = makeSetDBPropStm(sDBU + aUser, new String(aPwd));
			statement.executeUpdate(sql);

			statement.close();
		} finally {
			if (connection != null) {
				aDB.ReturnConnection(connection);
			}
		}
	}

	
}
