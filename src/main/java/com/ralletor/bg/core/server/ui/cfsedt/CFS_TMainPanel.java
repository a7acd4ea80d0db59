/*
 * Builds the configuration editor view: a tree of plug-ins on the left and a card area on the
 * right that holds the chosen plug-in's config panel, with a "No Connection." placeholder when the
 * tree model is inactive. Callers set reusability and the proxy provider, call initialize, then
 * use getMenus, start and stop, and BGFree tears everything down. showPlugin and refreshPlugin
 * switch the visible card and the enabled actions for a given plug-in. ConfigureAction objects,
 * shared by menus, buttons and key bindings, forward commands to the tree by their index in
 * iCFSActions. An event-broker handler swaps to the placeholder or reloads the tree on
 * notifications, and non-administrators get only a notice label.
 */
package com.ralletor.bg.core.server.ui.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_IInsetable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSegmentedGradientBox;
import com.ralletor.bg.core.server.ui.general.BG_TSegmentedGradientButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreePath;

class CFS_TMainPanel extends JPanel implements CFS_IMainPanel, BG_IFreeable
{
	// Card Layout Names
	private static final String ERROR_PANEL = "__error";
	/**
	 * The error card is shown when a plug-in returns no panel and the dummy card when nothing is
	 * selected; plug-in cards are keyed by class name instead.
	 */
	private static final String DUMMY_PANEL = "__dummy";

	// Action names
	private static final int ACTION_NEW = 0;
	/**
	 * Values index iCFSActions, which has 9 slots; refreshPlugin's loop up to ACTION_NEW_2 relies
	 * on NEW through NEW_2 being 0 to 5, so REFRESH and PASTE stay outside it.
	 */
	private static final int ACTION_DELETE = 1;
	private static final int ACTION_RENAME = 2;
	private static final int ACTION_SAVE = 3;
	private static final int ACTION_COPY = 4;
	private static final int ACTION_NEW_2 = 5;
	/**
	 * Exit has no slot in iCFSActions; createFileMenu builds its action separately each time.
	 */
	private static final int ACTION_EXIT = 6;
	private static final int ACTION_REFRESH = 7;
	private static final int ACTION_PASTE = 8;

	/**
	 * Created in configureTreeModel only for administrators, so it stays null otherwise.
	 */
	private CFS_TTreeModel iTreeModel;
	/**
	 * Split pane of tree and card area; showEditPanel shows it in place of iDummyPanel.
	 */
	private JSplitPane iEditorPanel;
	private JPanel iDummyPanel;
	private CFS_TJTree iTree;
	private JPanel iPanelForPlugIn;
	private ConfigureAction[] iCFSActions;
	/**
	 * Holds whatever the tree's copySelected returned and is handed back to pasteIntoSelected;
	 * non-null enables paste.
	 */
	private Object iClipboard;
	/**
	 * Read once in the constructor; decides whether initialize builds the editor or only a notice.
	 */
	private boolean iForAdmin;
	/**
	 * Passed to the tree model in configureTreeModel, so it must be set before initialize.
	 */
	private boolean iReusable = false;
	/**
	 * Titled border used on the card area; on Mac OS X it carries an extra outer margin.
	 */
	private Border iDefaultBorder;
	/**
	 * Passed to the tree model in configureTreeModel, so it must be set before initialize.
	 */
	private Object iProxyProvider;
	/**
	 * Registered with the event broker in initialize for administrators and removed in BGFree.
	 */
	private EventBrokerHandler iEventBrokerHandler = new EventBrokerHandler();

	@Override
	public void refresh()
	{
		// Clearing selection and showing no plug-in first means a failed reload never leaves a
		// stale panel or enabled actions behind.
		this.iTree.clearSelection();
		this.showPlugin(null);
		this.refreshPlugin(null);

		if (this.iTreeModel.isActive())
		{
			try
			{
				this.iTreeModel.refresh();
				this.showEditPanel();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				this.showDummyPanel();
				String message = e.getMessage();
				// Exceptions without a message are reported by class name so the error text is not
				// empty.
				if (message == null) { message = e.getClass().getName(); }
				Msg.error(this, "cfsedt.message.ERR_LOADINGPLUGINS", new Object[] { message });
			}
		}
		else
		{
			// Inactive model: show the "No Connection." placeholder instead of the editor.
			this.showDummyPanel();
		}
	}

	@Override
	public void refreshPlugin(CFS_IPlugIn inPlugIn)
	{		
		if (inPlugIn == null)
		{
			// A null plug-in disables indices 0 through 5, that is new, delete, rename, save, copy
			// and the second new; refresh and paste keep their state.
			for (int i = 0; i <= ACTION_NEW_2; i++)
			{
				this.iCFSActions[i].setEnabled(false);
			}
		}
		else
		{
			boolean lTopLevel = false;

			// A node whose parent has no parent hangs directly under the root; e.g. root then
			// PluginA gives PluginA.getParent() = root and root.getParent() = null, so PluginA
			// counts as top level.
			if (inPlugIn.getParent().getParent() == null)
			{
				lTopLevel = true;
			}

			this.iCFSActions[ACTION_NEW].setEnabled(inPlugIn.getAllowsChildren() && inPlugIn.CanCreateChild());
			this.iCFSActions[ACTION_NEW_2].setEnabled(inPlugIn.getAllowsChildren() && inPlugIn.CanCreateChild());
			// Top-level nodes can never be deleted, renamed or copied, whatever the plug-in itself
			// allows.
			this.iCFSActions[ACTION_DELETE].setEnabled(!lTopLevel && inPlugIn.CanRemoveFromParent());

			this.iCFSActions[ACTION_RENAME].setEnabled(!lTopLevel && inPlugIn.CanRename());

			this.iCFSActions[ACTION_COPY].setEnabled(!lTopLevel);
			// Save is enabled for any non-null plug-in.
			this.iCFSActions[ACTION_SAVE].setEnabled(true);
		}
	}

	@Override
	public void showPlugin(CFS_IPlugIn inPlugIn)
	{		
		// The card area uses the CardLayout set in configurePanel.
		CardLayout lLayout = (CardLayout) this.iPanelForPlugIn.getLayout();

		if (inPlugIn == null)
		{
			// Only Mac OS X adjusts borders per card; elsewhere the border stays as configured.
			if (BG_TSystem.MAC_OS_X)
			{
				this.iPanelForPlugIn.setBorder(this.iDefaultBorder);
			}

			lLayout.show(this.iPanelForPlugIn, DUMMY_PANEL);
		}
		else
		{
			JPanel lPlugInPanel;

			// The card name is the plug-in's class name, so all instances of one class share a
			// card name.
			String lKey = inPlugIn.getClass().getName();

			lPlugInPanel = inPlugIn.GetConfigPanel();
	
			if (lPlugInPanel != null)
			{				
				// The panel is added on every call, before its card is shown.
				iPanelForPlugIn.add(lPlugInPanel, lKey);
			}

			// adjust card layout
			if (lPlugInPanel == null)
			{
				Msg.error(this, "cfsedt.message.ERR_SHOWINGPLUGIN", new Object[] { lKey });
				
				if (BG_TSystem.MAC_OS_X)
				{
					this.iPanelForPlugIn.setBorder(this.iDefaultBorder);
				}

				// The error card shows the "No Config Panel." label.
				lLayout.show(this.iPanelForPlugIn, ERROR_PANEL);
			}
			else
			{
				lLayout.show(this.iPanelForPlugIn, lKey);

				// restore/remember GUI state
				inPlugIn.RecallConfigPanel(lPlugInPanel);

				// adjust border
				if (BG_TSystem.MAC_OS_X)
				{
					JTabbedPane lTabbedPane = this.getTabbedPane(lPlugInPanel);

					if (lTabbedPane != null)
					{
						// A plain JTabbedPane gets no border on either panel so its tabs meet the
						// edge; a BG_TTabbedPane gets a 1,8,11,8 margin on the card area instead.
						if (!((Object) lTabbedPane instanceof BG_TTabbedPane))
						{
							// tabs will fit directly
							this.iPanelForPlugIn.setBorder(BorderFactory.createEmptyBorder());
							lPlugInPanel.setBorder(BorderFactory.createEmptyBorder());
						}
						else
						{
							this.iPanelForPlugIn.setBorder(new EmptyBorder(1, 8, 11, 8));
							lPlugInPanel.setBorder(BorderFactory.createEmptyBorder());
						}
					}
					else
					{
						// default
						this.iPanelForPlugIn.setBorder(this.iDefaultBorder);
					}
				}
			}
		}
	}

	/**
	 * Looks only one level under the root for a node whose canonical class name equals
	 * aPlugInName, then one level below it for aElementName, testing each child by canonical class
	 * name and then by display text ignoring case. Returns null when the plug-in is missing; a
	 * null or unmatched element name yields the plug-in's own path. E.g. element "default" matches
	 * a child whose toString is "Default".
	 */
	public javax.swing.tree.TreePath getPathForPlugin(String aPlugInName, String aElementName)
	{
		javax.swing.tree.DefaultMutableTreeNode lPlugIn = null;

		// search for plug in
		javax.swing.tree.DefaultMutableTreeNode lRoot = (javax.swing.tree.DefaultMutableTreeNode) this.iTreeModel.getRoot();

		for (int i = 0; i < lRoot.getChildCount(); i++)
		{
			javax.swing.tree.DefaultMutableTreeNode lChild = (javax.swing.tree.DefaultMutableTreeNode) lRoot.getChildAt(i);

			if (lChild.getClass().getCanonicalName().equals(aPlugInName))
			{
				lPlugIn = lChild;
				break;
			}
		}

		// cannot find plug in
		if (lPlugIn == null) { return null; }

		// search for element
		javax.swing.tree.DefaultMutableTreeNode lElement = lPlugIn;

		if (aElementName != null)
		{
			for (int i = 0; i < lPlugIn.getChildCount(); i++)
			{
				javax.swing.tree.DefaultMutableTreeNode lChild = (javax.swing.tree.DefaultMutableTreeNode) lPlugIn.getChildAt(i);

				if (lChild.getClass().getCanonicalName().equals(aElementName))
				{
					lElement = lChild;
					break;
				}

				// fall back to matching the displayed name
				if (lChild.toString().equalsIgnoreCase(aElementName))
				{
					lElement = lChild;
					break;
				}
			}
		}

		// return path
		return new javax.swing.tree.TreePath(this.iTreeModel.getPathToRoot(lElement));
	}

	/**
	 * A null plug-in name leaves lPath null, so setSelectionPath(null) clears the selection; an
	 * unknown plug-in clears the selection, shows an error and returns early. aData goes to
	 * SelectData only when the selected node is a CFS_IPlugIn.
	 */
	public void selectConfigPanel(String aPlugInName, String aElementName, Object aData)
	{
		javax.swing.tree.TreePath lPath = null;

		if (aPlugInName != null)
		{
			lPath = this.getPathForPlugin(aPlugInName, aElementName);

			if (lPath == null)
			{
				this.iTree.clearSelection();
				Msg.err(this, Loc.translate("cfsedt.message.EXC_MANAGED"), Loc.translate("cfsedt.info.EXC_MANAGED"));
				return;
			}
		}

		this.iTree.setSelectionPath(lPath);
		this.iTree.ensurePathIsVisible(lPath);

		if (aData != null)
		{
			Object lObject = lPath.getLastPathComponent();

			if (lObject instanceof CFS_IPlugIn)
			{
				((CFS_IPlugIn) lObject).SelectData(aData);
			}
		}
	}

	@Override
	public void BGFree()
	{
		try
		{
			// A failed listener removal is only printed so the rest of the teardown still runs.
			BG_TEBListener.GetInstance().RemoveEBListener(this.iEventBrokerHandler);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (this.iTreeModel != null)
		{
			this.iTreeModel.BGFree();
		}

		// References are dropped here, so methods that use these fields must not be called after
		// BGFree.
		this.iTreeModel = null;
		this.iEditorPanel = null;
		this.iDummyPanel = null;
		this.iTree = null;
		this.iPanelForPlugIn = null;
		this.iCFSActions = null;
		this.iClipboard = null;
	}

	// creation and initialization methods

	CFS_TMainPanel()
	{
		// Admin status is read once; later permission changes do not affect this panel.
		this.iForAdmin = BG_TPerm.IsAdministrator();

		if (BG_TSystem.MAC_OS_X)
		{
			// Mac OS X adds a 16,8,11,8 outer margin around the titled border.
			this.iDefaultBorder = new CompoundBorder(new EmptyBorder(16, 8, 11, 8), BG_TBorderFactory.createDefaultTitledBorder(null));
		}
		else
		{
			this.iDefaultBorder = BG_TBorderFactory.createDefaultTitledBorder(null);
		}
	}

	void setReusable(boolean aReusable)
	{
		this.iReusable = aReusable;
	}

	void setProxyProvider(Object aProxyProvider)
	{
		this.iProxyProvider = aProxyProvider;
	}

	/**
	 * Actions are created first because configurePanel's Mac buttons and refresh's enabling logic
	 * both use iCFSActions. Only administrators get the event-broker listener, editor, tree model
	 * and key bindings; others see the notice from configureAlternative, and iTree and iTreeModel
	 * stay null.
	 */
	void initialize()
	{
		// Platform menu modifier, e.g. Ctrl on Windows and Command on Mac OS X.
		int lKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		this.iCFSActions = new ConfigureAction[9];

		this.iCFSActions[ACTION_NEW] = new ConfigureAction(ACTION_NEW, Loc.translate("cfsedt.menu.File.New"));
		this.iCFSActions[ACTION_NEW].putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));

		this.iCFSActions[ACTION_DELETE] = new ConfigureAction(ACTION_DELETE, Loc.translate("cfsedt.menu.File.Delete"));
		this.iCFSActions[ACTION_DELETE].putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

		this.iCFSActions[ACTION_RENAME] = new ConfigureAction(ACTION_RENAME, Loc.translate("cfsedt.menu.File.Rename"));

		this.iCFSActions[ACTION_SAVE] = new ConfigureAction(ACTION_SAVE, Loc.translate("cfsedt.menu.File.Save"));
		this.iCFSActions[ACTION_SAVE].putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, lKey));

		// The second New shares the label but uses menu-shortcut plus N instead of Insert.
		this.iCFSActions[ACTION_NEW_2] = new ConfigureAction(ACTION_NEW_2, Loc.translate("cfsedt.menu.File.New"));
		this.iCFSActions[ACTION_NEW_2].putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, lKey));

		// Refresh has no label; it is reached only through its F5 binding below.
		this.iCFSActions[ACTION_REFRESH] = new ConfigureAction(ACTION_REFRESH, "");
		this.iCFSActions[ACTION_REFRESH].putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));

		this.iCFSActions[ACTION_COPY] = new ConfigureAction(ACTION_COPY, Loc.translate("cfsedt.menu.copy"));
		// Copy and paste start disabled; refreshPlugin enables copy and setClipboardContent
		// enables paste.
		this.iCFSActions[ACTION_COPY].setEnabled(false);

		this.iCFSActions[ACTION_PASTE] = new ConfigureAction(ACTION_PASTE, Loc.translate("cfsedt.menu.paste"));
		this.iCFSActions[ACTION_PASTE].setEnabled(false);

		if (this.iForAdmin)
		{
	
			try
			{
				BG_TEBListener.GetInstance().AddEBListener(this.iEventBrokerHandler);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// The panel and tree must exist before the model is attached, and refresh needs both
			// to choose between editor and placeholder.
			this.configurePanel();
			this.configureTreeModel();

			this.iTree.setModel(this.iTreeModel);
			this.refresh();

			// use the tree's start-editing keystroke as rename accelerator
			javax.swing.KeyStroke lLabelKeyStroke = this.iTree.getKeyStroke("startEditing");

			if (lLabelKeyStroke != null)
			{
				this.iCFSActions[ACTION_RENAME].putValue(Action.ACCELERATOR_KEY, lLabelKeyStroke);
			}

			ActionMap lMap = this.getActionMap();
			// WHEN_IN_FOCUSED_WINDOW makes these keys work anywhere in the window, not only when
			// this panel has focus.
			InputMap lInputMap = this.getInputMap(WHEN_IN_FOCUSED_WINDOW);
			AbstractAction lAction;

			lAction = (AbstractAction) this.iCFSActions[ACTION_REFRESH];
			// Only refresh and the second New get window-wide bindings from their accelerators;
			// copy and paste are bound to fixed menu-shortcut C and V.
			lInputMap.put((KeyStroke) lAction.getValue(Action.ACCELERATOR_KEY), "refr");
			lMap.put("refr", lAction);

			lAction = (AbstractAction) this.iCFSActions[ACTION_NEW_2];
			lInputMap.put((KeyStroke) lAction.getValue(Action.ACCELERATOR_KEY), "nw");
			lMap.put("nw", lAction);

			lAction = (AbstractAction) this.iCFSActions[ACTION_COPY];
			lInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, lKey), "ncp");
			lMap.put("ncp", lAction);

			lAction = (AbstractAction) this.iCFSActions[ACTION_PASTE];
			lInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, lKey), "npa");
			lMap.put("npa", lAction);

			// Replacing the tree's own copy and paste actions routes its built-in shortcuts
			// through this panel's clipboard field.
			this.iTree.getActionMap().put("copy", this.iCFSActions[ACTION_COPY]);
			this.iTree.getActionMap().put("paste", this.iCFSActions[ACTION_PASTE]);
		}
		else
		{
			this.configureAlternative();
		}
	}

	JMenu[] getMenus()
	{
		return getMenus(false);
	}

	/**
	 * Returns the File menu then the Edit menu; Exit can appear only when omitExit is false.
	 */
	JMenu[] getMenus(boolean omitExit)
	{
		JMenu[] lMenus = new JMenu[2];
		lMenus[0] = createFileMenu(omitExit);
		lMenus[1] = createEditMenu();
		return lMenus;
	}

	void start()
	{
		if (!this.iForAdmin)
		{
			// Non-administrators get the admin-only handling from BG_EUARException when started.
			BG_EUARException.ApplOnlyForAdmin(this);
		}
	}

	void stop()
	{
		// Saves the selected node on stop, but only when the tree exists and has a selection.
		if ((this.iTree != null) && (this.iTree.getSelectionPath() != null))
		{
			this.iTree.saveSelected(false);
		}

	}

	// private methods

	private void showEditPanel()
	{
		this.showPanel(this.iEditorPanel);
	}

	private void showDummyPanel()
	{
		this.showPanel(this.iDummyPanel);
	}

	private void showPanel(JComponent aPanel)
	{		
		// Exactly one of the editor or placeholder is the child at a time; the "Center" constraint
		// needs the BorderLayout set in configurePanel, and validate lays out after the swap.
		this.removeAll();
		add("Center", aPanel);
		validate();
	}

	private void configureAlternative()
	{
		
		this.setLayout(new BorderLayout());
		add("Center", new JLabel(Loc.translate("appl.uar.MUSTBEADMIN")));
	}

	private void configurePanel()
	{
		
		this.iTree = new CFS_TJTree(this);

		// CardsContainer reports the margin insets of whichever card is visible.
		iPanelForPlugIn = new CardsContainer();
		this.iPanelForPlugIn.setLayout(new CardLayout());

		this.iPanelForPlugIn.setBorder(this.iDefaultBorder);

		JPanel lPanel = new JPanel();
		lPanel.add(new JLabel("No Config Panel."));
		this.iPanelForPlugIn.add(lPanel, ERROR_PANEL);
		// Glue gives an empty card for when no plug-in is selected.
		this.iPanelForPlugIn.add(Box.createGlue(), DUMMY_PANEL);

		// decorations
		BG_TScrollPane lScrollPane = new BG_TScrollPane(this.iTree);
		// A small minimum size lets the divider squeeze the tree far to the left.
		lScrollPane.setMinimumSize(new Dimension(57, 20));

		JPanel lLeftPanel = new JPanel(new BorderLayout());

		if (BG_TSystem.MAC_OS_X)
		{
			Border lForScrPane = BorderFactory.createEmptyBorder();
			lScrollPane.setBorder(lForScrPane);

			CompoundBorder lForLeftPane = new CompoundBorder(new EmptyBorder(16, 5, 11, 5), BG_TBorderFactory.createTableBorder());
			lLeftPanel.setBorder(lForLeftPane);

			// The Mac buttons share the New and Delete actions, so their enabled state follows
			// refreshPlugin.
			JButton lPlus = new JButton(this.iCFSActions[ACTION_NEW]);
			lPlus.setUI(new BG_TSegmentedGradientButtonUI());
			lPlus.setText(null);
			lPlus.setIcon(BG_TImageIcon.LoadImageFor("mac_plus"));

			JButton lMinus = new JButton(this.iCFSActions[ACTION_DELETE]);
			lMinus.setUI(new BG_TSegmentedGradientButtonUI());
			lMinus.setText(null);
			lMinus.setIcon(BG_TImageIcon.LoadImageFor("mac_min"));

			BG_TSegmentedGradientBox lBox = new BG_TSegmentedGradientBox();
			lBox.add(lPlus);
			lBox.add(lMinus);
			lBox.add(BG_TSegmentedGradientBox.createHorizontalGlue());

			Box lBox2 = Box.createHorizontalBox();
			lBox2.add(lBox);

			lLeftPanel.add(lBox2, BorderLayout.SOUTH);
		}

		lLeftPanel.add(lScrollPane, BorderLayout.CENTER);

		JPanel lRightPanel = this.iPanelForPlugIn;
		lRightPanel.setMinimumSize(new Dimension(300, 100));
		lRightPanel.setPreferredSize(new Dimension(600, 400));

		this.iEditorPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, lLeftPanel, lRightPanel);
		this.iEditorPanel.setBorder(BorderFactory.createEmptyBorder());

		this.iEditorPanel.setContinuousLayout(true);

		if (BG_TSystem.MAC_OS_X)
		{
			this.iEditorPanel.setUI(new BG_TZeroWidthSplitPaneUI());
			this.iEditorPanel.setDividerSize(0);
		}

		// The tree pane starts 260 pixels wide.
		this.iEditorPanel.setDividerLocation(260);

		this.iDummyPanel = new JPanel();
		JLabel lLabel = new JLabel("No Connection.");
		this.iDummyPanel.add(lLabel);

		if (BG_TSystem.MAC_OS_X)
		{
			setBorder(new EmptyBorder(13, 13, 7, 13));
		}
		else
		{
			setBorder(new EmptyBorder(13, 13, 13, 13));
		}

		// layout

		this.setLayout(new BorderLayout());

	}

	private void configureTreeModel()
	{

		// The reusable flag and proxy provider are read here, so their setters must run before
		// initialize.
		this.iTreeModel = new CFS_TTreeModel(this.iReusable);
		this.iTreeModel.setProxyProvider(this.iProxyProvider);
	}

	// menu creation

	private JMenu createFileMenu(boolean omitExit)
	{
		ConfigureAction lExit = null;

		// The frame is looked up at call time, so menus built before the panel sits in a JFrame
		// have no Exit.
		JFrame lFrame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this);

		// Exit is left out on Mac OS X and when there is no enclosing frame.
		if (!omitExit && (lFrame != null) && !BG_TUtils.RunningOnMacX())
		{
			int lKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

			lExit = new ConfigureAction(ACTION_EXIT, Loc.translate("cfsedt.menu.File.Exit"));
			lExit.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, lKey));
		}

		JMenu lFileMenu = new JMenu(Loc.translate("cfsedt.menu.File"));
		lFileMenu.add(this.iCFSActions[ACTION_NEW]);
		lFileMenu.addSeparator();
		lFileMenu.add(this.iCFSActions[ACTION_DELETE]);
		lFileMenu.add(this.iCFSActions[ACTION_RENAME]);
		lFileMenu.addSeparator();
		lFileMenu.add(this.iCFSActions[ACTION_SAVE]);

		if (lExit != null)
		{
			lFileMenu.addSeparator();
			lFileMenu.add(lExit);
		}

		return lFileMenu;
	}

	private JMenu createEditMenu()
	{
		JMenu lEditMenu = new JMenu(Loc.translate("cfsedt.menu.Edit"));
		lEditMenu.add(this.iCFSActions[ACTION_COPY]);
		lEditMenu.add(this.iCFSActions[ACTION_PASTE]);

		return lEditMenu;
	}

	// clipboard handling

	private Object getClipboardContent()
	{
		return this.iClipboard;
	}

	private void setClipboardContent(Object aClipboard)
	{
		this.iClipboard = aClipboard;
		// A null copy result disables paste again.
		this.iCFSActions[ACTION_PASTE].setEnabled(this.iClipboard != null);
	}

	// heuristic: finds a tabbed pane directly in the plug-in panel or below a title label

	private JTabbedPane getTabbedPane(JPanel aPlugInPanel)
	{
		// Recognises two layouts: a lone JTabbedPane, or a title JPanel holding one JLabel
		// followed by a visible JPanel holding one JTabbedPane. Any other shape returns null, and
		// showPlugin then uses the default border.
		if (aPlugInPanel.getComponentCount() == 1)
		{
			Component lFirst = aPlugInPanel.getComponent(0);

			if (lFirst instanceof JTabbedPane) { return (JTabbedPane) lFirst; }
			return null;
		}
		if (aPlugInPanel.getComponentCount() == 2)
		{
			Component lPlugInPanel = aPlugInPanel.getComponent(1);

			if (lPlugInPanel instanceof JPanel && lPlugInPanel.isVisible())
			{
				JPanel lContentPane = (JPanel) lPlugInPanel;

				if (lContentPane.getComponentCount() == 1)
				{
					if (lContentPane.getComponent(0) instanceof JTabbedPane)
					{
						Component lTitlePanel = aPlugInPanel.getComponent(0);
						if (lTitlePanel instanceof JPanel)
						{
							JPanel lTitle = (JPanel) lTitlePanel;

							if (lTitle.getComponentCount() == 1)
							{
								if (lTitle.getComponent(0) instanceof JLabel) { return (JTabbedPane) lContentPane.getComponent(0); }
							}
						}
					}
				}
			}
		}
		return null;
	}

	// inner classes

	private class ConfigureAction extends AbstractAction
	{
		/**
		 * One of the ACTION_ indices; selects the branch taken in actionPerformed.
		 */
		private int iCommand;

		ConfigureAction(int gCommand, String aName)
		{
			super(aName);
			this.iCommand = gCommand;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			JFrame lParent;

			switch (this.iCommand)
			{
				case ACTION_NEW:
				{
					CFS_TMainPanel.this.iTree.createChild();
					break;
				}
				case ACTION_NEW_2:
				{
					CFS_TMainPanel.this.iTree.createChild();
					break;
				}
				case ACTION_DELETE:
				{
					CFS_TMainPanel.this.iTree.deleteSelected();
					break;
				}
				case ACTION_RENAME:
				{
					CFS_TMainPanel.this.iTree.renameSelected();
					break;
				}
				case ACTION_COPY:
				{
					CFS_TMainPanel.this.setClipboardContent(CFS_TMainPanel.this.iTree.copySelected());
					break;
				}
				case ACTION_PASTE:
				{
					CFS_TMainPanel.this.iTree.pasteIntoSelected(CFS_TMainPanel.this.getClipboardContent());
					break;
				}
				case ACTION_REFRESH:
				{
					CFS_TMainPanel.this.refresh();
					break;
				}
				case ACTION_SAVE:
				{
					CFS_TMainPanel.this.iTree.saveSelected(true);
					break;
				}
				case ACTION_EXIT:
				{
					lParent = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, CFS_TMainPanel.this);

					if (lParent != null)
					{
						// Sending WINDOW_CLOSING runs the frame's normal close handling, as if the
						// user closed the window.
						lParent.dispatchEvent(new WindowEvent(lParent, WindowEvent.WINDOW_CLOSING));
					}
				}
			}
		}
	}

	private class EventBrokerHandler implements EB_IHandler
	{
		// called by BG_TEBListener
		//
		// Only handles TTQ and classic mode toggling
		//

		public void HandleEvent(Hashtable<?, ?> aNotificationTable)
		{
			// A TTQ value of true swaps to the placeholder and calls Stop on the broker listener;
			// failures there are only printed.
			Boolean lValue = (Boolean) aNotificationTable.get("TTQ");

			if (lValue != null)
			{
				if (lValue.booleanValue() == true)
				{
                    showDummyPanel();
                    try
                    {
                        BG_TEBListener.GetInstance().Stop();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                            
				}
			}
			
			// Key is cast to String, so it must be a String whenever Type and Action match.
			if ("CFS".equals(aNotificationTable.get("Type")) && "SetAt".equals(aNotificationTable.get("Action")) && ((String) aNotificationTable.get("Key")).startsWith("Site Preferences/AllowClassicMode"))
			{
				toggleClassic();
			}
		}
	}

	private static class CardsContainer extends JPanel implements BG_IInsetable
	{
		@Override
		public Insets getInsetableMarginInsets()
		{
			// get the visible component
			for (Component lEach : getComponents())
			{
				// CardLayout hides every card but the shown one, so the first visible child is the
				// current card; its insets are used only if it is BG_IInsetable.
				if (lEach.isVisible())
				{
					if (lEach instanceof BG_IInsetable)
					{
						return ((BG_IInsetable) lEach).getInsetableMarginInsets();
					}

					return null;
				}
			}

			return null;
		}
	}

	private void toggleClassic()
	{
		Msg.info(this, Loc.translate("cfsedt.message.INF_CLASSIC_TOGGLED"), new Object[0]);
		// The selection is kept because refresh clears it; it is restored after the reload.
		TreePath lSelection = this.iTree.getSelectionPath();
		refresh();
		if (lSelection != null)
		{
			this.iTree.setSelectionPath(lSelection);
		}
	}
}
