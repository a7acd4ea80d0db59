package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurveJni_TCurveReader;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurve_TAngleAlreadyExistsOnCurrentLevelException;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurve_TDotAlreadyExistsOnCurrentLevelException;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurve_TInkAlreadyExistsOnCurrentLevelException;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurve_TLPIAlreadyExistsOnCurrentLevelException;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurve_TOtherDotshapesCannotBeDeletedYetException;
import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurve_TOtherInksCannotBeDeletedYetException;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.treetable.BG_ITreeTableModel;

import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Tree table data model for the ICPro indexed tree.
 * 
 */
public class ICPro_TDataModel extends DefaultTreeModel implements BG_ITreeTableModel
{
	public final static int kColIdxTree = 0;
	public final static int kColIdxFileName = 1;
	public final static int kColIdxFileType = 2;
	
	/**
	 * The order must match the kColIdx constants and sTypes. FileType must stay last, because
	 * getColumnCount hides the last column when PressSync is off.
	 */
	protected static String[] sNames =
	{
		"Tree", // Not displayed, but is set to the column name
		"FileName",
		"FileType",
	};

	protected static Class[] sTypes =
	{
		BG_ITreeTableModel.class, ICPro_TDgcName.class, JLabel.class,
	};

	private ICPro_THandle iHandle;					// Handle to ICPro indexed tree
	private ICPro_TDocument iDocParent;				// Document owning the data model (the tree)
	private String iSelectedNodeID = null;
	private boolean iKeepNodeEdited = false;		// if a value change results in an error
													// then everything must be reverted to
													// previous state
	private DefaultMutableTreeNode iRoot;			// Root node is a DefaultMutableTreeNode containing a ICPro_TRootNode

	// These two lists are maintained here for ease of using the DgcName combo box
	// in the cell editor. They can be accessed via getListOfDgcNames() and getListOfPrSyncNames()
	private Vector<ICPro_TDgcName> iListOfDgcNames;
	private Vector<ICPro_TDgcName> iListOfPrSyncNames;

	enum Type
	{
		ICPRoStrategyCurveTypeUnknown, ICPRoStrategyCurveTypeDGC, ICPRoStrategyCurveTypePSCurveSet, CPRoStrategyCurveTypePSCurve, ICPRoStrategyCurveTypeNONE
	};

	public ICPro_TDataModel(ICPro_THandle aHandle, ICPro_TDocument aDocParent)
	{
		// The superclass needs a root before iHandle is set, so a placeholder root is passed and
		// replaced below.
		super(new DefaultMutableTreeNode());
		iHandle = aHandle;
		iDocParent = aDocParent;

		// Create a DefaultMutableTreeNode containing a ICPro_TRootNode and load the entire tree under it
		iRoot = new DefaultMutableTreeNode(iHandle.GetRootNode());
		setRoot(iRoot);
		// Needs iHandle and iDocParent already assigned, because loadTree reads the root name from
		// the document.
		loadTree();
	}
	
	// Returns a list of all the DGC curve names present in the current directory
	public Vector<ICPro_TDgcName> getListOfDgcNames()
	{
		return iListOfDgcNames;
	}

	// Returns a list of all the Press Sync curve names present in the current directory
	public Vector<ICPro_TDgcName> getListOfPrSyncNames()
	{
		return iListOfPrSyncNames;
	}

	public void UpdateCurveNamesLists()
	{
		Vector names;
		names = iDocParent.iApplParent.GetListOfDgc();									// First get the list of all curve objects
		// Each call builds new Vectors rather than clearing the old ones. A Vector obtained
		// earlier from the getters keeps its old content. Every name is marked valid, and the
		// elements from the application must be Strings.
		iListOfDgcNames = new Vector<ICPro_TDgcName>(names.size());						// Set a capacity equal to that list's size
		for (int i = 0 ; i < names.size() ; i++)
			iListOfDgcNames.add(new ICPro_TDgcName((String)names.elementAt(i), true));	// Assume the objects are valid (also, size will increase dynamically)

		names  = iDocParent.iApplParent.GetListOfPressSyncCurveSets();					// Do the same for press sync (psCurveSets = psCurves)
		iListOfPrSyncNames = new Vector<ICPro_TDgcName>(names.size());
		for (int i = 0 ; i < names.size() ; i++)
			iListOfPrSyncNames.add(new ICPro_TDgcName((String)names.elementAt(i), true));
	}


	/**
	 * Reload the whole tree from the handle
	 */
	public void Update()
	{
		// A fresh root is needed because loadBranch only appends children. Reusing the old root
		// would duplicate every node.
		iRoot = new DefaultMutableTreeNode(iHandle.GetRootNode());
		setRoot(iRoot);
		reloadTree();
	}

	/**
	 * Load the tree into data model
	 */
	private void loadTree()
	{
		((ICPro_TRootNode)iRoot.getUserObject()).setFileName(iDocParent.getRootName());
		loadBranch(iRoot);
	}

	/**
	 * Load the branch starting from node in data model
	 * 
	 * @param aParent
	 *            is parent node of branch to be loaded
	 */
	private void loadBranch(DefaultMutableTreeNode aParent)
	{
		ICPro_TNode lNodeObject;
		ICPro_TNode[] lChildren;
		int lNumChildren;

		lNodeObject = (ICPro_TNode)aParent.getUserObject();
		lNumChildren = lNodeObject.getNoChildren();

		// The loop trusts the stored child count. GetChildNodes must return at least that many
		// entries.
		if (lNumChildren > 0)
		{
			lChildren = iHandle.GetChildNodes(lNodeObject);

			for (int i = 0; i < lNumChildren; i++)
			{
				System.out.println("child #" + i + " : " + lChildren[i]);
				DefaultMutableTreeNode lChildNodeMutableTreeNode = new DefaultMutableTreeNode(lChildren[i]);
				aParent.add(lChildNodeMutableTreeNode);
				loadBranch(lChildNodeMutableTreeNode);
			}
		}
	}

	/**
	 * Clear the data model and reload the whole tree from the handle
	 */
	private void reloadTree()
	{
		loadTree();
		// The model is fully loaded before listeners are notified through reload().
		reload();

		iDocParent.RefreshTree();
	}

	/**
	 * Reload a branch of the tree from the handle
	 */
	private void reloadChildren(DefaultMutableTreeNode aParent)
	{
		// loadBranch only appends, so the old children must go first. nodeStructureChanged then
		// tells listeners that the branch was rebuilt.
		aParent.removeAllChildren();
		loadBranch(aParent);
		nodeStructureChanged(aParent);

		iDocParent.RefreshTree();
	}

	/**
	 * Remove a node in treetable
	 * 
	 * @param aValue
	 *            is value of node to be removed in treetable
	 */
	public void removeNode(Object aValue)
	{
		DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)aValue;
		ICPro_TNode selectedNodeObject = (ICPro_TNode)selectedNode.getUserObject();

		// The root cannot be deleted. Any other node is removed if the handle allows it. On a
		// refused ink or dot deletion, a warning is shown but the branch is still reloaded.
		if (aValue == iRoot)
		{
			Msg.warning(iDocParent, "dgceditor.icpro.WARNING_DELROOTNODE");
			return;
		}
		else
		{
			try
			{
				iHandle.RemoveNode(selectedNodeObject);
				// The selection is cleared only when removal succeeded.
				iSelectedNodeID = null;

			} catch (CCurve_TOtherInksCannotBeDeletedYetException e)
			{
				Msg.warning(iDocParent, "dgceditor.icpro.WARNING_OTHERINKNODEDEL");
			} catch (CCurve_TOtherDotshapesCannotBeDeletedYetException e)
			{
				Msg.warning(iDocParent, "dgceditor.icpro.WARNING_OTHERDOTNODEDEL");
			}
		}

		// Reloading from the grandparent rebuilds the parent node too, so its children come from a
		// fresh GetChildNodes result rather than from the child count stored in its old node
		// object. With no grandparent, the node is the root or directly under it, so the whole
		// tree is rebuilt.
		DefaultMutableTreeNode nodeParent = (DefaultMutableTreeNode)selectedNode.getParent();
		DefaultMutableTreeNode nodeGrandparent = null;
		if(nodeParent != null)
			nodeGrandparent = (DefaultMutableTreeNode)nodeParent.getParent();

		if (nodeGrandparent != null)
		{
			reloadChildren(nodeGrandparent);
		}
		else
		{
			// if only top-node
			Update();
		}
	}

	/**
	 * Insert a node (child of node) in treetable
	 * 
	 * @param aValue
	 *            is value of parent node
	 * @param aNodeType
	 *            is type of node to be inserted as child
	 * @param aName
	 *            is name of node to be inserted
	 * @param aNodeValue
	 *            is value of node to be inserted
	 * @return is selected node ID, null on failure
	 */
	public String insertNode(DefaultMutableTreeNode aValue, char aNodeType, String aName, String aNodeValue)
	{
		ICPro_TNode selectedNodeObject = (ICPro_TNode)aValue.getUserObject();
		String lNewSelectedNodeID;
		String nodeID;

		try
		{
			nodeID = iHandle.InsertNode(selectedNodeObject, aNodeType, aName, aNodeValue);

			iSelectedNodeID = nodeID;

			DefaultMutableTreeNode selectedNodeParent = (DefaultMutableTreeNode)aValue.getParent();
			DefaultMutableTreeNode selectedNodeGrandparent = null;
			if(selectedNodeParent != null)
				selectedNodeGrandparent = (DefaultMutableTreeNode)selectedNodeParent.getParent();

			if (selectedNodeGrandparent != null)
			{
				reloadChildren(selectedNodeGrandparent);
			}
			else
			{
				// if only top-node
				Update();
			}
			// The new ID is set again after the reload, so the value left stored and returned is
			// the new node's ID. On any exception the tree is not reloaded and null is returned.
			lNewSelectedNodeID = iSelectedNodeID = nodeID;
			return lNewSelectedNodeID;

		} catch (CCurve_TInkAlreadyExistsOnCurrentLevelException e)
		{
			Msg.error(iDocParent, "dgceditor.icpro.INKNODEEXISTS");
		} catch (CCurve_TDotAlreadyExistsOnCurrentLevelException e)
		{
			Msg.error(iDocParent, "dgceditor.icpro.DOTNODEEXISTS");
		} catch (CCurve_TLPIAlreadyExistsOnCurrentLevelException e)
		{
			Msg.error(iDocParent, "dgceditor.icpro.RULINGNODEEXISTS");
		} catch (CCurve_TAngleAlreadyExistsOnCurrentLevelException e)
		{
			Msg.error(iDocParent, "dgceditor.icpro.ANGLENODEEXISTS");
		} catch (Exception e)
		{
			Msg.error(iDocParent, e.getMessage());
		}
		return null;
	}

	/**
	 * Same as insertNode(DefaultMutableTreeNode, char, String, String) with empty name and value
	 * 
	 * @param aValue
	 *            is value of Node representing parent of new value
	 * @param aNodeType
	 *            gives the new node's type (child of parent)
	 * 
	 * @return is the nodeID of a successfully created node in Indexed Tree, null otherwise
	 */
	public String insertNode(DefaultMutableTreeNode aValue, char aNodeType)
	{
		return insertNode(aValue, aNodeType, "", "");
	}

	void insertCMYKNodes(DefaultMutableTreeNode aValue)
	{
		ICPro_TNode selectedNodeObject = (ICPro_TNode)aValue.getUserObject();

		iHandle.InsertCMYKNodes(selectedNodeObject);

		DefaultMutableTreeNode selectedNodeParent = (DefaultMutableTreeNode)aValue.getParent();
		DefaultMutableTreeNode selectedNodeGrandparent = null;
		if(selectedNodeParent != null)
			selectedNodeGrandparent = (DefaultMutableTreeNode)selectedNodeParent.getParent();

		if (selectedNodeGrandparent != null)
		{
			// Reload from selected node's grandparent rather than from the root node level
			reloadChildren(selectedNodeGrandparent);
		}
		else
		{
			// if before selected node is only top-node reload from root
			Update();
		}
	}

	/**
	 * Change selected node of ICPro_THandle into another ink, and update changes in document.
	 * 
	 * @param aValue
	 *            is value of node to be replaced
	 * @param aInk
	 *            is name of ink which will replace old ink.
	 * @param aOldInk
	 *            is name of the old ink
	 * @return is nodeID of the changed node
	 */
	public String ChangeInkNode(DefaultMutableTreeNode aValue, String aInk, String aOldInk)
	{
		ICPro_TNode selectedNodeObject = (ICPro_TNode)aValue.getUserObject();
		// Defaults to the current ID. If the change fails, the branch is still reloaded and the
		// unchanged ID is returned.
		String nodeID = selectedNodeObject.getNodeID();
		
		try
		{
			nodeID = iHandle.ChangeValuesOfNode(selectedNodeObject, aInk, aOldInk);
		} catch (CCurve_TInkAlreadyExistsOnCurrentLevelException e)
		{
			Msg.error(iDocParent, "dgceditor.icpro.INKNODEEXISTS");
		} catch (Exception e)
		{
		}

		DefaultMutableTreeNode selectedNodeParent = (DefaultMutableTreeNode)aValue.getParent();
		DefaultMutableTreeNode selectedNodeGrandparent = null;
		if(selectedNodeParent != null)
			selectedNodeGrandparent = (DefaultMutableTreeNode)selectedNodeParent.getParent();

		if (selectedNodeGrandparent != null)
		{
			// Reload from selected node's grandparent rather than from the root node level
			reloadChildren(selectedNodeGrandparent);
		}
		else
		{
			// if before selected node is only top-node reload from root
			Update();
		}
		iSelectedNodeID = nodeID;
		return nodeID;
	}

	void expandNode(DefaultMutableTreeNode aValue)
	{
		ICPro_TNode selectedNodeObject = (ICPro_TNode)aValue.getUserObject();
		// Only records the state in the handle. The tree model is not reloaded.
		iHandle.SetExpandedStateOfNode(selectedNodeObject, true);
	}

	void collapseNode(DefaultMutableTreeNode aValue)
	{
		ICPro_TNode selectedNodeObject = (ICPro_TNode)aValue.getUserObject();
		iHandle.SetExpandedStateOfNode(selectedNodeObject, false);
	}

	//
	// The TreeTableModel interface
	//

	public int getColumnCount()
	{
		// The FileType column is only shown when the PressSync feature is enabled
		if (iDocParent.iApplParent.GetFeaturesManager().getFeature("PressSync"))
			return (sNames.length);
		else
			return (sNames.length - 1);
	}

	public Class<?> getColumnClass(int column)
	{
		return sTypes[column];
	}

	public String getColumnName(int column)
	{
		return sNames[column];
	}


	//
	// The TreeModel interface
	//

	/**
	 * Get the actual content of treetable
	 * 
	 * @return content
	 */
	public Object getValueAt(Object node, int column)
	{
		ICPro_TNode lNode = (ICPro_TNode)((DefaultMutableTreeNode)node).getUserObject();

		Object result = null;
		switch (column)
		{
			case kColIdxTree:
				// Numeric node values are returned as Double for the editor. Text nodes return
				// their text, and other nodes return their toString().
				if (lNode instanceof ICPro_INumericNode)
					result = new Double(((ICPro_INumericNode)lNode).getValue());
				else if (lNode instanceof ICPro_ITextNode)
					result = ((ICPro_ITextNode)lNode).getText();
				else
					result = lNode.toString();
				break;
			case kColIdxFileName:
				// Curve name and type exist only on leaves. Non-leaf rows show an empty cell.
				result = isLeaf(node) ? lNode.getDgcName() : null;
				break;
			case kColIdxFileType:
				result = isLeaf(node) ? lNode.getDgcName().getFileType() : null;			// this for file type as label
				break;
		}

		return result;
	}

	/**
	 * Is column in treetable editable (Name and Icon(Type) columns are editable)
	 */
	public boolean isCellEditable(Object node, int column)
	{
		boolean result;

		switch (column)
		{
			case kColIdxTree:
				// The root's tree cell cannot be edited. FileName can be edited only on leaves,
				// and FileType is always editable.
				result = (node != getRoot());
				break;
			case kColIdxFileName:
				result = isLeaf(node);
				break;
			case kColIdxFileType:
				result = true;
				break;
			default:
				result = false;
				break;
		}

		return result;
	}

	/**
	 * Set new value in treetable
	 */
	public void setValueAt(Object aValue, Object node, int column)
	{
		ICPro_TNode lNode;
		ICPro_TDgcName lNewDgcName = null;
		String lNewlyOpenedDgcName;
		String lPreviousDgcName;
		int     lCCurveErrorCode;

		// If aValue happens to be null return without reloading the tree
		if (aValue == null)
			return;

		// Tree-column edits are applied by TestAndChangeNodeValue. Here the tree is only reloaded.
		if (column == kColIdxTree)
		{
			updateTreeAfterNodeValueChange(aValue, node);
			return;
		}
		else
			lNode = (ICPro_TNode)((DefaultMutableTreeNode)node).getUserObject();

		// lPreviousDgcName holds the name that will be opened. It stays sNoneDgcName when the
		// FileType is neither "DGC" nor "Curve Set", or when the matching list is empty.
		lPreviousDgcName = ICPro_TApplWindow.sNoneDgcName;
		switch (column)
		{
			case kColIdxFileName:
				lNewDgcName = lNode.getDgcName();
				//////////////// !!!!!!!!!!! won't work if two curves have same name but different filetype
				lPreviousDgcName = aValue.toString();				// Get the file name typed by the user
				// Re-entering the name the node already has does nothing and raises no error.
				if (lNewDgcName != null && lNewDgcName.getDgcName().compareTo(lPreviousDgcName) == 0)	// If curve is already opened
					return;											// and the DGC name hasn't changed, nothing has to be done

				break;

			case kColIdxFileType:
				lNewDgcName = lNode.getDgcName();
				String lNewFileType = aValue.toString();
				if (lNewDgcName != null && lNewDgcName.getFileType().compareTo(lNewFileType) == 0)		// If curve is already opened
					return;

				// If the node's FileType has been changed to "DGC", set the node's NewDgcName value to the first DGC
				// file name found in the list of all DGC names present in the current directory
				if (lNewFileType.compareTo("DGC") == 0)
				{
					if (iListOfDgcNames.size() > 0)
						lPreviousDgcName = iListOfDgcNames.get(0).getDgcName();
				}
				else if (lNewFileType.compareTo("Curve Set") == 0)
				{
					if (iListOfPrSyncNames.size() > 0)
						lPreviousDgcName = iListOfPrSyncNames.get(0).getDgcName();
				}
					
				break;

			default:
				return;
	    }

		try
		{
			lNewlyOpenedDgcName = iHandle.ChangeDgcForNode(lNode, lPreviousDgcName);
		} catch (Exception e)
		{
			// On failure the node keeps its old curve. Codes -55 and -54 replace the generic text,
			// which includes the exception message, with a version-specific one.
			String errorMessage = Loc.translate("dgceditor.EXC_LOADING_FAILED") + "\n(Info: " + e.getMessage() + ")";
			
			lCCurveErrorCode = CCurveJni_TCurveReader.GetLastError(iHandle.GetCCurveLibraryID());
			switch(lCCurveErrorCode)
			{
			case -55:		// major version too high
				errorMessage = Loc.translate("dgceditor.prsync.ERR_OPEN_MAJORVERSIONTOOHIGH", lPreviousDgcName);
				break;
			case -54:		// minor version too high
				errorMessage = Loc.translate("dgceditor.prsync.ERR_OPEN_MINORVERSIONTOOHIGH", lPreviousDgcName);
				break;
			}
			Msg.error(iDocParent, errorMessage);
			return;
		}

		// CCurveJNI might find that the curve file is invalid
		// we must not attempt to do anything bad with the file
		// in that case, but still show the file name to the user
		// to tell that this file name was used
		String lWarningMessage = null;
		// Even when opening succeeded, a nonzero library error is checked. The name is then kept
		// but marked invalid (false) and the user is warned. Codes -54 and -51 get specific text,
		// and every other code gets the generic warning.
		lCCurveErrorCode = CCurveJni_TCurveReader.GetLastError(iHandle.GetCCurveLibraryID());
		if (lCCurveErrorCode != 0)
		{
			// error
			// Look for specific issues before displaying a generic warning
			lWarningMessage = Loc.translate("dgceditor.icpro.WARNING_INVALIDDGCORCURVESET");
			switch (lCCurveErrorCode)
			{
				case -54:		// minor version too high
					lWarningMessage = Loc.translate("dgceditor.prsync.ERR_OPEN_MINORVERSIONTOOHIGH", lPreviousDgcName);
					break;
				case -51:		// referenced DGC not found
					lWarningMessage = Loc.translate("dgceditor.icpro.WARNING_REFONEDGCNOTFOUND");
					break;
			}
			lNewDgcName = new ICPro_TDgcName(lPreviousDgcName, false);
			Msg.warning(iDocParent, lWarningMessage);
		}
		else
			lNewDgcName = new ICPro_TDgcName(lPreviousDgcName, true);


		// lNewDgcName is always set on this path.
		if(lNewDgcName != null)
		{
			lNode.setDgcName(lNewDgcName);
			// Stores the name returned by the handle, not the one requested.
			iSelectedNodeID = lNewlyOpenedDgcName;								// Newly opened curve name might differ
																			// from previous one if DGC couldn't be opened
			iDocParent.setSelectedCurve(lPreviousDgcName);						// Force curve name combo box to display previous one
		}
	}

	/**
	 * Test the new value of a node and change it in ICPro_THandle.
	 * 
	 * @param aValue
	 *            is the new value of the node
	 * @param lNode
	 *            is the node to be changed
	 * @return true if the value was accepted, false otherwise
	 */
	public boolean TestAndChangeNodeValue(Object aValue, ICPro_TNode lNode)
	{
		Double lNewDoubleValue;
		String lNewSelectedNodeID = null;
		boolean success = true;
		// If aValue happens to be null return without reloading the tree
		if (aValue == null)
			return false;

		// Cleared first, so a failure on an earlier edit cannot block the reload for this one.
		setKeepNodeEdited(false);
		try
		{
			if (lNode instanceof ICPro_TDotNode)
			{
				String dotName = ICPro_TDotshapeList.getShortDotName(aValue.toString());
				lNewSelectedNodeID = iHandle.ChangeValueOfNode(lNode, dotName);
			}
			else if (lNode instanceof ICPro_INumericNode)
			{
				// Numeric editors may deliver a Long or a Double. Any other type fails the cast
				// below with an exception that is not caught here.
				if (aValue instanceof Long)
					lNewDoubleValue = new Double(((Long) aValue).doubleValue());
				else
					lNewDoubleValue = (Double) aValue;

				lNewSelectedNodeID = iHandle.ChangeValueOfNode(lNode, (((ICPro_INumericNode) lNode)).toNodeString(lNewDoubleValue
						.doubleValue()));
			}
			else
			{
				lNewSelectedNodeID = iHandle.ChangeValueOfNode(lNode, aValue.toString());
			}

		} catch (CCurve_TInkAlreadyExistsOnCurrentLevelException e)
		{
			Msg.error(iDocParent, "dgceditor.icpro.INKNODEEXISTS");
			success = false;
		} catch (CCurve_TDotAlreadyExistsOnCurrentLevelException e)
		{
			Msg.error(iDocParent, "dgceditor.icpro.DOTNODEEXISTS");
			success = false;
		} catch (CCurve_TLPIAlreadyExistsOnCurrentLevelException e)
		{
			Msg.error(iDocParent, "dgceditor.icpro.RULINGNODEEXISTS");
			success = false;
		} catch (CCurve_TAngleAlreadyExistsOnCurrentLevelException e)
		{
			Msg.error(iDocParent, "dgceditor.icpro.ANGLENODEEXISTS");
			success = false;
		}

		// only if we have an acceptable value
		if (success)
		{
			setKeepNodeEdited(false);
			iSelectedNodeID = lNewSelectedNodeID;				// valeur du noeud
		}
		else
		{
			// we must stay in the editing mode
			setKeepNodeEdited(true);						// force true
		}
		return success;
	}

	/**
	 * Reload the tree around a node after its value has changed.
	 * 
	 * @param aValue
	 *            is the new value of the node
	 * @param node
	 *            is the node whose value changed
	 */
	private void updateTreeAfterNodeValueChange(Object aValue, Object node)
	{
		DefaultMutableTreeNode lParent;
		DefaultMutableTreeNode lGrandparent;

		// ** test if previous TestAndChangeNodeValue did fail
		if (getKeepNodeEdited() == true)
			return;

		lParent = (DefaultMutableTreeNode)((DefaultMutableTreeNode)node).getParent();
		lGrandparent = null;
		if(lParent != null)
			lGrandparent = (DefaultMutableTreeNode)lParent.getParent();

		if (lGrandparent != null)
		{
			// Reload from selected node's grandparent rather than from the root node level
			reloadChildren(lGrandparent);
		}
		else
		{
			// if before selected node is only top-node reload from root
			Update();
		}
	}

	String getSelectedNodeID()
	{
		return iSelectedNodeID;
	}

	void setSelectedNodeID(String inID)
	{
		iSelectedNodeID = inID;
	}

	boolean getKeepNodeEdited()
	{
		return iKeepNodeEdited;
	}

	/**
	 * Returns its argument so it can be used inline.
	 */
	boolean setKeepNodeEdited(boolean aStatus)
	{
		iKeepNodeEdited = aStatus;
		return aStatus;
	}

}
