/*
 * Tree cell renderer with a second method for a cell's title component, which takes the same
 * arguments as getTreeCellRendererComponent.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

interface TGFS_IDynamicTreeCellRenderer extends TreeCellRenderer
{
	public Component getTreeCellTitleRendererComponent(
			JTree tree,
			Object value,
			boolean selected,
			boolean expanded,
			boolean leaf,
			int row,
			boolean hasFocus);
}
