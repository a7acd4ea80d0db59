package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TCommandAction;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarActionButton;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Editing frame for one task that keeps a stack of workflow levels, root at index 0 and the
 * current level last; the model, panel and undo-manager lists follow the same depth order.
 */
public class TGFS_TSWFTTaskFrame extends BG_TFrame implements BG_IFreeable {

    private static final String sAcDbg1 = "DBG1";
	private String mTaskID;
    private TGFS_TNewTaskModel mModel;
    private TGFS_TSWFTPanel mWorkflowPanel;
    /** A JPanel which is used to hold only a single workflow panel at any time */
    private JPanel mWorkflowContainer;


    /**
     * The models correspond to levels deep in the workflow hierarchy, from root to current level.
     * They will always have one more element than the number of subtasks because of the
     * existence of the root model that can't be a subtask of anything.
     */
    private java.util.List<TGFS_TNewTaskModel> mModels = new ArrayList<TGFS_TNewTaskModel>();
    
    /**
     * The workflow panels correspond to levels deep in the workflow hierarchy, from root to current level.
     * They will always have one more element than the number of subtasks because of the
     * existence of the root panel that can't be a subtask of anything.
     */
    private java.util.List<TGFS_TSWFTPanel> mWorkflowPanels = new ArrayList<TGFS_TSWFTPanel>();
    
    private java.util.List<TGFS_TBSTaskNode> mNodes = new ArrayList<TGFS_TBSTaskNode>();

    /**
	 * There will always be as many undo managers as there are depth levels in the current task hierarchy
	 * (same for the stored undo managers).
	 */
	private java.util.List<BG_TUndoManager> mUndoManagers = new ArrayList<BG_TUndoManager>();
	private java.util.List<BG_TUndoManager> mStoredUndoManagers = new ArrayList<BG_TUndoManager>();
	
	/**
	 * We remember the undo index when saving.
	 */
	private java.util.List<Integer> mSavedAtIndices = new ArrayList<Integer>();
    
    private TGFS_TFSTable mFilesPanel;
    private BG_TSplitPane mFilesPanelSplitter;
    private TGFS_TTicketFavoritesBar mFavoritesBar;
    private javax.swing.JPanel mFavoritesBarSplitter; 
    private TGFS_TTaskStatusBar mStatusBar;
    private javax.swing.JToolBar mMonitorBar;
    private TGFS_TSWFTPathBar mPathBar;
    private TGFS_TTicketBrowserPanel mTicketsPanel;
    private TGFS_TSWFTValidatePanel mValidatePanel;
    private TGFS_TSWFTResourcesPanel mResourcesPanel;
    private TGFS_TSWFTSearchPanel mSearchPanel;
    private BG_TSplitPane mSideBarSplitter;
    private TGFS_TTicketBrowserDialog mTicketBrowserDialog;
    private TGFS_TTicketPropertiesPalette mTicketPropertiesDialog;
    private BG_TToolbarActionButton mActionButton;

    private JButton mLaunchButton;
    private JButton mLaunchAndMonitorButton;
    private JButton mSubmitAndMonitorButton;
    
    private JButton mDeleteButton;
    private JButton mToggleBrowser;
    private JButton mSearchButton;
    
    private boolean mDisposeWindowOnLaunch = true;
    
    private ToggleFavoritesBarAction mToggleFavoritesBarAction;
    private ToggleTasksPanelAction mToggleTasksPanelAction;
    private ToggleValidatePanelAction mToggleValidatePanelAction;
    private ToggleResourcesPanelAction mToggleResourcesPanelAction;
    private ToggleSearchPanelAction mToggleSearchPanelAction;
    private TogglePropertiesDialogAction mTogglePropertiesDialogAction;
    private Action mToggleTicketInspectorAction;
    private TGFS_TSWFTTaskFrame.ToggleTicketBrowserAction mToggleTicketBrowserAction;
    private ToggleQueueVisibilityAction mToggleQueueAction;
    private ToggleStickyNotesAction mToggleStickyNotesAction;
    private ToggleGridAction mToggleGridAction;
    private SnapToGridAction mSnapToGridAction;
    
    private SearchAction mFindAction;
    private SearchAction mSearchAction;
    
    private OpenLogAction mOpenLogAction;
    private HoldAction mHoldAction;
    private ReleaseAction mReleaseAction;
    private CancelAction mCancelAction;
    
    private AbstractAction mEditTicketAction = new TGFS_TSWFTTaskFrame.EditTicketAction();
    private BG_TCommandAction mDeleteAction;
    private BG_TCommandAction mEditAction;
    private BG_TCommandAction mCutAction;
    private BG_TCommandAction mCopyAction;
    private BG_TCommandAction mPasteAction;
    private UndoAction mUndoAction = new UndoAction();
    private RedoAction mRedoAction = new RedoAction();
    private OpenParentAction mOpenParentAction = new OpenParentAction();
    
    private UndoableEditHandler mUndoableEditHandler = new UndoableEditHandler();
    private ShowTodoDialogAction mShowTodoDialogAction;
    private TaskRelaunchedHandler mTaskRelaunchedHandler = new TaskRelaunchedHandler();
    private SubTaskLaunchedHandler mSubTaskLaunchedHandler = new SubTaskLaunchedHandler();
    private TaskStatusChangedHandler mTaskStatusChangedHandler;
    private TodoHandler mTodoHandler;
    private StickyNotesVisibilityChangedHandler mStickyNotesVisibilityChangedHandler = new StickyNotesVisibilityChangedHandler();
    private GridVisibilityChangedHandler mGridVisibilityChangedHandler = new GridVisibilityChangedHandler();
    private SnapToGridEnabledChangedHandler mSnapToGridEnabledChangedHandler = new SnapToGridEnabledChangedHandler(); 

    private PreferencesChangedHandler iPreferencesChangedHandler = new PreferencesChangedHandler();
    private TGFS_TSWFTTaskNodeHandler mTaskNodeHandler; 
    private boolean mLaunchSeparateWFs = false;
    private LaunchAndMonitorAction mLaunchAndMonitorAction;
    private LaunchSeparateWFsListener mLaunchSeparateWFsListener; 

    private PL_TProxyProvider iProxyProvider;
	private TGFS_TSWFTPublicParamHandler iPublicParamHandler;

    public TGFS_TSWFTTaskFrame( PL_TProxyProvider inProviderToUse )
    {
        // No owner window; the frame can be closed.
        this(null, true, inProviderToUse);
    }

    TGFS_TSWFTTaskFrame(java.awt.Frame owner, boolean closeable, final PL_TProxyProvider inProviderToUse )
    {
        // Shuttle mode is read from TGFS_TUtl at construction time.
        this(owner, closeable, inProviderToUse, TGFS_TUtl.isShuttleMode());
    }


    private class EditTicketAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        public EditTicketAction()
        {
            putValue(NAME, Loc.translate("tgf.menu.editticket")); //$NON-NLS-1$
            // Starts disabled until something else enables it.
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent inEvent)
        {
            editTicket();
        }
    }

    

    private class CancelAction extends AbstractAction
    {
        public CancelAction()
        {
            putValue(NAME, Loc.translate("tgf.bswfedit.action.cancel")); //$NON-NLS-1$
            // Starts disabled; the task status handler enables it while the task is not finished.
            setEnabled(false);
        }
        
        public void actionPerformed(ActionEvent inEvent)
        {
            try
            {
				// Without a task ID there is nothing to cancel, so no request is sent.
				if (mTaskID != null)
				{
				    mWorkflowPanel.getHandler().getTMProxy().CancelTask(mTaskID);
				}
			}
            catch (Exception e)
            {
				// A failed cancel request is only printed, and the action stays as it was.
				e.printStackTrace();
			}
        }
    }

	
	private class OpenParentAction extends AbstractAction
	{
		
		public OpenParentAction()
		{
			// Up arrow with the menu shortcut modifier on Mac OS X and with Alt elsewhere.
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP,
					BG_TSystem.MAC_OS_X ?
							Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
							: KeyEvent.ALT_DOWN_MASK));
		}

		@Override
        public void actionPerformed(ActionEvent e)
		{
			// A parent level exists only when more than the root panel is present.
			if (mWorkflowPanels.size() > 1)
			{
				// Index size-2 is the direct parent of the current level. For example, with 3
				// panels (root, subtask, sub-subtask) this opens index 1. With only the root level
				// shown the action does nothing.
				setLevelIndex(mWorkflowPanels.size() - 2);
			}
		}
	}


	private class StickyNotesVisibilityChangedHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            if ("stickyNotesVisible".equals(evt.getPropertyName()))
            {
				if (mWorkflowPanels.size() > 1)
				{
					// The last panel, the current level, is skipped, so only ancestor levels get
					// the new value. For example, with 3 panels indices 0 and 1 are updated.
					for (int i = 0; i < mWorkflowPanels.size() - 1; i++)
					{
						TGFS_TSWFTPanel panel = mWorkflowPanels.get(i);
						// The new value must be a non-null Boolean, or the cast or unboxing
						// throws.
						panel.getHandler().setStickyNotesVisible(
								((Boolean) evt.getNewValue()).booleanValue());
					}
				}
				mToggleStickyNotesAction.update();
            }
        }
    }

    private class GridVisibilityChangedHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            if ("gridVisible".equals(evt.getPropertyName()))
            {
				if (mWorkflowPanels.size() > 1)
				{
					// As for sticky notes, only the ancestor levels are updated, never the last
					// panel.
					for (int i = 0; i < mWorkflowPanels.size() - 1; i++)
					{
						TGFS_TSWFTPanel panel = mWorkflowPanels.get(i);
						panel.getHandler().setGridVisible(
								((Boolean) evt.getNewValue()).booleanValue());
					}
				}
                mToggleGridAction.update();
            }
        }
    }

    private class TaskStatusChangedHandler implements TGFS_TSWFTTaskMonitor.TaskStatusChangedListener
    {
        @Override
        public void statusChanged(TGFS_TSWFTTaskMonitor.TaskStatusChangedEvent inEvent)
        {
            // Events for other tasks are ignored, and nothing matches while no task ID is set. The
            // event's task ID must not be null.
            if(inEvent.getTaskID().equals(mTaskID))
            {
                // Status bar, hold, release and cancel follow the same status. Cancel stays
                // enabled until the task info holds a "Finished" key.
                TGFS_TTaskStatus status = inEvent.getStatus();
                mStatusBar.setStatus(status);
                mHoldAction.setStatus(status);
                mReleaseAction.setStatus(status);
                // if status contains finished entry disable cancel action
                mCancelAction.setEnabled(!status.getTaskInfo().containsKey("Finished"));
            }
        }
    }

    
    private class TodoHandler implements TGFS_TSWFTTaskMonitor.TodoListener
    {
        public void todoAdded(TGFS_TSWFTTaskMonitor.TodoEvent inEvent)
        {
            // The list is always reread from the current workflow panel's handler rather than
            // taken from the event.
            mShowTodoDialogAction.setTodos(mWorkflowPanel.getHandler().getTodos());
        }

        public void todoRemoved(TGFS_TSWFTTaskMonitor.TodoEvent inEvent)
        {
            mShowTodoDialogAction.setTodos(mWorkflowPanel.getHandler().getTodos());
        }

        public void todoUpdated(TGFS_TSWFTTaskMonitor.TodoEvent inEvent)
        {
        }
    }
}
