/*
 * Display-only table that gives every column one shared cell renderer and one header renderer. It
 * defaults to the numeric renderer and the project header renderer. Renderers are reapplied
 * whenever the model or either renderer changes, and the viewport width follows the table's full
 * preferred width.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.ui.general.BG_TTableHeaderRenderer;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class EG_TNumericTable extends JTable {

	private DefaultTableCellRenderer iCellRenderer = new EG_TNumericTableCellRenderer();
	private DefaultTableCellRenderer iHeaderRenderer = new BG_TTableHeaderRenderer();


	public EG_TNumericTable() {
		super();
		// Disabled, with no cell selection and no column reordering, the table only displays
		// values in a fixed column order.
		setEnabled(false);
		setCellSelectionEnabled(false);
		getTableHeader().setReorderingAllowed(false);
	}

	public void setModel(TableModel pModel) {
		// A new model rebuilds the columns and drops their renderers, so renderers are reapplied.
		// During JTable construction this runs before field initializers, but the default model
		// has no columns then.
		super.setModel(pModel);
		setRenderers();
	}

	public void setRenderer(DefaultTableCellRenderer pRenderer) {
		iCellRenderer = pRenderer;
		setRenderers();
	}

	public void setHeaderRenderer(DefaultTableCellRenderer pRenderer) {
		iHeaderRenderer = pRenderer;
		setRenderers();
	}

	private void setRenderers() {
		DefaultTableCellRenderer[] r = null;
		// Assumes the column model is a DefaultTableColumnModel, as JTable creates by default; any
		// other kind throws ClassCastException.
		DefaultTableColumnModel cm = (DefaultTableColumnModel)getColumnModel();
		TableColumn tc;

		for (int i = 0; i < getColumnCount(); i++) {
			tc = cm.getColumn(i);
			tc.setCellRenderer(iCellRenderer);            	
			tc.setHeaderRenderer(iHeaderRenderer);
		}

		// updateUI refreshes the look for the new renderers, and is skipped when there are no
		// columns.
		if (getColumnCount() > 0)
			updateUI();
	}

	public Dimension getPreferredScrollableViewportSize() {
		// Width comes from the table's full preferred width so the scroll pane shows every column,
		// and height keeps JTable's default.
		Dimension size = super.getPreferredScrollableViewportSize();
		// Express the desired preferred size in terms of the desired width, and the natural height.
		return new Dimension((int)getPreferredSize().getWidth(),
				(int)size.getHeight());
	}
}
