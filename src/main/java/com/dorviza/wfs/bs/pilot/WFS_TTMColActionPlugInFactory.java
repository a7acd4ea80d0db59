/*
 * Hands one table column (15) a mouse plug-in that reacts only to rows whose column 5 is "swft"
 * and whose column 0 is set. Hovering over such a row shows a hand cursor, and a click queues a
 * TColAction on the Swing event thread. That action connects to the provider's host, asks whether
 * the workflow with column 0's id is paused, confirms with the user and then flips its state. Call
 * SetProxyProvider before GetColActionPlugIn, because each plug-in copies the provider when it is
 * created.
 */
package com.dorviza.wfs.bs.pilot;

import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.table.TM_IColActionPlugIn;
import com.ralletor.bg.core.server.monitor.application.table.TM_IColActionPlugInFactory;
import com.ralletor.bg.core.server.monitor.application.table.TM_TColActionDefaultPlugIn;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.wf.swft.srv.WM_TProxy;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * The task monitor's column actions of workflow (swft) tasks: a click on the status column of a
 * running workflow task pauses its workflow in WFMgr, or lets a paused one go on (the workflow's
 * id is its task's id).
 */
public class WFS_TTMColActionPlugInFactory implements TM_IColActionPlugInFactory {

	/**
	 * Null until SetProxyProvider runs; plug-ins created earlier keep the value they copied.
	 */
	private PL_TProxyProvider iProxyProvider;

	public void SetProxyProvider(PL_TProxyProvider aProxyProvider) {
		iProxyProvider = aProxyProvider;
	}

	/**
	 * Any column other than 15 gets null, so it has no action.
	 */
	public TM_IColActionPlugIn GetColActionPlugIn(int aColumn) {
		TM_IColActionPlugIn result = null;
		// only the status column gets a plug-in
		if (15 == aColumn)
			result = new TColActionPlugIn(iProxyProvider);
		return result;
	}

	private static class TColActionPlugIn extends TM_TColActionDefaultPlugIn {
		private PL_TProxyProvider iProxyProvider;

		TColActionPlugIn(PL_TProxyProvider aProxyProvider) {
			iProxyProvider = aProxyProvider;
		}

		public boolean Clicked(TM_TTask aTask, MouseEvent aEvent) {
			final boolean isInteresting = IsInterestingTask(aTask);
			// invokeLater lets this mouse event return before the dialog and the remote calls
			// start.
			if (isInteresting)
				SwingUtilities.invokeLater(new TColAction(aTask, iProxyProvider, aEvent.getComponent()));
			return isInteresting;
		}

		public boolean Entered(TM_TTask aTask, MouseEvent aEvent) {
			final boolean isInteresting = IsInterestingTask(aTask);
			if (isInteresting)
				SetHandCursor(true, aEvent);
			return isInteresting;
		}

		public boolean Exited(TM_TTask aTask, MouseEvent aEvent) {
			final boolean isInteresting = IsInterestingTask(aTask);
			if (isInteresting)
				SetHandCursor(false, aEvent);
			return isInteresting;
		}

		// a workflow task: column 5 holds the task name
		private boolean IsInterestingTask(TM_TTask aTask) {
			// Column 0 must be non-null because TColAction uses it as the workflow id.
			return "swft".equals(aTask.GetDataInColumn(5)) && aTask.GetDataInColumn(0) != null;
		}
	}

	private static class TColAction implements Runnable {
		private TM_TTask iTask;
		private PL_TProxyProvider iProxyProvider;
		private Component iC;

		TColAction(TM_TTask aTask, PL_TProxyProvider aProxyProvider, Component aC) {
			iTask = aTask;
			iProxyProvider = aProxyProvider;
			iC = aC;
		}

		public void run() {
			WM_TProxy proxy = null;
			try {
				// String.valueOf turns, for example, an Integer 42 into "42".
				String wfId = String.valueOf(iTask.GetDataInColumn(0));
				proxy = new WM_TProxy(iProxyProvider.GetHost());
				boolean paused = proxy.isWFPaused(wfId);
				// When paused is true, the resume question is asked and PauseWF gets false.
				// Nothing changes unless the answer is YES.
				if (Msg.yesno(iC, paused ? "wfs.tm.resumewf" : "wfs.tm.pausewf", wfId) == Msg.YES)
					proxy.PauseWF(wfId, !paused);
			} catch (Throwable th) {
				// Catching Throwable lets any failure, errors included, be reported in a dialog
				// instead of escaping the event thread.
				th.printStackTrace();
				Msg.error(iC, "wfs.tm.err.wfmgr", new Object[] { th.toString() }, th);
			} finally {
				// The proxy is still null if its constructor threw, so there is nothing to cancel.
				if (proxy != null)
					proxy.CancelConnection();
			}
		}
	}
}
