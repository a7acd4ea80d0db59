/*
 * Header renderer that shows a sort arrow per column or, for chosen columns, an icon in place of
 * the header text. The sort state lives in iCurCols, an ordered list of SortedCol entries matched
 * by model column index only. The Set methods replace or toggle that list, and each render call
 * reads it for the column being drawn. DOWN means ascending and shows B2T, and UP means descending
 * and shows T2B.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class BG_TSortTableHeaderRenderer extends DefaultTableCellRenderer 
{

	private static final int NONE = 0;
	private static final int DOWN = 1;
	private static final int UP   = 2;

	private static BG_TImageIcon T2B = new BG_TImageIcon("listdir_top_to_bot");
	private static BG_TImageIcon B2T = new BG_TImageIcon("listdir_bot_to_top");

	private Vector<SortedCol> iCurCols;

	/**
	 * Parallel lists: the icon at a position belongs to the model column at the same position in
	 * iIconHeaderIndexes.
	 */
	private Vector<Short> iIconHeaderIndexes;
	private Vector<BG_TImageIcon> iIconHeaders;

	public BG_TSortTableHeaderRenderer()
	{
		super();

		iIconHeaderIndexes = new Vector<Short>();
		iIconHeaders = new Vector<BG_TImageIcon>();
		iCurCols = new Vector<SortedCol>();
		
		setIconTextGap(5);
		setHorizontalTextPosition(LEFT);
		setBorder(new CompoundBorder(
				UIManager.getBorder("TableHeader.cellBorder"), 
				new EmptyBorder(0, 4, 0, 4)));
	}



	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column)
	{
		// One renderer instance is returned for every header cell, so icon, text and alignment are
		// reset on each call. The lookup uses the model index, so reordering columns does not move
		// icons or arrows.
		final Short modelColumn = (short)table.convertColumnIndexToModel(column);

		if (iIconHeaderIndexes.contains(modelColumn)) {
			// indexOf finds the first match, so a second setIconHeader for the same column has no
			// visible effect.
			setIcon(iIconHeaders.elementAt(iIconHeaderIndexes.indexOf(modelColumn)));
			setText(null);
			setHorizontalAlignment(CENTER);
		}
		else {
			// normal is not sorted

			final SortedCol col = new SortedCol(modelColumn.shortValue());
			if (iCurCols.contains(col)) {
				final int indexOf = iCurCols.indexOf(col);
				final int curState = iCurCols.elementAt(indexOf).getState();
				if (curState == UP) // descending
					setIcon(T2B);
				else if (curState == DOWN)
					setIcon(B2T);
				else 
					setIcon(null);
			}
			else 
				setIcon(null);
	
			Icon sortIcon = null;
			setText((value ==null) ? "" : value.toString());
			setHorizontalAlignment(LEFT);
		}

		JTableHeader tableHeader = table.getTableHeader();
		if (tableHeader != null) {
			setForeground(tableHeader.getForeground());
			setBackground(tableHeader.getBackground());
			setFont(tableHeader.getFont());
		}

		return this;
	}



	/**
	 * Set an BG_TImageIcon for a given column. The Icon is used at coloum header and will replace the text. The alignment will
	 * be changed to center.
	 * 
	 * @param column			The table model index of the column for setting an icon header.
	 * @param icon				The BG_TImageIcon, which will replace the string header.
	 */
	public void setIconHeader(final short column, final BG_TImageIcon icon)
	{
		iIconHeaderIndexes.addElement(column);
		iIconHeaders.addElement(icon);
	}

	public void SetPressedColumn(int vmColumn)
	{
	}



	public void ClearSelectedColumns()
	{
		iCurCols.removeAllElements();
	}


	public void SetSelectedColumns(short vmColumns[])
	{
		Vector<SortedCol> col = new Vector<SortedCol>();

		for (int i=0; i<vmColumns.length; i++) {
			SortedCol c = new SortedCol(vmColumns[i]);
			// A column already sorted ascending flips to descending, any other listed state flips
			// to ascending, new columns start ascending, and columns absent from the array are
			// dropped. Example: {2 ascending} with input {2, 5} becomes {2 descending, 5
			// ascending}.
			if (iCurCols.contains(c)) {
				final int indexOf = iCurCols.indexOf(c);
				if (iCurCols.elementAt(indexOf).getState() == DOWN) // toggle the direction
					c.setState(UP);
				else
					c.setState(DOWN);
			}
			else // add as down
				c.setState(DOWN);
			col.addElement(c);
		}
		
		iCurCols = col;
	}

	public void SetSelectedColumn(int vmColumn)
	{
		final SortedCol col = new SortedCol((short)vmColumn);
		int indexOf = -1;

		// Same toggle as above for one column, but the list is cleared so only this column stays
		// sorted.
		if (iCurCols.contains(col)) {
			indexOf = iCurCols.indexOf(col);
			if (iCurCols.elementAt(indexOf).getState() == DOWN)
				col.setState(UP); // now "down" for the end user
			else
				col.setState(DOWN);
		} else // add as ascending
			col.setState(DOWN);
		
		iCurCols.removeAllElements();
		iCurCols.addElement(col);
	}
	
	public void SetSelectedColumns(short vmColumns[], boolean percolumndir[])
	{
		final Vector<SortedCol> col = new Vector<SortedCol>();
		for (int i=0; i<vmColumns.length; i++) {
			// true selects ascending (DOWN) and false selects descending (UP); percolumndir needs
			// at least as many entries as vmColumns.
			col.addElement(new SortedCol(vmColumns[i], (percolumndir[i]) ? DOWN : UP));
		}
		
		iCurCols = col;
	}

	public void SetSelectedColumn(int vmColumn, boolean percolumndir)
	{
		iCurCols.removeAllElements();
		final SortedCol col = new SortedCol((short)vmColumn, (percolumndir) ? DOWN : UP);
		iCurCols.addElement(col);
	}

	public boolean IsAscending(int vmColumn)
	{
		final SortedCol col = new SortedCol((short)vmColumn);
		int indexOf = -1;
		if (iCurCols.contains(col)) {
			indexOf  = iCurCols.indexOf(col);
			// Unlisted columns count as ascending, and any listed state other than DOWN counts as
			// descending.
			return (iCurCols.elementAt(indexOf).getState() == DOWN);
		}
		return true;
	}

	int GetState(int vmColumn)
	{
		final SortedCol col = new SortedCol((short)vmColumn);
		if (iCurCols.contains(col)) {
			int indexOf = iCurCols.indexOf(col);
			return iCurCols.elementAt(indexOf).getState();
		}
		
		// Unlike IsAscending, an unlisted column reports NONE here.
		return NONE;
	}
	
	class SortedCol
	{
		short iColID;
		int iCurState; // up, down, off
		

		/** Init per default the off state */
		SortedCol(short vmColumn)
		{
			iColID = vmColumn;
			iCurState = NONE;
		}

		SortedCol(short vmColumn, int state)
		{
			iColID = vmColumn;
			iCurState = state;
		}

		public short getColID()
		{
			return iColID;
		}

		public int getState()
		{
			return iCurState;
		}
		
		public void setState(int state)
		{
			iCurState = state;
		}

		@Override
		public boolean equals(Object obj)
		{
			// Equality compares only the column id, so contains and indexOf find a column's entry
			// whatever its state.
			if (this.iColID == ((SortedCol) obj).getColID())
				return true;
			
			return false;
		}
	}

}
