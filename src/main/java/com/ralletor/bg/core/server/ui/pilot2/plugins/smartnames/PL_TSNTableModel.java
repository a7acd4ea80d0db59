/*
 * A one-column Swing table model with one PL_TSNName per row, taken from a PL_TSNProxy. refresh
 * copies the proxy's full list. A listener registered on the proxy then keeps the rows in step: it
 * appends on add, deletes by ID on remove, and reloads everything on update or attribute change.
 * The lookup methods turn smart-name IDs into row indexes.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class PL_TSNTableModel extends AbstractTableModel
{
	private PL_TSNProxy mSNProxy;
	private List<PL_TSNName> mSmartNames = new ArrayList<PL_TSNName>();
	private PL_ISNListener mSmartNameHandler = new SmartNameHandler(); 
	
	/**
	 * The listener moves from the old proxy to the new one, but the rows are not reloaded here;
	 * refresh does that.
	 */
	public void setSNProxy(PL_TSNProxy pSNProxy)
	{
		if (mSNProxy != null)
		{
			mSNProxy.removeSmartNameListener(mSmartNameHandler);
		}
		
		mSNProxy = pSNProxy;
		
		if (mSNProxy != null)
		{
			mSNProxy.addSmartNameListener(mSmartNameHandler);
		}
	}
	
	@Override
	public int getRowCount()
	{
		return mSmartNames.size();
	}

	@Override
	public int getColumnCount()
	{
		return 1;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// The column index is ignored, and the whole PL_TSNName is the cell value.
		return mSmartNames.get(rowIndex);
	}
	
	public void refresh()
	{
		mSmartNames = new ArrayList<PL_TSNName>(mSNProxy.getSmartNames());
		fireTableDataChanged();
	}
	
	public int getRowForSmartName(String smartNameID)
	{
		if (smartNameID == null)
			return -1;
		
		for (int i = 0; i < mSmartNames.size(); i++)
		{
			if (smartNameID.equals(mSmartNames.get(i).getID()))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns the matching rows in ascending order, with no entry for IDs that are not listed, and
	 * an empty array when nothing matches.
	 */
	public int[] getRowsForSmartNames(Set<String> smartNameIDs)
	{
		List<Integer> rows = new ArrayList<Integer>();
		for (int i = 0; i < mSmartNames.size(); i++)
		{
			if (smartNameIDs.contains(mSmartNames.get(i).getID()))
			{
				rows.add(i);
			}
		}
		
		int[] rowArr = new int[rows.size()];
		for (int i = 0; i < rowArr.length; i++)
		{
			rowArr[i] = rows.get(i);
		}
		
		return rowArr;
	}
	
	private class SmartNameHandler implements PL_ISNListener
	{
		@Override
		public void smartNameAdded(PL_TSNEvent pEvent)
		{
			// New names are appended, so the inserted row is always the last index.
			mSmartNames.add(pEvent.getSmartName());
			int row = mSmartNames.size() - 1;
			fireTableRowsInserted(row, row);
		}
		
		@Override
		public void smartNameUpdated(PL_TSNEvent pEvent)
		{
			refresh();
		}
		
		@Override
		public void smartNameRemoved(PL_TSNEvent pEvent)
		{
			int index = getRowForSmartName(pEvent.getSmartName().getID());
			if (index >= 0)
			{
				mSmartNames.remove(index);
				fireTableRowsDeleted(index, index);
			}
		}
		
		@Override
		public void attributesChanged(PL_TSNEvent pEvent)
		{
			refresh();
		}
	}
}
