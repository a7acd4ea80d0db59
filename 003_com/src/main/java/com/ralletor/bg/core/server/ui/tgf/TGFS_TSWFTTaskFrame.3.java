package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.wf.editor2.privileges.WFE_TMonitorPrivileges;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JToolBar;

/**
 * Frame for editing a workflow ticket and, after monitorTask, for monitoring its task. Per-level
 * models, panels, nodes and undo managers are kept in parallel lists.
 */
public class TGFS_TSWFTTaskFrame extends BG_TFrame
  implements BG_IFreeable
{
   private String mTaskID;
   private TGFS_TNewTaskModel mModel;
   private TGFS_TSWFTPanel mWorkflowPanel;
   private List<TGFS_TNewTaskModel> mModels = new ArrayList();
   private List<TGFS_TSWFTPanel> mWorkflowPanels = new ArrayList();
   private List<TGFS_TBSTaskNode> mNodes = new ArrayList();
   private List<BG_TUndoManager> mUndoManagers = new ArrayList();
   private List<BG_TUndoManager> mStoredUndoManagers = new ArrayList();
   private TGFS_TTicketFavoritesBar mFavoritesBar;
   private TGFS_TTaskStatusBar mStatusBar;
   private JToolBar mMonitorBar;
   private TGFS_TTicketBrowserPanel mTicketsPanel;
   private BG_TSplitPane mSideBarSplitter;
   private ToggleFavoritesBarAction mToggleFavoritesBarAction;
   private ToggleTasksPanelAction mToggleTasksPanelAction;
   private Action mToggleTicketInspectorAction;
   private ToggleTicketBrowserAction mToggleTicketBrowserAction;
   private ToggleQueueVisibilityAction mToggleQueueAction;
   private SearchAction mFindAction;
   private SearchAction mSearchAction;
   private OpenLogAction mOpenLogAction;
   private HoldAction mHoldAction;
   private ReleaseAction mReleaseAction;
   private CancelAction mCancelAction;
   private AbstractAction mEditTicketAction = new EditTicketAction();
   private UndoAction mUndoAction = new UndoAction();
   private RedoAction mRedoAction = new RedoAction();
   private ShowTodoDialogAction mShowTodoDialogAction;
   private TaskStatusChangedHandler mTaskStatusChangedHandler;
   private TodoHandler mTodoHandler;
   private PreferencesChangedHandler iPreferencesChangedHandler = new PreferencesChangedHandler();
   private LaunchSeparateWFsListener mLaunchSeparateWFsListener;
   private PL_TProxyProvider iProxyProvider;
   private TGFS_TSWFTPublicParamHandler iPublicParamHandler;

  private class TaskStatusChangedHandler
    implements TGFS_TSWFTTaskMonitor.TaskStatusChangedListener
  {
    public void statusChanged(TGFS_TSWFTTaskMonitor.TaskStatusChangedEvent pEvent)
    {
      // Events for other tasks are ignored; after stopMonitoring mTaskID is null, so no event
      // matches until monitorTask runs again.
      if (pEvent.getTaskID().equals(TGFS_TSWFTTaskFrame.this.mTaskID))
      {
        TGFS_TTaskStatus lStatus = pEvent.getStatus();
        TGFS_TSWFTTaskFrame.this.mStatusBar.setStatus(lStatus);
        TGFS_TSWFTTaskFrame.this.mHoldAction.setStatus(lStatus);
        TGFS_TSWFTTaskFrame.this.mReleaseAction.setStatus(lStatus);
        // Cancel stays enabled only until the task info carries a "Finished" key.
        TGFS_TSWFTTaskFrame.this.mCancelAction.setEnabled(!lStatus.getTaskInfo().containsKey("Finished"));
      }
    }
  }

  private class TodoHandler
    implements TGFS_TSWFTTaskMonitor.TodoListener
  {
    public void todoAdded(TGFS_TSWFTTaskMonitor.TodoEvent pEvent)
    {
      TGFS_TSWFTTaskFrame.this.mShowTodoDialogAction.setTodos(TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getTodos());
    }

    public void todoRemoved(TGFS_TSWFTTaskMonitor.TodoEvent pEvent)
    {
      TGFS_TSWFTTaskFrame.this.mShowTodoDialogAction.setTodos(TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getTodos());
    }

    public void todoUpdated(TGFS_TSWFTTaskMonitor.TodoEvent pEvent)
    {
    }
  }
 
  public void setJob( J_TJobWrapper pJob )
  {
    this.mModel.iMain.GetTaskSubmitter().setJob( pJob );
  }

  private TGFS_TSWFTPublicParamHandler getPublicParamHandler()
  {
    // Created on first use and reused after that.
    if (this.iPublicParamHandler == null)
    {
      this.iPublicParamHandler = new TGFS_TSWFTPublicParamHandler(this.iProxyProvider, null, null);
    }
    return this.iPublicParamHandler;
  }

  public void BGFree()
  {
    try
    {
      // stopMonitoring reads mFavoritesBar and the workflow panels, so it has to run before they
      // are disposed and nulled below.
      stopMonitoring();
      if (this.mFavoritesBar != null)
      {
        this.mFavoritesBar.dispose();
        this.mFavoritesBar = null;
      }
      if (this.mTicketsPanel != null)
      {
        this.mTicketsPanel.dispose();
        this.mTicketsPanel = null;
      }
      if (null != getJMenuBar())
      {
        BG_TFree.BGFree(getJMenuBar());
      }
      this.mWorkflowPanel.getHandler().getPreferences().removePropertyChangeListener(this.iPreferencesChangedHandler);

      for (int i = 0; i < this.mWorkflowPanels.size() - 1; i++)
      {
        ((TGFS_TSWFTPanel)this.mWorkflowPanels.get(i)).BGFree();
      }
      BG_TFree.BGFree(getContentPane());
      
      if (this.mModel != null)
      {
        this.mModel.iMain.GetTaskSubmitter().removeTaskLaunchOptionsListener(this.mLaunchSeparateWFsListener);
        this.mModel.BGFree();
      }
      this.mModel = null;
    }
    catch (Exception localException)
    {
      // Any exception stops the rest of the teardown at that point; it is printed and not
      // rethrown.
      localException.printStackTrace();
    }
  }

  public void dispose()
  {
    TGFS_TSWFTPreferences lPrefs = this.mWorkflowPanel.getHandler().getPreferences();
    lPrefs.setFavorites(this.mFavoritesBar.getTickets());
    // 6 is Frame.MAXIMIZED_BOTH, so only a fully maximized frame is saved as maximized; a frame
    // maximized in one direction only is not.
    lPrefs.setMaximized(getExtendedState() == 6);
    lPrefs.setPreferredSize(getSize());
    lPrefs.setPreferredLocation(getLocation());
    lPrefs.store();
    // Preferences must be read and stored before BGFree, because BGFree nulls mFavoritesBar and
    // frees the panels whose handler supplies the preferences.
    BGFree();
    super.dispose();
  }

  TGFS_TMain getMain()
  {
    return this.mModel.iMain;
  }
  
  public void Set(AT_TTicket pTicket)
  {
    Set(pTicket, "tm");
  }

  public void Set(AT_TTicket pTicket, String pRevisedPilotVersion)
  {
    // write ticket into model
    BGUtilities.setGlobalBusyOn(getContentPane());
    try
    {
      // A null ticket resets the model to an empty reference with no files.
      if (pTicket != null)
        this.mModel.Set(pTicket.TaskID(), pTicket);
      else
        this.mModel.Set(new BG_TJFRef(), new BG_TFileInfo[0], null, null);
      updateTicketBrowserPanel();
      
    }
    finally
    {
      // The busy indicator is cleared even if setting the model throws.
      BGUtilities.setGlobalBusyOff(getContentPane());
    }
    
    
  }

  public void Set(BG_TJFRef pRef, BG_TFileInfo[] pFiles, String pProductID)
  {
    Set(pRef, pFiles, pProductID, null);
  }

  public void Set(BG_TJFRef pRef, BG_TFileInfo[] pFiles, String pProductID, AT_TTicket pTicket)
  {
    BGUtilities.setGlobalBusyOn(getContentPane());
    try
    {
      this.mModel.Set(pRef, pFiles, pProductID, pTicket);
      updateTicketBrowserPanel();
      updateLaunchSeparateWFsLaunchOption(pFiles);
    }
    finally
    {
      BGUtilities.setGlobalBusyOff(getContentPane());
    }
  }
  
  public void SetTaskLauncher(TGFS_ITaskLauncher pTaskLauncher)
  {
    this.mModel.iMain.SetTaskLauncher(pTaskLauncher);
  }

  public void monitorTask(String pTaskID)
  {
    try
    {
      this.mFavoritesBar.setVisible(false);
      this.mToggleFavoritesBarAction.setEnabled(false);
      this.mToggleFavoritesBarAction.update();
      this.mSideBarSplitter.setRightComponentVisible(false);
      this.mToggleTasksPanelAction.setEnabled(false);
      this.mToggleTasksPanelAction.update();
      this.mFindAction.setEnabled(false);
      this.mSearchAction.setEnabled(false);
      this.mToggleTicketBrowserAction.setEnabled(false);
      this.mToggleTicketInspectorAction.setEnabled(false);
      this.mToggleQueueAction.setEnabled(true);
      this.mOpenLogAction.setEnabled(true);
      this.mTaskID = pTaskID;
      for (int i = 0; i < this.mWorkflowPanels.size(); i++)
      {
        TGFS_TSWFTPanel lPanel = (TGFS_TSWFTPanel)this.mWorkflowPanels.get(i);
        boolean lReferencedWorkflow = false;
        // A node entry may be null; its panel then gets monitor privileges for a non-referenced
        // workflow.
        TGFS_TBSTaskNode lNextNode = (TGFS_TBSTaskNode)this.mNodes.get(i);
        if (lNextNode != null)
        {
            lReferencedWorkflow  = lNextNode.hasReferencedTicketSpec();
        }
        lPanel.getHandler().stopMonitoring();
        lPanel.getHandler().setPrivileges(new WFE_TMonitorPrivileges(lReferencedWorkflow));
      }
      AT_TTicket lTicket = this.mModel.iMain.getOptionsModel().getCurrentTicket();
      this.mWorkflowPanel.getHandler().monitorTask(pTaskID, lTicket);
      // The listeners are registered only once, so calling monitorTask again does not add
      // duplicate handlers.
      if (this.mTaskStatusChangedHandler == null)
      {
        this.mTaskStatusChangedHandler = new TaskStatusChangedHandler();
        this.mWorkflowPanel.getHandler().addStatusChangedListener(this.mTaskStatusChangedHandler);
      }
      if (this.mTodoHandler == null)
      {
        this.mTodoHandler = new TodoHandler();
        this.mWorkflowPanel.getHandler().addTodoListener(this.mTodoHandler);
      }
      
      TGFS_TTaskStatus lStatus = this.mWorkflowPanel.getHandler().getTaskStatus(pTaskID);
      
      this.mStatusBar.setStatus(lStatus);
      this.mMonitorBar.setVisible(true);
      this.mStatusBar.setVisible(true);
      // swap live and stored undo managers while monitoring
      List lTmp = this.mStoredUndoManagers;
      this.mStoredUndoManagers = this.mUndoManagers;
      this.mUndoManagers = lTmp;
      this.mShowTodoDialogAction.setTodos(this.mWorkflowPanel.getHandler().getTodos());
      
      this.mHoldAction.setStatus(lStatus);
      this.mReleaseAction.setStatus(lStatus);

      this.mCancelAction.setEnabled(!lStatus.getTaskInfo().containsKey("Finished"));
      this.mEditTicketAction.setEnabled(!TGFS_TUtl.isShuttleMode());
      this.mUndoAction.updateUndoState();
      this.mRedoAction.updateRedoState();
    }
    catch (Exception localException)
    {
      // Failures are printed and not rethrown.
      localException.printStackTrace();
    }
  }

  public void stopMonitoring()
  {
    this.mFavoritesBar.setVisible(this.mWorkflowPanel.getHandler().getPreferences().isFavoritesVisible());
    this.mToggleFavoritesBarAction.setEnabled(true);
    this.mToggleFavoritesBarAction.update();
    this.mSideBarSplitter.setRightComponentVisible(this.mWorkflowPanel.getHandler().getPreferences().isTasksVisible());
    this.mToggleTasksPanelAction.setEnabled(true);
    this.mToggleTasksPanelAction.update();
    this.mFindAction.setEnabled(true);
    this.mSearchAction.setEnabled(true);
    this.mToggleTicketBrowserAction.setEnabled(true);
    this.mToggleTicketInspectorAction.setEnabled(true);
    this.mToggleQueueAction.setEnabled(false);
    this.mOpenLogAction.setEnabled(false);
    this.mMonitorBar.setVisible(false);
    this.mStatusBar.setVisible(false);
    for (TGFS_TSWFTPanel lPanel : this.mWorkflowPanels)
    {
      lPanel.getHandler().stopMonitoring();
    }
    // merge the edits made while monitoring into the stored undo managers
    boolean lChanges = false;
    // mStoredUndoManagers and mUndoManagers are index-aligned, and mUndoManagers must hold at
    // least as many entries as mStoredUndoManagers.
    for (int i = 0; i < this.mStoredUndoManagers.size(); i++)
    {
      BG_TUndoManager lStored = (BG_TUndoManager)this.mStoredUndoManagers.get(i);
      BG_TUndoManager lLive = (BG_TUndoManager)this.mUndoManagers.get(i);
      if (lLive.canUndo()) {
        lChanges = true;
      }
      lStored.addAll(lLive);
    }
    // Live managers are replaced with empty ones so the next monitoring session starts with no
    // undo history; after the swap below they become the stored list.
    for (int i = 0; i < this.mUndoManagers.size(); i++)
    {
      this.mUndoManagers.set(i, new BG_TUndoManager());
    }
    List lTmp = this.mStoredUndoManagers;
    this.mStoredUndoManagers = this.mUndoManagers;
    this.mUndoManagers = lTmp;
    // Any edit made while monitoring leaves the workflow dirty once monitoring ends.
    if (lChanges) {
      this.mWorkflowPanel.getHandler().setDirty(true);
    }
    this.mHoldAction.setStatus(null);
    this.mReleaseAction.setStatus(null);
    this.mCancelAction.setEnabled(false);
    this.mEditTicketAction.setEnabled(false);
    this.mUndoAction.updateUndoState();
    this.mRedoAction.updateRedoState();
    // Clearing the task ID makes TaskStatusChangedHandler ignore later status events.
    this.mTaskID = null;
  }

  public boolean isMonitoring()
  {
    return this.mWorkflowPanel.getHandler().isMonitoring();
  }

   void setProductIDs(String[] pIds)
   {
     this.mModel.iMain.setProductIDs(pIds);
     this.mWorkflowPanel.getModel().setProductIDs(pIds);
   }

  void setProductPartIDs( String[] pProductPartIDs )
  {
    this.mModel.iMain.setProductPartIDs( pProductPartIDs );
    this.mWorkflowPanel.getModel().setProductPartIDs( pProductPartIDs );
  }

  public void setFile2JobLinkerEnabled( boolean b )
  {
    mWorkflowPanel.setFile2JobLinkerEnabled( b );
  }

  void SetAvailableActionsFilter(TGFS_IAvailableActionsFilter pFilter)
  {
    this.mModel.iMain.getActions().SetAvailableActionsFilter(pFilter);
  }
  
  void AddPropertyChangeListener(PropertyChangeListener pListener)
  {
    this.mModel.addPropertyChangeListener(pListener);
  }

  void RemovePropertyChangeListener(PropertyChangeListener pListener)
  {
    this.mModel.removePropertyChangeListener(pListener);
  }
  
  AT_TTicket getTicket()
  {
	return this.mModel.iMain.getOptionsModel().getCurrentTicket();
  }
  
  TGFS_TSWFTPanel getSWFTPanel()
  {
	return this.mWorkflowPanel;
  }

  private void doLaunch()
  {
    // Runs from the last panel down to index 1, so deeper levels launch and write their cleaned
    // ticket into their node before shallower ones; index 0 is not handled here. mWorkflowPanels,
    // mModels and mNodes share the same indices.
    for (int i = this.mWorkflowPanels.size() - 1; i > 0; i--)
    {
      TGFS_TSWFTPanel lSuperPanel = (TGFS_TSWFTPanel)this.mWorkflowPanels.get(i);
      lSuperPanel.getHandler().launch();
      TGFS_TNewTaskModel lSubModel = (TGFS_TNewTaskModel)this.mModels.get(i);
      
      ((TGFS_TBSTaskNode)this.mNodes.get(i)).setTicket(TGFS_TTicket.CleanTicket(lSubModel.iMain.getOptionsModel().getCurrentTicket()), false, this.mWorkflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
    }
  }

  private void editTicket()
  {
    // Only the last node is edited. A null node, or one without a referenced ticket spec, just
    // ends monitoring.
    TGFS_TBSTaskNode lNodeToEdit = (TGFS_TBSTaskNode)this.mNodes.get(this.mNodes.size() - 1);
    if ((lNodeToEdit == null) || (!lNodeToEdit.hasReferencedTicketSpec()))
    {
      stopMonitoring();
      return;
    }
    BGUtilities.setGlobalBusyOn(this);
    try
    {
      AT_TTicket lTicket = null;
      if (lNodeToEdit.hasReferencedTicketSpec())
      {
        try
        {
          // The referenced ticket is loaded by name, and the node's public parameter values are
          // applied on top of it.
          lTicket = TGFS_TTicket.LoadTicket(lNodeToEdit.getTicket().Name());
          if (lTicket != null)
          {
            Map<String, String> lParamValues = lNodeToEdit.getPublicParams();
            if ((lParamValues != null) && (!lParamValues.isEmpty())) {
              try
              {
                getPublicParamHandler().applyParameterValues(lTicket, lParamValues);
              }
              catch (Exception lEx)
              {
                lEx.printStackTrace();
                // A failure to apply parameters is reported, but the loaded ticket is still
                // opened.
                Msg.error(this, "tgf.error.FailedToApplyPublicParamsForNode", new Object[] { lNodeToEdit.getName(), lEx });
              }
            }
          }
        }
        catch (Exception lEx)
        {
          lEx.printStackTrace();
        }
      }
      // If loading failed or returned null, the node's own ticket is used.
      if (lTicket == null) {
        lTicket = lNodeToEdit.getTicket();
      }
      Window lEditorFrame = null;
      // Only "swft" tickets open an editor, as a new frame of this type sharing this frame's proxy
      // provider.
      if ("swft".equals(lTicket.TaskName()) && lNodeToEdit.hasReferencedTicketSpec())
      {
          TGFS_TSWFTTaskFrame lWfEditor = new TGFS_TSWFTTaskFrame(this.mModel.iMain.GetProxyProvider());
          lWfEditor.Set(lTicket);
          lEditorFrame = lWfEditor;
      }
      // For other task types nothing is shown; the finally block still clears the busy state.
      if (lEditorFrame == null) {
        return;
      }
      BGUtilities.setLocationCentered(getOwner(), lEditorFrame);
      String lTitle = Loc.translate("tgf.bswfedit.editticof") + " " + lNodeToEdit.getName();
      if (lNodeToEdit.hasReferencedTicketSpec())
      {
    	  lTitle = lTitle + " (" + Loc.translate("tgf.bswfedit.refto") + " " + lNodeToEdit.getTicket().ShortName() + ")";
      }
      if ((lEditorFrame instanceof JDialog)) {
        ((JDialog)lEditorFrame).setTitle(lTitle);
      } else if ((lEditorFrame instanceof JFrame)) {
        ((JFrame)lEditorFrame).setTitle(lTitle);
      }
      lEditorFrame.setVisible(true);
    }
    finally
    {
      BGUtilities.setGlobalBusyOff(this);
    }
  }
  
  private void updateLaunchSeparateWFsLaunchOption(BG_TFileInfo[] pSelectedInfos)
  {
    try
    {
      // Exceptions are printed so that a failing job-folder check does not abort Set.
      updateLaunchSeparateWFsLaunchOption(pSelectedInfos, this.mWorkflowPanel.getHandler().getJobProxy(), this.mModel.iMain.GetTaskSubmitter());
    }
    catch (Exception lEx)
    {
      lEx.printStackTrace();
    }
  }
  
  /**
   * True when at least two entries with GetType() 0 are job folders. With zero or one such entry,
   * the proxy is never queried.
   */
  static boolean containsMultipleJobFolders(BG_TFileInfo[] pSelectedInfos, J_TProxy pJobProxy)
    throws Exception
  {
    List<BG_TFileInfo> lFolderInfos = new ArrayList();
    for (BG_TFileInfo lNextInfo : pSelectedInfos) {
      if (0 == lNextInfo.GetType()) {
        lFolderInfos.add(lNextInfo);
      }
    }
    int lJobFolderCount = 0;
    if (lFolderInfos.size() > 1)
    {
      Iterator<BG_TFileInfo> lInfoIter = lFolderInfos.iterator();
      // Stops after the second hit. For example, with five type-0 entries where the first two are
      // job folders, only two IsFolderOfJob calls are made and the result is true.
      while ((lJobFolderCount < 2) && (lInfoIter.hasNext())) {
        if (pJobProxy.IsFolderOfJob(((BG_TFileInfo)lInfoIter.next()).GetURL()) != null) {
          lJobFolderCount++;
        }
      }
    }
    return lJobFolderCount > 1;
  }
  
  static void updateLaunchSeparateWFsLaunchOption(BG_TFileInfo[] pSelectedInfos, J_TProxy pJobProxy, TGFS_TTaskSubmitter pTaskSubmitter)
    throws Exception
  {
    // The option is only ever set to TRUE here and is never cleared by this method.
    if (containsMultipleJobFolders(pSelectedInfos, pJobProxy)) {
      pTaskSubmitter.SetLaunchOption("launchOneTaskPerFile", Boolean.TRUE);
    }
  }
}
