/*
 * Edits output table cells in the JTextField that DefaultCellEditor supplies, giving it a black
 * line border with two pixels of padding on each side.
 */
package com.ralletor.bg.core.server.todo.checkpointtask.panel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 * CheckpointUI cell editor
 */
class CP_TOutputCellEditor extends DefaultCellEditor {
	private static final long serialVersionUID = 1L;
	private JTextField mTextField;

	public CP_TOutputCellEditor() {
		super(new JTextField());
	}
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// super returns the text field passed to the constructor. The border is set again on every
		// edit, and mTextField keeps the last component handed out.
		Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);
		if (component instanceof JTextField) {
			mTextField = (JTextField) component;
			Border lineBorder = BorderFactory.createLineBorder(Color.BLACK);
			Border emptyBorder = BorderFactory.createEmptyBorder(0, 2, 0, 2);
			mTextField.setBorder(new CompoundBorder(lineBorder, emptyBorder));
		}
		return component;
	}
}
