/*
 * Draws each output table cell as a new JLabel showing the value's text. Column 0 gets a
 * green_node icon, colours follow the table's normal or selection colours, and the focused cell
 * gets a dashed black border.
 */
package com.ralletor.bg.core.server.todo.checkpointtask.panel;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.table.TableCellRenderer;

/**
 * CheckpointUI cell renderer
 */
class CP_TOutputCellRenderer implements TableCellRenderer {
	
	private Icon icon = BG_TImageIcon.LoadImageFor("green_node");
	
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean cellHasFocus, int row, int column) {
		// value.toString() needs a non-null value; a null cell throws NullPointerException.
		JLabel label = new JLabel(value.toString());
		if (column == 0) {
			label.setIcon(icon);
		}
		label.setOpaque(true);
		label.setBackground(table.getBackground());
		label.setForeground(table.getForeground());
		label.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		if (isSelected) {
			label.setBackground(table.getSelectionBackground());
			label.setForeground(table.getSelectionForeground());
		}
		// Focus replaces the 3-pixel padding border with a dashed line plus 2 pixels of padding
		// inside it.
		if (cellHasFocus) {
			DashBorder dashBorder = new DashBorder(Color.BLACK);
			Border emptyBorder = BorderFactory.createEmptyBorder(0, 2, 0, 2);
			Border border = new CompoundBorder(dashBorder, emptyBorder);
			label.setBorder(border);
		}
		return label;
	}
}
