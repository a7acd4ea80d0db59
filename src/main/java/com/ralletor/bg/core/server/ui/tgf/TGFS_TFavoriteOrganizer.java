/*
 * Shows a modal dialog in which the favorite tickets of one job are arranged in a tree of groups,
 * and writes each edit straight through to the shared TGFS_TFavoriteTicketModel instance. The
 * hidden root holds group nodes whose user object is the group name, and each group holds ticket
 * nodes whose user object is a TGFS_TFavoriteTicket. The actions treat the group at index 0 as the
 * folder for tickets without a group name, and do not delete or move it. setJob must run first
 * because it builds the tree from the model. After that, the actions, the selection listener and
 * the drag-and-drop handler change the tree and the model together, and reorder the model's flat
 * favorites list to follow the tree.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSegmentedGradientBox;
import com.ralletor.bg.core.server.ui.general.BG_TSegmentedGradientButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTree;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTreeCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.smarttasks.ST_SelectionDlg;
import com.ralletor.bg.core.server.ui.tgf.smarttasks.ST_TicketTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
public class TGFS_TFavoriteOrganizer extends BG_TOptionDialog 
{
	/**
	 * Action-map key shared by the F5 and menu-shortcut+R bindings that the constructor sets on
	 * the root pane.
	 */
	private static final String sAcRefresh = "refresh";
	
	/**
	 * The dialog's own job reference, filled by setJob through SetRef and handed to the ticket
	 * pick dialog and to ST_SelectionDlg.
	 */
	private BG_TJFRef			mJobReference;
	/**
	 * Job id that CreateFavoritesTree uses to keep only favorites of this job; null when setJob
	 * was given null.
	 */
	private String				mJobId;
	private DefaultTreeModel	mFavoritesModel;
	private BG_TTree			mFavoritesTree;
	private AddTicketAction		mAddTicketAction;
	private AddGroupAction		mAddGroupAction;
	private NewGroupWithSelectionAction mNewGroupWithSelectionAction;
	private RenameGroupAction	mRenameGroupAction;
	private EditAction			mEditAction;
	private DeleteAction		mDeleteAction;
	/**
	 * Smart-name templates of the current job, looked up in setJob and used by resolve and by the
	 * renderer's model.
	 */
	private T_TName				mTemplates;
	/**
	 * Cache from raw name to resolved name for resolve; setJob clears it because the resolutions
	 * depend on mTemplates.
	 */
	private Map<String, String> mResolvedStrings;
	
	/**
	 * Builds the tree, its context menu and the add/remove bar, then wires keys and listeners; the
	 * tree holds only an empty root until setJob is called.
	 */
	@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
	public TGFS_TFavoriteOrganizer(Window parent) 
	{
    	super(parent);
    	setModal(true);
    	setTitle(Loc.translate("tgf.tit.favorg"));
    	mJobReference = new BG_TJFRef();
    	mAddTicketAction = new AddTicketAction();
    	mAddGroupAction = new AddGroupAction();
    	mNewGroupWithSelectionAction = new NewGroupWithSelectionAction();
    	mRenameGroupAction = new RenameGroupAction();
    	mEditAction = new EditAction();
    	mDeleteAction = new DeleteAction();
    	mResolvedStrings = new HashMap<String, String>();
    	
    	// The menu items share the action objects, so they follow the enabled state that
    	// UpdateActions sets.
    	JPopupMenu pm = new JPopupMenu();
    	pm.add(new JMenuItem(mNewGroupWithSelectionAction));
    	pm.add(new JMenuItem(mRenameGroupAction));
    	pm.addSeparator();
    	pm.add(new JMenuItem(mEditAction));
    	pm.addSeparator();
    	pm.add(new JMenuItem(mDeleteAction));
    	
    	// Starts with an empty root; setJob replaces it with the real favorites tree.
    	mFavoritesModel = new DefaultTreeModel(new DefaultMutableTreeNode());
    	mFavoritesTree = new BG_TTree(mFavoritesModel);
    	mFavoritesTree.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
    	mFavoritesTree.setDragEnabled(true);
    	// ON_OR_INSERT lets nodes be dropped onto a row or between rows;
    	// NodesTransferhandler.canImport decides which of these drops are allowed.
    	mFavoritesTree.setDropMode(DropMode.ON_OR_INSERT);
    	mFavoritesTree.setTransferHandler(new NodesTransferhandler());
    	// With the root hidden, group nodes are the top visible rows and row 0 is the first group.
    	mFavoritesTree.setRootVisible(false);
    	mFavoritesTree.setShowsRootHandles(true);
    	// This renderer has no job templates; setJob installs one built from the job's templates.
    	mFavoritesTree.setCellRenderer(new FavoritesRenderer(new SN_TModel()));
    	mFavoritesTree.setComponentPopupMenu(pm);
    	ExpandTree(mFavoritesTree, true);
    	
    	BG_TScrollPane cp = new BG_TScrollPane(mFavoritesTree);
    	cp.setPreferredWidth(400);
    	
    	JPanel cp2 = new JPanel(); 
    	// On macOS the add and remove buttons are icon-only segments under the list; elsewhere
    	// they are text buttons in a toolbar.
    	if(BG_TSystem.MAC_OS_X)
		{
    		JButton btnAdd = new JButton(mAddTicketAction);
			btnAdd.setIcon(BG_TImageIcon.LoadImageFor("mac_plus"));
			btnAdd.setText(null);
			btnAdd.setUI(new BG_TSegmentedGradientButtonUI());
			JButton btnDelete = new JButton(mDeleteAction);
			btnDelete.setIcon(BG_TImageIcon.LoadImageFor("mac_min"));
			btnDelete.setText(null);
			btnDelete.setUI(new BG_TSegmentedGradientButtonUI());
			BG_TSegmentedGradientBox btnb = new BG_TSegmentedGradientBox();
			btnb.add(btnAdd);
			btnb.add(btnDelete);
			btnb.add(BG_TSegmentedGradientBox.createHorizontalGlue());
			// The scroll pane's border moves to the outer panel so the list and the button bar sit
			// inside one frame.
			cp2.setBorder(cp.getBorder());
			cp.setBorder(BorderFactory.createEmptyBorder());
			cp2.setLayout(new BorderLayout(0, 0));
			cp2.add(cp, "Center");
			cp2.add(btnb, "South");
		} else
		{
    		JButton btnAdd = new JButton(mAddTicketAction);
			btnAdd.setText(Loc.translate("applications.caption.ADD"));
			btnAdd.setOpaque(false);
	        JButton btnDelete = new JButton(mDeleteAction);
	        btnDelete.setText(Loc.translate("applications.caption.REMOVE"));
	        btnDelete.setOpaque(false);
	        JToolBar btnb = new JToolBar();
	        btnb.setBackground(mFavoritesTree.getBackground());
	        // Color of the one-pixel separator line along the top edge of the toolbar.
	        Color bgColor = UIManager.getColor("TextField.light");
	        btnb.setBorder
	        	(new CompoundBorder
	        		(
			        	new MatteBorder(1, 0, 0, 0, bgColor), 
			        	new EmptyBorder(1, 1, 1, 1)
			        )
	        	);

			btnb.setLayout(new GridBagLayout());
			btnb.setFloatable(false);
			btnb.setRollover(true);
			btnb.setFocusable(false);
			// Both buttons share these constraints, each in the next column; the glue in the last
			// column takes all extra width so the buttons stay at the left.
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.ipadx = 9;
			gbc.ipady = 1;
			gbc.insets.right = 5;
			gbc.gridx = 0;
			gbc.gridy = 0;
			btnb.add(btnAdd, gbc);
			++gbc.gridx;
			btnb.add(btnDelete, gbc);
			++gbc.gridx;
			// Expand with a glue component
			gbc.weightx = 1;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			btnb.add(Box.createHorizontalGlue(), gbc);
			
			cp2.setLayout(new BorderLayout(0, 0));
			cp2.add(cp, "Center");
			cp2.add(btnb, "South");
			
			// set border
			cp2.setBorder(cp.getBorder());
			cp.setBorder(new EmptyBorder(0, 0, 0, 0));
		}
    	setContent(new BG_TTitledContainer(Loc.translate("tgf.label.favoritetickets"), cp2));

    	// The add-group button sits among the dialog's own action buttons, apart from the
    	// add/remove bar under the list.
    	addActionButton(new BG_TButton(mAddGroupAction));

    	getYesButton().setVisible(true);
    	pack();
    	// The packed size becomes the minimum, so the dialog cannot shrink below its initial
    	// layout.
    	setMinimumSize(getSize());
    	setLocationRelativeTo(null);
    	// Bound in the root pane's ancestor map, so refresh works wherever the focus is inside the
    	// dialog.
    	getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), sAcRefresh);
    	getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), sAcRefresh);
    	getRootPane().getActionMap().put(sAcRefresh, new RefreshAction());
    	// The Delete key triggers the delete action only while the tree itself has focus.
    	mFavoritesTree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
    	mFavoritesTree.getActionMap().put("delete", mDeleteAction);
    	mFavoritesTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionHandler());
    	mFavoritesTree.addMouseListener(new DoubleClickHandler());
    	
    	// Nothing is selected yet, so this disables every action that UpdateActions controls.
    	UpdateActions();
	}

	/**
	 * Points the dialog at a job and rebuilds the tree for it. With a null job, mJobId becomes
	 * null, so only favorites whose ticket name yields no job folder are kept.
	 */
	public void setJob(BG_TJFRef job) 
	{
		mJobReference.SetRef(job);
		if (job == null) 
		{
			mJobId = null;
		} 
		else 
		{
			mJobId = job.GetJID();
		}
		mTemplates = ST_TicketTableModel.getSmartNames(mJobId);
		// The cache is cleared before the new renderer is installed, so no name resolved against
		// the previous job's templates is reused.
		mResolvedStrings.clear();
		mFavoritesTree.setCellRenderer(new FavoritesRenderer(new SN_TModel(mTemplates)));
		// Replacing the root discards any group that existed only in the tree, such as an empty
		// group added with AddGroupAction.
		DefaultMutableTreeNode root = CreateFavoritesTree();
		mFavoritesModel.setRoot(root);
		ExpandTree(mFavoritesTree, true);
	}
	
	/**
	 * Selects and scrolls to the first ticket node whose name matches exactly. It does nothing for
	 * null or for a ticket that is not in the tree, so it only has an effect after setJob.
	 */
	public void setTicket(String ticketName)
	{
		if (ticketName != null) 
		{
            TreePath treePath = getPathForTicket(ticketName);
            if (treePath != null) 
            {
            	mFavoritesTree.setSelectionPath(treePath);
            	mFavoritesTree.scrollPathToVisible(treePath, true);
            }
        }
	}
	
	//## operation yes() 
	@SuppressWarnings("rawtypes")
	public void yes() 
	{
		// Before closing, asks for confirmation if any named group has no tickets; the ungrouped
		// folder may stay empty. Declining returns without calling super.yes, so the dialog stays
		// open.
		boolean hasEmptyGroup = false;
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) mFavoritesModel.getRoot();
		int groupCount = root.getChildCount();
		// Starting at 1 skips the folder for tickets without a group name.
		for (int i = 1; i < groupCount; ++i) 
		{
			DefaultMutableTreeNode group = (DefaultMutableTreeNode) mFavoritesModel.getChild(root, i);
			if (group.getChildCount() == 0) 
			{
				hasEmptyGroup = true;
				break;
			}
		}
		if (hasEmptyGroup) 
		{
			if (Msg.yesc(this, Loc.translate("tgf.message.DELETE_EMPTY_GROUPS"),
						   Loc.translate("tgf.info.DELETE_EMPTY_GROUPS"), 
						   Loc.translate("tgf.button.DELETE_EMPTY_GROUPS")) != Msg.YES)
			{
				
				return;
			}
		}

		super.yes();
	}

	// ## operation CreateFavoritesTree() --> DefaultMutableTreeNode
	@SuppressWarnings("rawtypes")
	private DefaultMutableTreeNode CreateFavoritesTree() 
	{
		// Builds a fresh root from the model, with one group node for each distinct group name, in
		// the order the names first occur. Each group holds its tickets in model order, and a
		// separate folder holds tickets without a group name. Example: t1 in A, t2 in B and t3 in
		// A yields A holding t1 and t3, then B holding t2, plus an empty ungrouped folder inserted
		// at index 0.
		DefaultMutableTreeNode resultTree = new DefaultMutableTreeNode();
		Map groups = new HashMap();
		DefaultMutableTreeNode noGroupFolder = null;
		// The localized label doubles as the ungrouped folder's user object; its tickets still
		// carry a null group name.
		String noGroupName = Loc.translate("tgf.groupname.favorites");
		boolean foundNoGroup = false;
    
		TGFS_TFavoriteTicketModel model = TGFS_TFavoriteTicketModel.GetInstance();
		for (int i = 0; i < model.getSize(); ++i)
		{ 
			TGFS_TFavoriteTicket fav = model.getElementAt(i);
			String job = TGFS_TTicket.JobFolderFromTicketName(fav.getTicket());
			// Tickets whose name yields no job folder are kept for every job; all others must
			// match mJobId exactly.
			if (job != null && !job.equals(mJobId)) 
			{
				continue;
			}
			String groupName = fav.getGroupName();
			DefaultMutableTreeNode group = null;
			if (groupName == null) 
			{
				// Created at the first ticket without a group name and reused for the rest.
				if (noGroupFolder == null) 
				{
					noGroupFolder = new DefaultMutableTreeNode(noGroupName);
					resultTree.add(noGroupFolder);
					foundNoGroup = true;
				}
				group = noGroupFolder;
			}
			else if (groups.containsKey(groupName)) 
			{
				group = (DefaultMutableTreeNode) groups.get(groupName);
			}
			else 
			{
				group = new DefaultMutableTreeNode(groupName);
				resultTree.add(group);
				groups.put(groupName, group);
			}
			// allowsChildren false makes ticket nodes leaves.
			DefaultMutableTreeNode ticket = new DefaultMutableTreeNode(fav, false);
			group.add(ticket);
		}
		if (!foundNoGroup) 
		{
			DefaultMutableTreeNode noGroup = new DefaultMutableTreeNode(noGroupName);
			resultTree.insert(noGroup, 0);
		}
		return resultTree;
	}

	// ## operation UpdateActions()
	@SuppressWarnings("unused")
	private void UpdateActions() 
	{
		// Recomputes the enabled state of the four selection-dependent actions from the kinds of
		// node selected (tickets, groups or both) and from the number of selected paths.
		boolean gotTicket = false;
		boolean gotEditableTicket = false;
		boolean gotGroup = false;
		boolean gotEditableGroup = false;
		// The root is hidden, so row 0 is the first group row; getMinSelectionRow gives -1 when
		// nothing is selected.
		boolean isRootSelected = mFavoritesTree.getMinSelectionRow() == 0;
		boolean isRootOnlySelected = false;
		TreePath[] selection = mFavoritesTree.getSelectionPaths();
		if (selection != null) 
		{
			for (TreePath path : selection) 
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
				Object userObject = node.getUserObject();
				// Ticket nodes carry a TGFS_TFavoriteTicket and group nodes a String, so the user
				// object tells the two apart.
				if (userObject instanceof TGFS_TFavoriteTicket) 
				{
					gotTicket = true;
				} 
				else if (userObject instanceof String) 
				{
					gotGroup = true;
				}
				// Once both kinds have been seen, further paths cannot change the flags.
				if (gotTicket && gotGroup)
				{
					break;
				}
			}
			if (isRootSelected && selection.length == 1) 
			{
				isRootOnlySelected = true;
			}
			// Edit and rename work on exactly one selected node.
			gotEditableTicket = gotTicket && selection.length == 1;
			gotEditableGroup = gotGroup && selection.length == 1;
		}
		// A new group can be made from tickets only; a selection that includes a group disables
		// it.
		mNewGroupWithSelectionAction.setEnabled(gotTicket && !gotGroup);
		mRenameGroupAction.setEnabled(gotEditableGroup && !isRootOnlySelected);
		mEditAction.setEnabled(gotEditableTicket);
		// Delete is allowed for any selection except the first group row alone; DeleteAction still
		// skips the group at index 0 when it is part of a larger selection.
		mDeleteAction.setEnabled((gotTicket || gotGroup) && !isRootOnlySelected);
	}

	// ## operation getNewGroupName() --> String
	@SuppressWarnings("rawtypes")
	private String getNewGroupName() 
	{
		// Returns the localized untitled name N, or failing that "N (2)", "N (3)" and so on,
		// whichever comes first that no group at index 1 or above uses. Example: with N and "N
		// (2)" taken, it returns "N (3)". The loop ends because the set of taken names is finite.
		Set groups = new HashSet();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) mFavoritesModel.getRoot();
		int groupCount = mFavoritesModel.getChildCount(root);
		// Starting at 1 keeps the ungrouped folder's label out of the taken names.
		for (int i = 1; i < groupCount; ++i) 
		{
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) mFavoritesModel.getChild(root, i);
			groups.add((String) child.getUserObject());
		}
		
		String unnamedGroup = Loc.translate("tgf.groupname.untitledgroup");
		for (int index = 1; ; ++index) 
		{
			String groupName = unnamedGroup;
			// The first candidate has no number, and numbering starts at 2.
			if (index > 1) 
			{
				groupName += " (" + index + ")";
			}
			if (!groups.contains(groupName)) 
			{
				return groupName;
			}
		}
	}

	// ## operation resolve(String) --> String
	private String resolve(String name) 
	{
		// Resolves a name through the job's templates once and serves later calls from the cache.
		// A null result cannot be told apart from a missing entry, so it is resolved again each
		// time.
		String resolved = mResolvedStrings.get(name);
		if (resolved != null) 
		{
			return resolved;
		}
		resolved = mTemplates.Resolve(name);
		mResolvedStrings.put(name, resolved);
		return resolved;
	}
  
	// ## operation getPathForTicket(String) --> TreePath
	private TreePath getPathForTicket(String ticketName) 
	{

		// Searches both levels of the tree for the first ticket node whose ticket name equals
		// ticketName and returns the root, group, ticket path, or null if none matches or there
		// are no groups.
		DefaultTreeModel treeModel = (DefaultTreeModel) mFavoritesTree.getModel();
		TreeNode root = (TreeNode) treeModel.getRoot();
		if (root == null) 
		{
			return null;
		}
		int groupCount = treeModel.getChildCount(root);
		if (groupCount == 0) 
		{
			return null;
		}
		for (int i = 0; i < groupCount; i++) 
		{
			TreeNode group = (TreeNode) treeModel.getChild(root, i);
			int ticketCount = treeModel.getChildCount(group);
			for (int j = 0; j < ticketCount; j++) 
			{
				DefaultMutableTreeNode ticket = 
					(DefaultMutableTreeNode) treeModel.getChild(group, j);
				Object userObject = ticket.getUserObject();
				if (userObject instanceof TGFS_TFavoriteTicket) 
				{
					TGFS_TFavoriteTicket favoriteTicket =
						(TGFS_TFavoriteTicket) userObject;
					if (ticketName.equals(favoriteTicket.getTicket())) 
					{
						return new TreePath(new Object[] { root, group, ticket, });
					}
				}
			}
		}
		return null;
	}

	// ## operation ExpandTree(JTree,boolean)
	private static void ExpandTree(JTree tree, boolean expand) 
	{
		// Expands or collapses every node reachable from the model's root by walking it through
		// expandAll.
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		expandAll(tree, new TreePath(root), expand);
	}

	// ## operation expandAll(JTree,TreePath,boolean)
	@SuppressWarnings("rawtypes")
	private static void expandAll(JTree tree, TreePath parent, boolean expand) 
	{
		// Recurses into the children before acting on the node, so expansion works bottom-up and
		// collapsing closes inner nodes before their parent.
		TreeNode node = (TreeNode) parent.getLastPathComponent();

		if (node.getChildCount() >= 0) 
		{
			Enumeration e = node.children();
			while (e.hasMoreElements()) 
			{
				TreeNode n = (TreeNode) e.nextElement();
				TreePath path = parent.pathByAddingChild(n);
				expandAll(tree, path, expand);
			}
		}

		if (expand) 
		{
			tree.expandPath(parent);
		}
		else 
		{
			tree.collapsePath(parent);
		}
	}

	/**
	 * Lets the user pick tickets and adds those that are not yet favorites to the group the
	 * selection points at. Tickets that are already favorites are selected where they are rather
	 * than added twice. The action has no name of its own; the constructor gives its buttons a
	 * text or an icon.
	 */
	private class AddTicketAction extends AbstractAction 
	{
		//## operation actionPerformed(ActionEvent)
		public void actionPerformed(ActionEvent a) 
		{
			// Each picked entry is an Object[] whose first element is the ticket name; null means
			// the pick was cancelled.
			Object[] tic = TGFS_TTicketPickDialog.PickTickets2(TGFS_TFavoriteOrganizer.this, 
																		 Loc.translate("tgf.tit.favadd3"), 
																		 mJobReference, 
																		 null);
			if (tic != null) 
			{
				try 
				{
					// The lead selection decides the target; with none, the last group under the
					// root is used.
					TreePath sel = mFavoritesTree.getSelectionModel().getLeadSelectionPath();
					if (sel == null) 
					{
						DefaultMutableTreeNode root = (DefaultMutableTreeNode) mFavoritesModel.getRoot();
						DefaultMutableTreeNode lastGroup = (DefaultMutableTreeNode) root.getLastChild();
						sel = new TreePath(new Object[]{root, lastGroup});
					}
					// A path of three elements (root, group, ticket) means a ticket was selected,
					// and new tickets go right after it; any other selection appends them to the
					// group.
					TreePath childPath = sel;
					if (childPath.getPathCount()!= 3) 
					{
						childPath = null;
					}
					// Cuts the path down to root and group, whatever level was selected.
					while (sel.getPathCount() > 2) 
					{
						sel = sel.getParentPath();
					}
	
					int insertPos;
					DefaultMutableTreeNode parentGroup = (DefaultMutableTreeNode) sel.getLastPathComponent();
					String groupName = null;
					DefaultMutableTreeNode group = parentGroup;
					TreeNode parent = group.getParent();
					// The folder at index 0 holds tickets without a group name, so tickets added
					// there get null.
					if (parent.getIndex(group) != 0) 
					{
						groupName = (String) group.getUserObject();
					}
					List<TGFS_TFavoriteTicket> newFavorites = new ArrayList<TGFS_TFavoriteTicket>();
					List<String> requestPath = new ArrayList<String>();
					{ 
						Object[] pickedTickets = tic; 
						for (Object pickedEntry : pickedTickets)
						{ 
							Object[] entry = (Object[]) pickedEntry;
							String ticketName = (String) entry[0];
							// ContainsTicket looks at the whole model, not only this tree, so a
							// ticket that is already a favorite anywhere is not added again.
							if (TGFS_TFavoriteTicketModel.GetInstance().ContainsTicket(ticketName))
							{
								requestPath.add(ticketName);
							}
							else
							{
								TGFS_TFavoriteTicket favoriteTicket = new TGFS_TFavoriteTicket(ticketName, groupName);
								newFavorites.add(favoriteTicket);
							}
						}
					}
					// Cleared so that afterwards only the added or found tickets are selected.
					mFavoritesTree.clearSelection();

					mFavoritesTree.expandPath(sel);

					// Example: with the ticket at index 2 of the group selected, insertPos starts
					// at 3, and two picked tickets land at 3 and 4 in pick order.
					if (childPath != null) 
					{
						insertPos = group.getIndex((DefaultMutableTreeNode) childPath.getLastPathComponent()) + 1;
					}
					else 
					{
						insertPos = group.getChildCount();
					}
					for (TGFS_TFavoriteTicket fav : newFavorites)
					{ 
						DefaultMutableTreeNode favNode = new DefaultMutableTreeNode(fav, false);
						mFavoritesModel.insertNodeInto(favNode, group, insertPos++);
						TreePath favPath = sel.pathByAddingChild(favNode);
						mFavoritesTree.addSelectionPath(favPath);
					}
	  
					for (String ticketName : requestPath)
					{ 
						// A ticket that is a favorite of another job is not in this tree, so its
						// path is null and it is skipped.
						TreePath path = getPathForTicket(ticketName);
						if(path!=null)
						{
							TreePath ticketGroupPath = path.getParentPath(); 
							mFavoritesTree.expandPath(ticketGroupPath);
							mFavoritesTree.addSelectionPath(path);
						}
					}
					// The model gets the new favorites only after the tree has them. An exception
					// anywhere in the step is passed to Msg.exerr with the localized message key.
					TGFS_TFavoriteTicketModel.GetInstance().AddFavorites(newFavorites);
				}
				catch (Exception ep) 
				{
					Msg.exerr(TGFS_TFavoriteOrganizer.this, "tgf.msg.COULD_NOT_ADDFAV", ep.getLocalizedMessage(), ep);
				}
			}
		}
	}

	/**
	 * Asks for a name, proposing getNewGroupName, and adds an empty group at the end of the root.
	 * Only the tree changes; nothing is written to the favorites model here.
	 */
	private class AddGroupAction extends AbstractAction 
	{
		public AddGroupAction() 
		{
			putValue(Action.NAME, Loc.translate("tgf.button.addgroup"));
		}
		
		//## operation actionPerformed(ActionEvent)
		public void actionPerformed(ActionEvent a) 
		{
			String name = getNewGroupName();
			AddGroupDialog dlg = new AddGroupDialog(TGFS_TFavoriteOrganizer.this, name);
			dlg.setVisible(true);
			// Null means the dialog was cancelled or the name was left empty.
			name = dlg.getGroupName();
			if (name != null) 
			{
				DefaultMutableTreeNode newFolder = new DefaultMutableTreeNode(name);
				DefaultMutableTreeNode root = (DefaultMutableTreeNode) mFavoritesModel.getRoot();
				// The path is built before insertion; it still holds afterwards because it refers
				// to the node objects themselves.
				TreePath newSelection = new TreePath(root).pathByAddingChild(newFolder);
				int index = root.getChildCount();
				mFavoritesModel.insertNodeInto(newFolder, root, index);
				mFavoritesTree.setSelectionPath(newSelection);
				mFavoritesTree.expandPath(newSelection);
				mFavoritesTree.scrollPathToVisible(newSelection, true);
			}
		}
	}

	/**
	 * Moves the selected tickets into a new group placed right after the group of the first
	 * selected ticket, then reorders the model's flat list to match the tree.
	 */
	private class NewGroupWithSelectionAction extends AbstractAction 
	{
		public NewGroupWithSelectionAction() 
		{
			putValue(Action.NAME, Loc.translate("tgf.menuitem.newgroupwithselection"));
		}
		
		//## operation actionPerformed(ActionEvent)
		@SuppressWarnings("rawtypes")
		public void actionPerformed(ActionEvent a) 
		{
			try 
			{
				TreePath[] selection = mFavoritesTree.getSelectionPaths();
				if (selection != null) 
				{
					// Stays -1 until the first ticket is met. UpdateActions enables this action
					// only when tickets and no groups are selected, so a ticket always sets it.
					int groupIndex = -1;
					DefaultMutableTreeNode group = null;
					List<TGFS_TFavoriteTicket> tickets = new ArrayList<TGFS_TFavoriteTicket>();
					for (TreePath path : selection)
					{
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
						Object userObject = node.getUserObject();
						if(userObject instanceof TGFS_TFavoriteTicket)
						{
							TGFS_TFavoriteTicket favTicket = (TGFS_TFavoriteTicket) userObject;
							tickets.add(favTicket);
							if (groupIndex == -1) 
							{
								TreeNode oldGroup = node.getParent();
								TreeNode root = oldGroup.getParent();
								// Taken before any node is removed; removing ticket nodes does not
								// shift group indices, so the value is still right for the insert.
								groupIndex = root.getIndex(oldGroup) + 1;
							}
						}
					}
					// Removal happens in a second pass, so the first pass could still read each
					// ticket's parent.
					for (TreePath path : selection)
					{
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
						if(node.getUserObject() instanceof TGFS_TFavoriteTicket)
						{
							mFavoritesModel.removeNodeFromParent(node);
						}
					}
					// Computed after the removals, while the new group is not in the tree yet, so
					// the name differs from every existing group.
					String groupName = getNewGroupName();
					List<TGFS_TFavoriteTicket> renamedTickets = new ArrayList<TGFS_TFavoriteTicket>(tickets.size());
					group = new DefaultMutableTreeNode(groupName);
					for (TGFS_TFavoriteTicket ticket : tickets)
					{
						TGFS_TFavoriteTicket renamedTicket =
							ticket.withGroupName(groupName);
						renamedTickets.add(renamedTicket);
						group.add(new DefaultMutableTreeNode(renamedTicket));
					}
					TreePath groupPath = 
						new TreePath (mFavoritesModel.getRoot()).pathByAddingChild(group);
					mFavoritesModel.insertNodeInto(group, (MutableTreeNode) mFavoritesModel.getRoot(), groupIndex);
					mFavoritesTree.setSelectionPath(groupPath);
					// Rebuilt after insertion from the same root and group nodes.
					groupPath = new TreePath (mFavoritesModel.getRoot()).pathByAddingChild(group);
					mFavoritesTree.expandPath(groupPath);
					mFavoritesTree.scrollPathToVisible(groupPath, true);
					List<TGFS_TFavoriteTicket> tf = TGFS_TFavoriteTicketModel.GetInstance().GetFavorites();
					// Position in the list is taken from the first selected ticket; indexOf and
					// removeAll rely on the ticket's equals.
					String oldGroupName = tickets.get(0).getGroupName();
					int oldIndex = tf.indexOf(tickets.get(0));
					tf.removeAll(tickets);
					
					// Insert the renamed tickets after the remaining tickets of the old group
					int index = -1;
					// Example: a1, a2 and a3 in g, then b1 in h, with a2 moved. oldIndex is 1,
					// removal leaves a1, a3, b1, and the scan from 1 stops at b1, giving index 2.
					// The result is a1, a3, a2', b1, so the new group's tickets follow the rest of
					// g, as the new group follows g in the tree.
					for (int i = oldIndex; i < tf.size(); i++)
					{
						if(!Objects.equals(oldGroupName, tf.get(i).getGroupName()))
						{
							index = i;
							break;
						}
					}
					
					// If the old group runs to the end of the list, the renamed tickets are
					// appended.
					if(index < 0)
					{
						index = tf.size();
					}
					
					tf.addAll(index, renamedTickets);
					TGFS_TFavoriteTicketModel.GetInstance().SetFavorites(tf);
				}
			}
			catch (Exception e)
			{
				// Failures are only printed; no message reaches the user.
				e.printStackTrace();
			}
		} 
	}

	/**
	 * Renames the single selected group in the tree, rewrites each of its ticket nodes with the
	 * new group name, and then renames the group in the model.
	 */
	private class RenameGroupAction extends AbstractAction 
	{
		public RenameGroupAction() 
		{
			putValue(Action.NAME, Loc.translate("tgf.menuitem.renamegroup"));
		}
		
		//## operation actionPerformed(ActionEvent)
		public void actionPerformed(ActionEvent a) 
		{
			try 
			{
				TreePath[] selection = mFavoritesTree.getSelectionPaths();
				if (selection != null && selection.length == 1) 
				{
					TreePath path = selection[0];
					DefaultMutableTreeNode group = (DefaultMutableTreeNode) path.getLastPathComponent();
					Object userObject = group.getUserObject();
					if (userObject instanceof String) 
					{
						String groupName = (String) userObject;
						RenameGroupDialog dlg = new RenameGroupDialog(TGFS_TFavoriteOrganizer.this, groupName);
						dlg.setVisible(true);
						String newGroupName = dlg.getGroupName();
						// Null when the dialog was cancelled or the name was left unchanged or
						// empty; nothing is renamed then.
						if (newGroupName != null) 
						{
							// valueForPathChanged sets the node's user object and notifies the
							// tree, so the row is repainted with the new name.
							mFavoritesModel.valueForPathChanged(path, newGroupName);
							int childCount = group.getChildCount();
							for (int index = 0; index < childCount; ++index) 
							{
								DefaultMutableTreeNode node = (DefaultMutableTreeNode) group.getChildAt(index);
						    	// A group's children are ticket nodes, so the cast holds.
						    	TGFS_TFavoriteTicket favorite = (TGFS_TFavoriteTicket) node.getUserObject();

								favorite = favorite.withGroupName(newGroupName);
						    	
						    	TreePath nodePath = path.pathByAddingChild(node);
								mFavoritesModel.valueForPathChanged(nodePath, favorite);
							}
							// The model is renamed after the tree, by old and new name.
							TGFS_TFavoriteTicketModel.GetInstance().RenameFavoritesGroup(groupName, newGroupName);
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		} 
	}

	/**
	 * Removes the selected tickets and named groups from the model and then from the tree. The
	 * group at index 0 is never removed, but tickets selected inside it are.
	 */
	@SuppressWarnings("rawtypes")
	private class DeleteAction extends AbstractAction 
	{
		public DeleteAction() 
		{
			putValue(Action.NAME, Loc.translate("applications.caption.REMOVE"));
		}

		//## operation actionPerformed(ActionEvent)
		public void actionPerformed(ActionEvent a) 
		{
			TreePath[] selection = mFavoritesTree.getSelectionPaths();
			if (selection != null) 
			{
				List<String> tickets = new ArrayList<String>();
				List<TreePath> deleteList = new ArrayList<TreePath>();
				for (TreePath path : selection)
				{
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
					Object userObject = node.getUserObject();
					if (userObject instanceof TGFS_TFavoriteTicket) 
					{
						DefaultMutableTreeNode group = (DefaultMutableTreeNode) node.getParent();
						// A ticket is listed on its own when its group is the ungrouped folder or
						// when its group is not selected too; otherwise the group branch already
						// lists it, and this avoids listing it twice.
						if (group.getParent().getIndex(group) == 0 || 
							!Arrays.asList(selection).contains(path.getParentPath())) 
						{
              				tickets.add(((TGFS_TFavoriteTicket) userObject).getTicket());
	              			deleteList.add(path);
						}
					}
					else 
					{
						DefaultMutableTreeNode group = node;
						TreeNode root = group.getParent();
						// Selecting a named group removes all its tickets with it; selecting the
						// ungrouped folder removes nothing by itself.
						if (root.getIndex(group) != 0) 
						{
						    int childCount = group.getChildCount();
						    for (int index = 0; index < childCount; ++index) 
							{
					            DefaultMutableTreeNode favorite = (DefaultMutableTreeNode) group.getChildAt(index);
					            tickets.add(((TGFS_TFavoriteTicket) favorite.getUserObject()).getTicket());
						    }
		              		deleteList.add(path);
						}
					}
				}
				// The model is told by ticket name before the tree nodes go.
				String[] dbid = new String[tickets.size()];
				tickets.toArray(dbid);
				TGFS_TFavoriteTicketModel.GetInstance().RemoveFavorites(dbid);
				// Removing a group node takes its ticket nodes with it.
				for (TreePath path : deleteList)
				{
					DefaultMutableTreeNode group = (DefaultMutableTreeNode) path.getLastPathComponent();
					mFavoritesModel.removeNodeFromParent(group);
				}
			}
		} 
	}

	/**
	 * Replaces the single selected favorite with a ticket chosen in ST_SelectionDlg, which opens
	 * on the current ticket and this dialog's job.
	 */
	private class EditAction extends AbstractAction 
	{
		public EditAction() 
		{
			putValue(Action.NAME, Loc.translate("tgf.fa.repl"));
		}
		
		//## operation actionPerformed(ActionEvent)
		public void actionPerformed(ActionEvent ae) 
		{
			TreePath[] selection = mFavoritesTree.getSelectionPaths();
			// Works only when exactly one node is selected, and does nothing when that node is a
			// group.
			if (selection == null) 
			{
				return;
			}
    		
			if (selection.length != 1) 
			{
				return;
			}
    
			TreePath path = selection[0];
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
			Object userObject = node.getUserObject();
			if (userObject instanceof TGFS_TFavoriteTicket) 
			{
				TGFS_TFavoriteTicket fav = (TGFS_TFavoriteTicket) userObject;
				ST_SelectionDlg dlg = new ST_SelectionDlg(TGFS_TFavoriteOrganizer.this, Loc.translate("SmartTasks.Dialog.Modify.Title"));
				dlg.setJobReference(mJobReference);
				dlg.setTicket(fav.getTicket());
				dlg.setVisible(true);
				String ticketName = dlg.getTicket();
				// Null means no ticket was chosen, so the favorite stays as it is.
				if (ticketName != null) 
				{
					// The model replaces the favorite by old and new ticket name first; the tree
					// node then gets the favorite returned by withTicket.
					TGFS_TFavoriteTicketModel.GetInstance().ReplaceFavorite(fav.getTicket(), ticketName);
					mFavoritesModel.valueForPathChanged(path, fav.withTicket(ticketName));
				}
			}
		}
	}

	/**
	 * Runs EditAction on a left-button double click while it is enabled, which means exactly one
	 * ticket is selected.
	 */
	private class DoubleClickHandler extends MouseAdapter 
	{
		public void mouseClicked(MouseEvent e) 
		{
			if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) 
			{
				if (mEditAction.isEnabled()) 
				{
					// The command comes from the action's ACTION_COMMAND_KEY, which EditAction's
					// constructor does not set, so it may be null.
					String command = (String) mEditAction.getValue(Action.ACTION_COMMAND_KEY);
					ActionEvent ae = new ActionEvent
										(e.getSource(), 
										 ActionEvent.ACTION_PERFORMED, 
										 command);
					mEditAction.actionPerformed(ae);
				}
			}
		}
	}

	/**
	 * Moves nodes inside this tree by drag and drop, either tickets into a group or named groups
	 * to a new place among the groups. Each accepted drop changes the tree first and then rewrites
	 * the order of the model's favorites list to match it.
	 */
	private class NodesTransferhandler extends TransferHandler 
	{
		/**
		 * Accepts only drops of a non-empty node list that holds either only tickets or only
		 * groups, and never the group at index 0.
		 */
		public boolean canImport(TransferSupport support) 
		{
			// Paste and other imports that are not drops are refused.
			if (!support.isDrop()) 
			{
				return false;
			}

			if (!support.isDataFlavorSupported(NodesTransferable.NODE_LIST)) 
			{
				return false;
			}

			List<DefaultMutableTreeNode> nodes = null;
			try 
			{
				@SuppressWarnings("unchecked")
				List<DefaultMutableTreeNode>
					gl = (List<DefaultMutableTreeNode>) support.getTransferable().getTransferData(NodesTransferable.NODE_LIST);
				nodes = gl;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}

			if (nodes.isEmpty()) 
			{
				return false;
			}

			boolean ticketsOnly = false;
			boolean groupsOnly = false;
			boolean topInsert = false;
			for (DefaultMutableTreeNode node : nodes)
			{ 
				Object userObject = node.getUserObject();
				if (userObject instanceof TGFS_TFavoriteTicket) 
				{
					ticketsOnly = true;
				}
				else if (userObject instanceof String) 
				{
					groupsOnly = true;
					DefaultMutableTreeNode group = node;
					DefaultMutableTreeNode directParent = (DefaultMutableTreeNode) group.getParent();
					// The ungrouped folder at index 0 may not be dragged.
					if (directParent.getIndex(group) == 0) 
					{
						topInsert = true;
					}
				}
			}
			if (topInsert) 
			{
				return false;
			}
			if (groupsOnly && ticketsOnly) 
			{
				return false;
			}
    
    		JTree.DropLocation loc = (JTree.DropLocation) support.getDropLocation();
			TreePath treePath = loc.getPath();
			int childIndex = loc.getChildIndex();
			// Tickets may only land under a group, either on the group row (childIndex -1) or
			// between its tickets; a path of length 2 is root plus group, and both branches demand
			// it.
			if (ticketsOnly) 
			{
				if (childIndex == -1) 
				{
					if (treePath.getPathCount()!= 2) 
					{
						return false;
					}
				}
				else 
				{
					if (treePath.getPathCount()!= 2) 
					{
						return false;
					}
				}
			}
			else if (groupsOnly) 
			{
				// Groups may only be inserted between the root's children, never dropped onto a
				// row, and never at index 0, which keeps every moved group after the group at
				// index 0.
				if (childIndex == -1 || 
					treePath.getPathCount()!= 1 || 
					childIndex == 0) 
				{
					return false;
				}
			}
			return true;
		}

		public int getSourceActions(JComponent c) 
		{
			// Only MOVE is offered; importData makes the copies and removes the originals itself.
			return TransferHandler.MOVE;
		}

		@SuppressWarnings("rawtypes")
		public boolean importData(TransferSupport support) 
		{
			// canImport is checked again, so importData never acts on a drop that canImport would
			// refuse.
			if (!canImport(support)) 
			{
				return false;
			}
			List nodes = null;

			try {
				nodes =
						(List) support
								.getTransferable()
								.getTransferData(
										NodesTransferable.NODE_LIST);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}

			if (nodes.isEmpty()) 
			{
				return false;
			}
    
			JTree tree = (JTree) support.getComponent();
			DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();

			JTree.DropLocation loc = (JTree.DropLocation) support.getDropLocation();
			int childIndex = loc.getChildIndex();
			TreePath treePath = loc.getPath();
    
			// canImport refuses mixed lists, so the first node's kind is the kind of all of them.
			if (((DefaultMutableTreeNode) nodes.get(0)).getUserObject() instanceof TGFS_TFavoriteTicket) 
			{
				DefaultMutableTreeNode group = (DefaultMutableTreeNode) treePath.getLastPathComponent();
				// A drop onto the group row appends to the end of that group.
				if (childIndex == -1) 
				{ 
					childIndex = group.getChildCount();
				} 
	  
				DefaultMutableTreeNode parent = (DefaultMutableTreeNode) treePath.getLastPathComponent();
				TreeNode root = parent.getParent();
				String groupName = null; 
				// Tickets dropped into the ungrouped folder get a null group name.
				if (root.getIndex(parent) != 0) 
				{
					groupName = (String) parent.getUserObject();
				}
				List<TGFS_TFavoriteTicket> favorites = new ArrayList<TGFS_TFavoriteTicket>();
				for (Object node1 : nodes)
				{ 
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) node1;
					TGFS_TFavoriteTicket f = (TGFS_TFavoriteTicket) node.getUserObject();
					f = f.withGroupName(groupName);
					favorites.add(f);
				}
				tree.clearSelection();
				// Copies go in before the originals come out, so childIndex keeps its meaning from
				// drop time. Example: group t0, t1, t2 with t0 dropped at 3 gives t0, t1, t2, t0',
				// then t1, t2, t0' after removal. Removing first would shift the index when
				// originals sit above the drop point in the same group.
				for (TGFS_TFavoriteTicket f : favorites)
				{ 
					DefaultMutableTreeNode fav = new DefaultMutableTreeNode(f, false);
					treeModel.insertNodeInto(fav, group, childIndex);
					childIndex++;
					TreePath favPath = treePath.pathByAddingChild(fav);
					tree.addSelectionPath(favPath);
				}
      
				for (Object node : nodes)
				{ 
					DefaultMutableTreeNode currentGroup = (DefaultMutableTreeNode) node;
					treeModel.removeNodeFromParent(currentGroup);
				}
				List<TGFS_TFavoriteTicket> tf = TGFS_TFavoriteTicketModel.GetInstance().GetFavorites();
				// Takes out the list entries equal to the moved tickets so they can be put back at
				// their new place.
				tf.removeAll(favorites);
				// The selection now holds only the inserted copies, which are adjacent rows;
				// sorting gives the first and the last.
				int rows[] = tree.getSelectionRows();
				Arrays.sort(rows);
				// The copies sit below their group row, so this row exists; it is either the
				// ticket just before them in the same group or, when they open the group, the
				// group row.
				parent = (DefaultMutableTreeNode) tree.getPathForRow(rows[0] - 1).getLastPathComponent();
				if (parent.getUserObject() instanceof TGFS_TFavoriteTicket) 
				{
					// The copies go right after that ticket in the list.
					tf.addAll(tf.indexOf((TGFS_TFavoriteTicket) parent.getUserObject()) + 1, favorites);
				}
				else 
				{
					// Otherwise, if the row after the last copy is a ticket, it belongs to the
					// same group, and the copies go just before it.
					TreePath nextPath = tree.getPathForRow(rows[rows.length - 1] + 1);
					if (nextPath != null && 
						(((DefaultMutableTreeNode)nextPath.getLastPathComponent()).getUserObject() instanceof TGFS_TFavoriteTicket)) 
					{
						tf.addAll
							(tf.indexOf
								((TGFS_TFavoriteTicket) ((DefaultMutableTreeNode) nextPath.getLastPathComponent()).getUserObject()),
							 favorites);
					}
					else if (groupName != null) 
					{
						// The target group has no other tickets, so the copies go after the run of
						// the nearest ticket above; the scan starts at rows[0] - 2, just above the
						// group row.
						String lastGroupName = null;
						for (int i = rows[0] - 2; i >= 0; i--) 
						{
							group = (DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent();
							if (group.getUserObject() instanceof TGFS_TFavoriteTicket) 
							{
								lastGroupName = ((TGFS_TFavoriteTicket)group.getUserObject()).getGroupName();
								break;
							}
						}
						int index = -1;
						boolean lastGroupFound = false;
						// With no ticket above, or one without a group name, the scan starts as
						// found and stops at the first entry that has a group name. Example: x
						// without a group, a1 and a2 in A, b1 in B, with a2 nearest above: the run
						// of A starts at a1, passes a2 and stops at b1, giving index 3, so the
						// copies go before b1.
						if(lastGroupName==null)
						{
							lastGroupFound = true;
						}
						for(int i = 0; i < tf.size(); i++)
						{
							TGFS_TFavoriteTicket ticket = tf.get(i);
							String newGroupName = ticket.getGroupName();
							if(!lastGroupFound)
							{
								if(Objects.equals(newGroupName, lastGroupName))
								{
									lastGroupFound = true;
									continue;
								}
							}
							else if(!Objects.equals(newGroupName, lastGroupName))
							{
								index = i;
								break;
							}
						}
						// If the run reaches the end of the list, the copies are appended.
						if(index == -1)
						{
							index = tf.size();
						}
						tf.addAll(index, favorites);
					}
					else 
					{
						// Copies dropped into the otherwise empty ungrouped folder go to the front
						// of the list.
						tf.addAll(0, favorites);
					}
				}
				try
				{
					// A failure while writing the list is printed, and the drop reports false.
					TGFS_TFavoriteTicketModel.GetInstance().SetFavorites(tf);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					return false;
				}
				return true;
			}
			else 
			{
				// canImport limits group drops to the root, so the drop path ends at the root.
				DefaultMutableTreeNode root = (DefaultMutableTreeNode) treePath.getLastPathComponent();
				// Count the moved groups placed above the drop position
				int movedAbove = 0;
				for (Object node : nodes)
				{
					DefaultMutableTreeNode groupNode = (DefaultMutableTreeNode) node;
					if (groupNode.getParent().getIndex(groupNode) < childIndex)
					{
						movedAbove++;
					}
				}
				tree.clearSelection();
				List<DefaultMutableTreeNode> expandedGroups = new ArrayList<DefaultMutableTreeNode>();
				// The expanded state is read before removal so it can be restored once the node is
				// back in the tree.
				for (Object node : nodes)
				{
					DefaultMutableTreeNode groupNode = (DefaultMutableTreeNode) node;
					if (tree.isExpanded(treePath.pathByAddingChild(groupNode)))
					{
						expandedGroups.add(groupNode);
					}
					treeModel.removeNodeFromParent(groupNode);
				}
				// childIndex counts children as they were before removal, and subtracting the
				// moved groups above it gives the index afterwards. Example: groups U, A, B, C, D
				// with A and B dropped at 4 (before D): movedAbove is 2, removal leaves U, C, D,
				// and inserting at 2 and 3 gives U, C, A, B, D.
				int insertPos = childIndex - movedAbove;
				for (Object node : nodes)
				{
					DefaultMutableTreeNode groupNode = (DefaultMutableTreeNode) node;
					treeModel.insertNodeInto(groupNode, root, insertPos);
					insertPos++;
					TreePath groupPath = treePath.pathByAddingChild(groupNode);
					if (expandedGroups.contains(groupNode))
					{
						tree.expandPath(groupPath);
					}
					tree.addSelectionPath(groupPath);
				}
				// Tickets move with their groups by name: each list entry whose group name matches
				// a moved group is taken out, and all are reinserted together.
				Set<String> movedGroupNames = new HashSet<String>();
				for (Object node : nodes)
				{
					movedGroupNames.add((String) ((DefaultMutableTreeNode) node).getUserObject());
				}
				List<TGFS_TFavoriteTicket> tf = TGFS_TFavoriteTicketModel.GetInstance().GetFavorites();
				List<TGFS_TFavoriteTicket> movedTickets = new ArrayList<TGFS_TFavoriteTicket>();
				for (TGFS_TFavoriteTicket ticket : tf)
				{
					if (movedGroupNames.contains(ticket.getGroupName()))
					{
						movedTickets.add(ticket);
					}
				}
				tf.removeAll(movedTickets);
				
				// Find the group of the nearest ticket or non-empty group above the moved groups
				int firstRow = tree.getSelectionRows()[0];
				String previousGroupName = null;
				for (int i = firstRow - 1; i >= 0; i--)
				{
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent();
					if (node.getUserObject() instanceof TGFS_TFavoriteTicket)
					{
						previousGroupName = ((TGFS_TFavoriteTicket) node.getUserObject()).getGroupName();
						break;
					}
					if (node.getUserObject() instanceof String)
					{
						String name = (String) node.getUserObject();
						// The ungrouped folder stands for the null group name, and groups without
						// tickets are passed over.
						if (node.getParent().getIndex(node) == 0)
						{
							name = null;
						}
						if (node.getChildCount() > 0)
						{
							previousGroupName = name;
							break;
						}
					}
				}
				// Finds where the previous group's run in the list ends, as the ticket branch
				// does. Example: u1 without a group, a1 in A, b1 in B, with B dropped above A. The
				// nearest row above is u1, so previousGroupName is null. movedTickets is b1 and
				// the list becomes u1, a1; the scan stops at a1 with index 1, giving u1, b1, a1.
				int index = -1;
				boolean previousGroupFound = false;
				for (int i = 0; i < tf.size(); i++)
				{
					String ticketGroupName = tf.get(i).getGroupName();
					if (!previousGroupFound)
					{
						if (Objects.equals(ticketGroupName, previousGroupName))
						{
							previousGroupFound = true;
						}
					}
					else if (!Objects.equals(ticketGroupName, previousGroupName))
					{
						index = i;
						break;
					}
				}
				if (index == -1)
				{
					// When no row above holds tickets and no list entry lacks a group name, the
					// moved tickets go to the front; in every other case without a stopping point
					// they are appended.
					if (previousGroupName == null && !previousGroupFound)
					{
						index = 0;
					}
					else
					{
						index = tf.size();
					}
				}
				tf.addAll(index, movedTickets);
				try 
				{
					TGFS_TFavoriteTicketModel.GetInstance().SetFavorites(tf);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					return false;
				}
				return true;
			}
		}

		protected Transferable createTransferable(JComponent c) 
		{
			JTree tree = (JTree) c;
			int[] selection = tree.getSelectionRows();
			if (selection != null && selection.length > 0) 
			{
				List<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>();
				Arrays.sort(selection);
				for (int row : selection)
				{ 
					nodes.add
					 ((DefaultMutableTreeNode) tree.getPathForRow(row) .getLastPathComponent());
				}
				if (!nodes.isEmpty()) 
				{
					return new NodesTransferable(nodes);
				}
			}
			return null;
		}

		/**
		 * importData removes the originals itself, so nothing is left to do once a MOVE ends.
		 */
		protected void exportDone(JComponent c, Transferable t, int action) {}
	}

	/**
	 * Carries the dragged tree nodes themselves, as one List under a single flavor.
	 */
	private static class NodesTransferable implements Transferable 
	{

		/**
		 * A JVM-local object reference flavor for java.util.List, so the receiver gets the very
		 * same list object and the drag works only inside this Java process. It stays null if the
		 * flavor cannot be created.
		 */
		public static final DataFlavor NODE_LIST;

		static 
		{
			DataFlavor df = null;
			try 
			{
				String s1 = 
					"application/x-java-jvm-local-objectref;class=\"" +
					List.class.getName() +
					"\"";
				df = new DataFlavor(s1);
			}
			catch (ClassNotFoundException e) 
			{
				e.printStackTrace();
			}
			NODE_LIST = df;
		}
		
		/**
		 * Holds only NODE_LIST.
		 */
		private DataFlavor[] mDataFlavors;
		private List<DefaultMutableTreeNode> mNodes;

		public NodesTransferable(List<DefaultMutableTreeNode> nodes) 
		{
			mNodes = nodes;
			mDataFlavors = new DataFlavor[]{ NODE_LIST };
		}

		//## operation getTransferData(DataFlavor) --> Object
		public Object getTransferData(DataFlavor dataFlavor) 
			throws UnsupportedFlavorException 
		{
			// Hands back the stored list itself, not a serialized form.
			if (!isDataFlavorSupported(dataFlavor)) 
			{
				throw new UnsupportedFlavorException(dataFlavor);
			}

			return mNodes;
		}

		//## operation getTransferDataFlavors() --> DataFlavor[]
		public DataFlavor[] getTransferDataFlavors() 
		{
			return mDataFlavors;
		}

		//## operation isDataFlavorSupported(DataFlavor) --> boolean
		public boolean isDataFlavorSupported(DataFlavor dataFlavor) 
		{

			for (DataFlavor flavor : mDataFlavors)
			{ 
				if (flavor.equals(dataFlavor)) 
				{
					return true;
				}
			}
			return false;
		} 
	}

	private class TreeSelectionHandler implements TreeSelectionListener 
	{
		//## operation valueChanged(TreeSelectionEvent)
		public void valueChanged(TreeSelectionEvent tse) 
		{
			// Each selection change re-runs UpdateActions, so the menu, the buttons and the Delete
			// key follow the selection.
			UpdateActions();
		}
	}
	
	/**
	 * Shows group nodes as folder rows and ticket nodes by name and task icon. It prefers a live
	 * ticket proxy and falls back to resolving the ticket name through the job's templates.
	 */
	private class FavoritesRenderer extends SN_TTreeCellRenderer
	{
		public FavoritesRenderer(SN_TModel model)
		{
			super(model);
			// Broken templates are drawn in red.
			setBrokenTemplateForeground(Color.RED);
		}
		
		public Component getTreeCellRendererComponent
		(
				JTree tree, 
				Object value, 
		        boolean selected, 
		        boolean expanded, 
		        boolean leaf, 
		        int row, 
		        boolean hasFocus
		)
		{
			// A value that is not a tree node renders as empty text with the superclass's icon.
			String text = "";
			Icon icon = null;
			
			if(value instanceof DefaultMutableTreeNode)
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
				Object userObject = node.getUserObject();
				if (userObject instanceof String) 
				{
				    text = (String) userObject; 
				    // Groups always show the closed-folder icon, whether expanded or not.
				    icon = UIManager.getIcon("Tree.closedIcon");
				}
				else if (userObject instanceof TGFS_TFavoriteTicket) 
				{
				    TGFS_TFavoriteTicket favoriteTicket = (TGFS_TFavoriteTicket) userObject;
				    String ticketName = favoriteTicket.getTicket();
				    // The leading slash is dropped before the name is used for lookups and
				    // display.
				    if (ticketName.startsWith("/"))
				    {
				    	ticketName = ticketName.substring(1);
				    }
				    String tn = ticketName;
				    TGFS_TTicketMonitor monitor = TGFS_TTicketMonitor.getRegisteredInstance(BG_TResourceContainer.getInstance());
				    // A ticket known to the registered monitor shows its own name and its task's
				    // icon.
				    TGFS_ITicketProxy ticket = monitor.getTicketProxy(ticketName);
				    if(ticket!=null)
				    {
				    	text = ticket.getName();
				    	icon = ticket.getTask().getSmallIcon();
				    }
				    else
				    {
				    	// Otherwise the task name taken from the ticket name is resolved and used
				    	// to look up the application for the icon; an unknown application gets the
				    	// smart-task-unknown icon.
				    	String taskName = TGFS_TTicket.TaskNameFromTicketName(tn);
				    	TGF_TApplication app = TGFS_TActions.GetApplication(resolve(taskName));
				    	if(app!=null)
				    	{
							try
							{
								icon = app.GetSmallIcon();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
				    	else
				    	{
				    		icon = ST_TicketTableModel.getSmartTaskUnknown();
				    	}
						String name = TGFS_TTicket.ShortTicketName(ticketName);
				    	String resname = resolve(name);
			    		// If templates are left after resolution, the unresolved short name is
			    		// shown rather than a partly resolved one.
			    		if(SmartName.ContainsTemplates(resname))
			    		{
			    			text = name;
			    		}
			    		else
			    		{
			    			text = resname;
			    		}
				    }
				}
			}
			// The superclass gets the chosen text rather than the node, and the icon is replaced
			// only when one was found.
			JLabel c = (JLabel) super.getTreeCellRendererComponent(tree, text, selected, expanded, leaf, row, hasFocus);
			if(icon != null)
			{
				c.setIcon(icon);
			}
			return c;
		}
	}
		
	/**
	 * Modal dialog asking for a new group name; getGroupName gives the accepted name, or null when
	 * it was cancelled or the name was left empty.
	 */
	private class AddGroupDialog extends BG_TOptionDialog 
	{
		private String mNewGroupName;
		private BG_TTextField mNameField;

		public AddGroupDialog(Window parent, String groupName) 
		{
			super(parent);
	    	setModal(true);
	    	setTitle(Loc.translate("tgf.title.addgroup"));
			mNameField = new BG_TTextField(20);
			mNameField.setText(groupName);

			BG_TParameterGroup group = new BG_TParameterGroup(true);
			BG_TParameterContainer container = new BG_TParameterContainer 
				( group, 
				  mNameField, 
				  new JLabel(Loc.translate("tgf.label.groupname")), 
				  1);
			setContent(container);

			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			pack();
			setMinimumSize(getSize());
			setLocationRelativeTo(null);
		}

		public void yes() 
		{
			String groupName = mNameField.getText();
			if (groupName != null) 
			{
				// Example: a name of 256 characters shows an error and keeps the dialog open.
				if (groupName.length() > 255) 
				{
					Msg.err(this, Loc.translate("tgf.message.groupnametoolong"), 
										 Loc.translate("tgf.info.groupnametoolong", Integer.valueOf(255)));
					return;
				}
			}
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) mFavoritesModel.getRoot();
			int groupCount = mFavoritesModel.getChildCount(root);
			// Checks against the named groups from index 1; a name already taken shows a warning
			// and keeps the dialog open.
			for (int i = 1; i < groupCount; i++) 
			{
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) mFavoritesModel.getChild(root, i);
				String group = (String) child.getUserObject();
				if(groupName.equals(group))
				{
					Msg.warn(this, Loc.translate("tgf.message.groupnametaken", groupName), 
										  Loc.translate("tgf.info.groupnametaken"));
					return;
				}
			}
			// An empty name is accepted as null, which AddGroupAction treats as no new group.
			if(groupName != null && groupName.isEmpty())
			{
				groupName = null;
			}

			mNewGroupName = groupName;
			super.yes();
		}

		public String getGroupName() 
		{
			return mNewGroupName;
		}
	}
	
	/**
	 * Asks for a new name for a group, with the same length and duplicate checks as
	 * AddGroupDialog; an unchanged name closes with a null result, so no rename happens.
	 */
	private class RenameGroupDialog extends BG_TOptionDialog 
	{
		/**
		 * The name the group had when the dialog opened, compared with the entered text in yes.
		 */
		private String mOldGroupName;
		private String mNewGroupName;
		
		private BG_TTextField mNameField;

		public RenameGroupDialog(Window parent, String groupName) 
		{
			super(parent);
	    	setModal(true);
	    	setTitle(Loc.translate("tgf.title.renamegroup"));
			mOldGroupName = groupName;

			mNameField = new BG_TTextField(20);
			mNameField.setText(groupName);

			BG_TParameterGroup group = new BG_TParameterGroup(true);
			BG_TParameterContainer container = new BG_TParameterContainer 
				( group, 
				  mNameField, 
				  new JLabel(Loc.translate("tgf.label.groupname")), 
				  1);
			setContent(container);

			// The yes button is labelled as a rename.
			getYesButton().setText(Loc.translate("applications.caption.RENAME"));
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			pack();
			setMinimumSize(getSize());
			setLocationRelativeTo(null);
		}

		public void yes() 
		{
			String groupName = mNameField.getText();
			if (groupName != null) 
			{
				if (groupName.length() > 255) 
				{
					Msg.err(this, Loc.translate("tgf.message.groupnametoolong"), 
										 Loc.translate("tgf.info.groupnametoolong", Integer.valueOf(255)));
					return;
				}
			}
			// An unchanged name closes the dialog with null, so RenameGroupAction leaves the group
			// alone.
			if (mOldGroupName.equals(groupName)) 
			{
				mNewGroupName = null;
				super.yes();
				return;
			}
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) mFavoritesModel.getRoot();
			int groupCount = mFavoritesModel.getChildCount(root);
			for (int i = 1; i < groupCount; i++) 
			{
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) mFavoritesModel.getChild(root, i);
				String group = (String) child.getUserObject();
				// The group being renamed cannot match here, because its unchanged name was
				// handled above.
				if (groupName.equals(group)) 
				{
					Msg.warn(this, Loc.translate("tgf.message.groupnametaken", groupName), 
										  Loc.translate("tgf.info.groupnametaken"));
					return;
				}
			}
			if(groupName != null && groupName.isEmpty()) 
			{
				groupName = null;
			}
			mNewGroupName = groupName;
			super.yes();
		}

		public String getGroupName() 
		{
			return mNewGroupName;
		}
	}
	  
	/**
	 * Bound to F5 and menu-shortcut+R. It asks the favorites model to refresh and does not rebuild
	 * the tree itself.
	 */
	private class RefreshAction extends AbstractAction 
	{
		public void actionPerformed(ActionEvent e) 
		{
			TGFS_TFavoriteTicketModel.GetInstance().refresh();
		}
	}
}
