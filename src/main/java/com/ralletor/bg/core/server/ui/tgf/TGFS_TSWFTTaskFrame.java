/*
 * Runs a Swing frame that edits a workflow ticket and, after a launch, monitors the resulting
 * task, opening child workflows as deeper levels inside the same window. Opening a child through
 * openChildWorkflow pushes one entry onto six parallel lists: models, panels, nodes, live undo
 * managers, stored undo managers and saved indices. Going back up through setLevelIndex writes
 * each deeper level's ticket into its parent node and truncates all six lists together. Most
 * actions read the last entry as the shown level, while preferences, dirty state, monitoring and
 * launch go through the root panel at index 0. A launch action runs doLaunch so open levels are
 * written back; TaskQueuedHandler then either disposes the frame or calls monitorTask, which swaps
 * the live and stored undo managers until stopMonitoring merges them back.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.tgf.TGFS_TSWFTHandler.TGFS_TSWFTToken;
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
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TGradientSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPathBar;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarContainer;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconButton;
import com.ralletor.bg.core.server.ui.general.BG_TWindowMenu;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.dorviza.wf.editor2.WFE_IViewOptions;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.dorviza.wf.editor2.privileges.WFE_TMonitorPrivileges;
import java.awt.Window;
import java.util.Iterator;
import java.util.Map;
import javax.swing.JDialog;
import javax.swing.JFrame;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TSaveChangesAlertDialog;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.wf.editor2.model.WFE_TInputChannel;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wf.ui.WFE_TApplication;
import com.dorviza.wf.ui.WFE_TApplicationHandler;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.Vector;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import java.awt.event.InputEvent;
import java.util.Collections;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import com.ralletor.bg.core.server.monitor.application.dialogs.DetailsDialog;
import com.ralletor.bg.core.server.monitor.application.dialogs.LogDialog;
import com.ralletor.bg.core.server.todo.todolist.TD_TPilotPlugin;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.tgf.ticketexchange.TE_TWorker;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Hashtable;
import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.undo.UndoManager;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;


/**
 * Editing frame for one task that keeps a stack of workflow levels, root at index 0 and the
 * current level last; the model, panel and undo-manager lists follow the same depth order.
 *
 * Task editor frame. Index 0 of the per-level lists is the top-level workflow, and entries after
 * it belong to opened sub-workflow levels.
 *
 * Frame for editing a workflow ticket and, after monitorTask, for monitoring its task. Per-level
 * models, panels, nodes and undo managers are kept in parallel lists.
 *
 * Frame showing a workflow task, with navigation between nested workflow levels.
 *
 * Frame that edits or monitors one workflow task, with child workflows opened as deeper levels.
 * The per-level lists below run in parallel, index 0 is the top level and the last element is the
 * innermost open level.
 *
 * Task frame with one or more workflow panels, a side bar whose single right slot holds the tasks,
 * validate, resources or search panel, and actions to hold, release, cancel or relaunch the task.
 *
 * Frame that edits a workflow task. mWorkflowPanels, mUndoManagers and mSavedAtIndices are read
 * from their last entry, which is the active one.
 */
public class TGFS_TSWFTTaskFrame extends BG_TFrame implements BG_IFreeable {

    private static final String sAcDbg1 = "DBG1";
	/**
	 * ID of the monitored task, set by monitorTask and reset to null at the end of stopMonitoring.
	 * The hold, release, cancel and to-do actions send nothing while it is null, and the status
	 * handler matches events against it.
	 */
	private String mTaskID;
    /**
     * Model of the root level and also mModels.get(0); its iMain supplies the options model, task
     * submitter, proxy provider and notification model used by the whole frame, whichever level is
     * shown.
     */
    private TGFS_TNewTaskModel mModel;
    /**
     * Root-level panel, which stays at mWorkflowPanels.get(0) because setLevelIndex never
     * truncates below index 0. isMonitoring, the stored preferences and the dirty flag are read
     * through its handler even while a child level is shown.
     */
    private TGFS_TSWFTPanel mWorkflowPanel;
    /** A JPanel which is used to hold only a single workflow panel at any time */
    private JPanel mWorkflowContainer;


    /**
     * The models correspond to levels deep in the workflow hierarchy, from root to current level.
     * They will always have one more element than the number of subtasks because of the
     * existence of the root model that can't be a subtask of anything.
     */
    private java.util.List<TGFS_TNewTaskModel> mModels = new ArrayList<TGFS_TNewTaskModel>();
    
	/** The workflow panels. */
    /**
     * The workflow panels correspond to levels deep in the workflow hierarchy, from root to current level.
     * They will always have one more element than the number of subtasks because of the
     * existence of the root panel that can't be a subtask of anything.
     *
	 * Parallel stacks, one entry per open workflow level: the last entry is the level being shown
	 * and index 0 is the outermost. All three must grow and shrink together, because every action
	 * indexes them with size() - 1.
     */
    private java.util.List<TGFS_TSWFTPanel> mWorkflowPanels = new ArrayList<TGFS_TSWFTPanel>();
    
    /**
     * Task node per level, in the same order as mWorkflowPanels: entry i is the node, inside the
     * workflow of level i-1, whose ticket level i edits. Entry 0 is null because the root has no
     * parent node, so monitorTask, getWorkflowPath, getWorkflowName and SubTaskLaunchedHandler
     * test for null.
     */
    private java.util.List<TGFS_TBSTaskNode> mNodes = new ArrayList<TGFS_TBSTaskNode>();

    /**
	 * There will always be as many undo managers as there are depth levels in the current task hierarchy
	 * (same for the stored undo managers).
	 */
	private java.util.List<BG_TUndoManager> mUndoManagers = new ArrayList<BG_TUndoManager>();
	/**
	 * Second set of undo managers, one per level. monitorTask and stopMonitoring swap it with
	 * mUndoManagers, so edits recorded while monitoring land in separate managers until
	 * stopMonitoring appends them to the others.
	 */
	private java.util.List<BG_TUndoManager> mStoredUndoManagers = new ArrayList<BG_TUndoManager>();
	
	/**
	 * We remember the undo index when saving.
	 *
	 * Per level, the undo index at which the workflow was last saved, or -1 once that state can no
	 * longer be reached by undo or redo.
	 *
     * The entries pair with mUndoManagers by position. A negative entry means there is no saved
     * position to return to.
	 *
	 * Undo index at which each level was last saved. A negative value means no undo state matches
	 * the saved document, so that level cannot become clean again through undo or redo.
	 */
	private java.util.List<Integer> mSavedAtIndices = new ArrayList<Integer>();
    
    /**
     * Table of the task's input files; it sits on top of mFilesPanelSplitter and its selection
     * model is reported to the root model in the constructor.
     */
    private TGFS_TFSTable mFilesPanel;
    /**
     * Top/bottom split with the files table above; whether the top is visible is saved as the
     * files-visible preference.
     */
    private BG_TSplitPane mFilesPanelSplitter;
    private TGFS_TTicketFavoritesBar mFavoritesBar;
    /**
     * Page box that stacks the search scope bar above the monitor panel; it forms the bottom
     * component of mFilesPanelSplitter.
     */
    private javax.swing.JPanel mFavoritesBarSplitter; 
    /**
     * Status bar above the workflow area, made visible only by monitorTask and hidden again by
     * stopMonitoring.
     */
    private TGFS_TTaskStatusBar mStatusBar;
    /**
     * Toolbar under the side-bar split holding the edit-ticket, hold, release, cancel, details and
     * to-do buttons; visible only while monitoring.
     */
    private javax.swing.JToolBar mMonitorBar;
    /**
     * Bar with one entry per open level; the constructor hides it and setLevelIndex shows it only
     * when a level below the root is open.
     */
    private TGFS_TSWFTPathBar mPathBar;
    /**
     * The tasks, validate, resources and search panels take turns in the one right slot of
     * mSideBarSplitter; the toggle actions compare the slot's component with these fields by
     * identity.
     */
    private TGFS_TTicketBrowserPanel mTicketsPanel;
    private TGFS_TSWFTValidatePanel mValidatePanel;
    private TGFS_TSWFTResourcesPanel mResourcesPanel;
    private TGFS_TSWFTSearchPanel mSearchPanel;
    /**
     * Left side holds mWorkflowContainer, right side holds whichever side panel was shown last;
     * its right-visible flag is what the tasks-visible preference stores.
     */
    private BG_TSplitPane mSideBarSplitter;
	/** The ticket browser dialog. */
    private TGFS_TTicketBrowserDialog mTicketBrowserDialog;
    /**
     * Properties palette, created on the first use of TogglePropertiesDialogAction and reused
     * afterwards.
     */
    private TGFS_TTicketPropertiesPalette mTicketPropertiesDialog;
    /**
     * Tools button whose popup is an ActionMenu, rebuilt each time it opens.
     */
    private BG_TToolbarActionButton mActionButton;

    private JButton mLaunchButton;
    private JButton mLaunchAndMonitorButton;
    private JButton mSubmitAndMonitorButton;
    
    private JButton mDeleteButton;
    private JButton mToggleBrowser;
    private JButton mSearchButton;
    
    /**
     * Set by each launch action just before it delegates: true makes TaskQueuedHandler close the
     * frame after the task is queued, false keeps it open and switches to monitoring.
     */
    private boolean mDisposeWindowOnLaunch = true;
    
    private ToggleFavoritesBarAction mToggleFavoritesBarAction;
    private ToggleTasksPanelAction mToggleTasksPanelAction;
    private ToggleValidatePanelAction mToggleValidatePanelAction;
    private ToggleResourcesPanelAction mToggleResourcesPanelAction;
    private ToggleSearchPanelAction mToggleSearchPanelAction;
    private TogglePropertiesDialogAction mTogglePropertiesDialogAction;
    /**
     * Toggle for the ticket inspector, obtained from TGFS_TSWFTTicketInspector with a provider
     * that always answers the shown level's handler.
     */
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
    
    /**
     * Opens the referenced ticket of the shown node in another frame; disabled until monitorTask
     * enables it outside shuttle mode.
     */
    private AbstractAction mEditTicketAction = new TGFS_TSWFTTaskFrame.EditTicketAction();
    private BG_TCommandAction mDeleteAction;
    private BG_TCommandAction mEditAction;
    private BG_TCommandAction mCutAction;
    private BG_TCommandAction mCopyAction;
    private BG_TCommandAction mPasteAction;
    /**
     * Undo, redo and open-parent actions are built as field initializers; their constructors only
     * set names, keys and the enabled flag, so they run safely before the level lists get their
     * root entry.
     */
    private UndoAction mUndoAction = new UndoAction();
    private RedoAction mRedoAction = new RedoAction();
    private OpenParentAction mOpenParentAction = new OpenParentAction();
    
    /**
     * One handler shared by every level's workflow handler, the notification model and the
     * properties palette; it records each edit into the manager of the last level.
     */
    private UndoableEditHandler mUndoableEditHandler = new UndoableEditHandler();
    private ShowTodoDialogAction mShowTodoDialogAction;
    /**
     * Shared by all level handlers; openChildWorkflow registers the same instances on each new
     * child handler.
     */
    private TaskRelaunchedHandler mTaskRelaunchedHandler = new TaskRelaunchedHandler();
    private SubTaskLaunchedHandler mSubTaskLaunchedHandler = new SubTaskLaunchedHandler();
    /**
     * Created on the first monitorTask call and registered once, so calling monitorTask again does
     * not add a second listener.
     */
    private TaskStatusChangedHandler mTaskStatusChangedHandler;
    private TodoHandler mTodoHandler;
    /**
     * These three handlers are moved from panel to panel by openChildWorkflow and setLevelIndex,
     * so only the shown level's handler reports to them.
     */
    private StickyNotesVisibilityChangedHandler mStickyNotesVisibilityChangedHandler = new StickyNotesVisibilityChangedHandler();
    private GridVisibilityChangedHandler mGridVisibilityChangedHandler = new GridVisibilityChangedHandler();
    private SnapToGridEnabledChangedHandler mSnapToGridEnabledChangedHandler = new SnapToGridEnabledChangedHandler(); 

    /**
     * Listens to the root preferences for favorites changes; removed again in BGFree.
     */
    private PreferencesChangedHandler iPreferencesChangedHandler = new PreferencesChangedHandler();
    /**
     * Node listener bound to the root handler at construction and then moved to whichever level is
     * shown.
     */
    private TGFS_TSWFTTaskNodeHandler mTaskNodeHandler; 
    /**
     * Mirror of the "launchOneTaskPerFile" launch option; when true the launch-and-monitor action
     * is disabled.
     */
    private boolean mLaunchSeparateWFs = false;
    private LaunchAndMonitorAction mLaunchAndMonitorAction;
    private LaunchSeparateWFsListener mLaunchSeparateWFsListener; 

    /**
     * Provider passed to the constructor; getPublicParamHandler builds its handler from it on
     * first use.
     */
    private PL_TProxyProvider iProxyProvider;
	private TGFS_TSWFTPublicParamHandler iPublicParamHandler;

    /**
     * Public entry point: no owner frame and closeable, with shuttle mode taken from TGFS_TUtl.
     */
    public TGFS_TSWFTTaskFrame( PL_TProxyProvider inProviderToUse )
    {
        this(null, true, inProviderToUse);
    }

    TGFS_TSWFTTaskFrame(java.awt.Frame owner, boolean closeable, final PL_TProxyProvider inProviderToUse )
    {
        this(owner, closeable, inProviderToUse, TGFS_TUtl.isShuttleMode());
    }


    /**
     * Action behind the monitor bar's edit button; it calls editTicket, which works on the last
     * entry of mNodes.
     */
    private class EditTicketAction extends AbstractAction
    {
		/** Default serial version ID. */
        private static final long serialVersionUID = 1L;

		/**
		 * Constructor.
		 */
        public EditTicketAction()
        {
            putValue(NAME, Loc.translate("tgf.menu.editticket")); //$NON-NLS-1$
            setEnabled(false);
        }

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
        public void actionPerformed(ActionEvent inEvent)
        {
            editTicket();
        }
}

	/**
	 * Shows or hides the ticket browser dialog, creating it on first use.
	 */
	private class ToggleTicketBrowserAction extends AbstractAction {
		ToggleTicketBrowserAction() {
			super();
			putValue(Action.NAME, Loc.translate("tgf.tb.tics"));
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Built once, bound to the ticket monitor registered for the root model's proxy
			// provider and filled with the task list and current job folder; later clicks only
			// flip its visibility.
			if (mTicketBrowserDialog == null) {
				// create it
				mTicketBrowserDialog =
						new TGFS_TTicketBrowserDialog(
								TGFS_TSWFTTaskFrame.this,
								TGFS_TTicketMonitor.getRegisteredInstance(mModel.iMain.GetProxyProvider()));

				// Filled by FillWithAllActions with the task names, the second argument being
				// false, the same call updateTicketBrowserPanel makes for the side panel.
				Vector _action = new Vector();
				TGFS_TActions.FillWithAllActions(_action, false);
				mTicketBrowserDialog.SetTasks(_action, mModel.iMain.GetCurrJobFolder());
			}

			mTicketBrowserDialog.setVisible(!mTicketBrowserDialog.isVisible());
		}
	}

	//toggling the side panels
	private class ToggleTasksPanelAction extends AbstractAction {
		/**
		 * Shows or hides the tasks panel in the side bar's single right slot.
		 */
		ToggleTasksPanelAction() {
			super();
			putValue(Action.NAME, Loc.translate("tgf.menu.hidetasks" ));
		}
		
		/**
		 * The label says hide only when the slot is visible and holds the tasks panel; with
		 * another side panel showing, it reads show even though the slot is open.
		 */
		public void update() {
			if (mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mTicketsPanel) {
				putValue(Action.NAME, Loc.translate("tgf.menu.hidetasks" ));		
			}
			else {
				putValue(Action.NAME, Loc.translate("tgf.menu.showtasks" ));
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// toggle
			if (mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mTicketsPanel) {
				// hide
				mSideBarSplitter.setRightComponentVisible(false);
			} else {
				// show
				mSideBarSplitter.setRightComponent(mTicketsPanel);
				mSideBarSplitter.setRightComponentVisible(true);
			}
			// All four side-panel toggles re-read the slot, because showing one panel changes what
			// the other three labels must say.
			mToggleValidatePanelAction.update();
			mToggleResourcesPanelAction.update();
			mToggleSearchPanelAction.update();
			mToggleTasksPanelAction.update();
			// The scope bar belongs to the search panel, so it is hidden whenever any other side
			// panel is toggled.
			mSearchPanel.getScopeBar().setVisible(false);
			
			// The preference records only whether the slot is open, not which panel fills it, so
			// each of the four toggles writes the same flag.
			mWorkflowPanel.getHandler().getPreferences().setTasksVisible( mSideBarSplitter.isRightComponentVisible() );
		}
	}

	/**
	 * Shows or hides the validation warnings panel in the side bar's right slot.
	 */
	private class ToggleValidatePanelAction extends AbstractAction {
		ToggleValidatePanelAction() {
			super();
			putValue(Action.NAME, Loc.translate("tgf.menu.hidewarnings" ));
		}
		
		/**
		 * Same rule as the tasks toggle: hide only while the validate panel is both in the slot
		 * and visible.
		 */
		public void update() {
			if (mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mValidatePanel) {
				putValue(Action.NAME, Loc.translate("tgf.menu.hidewarnings" ));
			}
			else {
				putValue(Action.NAME, Loc.translate("tgf.menu.showwarnings" ));				
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// toggle
			if (mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mValidatePanel) {
				// hide
				mSideBarSplitter.setRightComponentVisible(false);
			} else {				
				// show
				doLaunch();
				// A fresh WorkflowContext lets the panel open a child or parent level of this
				// frame by a slash-separated path.
				mValidatePanel.setSWFTContext( new WorkflowContext() );
				// The root handler is always given, under the path "swft" and the ticket's short
				// name.
				mValidatePanel.setSWFTHandler( mWorkflowPanels.get( 0 ).getHandler(), "swft", getTicket().ShortName() );
				// Below the root the shown level is set as well, with the path and name built from
				// mNodes, for example "swft/n1" and "Ticket/Step" at depth one.
				if( mWorkflowPanels.size() > 1 )
					mValidatePanel.setSWFTHandler( mWorkflowPanels.get( mWorkflowPanels.size() - 1 ).getHandler(), getWorkflowPath(), getWorkflowName() );

				mSideBarSplitter.setRightComponent(mValidatePanel);
				mSideBarSplitter.setRightComponentVisible(true);
				// Refreshed after the panel is in the slot and bound to the handlers.
				mValidatePanel.refresh();
			}
			mToggleValidatePanelAction.update();
			mToggleResourcesPanelAction.update();
			mToggleSearchPanelAction.update();
			mToggleTasksPanelAction.update();
			mSearchPanel.getScopeBar().setVisible(false);
			
			mWorkflowPanel.getHandler().getPreferences().setTasksVisible( mSideBarSplitter.isRightComponentVisible() );
		}
	}

	/**
	 * Shows or hides the resources panel, with the same slot and handler rules as the validate
	 * toggle.
	 */
	private class ToggleResourcesPanelAction extends AbstractAction {
		ToggleResourcesPanelAction() {
			super();
			putValue(Action.NAME, Loc.translate("tgf.menu.hideresources" ));
		}
		
		public void update() {
			if (mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mResourcesPanel) {
				putValue(Action.NAME, Loc.translate("tgf.menu.hideresources" ));
			}
			else {
				putValue(Action.NAME, Loc.translate("tgf.menu.showresources" ));				
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// toggle
			if (mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mResourcesPanel) {
				// hide
				mSideBarSplitter.setRightComponentVisible(false);
			} else {
				// show
				doLaunch();
				// Like the validate panel, the resources panel gets the root handler and, below
				// the root, the shown level's handler, after doLaunch has written child levels
				// back.
				mResourcesPanel.setSWFTContext( new WorkflowContext() );
				mResourcesPanel.setSWFTHandler( mWorkflowPanels.get( 0 ).getHandler(), "swft", getTicket().ShortName() );
				if( mWorkflowPanels.size() > 1 )
					mResourcesPanel.setSWFTHandler( mWorkflowPanels.get( mWorkflowPanels.size() - 1 ).getHandler(), getWorkflowPath(), getWorkflowName() );
				
				// Unlike the validate panel, no refresh is requested after it is placed.
				mSideBarSplitter.setRightComponent(mResourcesPanel);
				mSideBarSplitter.setRightComponentVisible(true);
			}
			mToggleValidatePanelAction.update();
			mToggleResourcesPanelAction.update();
			mToggleSearchPanelAction.update();
			mToggleTasksPanelAction.update();
			mSearchPanel.getScopeBar().setVisible(false);
			
			mWorkflowPanel.getHandler().getPreferences().setTasksVisible( mSideBarSplitter.isRightComponentVisible() );
		}
	}

	/**
	 * Shows or hides the search panel, which, unlike the other side panels, also controls the
	 * scope bar stacked above the monitor panel.
	 */
	private class ToggleSearchPanelAction extends AbstractAction {
		ToggleSearchPanelAction() {
			super();
			putValue(Action.NAME, Loc.translate("tgf.menu.hidesearch" ));
		}
		
		public void update() {
			if (mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mSearchPanel) {
				putValue(Action.NAME, Loc.translate("tgf.menu.hidesearch" ));
			}
			else {
				putValue(Action.NAME, Loc.translate("tgf.menu.showsearch" ));				
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// toggle
			if (mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mSearchPanel) {
				// hide
				mSideBarSplitter.setRightComponentVisible(false);
				// Hiding search also hides its scope bar; the other toggles hide it on every
				// action.
				mSearchPanel.getScopeBar().setVisible(false);
			} else {
				// show
				doLaunch();
				// Context and handlers are set in the same order as for the validate and resources
				// panels.
				mSearchPanel.setSWFTContext( new WorkflowContext() );
				mSearchPanel.setSWFTHandler( mWorkflowPanels.get( 0 ).getHandler(), "swft", getTicket().ShortName() );
				if( mWorkflowPanels.size() > 1 )
					mSearchPanel.setSWFTHandler( mWorkflowPanels.get( mWorkflowPanels.size() - 1 ).getHandler(), getWorkflowPath(), getWorkflowName() );

				mSideBarSplitter.setRightComponent(mSearchPanel);
				mSideBarSplitter.setRightComponentVisible(true);
				// The scope bar appears only together with the search panel.
				mSearchPanel.getScopeBar().setVisible(true);
			}
			mToggleValidatePanelAction.update();
			mToggleResourcesPanelAction.update();
			mToggleSearchPanelAction.update();
			mToggleTasksPanelAction.update();
			
			// save the preferences
			mWorkflowPanel.getHandler().getPreferences().setTasksVisible( mSideBarSplitter.isRightComponentVisible() );
		}
	}

    

	/**
	 * Cancel action.<br>
	 * Cancels the current task.
	 */
    private class CancelAction extends AbstractAction
    {
		/**
		 * Constructor.
		 */
        public CancelAction()
        {
            putValue(NAME, Loc.translate("tgf.bswfedit.action.cancel")); //$NON-NLS-1$
            setEnabled(false);
        }
        
		/**
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
        public void actionPerformed(ActionEvent inEvent)
        {
            // Nothing is sent without a task ID; any proxy failure is printed and the enabled
            // state stays unchanged.
            try
            {
				if (mTaskID != null)
				{
				    mWorkflowPanel.getHandler().getTMProxy().CancelTask(mTaskID);
				}
			}
            catch (Exception e)
            {
				e.printStackTrace();
			}
        }
}

	
	/**
	 * Moves the display from the shown level to its parent level.
	 */
	private class OpenParentAction extends AbstractAction
	{
		
		public OpenParentAction()
		{
			// Up arrow with the menu shortcut modifier on Mac OS X and with Alt elsewhere.
			// Alt+Up elsewhere, menu-shortcut+Up on macOS.
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP,
					BG_TSystem.MAC_OS_X ?
							Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
							: KeyEvent.ALT_DOWN_MASK));
		}

		@Override
        public void actionPerformed(ActionEvent e)
		{
			// A parent level exists only when more than the root panel is present.
			// No-op at the outermost level. Otherwise it steps back exactly one level.
			if (mWorkflowPanels.size() > 1)
			{
				// size() - 2 is the parent of the shown level: with three panels at indices 0, 1
				// and 2 this opens index 1.
				setLevelIndex(mWorkflowPanels.size() - 2);
			}
		}
}
	
	/**
	 * Opens the workflow parameters dialog for the root and the shown level.
	 */
	private class ManageWorkflowParametersAction extends AbstractAction
	{
		
		public ManageWorkflowParametersAction()
		{
			putValue(Action.NAME, Loc.translate("tgf.wfp.caption.manageworkflowparameters"));
		}

		public void actionPerformed(ActionEvent e)
		{
			// The dialog gets the root handler under "swft" and the ticket short name plus the
			// shown level's handler with its path and name; at the root both handlers are the same
			// object.
			TGFS_TSWFTParametersDialog.showSWFTParametersDialog(TGFS_TSWFTTaskFrame.this,
					mWorkflowPanel.getHandler(), "swft",
					getTicket().ShortName(),
					mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler(), 
					getWorkflowPath(), getWorkflowName());
			
			// The dialog just shown is looked up again so its own key bindings can be set.
			TGFS_TSWFTParametersDialog swftParametersDialog = TGFS_TSWFTParametersDialog
					.getSWFTParametersDialog(TGFS_TSWFTTaskFrame.this);
			swftParametersDialog.setSWFTContext(new WorkflowContext());
			// Undo and redo keys are bound in the dialog's root pane to the frame's UndoAction and
			// RedoAction, so the shortcuts reach the frame's undo stack while the dialog has
			// focus; redo is the same key plus Shift.
			swftParametersDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
				"undo");
			swftParametersDialog.getRootPane().getActionMap().put("undo", mUndoAction);
			swftParametersDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().
						getMenuShortcutKeyMask() | KeyEvent.SHIFT_DOWN_MASK),
				"redo");
			swftParametersDialog.getRootPane().getActionMap().put("redo", mRedoAction);			
		}
	}

	/**
	 * Opens the dialog for editing workflow parameter values of the root and the shown level.
	 */
	private class WorkflowParameterValuesAction extends AbstractAction
	{
		
		public WorkflowParameterValuesAction()
		{
			putValue(Action.NAME, Loc.translate("tgf.wfp.caption.workflowparametervalues"));
			// Menu shortcut plus Alt plus P; instances are also handed to each level handler
			// through setWorkflowParameterValuesAction.
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().
					getMenuShortcutKeyMask() | KeyEvent.ALT_DOWN_MASK));
		}

		public void actionPerformed(ActionEvent e)
		{
			TGFS_TSWFTParameterValuesDialog.showSWFTParameterValuesDialog(TGFS_TSWFTTaskFrame.this,
					mWorkflowPanel.getHandler(), "swft",
					getTicket().ShortName(),
					mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler(), 
					getWorkflowPath(), getWorkflowName());
		}
	}
	
	/**
	 * Handler source for the ticket inspector; it reads the last panel on each call, so the
	 * inspector follows level changes.
	 */
	private class SWFTHandlerProvider implements TGFS_ISWFTHandlerProvider
	{

		@Override
		public TGFS_TSWFTHandler getSWFTHandler() 
		{
			return mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler();
		}
		
	}
	
	
	
	
	/**
	 * Popup behind the tools button, rebuilt on each opening so its entries match the frame's
	 * state at that moment.
	 */
	private class ActionMenu extends JPopupMenu
	{
		private static final long serialVersionUID = 1L;

		public ActionMenu()
		{
			addPopupMenuListener(new PopupMenuListener()
			{

				@Override
				public void popupMenuCanceled(PopupMenuEvent e)
				{	
					
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
				{	
					
				}

				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e)
				{
					// Removing everything first avoids piling up entries from earlier openings;
					// the save, save-as, delete and tools entries come from the root model and
					// fields.
					removeAll();
					add(mModel.GetAction("SAT"));
					add(mModel.GetAction("SATAS"));
					add(new JPopupMenu.Separator());
					add(mDeleteAction);
					
					// Hold, release and cancel are offered only while the root handler is
					// monitoring.
					if (isMonitoring())
					{
						add(new JPopupMenu.Separator());
						add(mHoldAction);
						add(mReleaseAction);
						add(mCancelAction);						
					}
					
					add(new JPopupMenu.Separator());
					add(mModel.GetAction("TO"));
					
					// The notification-rules entry is left out when GetLicense returns 1; when
					// added, its text gets a trailing ellipsis and its icon is removed.
					if(TGFS_TNotificationModel.GetLicense() != 1)
					{
						JMenuItem menuItem = add(mModel.iMain.GetNotificationListener());
						menuItem.setText(Loc.translate("tgf.bswfedit.notifrules") + "...");
						menuItem.setIcon(null);
					}
					
					add(new JPopupMenu.Separator());	
					// New parameter and public-parameter action instances are created on each
					// opening.
					add(new ManageWorkflowParametersAction());
					add(new WorkflowParameterValuesAction());
					add(new JPopupMenu.Separator());		
					add(new ManagePPAction());
					add(new ModifyPPValuesAction());

				}});
		}
	}
	
	/**
	 * Copies the favorites bar's ticket list into the root preferences whenever the bar changes.
	 */
	private class FavoritesChangedHandler implements ChangeListener
	{

		@Override
		public void stateChanged(ChangeEvent e)
		{
			mWorkflowPanel.getHandler().getPreferences().setFavorites(mFavoritesBar.getTickets());
		}
		
	}
	
	/**
	 * Applies favorites changes made in the preferences to the bar, the reverse direction of
	 * FavoritesChangedHandler.
	 */
	private class PreferencesChangedHandler implements PropertyChangeListener 
	{

		@SuppressWarnings("unchecked")
		@Override
		public void propertyChange(PropertyChangeEvent evt) 
		{
			// Only the "Favorites" property is handled; its new value must be a Vector of ticket
			// names.
			if(evt.getPropertyName().equals("Favorites"))
			{
				mFavoritesBar.setTickets((Vector<String>)evt.getNewValue());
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
					// Pushes the change to every level except the innermost, so all levels show
					// the same setting. The new value must be a Boolean.
					for (int i = 0; i < mWorkflowPanels.size() - 1; i++)
					{
						TGFS_TSWFTPanel panel = mWorkflowPanels.get(i);
						panel.getHandler().setStickyNotesVisible(
								((Boolean) evt.getNewValue()).booleanValue());
					}
				}
				// The label is refreshed even at the root level, where there is no ancestor to
				// update.
				mToggleStickyNotesAction.update();
            }
        }
}

    /**
     * Keeps grid visibility the same on every open level.
     */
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
					// Same propagation as for sticky notes: all levels but the innermost get the
					// new grid visibility.
					for (int i = 0; i < mWorkflowPanels.size() - 1; i++)
					{
						TGFS_TSWFTPanel panel = mWorkflowPanels.get(i);
						panel.getHandler().setGridVisible(
								((Boolean) evt.getNewValue()).booleanValue());
					}
				}
                // Refreshed in every case, including the single-level case.
                mToggleGridAction.update();
            }
        }
}
	
	/**
	 * Keeps the snap-to-grid flag the same on every open level.
	 */
	private class SnapToGridEnabledChangedHandler implements PropertyChangeListener
	{

		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			if("snapToGridEnabled".equals(evt.getPropertyName()))
			{
				// Like the sticky-note and grid handlers, only indices below the last are updated,
				// because the shown panel already holds the value it reported.
				if(mWorkflowPanels.size() > 1)
				{
					for(int i = 0; i < mWorkflowPanels.size() - 1; i++)
					{
						mWorkflowPanels.get(i).getHandler().setSnapToGridEnabled((Boolean)evt.getNewValue());
					}
				}
				// Updates the check-box state, which SnapToGridAction reads from the root handler.
				mSnapToGridAction.update();
			}
		}
	}
	
	/**
	 * Reacts when the root options model switches to another ticket, relinking models and updating
	 * title and path bar.
	 */
	private class TicketChangedHandler implements TGFS_ITicketChangeListener
	{
		public TicketChangedHandler()
		{		
			mModel.iMain.GetNotificationListener();			
		}

		@Override
		public void TicketChanged(AT_TTicket ticket, TGF_TApplication sender, String context) 
		{
			// A null ticket only clears the notification model's ticket; title, path bar and
			// linked models keep their values.
			if(ticket == null)
			{
				mModel.iMain.getNotificationModel().SetCurrentTicket(ticket);
			}
			else
			{
				// Only tickets of task "swft" relink the root panel's options model and become the
				// current options model, notification ticket and step task name.
				if (ticket.TaskName().equals("swft"))
				{
					TGF_TAbstractOptionsModel swftOptModel = mWorkflowPanel.getModel();
					TGFS_TMainForFlowStep.LinkModel(ticket, swftOptModel, mModel.iMain.getDataInput());
					
					mModel.iMain.getOptionsModel().setCurrentOptionsModel(swftOptModel);
					mModel.iMain.getNotificationModel().SetCurrentTicket(ticket);				
					mModel.iMain.getTicketStepModel().SetCurrentTaskName(ticket.TaskName());
					
					TGFS_TTicketPublicParametersModel publishablesModel = mModel.iMain.getOptionsModel().getPublicParametersModel();
					// For such tickets, publishable groups of the public parameters model are
					// shown always, when that model exists.
					if(publishablesModel != null)
						publishablesModel.setShowPublishableGroupPolicy(TGFS_TTicketPublicParametersModel.ShowPublishableGroupPolicy.Always);
				}
				
				// Title and the path bar's root entry both take the ticket's short name.
				setTitle(ticket.ShortName());
				mPathBar.setLevelName(0, ticket.ShortName());
			}
			
			// The debug model receives the ticket even when it is null.
			mModel.iMain.getDebugModel().SetCurrentTicket(ticket);
			
			TGFS_TPublicParametersModel pModel = mModel.iMain.getOptionsModel().getPublicParametersModel();
			// The public-parameters action is enabled only when a public parameters model exists
			// and has at least one registered publishable.
			mModel.iMain.GetPublicParametersAction().setEnabled(pModel != null && !pModel.getRegisteredPublishables().isEmpty());
		}
	}
	
	/**
	 * Key-bound action whose only recognized command is the debug command bound to menu shortcut
	 * plus Shift plus F11.
	 */
	private class TKeyBAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		TKeyBAction(String actionCommand)
		{
			putValue(ACTION_COMMAND_KEY, actionCommand);
		}
		
		public void actionPerformed(ActionEvent e)
		{

			// Other command strings fall through with no effect.
			if ("DBG1".equals(e.getActionCommand()))
			{
				TGFS_TDebugListener debugListener = mModel.iMain.GetDebugListener();	
				TGFS_TSWFTHelperFactory factory = new TGFS_TSWFTHelperFactory(mModel.iMain.GetProxyProvider());
				// The debug listener is given a factory built from the proxy-based factory and the
				// root handler before it runs.
				TGFS_TMemorySWFTHelperFactory memFactory = new TGFS_TMemorySWFTHelperFactory(factory , mWorkflowPanel.getHandler());
				debugListener.setSWFTFactory(memFactory);
				debugListener.actionPerformed(e);
				
			}
		}
	}	
	
	/**
	 * Follows the "launchOneTaskPerFile" launch option of the root task submitter.
	 */
	private class LaunchSeparateWFsListener implements TGFS_ITaskLaunchOptionsListener
	{
		@Override
		public void TaskLaunchOptionsChanged(TGFS_ITaskLaunchOptionsModel model, String key)
		{
			if("launchOneTaskPerFile".equals(key))
			{
				// A missing (null) option value counts as false.
				Boolean bLaunchSeparateWFs = (Boolean) model.GetLaunchOption(key);
				if(bLaunchSeparateWFs != null)
				{
					mLaunchSeparateWFs = bLaunchSeparateWFs;
				} 
				else
				{
					mLaunchSeparateWFs = false;
				}
				
				// Launch-and-monitor is offered only when one task is launched for all files.
				mLaunchAndMonitorAction.setEnabled(!mLaunchSeparateWFs);
			}
		}
		
	}

    /**
     * Updates the status bar and the hold, release and cancel actions when the monitored task's
     * status changes.
     */
    private class TaskStatusChangedHandler implements TGFS_TSWFTTaskMonitor.TaskStatusChangedListener
    {
        @Override
        public void statusChanged(TGFS_TSWFTTaskMonitor.TaskStatusChangedEvent inEvent)
        {
            // Events for other tasks are ignored, and nothing matches while no task ID is set. The
            // event's task ID must not be null.
      // Events for other tasks are ignored; after stopMonitoring mTaskID is null, so no event
      // matches until monitorTask runs again.
			// Events for other tasks are ignored. Cancel stays enabled until the task info holds
			// "Finished".
            if(inEvent.getTaskID().equals(mTaskID))
            {
                // The same status object feeds the status bar and both hold and release, whose
                // enabled state depends on its "State" entry.
                TGFS_TTaskStatus status = inEvent.getStatus();
                mStatusBar.setStatus(status);
                mHoldAction.setStatus(status);
                mReleaseAction.setStatus(status);
                // if status contains finished entry disable cancel action
        // Cancel stays enabled only until the task info carries a "Finished" key.
                mCancelAction.setEnabled(!status.getTaskInfo().containsKey("Finished"));
            }
        }
}

    
    /**
     * Keeps the to-do button's badge in step with the root handler's to-do list.
     */
    private class TodoHandler implements TGFS_TSWFTTaskMonitor.TodoListener
    {
        public void todoAdded(TGFS_TSWFTTaskMonitor.TodoEvent inEvent)
        {
            // The whole to-do map is re-read from the root handler on every add or remove rather
            // than applying the single event.
            mShowTodoDialogAction.setTodos(mWorkflowPanel.getHandler().getTodos());
        }

        public void todoRemoved(TGFS_TSWFTTaskMonitor.TodoEvent inEvent)
        {
            mShowTodoDialogAction.setTodos(mWorkflowPanel.getHandler().getTodos());
        }

        /**
         * Updates to an existing to-do do not change the count, so they are ignored.
         */
        public void todoUpdated(TGFS_TSWFTTaskMonitor.TodoEvent inEvent)
        {
        }
}

	/**
	 * Records every undoable edit from any source on the shown level's undo stack and keeps undo,
	 * redo and dirty state in step.
	 */
	private class UndoableEditHandler implements UndoableEditListener {

		@Override
		public void undoableEditHappened(UndoableEditEvent event) {

			// a new edit after undoing past the saved state makes that state unreachable
			Integer savedAtIndex = mSavedAtIndices.get(mSavedAtIndices.size() - 1);
			// Example: saved at index 3, two undos bring the next-add index to 1; a new edit now
			// makes index 3 unreachable, so the saved index becomes -1 and undo can no longer make
			// the level clean.
			if (savedAtIndex.intValue() >= 0 && savedAtIndex.intValue() > mUndoManagers.get(mUndoManagers.size() - 1).getIndexOffNextAdd())  
				mSavedAtIndices.set(mSavedAtIndices.size() - 1, -1);

			// While monitoring this is the manager set swapped in by monitorTask, whose entries
			// stopMonitoring later appends to the other set.
			mUndoManagers.get(mUndoManagers.size() - 1).addEdit(event.getEdit());

			// Both labels are refreshed because a new edit discards any redo history.
			mUndoAction.updateUndoState();
			mRedoAction.updateRedoState();

			// During monitoring edits are kept but the workflow is not marked dirty;
			// stopMonitoring marks it dirty if such edits remain.
			if (!isMonitoring()) mWorkflowPanel.getHandler().setDirty(true);
		}
	}

	/**
	 * Undoable edit that swaps a node's whole ticket between two snapshots; setLevelIndex uses it
	 * to fold the edits of closed child levels into one step at the parent.
	 */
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
			// super.undo() runs first so AbstractUndoableEdit throws CannotUndoException before
			// the node's ticket is touched.
			super.undo();
			// The ticket is set with false as second argument, and the structure-change privilege
			// is taken from the root handler.
			mNode.setTicket(mOldTicket, false, mWorkflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
		}

		@Override
		public void redo() throws CannotRedoException {
			// Same order as undo: the base class checks redo first, then the newer snapshot is
			// restored.
			super.redo();
			mNode.setTicket(mNewTicket, false, mWorkflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
		}
	}

	/**
	 * Forwards the root handler's "WFHandler/Dirty" property to the frame's own dirty state.
	 */
	private class TicketModifiedHandler implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent event) {

			if ("WFHandler/Dirty".equals(event.getPropertyName())) {
				// The new value must be a Boolean.
				boolean newDirty = ((Boolean)event.getNewValue()).booleanValue();
				setDirty(newDirty);
			}
		}
	}

	/**
	 * Opens the tasks side panel and focuses its search field, either clearing or selecting the
	 * existing text.
	 */
	private class SearchAction extends AbstractAction {

		private boolean mClearSearchState;

		/**
		 * true builds Find (menu shortcut plus F), which clears the field; false builds Search
		 * (menu shortcut plus Alt plus F), which keeps the text and selects it.
		 */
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

			// The tasks panel is put in only when the slot is closed; if another side panel is
			// showing, it stays and only the focus request follows.
			if (!mSideBarSplitter.isRightComponentVisible()) {
				mSideBarSplitter.setRightComponent(mTicketsPanel);
				mSideBarSplitter.setRightComponentVisible(true);
				mToggleTasksPanelAction.update();
			}

			mTicketsPanel.requestFocusInWindow();

			if (mClearSearchState) 
				mTicketsPanel.getSearchField().setText("");
			else 
				mTicketsPanel.getSearchField().selectAll();
		}
	}

	/**
	 * Closes the tasks side panel and returns focus to the workflow view after a search is
	 * cancelled.
	 */
	private class CancelSearchAction extends AbstractAction {

		private boolean mSearchFieldNeedsFocus;

		/**
		 * true is used for the Escape binding and the search field's cancel listener, where the
		 * field must own the focus; false is used for the menu-wide shortcut.
		 */
		public CancelSearchAction(boolean aSearchFieldNeedsFocus) {
			mSearchFieldNeedsFocus = aSearchFieldNeedsFocus;
		}

		public void actionPerformed(ActionEvent aActionEvent) {

			// Nothing is done while monitoring, or when the tasks panel is meant to stay open
			// according to the saved preference.
			if (isMonitoring()) return;
			if (mWorkflowPanel.getHandler().getPreferences().isTasksVisible()) return;

			// With the focus requirement set, Escape elsewhere in the tickets panel is left alone.
			if (mSearchFieldNeedsFocus && !mTicketsPanel.getSearchField().isFocusOwner()) return;

			if (mSideBarSplitter.isRightComponentVisible()) {
				mSideBarSplitter.setRightComponentVisible(false);
				mToggleTasksPanelAction.update();
			}

			mWorkflowPanel.getHandler().getView().requestFocusInWindow();
		}
	}

	/**
	 * Launch that closes the frame once the task is queued.
	 */
	private class LaunchAction extends AbstractAction {

		private Action mLaunchAction;

		/**
		 * Name and command are copied from the wrapped model action; the accelerator is menu
		 * shortcut plus Enter.
		 */
		public LaunchAction(Action aLaunchAction) {

			mLaunchAction = aLaunchAction;

			putValue(Action.NAME, aLaunchAction.getValue(Action.NAME));
			putValue(Action.ACTION_COMMAND_KEY, aLaunchAction.getValue(Action.ACTION_COMMAND_KEY));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		@Override
		public void actionPerformed(ActionEvent aActionEvent) {
			// Audit results and relaunch parameters are removed from the root's current ticket so
			// a new launch does not carry them from an earlier run.
			mModel.iMain.getOptionsModel().getCurrentTicket().Results().remove("Audit");
			mModel.iMain.getOptionsModel().getCurrentTicket().Results().remove("Audit-URI");
			mModel.iMain.getOptionsModel().getCurrentTicket().Parameters().remove("RelaunchReport");
			mModel.iMain.getOptionsModel().getCurrentTicket().Parameters().remove("RelaunchTokens");
			// Set before delegating, because TaskQueuedHandler reads it when the task is queued.
			mDisposeWindowOnLaunch = true;
			mLaunchAction.actionPerformed(aActionEvent);
		}
	}

	/**
	 * Launch that keeps the frame open and switches it to monitoring once a task ID is known.
	 */
	private class LaunchAndMonitorAction extends AbstractAction {

		private Action mLaunchAction;

		public LaunchAndMonitorAction(Action aLaunchAction) {

			mLaunchAction = aLaunchAction;

			// Uses its own label and menu shortcut plus Alt plus Enter, while sharing the wrapped
			// action's command.
			putValue(Action.NAME, Loc.translate("tgf.bswfedit.action.launchandmonitor"));
			putValue(Action.ACTION_COMMAND_KEY, aLaunchAction.getValue(Action.ACTION_COMMAND_KEY));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
		}

		@Override
		public void actionPerformed(ActionEvent aActionEvent) {
			mModel.iMain.getOptionsModel().getCurrentTicket().Results().remove("Audit");
			mModel.iMain.getOptionsModel().getCurrentTicket().Results().remove("Audit-URI");
			mModel.iMain.getOptionsModel().getCurrentTicket().Parameters().remove("RelaunchReport");
			mModel.iMain.getOptionsModel().getCurrentTicket().Parameters().remove("RelaunchTokens");
			// false makes TaskQueuedHandler monitor the new task instead of disposing the frame.
			mDisposeWindowOnLaunch = false;
			mLaunchAction.actionPerformed(aActionEvent);
		}
	}
 
  /**
   * Passes the job to the root task submitter.
   */
  public void setJob( J_TJobWrapper pJob )
  {
    this.mModel.iMain.GetTaskSubmitter().setJob( pJob );
  }

  private TGFS_TSWFTPublicParamHandler getPublicParamHandler()
  {
    // Built on first call from the constructor's proxy provider, with null for the other two
    // arguments, then reused.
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
      // Monitoring is stopped first so the undo managers are merged and the monitor UI is reset
      // before parts are freed.
      stopMonitoring();
      // The null checks let a second call skip the bars already disposed.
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
      // The root preferences listener is removed before the panels are freed.
      this.mWorkflowPanel.getHandler().getPreferences().removePropertyChangeListener(this.iPreferencesChangedHandler);

      // Frees panels from index 0 up to but not including the last; with a single level the loop
      // body does not run.
      for (int i = 0; i < this.mWorkflowPanels.size() - 1; i++)
      {
        this.mWorkflowPanels.get(i).BGFree();
      }
      BG_TFree.BGFree(getContentPane());
      
      // The launch-options listener is removed before the root model is freed, then the model
      // reference is cleared.
      if (this.mModel != null)
      {
        this.mModel.iMain.GetTaskSubmitter().removeTaskLaunchOptionsListener(this.mLaunchSeparateWFsListener);
        this.mModel.BGFree();
      }
      this.mModel = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void dispose()
  {
    // Preferences are written before BGFree, because BGFree disposes the favorites bar and sets
    // mFavoritesBar to null.
    TGFS_TSWFTPreferences lPrefs = this.mWorkflowPanel.getHandler().getPreferences();
    lPrefs.setFavorites(this.mFavoritesBar.getTickets());
    // Only a fully maximized frame is saved as maximized; a frame maximized in one direction only
    // is not.
    lPrefs.setMaximized(getExtendedState() == Frame.MAXIMIZED_BOTH);
    // Size and location are stored as they are, even for a maximized frame.
    lPrefs.setPreferredSize(getSize());
    lPrefs.setPreferredLocation(getLocation());
    lPrefs.store();
    BGFree();
    super.dispose();
  }

  TGFS_TMain getMain()
  {
    return this.mModel.iMain;
  }
  
  /**
   * Uses "tm" as the second argument.
   */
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
      // A ticket is loaded under its own task ID; null resets the model to an empty job folder
      // reference with no files, null product and null ticket.
      if (pTicket != null)
        this.mModel.Set(pTicket.TaskID(), pTicket);
      else
        this.mModel.Set(new BG_TJFRef(), new BG_TFileInfo[0], null, null);
      // The tickets side panel is refilled after each load.
      updateTicketBrowserPanel();
      
    }
    finally
    {
      BGUtilities.setGlobalBusyOff(getContentPane());
    }
    
    
  }

  public void Set(BG_TJFRef pRef, BG_TFileInfo[] pFiles, String pProductID)
  {
    Set(pRef, pFiles, pProductID, null);
  }

  /**
   * Loads files and an optional ticket, then may switch on one task per file when several job
   * folders are selected.
   */
  public void Set(BG_TJFRef pRef, BG_TFileInfo[] pFiles, String pProductID, AT_TTicket pTicket)
  {
    BGUtilities.setGlobalBusyOn(getContentPane());
    try
    {
      this.mModel.Set(pRef, pFiles, pProductID, pTicket);
      updateTicketBrowserPanel();
      // This can only turn the option on; see the static updateLaunchSeparateWFsLaunchOption.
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

  /**
   * Switches the frame into monitoring of the given task, from the editing state or from an
   * earlier monitoring state.
   */
  public void monitorTask(String pTaskID)
  {
    // Read before anything changes, so the undo managers are swapped only on the transition into
    // monitoring and not when monitoring moves to another task.
    boolean lWasMonitoring = isMonitoring();
    try
    {
      // Favorites, tasks panel, find, search, ticket browser and inspector are turned off, while
      // queue and log actions become available.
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
      // Each level stops its previous monitoring and gets monitor privileges; the flag comes from
      // the level's node, and the null root entry gives false.
      for (int i = 0; i < this.mWorkflowPanels.size(); i++)
      {
        TGFS_TSWFTPanel lPanel = this.mWorkflowPanels.get(i);
        boolean lReferencedWorkflow = false;
        TGFS_TBSTaskNode lNextNode = this.mNodes.get(i);
        if (lNextNode != null)
        {
            lReferencedWorkflow  = lNextNode.hasReferencedTicketSpec();
        }
        lPanel.getHandler().stopMonitoring();
        lPanel.getHandler().setPrivileges(new WFE_TMonitorPrivileges(lReferencedWorkflow));
      }
      AT_TTicket lTicket = this.mModel.iMain.getOptionsModel().getCurrentTicket();
      // Monitoring itself starts only on the root handler, with the root's current ticket.
      this.mWorkflowPanel.getHandler().monitorTask(pTaskID, lTicket);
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
      
      // The status is fetched once here to initialize the bars; later changes arrive through
      // TaskStatusChangedHandler.
      TGFS_TTaskStatus lStatus = this.mWorkflowPanel.getHandler().getTaskStatus(pTaskID);
      
      this.mStatusBar.setStatus(lStatus);
      this.mMonitorBar.setVisible(true);
      this.mStatusBar.setVisible(true);
      // swap live and stored undo managers when monitoring starts
      if (!lWasMonitoring)
      {
        // The live set becomes the stored one, and edits made while monitoring go into the
        // formerly stored managers.
        List lTmp = this.mStoredUndoManagers;
        this.mStoredUndoManagers = this.mUndoManagers;
        this.mUndoManagers = lTmp;
      }
      this.mShowTodoDialogAction.setTodos(this.mWorkflowPanel.getHandler().getTodos());
      
      this.mHoldAction.setStatus(lStatus);
      this.mReleaseAction.setStatus(lStatus);

      // Same rule as the status handler: cancel is offered until the task info holds a "Finished"
      // key.
      this.mCancelAction.setEnabled(!lStatus.getTaskInfo().containsKey("Finished"));
      // Editing the referenced ticket is offered only outside shuttle mode.
      this.mEditTicketAction.setEnabled(!TGFS_TUtl.isShuttleMode());
      this.mUndoAction.updateUndoState();
      this.mRedoAction.updateRedoState();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void stopMonitoring()
  {
    // Favorites bar and side slot return to the visibility stored in the root preferences rather
    // than their state before monitoring.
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
    // Every level stops monitoring, not only the root.
    for (TGFS_TSWFTPanel lPanel : this.mWorkflowPanels)
    {
      lPanel.getHandler().stopMonitoring();
    }
    // merge the edits made while monitoring into the stored undo managers
    boolean lChanges = false;
    // Both lists have one manager per level, so index i of one pairs with index i of the other.
    for (int i = 0; i < this.mStoredUndoManagers.size(); i++)
    {
      BG_TUndoManager lStored = this.mStoredUndoManagers.get(i);
      BG_TUndoManager lLive = this.mUndoManagers.get(i);
      // Any level with an undoable edit in its live manager counts as a change, which later marks
      // the workflow dirty.
      if (lLive.canUndo()) {
        lChanges = true;
      }
      // The live manager's edits are appended to the stored one at the same level.
      lStored.addAll(lLive);
    }
    // The live managers are replaced with empty ones, then the lists swap, so the merged managers
    // become live and the empty ones become the stored set.
    for (int i = 0; i < this.mUndoManagers.size(); i++)
    {
      this.mUndoManagers.set(i, new BG_TUndoManager());
    }
    List lTmp = this.mStoredUndoManagers;
    this.mStoredUndoManagers = this.mUndoManagers;
    this.mUndoManagers = lTmp;
    // Changes made while monitoring were not marked dirty by UndoableEditHandler, so that happens
    // here.
    if (lChanges) {
      this.mWorkflowPanel.getHandler().setDirty(true);
    }
    this.mHoldAction.setStatus(null);
    this.mReleaseAction.setStatus(null);
    this.mCancelAction.setEnabled(false);
    this.mEditTicketAction.setEnabled(false);
    this.mUndoAction.updateUndoState();
    this.mRedoAction.updateRedoState();
    // Cleared last, so the actions above and any status event still see the task until this point.
    this.mTaskID = null;
  }

  /**
   * Monitoring state is taken from the root handler only.
   */
  public boolean isMonitoring()
  {
    return this.mWorkflowPanel.getHandler().isMonitoring();
  }

   void setProductIDs(String[] pIds)
   {
     // IDs go to both the root main object and the root panel's model.
     this.mModel.iMain.setProductIDs(pIds);
     this.mWorkflowPanel.getModel().setProductIDs(pIds);
   }

  void setProductPartIDs( String[] pProductPartIDs )
  {
    // Same pairing as setProductIDs: root main object and root panel model.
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
  
  /**
   * The root's current ticket, even while a child level is shown.
   */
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
    // Goes from the deepest level up to index 1: each level is launched, then its cleaned ticket
    // is stored in its node, which sits in level i-1, so that node is updated before level i-1 is
    // itself launched in the next step. The root is not launched here.
    for (int i = this.mWorkflowPanels.size() - 1; i > 0; i--)
    {
      TGFS_TSWFTPanel lSuperPanel = this.mWorkflowPanels.get(i);
      lSuperPanel.getHandler().launch();
      TGFS_TNewTaskModel lSubModel = this.mModels.get(i);
      
      this.mNodes.get(i).setTicket(TGFS_TTicket.CleanTicket(lSubModel.iMain.getOptionsModel().getCurrentTicket()), false, this.mWorkflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
    }
  }

  private void editTicket()
  {
    // The node of the shown level; at the root it is the null entry.
    TGFS_TBSTaskNode lNodeToEdit = this.mNodes.get(this.mNodes.size() - 1);
    // Without a node or a referenced ticket spec there is nothing to edit, and the frame leaves
    // monitoring instead.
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
          // The referenced ticket is loaded by the name stored in the node's ticket.
          lTicket = TGFS_TTicket.LoadTicket(lNodeToEdit.getTicket().Name());
          if (lTicket != null)
          {
            // Public parameter values kept on the node are applied to the loaded ticket; a failure
            // there is reported to the user but the loaded ticket is still used.
            Map<String, Object> lParamValues = lNodeToEdit.getPublicParams();
            if ((lParamValues != null) && (!lParamValues.isEmpty())) {
              try
              {
                getPublicParamHandler().applyParameterValues(lTicket, lParamValues);
              }
              catch (Exception lEx)
              {
                lEx.printStackTrace();
                Msg.error(this, "tgf.error.FailedToApplyPublicParamsForNode", new Object[] { lNodeToEdit.getName(), lEx });
              }
            }
          }
        }
        catch (Exception lEx)
        {
          // A load failure is printed and the node's own ticket is used instead.
          lEx.printStackTrace();
        }
      }
      if (lTicket == null) {
        lTicket = lNodeToEdit.getTicket();
      }
      Window lEditorFrame = null;
      // Only "swft" tickets open an editor, as a new frame of this class with the root provider.
      if ("swft".equals(lTicket.TaskName()) && lNodeToEdit.hasReferencedTicketSpec())
      {
          TGFS_TSWFTTaskFrame lWfEditor = new TGFS_TSWFTTaskFrame(this.mModel.iMain.GetProxyProvider());
          lWfEditor.Set(lTicket);
          lEditorFrame = lWfEditor;
      }
      if (lEditorFrame == null) {
        return;
      }
      // Centered on this frame's owner, which is null when built through the public constructor.
      BGUtilities.setLocationCentered(getOwner(), lEditorFrame);
      String lTitle = Loc.translate("tgf.bswfedit.editticof") + " " + lNodeToEdit.getName();
      if (lNodeToEdit.hasReferencedTicketSpec())
      {
    	  // The title names the node and, for a referenced ticket, the referenced ticket's short
    	  // name in parentheses.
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
  
  /**
   * Instance wrapper using the root handler's job proxy and the root task submitter; exceptions
   * are printed.
   */
  private void updateLaunchSeparateWFsLaunchOption(BG_TFileInfo[] pSelectedInfos)
  {
    try
    {
      updateLaunchSeparateWFsLaunchOption(pSelectedInfos, this.mWorkflowPanel.getHandler().getJobProxy(), this.mModel.iMain.GetTaskSubmitter());
    }
    catch (Exception lEx)
    {
      lEx.printStackTrace();
    }
  }
  
  /**
   * Tells whether at least two of the selected entries of type 0 are folders of a job according to
   * the job proxy.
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
    // Fewer than two type-0 entries give false without asking the proxy.
    if (lFolderInfos.size() > 1)
    {
      Iterator<BG_TFileInfo> lInfoIter = lFolderInfos.iterator();
      // Counting stops at two. Example: three type-0 entries where the first two are job folders
      // give 2 after two proxy calls and true; one job folder among them gives false.
      while ((lJobFolderCount < 2) && (lInfoIter.hasNext())) {
        if (pJobProxy.IsFolderOfJob(lInfoIter.next().GetURL()) != null) {
          lJobFolderCount++;
        }
      }
    }
    return lJobFolderCount > 1;
  }
  
  /**
   * Sets the one-task-per-file option to true when several job folders are selected; otherwise the
   * option is left as it was.
   */
  static void updateLaunchSeparateWFsLaunchOption(BG_TFileInfo[] pSelectedInfos, J_TProxy pJobProxy, TGFS_TTaskSubmitter pTaskSubmitter)
    throws Exception
  {
    if (containsMultipleJobFolders(pSelectedInfos, pJobProxy)) {
      pTaskSubmitter.SetLaunchOption("launchOneTaskPerFile", Boolean.TRUE);
    }
  }

	/**
	 * Clicking a path bar entry shows that level; clicking the shown level returns at once inside
	 * setLevelIndex.
	 */
	private class LevelHandler implements BG_TPathBar.LevelListener {
		public void levelClicked(BG_TPathBar.LevelEvent event) {
			setLevelIndex(event.getLevelIndex());
		}
}

	/**
	 * Saves the tickets panel's custom-tickets visibility in the root preferences.
	 */
	private class TasksPanelHandler implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent event) {

			String propertyName = event.getPropertyName();

			if (propertyName.equals("customTicketsVisibility")) {
				boolean visible = ((Boolean)event.getNewValue()).booleanValue();
				mWorkflowPanel.getHandler().getPreferences().setCustomTicketsVisible(visible);
			}
		}
	}

	/**
	 * Turns a request to edit a workflow node into opening its child workflow as a new level.
	 */
	private class EditWFNodeHandler implements TGFS_TSWFTHandler.EditWFNodeListener {

		@Override
		public void editWFNode(TGFS_TSWFTHandler.EditWFNodeEvent event) {

			WFE_TWFNode wfNode = event.getWFNode();
			// The node belongs to the shown level, so the last panel's handler decides whether it
			// is a task node.
			TGFS_TSWFTPanel latestWFPanel = mWorkflowPanels.get(mWorkflowPanels.size() - 1);

			// Only task nodes without a smart ticket spec are handled; other nodes are left to the
			// default handling.
			if (latestWFPanel.getHandler().isBSTaskNode(wfNode) && !((TGFS_TBSTaskNode)wfNode).hasSmartTicketSpec()) {

				BGUtilities.setGlobalBusyOn(TGFS_TSWFTTaskFrame.this);
				try {
					TGFS_TBSTaskNode bsTaskNode = (TGFS_TBSTaskNode)wfNode;

					// Nodes with a referenced ticket spec are not opened as child levels.
					if (bsTaskNode.hasReferencedTicketSpec()) {
						BGUtilities.setGlobalBusyOff(TGFS_TSWFTTaskFrame.this);
						return;
					}
					AT_TTicket ticket = bsTaskNode.getTicket();
					if ("swft".equals(ticket.TaskName())) {
						if (!bsTaskNode.hasReferencedTicketSpec() || isMonitoring()) {
							// Opens the child with the node's own ticket and consumes the event so
							// it is not handled further.
							openChildWorkflow(bsTaskNode, ticket);
							event.consume();
						}
					}
				} finally {
					BGUtilities.setGlobalBusyOff(TGFS_TSWFTTaskFrame.this);
				}
			}
		}
	}

	/**
	 * Lets side panels and dialogs navigate this frame's levels by path and trigger doLaunch.
	 */
	private class WorkflowContext implements TGFS_ISWFTContext {

		@Override
		public void openChildWorkflow(String path) {
			// Each path element is a node ID within the level opened by the previous element.
			// Example: "n1/n2" opens n1 from the shown level, then n2 inside n1.
			String[] pathElement = path.split("/");
			for (int i = 0; i < pathElement.length; i++) { 
				// The handler is read again on each pass because openChildWorkflow has just
				// appended a new level.
				TGFS_TSWFTHandler latestHandler = mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler();
				TGFS_TBSTaskNode bsTaskNode = latestHandler.getBSTaskNode(pathElement[i]);
				latestHandler.setSelectedObjects(Collections.singleton(bsTaskNode));
				latestHandler.ensureNodeIsVisible(bsTaskNode);
				TGFS_TSWFTTaskFrame.this.openChildWorkflow(bsTaskNode);
			}
		}

		@Override
		public void openParentWorkflow(String path) {
			// The level index is the element count minus one: "swft/n1" has two elements and shows
			// level 1, "swft" shows the root.
			String[] pathElement = path.split("/");
			int index = pathElement.length - 1;
			setLevelIndex(index);
		}

		@Override
		public void doLaunch() {
			TGFS_TSWFTTaskFrame.this.doLaunch();
		}
	}

	/**
	 * A launch from the root panel writes child levels back first.
	 */
	private class LaunchHandler implements TGFS_TSWFTPanel.LaunchListener {
		public void launchPerformed(TGFS_TSWFTPanel.LaunchEvent event) {
			doLaunch();
		}
}

	/**
	 * Decides what happens after the root submitter queues a launch: close the frame, or start
	 * monitoring once a task ID exists.
	 */
	private class TaskQueuedHandler implements TGFS_ITaskLaunchListener {

		@Override
		public void TaskLaunched(TGFS_TTaskLaunchRequest aTask) {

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
				// The listener is added before the ID is read, so an ID set later is delivered to
				// TaskLaunchedHandler instead.
				synchronized (aTask) {
					aTask.addPropertyChangeListener("taskid", new TaskLaunchedHandler());
					taskid = aTask.GetTaskID();
				}
				if (taskid != null) {
					// With exactly one ticket in the request, each level's current ticket takes
					// over its job info and inputs.
					if (aTask.iTickets.length == 1) {
						for (TGFS_TSWFTPanel wfPanel : mWorkflowPanels) {
							AT_TTicket current = wfPanel.getHandler().getMain().getOptionsModel().getCurrentTicket();
							current.TakeOverJobInfo(aTask.iTickets[0]);
							current.Inputs().clear();
							current.Inputs().addAll(aTask.iTickets[0].Inputs());
						}
					}
					// Monitoring starts later on the event thread.
					monitorTaskLater(taskid);
				}
			}
		}
	}

	/**
	 * Starts monitoring when a launch request reports its task ID afterwards.
	 */
	private class TaskLaunchedHandler implements PropertyChangeListener {

		@Override
        public void propertyChange(PropertyChangeEvent event) {
			String propName = event.getPropertyName();
			if (propName == "taskid") {
				TGFS_TTaskLaunchRequest failedRequest = (TGFS_TTaskLaunchRequest)event.getSource();
				// Same job-info and input copy as in TaskQueuedHandler, applied only to
				// single-ticket requests.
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

	/**
	 * Starts monitoring a relaunched task, reloading the root first when the relaunch came from a
	 * child level.
	 */
	private class TaskRelaunchedHandler implements TGFS_TSWFTHandler.TaskRelaunchedListener {

		@Override
		public void taskRelaunched(TGFS_TSWFTHandler.TaskRelaunchedEvent aEvent) {
			// A relaunch from the root handler only needs the new task monitored.
			if (aEvent.getSource().equals(mWorkflowPanel.getHandler()))  
				monitorTask(aEvent.getTaskID());
			else {
				// From a child level: that level is launched and its ticket read, the frame
				// returns to the root, loads that ticket, resets the root undo managers with saved
				// index 0, clears dirty and then monitors.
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

			// With only the root open, mNodes holds just the null entry and there is no child
			// level to search.
			if (mWorkflowPanels.size() == 1) return;

			String tokenID = aEvent.getTokenID();

			// find the workflow level whose node received the executed token
			TGFS_TSWFTPanel spec = null;
			// Searches each level's node for an input channel whose feedback holds a token with
			// the executed ID; the first match ends the search.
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
									// Panel j shows the workflow of node j, so the launched
									// sub-tasks are monitored in that panel.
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
						// A failure for one task is printed and the others are still monitored.
						e.printStackTrace();
					}
			}
		}
	}

	TGFS_TSWFTTaskFrame(Frame frame, boolean taskFlag, PL_TProxyProvider iProxyProvider, boolean modelFlag) {
		// The provider is required; without it the frame is not built.
		if (iProxyProvider == null) {
			throw new UnsupportedOperationException("Missing ProxyProvider");
		}
		// separator color depends on the platform and, on macOS, on the OS release
		Color separatorColor;
		// On macOS, the releases listed get one separator gray and any release outside the list
		// gets a lighter one; other platforms use a third color.
		if (BG_TSystem.MAC_OS_X) {
			if (!BG_TSystem.TIGER && !BG_TSystem.LEOPARD && !BG_TSystem.SNOW_LEOPARD && !BG_TSystem.LION
					&& !BG_TSystem.MOUNTAIN_LION && !BG_TSystem.MAVERICKS && !BG_TSystem.YOSEMITE
					&& !BG_TSystem.EL_CAPITAN && !BG_TSystem.SIERRA && !BG_TSystem.HIGH_SIERRA && !BG_TSystem.MOJAVE
					&& !BG_TSystem.CATALINA) {
				separatorColor = new Color(230, 230, 239);
			} else {
				separatorColor = new Color(150, 154, 160);
			}
		} else {
			separatorColor = new Color(172, 168, 153);
		}
		// The localization databases are added before the first translate call below.
		Loc.addDatabase("tgf");
		Loc.addDatabase("tgc");
		this.iProxyProvider = iProxyProvider;
		// The window icon is set only on Windows.
		if (BG_TSystem.WINDOWS) {
			setIconImage(BG_TImageIcon.LoadImageFor("task_wf_new_16x16").getImage());
		}
		setTitle(Loc.translate("tgf.cap.newtask"));
		// Closing is left to the CloseWindowHandler added at the end of the constructor.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// The root model gets both flags as passed; the later lists take it as their first entry.
		mModel = new TGFS_TNewTaskModel(taskFlag, iProxyProvider, modelFlag);
		mModel.setShowLaunchOneTaskPerFileOption(true);
		mLaunchSeparateWFsListener = new LaunchSeparateWFsListener();
		mModel.iMain.GetTaskSubmitter().addTaskLaunchOptionsListener(mLaunchSeparateWFsListener);
		mWorkflowPanel = new TGFS_TSWFTPanel(mModel.iMain);
		mWorkflowPanel.setBorder(BorderFactory.createEmptyBorder());
		mWorkflowPanel.getHandler().setWorkflowParameterValuesAction(new WorkflowParameterValuesAction());
		// Both launch actions wrap the same model action "L" and differ only in the dispose flag,
		// label and accelerator.
		LaunchAction launchAction = new LaunchAction(mModel.GetAction("L"));
		mLaunchAndMonitorAction = new LaunchAndMonitorAction(mModel.GetAction("L"));
		SubmitAndMonitorAction submitAndMonitorAction = new SubmitAndMonitorAction();
		mOpenLogAction = new OpenLogAction();
		// The command actions come from the frame by name; here they get hidden action text, a
		// localized name and an accelerator.
		mDeleteAction = getCommandAction("delete");
		mDeleteAction.setHideActionText(true);
		mDeleteAction.putValue("Name", Loc.translate("tgf.bswfedit.delete"));
		mDeleteAction.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		mEditAction = getCommandAction("edit");
		mEditAction.setHideActionText(true);
		mEditAction.putValue("Name", Loc.translate("tgf.bswfedit.edit"));
		mEditAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mCutAction = getCommandAction(BG_TCommandAction.CUT_ACTION);
		mCutAction.setHideActionText(true);
		mCutAction.putValue("Name", Loc.translate("tgf.bswfedit.cut"));
		mCutAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mCopyAction = getCommandAction(BG_TCommandAction.COPY_ACTION);
		mCopyAction.setHideActionText(true);
		mCopyAction.putValue("Name", Loc.translate("tgf.bswfedit.copy"));
		mCopyAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mPasteAction = getCommandAction(BG_TCommandAction.PASTE_ACTION);
		mPasteAction.setHideActionText(true);
		mPasteAction.putValue("Name", Loc.translate("tgf.bswfedit.paste"));
		mPasteAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		BG_TCommandAction selectAllAction = getCommandAction("selectall");
		selectAllAction.setHideActionText(true);
		selectAllAction.putValue("Name", Loc.translate("tgf.men.selall"));
		selectAllAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		ToggleFilesPanelAction toggleFilesPanelAction = new ToggleFilesPanelAction();
		mToggleFavoritesBarAction = new ToggleFavoritesBarAction();
		mToggleTasksPanelAction = new ToggleTasksPanelAction();
		mToggleValidatePanelAction = new ToggleValidatePanelAction();
		mToggleResourcesPanelAction = new ToggleResourcesPanelAction();
		mToggleSearchPanelAction = new ToggleSearchPanelAction();
		mToggleTicketBrowserAction = new ToggleTicketBrowserAction();
		mToggleQueueAction = new ToggleQueueVisibilityAction();
		mToggleStickyNotesAction = new ToggleStickyNotesAction();
		mToggleGridAction = new ToggleGridAction();
		mSnapToGridAction = new SnapToGridAction();
		mFindAction = new SearchAction(true);
		mSearchAction = new SearchAction(false);
		// Zoom in and out use the keypad plus and minus keys with the menu shortcut; zoom fit uses
		// menu shortcut plus 0 and actual size adds Alt.
		BG_TCommandAction zoomInAction = getCommandAction("zoom in");
		zoomInAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(KeyEvent.VK_ADD, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		BG_TCommandAction zoomOutAction = getCommandAction("zoom out");
		zoomOutAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		BG_TCommandAction zoomFitAction = getCommandAction("zoom fit");
		zoomFitAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		BG_TCommandAction zoomToSelectionAction = getCommandAction("zoom to selection");
		zoomToSelectionAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		BG_TCommandAction actualSizeAction = getCommandAction("actual size");
		actualSizeAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.ALT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mHoldAction = new HoldAction();
		mReleaseAction = new ReleaseAction();
		mCancelAction = new CancelAction();
		mShowTodoDialogAction = new ShowTodoDialogAction();
		mTogglePropertiesDialogAction = new TogglePropertiesDialogAction();
		// The inspector toggle receives a provider that always answers the shown level's handler.
		mToggleTicketInspectorAction = TGFS_TSWFTTicketInspector.getToggleInspectorAction(this,
				new SWFTHandlerProvider());
		JMenu fileMenu = new JMenu(Loc.translate("tgf.men.File"));
		fileMenu.add(new JMenuItem(launchAction));
		fileMenu.add(new JMenuItem(mLaunchAndMonitorAction));
		fileMenu.add(submitAndMonitorAction);
		fileMenu.addSeparator();
		fileMenu.add(new JMenuItem(mModel.GetAction("SF")));
		fileMenu.addSeparator();
		fileMenu.add(mEditAction);
		fileMenu.addSeparator();
		fileMenu.add(new JMenuItem(mModel.GetAction("SAT")));
		fileMenu.add(new JMenuItem(mModel.GetAction("SATAS")));
		fileMenu.add(new ExportTicketAction());
		fileMenu.addSeparator();
		fileMenu.add(mTogglePropertiesDialogAction);
		fileMenu.add(mToggleTicketInspectorAction);
		fileMenu.addSeparator();
		fileMenu.add(mFindAction);
		fileMenu.add(mSearchAction);
		fileMenu.addSeparator();
		// The "Q" model action closes the File menu.
		fileMenu.add(new JMenuItem(mModel.GetAction("Q")));
		// In the WHEN_IN_FOCUSED_WINDOW map, menu shortcut + Shift + F cancels the search anywhere
		// in the frame. The tickets panel uses a
		// CancelSearchAction with the opposite flag.
		fileMenu.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK),
						"cancelsearchaction");
		fileMenu.getActionMap().put("cancelsearchaction", new CancelSearchAction(false));
		BG_TCommandAction undoCommandAction = getCommandAction("undo");
		undoCommandAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		// The frame's UndoAction is registered under "undo" in the root pane's action map; the
		// menu entry uses the command action of that name.
		getRootPane().getActionMap().put("undo", mUndoAction);
		BG_TCommandAction redoCommandAction = getCommandAction("redo");
		redoCommandAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		// Redo is menu shortcut plus Shift plus Z, registered under "redo" the same way.
		getRootPane().getActionMap().put("redo", mRedoAction);
		// Open parent is menu shortcut + Up on macOS and Alt + Up elsewhere.
		int parentModifiers = BG_TSystem.MAC_OS_X ? Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() : InputEvent.ALT_DOWN_MASK;
		// The open-parent key is bound here for the whole frame as well as set on the action.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, parentModifiers), "openparentworkflow");
		getRootPane().getActionMap().put("openparentworkflow", mOpenParentAction);
		// Horizontal and vertical distribute-space keys start out bound to the root handler's
		// actions; openChildWorkflow and setLevelIndex rebind them to the shown level.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_H, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK),
						"WFHandler/HorizontalDistributeSpace");
		getRootPane().getActionMap()
				.put("WFHandler/HorizontalDistributeSpace",
						mWorkflowPanel.getHandler().getHorizontalDistributeSpaceAction());
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK),
						"WFHandler/VerticalDistributeSpace");
		getRootPane().getActionMap()
				.put("WFHandler/VerticalDistributeSpace",
						mWorkflowPanel.getHandler().getVerticalDistributeSpaceAction());
		JMenu editMenu = new JMenu(Loc.translate("tgf.men.Edit"));
		editMenu.add(undoCommandAction);
		editMenu.add(redoCommandAction);
		editMenu.addSeparator();
		editMenu.add(new JMenuItem(mCutAction));
		editMenu.add(new JMenuItem(mCopyAction));
		editMenu.add(new JMenuItem(mPasteAction));
		editMenu.addSeparator();
		editMenu.add(selectAllAction);
		editMenu.add(new JMenuItem(mDeleteAction));
		if (BG_TSystem.MAC_OS_X) {
			// macOS only. Menu shortcut + Backspace deletes in addition to

			// the Delete key set on the action.
			editMenu.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
					.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "delete");
			editMenu.getActionMap().put("delete", mDeleteAction);
		}
		JMenu viewMenu = new JMenu(Loc.translate("tgf.men.View"));
		viewMenu.add(actualSizeAction);
		viewMenu.add(zoomInAction);
		viewMenu.add(zoomOutAction);
		viewMenu.add(zoomFitAction);
		viewMenu.add(zoomToSelectionAction);
		viewMenu.addSeparator();
		viewMenu.add(new JMenuItem(mToggleFavoritesBarAction));
		viewMenu.add(new JMenuItem(toggleFilesPanelAction));
		viewMenu.add(new JMenuItem(mToggleTasksPanelAction));
		viewMenu.add(new JMenuItem(mToggleValidatePanelAction));
		viewMenu.add(new JMenuItem(mToggleResourcesPanelAction));
		viewMenu.add(new JMenuItem(mToggleSearchPanelAction));
		viewMenu.addSeparator();
		viewMenu.add(new JMenuItem(mToggleQueueAction));
		viewMenu.addSeparator();
		viewMenu.add(new JMenuItem(mToggleStickyNotesAction));
		viewMenu.addSeparator();
		viewMenu.add(new JMenuItem(mToggleGridAction));
		// Snap to grid is a check box whose state comes from the action's selected key.
		viewMenu.add(new JCheckBoxMenuItem(mSnapToGridAction));
		JMenu advancedMenu = new JMenu(Loc.translate("tgf.men.Adv"));
		advancedMenu.add(new JMenuItem(mModel.getAddRemoveAsFavoriteAction()));
		advancedMenu.addSeparator();
		advancedMenu.add(mOpenLogAction);
		advancedMenu.add(mModel.GetAction("TO"));
		// Same license rule as in ActionMenu for the notification-rules entry.
		if (TGFS_TNotificationModel.GetLicense() != 1) {
			JMenuItem notificationItem = advancedMenu.add(mModel.iMain.GetNotificationListener());
			notificationItem.setText(Loc.translate("tgf.bswfedit.notifrules") + "...");
			notificationItem.setIcon(null);
		}
		advancedMenu.addSeparator();
		advancedMenu.add(new ManageWorkflowParametersAction());
		advancedMenu.add(new WorkflowParameterValuesAction());
		advancedMenu.addSeparator();
		advancedMenu.add(new ManagePPAction());
		advancedMenu.add(new ModifyPPValuesAction());
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(viewMenu);
		menuBar.add(advancedMenu);
		// A window menu is added only on macOS.
		if (BG_TSystem.MAC_OS_X) {
			menuBar.add(new BG_TWindowMenu());
		}
		setJMenuBar(menuBar);
		mFilesPanel = new TGFS_TFSTable(mModel.GetFSTableModel());
		// Several non-adjacent files can be selected.
		mFilesPanel.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Preferred viewport of 100 by 68 pixels for the files table.
		mFilesPanel.setPreferredScrollableViewportSize(new Dimension(100, 68));
		// On the files table, delete and select-all run the model actions "SC" and "SA" instead of
		// the workflow's actions.
		mFilesPanel.getActionMap().put("delete", mModel.GetAction("SC"));
		mFilesPanel.getActionMap().put("selectall", mModel.GetAction("SA"));
		JScrollPane filesScrollPane = new BG_TScrollPane(mFilesPanel);
		// The vertical scroll bar is always shown.
		filesScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		filesScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		mStatusBar = new TGFS_TTaskStatusBar();
		mStatusBar.setVisible(false);
		// Monitor bar buttons get icons and tooltips here; their enabled state comes from the
		// actions.
		JButton editTicketButton = new BG_TToolbarIconButton(mEditTicketAction);
		editTicketButton.setIcon(BG_TImageIcon.LoadImageFor("edit_workflow"));
		editTicketButton.setToolTipText(Loc.translate("tgf.bswfedit.tooltip.editticket"));
		editTicketButton.setOpaque(false);
		BG_TToolbarIconButton holdButton = new BG_TToolbarIconButton(mHoldAction);
		holdButton.setOpaque(false);
		holdButton.setIcon(BG_TImageIcon.LoadImageFor("tool_hold_mac"));
		holdButton.setToolTipText(Loc.translate("tgf.bswfedit.tooltip.hold"));
		BG_TToolbarIconButton releaseButton = new BG_TToolbarIconButton(mReleaseAction);
		releaseButton.setOpaque(false);
		releaseButton.setIcon(BG_TImageIcon.LoadImageFor("tool_release_mac"));
		releaseButton.setToolTipText(Loc.translate("tgf.bswfedit.tooltip.release"));
		BG_TToolbarIconButton cancelButton = new BG_TToolbarIconButton(mCancelAction);
		cancelButton.setOpaque(false);
		cancelButton.setIcon(BG_TImageIcon.LoadImageFor("tool_cancel"));
		cancelButton.setToolTipText(Loc.translate("tgf.bswfedit.tooltip.cancel"));
		BG_TToolbarIconButton detailsButton = new BG_TToolbarIconButton(new OpenDetailsAction());
		detailsButton.setOpaque(false);
		detailsButton.setIcon(BG_TImageIcon.LoadImageFor("show_details"));
		detailsButton.setToolTipText(Loc.translate("tgf.bswfedit.tooltip.details"));
		BG_TToolbarIconButton todoButton = new BG_TToolbarIconButton(mShowTodoDialogAction);
		todoButton.setOpaque(false);
		todoButton.setToolTipText(Loc.translate("tgf.bswfedit.tooltip.todo"));
		mMonitorBar = new JToolBar();
		mMonitorBar.setVisible(false);
		mMonitorBar.setOpaque(true);
		// A one-pixel top line in the separator color chosen above.
		mMonitorBar.setBorder(new MatteBorder(1, 0, 0, 0, separatorColor));
		// On macOS the bar gets 2 px of extra vertical padding and 10/5
		// px struts between buttons. The horizontal glue pushes details and to-do to the right
		// end.
		mMonitorBar.setLayout(new BoxLayout(mMonitorBar, BoxLayout.LINE_AXIS));
		mMonitorBar.setFloatable(false);
		mMonitorBar.setRollover(true);
		mMonitorBar.setFocusable(false);
		if (BG_TSystem.MAC_OS_X) {
			mMonitorBar.setBorder(new CompoundBorder(mMonitorBar.getBorder(), new EmptyBorder(2, 0, 2, 0)));
			mMonitorBar.add(Box.createHorizontalStrut(10));
			mMonitorBar.add(editTicketButton);
			mMonitorBar.add(Box.createHorizontalStrut(5));
			mMonitorBar.addSeparator();
			mMonitorBar.add(Box.createHorizontalStrut(5));
			mMonitorBar.add(holdButton);
			mMonitorBar.add(Box.createHorizontalStrut(5));
			mMonitorBar.add(releaseButton);
			mMonitorBar.add(Box.createHorizontalStrut(5));
			mMonitorBar.add(cancelButton);
			mMonitorBar.add(Box.createHorizontalGlue());
			mMonitorBar.add(detailsButton);
			mMonitorBar.add(Box.createHorizontalStrut(5));
			mMonitorBar.add(todoButton);
			mMonitorBar.add(Box.createHorizontalStrut(10));
		} else {
			mMonitorBar.add(editTicketButton);
			mMonitorBar.addSeparator();
			mMonitorBar.add(holdButton);
			mMonitorBar.add(releaseButton);
			mMonitorBar.add(cancelButton);
			mMonitorBar.add(Box.createHorizontalGlue());
			mMonitorBar.add(detailsButton);
			mMonitorBar.add(todoButton);
		}
		mFavoritesBar = new TGFS_TTicketFavoritesBar(TGFS_TTicketMonitor.getRegisteredInstance(iProxyProvider));
		mPathBar = new TGFS_TSWFTPathBar();
		mPathBar.setVisible(false);
		// Favorites bar and path bar stretch horizontally above the workflow panel, which fills
		// the rest; level changes swap only the panel.
		mWorkflowContainer = new JPanel();
		mWorkflowContainer.setLayout(new BG_TPageBoxLayout());
		mWorkflowContainer.add(mFavoritesBar, "Horizontal");
		mWorkflowContainer.add(mPathBar, "Horizontal");
		mWorkflowContainer.add(mWorkflowPanel, "Both");
		mTicketsPanel = new TGFS_TTicketBrowserPanel(TGFS_TTicketMonitor.getRegisteredInstance(iProxyProvider));
		// Outside macOS the four side panels get the same divider border.
		if (!BG_TSystem.MAC_OS_X) {
			mTicketsPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(2));
		}
		mValidatePanel = new TGFS_TSWFTValidatePanel();
		if (!BG_TSystem.MAC_OS_X) {
			mValidatePanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(2));
		}
		mResourcesPanel = new TGFS_TSWFTResourcesPanel();
		if (!BG_TSystem.MAC_OS_X) {
			mResourcesPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(2));
		}
		mSearchPanel = new TGFS_TSWFTSearchPanel();
		if (!BG_TSystem.MAC_OS_X) {
			mSearchPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(2));
		}
		mSideBarSplitter = new BG_TSplitPane();
		mSideBarSplitter.setUI(new BG_TZeroWidthSplitPaneUI());
		mSideBarSplitter.setPreserveDividerLocation(true);
		mSideBarSplitter.setBorder(new EmptyBorder(0, 0, 0, 0));
		mSideBarSplitter.setContinuousLayout(true);
		// Resize weight 1.0 gives all extra width to the workflow side, so the side panel keeps
		// its width when the frame grows.
		mSideBarSplitter.setResizeWeight(1.0);
		mSideBarSplitter.setLeftComponent(mWorkflowContainer);
		mSideBarSplitter.setRightComponent(mTicketsPanel);
		// The side slot's preferred width is the tickets panel's preferred width.
		mSideBarSplitter.setPreferredRightComponentSize(mTicketsPanel.getPreferredSize().width);
		JPanel monitorPanel = new JPanel();
		monitorPanel.setLayout(new BorderLayout());
		monitorPanel.add(mSideBarSplitter, "Center");
		monitorPanel.add(mMonitorBar, "South");
		mFavoritesBarSplitter = new BG_TPageBox();
		mFavoritesBarSplitter.add(mSearchPanel.getScopeBar(), "Horizontal");
		mFavoritesBarSplitter.add(monitorPanel, "Both");
		// The scope bar's cancel button triggers a separate ToggleSearchPanelAction, which hides
		// search while it is showing.
		mSearchPanel.getScopeBar().getCancelButton().addActionListener(new ToggleSearchPanelAction());
		// Top and bottom split: files table above, scope bar and monitor panel below.
		mFilesPanelSplitter = new BG_TSplitPane(0);
		mFilesPanelSplitter.setTopComponent(filesScrollPane);
		mFilesPanelSplitter.setBottomComponent(mFavoritesBarSplitter);
		mFilesPanelSplitter.setContinuousLayout(true);
		mFilesPanelSplitter.setBorder(new EmptyBorder(0, 0, 0, 0));
		// The tools button opens an ActionMenu.
		mActionButton = new BG_TToolbarActionButton(new ActionMenu());
		mActionButton.setArrowPainted(true);
		mActionButton.setIcon(BG_TImageIcon.LoadImageFor("tool_action"));
		mActionButton.setText(Loc.translate("tgf.menu.tools"));
		mActionButton.setToolTipText(Loc.translate("tgf.tooltip.tools"));
		// Launch buttons show text only on macOS; elsewhere they show icons with tooltips.
		mLaunchButton = new BG_TToolbarIconButton(launchAction);
		if (BG_TSystem.MAC_OS_X) {
			mLaunchButton.setText(Loc.translate("tgf.men.Launch"));
		}
		mLaunchButton.setIcon(BG_TImageIcon.LoadImageFor("f_relaunch_via_canvas"));
		mLaunchButton.setToolTipText(Loc.translate("tgf.tooltip.launch"));
		mLaunchAndMonitorButton = new BG_TToolbarIconButton(mLaunchAndMonitorAction);
		if (BG_TSystem.MAC_OS_X) {
			mLaunchAndMonitorButton.setText(Loc.translate("tgf.men.Launchandmonitor"));
		}
		mLaunchAndMonitorButton.setIcon(BG_TImageIcon.LoadImageFor("f_relaunch_monitor"));
		mLaunchAndMonitorButton.setToolTipText(Loc.translate("tgf.tooltip.launchandmonitor"));
		mSubmitAndMonitorButton = new BG_TToolbarIconButton(submitAndMonitorAction);
		if (BG_TSystem.MAC_OS_X) {
			mSubmitAndMonitorButton.setText(Loc.translate("tgf.men.Submitandmonitor"));
		}
		mSubmitAndMonitorButton.setIcon(BG_TImageIcon.LoadImageFor("f_relaunch_public"));
		mSubmitAndMonitorButton.setToolTipText(Loc.translate("tgf.tooltip.submitandmonitor"));
		mDeleteButton = new BG_TToolbarIconButton(mDeleteAction);
		mDeleteButton.setIcon(BG_TImageIcon.LoadImageFor("tool_delete"));
		mDeleteButton.setToolTipText(Loc.translate("tgf.tooltip.delete"));
		// Zoom buttons wrap the command actions with toolbar labels and icons.
		JButton zoomInButton = new BG_TToolbarIconButton(new BG_TActionAdapter(getCommandAction("zoom in"),
				Loc.translate("tgf.toolbar.ZOOM_IN"), BG_TImageIcon.LoadImageFor("zoom_in")));
		zoomInButton.setToolTipText(Loc.translate("tgf.tooltip.zoomin"));
		JButton zoomOutButton = new BG_TToolbarIconButton(new BG_TActionAdapter(getCommandAction("zoom out"),
				Loc.translate("tgf.toolbar.ZOOM_OUT"), BG_TImageIcon.LoadImageFor("zoom_out")));
		zoomOutButton.setToolTipText(Loc.translate("tgf.tooltip.zoomout"));
		JButton zoomFitButton = new BG_TToolbarIconButton(new BG_TActionAdapter(getCommandAction("zoom fit"),
				Loc.translate("tgf.toolbar.ZOOM_TO_FIT"), BG_TImageIcon.LoadImageFor("zoom_to_fit")));
		zoomFitButton.setToolTipText(Loc.translate("tgf.tooltip.zoomtofit"));
		JButton zoomToSelectionButton = new BG_TToolbarIconButton(
				new BG_TActionAdapter(getCommandAction("zoom to selection"),
						Loc.translate("tgf.toolbar.ZOOM_TO_SELECTION"),
						BG_TImageIcon.LoadImageFor("zoom_to_selection")));
		zoomToSelectionButton.setToolTipText(Loc.translate("tgf.tooltip.zoomtoselection"));
		mToggleBrowser = new BG_TToolbarIconButton(mToggleTicketBrowserAction);
		mToggleBrowser.setIcon(BG_TImageIcon.LoadImageFor("show_tickets"));
		mToggleBrowser.setToolTipText(Loc.translate("tgf.tooltip.showtickets"));
		// buttons that show their action text get a short toolbar label instead
		JButton filesButton = new BG_TToolbarIconButton(toggleFilesPanelAction);
		filesButton.setIcon(BG_TImageIcon.LoadImageFor("show_files"));
		filesButton.setToolTipText(Loc.translate("tgf.tooltip.togglefiles"));
		// A missing or non-Boolean hideActionText property leaves the button unchanged.
		Object filesHideText = filesButton.getClientProperty("hideActionText");
		if (filesHideText instanceof Boolean && !(Boolean) filesHideText) {
			filesButton.putClientProperty("hideActionText", Boolean.TRUE);
			filesButton.setText(Loc.translate("tgf.tb.files"));
		}
		JButton favoritesButton = new BG_TToolbarIconButton(mToggleFavoritesBarAction);
		favoritesButton.setIcon(BG_TImageIcon.LoadImageFor("show_favorites"));
		favoritesButton.setToolTipText(Loc.translate("tgf.tooltip.togglefavorites"));
		Object favoritesHideText = favoritesButton.getClientProperty("hideActionText");
		if (favoritesHideText instanceof Boolean && !(Boolean) favoritesHideText) {
			favoritesButton.putClientProperty("hideActionText", Boolean.TRUE);
			favoritesButton.setText(Loc.translate("tgf.tb.favorites"));
		}
		JButton tasksButton = new BG_TToolbarIconButton(mToggleTasksPanelAction);
		tasksButton.setIcon(BG_TImageIcon.LoadImageFor("show_defaults"));
		tasksButton.setToolTipText(Loc.translate("tgf.tooltip.toggletasks"));
		Object tasksHideText = tasksButton.getClientProperty("hideActionText");
		if (tasksHideText instanceof Boolean && !(Boolean) tasksHideText) {
			tasksButton.putClientProperty("hideActionText", Boolean.TRUE);
			tasksButton.setText(Loc.translate("tgf.tb.tasks"));
		}
		JButton warningsButton = new BG_TToolbarIconButton(mToggleValidatePanelAction);
		warningsButton.setIcon(BG_TImageIcon.LoadImageFor("Warnings_panel_toolbutton"));
		warningsButton.setToolTipText(Loc.translate("tgf.tooltip.togglewarnings"));
		Object warningsHideText = warningsButton.getClientProperty("hideActionText");
		if (warningsHideText instanceof Boolean && !(Boolean) warningsHideText) {
			warningsButton.putClientProperty("hideActionText", Boolean.TRUE);
			warningsButton.setText(Loc.translate("tgf.tb.warnings"));
		}
		JButton resourcesButton = new BG_TToolbarIconButton(mToggleResourcesPanelAction);
		resourcesButton.setIcon(BG_TImageIcon.LoadImageFor("Resources_panel_toolbutton"));
		resourcesButton.setToolTipText(Loc.translate("tgf.tooltip.toggleresources"));
		Object resourcesHideText = resourcesButton.getClientProperty("hideActionText");
		if (resourcesHideText instanceof Boolean && !(Boolean) resourcesHideText) {
			resourcesButton.putClientProperty("hideActionText", Boolean.TRUE);
			resourcesButton.setText(Loc.translate("tgf.tb.resources"));
		}
		mSearchButton = new BG_TToolbarIconButton(mToggleSearchPanelAction);
		mSearchButton.setIcon(BG_TImageIcon.LoadImageFor("Search_panel_toolbutton"));
		mSearchButton.setToolTipText(Loc.translate("tgf.tooltip.togglesearch"));
		Object searchHideText = mSearchButton.getClientProperty("hideActionText");
		if (searchHideText instanceof Boolean && !(Boolean) searchHideText) {
			mSearchButton.putClientProperty("hideActionText", Boolean.TRUE);
			mSearchButton.setText(Loc.translate("tgf.tb.search"));
		}
		JToolBar toolBar = new JToolBar();
		toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.LINE_AXIS));
		toolBar.setFloatable(false);
		toolBar.setRollover(true);
		toolBar.setFocusable(false);
		// The macOS layout adds 5-pixel struts between items; both layouts put glue before the
		// panel toggles so they sit at the right end.
		if (BG_TSystem.MAC_OS_X) {
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.add(mActionButton);
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.addSeparator();
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.add(mLaunchButton);
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.add(mLaunchAndMonitorButton);
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.add(mSubmitAndMonitorButton);
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.addSeparator();
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.add(zoomInButton);
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.add(zoomOutButton);
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.add(zoomFitButton);
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.add(zoomToSelectionButton);
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.addSeparator();
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.add(mDeleteButton);
			toolBar.add(Box.createHorizontalGlue());
			toolBar.add(filesButton);
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.add(mSearchButton);
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.add(warningsButton);
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.add(resourcesButton);
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.add(tasksButton);
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.addSeparator();
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.add(mToggleBrowser);
			toolBar.add(Box.createHorizontalStrut(5));
		} else {
			toolBar.add(mActionButton);
			toolBar.addSeparator();
			toolBar.add(mLaunchButton);
			toolBar.add(mLaunchAndMonitorButton);
			toolBar.add(mSubmitAndMonitorButton);
			toolBar.addSeparator();
			toolBar.add(zoomInButton);
			toolBar.add(zoomOutButton);
			toolBar.add(zoomFitButton);
			toolBar.add(zoomToSelectionButton);
			toolBar.addSeparator();
			toolBar.add(mDeleteButton);
			toolBar.add(Box.createHorizontalGlue());
			toolBar.add(filesButton);
			toolBar.add(mSearchButton);
			toolBar.add(warningsButton);
			toolBar.add(resourcesButton);
			toolBar.add(tasksButton);
			toolBar.addSeparator();
			toolBar.add(mToggleBrowser);
		}
		// The container places the toolbar for this frame.
		BG_TToolbarContainer toolbarContainer = new BG_TToolbarContainer(this, toolBar);
		// the top level entry of the workflow level stack
		mModels.add(mModel);
		// The null node marks the root level, which has no parent node.
		mNodes.add(null);
		mWorkflowPanels.add(mWorkflowPanel);
		mUndoManagers.add(new BG_TUndoManager());
		mStoredUndoManagers.add(new BG_TUndoManager());
		// The root starts at saved index 0 with empty managers, so it counts as clean until the
		// first edit.
		mSavedAtIndices.add(Integer.valueOf(0));
		// On macOS the monitor bar background follows the same release list as the separator
		// color.
		if (BG_TSystem.MAC_OS_X) {
			if (!BG_TSystem.TIGER && !BG_TSystem.LEOPARD && !BG_TSystem.SNOW_LEOPARD && !BG_TSystem.LION
					&& !BG_TSystem.MOUNTAIN_LION && !BG_TSystem.MAVERICKS && !BG_TSystem.YOSEMITE
					&& !BG_TSystem.EL_CAPITAN && !BG_TSystem.SIERRA && !BG_TSystem.HIGH_SIERRA && !BG_TSystem.MOJAVE
					&& !BG_TSystem.CATALINA) {
				mMonitorBar.setBackground(Color.WHITE);
			} else {
				mMonitorBar.setBackground(new Color(224, 224, 224));
			}
			mSideBarSplitter.setUI(new BG_TZeroWidthSplitPaneUI());
			mFilesPanelSplitter.setUI(new BG_TGradientSplitPaneUI());
		} else {
			mSideBarSplitter.setUI(new BG_TZeroWidthSplitPaneUI());
			mFilesPanelSplitter.setUI(new BG_TGradientSplitPaneUI());
		}
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		// The status bar sits above the files split.
		mainPanel.add(mStatusBar, "North");
		mainPanel.add(mFilesPanelSplitter, "Center");
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(toolbarContainer, "North");
		contentPane.add(mainPanel, "Center");
		// The root pane border is removed.
		getRootPane().setBorder(null);
		mFilesPanel.setInheritsPopupMenu(true);
		// The files area's popup offers only the model action "SF".
		JPopupMenu filesPopupMenu = new JPopupMenu();
		filesPopupMenu.add(mModel.GetAction("SF"));
		filesScrollPane.getViewport().setComponentPopupMenu(filesPopupMenu);
		// Keypad 0 duplicates the number-row bindings: menu shortcut + 0 for
		// zoom fit, and menu shortcut + Alt + 0 for actual size.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "zoom fit");
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, InputEvent.ALT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
						"actual size");
		// Zoom, actual-size and delete keys start out bound to the root handler's actions; level
		// changes rebind them.
		getRootPane().getActionMap().put("zoom in", mWorkflowPanel.getHandler().getAction("WFHandler/ZoomIn"));
		getRootPane().getActionMap().put("zoom out", mWorkflowPanel.getHandler().getAction("WFHandler/ZoomOut"));
		getRootPane().getActionMap().put("zoom fit", mWorkflowPanel.getHandler().getAction("WFHandler/ZoomFit"));
		getRootPane().getActionMap()
				.put("zoom to selection", mWorkflowPanel.getHandler().getAction("WFHandler/ZoomToSelection"));
		getRootPane().getActionMap().put("actual size", mWorkflowPanel.getHandler().getAction("WFHandler/ActualSize"));
		getRootPane().getActionMap().put("delete", mWorkflowPanel.getHandler().getDeleteAction());
		// restore the panel layout from the stored preferences
		TGFS_TSWFTPreferences preferences = mWorkflowPanel.getHandler().getPreferences();
		mFavoritesBar.setTickets(preferences.getFavorites());
		mFavoritesBar.setVisible(preferences.isFavoritesVisible());
		mFilesPanelSplitter.setTopComponentVisible(preferences.isFilesVisible());
		mSideBarSplitter.setRightComponentVisible(preferences.isTasksVisible());
		mWorkflowPanel.getHandler().setStickyNotesVisible(preferences.isStickyNotesVisible());
		mWorkflowPanel.getHandler().setGridVisible(preferences.isGridVisible());
		mWorkflowPanel.getHandler().setSnapToGridEnabled(preferences.isSnapToGridEnabled());
		// The queue state is captured once, so the view options report it until
		// ToggleQueueVisibilityAction installs new ones.
		final boolean queueCollapsed = preferences.isQueueCollapsed();
		mWorkflowPanel.getHandler().setViewOptions(new WFE_IViewOptions() {
			@Override
			public boolean isOperationQueueCollapsed() {
				return queueCollapsed;
			}
		});
		mTicketsPanel.setCustomTicketsVisible(preferences.isCustomTicketsVisible());
		// Labels are refreshed after the preferences are applied, so they match the restored
		// state.
		toggleFilesPanelAction.update();
		mToggleFavoritesBarAction.update();
		mToggleResourcesPanelAction.update();
		mToggleSearchPanelAction.update();
		mToggleTasksPanelAction.update();
		mToggleQueueAction.update();
		mToggleStickyNotesAction.update();
		mToggleGridAction.update();
		mSnapToGridAction.update();
		// Minimum size 640 by 420; pack runs before the stored location and size are restored.
		setMinimumSize(new Dimension(640, 420));
		pack();
		BG_TSwingUtilities.restoreFrameLocationAndSize(this, preferences.getPreferredLocation(),
				preferences.getPreferredSize(), preferences.isMaximized());
		mTicketsPanel.requestFocusInWindow();
		// Built for the root handler and later moved with the shown level.
		mTaskNodeHandler = new TGFS_TSWFTTaskNodeHandler(mWorkflowPanel.getHandler());
		mModel.NotifyTableSelectionModel(mFilesPanel.getSelectionModel());
		// Handles title changes and saves from the root model.
		mModel.addPropertyChangeListener(new PropertyChangeHandler());
		mModel.iMain.getOptionsModel().addTicketChangeListener(new TicketChangedHandler());
		// Each queued launch from the root submitter reaches TaskQueuedHandler.
		mModel.iMain.GetTaskSubmitter().addTaskLaunchListener(new TaskQueuedHandler());
		// Edits reported by the notification model also go through the shared undo handler.
		mModel.iMain.getNotificationModel().addUndoableEditListener(mUndoableEditHandler);
		mWorkflowPanel.addLaunchListener(new LaunchHandler());
		mWorkflowPanel.getHandler().addEditWFNodeListener(new EditWFNodeHandler());
		mWorkflowPanel.getHandler().addPropertyChangeListener(new TicketModifiedHandler());
		mWorkflowPanel.getHandler().addTaskRelaunchedHandler(mTaskRelaunchedHandler);
		// The root handler is wired to the same shared handlers that openChildWorkflow registers
		// on each child.
		mWorkflowPanel.getHandler().addUndoableEditListener(mUndoableEditHandler);
		mWorkflowPanel.getHandler().addPropertyChangeListener(mStickyNotesVisibilityChangedHandler);
		mWorkflowPanel.getHandler().addPropertyChangeListener(mGridVisibilityChangedHandler);
		mWorkflowPanel.getHandler().addPropertyChangeListener(mSnapToGridEnabledChangedHandler);
		mWorkflowPanel.getHandler().getPreferences().addPropertyChangeListener(iPreferencesChangedHandler);
		mWorkflowPanel.getHandler().addTokenExecutedListener(mSubTaskLaunchedHandler);
		mWorkflowPanel.getHandler().addWFNodeListener(mTaskNodeHandler);
		mPathBar.addLevelListener(new LevelHandler());
		mFilesPanel.getSelectionModel().addListSelectionListener(mModel.GetFSSelectionListener());
		mFavoritesBar.addChangeListener(new FavoritesChangedHandler());
		mTicketsPanel.addPropertyChangeListener(new TasksPanelHandler());
		// The binding is active while focus is anywhere inside the tickets panel.
		mTicketsPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "filterCanceledAction");
		mTicketsPanel.getActionMap().put("filterCanceledAction", new CancelSearchAction(true));
		// The search field's cancel action also closes the panel, under the same focus rule as
		// Escape.
		mTicketsPanel.getSearchField().addCancelActionListener(new CancelSearchAction(true));
		// Closing goes only through this handler, which may ask to save first.
		addWindowListener(new CloseWindowHandler());
		// debug trace key binding
		int debugModifiers = BG_TUtils.RunningOnMac() ? InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK : InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK;
		// The root pane is an ancestor of every
		// component in the frame, so the key works wherever focus is.
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, debugModifiers), "DBG1");
		// The action is mapped under the command it checks for.
		getRootPane().getActionMap().put("DBG1", new TKeyBAction("DBG1"));
	}

  /**
   * Shows level aIndex, closing every deeper level after writing its ticket back into its parent
   * node.
   */
  private void setLevelIndex(final int aIndex)
  {
    // Asking for the shown level is a no-op.
    if (aIndex == mWorkflowPanels.size() - 1)
      return;
    // The path bar keeps aIndex + 1 entries, e.g. two entries for level 1.
    mPathBar.setLevelCount(aIndex + 1);
    final TGFS_TSWFTPanel previousPanel = mWorkflowPanels.get(mWorkflowPanels.size() - 1);
    // Focus is checked before panels are swapped, so it can move to the new panel only if the old
    // one had it.
    final boolean takeFocus = previousPanel.getHandler().getView().isFocusOwner();
    final TGFS_TSWFTPanel currentPanel = mWorkflowPanels.get(aIndex);
    currentPanel.setVisible(true);
    // The frame's keys are rebound to the target level's actions before the panel becomes the
    // container's content.
    this.getRootPane().getActionMap().put("zoom in", currentPanel.getHandler().getAction("WFHandler/ZoomIn"));
    this.getRootPane().getActionMap().put("zoom out", currentPanel.getHandler().getAction("WFHandler/ZoomOut"));
    this.getRootPane().getActionMap().put("zoom fit", currentPanel.getHandler().getAction("WFHandler/ZoomFit"));
    this.getRootPane().getActionMap().put("zoom to selection", currentPanel.getHandler().getAction("WFHandler/ZoomToSelection"));
    this.getRootPane().getActionMap().put("actual size", currentPanel.getHandler().getAction("WFHandler/ActualSize"));
    this.getRootPane().getActionMap().put("WFHandler/HorizontalDistributeSpace", currentPanel.getHandler().getHorizontalDistributeSpaceAction());
    this.getRootPane().getActionMap().put("WFHandler/VerticalDistributeSpace", currentPanel.getHandler().getVerticalDistributeSpaceAction());
    this.getRootPane().getActionMap().put("delete", currentPanel.getHandler().getDeleteAction());
    this.updateCommandActions();
    previousPanel.getParent().remove(previousPanel);
    mWorkflowContainer.add(currentPanel, BorderLayout.CENTER);
    mPathBar.setVisible(aIndex > 0);
    boolean undoChanges = false;
    // Checks whether any level being closed holds undoable edits; if so, they are folded into one
    // edit at the target level.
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
      // The node at aIndex + 1 is the direct child being closed; its ticket is copied with
      // AT_TTicket(ticket, true) before the write-back below.
      node = mNodes.get(aIndex + 1);
      before = new AT_TTicket(node.getTicket(), true);
    }
    // From the deepest level up to aIndex + 1: each level is launched, its cleaned ticket stored
    // in its node using the target level's privileges, its panel freed and the token listener
    // removed. Going deepest first means an intermediate level is launched only after its child's
    // ticket reached it.
    for (int i = mWorkflowPanels.size() - 1; i > aIndex; --i) {
      mWorkflowPanels.get(i).getHandler().launch();
      mNodes.get(i).setTicket(TGFS_TTicket.CleanTicket(mModels.get(i).iMain.getOptionsModel().getCurrentTicket()), false, currentPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
      mWorkflowPanels.get(i).BGFree();
      mWorkflowPanels.get(i).getHandler().removeTokenExecutedListener(mSubTaskLaunchedHandler);
    }
    if (undoChanges) {
      // The after snapshot is taken once every closed level has been written back.
      after = new AT_TTicket(node.getTicket(), true);
    }
    // Each of the six lists is cut to aIndex + 1 entries, so they stay parallel; e.g. from 3
    // levels to level 0 leaves one entry each.
    mWorkflowPanels.subList(aIndex + 1, mWorkflowPanels.size()).clear();
    mModels.subList(aIndex + 1, mModels.size()).clear();
    mNodes.subList(aIndex + 1, mNodes.size()).clear();
    mUndoManagers.subList(aIndex + 1, mUndoManagers.size()).clear();
    mStoredUndoManagers.subList(aIndex + 1, mStoredUndoManagers.size()).clear();
    mSavedAtIndices.subList(aIndex + 1, mSavedAtIndices.size()).clear();
    mPathBar.validate();
    // Focus moves only once the closed levels are gone and the target panel is in place.
    if (takeFocus)
      currentPanel.getHandler().getView().requestFocusInWindow();
    previousPanel.setVisible(false);
    // The visibility and node listeners move from the panel that was shown to the target panel.
    previousPanel.getHandler().removePropertyChangeListener(mStickyNotesVisibilityChangedHandler);
    previousPanel.getHandler().removePropertyChangeListener(mGridVisibilityChangedHandler);
    previousPanel.getHandler().removePropertyChangeListener(mSnapToGridEnabledChangedHandler);
    previousPanel.getHandler().removeWFNodeListener(mTaskNodeHandler);
    currentPanel.getHandler().addPropertyChangeListener(mStickyNotesVisibilityChangedHandler);
    currentPanel.getHandler().addPropertyChangeListener(mGridVisibilityChangedHandler);
    currentPanel.getHandler().addPropertyChangeListener(mSnapToGridEnabledChangedHandler);
    currentPanel.getHandler().addWFNodeListener(mTaskNodeHandler);
    if (undoChanges) {
      // The edit is sent through the shared handler after truncation, so it lands on the target
      // level's stack and can restore the closed child's ticket in one undo step.
      final TGFS_TChangeTicketEdit edit = new TGFS_TChangeTicketEdit(node, before, after);
      final UndoableEditEvent event = new UndoableEditEvent(node, edit);
      mUndoableEditHandler.undoableEditHappened(event);
    }
    mUndoAction.updateUndoState();
    mRedoAction.updateRedoState();
    // The inspector, any visible parameter dialogs and the three side panels are pointed at the
    // target level's handler, path and name.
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
   * Example: nodes with IDs n1 and n2 below the root give "swft/n1/n2"; the null root entry is
   * skipped.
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
   * Same shape as the path but with names, starting from the root ticket's short name, e.g.
   * "Ticket/Step/Sub".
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

  /**
   * Opens the child with the node's own ticket.
   */
  private void openChildWorkflow(TGFS_TBSTaskNode aNode) 
  {
    this.openChildWorkflow(aNode, aNode.getTicket());
  }

  /**
   * Appends a level for the given node: builds a model and panel for it, links them to the
   * previous level and rebinds the frame to the new panel.
   */
  private void openChildWorkflow(TGFS_TBSTaskNode aNode, AT_TTicket aNodeTicket) 
  {
    final boolean shuttleMode = mModel.iMain.isShuttleMode();
    // The child model reuses the root's job-enabled flag, proxy provider and shuttle mode.
    final TGFS_TNewTaskModel model = new TGFS_TNewTaskModel(mModel.IsJobEnabled(), mModel.iMain.GetProxyProvider(), shuttleMode);
    final TGFS_TSWFTPanel previousPanel = mWorkflowPanels.get(mWorkflowPanels.size() - 1);
    final boolean transferFocus = previousPanel.getHandler().getView().isFocusOwner();
    final TGFS_TSWFTPanel view = new TGFS_TSWFTPanel(model.iMain);
    view.setBorder(new EmptyBorder(0, 0, 0, 0));
    view.getHandler().setWorkflowParameterValuesAction(new WorkflowParameterValuesAction());
    // Sticky notes, grid and snap settings are copied from the level being left.
    view.getHandler().setStickyNotesVisible(previousPanel.getHandler().areStickyNotesVisible());
    view.getHandler().setGridVisible(previousPanel.getHandler().isGridVisible());
    view.getHandler().setSnapToGridEnabled(previousPanel.getHandler().isSnapToGridEnabled());
    // The ancestor mark tags are the previous level's ancestor tags followed by its own tags.
    List<String> markTags = new ArrayList<String>();
    markTags.addAll(previousPanel.getHandler().getAncestorMarkTags());
    markTags.addAll(previousPanel.getHandler().getMarkTags());
    view.getHandler().setAncestorMarkTags(markTags);
    // The child's options model is linked to the previous level's model.
    view.getModel().setSWFTModel(previousPanel.getModel());
    // The frame's keys are rebound to the new panel's actions.
    this.getRootPane().getActionMap().put("zoom in", view.getHandler().getAction("WFHandler/ZoomIn"));
    this.getRootPane().getActionMap().put("zoom out", view.getHandler().getAction("WFHandler/ZoomOut"));
    this.getRootPane().getActionMap().put("zoom fit", view.getHandler().getAction("WFHandler/ZoomFit"));
    this.getRootPane().getActionMap().put("zoom to selection", view.getHandler().getAction("WFHandler/ZoomToSelection"));
    this.getRootPane().getActionMap().put("actual size", view.getHandler().getAction("WFHandler/ActualSize"));
    this.getRootPane().getActionMap().put("WFHandler/HorizontalDistributeSpace", view.getHandler().getHorizontalDistributeSpaceAction());
    this.getRootPane().getActionMap().put("WFHandler/VerticalDistributeSpace", view.getHandler().getVerticalDistributeSpaceAction());
    this.getRootPane().getActionMap().put("delete", view.getHandler().getDeleteAction());
    this.updateCommandActions();
    // The child handler gets a node editor handler of its own plus the shared relaunch, undo and
    // token handlers, so deeper levels can be opened and their edits recorded.
    view.getHandler().addEditWFNodeListener(new EditWFNodeHandler());
    view.getHandler().addTaskRelaunchedHandler(mTaskRelaunchedHandler);
    view.getHandler().addUndoableEditListener(mUndoableEditHandler);
    view.getHandler().addTokenExecutedListener(mSubTaskLaunchedHandler);
    mPathBar.setVisible(true);
    mWorkflowContainer.add(view, BorderLayout.CENTER);
    // The node's ticket is passed through UTL_TObjectCopier before job info is taken over from the
    // root's current ticket.
    final AT_TTicket ticket = (AT_TTicket) UTL_TObjectCopier.Copy(aNodeTicket);
    ticket.TakeOverJobInfo(mModel.iMain.getOptionsModel().getCurrentTicket());
    // The child model is loaded with the root's job folder and input data under the ticket's name.
    model.Set(mModel.iMain.GetCurrJobFolder(), (BG_TFileInfo[]) mModel.iMain.getDataInput().getInputDataCopy(), ticket.Name(), ticket);
    final TGF_TAbstractOptionsModel optionsModel = view.getModel();
    // The ticket is linked to the child panel's options model, which becomes the child's current
    // options model.
    TGFS_TMainForFlowStep.LinkModel(ticket, optionsModel, model.iMain.getDataInput());
    model.iMain.getOptionsModel().setCurrentOptionsModel(optionsModel);
    model.iMain.getNotificationModel().SetCurrentTicket(ticket);
    model.iMain.getTicketStepModel().SetCurrentTaskName(ticket.TaskName());
    // One entry is appended to each of the six lists, with saved index 0 for the fresh, empty undo
    // managers.
    mModels.add(model);
    mWorkflowPanels.add(view);
    mNodes.add(aNode);
    mUndoManagers.add(new BG_TUndoManager());
    mStoredUndoManagers.add(new BG_TUndoManager());
    mSavedAtIndices.add(0);
    mPathBar.addLevel(aNode.getSmallImage(), aNode.getName());
    mPathBar.validate();
    mUndoAction.updateUndoState();
    mRedoAction.updateRedoState();
    // The child takes the queue state of the root's view options.
    final boolean operationQueueCollapsed = mWorkflowPanel.getHandler().getViewOptions().isOperationQueueCollapsed();
    view.getHandler().setViewOptions(new WFE_IViewOptions(){
      @Override
      public boolean isOperationQueueCollapsed()
      {
        return operationQueueCollapsed;
      }
    });
    // Task IDs triggered by tokens on the node's input pins in the previous level are gathered so
    // the child can monitor them right away.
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
        // A failure for one task ID is printed and the rest are still monitored.
        view.getHandler().monitorTask(taskID);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    // While monitoring, the child gets monitor privileges like the levels handled in monitorTask.
    if (this.isMonitoring()) {
      view.getHandler().setPrivileges(new WFE_TMonitorPrivileges(aNode.hasReferencedTicketSpec()));
    }
    if (transferFocus)
      view.getHandler().getView().requestFocusInWindow();
    // The previous panel is hidden and its visibility and node listeners move to the new panel, as
    // in setLevelIndex.
    previousPanel.setVisible(false);
    previousPanel.getHandler().removePropertyChangeListener(mStickyNotesVisibilityChangedHandler);
    previousPanel.getHandler().removePropertyChangeListener(mGridVisibilityChangedHandler);
    previousPanel.getHandler().removePropertyChangeListener(mSnapToGridEnabledChangedHandler);
    previousPanel.getHandler().removeWFNodeListener(mTaskNodeHandler);
    view.getHandler().addPropertyChangeListener(mStickyNotesVisibilityChangedHandler);
    view.getHandler().addPropertyChangeListener(mGridVisibilityChangedHandler);
    view.getHandler().addPropertyChangeListener(mSnapToGridEnabledChangedHandler);
    view.getHandler().addWFNodeListener(mTaskNodeHandler);
    // The inspector, visible dialogs and side panels are pointed at the new level.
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
   * Defers monitorTask to the event thread, for callbacks that may arrive while a launch is still
   * in progress.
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

  /**
   * Refills the tickets side panel with the task names and current job folder, plus the workflow
   * applications.
   */
  private void updateTicketBrowserPanel()
  {
    final Vector<String> formats = new Vector<String>();
    TGFS_TActions.FillWithAllActions(formats, false);
    mTicketsPanel.setTasks(formats, mModel.iMain.GetCurrJobFolder());
    final WFE_TApplication[] applications = WFE_TApplicationHandler.getApplications(false);
    mTicketsPanel.setWorkflowNodes(applications);
  }

  /**
   * Predicate selecting to-dos whose column at index 21 of TD_IIF.sCols is the given workflow ID.
   */
  private static BG_IPredicate createWorkflowIDPredicate(String aWorkflowID)
  {
    return new BG_TComparisonPredicate(TD_IIF.sCols[21], new BG_TStringRule(BG_TStringRule.Operator.IS, aWorkflowID));
  }

  /**
   * Handles the root model's title and save events.
   */
  private class PropertyChangeHandler implements PropertyChangeListener
                 {
    @Override
    public void propertyChange(PropertyChangeEvent aEvent)
    {
      // "TCH" carries the new title as a String.
      if(aEvent.getPropertyName().equals("TCH")) {
        TGFS_TSWFTTaskFrame.this.setTitle((String) aEvent.getNewValue());
      }
      else if (aEvent.getPropertyName().equals("SAVED") || aEvent.getPropertyName().equals("SAVED AS")) {
        // After a save each level remembers its manager's next-add index, so undoing or redoing
        // back to that index makes it clean again.
        for (int i = 0; i < mSavedAtIndices.size(); i++) {
          mSavedAtIndices.set(i, mUndoManagers.get(i).getIndexOffNextAdd());
        }
        mWorkflowPanel.getHandler().setDirty(false);
      }
    }
  }

  /**
   * Asks to save a dirty workflow before the frame closes.
   */
  private class CloseWindowHandler extends WindowAdapter
                 {
    @Override
    public void windowClosing(WindowEvent aEvent)
    {
      if (mWorkflowPanel.getHandler().isDirty()) {
        // The dialog is shown modal to the frame; its option decides what happens next.
        BG_TSaveChangesAlertDialog saveChangesDialog = new BG_TSaveChangesAlertDialog(TGFS_TSWFTTaskFrame.this);
        saveChangesDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        saveChangesDialog.setDocumentName(TGFS_TSWFTTaskFrame.this.getTitle());
        saveChangesDialog.pack();
        saveChangesDialog.setLocationRelativeTo(null);
        saveChangesDialog.setVisible(true);
        BG_TOptionPane.Option option = saveChangesDialog.getOption();
        if (option.equals(BG_TOptionPane.Option.YES)) {
          // Yes tries "SAT" first and falls back to "SATAS" when save is disabled.
          Action saveAction = mModel.GetAction("SAT");
          if (saveAction.isEnabled())
            saveAction.actionPerformed(new ActionEvent(aEvent.getSource(), aEvent.getID(), (String)saveAction.getValue(Action.ACTION_COMMAND_KEY)));
          else {
            saveAction = mModel.GetAction("SATAS");
            if (saveAction.isEnabled())
              saveAction.actionPerformed(new ActionEvent(aEvent.getSource(), aEvent.getID(), (String)saveAction.getValue(Action.ACTION_COMMAND_KEY)));
          }
          // The frame closes only if saving cleared the dirty flag; a cancelled or failed save
          // keeps it open.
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
	
	/**
	 * Writes back the workflow and opens it in a new-task frame whose launch this frame then
	 * monitors.
	 */
	private class SubmitAndMonitorAction extends AbstractAction
	{
		public SubmitAndMonitorAction()
		{
			putValue(Action.NAME, Loc.translate("tgf.bswfedit.action.submitandmonitor"));
		}
		
		@Override
		public void actionPerformed( ActionEvent e )
		{
			// Same audit and relaunch cleanup as the other launch actions.
			mModel.iMain.getOptionsModel().getCurrentTicket().Results().remove( "Audit" );
			mModel.iMain.getOptionsModel().getCurrentTicket().Results().remove( "Audit-URI" );
			
			mModel.iMain.getOptionsModel().getCurrentTicket().Parameters().remove( "RelaunchReport" );
			mModel.iMain.getOptionsModel().getCurrentTicket().Parameters().remove( "RelaunchTokens" );
			
			// false, so that a launch queued through the new frame leads here to monitoring
			// instead of closing.
			mDisposeWindowOnLaunch = false;
			// Child levels are written back before the root panel itself is launched, so the
			// ticket copy below is current.
			doLaunch();
			mWorkflowPanel.launch();

			
			// Input data, ticket and ticket name are read after the launch so the new frame gets
			// the written-back state.
			BG_TFileInfo[] _data = (BG_TFileInfo[]) mModel.iMain.getDataInput().getInputDataCopy();
			AT_TTicket _ticket = mModel.iMain.getOptionsModel().getTicketCopy();
			String _ticketName = mModel.iMain.getTicketModel().getCurrentNamedTicket();
			
			// The new frame takes this frame as owner, the same job-enabled flag and provider, and
			// true as its fourth argument.
			TGFS_TNewTaskFrame _newTaskFrame = new TGFS_TNewTaskFrame( TGFS_TSWFTTaskFrame.this, mModel.IsJobEnabled(), mModel.iMain.GetProxyProvider(), true );
			_newTaskFrame.setProductIDs( mModel.iMain.getProductIDs() );
			_newTaskFrame.setProductPartIDs( mModel.iMain.getProductPartIDs() );
			_newTaskFrame.Set( mModel.iMain.GetCurrJobFolder(), _data, _ticketName, _ticket );
			
			
			// This frame's TaskQueuedHandler listens to the new frame's submitter, so launching
			// there switches this frame to monitoring.
			_newTaskFrame.getMain().GetTaskSubmitter().addTaskLaunchListener( new TaskQueuedHandler() );
			_newTaskFrame.getMain().GetTaskSubmitter().TakeOverLaunchOptions( mModel.iMain.GetTaskSubmitter() );
			// Launch options are copied over first, then "tmdf" is set to true.
			_newTaskFrame.getMain().GetTaskSubmitter().SetLaunchOption( "tmdf", Boolean.TRUE );
			
			_newTaskFrame.pack();
			_newTaskFrame.setLocationRelativeTo( null );
			_newTaskFrame.setVisible( true );
		}
		
	}


	/**
	 * Hold action.<br>
	 * Holds the task when it is in state "2", otherwise pauses its workflow.
	 */
	private class HoldAction extends AbstractAction
	{
		/** Default serial version ID. */
		private static final long	serialVersionUID	= 1L;

		/**
		 * Constructor.
		 */
		public HoldAction()
		{
			super();
			putValue(Action.NAME, Loc.translate("tgf.bswfedit.action.hold"));
			this.setEnabled(false);
		}

		/**
		 * Enables the action according to the actual task state.
		 * 
		 * @param status
		 *           The actual task status which is used to decide whether
		 *           to enable the action.
		 */
		public void setStatus(TGFS_TTaskStatus status)
		{
			// With no status, as after stopMonitoring, hold is disabled.
			if(status == null)
			{
				setEnabled(false);
			}
			else
			{				
				// The state is read as a String from the "State" entry; states other than "2", "3"
				// and "4" leave hold disabled.
				String	state	= (String)status.getTaskInfo().get("State");
				boolean enabled = false; 
				if (state.equals("2"))
				{
					enabled = true;
				}
				else if (state.equals("3") || state.equals("4"))
				{						
					enabled = !status.isWFPaused(); // hold applies only while the workflow is not paused
				}
				setEnabled(enabled);
			}
		}

		/**
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent src)
		{
			try
			{
				if(mTaskID != null)
				{
					// The status is fetched again when clicked rather than using the one passed to
					// setStatus.
					TGFS_TTaskStatus status = mWorkflowPanel.getHandler().getTaskStatus( mTaskID );
					if(status != null)
					{				
						String			state			    = (String)status.getTaskInfo().get("State");							
						// Only state "2" holds the task itself; the other states pause the
						// workflow instead.
						if (state.equals("2"))
						{
							mWorkflowPanel.getHandler().getTMProxy().HoldTask( mTaskID );	
						}
						else
						{ // any other state: pause the workflow				
							mWorkflowPanel.getHandler().getWMProxy().PauseWF(mTaskID, true);	
						}
					}					
				}				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Release action.<br>
	 * Releases the task when it is in state "0" or "1", otherwise resumes its workflow.
	 */
	private class ReleaseAction extends AbstractAction
	{
		/**
		 * Constructor.
		 */
		public ReleaseAction()
		{
			super();
			putValue(Action.NAME, Loc.translate("tgf.bswfedit.action.release"));
			this.setEnabled(false);
		}

		/**
		 * Enables the action according to the actual task state.
		 * 
		 * @param status
		 *           The actual task status which is used to decide whether
		 *           to enable the action.
		 */
		public void setStatus(TGFS_TTaskStatus status)
		{
			// With no status, release is disabled.
			if(status == null)
			{
				setEnabled(false);
			}
			else
			{				
				// States "0" and "1" always enable release, "3" and "4" only while the workflow is
				// paused, any other state disables it.
				String	state	= (String)status.getTaskInfo().get("State");
				boolean enabled = false; 
				if (state.equals("0") || state.equals("1"))
				{
					enabled = true;
				}
				else if (state.equals("3") || state.equals("4"))
				{						
					enabled = status.isWFPaused(); // release applies only while the workflow is paused
				}
				setEnabled(enabled);
			}
		}

		/**
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent src)
		{
			try
			{
				if(mTaskID != null)
				{
					TGFS_TTaskStatus status = mWorkflowPanel.getHandler().getTaskStatus( mTaskID );
					if(status != null)
					{				
						String			state			    = (String)status.getTaskInfo().get("State");							
						// Only states "0" and "1" release the task itself; the other states resume
						// the paused workflow.
						if (state.equals("0") || state.equals("1"))
						{
							mWorkflowPanel.getHandler().getTMProxy().ReleaseTask( mTaskID );		
						}
						else
						{ // any other state: resume the workflow				
							mWorkflowPanel.getHandler().getWMProxy().PauseWF(mTaskID, false);	
						}
					}					
				}				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

    /**
     * Shows or hides the files table above the workflow and saves the choice.
     */
    private class ToggleFilesPanelAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        ToggleFilesPanelAction() {
            putValue("Name", Loc.translate("tgf.menu.hidefiles"));
        }

        public void update() {
            if (TGFS_TSWFTTaskFrame.this.mFilesPanelSplitter.isTopComponentVisible()) {
                putValue("Name", Loc.translate("tgf.menu.hidefiles"));
            } else {
                putValue("Name", Loc.translate("tgf.menu.showfiles"));
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Flips the top component's visibility, refreshes the label and stores the new state
            // in the root preferences.
            TGFS_TSWFTTaskFrame.this.mFilesPanelSplitter.setTopComponentVisible(!TGFS_TSWFTTaskFrame.this.mFilesPanelSplitter.isTopComponentVisible());
            update();
            TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getPreferences().setFilesVisible(TGFS_TSWFTTaskFrame.this.mFilesPanelSplitter.isTopComponentVisible());
        }
    }

    /**
     * Shows or hides the ticket properties palette.
     */
    private class TogglePropertiesDialogAction extends AbstractAction {

        public TogglePropertiesDialogAction() {
            putValue("Name", Loc.translate("tgf.menu.showproperties"));
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }

        /**
         * The label reads hide only while the palette exists and is visible.
         */
        private void update() {
            if (TGFS_TSWFTTaskFrame.this.mTicketPropertiesDialog != null && TGFS_TSWFTTaskFrame.this.mTicketPropertiesDialog.isVisible()) {
                putValue("Name", Loc.translate("tgf.menu.hideproperties"));
            } else {
                putValue("Name", Loc.translate("tgf.menu.showproperties"));
            }

        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Created once, bound to the root provider and current ticket; its edits go through
            // the shared undo handler.
            if (TGFS_TSWFTTaskFrame.this.mTicketPropertiesDialog == null) {
                TGFS_TSWFTTaskFrame.this.mTicketPropertiesDialog = new TGFS_TTicketPropertiesPalette(TGFS_TSWFTTaskFrame.this);
                TGFS_TSWFTTaskFrame.this.mTicketPropertiesDialog.setProxyProvider(mModel.iMain.GetProxyProvider());
                TGFS_TSWFTTaskFrame.this.mTicketPropertiesDialog.setTicket(mModel.iMain.getOptionsModel().getCurrentTicket());
                TGFS_TSWFTTaskFrame.this.mTicketPropertiesDialog.addUndoableEditListener(TGFS_TSWFTTaskFrame.this.mUndoableEditHandler);
                // Closing the palette elsewhere refreshes this action's label through the
                // component-hidden event.
                TGFS_TSWFTTaskFrame.this.mTicketPropertiesDialog.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentHidden(ComponentEvent e) {
                        TGFS_TSWFTTaskFrame.TogglePropertiesDialogAction.this.update();
                    }
                });
            }
            TGFS_TSWFTTaskFrame.this.mTicketPropertiesDialog.setVisible(!TGFS_TSWFTTaskFrame.this.mTicketPropertiesDialog.isVisible());
            update();
        }
    }

    /**
     * Shows or hides the favorites bar and saves the choice.
     */
    private class ToggleFavoritesBarAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        ToggleFavoritesBarAction() {
            putValue("Name", Loc.translate("tgf.menu.showfavorites"));
        }

        public void update() {
            if (TGFS_TSWFTTaskFrame.this.mFavoritesBar.isVisible()) {
                putValue("Name", Loc.translate("tgf.menu.hidefavorites"));
            } else {
                putValue("Name", Loc.translate("tgf.menu.showfavorites"));
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            TGFS_TSWFTTaskFrame.this.mFavoritesBar.setVisible(!TGFS_TSWFTTaskFrame.this.mFavoritesBar.isVisible());
            update();
            TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getPreferences().setFavoritesVisible(TGFS_TSWFTTaskFrame.this.mFavoritesBar.isVisible());
        }
    }

    /**
     * Collapses or expands the operation queue on every open level.
     */
    private class ToggleQueueVisibilityAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        ToggleQueueVisibilityAction() {
            putValue("Name", Loc.translate("tgf.menu.collapsequeue"));
        }

        public void update() {
            if (TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getViewOptions().isOperationQueueCollapsed()) {
                putValue("Name", Loc.translate("tgf.menu.decollapsequeue"));
            } else {
                putValue("Name", Loc.translate("tgf.menu.collapsequeue"));
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The new state is the opposite of the root's, and new view options are installed on
            // each level so they all agree.
            final boolean collapsed = !TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getViewOptions().isOperationQueueCollapsed();
            for (TGFS_TSWFTPanel panel : TGFS_TSWFTTaskFrame.this.mWorkflowPanels) {
                panel.getHandler().setViewOptions(new WFE_IViewOptions() {
                    @Override
                    public boolean isOperationQueueCollapsed() {
                        return collapsed;
                    }
                });
            }
            update();
            TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getPreferences().setQueueCollapsed(collapsed);
        }
    }

    /**
     * Shows or hides sticky notes on the shown level.
     */
    private class ToggleStickyNotesAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public ToggleStickyNotesAction() {
            putValue("Name", Loc.translate("tgf.menu.hidestickynotes"));
        }

        public void update() {
            if (TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().areStickyNotesVisible()) {
                putValue("Name", Loc.translate("tgf.menu.hidestickynotes"));
            } else {
                putValue("Name", Loc.translate("tgf.menu.showstickynotes"));
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The new value is the opposite of the root's setting.
            // StickyNotesVisibilityChangedHandler then copies it to the ancestor levels, so the
            // root matches the shown level again before update() and the preference read it.
            TGFS_TSWFTTaskFrame.this.mWorkflowPanels.get(TGFS_TSWFTTaskFrame.this.mWorkflowPanels.size() - 1).getHandler().setStickyNotesVisible(!TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().areStickyNotesVisible());
            update();
            TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getPreferences().setStickyNotesVisible(TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().areStickyNotesVisible());
        }
    }

    /**
     * Shows or hides the grid on the shown level, with the same root-read rule as the sticky-note
     * toggle.
     */
    private class ToggleGridAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public ToggleGridAction() {
            putValue("Name", Loc.translate("tgf.menu.hidegrid"));
            // Menu shortcut plus the quote key.
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_QUOTE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }

        public void update() {
            if (TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().isGridVisible()) {
                putValue("Name", Loc.translate("tgf.menu.hidegrid"));
            } else {
                putValue("Name", Loc.translate("tgf.menu.showgrid"));
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Set on the shown level; the grid handler copies it to the ancestors, root included.
            TGFS_TSWFTTaskFrame.this.mWorkflowPanels.get(TGFS_TSWFTTaskFrame.this.mWorkflowPanels.size() - 1).getHandler().setGridVisible(!TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().isGridVisible());
            update();
            TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getPreferences().setGridVisible(TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().isGridVisible());
        }
    }

    /**
     * Turns snap to grid on or off for the shown level.
     */
    private class SnapToGridAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public SnapToGridAction() {
            putValue("Name", Loc.translate("tgf.menu.snaptogrid"));
            // Same key as the grid toggle, plus Shift.
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_QUOTE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));
            // The selected key drives the check-box menu item; update() sets it from the root
            // handler.
            putValue("SwingSelectedKey", Boolean.FALSE);
        }

        public void update() {
            if (TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().isSnapToGridEnabled()) {
                putValue("SwingSelectedKey", Boolean.TRUE);
            } else {
                putValue("SwingSelectedKey", Boolean.FALSE);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Negates the root's setting, then relies on SnapToGridEnabledChangedHandler to copy
            // it back to the root before update() reads it.
            TGFS_TSWFTTaskFrame.this.mWorkflowPanels.get(TGFS_TSWFTTaskFrame.this.mWorkflowPanels.size() - 1).getHandler().setSnapToGridEnabled(!TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().isSnapToGridEnabled());
            update();
            TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getPreferences().setSnapToGridEnabled(TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().isSnapToGridEnabled());
        }
    }

    /**
     * To-do button action whose icon carries a badge with the number of open to-dos.
     */
    private class ShowTodoDialogAction extends AbstractAction {
        public ShowTodoDialogAction() {
            putValue("Name", Loc.translate("tgf.bswfedit.action.todo"));
            putValue("SmallIcon", BG_TImageIcon.LoadImageFor("notifications_no"));
        }

        public void setTodos(Map<String, TD_TTodoWrapper> todoWrappers) {
            // An empty map restores the plain icon; otherwise the plain image gets a badge with
            // the map size, e.g. 3 for three to-dos.
            if (todoWrappers.isEmpty()) {
                putValue("SmallIcon", BG_TImageIcon.LoadImageFor("notifications_no"));
            } else {
                Image baseImage = BG_TImageIcon.LoadImageFor("notifications_no").getImage();
                Image overlayImage = TGFS_TSWFTBadgeSetter.applyBadge(baseImage, todoWrappers.size());

                ImageIcon imageIcon = new ImageIcon(overlayImage);
                putValue("SmallIcon", imageIcon);
            }
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
            Loc.addDatabase("todolist");
            if (TGFS_TSWFTTaskFrame.this.mTaskID != null) {
                // The list is filtered to the workflow ID found under "WFID" in the monitored
                // task's info; without a task ID nothing opens.
                BG_IPredicate wfidPredicate = createWorkflowIDPredicate((String) TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getTaskStatus(TGFS_TSWFTTaskFrame.this.mTaskID).getTaskInfo().get("WFID"));
                TD_TPilotPlugin.showToDoList(TGFS_TSWFTTaskFrame.this.mModel.iMain.GetProxyProvider(), TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getViewerHandler(), wfidPredicate, TGFS_TSWFTTaskFrame.this.getTitle(), Loc.translate("todolist.note.wf", TGFS_TSWFTTaskFrame.this.getTitle()));

                TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getViewerHandler();
            }
        }
    }

    /**
     * Shows the task details dialog for the monitored task.
     */
    private class OpenDetailsAction extends AbstractAction {
        public OpenDetailsAction() {
            putValue("Name", Loc.translate("tgf.bswfedit.action.details"));
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // The task info is fetched on each click; an existing dialog for it is brought to
                // front, otherwise a new one is shown.
                Hashtable ht = TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().getTMProxy().GetTaskInfo(TGFS_TSWFTTaskFrame.this.mTaskID);
                DetailsDialog d = DetailsDialog.getDialog(TGFS_TSWFTTaskFrame.this, ht);
                if (d == null) {
                    // Create and show the detail dialog.
                    DetailsDialog.ShowDialog(TGFS_TSWFTTaskFrame.this, ht);
                } else {
                    d.setVisible(true);
                    d.toFront();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Shows the log dialog of the monitored task; enabled only while monitoring.
     */
    private class OpenLogAction extends AbstractAction {
        public OpenLogAction() {
            putValue("Name", Loc.translate("tgf.bswfedit.action.log") + "...");
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // An open dialog for the task is reused; otherwise one is created with the root
                // provider's task-manager proxy.
                LogDialog d = LogDialog.getDialog(TGFS_TSWFTTaskFrame.this, TGFS_TSWFTTaskFrame.this.mTaskID);
                if (d != null) {
                    d.setVisible(true);
                    d.toFront();
                } else {
                    LogDialog.ShowDialog(TGFS_TSWFTTaskFrame.this, TGFS_TSWFTTaskFrame.this.mTaskID, mModel.iMain.GetProxyProvider().GetTMProxy());
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Exports the written-back ticket through TE_TWorker.
     */
    private class ExportTicketAction extends AbstractAction {
        public ExportTicketAction() {
            putValue("Name", Loc.translate("tgf.men.exporttic"));
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
            BGUtilities.setGlobalBusyOn(TGFS_TSWFTTaskFrame.this);
            try {
                // Child levels are written back and the root handler launched before the root
                // ticket is exported.
                TGFS_TSWFTTaskFrame.this.doLaunch();
                TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().launch();
                TE_TWorker.ExportTicket(TGFS_TSWFTTaskFrame.this, TGFS_TSWFTTaskFrame.this.getTicket(), mModel.iMain.GetProxyProvider());
            } finally {
                BGUtilities.setGlobalBusyOff(TGFS_TSWFTTaskFrame.this);
            }
        }
    }

    /**
     * Undoes the last edit of the shown level and updates dirty state from the saved index.
     */
    private class UndoAction extends AbstractAction {
        public UndoAction() {
            super(UIManager.getString("AbstractUndoableEdit.undoText"));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Works on the shown level's manager; a CannotUndoException is printed and the state
            // updates below still run.
            UndoManager us = TGFS_TSWFTTaskFrame.this.mUndoManagers.get(TGFS_TSWFTTaskFrame.this.mUndoManagers.size() - 1);
            try {
                us.undo();
            } catch (CannotUndoException exc) {
                exc.printStackTrace();
            }
            updateUndoState();
            TGFS_TSWFTTaskFrame.this.mRedoAction.updateRedoState();

            // Back at the last saved position means the workflow is clean again
            Integer savedAtIndex = TGFS_TSWFTTaskFrame.this.mSavedAtIndices.get(TGFS_TSWFTTaskFrame.this.mSavedAtIndices.size() - 1);
            // Example: saved at index 2, a third edit moves the next-add index to 3; one undo
            // brings it back to 2, matching the saved index, so the workflow is clean. A saved
            // index of -1 never matches.
            if ((savedAtIndex.intValue() >= 0) && (savedAtIndex.equals(TGFS_TSWFTTaskFrame.this.mUndoManagers.get(TGFS_TSWFTTaskFrame.this.mUndoManagers.size() - 1).getIndexOffNextAdd()))) {
                TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().setDirty(false);
            } else if (!TGFS_TSWFTTaskFrame.this.isMonitoring()) {
                TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getHandler().setDirty(true);
            }

            // Visible parameter dialogs are refreshed so they show the undone state.
            TGFS_TSWFTParametersDialog paramDlg = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(TGFS_TSWFTTaskFrame.this);
            if (paramDlg != null && paramDlg.isVisible()) {
                paramDlg.refresh();
            }

            TGFS_TSWFTParameterValuesDialog paramValDlg = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(TGFS_TSWFTTaskFrame.this);
            if (paramValDlg != null && paramValDlg.isVisible()) {
                paramValDlg.refresh();
            }

            // A displayable validate panel is refreshed after doLaunch has written child levels
            // back.
            if ((TGFS_TSWFTTaskFrame.this.mValidatePanel != null) && (TGFS_TSWFTTaskFrame.this.mValidatePanel.isDisplayable())) {
                TGFS_TSWFTTaskFrame.this.doLaunch();
                TGFS_TSWFTTaskFrame.this.mValidatePanel.refresh();
            }
        }

        /**
         * Enables the action and takes the manager's presentation name when the shown level can
         * undo.
         */
        protected void updateUndoState() {
            UndoManager us = TGFS_TSWFTTaskFrame.this.mUndoManagers.get(TGFS_TSWFTTaskFrame.this.mUndoManagers.size() - 1);
            if (us.canUndo()) {
                setEnabled(true);
                putValue("Name", us.getUndoPresentationName());
            } else {
                setEnabled(false);
                // Disabled, the label falls back to the plain text "Undo" instead of the UIManager
                // text used by the constructor.
                putValue("Name", "Undo");
            }
        }
    }
		
	/**
	 * Redoes the last undone edit of the shown level, mirroring UndoAction.
	 */
	private class RedoAction extends AbstractAction
	{
		public RedoAction()
		{
			super(UIManager.getString("AbstractUndoableEdit.redoText"));
			setEnabled(false);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			
			// A CannotRedoException is printed and the state updates still run.
			UndoManager manager = mUndoManagers.get(mUndoManagers.size() - 1);
			
			try
			{
				manager.redo();
			}
			catch(CannotRedoException e1)
			{
				e1.printStackTrace();
			}
			
			updateRedoState();
			mUndoAction.updateUndoState();
			
			Integer savedIndice = mSavedAtIndices.get(mSavedAtIndices.size() - 1);
			// Same clean rule as undo: the level is clean only when the next-add index equals a
			// non-negative saved index.
			if(savedIndice.intValue() >= 0 && savedIndice.equals(mUndoManagers.get(mUndoManagers.size() - 1).getIndexOffNextAdd()))
			{
				//document is as it was when it was saved
				mWorkflowPanel.getHandler().setDirty(false);
			}
			else
			{
				if(!isMonitoring())
				{
					//document was dirty before again
					mWorkflowPanel.getHandler().setDirty(true);
				}
			}
			
			
			// Update the SWFT parameters dialog
			TGFS_TSWFTParametersDialog swftParametersDialog = TGFS_TSWFTParametersDialog
					.getSWFTParametersDialog(TGFS_TSWFTTaskFrame.this);
			if (swftParametersDialog != null && swftParametersDialog.isVisible()) {
				swftParametersDialog.refresh();
			}


			// Update the SWFT parameter values dialog
			TGFS_TSWFTParameterValuesDialog swftParameterValuesDialog = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(TGFS_TSWFTTaskFrame.this);
			if (swftParameterValuesDialog != null && swftParameterValuesDialog.isVisible()) {
				swftParameterValuesDialog.refresh();
			}
			
			// Refreshed after doLaunch, as in UndoAction.
			if (mValidatePanel != null && mValidatePanel.isDisplayable())
			{
				doLaunch();
				mValidatePanel.refresh();
			}
		}
		

		protected void updateRedoState()
		{
			UndoManager manager = mUndoManagers.get(mUndoManagers.size() - 1);
			
			if (manager.canRedo())
			{
				setEnabled(true);
				putValue(Action.NAME, manager.getRedoPresentationName());
			}
			else
			{
				setEnabled(false);
				// Disabled, the label falls back to the plain text "Redo".
				putValue(Action.NAME, "Redo");
			}
		}
	}		

	/**
	 * Runs the public-parameter management action of the shown level's handler.
	 */
	private class ManagePPAction extends AbstractAction
	{
		public ManagePPAction()
		{
			// The label is copied once from the root handler's action at construction.
			putValue(Action.NAME, mWorkflowPanel.getHandler().getAction(
					"SWFTHandler/ManagePP").getValue(Action.NAME));
			
		}

		public void actionPerformed(ActionEvent e)
		{
			// The command runs on the last panel's handler, so it follows the shown level.
			mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().getAction(
					"SWFTHandler/ManagePP").actionPerformed(e);
		}
	}
	
	private class ModifyPPValuesAction extends AbstractAction
	{
		public ModifyPPValuesAction()
		{
			// The label comes from the root handler's action; menu shortcut plus Shift plus M is
			// the accelerator.
			putValue(Action.NAME, mWorkflowPanel.getHandler().getAction(
					"SWFTHandler/ModifyPPValues").getValue(Action.NAME));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().
					getMenuShortcutKeyMask() | KeyEvent.SHIFT_DOWN_MASK));
		}

		public void actionPerformed(ActionEvent e)
		{
			// Runs the shown level's own "SWFTHandler/ModifyPPValues" action.
			mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().getAction(
					"SWFTHandler/ModifyPPValues").actionPerformed(e);
		}
	}
}
