/*
 * Builds a Swing editor window for a ticket whose content is a workflow, with menus, a toolbar, a
 * favorites bar and a side panel that switches between a ticket list and a resources view. Nested
 * task nodes can be opened as child workflows. Each open level keeps one entry in five parallel
 * lists (model, panel, task node, undo manager, saved position), and the last entry is always the
 * level on screen. Opening a child pushes an entry. Going up pops entries after doLaunch-style
 * write-back stores each child's ticket into its node. Undo, redo and the dirty flag work on the
 * top level's manager. View settings are read from and stored to the root level's preferences.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TCommandAction;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPathBar;
import com.ralletor.bg.core.server.ui.general.BG_TSaveChangesAlertDialog;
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
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.ui.WFE_TApplication;
import com.dorviza.wf.ui.WFE_TApplicationHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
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

/**
 * Window for one ticket. It must be built with a non-null proxy provider. BGFree nulls its fields,
 * so after dispose the frame and its actions must not be used.
 */
class TGFS_TSWFTTicketFrame extends BG_TFrame implements BG_IFreeable {
	/**
	 * Action key for the debug keystroke. It is the same string in the root pane's input map, in
	 * its action map and in TKeyBAction's command check.
	 */
	private static final String sAcDbg1 = "DBG1";

	/**
	 * Root level, always entry 0 of the lists below. Preferences, the dirty flag and several
	 * toolbar and menu actions always go through this root panel's handler, whichever level is
	 * shown.
	 */
	private TGFS_TNewTicketModel mModel;
	private TGFS_TSWFTPanel mWorkflowPanel;

	/**
	 * Parallel stacks, one entry per open level. openChildWorkflow adds to all five and
	 * setLevelIndex trims all five, so their sizes stay equal. Code reads the current level with
	 * get(size() - 1).
	 */
	private List<TGFS_TNewTicketModel> mModels = new ArrayList<TGFS_TNewTicketModel>();
	private List<TGFS_TSWFTPanel> mWorkflowPanels = new ArrayList<TGFS_TSWFTPanel>();
	/**
	 * Entry 0 is null because the root workflow is not inside any task node. getWorkflowPath and
	 * getWorkflowName skip that null.
	 */
	private List<TGFS_TBSTaskNode> mNodes = new ArrayList<TGFS_TBSTaskNode>();
	private List<BG_TUndoManager> mUndoManagers = new ArrayList<BG_TUndoManager>();
	/**
	 * Per level, the undo-manager position recorded at the last save. -1 means that position can
	 * no longer be reached, so undo and redo will never clear the dirty flag for that level.
	 */
	private List<Integer> mSavedAtIndices = new ArrayList<Integer>();

	private TGFS_TTicketFavoritesBar mFavoritesBar;
	private JPanel mFavoritesBarSplitter;
	private TGFS_TSWFTPathBar mPathBar;
	private JPanel mPathBarSplitter;
	private TGFS_TTicketBrowserPanel mTicketsPanel;
	private TGFS_TSWFTResourcesPanel mResourcesPanel;
	private BG_TSplitPane mSideBarSplitter;
	private TGFS_TTicketBrowserDialog mTicketBrowserDialog;
	private TGFS_TTicketPropertiesPalette mTicketPropertiesDialog;

	private BG_TToolbarActionButton mActionButton;
	private JButton mDeleteButton;
	private JButton mToggleBrowser;

	private ToggleFavoritesBarAction mToggleFavoritesBarAction;
	private ToggleTasksPanelAction mToggleTasksPanelAction;
	private ToggleResourcesPanelAction mToggleResourcesPanelAction;
	private TogglePropertiesDialogAction mTogglePropertiesDialogAction;
	private ToggleStickyNotesAction mToggleStickyNotesAction;
	private ToggleGridAction mToggleGridAction;
	private SnapToGridAction mSnapToGridAction;

	private SearchAction mFindAction;
	private SearchAction mSearchAction;

	private BG_TCommandAction mDeleteAction;
	private BG_TCommandAction mEditAction;

	private BG_TCommandAction mCutAction;
	private BG_TCommandAction mCopyAction;
	private BG_TCommandAction mPasteAction;

	/**
	 * These helpers are created as fields so they exist before the constructor runs. The
	 * constructor and setLevelIndex bind them to keys and to each level's handler.
	 */
	private UndoAction mUndoAction = new UndoAction();
	private RedoAction mRedoAction = new RedoAction();
	private OpenParentAction mOpenParentAction = new OpenParentAction();

	private UndoableEditHandler mUndoableEditHandler = new UndoableEditHandler();
	private StickyNotesVisibilityChangedHandler mStickyNotesVisibilityChangedHandler = new StickyNotesVisibilityChangedHandler();
	private GridVisibilityChangedHandler mGridVisibilityChangedHandler = new GridVisibilityChangedHandler();
	private SnapToGridEnabledChangedHandler mSnapToGridEnabledChangedHandler = new SnapToGridEnabledChangedHandler();
	private PreferencesChangedHandler mPreferencesChangedHandler = new PreferencesChangedHandler();
	/**
	 * Created near the end of the constructor. It then moves from handler to handler as levels
	 * open and close, so only the shown level reports node events to it.
	 */
	private TGFS_TSWFTTaskNodeHandler mTaskNodeHandler;

	/**
	 * File-menu export. It first writes every nested level back into its parent nodes and launches
	 * the root, so the exported ticket includes edits made in open child levels.
	 */
	private class ExportTicketAction extends AbstractAction {
		public ExportTicketAction() {
			putValue(NAME, Loc.translate("tgf.men.exporttic"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			BGUtilities.setGlobalBusyOn(TGFS_TSWFTTicketFrame.this);
			try {
				doLaunch();
				mWorkflowPanel.getHandler().launch();
				// The global busy state is switched off in finally, so a failing export does not
				// leave the frame busy.
				TE_TWorker.ExportTicket(TGFS_TSWFTTicketFrame.this, getTicket(), mModel.iMain.GetProxyProvider());
			} finally {
				BGUtilities.setGlobalBusyOff(TGFS_TSWFTTicketFrame.this);
			}
		}
	}

	/**
	 * Shows or hides the favorites bar. update() sets the menu text to the opposite of the bar's
	 * current visibility.
	 */
	private class ToggleFavoritesBarAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		ToggleFavoritesBarAction() {
			putValue(NAME, Loc.translate("tgf.menu.showfavorites"));
		}

		public void update() {
			if (mFavoritesBar.isVisible()) {
				putValue(NAME, Loc.translate("tgf.menu.hidefavorites"));
			} else {
				putValue(NAME, Loc.translate("tgf.menu.showfavorites"));
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			mFavoritesBar.setVisible(!mFavoritesBar.isVisible());
			update();
			// The new visibility is stored in the root level's preferences, and the constructor
			// reads it back the next time a frame opens.
			mWorkflowPanel.getHandler().getPreferences().setFavoritesVisible(mFavoritesBar.isVisible());
		}
	}

	/**
	 * The side split pane has one right slot, which holds either the tickets panel or the
	 * resources panel. This toggle hides the slot when it shows tickets; otherwise it puts tickets
	 * in it and shows it.
	 */
	private class ToggleTasksPanelAction extends AbstractAction {
		ToggleTasksPanelAction() {
			putValue(NAME, Loc.translate("tgf.menu.hidetasks"));
		}

		public void update() {
			if (mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mTicketsPanel) {
				putValue(NAME, Loc.translate("tgf.menu.hidetasks"));
			} else {
				putValue(NAME, Loc.translate("tgf.menu.showtasks"));
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mTicketsPanel) {
				mSideBarSplitter.setRightComponentVisible(false);
			} else {
				mSideBarSplitter.setRightComponent(mTicketsPanel);
				mSideBarSplitter.setRightComponentVisible(true);
			}
			// Both toggle labels are refreshed because showing one panel replaces the other in the
			// shared slot.
			mToggleResourcesPanelAction.update();
			mToggleTasksPanelAction.update();
			mWorkflowPanel.getHandler().getPreferences().setTasksVisible(mSideBarSplitter.isRightComponentVisible());
		}
	}

	/**
	 * Resources counterpart of the tasks toggle. Before showing, it brings the resources panel up
	 * to date with the root handler and, when nested, with the current level.
	 */
	private class ToggleResourcesPanelAction extends AbstractAction {
		ToggleResourcesPanelAction() {
			putValue(NAME, Loc.translate("tgf.menu.hideresources"));
		}

		public void update() {
			if (mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mResourcesPanel) {
				putValue(NAME, Loc.translate("tgf.menu.hideresources"));
			} else {
				putValue(NAME, Loc.translate("tgf.menu.showresources"));
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (mSideBarSplitter.isRightComponentVisible() && mSideBarSplitter.getRightComponent() == mResourcesPanel) {
				mSideBarSplitter.setRightComponentVisible(false);
			} else {
				// Nested edits are written into their parent nodes before the panel reads the root
				// handler.
				doLaunch();
				mResourcesPanel.setSWFTContext(new WorkflowContext());
				mResourcesPanel.setSWFTHandler(mWorkflowPanels.get(0).getHandler(), "swft", getTicket().ShortName());
				// With only the root open, size is 1 and the root handler alone is set. With
				// levels 0..2 open, the handler at index 2 is also set, together with the path and
				// name of that level.
				if (mWorkflowPanels.size() > 1)
					mResourcesPanel.setSWFTHandler(mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler(), getWorkflowPath(), getWorkflowName());
				mSideBarSplitter.setRightComponent(mResourcesPanel);
				mSideBarSplitter.setRightComponentVisible(true);
			}
			mToggleResourcesPanelAction.update();
			mToggleTasksPanelAction.update();
			mWorkflowPanel.getHandler().getPreferences().setTasksVisible(mSideBarSplitter.isRightComponentVisible());
		}
	}

	/**
	 * Sticky-notes toggle. The new value goes to the top level.
	 * StickyNotesVisibilityChangedHandler, which listens on the top handler, then copies it to
	 * every lower level including the root.
	 */
	private class ToggleStickyNotesAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public ToggleStickyNotesAction() {
			putValue(NAME, Loc.translate("tgf.menu.hidestickynotes"));
		}

		public void update() {
			if (mWorkflowPanel.getHandler().areStickyNotesVisible()) {
				putValue(NAME, Loc.translate("tgf.menu.hidestickynotes"));
			} else {
				putValue(NAME, Loc.translate("tgf.menu.showstickynotes"));
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The current state is read from the root handler, which the change handler keeps
			// equal to the top level's. The negation is applied to the top level. Reading the root
			// again afterwards gives the new value for the label and the preference.
			mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().setStickyNotesVisible(!mWorkflowPanel.getHandler().areStickyNotesVisible());
			update();
			mWorkflowPanel.getHandler().getPreferences().setStickyNotesVisible(mWorkflowPanel.getHandler().areStickyNotesVisible());
		}
	}

	/**
	 * Grid-visibility toggle. It has a Cmd/Ctrl+quote shortcut and the same read-root, write-top
	 * pattern as the sticky-notes toggle, with GridVisibilityChangedHandler doing the copying.
	 */
	private class ToggleGridAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public ToggleGridAction() {
			putValue(NAME, Loc.translate("tgf.menu.hidegrid"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_QUOTE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		public void update() {
			if (mWorkflowPanel.getHandler().isGridVisible()) {
				putValue(NAME, Loc.translate("tgf.menu.hidegrid"));
			} else {
				putValue(NAME, Loc.translate("tgf.menu.showgrid"));
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().setGridVisible(!mWorkflowPanel.getHandler().isGridVisible());
			update();
			mWorkflowPanel.getHandler().getPreferences().setGridVisible(mWorkflowPanel.getHandler().isGridVisible());
		}
	}

	/**
	 * Snap-to-grid toggle. It is shown as a checkbox item, so update() sets SELECTED_KEY instead
	 * of swapping the name. Its shortcut is Cmd/Ctrl+Shift+quote.
	 */
	private class SnapToGridAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public SnapToGridAction() {
			putValue(NAME, Loc.translate("tgf.menu.snaptogrid"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_QUOTE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));
			putValue(SELECTED_KEY, Boolean.FALSE);
		}

		public void update() {
			if (mWorkflowPanel.getHandler().isSnapToGridEnabled()) {
				putValue(SELECTED_KEY, Boolean.TRUE);
			} else {
				putValue(SELECTED_KEY, Boolean.FALSE);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().setSnapToGridEnabled(!mWorkflowPanel.getHandler().isSnapToGridEnabled());
			update();
			mWorkflowPanel.getHandler().getPreferences().setSnapToGridEnabled(mWorkflowPanel.getHandler().isSnapToGridEnabled());
		}
	}

	/**
	 * Takes its menu name once from the root handler's ManagePP action. Each invocation goes to
	 * the handler of whichever level is on top at that moment.
	 */
	private class ManagePPAction extends AbstractAction {
		public ManagePPAction() {
			putValue(NAME, mWorkflowPanel.getHandler().getAction("SWFTHandler/ManagePP").getValue(NAME));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().getAction("SWFTHandler/ManagePP").actionPerformed(e);
		}
	}

	/**
	 * Same forwarding scheme as ManagePPAction, using the handler action named ModifyPPValues.
	 */
	private class ModifyPPValuesAction extends AbstractAction {
		public ModifyPPValuesAction() {
			putValue(NAME, mWorkflowPanel.getHandler().getAction("SWFTHandler/ModifyPPValues").getValue(NAME));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().getAction("SWFTHandler/ModifyPPValues").actionPerformed(e);
		}
	}

	/**
	 * Opens the parameters dialog with both the root handler and the current level's handler plus
	 * that level's path and name. It then gives the dialog a context for navigating levels.
	 */
	private class ManageWorkflowParametersAction extends AbstractAction {
		public ManageWorkflowParametersAction() {
			putValue(NAME, Loc.translate("tgf.wfp.caption.manageworkflowparameters"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			TGFS_TSWFTParametersDialog.showSWFTParametersDialog(TGFS_TSWFTTicketFrame.this, mWorkflowPanel.getHandler(), "swft", getTicket().ShortName(), mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler(), getWorkflowPath(), getWorkflowName());
			TGFS_TSWFTParametersDialog swftParametersDialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(TGFS_TSWFTTicketFrame.this);
			swftParametersDialog.setSWFTContext(new WorkflowContext());
			// Cmd/Ctrl+Z and Cmd/Ctrl+Shift+Z inside the dialog are bound to the frame's own undo
			// and redo. Edits made in the dialog are therefore undone through the top level's undo
			// manager, not a separate one.
			swftParametersDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke('Z', Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "undo");
			swftParametersDialog.getRootPane().getActionMap().put("undo", mUndoAction);
			swftParametersDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke('Z', Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK), "redo");
			swftParametersDialog.getRootPane().getActionMap().put("redo", mRedoAction);
		}
	}

	/**
	 * Runs doLaunch so nested levels are written back, then validates through the root handler at
	 * index 0. The path and name passed describe the level currently on top.
	 */
	private class ValidateWorkflowAction extends AbstractAction {
		public ValidateWorkflowAction() {
			putValue(NAME, Loc.translate("tgf.bswfedit.valid.ac") + "...");
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke('V', Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			doLaunch();
			TGFS_TSWFTValidateDialog.showSWFTValidateDialog(TGFS_TSWFTTicketFrame.this, mWorkflowPanels.get(0).getHandler(), getWorkflowPath(), getWorkflowName());
			TGFS_TSWFTValidateDialog.getSWFTValidateDialog(TGFS_TSWFTTicketFrame.this).setSWFTContext(new WorkflowContext());
		}
	}

	/**
	 * Convenience form with jobEnabled set to true.
	 */
	TGFS_TSWFTTicketFrame(PL_TProxyProvider proxyProvider) {
		this(true, proxyProvider);
	}

	/**
	 * Builds the whole window. The order matters: the root level entries come first, then actions
	 * and menus, then components, then preferences are applied, then labels are updated, and
	 * listeners are attached last.
	 */
	TGFS_TSWFTTicketFrame(boolean jobEnabled, PL_TProxyProvider proxyProvider) {
		if (proxyProvider == null) {
			throw new UnsupportedOperationException("Missing ProxyProvider");
		}

		Loc.addDatabase("tgf");
		Loc.addDatabase("tgc");

		setIconImage(BG_TImageIcon.LoadImageFor("ticket_new_16x16").getImage());
		// The close box is routed through CloseWindowHandler below, so unsaved changes can be
		// offered for saving instead of the window closing at once.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		// Registers the root level at index 0: its model, its panel, a null node, a fresh undo
		// manager and saved position 0.
		mModel = new TGFS_TNewTicketModel(TGFS_TNewTicketModel.sCtxNT, jobEnabled, proxyProvider);
		mWorkflowPanel = new TGFS_TSWFTPanel(mModel.iMain);
		mWorkflowPanel.setBorder(BorderFactory.createEmptyBorder());
		mModels.add(mModel);
		mNodes.add(null);
		mWorkflowPanels.add(mWorkflowPanel);
		mUndoManagers.add(new BG_TUndoManager());
		mSavedAtIndices.add(0);

		mEditAction = getCommandAction("edit");
		mEditAction.setHideActionText(true);
		mEditAction.putValue(NAME, Loc.translate("tgf.bswfedit.edit"));
		mEditAction.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		// The close action copies its name, command and accelerator from the model's Q action but
		// runs its own save-or-discard logic.
		CloseWindowAction mCloseWindowAction = new CloseWindowAction(mModel.GetAction("Q"));

		mTogglePropertiesDialogAction = new TogglePropertiesDialogAction();

		// The inspector is given a provider rather than a handler. The provider returns the top
		// level's handler each time it is asked, so the inspector follows level changes.
		Action mToggleInspector = TGFS_TSWFTTicketInspector.getToggleInspectorAction(this, new SWFTHandlerProvider());

		mFindAction = new SearchAction(true);
		mSearchAction = new SearchAction(false);

		JMenu mFileMenu = new JMenu(Loc.translate("tgf.men.File"));
		mFileMenu.add(mEditAction);
		mFileMenu.addSeparator();
		mFileMenu.add(new JMenuItem(mModel.GetAction("S")));
		mFileMenu.add(new JMenuItem(mModel.GetAction("SA")));
		mFileMenu.add(new ExportTicketAction());
		mFileMenu.addSeparator();
		mFileMenu.add(new JMenuItem(mCloseWindowAction));
		mFileMenu.addSeparator();
		mFileMenu.add(mTogglePropertiesDialogAction);
		mFileMenu.add(mToggleInspector);
		mFileMenu.addSeparator();
		mFileMenu.add(mFindAction);
		mFileMenu.add(mSearchAction);
		mFileMenu.addSeparator();
		mFileMenu.add(mWorkflowPanel.getHandler().getAction("WFHandler/Print"));
		// Cmd/Ctrl+Shift+F cancels the search. The false flag lets it act even when the search
		// field does not have focus.
		mFileMenu.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke('F', Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK), "cancelsearchaction");
		mFileMenu.getActionMap().put("cancelsearchaction", new CancelSearchAction(false));

		mDeleteAction = getCommandAction("delete");
		mDeleteAction.setHideActionText(true);
		mDeleteAction.putValue(NAME, Loc.translate("tgf.bswfedit.delete"));
		mDeleteAction.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

		mCutAction = getCommandAction(BG_TCommandAction.CUT_ACTION);
		mCutAction.setHideActionText(true);
		mCutAction.putValue(NAME, Loc.translate("tgf.bswfedit.cut"));
		mCutAction.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		mCopyAction = getCommandAction(BG_TCommandAction.COPY_ACTION);
		mCopyAction.setHideActionText(true);
		mCopyAction.putValue(NAME, Loc.translate("tgf.bswfedit.copy"));
		mCopyAction.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		mPasteAction = getCommandAction(BG_TCommandAction.PASTE_ACTION);
		mPasteAction.setHideActionText(true);
		mPasteAction.putValue(NAME, Loc.translate("tgf.bswfedit.paste"));
		mPasteAction.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		BG_TCommandAction mSelectAllAction = getCommandAction("selectall");
		mSelectAllAction.setHideActionText(true);
		mSelectAllAction.putValue(NAME, Loc.translate("tgf.men.selall"));
		mSelectAllAction.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		// Undo and redo actions are performed against our own undo managers.
		BG_TCommandAction mUndoCommand = getCommandAction("undo");
		mUndoCommand.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		// The command action carries only the accelerator for the menu. The root pane maps the
		// undo key to mUndoAction, which works on the top level's undo manager.
		getRootPane().getActionMap().put("undo", mUndoAction);

		BG_TCommandAction mRedoCommand = getCommandAction("redo");
		mRedoCommand.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));
		getRootPane().getActionMap().put("redo", mRedoAction);

		// On Mac the parent-level shortcut is Cmd+Up; elsewhere it is Alt+Up.
		int mask = BG_TSystem.MAC_OS_X ? Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() : InputEvent.ALT_DOWN_MASK;
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, mask), "openparentworkflow");
		getRootPane().getActionMap().put("openparentworkflow", mOpenParentAction);

		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke('H', Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK), "WFHandler/HorizontalDistributeSpace");
		// Bound here to the root handler's distribute actions. setLevelIndex and openChildWorkflow
		// rebind the same keys to the handler of the level being shown.
		getRootPane().getActionMap().put("WFHandler/HorizontalDistributeSpace", mWorkflowPanel.getHandler().getHorizontalDistributeSpaceAction());

		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke('V', Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK), "WFHandler/VerticalDistributeSpace");
		getRootPane().getActionMap().put("WFHandler/VerticalDistributeSpace", mWorkflowPanel.getHandler().getVerticalDistributeSpaceAction());

		JMenu mEditMenu = new JMenu(Loc.translate("tgf.men.Edit"));
		mEditMenu.add(mUndoCommand);
		mEditMenu.add(mRedoCommand);
		mEditMenu.addSeparator();
		mEditMenu.add(new JMenuItem(mCutAction));
		mEditMenu.add(new JMenuItem(mCopyAction));
		mEditMenu.add(new JMenuItem(mPasteAction));
		mEditMenu.addSeparator();
		mEditMenu.add(mSelectAllAction);
		mEditMenu.add(new JMenuItem(mDeleteAction));
		if (BG_TSystem.MAC_OS_X) {
			mEditMenu.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "delete");
			mEditMenu.getActionMap().put("delete", mDeleteAction);
		}

		mToggleFavoritesBarAction = new ToggleFavoritesBarAction();
		mToggleTasksPanelAction = new ToggleTasksPanelAction();
		mToggleResourcesPanelAction = new ToggleResourcesPanelAction();
		mToggleStickyNotesAction = new ToggleStickyNotesAction();
		mToggleGridAction = new ToggleGridAction();
		mSnapToGridAction = new SnapToGridAction();

		BG_TCommandAction zoomInCommand = getCommandAction("zoom in");
		zoomInCommand.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ADD, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		BG_TCommandAction zoomOutCommand = getCommandAction("zoom out");
		zoomOutCommand.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		BG_TCommandAction zoomToFitCommand = getCommandAction("zoom fit");
		zoomToFitCommand.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "zoom fit");
		getRootPane().getActionMap().put("zoom fit", getCommandAction("zoom fit"));

		BG_TCommandAction zoomToSelectionCommand = getCommandAction("zoom to selection");
		zoomToSelectionCommand.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		BG_TCommandAction actualSizeCommand = getCommandAction("actual size");
		actualSizeCommand.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.ALT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, InputEvent.ALT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "actual size");
		getRootPane().getActionMap().put("actual size", getCommandAction("actual size"));

		JMenu mViewMenu = new JMenu(Loc.translate("tgf.men.View"));
		mViewMenu.add(actualSizeCommand);
		mViewMenu.add(zoomInCommand);
		mViewMenu.add(zoomOutCommand);
		mViewMenu.add(zoomToFitCommand);
		mViewMenu.add(zoomToSelectionCommand);
		mViewMenu.addSeparator();
		mViewMenu.add(new JMenuItem(mToggleFavoritesBarAction));
		mViewMenu.add(new JMenuItem(mToggleTasksPanelAction));
		mViewMenu.add(new JMenuItem(mToggleResourcesPanelAction));
		mViewMenu.addSeparator();
		mViewMenu.add(new JMenuItem(mToggleStickyNotesAction));
		mViewMenu.addSeparator();
		mViewMenu.add(new JMenuItem(mToggleGridAction));
		mViewMenu.add(new JCheckBoxMenuItem(mSnapToGridAction));

		JMenu mAdvancedMenu = new JMenu(Loc.translate("tgf.men.Adv"));
		// Notification rules are listed only when GetLicense() returns a value other than 1. The
		// popup menu in ActionMenu applies the same check.
		if (TGFS_TNotificationModel.GetLicense() != 1) {
			JMenuItem mNotificationListener = mAdvancedMenu.add(mModel.iMain.GetNotificationListener());
			mNotificationListener.setText(Loc.translate("tgf.bswfedit.notifrules") + "...");
			mNotificationListener.setIcon(null);
			mAdvancedMenu.addSeparator();
		}
		mAdvancedMenu.add(new ManageWorkflowParametersAction());
		mAdvancedMenu.addSeparator();
		mAdvancedMenu.add(new ManagePPAction());
		mAdvancedMenu.add(new ModifyPPValuesAction());
		mAdvancedMenu.addSeparator();
		mAdvancedMenu.add(new ValidateWorkflowAction());

		JMenuBar mMenuBar = new JMenuBar();
		mMenuBar.add(mFileMenu);
		mMenuBar.add(mEditMenu);
		mMenuBar.add(mViewMenu);
		mMenuBar.add(mAdvancedMenu);
		// A Window menu is added only on Mac.
		if (BG_TSystem.MAC_OS_X) {
			mMenuBar.add(new BG_TWindowMenu());
		}

		setJMenuBar(mMenuBar);

		mPathBar = new TGFS_TSWFTPathBar();
		// The path bar stays hidden while only the root is open. openChildWorkflow shows it, and
		// setLevelIndex hides it again when it returns to level 0.
		mPathBar.setVisible(false);
		mPathBarSplitter = new JPanel(new BorderLayout());
		mPathBarSplitter.add(mPathBar, BorderLayout.NORTH);
		mPathBarSplitter.add(mWorkflowPanel, BorderLayout.CENTER);

		mTicketsPanel = new TGFS_TTicketBrowserPanel(TGFS_TTicketMonitor.getRegisteredInstance(proxyProvider));
		if (!BG_TSystem.MAC_OS_X) {
			mTicketsPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(SwingUtilities.LEFT));
		}

		mResourcesPanel = new TGFS_TSWFTResourcesPanel();
		if (!BG_TSystem.MAC_OS_X) {
			mResourcesPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(SwingUtilities.LEFT));
		}

		mSideBarSplitter = new BG_TSplitPane();
		mSideBarSplitter.setUI(new BG_TZeroWidthSplitPaneUI());
		mSideBarSplitter.setPreserveDividerLocation(true);
		mSideBarSplitter.setBorder(new EmptyBorder(0, 0, 0, 0));
		mSideBarSplitter.setContinuousLayout(true);
		// Resize weight 1.0 gives all extra width to the left side, the workflow, when the frame
		// grows, so the side panel keeps its width.
		mSideBarSplitter.setResizeWeight(1.0);
		mSideBarSplitter.setLeftComponent(mPathBarSplitter);
		mSideBarSplitter.setRightComponent(mTicketsPanel);
		// The right slot starts with the tickets panel, matching the tasks toggle's initial label.
		mSideBarSplitter.setPreferredRightComponentSize(mTicketsPanel.getPreferredSize().width);

		mFavoritesBar = new TGFS_TTicketFavoritesBar(TGFS_TTicketMonitor.getRegisteredInstance(proxyProvider));
		mFavoritesBar.setBackground(new Color(0.85490197F, 0.88235295F, 0.90588236F));
		mFavoritesBar.setBorder(new MatteBorder(0, 0, 1, 0, new Color(150, 154, 160)));
		mFavoritesBarSplitter = new JPanel(new BorderLayout());
		mFavoritesBarSplitter.add(mFavoritesBar, BorderLayout.NORTH);
		mFavoritesBarSplitter.add(mSideBarSplitter, BorderLayout.CENTER);

		mActionButton = new BG_TToolbarActionButton(new ActionMenu());
		mActionButton.setArrowPainted(true);
		mActionButton.setIcon(BG_TImageIcon.LoadImageFor("tool_action"));
		mActionButton.setText(Loc.translate("tgf.menu.tools"));
		mActionButton.setToolTipText(Loc.translate("tgf.tooltip.tools"));

		mDeleteButton = new BG_TToolbarIconButton(mDeleteAction);
		mDeleteButton.setIcon(BG_TImageIcon.LoadImageFor("tool_delete"));
		mDeleteButton.setToolTipText(Loc.translate("tgf.tooltip.delete"));

		JButton mZoomInButton = new BG_TToolbarIconButton(new BG_TActionAdapter(getCommandAction("zoom in"), Loc.translate("tgf.toolbar.ZOOM_IN"), BG_TImageIcon.LoadImageFor("zoom_in")));
		mZoomInButton.setToolTipText(Loc.translate("tgf.tooltip.zoomin"));

		JButton mZoomOutButton = new BG_TToolbarIconButton(new BG_TActionAdapter(getCommandAction("zoom out"), Loc.translate("tgf.toolbar.ZOOM_OUT"), BG_TImageIcon.LoadImageFor("zoom_out")));
		mZoomOutButton.setToolTipText(Loc.translate("tgf.tooltip.zoomout"));

		JButton mZoomFitButton = new BG_TToolbarIconButton(new BG_TActionAdapter(getCommandAction("zoom fit"), Loc.translate("tgf.toolbar.ZOOM_TO_FIT"), BG_TImageIcon.LoadImageFor("zoom_to_fit")));
		mZoomFitButton.setToolTipText(Loc.translate("tgf.tooltip.zoomtofit"));

		JButton mZoomToSelectionButton = new BG_TToolbarIconButton(new BG_TActionAdapter(getCommandAction("zoom to selection"), Loc.translate("tgf.toolbar.ZOOM_TO_SELECTION"), BG_TImageIcon.LoadImageFor("zoom_to_selection")));
		mZoomToSelectionButton.setToolTipText(Loc.translate("tgf.tooltip.zoomtoselection"));

		mToggleBrowser = new BG_TToolbarIconButton(new ToggleBrowserDialogAction());
		mToggleBrowser.setIcon(BG_TImageIcon.LoadImageFor("show_tickets"));
		mToggleBrowser.setToolTipText(Loc.translate("tgf.tooltip.showtickets"));

		JButton mToggleFavoritesButton = new BG_TToolbarIconButton(mToggleFavoritesBarAction);
		mToggleFavoritesButton.setIcon(BG_TImageIcon.LoadImageFor("show_favorites"));
		mToggleFavoritesButton.setToolTipText(Loc.translate("tgf.tooltip.togglefavorites"));
		// If the button reports its hideActionText client property as Boolean false, the property
		// is set to true and the button gets a fixed short caption.
		Object hideFavoritesActionText = mToggleFavoritesButton.getClientProperty("hideActionText");
		if (hideFavoritesActionText instanceof Boolean && !(Boolean) hideFavoritesActionText) {
			mToggleFavoritesButton.putClientProperty("hideActionText", Boolean.TRUE);
			mToggleFavoritesButton.setText(Loc.translate("tgf.tb.favorites"));
		}

		JButton mToggleTasksButton = new BG_TToolbarIconButton(mToggleTasksPanelAction);
		mToggleTasksButton.setIcon(BG_TImageIcon.LoadImageFor("show_defaults"));
		mToggleTasksButton.setToolTipText(Loc.translate("tgf.tooltip.toggletasks"));
		Object hideTasksActionText = mToggleTasksButton.getClientProperty("hideActionText");
		if (hideTasksActionText instanceof Boolean && !(Boolean) hideTasksActionText) {
			mToggleTasksButton.putClientProperty("hideActionText", Boolean.TRUE);
			mToggleTasksButton.setText(Loc.translate("tgf.tb.tasks"));
		}

		JButton mToggleResourcesButton = new BG_TToolbarIconButton(mToggleResourcesPanelAction);
		mToggleResourcesButton.setIcon(BG_TImageIcon.LoadImageFor("Resources_panel_toolbutton"));
		mToggleResourcesButton.setToolTipText(Loc.translate("tgf.tooltip.toggleresources"));
		Object hideResourcesActionText = mToggleResourcesButton.getClientProperty("hideActionText");
		if (hideResourcesActionText instanceof Boolean && !(Boolean) hideResourcesActionText) {
			mToggleResourcesButton.putClientProperty("hideActionText", Boolean.TRUE);
			mToggleResourcesButton.setText(Loc.translate("tgf.tb.resources"));
		}

		JToolBar mToolbar = new JToolBar();
		mToolbar.setLayout(new BoxLayout(mToolbar, BoxLayout.LINE_AXIS));
		mToolbar.setFloatable(false);
		mToolbar.setRollover(true);
		mToolbar.setFocusable(false);
		// The Mac and non-Mac layouts hold the same buttons in the same order. Mac adds 5-pixel
		// struts between buttons, and the glue pushes the panel toggles and browser button to the
		// right edge.
		if (BG_TSystem.MAC_OS_X) {
			mToolbar.add(mActionButton);
			mToolbar.addSeparator();
			mToolbar.add(mZoomInButton);
			mToolbar.add(Box.createHorizontalStrut(5));
			mToolbar.add(mZoomOutButton);
			mToolbar.add(Box.createHorizontalStrut(5));
			mToolbar.add(mZoomFitButton);
			mToolbar.add(Box.createHorizontalStrut(5));
			mToolbar.add(mZoomToSelectionButton);
			mToolbar.addSeparator();
			mToolbar.add(mDeleteButton);
			mToolbar.add(Box.createHorizontalGlue());
			mToolbar.add(mToggleResourcesButton);
			mToolbar.add(Box.createHorizontalStrut(5));
			mToolbar.add(mToggleTasksButton);
			mToolbar.addSeparator();
			mToolbar.add(mToggleBrowser);
		} else {
			mToolbar.add(mActionButton);
			mToolbar.addSeparator();
			mToolbar.add(mZoomInButton);
			mToolbar.add(mZoomOutButton);
			mToolbar.add(mZoomFitButton);
			mToolbar.add(mZoomToSelectionButton);
			mToolbar.addSeparator();
			mToolbar.add(mDeleteButton);
			mToolbar.add(Box.createHorizontalGlue());
			mToolbar.add(mToggleResourcesButton);
			mToolbar.add(mToggleTasksButton);
			mToolbar.addSeparator();
			mToolbar.add(mToggleBrowser);
		}

		BG_TToolbarContainer mToolbarContainer = new BG_TToolbarContainer(this, mToolbar);

		Container mContentPane = getContentPane();
		mContentPane.setLayout(new BorderLayout());
		mContentPane.add(mToolbarContainer, BorderLayout.NORTH);
		mContentPane.add(mFavoritesBarSplitter, BorderLayout.CENTER);

		getRootPane().setBorder(null);

		// These replace the command actions put under the same keys earlier, so zoom shortcuts
		// start out running the root handler's actions. Level changes rebind them again.
		getRootPane().getActionMap().put("zoom in", mWorkflowPanel.getHandler().getAction("WFHandler/ZoomIn"));
		getRootPane().getActionMap().put("zoom out", mWorkflowPanel.getHandler().getAction("WFHandler/ZoomOut"));
		getRootPane().getActionMap().put("zoom fit", mWorkflowPanel.getHandler().getAction("WFHandler/ZoomFit"));
		getRootPane().getActionMap().put("zoom to selection", mWorkflowPanel.getHandler().getAction("WFHandler/ZoomToSelection"));
		getRootPane().getActionMap().put("actual size", mWorkflowPanel.getHandler().getAction("WFHandler/ActualSize"));

		// All view state below comes from the root handler's preferences. It is applied before the
		// actions' update() calls so their labels match the restored state.
		TGFS_TSWFTPreferences preferences = mWorkflowPanel.getHandler().getPreferences();

		mFavoritesBar.setTickets(preferences.getFavorites());
		mFavoritesBar.setVisible(preferences.isFavoritesVisible());
		mSideBarSplitter.setRightComponentVisible(preferences.isTasksVisible());
		mTicketsPanel.setCustomTicketsVisible(preferences.isCustomTicketsVisible());
		mWorkflowPanel.getHandler().setStickyNotesVisible(preferences.isStickyNotesVisible());
		mWorkflowPanel.getHandler().setGridVisible(preferences.isGridVisible());
		mWorkflowPanel.getHandler().setSnapToGridEnabled(preferences.isSnapToGridEnabled());

		mToggleFavoritesBarAction.update();
		mToggleResourcesPanelAction.update();
		mToggleTasksPanelAction.update();
		mToggleStickyNotesAction.update();
		mToggleGridAction.update();
		mSnapToGridAction.update();

		setMinimumSize(new Dimension(640, 420));

		// The frame is packed first so the restored location and size are applied last and not
		// undone by pack.
		pack();
		BG_TSwingUtilities.restoreFrameLocationAndSize(this, preferences.getPreferredLocation(), preferences.getPreferredSize(), preferences.isMaximized());

		mTicketsPanel.requestFocusInWindow();

		mTaskNodeHandler = new TGFS_TSWFTTaskNodeHandler(mWorkflowPanel.getHandler());

		// for changes from outside:
		mModel.addPropertyChangeListener(new TicketNameChangedListener());
		// Ticket and name changes from outside the frame go through these two listeners. The
		// notification model's undoable edits go into the frame's undo stack.
		mModel.iMain.getOptionsModel().addTicketChangeListener(new TicketChangedHandler());
		mModel.iMain.getNotificationModel().addUndoableEditListener(mUndoableEditHandler);

		mWorkflowPanel.addLaunchListener(new LaunchHandler());
		// The dirty listener is attached only to the root handler. setDirty calls for every level
		// are made on the root handler, so the frame's dirty state follows that one flag.
		mWorkflowPanel.getHandler().addPropertyChangeListener(new TicketModifiedHandler());
		mWorkflowPanel.getHandler().addEditWFNodeListener(new EditWFNodeHandler());
		mWorkflowPanel.getHandler().addUndoableEditListener(mUndoableEditHandler);
		// The sticky-notes, grid, snap and task-node listeners belong to whichever level is shown.
		// openChildWorkflow and setLevelIndex detach them from the old handler and attach them to
		// the new one.
		mWorkflowPanel.getHandler().addPropertyChangeListener(mStickyNotesVisibilityChangedHandler);
		mWorkflowPanel.getHandler().addPropertyChangeListener(mGridVisibilityChangedHandler);
		mWorkflowPanel.getHandler().addPropertyChangeListener(mSnapToGridEnabledChangedHandler);
		mWorkflowPanel.getHandler().getPreferences().addPropertyChangeListener(mPreferencesChangedHandler);
		mWorkflowPanel.getHandler().addWFNodeListener(mTaskNodeHandler);

		mPathBar.addLevelListener(new LevelHandler());
		mFavoritesBar.addChangeListener(new FavoritesChangedHandler());
		mTicketsPanel.addPropertyChangeListener(new TasksPanelHandler());

		// Escape in the tickets panel, and the search field's own cancel, close the side panel
		// only while the search field has focus, because the flag passed is true.
		mTicketsPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "filterCanceledAction");
		mTicketsPanel.getActionMap().put("filterCanceledAction", new CancelSearchAction(true));
		mTicketsPanel.getSearchField().addCancelActionListener(new CancelSearchAction(true));

		addWindowListener(new CloseWindowHandler(mCloseWindowAction));

		// Cmd+Shift+F11 on Mac and Ctrl+Shift+F11 elsewhere trigger the debug action.
		int keyMask = BG_TUtils.RunningOnMac() ? InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK : InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK;
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, keyMask), sAcDbg1);
		getRootPane().getActionMap().put(sAcDbg1, new TKeyBAction(sAcDbg1));
	}

	/**
	 * Loads a ticket specification into the root model within the given job folder, then fills the
	 * tickets panel with every task action and every workflow application. The busy state is
	 * switched off in finally, even if loading throws.
	 */
	public void Set(BG_TJFRef aJobFolder, String aTicSpec) {
		BGUtilities.setGlobalBusyOn(getContentPane());
		try {
			mModel.Set(aJobFolder, aTicSpec);
			Vector mTasks = new Vector();
			TGFS_TActions.FillWithAllActions(mTasks, false);
			mTicketsPanel.setTasks(mTasks, aJobFolder);
			WFE_TApplication[] mApplications = WFE_TApplicationHandler.getApplications(false);
			mTicketsPanel.setWorkflowNodes(mApplications);
		} finally {
			BGUtilities.setGlobalBusyOff(getContentPane());
		}
	}

	void AddPropertyChangeListener(PropertyChangeListener aListener) {
		mModel.addPropertyChangeListener(aListener);
	}

	void RemovePropertyChangeListener(PropertyChangeListener aListener) {
		mModel.removePropertyChangeListener(aListener);
	}

	/**
	 * The ticket comes from the root model's GetResult, not from any nested level.
	 */
	AT_TTicket getTicket() {
		return mModel.GetResult();
	}

	/**
	 * Stores maximized state, size and location in the root preferences before BGFree, because
	 * BGFree nulls mWorkflowPanel and those preferences could not be reached afterwards.
	 */
	@Override
	public void dispose() {
		TGFS_TSWFTPreferences preferences = mWorkflowPanel.getHandler().getPreferences();
		preferences.setMaximized(getExtendedState() == JFrame.MAXIMIZED_BOTH);
		preferences.setPreferredSize(getSize());
		preferences.setPreferredLocation(getLocation());
		preferences.store();

		BGFree();
	}

	/**
	 * Releases the bars, the menu bar, the level panels, the content pane and the root model, then
	 * nulls the root references. super.dispose() runs the superclass method, not this class's
	 * override, so dispose and BGFree do not call each other in a loop.
	 */
	@Override
	public void BGFree() {
		System.out.println("NewTicketFrame->BGFree");
		if (mFavoritesBar != null) {
			mFavoritesBar.dispose();
			mFavoritesBar = null;
		}
		if (mTicketsPanel != null) {
			mTicketsPanel.dispose();
			mTicketsPanel = null;
		}
		if (getJMenuBar() != null) {
			BG_TFree.BGFree(getJMenuBar());
		}
		// The preferences listener is removed before mWorkflowPanel is nulled, because that
		// listener is reached only through the root handler.
		mWorkflowPanel.getHandler().getPreferences().removePropertyChangeListener(mPreferencesChangedHandler);
		setJMenuBar(null);
		// The loop stops before the last panel in the list, which is the one currently inside the
		// content pane handed to BG_TFree just after.
		for (int i = 0; i < mWorkflowPanels.size() - 1; i++) {
			mWorkflowPanels.get(i).BGFree();
		}
		BG_TFree.BGFree(getContentPane());
		mModel.BGFree();
		mWorkflowPanel = null;
		mModel = null;
		super.dispose();
	}

	String getTicketSpec() {
		return mModel.GetTicSpec();
	}

	TGFS_TSWFTPanel getSWFTPanel() {
		return mWorkflowPanel;
	}

	/**
	 * Returns to an ancestor level. For example, with levels 0, 1 and 2 open and levelIndex 0, it
	 * shows panel 0, writes levels 2 then 1 back into their nodes, frees those panels and trims
	 * every list to one entry. If levelIndex is already the top (2 here), it does nothing.
	 */
	private void setLevelIndex(int levelIndex) {
		if (levelIndex == mWorkflowPanels.size() - 1)
			return;
		mPathBar.setLevelCount(levelIndex + 1);

		TGFS_TSWFTPanel mOldWorkflowPanel = mWorkflowPanels.get(mWorkflowPanels.size() - 1);
		// The focus state is read before the old panel is removed, so focus can be moved to the
		// new view only when the user was working in the canvas.
		boolean mOldHasFocus = mOldWorkflowPanel.getHandler().getView().isFocusOwner();

		TGFS_TSWFTPanel mNewWorkflowPanel = mWorkflowPanels.get(levelIndex);
		mNewWorkflowPanel.setVisible(true);
		getRootPane().getActionMap().put("zoom in", mNewWorkflowPanel.getHandler().getAction("WFHandler/ZoomIn"));
		getRootPane().getActionMap().put("zoom out", mNewWorkflowPanel.getHandler().getAction("WFHandler/ZoomOut"));
		getRootPane().getActionMap().put("zoom fit", mNewWorkflowPanel.getHandler().getAction("WFHandler/ZoomFit"));
		getRootPane().getActionMap().put("zoom to selection", mNewWorkflowPanel.getHandler().getAction("WFHandler/ZoomToSelection"));
		getRootPane().getActionMap().put("actual size", mNewWorkflowPanel.getHandler().getAction("WFHandler/ActualSize"));
		getRootPane().getActionMap().put("WFHandler/HorizontalDistributeSpace", mNewWorkflowPanel.getHandler().getHorizontalDistributeSpaceAction());
		getRootPane().getActionMap().put("WFHandler/VerticalDistributeSpace", mNewWorkflowPanel.getHandler().getVerticalDistributeSpaceAction());

		mOldWorkflowPanel.getParent().remove(mOldWorkflowPanel);
		mPathBarSplitter.add(mNewWorkflowPanel, BorderLayout.CENTER);
		mPathBar.setVisible(levelIndex > 0);

		// Checks whether any level being closed holds undoable edits. If one does, the write-back
		// is recorded as one undoable change on the node at levelIndex + 1, the node that sits in
		// the level being returned to.
		boolean mUndoable = false;
		for (int i = levelIndex + 1; i < mUndoManagers.size(); i++) {
			BG_TUndoManager mUndoManager = mUndoManagers.get(i);
			if (mUndoManager.canUndo()) {
				mUndoable = true;
				break;
			}
		}

		TGFS_TBSTaskNode mNode = null;
		AT_TTicket mOldTicket = null;
		AT_TTicket mNewTicket = null;
		if (mUndoable) {
			mNode = mNodes.get(levelIndex + 1);
			// Snapshot of that node's ticket before the write-back loop changes it. The snapshot
			// after the loop is the redo state.
			mOldTicket = new AT_TTicket(mNode.getTicket(), true);
		}

		// Walks from the deepest level up, so a child's ticket is written into its node before the
		// level holding that node is launched and written in turn.
		for (int i = mWorkflowPanels.size() - 1; i > levelIndex; i--) {
			mWorkflowPanels.get(i).getHandler().launch();
			mNodes.get(i).setTicket(
					mModels.get(i).iMain.getOptionsModel().getCurrentTicket(),
					false,
					mNewWorkflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
			mWorkflowPanels.get(i).BGFree();
		}

		if (mUndoable) {
			mNewTicket = new AT_TTicket(mNode.getTicket(), true);
		}

		// All five lists are trimmed to levelIndex + 1 entries before the undoable edit is posted.
		// undoableEditHappened therefore adds it to the undo manager of the level now on top, and
		// the closed levels' managers are discarded.
		mWorkflowPanels.subList(levelIndex + 1, mWorkflowPanels.size()).clear();
		mModels.subList(levelIndex + 1, mModels.size()).clear();
		mNodes.subList(levelIndex + 1, mNodes.size()).clear();
		mUndoManagers.subList(levelIndex + 1, mUndoManagers.size()).clear();
		mSavedAtIndices.subList(levelIndex + 1, mSavedAtIndices.size()).clear();

		mPathBarSplitter.validate();

		if (mOldHasFocus) {
			mNewWorkflowPanel.getHandler().getView().requestFocusInWindow();
		}

		mOldWorkflowPanel.setVisible(false);
		mNewWorkflowPanel.repaint();

		mOldWorkflowPanel.getHandler().removePropertyChangeListener(mStickyNotesVisibilityChangedHandler);
		mOldWorkflowPanel.getHandler().removePropertyChangeListener(mGridVisibilityChangedHandler);
		mOldWorkflowPanel.getHandler().removePropertyChangeListener(mSnapToGridEnabledChangedHandler);
		mOldWorkflowPanel.getHandler().removeWFNodeListener(mTaskNodeHandler);

		mNewWorkflowPanel.getHandler().addPropertyChangeListener(mStickyNotesVisibilityChangedHandler);
		mNewWorkflowPanel.getHandler().addPropertyChangeListener(mGridVisibilityChangedHandler);
		mNewWorkflowPanel.getHandler().addPropertyChangeListener(mSnapToGridEnabledChangedHandler);
		mNewWorkflowPanel.getHandler().addWFNodeListener(mTaskNodeHandler);

		if (mUndoable) {
			TGFS_TChangeTicketEdit mUndoableEdit = new TGFS_TChangeTicketEdit(mNode, mOldTicket,
					mNewTicket);
			UndoableEditEvent mUndoableEditEvent = new UndoableEditEvent(mNode, mUndoableEdit);
			// Posting through the handler also marks the root as dirty and checks the saved
			// position of the level now on top.
			mUndoableEditHandler.undoableEditHappened(mUndoableEditEvent);
		}

		mUndoAction.updateUndoState();
		mRedoAction.updateRedoState();

		// Open helper windows are pointed at the level now shown. The validate, parameters and
		// parameter-values dialogs are retargeted only while visible, and the resources panel
		// whenever it exists.
		TGFS_TSWFTTicketInspector mInspector = TGFS_TSWFTTicketInspector.getSWFTTicketInspector(this);
		if (mInspector != null) {
			mInspector.setSWFTHandler(mNewWorkflowPanel.getHandler());
		}

		TGFS_TSWFTValidateDialog mValidateDialog = TGFS_TSWFTValidateDialog.getSWFTValidateDialog(this);
		if (mValidateDialog != null && mValidateDialog.isVisible()) {
			mValidateDialog.setSWFTHandler(mNewWorkflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}

		TGFS_TSWFTParametersDialog mParametersDialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(this);
		if (mParametersDialog != null && mParametersDialog.isVisible()) {
			mParametersDialog.setSWFTHandler(mNewWorkflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}

		TGFS_TSWFTParameterValuesDialog mParameterValuesDialog = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(this);
		if (mParameterValuesDialog != null && mParameterValuesDialog.isVisible()) {
			mParameterValuesDialog.setSWFTHandler(mNewWorkflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}

		if (mResourcesPanel != null) {
			mResourcesPanel.setSWFTHandler(mNewWorkflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}
	}

	/**
	 * Builds the path from the IDs of the open nodes. For example, nodes [null, id 3, id 7] give
	 * "swft/3/7". The root's null entry adds nothing.
	 */
	private String getWorkflowPath() {
		String mPath = "swft";
		Iterator<TGFS_TBSTaskNode> mIterator = mNodes.iterator();
		while (mIterator.hasNext()) {
			TGFS_TBSTaskNode mNode = mIterator.next();
			if (mNode != null) {
				mPath = mPath + "/" + mNode.getID();
			}
		}
		return mPath;
	}

	/**
	 * Same walk as getWorkflowPath, but with the root ticket's short name followed by each node's
	 * name, for example "Ticket/Step A/Sub B".
	 */
	private String getWorkflowName() {
		String mName = getTicket().ShortName();
		Iterator<TGFS_TBSTaskNode> mIterator = mNodes.iterator();
		while (mIterator.hasNext()) {
			TGFS_TBSTaskNode mNode = mIterator.next();
			if (mNode != null) {
				mName = mName + "/" + mNode.getName();
			}
		}
		return mName;
	}

	/**
	 * Opens the node's own ticket.
	 */
	private void openChildWorkflow(TGFS_TBSTaskNode aNode) {
		openChildWorkflow(aNode, aNode.getTicket());
	}

	/**
	 * Pushes a new level for the given node. It needs its own model sharing the root's job setting
	 * and proxy provider, a panel on that model, a copy of the ticket, and fresh undo state. The
	 * parent panel is hidden but kept in the list.
	 */
	private void openChildWorkflow(TGFS_TBSTaskNode aNode, AT_TTicket aTicket) {
		// The local mModel shadows the field, so the root model is reached through this.mModel
		// here and below.
		TGFS_TNewTicketModel mModel = new TGFS_TNewTicketModel(TGFS_TNewTicketModel.sCtxNT, this.mModel.IsJobEnabled(), this.mModel.iMain.GetProxyProvider());

		TGFS_TSWFTPanel mOldWorkflowPanel = mWorkflowPanels.get(mWorkflowPanels.size() - 1);
		boolean mOldHasFocus = mOldWorkflowPanel.getHandler().getView().isFocusOwner();

		TGFS_TSWFTPanel mNewWorkflowPanel = new TGFS_TSWFTPanel(mModel.iMain);
		mNewWorkflowPanel.setBorder(new EmptyBorder(0, 0, 0, 0));

		// The child starts with the parent's sticky-notes, grid and snap settings, so switching
		// levels does not change what the user sees.
		mNewWorkflowPanel.getHandler().setStickyNotesVisible(mOldWorkflowPanel.getHandler().areStickyNotesVisible());
		mNewWorkflowPanel.getHandler().setGridVisible(mOldWorkflowPanel.getHandler().isGridVisible());
		mNewWorkflowPanel.getHandler().setSnapToGridEnabled(mOldWorkflowPanel.getHandler().isSnapToGridEnabled());
		// The child's ancestor tags are the parent's ancestor tags plus the parent's own tags, so
		// they build up level by level.
		List mMarkTags = new ArrayList();
		mMarkTags.addAll(mOldWorkflowPanel.getHandler().getAncestorMarkTags());
		mMarkTags.addAll(mOldWorkflowPanel.getHandler().getMarkTags());
		mNewWorkflowPanel.getHandler().setAncestorMarkTags(mMarkTags);
		mNewWorkflowPanel.getModel().setSWFTModel(mOldWorkflowPanel.getModel());

		getRootPane().getActionMap().put("zoom in", mNewWorkflowPanel.getHandler().getAction("WFHandler/ZoomIn"));
		getRootPane().getActionMap().put("zoom out", mNewWorkflowPanel.getHandler().getAction("WFHandler/ZoomOut"));
		getRootPane().getActionMap().put("zoom fit", mNewWorkflowPanel.getHandler().getAction("WFHandler/ZoomFit"));
		getRootPane().getActionMap().put("zoom to selection", mNewWorkflowPanel.getHandler().getAction("WFHandler/ZoomToSelection"));
		getRootPane().getActionMap().put("actual size", mNewWorkflowPanel.getHandler().getAction("WFHandler/ActualSize"));
		getRootPane().getActionMap().put("WFHandler/HorizontalDistributeSpace", mNewWorkflowPanel.getHandler().getHorizontalDistributeSpaceAction());
		getRootPane().getActionMap().put("WFHandler/VerticalDistributeSpace", mNewWorkflowPanel.getHandler().getVerticalDistributeSpaceAction());

		// Each child handler gets its own edit listener, so nodes inside it can open deeper
		// levels, and it feeds the shared undo handler. It gets no dirty listener; dirty is set on
		// the root handler.
		mNewWorkflowPanel.getHandler().addEditWFNodeListener(new EditWFNodeHandler());
		mNewWorkflowPanel.getHandler().addUndoableEditListener(mUndoableEditHandler);

		mOldWorkflowPanel.getParent().remove(mOldWorkflowPanel);
		mPathBar.setVisible(true);
		mPathBarSplitter.add(mNewWorkflowPanel, BorderLayout.CENTER);

		// The model works on a copy made by UTL_TObjectCopier, not on the node's ticket object.
		// The node changes only when doLaunch or setLevelIndex writes the result back.
		AT_TTicket copyOfTicket = (AT_TTicket) UTL_TObjectCopier.Copy(aTicket);
		mModel.Set2(this.mModel.iMain.GetCurrJobFolder(), copyOfTicket);

		AT_TTicket mTicket = mModel.iMain.getOptionsModel().getCurrentTicket();
		TGF_TAbstractOptionsModel mOptionsModel = mNewWorkflowPanel.getModel();
		// Links the child ticket to the new panel's options model and makes the new model's
		// notification and task-step models follow it, as TicketChangedHandler does for the root.
		TGFS_TMainForFlowStep.LinkModel(mTicket, mOptionsModel, mModel.iMain.getDataInput());
		mModel.iMain.getOptionsModel().SetCurrentOptionsModel(mOptionsModel);
		mModel.iMain.getNotificationModel().SetCurrentTicket(mTicket);
		mModel.iMain.getTicketStepModel().SetCurrentTaskName(mTicket.TaskName());

		// The five lists grow together. The new level's saved position is 0, so it starts out
		// matching its empty undo manager.
		mModels.add(mModel);
		mWorkflowPanels.add(mNewWorkflowPanel);
		mNodes.add(aNode);
		mUndoManagers.add(new BG_TUndoManager());
		mSavedAtIndices.add(0);

		// The actions now reflect the new level's empty undo manager, so undo and redo are
		// disabled until an edit arrives.
		mUndoAction.updateUndoState();
		mRedoAction.updateRedoState();

		mPathBar.addLevel(aNode.getSmallImage(), aNode.getName());
		mPathBarSplitter.validate();

		// Privileges are copied from the parent, so every nested level has the rights the root
		// had.
		mNewWorkflowPanel.getHandler().setPrivileges(mOldWorkflowPanel.getHandler().getPrivileges());

		if (mOldHasFocus) {
			mNewWorkflowPanel.getHandler().getView().requestFocusInWindow();
		}

		mOldWorkflowPanel.setVisible(false);
		mNewWorkflowPanel.repaint();

		// The level-following listeners move from the hidden parent to the new child. Otherwise
		// changes in the child would not update the toggle actions or the task-node handler.
		mOldWorkflowPanel.getHandler().removePropertyChangeListener(mStickyNotesVisibilityChangedHandler);
		mOldWorkflowPanel.getHandler().removePropertyChangeListener(mGridVisibilityChangedHandler);
		mOldWorkflowPanel.getHandler().removePropertyChangeListener(mSnapToGridEnabledChangedHandler);
		mOldWorkflowPanel.getHandler().removeWFNodeListener(mTaskNodeHandler);

		mNewWorkflowPanel.getHandler().addPropertyChangeListener(mStickyNotesVisibilityChangedHandler);
		mNewWorkflowPanel.getHandler().addPropertyChangeListener(mGridVisibilityChangedHandler);
		mNewWorkflowPanel.getHandler().addPropertyChangeListener(mSnapToGridEnabledChangedHandler);
		mNewWorkflowPanel.getHandler().addWFNodeListener(mTaskNodeHandler);

		TGFS_TSWFTTicketInspector mInspector = TGFS_TSWFTTicketInspector.getSWFTTicketInspector(this);
		if (mInspector != null) {
			mInspector.setSWFTHandler(mNewWorkflowPanel.getHandler());
		}

		TGFS_TSWFTValidateDialog mValidateDialog = TGFS_TSWFTValidateDialog.getSWFTValidateDialog(this);
		if (mValidateDialog != null && mValidateDialog.isVisible()) {
			mValidateDialog.setSWFTHandler(mNewWorkflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}

		TGFS_TSWFTParametersDialog mParametersDialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(this);
		if (mParametersDialog != null && mParametersDialog.isVisible()) {
			mParametersDialog.setSWFTHandler(mNewWorkflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}

		TGFS_TSWFTParameterValuesDialog mParameterValuesDialog = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(this);
		if (mParameterValuesDialog != null && mParameterValuesDialog.isVisible()) {
			mParameterValuesDialog.setSWFTHandler(mNewWorkflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}

		if (mResourcesPanel != null) {
			mResourcesPanel.setSWFTHandler(mNewWorkflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}
	}

	/**
	 * Writes every nested level back into its parent, deepest first, stopping before index 0,
	 * which has no node. A copy of each level's current ticket is stored, with the root panel's
	 * structure-change privilege. With only the root open the loop does not run.
	 */
	private void doLaunch() {
		for (int i = mWorkflowPanels.size() - 1; i > 0; i--) {
			mWorkflowPanels.get(i).getHandler().launch();
			mNodes.get(i).setTicket(
					(AT_TTicket) UTL_TObjectCopier.Copy(mModels.get(i).iMain.getOptionsModel().getCurrentTicket()),
					false,
					mWorkflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
		}
	}

	/**
	 * Any launch on the root panel first writes nested levels back through doLaunch.
	 */
	private class LaunchHandler implements TGFS_TSWFTPanel.LaunchListener {
		public void launchPerformed(TGFS_TSWFTPanel.LaunchEvent launchEvent) {
			doLaunch();
		}
	}

	/**
	 * Mirrors the root handler's WFHandler/Dirty boolean into the frame's own dirty state.
	 */
	private class TicketModifiedHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			if ("WFHandler/Dirty".equals(event.getPropertyName())) {
				setDirty(((Boolean) event.getNewValue()).booleanValue());
			}
		}
	}

	/**
	 * Opens a child level when the user edits a task node in the current level. This happens only
	 * for task nodes without a smart ticket spec whose ticket's task name is swft and which have
	 * no referenced ticket spec.
	 */
	private class EditWFNodeHandler implements TGFS_TSWFTHandler.EditWFNodeListener {
		public void editWFNode(TGFS_TSWFTHandler.EditWFNodeEvent editWFNodeEvent) {
			WFE_TWFNode mWFNode = editWFNodeEvent.getWFNode();
			// A list iterator placed at the end and stepped back once returns the last panel, the
			// level on screen.
			TGFS_TSWFTPanel mWorkflowPanel = (TGFS_TSWFTPanel) mWorkflowPanels.listIterator(mWorkflowPanels.size()).previous();
			TGFS_TSWFTHandler mHandler = mWorkflowPanel.getHandler();
			if ((mHandler.isBSTaskNode(mWFNode)) && (!((TGFS_TBSTaskNode) mWFNode).hasSmartTicketSpec())) {
				BGUtilities.setGlobalBusyOn(TGFS_TSWFTTicketFrame.this);
				try {
					TGFS_TBSTaskNode mNode = (TGFS_TBSTaskNode) mWFNode;
					AT_TTicket mTicket = null;
					if (mNode.hasReferencedTicketSpec()) {
						try {
							// A load failure is printed and ignored, and the node's own ticket is
							// used instead.
							mTicket = TGFS_TTicket.LoadTicket(mNode.getTicket().Name());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (mTicket == null) {
						mTicket = mNode.getTicket();
					}
					if ("swft".equals(mTicket.TaskName()) && !mNode.hasReferencedTicketSpec()) {
						openChildWorkflow(mNode, mTicket);
					}
				} finally {
					BGUtilities.setGlobalBusyOff(TGFS_TSWFTTicketFrame.this);
				}
			}
		}
	}

	/**
	 * Context handed to the resources panel and dialogs so they can move between levels and
	 * request a write-back. Every call acts on this frame's current lists.
	 */
	private class WorkflowContext implements TGFS_ISWFTContext {
		/**
		 * Opens one level per path part. Each step looks up the ID in the level just opened, so
		 * "4/9" opens node 4 in the current level and then node 9 inside it.
		 */
		public void openChildWorkflow(String aIDs) {
			String[] mIDs = aIDs.split("/");
			for (int i = 0; i < mIDs.length; i++) {
				TGFS_TSWFTPanel mWorkflowPanel = (TGFS_TSWFTPanel) mWorkflowPanels.get(mWorkflowPanels.size() - 1);
				TGFS_TSWFTHandler mHandler = mWorkflowPanel.getHandler();
				TGFS_TBSTaskNode mNode = mHandler.getBSTaskNode(mIDs[i]);
				mHandler.setSelectedObjects(Collections.singleton(mNode));
				mHandler.ensureNodeIsVisible(mNode);
				TGFS_TSWFTTicketFrame.this.openChildWorkflow(mNode);
			}
		}

		/**
		 * Only the number of parts counts: a path with two parts such as "4/9" selects level index
		 * 1.
		 */
		public void openParentWorkflow(String aIDs) {
			String[] mIDs = aIDs.split("/");
			int mLevelIndex = mIDs.length - 1;
			setLevelIndex(mLevelIndex);
		}

		public void doLaunch() {
			TGFS_TSWFTTicketFrame.this.doLaunch();
		}
	}

	/**
	 * Clicking a path-bar entry returns to that level.
	 */
	private class LevelHandler implements BG_TPathBar.LevelListener {
		public void levelClicked(BG_TPathBar.LevelEvent mEvent) {
			setLevelIndex(mEvent.getLevelIndex());
		}
	}

	/**
	 * Stores changes to the tickets panel's custom-ticket visibility in the root preferences.
	 */
	private class TasksPanelHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals("customTicketsVisibility")) {
				mWorkflowPanel.getHandler().getPreferences().setCustomTicketsVisible(((Boolean) e.getNewValue()).booleanValue());
			}
		}
	}

	/**
	 * The browser dialog is created on first use with every task action and the root's current job
	 * folder. Later presses only toggle its visibility.
	 */
	private class ToggleBrowserDialogAction extends AbstractAction {
		ToggleBrowserDialogAction() {
			putValue(NAME, "Tickets");
		}

		public void actionPerformed(ActionEvent e) {
			if (mTicketBrowserDialog == null) {
				mTicketBrowserDialog = new TGFS_TTicketBrowserDialog(TGFS_TSWFTTicketFrame.this, TGFS_TTicketMonitor.getRegisteredInstance(mModel.iMain.GetProxyProvider()));
				Vector mTasks = new Vector();
				TGFS_TActions.FillWithAllActions(mTasks, false);
				mTicketBrowserDialog.SetTasks(mTasks, mModel.iMain.GetCurrJobFolder());
			}
			mTicketBrowserDialog.setVisible(!mTicketBrowserDialog.isVisible());
		}
	}

	/**
	 * Each change to the favorites bar is written to the root preferences.
	 */
	private class FavoritesChangedHandler implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			mWorkflowPanel.getHandler().getPreferences().setFavorites(mFavoritesBar.getTickets());
		}
	}

	/**
	 * The properties palette is created on first use, bound to the root's current ticket and to
	 * the shared undo handler. A hide listener refreshes this action's label even when the palette
	 * is closed by other means.
	 */
	private class TogglePropertiesDialogAction extends AbstractAction {
		public TogglePropertiesDialogAction() {
			putValue(NAME, Loc.translate("tgf.menu.showproperties"));
			putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		private void update() {
			if (mTicketPropertiesDialog != null && mTicketPropertiesDialog.isVisible()) {
				putValue(NAME, Loc.translate("tgf.menu.hideproperties"));
			} else {
				putValue(NAME, Loc.translate("tgf.menu.showproperties"));
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (mTicketPropertiesDialog == null) {
				mTicketPropertiesDialog = new TGFS_TTicketPropertiesPalette(TGFS_TSWFTTicketFrame.this);
				mTicketPropertiesDialog.setProxyProvider(mModel.iMain.GetProxyProvider());
				mTicketPropertiesDialog.setTicket(mModel.iMain.getOptionsModel().getCurrentTicket());
				mTicketPropertiesDialog.addUndoableEditListener(mUndoableEditHandler);
				mTicketPropertiesDialog.addComponentListener(new ComponentAdapter() {
					public void componentHidden(ComponentEvent e) {
						update();
					}
				});
			}
			mTicketPropertiesDialog.setVisible(!mTicketPropertiesDialog.isVisible());
			update();
		}
	}

	/**
	 * Always returns the top level's handler at the time of the call.
	 */
	private class SWFTHandlerProvider implements TGFS_ISWFTHandlerProvider {
		@Override
		public TGFS_TSWFTHandler getSWFTHandler() {
			return mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler();
		}
	}

	/**
	 * Moves up exactly one level. It does nothing when only the root is open.
	 */
	private class OpenParentAction extends AbstractAction {
		public OpenParentAction() {
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, BG_TSystem.MAC_OS_X ? Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() : InputEvent.ALT_DOWN_MASK));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (mWorkflowPanels.size() > 1) {
				setLevelIndex(mWorkflowPanels.size() - 2);
			}
		}
	}

	/**
	 * The tools popup is rebuilt each time it is about to open, so the license check runs and
	 * fresh action instances are created each time.
	 */
	private class ActionMenu extends JPopupMenu {
		public ActionMenu() {
			this.addPopupMenuListener(new PopupMenuListener() {
				public void popupMenuCanceled(PopupMenuEvent e) {
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				}

				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					removeAll();
					add(mModel.GetAction("S"));
					add(mModel.GetAction("SA"));
					add(new JPopupMenu.Separator());
					add(mDeleteAction);
					add(new JPopupMenu.Separator());
					if (TGFS_TNotificationModel.GetLicense() != 1) {
						JMenuItem mNotificationListener = add(mModel.iMain.GetNotificationListener());
						mNotificationListener.setText(Loc.translate("tgf.bswfedit.notifrules") + "...");
						mNotificationListener.setIcon(null);
						add(new JPopupMenu.Separator());
					}
					add(new ManageWorkflowParametersAction());
					add(new JPopupMenu.Separator());
					add(new ManagePPAction());
					add(new ModifyPPValuesAction());
					add(new JPopupMenu.Separator());
					add(new ValidateWorkflowAction());
				}
			});
		}
	}

	/**
	 * Menu and window-close path. If the root handler is dirty, it asks to save. Yes runs the
	 * model's SC action, No closes without saving, and any other answer leaves the window open. A
	 * clean frame closes at once.
	 */
	private class CloseWindowAction extends AbstractAction {

		CloseWindowAction(Action aAction) {
			putValue(NAME, aAction.getValue(NAME));
			putValue(ACTION_COMMAND_KEY, aAction.getValue(ACTION_COMMAND_KEY));
			putValue(ACCELERATOR_KEY, aAction.getValue(ACCELERATOR_KEY));
		}

		public void actionPerformed(ActionEvent event) {
			if (mWorkflowPanel.getHandler().isDirty()) {
				BG_TSaveChangesAlertDialog mDialog = new BG_TSaveChangesAlertDialog(TGFS_TSWFTTicketFrame.this);
				mDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				mDialog.setDocumentName(TGFS_TSWFTTicketFrame.this.getTitle());
				mDialog.pack();
				mDialog.setLocationRelativeTo(null);
				mDialog.setVisible(true);
				// The option is read after setVisible returns, and only YES and NO are acted on.
				BG_TOptionPane.Option mOption = mDialog.getOption();
				if (mOption.equals(BG_TOptionPane.Option.YES)) {
					Action mSaveAction = mModel.GetAction("SC");
					mSaveAction.actionPerformed(new ActionEvent(event.getSource(), event.getID(), (String) mSaveAction.getValue(Action.ACTION_COMMAND_KEY)));
				} else if (mOption.equals(BG_TOptionPane.Option.NO)) {
					TGFS_TSWFTTicketFrame.this.setVisible(false);
					TGFS_TSWFTTicketFrame.this.dispose();
				}
			} else {
				TGFS_TSWFTTicketFrame.this.setVisible(false);
				TGFS_TSWFTTicketFrame.this.dispose();
			}
		}
	}

	/**
	 * Routes the window's close box to the close action, giving the same save prompt as the menu
	 * command, because the default close operation does nothing.
	 */
	private class CloseWindowHandler extends WindowAdapter {

		private Action mCloseWindowAction;

		public CloseWindowHandler(Action aCloseWindowAction) {
			mCloseWindowAction = aCloseWindowAction;
		}

		public void windowClosing(WindowEvent e) {
			ActionEvent mEvent = new ActionEvent(e.getSource(), e.getID(), (String) mCloseWindowAction.getValue(Action.ACTION_COMMAND_KEY));
			mCloseWindowAction.actionPerformed(mEvent);
		}
	}

	/**
	 * True gives Find (Cmd/Ctrl+F), which clears the search text. False gives Search
	 * (Cmd/Ctrl+Alt+F), which keeps the text and selects it. Both put the tickets panel in the
	 * side slot and show it.
	 */
	private class SearchAction extends AbstractAction {

		private boolean mClearSearchState;

		public SearchAction(boolean aClearSearchState) {
			mClearSearchState = aClearSearchState;
			if (mClearSearchState) {
				putValue(NAME, Loc.translate("tgf.menu.find"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			} else {
				putValue(NAME, Loc.translate("tgf.menu.search"));
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
			}
		}

		public void actionPerformed(ActionEvent e) {
			// The tickets panel is placed in the slot even when it is visible, so it replaces a
			// resources panel shown there.
			mSideBarSplitter.setRightComponent(mTicketsPanel);
			if (!mSideBarSplitter.isRightComponentVisible()) {
				mSideBarSplitter.setRightComponent(mTicketsPanel);
				mSideBarSplitter.setRightComponentVisible(true);
				mToggleTasksPanelAction.update();
			}
			mTicketsPanel.requestFocusInWindow();
			if (mClearSearchState) {
				mTicketsPanel.getSearchField().setText("");
			} else {
				mTicketsPanel.getSearchField().selectAll();
			}
		}
	}

	/**
	 * Hides the side panel and returns focus to the root panel's view. It does nothing while the
	 * tasks-visible preference is true. With the focus flag set, it also does nothing unless the
	 * search field has focus.
	 */
	private class CancelSearchAction extends AbstractAction {

		private boolean mSearchFieldNeedsFocus;

		public CancelSearchAction(boolean aSearchFieldNeedsFocus) {
			mSearchFieldNeedsFocus = aSearchFieldNeedsFocus;
		}

		public void actionPerformed(ActionEvent e) {
			if (mWorkflowPanel.getHandler().getPreferences().isTasksVisible()) {
				return;
			}
			if (mSearchFieldNeedsFocus && !mTicketsPanel.getSearchField().isFocusOwner()) {
				return;
			}
			if (mSideBarSplitter.isRightComponentVisible()) {
				mSideBarSplitter.setRightComponentVisible(false);
				mToggleTasksPanelAction.update();
			}
			if (mWorkflowPanel != null) {
				mWorkflowPanel.getHandler().getView().requestFocusInWindow();
			}
		}
	}

	/**
	 * Adds each edit to the top level's undo manager and marks the root dirty.
	 */
	private class UndoableEditHandler implements UndoableEditListener {
		public void undoableEditHappened(UndoableEditEvent aUndoableEditEvent) {
			Integer mSavedAtIndex = (Integer) mSavedAtIndices.get(mSavedAtIndices.size() - 1);
			// If the saved position is ahead of the next-add position, the new edit will replace
			// the redo edits that led to the save. For example, saved at 3 after two undos
			// reporting 1: 3 > 1, so -1 is stored and undo or redo can no longer report the level
			// as saved.
			if (mSavedAtIndex.intValue() >= 0 && mSavedAtIndex.intValue() > mUndoManagers.get(mUndoManagers.size() - 1).getIndexOffNextAdd()) {
				mSavedAtIndices.set(mSavedAtIndices.size() - 1, -1);
			}
			mUndoManagers.get(mUndoManagers.size() - 1).addEdit(aUndoableEditEvent.getEdit());
			mUndoAction.updateUndoState();
			mRedoAction.updateRedoState();
			mWorkflowPanel.getHandler().setDirty(true);
		}
	}

	/**
	 * Undoes on the top level's manager. A failure is printed and the state refresh still runs.
	 * Afterwards the ticket counts as clean only if the manager's position equals the recorded
	 * saved position, for example saved 2 and position 2 after undo; -1 never matches.
	 */
	private class UndoAction extends AbstractAction {

		public UndoAction() {
			super(UIManager.getString("AbstractUndoableEdit.undoText"));
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent aE) {
			UndoManager mUndoManager = mUndoManagers.get(mUndoManagers.size() - 1);
			try {
				mUndoManager.undo();
			} catch (CannotUndoException aException) {
				System.out.println("Unable to undo: " + aException);
				aException.printStackTrace();
			}
			updateUndoState();
			mRedoAction.updateRedoState();
			Integer mSavedAtIndex = (Integer) mSavedAtIndices.get(mSavedAtIndices.size() - 1);
			if (mSavedAtIndex.intValue() >= 0 && mSavedAtIndex.equals(mUndoManagers.get(mUndoManagers.size() - 1).getIndexOffNextAdd())) {
				mWorkflowPanel.getHandler().setDirty(false);
			} else {
				mWorkflowPanel.getHandler().setDirty(true);
			}
			// Open helper dialogs are refreshed after the change. Hidden ones are left alone.
			TGFS_TSWFTValidateDialog mValidateDialog = TGFS_TSWFTValidateDialog.getSWFTValidateDialog(TGFS_TSWFTTicketFrame.this);
			if (mValidateDialog != null && mValidateDialog.isVisible()) {
				mValidateDialog.refresh();
			}
			TGFS_TSWFTParametersDialog mParametersDialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(TGFS_TSWFTTicketFrame.this);
			if (mParametersDialog != null && mParametersDialog.isVisible()) {
				mParametersDialog.refresh();
			}
			TGFS_TSWFTParameterValuesDialog mParameterValuesDialog = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(TGFS_TSWFTTicketFrame.this);
			if (mParameterValuesDialog != null && mParameterValuesDialog.isVisible()) {
				mParameterValuesDialog.refresh();
			}
		}

		/**
		 * Enables the action with the manager's presentation name when an undo is possible;
		 * otherwise disables it and resets the name to "Undo".
		 */
		protected void updateUndoState() {
			UndoManager mUndoManager = mUndoManagers.get(mUndoManagers.size() - 1);
			if (mUndoManager.canUndo()) {
				setEnabled(true);
				putValue(Action.NAME, mUndoManager.getUndoPresentationName());
			} else {
				setEnabled(false);
				putValue(Action.NAME, "Undo");
			}
		}
	}

	/**
	 * Mirror of UndoAction for redo. It uses the same saved-position check to decide the dirty
	 * flag and refreshes the same dialogs.
	 */
	private class RedoAction extends AbstractAction {

		public RedoAction() {
			super(UIManager.getString("AbstractUndoableEdit.redoText"));
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent aE) {
			UndoManager mUndoManager = mUndoManagers.get(mUndoManagers.size() - 1);
			try {
				mUndoManager.redo();
			} catch (CannotRedoException aException) {
				System.out.println("Unable to redo: " + aException);
				aException.printStackTrace();
			}
			updateRedoState();
			mUndoAction.updateUndoState();
			Integer mSavedAtIndex = (Integer) mSavedAtIndices.get(mSavedAtIndices.size() - 1);
			if (mSavedAtIndex.intValue() >= 0 && mSavedAtIndex.equals(mUndoManagers.get(mUndoManagers.size() - 1).getIndexOffNextAdd())) {
				mWorkflowPanel.getHandler().setDirty(false);
			} else {
				mWorkflowPanel.getHandler().setDirty(true);
			}
			TGFS_TSWFTValidateDialog mValidateDialog = TGFS_TSWFTValidateDialog.getSWFTValidateDialog(TGFS_TSWFTTicketFrame.this);
			if (mValidateDialog != null && mValidateDialog.isVisible()) {
				mValidateDialog.refresh();
			}
			TGFS_TSWFTParametersDialog mParametersDialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(TGFS_TSWFTTicketFrame.this);
			if (mParametersDialog != null && mParametersDialog.isVisible()) {
				mParametersDialog.refresh();
			}
			TGFS_TSWFTParameterValuesDialog mParameterValuesDialog = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(TGFS_TSWFTTicketFrame.this);
			if (mParameterValuesDialog != null && mParameterValuesDialog.isVisible()) {
				mParameterValuesDialog.refresh();
			}
		}

		protected void updateRedoState() {
			UndoManager mUndoManager = mUndoManagers.get(mUndoManagers.size() - 1);
			if (mUndoManager.canRedo()) {
				setEnabled(true);
				putValue(Action.NAME, mUndoManager.getRedoPresentationName());
			} else {
				setEnabled(false);
				putValue(Action.NAME, "Redo");
			}
		}
	}

	/**
	 * Handles root-model events. "tn" updates the title and icon unless the model's mode is
	 * sCtxHF. A save event records each level's current undo position as saved and clears dirty.
	 * Exceptions are printed and not passed on.
	 */
	private class TicketNameChangedListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			String mName = event.getPropertyName();
			try {
				if ("tn".equals(mName)) {
					if (mModel != null && !TGFS_TNewTicketModel.sCtxHF.equals(mModel.GetMode())) {
						setTitle((String) event.getNewValue());
						String mTicSpec = mModel.GetTicSpec();
						Image mImage = null;
						// The plain new-ticket icon is used when there is no spec or no job folder
						// can be derived from it; otherwise the job-ticket icon is used.
						if (mTicSpec == null || TGFS_TTicket.JobFolderFromTicketName(mTicSpec) == null) {
							mImage = BG_TImageIcon.LoadImageFor("ticket_new_16x16").getImage();
						} else {
							mImage = BG_TImageIcon.LoadImageFor("f_jtick").getImage();
						}
						setIconImage(mImage);
					}
				} else if ("SavePerformed".equals(mName) || "TM_SA".equals(mName)) {
					// Every level's position is recorded, not only the top's, so after returning
					// to a parent level its undo history also compares against the save.
					for (int i = 0; i < mSavedAtIndices.size(); i++) {
						mSavedAtIndices.set(i, mUndoManagers.get(i).getIndexOffNextAdd());
					}
					mWorkflowPanel.getHandler().setDirty(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles the root ticket changing. A null ticket clears the notification model's ticket. A
	 * swft ticket is linked to the root panel's options model. Any non-null ticket sets the title
	 * and the first path-bar entry.
	 */
	private class TicketChangedHandler implements TGFS_ITicketChangeListener {
		public TicketChangedHandler() {
			mModel.iMain.GetNotificationListener();
		}

		public void TicketChanged(AT_TTicket aTicket, TGF_TApplication aApp, String aSubId) {
			if (aTicket == null) {
				mModel.iMain.getNotificationModel().SetCurrentTicket(aTicket);
			} else {
				if (aTicket.TaskName().equals("swft")) {
					// This local mModel shadows the field inside the if block. At the debug-model
					// call after the block the name refers to the field again, and the second
					// local declared after it is a parameters model.
					TGF_TAbstractOptionsModel mModel = mWorkflowPanel.getModel();
					TGFS_TMainForFlowStep.LinkModel(aTicket, mModel, TGFS_TSWFTTicketFrame.this.mModel.iMain.getDataInput());
					TGFS_TSWFTTicketFrame.this.mModel.iMain.getOptionsModel().SetCurrentOptionsModel(mModel);
					TGFS_TSWFTTicketFrame.this.mModel.iMain.getNotificationModel().SetCurrentTicket(aTicket);
					TGFS_TSWFTTicketFrame.this.mModel.iMain.getTicketStepModel().SetCurrentTaskName(aTicket.TaskName());

					TGFS_TTicketPublicParametersModel mPublicParametersModel = TGFS_TSWFTTicketFrame.this.mModel.iMain.getOptionsModel().getPublicParametersModel();
					if (mPublicParametersModel != null) {
						mPublicParametersModel.setShowPublishableGroupPolicy(TGFS_TTicketPublicParametersModel.ShowPublishableGroupPolicy.Always);
					}
				}
				setTitle(aTicket.ShortName());
				mPathBar.setLevelName(0, aTicket.ShortName());
			}

			mModel.iMain.getDebugModel().SetCurrentTicket(aTicket);

			TGFS_TPublicParametersModel mModel = TGFS_TSWFTTicketFrame.this.mModel.iMain.getOptionsModel().getPublicParametersModel();
			// The public-parameters action is enabled only when a parameters model exists and has
			// at least one registered publishable.
			TGFS_TSWFTTicketFrame.this.mModel.iMain.GetPublicParametersAction().setEnabled(mModel != null && !mModel.getRegisteredPublishables().isEmpty());
		}
	}

	/**
	 * Reacts only to the Favorites property, pushing the new ticket list into the favorites bar.
	 */
	private class PreferencesChangedHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent aEvt) {
			if (aEvt.getPropertyName().equals("Favorites")) {
				Vector mFavorites = (Vector) aEvt.getNewValue();
				mFavoritesBar.setTickets(mFavorites);
			}
		}
	}

	/**
	 * Debug key action. When its command matches, it gives the debug listener a helper factory
	 * built on the proxy provider and the root handler, then forwards the event.
	 */
	private class TKeyBAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		TKeyBAction(String aCommand) {
			putValue(ACTION_COMMAND_KEY, aCommand);
		}

		public void actionPerformed(ActionEvent e) {
			if (sAcDbg1.equals(e.getActionCommand())) {
				TGFS_TDebugListener mDebugListener = mModel.iMain.GetDebugListener();
				TGFS_TSWFTHelperFactory mHelperFactory = new TGFS_TSWFTHelperFactory(mModel.iMain.GetProxyProvider());
				mDebugListener.setSWFTFactory(new TGFS_TMemorySWFTHelperFactory(mHelperFactory, mWorkflowPanel.getHandler()));
				mDebugListener.actionPerformed(e);
			}
		}
	}

	/**
	 * Listens on the top level's handler. When sticky-notes visibility changes there, it copies
	 * the new value to every lower level, indices 0 to size-2, and refreshes the toggle label.
	 * With only the root open the copy loop is skipped.
	 */
	private class StickyNotesVisibilityChangedHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			if ("stickyNotesVisible".equals(evt.getPropertyName())) {
				if (mWorkflowPanels.size() > 1) {
					for (int i = 0; i < mWorkflowPanels.size() - 1; i++) {
						mWorkflowPanels.get(i).getHandler().setStickyNotesVisible(((Boolean) evt.getNewValue()).booleanValue());
					}
				}
				mToggleStickyNotesAction.update();
			}
		}
	}

	/**
	 * Same scheme as the sticky-notes handler for the gridVisible property.
	 */
	private class GridVisibilityChangedHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			if ("gridVisible".equals(evt.getPropertyName())) {
				if (mWorkflowPanels.size() > 1) {
					for (int i = 0; i < mWorkflowPanels.size() - 1; i++) {
						mWorkflowPanels.get(i).getHandler().setGridVisible(((Boolean) evt.getNewValue()).booleanValue());
					}
				}
				mToggleGridAction.update();
			}
		}
	}

	/**
	 * Same scheme for the snapToGridEnabled property. Only the checkbox's selected state is
	 * refreshed.
	 */
	private class SnapToGridEnabledChangedHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			if ("snapToGridEnabled".equals(evt.getPropertyName())) {
				if (mWorkflowPanels.size() > 1) {
					for (int i = 0; i < mWorkflowPanels.size() - 1; i++) {
						mWorkflowPanels.get(i).getHandler().setSnapToGridEnabled(((Boolean) evt.getNewValue()).booleanValue());
					}
				}
				mSnapToGridAction.update();
			}
		}
	}

	/**
	 * Undoable record of a write-back from closed child levels into one task node. It holds the
	 * node's ticket snapshots from before and after the write-back.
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

		public String getPresentationName() {
			return Loc.translate("tgf.bswfedit.action.changeParameters");
		}

		/**
		 * super.undo() runs first, so AbstractUndoableEdit throws CannotUndoException when the
		 * edit is not undoable and the node is left untouched. Structure-change rights come from
		 * the root handler.
		 */
		public void undo() throws CannotUndoException {
			super.undo();
			mNode.setTicket(mOldTicket, false,
					mWorkflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
		}

		/**
		 * Same ordering as undo: super.redo() checks the state before the newer snapshot is put
		 * back into the node.
		 */
		public void redo() throws CannotRedoException {
			super.redo();
			mNode.setTicket(mNewTicket, false,
					mWorkflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
		}
	}
}
