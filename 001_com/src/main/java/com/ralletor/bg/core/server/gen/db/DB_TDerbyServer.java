/*
 * Starts and stops a Derby network server by reflection on NetworkServerControl, so Derby classes
 * are only needed at run time. The static factory sets derby.system.home first, then optionally
 * calls run directly.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import java.io.PrintWriter;

import org.apache.log4j.Logger;

public class DB_TDerbyServer implements Runnable {

	public static DB_TDerbyServer startDerbyServer(BG_TTree aDBTree, Logger aIL, boolean doStart) throws Exception {
		// Uses the host child of the tree as the Derby system home.
		return startDerbyServer((String) aDBTree.GetDataOfChild("host", 47), aIL, doStart);
	}

	public static DB_TDerbyServer startDerbyServer(String aHost, Logger aIL, boolean doStart) throws Exception {
		// Set before run, so the server started there sees it.
		System.getProperties().put("derby.system.home", aHost);
		aIL.info("Setting(0) " + "derby.system.home" + " to " + aHost);
		DB_TDerbyServer derbyserv = new DB_TDerbyServer(aIL);
		if (doStart == true) {
			// Runs synchronously on the calling thread, not on a new one.
			derbyserv.run();
		}
		return derbyserv;
	}

	public DB_TDerbyServer(Logger aIL) {
		super();
		iLogger = aIL;
	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		iLogger.info("Starting Derby DB-Server ...");
		try {
			Object obj = CreateNetWorkServerControl();

			Class[] argtyp = new Class[1];
			argtyp[0] = PrintWriter.class;
			Object[] arglst = new Object[1];
			arglst[0] = null;

			// Starts with a null PrintWriter; any failure, including a missing Derby class, is
			// only logged.
			obj.getClass().getMethod("start", argtyp).invoke(obj, arglst);

			iLogger.info("Derby DB-Server started  (" + System.getProperty("derby.drda.portNumber", "1527") + ").");
			String lProp = "derby.system.home";
			iLogger.info(lProp + " : " + System.getProperty(lProp));
		} catch (Throwable t) {
			iLogger.error("Problem starting Derby DB-Server.", t);
		}
	}

	public void stop() {
		iLogger.info("Stopping Derby DB-Server");
		try {
			Object obj = CreateNetWorkServerControl();

			// Shutdown goes through a new control instance, not the one used to start.
			obj.getClass().getMethod("shutdown").invoke(obj);

			iLogger.info("Derby DB-Server stopped.");
		} catch (Throwable t) {
			iLogger.error("Problem stopping Derby DB-Server.", t);
		}
	}

	private Object CreateNetWorkServerControl() throws Exception {
		return Class.forName("org.apache.derby.drda.NetworkServerControl").newInstance();
	}

	private Logger iLogger;

}
