/*
 * Builds a Swing editor window for a workflow ticket whose workflow can hold nested child
 * workflows, each opened as a new level on top of its parent. Five parallel lists keep one model,
 * panel, parent node, undo manager and saved marker per level. Index 0 is the root and the last
 * index is the level on screen, and opening or leaving levels grows or trims all five lists
 * together. Zoom, delete, distribute and undo/redo bindings follow the displayed level, while
 * dirty state and preferences stay on the root panel. Going up a level or launching writes each
 * child level's ticket back into its node, deepest level first, and the side bar swaps among
 * tickets, warnings, resources and search panels.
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
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgf.ticketexchange.TE_TWorker;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.ui.WFE_TApplication;
import com.dorviza.wf.ui.WFE_TApplicationHandler;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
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
 * Implements BG_IFreeable through BGFree(), which dispose() also calls after storing the window
 * preferences; both constructors require a non-null proxy provider.
 */
class TGFS_TSWFTTicketFrame extends BG_TFrame implements BG_IFreeable
{
  /**
   * Serves both as the input-map key and as the action command of the debug key binding;
   * TKeyBAction acts only on events that carry this command.
   */
  private final static String sAcDbg1 = "DBG1";

  // The model containing the first node in this flow
  private TGFS_TNewTicketModel mModel;
  /**
   * Root level's panel, which stays in place when a child level opens. The dirty flag, the
   * preferences and the sticky-note, grid and snap states read by the toggle actions all come from
   * here, while the panel on screen is the last entry of mWorkflowPanels.
   */
  private TGFS_TSWFTPanel mWorkflowPanel;

  // (The first index is the parent workflow, i.e. the parent of the last one)
  private List<TGFS_TNewTicketModel> mModels = new ArrayList<TGFS_TNewTicketModel>();
  /**
   * Kept the same length as mModels, mNodes, mUndoManagers and mSavedAtIndices; the last entry is
   * the panel currently placed in mPathBarSplitter.
   */
  private List<TGFS_TSWFTPanel> mWorkflowPanels = new ArrayList<TGFS_TSWFTPanel>();
  /**
   * Node in the parent level's workflow from which each level was opened; entry 0 is null because
   * the root has none, and getWorkflowPath and getWorkflowName skip it.
   */
  private List<TGFS_TBSTaskNode> mNodes = new ArrayList<TGFS_TBSTaskNode>();
  /**
   * One undo history per level, so undo and redo act only on the displayed level; when
   * setLevelIndex leaves deeper levels their histories are dropped and summed up as one
   * ticket-change edit at the target level.
   */
  private List<BG_TUndoManager> mUndoManagers = new ArrayList<BG_TUndoManager>();
  /**
   * Holds what getIndexOffNextAdd() reported for that level's manager at the last save; e.g. saved
   * at 3, then two edits and two undos bring the manager back to 3 and the level counts as clean
   * again.
   */
  private List<Integer> mSavedAtIndices = new ArrayList<Integer>(); // -1 if the workflow was never saved or when we don't know... assume dirty in this case

  private TGFS_TTicketFavoritesBar mFavoritesBar;
  /**
   * Hidden while the root is shown; openChildWorkflow shows it, and setLevelIndex shows it only
   * for a target level above 0.
   */
  private TGFS_TSWFTPathBar mPathBar;
  /**
   * Page box stacking the favorites bar, the path bar and the displayed workflow panel; level
   * changes swap only the panel.
   */
  private JPanel mPathBarSplitter;
  private TGFS_TTicketBrowserPanel mTicketsPanel;
  private TGFS_TSWFTValidatePanel mValidatePanel;
  private TGFS_TSWFTResourcesPanel mResourcesPanel;
  private TGFS_TSWFTSearchPanel mSearchPanel;
  /**
   * Holds mPathBarSplitter on the left and, on the right, whichever of the tickets, validate,
   * resources or search panels was last installed by a toggle or search action.
   */
  private BG_TSplitPane mSideBarSplitter;
  /**
   * Created on the first use of ToggleBrowserDialogAction and reused afterwards.
   */
  private TGFS_TTicketBrowserDialog mTicketBrowserDialog;
  /**
   * Created on the first use of TogglePropertiesDialogAction and reused afterwards.
   */
  private TGFS_TTicketPropertiesPalette mTicketPropertiesDialog;
  private BG_TToolbarActionButton mActionButton;
  private JButton mDeleteButton;
  private JButton mToggleBrowser;
  private JButton mSearchButton;

  private ToggleFavoritesBarAction mToggleFavoritesBarAction;
  private ToggleTasksPanelAction mToggleTasksPanelAction;
  private ToggleValidatePanelAction mToggleValidatePanelAction;
  private ToggleResourcesPanelAction mToggleResourcesPanelAction;
  private ToggleSearchPanelAction mToggleSearchPanelAction;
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
   * Initialised with the field declarations, before the constructor body, because the constructor
   * binds them into the root pane's action map.
   */
  private UndoAction mUndoAction = new UndoAction();
  private RedoAction mRedoAction = new RedoAction();
  private OpenParentAction mOpenParentAction = new OpenParentAction();

  /**
   * One instance is shared by every source of undoable edits (notification model, each level's
   * handler, the properties palette, the level-change edit), so all edits land in the displayed
   * level's undo manager.
   */
  private UndoableEditHandler mUndoableEditHandler = new UndoableEditHandler();
  /**
   * Single instances so setLevelIndex and openChildWorkflow can remove them from the outgoing
   * handler and add them to the incoming one.
   */
  private StickyNotesVisibilityChangedHandler mStickyNotesVisibilityChangedHandler = new StickyNotesVisibilityChangedHandler();
  private GridVisibilityChangedHandler mGridVisibilityChangedHandler = new GridVisibilityChangedHandler();
  private SnapToGridEnabledChangedHandler mSnapToGridEnabledChangedHandler = new SnapToGridEnabledChangedHandler();
  private PreferencesChangedHandler iPreferencesChangedHandler = new PreferencesChangedHandler();
  /**
   * Built late in the constructor from the root handler, then moved as a node listener to
   * whichever level is displayed.
   */
  private TGFS_TSWFTTaskNodeHandler mTaskNodeHandler;
  
  /**
   * Constructor
   * @param aProxyProvider
   */
  TGFS_TSWFTTicketFrame(PL_TProxyProvider aProxyProvider)
  {
    // Delegates with job support enabled.
    this(true, aProxyProvider);
  }
  
  TGFS_TSWFTTicketFrame(boolean jobEnabled, PL_TProxyProvider aProxyProvider)
  {
    super();

    // Rejects a null provider before anything is built, since the model, the ticket monitor and
    // the dialogs all take it.
    if (aProxyProvider == null)
    {
      throw new UnsupportedOperationException("Missing ProxyProvider");
    }

    // Initialize Loc
    Loc.addDatabase("tgf");
    // Both localisation databases must be added before the first Loc.translate call below.
    Loc.addDatabase("tgc");

    // The window icon is set only on Windows; TicketNameChangedListener later changes it under the
    // same check.
    if (BG_TSystem.WINDOWS)
    {
      // Set icon
      this.setIconImage(BG_TImageIcon.LoadImageFor("ticket_new_16x16").getImage());
    }

    // Close behaviour
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    // Initialize model/panel pair
    mModel = new TGFS_TNewTicketModel(TGFS_TNewTicketModel.sCtxNT,jobEnabled,aProxyProvider);
    mWorkflowPanel = new TGFS_TSWFTPanel(mModel.iMain);
    mWorkflowPanel.setBorder(BorderFactory.createEmptyBorder());
    // The root model, a null node, the root panel, a new undo manager and a saved marker are
    // registered as entry 0 of each per-level list.
    mModels.add(mModel);
    mNodes.add(null);
    mWorkflowPanels.add(mWorkflowPanel);
    mUndoManagers.add(new BG_TUndoManager());
    // Marks the root as saved at 0; UndoAction and RedoAction count the level clean whenever its
    // manager reports the same value.
    mSavedAtIndices.add(0);

    // Setup UI
    mEditAction = getCommandAction("edit");
    // Edit, delete, cut, copy, paste and select-all follow one pattern: fetch the frame's command
    // action by name, hide its text, set a localized name and a shortcut built on the platform
    // menu shortcut mask (Command on macOS, Ctrl elsewhere).
    mEditAction.setHideActionText(true);
    mEditAction.putValue(Action.NAME,Loc.translate("tgf.bswfedit.edit"));
    mEditAction.putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_O,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    // Name, command and shortcut are copied from the model's 'Q' action, but closing runs through
    // this frame's dirty check; the same instance also serves the window's close button.
    CloseWindowAction closeWindowAction = new CloseWindowAction(mModel.GetAction("Q"));
    mTogglePropertiesDialogAction = new TogglePropertiesDialogAction();
    // The inspector gets a provider rather than a handler, so it always asks for the handler of
    // the level on screen.
    Action toggleInspectorAction = TGFS_TSWFTTicketInspector.getToggleInspectorAction(this,new SWFTHandlerProvider());
    // Two search entries: Find clears the tickets search field, Search keeps the existing text and
    // selects it.
    mFindAction = new SearchAction(true);
    mSearchAction = new SearchAction(false);
    JMenu menuFile = new JMenu(Loc.translate("tgf.men.File"));

    menuFile.add(mEditAction);
    menuFile.addSeparator();

    menuFile.add(new JMenuItem(mModel.GetAction("S")));
    menuFile.add(new JMenuItem(mModel.GetAction("SA")));
    menuFile.add(new ExportTicketAction());
    menuFile.addSeparator();

    menuFile.add(new JMenuItem(closeWindowAction));
    menuFile.addSeparator();

    menuFile.add(mTogglePropertiesDialogAction);
    menuFile.add(toggleInspectorAction);
    menuFile.addSeparator();

    menuFile.add(mFindAction);
    menuFile.add(mSearchAction);
    menuFile.addSeparator();

    // Print comes from the root handler's action map entry and is not redirected on level changes.
    menuFile.add(mWorkflowPanel.getHandler().getAction("WFHandler/Print"));
    // Menu shortcut+Shift+F hides a sidebar opened only for searching; the false argument lets it
    // act even when the search field lacks focus.
    menuFile.getInputMap(JPopupMenu.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|KeyEvent.SHIFT_DOWN_MASK),"cancelsearchaction");
    menuFile.getActionMap().put("cancelsearchaction",new CancelSearchAction(false));

    mDeleteAction = getCommandAction("delete");
    mDeleteAction.setHideActionText(true);
    mDeleteAction.putValue(Action.NAME,Loc.translate("tgf.bswfedit.delete"));
    mDeleteAction.putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0));

    mCutAction = getCommandAction(BG_TCommandAction.CUT_ACTION);
    mCutAction.setHideActionText(true);
    mCutAction.putValue(Action.NAME,Loc.translate("tgf.bswfedit.cut"));
    mCutAction.putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_X,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

    mCopyAction = getCommandAction(BG_TCommandAction.COPY_ACTION);
    mCopyAction.setHideActionText(true);
    mCopyAction.putValue(Action.NAME,Loc.translate("tgf.bswfedit.copy"));
    mCopyAction.putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_C,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

    mPasteAction = getCommandAction(BG_TCommandAction.PASTE_ACTION);
    mPasteAction.setHideActionText(true);
    mPasteAction.putValue(Action.NAME,Loc.translate("tgf.bswfedit.paste"));
    mPasteAction.putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_V,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

    BG_TCommandAction selectAllAction = getCommandAction("selectall");
    selectAllAction.setHideActionText(true);
    selectAllAction.putValue(Action.NAME,Loc.translate("tgf.men.selall"));
    selectAllAction.putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_A,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

    // The Edit menu shows the frame's 'undo' command action, while the root pane's action map
    // under the same name holds mUndoAction, which works on the displayed level's undo manager;
    // redo is wired the same way with Shift added.
    BG_TCommandAction undo = getCommandAction("undo");
    undo.putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_Z,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    this.getRootPane().getActionMap().put("undo",mUndoAction);

    BG_TCommandAction redo = getCommandAction("redo");
    redo.putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_Z,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|KeyEvent.SHIFT_DOWN_MASK));
    this.getRootPane().getActionMap().put("redo",mRedoAction);

    // Up arrow with the menu shortcut key on macOS, or with Alt elsewhere, opens the parent level;
    // OpenParentAction declares the same keystroke as its accelerator.
    int openParentModifiers = (BG_TSystem.MAC_OS_X ? Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() : KeyEvent.ALT_DOWN_MASK);
    this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP,openParentModifiers),"openparentworkflow");
    this.getRootPane().getActionMap().put("openparentworkflow",mOpenParentAction);

    // Menu shortcut+Shift+H and +Shift+V run the handler's distribute-space actions; these
    // root-handler bindings are put again under 'Redirect actions' and on each level change.
    this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_H,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|KeyEvent.SHIFT_DOWN_MASK),"WFHandler/HorizontalDistributeSpace");
    this.getRootPane().getActionMap().put("WFHandler/HorizontalDistributeSpace",mWorkflowPanel.getHandler().getHorizontalDistributeSpaceAction());

    this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_V,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|KeyEvent.SHIFT_DOWN_MASK),"WFHandler/VerticalDistributeSpace");
    this.getRootPane().getActionMap().put("WFHandler/VerticalDistributeSpace",mWorkflowPanel.getHandler().getVerticalDistributeSpaceAction());

    JMenu menuEdit = new JMenu(Loc.translate("tgf.men.Edit"));
    menuEdit.add(undo);
    menuEdit.add(redo);
    menuEdit.addSeparator();

    menuEdit.add(new JMenuItem(mCutAction));
    menuEdit.add(new JMenuItem(mCopyAction));
    menuEdit.add(new JMenuItem(mPasteAction));
    menuEdit.addSeparator();

    menuEdit.add(selectAllAction);
    menuEdit.add(new JMenuItem(mDeleteAction));
    if (BG_TSystem.MAC_OS_X)
    {
      // On macOS menu shortcut+Backspace deletes too, next to the plain Delete accelerator.
      menuEdit.getInputMap(JPopupMenu.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),"delete");
      menuEdit.getActionMap().put("delete",mDeleteAction);
    }

    // Toggle actions must exist before the View menu and toolbar use them; their labels are
    // corrected once preferences are restored.
    mToggleFavoritesBarAction = new ToggleFavoritesBarAction();
    mToggleTasksPanelAction = new ToggleTasksPanelAction();
    mToggleValidatePanelAction = new ToggleValidatePanelAction();
    mToggleResourcesPanelAction = new ToggleResourcesPanelAction();
    mToggleSearchPanelAction = new ToggleSearchPanelAction();
    mToggleStickyNotesAction = new ToggleStickyNotesAction();
    mToggleGridAction = new ToggleGridAction();
    mSnapToGridAction = new SnapToGridAction();

    // Zoom menu items
    BG_TCommandAction zoomInAction = getCommandAction("zoom in");
    // Keypad plus and minus with the menu shortcut key zoom in and out.
    zoomInAction.putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_ADD,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

    BG_TCommandAction zoomOutAction = getCommandAction("zoom out");
    zoomOutAction.putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

    BG_TCommandAction zoomFitAction = getCommandAction("zoom fit");
    zoomFitAction.putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_0,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    // Keypad 0 mirrors the main 0 key; the action put here is replaced below by the root handler's
    // zoom-fit action, since a later put under the same name replaces the earlier one.
    this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),"zoom fit");
    this.getRootPane().getActionMap().put("zoom fit",getCommandAction("zoom fit"));

    BG_TCommandAction zoomToSelectionAction = getCommandAction("zoom to selection");
    zoomToSelectionAction.putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

    BG_TCommandAction actualSizeAction = getCommandAction("actual size");
    // Actual size adds Alt to menu shortcut+0 so it stays apart from zoom fit.
    actualSizeAction.putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_0,KeyEvent.ALT_DOWN_MASK|Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0,KeyEvent.ALT_DOWN_MASK|Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),"actual size");
    this.getRootPane().getActionMap().put("actual size",getCommandAction("actual size"));

    JMenu menuView = new JMenu(Loc.translate("tgf.men.View"));
    menuView.add(actualSizeAction);
    menuView.add(zoomInAction);
    menuView.add(zoomOutAction);
    menuView.add(zoomFitAction);
    menuView.add(zoomToSelectionAction);
    menuView.addSeparator();

    // Toggle menu items
    menuView.add(new JMenuItem(mToggleFavoritesBarAction));
    menuView.add(new JMenuItem(mToggleTasksPanelAction));
    menuView.add(new JMenuItem(mToggleValidatePanelAction));
    menuView.add(new JMenuItem(mToggleResourcesPanelAction));
    menuView.add(new JMenuItem(mToggleSearchPanelAction));

    menuView.addSeparator();
    menuView.add(new JMenuItem(mToggleStickyNotesAction));

    menuView.addSeparator();
    menuView.add(new JMenuItem(mToggleGridAction));
    menuView.add(new JCheckBoxMenuItem(mSnapToGridAction));

    JMenu menuAdv = new JMenu(Loc.translate("tgf.men.Adv"));
    // The notification rules entry is added only when TGFS_TNotificationModel.GetLicense() does
    // not return 1; ActionMenu repeats the same test each time it opens.
    if (TGFS_TNotificationModel.GetLicense() != 1)
    {
      // The item's text is replaced by a localized label with an ellipsis and its icon is removed.
      JMenuItem itemNotif = menuAdv.add(mModel.iMain.GetNotificationListener());
      itemNotif.setText(Loc.translate("tgf.bswfedit.notifrules") + "...");
      itemNotif.setIcon(null);
      menuAdv.addSeparator();
    }
    menuAdv.add(new ManageWorkflowParametersAction());
    menuAdv.addSeparator();
    menuAdv.add(new ManagePPAction());
    menuAdv.add(new ModifyPPValuesAction());

    // Add everything to the menu bar
    JMenuBar menuBar = new JMenuBar();
    menuBar.add(menuFile);
    menuBar.add(menuEdit);
    menuBar.add(menuView);
    menuBar.add(menuAdv);
    // A window menu is added only on macOS.
    if (BG_TSystem.MAC_OS_X)
      menuBar.add(new BG_TWindowMenu());

    this.setJMenuBar(menuBar);

    // Get the favorites from the ticket monitor
    mFavoritesBar = new TGFS_TTicketFavoritesBar(TGFS_TTicketMonitor.getRegisteredInstance(aProxyProvider));
    mPathBar = new TGFS_TSWFTPathBar();
    mPathBar.setVisible(false);
    mPathBarSplitter = new BG_TPageBox();
    mPathBarSplitter.add(mFavoritesBar,"Horizontal");
    mPathBarSplitter.add(mPathBar,"Horizontal");
    mPathBarSplitter.add(mWorkflowPanel,"Both");
    mTicketsPanel = new TGFS_TTicketBrowserPanel(TGFS_TTicketMonitor.getRegisteredInstance(aProxyProvider));
    // Off macOS each sidebar panel gets the theme's zero-width divider border.
    if (!BG_TSystem.MAC_OS_X)
      mTicketsPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(2));
    mValidatePanel = new TGFS_TSWFTValidatePanel();
    if (!BG_TSystem.MAC_OS_X)
      mValidatePanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(2));
    mResourcesPanel = new TGFS_TSWFTResourcesPanel();
    if (!BG_TSystem.MAC_OS_X)
      mResourcesPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(2));
    mSearchPanel = new TGFS_TSWFTSearchPanel();
    if (!BG_TSystem.MAC_OS_X)
      mSearchPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(2));
    mSideBarSplitter = new BG_TSplitPane();
    mSideBarSplitter.setUI(new BG_TZeroWidthSplitPaneUI());
    mSideBarSplitter.setPreserveDividerLocation(true);
    mSideBarSplitter.setBorder(new EmptyBorder(0,0,0,0));
    mSideBarSplitter.setContinuousLayout(true);
    mSideBarSplitter.setResizeWeight(1.0);
    mSideBarSplitter.setLeftComponent(mPathBarSplitter);
    // The tickets panel starts as the right component, and its preferred width sets the right
    // side's preferred size.
    mSideBarSplitter.setRightComponent(mTicketsPanel);
    mSideBarSplitter.setPreferredRightComponentSize(mTicketsPanel.getPreferredSize().width);
    // A separate ToggleSearchPanelAction on the scope bar's cancel button hides the search panel,
    // because the scope bar is shown only while the search panel is.
    mSearchPanel.getScopeBar().getCancelButton().addActionListener(new ToggleSearchPanelAction());

    // Create the toolbar
    mActionButton = new BG_TToolbarActionButton(new ActionMenu());
    mActionButton.setArrowPainted(true);
    mActionButton.setIcon(BG_TImageIcon.LoadImageFor("tool_action"));
    mActionButton.setText(Loc.translate("tgf.menu.tools"));
    mActionButton.setToolTipText(Loc.translate("tgf.tooltip.tools"));

    mDeleteButton = new BG_TToolbarIconButton(mDeleteAction);
    mDeleteButton.setIcon(BG_TImageIcon.LoadImageFor("tool_delete"));
    mDeleteButton.setToolTipText(Loc.translate("tgf.tooltip.delete"));

    // Zoom buttons wrap the frame's command actions with their own label and icon.
    JButton zoomInButton = new BG_TToolbarIconButton(new BG_TActionAdapter(getCommandAction("zoom in"),Loc.translate("tgf.toolbar.ZOOM_IN"),BG_TImageIcon.LoadImageFor("zoom_in")));
    zoomInButton.setToolTipText(Loc.translate("tgf.tooltip.zoomin"));
    JButton zoomOutButton = new BG_TToolbarIconButton(new BG_TActionAdapter(getCommandAction("zoom out"),Loc.translate("tgf.toolbar.ZOOM_OUT"),BG_TImageIcon.LoadImageFor("zoom_out")));
    zoomOutButton.setToolTipText(Loc.translate("tgf.tooltip.zoomout"));
    JButton zoomFitButton = new BG_TToolbarIconButton(new BG_TActionAdapter(getCommandAction("zoom fit"),Loc.translate("tgf.toolbar.ZOOM_TO_FIT"),BG_TImageIcon.LoadImageFor("zoom_to_fit")));
    zoomFitButton.setToolTipText(Loc.translate("tgf.tooltip.zoomtofit"));
    JButton zoomToSelectionButton = new BG_TToolbarIconButton(new BG_TActionAdapter(getCommandAction("zoom to selection"),Loc.translate("tgf.toolbar.ZOOM_TO_SELECTION"),BG_TImageIcon.LoadImageFor("zoom_to_selection")));
    zoomToSelectionButton.setToolTipText(Loc.translate("tgf.tooltip.zoomtoselection"));

    mToggleBrowser = new BG_TToolbarIconButton(new ToggleBrowserDialogAction());
    mToggleBrowser.setIcon(BG_TImageIcon.LoadImageFor("show_tickets"));
    mToggleBrowser.setToolTipText(Loc.translate("tgf.tooltip.showtickets"));

    JButton btnFavorites = new BG_TToolbarIconButton(mToggleFavoritesBarAction);
    btnFavorites.setIcon(BG_TImageIcon.LoadImageFor("show_favorites"));
    btnFavorites.setToolTipText(Loc.translate("tgf.tooltip.togglefavorites"));
    // Only when the client property is Boolean.FALSE is it switched to TRUE and the button given a
    // fixed short label, while the toggle action's name still alternates between show and hide
    // texts for the menus; the same check repeats for tasks, warnings, resources and search.
    Object hideActionText = btnFavorites.getClientProperty("hideActionText");
    if (hideActionText instanceof Boolean && !((Boolean)hideActionText)) {
    	btnFavorites.putClientProperty("hideActionText",Boolean.TRUE);
    	btnFavorites.setText(Loc.translate("tgf.tb.favorites"));
    }
    
    JButton btnTasks = new BG_TToolbarIconButton(mToggleTasksPanelAction);
    btnTasks.setIcon(BG_TImageIcon.LoadImageFor("show_defaults"));
    btnTasks.setToolTipText(Loc.translate("tgf.tooltip.toggletasks"));
    hideActionText = btnTasks.getClientProperty("hideActionText");
    if (hideActionText instanceof Boolean && !((Boolean)hideActionText)) {
    	btnTasks.putClientProperty("hideActionText",Boolean.TRUE);
    	btnTasks.setText(Loc.translate("tgf.tb.tasks"));
    }

    JButton btnWarnings = new BG_TToolbarIconButton(mToggleValidatePanelAction);
    btnWarnings.setIcon(BG_TImageIcon.LoadImageFor("Warnings_panel_toolbutton"));
    btnWarnings.setToolTipText(Loc.translate("tgf.tooltip.togglewarnings"));
    hideActionText = btnWarnings.getClientProperty("hideActionText");
    if (hideActionText instanceof Boolean && !((Boolean)hideActionText)) {
    	btnWarnings.putClientProperty("hideActionText",Boolean.TRUE);
    	btnWarnings.setText(Loc.translate("tgf.tb.warnings"));
    }

    JButton btnResources = new BG_TToolbarIconButton(mToggleResourcesPanelAction);
    btnResources.setIcon(BG_TImageIcon.LoadImageFor("Resources_panel_toolbutton"));
    btnResources.setToolTipText(Loc.translate("tgf.tooltip.toggleresources"));
    hideActionText = btnResources.getClientProperty("hideActionText");
    if (hideActionText instanceof Boolean && !((Boolean)hideActionText)) {
    	btnResources.putClientProperty("hideActionText",Boolean.TRUE);
    	btnResources.setText(Loc.translate("tgf.tb.resources"));
    }

    mSearchButton = new BG_TToolbarIconButton(mToggleSearchPanelAction);
    mSearchButton.setIcon(BG_TImageIcon.LoadImageFor("Search_panel_toolbutton"));
    mSearchButton.setToolTipText(Loc.translate("tgf.tooltip.togglesearch"));
    hideActionText = mSearchButton.getClientProperty("hideActionText");
    if (hideActionText instanceof Boolean && !((Boolean)hideActionText)) {
    	mSearchButton.putClientProperty("hideActionText",Boolean.TRUE);
    	mSearchButton.setText(Loc.translate("tgf.tb.search"));
    }
    
    JToolBar toolBar = new JToolBar();
    toolBar.setLayout(new BoxLayout(toolBar,BoxLayout.LINE_AXIS));
    toolBar.setFloatable(false);
    toolBar.setRollover(true);
    toolBar.setFocusable(false);
    // Both layouts use the same order, with macOS adding 5-pixel struts between buttons;
    // horizontal glue pushes the panel toggles and the browser button to the right end.
    if (BG_TSystem.MAC_OS_X)
    {
      //buttons on the right...
      toolBar.add(mActionButton);
      toolBar.addSeparator();

      toolBar.add(zoomInButton);
      toolBar.add(Box.createHorizontalStrut(5));
      toolBar.add(zoomOutButton);
      toolBar.add(Box.createHorizontalStrut(5));
      toolBar.add(zoomFitButton);
      toolBar.add(Box.createHorizontalStrut(5));
      toolBar.add(zoomToSelectionButton);
      toolBar.addSeparator();

      toolBar.add(mDeleteButton);

      toolBar.add(Box.createHorizontalGlue());
      toolBar.add(mSearchButton);
      toolBar.add(Box.createHorizontalStrut(5));
      toolBar.add(btnWarnings);
      toolBar.add(Box.createHorizontalStrut(5));
      toolBar.add(btnResources);
      toolBar.add(Box.createHorizontalStrut(5));
      toolBar.add(btnTasks);
      toolBar.addSeparator();
      toolBar.add(mToggleBrowser);
    }
    else
    {
      toolBar.add(mActionButton);
      toolBar.addSeparator();

      toolBar.add(zoomInButton);
      toolBar.add(zoomOutButton);
      toolBar.add(zoomFitButton);
      toolBar.add(zoomToSelectionButton);
      toolBar.addSeparator();

      toolBar.add(mDeleteButton);

      toolBar.add(Box.createHorizontalGlue());
      toolBar.add(mSearchButton);
      toolBar.add(btnWarnings);
      toolBar.add(btnResources);
      toolBar.add(btnTasks);
      toolBar.addSeparator();
      toolBar.add(mToggleBrowser);
    }

    // Wraps the toolbar together with this frame.
    BG_TToolbarContainer container = new BG_TToolbarContainer(this,toolBar);

    // Add components
    Container contentPane = this.getContentPane();
    // Added in order: the toolbar, the search scope bar, then the side-bar splitter.
    contentPane.setLayout(new BG_TPageBoxLayout());
    contentPane.add(container,"Horizontal");
    contentPane.add(mSearchPanel.getScopeBar(),"Horizontal");
    contentPane.add(mSideBarSplitter,"Both");

    // Default borders
    this.getRootPane().setBorder(null);

    // Redirect actions
    this.getRootPane().getActionMap().put("zoom in",mWorkflowPanel.getHandler().getAction("WFHandler/ZoomIn"));
    // Zoom, delete and distribute names are rebound to the root handler's actions; setLevelIndex
    // and openChildWorkflow repeat these puts for the level they show.
    this.getRootPane().getActionMap().put("zoom out",mWorkflowPanel.getHandler().getAction("WFHandler/ZoomOut"));
    this.getRootPane().getActionMap().put("zoom fit",mWorkflowPanel.getHandler().getAction("WFHandler/ZoomFit"));
    this.getRootPane().getActionMap().put("zoom to selection",mWorkflowPanel.getHandler().getAction("WFHandler/ZoomToSelection"));
    this.getRootPane().getActionMap().put("actual size",mWorkflowPanel.getHandler().getAction("WFHandler/ActualSize"));
    this.getRootPane().getActionMap().put("delete" ,mWorkflowPanel.getHandler().getDeleteAction());
    this.getRootPane().getActionMap().put("WFHandler/HorizontalDistributeSpace", mWorkflowPanel.getHandler().getHorizontalDistributeSpaceAction());
    this.getRootPane().getActionMap().put("WFHandler/VerticalDistributeSpace", mWorkflowPanel.getHandler().getVerticalDistributeSpaceAction());

    // Restore preferences
    TGFS_TSWFTPreferences preferences = mWorkflowPanel.getHandler().getPreferences();
    // Preferences belong to the root handler, and the frame reads and writes them only through
    // mWorkflowPanel's handler.
    mFavoritesBar.setTickets(preferences.getFavorites());
    mFavoritesBar.setVisible(preferences.isFavoritesVisible());
    mSideBarSplitter.setRightComponentVisible(preferences.isTasksVisible());
    mTicketsPanel.setCustomTicketsVisible(preferences.isCustomTicketsVisible());
    mWorkflowPanel.getHandler().setStickyNotesVisible(preferences.isStickyNotesVisible());
    mWorkflowPanel.getHandler().setGridVisible(preferences.isGridVisible());
    mWorkflowPanel.getHandler().setSnapToGridEnabled(preferences.isSnapToGridEnabled());
    // Labels and the snap check box are synced after the restored state is applied; without this
    // they would keep their constructor texts.
    mToggleFavoritesBarAction.update();
    mToggleValidatePanelAction.update();
    mToggleResourcesPanelAction.update();
    mToggleSearchPanelAction.update();
    mToggleTasksPanelAction.update();
    mToggleStickyNotesAction.update();
    mToggleGridAction.update();
    mSnapToGridAction.update();

    // No matter what, we consider that the minimum size should be more or less 640x420px
    this.setMinimumSize(new Dimension(640,420));

    // Restore bounds and show it
    this.pack();
    // Packs first so the frame has a natural size before the stored location, size and maximized
    // state are applied.
    boolean restoreMaximized = preferences.isMaximized();
    Point expectedLocation = preferences.getPreferredLocation();
    Dimension expectedSize = preferences.getPreferredSize();
    BG_TSwingUtilities.restoreFrameLocationAndSize(this,expectedLocation,expectedSize,restoreMaximized);
    // Initial focus goes to the tickets panel.
    mTicketsPanel.requestFocusInWindow();

    // Initialize fields
    mTaskNodeHandler = new TGFS_TSWFTTaskNodeHandler(mWorkflowPanel.getHandler());

    // Listeners!
    mModel.addPropertyChangeListener(new TicketNameChangedListener());
    // TicketChangedHandler relinks the root models whenever the root ticket changes; the shared
    // undo handler also collects edits from the notification model.
    mModel.iMain.getOptionsModel().addTicketChangeListener(new TicketChangedHandler());
    mModel.iMain.getNotificationModel().addUndoableEditListener(mUndoableEditHandler);
    // Launch and dirty listeners are attached to the root panel and handler only, while
    // openChildWorkflow adds the edit-node and undo listeners to each child handler as well.
    mWorkflowPanel.addLaunchListener(new LaunchHandler());
    mWorkflowPanel.getHandler().addPropertyChangeListener(new TicketModifiedHandler());
    mWorkflowPanel.getHandler().addEditWFNodeListener(new EditWFNodeHandler());
    mWorkflowPanel.getHandler().addUndoableEditListener(mUndoableEditHandler);
    // These four listeners move between handlers on each level change, so only the displayed level
    // drives them.
    mWorkflowPanel.getHandler().addPropertyChangeListener(mStickyNotesVisibilityChangedHandler);
    mWorkflowPanel.getHandler().addPropertyChangeListener(mGridVisibilityChangedHandler);
    mWorkflowPanel.getHandler().addPropertyChangeListener(mSnapToGridEnabledChangedHandler);
    mWorkflowPanel.getHandler().getPreferences().addPropertyChangeListener(iPreferencesChangedHandler);
    mWorkflowPanel.getHandler().addWFNodeListener(mTaskNodeHandler);
    // A path bar click calls setLevelIndex, and favorites bar changes are written to the
    // preferences.
    mPathBar.addLevelListener(new LevelHandler());
    mFavoritesBar.addChangeListener(new FavoritesChangedHandler());
    mTicketsPanel.addPropertyChangeListener(new TasksPanelHandler());

    // Escape while focus is inside the tickets panel, and the search field's own cancel, both run
    // CancelSearchAction(true), which acts only while the search field holds the focus.
    mTicketsPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"filterCanceledAction");
    mTicketsPanel.getActionMap().put("filterCanceledAction",new CancelSearchAction(true));
    mTicketsPanel.getSearchField().addCancelActionListener(new CancelSearchAction(true));

    // Close button shall close THIS workflow window
    this.addWindowListener(new CloseWindowHandler(closeWindowAction));
    
    // Debug key binding
    if (BG_TUtils.RunningOnMac())
    {
      // Shift+Meta+F11 on Mac, Ctrl+Shift+F11 elsewhere, active while focus is anywhere in the
      // frame.
      int mask = InputEvent.SHIFT_DOWN_MASK|InputEvent.META_DOWN_MASK;
      this.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F11,mask),sAcDbg1);
    }
    else
    {
      this.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F11,InputEvent.CTRL_DOWN_MASK|InputEvent.SHIFT_DOWN_MASK),sAcDbg1);
    }
    this.getRootPane().getActionMap().put(sAcDbg1,new TKeyBAction(sAcDbg1));
  }

  /**
   * This starts a new workflow.
   * @param aJobFolder the job folder we're going to start in
   * @param tsTaskSpec An expression representing the specs for the new ticket
   */
  public void Set(BG_TJFRef aJobFolder,String tsTaskSpec)
  {
    // The finally block clears the busy state even if loading the ticket or the lists throws.
    BGUtilities.setGlobalBusyOn(this.getContentPane());
    try
    {
      // The model loads the job folder and spec first; the task list and applications below only
      // fill the tickets panel.
      mModel.Set(aJobFolder,tsTaskSpec);
    
      Vector taskList = new Vector();
      // Fills the vector with all actions (second argument false) and hands it to the tickets
      // panel together with the job folder.
      TGFS_TActions.FillWithAllActions(taskList,false);
      mTicketsPanel.setTasks(taskList,aJobFolder);
      
      // Grab a list of applications
      WFE_TApplication[] apps = WFE_TApplicationHandler.getApplications(false);
      
      mTicketsPanel.setWorkflowNodes(apps);		
    }
    finally
    {
      BGUtilities.setGlobalBusyOff(this.getContentPane());
    }
  }
	
  /**
   * Registers on the root model only; the child-level models created in openChildWorkflow are not
   * reachable from here.
   */
  void AddPropertyChangeListener(PropertyChangeListener aListener)
  {
    mModel.addPropertyChangeListener(aListener);
  }

  void RemovePropertyChangeListener(PropertyChangeListener aListener)
  {
    mModel.removePropertyChangeListener(aListener);
  }
  
  /**
   * Returns the root model's result, whose short name also heads getWorkflowName and the
   * side-panel bindings.
   */
  AT_TTicket getTicket()
  {
    return mModel.GetResult();
  }
	
  /**
   * Free up memory and store preferences
   */
  public void dispose()
  {
    // Store preferences
    TGFS_TSWFTPreferences preferences = mWorkflowPanel.getHandler().getPreferences();
    // Preferences are saved before BGFree, which nulls mWorkflowPanel; the exact MAXIMIZED_BOTH
    // comparison stores a frame maximized in one direction only as not maximized.
    preferences.setMaximized(this.getExtendedState() == BG_TFrame.MAXIMIZED_BOTH);
    preferences.setPreferredSize(this.getSize());
    preferences.setPreferredLocation(this.getLocation());
    preferences.store();
    
    // Release native handles
    BGFree();
    
    // Act dead
    super.dispose();  
  }
  
  /**
   * Frees components and drops the root references; the favorites bar and tickets panel are nulled
   * after disposal so later null checks skip them.
   */
  public void BGFree()
  {
    if (mFavoritesBar != null)
    {
      mFavoritesBar.dispose();
      mFavoritesBar = null;
    }

    if (mTicketsPanel != null)
    {
      mTicketsPanel.dispose();
      mTicketsPanel = null;
    }

    if (this.getJMenuBar() != null)
      BG_TFree.BGFree(this.getJMenuBar());
    
    // Removed while mWorkflowPanel is still set, since it is nulled at the end.
    mWorkflowPanel.getHandler().getPreferences().removePropertyChangeListener(iPreferencesChangedHandler);

    // Frees every level panel except the last; the last is still attached below the content pane,
    // which is passed to BG_TFree.BGFree next.
    for (int i = 0; i < mWorkflowPanels.size() - 1; i++)
      mWorkflowPanels.get(i).BGFree();
    
    BG_TFree.BGFree(this.getContentPane());
    // The root model is freed last, then both root references are cleared.
    mModel.BGFree();
    mWorkflowPanel = null;
    mModel = null;
  }

  String getTicketSpec()
  {
    return mModel.GetTicSpec();
  }

  TGFS_TSWFTPanel getSWFTPanel()
  {
    return mWorkflowPanel;
  }
  
  /**
   * Sets a certain workflow visible.
   * @param aLevelIndex new level.
   */
  private void setLevelIndex(int aLevelIndex)
  {
    // Asking for the level already on screen does nothing; otherwise aLevelIndex indexes
    // mWorkflowPanels directly and must lie between 0 and the current last index.
    if (aLevelIndex == mWorkflowPanels.size() - 1)
      return; // Nothing happens
    
    // The path bar keeps entries 0 to aLevelIndex; e.g. for target 1 it keeps two entries.
    mPathBar.setLevelCount(aLevelIndex + 1);
    
    TGFS_TSWFTPanel swftPanelCurrent = mWorkflowPanels.get(mWorkflowPanels.size() - 1);
    // Focus is sampled before the swap, so it moves to the new view only if the old view had it.
    boolean focusOwnerGot = swftPanelCurrent.getHandler().getView().isFocusOwner();
    
    TGFS_TSWFTPanel swftPanelNew = mWorkflowPanels.get(aLevelIndex);
    swftPanelNew.setVisible(true);
    // Keyboard zoom, delete and distribute bindings now point at the target level's handler.
    getRootPane().getActionMap().put("zoom in",swftPanelNew.getHandler().getAction("WFHandler/ZoomIn"));
    getRootPane().getActionMap().put("zoom out",swftPanelNew.getHandler().getAction("WFHandler/ZoomOut"));
    getRootPane().getActionMap().put("zoom fit",swftPanelNew.getHandler().getAction("WFHandler/ZoomFit"));
    getRootPane().getActionMap().put("zoom to selection",swftPanelNew.getHandler().getAction("WFHandler/ZoomToSelection"));
    getRootPane().getActionMap().put("actual size",swftPanelNew.getHandler().getAction("WFHandler/ActualSize"));
    getRootPane().getActionMap().put("delete",swftPanelNew.getHandler().getDeleteAction());
    getRootPane().getActionMap().put("WFHandler/HorizontalDistributeSpace", swftPanelNew.getHandler().getHorizontalDistributeSpaceAction());
    getRootPane().getActionMap().put("WFHandler/VerticalDistributeSpace", swftPanelNew.getHandler().getVerticalDistributeSpaceAction());

    // Make sure our Cut/Copy/Paste/Undo/Redo/... actions are still there
    this.updateCommandActions();
    
    // Replace via internal components (sorry about that)
    swftPanelCurrent.getParent().remove(swftPanelCurrent);
    // The displayed panel is swapped by removing it from its parent and adding the target panel to
    // the page box.
    mPathBarSplitter.add(swftPanelNew,"Center");
    
    // Show path bar if needed
    mPathBar.setVisible(aLevelIndex > 0);
    
    // If any of the *further* workflow had undo-able changes in it
    // we're going to register an edit for  that... *sigh*
    
    boolean anyEdits = false;
    // Only levels deeper than the target are checked; one undoable edit in any of them is enough
    // to record a ticket change.
    for (int i = aLevelIndex + 1; i < mUndoManagers.size(); i++)
    {
    	if (mUndoManagers.get(i).canUndo())
    	{
    		anyEdits = true;
    		break;
    	}
    }
    
    TGFS_TBSTaskNode node = null;
    AT_TTicket oldTicket = null;
    AT_TTicket newTicket = null;
    
    if (anyEdits)
    {
    	// This node lives in the target level's own workflow, so its ticket is the one the target
    	// sees change; a copy made through the AT_TTicket constructor becomes the undo state.
    	node = mNodes.get(aLevelIndex + 1);
    	oldTicket = new AT_TTicket(node.getTicket(),true);
    }
    
    // We have to store the changes by popping up again - this is safe as
    // long as we broadcast the changes right away, *because* the workflow
    // panels and models haven't been cleared yet.
    
    for (int i = mWorkflowPanels.size() - 1; i > aLevelIndex; i--)
    {
      // Deepest level first: each level is launched and its current ticket written into its node,
      // which sits in the level above, before that level is handled. E.g. with levels 0 to 2 and
      // target 0, level 2 writes into node 2, then level 1 into node 1; each left panel is freed
      // afterwards.
      mWorkflowPanels.get(i).getHandler().launch();
      mNodes.get(i).setTicket(mModels.get(i).iMain.getOptionsModel().getCurrentTicket(),false,swftPanelNew.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
      mWorkflowPanels.get(i).BGFree();
    }
    
    // Remember the ticket after the changes if needed
    
    if (anyEdits)
    {
    	// The node's ticket after write-back becomes the redo state.
    	newTicket = new AT_TTicket(node.getTicket(),true);
    }
    
    // Wipe all data
    mWorkflowPanels.subList(aLevelIndex + 1,mWorkflowPanels.size()).clear();
    mModels.subList(aLevelIndex + 1,mModels.size()).clear();
    mNodes.subList(aLevelIndex + 1,mNodes.size()).clear();
    mUndoManagers.subList(aLevelIndex + 1,mUndoManagers.size()).clear();
    mSavedAtIndices.subList(aLevelIndex + 1,mSavedAtIndices.size()).clear();
    
    // Validate and focus
    mPathBarSplitter.validate();
    if (focusOwnerGot)
      swftPanelNew.getHandler().getView().requestFocusInWindow();
    // The old panel is hidden only after layout and focus are handled.
    swftPanelCurrent.setVisible(false);
    swftPanelNew.repaint();

    // Stop listening to the previous panel
    swftPanelCurrent.getHandler().removePropertyChangeListener(mStickyNotesVisibilityChangedHandler);
    swftPanelCurrent.getHandler().removePropertyChangeListener(mGridVisibilityChangedHandler);
    swftPanelCurrent.getHandler().removePropertyChangeListener(mSnapToGridEnabledChangedHandler);
    swftPanelCurrent.getHandler().removeWFNodeListener(mTaskNodeHandler);
    
    // instead, listen to the current panel
    swftPanelNew.getHandler().addPropertyChangeListener(mStickyNotesVisibilityChangedHandler);
    swftPanelNew.getHandler().addPropertyChangeListener(mGridVisibilityChangedHandler);
    swftPanelNew.getHandler().addPropertyChangeListener(mSnapToGridEnabledChangedHandler);
    swftPanelNew.getHandler().addWFNodeListener(mTaskNodeHandler);
    
    // Did this "undo" any version changes? -> broadcast new change event
    
    if (anyEdits)
    {
    	// One edit holding the node's before and after tickets; mUndoableEditHandler records it
    	// with the now-last undo manager and marks the root dirty.
    	TGFS_TChangeTicketEdit edit = new TGFS_TChangeTicketEdit(node,oldTicket,newTicket);
    	UndoableEditEvent event = new UndoableEditEvent(node,edit);
    	mUndoableEditHandler.undoableEditHappened(event);
    }
    
    // Undo and redo labels now follow the target level's history.
    mUndoAction.updateUndoState();
    mRedoAction.updateRedoState();
    
    // Update ticket inspector
    TGFS_TSWFTTicketInspector inspector = TGFS_TSWFTTicketInspector.getSWFTTicketInspector(this);
    // An open inspector, and the parameter dialogs only while visible, are pointed at the target
    // handler.
    if (inspector != null)
    	inspector.setSWFTHandler(swftPanelNew.getHandler());
    
    // Update workflow parameters dialog
    TGFS_TSWFTParametersDialog parametersDialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(this);
    if (parametersDialog != null && parametersDialog.isVisible())
    {
    	parametersDialog.setSWFTHandler(swftPanelNew.getHandler(),getWorkflowPath(),getWorkflowName());
    }
    
    // Update workflow parameter values dialog
    TGFS_TSWFTParameterValuesDialog valuesDialog = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(this);
    if (valuesDialog != null && valuesDialog.isVisible())
    {
    	valuesDialog.setSWFTHandler(swftPanelNew.getHandler(),getWorkflowPath(),getWorkflowName());
    }
        
    // Update validate panel
    if (mValidatePanel != null)
    {
      // Side panels are rebound regardless of visibility, with path and name recomputed from the
      // trimmed mNodes.
      mValidatePanel.setSWFTHandler(swftPanelNew.getHandler(),getWorkflowPath(),getWorkflowName());
    }

    if (mResourcesPanel != null)
    {
      mResourcesPanel.setSWFTHandler(swftPanelNew.getHandler(),getWorkflowPath(),getWorkflowName());
    }
    
    if (mSearchPanel != null)
    {
      mSearchPanel.setSWFTHandler(swftPanelNew.getHandler(),getWorkflowPath(),getWorkflowName());
    }
  }
  
  /**
   * Returns the path to the current workflow panel.
   * Eg. "swft/A/BBB" means current panel is in A/BBB.
   * @return path of current panel
   */
  private String getWorkflowPath()
  {
  	// Starts at 'swft' and appends each non-null node's ID in level order; nodes [null, A, BBB]
  	// give 'swft/A/BBB'. WorkflowContext.openParentWorkflow counts these segments to find a level.
  	String path = "swft";
  	
  	for (TGFS_TBSTaskNode node : mNodes)
  	{
  		if (node != null)
  		{
  			path += "/" + node.getID();
  		}
  	}
  	
  	return path;
  }
  
  private String getWorkflowName()
  {
  	// Same walk with node names, starting from the root ticket's short name; e.g. a ticket named
  	// Main with nodes named Step A and Step B gives 'Main/Step A/Step B'.
  	String path = getTicket().ShortName();
  	
  	for (TGFS_TBSTaskNode node : mNodes)
  	{
  		if (node != null)
  		{
  			path += "/" + node.getName();
  		}
  	}
  	
  	return path;
  }
  
  /**
   * Open a child workflow.
   * @param aNode node containing the ticket to be launched
   */
  private void openChildWorkflow(TGFS_TBSTaskNode aNode)
  {
  	// Uses the node's own ticket; EditWFNodeHandler calls the two-argument form with the ticket it
  	// already fetched.
  	openChildWorkflow(aNode,aNode.getTicket());
  }
  private void openChildWorkflow(TGFS_TBSTaskNode aNode,AT_TTicket aTicket)
  {
    // Open a datamodel for the current workflow
    TGFS_TNewTicketModel model = new TGFS_TNewTicketModel(TGFS_TNewTicketModel.sCtxNT,mModel.IsJobEnabled(),mModel.iMain.GetProxyProvider());
    // The child model was built with the root's job flag and proxy provider and now also shares
    // its ticket provider.
    model.iMain.setTicketProvider(mModel.iMain.getTicketProvider());

    TGFS_TSWFTPanel swftPanelCurrent = mWorkflowPanels.get(mWorkflowPanels.size() - 1);
    // Focus is sampled before the swap, as in setLevelIndex.
    boolean focusOwnerGot = swftPanelCurrent.getHandler().getView().isFocusOwner();

    // Create a panel to represent the child workflow
    TGFS_TSWFTPanel swftPanelNew = new TGFS_TSWFTPanel(model.iMain);
    // The new panel starts at the current panel's size and copies its sticky-note, grid and snap
    // states.
    swftPanelNew.setSize(swftPanelCurrent.getSize());
    swftPanelNew.setBorder(new EmptyBorder(0,0,0,0));
    swftPanelNew.getHandler().setStickyNotesVisible(swftPanelCurrent.getHandler().areStickyNotesVisible());
    swftPanelNew.getHandler().setGridVisible(swftPanelCurrent.getHandler().isGridVisible());
    swftPanelNew.getHandler().setSnapToGridEnabled(swftPanelCurrent.getHandler().isSnapToGridEnabled());
    
    // Ancestor mark tags accumulate: the child gets the current level's ancestor tags followed by
    // the current level's own tags.
    List markTags = new ArrayList();
    markTags.addAll(swftPanelCurrent.getHandler().getAncestorMarkTags());
    markTags.addAll(swftPanelCurrent.getHandler().getMarkTags());
    swftPanelNew.getHandler().setAncestorMarkTags(markTags);
    
    // Let the SWFT panel receive the publishable data input!
    swftPanelNew.getModel().setSWFTModel(swftPanelCurrent.getModel());
    
    // Redirect actions to newborn panel
    getRootPane().getActionMap().put("zoom in",swftPanelNew.getHandler().getAction("WFHandler/ZoomIn"));
    getRootPane().getActionMap().put("zoom out",swftPanelNew.getHandler().getAction("WFHandler/ZoomOut"));
    getRootPane().getActionMap().put("zoom fit",swftPanelNew.getHandler().getAction("WFHandler/ZoomFit"));
    getRootPane().getActionMap().put("zoom to selection",swftPanelNew.getHandler().getAction("WFHandler/ZoomToSelection"));
    getRootPane().getActionMap().put("actual size",swftPanelNew.getHandler().getAction("WFHandler/ActualSize"));
    getRootPane().getActionMap().put("delete",swftPanelNew.getHandler().getDeleteAction());
    getRootPane().getActionMap().put("WFHandler/HorizontalDistributeSpace", swftPanelNew.getHandler().getHorizontalDistributeSpaceAction());
    getRootPane().getActionMap().put("WFHandler/VerticalDistributeSpace", swftPanelNew.getHandler().getVerticalDistributeSpaceAction());

    // Make sure our Cut/Copy/Paste/Undo/Redo/... actions are still there
    this.updateCommandActions();

    // Listen to some swft editing changes
    swftPanelNew.getHandler().addEditWFNodeListener(new EditWFNodeHandler());
    // Edit-node and undo listeners are added for each child handler, so double-clicking a node in
    // a child can open a deeper level and its edits reach the shared undo handler.
    swftPanelNew.getHandler().addUndoableEditListener(mUndoableEditHandler);
    
    // Move to a JPanel which will hold us
    swftPanelCurrent.getParent().remove(swftPanelCurrent);
    // The path bar becomes visible for any child level.
    mPathBar.setVisible(true);
    mPathBarSplitter.add(swftPanelNew,"Center");

    // Work on a copy of the ticket
    AT_TTicket oldTicket = (AT_TTicket)UTL_TObjectCopier.Copy(aTicket);
    // Loads the copy under the root model's current job folder.
    model.Set2(mModel.iMain.GetCurrJobFolder(),oldTicket);
    AT_TTicket currentTicket = model.iMain.getOptionsModel().getCurrentTicket();
    TGF_TAbstractOptionsModel optionsModel = swftPanelNew.getModel();
    // Links the model's resulting current ticket to the new panel's options model and data input,
    // the same linking TicketChangedHandler does for the root.
    TGFS_TMainForFlowStep.LinkModel(currentTicket
    	,optionsModel
    ,model.iMain.getDataInput());
    
    // Update ticket monitor on changes
    model.iMain.getOptionsModel().setCurrentOptionsModel(optionsModel);
    model.iMain.getNotificationModel().SetCurrentTicket(currentTicket);
    model.iMain.getTicketStepModel().SetCurrentTaskName(currentTicket.TaskName());
    
    // create everything
    mModels.add(model);
    // All five lists grow by one together; the new level's saved marker is 0, as for the root.
    mWorkflowPanels.add(swftPanelNew);
    mNodes.add(aNode);
    mUndoManagers.add(new BG_TUndoManager());
    mSavedAtIndices.add(0);
    mUndoAction.updateUndoState();
    mRedoAction.updateRedoState();
    // The path bar entry shows the node's small image and name.
    mPathBar.addLevel(aNode.getSmallImage(),aNode.getName());
    // Privileges are inherited from the parent level's handler.
    swftPanelNew.getHandler().setPrivileges(swftPanelCurrent.getHandler().getPrivileges());
    
    // Listen to some node-related stuff
    swftPanelCurrent.getHandler().removePropertyChangeListener(mStickyNotesVisibilityChangedHandler);
    swftPanelCurrent.getHandler().removePropertyChangeListener(mGridVisibilityChangedHandler);
    swftPanelCurrent.getHandler().removePropertyChangeListener(mSnapToGridEnabledChangedHandler);
    swftPanelCurrent.getHandler().removeWFNodeListener(mTaskNodeHandler);
    swftPanelNew.getHandler().addPropertyChangeListener(mStickyNotesVisibilityChangedHandler);
    swftPanelNew.getHandler().addPropertyChangeListener(mGridVisibilityChangedHandler);
    swftPanelNew.getHandler().addPropertyChangeListener(mSnapToGridEnabledChangedHandler);
    swftPanelNew.getHandler().addWFNodeListener(mTaskNodeHandler);
    
    // Update ticket inspector
    TGFS_TSWFTTicketInspector inspector = TGFS_TSWFTTicketInspector.getSWFTTicketInspector(this);
    // An open inspector, and the parameter dialogs only while visible, are pointed at the new
    // handler.
    if (inspector != null)
    	inspector.setSWFTHandler(swftPanelNew.getHandler());
    
    // Update workflow parameters dialog
    TGFS_TSWFTParametersDialog parametersDialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(this);
		if (parametersDialog != null && parametersDialog.isVisible())
		{
			parametersDialog.setSWFTHandler(swftPanelNew.getHandler(),getWorkflowPath(),getWorkflowName());
		}
		    
    // Update workflow parameter values dialog
    TGFS_TSWFTParameterValuesDialog valuesDialog = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(this);
		if (valuesDialog != null && valuesDialog.isVisible())
		{
			valuesDialog.setSWFTHandler(swftPanelNew.getHandler(),getWorkflowPath(),getWorkflowName());
		}
        
    // Update validate panel
    if (mValidatePanel != null)
    {
      mValidatePanel.setSWFTHandler(swftPanelNew.getHandler(),getWorkflowPath(),getWorkflowName());
    }

    if (mResourcesPanel != null)
    {
      mResourcesPanel.setSWFTHandler(swftPanelNew.getHandler(),getWorkflowPath(),getWorkflowName());
    }
    
    if (mSearchPanel != null)
    {
      mSearchPanel.setSWFTHandler(swftPanelNew.getHandler(), getWorkflowPath(), getWorkflowName());
    }
    
    // Validate :D
    mPathBarSplitter.validate();
		
    // Zoom to fit the new workflow
    swftPanelNew.getHandler().getAction("WFHandler/ZoomFit").actionPerformed(new ActionEvent(this,0,"manual"));

    // Focus potentially to new view
    if (focusOwnerGot)
      swftPanelNew.getHandler().getView().requestFocusInWindow();
    
    // Repaint
    swftPanelNew.repaint();
  }
  
  /* Performs an internal launch to publish the data model to the data blocks.
   */
  private void doLaunch()
  {
    // Walks levels from the last down to 1, launching each and storing a copy of its current
    // ticket in its node, so each node holds its child's state before the level containing it is
    // launched. The root is not launched here, and no level is closed.
    for (int i = mWorkflowPanels.size() - 1; i > 0; i--)
    {
      mWorkflowPanels.get(i).getHandler().launch();
      mNodes.get(i).setTicket((AT_TTicket)UTL_TObjectCopier.Copy(mModels.get(i).iMain.getOptionsModel().getCurrentTicket()),false,mWorkflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
    }
  }

  /**
   * Shows the tasks side-tab and gives the focus to its search field.
   */
  private class SearchAction extends AbstractAction
  {
    private boolean mClearSearchState;

    /**
     * True gives Find on menu shortcut+F, false gives Search on menu shortcut+Alt+F.
     */
    public SearchAction(boolean aClearSearchState)
    {
      mClearSearchState = aClearSearchState;
      if (mClearSearchState)
      {
        putValue(Action.NAME,Loc.translate("tgf.menu.find"));
        putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_F,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      }
      else
      {
        putValue(Action.NAME,Loc.translate("tgf.menu.search"));
        putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_F,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|KeyEvent.ALT_DOWN_MASK));
      }
    }

    public void actionPerformed(ActionEvent aEvent)
    {
      // The tickets panel is always installed, even when the sidebar already shows another panel;
      // showing the sidebar here leaves the stored tasks preference untouched, which
      // CancelSearchAction relies on.
      mSideBarSplitter.setRightComponent(mTicketsPanel);
      if (!mSideBarSplitter.isRightComponentVisible())
      {
        mSideBarSplitter.setRightComponent(mTicketsPanel);
        mSideBarSplitter.setRightComponentVisible(true);
        mToggleTasksPanelAction.update();
      }
      mTicketsPanel.requestFocusInWindow();
      // Find starts from an empty field; Search selects the old text so typing replaces it.
      if (mClearSearchState)
        mTicketsPanel.getSearchField().setText("");
      else
        mTicketsPanel.getSearchField().selectAll();
    }
  }

  /**
   * Cancel the search and go back to the workflow parameter view
   */
  private class CancelSearchAction extends AbstractAction
  {
    private boolean mSearchFieldNeedsFocus;
    
    public CancelSearchAction(boolean aSearchFieldNeedsFocus)
    {
      mSearchFieldNeedsFocus = aSearchFieldNeedsFocus;
    }
    
    public void actionPerformed(ActionEvent aEvent)
    {
      // Acts only if the stored preference says the sidebar is closed, i.e. it was opened by
      // SearchAction rather than by a toggle action, since only the toggle actions write this
      // preference.
      if (mWorkflowPanel.getHandler().getPreferences().isTasksVisible())
        return; // Don't act if sidebar shows tasks
      if (mSearchFieldNeedsFocus && !mTicketsPanel.getSearchField().isFocusOwner())
        return; // Don't act if search field does not hold the focus
      if (mSideBarSplitter.isRightComponentVisible()) // Only if needed. Otherwise this does not live up to it's name...
      {
        mSideBarSplitter.setRightComponentVisible(false);
        mToggleTasksPanelAction.update();
      }
      // Focus returns to the root panel's view.
      if (mWorkflowPanel != null)
        mWorkflowPanel.getHandler().getView().requestFocusInWindow();
    }
  }
    
  
  /**
   * Shall close the current window of the current (sub)workflow.
   */
  private class CloseWindowAction extends AbstractAction
  {
    CloseWindowAction(Action aCloseAction)
    {
      // Copies presentation values only; the model action itself is not run by this action.
      putValue(Action.NAME,aCloseAction.getValue(Action.NAME));
      putValue(Action.ACTION_COMMAND_KEY,aCloseAction.getValue(Action.ACTION_COMMAND_KEY));
      putValue(Action.ACCELERATOR_KEY,aCloseAction.getValue(Action.ACCELERATOR_KEY));
    }
    
    public void actionPerformed(ActionEvent aEvent)
    {
      // Dirtiness is read from the root handler, which UndoableEditHandler marks for edits at
      // every level.
      if (mWorkflowPanel.getHandler().isDirty())
      {
        BG_TSaveChangesAlertDialog dlg = new BG_TSaveChangesAlertDialog(TGFS_TSWFTTicketFrame.this);
        dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dlg.setDocumentName(getTitle());
        dlg.pack();
        dlg.setLocationRelativeTo(null);
        dlg.setVisible(true);
        BG_TOptionPane.Option aOption = dlg.getOption();
        
        // YES runs the model's 'SC' action with that action's own command string; NO hides and
        // disposes without saving; any other answer leaves the window open.
        if(aOption.equals(BG_TOptionPane.Option.YES))
        {
          Action action = mModel.GetAction("SC");		
          action.actionPerformed(new ActionEvent(aEvent.getSource(),aEvent.getID(),(String)action.getValue(Action.ACTION_COMMAND_KEY)));
        }
        else if(aOption.equals(BG_TOptionPane.Option.NO))
        {
          TGFS_TSWFTTicketFrame.this.setVisible(false);
          TGFS_TSWFTTicketFrame.this.dispose();
        }
      }
      else
      {
        // A clean workflow closes at once.
        TGFS_TSWFTTicketFrame.this.setVisible(false);
        TGFS_TSWFTTicketFrame.this.dispose();
      }  
    }
  }

  private class CloseWindowHandler extends WindowAdapter
  {
    private Action mCloseWindowAction;
    
    public CloseWindowHandler(Action aCloseWindowAction)
    {
      mCloseWindowAction = aCloseWindowAction;
    }
    
    /**
     * Because the default close operation does nothing, the window's close button goes through the
     * same action and its dirty check.
     */
    public void windowClosing(WindowEvent aEvent)
    {
      ActionEvent event = new ActionEvent(aEvent.getSource(),aEvent.getID(),(String)mCloseWindowAction.getValue(Action.ACTION_COMMAND_KEY));
      mCloseWindowAction.actionPerformed(event);
    }
  }
  
  private class TasksPanelHandler implements PropertyChangeListener
  {
      public void propertyChange(PropertyChangeEvent aEvent)
      {
        // Only this property is handled; its new value is cast to Boolean and stored in the root
        // preferences.
        if (aEvent.getPropertyName().equals("customTicketsVisibility"))
        {
          mWorkflowPanel.getHandler().getPreferences().setCustomTicketsVisible((Boolean) aEvent.getNewValue());
        }
      }
  }
  
  /**
   * Records undoable edits in the undo manager of the current workflow level
   * and marks the workflow dirty.
   */
  private class UndoableEditHandler implements UndoableEditListener
  {
    public void undoableEditHappened(UndoableEditEvent aEvent)
    {
      // If the save marker lies beyond the manager's next-add value, this new edit makes the saved
      // state unreachable, so the marker becomes -1 and the level stays dirty until the next save.
      // E.g. saved at 3, undone to 1, new edit: 3 > 1 gives -1.
      Integer savedAt = mSavedAtIndices.get(mSavedAtIndices.size() - 1);
      if (savedAt >= 0 && savedAt > mUndoManagers.get(mUndoManagers.size() - 1).getIndexOffNextAdd())
        mSavedAtIndices.set(mSavedAtIndices.size() - 1,-1);
      // Always recorded with the last manager, i.e. the displayed level.
      mUndoManagers.get(mUndoManagers.size() - 1).addEdit(aEvent.getEdit());
      mUndoAction.updateUndoState();
      mRedoAction.updateRedoState();
      // Dirty is set on the root handler whichever level produced the edit.
      mWorkflowPanel.getHandler().setDirty(true);
    }
  }

  /**
   * Shall relay the undo-able unit which needs to be performed
   * when changing the stuff on a BS Task node.
   */
  private class TGFS_TChangeTicketEdit extends AbstractUndoableEdit
  {
  	private TGFS_TBSTaskNode mNode;
  	private AT_TTicket mOldTicket;
  	private AT_TTicket mNewTicket;
  	
  	public TGFS_TChangeTicketEdit(TGFS_TBSTaskNode aNode,AT_TTicket aOldTicket,AT_TTicket aNewTicket)
  	{
  		super();
  		mNode = aNode;
  		mOldTicket = aOldTicket;
  		mNewTicket = aNewTicket;
  	}
  	
  	public String getPresentationName()
  	{
  		// Localized name used in the Undo and Redo labels.
  		return Loc.translate("tgf.bswfedit.action.changeParameters");
  	}
  	
  	public void undo() throws CannotUndoException
  	{
  		// super.undo() runs first so AbstractUndoableEdit throws CannotUndoException before the
  		// node is touched when undo is not allowed; the structure flag comes from the root
  		// handler's privileges.
  		super.undo();
  		mNode.setTicket(mOldTicket,false,mWorkflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
  	}
  	
  	public void redo() throws CannotRedoException
  	{
  		// Same order as undo: the state check in super.redo() precedes writing the new ticket.
  		super.redo();
  		mNode.setTicket(mNewTicket,false,mWorkflowPanel.getHandler().getPrivileges().areWorkflowStructureChangesAllowed());
  	}
  }
  
  // Follows the dirty state of the workflow handler.
  private class TicketModifiedHandler implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent aEvent)
    {
      // Mirrors the handler's dirty flag onto the frame through setDirty.
      if ("WFHandler/Dirty".equals(aEvent.getPropertyName()))
        setDirty((Boolean)aEvent.getNewValue());
    }  
  }
  
  private class EditWFNodeHandler implements TGFS_TSWFTHandler.EditWFNodeListener
  {
    public void editWFNode(TGFS_TSWFTHandler.EditWFNodeEvent aEvent)
    {
      WFE_TWFNode node = aEvent.getWFNode();
      // The node is tested against the displayed level's handler; only BS task nodes without a
      // smart or referenced ticket spec, whose ticket's task name is 'swft', open as a child
      // level.
      TGFS_TSWFTPanel last = mWorkflowPanels.get(mWorkflowPanels.size() - 1);
      if ((last.getHandler().isBSTaskNode(node)) && (!((TGFS_TBSTaskNode)node).hasSmartTicketSpec()))
      {
      	// The whole frame is marked busy, and the finally block clears it even if opening fails.
      	BGUtilities.setGlobalBusyOn(TGFS_TSWFTTicketFrame.this);
      	try
      	{
      		TGFS_TBSTaskNode bsTask = (TGFS_TBSTaskNode)node;
      		if (!bsTask.hasReferencedTicketSpec())
      		{
            AT_TTicket ticket = bsTask.getTicket();
            if ("swft".equals(ticket.TaskName()))
            	openChildWorkflow(bsTask,ticket);
      		}
      	}
      	finally
      	{
	      	BGUtilities.setGlobalBusyOff(TGFS_TSWFTTicketFrame.this);
      	}
      }
    }
  }
  
	private class WorkflowContext implements TGFS_ISWFTContext
	{
		public void openChildWorkflow(String aPath)
		{
			// Each slash-separated segment is looked up in the level on screen, selected, scrolled
			// into view and opened, so 'A/BBB' opens A and then BBB inside A; segments are
			// relative to the displayed level.
			String[] array = aPath.split("/");
			
			for (int i = 0; i < array.length; i++)
			{
				TGFS_TSWFTPanel currentPanel = mWorkflowPanels.get(mWorkflowPanels.size() - 1);
				TGFS_TSWFTHandler currentHandler = currentPanel.getHandler();
				TGFS_TBSTaskNode currentNode = currentHandler.getBSTaskNode(array[i]);
				currentHandler.setSelectedObjects(Collections.singleton(currentNode));
				currentHandler.ensureNodeIsVisible(currentNode);
				TGFS_TSWFTTicketFrame.this.openChildWorkflow(currentNode);
			}
		}
		
		public void openParentWorkflow(String aPath)
		{
			// Segment count minus one is the level: 'swft' gives 0 (root), 'swft/A' gives 1,
			// matching paths built by getWorkflowPath.
			int index = aPath.split("/").length - 1;
			TGFS_TSWFTTicketFrame.this.setLevelIndex(index);
		}
		
		public void doLaunch()
		{
			TGFS_TSWFTTicketFrame.this.doLaunch();
		}
	}
	
  private class ManagePPAction extends AbstractAction
  {
    public ManagePPAction()
    {
      // The name comes from the root handler's action, while execution is forwarded to the
      // same-named action of the level on screen.
      putValue(Action.NAME,mWorkflowPanel.getHandler().getAction("SWFTHandler/ManagePP").getValue(Action.NAME));
    }
    
    public void actionPerformed(ActionEvent aEvent)
    {
      // Looks up the displayed level's handler at call time, so it follows level changes.
      mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().getAction("SWFTHandler/ManagePP").actionPerformed(aEvent);
    }
  }
  
  private class ModifyPPValuesAction extends AbstractAction
  {
    public ModifyPPValuesAction()
    {
      putValue(Action.NAME,mWorkflowPanel.getHandler().getAction("SWFTHandler/ModifyPPValues").getValue(Action.NAME));
      putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_M,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|KeyEvent.SHIFT_DOWN_MASK));
    }
    
    public void actionPerformed(ActionEvent aEvent)
    {
      mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().getAction("SWFTHandler/ModifyPPValues").actionPerformed(aEvent);
    }
  }
  
  /**
   * Called whenever a workflow needs to be launched
   */
  private class LaunchHandler implements TGFS_TSWFTPanel.LaunchListener
  {
    public void launchPerformed(TGFS_TSWFTPanel.LaunchEvent aEvent)
    {
      // Registered on the root panel only; writes every child level's ticket back into its node.
      doLaunch();
    }
  }
  
  /**
   * Opens the "tasks" side-tab and updates the corresponding action.
   */
  private class ToggleTasksPanelAction extends AbstractAction
  {
    ToggleTasksPanelAction()
    {
      putValue(Action.NAME,Loc.translate("tgf.menu.hidetasks"));
    }

    public void update()
    {
      // Reads 'hide' only when the sidebar is open and holds this panel; the other panel toggles
      // use the same test.
      if ((mSideBarSplitter.isRightComponentVisible()) && (mSideBarSplitter.getRightComponent() == mTicketsPanel))
        putValue(Action.NAME,Loc.translate("tgf.menu.hidetasks"));
      else
        putValue(Action.NAME,Loc.translate("tgf.menu.showtasks"));
    }
    
    public void actionPerformed(ActionEvent aEvent)
    {
      // Hides the sidebar if it shows this panel; otherwise installs the panel and opens the
      // sidebar.
      if ((mSideBarSplitter.isRightComponentVisible()) && (mSideBarSplitter.getRightComponent() == mTicketsPanel))
        mSideBarSplitter.setRightComponentVisible(false);
      else
      {
        mSideBarSplitter.setRightComponent(mTicketsPanel);
        mSideBarSplitter.setRightComponentVisible(true);
      }
      // All four labels are refreshed because swapping the right component changes which one reads
      // 'hide'.
      mToggleValidatePanelAction.update();
      mToggleResourcesPanelAction.update();
      mToggleSearchPanelAction.update();
      mToggleTasksPanelAction.update();
      // The search scope bar is shown only with the search panel.
      mSearchPanel.getScopeBar().setVisible(false);
      // The stored flag records only whether the sidebar is open, not which panel it holds.
      mWorkflowPanel.getHandler().getPreferences().setTasksVisible(mSideBarSplitter.isRightComponentVisible());
    }
  }
  
  /**
   * Opens the "warnings" side-tab and updates the corresponding action.
   */
  private class ToggleValidatePanelAction extends AbstractAction
  {
    ToggleValidatePanelAction()
    {
      putValue(Action.NAME,Loc.translate("tgf.menu.hidewarnings"));
    }

    public void update()
    {
      if ((mSideBarSplitter.isRightComponentVisible()) && (mSideBarSplitter.getRightComponent() == mValidatePanel))
        putValue(Action.NAME,Loc.translate("tgf.menu.hidewarnings"));
      else
        putValue(Action.NAME,Loc.translate("tgf.menu.showwarnings"));
    }
    
    public void actionPerformed(ActionEvent aEvent)
    {
      if ((mSideBarSplitter.isRightComponentVisible()) && (mSideBarSplitter.getRightComponent() == mValidatePanel))
        mSideBarSplitter.setRightComponentVisible(false);
      else
      {
        // Child tickets are written back first, then the panel is bound to the root with path
        // 'swft' and, when deeper, rebound to the displayed level, with a WorkflowContext for
        // navigation.
        doLaunch();
        mValidatePanel.setSWFTContext(new WorkflowContext());
        mValidatePanel.setSWFTHandler(mWorkflowPanels.get(0).getHandler(),"swft",getTicket().ShortName());
        if (mWorkflowPanels.size() > 1)
        {
          mValidatePanel.setSWFTHandler(mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler(),getWorkflowPath(),getWorkflowName());
        }
        mSideBarSplitter.setRightComponent(mValidatePanel);
        mSideBarSplitter.setRightComponentVisible(true);
        // Refreshed after being shown so it reflects the handler just bound.
        mValidatePanel.refresh();
      }
      mToggleValidatePanelAction.update();
      mToggleResourcesPanelAction.update();
      mToggleSearchPanelAction.update();
      mToggleTasksPanelAction.update();
      mSearchPanel.getScopeBar().setVisible(false);
      mWorkflowPanel.getHandler().getPreferences().setTasksVisible(mSideBarSplitter.isRightComponentVisible());
    }
  }

  /**
   * Opens the "resources" side-tab and updates the corresponding action.
   */
  private class ToggleResourcesPanelAction extends AbstractAction
  {
    ToggleResourcesPanelAction()
    {
      putValue(Action.NAME,Loc.translate("tgf.menu.hideresources"));
    }

    public void update()
    {
      if ((mSideBarSplitter.isRightComponentVisible()) && (mSideBarSplitter.getRightComponent() == mResourcesPanel))
        putValue(Action.NAME,Loc.translate("tgf.menu.hideresources"));
      else
        putValue(Action.NAME,Loc.translate("tgf.menu.showresources"));
    }
    
    public void actionPerformed(ActionEvent aEvent)
    {
      if ((mSideBarSplitter.isRightComponentVisible()) && (mSideBarSplitter.getRightComponent() == mResourcesPanel))
        mSideBarSplitter.setRightComponentVisible(false);
      else
      {
        // Same binding sequence as the warnings panel, without a refresh.
        doLaunch();
        mResourcesPanel.setSWFTContext(new WorkflowContext());
        mResourcesPanel.setSWFTHandler(mWorkflowPanels.get(0).getHandler(),"swft",getTicket().ShortName());
        if (mWorkflowPanels.size() > 1)
        {
        	mResourcesPanel.setSWFTHandler(mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler(),getWorkflowPath(),getWorkflowName());
        }
        mSideBarSplitter.setRightComponent(mResourcesPanel);
        mSideBarSplitter.setRightComponentVisible(true);
      }
      mToggleValidatePanelAction.update();
      mToggleResourcesPanelAction.update();
      mToggleSearchPanelAction.update();
      mToggleTasksPanelAction.update();
      mSearchPanel.getScopeBar().setVisible(false);
      mWorkflowPanel.getHandler().getPreferences().setTasksVisible(mSideBarSplitter.isRightComponentVisible());
    }
  }
	  
  /**
   * Opens the "search" side-tab and updates the corresponding action.
   */
  private class ToggleSearchPanelAction extends AbstractAction
  {
    ToggleSearchPanelAction()
    {
      putValue(Action.NAME,Loc.translate("tgf.menu.hidesearch"));
    }

    public void update()
    {
      if ((mSideBarSplitter.isRightComponentVisible()) && (mSideBarSplitter.getRightComponent() == mSearchPanel))
        putValue(Action.NAME,Loc.translate("tgf.menu.hidesearch"));
      else
        putValue(Action.NAME,Loc.translate("tgf.menu.showsearch"));
    }
    
    public void actionPerformed(ActionEvent aEvent)
    {
      if ((mSideBarSplitter.isRightComponentVisible()) && (mSideBarSplitter.getRightComponent() == mSearchPanel))
      {
        mSideBarSplitter.setRightComponentVisible(false);
        // Closing the search panel also hides its scope bar.
        mSearchPanel.getScopeBar().setVisible(false);
      }
      else
      {
        // Same binding sequence as the warnings panel; the scope bar is shown afterwards.
        doLaunch();
        mSearchPanel.setSWFTContext(new WorkflowContext());
        mSearchPanel.setSWFTHandler(mWorkflowPanels.get(0).getHandler(),"swft",getTicket().ShortName());
        if (mWorkflowPanels.size() > 1)
        {
          mSearchPanel.setSWFTHandler(mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler(),getWorkflowPath(),getWorkflowName());
        }
        mSideBarSplitter.setRightComponent(mSearchPanel);
        mSideBarSplitter.setRightComponentVisible(true);
        mSearchPanel.getScopeBar().setVisible(true);
      }
      mToggleValidatePanelAction.update();
      mToggleResourcesPanelAction.update();
      mToggleSearchPanelAction.update();
      mToggleTasksPanelAction.update();
      mWorkflowPanel.getHandler().getPreferences().setTasksVisible(mSideBarSplitter.isRightComponentVisible());
    }
  }
  
  /**
   * Toggles the sticky notes.
   */
  private class ToggleStickyNotesAction extends AbstractAction
  {
    private static final long serialVersionUID = 1L;
    
    public ToggleStickyNotesAction()
    {
      putValue(Action.NAME,Loc.translate("tgf.menu.hidestickynotes"));
    }
    
    public void update()
    {
      // Reads the root handler; a change on a child level reaches the root through
      // StickyNotesVisibilityChangedHandler.
      if (mWorkflowPanel.getHandler().areStickyNotesVisible())
        putValue(Action.NAME,Loc.translate("tgf.menu.hidestickynotes"));
      else
        putValue(Action.NAME,Loc.translate("tgf.menu.showstickynotes"));
    }
    
    public void actionPerformed(ActionEvent aEvent)
    {
      // Applies the inverse of the root's state to the displayed level; update() and the
      // preference then read the root, which carries the value once the change listener has copied
      // it to the lower levels.
      mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().setStickyNotesVisible(!mWorkflowPanel.getHandler().areStickyNotesVisible());
      update();
      mWorkflowPanel.getHandler().getPreferences().setStickyNotesVisible(mWorkflowPanel.getHandler().areStickyNotesVisible());
    }
  }
  
  /**
   * Toggles the grid and updates the grid action
   */
  private class ToggleGridAction extends AbstractAction
  {
    private static final long serialVersionUID = 1L;
    
    public ToggleGridAction()
    {
      putValue(Action.NAME,Loc.translate("tgf.menu.hidegrid"));
      // Menu shortcut+quote toggles the grid; SnapToGridAction uses the same key with Shift.
      putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_QUOTE,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }
    
    public void update()
    {
      if (mWorkflowPanel.getHandler().isGridVisible())
        putValue(Action.NAME,Loc.translate("tgf.menu.hidegrid"));
      else
        putValue(Action.NAME,Loc.translate("tgf.menu.showgrid"));
    }
    
    public void actionPerformed(ActionEvent aEvent)
    {
      // Same pattern as sticky notes: the inverse of the root's state goes to the displayed level
      // and GridVisibilityChangedHandler copies it down.
      mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().setGridVisible(!mWorkflowPanel.getHandler().isGridVisible());
      update();
      mWorkflowPanel.getHandler().getPreferences().setGridVisible(mWorkflowPanel.getHandler().isGridVisible());
    }
  }
  
  /**
   * Toggles snap to grid
   */
  private class SnapToGridAction extends AbstractAction
  {
    private static final long serialVersionUID = 1L;
    
    public SnapToGridAction()
    {
      putValue(Action.NAME,Loc.translate("tgf.menu.snaptogrid"));
      putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_QUOTE,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|KeyEvent.SHIFT_DOWN_MASK));
      // SELECTED_KEY drives the check mark of the JCheckBoxMenuItem built from this action;
      // update() sets it from the root handler.
      putValue(Action.SELECTED_KEY,Boolean.FALSE);
    }
    
    public void update()
    {
      if (mWorkflowPanel.getHandler().isSnapToGridEnabled())
        putValue(Action.SELECTED_KEY,Boolean.TRUE);
      else
        putValue(Action.SELECTED_KEY,Boolean.FALSE);
    }
    
    public void actionPerformed(ActionEvent aEvent)
    {
      // Same pattern as the grid toggle, relying on SnapToGridEnabledChangedHandler to copy the
      // value down.
      mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler().setSnapToGridEnabled(!mWorkflowPanel.getHandler().isSnapToGridEnabled());
      update();
      mWorkflowPanel.getHandler().getPreferences().setSnapToGridEnabled(mWorkflowPanel.getHandler().isSnapToGridEnabled());
    }
  }
  
  /**
   * Opens the plain ticket browser dialog.
   */
  private class ToggleBrowserDialogAction extends AbstractAction
  {
    ToggleBrowserDialogAction()
    {
      putValue(Action.NAME,"Tickets");
    }

    public void actionPerformed(ActionEvent aEvent)
    {
      // The dialog and its task list are built once, from the root model's proxy provider and
      // current job folder.
      if (mTicketBrowserDialog == null)
      {
        mTicketBrowserDialog = new TGFS_TTicketBrowserDialog(TGFS_TSWFTTicketFrame.this,TGFS_TTicketMonitor.getRegisteredInstance(mModel.iMain.GetProxyProvider()));
        Vector taskList = new Vector();
        TGFS_TActions.FillWithAllActions(taskList,false);
        mTicketBrowserDialog.SetTasks(taskList,mModel.iMain.GetCurrJobFolder());
      }
      // Each call flips visibility.
      mTicketBrowserDialog.setVisible(!mTicketBrowserDialog.isVisible());
    }
  }
  
  /**
   * Toggles visibility of the workflow properties dialog.
   */
  private class TogglePropertiesDialogAction extends AbstractAction
  {
    public TogglePropertiesDialogAction()
    {
      putValue(Action.NAME,Loc.translate("tgf.menu.showproperties"));
      putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_I,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }
    
    private void update()
    {
      if ((mTicketPropertiesDialog != null) && (mTicketPropertiesDialog.isVisible()))
        putValue(Action.NAME,Loc.translate("tgf.menu.hideproperties"));
      else
        putValue(Action.NAME,Loc.translate("tgf.menu.showproperties"));
    }
    
    public void actionPerformed(ActionEvent aEvent)
    {
      if (mTicketPropertiesDialog == null)
      {
        mTicketPropertiesDialog = new TGFS_TTicketPropertiesPalette(TGFS_TSWFTTicketFrame.this);
        mTicketPropertiesDialog.setProxyProvider(mModel.iMain.GetProxyProvider());
        // The palette shows the root options model's current ticket, and its edits go through the
        // shared undo handler into the displayed level's history.
        mTicketPropertiesDialog.setTicket(mModel.iMain.getOptionsModel().getCurrentTicket());
        mTicketPropertiesDialog.addUndoableEditListener(mUndoableEditHandler);

        // Catch when it gets hidden (so the menu entry gets updated).
        mTicketPropertiesDialog.addComponentListener(new ComponentAdapter()
        {
          // Keeps the menu label right when the palette is hidden by other means than this action.
          public void componentHidden(ComponentEvent aEvent)
          {
            update();
          }
        });
      }
      // Each call flips visibility and updates the label.
      mTicketPropertiesDialog.setVisible(!mTicketPropertiesDialog.isVisible());
      update();
    }
  }

  /**
   * Performs an "Export Ticket" operation.
   */
  private class ExportTicketAction extends AbstractAction
  {
    public ExportTicketAction()
    {
      putValue(Action.NAME,Loc.translate("tgf.men.exporttic"));
    }
    
    public void actionPerformed(ActionEvent aEvent)
    {
      BGUtilities.setGlobalBusyOn(TGFS_TSWFTTicketFrame.this);
      try
      {
        // Children are written back first, then the root itself is launched, before getTicket() is
        // exported; the busy state is cleared in finally.
        doLaunch();
        mWorkflowPanel.getHandler().launch();
        TE_TWorker.ExportTicket(TGFS_TSWFTTicketFrame.this,getTicket(),mModel.iMain.GetProxyProvider());
      }
      finally
      {
        BGUtilities.setGlobalBusyOff(TGFS_TSWFTTicketFrame.this);
      }
    }
  }
  
  /**
   * Shall toggle the visibility of the favorite ticket bar.
   */
  private class ToggleFavoritesBarAction extends AbstractAction
  {
    ToggleFavoritesBarAction()
    {
      putValue(Action.NAME,Loc.translate("tgf.menu.showfavorites"));
    }

    public void update()
    {
      if (mFavoritesBar.isVisible())
        putValue(Action.NAME,Loc.translate("tgf.menu.hidefavorites"));
      else
        putValue(Action.NAME,Loc.translate("tgf.menu.showfavorites"));
    }
    
    public void actionPerformed(ActionEvent aEvent)
    {
      // Flips the bar, updates the label and stores the new state in the root preferences.
      mFavoritesBar.setVisible(!mFavoritesBar.isVisible());
      update();
      mWorkflowPanel.getHandler().getPreferences().setFavoritesVisible(mFavoritesBar.isVisible());
    }
  }
  
  private class SWFTHandlerProvider implements TGFS_ISWFTHandlerProvider
	{
		public TGFS_TSWFTHandler getSWFTHandler()
		{
			// Returns the handler of the displayed level at call time.
			return mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler();
		}
	}
  
	private class ActionMenu extends JPopupMenu
  {
    public ActionMenu()
    {
      addPopupMenuListener(new PopupMenuListener()
      {
        public void popupMenuCanceled(PopupMenuEvent aEvent)
        {
          // Nothing to do
        }
        
        public void popupMenuWillBecomeInvisible(PopupMenuEvent aEvent)
        {
          // Nothing to do
        }
        
        public void popupMenuWillBecomeVisible(PopupMenuEvent aEvent)
        {
          // Items are rebuilt each time the popup is about to show: removeAll drops the previous
          // set, and new parameter and PP actions are created each time.
          removeAll();
          add(mModel.GetAction("S"));
          add(mModel.GetAction("SA"));
          add(new JPopupMenu.Separator());
          add(mDeleteAction);
          add(new JPopupMenu.Separator());
          if (TGFS_TNotificationModel.GetLicense() != 1)
          {
            JMenuItem itemNotif = ActionMenu.this.add(mModel.iMain.GetNotificationListener());
            itemNotif.setText(Loc.translate("tgf.bswfedit.notifrules") + "...");
            itemNotif.setIcon(null);
            ActionMenu.this.add(new JPopupMenu.Separator());
          }
          add(new ManageWorkflowParametersAction());
          add(new JPopupMenu.Separator());
          add(new ManagePPAction());
          add(new ModifyPPValuesAction());
        }
      });
    }
  }
  
  /**
   * Performs the "undo" operation on the actual "this" workflow.
   */
  private class UndoAction extends AbstractAction
  {
    public UndoAction()
    {
      // The initial name comes from the look-and-feel's undo text; updateUndoState later uses the
      // edit's presentation name or the literal 'Undo'.
      super(UIManager.getString("AbstractUndoableEdit.undoText"));
      this.setEnabled(false);
    }

    public void actionPerformed(ActionEvent e)
    {
      // Always the displayed level's manager; a failed undo is printed and the state updates still
      // run.
      UndoManager undoManager = mUndoManagers.get(mUndoManagers.size() - 1);
      try
      {
        undoManager.undo();
      }
      catch (CannotUndoException ex)
      {
        System.out.println("Unable to undo: " + ex);
        ex.printStackTrace();
      }
      updateUndoState();
      mRedoAction.updateRedoState();
      
      // Clean only when a save marker exists and equals the manager's next-add value; e.g. marker
      // 3 with the manager at 3 clears dirty, while marker -1 always leaves it dirty.
      Integer saved = mSavedAtIndices.get(mSavedAtIndices.size() - 1);
      if ((saved < 0) || (!saved.equals(mUndoManagers.get(mUndoManagers.size() - 1).getIndexOffNextAdd())))
        mWorkflowPanel.getHandler().setDirty(true);
      else
        mWorkflowPanel.getHandler().setDirty(false);

      // Update workflow parameters dialog
      TGFS_TSWFTParametersDialog parametersDialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(TGFS_TSWFTTicketFrame.this);
			if (parametersDialog != null && parametersDialog.isVisible())
			{
				parametersDialog.refresh();
			}
			
	    // Update workflow parameter values dialog
      TGFS_TSWFTParameterValuesDialog valuesDialog = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(TGFS_TSWFTTicketFrame.this);
			if (valuesDialog != null && valuesDialog.isVisible())
			{
				valuesDialog.refresh();
			}
      
      // Update validate panel
      if (mValidatePanel != null && mValidatePanel.isDisplayable())
      {
        // Only while the validate panel is displayable; child tickets are written back first so it
        // checks the undone state.
        TGFS_TSWFTTicketFrame.this.doLaunch();
        mValidatePanel.refresh();
      }
    }
    
    protected void updateUndoState()
    {
      UndoManager mgr = mUndoManagers.get(mUndoManagers.size() - 1);
      if (mgr.canUndo())
      {
        this.setEnabled(true);
        putValue(Action.NAME,mgr.getUndoPresentationName());
      }
      else
      {
        this.setEnabled(false);
        putValue(Action.NAME,"Undo");
      }
    }
  }
  
  /**
   * Performs the "redo" operation on the actual "this" workflow.
   */
  private class RedoAction extends AbstractAction
  {
    public RedoAction()
    {
      super(UIManager.getString("AbstractUndoableEdit.redoText"));
      this.setEnabled(false);
    }

    public void actionPerformed(ActionEvent e)
    {
      UndoManager undoManager = mUndoManagers.get(mUndoManagers.size() - 1);
      try
      {
        undoManager.redo();
      }
      catch (CannotRedoException ex)
      {
        System.out.println("Unable to redo: " + ex);
        ex.printStackTrace();
      }
      updateRedoState();
      mUndoAction.updateUndoState();

      // Same clean test as in UndoAction, applied after redo.
      Integer saved = mSavedAtIndices.get(mSavedAtIndices.size() - 1);
      if ((saved < 0) || (!saved.equals(mUndoManagers.get(mUndoManagers.size() - 1).getIndexOffNextAdd())))
        mWorkflowPanel.getHandler().setDirty(true);
      else
        mWorkflowPanel.getHandler().setDirty(false);

      // Update workflow parameters dialog
      TGFS_TSWFTParametersDialog parametersDialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(TGFS_TSWFTTicketFrame.this);
      if (parametersDialog != null && parametersDialog.isVisible())
      {
        parametersDialog.refresh();
      }

	    // Update workflow parameter values dialog
      TGFS_TSWFTParameterValuesDialog valuesDialog = TGFS_TSWFTParameterValuesDialog.getSWFTParameterValuesDialog(TGFS_TSWFTTicketFrame.this);
      if (valuesDialog != null && valuesDialog.isVisible()) {
        valuesDialog.refresh();
      }
      
      // Update validate panel
      if (mValidatePanel != null && mValidatePanel.isDisplayable())
      {
        // Same write-back and refresh as after undo.
        TGFS_TSWFTTicketFrame.this.doLaunch();
        mValidatePanel.refresh();
      }
    }
    
    protected void updateRedoState()
    {
      UndoManager mgr = mUndoManagers.get(mUndoManagers.size() - 1);
      if (mgr.canRedo())
      {
        this.setEnabled(true);
        putValue(Action.NAME,mgr.getRedoPresentationName());
      }
      else
      {
        this.setEnabled(false);
        putValue(Action.NAME,"Redo");
      }
    }
  }
  
  /**
   * Opens the parent workflow.
   */
  private class OpenParentAction extends AbstractAction
  {
    public OpenParentAction()
    {
      putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_UP,BG_TSystem.MAC_OS_X ? Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() : KeyEvent.ALT_DOWN_MASK));
    }

    public void actionPerformed(ActionEvent e)
    {
      // At the root nothing happens; otherwise goes up one level, e.g. from three levels to index
      // 1.
      if (mWorkflowPanels.size() > 1)
        setLevelIndex(mWorkflowPanels.size() - 2);
    }
  }

  /**
   * Opens a dialog with parameters for actual workflow level
   */
  private class ManageWorkflowParametersAction extends AbstractAction
  {
    public ManageWorkflowParametersAction()
    {
      putValue(Action.NAME,Loc.translate("tgf.wfp.caption.manageworkflowparameters"));
    }
    
    public void actionPerformed(ActionEvent aEvent)
    {
      // The dialog receives the root handler with path 'swft' and the root short name, plus the
      // displayed level's handler with its path and name.
      TGFS_TSWFTParametersDialog.showSWFTParametersDialog(TGFS_TSWFTTicketFrame.this,
      	mWorkflowPanel.getHandler(),
      	"swft",getTicket().ShortName(),
      	mWorkflowPanels.get(mWorkflowPanels.size() - 1).getHandler(),
      	getWorkflowPath(),
      	getWorkflowName());
      
      // Needed for subworkflows... works both for current and child
      TGFS_TSWFTParametersDialog dialog = TGFS_TSWFTParametersDialog.getSWFTParametersDialog(TGFS_TSWFTTicketFrame.this);
      // The context lets the dialog open parent or child levels through this frame.
      dialog.setSWFTContext(new WorkflowContext());
      
      // Register Undo/Redo in the parameters dialog
      dialog.getRootPane().getInputMap(JPopupMenu.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),"undo");
      // Menu shortcut+Z and +Shift+Z inside the dialog run the frame's undo and redo, which act on
      // the displayed level.
      dialog.getRootPane().getActionMap().put("undo",mUndoAction);
      dialog.getRootPane().getInputMap(JPopupMenu.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_Z,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|KeyEvent.SHIFT_DOWN_MASK),"redo");
      dialog.getRootPane().getActionMap().put("redo",mRedoAction);
    }
  }
  
  /**
   * Links the models to the newly set ticket.
   */
  private class TicketChangedHandler implements TGFS_ITicketChangeListener
  {
    public TicketChangedHandler()
    {
    	mModel.iMain.GetNotificationListener();
    }

    public void TicketChanged(AT_TTicket aTicket,TGF_TApplication aApp,String ticName)
    {
      // A null ticket only clears the notification model's ticket; title and path bar keep their
      // values.
      if (aTicket == null)
      {
        mModel.iMain.getNotificationModel().SetCurrentTicket(aTicket);
      }
      else
      {
        // Only 'swft' tickets relink the root panel's options model and set the notification and
        // step models.
        if (aTicket.TaskName().equals("swft"))
        {
          TGF_TAbstractOptionsModel model = mWorkflowPanel.getModel();
          TGFS_TMainForFlowStep.LinkModel(aTicket,model,
              mModel.iMain.getDataInput());
          mModel.iMain.getOptionsModel().setCurrentOptionsModel(model);
          mModel.iMain.getNotificationModel().SetCurrentTicket(aTicket);
          mModel.iMain.getTicketStepModel().SetCurrentTaskName(aTicket.TaskName());
          
          // Make the public parameters always visible
          TGFS_TTicketPublicParametersModel ptpm = mModel.iMain.getOptionsModel().getPublicParametersModel();
          // Sets the Always policy when a public parameters model exists.
          if (ptpm != null)
            ptpm.setShowPublishableGroupPolicy(TGFS_TTicketPublicParametersModel.ShowPublishableGroupPolicy.Always);
        }
        // Title and path bar level 0 follow the ticket's short name for any non-null ticket.
        TGFS_TSWFTTicketFrame.this.setTitle(aTicket.ShortName());
        mPathBar.setLevelName(0,aTicket.ShortName());
      }
      // The debug model gets the ticket in every case, null included.
      mModel.iMain.getDebugModel().SetCurrentTicket(aTicket);

      TGFS_TPublicParametersModel publicParamsModel = mModel.iMain.getOptionsModel().getPublicParametersModel();
      // Enabled only when a public parameters model exists and has at least one registered
      // publishable.
      mModel.iMain.GetPublicParametersAction().setEnabled(
          (publicParamsModel != null) && (!publicParamsModel.getRegisteredPublishables().isEmpty()));
    }
  }
  
  private class TicketNameChangedListener implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent aEvent)
    {
      String pname = aEvent.getPropertyName();
      try
      {
        // 'tn' events set the title unless the model mode is sCtxHF; on Windows the icon depends
        // on whether a job folder can be derived from the ticket spec.
        if ("tn".equals(pname))
        {
          if ((mModel != null) && !TGFS_TNewTicketModel.sCtxHF.equals(mModel.GetMode()))
          {
            TGFS_TSWFTTicketFrame.this.setTitle((String)aEvent.getNewValue());
            if (BG_TSystem.WINDOWS)
            {
              Image icon = null;
              String sTicSpec = mModel.GetTicSpec();
              if (sTicSpec != null && TGFS_TTicket.JobFolderFromTicketName(sTicSpec) != null)
                icon = BG_TImageIcon.LoadImageFor("f_jtick").getImage();
              else
                icon = BG_TImageIcon.LoadImageFor("ticket_new_16x16").getImage();
              
              TGFS_TSWFTTicketFrame.this.setIconImage(icon);
            }
          }
        }
        else if ("SavePerformed".equals(pname) || "TM_SA".equals(pname))
        {
          // Stores every level's current next-add value as its saved marker, so each level
          // compares clean until its history moves away from this point.
          for (int i = 0; i < mSavedAtIndices.size(); i++)
            mSavedAtIndices.set(i,mUndoManagers.get(i).getIndexOffNextAdd());
          mWorkflowPanel.getHandler().setDirty(false);
        }
      }
      catch (Exception ex)
      {
        // Exceptions from either branch are printed and not passed on to the caller.
        ex.printStackTrace();
      }
    }
  }
  
  /**
   * Handles <code>BG_TPathBar.LevelEvent</code> and calls
   * <code>setLevelIndex()</code>.
   */
  private class LevelHandler implements BG_TPathBar.LevelListener
  {
    public void levelClicked(BG_TPathBar.LevelEvent aEvent)
    {
      // The path bar's index is the level index used by the per-level lists.
      setLevelIndex(aEvent.getLevelIndex());
    }
  }
  
  private class PreferencesChangedHandler implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent aEvent)
    {
      // Only the 'Favorites' property is handled, and its new value is cast to a Vector.
      if (aEvent.getPropertyName().equals("Favorites"))
      {
        Vector favorites = (Vector)aEvent.getNewValue();
        mFavoritesBar.setTickets(favorites);
      }
    }
  }
  
  private class FavoritesChangedHandler implements ChangeListener
  {
    public void stateChanged(ChangeEvent aEvent)
    {
      // Writes the bar's tickets into the root preferences after each change.
      mWorkflowPanel.getHandler().getPreferences().setFavorites(mFavoritesBar.getTickets());
    }
  }
  
  /**
   * Only needed for debugging purposes: hands the current workflow to the debug listener.
   */
  private class TKeyBAction extends AbstractAction
  {
    private static final long serialVersionUID = 1L;
    
    TKeyBAction(String aActionCommand)
    {
      putValue(ACTION_COMMAND_KEY,aActionCommand);
    }
    
    public void actionPerformed(ActionEvent aEvent)
    {
      // The debug listener gets a memory-backed factory wrapping the real one and the root
      // handler, not the displayed level's, and then receives the key event.
      if (sAcDbg1.equals(aEvent.getActionCommand()))
      {
        TGFS_TDebugListener debugListener = mModel.iMain.GetDebugListener();
        TGFS_TSWFTHelperFactory realFactory = new TGFS_TSWFTHelperFactory(mModel.iMain.GetProxyProvider());
        TGFS_TMemorySWFTHelperFactory memoryFactory = new TGFS_TMemorySWFTHelperFactory(realFactory,mWorkflowPanel.getHandler());
        debugListener.setSWFTFactory(memoryFactory);
        debugListener.actionPerformed(aEvent);
      }
    } 
  }
  
	private class StickyNotesVisibilityChangedHandler implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent aEvent)
    {
      if ("stickyNotesVisible".equals(aEvent.getPropertyName()))
      {
        // Only the displayed level's handler has this listener; the value is copied to every lower
        // level, root included, so the root-reading toggle action stays in step. With one level
        // there is nothing to copy.
        if (mWorkflowPanels.size() > 1)
        {
          for (int i = 0; i < mWorkflowPanels.size() - 1; i++)
            mWorkflowPanels.get(i).getHandler().setStickyNotesVisible((Boolean)aEvent.getNewValue());
        }
        mToggleStickyNotesAction.update();
      }
    }
  }
	
	private class GridVisibilityChangedHandler implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent aEvent)
    {
      if ("gridVisible".equals(aEvent.getPropertyName()))
      {
        // Same copy-down as for sticky notes, for grid visibility.
        if (mWorkflowPanels.size() > 1)
        {
          for (int i = 0; i < mWorkflowPanels.size() - 1; i++)
            mWorkflowPanels.get(i).getHandler().setGridVisible((Boolean)aEvent.getNewValue());
        }
        mToggleGridAction.update();
      }
    }
  }
	
	private class SnapToGridEnabledChangedHandler implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent aEvent)
    {
      if ("snapToGridEnabled".equals(aEvent.getPropertyName()))
      {
        // Same copy-down as for sticky notes, for snap to grid.
        if (mWorkflowPanels.size() > 1)
        {
          for (int i = 0; i < mWorkflowPanels.size() - 1; i++)
            mWorkflowPanels.get(i).getHandler().setSnapToGridEnabled((Boolean)aEvent.getNewValue());
        }
        mSnapToGridAction.update();
      }
    }
  }
}
