/*
 * Serves as both renderer and editor for a table cell, reusing one Swing component for every cell
 * and for both roles. Each renderer or editor request restyles that component with the table's
 * font and colors, may wrap it in a colored panel, and then hands the cell value to the subclass
 * through update. The value the table reads back is whatever the subclass's launch produces, so
 * subclasses must keep the component's state and that value in step.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * An abstract default renderer and editor.
 * <p>
 * Associates one and only component with this
 * cell editor/renderer. 
 *
 * @see 	javax.swing.table.TableCellEditor
 * @see	javax.swing.table.TableCellRenderer
 */

abstract public class TGFS_TAbstractPublishableEditor extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {
	/**
	 * Shared by rendering and editing, so painting another cell calls update on the same component
	 * that an open editor is showing.
	 */
	private final JComponent iEditorComponent;
	
	public TGFS_TAbstractPublishableEditor(JComponent aEditorComponent) {
		iEditorComponent = aEditorComponent;
	}
	
	public JComponent getEditorComponent() {
		return iEditorComponent;
	}

	/**
	 * Called after styling with the raw cell value on every render and edit request, to load that
	 * value into the shared component.
	 */
	protected abstract void update(Object aValue);

	/**
	 * Produces the edited value; it is called each time the table asks for the editor value and is
	 * not cached here.
	 */
	protected abstract Object launch();

	/**
	 * {@inheritDoc}
	 */
	public boolean shouldSelectCell(EventObject anEvent) {
		// Returning false tells the table not to change its selection when an event starts
		// editing.
		return false;
	}

	
	/**
	 * {@inheritDoc}
	 */
	public Component getTableCellRendererComponent(
		JTable aTable,
		Object aValue,
		boolean anIsSelected,
		boolean anIsFocusOwner,
		int aRow,
		int aColumn) {
		
		Component component = getDefaultTableCellComponent(aTable, aValue, anIsSelected, anIsFocusOwner, aRow, aColumn);		
		update(aValue);
		return component;
	}

	/**
	 * {@inheritDoc}
	 */
	public Component getTableCellEditorComponent(
		JTable aTable,
		Object aValue,
		boolean anIsSelected,
		int aRow,
		int aColumn) {
		
		// Ends any edit in progress on this shared editor before the component is reconfigured for
		// the new cell.
		stopCellEditing();
		Component component = getDefaultTableCellComponent(aTable, aValue, anIsSelected, false, aRow, aColumn);
		update(aValue);
		return component;
	}
	
	/**
	 * {@inheritDoc}
	 */
	final public Object getCellEditorValue() {	
		// Final, so subclasses supply the value only through launch.
		return launch();
	}
	
	/**
	 * Applies the table's font and colors to the editor component; components that
	 * cannot be colored directly are wrapped in a colored panel.
	 */
	private Component getDefaultTableCellComponent(JTable aTable, Object aValue,
			boolean anIsSelected, boolean anIsFocusOwner, int aRow,
			int aColumn) {

		// Colors are applied only when the table has an explicit background or the cell is
		// selected; for example, an unselected cell in a table with a default background takes the
		// else branch and gets no colors of its own.
		boolean colored = aTable.isBackgroundSet() || anIsSelected;
		// Combo boxes and text fields are not colored directly; they get a wrapping panel instead
		// of setOpaque and color calls.
		boolean opaque = !(iEditorComponent instanceof JComboBox || iEditorComponent instanceof JTextField);
				
		iEditorComponent.setFont(aTable.getFont());

		JComponent component = iEditorComponent;
		if (colored) {
			Color temp_foreground = aTable.getForeground();
			Color temp_background = aTable.getBackground();

			if (anIsSelected) {
				temp_foreground = aTable.getSelectionForeground();
				temp_background = aTable.getSelectionBackground();
			}

			if (opaque) {
				iEditorComponent.setOpaque(true);
				iEditorComponent.setForeground(temp_foreground);
				iEditorComponent.setBackground(temp_background);
			}
			else {				
				// A fresh panel is built on each call, and adding the component to it moves the
				// component out of any earlier parent panel.
				final JPanel panel = new JPanel();
				panel.setLayout(new BorderLayout());
				panel.add(iEditorComponent, BorderLayout.CENTER);
				panel.setForeground(temp_foreground);
				panel.setBackground(temp_background);
				component = panel;
			}
		}
		else {
			// Turning opacity off and clearing both colors to null lets the component show its
			// parent's colors, undoing styling left from a selected cell.
			if (opaque) {
				iEditorComponent.setOpaque(false);
				iEditorComponent.setForeground(null);
				iEditorComponent.setBackground(null);
			}
		}
		return component;
	}
	
}
