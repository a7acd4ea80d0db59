/*
 * Draws each file selector tree node as a label with the icon chosen by FS_TNodeRenderer and the
 * node's getMacName text, in the tree's own colors.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/** ********************************************************************

 * This class renders the cells for the FS_TNode in the FileSelector's
   tree component.

**********************************************************************
 ********************************************************************/


public class FS_TTreeRenderer extends DefaultTreeCellRenderer
{

	/**
	 * Colors passed to the selection setters are kept here and stay null until set.
	 */
	Color iSelBackgroundColor = null;
	Color iSelForegroundColor = null;

//
// Public instance methods
//

	public void setSelectionForeground(Color col)
	{
		iSelForegroundColor = col;
	}

	public void setSelectionBackground(Color col)
	{
		iSelBackgroundColor = col;
	}

	public Component getTreeCellRendererComponent(JTree tree,
		Object value,
		boolean sel,
		boolean expanded,
		boolean leaf,
		int row,
		boolean hasFocus)
	{

		super.getTreeCellRendererComponent(tree, value, sel,
						   expanded, leaf, row,
		hasFocus);
		// Every value must be an FS_TNode; any other type throws ClassCastException.
		FS_TNode node = (FS_TNode)value;

		setIcon(FS_TNodeRenderer.getIcon(node));
		setText(node.getMacName());
		// The tree's colors are applied whether or not sel is true.
		setBackground(tree.getBackground());
		setForeground(tree.getForeground());

		return this;
	}

}
