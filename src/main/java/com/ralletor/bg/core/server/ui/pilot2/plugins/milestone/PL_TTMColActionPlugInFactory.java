/*
 * Adds a click action to one column of the task table, for milestone tasks only. The factory hands
 * out a plug-in for column 15 alone. That plug-in accepts a task only when column 15 holds
 * "taskmanager.Attention" and column 5 holds "MilestoneTask". Entering or leaving such a cell
 * switches the hand cursor on or off. A click queues a TColAction on the Swing event queue, which
 * loads the milestone named by column 24, opens the edit dialog and sends any edited result back
 * through the milestone proxy. SetProxyProvider must run before GetColActionPlugIn, because each
 * plug-in keeps the provider it was created with.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.table.TM_IColActionPlugIn;
import com.ralletor.bg.core.server.monitor.application.table.TM_IColActionPlugInFactory;
import com.ralletor.bg.core.server.monitor.application.table.TM_TColActionDefaultPlugIn;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrame;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class PL_TTMColActionPlugInFactory implements TM_IColActionPlugInFactory {
	static {
		// Runs once when the class loads, so the "ms." keys used by TColAction translate before
		// any dialog is built.
		Loc.addDatabase("milestone");
		Loc.addDatabase("msnames");
	}

	private PL_TProxyProvider iProxyProvider;

	public void SetProxyProvider(PL_TProxyProvider aProxyProvider) {
		iProxyProvider = aProxyProvider;
	}

	/**
	 * Every column other than 15 gets null. Each call for column 15 builds a new plug-in.
	 */
	public TM_IColActionPlugIn GetColActionPlugIn(int aColumn) {
		TM_IColActionPlugIn result = null;
		if (15 == aColumn)
			result = new TColActionPlugIn(iProxyProvider);
		return result;
	}

	private static class TColActionPlugIn extends TM_TColActionDefaultPlugIn {
		private static final String sMilestoneTask = "MilestoneTask";
		private PL_TProxyProvider iProxyProvider;

		TColActionPlugIn(PL_TProxyProvider aProxyProvider) {
			iProxyProvider = aProxyProvider;
		}

		/**
		 * The action is queued with invokeLater instead of run here, so the mouse handler returns
		 * before the modal dialog opens.
		 */
		public boolean Clicked(TM_TTask aTask, MouseEvent aEvent) {
			final boolean isInteresting = IsInterestingTask(aTask);
			if (isInteresting) {
				SwingUtilities.invokeLater(new TColAction(aTask, iProxyProvider, aEvent.getComponent()));
			}
			return isInteresting;
		}

		public boolean Exited(TM_TTask aTask, MouseEvent aEvent) {
			final boolean isInteresting = IsInterestingTask(aTask);
			if (isInteresting) {
				SetHandCursor(false, aEvent);
			}
			return isInteresting;
		}

		public boolean Entered(TM_TTask aTask, MouseEvent aEvent) {
			final boolean isInteresting = IsInterestingTask(aTask);
			if (isInteresting) {
				SetHandCursor(true, aEvent);
			}
			return isInteresting;
		}

		/**
		 * The literal is the receiver of each equals, so null column data just gives false. Column
		 * 5 is read only when column 15 matches.
		 */
		private boolean IsInterestingTask(TM_TTask aTask) {
			boolean result = false;
			if ("taskmanager.Attention".equals(aTask.GetDataInColumn(15))) {
				result = sMilestoneTask.equals(aTask.GetDataInColumn(5));
			}
			return result;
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
			try {
				// If the component's frame is not a PL_TFrame, the cast throws before the busy
				// state is set, and the outer catch only prints it.
				PL_TFrame frame = (PL_TFrame) BGUtilities.FrameForComponent(iC);
				BGUtilities.setGlobalBusyOn(frame);
				// The finally clears the busy state even when the lookup, the dialog or the update
				// throws.
				try {
				String msID = (String) iTask.GetDataInColumn(24);
				// A null ID or an unknown milestone ends the action quietly, with no dialog.
				if (msID != null) {
					MS_TProxy proxy = iProxyProvider.getMilestoneProxy();
					MS_TWrapper ms = proxy.GetMilestone(msID);
					if (ms != null) {
						MS_TNameWrapper nameWrapper = proxy.getMilestoneDefinition(ms.getName());
						// The title uses the definition's display name when one exists, and the
						// raw milestone name otherwise.
						String title = Loc.translate("ms.title.editms", (nameWrapper != null ? nameWrapper.getDisplayName() : ms.getName()));
						PL_TMSDialog dialog = new PL_TMSDialog(frame, title, true, ms.CanBeConfirmed(), iProxyProvider);
						dialog.showDialog(ms);
						MS_TWrapper editedMS = dialog.getMilestone();
						// Null from the dialog means nothing is sent to the proxy.
						if (editedMS != null) {
							try {
								proxy.UpdateMilestone(editedMS);
							} catch (Throwable th) {
								th.printStackTrace();
								Msg.error(frame, Loc.translate("ms.err.UPDATE_MS", editedMS.getName(), th.toString()), th);
							}
						}

					}
				}
				} finally {
					BGUtilities.setGlobalBusyOff(frame);
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}
}
