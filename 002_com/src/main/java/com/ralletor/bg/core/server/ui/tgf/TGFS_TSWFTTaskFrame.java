/*
 * Builds the Swing window in which a workflow ticket is edited and launched, and in which the
 * launched task is then monitored. The constructor wires one top-level model and workflow panel
 * into the menus, the toolbars, the files table, the side bar and a layout restored from
 * preferences. Nested sub-workflows open as extra levels. Each level has a model, a panel, a
 * parent node, two undo managers and a saved-at index, kept in six parallel lists where index 0 is
 * always the top level. openChildWorkflow appends a level. setLevelIndex and doLaunch write each
 * child's ticket back into its parent node, deepest first. monitorTask and stopMonitoring switch
 * between design and monitoring by swapping the two undo-manager lists.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.monitor.application.dialogs.DetailsDialog;
import com.ralletor.bg.core.server.monitor.application.dialogs.LogDialog;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.todo.todolist.TD_TPilotPlugin;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TCommandAction;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TGradientSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPathBar;
import com.ralletor.bg.core.server.ui.general.BG_TSaveChangesAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarActionButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarContainer;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconButton;
import com.ralletor.bg.core.server.ui.general.BG_TWindowMenu;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgf.ticketexchange.TE_TWorker;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.wf.editor2.WFE_IViewOptions;
import com.dorviza.wf.editor2.model.WFE_TFeedback;
import com.dorviza.wf.editor2.model.WFE_TInputChannel;
import com.dorviza.wf.editor2.model.WFE_TToken;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.privileges.WFE_TMonitorPrivileges;
import com.dorviza.wf.ui.WFE_TApplication;
import com.dorviza.wf.ui.WFE_TApplicationHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

@SuppressWarnings("serial")
public	class TGFS_TSWFTTaskFrame extends BG_TFrame implements BG_IFreeable
{
	/**
	 * Key under which the debug keystroke is bound in the root pane maps. TKeyBAction also stores
	 * it as its action command and compares the incoming command against it before it does
	 * anything.
	 */
	private static final String sAcDbg1 = "DBG1";
	
	/**
	 * The top-level model, also stored as entry 0 of mModels. Window-wide state is read from it,
	 * such as the current ticket, the job folder, the task submitter and the named actions. BGFree
	 * sets it to null.
	 */
	private TGFS_TNewTaskModel	mModel;

	// One entry per opened workflow level; index 0 is the top-level workflow shown by mWorkflowPanel.
	private List<TGFS_TNewTaskModel> mModels = new ArrayList<TGFS_TNewTaskModel>();
	/**
	 * One panel per open level. The last entry is the level shown in mWorkflowContainer, and it
	 * receives undo, redo, the grid toggles and the handler-provider calls.
	 */
	private List<TGFS_TSWFTPanel>	mWorkflowPanels = new ArrayList<TGFS_TSWFTPanel>();
	/**
	 * The top-level panel, always entry 0 of mWorkflowPanels. Preferences, the dirty flag, the
	 * monitoring state and the task status are read from its handler even while a child level is
	 * displayed.
	 */
	private TGFS_TSWFTPanel 		mWorkflowPanel;
	/**
	 * Holds the path bar at NORTH and the displayed level's panel at CENTER. Adding a panel at
	 * CENTER takes the slot from the previous one, and the previous panel is also hidden
	 * explicitly.
	 */
	private JPanel 					mWorkflowContainer;
	/**
	 * Entry 0 is null because the top level has no parent node. Entry i is the node in level i-1
	 * whose sub-workflow is shown by level i, and it is where that level's ticket is written back.
	 */
	private	List<TGFS_TBSTaskNode>	mNodes = new ArrayList<TGFS_TBSTaskNode>();
	/**
	 * Undo history that Undo and Redo act on, one manager per level. During monitoring this list
	 * holds the monitoring-time managers, and the design-time list is parked in
	 * mStoredUndoManagers.
	 */
	private List<BG_TUndoManager>	mUndoManagers 			= new ArrayList<BG_TUndoManager>();
	/**
	 * The parked set of undo managers. It is swapped with mUndoManagers when monitoring starts and
	 * merged back when monitoring stops.
	 */
	private List<BG_TUndoManager>	mStoredUndoManagers 	= new ArrayList<BG_TUndoManager>();
	/**
	 * Per level, the value getIndexOffNextAdd reported at the last save, or -1 once that state can
	 * no longer be reached. Undo and redo compare it with the current value to decide whether the
	 * window is clean.
	 */
	private	List<Integer>			mSavedAtIndices			= new ArrayList<Integer>();
	
	private TGFS_TFSTable		mFilesPanel;
	private BG_TSplitPane	   	mFilesPanelSplitter;
	private TGFS_TTicketFavoritesBar      mFavoritesBar;
	private JPanel				mFavoritesBarSplitter;
	private	TGFS_TTaskStatusBar   mStatusBar;
	private JToolBar   			mMonitorBar;
	private TGFS_TSWFTPathBar             mPathBar;

	private TGFS_TTicketBrowserPanel	  mTicketsPanel;
	private	TGFS_TSWFTResourcesPanel	  mResourcesPanel;
	private BG_TSplitPane				  mSideBarSplitter;

	private TGFS_TTicketBrowserDialog	  mTicketBrowserDialog;
	private TGFS_TTicketPropertiesPalette mTicketPropertiesDialog;

	private BG_TToolbarActionButton mActionButton;
	private JButton  			mLaunchButton;
	private JButton  			mLaunchAndMonitorButton;
	private JButton  			mSubmitAndMonitorButton;
	private JButton  			mDeleteButton;
	private JButton  			mToggleBrowser;

	/**
	 * Chosen by the launch action just before it delegates. TaskQueuedHandler reads it to decide
	 * whether to close the window or to keep it open and monitor the new task.
	 */
	private boolean						mDisposeWindowOnLaunch = true;
	private ToggleFavoritesBarAction	mToggleFavoritesBarAction;
	private ToggleTasksPanelAction		mToggleTasksPanelAction;
	private ToggleResourcesPanelAction	mToggleResourcesPanelAction;
	private TogglePropertiesDialogAction mTogglePropertiesDialogAction;
	private Action						mToggleTicketInspectorAction;
	private ToggleTicketBrowserAction 	mToggleTicketBrowserAction;
	private ToggleQueueVisibilityAction mToggleQueueAction;
	private ToggleStickyNotesAction 	mToggleStickyNotesAction;
	private ToggleGridAction 			mToggleGridAction;
	private SnapToGridAction			mSnapToGridAction;
	private SearchAction				mFindAction;
	private SearchAction				mSearchAction;
	private OpenLogAction				mOpenLogAction;
	private HoldAction					mHoldAction;
	private ReleaseAction				mReleaseAction;
	private CancelAction 				mCancelAction;
	/**
	 * Enabled only while monitoring outside shuttle mode, and disabled again by stopMonitoring.
	 */
	private AbstractAction				mEditTicketAction = new EditTicketAction();

	private BG_TCommandAction	mDeleteAction;
	private BG_TCommandAction	mEditAction;
	private BG_TCommandAction	mCutAction;
	private BG_TCommandAction	mCopyAction;
	private	BG_TCommandAction	mPasteAction;

	private UndoAction 				mUndoAction = new UndoAction();
	private RedoAction 				mRedoAction = new RedoAction();
	private OpenParentAction		mOpenParentAction = new OpenParentAction();
	private UndoableEditHandler		mUndoableEditHandler = new UndoableEditHandler();
	private ShowTodoDialogAction	mShowTodoDialogAction;
	
	/**
	 * One instance is shared by every level's handler, so a relaunch from any level reaches this
	 * frame.
	 */
	private TaskRelaunchedHandler	iTaskRelaunchedHandler = new TaskRelaunchedHandler();
	/**
	 * Registered on each level's handler as the level is created, and removed when setLevelIndex
	 * closes that level.
	 */
	private SubTaskLaunchedHandler	mSubTaskLaunchedHandler = new SubTaskLaunchedHandler();
	/**
	 * Created and registered on the top-level handler by the first monitorTask call only, so
	 * repeated monitoring does not add duplicate listeners.
	 */
	private TaskStatusChangedHandler mTaskStatusChangedHandler;
	private TodoHandler				mTodoHandler;
	/**
	 * The three view-option handlers are moved to whichever level is displayed, so only that
	 * level's changes are fanned out to the others.
	 */
	private StickyNotesVisibilityChangedHandler		mStickyNotesVisibilityChangedHandler = new StickyNotesVisibilityChangedHandler();
	private GridVisibilityChangedHandler			mGridVisibilityChangedHandler = new GridVisibilityChangedHandler();
	private SnapToGridEnabledChangedHandler			mSnapToGridEnabledChangedHandler = new SnapToGridEnabledChangedHandler();
	
	private PreferencesChangedHandler			iPreferencesChangedHandler = new PreferencesChangedHandler();
	private TGFS_TSWFTTaskNodeHandler				mTaskNodeHandler;

	/**
	 * Task being monitored. It is set by monitorTask and cleared by stopMonitoring. Hold, release,
	 * cancel, details, log and to-do act on it, and status events for other tasks are ignored
	 * against it.
	 */
	private String mTaskID;
	/**
	 * Mirrors the submitter's "launchOneTaskPerFile" option. While it is true, launch-and-monitor
	 * is disabled.
	 */
	private boolean mLaunchSeparateWFs = false;
	
	private LaunchAndMonitorAction mLaunchAndMonitorAction;
	private LaunchSeparateWFsListener mLaunchSeparateWFsListener;

	/**
	 * Must be non-null. The constructor throws before any UI is built if it is missing.
	 */
	private PL_TProxyProvider iProxyProvider;
	/**
	 * Created on first use by getPublicParamHandler.
	 */
	private TGFS_TSWFTPublicParamHandler iPublicParamHandler;

	/**
	 * Convenience entry with no job frame, jobs enabled, and shuttle mode taken from TGFS_TUtl.
	 */
	public TGFS_TSWFTTaskFrame(PL_TProxyProvider proxy)
	{
		this(null, true, proxy);
	}
	
	TGFS_TSWFTTaskFrame(Frame jobFrame, boolean jobEnabled, PL_TProxyProvider proxyProvider)
	{
		this(jobFrame, jobEnabled, proxyProvider, TGFS_TUtl.isShuttleMode());
	}

	/**
	 * The order of steps matters. The model comes first, then the panel, because many actions and
	 * key bindings refer to the panel's handler. Level 0 is entered into all six lists before
	 * listeners are attached, and the preference-driven layout is applied after every component
	 * exists, so the toggle actions can read real state.
	 */
	TGFS_TSWFTTaskFrame(Frame jobFrame, boolean jobEnabled, PL_TProxyProvider proxyProvider, boolean shuttleMode)
	{
		super();
		
		if (proxyProvider == null) {
			throw new UnsupportedOperationException("Missing ProxyProvider");
		}
		
		Color lBorderColor;
		
		// Picks the separator color used for the monitor bar's top border and the favorites bar's
		// bottom border. The listed macOS releases get one grey, other macOS releases a lighter
		// grey, and other systems a third shade.
		if (BG_TSystem.MAC_OS_X) {
 			if (BG_TSystem.TIGER ||
			    BG_TSystem.LEOPARD ||
				BG_TSystem.SNOW_LEOPARD ||
				BG_TSystem.LION ||
				BG_TSystem.MOUNTAIN_LION ||
				BG_TSystem.MAVERICKS ||
				BG_TSystem.YOSEMITE ||
				BG_TSystem.EL_CAPITAN ||
				BG_TSystem.SIERRA ||
				BG_TSystem.HIGH_SIERRA ||
				BG_TSystem.MOJAVE ||
				BG_TSystem.CATALINA) {
				lBorderColor = new Color(150, 154, 160);
			} else {
				lBorderColor = new Color(230, 230, 239);
			}
    	} else {
			lBorderColor = new Color(172, 168, 153);
		}
		
		// The translation databases are registered before the first Loc.translate call below, so
		// the keys resolve.
		Loc.addDatabase("tgf");
		Loc.addDatabase("tgc");
		
		iProxyProvider = proxyProvider;
		
		setIconImage(BG_TImageIcon.LoadImageFor("task_wf_new_16x16").getImage());
		
		setTitle(Loc.translate("tgf.cap.newtask"));
		// Closing is handled by CloseWindowHandler, which may save first or keep the window open,
		// so the default close operation must not dispose on its own.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// Create the main data model.
		mModel = new TGFS_TNewTaskModel(jobEnabled, proxyProvider, shuttleMode);
		
		mModel.setShowLaunchOneTaskPerFileOption(true);

		// Keeps mLaunchSeparateWFs and the enabled state of launch-and-monitor in step with the
		// submitter's launch options from now on.
		mLaunchSeparateWFsListener = new LaunchSeparateWFsListener();
		mModel.iMain.GetTaskSubmitter().addTaskLaunchOptionsListener(mLaunchSeparateWFsListener);

		// Create the workflow panel.
		mWorkflowPanel = new TGFS_TSWFTPanel(mModel.iMain);
		mWorkflowPanel.setBorder(BorderFactory.createEmptyBorder());

		// Gives the top-level handler an action that opens the parameter-values dialog.
		// openChildWorkflow installs the same kind of action on every child level.
		mWorkflowPanel.getHandler().setWorkflowParameterValuesAction(new WorkflowParameterValuesAction());
		
		// Create the actions and menus that refer to the panels.
		LaunchAction			lLaunchAction = new LaunchAction(mModel.GetAction("L"));
		mLaunchAndMonitorAction = new LaunchAndMonitorAction(mModel.GetAction("L"));
		SubmitAndMonitorAction	lSubmitAndMonitorAction = new SubmitAndMonitorAction();
		mOpenLogAction = new OpenLogAction();
		
		// Each command action is looked up by name on the frame. The action text is hidden so
		// toolbar buttons show only their icon, while menu items still show the translated name
		// and accelerator.
		mDeleteAction = this.getCommandAction("delete");
		mDeleteAction.setHideActionText(true);
		mDeleteAction.putValue(Action.NAME, Loc.translate("tgf.bswfedit.delete"));
		mDeleteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		
		mEditAction = this.getCommandAction("edit");
		mEditAction.setHideActionText(true);
		mEditAction.putValue(Action.NAME, Loc.translate("tgf.bswfedit.edit"));
		mEditAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		mCutAction = this.getCommandAction(BG_TCommandAction.CUT_ACTION);
		mCutAction.setHideActionText(true);
		mCutAction.putValue(Action.NAME, Loc.translate("tgf.bswfedit.cut"));
		mCutAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		mCopyAction = this.getCommandAction(BG_TCommandAction.COPY_ACTION);
		mCopyAction.setHideActionText(true);
		mCopyAction.putValue(Action.NAME, Loc.translate("tgf.bswfedit.copy"));
		mCopyAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		mPasteAction = this.getCommandAction(BG_TCommandAction.PASTE_ACTION);
        mPasteAction.setHideActionText(true);
		mPasteAction.putValue(Action.NAME, Loc.translate("tgf.bswfedit.paste"));
		mPasteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		BG_TCommandAction mSelectAllAction = this.getCommandAction("selectall");
        mSelectAllAction.setHideActionText(true);
		mSelectAllAction.putValue(Action.NAME, Loc.translate("tgf.men.selall"));
		mSelectAllAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		ToggleFilesPanelAction mToggleFilesPanelAction = new ToggleFilesPanelAction();
		mToggleFavoritesBarAction = new ToggleFavoritesBarAction();
		mToggleTasksPanelAction = new ToggleTasksPanelAction();
		mToggleResourcesPanelAction = new ToggleResourcesPanelAction();
		mToggleTicketBrowserAction = new ToggleTicketBrowserAction();
		mToggleQueueAction = new ToggleQueueVisibilityAction();
		mToggleStickyNotesAction = new ToggleStickyNotesAction();
		mToggleGridAction = new ToggleGridAction();
		mSnapToGridAction = new SnapToGridAction();
		
		// Find (true) clears the search field, and Search (false) selects its existing text. The
		// two are told apart by Alt added to the shortcut.
		mFindAction = new SearchAction(true);
		mSearchAction = new SearchAction(false);
		
		// Zoom actions, also used by the menu.
		BG_TCommandAction lZoomInAction;
		BG_TCommandAction lZoomOutAction;
		BG_TCommandAction lZoomFitAction;
		BG_TCommandAction lZoomToSelectionAction;
		BG_TCommandAction lActualSizeAction;

		// These command actions carry only accelerators. The names they use are bound in the root
		// pane action map further down to the displayed level's zoom actions, and rebound whenever
		// the level changes.
		lZoomInAction = this.getCommandAction("zoom in");
		lZoomInAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ADD, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		lZoomOutAction = this.getCommandAction("zoom out");
		lZoomOutAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		lZoomFitAction = this.getCommandAction("zoom fit");
		lZoomFitAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		lZoomToSelectionAction = this.getCommandAction("zoom to selection");
		lZoomToSelectionAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		lActualSizeAction = this.getCommandAction("actual size");
		// Shortcut+Alt+0 selects actual size, while plain shortcut+0 selects zoom fit.
		lActualSizeAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.ALT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		mHoldAction = new HoldAction();
		mReleaseAction = new ReleaseAction();
		mCancelAction = new CancelAction();
		
		mShowTodoDialogAction = new ShowTodoDialogAction();
		
		mTogglePropertiesDialogAction = new TogglePropertiesDialogAction();
		
		// The inspector toggle gets a provider rather than a handler, so it always reaches
		// whichever level is deepest at the time it is used.
		mToggleTicketInspectorAction = TGFS_TSWFTTicketInspector.getToggleInspectorAction(this,  new SWFTHandlerProvider());

		{
			JMenu lFileMenu;
			JMenuItem lMenuItem;
			
			// The File menu mixes this frame's actions with named actions of the model ("SF",
			// "SAT", "SATAS", "Q"). Those keys must match what TGFS_TNewTaskModel.GetAction
			// provides.
			lFileMenu = new JMenu(Loc.translate("tgf.men.File"));
			lFileMenu.add(new JMenuItem(lLaunchAction));
			lFileMenu.add(new JMenuItem(mLaunchAndMonitorAction));
			lFileMenu.add(lSubmitAndMonitorAction);

			lFileMenu.addSeparator();

			lFileMenu.add(new JMenuItem(mModel.GetAction("SF")));
			
			lFileMenu.addSeparator();

			lFileMenu.add(mEditAction);
			
			lFileMenu.addSeparator();

			lFileMenu.add(new JMenuItem(mModel.GetAction("SAT")));
			lFileMenu.add(new JMenuItem(mModel.GetAction("SATAS")));
			lFileMenu.add(new ExportTicketAction());

			lFileMenu.addSeparator();

			lFileMenu.add(mTogglePropertiesDialogAction);
			lFileMenu.add(mToggleTicketInspectorAction);

			lFileMenu.addSeparator();

			lFileMenu.add(mFindAction);
			lFileMenu.add(mSearchAction);

			lFileMenu.addSeparator();
			lFileMenu.add(new JMenuItem(mModel.GetAction("Q")));

			// Cmd-Shift-F cancels the search filter.
			lFileMenu.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK), "cancelsearchaction");
			// False means this binding works wherever focus is in the window, unlike the Escape
			// binding on the tickets panel, which also needs focus in the search field.
			lFileMenu.getActionMap().put("cancelsearchaction", new CancelSearchAction(false));

			JMenu lEditMenu;
			
			BG_TCommandAction lUndoAction = this.getCommandAction("undo");
			lUndoAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			// The "undo" entry in the root pane action map points at mUndoAction, so undo always
			// acts on the last level's undo manager.
			getRootPane().getActionMap().put("undo", mUndoAction);
			
			BG_TCommandAction lRedoAction = this.getCommandAction("redo");
			lRedoAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			getRootPane().getActionMap().put("redo", mRedoAction);

			// Up arrow with the menu shortcut key on macOS, or with Alt elsewhere, opens the
			// parent level. OpenParentAction declares the same keystroke.
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, BG_TSystem.MAC_OS_X ? Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() : InputEvent.ALT_DOWN_MASK), "openparentworkflow");
			getRootPane().getActionMap().put("openparentworkflow", mOpenParentAction);
			
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_H, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK), "WFHandler/HorizontalDistributeSpace");
			// Bound to the top-level handler for now. openChildWorkflow and setLevelIndex rebind
			// it to the displayed level.
			getRootPane().getActionMap().put("WFHandler/HorizontalDistributeSpace", mWorkflowPanel.getHandler().getHorizontalDistributeSpaceAction());
				
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK), "WFHandler/VerticalDistributeSpace");
			getRootPane().getActionMap().put("WFHandler/VerticalDistributeSpace", mWorkflowPanel.getHandler().getVerticalDistributeSpaceAction());
				
			lEditMenu = new JMenu(Loc.translate("tgf.men.Edit"));
			lEditMenu.add(lUndoAction);
			lEditMenu.add(lRedoAction);
			lEditMenu.addSeparator();
			lEditMenu.add(new JMenuItem(mCutAction));
			lEditMenu.add(new JMenuItem(mCopyAction));
			lEditMenu.add(new JMenuItem(mPasteAction));
            lEditMenu.addSeparator();
            lEditMenu.add(mSelectAllAction);
            lEditMenu.add(new JMenuItem(mDeleteAction));
            
            // On macOS, shortcut+Backspace is an extra key for delete, routed to the same
            // mDeleteAction.
            if(BG_TSystem.MAC_OS_X){
            	lEditMenu.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
						KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "delete");
            	lEditMenu.getActionMap().put("delete", mDeleteAction);
            }
            
			JMenu lViewMenu;

			lViewMenu = new JMenu(Loc.translate("tgf.men.View"));
			lViewMenu.add(lActualSizeAction);
			lViewMenu.add(lZoomInAction);
			lViewMenu.add(lZoomOutAction);
			lViewMenu.add(lZoomFitAction);
			lViewMenu.add(lZoomToSelectionAction);
			lViewMenu.addSeparator();
			lViewMenu.add(new JMenuItem(mToggleFavoritesBarAction));
			lViewMenu.add(new JMenuItem(mToggleFilesPanelAction));
			lViewMenu.add(new JMenuItem(mToggleTasksPanelAction));
			lViewMenu.add(new JMenuItem(mToggleResourcesPanelAction));
			lViewMenu.addSeparator();
			lViewMenu.add(new JMenuItem(mToggleQueueAction));
		    lViewMenu.addSeparator();
			lViewMenu.add(new JMenuItem(mToggleStickyNotesAction));
		    lViewMenu.addSeparator();
			lViewMenu.add(new JMenuItem(mToggleGridAction));
			lViewMenu.add(new JCheckBoxMenuItem(mSnapToGridAction));

			JMenu lAdvancedMenu;

			lAdvancedMenu = new JMenu(Loc.translate("tgf.men.Adv"));
			lAdvancedMenu.add(new JMenuItem(mModel.getAddRemoveAsFavoriteAction()));
			lAdvancedMenu.addSeparator();
			lAdvancedMenu.add(mOpenLogAction);
			lAdvancedMenu.add(mModel.GetAction("TO"));
			// The notification-rules item is added only when GetLicense() returns something other
			// than 1. The listener action is shared, so its text and icon are overridden only on
			// the returned menu item.
			if(TGFS_TNotificationModel.GetLicense() != 1)
			{
				lMenuItem = lAdvancedMenu.add(mModel.iMain.GetNotificationListener());
				lMenuItem.setText(Loc.translate("tgf.bswfedit.notifrules") + "...");
				lMenuItem.setIcon(null);
			}

			lAdvancedMenu.addSeparator();
			lAdvancedMenu.add(new ManageWorkflowParametersAction());
			lAdvancedMenu.add(new WorkflowParameterValuesAction());

			lAdvancedMenu.addSeparator();
			lAdvancedMenu.add(new ManagePPAction());
			lAdvancedMenu.add(new ModifyPPValuesAction());

			lAdvancedMenu.addSeparator();
			lAdvancedMenu.add(new ValidateWorkflowAction());
            
			JMenuBar pMenuBar = new JMenuBar();

			pMenuBar.add(lFileMenu);
			pMenuBar.add(lEditMenu);
			pMenuBar.add(lViewMenu);
			pMenuBar.add(lAdvancedMenu);
			
			// Only macOS gets a Window menu.
			if (BG_TSystem.MAC_OS_X) {
				
				BG_TWindowMenu pWindowMenu = new BG_TWindowMenu();
				pMenuBar.add(pWindowMenu);
			}	
			
			setJMenuBar(pMenuBar);
		}
		
		{
			
			// The files table shows the model's file list. Its delete and select-all keys are
			// bound to the model's "SC" and "SA" actions, so these keys act on files rather than
			// on the workflow canvas.
			mFilesPanel = new TGFS_TFSTable(mModel.GetFSTableModel());
			mFilesPanel.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			mFilesPanel.setPreferredScrollableViewportSize(new Dimension(100, 68));
			
			mFilesPanel.getActionMap().put("delete", mModel.GetAction("SC"));
			mFilesPanel.getActionMap().put("selectall", mModel.GetAction("SA"));
			
			final JScrollPane lFilesScrollPanel = new BG_TScrollPane(mFilesPanel);
			lFilesScrollPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			lFilesScrollPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
			
			// Hidden until monitorTask shows it, and hidden again by stopMonitoring.
			mStatusBar = new TGFS_TTaskStatusBar();
			mStatusBar.setVisible(false);
			
			// Edit Ticket
			final BG_TToolbarIconButton lEditTicketButton =  new BG_TToolbarIconButton(mEditTicketAction);
			lEditTicketButton.setIcon(BG_TImageIcon.LoadImageFor("edit_workflow")); //$NON-NLS-1$
			lEditTicketButton.setToolTipText(Loc.translate("tgf.bswfedit.tooltip.editticket"));
			lEditTicketButton.setOpaque(false);
			
			// Hold Task
			final BG_TToolbarIconButton lHoldButton =  new BG_TToolbarIconButton(mHoldAction);
			lHoldButton.setOpaque(false);
			lHoldButton.setIcon(BG_TImageIcon.LoadImageFor("tool_hold_mac")); //$NON-NLS-1$ 
			lHoldButton.setToolTipText(Loc.translate("tgf.bswfedit.tooltip.hold"));
			
			// Release Task
			final BG_TToolbarIconButton lReleaseButton =  new BG_TToolbarIconButton(mReleaseAction);
			lReleaseButton.setOpaque(false);
			lReleaseButton.setIcon(BG_TImageIcon.LoadImageFor("tool_release_mac")); //$NON-NLS-1$ 
			lReleaseButton.setToolTipText(Loc.translate("tgf.bswfedit.tooltip.release"));
			
			// Cancel Task
			final BG_TToolbarIconButton lCancelButton =  new BG_TToolbarIconButton(mCancelAction);
			lCancelButton.setOpaque(false);
			lCancelButton.setIcon(BG_TImageIcon.LoadImageFor("tool_cancel")); //$NON-NLS-1$ 
			lCancelButton.setToolTipText(Loc.translate("tgf.bswfedit.tooltip.cancel"));
			
			// Task Details
			final BG_TToolbarIconButton lDetailsButton =  new BG_TToolbarIconButton(new OpenDetailsAction());
			lDetailsButton.setOpaque(false);
			lDetailsButton.setIcon(BG_TImageIcon.LoadImageFor("show_details")); //$NON-NLS-1$ 
			lDetailsButton.setToolTipText(Loc.translate("tgf.bswfedit.tooltip.details"));
			
			// Task ToDo
			final BG_TToolbarIconButton lTodoButton =  new BG_TToolbarIconButton(mShowTodoDialogAction);
			lTodoButton.setOpaque(false);
			lTodoButton.setToolTipText(Loc.translate("tgf.bswfedit.tooltip.todo"));

			// Monitor Bar
			mMonitorBar = new JToolBar();
			mMonitorBar.setVisible(false);
			mMonitorBar.setOpaque(true);
			mMonitorBar.setBorder(new MatteBorder(1, 0, 0, 0, lBorderColor));
			mMonitorBar.setLayout(new BoxLayout(mMonitorBar, BoxLayout.LINE_AXIS));
			mMonitorBar.setFloatable(false);
			mMonitorBar.setRollover(true);
			mMonitorBar.setFocusable(false);
			
			// On macOS the buttons get explicit struts and extra vertical padding. Elsewhere the
			// toolbar's default spacing is used.
			if (BG_TSystem.MAC_OS_X) {
				mMonitorBar.setBorder(new CompoundBorder(mMonitorBar.getBorder(), new EmptyBorder(2, 0, 2, 0)));
				mMonitorBar.add(Box.createHorizontalStrut(10));
				mMonitorBar.add(lEditTicketButton);
				mMonitorBar.add(Box.createHorizontalStrut(5));
				mMonitorBar.addSeparator();
				mMonitorBar.add(Box.createHorizontalStrut(5));
				mMonitorBar.add(lHoldButton);
				mMonitorBar.add(Box.createHorizontalStrut(5));
				mMonitorBar.add(lReleaseButton);
				mMonitorBar.add(Box.createHorizontalStrut(5));
				mMonitorBar.add(lCancelButton);
				mMonitorBar.add(Box.createHorizontalGlue());
				mMonitorBar.add(lDetailsButton);
				mMonitorBar.add(Box.createHorizontalStrut(5));				
				mMonitorBar.add(lTodoButton);
				mMonitorBar.add(Box.createHorizontalStrut(10));

			} else {
				mMonitorBar.add(lEditTicketButton);
				mMonitorBar.addSeparator();
				mMonitorBar.add(lHoldButton);
				mMonitorBar.add(lReleaseButton);
				mMonitorBar.add(lCancelButton);
				mMonitorBar.add(Box.createHorizontalGlue());
				mMonitorBar.add(lDetailsButton);
				mMonitorBar.add(lTodoButton);
			}
			
			// Components are created and configured so they can be added to the Swing UI Hierarchy now.
			
			mPathBar = new TGFS_TSWFTPathBar();
			mPathBar.setVisible(false);
			mWorkflowContainer = new JPanel();
			mWorkflowContainer.setLayout(new BorderLayout());
			mWorkflowContainer.add(mPathBar, BorderLayout.NORTH);
			mWorkflowContainer.add(mWorkflowPanel, BorderLayout.CENTER);
			
			// The tickets panel and the favorites bar share the ticket monitor registered for this
			// proxy provider.
			mTicketsPanel = new TGFS_TTicketBrowserPanel(TGFS_TTicketMonitor.getRegisteredInstance(proxyProvider));
			if (!BG_TSystem.MAC_OS_X) {
				mTicketsPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(SwingConstants.LEFT));
			}
            mResourcesPanel = new TGFS_TSWFTResourcesPanel();
            if (!BG_TSystem.MAC_OS_X) {
            	mResourcesPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(SwingConstants.LEFT));
            }

			// The side bar holds the workflow container on the left and, on the right, either the
			// tickets panel or the resources panel. A resize weight of 1 gives all extra width to
			// the workflow side.
			mSideBarSplitter = new BG_TSplitPane();
			mSideBarSplitter.setUI(new BG_TZeroWidthSplitPaneUI());
			mSideBarSplitter.setPreserveDividerLocation(true);
			mSideBarSplitter.setBorder(new EmptyBorder(0, 0, 0, 0));
			mSideBarSplitter.setContinuousLayout(true);
			mSideBarSplitter.setResizeWeight(1);
			mSideBarSplitter.setLeftComponent(mWorkflowContainer);
			mSideBarSplitter.setRightComponent(mTicketsPanel);
			mSideBarSplitter.setPreferredRightComponentSize(mTicketsPanel.getPreferredSize().width);

			mFavoritesBar = new TGFS_TTicketFavoritesBar(TGFS_TTicketMonitor.getRegisteredInstance(proxyProvider));
			mFavoritesBar.setBorder(new MatteBorder(0, 0, 1, 0, lBorderColor));
			
			// Layout from the inside out: the side bar above the monitor bar, under the favorites
			// bar, with all of it below the files table in a vertical split.
			final JPanel lCenterPanel = new JPanel();
			lCenterPanel.setLayout(new BorderLayout());
			lCenterPanel.add(mSideBarSplitter, BorderLayout.CENTER);
			lCenterPanel.add(mMonitorBar, BorderLayout.SOUTH);

			mFavoritesBarSplitter = new JPanel(new BorderLayout());
			mFavoritesBarSplitter.add(mFavoritesBar, BorderLayout.NORTH);
			mFavoritesBarSplitter.add(lCenterPanel, BorderLayout.CENTER);
			
			mFilesPanelSplitter = new BG_TSplitPane(JSplitPane.VERTICAL_SPLIT);
			mFilesPanelSplitter.setTopComponent(lFilesScrollPanel);
			mFilesPanelSplitter.setBottomComponent(mFavoritesBarSplitter);
			mFilesPanelSplitter.setContinuousLayout(true);
			mFilesPanelSplitter.setBorder(new EmptyBorder(0, 0, 0, 0));
			
			{
				
				mActionButton = new BG_TToolbarActionButton(new ActionMenu());
				mActionButton.setArrowPainted(true);
				mActionButton.setIcon(BG_TImageIcon.LoadImageFor("tool_action")); //$NON-NLS-1$ 
				mActionButton.setText(Loc.translate("tgf.menu.tools"));
				mActionButton.setToolTipText(Loc.translate("tgf.tooltip.tools"));
				
				mLaunchButton =  new BG_TToolbarIconButton(lLaunchAction);
				if (BG_TSystem.MAC_OS_X) {
					mLaunchButton.setText(Loc.translate("tgf.men.Launch"));
				}
				mLaunchButton.setIcon(BG_TImageIcon.LoadImageFor("f_relaunch_via_canvas")); //$NON-NLS-1$ 
				mLaunchButton.setToolTipText(Loc.translate("tgf.tooltip.launch"));
				
				mLaunchAndMonitorButton =  new BG_TToolbarIconButton(mLaunchAndMonitorAction);
				if (BG_TSystem.MAC_OS_X) {
					mLaunchAndMonitorButton.setText(Loc.translate("tgf.men.Launchandmonitor"));
				}
				mLaunchAndMonitorButton.setIcon(BG_TImageIcon.LoadImageFor("f_relaunch_monitor")); //$NON-NLS-1$ 
				mLaunchAndMonitorButton.setToolTipText(Loc.translate("tgf.tooltip.launchandmonitor"));
				
				mSubmitAndMonitorButton =  new BG_TToolbarIconButton(lSubmitAndMonitorAction);
				if (BG_TSystem.MAC_OS_X) {
					mSubmitAndMonitorButton.setText(Loc.translate("tgf.men.Submitandmonitor"));
				}
				mSubmitAndMonitorButton.setIcon(BG_TImageIcon.LoadImageFor("f_relaunch_public")); //$NON-NLS-1$ 
				mSubmitAndMonitorButton.setToolTipText(Loc.translate("tgf.tooltip.submitandmonitor"));
				
				mDeleteButton =  new BG_TToolbarIconButton(mDeleteAction);
				mDeleteButton.setIcon(BG_TImageIcon.LoadImageFor("tool_delete")); //$NON-NLS-1$ 
				mDeleteButton.setToolTipText(Loc.translate("tgf.tooltip.delete"));

				JButton lZoomInButton = new BG_TToolbarIconButton(new BG_TActionAdapter(this.getCommandAction("zoom in"), Loc.translate("tgf.toolbar.ZOOM_IN"), BG_TImageIcon.LoadImageFor("zoom_in"))); //$NON-NLS-1$
				lZoomInButton.setToolTipText(Loc.translate("tgf.tooltip.zoomin"));
				JButton lZoomOutButton = new BG_TToolbarIconButton(new BG_TActionAdapter(this.getCommandAction("zoom out"), Loc.translate("tgf.toolbar.ZOOM_OUT"), BG_TImageIcon.LoadImageFor("zoom_out"))); //$NON-NLS-1$
				lZoomOutButton.setToolTipText(Loc.translate("tgf.tooltip.zoomout"));
				JButton lZoomFitButton = new BG_TToolbarIconButton(new BG_TActionAdapter(this.getCommandAction("zoom fit"), Loc.translate("tgf.toolbar.ZOOM_TO_FIT"), BG_TImageIcon.LoadImageFor("zoom_to_fit"))); //$NON-NLS-1$
				lZoomFitButton.setToolTipText(Loc.translate("tgf.tooltip.zoomtofit"));
				JButton lZoomToSelectionButton = new BG_TToolbarIconButton(new BG_TActionAdapter(this.getCommandAction("zoom to selection"), Loc.translate("tgf.toolbar.ZOOM_TO_SELECTION"), BG_TImageIcon.LoadImageFor("zoom_to_selection"))); //$NON-NLS-1$
				lZoomToSelectionButton.setToolTipText(Loc.translate("tgf.tooltip.zoomtoselection"));
				
				mToggleBrowser = new BG_TToolbarIconButton(mToggleTicketBrowserAction);
				mToggleBrowser.setIcon(BG_TImageIcon.LoadImageFor("show_tickets")); //$NON-NLS-1$ 
				mToggleBrowser.setToolTipText(Loc.translate("tgf.tooltip.showtickets"));

				// Files
				JButton lFilesButton = new BG_TToolbarIconButton(mToggleFilesPanelAction);
				lFilesButton.setIcon(BG_TImageIcon.LoadImageFor("show_files")); //$NON-NLS-1$
				lFilesButton.setToolTipText(Loc.translate("tgf.tooltip.togglefiles"));
				// The toggle actions switch their NAME between show and hide wording. When a
				// button reports hideActionText as false, the property is forced to true and a
				// fixed short label is set, so the button text stays constant.
				final Object lFilesHideActionText = lFilesButton.getClientProperty("hideActionText");
				if(null != lFilesHideActionText && lFilesHideActionText instanceof Boolean && !(Boolean)lFilesHideActionText)
				{
					lFilesButton.putClientProperty("hideActionText", Boolean.TRUE);
					lFilesButton.setText(Loc.translate("tgf.tb.files"));
				}
				
				// Favorites
				JButton lFavoritesButton = new BG_TToolbarIconButton(mToggleFavoritesBarAction);
				lFavoritesButton.setIcon(BG_TImageIcon.LoadImageFor("show_favorites")); //$NON-NLS-1$
				lFavoritesButton.setToolTipText(Loc.translate("tgf.tooltip.togglefavorites"));
				final Object lFavoritesHideActionText = lFavoritesButton.getClientProperty("hideActionText");
				if(null != lFavoritesHideActionText && lFavoritesHideActionText instanceof Boolean && !(Boolean)lFavoritesHideActionText)
				{
					lFavoritesButton.putClientProperty("hideActionText", Boolean.TRUE);
					lFavoritesButton.setText(Loc.translate("tgf.tb.favorites"));
				}
				
				// Tasks
				JButton lTasksButton = new BG_TToolbarIconButton(mToggleTasksPanelAction);
				lTasksButton.setIcon(BG_TImageIcon.LoadImageFor("show_defaults")); //$NON-NLS-1$
				lTasksButton.setToolTipText(Loc.translate("tgf.tooltip.toggletasks"));
				final Object lTasksHideActionText = lTasksButton.getClientProperty("hideActionText");
				if(null != lTasksHideActionText && lTasksHideActionText instanceof Boolean && !(Boolean)lTasksHideActionText)
				{
					lTasksButton.putClientProperty("hideActionText", Boolean.TRUE);
					lTasksButton.setText(Loc.translate("tgf.tb.tasks"));
				}
				
				// Resources
				JButton lResourcesButton = new BG_TToolbarIconButton(mToggleResourcesPanelAction);
				lResourcesButton.setIcon(BG_TImageIcon.LoadImageFor("Resources_panel_toolbutton")); //$NON-NLS-1$
				lResourcesButton.setToolTipText(Loc.translate("tgf.tooltip.toggleresources"));
				final Object lResourcesHideActionText = lResourcesButton.getClientProperty("hideActionText");
				if(null != lResourcesHideActionText && lResourcesHideActionText instanceof Boolean && !(Boolean)lResourcesHideActionText)
				{
					lResourcesButton.putClientProperty("hideActionText", Boolean.TRUE);
					lResourcesButton.setText(Loc.translate("tgf.tb.resources"));
				}
				
				JToolBar lToolBar = new JToolBar();
				lToolBar.setLayout(new BoxLayout(lToolBar, BoxLayout.LINE_AXIS));
				lToolBar.setFloatable(false);
				lToolBar.setRollover(true);
				lToolBar.setFocusable(false);
				
				if (BG_TSystem.MAC_OS_X) {
					lToolBar.add(Box.createHorizontalStrut(5));
					lToolBar.add(mActionButton);
					lToolBar.add(Box.createHorizontalStrut(5));
					lToolBar.addSeparator();
					lToolBar.add(Box.createHorizontalStrut(5));
					lToolBar.add(mLaunchButton);
					lToolBar.add(Box.createHorizontalStrut(5));
					lToolBar.add(mLaunchAndMonitorButton);
					lToolBar.add(Box.createHorizontalStrut(5));
					lToolBar.add(mSubmitAndMonitorButton);
					lToolBar.add(Box.createHorizontalStrut(5));
					lToolBar.addSeparator();
					lToolBar.add(Box.createHorizontalStrut(5));
					lToolBar.add(lZoomInButton);
					lToolBar.add(Box.createHorizontalStrut(5));
					lToolBar.add(lZoomOutButton);
					lToolBar.add(Box.createHorizontalStrut(5));
					lToolBar.add(lZoomFitButton);
					lToolBar.add(Box.createHorizontalStrut(5));
					lToolBar.add(lZoomToSelectionButton);
					lToolBar.add(Box.createHorizontalStrut(5));
					lToolBar.addSeparator();
					lToolBar.add(Box.createHorizontalStrut(5));
					lToolBar.add(mDeleteButton);
					lToolBar.add(Box.createHorizontalGlue());
					lToolBar.add(lFilesButton);
					lToolBar.add(Box.createHorizontalStrut(5));
					lToolBar.add(lResourcesButton);
					lToolBar.add(Box.createHorizontalStrut(5));
					lToolBar.add(lTasksButton);
					lToolBar.add(Box.createHorizontalStrut(5));
					lToolBar.addSeparator();
					lToolBar.add(Box.createHorizontalStrut(5));
					lToolBar.add(mToggleBrowser);
					lToolBar.add(Box.createHorizontalStrut(5));
				} else {
					lToolBar.add(mActionButton);
					lToolBar.addSeparator();
					lToolBar.add(mLaunchButton);
					lToolBar.add(mLaunchAndMonitorButton);
					lToolBar.add(mSubmitAndMonitorButton);
					lToolBar.addSeparator();
					lToolBar.add(lZoomInButton);
					lToolBar.add(lZoomOutButton);
					lToolBar.add(lZoomFitButton);
					lToolBar.add(lZoomToSelectionButton);
					lToolBar.addSeparator();
					lToolBar.add(mDeleteButton);
					lToolBar.add(Box.createHorizontalGlue());
					lToolBar.add(lFilesButton);
					lToolBar.add(lResourcesButton);
					lToolBar.add(lTasksButton);
					lToolBar.addSeparator();
					lToolBar.add(mToggleBrowser);
				}
				
				final BG_TToolbarContainer lToolBarContainer = new BG_TToolbarContainer(this, lToolBar);
		
				// Level 0 enters all six parallel lists. A saved-at index of 0 is the clean
				// reference point before any edit.
				mModels.add(mModel);
				mNodes.add(null);
				mWorkflowPanels.add(mWorkflowPanel);
				mUndoManagers.add(new BG_TUndoManager());
				mStoredUndoManagers.add(new BG_TUndoManager());
				mSavedAtIndices.add(0);
				
				// The monitor bar background depends on the macOS release. Both splitters get
				// their UI installed here on every platform.
				if (BG_TSystem.MAC_OS_X) {
					if (BG_TSystem.TIGER ||
					    BG_TSystem.LEOPARD ||
						BG_TSystem.SNOW_LEOPARD ||
						BG_TSystem.LION ||
						BG_TSystem.MOUNTAIN_LION ||
						BG_TSystem.MAVERICKS ||
						BG_TSystem.YOSEMITE ||
						BG_TSystem.EL_CAPITAN ||
						BG_TSystem.SIERRA ||
						BG_TSystem.HIGH_SIERRA ||
						BG_TSystem.MOJAVE ||
						BG_TSystem.CATALINA) {
		        		mMonitorBar.setBackground(new Color(224, 224, 224));
		        	} else {
		        		mMonitorBar.setBackground(Color.WHITE);
		        	}
					mSideBarSplitter.setUI(new BG_TZeroWidthSplitPaneUI());
					mFilesPanelSplitter.setUI(new BG_TGradientSplitPaneUI());
				} else {
					mSideBarSplitter.setUI(new BG_TZeroWidthSplitPaneUI());
					mFilesPanelSplitter.setUI(new BG_TGradientSplitPaneUI());
				}

				JPanel lMainPanel = new JPanel();
				lMainPanel.setLayout(new BorderLayout());
				lMainPanel.add(mStatusBar, BorderLayout.NORTH);
				lMainPanel.add(mFilesPanelSplitter, BorderLayout.CENTER);
		
				Container lContentPane = getContentPane();
				lContentPane.setLayout(new BorderLayout());
	
				lContentPane.add(lToolBarContainer, BorderLayout.NORTH);
				lContentPane.add(lMainPanel, BorderLayout.CENTER);
				
				getRootPane().setBorder(null);
			}
				
			// The table uses its viewport's popup menu, so right-clicking rows or empty space
			// shows the same "SF" item.
			mFilesPanel.setInheritsPopupMenu(true);
			
			JPopupMenu lFilesPanelPopupMenu = new JPopupMenu();
			lFilesPanelPopupMenu.add(mModel.GetAction("SF"));
			lFilesScrollPanel.getViewport().setComponentPopupMenu(lFilesPanelPopupMenu);

			// Numeric keypad shortcuts for zoom fit and actual size
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "zoom fit");
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, InputEvent.ALT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "actual size");

			// These entries start out pointing at the top-level handler's zoom actions, and level
			// changes overwrite them.
			getRootPane().getActionMap().put("zoom in", mWorkflowPanel.getHandler().getAction("WFHandler/ZoomIn"));
			getRootPane().getActionMap().put("zoom out", mWorkflowPanel.getHandler().getAction("WFHandler/ZoomOut"));
			getRootPane().getActionMap().put("zoom fit", mWorkflowPanel.getHandler().getAction("WFHandler/ZoomFit"));
			getRootPane().getActionMap().put("zoom to selection", mWorkflowPanel.getHandler().getAction("WFHandler/ZoomToSelection"));
			getRootPane().getActionMap().put("actual size", mWorkflowPanel.getHandler().getAction("WFHandler/ActualSize"));

			// Visibility of the favorites bar, the files table, the tasks side bar, sticky notes,
			// the grid, snap-to-grid and custom tickets is restored from the top-level handler's
			// preferences.
			final TGFS_TSWFTPreferences lPreferences = mWorkflowPanel.getHandler().getPreferences();
			mFavoritesBar.setTickets(lPreferences.getFavorites());
			mFavoritesBar.setVisible(lPreferences.isFavoritesVisible());
			mFilesPanelSplitter.setTopComponentVisible(lPreferences.isFilesVisible());
			mSideBarSplitter.setRightComponentVisible(lPreferences.isTasksVisible());
			mWorkflowPanel.getHandler().setStickyNotesVisible(lPreferences.isStickyNotesVisible());
			mWorkflowPanel.getHandler().setGridVisible(lPreferences.isGridVisible());
			mWorkflowPanel.getHandler().setSnapToGridEnabled(lPreferences.isSnapToGridEnabled());

			// The collapsed flag is captured once. The view-options object keeps returning it, and
			// collapsing or expanding later installs a new object rather than changing this one.
			boolean lQueueCollapsed = lPreferences.isQueueCollapsed();
			mWorkflowPanel.getHandler().setViewOptions(new WFE_IViewOptions()
			{
				@Override
				public boolean isOperationQueueCollapsed()
				{
					return lQueueCollapsed;
				}
			});
			
			mTicketsPanel.setCustomTicketsVisible(lPreferences.isCustomTicketsVisible());
			
			// Run after the visibility restore above, so each toggle's show or hide wording
			// matches the restored state.
			mToggleFilesPanelAction.update();
			mToggleFavoritesBarAction.update();
			mToggleResourcesPanelAction.update();
			mToggleTasksPanelAction.update();
			mToggleQueueAction.update();
			mToggleStickyNotesAction.update();
			mToggleGridAction.update();
			mSnapToGridAction.update(); 
			
			// pack gives a baseline size before the stored location, size and maximized state are
			// applied, and the minimum size bounds any of them.
			setMinimumSize(new Dimension(640, 420));
			pack();
			BG_TSwingUtilities.restoreFrameLocationAndSize(this, lPreferences.getPreferredLocation(), lPreferences.getPreferredSize(), lPreferences.isMaximized());
			mTicketsPanel.requestFocusInWindow();
		}

		// Created for the top-level handler. setLevelIndex and openChildWorkflow move it as a node
		// listener to the displayed level.
		mTaskNodeHandler = new TGFS_TSWFTTaskNodeHandler(mWorkflowPanel.getHandler());
		
		mModel.NotifyTableSelectionModel(mFilesPanel.getSelectionModel());

		// Model events rename the window and record save points, ticket changes relink the options
		// model, and launches decide between closing and monitoring.
		mModel.addPropertyChangeListener(new PropertyChangeHandler());
		mModel.iMain.getOptionsModel().addTicketChangeListener(new TicketChangedHandler());
		mModel.iMain.GetTaskSubmitter().addTaskLaunchListener(new TaskQueuedHandler());
		mModel.iMain.getNotificationModel().addUndoableEditListener(mUndoableEditHandler);
		mWorkflowPanel.addLaunchListener(new LaunchHandler());
		mWorkflowPanel.getHandler().addEditWFNodeListener(new EditWFNodeHandler());
		mWorkflowPanel.getHandler().addPropertyChangeListener(new TicketModifiedHandler());
		// These listeners stay on the top-level handler. Child levels get their own edit,
		// relaunch, undo and token registrations in openChildWorkflow.
		mWorkflowPanel.getHandler().addTaskRelaunchedHandler(iTaskRelaunchedHandler);
		mWorkflowPanel.getHandler().addUndoableEditListener(mUndoableEditHandler);
		mWorkflowPanel.getHandler().addPropertyChangeListener(mStickyNotesVisibilityChangedHandler);
		mWorkflowPanel.getHandler().addPropertyChangeListener(mGridVisibilityChangedHandler);
		mWorkflowPanel.getHandler().addPropertyChangeListener(mSnapToGridEnabledChangedHandler);
		mWorkflowPanel.getHandler().getPreferences().addPropertyChangeListener(iPreferencesChangedHandler);
		mWorkflowPanel.getHandler().addTokenExecutedListener(mSubTaskLaunchedHandler);
		mWorkflowPanel.getHandler().addWFNodeListener(mTaskNodeHandler);

		mPathBar.addLevelListener(new LevelHandler());
		
		// File selection changes are forwarded to the model, which was handed the same selection
		// model just above.
		mFilesPanel.getSelectionModel().addListSelectionListener(mModel.GetFSSelectionListener());
		
		// Favorites
		mFavoritesBar.addChangeListener(new FavoritesChangedHandler());
		
		// Tasks
		mTicketsPanel.addPropertyChangeListener(new TasksPanelHandler());
		// Escape inside the tickets panel closes the side bar only if the search field itself has
		// focus.
		mTicketsPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "filterCanceledAction"); // Cancel search filter
		mTicketsPanel.getActionMap().put("filterCanceledAction", new CancelSearchAction(true));
		mTicketsPanel.getSearchField().addCancelActionListener(new CancelSearchAction(true));
		
		addWindowListener(new CloseWindowHandler());
		
		// Cmd-Shift-F11 (Ctrl-Shift-F11 elsewhere): "Display debug tools"
		int lDbg1Modifiers = (BG_TUtils.RunningOnMac() ? InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK : InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, lDbg1Modifiers), sAcDbg1); 
		getRootPane().getActionMap().put(sAcDbg1, new TKeyBAction(sAcDbg1));
	}
	
	/**
	 * The job is handed straight to the top-level task submitter.
	 */
	public void setJob(J_TJobWrapper pJob)
	{
		mModel.iMain.GetTaskSubmitter().setJob(pJob);
	}
	
	/**
	 * Created on first use with this frame's proxy provider, and then reused for every later
	 * ticket edit.
	 */
	private TGFS_TSWFTPublicParamHandler getPublicParamHandler()
	{
		if(null == iPublicParamHandler)
		{
			iPublicParamHandler = new TGFS_TSWFTPublicParamHandler(iProxyProvider, null, null);
		}
		return iPublicParamHandler;
	}

	@Override
	public void BGFree()
	{
		// Teardown order: stop monitoring while the favorites bar and panels still exist, dispose
		// the side components, free the menu bar, detach the preference listener, free panels from
		// index 0 to size-2, free the content pane, then free the model. Any exception is printed
		// and the remaining steps are skipped.
		System.out.println("NewTask->BGFree");
		
		try {
			stopMonitoring();
			
			if (mFavoritesBar != null) {
				mFavoritesBar.dispose();
				mFavoritesBar = null;
			}
			
			if (mTicketsPanel != null) {
				mTicketsPanel.dispose();
				mTicketsPanel = null;
			}
			if( null != getJMenuBar()) {
				BG_TFree.BGFree( getJMenuBar());
			}
			setJMenuBar(null);
			mWorkflowPanel.getHandler().getPreferences().removePropertyChangeListener(iPreferencesChangedHandler);
		
			for (int i = 0; i < mWorkflowPanels.size() - 1; i++) {
				TGFS_TSWFTPanel lPanel = mWorkflowPanels.get(i);
				lPanel.BGFree();
			}
			
			BG_TFree.BGFree(this.getContentPane());
	
			if (mModel != null) {
				// The launch-options listener is removed before the model is freed, so no further
				// option changes reach this frame.
				mModel.iMain.GetTaskSubmitter().removeTaskLaunchOptionsListener(mLaunchSeparateWFsListener);
				mModel.BGFree();
			}			
			mModel = null;
			super.dispose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves the favorites, the maximized flag, the size and the location into the top-level
	 * preferences and stores them. The full teardown then runs through BGFree.
	 */
	@Override
	public void dispose()
	{
		final TGFS_TSWFTPreferences lPreferences = mWorkflowPanel.getHandler().getPreferences();
		lPreferences.setFavorites(mFavoritesBar.getTickets());
		lPreferences.setMaximized(getExtendedState() == Frame.MAXIMIZED_BOTH);
		lPreferences.setPreferredSize(getSize());
		lPreferences.setPreferredLocation(getLocation());
		lPreferences.store();
		BGFree();
	}
	
	/**
	 * "TCH" renames the window. A save event sets every level's saved-at index to its undo
	 * manager's current getIndexOffNextAdd value and clears the dirty flag, so undo and redo can
	 * later detect a return to the saved state.
	 */
	private class PropertyChangeHandler implements PropertyChangeListener 
	{
		@Override
		public void propertyChange(PropertyChangeEvent pEvt) 
		{
			if(pEvt.getPropertyName().equals("TCH"))
			{
				setTitle((String) pEvt.getNewValue());
			}
			else if(pEvt.getPropertyName().equals("SAVED") || pEvt.getPropertyName().equals("SAVED AS"))
			{
				for (int i = 0; i < mSavedAtIndices.size(); i++) {
					mSavedAtIndices.set(i, mUndoManagers.get(i).getIndexOffNextAdd());
				}
				mWorkflowPanel.getHandler().setDirty(false);
			}
		}
	}
	
	/**
	 * Gives package code access to the top-level TGFS_TMain.
	 */
	TGFS_TMain getMain() {
		return mModel.iMain;
	}
	
	public void Set(AT_TTicket pTicket)
	{
		Set(pTicket, "tm");
	}

	/**
	 * The busy cursor is turned off in finally, so it is cleared even if loading throws. A null
	 * ticket loads an empty job-folder reference with no input data. Either way the ticket browser
	 * is refreshed for the resulting job folder.
	 */
	public void Set(AT_TTicket pTicket, String pDefaultWorkflowName)
	{	    
		BGUtilities.setGlobalBusyOn(getContentPane());
		
		try {
			if (pTicket != null) {
				mModel.Set(pTicket.TaskID(), pTicket);
			}
			else {
				mModel.Set(new BG_TJFRef(), new BG_TFileInfo[0], null, null);
			}
				
			updateTicketBrowserPanel();
		}
		finally {
			BGUtilities.setGlobalBusyOff(getContentPane());
		}
	}

	public void Set(BG_TJFRef pJobFolderRef, BG_TFileInfo[] pInputData, String pDefaultWorkflowName)
	{ 
		Set(pJobFolderRef, pInputData, pDefaultWorkflowName, null);
	}
	
	/**
	 * Besides loading the model and refreshing the browser, this can switch on one-task-per-file
	 * when the input holds several job folders.
	 */
	public void Set(BG_TJFRef pJobFolderRef, BG_TFileInfo[] pInputData, String pDefaultWorkflowName, AT_TTicket pTicket)
	{
		BGUtilities.setGlobalBusyOn(getContentPane());
		
		try {
			this.mModel.Set(pJobFolderRef, pInputData, pDefaultWorkflowName, pTicket);
	
			updateTicketBrowserPanel();
			
			updateLaunchSeparateWFsLaunchOption(pInputData);
		}
		finally {
			BGUtilities.setGlobalBusyOff(getContentPane());
		}
	}
	
	public void SetTaskLauncher(TGFS_ITaskLauncher pTaskLauncher)
	{
		mModel.iMain.SetTaskLauncher(pTaskLauncher);
	}
	
	public void monitorTask(String pTaskID) 
	{
		// Read before any handler is told to stop monitoring, so the undo-list swap further down
		// happens only on the first entry into monitoring.
		boolean lWasMonitoring = isMonitoring();
		try
		{
			// Monitoring hides the favorites bar and the tasks side bar and disables search and
			// browsing. The queue toggle and the log action, disabled while designing, are turned
			// on.
			mFavoritesBar.setVisible(false);
			mToggleFavoritesBarAction.setEnabled(false);
			mToggleFavoritesBarAction.update();
			mSideBarSplitter.setRightComponentVisible(false);
			mToggleTasksPanelAction.setEnabled(false);
			mToggleTasksPanelAction.update();
			mFindAction.setEnabled(false);
			mSearchAction.setEnabled(false);
			mToggleTicketBrowserAction.setEnabled(false);
			mToggleTicketInspectorAction.setEnabled(false);
			mToggleQueueAction.setEnabled(true);
			mOpenLogAction.setEnabled(true);

			mTaskID = pTaskID;
			
			// Monitoring privileges per level depend on whether the node references a ticket spec.
			for(int i = 0; i < mWorkflowPanels.size(); i++) {
				TGFS_TSWFTPanel lWorkflowPanel = mWorkflowPanels.get(i);
				boolean lIsSmartTicket = false;
				TGFS_TBSTaskNode lNode = mNodes.get(i);
				if( null != lNode) {
					lIsSmartTicket = lNode.hasReferencedTicketSpec();
				}
				// Earlier monitoring on each level is stopped before its privileges change. Level
				// 0 has a null node, so it always gets the non-smart privileges.
				lWorkflowPanel.getHandler().stopMonitoring();
				lWorkflowPanel.getHandler().setPrivileges(new WFE_TMonitorPrivileges(lIsSmartTicket));
			}
	
			AT_TTicket currentTicket = mModel.iMain.getOptionsModel().getCurrentTicket();
			// Only the top-level handler is told to monitor the task. Child levels monitor
			// sub-tasks through the token and pin handling elsewhere.
			mWorkflowPanel.getHandler().monitorTask(pTaskID, currentTicket);
			if(null == mTaskStatusChangedHandler)
			{
				mTaskStatusChangedHandler = new TaskStatusChangedHandler();
				mWorkflowPanel.getHandler().addStatusChangedListener(mTaskStatusChangedHandler);
			}
			if(null == mTodoHandler)
			{
				mTodoHandler = new TodoHandler();
				mWorkflowPanel.getHandler().addTodoListener(mTodoHandler);
			}
			// The initial status drives the status bar and the hold, release and cancel states.
			// Later updates arrive through TaskStatusChangedHandler.
			TGFS_TTaskStatus lStatus = mWorkflowPanel.getHandler().getTaskStatus(pTaskID);
			mStatusBar.setStatus(lStatus);
			mMonitorBar.setVisible(true);
			mStatusBar.setVisible(true);
			
			// Entering monitoring parks the editing history in mStoredUndoManagers and makes the
			// stored set current. Edits made while monitoring are then recorded apart from the
			// edits made while designing. stopMonitoring merges the two sets back into one history
			// per level. A second call while monitoring keeps the sets as they are.
			if (!lWasMonitoring)
			{
				List<BG_TUndoManager> lTemp = mStoredUndoManagers;
				mStoredUndoManagers = mUndoManagers;
				mUndoManagers = lTemp;
			}
	
			mShowTodoDialogAction.setTodos(mWorkflowPanel.getHandler().getTodos());
			
			mHoldAction.setStatus(lStatus);
			mReleaseAction.setStatus(lStatus);
			// Cancel stays enabled until the task info contains a "Finished" key.
			mCancelAction.setEnabled(!lStatus.getTaskInfo().containsKey("Finished"));
			mEditTicketAction.setEnabled(!TGFS_TUtl.isShuttleMode());
	
			mUndoAction.updateUndoState();
			mRedoAction.updateRedoState();
		} catch (Exception e) {
			// Any failure is only printed, so monitoring can be left half set up, for example with
			// the bars changed but no status shown.
			e.printStackTrace();
		}
	}
	
	public void stopMonitoring()
	{
		// The favorites and tasks visibility are taken from preferences, not from what was on
		// screen before monitoring started.
		mFavoritesBar.setVisible(mWorkflowPanel.getHandler().getPreferences().isFavoritesVisible());
		mToggleFavoritesBarAction.setEnabled(true);
		mToggleFavoritesBarAction.update();
		mSideBarSplitter.setRightComponentVisible(mWorkflowPanel.getHandler().getPreferences().isTasksVisible());
		mToggleTasksPanelAction.setEnabled(true);
		mToggleTasksPanelAction.update();
		mFindAction.setEnabled(true);
		mSearchAction.setEnabled(true);
		mToggleTicketBrowserAction.setEnabled(true);
		mToggleTicketInspectorAction.setEnabled(true);
		mToggleQueueAction.setEnabled(false);
		mOpenLogAction.setEnabled(false);
		mMonitorBar.setVisible(false);
		mStatusBar.setVisible(false);
		for (TGFS_TSWFTPanel lPanel : mWorkflowPanels) {
			lPanel.getHandler().stopMonitoring();
		}
		boolean lMonitoringCancelled = false;
		// For every level, the monitoring-time manager's edits are appended to the parked
		// design-time manager. If any level could still undo a monitoring-time edit, the window is
		// later marked dirty.
		for(int i = 0; i < mStoredUndoManagers.size(); i++) {
			BG_TUndoManager lUndoManagerSnapshot = mStoredUndoManagers.get(i);
			BG_TUndoManager lCurrentUndoManager = mUndoManagers.get(i);
			if( lCurrentUndoManager.canUndo()) {
				lMonitoringCancelled = true;
			}
			lUndoManagerSnapshot.addAll(lCurrentUndoManager);
		}
		
		// Forget the currently pushed edits for the next cancelled monitoring
		for(int i = 0; i < mUndoManagers.size(); i++) {
			// The current list is refilled with empty managers, and after the swap below those
			// become the parked set for the next monitoring session. The merged design histories
			// become current again.
			mUndoManagers.set(i, new BG_TUndoManager());
		}
		
		List<BG_TUndoManager> lTemp = mStoredUndoManagers;
		mStoredUndoManagers = mUndoManagers;
		mUndoManagers = lTemp;
		
		if( lMonitoringCancelled) {
			mWorkflowPanel.getHandler().setDirty(true);
		}
		
		mHoldAction.setStatus(null);
		mReleaseAction.setStatus(null);
		mCancelAction.setEnabled(false);
		mEditTicketAction.setEnabled(false);

		mUndoAction.updateUndoState();
		mRedoAction.updateRedoState();
		
		// Cleared last, so status events that arrive afterwards no longer match.
		mTaskID = null;
	}
	
	/**
	 * Monitoring is a state of the top-level handler only, and the frame keeps no flag of its own.
	 */
	public boolean isMonitoring()
	{
		return mWorkflowPanel.getHandler().isMonitoring();
	}
	
	/**
	 * The IDs go to both the main model and the top-level panel's model, which keep separate
	 * copies.
	 */
	void setProductIDs(String[] pProductIDs)
	{
		mModel.iMain.setProductIDs(pProductIDs);
		mWorkflowPanel.getModel().setProductIDs(pProductIDs);
	}
	
	void setProductPartIDs(String[] pProductPartIDs)
	{
		mModel.iMain.setProductPartIDs(pProductPartIDs);
		mWorkflowPanel.getModel().setProductPartIDs(pProductPartIDs);
	}
	
	public void setFile2JobLinkerEnabled(boolean pEnabled)
	{
		mWorkflowPanel.setFile2JobLinkerEnabled(pEnabled);
	}
	
	void SetAvailableActionsFilter(TGFS_IAvailableActionsFilter pAvailableActionsFilter)
	{
		mModel.iMain.getActions().SetAvailableActionsFilter (pAvailableActionsFilter);
	}
	
	void AddPropertyChangeListener(PropertyChangeListener pPCL)
	{
		mModel.addPropertyChangeListener(pPCL);
	}
	
	void RemovePropertyChangeListener(PropertyChangeListener pPCL)
	{
		mModel.removePropertyChangeListener(pPCL);
	}
	
	AT_TTicket getTicket()
	{
		return  mModel.iMain.getOptionsModel().getCurrentTicket();
	}
	
	TGFS_TSWFTPanel getSWFTPanel()
	{
		return mWorkflowPanel;
	}
	
	/**
	 * Any failure while querying the job proxy is printed, and the launch options are left
	 * unchanged.
	 */
	private void updateLaunchSeparateWFsLaunchOption(BG_TFileInfo[] pInputData)
	{
		try {
			updateLaunchSeparateWFsLaunchOption(pInputData, mWorkflowPanel.getHandler().getJobProxy(), mModel.iMain.GetTaskSubmitter());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks whether pInputData, which must be non-null, contains at least two job folders. The
	 * proxy is queried only when there are at least two candidates, and counting stops at two.
	 * Example: three candidates where the first two are job folders gives two proxy calls, leaves
	 * the third unqueried, and returns true. A single candidate returns false without any proxy
	 * call.
	 */
	static boolean containsMultipleJobFolders(BG_TFileInfo[] pInputData, J_TProxy pJobProxy) throws Exception
	{
		// Entries of type 0 are the candidate job folders.
		List<BG_TFileInfo> lCandidates = new ArrayList<BG_TFileInfo>();
		for (BG_TFileInfo lInfo : pInputData) {
			if (0 == lInfo.GetType()) {
				lCandidates.add(lInfo);
			}
		}
		int lJobFolderCount = 0;
		if (lCandidates.size() > 1) {
			Iterator<BG_TFileInfo> lIterator = lCandidates.iterator();
			while (lJobFolderCount < 2 && lIterator.hasNext()) {
				if (pJobProxy.IsFolderOfJob(lIterator.next().GetURL()) != null) {
					lJobFolderCount++;
				}
			}
		}
		return lJobFolderCount > 1;
	}
	
	/**
	 * Only ever switches the option on. A single job folder leaves whatever value the submitter
	 * already had.
	 */
	static void updateLaunchSeparateWFsLaunchOption(BG_TFileInfo[] pInputData, J_TProxy pJobProxy, TGFS_TTaskSubmitter pTaskSubmitter) throws Exception
	{
		if (containsMultipleJobFolders(pInputData, pJobProxy)) {
			pTaskSubmitter.SetLaunchOption("launchOneTaskPerFile", Boolean.TRUE);
		}
	}
	
	/**
	 * Lets the resources panel and the validate and parameter dialogs steer this frame's level
	 * navigation and launch.
	 */
	private class WorkflowContext implements TGFS_ISWFTContext
	{
		@Override
		public void openChildWorkflow(String pPath)
		{
			// Each name is looked up in whatever level is deepest at that moment, and that node is
			// then opened, so the names form a chain. Example: "a/b" opens node a, then opens node
			// b inside a.
			String[] lNames = pPath.split("/");
			for(int i = 0; i < lNames.length; i++)
			{
				TGFS_TSWFTHandler lHandler = mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler();
				TGFS_TBSTaskNode lNode = lHandler.getBSTaskNode(lNames[i]);
				lHandler.setSelectedObjects(Collections.singleton(lNode));
				lHandler.ensureNodeIsVisible(lNode);
				TGFS_TSWFTTaskFrame.this.openChildWorkflow(lNode);
			}
		}
		
		@Override
		public void openParentWorkflow(String pPath)
		{
			String[] lNames = pPath.split("/");
			// The level index is the number of path parts minus one. Example: "swft/n1" has two
			// parts and selects level 1, the child opened from node n1.
			int index = lNames.length-1;
			setLevelIndex(index);
		}

		@Override
		public void doLaunch()
		{
			System.out.println("doLaunch");
			TGFS_TSWFTTaskFrame.this.doLaunch();
		}
	}
	
	/**
	 * Undoable record of the ticket a parent node held before and after setLevelIndex wrote its
	 * child levels back. Undo and redo set the node's ticket without structural changes beyond
	 * what the top-level privileges allow.
	 */
	private class TGFS_TChangeTicketEdit extends AbstractUndoableEdit
	{
	    private TGFS_TBSTaskNode	mNode;
	    private AT_TTicket 	mOldTicket;
	    private AT_TTicket 	mNewTicket;
	    
	    public TGFS_TChangeTicketEdit(TGFS_TBSTaskNode pNode, AT_TTicket pOldTicket, AT_TTicket pNewTicket)
	    {
	    	mNode = pNode;
	    	mOldTicket = pOldTicket;
	    	mNewTicket = pNewTicket;
	    }
	    
	    @Override
	    public String getPresentationName()
	    {
	        return Loc.translate("tgf.bswfedit.action.changeParameters");
	    }

	    @Override
	    public void undo() throws CannotUndoException
	    {
	    	// super.undo() throws CannotUndoException when the edit cannot be undone, so the node
	    	// is changed only on a valid undo. redo() follows the same rule through super.redo().
	    	super.undo();

	    	mNode.setTicket(mOldTicket, false, mWorkflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
	    }

	    @Override
	    public void redo() throws CannotRedoException
	    {
	    	super.redo();
	    	
	    	mNode.setTicket(mNewTicket, false, mWorkflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
	    }
	}
	
	/**
	 * Receives edits from every level's handler, the notification model and the properties
	 * palette. Each edit goes to the last level's manager, so edits always join the history of the
	 * displayed level.
	 */
	private class UndoableEditHandler implements UndoableEditListener
	{
		@Override
		public void undoableEditHappened(UndoableEditEvent pE)
		{
			Integer lSavedAtIndex = mSavedAtIndices.get(mSavedAtIndices.size() - 1);
			
			// Example: with a saved-at index of 3 and a current value of 1 when a new edit
			// arrives, 3 > 1 and the index becomes -1. A later undo or redo can then never mark
			// the window clean again.
			if( lSavedAtIndex.intValue() >= 0) {
				if( lSavedAtIndex.intValue() > mUndoManagers.get(mUndoManagers.size() - 1).getIndexOffNextAdd()) {
					// A new edit after undoing past the last saved state: that saved state can no longer be reached.
					mSavedAtIndices.set(mSavedAtIndices.size() - 1, -1);
				}
			}
			mUndoManagers.get(mUndoManagers.size() - 1).addEdit(pE.getEdit());
			mUndoAction.updateUndoState();
			mRedoAction.updateRedoState();
			// While monitoring, edits are recorded but do not mark the window dirty.
			// stopMonitoring sets the dirty flag if any of them remain.
			if( !isMonitoring()) {
				mWorkflowPanel.getHandler().setDirty(true);
			}
		}
	}
	
	private class LevelHandler implements BG_TPathBar.LevelListener
	{
		@Override
		public void levelClicked(BG_TPathBar.LevelEvent pEvent)
		{
			setLevelIndex(pEvent.getLevelIndex());
		}
	}
	
	/**
	 * Returns to a shallower level. Every deeper level is launched and written into its parent
	 * node, deepest first, then freed and dropped from the six lists. When those levels held
	 * undoable edits, the net change to the immediate child's node is recorded as one edit on the
	 * target level. Keys, listeners and open dialogs are moved to the target level.
	 */
	private void setLevelIndex(int pLevelIndex)
	{
		// Selecting the level already shown does nothing, so clicking the last path-bar entry is
		// harmless.
		if (pLevelIndex == mWorkflowPanels.size() - 1) {
			return;
		}
		
		mPathBar.setLevelCount(pLevelIndex + 1);
		TGFS_TSWFTPanel lPreviousPanel = mWorkflowPanels.get(mWorkflowPanels.size() - 1);
		boolean lWasFocused = lPreviousPanel.getHandler().getView().isFocusOwner();
		TGFS_TSWFTPanel lWorkflowPanel = mWorkflowPanels.get(pLevelIndex);
		lWorkflowPanel.setVisible(true);
		
		getRootPane().getActionMap().put("zoom in", lWorkflowPanel.getHandler().getAction("WFHandler/ZoomIn"));
		getRootPane().getActionMap().put("zoom out", lWorkflowPanel.getHandler().getAction("WFHandler/ZoomOut"));
		getRootPane().getActionMap().put("zoom fit", lWorkflowPanel.getHandler().getAction("WFHandler/ZoomFit"));
		getRootPane().getActionMap().put("zoom to selection", lWorkflowPanel.getHandler().getAction("WFHandler/ZoomToSelection"));
		getRootPane().getActionMap().put("actual size", lWorkflowPanel.getHandler().getAction("WFHandler/ActualSize"));
		
		getRootPane().getActionMap().put("WFHandler/HorizontalDistributeSpace", lWorkflowPanel.getHandler().getHorizontalDistributeSpaceAction());
		getRootPane().getActionMap().put("WFHandler/VerticalDistributeSpace", lWorkflowPanel.getHandler().getVerticalDistributeSpaceAction());

		mWorkflowContainer.add(lWorkflowPanel, BorderLayout.CENTER);
		mPathBar.setVisible(pLevelIndex > 0);

		// Checks whether any level about to be closed still has undoable edits. Only then is the
		// write-back recorded as an undoable ticket change.
		boolean lFutureEditsSaved = false;
		for( int i = pLevelIndex + 1; i < this.mUndoManagers.size(); i++) {
			if( this.mUndoManagers.get(i).canUndo()) {
				lFutureEditsSaved = true;
				break;
			}
		}
		
		AT_TTicket lOldTicket = null;
		AT_TTicket lNewTicket = null;
		TGFS_TBSTaskNode lNode = null;
		if(lFutureEditsSaved) {
			// The node at pLevelIndex+1 lives in the target level and holds the ticket of the
			// first level being closed. It is captured here before the write-back changes it.
			lNode = mNodes.get(pLevelIndex + 1);
			lOldTicket = new AT_TTicket(lNode.getTicket(), true);
		}

		// Runs deepest first, so each child's ticket reaches its node before the parent level is
		// itself launched and written. Example: with levels 0, 1 and 2 and a target of 0, level 2
		// goes into mNodes[2] in level 1, then level 1 goes into mNodes[1] in level 0.
		for(int i = mWorkflowPanels.size() - 1; i > pLevelIndex; i--) {
			mWorkflowPanels.get(i).getHandler().launch();
			mNodes.get(i).setTicket(TGFS_TTicket.CleanTicket(mModels.get(i).iMain.getOptionsModel().getCurrentTicket()), false, lWorkflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
			mWorkflowPanels.get(i).BGFree();
			mWorkflowPanels.get(i).getHandler().removeTokenExecutedListener(mSubTaskLaunchedHandler);
		}

		if(lFutureEditsSaved) {
			lNewTicket = new AT_TTicket(lNode.getTicket(), true);
		}
		// All six lists are trimmed to the same length, which keeps index i meaning the same level
		// in each.
		mWorkflowPanels.subList(pLevelIndex + 1, mWorkflowPanels.size()).clear();
		
		mModels.subList(pLevelIndex + 1, mModels.size()).clear();
		mNodes.subList(pLevelIndex + 1, mNodes.size()).clear();
		mUndoManagers.subList(pLevelIndex + 1, mUndoManagers.size()).clear();
		mStoredUndoManagers.subList(pLevelIndex + 1, mStoredUndoManagers.size()).clear();
		mSavedAtIndices.subList(pLevelIndex + 1, mSavedAtIndices.size()).clear();
		mPathBar.validate();
		if( lWasFocused) {
			lWorkflowPanel.getHandler().getView().requestFocusInWindow();
		}
		lPreviousPanel.setVisible(false);
		lPreviousPanel.getHandler().removePropertyChangeListener(mStickyNotesVisibilityChangedHandler);
		lPreviousPanel.getHandler().removePropertyChangeListener(mGridVisibilityChangedHandler);
		lPreviousPanel.getHandler().removePropertyChangeListener(mSnapToGridEnabledChangedHandler);
		lPreviousPanel.getHandler().removeWFNodeListener(mTaskNodeHandler);

		lWorkflowPanel.getHandler().addPropertyChangeListener(mStickyNotesVisibilityChangedHandler);
		lWorkflowPanel.getHandler().addPropertyChangeListener(mGridVisibilityChangedHandler);
		lWorkflowPanel.getHandler().addPropertyChangeListener(mSnapToGridEnabledChangedHandler);
		lWorkflowPanel.getHandler().addWFNodeListener(mTaskNodeHandler);

		if( lFutureEditsSaved) {
			TGFS_TChangeTicketEdit lEdit = new TGFS_TChangeTicketEdit(lNode, lOldTicket, lNewTicket);
			// Sent only after the trim, so the handler's "last entry" is the target level and the
			// edit joins that level's history and saved-at bookkeeping.
			UndoableEditEvent lUndoableEditEvent = new UndoableEditEvent(lNode, lEdit);
			mUndoableEditHandler.undoableEditHappened(lUndoableEditEvent);
		}
		
		mUndoAction.updateUndoState();
		mRedoAction.updateRedoState();
		
		// Open tools are retargeted to the displayed level. The validate and parameter dialogs are
		// updated only while visible, and the resources panel always.
		TGFS_TSWFTTicketInspector lTicketInspector = TGFS_TSWFTTicketInspector.getSWFTTicketInspector(this);
		if(null != lTicketInspector)
		{
			lTicketInspector.setSWFTHandler(lWorkflowPanel.getHandler());
		}
		TGFS_TSWFTValidateDialog lSWFTValidateDialog = TGFS_TSWFTValidateDialog.getSWFTValidateDialog(this);
		if(null != lSWFTValidateDialog && lSWFTValidateDialog.isVisible())
		{
			lSWFTValidateDialog.setSWFTHandler(lWorkflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}
		TGFS_TSWFTParametersDialog lSWFTParametersDialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(this);
		if(null != lSWFTParametersDialog && lSWFTParametersDialog.isVisible())
		{
			lSWFTParametersDialog.setSWFTHandler(lWorkflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}
		TGFS_TSWFTParameterValuesDialog lSWFTParameterValuesDialog = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(this);
		if(null != lSWFTParameterValuesDialog && lSWFTParameterValuesDialog.isVisible())
		{
			lSWFTParameterValuesDialog.setSWFTHandler(lWorkflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}
		
		if(null != mResourcesPanel)
		{
			mResourcesPanel.setSWFTHandler(lWorkflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}
	}
	
	/**
	 * Joins "swft" with the ID of every open level's node. Example: nodes [null, A, B] with IDs 7
	 * and 9 give "swft/7/9", which openParentWorkflow maps back to level 2.
	 */
	private String getWorkflowPath()
	{
		StringBuilder lPath = new StringBuilder();
		lPath.append("swft");
		for(TGFS_TBSTaskNode lNode : mNodes)
		{
			if(null != lNode)
			{
				lPath.append("/" + lNode.getID());
			}
		}
		return lPath.toString();
	}
	
	/**
	 * Same shape as getWorkflowPath but readable: the ticket's short name followed by each node's
	 * name.
	 */
	private String getWorkflowName()
	{
		StringBuilder lPath = new StringBuilder(getTicket().ShortName());
		for(TGFS_TBSTaskNode lNode : mNodes)
		{
			if(null != lNode)
			{
				lPath.append("/" + lNode.getName());
			}
		}
		return lPath.toString();
	}
	
	/**
	 * Registered on every level, but it acts only on nodes of the deepest level. Nodes with a
	 * smart ticket spec or a referenced ticket spec are ignored, and only "swft" tickets are
	 * opened as a child level.
	 */
	private class EditWFNodeHandler implements TGFS_TSWFTHandler.EditWFNodeListener
	{
		@Override
		public void editWFNode(TGFS_TSWFTHandler.EditWFNodeEvent pEvent)
		{
			WFE_TWFNode lNode = pEvent.getWFNode();
			
			// Starting a list iterator at size and calling previous() gives the last panel, which
			// is the displayed level.
			TGFS_TSWFTPanel lPanel = mWorkflowPanels.listIterator(mWorkflowPanels.size()).previous();
			if( !lPanel.getHandler().isBSTaskNode(lNode)) {
				return;
			}
			if( ((TGFS_TBSTaskNode)lNode).hasSmartTicketSpec()) {
				return;
			}
			
			BGUtilities.setGlobalBusyOn(TGFS_TSWFTTaskFrame.this);

			try {
				TGFS_TBSTaskNode lSWFTTaskNode = (TGFS_TBSTaskNode) lNode;
				if(lSWFTTaskNode.hasReferencedTicketSpec()) {
					return;
				}

				final AT_TTicket lTicket = lSWFTTaskNode.getTicket();
				if("swft".equals(lTicket.TaskName()) && (!lSWFTTaskNode.hasReferencedTicketSpec() || isMonitoring())) {
					openChildWorkflow(lSWFTTaskNode, lTicket);
					// Consumed only when a child level was actually opened, so other listeners can
					// still handle every other node.
					pEvent.consume();
				}
			}
			finally {
				BGUtilities.setGlobalBusyOff(TGFS_TSWFTTaskFrame.this);
			}
		}
	}

	/**
	 * Opens the child from the ticket the node currently holds.
	 */
	private void openChildWorkflow(TGFS_TBSTaskNode pNode)
	{
		openChildWorkflow(pNode, pNode.getTicket());
	}
	
	/**
	 * Appends a level for pNode. Its model copies the top level's job and proxy settings and its
	 * shuttle mode, and its panel inherits view settings and mark tags from the displayed level.
	 * It works on a copy of the node's ticket, which reaches the node only when the level is
	 * written back. Task IDs already triggered on the parent's pins for this node are monitored in
	 * the new level.
	 */
	private void openChildWorkflow(TGFS_TBSTaskNode pNode, AT_TTicket pTicket)
	{
		boolean lShuttleMode = mModel.iMain.isShuttleMode();
		TGFS_TNewTaskModel lModel = new TGFS_TNewTaskModel(mModel.IsJobEnabled(), mModel.iMain.GetProxyProvider(), lShuttleMode);

		TGFS_TSWFTPanel lPreviousPanel = mWorkflowPanels.get(mWorkflowPanels.size() - 1);
		boolean lWasFocused = lPreviousPanel.getHandler().getView().isFocusOwner();
		TGFS_TSWFTPanel lWorkflowPanel = new TGFS_TSWFTPanel(lModel.iMain);
		lWorkflowPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		
		lWorkflowPanel.getHandler().setWorkflowParameterValuesAction(new WorkflowParameterValuesAction());

		lWorkflowPanel.getHandler().setStickyNotesVisible(lPreviousPanel.getHandler().areStickyNotesVisible());
		lWorkflowPanel.getHandler().setGridVisible(lPreviousPanel.getHandler().isGridVisible());
		lWorkflowPanel.getHandler().setSnapToGridEnabled(lPreviousPanel.getHandler().isSnapToGridEnabled());
		// The new level's ancestor tags are the parent's own ancestor tags plus the parent's tags,
		// so markings accumulate down the chain.
		List lMarkTags = new ArrayList();
		lMarkTags.addAll(lPreviousPanel.getHandler().getAncestorMarkTags());
		lMarkTags.addAll(lPreviousPanel.getHandler().getMarkTags());
		lWorkflowPanel.getHandler().setAncestorMarkTags(lMarkTags);
		lWorkflowPanel.getModel().setSWFTModel(lPreviousPanel.getModel());

		getRootPane().getActionMap().put("zoom in", lWorkflowPanel.getHandler().getAction("WFHandler/ZoomIn"));
		getRootPane().getActionMap().put("zoom out", lWorkflowPanel.getHandler().getAction("WFHandler/ZoomOut"));
		getRootPane().getActionMap().put("zoom fit", lWorkflowPanel.getHandler().getAction("WFHandler/ZoomFit"));
		getRootPane().getActionMap().put("zoom to selection", lWorkflowPanel.getHandler().getAction("WFHandler/ZoomToSelection"));
		getRootPane().getActionMap().put("actual size", lWorkflowPanel.getHandler().getAction("WFHandler/ActualSize"));

		getRootPane().getActionMap().put("WFHandler/HorizontalDistributeSpace", lWorkflowPanel.getHandler().getHorizontalDistributeSpaceAction());
		getRootPane().getActionMap().put("WFHandler/VerticalDistributeSpace", lWorkflowPanel.getHandler().getVerticalDistributeSpaceAction());

		// These four listeners stay with the level for its lifetime. The view-option and node
		// listeners are moved below, after the previous panel is hidden.
		lWorkflowPanel.getHandler().addEditWFNodeListener(new EditWFNodeHandler());
		lWorkflowPanel.getHandler().addTaskRelaunchedHandler(iTaskRelaunchedHandler);
		lWorkflowPanel.getHandler().addUndoableEditListener(mUndoableEditHandler);
		lWorkflowPanel.getHandler().addTokenExecutedListener(mSubTaskLaunchedHandler);
		
		mPathBar.setVisible(true);
		mWorkflowContainer.add(lWorkflowPanel, BorderLayout.CENTER);
		// The node's ticket is copied, so edits in the child level do not touch it until doLaunch
		// or setLevelIndex writes the result back.
		AT_TTicket lTicket = (AT_TTicket) UTL_TObjectCopier.Copy(pTicket);
		// Job information comes from the top level's current ticket, so the child runs against the
		// same job.
		lTicket.TakeOverJobInfo(mModel.iMain.getOptionsModel().getCurrentTicket());
		lModel.Set(mModel.iMain.GetCurrJobFolder(), (BG_TFileInfo[]) mModel.iMain.getDataInput().getInputDataCopy(), lTicket.Name(), lTicket);
		final TGF_TAbstractOptionsModel lOptionsModel = lWorkflowPanel.getModel();
		
		TGFS_TMainForFlowStep.LinkModel(lTicket, lOptionsModel, lModel.iMain.getDataInput());

		lModel.iMain.getOptionsModel().SetCurrentOptionsModel(lOptionsModel);
		lModel.iMain.getNotificationModel().SetCurrentTicket(lTicket);
		lModel.iMain.getTicketStepModel().SetCurrentTaskName(lTicket.TaskName());

		// The new level is appended to all six lists at once. Its saved-at index of 0 marks its
		// empty history as clean.
		mModels.add(lModel);
		mWorkflowPanels.add(lWorkflowPanel);
		mNodes.add(pNode);
		mUndoManagers.add(new BG_TUndoManager());
		mStoredUndoManagers.add(new BG_TUndoManager());
		mSavedAtIndices.add(0);
		
		mPathBar.addLevel(pNode.getSmallImage(), pNode.getName());
		mPathBar.validate();
		
		mUndoAction.updateUndoState();
		mRedoAction.updateRedoState();

		// The collapsed flag is read from the top-level handler, which ToggleQueueVisibilityAction
		// keeps in step with every level.
		final boolean lQueueCollapsed = mWorkflowPanel.getHandler().getViewOptions().isOperationQueueCollapsed();
		lWorkflowPanel.getHandler().setViewOptions(new WFE_IViewOptions()
		{
			@Override
			public boolean isOperationQueueCollapsed()
			{
				return lQueueCollapsed;
			}
		});
		List<String> lRelaunchedTasks = new ArrayList<String>();
		// Collects the task IDs already triggered by tokens on the parent's pins for this node's
		// input channels, so the new level can monitor sub-tasks that started earlier.
		for( WFE_TInputChannel lInputChannel : (Collection<WFE_TInputChannel>) (Collection) pNode.getInputChannels()) {
			Collection<WFE_TToken> lPinTokens = (Collection<WFE_TToken>) (Collection) lPreviousPanel.getHandler().getPinTokens(lInputChannel);
			if( null != lPinTokens) {
				for( WFE_TToken lToken : lPinTokens) {
					TGFS_TSWFTHandler.TGFS_TSWFTToken lSwftToken = (TGFS_TSWFTHandler.TGFS_TSWFTToken) lToken;
					if( !lSwftToken.getTriggeredTaskIDs().isEmpty()) {
						lRelaunchedTasks.addAll(lSwftToken.getTriggeredTaskIDs());
					}
				}
			}
		}

		// Each ID is tried separately, so one failing task does not stop the others from being
		// monitored.
		for( String lTaskID : lRelaunchedTasks) {
			try {
				lWorkflowPanel.getHandler().monitorTask(lTaskID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Monitoring privileges depend on whether the node references a ticket spec.
		if( isMonitoring()) {
			boolean lIsSmartTicket = pNode.hasReferencedTicketSpec();
			lWorkflowPanel.getHandler().setPrivileges(new WFE_TMonitorPrivileges(lIsSmartTicket));
		}
		
		if( lWasFocused) {
			lWorkflowPanel.getHandler().getView().requestFocusInWindow();
		}

		lPreviousPanel.setVisible(false);
		lPreviousPanel.getHandler().removePropertyChangeListener(mStickyNotesVisibilityChangedHandler);
		lPreviousPanel.getHandler().removePropertyChangeListener(mGridVisibilityChangedHandler);
		lPreviousPanel.getHandler().removePropertyChangeListener(mSnapToGridEnabledChangedHandler);
		lPreviousPanel.getHandler().removeWFNodeListener(mTaskNodeHandler);
		
		lWorkflowPanel.getHandler().addPropertyChangeListener(mStickyNotesVisibilityChangedHandler);
		lWorkflowPanel.getHandler().addPropertyChangeListener(mGridVisibilityChangedHandler);
		lWorkflowPanel.getHandler().addPropertyChangeListener(mSnapToGridEnabledChangedHandler);
		lWorkflowPanel.getHandler().addWFNodeListener(mTaskNodeHandler);

		TGFS_TSWFTTicketInspector lTicketInspector = TGFS_TSWFTTicketInspector.getSWFTTicketInspector(this);
		if(null != lTicketInspector)
		{
			lTicketInspector.setSWFTHandler(lWorkflowPanel.getHandler());
		}
		TGFS_TSWFTValidateDialog lSWFTValidateDialog = TGFS_TSWFTValidateDialog.getSWFTValidateDialog(this);
		if(null != lSWFTValidateDialog && lSWFTValidateDialog.isVisible())
		{
			lSWFTValidateDialog.setSWFTHandler(lWorkflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}
		TGFS_TSWFTParametersDialog lSWFTParametersDialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(this);
		if(null != lSWFTParametersDialog && lSWFTParametersDialog.isVisible())
		{
			lSWFTParametersDialog.setSWFTHandler(lWorkflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}
		TGFS_TSWFTParameterValuesDialog lSWFTParameterValuesDialog = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(this);
		if(null != lSWFTParameterValuesDialog && lSWFTParameterValuesDialog.isVisible())
		{
			lSWFTParameterValuesDialog.setSWFTHandler(lWorkflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}
		
		if(null != mResourcesPanel)
		{
			mResourcesPanel.setSWFTHandler(lWorkflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}
	}
	
	/**
	 * A relaunch from the top-level handler just starts monitoring. A relaunch from a child level
	 * launches that handler, returns to level 0, reloads its ticket into the top level, resets
	 * level 0's undo history and saved state, clears the dirty flag, and then monitors.
	 */
	private class TaskRelaunchedHandler implements TGFS_TSWFTHandler.TaskRelaunchedListener
	{
		@Override
		public void taskRelaunched(TGFS_TSWFTHandler.TaskRelaunchedEvent pEvent)
		{
			if(pEvent.getSource().equals(mWorkflowPanel.getHandler()))
			{
				monitorTask(pEvent.getTaskID());
			}
			else
			{
				TGFS_TSWFTHandler lHandler = (TGFS_TSWFTHandler) pEvent.getSource();
				lHandler.launch();
				AT_TTicket lTicket = lHandler.getMain().getOptionsModel().getCurrentTicket();

				setLevelIndex(0);
				Set(lTicket);
				// The reloaded ticket starts a fresh history, so undo cannot return to the state
				// before the relaunch.
				mUndoManagers.set(0, new BG_TUndoManager());
				mStoredUndoManagers.set(0, new BG_TUndoManager());
				mSavedAtIndices.set(0, 0);
				mWorkflowPanel.getHandler().setDirty(false);
				monitorTask(pEvent.getTaskID());
			}
		}
	}
	
	/**
	 * Launches every child level from the deepest to level 1 and writes each cleaned ticket into
	 * its parent node. Unlike setLevelIndex, the levels stay open. Level 0 is not launched here,
	 * so callers that need it launch the top-level panel afterwards.
	 */
	private void doLaunch()
	{
		for(int i = mWorkflowPanels.size() - 1; i > 0; i--) {
			mWorkflowPanels.get(i).getHandler().launch();
			mNodes.get(i).setTicket(TGFS_TTicket.CleanTicket(mModels.get(i).iMain.getOptionsModel().getCurrentTicket()), false, mWorkflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
		}
	}
	
	/**
	 * Every launch event from the top-level panel first pushes the open child levels into their
	 * nodes.
	 */
	private class LaunchHandler implements TGFS_TSWFTPanel.LaunchListener
	{
		@Override
		public void launchPerformed(TGFS_TSWFTPanel.LaunchEvent pEvent)
		{
			doLaunch();
		}
	}
	
	private class TaskQueuedHandler implements TGFS_ITaskLaunchListener
	{
		@Override
		public void TaskLaunched(TGFS_TTaskLaunchRequest mTask)
		{
			// Set by whichever launch action ran last. Closing is deferred to the event thread so
			// it happens after the launch callback returns.
			if(mDisposeWindowOnLaunch)
			{
				SwingUtilities.invokeLater(new Runnable() {
	
					@Override
					public void run() {
						setVisible(false);
						dispose();
					}
				});
			}
			else
			{
				String lTaskID = null;
				// Registering the listener and reading the current ID happen under the request's
				// monitor. If the request assigns its ID under the same lock, the ID is either
				// read here or reported to the listener.
				synchronized (mTask) 
				{
					mTask.addPropertyChangeListener("taskid", new TaskLaunchedHandler());
					lTaskID =  mTask.GetTaskID();
				}				
				if(null != lTaskID)
				{
					// With exactly one ticket launched, its job info and inputs are copied into
					// every level's current ticket, so monitoring shows the data that was actually
					// sent.
					if( mTask.iTickets.length == 1) { 
						for( TGFS_TSWFTPanel lPanel : mWorkflowPanels) {
							AT_TTicket lTicketToLaunch = lPanel.getHandler().getMain().getOptionsModel().getCurrentTicket();
							lTicketToLaunch.TakeOverJobInfo(mTask.iTickets[0]);
							lTicketToLaunch.Inputs().clear();
							lTicketToLaunch.Inputs().addAll(mTask.iTickets[0].Inputs());
						}
					}
					monitorTaskLater(lTaskID);
				}
			}
		}
	}
	
	/**
	 * Handles a task ID assigned after the launch callback, with the same single-ticket copy into
	 * every level as TaskQueuedHandler.
	 */
	private class TaskLaunchedHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent pEvent)
		{
			if(pEvent.getPropertyName() == "taskid")
			{
				TGFS_TTaskLaunchRequest lMTask = (TGFS_TTaskLaunchRequest)pEvent.getSource();
				if( lMTask.iTickets.length == 1) {
					for( TGFS_TSWFTPanel lPanel : mWorkflowPanels) {
						AT_TTicket lTicketToLaunch = lPanel.getHandler().getMain().getOptionsModel().getCurrentTicket();
						lTicketToLaunch.TakeOverJobInfo(lMTask.iTickets[0]);
						lTicketToLaunch.Inputs().clear();
						lTicketToLaunch.Inputs().addAll(lMTask.iTickets[0].Inputs());
					}
				}
				String lTaskID = (String) pEvent.getNewValue();
				monitorTaskLater(lTaskID);
			}
		}
	}
	
	/**
	 * Defers monitorTask to the event thread. It can be called from any thread.
	 */
	private void monitorTaskLater(final String pTaskID)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run() {
				monitorTask(pTaskID);
			}
		});
	}
	
	/**
	 * When a token runs, finds the open level whose node has that token in an input channel's
	 * feedback, then makes that level monitor the spawned tasks. With only the top level open
	 * there is nothing to search.
	 */
	private class SubTaskLaunchedHandler implements TGFS_TSWFTTaskMonitor.TokenExecutedListener
	{
		@Override
		public void tokenExecuted(TGFS_TSWFTTaskMonitor.TokenExecutedEvent pEvent)
		{
			if( mWorkflowPanels.size() == 1) {
				return;
			}
			TGFS_TSWFTPanel lParentPanel = null;
// The labelled break ends both loops once a match is found, so the first matching level wins.
langs:		for(int i = 0; i < mNodes.size(); i++) {
				TGFS_TBSTaskNode lNode = mNodes.get(i);
				if( lNode == null) {
					continue;
				}
				for( WFE_TInputChannel lInputChannel : (Collection<WFE_TInputChannel>) (Collection) lNode.getInputChannels()) {
					if( lParentPanel != null) {
						break langs;
					}
					WFE_TFeedback lFeedback = lInputChannel.getFeedback();
					if( lFeedback == null) {
						continue;
					}
					WFE_TToken[] lTokens = lFeedback.getTokens();
					for(WFE_TToken lToken : lTokens) {
						if( lToken.getID().equals(pEvent.getTokenID())) {
							// Index i picks the panel of the level opened from this node, not the
							// level that contains the node.
							lParentPanel = mWorkflowPanels.get(i);
							break;
						}
					}
				}
			}
			if( lParentPanel != null) {
				for( String lTaskID : pEvent.getTaskIDs()) {
					try {
						lParentPanel.getHandler().monitorTask(lTaskID);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private class TaskStatusChangedHandler implements TGFS_TSWFTTaskMonitor.TaskStatusChangedListener
	{
		@Override
		public void statusChanged(TGFS_TSWFTTaskMonitor.TaskStatusChangedEvent pEvent)
		{
			// Only the task in mTaskID updates the bars and actions. When mTaskID is null, equals
			// returns false and every event is ignored.
			if(pEvent.getTaskID().equals(mTaskID))
			{
				TGFS_TTaskStatus lStatus = pEvent.getStatus();
				mStatusBar.setStatus(lStatus);
				mHoldAction.setStatus(lStatus);
				mReleaseAction.setStatus(lStatus);
				mCancelAction.setEnabled(!lStatus.getTaskInfo().containsKey("Finished"));
			}
				
		}
	}
	
	/**
	 * Additions and removals change the count shown on the to-do badge. Updates leave the count
	 * alone.
	 */
	private class TodoHandler implements TGFS_TSWFTTaskMonitor.TodoListener
	{
		@Override
		public void todoAdded(TGFS_TSWFTTaskMonitor.TodoEvent pEvent)
		{
			mShowTodoDialogAction.setTodos(mWorkflowPanel.getHandler().getTodos());
		}

		@Override
		public void todoRemoved(TGFS_TSWFTTaskMonitor.TodoEvent pEvent)
		{
			mShowTodoDialogAction.setTodos(mWorkflowPanel.getHandler().getTodos());
		}

		@Override
		public void todoUpdated(TGFS_TSWFTTaskMonitor.TodoEvent pEvent) {}
	}
	
	/**
	 * Refreshes the tickets panel with every available action for the current job folder, plus the
	 * known workflow applications.
	 */
	private void updateTicketBrowserPanel()	
	{
		Vector lActions = new Vector();
		TGFS_TActions.FillWithAllActions(lActions, false);
		mTicketsPanel.setTasks(lActions, mModel.iMain.GetCurrJobFolder());
		
        WFE_TApplication[] lApplications = WFE_TApplicationHandler.getApplications(false);
        mTicketsPanel.setWorkflowNodes(lApplications);
	}
	  
	private class TicketChangedHandler implements TGFS_ITicketChangeListener
	{
		public TicketChangedHandler()
		{
			mModel.iMain.GetNotificationListener();
		}
		
		@Override
		public void TicketChanged(AT_TTicket pTicket, TGF_TApplication pApplication, String pTicketDir)
		{
			if (pTicket == null) {
				mModel.iMain.getNotificationModel().SetCurrentTicket(pTicket);
			}
			else {
				if (pTicket.TaskName().equals("swft")) {
					TGF_TAbstractOptionsModel lOptionsModel = TGFS_TSWFTTaskFrame.this.mWorkflowPanel.getModel();
					
					TGFS_TMainForFlowStep.LinkModel(pTicket, lOptionsModel, mModel.iMain.getDataInput());

					mModel.iMain.getOptionsModel().SetCurrentOptionsModel(lOptionsModel);
					mModel.iMain.getNotificationModel().SetCurrentTicket(pTicket);
					mModel.iMain.getTicketStepModel().SetCurrentTaskName(pTicket.TaskName());
					TGFS_TTicketPublicParametersModel lPublicParametersModel = mModel.iMain.getOptionsModel().getPublicParametersModel();
					if(null != lPublicParametersModel)
					{
						lPublicParametersModel.setShowPublishableGroupPolicy(TGFS_TTicketPublicParametersModel.ShowPublishableGroupPolicy.Always);
					}
				}
				
				setTitle(pTicket.ShortName());
				mPathBar.setLevelName(0, pTicket.ShortName());
			}
			mModel.iMain.getDebugModel().SetCurrentTicket(pTicket);
			
            TGFS_TPublicParametersModel lPublicParametersModel = mModel.iMain.getOptionsModel().getPublicParametersModel();
            
            mModel.iMain.GetPublicParametersAction().setEnabled(lPublicParametersModel != null && !lPublicParametersModel.getRegisteredPublishables().isEmpty());
		}
	}

	private class SearchAction extends AbstractAction
	{
		private boolean mClearSearchState;
		
		public SearchAction(boolean pClearSearchState)
		{
			mClearSearchState = pClearSearchState; 
			if(mClearSearchState) {
				putValue(NAME, Loc.translate("tgf.menu.find"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			} else {
				putValue(NAME, Loc.translate("tgf.menu.search"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			// If the side bar is hidden, the tickets panel is put into it and shown before focus
			// moves to the search field.
			if( !mSideBarSplitter.isRightComponentVisible()) {
				mSideBarSplitter.setRightComponent(mTicketsPanel);
				mSideBarSplitter.setRightComponentVisible(true);
				mToggleTasksPanelAction.update();
			}
			mTicketsPanel.requestFocusInWindow();
			if(mClearSearchState) {
				mTicketsPanel.getSearchField().setText("");
			} else {
				mTicketsPanel.getSearchField().selectAll();
			}
	   	}
	}
	
	// Cancels the current search
	private class CancelSearchAction extends AbstractAction
	{
		private boolean mSearchFieldNeedsFocus;
		
		public CancelSearchAction( boolean pSearchFieldNeedsFocus)
		{
			mSearchFieldNeedsFocus = pSearchFieldNeedsFocus;
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			// Does nothing while monitoring, or when preferences say the tasks panel should stay
			// visible. The side bar therefore closes on cancel only when the user had not chosen
			// to show it.
			if( isMonitoring()) {
				return;
			}
			if( mWorkflowPanel.getHandler().getPreferences().isTasksVisible()) {
				return;
			}
			if( mSearchFieldNeedsFocus && !mTicketsPanel.getSearchField().isFocusOwner()) {
				return;
			}
			if( mSideBarSplitter.isRightComponentVisible()) {
				mSideBarSplitter.setRightComponentVisible(false);
				mToggleTasksPanelAction.update();
			}
			mWorkflowPanel.getHandler().getView().requestFocusInWindow();
		}
	}
	
	private class LaunchAction extends AbstractAction
	{
		private Action mLaunchAction;
	    
		public LaunchAction(Action pLaunchAction)
		{
			mLaunchAction = pLaunchAction;
			putValue (NAME, mLaunchAction.getValue(NAME));
			putValue (ACTION_COMMAND_KEY, mLaunchAction.getValue(ACTION_COMMAND_KEY));
	        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			// The audit results and relaunch parameters of an earlier run are removed from the
			// current ticket, so they are not part of the new launch.
			mModel.iMain.getOptionsModel().getCurrentTicket().Results().remove("Audit");							
			mModel.iMain.getOptionsModel().getCurrentTicket().Results().remove("Audit-URI");							
			mModel.iMain.getOptionsModel().getCurrentTicket().Parameters().remove("RelaunchReport");
			mModel.iMain.getOptionsModel().getCurrentTicket().Parameters().remove("RelaunchTokens");
			// Set before delegating, so TaskQueuedHandler, which may run during the launch,
			// already sees that the window should close.
			mDisposeWindowOnLaunch = true;
			mLaunchAction.actionPerformed(pEvent);
		}

	}
	
	private class LaunchAndMonitorAction extends AbstractAction
	{
		private Action mLaunchAction;
	    
		public LaunchAndMonitorAction(Action pLaunchAction)
		{
			mLaunchAction = pLaunchAction;
			putValue (NAME, Loc.translate("tgf.bswfedit.action.launchandmonitor"));
			putValue (ACTION_COMMAND_KEY, mLaunchAction.getValue(ACTION_COMMAND_KEY));
	        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			mModel.iMain.getOptionsModel().getCurrentTicket().Results().remove("Audit");							
			mModel.iMain.getOptionsModel().getCurrentTicket().Results().remove("Audit-URI");							
			mModel.iMain.getOptionsModel().getCurrentTicket().Parameters().remove("RelaunchReport");
			mModel.iMain.getOptionsModel().getCurrentTicket().Parameters().remove("RelaunchTokens");

			// Keeps the window open so TaskQueuedHandler switches it to monitoring the new task.
			mDisposeWindowOnLaunch = false;
			mLaunchAction.actionPerformed(pEvent);
		}
	}
	
	/**
	 * Writes all levels back, launches the top-level panel, then opens a separate new-task frame
	 * owned by this one with copies of the input, ticket and named-ticket path. That frame's
	 * launches are monitored here, and it takes over this submitter's options with "tmdf" set.
	 */
	private class SubmitAndMonitorAction extends AbstractAction
	{
		public SubmitAndMonitorAction()
		{
			super();
			putValue (NAME, Loc.translate("tgf.bswfedit.action.submitandmonitor"));
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			mModel.iMain.getOptionsModel().getCurrentTicket().Results().remove("Audit");							
			mModel.iMain.getOptionsModel().getCurrentTicket().Results().remove("Audit-URI");							
			mModel.iMain.getOptionsModel().getCurrentTicket().Parameters().remove("RelaunchReport");
			mModel.iMain.getOptionsModel().getCurrentTicket().Parameters().remove("RelaunchTokens");

			mDisposeWindowOnLaunch = false;

			doLaunch();
			mWorkflowPanel.launch();
			BG_TFileInfo lInputData[] = (BG_TFileInfo[]) mModel.iMain.getDataInput().getInputDataCopy();
			AT_TTicket lTicket = mModel.iMain.getOptionsModel().getTicketCopy();
			String lTicketPath = mModel.iMain.getTicketModel().getCurrentNamedTicket();
			
			final TGFS_TNewTaskFrame lNewTaskFrame = new TGFS_TNewTaskFrame(TGFS_TSWFTTaskFrame.this, mModel.IsJobEnabled(), mModel.iMain.GetProxyProvider(), true);
			lNewTaskFrame.setProductIDs(mModel.iMain.getProductIDs());
			lNewTaskFrame.setProductPartIDs(mModel.iMain.getProductPartIDs());
			lNewTaskFrame.Set(mModel.iMain.GetCurrJobFolder(), lInputData, lTicketPath, lTicket);
			lNewTaskFrame.getMain().GetTaskSubmitter().addTaskLaunchListener(new TaskQueuedHandler());
			lNewTaskFrame.getMain().GetTaskSubmitter().TakeOverLaunchOptions(mModel.iMain.GetTaskSubmitter());
			lNewTaskFrame.getMain().GetTaskSubmitter().SetLaunchOption("tmdf", true);
			
			lNewTaskFrame.pack();
			lNewTaskFrame.setLocationRelativeTo(null);
			lNewTaskFrame.setVisible(true);
		}
	}
	
	private class HoldAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;
	
		public HoldAction()
		{
			putValue(NAME, Loc.translate("tgf.bswfedit.action.hold"));
			setEnabled(false);
		}
	
		/**
		 * Example: State "2" enables hold. State "3" or "4" enables it only while the workflow is
		 * not paused. Any other state, or a null status, disables it.
		 */
		public void setStatus(TGFS_TTaskStatus pStatus)
		{
			if(null == pStatus)
			{
				setEnabled(false);
			}
			else
			{
				boolean lEnabled = false;
				Map lTaskInfo = pStatus.getTaskInfo();
				String lState = (String) lTaskInfo.get("State");
				if(lState.equals("2"))
				{
					lEnabled = true;
				}
				else if((lState.equals("3") || lState.equals("4")) && !pStatus.isWFPaused())
				{
					lEnabled = true;
				}
				setEnabled(lEnabled);
			}
		}
	
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			try {
				if(null != mTaskID) {
					TGFS_TTaskStatus lStatus = mWorkflowPanel.getHandler().getTaskStatus(mTaskID);
					if(null != lStatus) {
						Map lTaskInfo = lStatus.getTaskInfo();
						String lState = (String) lTaskInfo.get("State");
						// State "2" is held through the task-manager proxy. Every other state
						// pauses the workflow through the workflow-manager proxy. The status is
						// fetched again here, so the choice uses current data.
						if(lState.equals("2"))
						{
							mWorkflowPanel.getHandler().getTMProxy().HoldTask(mTaskID);
						}
						else
						{
							mWorkflowPanel.getHandler().getWMProxy().PauseWF(mTaskID, true);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	private class ReleaseAction extends AbstractAction
	{
		public ReleaseAction()
		{
			putValue(NAME, Loc.translate("tgf.bswfedit.action.release"));
			setEnabled(false);
		}
	
		/**
		 * Mirror of hold. States "0" and "1" enable release, states "3" and "4" enable it only
		 * while the workflow is paused, and null disables it. Example: state "3" while paused
		 * disables hold and enables release.
		 */
		public void setStatus(TGFS_TTaskStatus pStatus)
		{
			if(null == pStatus)
			{
				setEnabled(false);
			}
			else
			{
				boolean lEnabled = false;
				Map lTaskInfo = pStatus.getTaskInfo();
				String lState = (String) lTaskInfo.get("State");
				if(lState.equals("0") || lState.equals("1"))
				{
					lEnabled = true;
				}
				else if((lState.equals("3") || lState.equals("4")) && pStatus.isWFPaused())
				{
					lEnabled = true;
				}
				setEnabled(lEnabled);
			}
		}
	
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			try {
				if(null != mTaskID)
				{
					TGFS_TTaskStatus lStatus = mWorkflowPanel.getHandler().getTaskStatus(mTaskID);
					if(null != lStatus)
					{
						Map lTaskInfo = lStatus.getTaskInfo();
						String lState = (String) lTaskInfo.get("State");
						// States "0" and "1" are released as tasks. Every other state resumes the
						// paused workflow with PauseWF(..., false).
						if(lState.equals("0") || lState.equals("1"))
						{
							mWorkflowPanel.getHandler().getTMProxy().ReleaseTask(mTaskID);
						}
						else
						{
							mWorkflowPanel.getHandler().getWMProxy().PauseWF(mTaskID, false);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class CancelAction extends AbstractAction
	{
		public CancelAction()
		{
			putValue(NAME, Loc.translate("tgf.bswfedit.action.cancel"));
			setEnabled(false);
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			try {
				// Without a monitored task the action does nothing. Its enabled state is driven by
				// monitorTask and TaskStatusChangedHandler.
				if (null != mTaskID) {
					mWorkflowPanel.getHandler().getTMProxy().CancelTask(mTaskID);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	private class EditTicketAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;
	
		public EditTicketAction()
		{
			putValue(NAME, Loc.translate("tgf.menu.editticket"));
			setEnabled(false);
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			editTicket();
		}

	}
	
	private void editTicket()
	{
		// Works on the deepest level's node. At the top level, or for a node without a referenced
		// spec, the else branch stops monitoring instead of opening an editor.
		TGFS_TBSTaskNode lSWFTTaskNode = mNodes.get(mNodes.size()-1);
		if(null != lSWFTTaskNode && lSWFTTaskNode.hasReferencedTicketSpec()) {
			BGUtilities.setGlobalBusyOn(this);
			try {
				Window lEditTicketDlg = null;
				AT_TTicket lTicket = null;
				if(lSWFTTaskNode.hasReferencedTicketSpec())
				{
					try {
						// The referenced ticket is loaded by name and gets the node's public
						// parameter values. A failure to apply them is reported, but the loaded
						// ticket is still used.
						lTicket = TGFS_TTicket.LoadTicket(lSWFTTaskNode.getTicket().Name());
						if(null != lTicket) {
							Map pPublicParams = lSWFTTaskNode.getPublicParams();
							if(null != pPublicParams && !pPublicParams.isEmpty()) {
								try {
									getPublicParamHandler().applyParameterValues(lTicket, pPublicParams);
								} catch (Exception e) {
									e.printStackTrace();
									Msg.error(this, "tgf.error.FailedToApplyPublicParamsForNode", lSWFTTaskNode.getName(), e);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Falls back to the node's own ticket when loading fails or returns null.
				if (null == lTicket) {
					lTicket = lSWFTTaskNode.getTicket();
				}
				if("swft".equals(lTicket.TaskName()) && lSWFTTaskNode.hasReferencedTicketSpec())
				{
					// The referenced ticket opens in a separate window of this class, not as a
					// child level, so its edits stay apart from this frame's history.
					TGFS_TSWFTTaskFrame lWin = new TGFS_TSWFTTaskFrame(mModel.iMain.GetProxyProvider());
					lWin.Set(lTicket);
					lEditTicketDlg = lWin;
				}
				if( null != lEditTicketDlg) {
					BGUtilities.setLocationCentered(getOwner(), lEditTicketDlg);
					String lTitle = Loc.translate("tgf.bswfedit.editticof") + " " +lSWFTTaskNode.getName();
					if( lSWFTTaskNode.hasReferencedTicketSpec()) {
						lTitle += " (" + Loc.translate("tgf.bswfedit.refto") + " " + lSWFTTaskNode.getTicket().ShortName() + ")";
					}
					if(lEditTicketDlg instanceof JDialog) {
						((JDialog)lEditTicketDlg).setTitle(lTitle);
					}
					else if(lEditTicketDlg instanceof JFrame) {
						((JFrame)lEditTicketDlg).setTitle(lTitle);
					}
					lEditTicketDlg.setVisible(true);
				}
			}
			finally {
				BGUtilities.setGlobalBusyOff(this);
			}
		}
		else {
			stopMonitoring();
		}
	}
	
	private class ToggleTicketBrowserAction extends AbstractAction
	{
		ToggleTicketBrowserAction()
		{
			putValue(NAME, Loc.translate("tgf.tb.tics"));
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			// The dialog is created and filled with actions once, and later clicks only toggle its
			// visibility.
			if(null == mTicketBrowserDialog)
			{
				mTicketBrowserDialog = new TGFS_TTicketBrowserDialog(TGFS_TSWFTTaskFrame.this, TGFS_TTicketMonitor.getRegisteredInstance(mModel.iMain.GetProxyProvider()));
				Vector lActions = new Vector();
				TGFS_TActions.FillWithAllActions(lActions, false);
				mTicketBrowserDialog.SetTasks(lActions, mModel.iMain.GetCurrJobFolder());
			}
			mTicketBrowserDialog.setVisible(!mTicketBrowserDialog.isVisible());
		}
	}
	
	private class TogglePropertiesDialogAction extends AbstractAction
	{
		public TogglePropertiesDialogAction()
		{
			putValue(NAME, Loc.translate("tgf.menu.showproperties"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
		
		private void update()
		{
			if(null != mTicketPropertiesDialog && mTicketPropertiesDialog.isVisible())
			{
				putValue(NAME, Loc.translate("tgf.menu.hideproperties"));
			}
			else
			{
				putValue(NAME, Loc.translate("tgf.menu.showproperties"));
			}
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) 
		{
			// The palette is created once with the ticket current at that moment. Its edits feed
			// the same undo handler as the canvas, and hiding it resets the menu wording.
			if(null == mTicketPropertiesDialog)
			{
				mTicketPropertiesDialog = new TGFS_TTicketPropertiesPalette(TGFS_TSWFTTaskFrame.this);
				mTicketPropertiesDialog.setProxyProvider(mModel.iMain.GetProxyProvider());
				mTicketPropertiesDialog.setTicket(mModel.iMain.getOptionsModel().getCurrentTicket());
				mTicketPropertiesDialog.addUndoableEditListener(mUndoableEditHandler);
				mTicketPropertiesDialog.addComponentListener(new ComponentAdapter() {

					@Override
					public void componentHidden(ComponentEvent pEvent)
					{
						update();
					}
				});
			}
			mTicketPropertiesDialog.setVisible(!mTicketPropertiesDialog.isVisible());
			update();
		}
	}
	
	private class ToggleFavoritesBarAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		ToggleFavoritesBarAction()
		{
			putValue(NAME, Loc.translate("tgf.menu.showfavorites"));
		}
		
		public void update()
		{
			if(mFavoritesBar.isVisible())
			{
				putValue(NAME, Loc.translate("tgf.menu.hidefavorites"));
			}
			else
			{
				putValue(NAME, Loc.translate("tgf.menu.showfavorites"));
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			// The new visibility is stored in preferences immediately, so it is restored in the
			// next window.
			mFavoritesBar.setVisible(!mFavoritesBar.isVisible());
			update();
			
			mWorkflowPanel.getHandler().getPreferences().setFavoritesVisible(mFavoritesBar.isVisible());
		}
	}
	
	private class ToggleTasksPanelAction extends AbstractAction
	{
		ToggleTasksPanelAction()
		{
			putValue(NAME, Loc.translate("tgf.menu.hidetasks"));
		}
		
		public void update()
		{
			// The side bar hosts either tickets or resources, so "hide tasks" applies only when
			// the tickets panel is the visible right component.
			if(mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mTicketsPanel)
			{
				putValue(NAME, Loc.translate("tgf.menu.hidetasks"));
			}
			else
			{
				putValue(NAME, Loc.translate("tgf.menu.showtasks"));
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			// Example: with resources showing, this puts the tickets panel in their place and
			// keeps the side bar visible. Both toggles then refresh their wording.
			if(mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mTicketsPanel)
			{
				mSideBarSplitter.setRightComponentVisible(false);
			}
			else
			{
				mSideBarSplitter.setRightComponent(mTicketsPanel);
				mSideBarSplitter.setRightComponentVisible(true);
			}
			// Tasks and Resources share the side bar, so both toggle actions are refreshed.
			mToggleResourcesPanelAction.update();
			mToggleTasksPanelAction.update();
			
			// Tasks and resources write the same tasksVisible preference, so the side bar's
			// visibility is remembered whichever panel it shows.
			mWorkflowPanel.getHandler().getPreferences().setTasksVisible(mSideBarSplitter.isRightComponentVisible());
		}
	}
	
	private class ToggleResourcesPanelAction extends AbstractAction
	{
		ToggleResourcesPanelAction()
		{
			putValue(NAME, Loc.translate("tgf.menu.hideresources"));
		}
		
		public void update()
		{
			if(mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mResourcesPanel)
			{
				putValue(NAME, Loc.translate("tgf.menu.hideresources"));
			}
			else
			{
				putValue(NAME, Loc.translate("tgf.menu.showresources"));
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			if(mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mResourcesPanel)
			{
				mSideBarSplitter.setRightComponentVisible(false);
			}
			else
			{
				// Before the resources panel shows, the open levels are written back so their
				// nodes hold current tickets. The panel is then pointed at the top level, and at
				// the deepest level when one exists.
				doLaunch();
				mResourcesPanel.setSWFTContext(new WorkflowContext());
				mResourcesPanel.setSWFTHandler(mWorkflowPanels.get(0).getHandler(), "swft", getTicket().ShortName());
				if(mWorkflowPanels.size() > 1)
				{
					mResourcesPanel.setSWFTHandler(mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler(), getWorkflowPath(), getWorkflowName());
				}
				mSideBarSplitter.setRightComponent(mResourcesPanel);
				mSideBarSplitter.setRightComponentVisible(true);
			}
			// Tasks and Resources share the side bar, so both toggle actions are refreshed.
			mToggleResourcesPanelAction.update();
			mToggleTasksPanelAction.update();
			
			mWorkflowPanel.getHandler().getPreferences().setTasksVisible(mSideBarSplitter.isRightComponentVisible());
		}
	}
	
	private class ToggleFilesPanelAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		ToggleFilesPanelAction()
		{
			putValue(NAME, Loc.translate("tgf.menu.hidefiles"));
		}
		
		public void update()
		{
			if(mFilesPanelSplitter.isTopComponentVisible())
			{
				putValue(NAME, Loc.translate("tgf.menu.hidefiles"));
			}
			else
			{
				putValue(NAME, Loc.translate("tgf.menu.showfiles"));
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			mFilesPanelSplitter.setTopComponentVisible(!mFilesPanelSplitter.isTopComponentVisible());
			update();
			
			mWorkflowPanel.getHandler().getPreferences().setFilesVisible(mFilesPanelSplitter.isTopComponentVisible());
		}
	}
	
	private class ToggleQueueVisibilityAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		ToggleQueueVisibilityAction()
		{
			putValue(NAME, Loc.translate("tgf.menu.collapsequeue"));
		}
		
		public void update()
		{
			if(mWorkflowPanel.getHandler().getViewOptions().isOperationQueueCollapsed())
			{
				putValue(NAME, Loc.translate("tgf.menu.decollapsequeue"));
			}
			else
			{
				putValue(NAME, Loc.translate("tgf.menu.collapsequeue"));
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			// The new value is the opposite of the top-level state and is applied to every open
			// level, so all levels stay in step.
			final boolean lCollapsed = ! mWorkflowPanel.getHandler().getViewOptions().isOperationQueueCollapsed();
			for( TGFS_TSWFTPanel lPanel : mWorkflowPanels)
			{
				lPanel.getHandler().setViewOptions(new WFE_IViewOptions()
				{
					@Override
					public boolean isOperationQueueCollapsed()
					{
						return lCollapsed;
					}
				});
			}
			update();
			
			mWorkflowPanel.getHandler().getPreferences().setQueueCollapsed(lCollapsed);
		}
	}
	
	private class ToggleStickyNotesAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public ToggleStickyNotesAction()
		{
			putValue(NAME, Loc.translate("tgf.menu.hidestickynotes"));
		}
		
		public void update()
		{
			if(mWorkflowPanel.getHandler().areStickyNotesVisible())
			{
				putValue(NAME, Loc.translate("tgf.menu.hidestickynotes"));
			}
			else
			{
				putValue(NAME, Loc.translate("tgf.menu.showstickynotes"));
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			// The flag is set on the displayed level. That level's property-change handler copies
			// it to every other level, including the top, so the top-level value read next already
			// reflects the change.
			mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().setStickyNotesVisible(!mWorkflowPanel.getHandler().areStickyNotesVisible());
			update();
			
			mWorkflowPanel.getHandler().getPreferences().setStickyNotesVisible(mWorkflowPanel.getHandler().areStickyNotesVisible());
		}
	}
	
	private class ToggleGridAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public ToggleGridAction()
		{
			putValue(NAME, Loc.translate("tgf.menu.hidegrid"));
	        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_QUOTE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
		
		public void update()
		{
			if(mWorkflowPanel.getHandler().isGridVisible())
			{
				putValue(NAME, Loc.translate("tgf.menu.hidegrid"));
			}
			else
			{
				putValue(NAME, Loc.translate("tgf.menu.showgrid"));
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			// Same pattern as sticky notes: set on the displayed level, propagate through
			// GridVisibilityChangedHandler, and read back from the top level.
			mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().setGridVisible(!mWorkflowPanel.getHandler().isGridVisible());
			update();
			
			mWorkflowPanel.getHandler().getPreferences().setGridVisible(mWorkflowPanel.getHandler().isGridVisible());
		}
	}
	
	private class SnapToGridAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public SnapToGridAction()
		{
			putValue(NAME, Loc.translate("tgf.menu.snaptogrid"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_QUOTE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));
	        // SELECTED_KEY drives the check mark of the JCheckBoxMenuItem built from this action.
	        putValue(SELECTED_KEY, Boolean.FALSE);
		}
		
		public void update()
		{
			if(mWorkflowPanel.getHandler().isSnapToGridEnabled())
			{
				putValue(SELECTED_KEY, Boolean.TRUE);
			}
			else
			{
				putValue(SELECTED_KEY, Boolean.FALSE);
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().setSnapToGridEnabled(!mWorkflowPanel.getHandler().isSnapToGridEnabled());
			update();
			
			mWorkflowPanel.getHandler().getPreferences().setSnapToGridEnabled(mWorkflowPanel.getHandler().isSnapToGridEnabled());
		}
	}
	
	private class ShowTodoDialogAction extends AbstractAction
	{
		public ShowTodoDialogAction()
		{
			putValue(NAME, Loc.translate("tgf.bswfedit.action.todo"));
			putValue(SMALL_ICON, BG_TImageIcon.LoadImageFor("notifications_no")); //$NON-NLS-1$
		}
		
		public void setTodos(Map<String, TD_TTodoWrapper> pTodos)
		{
			// Example: three to-dos put a badge showing 3 on the base icon, and an empty map
			// restores the plain icon.
			if( pTodos.isEmpty()) {
				putValue(SMALL_ICON, BG_TImageIcon.LoadImageFor("notifications_no")); //$NON-NLS-1$
			}
			else {
				Image lImage = BG_TImageIcon.LoadImageFor("notifications_no").getImage(); //$NON-NLS-1$
				lImage = TGFS_TSWFTBadgeSetter.applyBadge(lImage, pTodos.size());
				putValue(SMALL_ICON, new ImageIcon(lImage)); 
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			Loc.addDatabase("todolist");

			// Runs only while a task is monitored. The list is filtered to the workflow ID found
			// in that task's info.
			if( mTaskID != null) {
				Map lTaskInfo = mWorkflowPanel.getHandler().getTaskStatus(mTaskID).getTaskInfo();
				String lWFID = (String) lTaskInfo.get("WFID");
				BG_IPredicate lPredicate = createWorkflowIDPredicate(lWFID);
				TD_TPilotPlugin.showToDoList(mModel.iMain.GetProxyProvider(), mWorkflowPanel.getHandler().getViewerHandler(), lPredicate, getTitle(), Loc.translate("todolist.note.wf", getTitle()));
				mWorkflowPanel.getHandler().getViewerHandler();
			}
		}
	}
	
	/**
	 * Builds an "IS" string rule on the sCols[21] column of the to-do interface, comparing it with
	 * pWFID.
	 */
	private static BG_IPredicate createWorkflowIDPredicate(String pWFID)
	{
		return new BG_TComparisonPredicate(TD_IIF.sCols[21], new BG_TStringRule(BG_TStringRule.Operator.IS, pWFID));
	}
	
	private class OpenDetailsAction extends AbstractAction
	{
		public OpenDetailsAction()
		{
			putValue(NAME, Loc.translate("tgf.bswfedit.action.details"));
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			try {
				// Task info is fetched from the task-manager proxy. An existing details dialog for
				// this frame is reused and raised, otherwise a new one is shown.
				Hashtable lTaskInfo = mWorkflowPanel.getHandler().getTMProxy().GetTaskInfo(mTaskID);
				DetailsDialog lDlg = DetailsDialog.getDialog(TGFS_TSWFTTaskFrame.this, lTaskInfo);
				if(null != lDlg)
	    		{
					lDlg.setVisible(true);
					lDlg.toFront();
	    		}
				else
				{
					DetailsDialog.ShowDialog(TGFS_TSWFTTaskFrame.this, lTaskInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
	}
	
	private class OpenLogAction extends AbstractAction
	{
		public OpenLogAction()
		{
			putValue(NAME, Loc.translate("tgf.bswfedit.action.log") + "...");
			setEnabled(false);
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			try {
				// Reuses the log dialog already open for this task if there is one, otherwise
				// opens a new one with the task-manager proxy.
				LogDialog lDlg = LogDialog.getDialog(TGFS_TSWFTTaskFrame.this, mTaskID);
				if(null != lDlg)
				{
					lDlg.setVisible(true);
					lDlg.toFront();
				}
				else
				{
					LogDialog.ShowDialog(TGFS_TSWFTTaskFrame.this, mTaskID, mModel.iMain.GetProxyProvider().GetTMProxy());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
	}
	
	private class ExportTicketAction extends AbstractAction
	{
		public ExportTicketAction()
		{
			putValue(NAME, Loc.translate("tgf.men.exporttic"));
		}

		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			BGUtilities.setGlobalBusyOn(TGFS_TSWFTTaskFrame.this);
			try {
				// Every level is written back and the top level launched first, so the exported
				// ticket contains edits from open child levels.
				doLaunch();
				mWorkflowPanel.getHandler().launch();
				TE_TWorker.ExportTicket(TGFS_TSWFTTaskFrame.this, getTicket(), mModel.iMain.GetProxyProvider());
			}
			finally {
				BGUtilities.setGlobalBusyOff(TGFS_TSWFTTaskFrame.this);
			}
		}
	}
	
	private class UndoAction extends AbstractAction 
	{
		public UndoAction() {
			super(UIManager.getString("AbstractUndoableEdit.undoText"));
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent pEvent)
		{
			// Acts only on the displayed level's history. A failed undo is printed, and the state
			// below is refreshed anyway.
			UndoManager lUndoManager = mUndoManagers.get(mUndoManagers.size() - 1);
			try {
				lUndoManager.undo();
			} catch (CannotUndoException pEx) {
				System.out.println("Unable to undo: " + pEx);
				pEx.printStackTrace();
			}
			updateUndoState();
			mRedoAction.updateRedoState();
			Integer lSavedAtIndex = mSavedAtIndices.get(mSavedAtIndices.size() - 1);
			// Example: with a saved-at index of 2 and a current value of 2 after undo, the window
			// becomes clean. Any other value marks it dirty, except while monitoring, when the
			// flag is left unchanged.
			if( lSavedAtIndex.intValue() >= 0 && lSavedAtIndex.equals(mUndoManagers.get(mUndoManagers.size() - 1).getIndexOffNextAdd())) {
				mWorkflowPanel.getHandler().setDirty(false);
			}
			else if( !isMonitoring()) {
				mWorkflowPanel.getHandler().setDirty(true);
			}
			// Open dialogs are refreshed so they show the state after the undo.
			TGFS_TSWFTValidateDialog lSWFTValidateDialog = TGFS_TSWFTValidateDialog.getSWFTValidateDialog(TGFS_TSWFTTaskFrame.this);
			if(null != lSWFTValidateDialog && lSWFTValidateDialog.isVisible())
			{
				lSWFTValidateDialog.refresh();
			}
			TGFS_TSWFTParametersDialog lSWFTParametersDialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(TGFS_TSWFTTaskFrame.this);
			if(null != lSWFTParametersDialog && lSWFTParametersDialog.isVisible())
			{
				lSWFTParametersDialog.refresh();
			}
			TGFS_TSWFTParameterValuesDialog lSWFTParameterValuesDialog = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(TGFS_TSWFTTaskFrame.this);
			if(null != lSWFTParameterValuesDialog && lSWFTParameterValuesDialog.isVisible())
			{
				lSWFTParameterValuesDialog.refresh();
			}
		}
		
		protected void updateUndoState()
		{
			// The label comes from the manager's undo presentation name, such as the change-ticket
			// edit's translated name.
			UndoManager lUndoManager = mUndoManagers.get(mUndoManagers.size() - 1);
			if (lUndoManager.canUndo())
			{
				setEnabled(true);
				putValue(Action.NAME, lUndoManager.getUndoPresentationName());
			}
			else
			{
				setEnabled(false);
				putValue(Action.NAME, "Undo");
			}
		}
	}

	private class RedoAction extends AbstractAction
	{
		public RedoAction()
		{
			super(UIManager.getString("AbstractUndoableEdit.redoText"));
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent pEvent) {
			// Mirror of undo, using the same saved-at comparison to decide between clean and
			// dirty.
			UndoManager lUndoManager = mUndoManagers.get(mUndoManagers.size() - 1);
			try
			{
				lUndoManager.redo();
			} catch (CannotRedoException pEx) {
				System.out.println("Unable to redo: " + pEx);
				pEx.printStackTrace();
			}
			updateRedoState();
			mUndoAction.updateUndoState();
			Integer lSavedAtIndex = mSavedAtIndices.get(mSavedAtIndices.size() - 1);
			if( lSavedAtIndex.intValue() >= 0 && lSavedAtIndex.equals(mUndoManagers.get(mUndoManagers.size() - 1).getIndexOffNextAdd())) {
				mWorkflowPanel.getHandler().setDirty(false);
			}
			else if( !isMonitoring()) {
				mWorkflowPanel.getHandler().setDirty(true);
			}
			TGFS_TSWFTValidateDialog lSWFTValidateDialog = TGFS_TSWFTValidateDialog.getSWFTValidateDialog(TGFS_TSWFTTaskFrame.this);
			if(null != lSWFTValidateDialog && lSWFTValidateDialog.isVisible())
			{
				lSWFTValidateDialog.refresh();
			}
			TGFS_TSWFTParametersDialog lSWFTParametersDialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(TGFS_TSWFTTaskFrame.this);
			if(null != lSWFTParametersDialog && lSWFTParametersDialog.isVisible())
			{
				lSWFTParametersDialog.refresh();
			}
			TGFS_TSWFTParameterValuesDialog lSWFTParameterValuesDialog = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(TGFS_TSWFTTaskFrame.this);
			if(null != lSWFTParameterValuesDialog && lSWFTParameterValuesDialog.isVisible())
			{
				lSWFTParameterValuesDialog.refresh();
			}
		}
		
		protected void updateRedoState()
		{
			UndoManager lUndoManager = mUndoManagers.get(mUndoManagers.size() - 1);
			if (lUndoManager.canRedo())
			{
				setEnabled(true);
				putValue(Action.NAME, lUndoManager.getRedoPresentationName());
			}
			else
			{
				setEnabled(false);
				putValue(Action.NAME, "Redo");
			}
		}
	}
	
	private class ManagePPAction extends AbstractAction
	{
		public ManagePPAction()
		{
			// The label comes from the top-level handler's action, but the click runs the
			// displayed level's action of the same key.
			putValue(NAME, mWorkflowPanel.getHandler().getAction("SWFTHandler/ManagePP").getValue("Name"));
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().getAction("SWFTHandler/ManagePP").actionPerformed(pEvent);
		}
	}
	
	private class ModifyPPValuesAction extends AbstractAction
	{
		public ModifyPPValuesAction()
		{
			putValue(NAME, mWorkflowPanel.getHandler().getAction("SWFTHandler/ModifyPPValues").getValue("Name"));
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().getAction("SWFTHandler/ModifyPPValues").actionPerformed(pEvent);
		}
	}
	
	// Cmd-up, alt-up for keyboard navigation
	private class OpenParentAction extends AbstractAction
	{
		public OpenParentAction()
		{
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, BG_TSystem.MAC_OS_X ? Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() : InputEvent.ALT_DOWN_MASK));
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			// Does nothing at the top level. Example: with three levels open, this returns to
			// level 1.
			if( mWorkflowPanels.size() > 1) {
				setLevelIndex(mWorkflowPanels.size() - 2);
			}
		}
	}
	
	private class ValidateWorkflowAction extends AbstractAction
	{
		public ValidateWorkflowAction()
		{
			putValue(NAME, Loc.translate("tgf.bswfedit.valid.ac") + "..."); //$NON-NLS-1$
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK)); //$NON-NLS-1$
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			doLaunch(); // Push the open sub-workflow tickets into their nodes before validating.
			// The dialog gets the top-level handler together with the path and name of the deepest
			// level, and then a context so it can navigate this frame's levels.
			TGFS_TSWFTValidateDialog.showSWFTValidateDialog(TGFS_TSWFTTaskFrame.this, mWorkflowPanels.get(0).getHandler(), getWorkflowPath(), getWorkflowName());
			TGFS_TSWFTValidateDialog.getSWFTValidateDialog(TGFS_TSWFTTaskFrame.this).setSWFTContext(new WorkflowContext());
		}
	}
	
	private class ManageWorkflowParametersAction extends AbstractAction
	{
		public ManageWorkflowParametersAction()
		{
			putValue(NAME, Loc.translate("tgf.wfp.caption.manageworkflowparameters")); //$NON-NLS-1$
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			// Passes both the top level ("swft" plus the ticket's short name) and the deepest
			// level's handler, path and name.
			TGFS_TSWFTParametersDialog.showSWFTParametersDialog(TGFS_TSWFTTaskFrame.this, mWorkflowPanel.getHandler(), "swft", getTicket().ShortName(), mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler(), getWorkflowPath(), getWorkflowName());
			TGFS_TSWFTParametersDialog lSWFTParametersDialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(TGFS_TSWFTTaskFrame.this);
			lSWFTParametersDialog.setSWFTContext(new WorkflowContext());

			// Undo and redo keys are bound inside the dialog too, so they reach this frame's undo
			// history while the dialog has focus.
			lSWFTParametersDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "undo");
			lSWFTParametersDialog.getRootPane().getActionMap().put("undo", mUndoAction);
			
			lSWFTParametersDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "redo");
			lSWFTParametersDialog.getRootPane().getActionMap().put("redo", mRedoAction);
		}
	}
	
	private class WorkflowParameterValuesAction extends AbstractAction
	{
		public WorkflowParameterValuesAction()
		{
			putValue(NAME, Loc.translate("tgf.wfp.caption.workflowparametervalues")); //$NON-NLS-1$
		}
		
		@Override
		public void actionPerformed(ActionEvent pEvent)
		{
			TGFS_TSWFTParameterValuesDialog.showSWFTParameterValuesDialog(TGFS_TSWFTTaskFrame.this, mWorkflowPanel.getHandler(), "swft", getTicket().ShortName(), mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler(), getWorkflowPath(), getWorkflowName());
		}
	}
	
	private class SWFTHandlerProvider implements TGFS_ISWFTHandlerProvider
	{
		@Override
		public TGFS_TSWFTHandler getSWFTHandler() 
		{
			// Evaluated on every call, so the inspector follows level changes without being told.
			return TGFS_TSWFTTaskFrame.this.mWorkflowPanels.get(TGFS_TSWFTTaskFrame.this.mWorkflowPanels.size()-1).getHandler();
		}
	}
	
	private class ActionMenu extends JPopupMenu
	{
		private static final long serialVersionUID = 1L;
		
		public ActionMenu()
		{
			addPopupMenuListener(new PopupMenuListener()
			{
				@Override
				public void popupMenuCanceled(PopupMenuEvent pEvent) {}
				
				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent pEvent) {}
				
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent pEvent)
				{
					// The menu is rebuilt each time it opens, so hold, release and cancel appear
					// only while monitoring and the parameter actions are fresh instances.
					removeAll();
					add(mModel.GetAction("SAT"));
					add(mModel.GetAction("SATAS"));
					add(new Separator());
					add(mDeleteAction);
					if(isMonitoring())
					{
						add(new Separator());
						add(mHoldAction);
						add(mReleaseAction);
						add(mCancelAction);
					}
					add(new Separator());
					add(mModel.GetAction("TO"));
					if(TGFS_TNotificationModel.GetLicense() != 1)
					{
						JMenuItem lMenuItem = add(mModel.iMain.GetNotificationListener());
						lMenuItem.setText(Loc.translate("tgf.bswfedit.notifrules") + "...");
						lMenuItem.setIcon(null);
					}
					add(new Separator());
					add(new ManageWorkflowParametersAction());
					add(new WorkflowParameterValuesAction());
					add(new Separator());
					add(new ManagePPAction());
					add(new ModifyPPValuesAction());
					add(new Separator());
					add(new ValidateWorkflowAction());
				}
			});
		}
	}

	private class CloseWindowHandler extends WindowAdapter
	{
		@Override
		public void windowClosing(WindowEvent pEvent)
		{
			// A clean window closes straight away. A dirty one asks first. Yes tries the model's
			// "SAT" action, or "SATAS" when that is disabled. No closes without saving, and any
			// other answer keeps the window open.
			if (mWorkflowPanel.getHandler().isDirty()) {
				BG_TSaveChangesAlertDialog lAlert = new BG_TSaveChangesAlertDialog(TGFS_TSWFTTaskFrame.this);
				lAlert.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				lAlert.setDocumentName(TGFS_TSWFTTaskFrame.this.getTitle());
				lAlert.pack();
				lAlert.setLocationRelativeTo(null);
				lAlert.setVisible(true);
				BG_TOptionPane.Option lOption = lAlert.getOption();
                if (lOption.equals(BG_TOptionPane.Option.YES)) {
                	Action lSaveAction = mModel.GetAction("SAT");
                	if (lSaveAction.isEnabled()) {
                		lSaveAction.actionPerformed(new ActionEvent(pEvent.getSource(), pEvent.getID(), (String) lSaveAction.getValue(Action.ACTION_COMMAND_KEY)));
                	}
                	else {
                		lSaveAction = mModel.GetAction("SATAS");
                		if (lSaveAction.isEnabled()) {
                			lSaveAction.actionPerformed(new ActionEvent(pEvent.getSource(), pEvent.getID(), (String) lSaveAction.getValue(Action.ACTION_COMMAND_KEY)));
                		}
                	}
                	// Saving may fail or be cancelled; only close once the workflow is clean.
                	if (!mWorkflowPanel.getHandler().isDirty()) {
                		TGFS_TSWFTTaskFrame.this.setVisible(false);
                		TGFS_TSWFTTaskFrame.this.dispose();
                	}
	            } else if (lOption.equals(BG_TOptionPane.Option.NO)) {
	            	TGFS_TSWFTTaskFrame.this.setVisible(false);
	                TGFS_TSWFTTaskFrame.this.dispose();
	            }
			}
			else {
				TGFS_TSWFTTaskFrame.this.setVisible(false);
				TGFS_TSWFTTaskFrame.this.dispose();
			}
		}
	}
	
	private class FavoritesChangedHandler implements ChangeListener
	{
		@Override
		public void stateChanged(ChangeEvent pEvent)
		{
			// Every change to the favorites bar goes straight into the top-level preferences.
			final TGFS_TSWFTPreferences lPreferences = mWorkflowPanel.getHandler().getPreferences();
			lPreferences.setFavorites(mFavoritesBar.getTickets());
		}
	}

	private class PreferencesChangedHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent pEvent) 
		{
			// Only the "Favorites" property is mirrored back into the bar, and other preference
			// changes are ignored here.
			if(pEvent.getPropertyName().equals("Favorites"))
			{
				mFavoritesBar.setTickets((Vector)pEvent.getNewValue());
			}
		}
	}

	private class TasksPanelHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent pEvent)
		{
			if(pEvent.getPropertyName().equals("customTicketsVisibility"))
			{
				mWorkflowPanel.getHandler().getPreferences().setCustomTicketsVisible((Boolean)pEvent.getNewValue());
			}
		}
	}
	
	private class TicketModifiedHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent pEvent)
		{
			// The handler's dirty flag is passed on to the frame's own setDirty.
			if("WFHandler/Dirty".equals(pEvent.getPropertyName()))
			{
				setDirty((Boolean)pEvent.getNewValue());
			}
		}
		
	}
	
	private class LaunchSeparateWFsListener implements TGFS_ITaskLaunchOptionsListener {

		@Override
		public void TaskLaunchOptionsChanged(TGFS_ITaskLaunchOptionsModel pModel, String pKey)
		{
			if("launchOneTaskPerFile".equals(pKey))
			{
				// A missing option counts as false. Launch-and-monitor is enabled only when
				// one-task-per-file is off.
				Boolean lValue = (Boolean) pModel.GetLaunchOption(pKey);
				if(null != lValue)
				{
					mLaunchSeparateWFs = lValue;
				}
				else
				{
					mLaunchSeparateWFs = false;
				}
				mLaunchAndMonitorAction.setEnabled(!mLaunchSeparateWFs);
			}
		}
	}
	
	private class StickyNotesVisibilityChangedHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent pEvt) 
		{
			if("stickyNotesVisible".equals(pEvt.getPropertyName()))
			{
				// Registered only on the displayed level, which is the source of the change. Every
				// other level, from index 0 to size-2, gets the new value. With a single level
				// there is nothing to copy.
				if( mWorkflowPanels.size() > 1) {
					for( int i = 0; i < mWorkflowPanels.size() - 1; i++) {
						mWorkflowPanels.get(i).getHandler().setStickyNotesVisible((Boolean) pEvt.getNewValue());
					}
				}
				mToggleStickyNotesAction.update();
			}
		}
	}
	
	private class GridVisibilityChangedHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent pEvt) 
		{
			if("gridVisible".equals(pEvt.getPropertyName()))
			{
				// Same fan-out as sticky notes, for grid visibility.
				if( mWorkflowPanels.size() > 1) {
					for( int i = 0; i < mWorkflowPanels.size() - 1; i++) {
						mWorkflowPanels.get(i).getHandler().setGridVisible((Boolean) pEvt.getNewValue());
					}
				}
				mToggleGridAction.update();
			}
		}
	}
	
	private class SnapToGridEnabledChangedHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent pEvt) 
		{
			if("snapToGridEnabled".equals(pEvt.getPropertyName()))
			{
				// Same fan-out as sticky notes, for snap-to-grid.
				if( mWorkflowPanels.size() > 1) {
					for( int i = 0; i < mWorkflowPanels.size() - 1; i++) {
						mWorkflowPanels.get(i).getHandler().setSnapToGridEnabled((Boolean) pEvt.getNewValue());
					}
				}
				mSnapToGridAction.update();
			}
		}
	}
	
	private class TKeyBAction extends AbstractAction
	{
	    private static final long serialVersionUID = 1L;
	    
	    TKeyBAction(String pModifierKey)
	    {
	        super();
	        // The key passed in becomes the action command, which actionPerformed checks before
	        // doing anything.
	        putValue(ACTION_COMMAND_KEY, pModifierKey);
	    }
	    
	    @Override
		public void actionPerformed(ActionEvent pEvent)
		{
	        if (sAcDbg1.equals(pEvent.getActionCommand())) {
	        	// Gives the debug listener a TGFS_TMemorySWFTHelperFactory built from a new helper
	        	// factory and the top-level handler, then forwards the event to it.
	        	TGFS_TDebugListener lDebugListener = mModel.iMain.GetDebugListener();
	            TGFS_TSWFTHelperFactory lHelperFactory = new TGFS_TSWFTHelperFactory(mModel.iMain.GetProxyProvider());
                lDebugListener.setSWFTFactory(new TGFS_TMemorySWFTHelperFactory(lHelperFactory,  mWorkflowPanel.getHandler()));
                lDebugListener.actionPerformed(pEvent);
	        }
		}
	}
}
