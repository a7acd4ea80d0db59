package com.ralletor.bg.core.server.ui.tgf;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TSaveChangesAlertDialog;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.wf.editor2.WFE_IViewOptions;
import com.dorviza.wf.editor2.model.WFE_TInputChannel;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wf.editor2.privileges.WFE_TMonitorPrivileges;
import com.dorviza.wf.ui.WFE_TApplication;
import com.dorviza.wf.ui.WFE_TApplicationHandler;
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.UndoableEditEvent;

/**
 * Frame showing a workflow task, with navigation between nested workflow levels.
 */
public class TGFS_TSWFTTaskFrame extends BG_TFrame implements BG_IFreeable
               {
  private TGFS_TNewTaskModel mModel;
  private TGFS_TSWFTPanel mWorkflowPanel;
  private JPanel mWorkflowContainer;
  private List<TGFS_TNewTaskModel> mModels = new ArrayList<TGFS_TNewTaskModel>();
  private List<TGFS_TSWFTPanel> mWorkflowPanels = new ArrayList<TGFS_TSWFTPanel>();
  private List<TGFS_TBSTaskNode> mNodes = new ArrayList<TGFS_TBSTaskNode>();
  private List<BG_TUndoManager> mUndoManagers = new ArrayList<BG_TUndoManager>();
  private List<BG_TUndoManager> mStoredUndoManagers = new ArrayList<BG_TUndoManager>();
  private List<Integer> mSavedAtIndices = new ArrayList<Integer>();
  private TGFS_TSWFTPathBar mPathBar;
  private TGFS_TTicketBrowserPanel mTicketsPanel;
  private TGFS_TSWFTValidatePanel mValidatePanel;
  private TGFS_TSWFTResourcesPanel mResourcesPanel;
  private TGFS_TSWFTSearchPanel mSearchPanel;
  private UndoAction mUndoAction = new UndoAction();
  private RedoAction mRedoAction = new RedoAction();
  private UndoableEditHandler mUndoableEditHandler = new UndoableEditHandler();
  private TaskRelaunchedHandler mTaskRelaunchedHandler = new TaskRelaunchedHandler();
  private SubTaskLaunchedHandler mSubTaskLaunchedHandler = new SubTaskLaunchedHandler();
  private StickyNotesVisibilityChangedHandler mStickyNotesVisibilityChangedHandler = new StickyNotesVisibilityChangedHandler();
  private GridVisibilityChangedHandler mGridVisibilityChangedHandler = new GridVisibilityChangedHandler();
  private SnapToGridEnabledChangedHandler mSnapToGridEnabledChangedHandler = new SnapToGridEnabledChangedHandler();
  private TGFS_TSWFTTaskNodeHandler mTaskNodeHandler;

  /**
   * Collapses the nesting down to level aIndex, where 0 is the top workflow. The six parallel
   * lists (models, panels, nodes, undo managers, stored undo managers, saved indices) always have
   * one entry per open level and are cut back together here. Returns at once when aIndex is
   * already the deepest level.
   */
  private void setLevelIndex(final int aIndex)
  {
    if (aIndex == mWorkflowPanels.size() - 1)
      return;
    mPathBar.setLevelCount(aIndex + 1);
    final TGFS_TSWFTPanel previousPanel = mWorkflowPanels.get(mWorkflowPanels.size() - 1);
    // Read before the panels are swapped, since the previous view stops owning focus once it is
    // removed.
    final boolean takeFocus = previousPanel.getHandler().getView().isFocusOwner();
    final TGFS_TSWFTPanel currentPanel = mWorkflowPanels.get(aIndex);
    currentPanel.setVisible(true);
    this.getRootPane().getActionMap().put("zoom in", currentPanel.getHandler().getAction("WFHandler/ZoomIn"));
    this.getRootPane().getActionMap().put("zoom out", currentPanel.getHandler().getAction("WFHandler/ZoomOut"));
    this.getRootPane().getActionMap().put("zoom fit", currentPanel.getHandler().getAction("WFHandler/ZoomFit"));
    this.getRootPane().getActionMap().put("zoom to selection", currentPanel.getHandler().getAction("WFHandler/ZoomToSelection"));
    this.getRootPane().getActionMap().put("actual size", currentPanel.getHandler().getAction("WFHandler/ActualSize"));
    this.getRootPane().getActionMap().put("WFHandler/HorizontalDistributeSpace", currentPanel.getHandler().getHorizontalDistributeSpaceAction());
    this.getRootPane().getActionMap().put("WFHandler/VerticalDistributeSpace", currentPanel.getHandler().getVerticalDistributeSpaceAction());
    this.getRootPane().getActionMap().put("delete", currentPanel.getHandler().getDeleteAction());
    this.updateCommandActions();
    // Only the deepest panel is ever in the container, so that is the one removed.
    previousPanel.getParent().remove(previousPanel);
    mWorkflowContainer.add(currentPanel, BorderLayout.CENTER);
    // The path bar only shows while a nested level is open.
    mPathBar.setVisible(aIndex > 0);
    boolean undoChanges = false;
    // Any undoable edit in a deeper level means the collapsed levels changed the ticket of the
    // node they were opened from.
    for (int i = aIndex + 1; i < mUndoManagers.size(); ++i) {
      if (mUndoManagers.get(i).canUndo()) {
        undoChanges = true;
        break;
      }
    }
    TGFS_TBSTaskNode node = null;
    AT_TTicket before = null;
    AT_TTicket after = null;
    if (undoChanges) {
      // Node aIndex + 1 is the child node inside the workflow being returned to. Its ticket is
      // copied before the write-back below changes it.
      node = mNodes.get(aIndex + 1);
      before = new AT_TTicket(node.getTicket(), true);
    }
    // Walks deepest first, so each level's ticket is written into its node before its parent
    // level's ticket is read. These reads happen before the lists are truncated below.
    for (int i = mWorkflowPanels.size() - 1; i > aIndex; --i) {
      mWorkflowPanels.get(i).getHandler().launch();
      mNodes.get(i).setTicket(TGFS_TTicket.CleanTicket(mModels.get(i).iMain.getOptionsModel().getCurrentTicket()), false, currentPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
      mWorkflowPanels.get(i).BGFree();
      mWorkflowPanels.get(i).getHandler().removeTokenExecutedListener(mSubTaskLaunchedHandler);
    }
    if (undoChanges) {
      after = new AT_TTicket(node.getTicket(), true);
    }
    // Truncation must follow the write-back loop, which indexes all of these lists.
    mWorkflowPanels.subList(aIndex + 1, mWorkflowPanels.size()).clear();
    mModels.subList(aIndex + 1, mModels.size()).clear();
    mNodes.subList(aIndex + 1, mNodes.size()).clear();
    mUndoManagers.subList(aIndex + 1, mUndoManagers.size()).clear();
    mStoredUndoManagers.subList(aIndex + 1, mStoredUndoManagers.size()).clear();
    mSavedAtIndices.subList(aIndex + 1, mSavedAtIndices.size()).clear();
    mPathBar.validate();
    if (takeFocus)
      currentPanel.getHandler().getView().requestFocusInWindow();
    previousPanel.setVisible(false);
    previousPanel.getHandler().removePropertyChangeListener(mStickyNotesVisibilityChangedHandler);
    previousPanel.getHandler().removePropertyChangeListener(mGridVisibilityChangedHandler);
    previousPanel.getHandler().removePropertyChangeListener(mSnapToGridEnabledChangedHandler);
    previousPanel.getHandler().removeWFNodeListener(mTaskNodeHandler);
    // The view-option and node listeners follow the visible level only, so they move from the old
    // panel to the new one.
    currentPanel.getHandler().addPropertyChangeListener(mStickyNotesVisibilityChangedHandler);
    currentPanel.getHandler().addPropertyChangeListener(mGridVisibilityChangedHandler);
    currentPanel.getHandler().addPropertyChangeListener(mSnapToGridEnabledChangedHandler);
    currentPanel.getHandler().addWFNodeListener(mTaskNodeHandler);
    // All edits made in the collapsed levels become one ticket-change edit at this level, so a
    // single undo reverts them.
    if (undoChanges) {
      final TGFS_TChangeTicketEdit edit = new TGFS_TChangeTicketEdit(node, before, after);
      final UndoableEditEvent event = new UndoableEditEvent(node, edit);
      mUndoableEditHandler.undoableEditHappened(event);
    }
    mUndoAction.updateUndoState();
    mRedoAction.updateRedoState();
    // Dialogs and panels are rebound after truncation, because getWorkflowPath and getWorkflowName
    // read mNodes.
    final TGFS_TSWFTTicketInspector ticketInspector = TGFS_TSWFTTicketInspector.getSWFTTicketInspector(this);
    if (ticketInspector != null) {
      ticketInspector.setSWFTHandler(currentPanel.getHandler());
    }
    final TGFS_TSWFTParametersDialog parametersDialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(this);
    if (parametersDialog != null  &&  parametersDialog.isVisible()) {
      parametersDialog.setSWFTHandler(currentPanel.getHandler(), this.getWorkflowPath(), this.getWorkflowName());
    }
    final TGFS_TSWFTParameterValuesDialog parameterValuesDialog = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(this);
    if (parameterValuesDialog != null  &&  parameterValuesDialog.isVisible()) {
      parameterValuesDialog.setSWFTHandler(currentPanel.getHandler(), this.getWorkflowPath(), this.getWorkflowName());
    }
    if (mValidatePanel != null) {
      mValidatePanel.setSWFTHandler(currentPanel.getHandler(), this.getWorkflowPath(), this.getWorkflowName());
    }
    if (mResourcesPanel != null) {
      mResourcesPanel.setSWFTHandler(currentPanel.getHandler(), this.getWorkflowPath(), this.getWorkflowName());
    }
    if (mSearchPanel != null) {
      mSearchPanel.setSWFTHandler(currentPanel.getHandler(), this.getWorkflowPath(), this.getWorkflowName());
    }
  }

  /**
   * Builds "swft" plus one segment per non-null node ID. For example, nodes [null, id 7, id 9]
   * give "swft/7/9".
   */
  private String getWorkflowPath()
  {
    StringBuilder sb = new StringBuilder("swft");
    for (TGFS_TBSTaskNode node : mNodes) {
      if(node != null)
        sb.append("/").append(node.getID());
    }
    return sb.toString();
  }

  /**
   * Same shape as getWorkflowPath, starting from the ticket short name and using node names
   * instead of IDs.
   */
  private String getWorkflowName()
  {
    StringBuilder sb = new StringBuilder(getTicket().ShortName());
    for (TGFS_TBSTaskNode node : mNodes) {
      if (node != null) {
        sb.append("/").append(node.getName());
       }
    }
    return sb.toString();
  }

  private void openChildWorkflow(TGFS_TBSTaskNode aNode) 
  {
    this.openChildWorkflow(aNode, aNode.getTicket());
  }

  /**
   * Pushes a new level for aNode on top of the current deepest level and makes it the visible one.
   * aNodeTicket is used in place of the node's own ticket.
   */
  private void openChildWorkflow(TGFS_TBSTaskNode aNode, AT_TTicket aNodeTicket) 
  {
    final boolean shuttleMode = mModel.iMain.isShuttleMode();
    final TGFS_TNewTaskModel model = new TGFS_TNewTaskModel(mModel.IsJobEnabled(), mModel.iMain.GetProxyProvider(), shuttleMode);
    final TGFS_TSWFTPanel previousPanel = mWorkflowPanels.get(mWorkflowPanels.size() - 1);
    final boolean transferFocus = previousPanel.getHandler().getView().isFocusOwner();
    final TGFS_TSWFTPanel view = new TGFS_TSWFTPanel(model.iMain);
    view.setBorder(new EmptyBorder(0, 0, 0, 0));
    view.getHandler().setWorkflowParameterValuesAction(new WorkflowParameterValuesAction());
    // The child inherits the parent's sticky-note, grid and snap settings, so they stay the same
    // across levels.
    view.getHandler().setStickyNotesVisible(previousPanel.getHandler().areStickyNotesVisible());
    view.getHandler().setGridVisible(previousPanel.getHandler().isGridVisible());
    view.getHandler().setSnapToGridEnabled(previousPanel.getHandler().isSnapToGridEnabled());
    List<String> markTags = new ArrayList<String>();
    // Ancestor tags come first, then the parent's own tags, so the child sees every level above
    // it.
    markTags.addAll(previousPanel.getHandler().getAncestorMarkTags());
    markTags.addAll(previousPanel.getHandler().getMarkTags());
    view.getHandler().setAncestorMarkTags(markTags);
    view.getModel().setSWFTModel(previousPanel.getModel());
    this.getRootPane().getActionMap().put("zoom in", view.getHandler().getAction("WFHandler/ZoomIn"));
    this.getRootPane().getActionMap().put("zoom out", view.getHandler().getAction("WFHandler/ZoomOut"));
    this.getRootPane().getActionMap().put("zoom fit", view.getHandler().getAction("WFHandler/ZoomFit"));
    this.getRootPane().getActionMap().put("zoom to selection", view.getHandler().getAction("WFHandler/ZoomToSelection"));
    this.getRootPane().getActionMap().put("actual size", view.getHandler().getAction("WFHandler/ActualSize"));
    this.getRootPane().getActionMap().put("WFHandler/HorizontalDistributeSpace", view.getHandler().getHorizontalDistributeSpaceAction());
    this.getRootPane().getActionMap().put("WFHandler/VerticalDistributeSpace", view.getHandler().getVerticalDistributeSpaceAction());
    this.getRootPane().getActionMap().put("delete", view.getHandler().getDeleteAction());
    this.updateCommandActions();
    view.getHandler().addEditWFNodeListener(new EditWFNodeHandler());
    view.getHandler().addTaskRelaunchedHandler(mTaskRelaunchedHandler);
    view.getHandler().addUndoableEditListener(mUndoableEditHandler);
    view.getHandler().addTokenExecutedListener(mSubTaskLaunchedHandler);
    mPathBar.setVisible(true);
    mWorkflowContainer.add(view, BorderLayout.CENTER);
    // The level works on the result of UTL_TObjectCopier.Copy, not on aNodeTicket. Its changes
    // reach the node only through the write-back in setLevelIndex.
    final AT_TTicket ticket = (AT_TTicket) UTL_TObjectCopier.Copy(aNodeTicket);
    ticket.TakeOverJobInfo(mModel.iMain.getOptionsModel().getCurrentTicket());
    model.Set(mModel.iMain.GetCurrJobFolder(), (BG_TFileInfo[]) mModel.iMain.getDataInput().getInputDataCopy(), ticket.Name(), ticket);
    final TGF_TAbstractOptionsModel optionsModel = view.getModel();
    TGFS_TMainForFlowStep.LinkModel(ticket, optionsModel, model.iMain.getDataInput());
    model.iMain.getOptionsModel().setCurrentOptionsModel(optionsModel);
    model.iMain.getNotificationModel().SetCurrentTicket(ticket);
    model.iMain.getTicketStepModel().SetCurrentTaskName(ticket.TaskName());
    // All six per-level lists grow together here and must stay the same length.
    mModels.add(model);
    mWorkflowPanels.add(view);
    mNodes.add(aNode);
    mUndoManagers.add(new BG_TUndoManager());
    mStoredUndoManagers.add(new BG_TUndoManager());
    // A new level starts with an empty undo manager, so undo index 0 counts as its saved state.
    mSavedAtIndices.add(0);
    mPathBar.addLevel(aNode.getSmallImage(), aNode.getName());
    mPathBar.validate();
    mUndoAction.updateUndoState();
    mRedoAction.updateRedoState();
    // Snapshot of the top panel's setting at open time. Later changes there do not reach this
    // level.
    final boolean operationQueueCollapsed = mWorkflowPanel.getHandler().getViewOptions().isOperationQueueCollapsed();
    view.getHandler().setViewOptions(new WFE_IViewOptions(){
      @Override
      public boolean isOperationQueueCollapsed()
      {
        return operationQueueCollapsed;
      }
    });
    // Tasks triggered by tokens on the node's input pins in the parent view are monitored in the
    // child view.
    List<String> monitoredTaskIDs = new ArrayList<String>();
    for (WFE_TInputChannel channel : aNode.getInputChannels()) {
      Collection<WFE_TToken> tokens = previousPanel.getHandler().getPinTokens(channel);
      if (tokens != null) {
        for (WFE_TToken wfeToken : tokens) {
          TGFS_TSWFTToken token = (TGFS_TSWFTToken) wfeToken;
          if (!token.getTriggeredTaskIDs().isEmpty()) {
            monitoredTaskIDs.addAll(token.getTriggeredTaskIDs());
          }
        }
      }
    }
    for (String taskID : monitoredTaskIDs) {
      try {
        view.getHandler().monitorTask(taskID);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    if (this.isMonitoring()) {
      view.getHandler().setPrivileges(new WFE_TMonitorPrivileges(aNode.hasReferencedTicketSpec()));
    }
    if (transferFocus)
      view.getHandler().getView().requestFocusInWindow();
    previousPanel.setVisible(false);
    previousPanel.getHandler().removePropertyChangeListener(mStickyNotesVisibilityChangedHandler);
    previousPanel.getHandler().removePropertyChangeListener(mGridVisibilityChangedHandler);
    previousPanel.getHandler().removePropertyChangeListener(mSnapToGridEnabledChangedHandler);
    previousPanel.getHandler().removeWFNodeListener(mTaskNodeHandler);
    view.getHandler().addPropertyChangeListener(mStickyNotesVisibilityChangedHandler);
    view.getHandler().addPropertyChangeListener(mGridVisibilityChangedHandler);
    view.getHandler().addPropertyChangeListener(mSnapToGridEnabledChangedHandler);
    view.getHandler().addWFNodeListener(mTaskNodeHandler);
    final TGFS_TSWFTTicketInspector ticketInspector = TGFS_TSWFTTicketInspector.getSWFTTicketInspector(this);
    if (ticketInspector != null) {
      ticketInspector.setSWFTHandler(view.getHandler());
    }
    final TGFS_TSWFTParametersDialog parametersDialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(this);
    if (parametersDialog != null  &&  parametersDialog.isVisible()) {
      parametersDialog.setSWFTHandler(view.getHandler(), this.getWorkflowPath(), this.getWorkflowName());
    }
    final TGFS_TSWFTParameterValuesDialog parameterValuesDialog = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(this);
    if (parameterValuesDialog != null  &&  parameterValuesDialog.isVisible()) {
      parameterValuesDialog.setSWFTHandler(view.getHandler(), this.getWorkflowPath(), this.getWorkflowName());
    }
    if (mValidatePanel != null) {
      mValidatePanel.setSWFTHandler(view.getHandler(), this.getWorkflowPath(), this.getWorkflowName());
    }
    if (mResourcesPanel != null) {
      mResourcesPanel.setSWFTHandler(view.getHandler(), this.getWorkflowPath(), this.getWorkflowName());
    }
    if (mSearchPanel != null) {
      mSearchPanel.setSWFTHandler(view.getHandler(), this.getWorkflowPath(), this.getWorkflowName());
    }
  }

  /**
   * Runs monitorTask on the event dispatch thread after the current event has been handled.
   */
  private void monitorTaskLater(final String aTaskID)
  {
    SwingUtilities.invokeLater(new Runnable(){
      @Override
      public void run()
      {
        TGFS_TSWFTTaskFrame.this.monitorTask(aTaskID);
      }
    });
  }

  private void updateTicketBrowserPanel()
  {
    // Lists every action with the current job folder, plus all workflow applications, as the
    // browser's choices.
    final Vector<String> formats = new Vector<String>();
    TGFS_TActions.FillWithAllActions(formats, false);
    mTicketsPanel.setTasks(formats, mModel.iMain.GetCurrJobFolder());
    final WFE_TApplication[] applications = WFE_TApplicationHandler.getApplications(false);
    mTicketsPanel.setWorkflowNodes(applications);
  }

  private static BG_IPredicate createWorkflowIDPredicate(String aWorkflowID)
  {
    // Matches rows whose TD_IIF.sCols[21] column IS aWorkflowID.
    return new BG_TComparisonPredicate(TD_IIF.sCols[21], new BG_TStringRule(BG_TStringRule.Operator.IS, aWorkflowID));
  }

  private class PropertyChangeHandler implements PropertyChangeListener
                 {
    @Override
    public void propertyChange(PropertyChangeEvent aEvent)
    {
      // "TCH" carries the new frame title as its value.
      if(aEvent.getPropertyName().equals("TCH")) {
        TGFS_TSWFTTaskFrame.this.setTitle((String) aEvent.getNewValue());
      }
      else if (aEvent.getPropertyName().equals("SAVED") || aEvent.getPropertyName().equals("SAVED AS")) {
        // Records each level's undo position at the time of the save. This is the reference point
        // for telling whether a level has changed since.
        for (int i = 0; i < mSavedAtIndices.size(); i++) {
          mSavedAtIndices.set(i, mUndoManagers.get(i).getIndexOffNextAdd());
        }
        // Only the top-level panel's dirty flag is cleared.
        mWorkflowPanel.getHandler().setDirty(false);
      }
    }
  }

  private class CloseWindowHandler extends WindowAdapter
                 {
    @Override
    public void windowClosing(WindowEvent aEvent)
    {
      // Clean frames close without asking.
      if (mWorkflowPanel.getHandler().isDirty()) {
        BG_TSaveChangesAlertDialog saveChangesDialog = new BG_TSaveChangesAlertDialog(TGFS_TSWFTTaskFrame.this);
        saveChangesDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        saveChangesDialog.setDocumentName(TGFS_TSWFTTaskFrame.this.getTitle());
        saveChangesDialog.pack();
        saveChangesDialog.setLocationRelativeTo(null);
        saveChangesDialog.setVisible(true);
        BG_TOptionPane.Option option = saveChangesDialog.getOption();
        if (option.equals(BG_TOptionPane.Option.YES)) {
          // Tries "SAT" first and falls back to "SATAS" only when "SAT" is disabled. If both are
          // disabled, nothing is saved.
          Action saveAction = mModel.GetAction("SAT");
          if (saveAction.isEnabled())
            saveAction.actionPerformed(new ActionEvent(aEvent.getSource(), aEvent.getID(), (String)saveAction.getValue(Action.ACTION_COMMAND_KEY)));
          else {
            saveAction = mModel.GetAction("SATAS");
            if (saveAction.isEnabled())
              saveAction.actionPerformed(new ActionEvent(aEvent.getSource(), aEvent.getID(), (String)saveAction.getValue(Action.ACTION_COMMAND_KEY)));
          }
          // The frame closes only if the save actually cleared the dirty flag. A cancelled or
          // failed save leaves it open.
          if (!mWorkflowPanel.getHandler().isDirty()) {
            TGFS_TSWFTTaskFrame.this.setVisible(false);
            TGFS_TSWFTTaskFrame.this.dispose();
          }
        } else if (option.equals(BG_TOptionPane.Option.NO)) {
          TGFS_TSWFTTaskFrame.this.setVisible(false);
          TGFS_TSWFTTaskFrame.this.dispose();
        }
      } else {
        TGFS_TSWFTTaskFrame.this.setVisible(false);
        TGFS_TSWFTTaskFrame.this.dispose();
      }
    }
  }
}
