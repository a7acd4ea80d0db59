/*
 * Runs the reprint task server, which moves or copies an existing job to a new location. main
 * registers the cancel and shutdown handlers before Init. Execute checks the flreprint license,
 * reads the Delete, Copy and Location parameters, and asks the server through a job proxy to
 * relocate the job. It returns 0 on success and 2 on any failure.
 */
package com.ralletor.bg.core.reprint.task;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_ENoLic;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.util.Hashtable;

public class Reprint extends TW_TTask {
	private final static String sReprintTaskServerName = "Reprint";

	public static void main(String[] args) {
		String[] props = PropertyCatcher.CatchProperties(args);

		boolean bVerbose = false;

		boolean bOffLine = false;
		// Only --offline is recognized; it switches the Init wait timeout from 4000 to -1.
		for (int i = 0; i < props.length;) {
			String prop = props[i++];
			if (0 == prop.compareTo("--offline"))
				bOffLine = true;
		}

		int iWaitTimeOut = bOffLine ? -1 : 4000;

		// set up cancel handler
		TW_TTask.SetCancelHandler(new ReprintCancelHandler());
		// set up the shutdown handler
		TW_TTask.SetShutDownHandler(new ReprintShutDownHandler());
		// calls init
		TW_TTask.Init(props, Reprint.class.getName(), sReprintTaskServerName, bVerbose, iWaitTimeOut);

		System.out.println("TW_TTask.Init returned");

		try {
			// After Init returns, main pauses five seconds before it exits.
			Thread.sleep(5000);
		} catch (Throwable t) {
		}

		System.out.println("Reprint.main returned");

		return;
	}

	public int Execute(AT_TTicket ticket) throws Exception {
		// license checks

		if (!CheckLicense("flreprint")) {
			throw new TW_ENoLic("flreprint");
		}

		// ticket checks
		String jid = ticket.JID();

		Hashtable parameters = ticket.Parameters();
		AddMessage("INFO", "reprint.info.warning");

		// Delete defaults to false and Copy to true when the ticket leaves them out; values that
		// are present must be Boolean.
		boolean delete = false;
		boolean copy = true;
		if (parameters.containsKey("Delete")) {
			delete = ((Boolean) parameters.get("Delete")).booleanValue();
		}
		if (parameters.containsKey("Copy")) {
			copy = ((Boolean) parameters.get("Copy")).booleanValue();
		}

		BG_TURL newTURL = null;

		// resolve the new tname
		T_TName tName = GetTName();

		try {
			// Location may already be a BG_TURL; otherwise it is taken as a string and resolved
			// through the task's T_TName. Any resolution error becomes a reprint.err.resolvingloc
			// message and result 2.
			if (parameters.containsKey("Location")) {
				Object newLocation = parameters.get("Location");
				if (newLocation instanceof BG_TURL) {
					newTURL = (BG_TURL) newLocation;
				} else {
					Log("Resolving new location: " + (String) newLocation + "\n");
					newTURL = tName.ResolveAsURL((String) newLocation);
				}
			}
		} catch (Throwable thr) {
			thr.printStackTrace();
			String lReason = thr.getMessage();
			if (lReason == null) {
				lReason = thr.toString();
			}
			AddMessage("ERROR", "reprint.err.resolvingloc", lReason);
			return 2;
		}

		if (newTURL == null) {
			AddMessage("ERROR", "reprint.err.nolocation");
			return 2;
		}

		J_TProxy theProxy = null;
		try {
			theProxy = new J_TProxy(BGServerHost());
			if (theProxy.ReLocateJob(jid, newTURL, copy, delete)) {
				AddMessage("INFO", "reprint.success", newTURL.toString2());
				return 0;
			} else {
				AddMessage("ERROR", "reprint.nosuccess", newTURL.toString2());
				return 2;
			}
		} catch (Throwable thr) {
			thr.printStackTrace();
			String lReason = thr.getMessage();
			if (lReason == null) {
				lReason = thr.toString();
			}
			AddMessage("ERROR", "reprint.err.nosuccess", newTURL.toString2(), lReason);
			return 2;
		} finally {
			// The proxy connection is cancelled on every path, including the returns inside the
			// try block.
			if (theProxy != null) {
				theProxy.CancelConnection();
			}
			theProxy = null;
		}

	}

}
