/*
 * Table and list model over the parts of one product. The row count and elements come straight
 * from the product's parts collection. Each row's values are made by the subclass's
 * productPartToArray and kept in a one-row cache. setProduct clears that cache through
 * fireTableDataChanged, then tells list listeners the whole contents changed.
 */
package com.ralletor.bg.core.server.products.comps;

import com.ralletor.bg.core.server.products.api.IProduct;
import com.ralletor.bg.core.server.products.api.IProductPart;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public abstract class ProductPartsModel extends CachedTableModel implements ListModel<IProductPart>
{
	private IProduct iProduct;
	private Object[] iCachedRow;
	private int iCachedRowIdx = -1;

	protected Set<ListDataListener> iListDataListeners = new HashSet<ListDataListener>();
	
	protected abstract Object[] productPartToArray(IProductPart aProductPart);

	@Override
	public void addListDataListener(ListDataListener aLister)
	{
		iListDataListeners.add(aLister);
	}

	public void close()
	{
		iProduct = null;
		iCachedRow = null;
		iTableData.clear();
		iRowsIdx.clear();
	}

	public void setProduct(IProduct aProduct)
	{
		iProduct = aProduct;
		fireTableDataChanged();
		fireContentsChanged();
	}

	public IProduct getProduct()
	{
		return iProduct;
	}

	@Override
	public int getRowCount()
	{
		// Rows come from the product's parts, not from iTableData; with no product the model is
		// empty.
		if (iProduct == null)
			return 0;
		return iProduct.getParts().size();
	}

	@Override
	public IProductPart getElementAt(
			int aIndex
	)
	{
		if ((iProduct != null) && (aIndex < iProduct.getParts().size()))
		{
			// Copies the parts into a new Vector on each call, so the collection's iteration order
			// defines the index and each lookup takes time linear in the number of parts.
			return (new Vector<IProductPart>(iProduct.getParts())).elementAt(aIndex);
		}
		return null;
	}

	@Override
	public int getSize()
	{
		return getRowCount();
	}

	@Override
	public void removeListDataListener(
			ListDataListener aLister
	)
	{
		iListDataListeners.remove(aLister);
	}

	protected void fireContentsChanged()
	{
		ListDataEvent lde = null;
		Iterator<ListDataListener> it = iListDataListeners.iterator();
		while (it.hasNext())
		{
			if (lde == null)
			{
				// The event is built once, and only when a listener exists; with no parts its
				// range is 0 to -1.
				lde = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getSize() - 1);
			}
			ListDataListener ll = it.next();
			ll.contentsChanged(lde);
		}
	}

	protected void fireIntervalAdded(
			int idx0, int idx1
	)
	{
		ListDataEvent lde = null;
		Iterator<ListDataListener> it = iListDataListeners.iterator();
		while (it.hasNext())
		{
			if (lde == null)
			{
				lde = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, idx0, idx1);
			}
			ListDataListener ll = it.next();
			ll.intervalAdded(lde);
		}
	}

	protected void fireIntervalRemoved(
			int idx0, int idx1
	)
	{
		ListDataEvent lde = null;
		Iterator<ListDataListener> it = iListDataListeners.iterator();
		while (it.hasNext())
		{
			if (lde == null)
			{
				lde = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, idx0, idx1);
			}
			ListDataListener ll = it.next();
			ll.intervalRemoved(lde);
		}
	}

	public synchronized Object[] getCacheRow(
			int aRow
	)
	{
		// Only the last row asked for is kept, so the repeated calls a table makes for each column
		// of one row convert the part once.
		if (iCachedRowIdx != aRow)
		{
			iCachedRow = productPartToArray(getElementAt(aRow));
			iCachedRowIdx = aRow;
		}
		return iCachedRow;
	}

	@Override
	public void fireTableDataChanged()
	{
		// Cleared before the superclass refresh so that hints and listeners read rows for the
		// current product.
		iCachedRowIdx = -1;
		iCachedRow = null;
		super.fireTableDataChanged();
	}
}
