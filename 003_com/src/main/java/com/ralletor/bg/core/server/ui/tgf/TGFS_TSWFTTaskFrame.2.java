package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TCommandAction;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TGradientSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPathBar;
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
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.wf.editor2.WFE_IViewOptions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Task editor frame. Index 0 of the per-level lists is the top-level workflow, and entries after
 * it belong to opened sub-workflow levels.
 */
public class TGFS_TSWFTTaskFrame extends BG_TFrame implements BG_IFreeable {
	private TGFS_TNewTaskModel mModel;
	private List<TGFS_TNewTaskModel> mModels = new ArrayList<TGFS_TNewTaskModel>();
	private TGFS_TSWFTPanel mWorkflowPanel;
	private JPanel mWorkflowContainer;
	private List<TGFS_TSWFTPanel> mWorkflowPanels = new ArrayList<TGFS_TSWFTPanel>();
	private List<TGFS_TBSTaskNode> mNodes = new ArrayList<TGFS_TBSTaskNode>();
	private List<BG_TUndoManager> mUndoManagers = new ArrayList<BG_TUndoManager>();
	private List<BG_TUndoManager> mStoredUndoManagers = new ArrayList<BG_TUndoManager>();
	private List<Integer> mSavedAtIndices = new ArrayList<Integer>();
	private TGFS_TFSTable mFilesPanel;
	private BG_TSplitPane mFilesPanelSplitter;
	private TGFS_TTicketFavoritesBar mFavoritesBar;
	private JPanel mFavoritesBarSplitter;
	private TGFS_TTaskStatusBar mStatusBar;
	private JToolBar mMonitorBar;

	private TGFS_TSWFTPathBar mPathBar;
	private TGFS_TTicketBrowserPanel mTicketsPanel;
	private TGFS_TSWFTValidatePanel mValidatePanel;
	private TGFS_TSWFTResourcesPanel mResourcesPanel;
	private TGFS_TSWFTSearchPanel mSearchPanel;
	private BG_TSplitPane mSideBarSplitter;
	private BG_TToolbarActionButton mActionButton;
	private JButton mLaunchButton;
	private JButton mLaunchAndMonitorButton;
	private JButton mSubmitAndMonitorButton;
	private JButton mDeleteButton;
	private JButton mToggleBrowser;
	private JButton mSearchButton;
	private ToggleFavoritesBarAction mToggleFavoritesBarAction;
	private ToggleTasksPanelAction mToggleTasksPanelAction;
	private ToggleValidatePanelAction mToggleValidatePanelAction;
	private ToggleResourcesPanelAction mToggleResourcesPanelAction;
	private ToggleSearchPanelAction mToggleSearchPanelAction;
	private TogglePropertiesDialogAction mTogglePropertiesDialogAction;
	private Action mToggleTicketInspectorAction;
	private ToggleTicketBrowserAction mToggleTicketBrowserAction;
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
	private AbstractAction mEditTicketAction = new EditTicketAction();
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
	private StickyNotesVisibilityChangedHandler mStickyNotesVisibilityChangedHandler = new StickyNotesVisibilityChangedHandler();
	private GridVisibilityChangedHandler mGridVisibilityChangedHandler = new GridVisibilityChangedHandler();
	private SnapToGridEnabledChangedHandler mSnapToGridEnabledChangedHandler = new SnapToGridEnabledChangedHandler();
	private PreferencesChangedHandler iPreferencesChangedHandler = new PreferencesChangedHandler();
	private TGFS_TSWFTTaskNodeHandler mTaskNodeHandler;
	private LaunchAndMonitorAction mLaunchAndMonitorAction;
	private LaunchSeparateWFsListener mLaunchSeparateWFsListener;

	private PL_TProxyProvider iProxyProvider;

	/**
	 * Clicking a level in the path bar switches the frame to that workflow level.
	 */
	private class LevelHandler implements BG_TPathBar.LevelListener {
		public void levelClicked(BG_TPathBar.LevelEvent event) {
			setLevelIndex(event.getLevelIndex());
		}
	}

	/**
	 * A launch requested from the canvas goes through doLaunch.
	 */
	private class LaunchHandler implements TGFS_TSWFTPanel.LaunchListener {
		public void launchPerformed(TGFS_TSWFTPanel.LaunchEvent event) {
			doLaunch();
		}
	}

	TGFS_TSWFTTaskFrame(Frame frame, boolean taskFlag, PL_TProxyProvider iProxyProvider, boolean modelFlag) {
		// The proxy provider is required. It is kept for the frame and also passed to the model
		// and to the ticket monitor lookups below.
		if (iProxyProvider == null) {
			throw new UnsupportedOperationException("Missing ProxyProvider");
		}
		// separator color depends on the platform and, on macOS, on the OS release
		Color separatorColor;
		if (BG_TSystem.MAC_OS_X) {
			// Only macOS releases that match none of these flags get the lighter separator. Every
			// listed release, and every other platform, gets one of the darker colors. The same
			// test decides the monitor bar background further down, so keep the two lists in step.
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
		// Both databases are added before the first Loc.translate call, at the title below.
		Loc.addDatabase("tgf");
		Loc.addDatabase("tgc");
		this.iProxyProvider = iProxyProvider;
		if (BG_TSystem.WINDOWS) {
			setIconImage(BG_TImageIcon.LoadImageFor("task_wf_new_16x16").getImage());
		}
		setTitle(Loc.translate("tgf.cap.newtask"));
		// 0 is DO_NOTHING_ON_CLOSE. Closing is left to the CloseWindowHandler added at the end of
		// the constructor.
		setDefaultCloseOperation(0);
		mModel = new TGFS_TNewTaskModel(taskFlag, iProxyProvider, modelFlag);
		mModel.setShowLaunchOneTaskPerFileOption(true);
		mLaunchSeparateWFsListener = new LaunchSeparateWFsListener();
		mModel.iMain.GetTaskSubmitter().addTaskLaunchOptionsListener(mLaunchSeparateWFsListener);
		mWorkflowPanel = new TGFS_TSWFTPanel(mModel.iMain);
		mWorkflowPanel.setBorder(BorderFactory.createEmptyBorder());
		mWorkflowPanel.getHandler().setWorkflowParameterValuesAction(new WorkflowParameterValuesAction());
		// Launch and launch-and-monitor both wrap the same model action L.
		LaunchAction launchAction = new LaunchAction(mModel.GetAction("L"));
		mLaunchAndMonitorAction = new LaunchAndMonitorAction(mModel.GetAction("L"));
		SubmitAndMonitorAction submitAndMonitorAction = new SubmitAndMonitorAction();
		mOpenLogAction = new OpenLogAction();
		mDeleteAction = getCommandAction("delete");
		mDeleteAction.setHideActionText(true);
		mDeleteAction.putValue("Name", Loc.translate("tgf.bswfedit.delete"));
		// 127 is VK_DELETE, with no modifiers.
		mDeleteAction.putValue("AcceleratorKey", KeyStroke.getKeyStroke(127, 0));
		mEditAction = getCommandAction("edit");
		mEditAction.setHideActionText(true);
		mEditAction.putValue("Name", Loc.translate("tgf.bswfedit.edit"));
		// Menu shortcut + O. Cut, copy, paste and select all below use X, C, V and A, each with
		// the menu shortcut key.
		mEditAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(79, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mCutAction = getCommandAction(BG_TCommandAction.CUT_ACTION);
		mCutAction.setHideActionText(true);
		mCutAction.putValue("Name", Loc.translate("tgf.bswfedit.cut"));
		mCutAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(88, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mCopyAction = getCommandAction(BG_TCommandAction.COPY_ACTION);
		mCopyAction.setHideActionText(true);
		mCopyAction.putValue("Name", Loc.translate("tgf.bswfedit.copy"));
		mCopyAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(67, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mPasteAction = getCommandAction(BG_TCommandAction.PASTE_ACTION);
		mPasteAction.setHideActionText(true);
		mPasteAction.putValue("Name", Loc.translate("tgf.bswfedit.paste"));
		mPasteAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(86, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		BG_TCommandAction selectAllAction = getCommandAction("selectall");
		selectAllAction.setHideActionText(true);
		selectAllAction.putValue("Name", Loc.translate("tgf.men.selall"));
		selectAllAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(65, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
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
		BG_TCommandAction zoomInAction = getCommandAction("zoom in");
		zoomInAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(107, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		BG_TCommandAction zoomOutAction = getCommandAction("zoom out");
		zoomOutAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(109, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		BG_TCommandAction zoomFitAction = getCommandAction("zoom fit");
		zoomFitAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(48, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		BG_TCommandAction zoomToSelectionAction = getCommandAction("zoom to selection");
		zoomToSelectionAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(106, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		BG_TCommandAction actualSizeAction = getCommandAction("actual size");
		actualSizeAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(48, 0x200 | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mHoldAction = new HoldAction();
		mReleaseAction = new ReleaseAction();
		mCancelAction = new CancelAction();
		mShowTodoDialogAction = new ShowTodoDialogAction();
		mTogglePropertiesDialogAction = new TogglePropertiesDialogAction();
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
		fileMenu.add(new JMenuItem(mModel.GetAction("Q")));
		// Input map 2 is WHEN_IN_FOCUSED_WINDOW, so menu shortcut + Shift + F (0x40 is
		// SHIFT_DOWN_MASK) cancels the search anywhere in the frame. The tickets panel uses a
		// CancelSearchAction with the opposite flag.
		fileMenu.getInputMap(2)
				.put(KeyStroke.getKeyStroke(70, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | 0x40),
						"cancelsearchaction");
		fileMenu.getActionMap().put("cancelsearchaction", new CancelSearchAction(false));
		BG_TCommandAction undoCommandAction = getCommandAction("undo");
		undoCommandAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(90, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		// The root-pane action map keys match the names of the command actions created above:
		// undo, redo, zoom in, zoom out, zoom fit, zoom to selection, actual size and delete.
		// Renaming one side without the other breaks the pairing.
		getRootPane().getActionMap().put("undo", mUndoAction);
		BG_TCommandAction redoCommandAction = getCommandAction("redo");
		redoCommandAction.putValue("AcceleratorKey",
				KeyStroke.getKeyStroke(90, 0x40 | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		getRootPane().getActionMap().put("redo", mRedoAction);
		// 512 is ALT_DOWN_MASK. Open parent is therefore menu shortcut + Up on macOS and Alt + Up
		// elsewhere (38 is VK_UP).
		int parentModifiers = BG_TSystem.MAC_OS_X ? Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() : 512;
		getRootPane().getInputMap(2).put(KeyStroke.getKeyStroke(38, parentModifiers), "openparentworkflow");
		getRootPane().getActionMap().put("openparentworkflow", mOpenParentAction);
		getRootPane().getInputMap(2)
				.put(KeyStroke.getKeyStroke(72, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | 0x40),
						"WFHandler/HorizontalDistributeSpace");
		getRootPane().getActionMap()
				.put("WFHandler/HorizontalDistributeSpace",
						mWorkflowPanel.getHandler().getHorizontalDistributeSpaceAction());
		getRootPane().getInputMap(2)
				.put(KeyStroke.getKeyStroke(86, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | 0x40),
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
			// macOS only. Menu shortcut + Backspace (8 is VK_BACK_SPACE) deletes in addition to
			// the Delete key set on the action.
			editMenu.getInputMap(2)
					.put(KeyStroke.getKeyStroke(8, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "delete");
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
		viewMenu.add(new JCheckBoxMenuItem(mSnapToGridAction));
		JMenu advancedMenu = new JMenu(Loc.translate("tgf.men.Adv"));
		advancedMenu.add(new JMenuItem(mModel.getAddRemoveAsFavoriteAction()));
		advancedMenu.addSeparator();
		advancedMenu.add(mOpenLogAction);
		advancedMenu.add(mModel.GetAction("TO"));
		// The notification rules item is added only when the license value is not 1. The item
		// takes its text from the tgf key with an ellipsis and drops the action's icon.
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
		if (BG_TSystem.MAC_OS_X) {
			menuBar.add(new BG_TWindowMenu());
		}
		setJMenuBar(menuBar);
		mFilesPanel = new TGFS_TFSTable(mModel.GetFSTableModel());
		// 2 is MULTIPLE_INTERVAL_SELECTION, so several non-adjacent files can be selected.
		mFilesPanel.getSelectionModel().setSelectionMode(2);
		// The files table asks for a viewport of 100 x 68 pixels, which sets the starting height
		// of the top split.
		mFilesPanel.setPreferredScrollableViewportSize(new Dimension(100, 68));
		// These are table-local action map entries. A delete or selectall binding resolved through
		// the files table reaches the file actions SC and SA, not the canvas actions bound on the
		// root pane.
		mFilesPanel.getActionMap().put("delete", mModel.GetAction("SC"));
		mFilesPanel.getActionMap().put("selectall", mModel.GetAction("SA"));
		JScrollPane filesScrollPane = new BG_TScrollPane(mFilesPanel);
		// 22 is VERTICAL_SCROLLBAR_ALWAYS.
		filesScrollPane.setVerticalScrollBarPolicy(22);
		filesScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		// The status bar, the monitor bar and the path bar all start hidden.
		mStatusBar = new TGFS_TTaskStatusBar();
		mStatusBar.setVisible(false);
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
		// A 1 px line on top only, in the platform separator color chosen above.
		mMonitorBar.setBorder(new MatteBorder(1, 0, 0, 0, separatorColor));
		// 2 is BoxLayout.LINE_AXIS. On macOS the bar gets 2 px of extra vertical padding and 10/5
		// px struts between buttons. The horizontal glue pushes details and to-do to the right
		// end.
		mMonitorBar.setLayout(new BoxLayout(mMonitorBar, 2));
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
		// The favorites bar and the tickets panel both take the ticket monitor registered for this
		// proxy provider.
		mFavoritesBar = new TGFS_TTicketFavoritesBar(TGFS_TTicketMonitor.getRegisteredInstance(iProxyProvider));
		mPathBar = new TGFS_TSWFTPathBar();
		mPathBar.setVisible(false);
		mWorkflowContainer = new JPanel();
		mWorkflowContainer.setLayout(new BG_TPageBoxLayout());
		mWorkflowContainer.add(mFavoritesBar, "Horizontal");
		mWorkflowContainer.add(mPathBar, "Horizontal");
		mWorkflowContainer.add(mWorkflowPanel, "Both");
		mTicketsPanel = new TGFS_TTicketBrowserPanel(TGFS_TTicketMonitor.getRegisteredInstance(iProxyProvider));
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
		// A resize weight of 1.0 gives all extra width to the workflow side, so the tickets panel
		// keeps its width when the frame grows.
		mSideBarSplitter.setResizeWeight(1.0);
		mSideBarSplitter.setLeftComponent(mWorkflowContainer);
		mSideBarSplitter.setRightComponent(mTicketsPanel);
		// The right side starts at the tickets panel's preferred width.
		mSideBarSplitter.setPreferredRightComponentSize(mTicketsPanel.getPreferredSize().width);
		JPanel monitorPanel = new JPanel();
		monitorPanel.setLayout(new BorderLayout());
		monitorPanel.add(mSideBarSplitter, "Center");
		monitorPanel.add(mMonitorBar, "South");
		mFavoritesBarSplitter = new BG_TPageBox();
		mFavoritesBarSplitter.add(mSearchPanel.getScopeBar(), "Horizontal");
		mFavoritesBarSplitter.add(monitorPanel, "Both");
		mSearchPanel.getScopeBar().getCancelButton().addActionListener(new ToggleSearchPanelAction());
		// The files table goes on top. The bottom holds the search scope bar above the workflow,
		// tickets and monitor area.
		mFilesPanelSplitter = new BG_TSplitPane(0);
		mFilesPanelSplitter.setTopComponent(filesScrollPane);
		mFilesPanelSplitter.setBottomComponent(mFavoritesBarSplitter);
		mFilesPanelSplitter.setContinuousLayout(true);
		mFilesPanelSplitter.setBorder(new EmptyBorder(0, 0, 0, 0));
		mActionButton = new BG_TToolbarActionButton(new ActionMenu());
		mActionButton.setArrowPainted(true);
		mActionButton.setIcon(BG_TImageIcon.LoadImageFor("tool_action"));
		mActionButton.setText(Loc.translate("tgf.menu.tools"));
		mActionButton.setToolTipText(Loc.translate("tgf.tooltip.tools"));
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
		Object filesHideText = filesButton.getClientProperty("hideActionText");
		// Only a button whose hideActionText property is a Boolean false gets the short label. If
		// the property is absent or not a Boolean, the button is left as it is.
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
		toolBar.setLayout(new BoxLayout(toolBar, 2));
		toolBar.setFloatable(false);
		toolBar.setRollover(true);
		toolBar.setFocusable(false);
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
		BG_TToolbarContainer toolbarContainer = new BG_TToolbarContainer(this, toolBar);
		// the top level entry of the workflow level stack
		mModels.add(mModel);
		// The six per-level lists (models, nodes, panels, undo managers, stored undo managers,
		// saved-at indices) are filled together here and must stay the same length, so one index
		// picks every part of a workflow level. The top level has no task node, hence the null
		// entry, and its saved-at index starts at 0, matching a fresh undo manager with no edits.
		mNodes.add(null);
		mWorkflowPanels.add(mWorkflowPanel);
		mUndoManagers.add(new BG_TUndoManager());
		mStoredUndoManagers.add(new BG_TUndoManager());
		mSavedAtIndices.add(Integer.valueOf(0));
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
		mainPanel.add(mStatusBar, "North");
		mainPanel.add(mFilesPanelSplitter, "Center");
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(toolbarContainer, "North");
		contentPane.add(mainPanel, "Center");
		getRootPane().setBorder(null);
		// With inheritsPopupMenu set, the table has no popup of its own and shows the viewport's
		// popup. Right-clicking rows and right-clicking empty space then offer the same menu.
		mFilesPanel.setInheritsPopupMenu(true);
		JPopupMenu filesPopupMenu = new JPopupMenu();
		filesPopupMenu.add(mModel.GetAction("SF"));
		filesScrollPane.getViewport().setComponentPopupMenu(filesPopupMenu);
		// 96 is VK_NUMPAD0. Keypad 0 duplicates the number-row bindings: menu shortcut + 0 for
		// zoom fit, and menu shortcut + Alt + 0 for actual size.
		getRootPane().getInputMap(2)
				.put(KeyStroke.getKeyStroke(96, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "zoom fit");
		getRootPane().getInputMap(2)
				.put(KeyStroke.getKeyStroke(96, 0x200 | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
						"actual size");
		getRootPane().getActionMap().put("zoom in", mWorkflowPanel.getHandler().getAction("WFHandler/ZoomIn"));
		getRootPane().getActionMap().put("zoom out", mWorkflowPanel.getHandler().getAction("WFHandler/ZoomOut"));
		getRootPane().getActionMap().put("zoom fit", mWorkflowPanel.getHandler().getAction("WFHandler/ZoomFit"));
		getRootPane().getActionMap()
				.put("zoom to selection", mWorkflowPanel.getHandler().getAction("WFHandler/ZoomToSelection"));
		getRootPane().getActionMap().put("actual size", mWorkflowPanel.getHandler().getAction("WFHandler/ActualSize"));
		// On the root pane, delete maps to the canvas delete action. The files table and, on
		// macOS, the Edit menu keep their own delete entries, set elsewhere in this constructor.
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
		// Copied into a final local, so the view options always report the value read at
		// construction. A later preference change does not alter what isOperationQueueCollapsed
		// returns for this handler.
		final boolean queueCollapsed = preferences.isQueueCollapsed();
		mWorkflowPanel.getHandler().setViewOptions(new WFE_IViewOptions() {
			@Override
			public boolean isOperationQueueCollapsed() {
				return queueCollapsed;
			}
		});
		mTicketsPanel.setCustomTicketsVisible(preferences.isCustomTicketsVisible());
		// Refresh each toggle action from the state just restored, so menu and button states match
		// the panels.
		toggleFilesPanelAction.update();
		mToggleFavoritesBarAction.update();
		mToggleResourcesPanelAction.update();
		mToggleSearchPanelAction.update();
		mToggleTasksPanelAction.update();
		mToggleQueueAction.update();
		mToggleStickyNotesAction.update();
		mToggleGridAction.update();
		mSnapToGridAction.update();
		// The frame cannot be made smaller than 640 x 420.
		setMinimumSize(new Dimension(640, 420));
		// Pack first, then restore the stored location and size. pack resizes the window to its
		// preferred size, so packing after the restore would discard the stored size.
		pack();
		BG_TSwingUtilities.restoreFrameLocationAndSize(this, preferences.getPreferredLocation(),
				preferences.getPreferredSize(), preferences.isMaximized());
		mTicketsPanel.requestFocusInWindow();
		mTaskNodeHandler = new TGFS_TSWFTTaskNodeHandler(mWorkflowPanel.getHandler());
		// Listeners are registered only after the stored preferences were applied above. Because
		// of that, the setStickyNotesVisible, setGridVisible and setSnapToGridEnabled calls do not
		// reach the visibility handlers registered below, so those handlers never see startup
		// state as a user change. Moving this block earlier would change that.
		mModel.NotifyTableSelectionModel(mFilesPanel.getSelectionModel());
		mModel.addPropertyChangeListener(new PropertyChangeHandler());
		mModel.iMain.getOptionsModel().addTicketChangeListener(new TicketChangedHandler());
		mModel.iMain.GetTaskSubmitter().addTaskLaunchListener(new TaskQueuedHandler());
		// The same undoable edit handler listens both to the notification model and to the
		// workflow handler below, so edits from either source go to one undo stream.
		mModel.iMain.getNotificationModel().addUndoableEditListener(mUndoableEditHandler);
		mWorkflowPanel.addLaunchListener(new LaunchHandler());
		mWorkflowPanel.getHandler().addEditWFNodeListener(new EditWFNodeHandler());
		mWorkflowPanel.getHandler().addPropertyChangeListener(new TicketModifiedHandler());
		mWorkflowPanel.getHandler().addTaskRelaunchedHandler(mTaskRelaunchedHandler);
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
		// 27 is VK_ESCAPE. The binding is active while focus is anywhere inside the tickets panel.
		mTicketsPanel.getInputMap(1).put(KeyStroke.getKeyStroke(27, 0), "filterCanceledAction");
		mTicketsPanel.getActionMap().put("filterCanceledAction", new CancelSearchAction(true));
		mTicketsPanel.getSearchField().addCancelActionListener(new CancelSearchAction(true));
		addWindowListener(new CloseWindowHandler());
		// debug trace key binding
		int debugModifiers = BG_TUtils.RunningOnMac() ? 320 : 192;
		// Input map 1 is WHEN_ANCESTOR_OF_FOCUSED_COMPONENT. The root pane is an ancestor of every
		// component in the frame, so the key works wherever focus is.
		getRootPane().getInputMap(1).put(KeyStroke.getKeyStroke(122, debugModifiers), "DBG1");
		getRootPane().getActionMap().put("DBG1", new TKeyBAction("DBG1"));
	}
}
