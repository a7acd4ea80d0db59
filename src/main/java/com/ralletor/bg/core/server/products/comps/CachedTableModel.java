/*
 * Base table model that reads column metadata from parallel arrays and row values from a vector of
 * row arrays, all filled by subclasses. The constructor runs the ten abstract initializers in a
 * fixed order. Every column accessor adds getDataOffset, so leading array entries stay out of
 * view. Sorting stores the column and direction, rebuilds hints under the model lock and fires a
 * table refresh, with SORTING property events queued around it. Row reads, row counts and id
 * lookups synchronize on the model.
 */
package com.ralletor.bg.core.server.products.comps;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public abstract class CachedTableModel extends AbstractTableModel
{
	public static final Color sBaseView_LineBetweenRowsColor = new Color(228,228,228);
	public static final String sActionCmdKey = "ActionColumn_";

	private Class<?>[] iColumnClass;

	private String[] iColumnNames;

	private int[] iColumnSizes;

	private int[] iColumnAlignment;

	private boolean[] iColumnSortAllowed;

	private boolean[] iColumnResizable;

	private boolean[] iColumnSelectable;

	private boolean[] iColumnVisible;

	private boolean[] iColumnCanHide;

	private String[] iColumnToolTip;

	/**
	 * Row arrays indexed by row; each array is indexed by column plus getDataOffset, so it also
	 * holds the hidden leading values.
	 */
	protected Vector<Object[]> iTableData = new Vector<Object[]>(2);

	protected int iSortedColumn = 0;

	protected boolean iSortedAscent = true;

	protected Map<Object, Integer> iRowsIdx = new HashMap<Object, Integer>();

	private SwingPropertyChangeSupport iChangeSupport;

	public CachedTableModel(
	)
	{
		super();
		// The abstract initializers run here, inside the superclass constructor and before any
		// subclass field initializers, so they must not depend on subclass instance fields.
		initialize();
	}

	/**
	 * Count of leading array entries hidden from the table. With an offset of 1 and five names,
	 * getColumnCount is 4 and column 0 reads index 1.
	 */
	public int getDataOffset()
	{
		return 0;
	}

	protected void initialize()
	{
		initializeClasses();
		initializeNames();
		initializeToolTip();
		initializeSizes();
		initializeAlignment();
		initializeSortAllowed();
		initializeResizable();
		initializeSelectable();
		initializeCanHide();
		initializeVisible();
	}

	protected abstract void initializeClasses();

	protected abstract void initializeNames();

	protected abstract void initializeToolTip();

	protected abstract void initializeSizes();

	protected abstract void initializeAlignment();

	protected abstract void initializeSortAllowed();

	protected abstract void initializeResizable();

	protected abstract void initializeSelectable();

	protected abstract void initializeCanHide();

	protected abstract void initializeVisible();

	protected boolean isNaturalOrdering()
	{
		// A column of -1, or one that cannot be sorted, means rows keep their stored order;
		// otherwise only an ascending sort on column 0 counts as natural. The -1 test comes first
		// because sortingAllowed(-1) would index the array at -1 when the offset is 0.
		if (getSortedColumn() == -1 || !sortingAllowed(getSortedColumn()))
		{
			return true;
		}
		return getSortedAscent() && getSortedColumn() == 0;
	}
	
	/**
	 * Hook for subclasses, called under the model lock before each table refresh; empty here.
	 */
	protected void recalculateHints()
	{

	}
	
	public int getSortedColumn()
	{
		return iSortedColumn;
	}
	
	public void setSortedColumn(int iSortedColumn)
	{
		this.iSortedColumn = iSortedColumn;
	}
	
	public boolean getSortedAscent()
	{
		return iSortedAscent;
	}
	
	public void setSortedAscent(boolean iSortedAscent)
	{
		this.iSortedAscent = iSortedAscent;
	}
	
	public int getColumnAlignment(int aColumn)
	{
		return iColumnAlignment[aColumn + getDataOffset()];
	}

	public int getColumnCount()
	{
		return iColumnNames.length - getDataOffset();
	}

	public Class<?> getColumnClass(int aColumn)
	{
		return iColumnClass[aColumn + getDataOffset()];
	}

	public String getColumnName(int aColumn)
	{
		return iColumnNames[aColumn + getDataOffset()];
	}

	public String getColumnToolTip(int aColumn)
	{
		return iColumnToolTip[aColumn + getDataOffset()];
	}

	public int getColumnSize(int aColumn)
	{
		return iColumnSizes[aColumn + getDataOffset()];
	}

	public boolean sortingAllowed(int aColumn)
	{
		return iColumnSortAllowed[aColumn + getDataOffset()];
	}

	public boolean isResizable(int aColumn)
	{
		return iColumnResizable[aColumn + getDataOffset()];
	}

	public boolean isSelectable(int aColumn)
	{
		return iColumnSelectable[aColumn + getDataOffset()];
	}

	public boolean isColumnCanHide(int aColumn)
	{
		// A null array means every column may be hidden.
		if(iColumnCanHide==null) return true;
		return iColumnCanHide[aColumn + getDataOffset()];
	}

	public void setColumnCanHide(boolean[] iColumnCanHide)
	{
		this.iColumnCanHide = iColumnCanHide;
	}

	public Object getValueAt(
			int aRow, int aColumn
	)
	{
		// Negative indexes give null instead of throwing; in this class rows past the end also
		// give null through getCacheRow.
		if (aRow < 0 || aColumn < 0)
			return null;
		Object[] obj = getCacheRow(aRow);
		return obj != null ? obj[aColumn + getDataOffset()] : null;
	}
	
	public void sortByColumn()
	{
		if (sortingAllowed(getSortedColumn()))
		{
			// Both SORTING events are queued with invokeLater. When this runs on the event thread,
			// listeners therefore see true and then false only after the table listeners have been
			// told of the change.
			firePropertyChange("SORTING", null, true);
				synchronized (this)
				{
					recalculateHints();
				}							
				fireTableDataChanged();	
			firePropertyChange("SORTING", null, false);
		}
	}
			
	public void sortByColumn(int aColumn, boolean aAscent)
	{
		// The column is stored minus the offset because sortingAllowed adds it back. With offset
		// 1, column 3 stores 2, and the check reads array entry 3.
		setSortedColumn(aColumn - getDataOffset());
		setSortedAscent(aAscent);
		sortByColumn();
	}
				
	public void fireTableDataChanged()
	{
		// Hints are rebuilt under the same lock as getCacheRow and getRowCount, so the table
		// listeners notified next see them complete.
		synchronized (this)
		{
			recalculateHints();
		}
		super.fireTableDataChanged();
	}

	protected static Object[] getCacheRow(
			int aRow, Vector<Object[]> aTabledata
	)
	{
		if (aRow < 0 || aRow >= aTabledata.size())
			return null;
		return aTabledata.get(aRow);
	}

	public synchronized Object[] getCacheRow(
			int aRow
	)
	{
		return getCacheRow(aRow, iTableData);
	}

	public synchronized int getRowCount()
	{
		return iTableData.size();
	}
	
	public void setColumnAlignment(int [] aIntArray)
	{
		iColumnAlignment = aIntArray;
	}

	public void setColumnClass(Class<?> [] aClassArray)
	{
		iColumnClass = aClassArray;
	}

	public void setColumnNames(String [] aStringArray)
	{
		iColumnNames = aStringArray;
	}

	public void setColumnResizable(boolean [] aBoolArray)
	{
		iColumnResizable = aBoolArray;
	}

	public void setColumnSelectable(boolean [] aBoolArray)
	{
		iColumnSelectable = aBoolArray;
	}

	public void setColumnSizes(int [] aIntArray)
	{
		iColumnSizes = aIntArray;
	}

	public void setColumnSortAllowed(boolean [] aBoolArray)
	{
		iColumnSortAllowed = aBoolArray;
	}

	public void setColumnToolTip(String [] aStringArray)
	{
		iColumnToolTip = aStringArray;
	}

	public void setColumnVisible(boolean [] aBoolArray)
	{
		iColumnVisible = aBoolArray;
	}

	public boolean isColumnVisible(int aColumn)
	{
		return iColumnVisible[aColumn + getDataOffset()];
	}
	
	public synchronized int getRowForId(
			Object aId
	)
	{
		return getRowForId(aId, iRowsIdx);
	}

	public static int getRowForId(
			Object aId, Map<Object, Integer> aRowsIdx
	)
	{
		Integer integer = aRowsIdx.get(aId);
		return integer != null ? integer.intValue() : -1;
	}
	
	public boolean isFirstSortingOrderAscent(int aColumnIndex)
	{
		return true;
	}
	
	public synchronized void addPropertyChangeListener(
			PropertyChangeListener aListener
	)
	{
		if (iChangeSupport == null)
		{
			// Created on first registration, with the model as the event source; removing a
			// listener before then does nothing.
			iChangeSupport = new SwingPropertyChangeSupport(this);
		}
		iChangeSupport.addPropertyChangeListener(aListener);
	}
	
	/**
	 * Fires the change later on the Swing event thread.
	 */
	protected void firePropertyChange(String aName, Object aOldValue, Object aNewValue)
	{
		SwingUtilities.invokeLater(new Runner(aName, aOldValue, aNewValue));
	}
	
	/**
	 * Carries one property change onto the event thread. iChangeSupport is read only when the
	 * runner runs, so changes queued before any listener was added are dropped.
	 */
	public class Runner implements Runnable
	{
		private String iName;
		private Object iNewValue;
		private Object iOldValue;

		public Runner(
				String aName, Object aOldValue, Object aNewValue
		)
		{
			iName = aName;
			iNewValue = aNewValue;
			iOldValue = aOldValue;
		}

		@Override
		public void run()
		{
			if (iChangeSupport != null)
			{
				iChangeSupport.firePropertyChange(iName, iOldValue, iNewValue);
			}
		}
	}

	public synchronized void removePropertyChangeListener(
			PropertyChangeListener aListener
	)
	{
		if (iChangeSupport != null)
			iChangeSupport.removePropertyChangeListener(aListener);
	}
}
