/*
 * Extends the Swing TreeModel with column metadata and per-node cell access, so each tree node
 * supplies one table row's values by column index.
 */
package com.ralletor.bg.core.server.ui.general.treetable;

import javax.swing.tree.TreeModel;

public interface BG_ITreeTableModel extends TreeModel   
{
	// Columns
	public int getColumnCount();
	public String getColumnName(int column);
	public Class getColumnClass(int column);

	// Nodes
	public Object getValueAt(Object node, int column);
	public boolean isCellEditable(Object node, int column);
	public void setValueAt(Object aValue, Object node, int column);
}
