/*
 * Panel that shows inks in a read-only table inside a scroll pane. The constructor runs init,
 * which creates the model, registers one column per InkTableHeader value in enum order, builds the
 * table and scroll pane, places them, and sets column widths and renderers. setInks replaces every
 * row. It fills a row from each ink, passes the row to an overridable hook, and adds it only if no
 * existing row has the same name, book and printing method. The protected steps let subclasses
 * change the model, the columns or the per-row preparation.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.UI.IE_IntegerTableCellRenderer;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.UI.IE_LabelTableCellRenderer;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.UI.IE_StringTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TTable;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class IE_SimpleInkTable extends JPanel {
	protected IE_InkTableModel iInkTableModel;
	protected BG_TTable iInkTable;
	protected JScrollPane iInkTableScrollPane;

	
	public IE_SimpleInkTable()
	{
		init();
	}
	/**
	 * The order matters: the columns must exist before the table is built and before formatColumns
	 * looks them up by ordinal. setupInkTable creates the scroll pane and sets the BorderLayout
	 * before it is added.
	 */
	protected void init() {
		iInkTableModel = new SimpleInkTableModel();

		setupColumns();

		setupInkTable();
		

		add(iInkTableScrollPane, BorderLayout.CENTER);
		formatColumns(new IE_StringTableCellRenderer());
	}

	protected void setupInkTable() {

		iInkTable = new BG_TTable(iInkTableModel);
		
		iInkTable.setDefaultRenderer(JLabel.class, new IE_LabelTableCellRenderer());
		
		iInkTable.setFocusable(false);
		iInkTable.setRowSelectionAllowed(false);
		iInkTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		// Sorting is turned off for every column the model reports when the table is built.
		int colCount = iInkTable.getColumnCount();
		for (int i = 0; i < colCount; i++) {
			iInkTable.setSortable(i, false);
		}
		iInkTableScrollPane = new JScrollPane(iInkTable);

		setOpaque(false);
		setLayout(new BorderLayout());
	}

	protected void setupColumns() {
		for (IE_InkTableModel.InkTableHeader h : IE_InkTableModel.InkTableHeader.values()){
			iInkTableModel.addTableColumn(h.toString(), h.localizedName);
		}
	}

	/**
	 * Column indexes come from enum ordinals, so this needs setupColumns to have added the columns
	 * in enum order. The given renderer is used for the book, type and printing-method columns.
	 * The two index columns share one integer renderer and have right-aligned headers. The name
	 * column keeps the table's default renderer.
	 */
	protected void formatColumns(DefaultTableCellRenderer defaultTableCellRenderer){
		IE_IntegerTableCellRenderer intCellRenderer = new IE_IntegerTableCellRenderer();

		int col = IE_InkTableModel.InkTableHeader.INKNAME.ordinal();
		iInkTable.getColumnModel().getColumn(col).setMinWidth(60);
		iInkTable.getColumnModel().getColumn(col).setPreferredWidth(500);
		
		col = IE_InkTableModel.InkTableHeader.INKBOOK.ordinal();
		iInkTable.getColumnModel().getColumn(col).setMinWidth(60);
		iInkTable.getColumnModel().getColumn(col).setPreferredWidth(500);
		iInkTable.getColumnModel().getColumn(col).setCellRenderer(defaultTableCellRenderer);

		col = IE_InkTableModel.InkTableHeader.INKINDEX.ordinal();
		iInkTable.getColumnModel().getColumn(col).setMinWidth(60);
		iInkTable.setColumnHeaderAlignment(col, SwingConstants.RIGHT);
		iInkTable.getColumnModel().getColumn(col).setCellRenderer(intCellRenderer);

		col = IE_InkTableModel.InkTableHeader.SPOTINKINDEX.ordinal();
		iInkTable.getColumnModel().getColumn(col).setMinWidth(85);
		iInkTable.setColumnHeaderAlignment(col, SwingConstants.RIGHT);
		iInkTable.getColumnModel().getColumn(col).setCellRenderer(intCellRenderer);

		col = IE_InkTableModel.InkTableHeader.INKTYPE.ordinal();
		iInkTable.getColumnModel().getColumn(col).setCellRenderer(defaultTableCellRenderer);
		iInkTable.getColumnModel().getColumn(col).setMinWidth(60);

		col =  IE_InkTableModel.InkTableHeader.PRINTINGMETHOD.ordinal();
		iInkTable.getColumnModel().getColumn(col).setCellRenderer(defaultTableCellRenderer);
		iInkTable.getColumnModel().getColumn(col).setMinWidth(85);
	}
	
	public void setInks(Vector<Hashtable<String, Object>> aInks) {
        updateInks(aInks);
    }

    /**
     * Empty by default. It runs after the row is filled and before the duplicate check, so changes
     * made here affect which inks count as duplicates.
     */
    protected void prepareRowForAdding(HashMap<String, IE_InkTableModel.DataEntry> row, Hashtable<String, Object> ink){
    	
    }

	protected void updateInks(Vector<Hashtable<String, Object>> inks) {
		// Clears all rows first, so duplicates are only found within the new list.
		iInkTableModel.removeAllRows();
		for (Hashtable<String, Object> ink : inks) {
            HashMap<String, IE_InkTableModel.DataEntry> row = iInkTableModel.fillInDataRow(ink);
            prepareRowForAdding(row, ink);
            // skip inks whose name, book and printing method already appear in the table
            boolean addRow = true;
            // Existing rows yield plain strings, while the new row holds DataEntry objects whose
            // keys are compared. A missing name, book or printing method matches only a missing one. Each
            // ink is checked against every row already added.
            for (HashMap<String, ?> existingRow : iInkTableModel.getRowsData()){
            	String name = (String)existingRow.get(IE_InkTableModel.InkTableHeader.INKNAME.toString());
            	String book = (String)existingRow.get(IE_InkTableModel.InkTableHeader.INKBOOK.toString());
            	String printingMethod = (String)existingRow.get(IE_InkTableModel.InkTableHeader.PRINTINGMETHOD.toString());
            	String nameFromRow = keyOf(row, IE_InkTableModel.InkTableHeader.INKNAME);
            	String bookFromRow = keyOf(row, IE_InkTableModel.InkTableHeader.INKBOOK);
            	String pmFromRow = keyOf(row, IE_InkTableModel.InkTableHeader.PRINTINGMETHOD);
            	if (sameText(nameFromRow, name) && sameText(bookFromRow, book) && sameText(pmFromRow, printingMethod)){
            		addRow = false;
            		break;
            	}
            }
            if (addRow){
            	iInkTableModel.addTableRow(row);
            }
        }
		// Example: three inks with one duplicate leave 2 rows, so 2 rows are shown; an empty list
		// still asks for 1 visible row.
		int visibleRows = iInkTableModel.getRowCount();
		if (visibleRows < 1){
			visibleRows = 1;
		}
		iInkTable.setVisibleRowCount(visibleRows);
		
	}
    
	/**
	 * Returns null when the row has no entry for the column; otherwise returns the entry's key
	 * cast to String.
	 */
	private static String keyOf(HashMap<String, IE_InkTableModel.DataEntry> row, IE_InkTableModel.InkTableHeader header) {
		IE_InkTableModel.DataEntry entry = row.get(header.toString());
		return entry == null ? null : (String)entry.getKey();
	}

	/**
	 * Compares ignoring case and treats two nulls as equal, so "Cyan" matches "CYAN", but null
	 * does not match "".
	 */
	private static boolean sameText(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public int getNumberOfInks()
	{
		return iInkTableModel.getRowCount();
	}
	
	/**
	 * Model with no editable cells; the class of column 0 comes from the value in the first row.
	 */
	private class SimpleInkTableModel extends IE_InkTableModel {
		
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
		
		@Override
		public Class<? extends Object> getColumnClass(int columnIndex) {
			if (columnIndex == 0){
				return getValueAt(0, columnIndex).getClass();
			}
			return super.getColumnClass(columnIndex);
		}
	}


}
