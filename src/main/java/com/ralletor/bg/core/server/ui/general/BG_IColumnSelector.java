package com.ralletor.bg.core.server.ui.general;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * This interface is implemented by a screen widget and queried by the system to determine which table column
 * should be displayed and how they should be labeled.
 */
public interface BG_IColumnSelector {

	/**
	 * Returns the associated table.
	 */
	JTable getTable();

    /**
     * Returns true if this column may be made visible and false otherwise
     */
    boolean isColumnShowable(int modelIndex);

    /**
     * Returns true if this column may be made invisible and false otherwise
     */
    boolean isColumnHidable(int modelIndex);

    /**
     * Returns a string that may be displayed. It it is null, no such string can be displayed.
     */
    String getColumnHeaderText(int modelIndex);

    /**
     * Returns the table column with the given index
     */
    TableColumn getTableColumn(int modelIndex);
}
