package com.ralletor.bg.core.server.ui.general;

import java.util.Collections;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * Some general utility methods for working (shuffling) with TableColumns/views/models.
 *
 */
public class BG_TColumnUtilities {

	/**
	 * This is a static class; does not need to be instantiated.
	 */
	private BG_TColumnUtilities() {

	}

	/**
	 * Shows a column at the given viewIndex.
	 * If the column is not in the view (meaning: is now hidden),
	 * it is added to the end of the view first.
	 * The column is then moved to viewIndex if it is not already there.
	 *
	 * @param table         table to add the column to
	 * @param modelIndex    index of the column in the model
	 * @param columnToAdd   table column to add
	 * @param viewIndex     index to place the column at
	 */
	public static void showColumn(JTable table, int modelIndex, TableColumn columnToAdd, int viewIndex) {

		// -1 means the column is hidden.
		int viewIndex1 = table.convertColumnIndexToView(modelIndex);

		// Add the column to the view end, if is is hidden (not in the current view)
		if (viewIndex1 == -1) {
			// addColumn appends, so the column lands at the last view index.
			table.addColumn(columnToAdd);

			// Ask for the column view index again (after having added it)
			viewIndex1 = table.convertColumnIndexToView(modelIndex);
		}

		// viewIndex must lie within 0 to count-1 of the view, or moveColumn throws
		// IllegalArgumentException.
		if (viewIndex1 != viewIndex) {
			// Move column to the desired viewIndex
			table.moveColumn(viewIndex1, viewIndex);
		}
	}

	/**
	 * Hides a column at the given modelIndex.
	 *
	 * @param table       table to remove the column from
	 * @param modelIndex  index of the column in the model
	 */
	public static void hideColumn(JTable table, int modelIndex) {

		int viewIndex = table.convertColumnIndexToView(modelIndex);

		// Hiding a column that is already hidden does nothing.
		if (viewIndex != -1)
			table.removeColumn(table.getColumnModel().getColumn(viewIndex));
	}

	/**
	 * Hides all columns in a table.
	 *
	 */
	public static void hideAllColumns(JTable table) {
		// The enumeration is copied into a list first, so removing columns does not disturb the
		// iteration over the live column model.
		for (TableColumn column : Collections.list(table.getColumnModel().getColumns())) {
			table.removeColumn(column);
		}

	}
}
