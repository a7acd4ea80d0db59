/*
 * Builds the smallest concrete BG_ISortTableModel and records its table events. It adds two
 * elements and checks the row returned for the second against the model's index array and against
 * the row of the event fired for it.
 */
package com.ralletor.bg.core.server.ui.general;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;

import org.junit.Test;

/** An element added to a model that is not sorted lands in the last row, and that row is reported. */
public class BG_ISortTableModelTest
{
	@Test
	public void addToUnsortedModelReturnsTheNewRow()
	{
		// Only the abstract members are filled in, and no sort is ever asked for, so the model
		// stays unsorted.
		BG_ISortTableModel<String, String> model = new BG_ISortTableModel<String, String>()
		{
			public Object getRealValueAt(int aRow, int aColumn) { return iTableData.elementAt(aRow); }
			public void setSelected(Vector<String> aSelectedValues, JTable aTable) { }
			public Vector<String> saveSelected(int[] aRows) { return new Vector<String>(); }
			public boolean sortingAllowed(int aIndex) { return true; }
			public int getColumnCount() { return 1; }
		};
		final List<TableModelEvent> events = new ArrayList<TableModelEvent>();
		model.addTableModelListener(e -> events.add(e));

		model.addTableElement("b");
		int row = model.addTableElement("a");

		assertEquals(1, row);
		// The index entry at the returned row is expected to be 1, the place "a" has in the data
		// behind "b".
		assertEquals(1, model.getIndexes()[row]);
		// The second recorded event is taken as the one for the second add.
		assertEquals(1, events.get(1).getFirstRow());
	}
}
