package com.ralletor.bg.core.server.ui.general;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 *	This is a base class for all models in which the order of the
 * 	rows can be sorted by clicking on the column headline.
 * 	Descendants of this class have to implement the getRealValueAt()
 * 	method to tell the system which values to sort.
 */
public abstract class BG_ISortTableModel<E, S> extends AbstractTableModel {
	/**
	 * Shared initial array. getValueAt locks on iIndexes, so every model that has no indexes yet
	 * locks the same object.
	 */
	private static final int[] sEmpty = new int[0];
	/**
	 * All of the table's rows can be
	 *	gotten by their index.
	 */
	protected Vector<E> iTableData;

	/**
	 * This vector stores the indexes needed to draw the rows
	 *	of the table in the right order.
	 */
	protected int[] iIndexes;

	/**
	 * The index of the column after which the rows are or should be sorted,
	 *	is equal to -1 if no sorting has been done yet.
	 */
	protected int iSortedColumn;

	/**
	 * A flag if the order shoud be ascent.
	 */
	protected boolean iSortedAscent;

	/**
	 * Sorting of the model
	 */
	private BG_TSorter iSorter;

	/**
	 * Property change support
	 */
	protected SwingPropertyChangeSupport iChangeSupport;

	/**
	 * Constructor.
	 */
	public BG_ISortTableModel () {
		iTableData = new Vector<E>(2);
		// iIndexes maps a view row to an index into iTableData. It stays empty until
		// reallocateIndexes or addIndexes runs.
		iIndexes   = sEmpty;
		iSortedColumn = -1;
		iSortedAscent = true;
		iSorter       = new BG_TSorter(this);
	}

	// implementation of the BG_ISortTableModel interface
	public int[] getIndexes () {
		return iIndexes;
	}
	public void setIndexes (int[] aIndexes) {
		iIndexes = aIndexes;
	}

	/**
	 * Initializes the indexes vector according to the table data.
	 */
	public void reallocateIndexes (boolean aSortingAllowed) {
		// Resets to the identity mapping, e.g. 3 rows give {0,1,2}. It re-sorts only if a column
		// was sorted before and sorting is allowed.
		int count = getRowCount();
		iIndexes = new int[count];
		for (int i=0; i<count; i++) {
			iIndexes[i] = i;
		}
		if ((iSortedColumn != -1) && aSortingAllowed) {
			sortByColumn();
		}
	}
	/**
	 * Adds new indexes to the indexes vector according to the table data.
	 */
	public void addIndexes () {
		// Keeps the mapping of rows already present and appends identity entries for new rows,
		// e.g. {2,0,1} with 5 rows becomes {2,0,1,3,4}.
		int lOldCount = 0,
		lCount        = getRowCount();
		if (iIndexes == null) {
			iIndexes = new int[lCount];
		} else {
			lOldCount = iIndexes.length;
		}
		if (lOldCount > lCount) lOldCount = lCount;
		int[] lIndexes = new int[lCount];
		System.arraycopy(iIndexes,0,lIndexes,0,lOldCount);
		for (int i=lOldCount; i<lCount; i++) {
			lIndexes[i] = i;
		}
		setIndexes(lIndexes);
	}
	/**
	 * Adds one new index to the indexes vector according to the table data.
	 */
	public int insertIndex (boolean aSortingAllowed) {
		if ((iSortedColumn != -1) && aSortingAllowed) {
			// The new element is the last in iTableData, so its data index equals the current
			// iIndexes length. Without a sorted insert, the mapping is rebuilt and -1 is returned.
			return iSorter.insertElement(iSortedColumn,getRealValueAt(iIndexes.length,iSortedColumn));
		}
		reallocateIndexes(aSortingAllowed);
		return -1;
	}
	/**
	 * Remove one index to the indexes vector according to the table data.
	 */
	public int removeIndex (int aIdx) {
		// Expects the element to be removed from iTableData already, so the new array is one
		// shorter than iIndexes. The entry for aIdx is dropped and larger indexes are decremented
		// because the Vector shifted down. E.g. {2,0,3,1} with aIdx 0 gives {1,2,0}.
		int lTmpIndexes[] = new int[getRowCount()];
		int  j = 0;
		for (int i=0; i<iIndexes.length; i++) {
			if (iIndexes[i] != aIdx) {
				lTmpIndexes[j++] = iIndexes[i];
			} else {
				if (i < iIndexes.length - 1) {
					System.arraycopy(iIndexes,i+1,lTmpIndexes,j,iIndexes.length-i-1);
				}
				break;
			}
		}
		for (int i=0; i<lTmpIndexes.length; i++) {
			if (lTmpIndexes[i] > aIdx) lTmpIndexes[i]--;
		}
		setIndexes(lTmpIndexes);
		// j is the view row that the removed entry occupied.
		return j;
	}

// implementation of the TableModel interface
	/**
	 * Returns the value of the given cell, mapped through the sort indexes.
	 */
	public Object getValueAt (int aRowIndex, int aColumnIndex) {
		try {
			int i;
			// The lock covers only this read; setIndexes swaps in a new array rather than changing
			// this one.
			synchronized (iIndexes) {
				i = iIndexes[aRowIndex];
			}
			Object lValue =  getRealValueAt(i,aColumnIndex);
			return lValue;
		} catch (ArrayIndexOutOfBoundsException aIobe) {
			aIobe.printStackTrace();
			setTableData(iTableData,true);   // neu anordnen
		}
		return null;
	};
	/**
	 * Sets all table data elements of the table.
	 */
	public synchronized void setTableData (Vector<E> aData,boolean aSortingAllowed) {
		iTableData = aData;
		reallocateIndexes(aSortingAllowed);
		fireTableDataChanged();
	}
	/**
	 * Gets the vector with all table elements.
	 */
	public synchronized Vector<E> getTableData () {
		// Vector.clone is shallow: callers get their own vector holding the same elements.
		return (Vector<E>)iTableData.clone();
	}
	/**
	 * Adds a new element into the table.
	 */
	public synchronized int addTableElement (E aTableElement) {
		iTableData.addElement(aTableElement);
		int lIndex = insertIndex(sortingAllowed(iSortedColumn));
		if (lIndex == -1) lIndex = getRowCount() - 1;
		fireTableRowsInserted(lIndex,lIndex);
		return lIndex;
	}
	/**
	 * Sets a new table data.
	 */
	public synchronized void addTableData (Vector<E> aTableData) {
		// Replaces the vector instead of appending to it. Existing index entries are kept, so
		// aTableData must start with the old rows in their old order.
		int lOldRowCount = iTableData.size();
		int lNewRowCount = aTableData.size();
		iTableData       = aTableData;
		addIndexes();
		if (lNewRowCount > lOldRowCount) {
			fireTableRowsInserted(lOldRowCount,lNewRowCount - 1);
		}
	}
	/**
	 * Removes a element from the table.
	 */
	public synchronized void removeTableElement (Object aTableElement) {
		// Found by equals; only the first matching element is removed.
		if (iTableData.contains(aTableElement)) {
			int lIndex    = iTableData.indexOf(aTableElement);
			int lTabRow   = 0;
			iTableData.removeElement(aTableElement);
			lTabRow = removeIndex(lIndex);
			fireTableRowsDeleted(lTabRow,lTabRow);
		}
	}
	/**
	 * Returns the number of rows.
	 */
	public int getRowCount () {
		return iTableData.size();
	}

// implemenatation of the sortable interface
	/**
	 * Gets the order in which the first sorting should be done.
	 */
	public boolean isFirstSortingOrderAscent (int aModelIndex) {
		return true;
	}

// helper Functions
	/**
	 * These functions are very helpfull for descendants of this class
	 *	in their getValueAt() implementation.
	 */
	public abstract Object getRealValueAt (int aRow,int aColumn);

	/**
	 * This fundtion is called after an new sorting is done.
	 */
	public abstract void setSelected (Vector<S> aSelectedValues,JTable aTable);

	/**
	 * This functions saves the hidden table selection
	 *	in a vector.
	 */
	public abstract Vector<S> saveSelected (int[] aRows);

	/**
	 * Checks if the table rows are sortable by the
	 *	column with the index aIndex.
	 */
	public abstract boolean sortingAllowed (int aIndex);

	// getters and setters
	public int getSortedColumn() {
		return iSortedColumn;
	}
	public void setSortedColumn(int aSortedColumn) {
		iSortedColumn = aSortedColumn;
	}
	public boolean getSortedAscent() {
		return iSortedAscent;
	}
	public void setSortedAscent(boolean aSortedAscent) {
		iSortedAscent = aSortedAscent;
	}
	public void sortByColumn () {
		if (sortingAllowed(getSortedColumn())) {
			// SORTING goes true before and false after the sort. Both are queued with invokeLater,
			// so listeners may receive them only after sorting has finished.
			firePropertyChange("SORTING",null,Boolean.TRUE);
			if (iSortedColumn != -1) {
				if (iSorter == null) iSorter = new BG_TSorter(this);
				iSorter.sort(getSortedColumn(), getSortedAscent());
				fireTableDataChanged();
			}
			firePropertyChange("SORTING",null,Boolean.FALSE);
		}
	}
	public void sortByColumn (int aModelIndex, boolean aAscent) {
		setSortedColumn(aModelIndex);
		setSortedAscent(aAscent);
		sortByColumn();
	}
	/**
	 * Add a property change listener
	 */
	public synchronized void addPropertyChangeListener (
		PropertyChangeListener aListener
	) {
		// Created lazily; Runner fires nothing while no listener was ever added.
		if (iChangeSupport == null) {
			iChangeSupport = new SwingPropertyChangeSupport(this);
		}
		iChangeSupport.addPropertyChangeListener(aListener);
	}
	/**
	 * Remove a property change listener
	 */
	public synchronized void removePropertyChangeListener (
		PropertyChangeListener aListener
	) {
		if (iChangeSupport != null) {
			iChangeSupport.removePropertyChangeListener(aListener);
		}
	}

	/**
	 * Gets a listener which sorts the
	 *	table rows on mouse click on the header column.
	 */
	public MouseHandler getSortListener (
		JTable aTable,
		BG_TSortTableHeaderRenderer aRenderer
	) {
		return new MouseHandler(aTable,aRenderer);
	}

// helpful Methods
	/**
	 * Writes out the indexes.
	 */
	protected void writeIndexes(int[] aIndexes,String aMsg) {
		System.out.println("BG_ISortTableModel: writeIndexes = " + aMsg);

		if (aIndexes == null)
			System.out.print("null");
		else {
			for (int i=0; i<aIndexes.length; i++)
				System.out.print("  " + aIndexes[i]);
		}
		System.out.println("");
	}

	/**
	 * This method can be called to fire a property change which will be run
	 * on the swing event dispatch thread so it is threadsafe.
	 * Care about the threadsafety of the listeners!
	 */
	protected void firePropertyChange(String aMeth,Object aOldV,Object aNewV) {
		// Always deferred to the event dispatch thread, even when called from it.
		SwingUtilities.invokeLater(new Runner(aMeth,aOldV,aNewV));
	}

	/**
	 * This class handles the table header clicks with the mouse.
	 */
	private class MouseHandler extends MouseAdapter {
		/** The table to sort. */
		private JTable iTable;
		/** The renderer to show the sort
		 *	status in the table header columns.
		 */
		private BG_TSortTableHeaderRenderer iRenderer;

		public MouseHandler(JTable aTable, BG_TSortTableHeaderRenderer aRenderer) {
			iTable    = aTable;
			iRenderer = aRenderer;
		}
		public void mouseClicked (MouseEvent e) {
			// Only a plain left click sorts; any held modifier makes the mask differ.
			if (e.getModifiers() != InputEvent.BUTTON1_MASK) return;
			TableColumnModel lClm = iTable.getColumnModel();
			int vColIdx = lClm.getColumnIndexAtX(e.getX());
			if (vColIdx < 0) return;
			int lTableModelReference = lClm.getColumn(vColIdx).getModelIndex();
			if (lTableModelReference < 0) return;
			if (!sortingAllowed(lTableModelReference)) return;

			int lStartWidth;
			// The selection is saved as row objects before sorting and restored afterwards,
			// because view rows move.
			Vector lSelVec  = saveSelected(iTable.getSelectedRows());
			lStartWidth = 0;
			// Left edge of the clicked column: widths plus margins of the columns before it, e.g.
			// widths 100 and 80 with margin 1 give 182.
			for (int i=vColIdx-1; i>=0; i--) {
				lStartWidth +=  (lClm.getColumn(i)).getWidth() + lClm.getColumnMargin();
			}

			/**
			 * Clicks near the column borders are ignored.
			 **/
			if (e.getX() < lStartWidth + 8
			|| e.getX() > lStartWidth + lClm.getColumn(vColIdx).getWidth() - 8) {
				// With a start of 182 and a width of 120, only x from 190 to 294 gets past here.
				return;
			}
			// Clicking the sorted column again flips the direction. A new column starts in the
			// order given by isFirstSortingOrderAscent.
			if ( iSortedColumn == lTableModelReference ) {
				setSortedAscent(!iSortedAscent);
			} else {
				setSortedColumn(lTableModelReference);
				boolean lFirstRun = isFirstSortingOrderAscent(lTableModelReference);
				setSortedAscent(lFirstRun);
			}
			for (int i=0; i<lClm.getColumnCount(); i++) {
				TableColumn lActC = lClm.getColumn(i);
				lActC.setHeaderValue(getColumnName(lActC.getModelIndex()));
			}
			// The pressed look lasts only while sortByColumn runs on this thread.
			iRenderer.SetPressedColumn(lTableModelReference);
			iRenderer.SetSelectedColumn(lTableModelReference, getSortedAscent());
			iTable.getTableHeader().repaint();
			sortByColumn();
			iRenderer.SetPressedColumn(-1);
			if (lSelVec != null) {
				setSelected(lSelVec,iTable);
			}
		}
	}

	/**
	 * Fires a property change on the event dispatch thread.
	 */
	private class Runner implements Runnable {
		private String iMeth;
		private Object iNewV;
		private Object iOldV;

		/** Constructor. */
		public Runner (String aMeth,Object aOldV,Object aNewV) {
			iMeth = aMeth;
			iNewV = aNewV;
			iOldV = aOldV;
		}

		public void run() {
			if (iChangeSupport != null)
				iChangeSupport.firePropertyChange(iMeth,iOldV,iNewV);
		}
	}
}
