/*
 * Provides a window for editing a workflow ticket whose task nodes can hold nested child
 * workflows, opened one level at a time below the root workflow. Five lists (models, panels, task
 * nodes, undo managers and saved positions) form a stack indexed by nesting level.
 * openChildWorkflow pushes an entry onto each list, while setLevelIndex writes the closed levels'
 * tickets back into their parent nodes and truncates all five; the last entry is the level on
 * screen. Every level sends its edits through one shared UndoableEditHandler, while the dirty flag
 * and the preferences live on the root panel's handler. Closing the window runs CloseWindowAction,
 * which may ask whether to save, and SaveAndCloseAction then runs the model's save action, reports
 * the result to the Delegate and frees the model.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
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
import com.ralletor.bg.core.server.ui.general.BG_TToolbarActionButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarContainer;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconButton;
import com.ralletor.bg.core.server.ui.general.BG_TWindowMenu;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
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
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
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
 * Opens at the root workflow only; the level lists start with one entry each, added near the end
 * of the constructor. Set loads the ticket into the root model.
 */
public class TGFS_TSWFTTicketSaveAndCloseFrame extends BG_TFrame implements BG_IFreeable {
	/**
	 * Root-level model. SaveAndCloseAction frees it and sets it to null, and
	 * TicketNameChangedListener checks for null before using it.
	 */
	private TGFS_TNewTicketModel mModel;
	/**
	 * Root-level panel. Its handler owns the dirty flag and the preferences for the whole frame,
	 * whichever level is shown. BGFree sets it to null.
	 */
	private TGFS_TSWFTPanel mWorkflowPanel;
	/**
	 * Entry i of each of the five level lists belongs to nesting level i. Entry 0 is the root, and
	 * the last entry is the level currently shown.
	 */
	private ArrayList<TGFS_TNewTicketModel> mModels = new ArrayList<TGFS_TNewTicketModel>();
	private ArrayList<TGFS_TSWFTPanel> mWorkflowPanels = new ArrayList<TGFS_TSWFTPanel>();
	/**
	 * Task node in the parent level that the level was opened from. Entry 0 is null because the
	 * root has no parent node, and getWorkflowPath and getWorkflowName skip it.
	 */
	private ArrayList<TGFS_TBSTaskNode> mNodes = new ArrayList<TGFS_TBSTaskNode>();
	/**
	 * One undo history per level. Undo and redo act only on the last manager, so edits made in a
	 * level are reachable only while that level is the deepest one open.
	 */
	private ArrayList<BG_TUndoManager> mUndoManagers = new ArrayList<BG_TUndoManager>();
	/**
	 * Undo position of each level at the last save, compared with getIndexOffNextAdd to decide
	 * cleanliness. It becomes -1 once a new edit discards the redo steps that held the saved
	 * state, and -1 matches no position.
	 */
	private ArrayList<Integer> mSavedAtIndices = new ArrayList<Integer>();
	private TGFS_TTicketFavoritesBar mFavoritesBar;
	private JPanel mFavoritesBarSplitter;
	private TGFS_TSWFTPathBar mPathBar;
	private JPanel mPathBarSplitter;
	private TGFS_TTicketBrowserPanel mTasksPanel;
	private BG_TSplitPane mTasksPanelSplitter;
	/**
	 * Created on the first use of ToggleBrowserDialogAction and reused afterwards.
	 */
	private TGFS_TTicketBrowserDialog mTicketBrowserDialog;
	private BG_TToolbarActionButton mActionButton;
	private JButton mDeleteButton;
	private JButton mToggleBrowser;
	private ToggleFavoritesBarAction mToggleFavoritesBarAction;
	private ToggleTasksPanelAction mToggleTasksPanelAction;
	private BG_TCommandAction mDeleteAction;
	private BG_TCommandAction mEditAction;
	private BG_TCommandAction mCutAction;
	private BG_TCommandAction mCopyAction;
	private BG_TCommandAction mPasteAction;
	private UndoAction mUndoAction = new UndoAction();
	private RedoAction mRedoAction = new RedoAction();
	private OpenParentAction mOpenParentAction = new OpenParentAction();
	/**
	 * One instance is registered on the handler of every level, so an edit from any panel lands in
	 * the manager that is last at that moment.
	 */
	private UndoableEditHandler mUndoableEditHandler = new UndoableEditHandler();
	/**
	 * Optional; when set, SaveAndCloseAction passes it the model's result.
	 */
	private Delegate iDelegate = null;

	/**
	 * Enables jobs for the model by passing true to the package constructor.
	 */
	public TGFS_TSWFTTicketSaveAndCloseFrame(final PL_TProxyProvider pProxyProvider) {
		this(true, pProxyProvider);
	}

	/**
	 * The build order matters: the root model and panel come first because the menus, key bindings
	 * and preferences below read from the root handler, and the listeners are attached only after
	 * the layout is packed and restored.
	 */
	TGFS_TSWFTTicketSaveAndCloseFrame(final boolean isJobEnabled, final PL_TProxyProvider pProxyProvider) {
		// A null provider is rejected before any component is created.
		if (pProxyProvider == null)
			throw new UnsupportedOperationException("Missing ProxyProvider");
		Loc.addDatabase("tgf");
		Loc.addDatabase("tgc");
		setIconImage(BG_TImageIcon.LoadImageFor("ticket_new_16x16").getImage());
		// Closing through the title bar does nothing by itself; CloseWindowHandler turns the event
		// into the close action, so a dirty ticket gets the save prompt.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);


		// Root model in the sCtxHF context; TicketNameChangedListener skips title updates in this
		// mode.
		mModel = new TGFS_TNewTicketModel(TGFS_TNewTicketModel.sCtxHF, isJobEnabled, pProxyProvider);

		// Get the action from the SWFT Panel for the inspector to add it to the menu
		mWorkflowPanel = new TGFS_TSWFTPanel(mModel.iMain);
		mWorkflowPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		// SWFTHandlerProvider is queried at call time, so the inspector follows the level that is
		// shown rather than staying on the root handler.
		Action toggleInspectorAction = TGFS_TSWFTTicketInspector.getToggleInspectorAction(this, new SWFTHandlerProvider());
	
		mEditAction = getCommandAction("edit");
		// setHideActionText keeps toolbar buttons built from this action icon-only, while menu
		// items still show the translated name set next.
		mEditAction.setHideActionText(true);
		mEditAction.putValue(Action.NAME, Loc.translate("tgf.bswfedit.edit"));
		// getMenuShortcutKeyMask yields Command on macOS and Control elsewhere, so this shortcut
		// is Cmd+O or Ctrl+O.
		mEditAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		// Only the action command key comes from the model's "QD" action. CloseWindowAction
		// decides for itself whether to prompt and then runs the "SC" action.
		Action saveAndCloseAction = new CloseWindowAction(mModel.GetAction("QD"));

		JMenu menu = new JMenu(Loc.translate("tgf.men.File"));
		menu.add(mEditAction);
		menu.addSeparator();
		menu.add(new JMenuItem(saveAndCloseAction));
		menu.addSeparator();
		menu.add(toggleInspectorAction);
		menu.addSeparator();
		menu.add(mWorkflowPanel.getHandler().getAction("WFHandler/Print"));

		mDeleteAction = getCommandAction("delete");
		mDeleteAction.setHideActionText(true);
		mDeleteAction.putValue(Action.NAME, Loc.translate("tgf.bswfedit.delete"));
		mDeleteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

		// Undo is menu-shortcut+Z, and redo adds Shift to the same key.
		mUndoAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mRedoAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		// Going up a level is Cmd+Up on macOS and Alt+Up elsewhere. OpenParentAction sets the same
		// stroke as its accelerator.
		int openParentWorkflowModifier = BG_TSystem.MAC_OS_X ? Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() : InputEvent.ALT_DOWN_MASK;
		// WHEN_IN_FOCUSED_WINDOW makes the binding fire whichever component in the frame has
		// focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, openParentWorkflowModifier), "openparentworkflow");
		getRootPane().getActionMap().put("openparentworkflow", mOpenParentAction);

		// These bindings start on the root handler's actions; setLevelIndex and openChildWorkflow
		// rebind the same names to the shown level's handler.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_H, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK), "WFHandler/HorizontalDistributeSpace");
		getRootPane().getActionMap().put("WFHandler/HorizontalDistributeSpace", mWorkflowPanel.getHandler().getHorizontalDistributeSpaceAction());
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK), "WFHandler/VerticalDistributeSpace");
		getRootPane().getActionMap().put("WFHandler/VerticalDistributeSpace", mWorkflowPanel.getHandler().getVerticalDistributeSpaceAction());

		// Cut, copy and paste follow the same pattern as edit and delete: icon-only on buttons, a
		// translated name in menus, and the usual X, C and V shortcuts.
		mCutAction = getCommandAction(BG_TCommandAction.CUT_ACTION);
		mCutAction.setHideActionText(true);
		mCutAction.putValue(Action.NAME, Loc.translate("tgf.bswfedit.cut"));
		mCutAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mCopyAction = getCommandAction(BG_TCommandAction.COPY_ACTION);
		mCopyAction.setHideActionText(true);
		mCopyAction.putValue(Action.NAME, Loc.translate("tgf.bswfedit.copy"));
		mCopyAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		mPasteAction = getCommandAction(BG_TCommandAction.PASTE_ACTION);
		mPasteAction.setHideActionText(true);
		mPasteAction.putValue(Action.NAME, Loc.translate("tgf.bswfedit.paste"));
		mPasteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		JMenu editMenu = new JMenu(Loc.translate("tgf.men.Edit"));
		editMenu.add(mUndoAction);
		editMenu.add(mRedoAction);
		editMenu.addSeparator();
		editMenu.add(new JMenuItem(mCutAction));
		editMenu.add(new JMenuItem(mCopyAction));
		editMenu.add(new JMenuItem(mPasteAction));
		editMenu.addSeparator();
		editMenu.add(new JMenuItem(mDeleteAction));

		mToggleFavoritesBarAction = new ToggleFavoritesBarAction();
		mToggleTasksPanelAction = new ToggleTasksPanelAction();

		BG_TCommandAction zoomInAction = getCommandAction("zoom in");
		zoomInAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ADD, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		BG_TCommandAction zoomOutAction = getCommandAction("zoom out");
		zoomOutAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		BG_TCommandAction zoomFitAction = getCommandAction("zoom fit");
		zoomFitAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		// VK_NUMPAD0 is a different key code from VK_0, so this second binding lets the keypad
		// zero trigger zoom fit as well.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "zoom fit");
		// This entry, and the one for "actual size" below, is replaced near the end of the
		// constructor by the root handler's own action.
		getRootPane().getActionMap().put("zoom fit", getCommandAction("zoom fit"));
		BG_TCommandAction zoomToSelectionAction = getCommandAction("zoom to selection");
		zoomToSelectionAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		BG_TCommandAction actualSizeAction = getCommandAction("actual size");
		actualSizeAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.ALT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, InputEvent.ALT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "actual size");
		getRootPane().getActionMap().put("actual size", getCommandAction("actual size"));

		JMenu viewMenu = new JMenu(Loc.translate("tgf.men.View"));
		viewMenu.add(actualSizeAction);
		viewMenu.add(zoomInAction);
		viewMenu.add(zoomOutAction);
		viewMenu.add(zoomFitAction);
		viewMenu.add(zoomToSelectionAction);
		viewMenu.addSeparator();
		viewMenu.add(new JMenuItem(mToggleFavoritesBarAction));
		viewMenu.add(new JMenuItem(mToggleTasksPanelAction));

		JMenu advMenu = new JMenu(Loc.translate("tgf.men.Adv"));
		// The notification rules entry is added only when GetLicense() is not 1; ActionMenu
		// applies the same test each time it opens.
		if (TGFS_TNotificationModel.GetLicense() != 1) {
			JMenuItem item = advMenu.add(mModel.iMain.GetNotificationListener());
			item.setText(Loc.translate("tgf.bswfedit.notifrules") + "...");
			item.setIcon(null);
			advMenu.addSeparator();
		}
		advMenu.add(new ManageWorkflowParametersAction());
		advMenu.addSeparator();
		advMenu.add(new ManagePPAction());
		advMenu.add(new ModifyPPValuesAction());
		advMenu.addSeparator();
		advMenu.add(new ValidateWorkflowAction());

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		menuBar.add(editMenu);
		menuBar.add(viewMenu);
		menuBar.add(advMenu);

		// The Window menu is added only on macOS.
		if (BG_TSystem.MAC_OS_X) {
			menuBar.add(new BG_TWindowMenu());
		}
		setJMenuBar(menuBar);

		// Stays hidden until a child level opens. mPathBarSplitter keeps the path bar at the top
		// and the shown panel in the center, and level changes swap only that center component.
		mPathBar = new TGFS_TSWFTPathBar();
		mPathBar.setVisible(false);
		mPathBarSplitter = new JPanel(new BorderLayout());
		mPathBarSplitter.setBorder(new MatteBorder(0, 0, 1, 0, new Color(150, 154, 160)));
		mPathBarSplitter.add(mPathBar, BorderLayout.NORTH);
		mPathBarSplitter.add(mWorkflowPanel, BorderLayout.CENTER);

		// Tasks panel and favorites bar are both built on the ticket monitor registered for this
		// provider.
		mTasksPanel = new TGFS_TTicketBrowserPanel(TGFS_TTicketMonitor.getRegisteredInstance(pProxyProvider));
		mTasksPanelSplitter = new BG_TSplitPane();
		// The left separator line on the tasks panel is drawn only outside macOS.
		if (!BG_TSystem.MAC_OS_X) {
			mTasksPanel.setBorder(new MatteBorder(0, 1, 0, 0, new Color(150, 154, 160)));
		}
		mTasksPanelSplitter.setUI(new BG_TZeroWidthSplitPaneUI());
		mTasksPanelSplitter.setBorder(new EmptyBorder(0, 0, 0, 0));
		mTasksPanelSplitter.setContinuousLayout(true);
		// A resize weight of 1.0 gives all extra width to the left side, so resizing the frame
		// widens the workflow area and keeps the tasks panel width.
		mTasksPanelSplitter.setResizeWeight(1.0);
		mTasksPanelSplitter.setLeftComponent(mPathBarSplitter);
		mTasksPanelSplitter.setRightComponent(mTasksPanel);

		mFavoritesBar = new TGFS_TTicketFavoritesBar(TGFS_TTicketMonitor.getRegisteredInstance(pProxyProvider));
		mFavoritesBar.setBackground(new Color(218, 225, 231));
		mFavoritesBar.setBorder(new MatteBorder(0, 0, 1, 0, new Color(150, 154, 160)));
		mFavoritesBarSplitter = new JPanel(new BorderLayout());
		mFavoritesBarSplitter.add(mFavoritesBar, BorderLayout.NORTH);
		mFavoritesBarSplitter.add(mTasksPanelSplitter, BorderLayout.CENTER);

		// The tools button opens an ActionMenu, which rebuilds its items every time it is shown.
		mActionButton = new BG_TToolbarActionButton(new ActionMenu());
		mActionButton.setArrowPainted(true);
		mActionButton.setIcon(BG_TImageIcon.LoadImageFor("tool_action"));
		mActionButton.setText(Loc.translate("tgf.menu.tools"));
		mActionButton.setToolTipText(Loc.translate("tgf.tooltip.tools"));

		mDeleteButton = new BG_TToolbarIconButton(mDeleteAction);
		mDeleteButton.setIcon(BG_TImageIcon.LoadImageFor("tool_delete"));
		mDeleteButton.setToolTipText(Loc.translate("tgf.tooltip.delete"));

		JButton zoomIn = new BG_TToolbarIconButton(getCommandAction("zoom in"));
		zoomIn.setIcon(BG_TImageIcon.LoadImageFor("zoom_in"));
		zoomIn.setToolTipText(Loc.translate("tgf.tooltip.zoomin"));
		JButton zoomOut = new BG_TToolbarIconButton(getCommandAction("zoom out"));
		zoomOut.setIcon(BG_TImageIcon.LoadImageFor("zoom_out"));
		zoomOut.setToolTipText(Loc.translate("tgf.tooltip.zoomout"));
		JButton zoomFit = new BG_TToolbarIconButton(getCommandAction("zoom fit"));
		zoomFit.setIcon(BG_TImageIcon.LoadImageFor("zoom_to_fit"));
		zoomFit.setToolTipText(Loc.translate("tgf.tooltip.zoomtofit"));

		mToggleBrowser = new BG_TToolbarIconButton(new ToggleBrowserDialogAction());
		mToggleBrowser.setIcon(BG_TImageIcon.LoadImageFor("show_tickets"));
		mToggleBrowser.setToolTipText(Loc.translate("tgf.tooltip.showtickets"));

		JButton toggleFavoritesButton = new BG_TToolbarIconButton(mToggleFavoritesBarAction);
		toggleFavoritesButton.setIcon(BG_TImageIcon.LoadImageFor("show_favorites"));
		toggleFavoritesButton.setToolTipText(Loc.translate("tgf.tooltip.togglefavorites"));
		// When the button reports hideActionText as false, it is switched to true and given a
		// fixed short label, so the changing show/hide name of the action does not appear as
		// toolbar text. A null or non-Boolean value leaves the button unchanged.
		Object value = toggleFavoritesButton.getClientProperty("hideActionText");
		if (value != null && value instanceof Boolean && !(Boolean) value) {
			toggleFavoritesButton.putClientProperty("hideActionText", true);
			toggleFavoritesButton.setText(Loc.translate("tgf.tb.favorites"));
		}
		JButton toggleTasksButton = new BG_TToolbarIconButton(mToggleTasksPanelAction);
		toggleTasksButton.setIcon(BG_TImageIcon.LoadImageFor("show_defaults"));
		toggleTasksButton.setToolTipText(Loc.translate("tgf.tooltip.toggletasks"));
		value = toggleTasksButton.getClientProperty("hideActionText");
		if (value != null && value instanceof Boolean && !(Boolean) value) {
			toggleTasksButton.putClientProperty("hideActionText", true);
			toggleTasksButton.setText(Loc.translate("tgf.tb.tasks"));
		}

		// Horizontal glue pushes the toggle buttons to the right edge. The macOS branch also puts
		// 5-pixel struts between neighbouring buttons.
		JToolBar toolBar = new JToolBar();
		toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.LINE_AXIS));
		toolBar.setFloatable(false);
		toolBar.setRollover(true);
		toolBar.setFocusable(false);
		if (BG_TSystem.MAC_OS_X) {
			toolBar.add(mActionButton);
			toolBar.addSeparator();
			toolBar.add(zoomIn);
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.add(zoomOut);
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.add(zoomFit);
			toolBar.addSeparator();
			toolBar.add(mDeleteButton);
			toolBar.add(Box.createHorizontalGlue());
			toolBar.add(toggleFavoritesButton);
			toolBar.add(Box.createHorizontalStrut(5));
			toolBar.add(toggleTasksButton);
			toolBar.addSeparator();
			toolBar.add(mToggleBrowser);
		} else {
			toolBar.add(mActionButton);
			toolBar.addSeparator();
			toolBar.add(zoomIn);
			toolBar.add(zoomOut);
			toolBar.add(zoomFit);
			toolBar.addSeparator();
			toolBar.add(mDeleteButton);
			toolBar.add(Box.createHorizontalGlue());
			toolBar.add(toggleFavoritesButton);
			toolBar.add(toggleTasksButton);
			toolBar.addSeparator();
			toolBar.add(mToggleBrowser);
		}

		// Pushes level 0 onto the five lists. Its node is null, and its saved position 0 marks the
		// fresh undo manager as clean.
		mModels.add(mModel);
		mNodes.add(null);
		mWorkflowPanels.add(mWorkflowPanel);
		mUndoManagers.add(new BG_TUndoManager());
		mSavedAtIndices.add(0);

		// The toolbar is wrapped in BG_TToolbarContainer before it goes to the top of the content
		// pane.
		BG_TToolbarContainer toolBarContainer = new BG_TToolbarContainer(this, toolBar);

		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		c.add(toolBarContainer, BorderLayout.NORTH);
		c.add(mFavoritesBarSplitter, BorderLayout.CENTER);

		getRootPane().setBorder(null);

		// Overrides the command-action entries put in earlier for these names, so the zoom keys
		// reach the root handler until another level is shown.
		getRootPane().getActionMap().put("zoom in", mWorkflowPanel.getHandler().getAction("WFHandler/ZoomIn"));
		getRootPane().getActionMap().put("zoom out", mWorkflowPanel.getHandler().getAction("WFHandler/ZoomOut"));
		getRootPane().getActionMap().put("zoom fit", mWorkflowPanel.getHandler().getAction("WFHandler/ZoomFit"));
		getRootPane().getActionMap().put("zoom to selection", mWorkflowPanel.getHandler().getAction("WFHandler/ZoomToSelection"));
		getRootPane().getActionMap().put("actual size", mWorkflowPanel.getHandler().getAction("WFHandler/ActualSize"));

		// Favorites, panel visibility and window geometry come from the root handler's stored
		// preferences; dispose and the toggle actions write them back.
		TGFS_TSWFTPreferences preferences = mWorkflowPanel.getHandler().getPreferences();

		mFavoritesBar.setTickets(preferences.getFavorites());
		mFavoritesBar.setVisible(preferences.isFavoritesVisible());
		mTasksPanelSplitter.setRightComponentVisible(preferences.isTasksVisible());
		mTasksPanel.setCustomTicketsVisible(preferences.isCustomTicketsVisible());
		// Menu labels are refreshed after the stored visibility is applied, so they read "hide" or
		// "show" to match.
		mToggleFavoritesBarAction.update();
		mToggleTasksPanelAction.update();

		// The minimum size is set and the frame packed before the stored location and size are
		// applied, so restoring starts from a valid layout.
		setMinimumSize(new Dimension(640, 420));
		pack();

		BG_TSwingUtilities.restoreFrameLocationAndSize(this, preferences.getPreferredLocation(), preferences.getPreferredSize(), preferences.isMaximized());

		mTasksPanel.requestFocusInWindow();

		// Only the root panel's handler gets TicketModifiedHandler and the preferences listener.
		// Child panels get just the edit-node and undoable-edit listeners when they are opened.
		mPathBar.addLevelListener(new LevelHandler());
		addWindowListener(new CloseWindowHandler(saveAndCloseAction));
		mModel.iMain.getOptionsModel().addTicketChangeListener(new TicketChangedHandler());
		mModel.addPropertyChangeListener(new TicketNameChangedListener());
		mWorkflowPanel.getHandler().addPropertyChangeListener(new TicketModifiedHandler());
		mWorkflowPanel.getHandler().addEditWFNodeListener(new EditWFNodeHandler());
		mWorkflowPanel.getHandler().addUndoableEditListener(mUndoableEditHandler);
		// A failure while registering the preferences listener is printed and does not stop
		// construction; favorites then no longer follow outside preference changes.
		try {
			mWorkflowPanel.getHandler().getPreferences().addPropertyChangeListener(new PreferencesChangedHandler());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		mWorkflowPanel.addLaunchListener(new LaunchHandler());
		mFavoritesBar.addChangeListener(new FavoritesChangedHandler());
		mTasksPanel.addPropertyChangeListener(new TasksPanelHandler());
	}

	/**
	 * Shows the busy indicator, loads the folder and ticket into the root model, then fills the
	 * tasks panel with every action and the workflow applications.
	 */
	public void Set(BG_TJFRef pFolder, AT_TTicket pTic) {
		BGUtilities.setGlobalBusyOn(getContentPane());
		try {
			mModel.Set(pFolder, pTic);

			Vector vTasks = new Vector();
			TGFS_TActions.FillWithAllActions(vTasks, false);
			mTasksPanel.setTasks(vTasks, pFolder);

			WFE_TApplication[] UIapps = WFE_TApplicationHandler.getApplications(false);
			mTasksPanel.setWorkflowNodes(UIapps);
		}
		finally {
			// Runs in finally, so the busy indicator is cleared even when loading throws.
			BGUtilities.setGlobalBusyOff(getContentPane());
		}
	}

	/**
	 * Pass null to stop result callbacks.
	 */
	public void setDelegate(Delegate pDelegate) {
		iDelegate = pDelegate;
	}

	/**
	 * The listener is attached to the root model, so it hears the same "tn" and save events as
	 * TicketNameChangedListener.
	 */
	void AddPropertyChangeListner(PropertyChangeListener pListener) {
		mModel.addPropertyChangeListener(pListener);
	}

	/**
	 * Always reads the root model's current ticket, even while a child level is shown.
	 */
	AT_TTicket getTicket() {
		return mModel.iMain.getOptionsModel().getCurrentTicket();
	}

	/**
	 * Saves the window state into the root preferences and stores them before BGFree frees the
	 * components, because the preferences are reached through the root panel, which BGFree drops.
	 */
	public void dispose() {
		TGFS_TSWFTPreferences preferences = mWorkflowPanel.getHandler().getPreferences();
		// Records only whether the frame is maximized in both directions; the size and location
		// saved next are the current bounds either way.
		preferences.setMaximized(getExtendedState() == MAXIMIZED_BOTH);
		preferences.setPreferredSize(getSize());
		preferences.setPreferredLocation(getLocation());
		preferences.store();
		BGFree();
	}

	@Override
	public void setVisible(boolean b) {		
		super.setVisible(b);
	}

	/**
	 * The null checks let a second call skip the favorites bar and tasks panel. The menu bar and
	 * content pane are freed each time.
	 */
	public void BGFree() {
		System.out.println("NewTicketFrame->BGFree");
		if (mFavoritesBar != null) {
			mFavoritesBar.dispose();
			mFavoritesBar = null;
		}
		if (mTasksPanel != null) {
			mTasksPanel.dispose();
			mTasksPanel = null;
		}
		if (getJMenuBar() != null) {
			BG_TFree.BGFree(getJMenuBar());
		}
		setJMenuBar(null);
		BG_TFree.BGFree(getContentPane());
		mWorkflowPanel = null;
		// Calls super.dispose rather than dispose, which would re-enter this method through the
		// override above.
		super.dispose();
	}

	String getTicketSpec() {
		return mModel.GetTicSpec();
	}

	/**
	 * Returns to the level pLevelIndex and closes every deeper level. Example: with levels 0..3
	 * open, clicking index 1 shows panel 1, launches panels 3 and then 2, writes their tickets
	 * into nodes 3 and 2, and truncates the lists to two entries.
	 */
	private void setLevelIndex(int pLevelIndex) {
		// Choosing the level already shown changes nothing.
		if (pLevelIndex == mWorkflowPanels.size() - 1) {
			return; // same level
		}

		// Cuts the path bar down to the levels that stay open.
		mPathBar.setLevelCount(pLevelIndex + 1);

		TGFS_TSWFTPanel currentWorkflowPanel = mWorkflowPanels.get(mWorkflowPanels.size() - 1);
		// Focus is read before the panel is removed, so it can be moved to the target panel
		// afterwards.
		boolean hadInputFocus = currentWorkflowPanel.getHandler().getView().isFocusOwner();

		// reconnect panel
		TGFS_TSWFTPanel workflowPanel = mWorkflowPanels.get(pLevelIndex);
		// openChildWorkflow hid this panel when it opened its child.
		workflowPanel.setVisible(true);

		getRootPane().getActionMap().put("zoom in", workflowPanel.getHandler().getAction("WFHandler/ZoomIn"));
		getRootPane().getActionMap().put("zoom out", workflowPanel.getHandler().getAction("WFHandler/ZoomOut"));
		getRootPane().getActionMap().put("zoom fit", workflowPanel.getHandler().getAction("WFHandler/ZoomFit"));
		getRootPane().getActionMap().put("zoom to selection", workflowPanel.getHandler().getAction("WFHandler/ZoomToSelection"));
		getRootPane().getActionMap().put("actual size", workflowPanel.getHandler().getAction("WFHandler/ActualSize"));
		getRootPane().getActionMap().put("WFHandler/HorizontalDistributeSpace", workflowPanel.getHandler().getHorizontalDistributeSpaceAction());
		getRootPane().getActionMap().put("WFHandler/VerticalDistributeSpace", workflowPanel.getHandler().getVerticalDistributeSpaceAction());

		// Swaps the shown panel in the center of mPathBarSplitter.
		currentWorkflowPanel.getParent().remove(currentWorkflowPanel);
		mPathBarSplitter.add(workflowPanel, BorderLayout.CENTER);
		// The path bar is shown only below the root.
		mPathBar.setVisible(pLevelIndex > 0);

		// undo enabled in a closed child level -> create history item
		boolean undoManagerCreated = false;
		// Checks whether any level about to be closed has undoable edits. Their histories are
		// discarded below, so one edit on the target level stands in for them.
		for (int i = pLevelIndex + 1; i < mUndoManagers.size(); i++) {
			BG_TUndoManager undoManager = mUndoManagers.get(i);
			if (undoManager.canUndo()) {
				undoManagerCreated = true;
				break;
			}
		}

		TGFS_TBSTaskNode currentNode = null;
		AT_TTicket oldTicket = null;
		AT_TTicket newTicket = null;

		// Only the direct child of the target level is captured, because its node lies in the
		// target level's workflow.
		if (undoManagerCreated) {
			currentNode = mNodes.get(pLevelIndex + 1);
			// Taken before write-back, so it holds the node's ticket as it was before the closed
			// levels are launched.
			oldTicket = new AT_TTicket(currentNode.getTicket(), true);
		}

		// go back to parent workflow
		for (int i = mWorkflowPanels.size() - 1; i > pLevelIndex; i--) {
			// Deepest level first, so each node is updated before its parent level is launched in
			// the next iteration.
			mWorkflowPanels.get(i).getHandler().launch();
			// Uses the privileges of the target panel's handler for every closed node.
			mNodes.get(i).setTicket(mModels.get(i).iMain.getOptionsModel().getCurrentTicket(), false, workflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
		}

		// Taken after the write-back loop, so it holds the ticket the closed levels produced.
		if (undoManagerCreated) {
			newTicket = new AT_TTicket(currentNode.getTicket(), true);
		}

		// All five lists are cut back to the same length, which keeps index i pointing at the same
		// level in each.
		mWorkflowPanels.subList(pLevelIndex + 1, mWorkflowPanels.size()).clear();
		mModels.subList(pLevelIndex + 1, mModels.size()).clear();
		mNodes.subList(pLevelIndex + 1, mNodes.size()).clear();
		mUndoManagers.subList(pLevelIndex + 1, mUndoManagers.size()).clear();
		mSavedAtIndices.subList(pLevelIndex + 1, mSavedAtIndices.size()).clear();

		// The layout is validated after the panel swap and before focus is requested, so the new
		// view can take focus.
		mPathBarSplitter.validate();
		if (hadInputFocus) {
			workflowPanel.getHandler().getView().requestFocusInWindow();
		}
		currentWorkflowPanel.setVisible(false);
		workflowPanel.repaint();

		// Sent through mUndoableEditHandler, which records it on the target level's manager (now
		// last) and marks the workflow dirty.
		if (undoManagerCreated) {
			ChangeTicketEdit2 edit = new ChangeTicketEdit2(currentNode, oldTicket, newTicket);
			UndoableEditEvent editEvent = new UndoableEditEvent(currentNode, edit);
			mUndoableEditHandler.undoableEditHappened(editEvent);
		}

		// The inspector is retargeted to the shown handler. The other dialogs are retargeted only
		// when they are visible.
		TGFS_TSWFTTicketInspector swftTicketInspector = TGFS_TSWFTTicketInspector.getSWFTTicketInspector(this);
		if (swftTicketInspector != null) {
			swftTicketInspector.setSWFTHandler(workflowPanel.getHandler());
		}
		TGFS_TSWFTValidateDialog swftValidateDialog = TGFS_TSWFTValidateDialog.getSWFTValidateDialog(this);
		if (swftValidateDialog != null && swftValidateDialog.isVisible()) {
			swftValidateDialog.setSWFTHandler(workflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}
		TGFS_TSWFTParametersDialog swftParametersDialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(this);
		if (swftParametersDialog != null && swftParametersDialog.isVisible()) {
			swftParametersDialog.setSWFTHandler(workflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}
		TGFS_TSWFTParameterValuesDialog swftParameterValuesDialog = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(this);
		if (swftParameterValuesDialog != null && swftParameterValuesDialog.isVisible()) {
			swftParameterValuesDialog.setSWFTHandler(workflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}
	}

	/**
	 * Joins the IDs of the open nodes after "swft", skipping the null root entry. Example: nodes
	 * [null, a, b] give "swft/a/b"; WorkflowContext.openParentWorkflow maps such a path back to a
	 * level index.
	 */
	private String getWorkflowPath() {
		String path = "swft";
		for (TGFS_TBSTaskNode node : mNodes) {
			if (node != null) {
				path += "/" + node.getID();
			}
		}
		return path;
	}

	/**
	 * Builds a display path from the root ticket's short name followed by the name of each open
	 * node. Example: [null, A, B] gives "root/A/B" for a root named "root".
	 */
	private String getWorkflowName() {
		String name = getTicket().ShortName();
		for (TGFS_TBSTaskNode node : mNodes) {
			if (node != null) {
				name += "/" + node.getName();
			}
		}
		return name;
	}

	/**
	 * Checks every level except the shown one. A level counts as clean when its saved position is
	 * not negative and equals its manager's next-add index. With only one level the loop is empty
	 * and the result is true.
	 */
	private boolean areParentLevelsClean() {
		for (int i = 0; i < mUndoManagers.size() - 1; i++) {
			Integer savedAtIndex = mSavedAtIndices.get(i);
			if (savedAtIndex < 0 || !savedAtIndex.equals(mUndoManagers.get(i).getIndexOffNextAdd())) {
				return false;
			}
		}
		return true;
	}

	private void openChildWorkflow(TGFS_TBSTaskNode pTaskNode) {
		openChildWorkflow(pTaskNode, pTaskNode.getTicket());
	}

	/**
	 * Pushes a new level for pTaskNode, shows it in place of the current panel and points the
	 * shared key bindings and the dialogs at it.
	 */
	private void openChildWorkflow(TGFS_TBSTaskNode pTaskNode, AT_TTicket pTicket) {
		// The child model uses the sCtxNT context and takes the job flag and proxy provider of the
		// root model.
		TGFS_TNewTicketModel tmpModel = new TGFS_TNewTicketModel(TGFS_TNewTicketModel.sCtxNT, mModel.IsJobEnabled(), mModel.iMain.GetProxyProvider());
		TGFS_TSWFTPanel oldPanel = mWorkflowPanels.get(mWorkflowPanels.size() - 1);
		boolean hadInputFocus = oldPanel.getHandler().getView().isFocusOwner();
		TGFS_TSWFTPanel workflowPanel = new TGFS_TSWFTPanel(tmpModel.iMain);
		workflowPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		// The child receives the ancestor mark tags of the current level plus that level's own
		// tags, so tags accumulate down the chain of levels.
		ArrayList markTags = new ArrayList();
		markTags.addAll(oldPanel.getHandler().getAncestorMarkTags());
		markTags.addAll(oldPanel.getHandler().getMarkTags());
		workflowPanel.getHandler().setAncestorMarkTags(markTags);
		// Links the child's options model to the parent panel's model.
		workflowPanel.getModel().setSWFTModel(oldPanel.getModel());

		getRootPane().getActionMap().put("zoom in", workflowPanel.getHandler().getAction("WFHandler/ZoomIn"));
		getRootPane().getActionMap().put("zoom out", workflowPanel.getHandler().getAction("WFHandler/ZoomOut"));
		getRootPane().getActionMap().put("zoom fit", workflowPanel.getHandler().getAction("WFHandler/ZoomFit"));
		getRootPane().getActionMap().put("zoom to selection", workflowPanel.getHandler().getAction("WFHandler/ZoomToSelection"));
		getRootPane().getActionMap().put("actual size", workflowPanel.getHandler().getAction("WFHandler/ActualSize"));
		getRootPane().getActionMap().put("WFHandler/HorizontalDistributeSpace", workflowPanel.getHandler().getHorizontalDistributeSpaceAction());
		getRootPane().getActionMap().put("WFHandler/VerticalDistributeSpace", workflowPanel.getHandler().getVerticalDistributeSpaceAction());

		// Only these two listeners go on a child handler: the edit-node listener opens deeper
		// levels, and the shared undo handler records edits and sets the root dirty flag.
		workflowPanel.getHandler().addEditWFNodeListener(new EditWFNodeHandler());
		workflowPanel.getHandler().addUndoableEditListener(mUndoableEditHandler);

		oldPanel.getParent().remove(oldPanel);
		mPathBar.setVisible(true);
		mPathBarSplitter.add(workflowPanel, BorderLayout.CENTER);

		// The child model is given what UTL_TObjectCopier.Copy returns for pTicket, not pTicket
		// itself; the node gets a new ticket only on write-back.
		AT_TTicket ticket = (AT_TTicket) UTL_TObjectCopier.Copy(pTicket);
		tmpModel.Set2(mModel.iMain.GetCurrJobFolder(), ticket);
		AT_TTicket currentTicket = tmpModel.iMain.getOptionsModel().getCurrentTicket();
		TGF_TAbstractOptionsModel optionsModel = workflowPanel.getModel();
		// Binds the ticket to the child panel's options model and to the child's notification and
		// step models, the same steps TicketChangedHandler runs for the root.
		TGFS_TMainForFlowStep.LinkModel(currentTicket, optionsModel, tmpModel.iMain.getDataInput());
		tmpModel.iMain.getOptionsModel().setCurrentOptionsModel(optionsModel);
		tmpModel.iMain.getNotificationModel().SetCurrentTicket(currentTicket);
		tmpModel.iMain.getTicketStepModel().SetCurrentTaskName(currentTicket.TaskName());
		// Pushes one entry onto each of the five lists, so every list again has one entry per open
		// level.
		mModels.add(tmpModel);
		mWorkflowPanels.add(workflowPanel);
		mNodes.add(pTaskNode);
		mUndoManagers.add(new BG_TUndoManager());
		// Position 0 treats the new level's empty history as clean.
		mSavedAtIndices.add(0);
		// The last manager is now the new empty one, so the Undo and Redo entries are refreshed to
		// match it.
		mUndoAction.updateUndoState();
		mRedoAction.updateRedoState();

		mPathBar.addLevel(pTaskNode.getSmallImage(), pTaskNode.getName());

		mPathBarSplitter.validate();
		// The child inherits the privileges of the parent panel's handler.
		workflowPanel.getHandler().setPrivileges(oldPanel.getHandler().getPrivileges());
		if (hadInputFocus) {
			workflowPanel.getHandler().getView().requestFocusInWindow();
		}
		oldPanel.setVisible(false);
		workflowPanel.repaint();

		TGFS_TSWFTTicketInspector swftTicketInspector = TGFS_TSWFTTicketInspector.getSWFTTicketInspector(this);
		if (swftTicketInspector != null) {
			swftTicketInspector.setSWFTHandler(workflowPanel.getHandler());
		}
		TGFS_TSWFTValidateDialog swftValidateDialog = TGFS_TSWFTValidateDialog.getSWFTValidateDialog(this);
		if (swftValidateDialog != null && swftValidateDialog.isVisible()) {
			swftValidateDialog.setSWFTHandler(workflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}
		TGFS_TSWFTParametersDialog swftParametersDialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(this);
		if (swftParametersDialog != null && swftParametersDialog.isVisible()) {
			swftParametersDialog.setSWFTHandler(workflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}
		TGFS_TSWFTParameterValuesDialog swftParameterValuesDialog = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(this);
		if (swftParameterValuesDialog != null && swftParameterValuesDialog.isVisible()) {
			swftParameterValuesDialog.setSWFTHandler(workflowPanel.getHandler(), getWorkflowPath(), getWorkflowName());
		}
	}

	/**
	 * Runs the save-and-close path directly when the root handler is clean. When it is dirty, a
	 * prompt decides: yes saves and closes, no hides and disposes without saving, and any other
	 * answer leaves the window open.
	 */
	private class CloseWindowAction extends AbstractAction {
		CloseWindowAction(Action pSaveAndCloseAction) {
			putValue(Action.NAME, Loc.translate("tgf.caption.CLOSE"));
			// The command key is the one from the model's "QD" action.
			putValue(Action.ACTION_COMMAND_KEY, pSaveAndCloseAction.getValue(Action.ACTION_COMMAND_KEY));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Reads the root handler's flag, which child-level edits also set.
			if (mWorkflowPanel.getHandler().isDirty()) {
				BG_TSaveChangesAlertDialog dlg = new BG_TSaveChangesAlertDialog(TGFS_TSWFTTicketSaveAndCloseFrame.this);
				dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				dlg.setDocumentName(getTitle());

				dlg.pack();
				// A null argument to setLocationRelativeTo centers the dialog on the screen.
				dlg.setLocationRelativeTo(null);
				dlg.setVisible(true);

				BG_TOptionPane.Option option = dlg.getOption();
				if (option.equals(BG_TOptionPane.Option.YES)) {
					Action saveAndCloseAction = new SaveAndCloseAction(mModel.GetAction("SC"));
					saveAndCloseAction.actionPerformed(new ActionEvent(evt.getSource(), evt.getID(), (String) saveAndCloseAction.getValue(Action.ACTION_COMMAND_KEY)));
				} else if (option.equals(BG_TOptionPane.Option.NO)) {
					// The model's save action is skipped on this path.
					TGFS_TSWFTTicketSaveAndCloseFrame.this.setVisible(false);
					TGFS_TSWFTTicketSaveAndCloseFrame.this.dispose();
				}
			} else {
				// A new SaveAndCloseAction is built for each close, wrapping the model's "SC"
				// action. The event keeps the source and ID of the original but carries the
				// command of "SC".
				Action saveAndCloseAction = new SaveAndCloseAction(mModel.GetAction("SC"));
				saveAndCloseAction.actionPerformed(new ActionEvent(evt.getSource(), evt.getID(), (String) saveAndCloseAction.getValue(Action.ACTION_COMMAND_KEY)));
			}
		}
	}

	/**
	 * Makes the title-bar close button behave like the close menu item, which DO_NOTHING_ON_CLOSE
	 * in the constructor allows.
	 */
	private class CloseWindowHandler extends WindowAdapter {
		private Action mCloseWindowAction;

		public CloseWindowHandler(final Action pAction) {
			mCloseWindowAction = pAction;
		}

		@Override
		public void windowClosing(final WindowEvent evt) {
			// The window event's ID, WINDOW_CLOSING, is passed through as the action event ID.
			ActionEvent ae = new ActionEvent(evt.getSource(), evt.getID(), (String) mCloseWindowAction.getValue(Action.ACTION_COMMAND_KEY));
			mCloseWindowAction.actionPerformed(ae);
		}
	}

	/**
	 * Saves the tasks panel's custom-ticket visibility to the root preferences whenever the panel
	 * reports it.
	 */
	private class TasksPanelHandler implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent pEvent) {
			if (pEvent.getPropertyName().equals("customTicketsVisibility")) {
				mWorkflowPanel.getHandler().getPreferences().setCustomTicketsVisible((Boolean) pEvent.getNewValue());
			}
		}
	}

	/**
	 * One undo step that stands for all changes made inside a closed child level. Undo puts the
	 * node's earlier ticket back and redo restores the later one.
	 */
	private class ChangeTicketEdit2 extends AbstractUndoableEdit {
		private TGFS_TBSTaskNode mNode;
		private AT_TTicket mOldTicket;
		private AT_TTicket mNewTicket;

		public ChangeTicketEdit2(TGFS_TBSTaskNode pNode, AT_TTicket pOldTicket, AT_TTicket pNewTicket) {
			mNode = pNode;
			mOldTicket = pOldTicket;
			mNewTicket = pNewTicket;
		}

		@Override
		public String getPresentationName() {
			return Loc.translate("tgf.bswfedit.action.changeParameters");
		}

		@Override
		public void undo() throws CannotUndoException {
			// super.undo throws CannotUndoException when the edit is not undoable, before the
			// ticket is touched; redo behaves the same way.
			super.undo();
			mNode.setTicket(mOldTicket, false, mWorkflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			mNode.setTicket(mNewTicket, false, mWorkflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
		}
	}

	/**
	 * Passes the root handler's "WFHandler/Dirty" value on to the frame's setDirty.
	 */
	private class TicketModifiedHandler implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent pEvent) {
			if ("WFHandler/Dirty".equals(pEvent.getPropertyName())) {
				// The value is cast to Boolean without a check.
				setDirty((Boolean) pEvent.getNewValue());
			}
		}
	}

	/**
	 * Opens a child level when a task node of the shown panel is edited and that node has no smart
	 * ticket spec.
	 */
	private class EditWFNodeHandler implements TGFS_TSWFTHandler.EditWFNodeListener {
		@Override
		public void editWFNode(TGFS_TSWFTHandler.EditWFNodeEvent pEvent) {
			WFE_TWFNode node = pEvent.getWFNode();

			// only handle nodes of the panel that is currently shown (the last panel on the stack)
			if (mWorkflowPanels.listIterator(mWorkflowPanels.size()).previous().getHandler().isBSTaskNode(node)) {
				if (!((TGFS_TBSTaskNode) node).hasSmartTicketSpec()) {
					// The busy indicator covers loading and opening and is cleared in finally.
					BGUtilities.setGlobalBusyOn(TGFS_TSWFTTicketSaveAndCloseFrame.this);
					try {
						TGFS_TBSTaskNode taskNode = (TGFS_TBSTaskNode) node;

						AT_TTicket ticket = null;

						// try to load referenced ticket
						if (taskNode.hasReferencedTicketSpec()) {
							// A failed load is printed, and the node's own ticket is used as the
							// fallback.
							try {
								ticket = TGFS_TTicket.LoadTicket(taskNode.getTicket().Name());
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}

						if (ticket == null) {
							ticket = taskNode.getTicket();
						}
						// A child level opens only when the ticket's task name is "swft" and the
						// node has no referenced ticket spec.
						if ("swft".equals(ticket.TaskName()) && !taskNode.hasReferencedTicketSpec()) {
							openChildWorkflow(taskNode, ticket);
						}
					} finally {
						BGUtilities.setGlobalBusyOff(TGFS_TSWFTTicketSaveAndCloseFrame.this);
					}
				}
			}
		}
	}

	/**
	 * Lets the validate and parameters dialogs move between levels of this frame.
	 */
	private class WorkflowContext implements TGFS_ISWFTContext {
		@Override
		public void openChildWorkflow(String pTaskName) {
			// Split the workflow path on '/'
			String[] names = pTaskName.split("/");
			// Go one level deeper with every name
			for (int i = 0; i < names.length; i++) {
				// Each name is looked up in the level that is last at that moment, so "a/b" opens
				// child a and then its child b.
				TGFS_TBSTaskNode child = mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().getBSTaskNode(names[i]);
				TGFS_TSWFTTicketSaveAndCloseFrame.this.openChildWorkflow(child);
			}
		}

		@Override
		public void openParentWorkflow(String pWorkflowPath) {
			// The path has one more part than the level index. Example: "swft" gives 0, the root,
			// and "swft/a/b" gives 2.
			int levelIndex = pWorkflowPath.split("/").length - 1;
			setLevelIndex(levelIndex);
		}

		@Override
		public void doLaunch() {
			System.out.println("doLaunch");
			TGFS_TSWFTTicketSaveAndCloseFrame.this.doLaunch();
		}
	}

	/**
	 * Writes each child level's current ticket into its parent node, deepest first, while leaving
	 * every level open. The loop stops before index 0 because the root has no node.
	 */
	private void doLaunch() {
		for (int i = mWorkflowPanels.size() - 1; i > 0; i--) {
			// The panel is launched before its ticket is read, so the node receives the state
			// produced by the launch.
			mWorkflowPanels.get(i).getHandler().launch();
			// Set a copy of the current ticket, so the node does not share the ticket instance of the child model.
			mNodes.get(i).setTicket(
					(AT_TTicket) UTL_TObjectCopier.Copy(mModels.get(i).iMain.getOptionsModel().getCurrentTicket()),
					false, mWorkflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
		}
	}

	/**
	 * Takes its label from the root handler's action but runs the same-named action of the shown
	 * level's handler.
	 */
	private class ManagePPAction extends AbstractAction {
		public ManagePPAction() {
			putValue(NAME, mWorkflowPanel.getHandler().getAction("SWFTHandler/ManagePP").getValue(NAME));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The shown level is resolved when the action runs, so an instance created at menu
			// build time still targets the level shown later.
			mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().getAction("SWFTHandler/ManagePP").actionPerformed(e);
		}
	}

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
	 * Registered only on the root panel; any launch there first writes all child levels back into
	 * their nodes.
	 */
	private class LaunchHandler implements TGFS_TSWFTPanel.LaunchListener {
		@Override
		public void launchPerformed(TGFS_TSWFTPanel.LaunchEvent pEvent) {
			doLaunch();
		}
	}

	/**
	 * The label names the opposite of the current state, so it reads "hide" while the tasks panel
	 * is shown.
	 */
	private class ToggleTasksPanelAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public ToggleTasksPanelAction() {
			putValue(Action.NAME, Loc.translate("tgf.menu.hidetasks"));
		}

		public void update() {
			if (mTasksPanelSplitter.isRightComponentVisible()) {
				putValue(Action.NAME, Loc.translate("tgf.menu.hidetasks"));
			} else {
				putValue(Action.NAME, Loc.translate("tgf.menu.showtasks"));
			}
		}

		public void actionPerformed(ActionEvent evt) {
			// The new visibility is stored in the root preferences and is read back the next time
			// a frame is built.
			mTasksPanelSplitter.setRightComponentVisible(!mTasksPanelSplitter.isRightComponentVisible());
			update();
			mWorkflowPanel.getHandler().getPreferences().setTasksVisible(mTasksPanelSplitter.isRightComponentVisible());
		}
	}

	/**
	 * Shows or hides the ticket browser dialog.
	 */
	private class ToggleBrowserDialogAction extends AbstractAction {
		ToggleBrowserDialogAction() {
			putValue(NAME, "Tickets");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The dialog is built and filled with the full action list only on first use; later
			// clicks only change visibility.
			if (mTicketBrowserDialog == null) {
				mTicketBrowserDialog = new TGFS_TTicketBrowserDialog(TGFS_TSWFTTicketSaveAndCloseFrame.this, TGFS_TTicketMonitor.getRegisteredInstance(mModel.iMain.GetProxyProvider()));
				Vector vActions = new Vector();
				// Get all actions and add them to the browser dialog
				TGFS_TActions.FillWithAllActions(vActions, false);
				mTicketBrowserDialog.SetTasks(vActions, mModel.iMain.GetCurrJobFolder());
			}
			mTicketBrowserDialog.setVisible(!mTicketBrowserDialog.isVisible());
		}
	}

	/**
	 * The label names the opposite of the favorites bar's current visibility.
	 */
	private class ToggleFavoritesBarAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		ToggleFavoritesBarAction() {
			putValue(Action.NAME, Loc.translate("tgf.menu.showfavorites"));
		}

		public void update() {
			if (mFavoritesBar.isVisible()) {
				putValue(Action.NAME, Loc.translate("tgf.menu.hidefavorites"));
			} else {
				putValue(Action.NAME, Loc.translate("tgf.menu.showfavorites"));
			}
		}

		public void actionPerformed(ActionEvent evt) {
			// The new visibility is stored in the root preferences.
			mFavoritesBar.setVisible(!mFavoritesBar.isVisible());
			update();
			mWorkflowPanel.getHandler().getPreferences().setFavoritesVisible(mFavoritesBar.isVisible());
		}
	}

	/**
	 * Supplies the inspector with the shown level's handler at the time of the call.
	 */
	private class SWFTHandlerProvider implements TGFS_ISWFTHandlerProvider {
		@Override
		public TGFS_TSWFTHandler getSWFTHandler() {
			return mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler();
		}
	}

	/**
	 * Popup for the tools button; it offers the same advanced entries as the menu bar, plus
	 * delete.
	 */
	private class ActionMenu extends JPopupMenu {
		private static final long serialVersionUID = 1L;

		private ActionMenu() {
			addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuCanceled(PopupMenuEvent evt) {
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
				}

				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
					// Clears and refills the items before every showing, so the license check and
					// new action instances are evaluated each time.
					removeAll();

					add(mDeleteAction);
					add(new Separator());

					// Same license test as the Advanced menu in the constructor.
					if (TGFS_TNotificationModel.GetLicense() != 1) {
						JMenuItem item = add(mModel.iMain.GetNotificationListener());
						item.setText(Loc.translate("tgf.bswfedit.notifrules") + "...");
						item.setIcon(null);
						add(new Separator());
					}
					add(new ManageWorkflowParametersAction());
					add(new Separator());

					add(new ManagePPAction());
					add(new ModifyPPValuesAction());
					add(new Separator());
					add(new ValidateWorkflowAction());
				}
			});
		}
	}

	/**
	 * Undoes one step in the shown level, then recomputes the dirty flag and refreshes any visible
	 * dialogs.
	 */
	private class UndoAction extends AbstractAction {
		public UndoAction() {
			// The starting name comes from the look-and-feel's undo text; updateUndoState replaces
			// it with the manager's presentation name or "Undo".
			super(UIManager.getString("AbstractUndoableEdit.undoText"));
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Only the shown level's history is undone.
			UndoManager undoManager = mUndoManagers.get(mUndoManagers.size() - 1);
			try {
				undoManager.undo();
			} catch (CannotUndoException pEx) {
				System.out.println("Unable to undo: " + pEx);
				pEx.printStackTrace();
			}
			// A failed undo is printed, and the states and dirty flag are still recomputed.
			updateUndoState();
			mRedoAction.updateRedoState();

			Integer savedAtIndex = mSavedAtIndices.get(mSavedAtIndices.size() - 1);
			// Clean again only when the current position matches the position recorded at the last
			// save. Example: saved at 3, undo twice gives 1 and stays dirty; redo twice gives 3
			// and becomes clean. A value of -1 never matches. The parent levels must be clean too.
			if (savedAtIndex >= 0 && savedAtIndex.equals(mUndoManagers.get(mUndoManagers.size() - 1).getIndexOffNextAdd()) && areParentLevelsClean()) {
				// The dirty flag is kept on the root handler, whichever level is shown.
				mWorkflowPanel.getHandler().setDirty(false);
			} else {
				mWorkflowPanel.getHandler().setDirty(true);
			}

			TGFS_TSWFTValidateDialog swftValidateDialog = TGFS_TSWFTValidateDialog.getSWFTValidateDialog(TGFS_TSWFTTicketSaveAndCloseFrame.this);
			if (swftValidateDialog != null && swftValidateDialog.isVisible()) {
				swftValidateDialog.refresh();
			}
			TGFS_TSWFTParametersDialog swftParametersDialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(TGFS_TSWFTTicketSaveAndCloseFrame.this);
			if (swftParametersDialog != null && swftParametersDialog.isVisible()) {
				swftParametersDialog.refresh();
			}
			TGFS_TSWFTParameterValuesDialog swftParameterValuesDialog = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(TGFS_TSWFTTicketSaveAndCloseFrame.this);
			if (swftParameterValuesDialog != null && swftParameterValuesDialog.isVisible()) {
				swftParameterValuesDialog.refresh();
			}
		}

		/**
		 * Enables the action only while the shown level's manager can undo, and names it after the
		 * next undo step.
		 */
		protected void updateUndoState() {
			UndoManager undoManager = mUndoManagers.get(mUndoManagers.size() - 1);
			if (undoManager.canUndo()) {
				setEnabled(true);
				putValue(Action.NAME, undoManager.getUndoPresentationName());
			} else {
				setEnabled(false);
				putValue(Action.NAME, "Undo");
			}
		}
	}

	/**
	 * Redoes one step in the shown level's history, the mirror of UndoAction.
	 */
	private class RedoAction extends AbstractAction {
		public RedoAction() {
			super(UIManager.getString("AbstractUndoableEdit.redoText"));
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			UndoManager undoManager = mUndoManagers.get(mUndoManagers.size() - 1);
			try {
				undoManager.redo();
			} catch (CannotRedoException ex) {
				System.out.println("Unable to redo: " + ex);
				ex.printStackTrace();
			}
			updateRedoState();
			mUndoAction.updateUndoState();

			Integer savedAtIndex = mSavedAtIndices.get(mSavedAtIndices.size() - 1);
			// Clean only when the redo lands back on the saved position of the shown level and
			// every parent level is clean too.
			if (savedAtIndex >= 0 && savedAtIndex.equals(mUndoManagers.get(mUndoManagers.size() - 1).getIndexOffNextAdd()) && areParentLevelsClean()) {
				mWorkflowPanel.getHandler().setDirty(false);
			} else {
				mWorkflowPanel.getHandler().setDirty(true);
			}

			TGFS_TSWFTValidateDialog swftValidateDialog = TGFS_TSWFTValidateDialog.getSWFTValidateDialog(TGFS_TSWFTTicketSaveAndCloseFrame.this);
			if (swftValidateDialog != null && swftValidateDialog.isVisible()) {
				swftValidateDialog.refresh();
			}
			TGFS_TSWFTParametersDialog swftParametersDialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(TGFS_TSWFTTicketSaveAndCloseFrame.this);
			if (swftParametersDialog != null && swftParametersDialog.isVisible()) {
				swftParametersDialog.refresh();
			}
			TGFS_TSWFTParameterValuesDialog swftParameterValuesDialog = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(TGFS_TSWFTTicketSaveAndCloseFrame.this);
			if (swftParameterValuesDialog != null && swftParameterValuesDialog.isVisible()) {
				swftParameterValuesDialog.refresh();
			}
		}

		/**
		 * Enables the action only while the shown level's manager can redo.
		 */
		protected void updateRedoState() {
			UndoManager undoManager = mUndoManagers.get(mUndoManagers.size() - 1);
			if (undoManager.canRedo()) {
				setEnabled(true);
				putValue(Action.NAME, undoManager.getRedoPresentationName());
			} else {
				setEnabled(false);
				putValue(Action.NAME, "Redo");
			}
		}
	}

	/**
	 * Closes the shown level and returns to its parent. The constructor binds it to Up with the
	 * platform modifier.
	 */
	private class OpenParentAction extends AbstractAction {
		public OpenParentAction() {
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, (BG_TSystem.MAC_OS_X ? Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() : InputEvent.ALT_DOWN_MASK)));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Does nothing at the root. Example: with three levels it calls setLevelIndex(1).
			if (mWorkflowPanels.size() > 1) {
				setLevelIndex(mWorkflowPanels.size() - 2);
			}
		}
	}

	/**
	 * Validates the whole workflow.
	 */
	private class ValidateWorkflowAction extends AbstractAction {
		public ValidateWorkflowAction() {
			putValue(Action.NAME, Loc.translate("tgf.bswfedit.valid.ac") + "...");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Child tickets are written into their nodes first, so validation of the root handler
			// sees edits still open in child levels.
			doLaunch();
			TGFS_TSWFTValidateDialog.showSWFTValidateDialog(TGFS_TSWFTTicketSaveAndCloseFrame.this, mWorkflowPanels.get(0).getHandler(), getWorkflowPath(), getWorkflowName());

			TGFS_TSWFTValidateDialog swftValidateDialog = TGFS_TSWFTValidateDialog.getSWFTValidateDialog(TGFS_TSWFTTicketSaveAndCloseFrame.this);
			swftValidateDialog.setSWFTContext(new WorkflowContext());
		}
	}

	/**
	 * Opens the parameters dialog for the root workflow and the shown level, and routes undo and
	 * redo keys from the dialog to this frame.
	 */
	private class ManageWorkflowParametersAction extends AbstractAction {
		public ManageWorkflowParametersAction() {
			putValue(Action.NAME, Loc.translate("tgf.wfp.caption.manageworkflowparameters"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Passes both the root handler with the root name and path, and the shown level's
			// handler with the current path and name.
			TGFS_TSWFTParametersDialog.showSWFTParametersDialog(TGFS_TSWFTTicketSaveAndCloseFrame.this, mWorkflowPanel.getHandler(), "swft", getTicket().ShortName(), mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler(), getWorkflowPath(), getWorkflowName());
			TGFS_TSWFTParametersDialog dlg = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(TGFS_TSWFTTicketSaveAndCloseFrame.this);
			dlg.setSWFTContext(new WorkflowContext());
			// undo and redo shortcuts also work while the dialog has the focus
			dlg.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "undo");
			dlg.getRootPane().getActionMap().put("undo", mUndoAction);
			dlg.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "redo");
			dlg.getRootPane().getActionMap().put("redo", mRedoAction);
		}
	}

	/**
	 * Adds each edit from any level to the shown level's history and marks the root workflow
	 * dirty.
	 */
	private class UndoableEditHandler implements UndoableEditListener {
		@Override
		public void undoableEditHappened(UndoableEditEvent evt) {
			// Example: saved at 3 and undone twice gives a next-add index of 1; the new edit
			// discards redo steps 2 and 3, the saved state can no longer be reached, and the
			// position becomes -1.
			Integer savedAtIndex = mSavedAtIndices.get(mSavedAtIndices.size() - 1);
			if (savedAtIndex >= 0) {
				// the saved state lies in the redo part that the new edit discards
				if (savedAtIndex > mUndoManagers.get(mUndoManagers.size() - 1).getIndexOffNextAdd()) {
					mSavedAtIndices.set(mSavedAtIndices.size() - 1, -1);
				}
			}
			// The edit goes to the manager of the last level, which is the shown one when edits
			// come from its panel.
			mUndoManagers.get(mUndoManagers.size() - 1).addEdit(evt.getEdit());
			mUndoAction.updateUndoState();
			mRedoAction.updateRedoState();
			mWorkflowPanel.getHandler().setDirty(true); // edits of a child workflow also bring the top-level workflow in dirty state
		}
	}

	/**
	 * Handles two root-model events: a name change ("tn") and a completed save ("SavePerformed" or
	 * "TM_SA"). Exceptions are printed and not propagated.
	 */
	private class TicketNameChangedListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			String key = evt.getPropertyName();
			try {
				if ("tn".equals(key)) {
					// In the sCtxHF mode the title comes from TicketChangedHandler instead.
					if (mModel != null && !TGFS_TNewTicketModel.sCtxHF.equals(mModel.GetMode())) {
						setTitle((String) evt.getNewValue());
						Image image = null;
						String ts = mModel.GetTicSpec();
						// The icon depends on whether JobFolderFromTicketName finds a job folder
						// in the ticket spec.
						if (ts != null && TGFS_TTicket.JobFolderFromTicketName(ts) != null) {
							image = BG_TImageIcon.LoadImageFor("f_jtick").getImage();
						} else {
							image = BG_TImageIcon.LoadImageFor("ticket_new_16x16").getImage();
						}
						setIconImage(image);
					}
				} else if ("SavePerformed".equals(key) || "TM_SA".equals(key)) {
					// After a save every level's current position becomes its saved position,
					// which makes areParentLevelsClean true until further edits.
					for (int i = 0; i < mSavedAtIndices.size(); i++) {
						mSavedAtIndices.set(i, mUndoManagers.get(i).getIndexOffNextAdd());
					}
					mWorkflowPanel.getHandler().setDirty(false);
				}
			} catch (Throwable pThrowable) {
				pThrowable.printStackTrace();
			}
		}
	}

	/**
	 * A click on a path bar entry returns to that level.
	 */
	private class LevelHandler implements BG_TPathBar.LevelListener {
		public void levelClicked(BG_TPathBar.LevelEvent pEvent) {
			setLevelIndex(pEvent.getLevelIndex());
		}
	}

	/**
	 * Keeps the favorites bar in step with the "Favorites" preference; FavoritesChangedHandler
	 * carries changes the other way.
	 */
	private class PreferencesChangedHandler implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent pEvent) {
			if (pEvent.getPropertyName().equals("Favorites")) {
				mFavoritesBar.setTickets((Vector) pEvent.getNewValue());
			}
		}
	}

	/**
	 * Stores the bar's tickets in the root preferences after any change to the bar.
	 */
	private class FavoritesChangedHandler implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent pEvent) {
			mWorkflowPanel.getHandler().getPreferences().setFavorites(mFavoritesBar.getTickets());
		}
	}

	/**
	 * Runs the model's save-and-close action, passes the model's result to the delegate, then
	 * frees the root model and sets mModel to null.
	 */
	private class SaveAndCloseAction extends AbstractAction {
		private Action mSaveAndCloseAction;

		public SaveAndCloseAction(Action pSaveAndCloseAction) {
			mSaveAndCloseAction = pSaveAndCloseAction;
			putValue(NAME, pSaveAndCloseAction.getValue(NAME));
			putValue(ACTION_COMMAND_KEY, pSaveAndCloseAction.getValue(ACTION_COMMAND_KEY));
			putValue(SMALL_ICON, pSaveAndCloseAction.getValue(SMALL_ICON));
		}

		@Override
		public void actionPerformed(ActionEvent pEvt) {
			// The wrapped action runs first, so the delegate receives GetResult after the save.
			mSaveAndCloseAction.actionPerformed(pEvt);
			if (iDelegate != null) {
				iDelegate.savedAndClosed(mModel.GetResult());
			}
			// After this, mModel is null and later handlers that use it without a check will fail.
			mModel.BGFree();
			mModel = null;
		}
	}

	/**
	 * Rebinds the root models to the new ticket in the current options model of the root.
	 */
	private class TicketChangedHandler implements TGFS_ITicketChangeListener {
		public TicketChangedHandler() {
			mModel.iMain.GetNotificationListener();
		}

		public void TicketChanged(AT_TTicket pNewTicket, TGF_TApplication pSource, String pPropertyName) {
			// A null ticket is passed only to the notification and debug models, and the title and
			// path bar keep their values.
			if (pNewTicket == null) {
				mModel.iMain.getNotificationModel().SetCurrentTicket(pNewTicket);
			} else {
				if (pNewTicket.TaskName().equals("swft")) {
				}
				// the ticket in the options model of the workflow editor panel is the one we use everywhere.
				TGF_TAbstractOptionsModel m = mWorkflowPanel.getModel();
				// Links the new ticket to the root panel's options model and makes that model the
				// current one.
				TGFS_TMainForFlowStep.LinkModel(pNewTicket, m, mModel.iMain.getDataInput());
				mModel.iMain.getOptionsModel().setCurrentOptionsModel(m);
				mModel.iMain.getNotificationModel().SetCurrentTicket(pNewTicket);
				mModel.iMain.getTicketStepModel().SetCurrentTaskName(pNewTicket.TaskName());
				// When a public parameters model exists, publishable groups are set to show
				// always.
				TGFS_TTicketPublicParametersModel tppm = mModel.iMain.getOptionsModel().getPublicParametersModel();
				if (tppm != null) {
					tppm.setShowPublishableGroupPolicy(TGFS_TTicketPublicParametersModel.ShowPublishableGroupPolicy.Always);
				}

				// change the titles
				setTitle(pNewTicket.ShortName());
				// Level 0 of the path bar shows the root ticket's short name.
				mPathBar.setLevelName(0, pNewTicket.ShortName());
			}
			mModel.iMain.getDebugModel().SetCurrentTicket(pNewTicket);
			TGFS_TPublicParametersModel ppm = mModel.iMain.getOptionsModel().getPublicParametersModel();
			// The public parameters action is enabled only when a model exists and has at least
			// one registered publishable.
			mModel.iMain.GetPublicParametersAction().setEnabled(ppm != null && !ppm.getRegisteredPublishables().isEmpty());
		}
	}

	/**
	 * Receives the model's result ticket after a save and close.
	 */
	public interface Delegate {
		public void savedAndClosed(AT_TTicket pResultTicket);
	}

}
