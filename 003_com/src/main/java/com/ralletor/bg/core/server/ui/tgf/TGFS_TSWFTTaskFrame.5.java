package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TPathBar;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TInputChannel;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Frame that edits or monitors one workflow task, with child workflows opened as deeper levels.
 * The per-level lists below run in parallel, index 0 is the top level and the last element is the
 * innermost open level.
 */
public class TGFS_TSWFTTaskFrame extends BG_TFrame implements BG_IFreeable {

	private String mTaskID;
	private TGFS_TNewTaskModel mModel;
	private TGFS_TSWFTPanel mWorkflowPanel;

	private List<TGFS_TSWFTPanel> mWorkflowPanels = new ArrayList<TGFS_TSWFTPanel>();
	private List<TGFS_TBSTaskNode> mNodes = new ArrayList<TGFS_TBSTaskNode>();
	private List<BG_TUndoManager> mUndoManagers = new ArrayList<BG_TUndoManager>();
	private List<BG_TUndoManager> mStoredUndoManagers = new ArrayList<BG_TUndoManager>();
	/**
	 * Per level, the undo index at which the workflow was last saved, or -1 once that state can no
	 * longer be reached by undo or redo.
	 */
	private List<Integer> mSavedAtIndices = new ArrayList<Integer>();

	private TGFS_TTaskStatusBar mStatusBar;
	private TGFS_TTicketBrowserPanel mTicketsPanel;
	private BG_TSplitPane mSideBarSplitter;
	private boolean mDisposeWindowOnLaunch = true;
	private ToggleTasksPanelAction mToggleTasksPanelAction;
	private HoldAction mHoldAction;
	private ReleaseAction mReleaseAction;
	private CancelAction mCancelAction;
	private UndoAction mUndoAction = new UndoAction();
	private RedoAction mRedoAction = new RedoAction();
	private ShowTodoDialogAction mShowTodoDialogAction;

	private class LevelHandler implements BG_TPathBar.LevelListener {

		@Override
		public void levelClicked(BG_TPathBar.LevelEvent event) {
			setLevelIndex(event.getLevelIndex());
		}
	}

	private class TasksPanelHandler implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent event) {

			String propertyName = event.getPropertyName();

			if (propertyName.equals("customTicketsVisibility")) {
				boolean visible = ((Boolean)event.getNewValue()).booleanValue();
				mWorkflowPanel.getHandler().getPreferences().setCustomTicketsVisible(visible);
			}
		}
	}

	private class EditWFNodeHandler implements TGFS_TSWFTHandler.EditWFNodeListener {

		@Override
		public void editWFNode(TGFS_TSWFTHandler.EditWFNodeEvent event) {

			WFE_TWFNode wfNode = event.getWFNode();
			// Edit requests are checked against the innermost level only.
			TGFS_TSWFTPanel latestWFPanel = mWorkflowPanels.get(mWorkflowPanels.size() - 1);

			if (latestWFPanel.getHandler().isBSTaskNode(wfNode) && !((TGFS_TBSTaskNode)wfNode).hasSmartTicketSpec()) {

				BGUtilities.setGlobalBusyOn(TGFS_TSWFTTaskFrame.this);
				try {
					TGFS_TBSTaskNode bsTaskNode = (TGFS_TBSTaskNode)wfNode;

					// Nodes with a referenced ticket spec are never opened as child levels here.
					if (bsTaskNode.hasReferencedTicketSpec()) {
						BGUtilities.setGlobalBusyOff(TGFS_TSWFTTaskFrame.this);
						return;
					}
					AT_TTicket ticket = bsTaskNode.getTicket();
					if ("swft".equals(ticket.TaskName())) {
						if (!bsTaskNode.hasReferencedTicketSpec() || isMonitoring()) {
							openChildWorkflow(bsTaskNode, ticket);
							// Consuming marks the edit request as handled by opening the child
							// level.
							event.consume();
						}
					}
				} finally {
					BGUtilities.setGlobalBusyOff(TGFS_TSWFTTaskFrame.this);
				}
			}
		}
	}

	private class WorkflowContext implements TGFS_ISWFTContext {

		@Override
		public void openChildWorkflow(String path) {
			String[] pathElement = path.split("/");
			// The innermost handler is read again on every step, so each path element names a node
			// inside the level opened by the element before it.
			for (int i = 0; i < pathElement.length; i++) { 
				TGFS_TSWFTHandler latestHandler = mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler();
				TGFS_TBSTaskNode bsTaskNode = latestHandler.getBSTaskNode(pathElement[i]);
				latestHandler.setSelectedObjects(Collections.singleton(bsTaskNode));
				latestHandler.ensureNodeIsVisible(bsTaskNode);
				TGFS_TSWFTTaskFrame.this.openChildWorkflow(bsTaskNode);
			}
		}

		@Override
		public void openParentWorkflow(String path) {
			String[] pathElement = path.split("/");
			// One level per path element below the top; "a/b" selects level index 1.
			int index = pathElement.length - 1;
			setLevelIndex(index);
		}

		@Override
		public void doLaunch() {
			TGFS_TSWFTTaskFrame.this.doLaunch();
		}
	}

	private class LaunchHandler implements TGFS_TSWFTPanel.LaunchListener {

		@Override
		public void launchPerformed(TGFS_TSWFTPanel.LaunchEvent event) {
			doLaunch();
		}
	}

	private class TaskQueuedHandler implements TGFS_ITaskLaunchListener {

		@Override
		public void TaskLaunched(TGFS_TTaskLaunchRequest aTask) {

			// Hiding and disposing are deferred to the event queue instead of running inside the
			// launch callback.
			if (mDisposeWindowOnLaunch)
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						setVisible(false);
						dispose();
					}
				});
			else {
				String taskid = null;
				// The listener is registered and the ID read under the request's lock. If the ID
				// is already set it is monitored now; if not, TaskLaunchedHandler picks it up once
				// it is set.
				synchronized (aTask) {
					aTask.addPropertyChangeListener("taskid", new TaskLaunchedHandler());
					taskid = aTask.GetTaskID();
				}
				if (taskid != null) {
					// Only a single-ticket launch copies job info and inputs back into the current
					// ticket of every open level.
					if (aTask.iTickets.length == 1) {
						for (TGFS_TSWFTPanel wfPanel : mWorkflowPanels) {
							AT_TTicket current = wfPanel.getHandler().getMain().getOptionsModel().getCurrentTicket();
							current.TakeOverJobInfo(aTask.iTickets[0]);
							current.Inputs().clear();
							current.Inputs().addAll(aTask.iTickets[0].Inputs());
						}
					}
					monitorTaskLater(taskid);
				}
			}
		}
	}

	/**
	 * Handles a launch request whose task ID was not yet known when TaskQueuedHandler ran.
	 */
	private class TaskLaunchedHandler implements PropertyChangeListener {

		@Override
        public void propertyChange(PropertyChangeEvent event) {
			String propName = event.getPropertyName();
			if (propName == "taskid") {
				TGFS_TTaskLaunchRequest failedRequest = (TGFS_TTaskLaunchRequest)event.getSource();
				if (failedRequest.iTickets.length == 1) {
					for (TGFS_TSWFTPanel wfPanel : mWorkflowPanels) {
						AT_TTicket current = wfPanel.getHandler().getMain().getOptionsModel().getCurrentTicket();
						current.TakeOverJobInfo(failedRequest.iTickets[0]);
						current.Inputs().clear();
						current.Inputs().addAll(failedRequest.iTickets[0].Inputs());
					}
				}
				String taskID = (String)event.getNewValue();
				monitorTaskLater(taskID);
			}			
        }
	}

	private class TaskRelaunchedHandler implements TGFS_TSWFTHandler.TaskRelaunchedListener {

		@Override
		public void taskRelaunched(TGFS_TSWFTHandler.TaskRelaunchedEvent aEvent) {
			// A relaunch from the current panel only starts monitoring. From any other handler,
			// that handler's ticket becomes level 0, whose undo history, stored history and saved
			// index are reset, and the dirty flag is cleared.
			if (aEvent.getSource().equals(mWorkflowPanel.getHandler()))  
				monitorTask(aEvent.getTaskID());
			else {
				TGFS_TSWFTHandler handler = (TGFS_TSWFTHandler)aEvent.getSource();
				handler.launch();
				AT_TTicket ticket = handler.getMain().getOptionsModel().getCurrentTicket();
				setLevelIndex(0);
				Set(ticket);
				mUndoManagers.set(0, new BG_TUndoManager());
				mStoredUndoManagers.set(0, new BG_TUndoManager());
				mSavedAtIndices.set(0, 0);
				mWorkflowPanel.getHandler().setDirty(false);
				monitorTask(aEvent.getTaskID());
			}
		}
	}

	private class SubTaskLaunchedHandler implements TGFS_TSWFTTaskMonitor.TokenExecutedListener {

		@Override
		public void tokenExecuted(TGFS_TSWFTTaskMonitor.TokenExecutedEvent aEvent) {

			// Only the top level is open, so there is no child level to route the token to.
			if (mWorkflowPanels.size() == 1) return;

			String tokenID = aEvent.getTokenID();

			// find the workflow level whose node received the executed token
			TGFS_TSWFTPanel spec = null;
			// A node and its panel share an index, so the panel at index j is the level whose
			// node's feedback holds the token. Entries in mNodes may be null. The search stops at
			// the first match: the inner break leaves only the token loop, and the check at the
			// top of the channel loop ends the rest.
			for (int j = 0; j < mNodes.size() && spec == null; j++) {
				TGFS_TBSTaskNode node = mNodes.get(j);
				if (node != null) {
					for (WFE_TInputChannel inputChannel : (Collection<WFE_TInputChannel>) (Collection) node.getInputChannels()) {
						if (spec != null) break;

						WFE_TFeedback feed = inputChannel.getFeedback();
						if (feed != null) { 
							WFE_TToken[] tokens = feed.getTokens();
							for (WFE_TToken token : tokens) {
								if (token.getID().equals(tokenID)) {
									spec = mWorkflowPanels.get(j);
									break;
								}
							}
						}
					}
				}
			}

			if (spec != null) {
				for (String taskID : aEvent.getTaskIDs())
					try { 
						spec.getHandler().monitorTask(taskID); 
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		}
	}

	private class TaskStatusChangedHandler implements TGFS_TSWFTTaskMonitor.TaskStatusChangedListener {

		@Override
		public void statusChanged(TGFS_TSWFTTaskMonitor.TaskStatusChangedEvent aEvent) {
			// Events for other tasks are ignored. Cancel stays enabled until the task info holds
			// "Finished".
			if (aEvent.getTaskID().equals(mTaskID)) {
				TGFS_TTaskStatus taskStatus = aEvent.getStatus();
				mStatusBar.setStatus(taskStatus);
				mHoldAction.setStatus(taskStatus);
				mReleaseAction.setStatus(taskStatus);
				mCancelAction.setEnabled(!(taskStatus.getTaskInfo().containsKey("Finished")));
			}
		}
	}

	private class TodoHandler implements TGFS_TSWFTTaskMonitor.TodoListener {

		public void todoAdded(TGFS_TSWFTTaskMonitor.TodoEvent event) {
			mShowTodoDialogAction.setTodos(mWorkflowPanel.getHandler().getTodos());
		}

		public void todoRemoved(TGFS_TSWFTTaskMonitor.TodoEvent event) {
			mShowTodoDialogAction.setTodos(mWorkflowPanel.getHandler().getTodos());
		}

		public void todoUpdated(TGFS_TSWFTTaskMonitor.TodoEvent event) {
		}
	}

	private class UndoableEditHandler implements UndoableEditListener {

		@Override
		public void undoableEditHappened(UndoableEditEvent event) {

			// a new edit after undoing past the saved state makes that state unreachable
			Integer savedAtIndex = mSavedAtIndices.get(mSavedAtIndices.size() - 1);
			// Example: saved at 3, undone back to 1, then a new edit arrives; 3 > 1, so the saved
			// state is marked unreachable (-1). An index already at -1 stays there.
			if (savedAtIndex.intValue() >= 0 && savedAtIndex.intValue() > mUndoManagers.get(mUndoManagers.size() - 1).getIndexOffNextAdd())  
				mSavedAtIndices.set(mSavedAtIndices.size() - 1, -1);

			mUndoManagers.get(mUndoManagers.size() - 1).addEdit(event.getEdit());

			mUndoAction.updateUndoState();
			mRedoAction.updateRedoState();

			// Edits made while monitoring do not mark the workflow dirty.
			if (!isMonitoring()) mWorkflowPanel.getHandler().setDirty(true);
		}
	}

	private class TGFS_TChangeTicketEdit extends AbstractUndoableEdit {

		private TGFS_TBSTaskNode mNode;
		private AT_TTicket mOldTicket;
		private AT_TTicket mNewTicket;

		public TGFS_TChangeTicketEdit(TGFS_TBSTaskNode aNode, AT_TTicket aOldTicket, AT_TTicket aNewTicket) {
			mNode = aNode;
			mOldTicket = aOldTicket;
			mNewTicket = aNewTicket;
		}

		@Override
		public String getPresentationName() {
			return Loc.translate("tgf.bswfedit.action.changeParameters");
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			// Privileges are read from the current panel when the undo runs, not when the edit was
			// recorded.
			mNode.setTicket(mOldTicket, false, mWorkflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			mNode.setTicket(mNewTicket, false, mWorkflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
		}
	}

	private class TicketModifiedHandler implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent event) {

			if ("WFHandler/Dirty".equals(event.getPropertyName())) {
				boolean newDirty = ((Boolean)event.getNewValue()).booleanValue();
				setDirty(newDirty);
			}
		}
	}

	private class SearchAction extends AbstractAction {

		private boolean mClearSearchState;

		public SearchAction(boolean aClearSearchState) {
			mClearSearchState = aClearSearchState;
			if (mClearSearchState) {
				putValue(Action.NAME, Loc.translate("tgf.menu.find"));
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			}
			else {
				putValue(Action.NAME, Loc.translate("tgf.menu.search"));
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
			}
		}

		public void actionPerformed(ActionEvent aActionEvent) {

			// Opens the side bar on the tickets panel if it is hidden, and keeps the toggle
			// action's state in step.
			if (!mSideBarSplitter.isRightComponentVisible()) {
				mSideBarSplitter.setRightComponent(mTicketsPanel);
				mSideBarSplitter.setRightComponentVisible(true);
				mToggleTasksPanelAction.update();
			}

			mTicketsPanel.requestFocusInWindow();

			// Find starts from an empty field. Search keeps the old text and selects it so typing
			// replaces it.
			if (mClearSearchState) 
				mTicketsPanel.getSearchField().setText("");
			else 
				mTicketsPanel.getSearchField().selectAll();
		}
	}

	private class CancelSearchAction extends AbstractAction {

		private boolean mSearchFieldNeedsFocus;

		public CancelSearchAction(boolean aSearchFieldNeedsFocus) {
			mSearchFieldNeedsFocus = aSearchFieldNeedsFocus;
		}

		public void actionPerformed(ActionEvent aActionEvent) {

			// Does nothing while monitoring or while the tasks panel preference is on. With the
			// focus requirement, it acts only when the search field owns focus.
			if (isMonitoring()) return;
			if (mWorkflowPanel.getHandler().getPreferences().isTasksVisible()) return;

			if (mSearchFieldNeedsFocus && !mTicketsPanel.getSearchField().isFocusOwner()) return;

			if (mSideBarSplitter.isRightComponentVisible()) {
				mSideBarSplitter.setRightComponentVisible(false);
				mToggleTasksPanelAction.update();
			}

			mWorkflowPanel.getHandler().getView().requestFocusInWindow();
		}
	}

	private class LaunchAction extends AbstractAction {

		private Action mLaunchAction;

		public LaunchAction(Action aLaunchAction) {

			mLaunchAction = aLaunchAction;

			putValue(Action.NAME, aLaunchAction.getValue(Action.NAME));
			putValue(Action.ACTION_COMMAND_KEY, aLaunchAction.getValue(Action.ACTION_COMMAND_KEY));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		@Override
		public void actionPerformed(ActionEvent aActionEvent) {
			// Both launch actions strip the same four ticket entries before launching, so they
			// must be kept in step.
			mModel.iMain.getOptionsModel().getCurrentTicket().Results().remove("Audit");
			mModel.iMain.getOptionsModel().getCurrentTicket().Results().remove("Audit-URI");
			mModel.iMain.getOptionsModel().getCurrentTicket().Parameters().remove("RelaunchReport");
			mModel.iMain.getOptionsModel().getCurrentTicket().Parameters().remove("RelaunchTokens");
			// This must be set before delegating, because TaskQueuedHandler reads it to choose
			// between closing the frame and monitoring the task.
			mDisposeWindowOnLaunch = true;
			mLaunchAction.actionPerformed(aActionEvent);
		}
	}

	private class LaunchAndMonitorAction extends AbstractAction {

		private Action mLaunchAction;

		public LaunchAndMonitorAction(Action aLaunchAction) {

			mLaunchAction = aLaunchAction;

			putValue(Action.NAME, Loc.translate("tgf.bswfedit.action.launchandmonitor"));
			putValue(Action.ACTION_COMMAND_KEY, aLaunchAction.getValue(Action.ACTION_COMMAND_KEY));
			// Same shortcut as Launch with Alt added. Instead of closing, this keeps the frame
			// open to monitor the launched task.
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
		}

		@Override
		public void actionPerformed(ActionEvent aActionEvent) {
			mModel.iMain.getOptionsModel().getCurrentTicket().Results().remove("Audit");
			mModel.iMain.getOptionsModel().getCurrentTicket().Results().remove("Audit-URI");
			mModel.iMain.getOptionsModel().getCurrentTicket().Parameters().remove("RelaunchReport");
			mModel.iMain.getOptionsModel().getCurrentTicket().Parameters().remove("RelaunchTokens");
			mDisposeWindowOnLaunch = false;
			mLaunchAction.actionPerformed(aActionEvent);
		}
	}
}
