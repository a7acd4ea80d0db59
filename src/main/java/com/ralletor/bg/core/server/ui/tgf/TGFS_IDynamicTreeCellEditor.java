/*
 * Tree cell editor with a second method for a cell's title component, which takes the same
 * arguments as getTreeCellEditorComponent.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.TreeCellEditor;

interface TGFS_IDynamicTreeCellEditor extends TreeCellEditor
{
	public Component getTreeCellTitleEditorComponent(
			JTree tree,
			Object value,
			boolean selected,
			boolean expanded,
			boolean leaf,
			int row);
}
