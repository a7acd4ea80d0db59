/*
 * Shows the network tree in a non-editable JTree and records the label text of the current
 * selection. The select action is enabled only while a server entry is selected. Expanding a node
 * asks the model to fetch that node's children. Placeholder nodes that hold a Boolean are drawn as
 * localized "retrieving" or "error" captions instead of their value.
 */
package com.ralletor.bg.core.server.containerserver.wizard.networkbrowser;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

class CW_TBrowseTree extends JTree
{
	private CW_TBrowseTreeModel iModel;
	/**
	 * Rewritten on every selection change to the node info's text, or "" when the selection holds
	 * no node info; the dialog reads it through getSelectedItem when the user confirms.
	 */
	protected String iSelectedItemText = null;
	
	CW_TBrowseTree (CW_TBrowseTreeModel pModel)
	{
		super (pModel);
		iModel = pModel;

		setEditable (false);
		setShowsRootHandles (true);
		setCellRenderer (new CellRenderer());

		addTreeSelectionListener (new SelectionListener());	
		addTreeExpansionListener (new ExpansionListener ()); 
	}

	protected String getSelectedItem()
	{
		return iSelectedItemText;
	}
	
	class SelectionListener implements TreeSelectionListener 
	{
		public void valueChanged ( TreeSelectionEvent pEvt) 
		{
			DefaultMutableTreeNode lNode = null; 
			CW_TBrowseTreeNodeInfo lInfo = null;
			TreePath lPath = pEvt.getPath ();
			if (lPath!=null)
			{
				scrollPathToVisible(lPath);
				lNode = (DefaultMutableTreeNode) lPath.getLastPathComponent ();
			}
			// Only nodes whose user object is a CW_TBrowseTreeNodeInfo count as items; the root's
			// label String and Boolean placeholders leave lInfo null, which clears the text and
			// disables the action.
			if (lNode!=null)
			{
				Object lObject = lNode.getUserObject ();
				if ((lObject!=null) && (lObject instanceof CW_TBrowseTreeNodeInfo))
					lInfo = (CW_TBrowseTreeNodeInfo) lObject; 
			}
			if (lInfo!=null)
				iSelectedItemText = lInfo.toString ();
			else
				iSelectedItemText = "";
			// The action is enabled only for display type SERVER (2); a DOMAIN node (1) or no node
			// info disables it.
			if (lInfo==null)
				iModel.iMainPanel.RecallActions (false);
			else
				iModel.iMainPanel.RecallActions (lInfo.getDisplayType()==CW_TBrowseTreeNodeInfo.SERVER);
		} 
	} 
	class ExpansionListener implements TreeExpansionListener
	{
		public void treeExpanded(TreeExpansionEvent pEvent)
		{
			try
			{
				DefaultMutableTreeNode lNode = null;
				TreePath lPath = pEvent.getPath ();
				if (lPath!=null)
					lNode = (DefaultMutableTreeNode) lPath.getLastPathComponent ();
				// The model fetches only when the first child is a Boolean placeholder, so
				// collapsing and re-expanding a loaded node causes no new request.
				if (lNode!=null)
					iModel.Expand (lNode);
		    
			} catch (Exception e) 
			{
				// Failures while starting the fetch, such as building the proxy, are reported
				// here; failures during the fetch itself are handled on the fetch thread.
				e.printStackTrace();
				Msg.error(CW_TBrowseTree.this, Loc.translate("containerserver.error.couldnotbrowse", e.getMessage()), new Object[0]);
			}
		}
		public void treeCollapsed(TreeExpansionEvent pEvent)
		{
		}	
    }
	
	class CellRenderer extends DefaultTreeCellRenderer
	{
		public Component getTreeCellRendererComponent ( JTree pTree,
												        Object pValue,
														boolean pSelected,
														boolean pExpanded,
														boolean pLeaf,
														int pRow,
														boolean pHasFocus)

		{
			// The superclass call still sets the icon and the selection and focus colours; only
			// the text is replaced afterwards.
			super.getTreeCellRendererComponent (pTree, pValue, pSelected, pExpanded, pLeaf, pRow, pHasFocus);
			CharSequence lText = "";
			DefaultMutableTreeNode lNode = (DefaultMutableTreeNode) pValue;
			Object lObject = lNode.getUserObject ();
			
			// TRUE marks a node whose children are still being fetched, and FALSE is what the
			// model leaves after a failed fetch. Any other object, such as the root String or a
			// node info, uses toString.
			if (lObject instanceof Boolean)
			{ // not yet retrieved...
				if (lObject.equals (Boolean.TRUE))
					lText = Loc.translate("containerserver.caption.retrievingdata");
				else
					lText = Loc.translate("containerserver.caption.errorserver");
			}
			else 
				lText = lObject.toString ();
			
			setText (lText.toString());

			return this;		
		}
	}
}
