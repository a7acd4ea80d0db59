package com.ralletor.bg.core.server.products.comps;

import com.ralletor.bg.core.server.products.api.IProduct;
import com.ralletor.bg.core.server.products.api.IProductFilter;
import com.ralletor.bg.core.server.products.api.IProductPart;
import com.ralletor.bg.core.server.products.api.ProductEvent;
import com.ralletor.bg.core.server.products.api.ProductEventListener;
import com.ralletor.bg.core.server.products.base.IProductList;
import com.ralletor.bg.core.server.products.base.IProductListObserver;
import com.ralletor.bg.core.server.products.base.IProducts;
import com.ralletor.bg.core.server.products.base.ProductListChanged;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Ein abstraktes CachedTableModel, das eine IProductList auf JTable
 * Verwendungszwecke anpasst.
 */
public abstract class ProductsModel extends CachedTableModel implements ListModel<IProduct>, ProductEventListener {

	/**
	 * Slots of the expanded-element arrays; slot 0 must hold an Integer row index for
	 * ExpProductComparator.
	 */
	protected static final int EXPANDED_IDX_ROW = 0;
	protected static final int EXPANDED_IDX_PRODUCT = 1;

	private IProductList iProductList;
	private ProductListObserver iProductListObserver;
	private IProducts iProducts;
	private IProductFilter iFilter;
	private Object[] iCachedRow;
	private int iCachedRowIdx = -1;
	private int iCachedSortedColumn;
	private boolean iCachedSortedAscent = true;
	/**
	 * Product id to the last index it was read at; filled only by getElementAt.
	 */
	private Hashtable<String, Integer> iCacheListIndexes;

	// ListDataListener

	private HashSet<ListDataListener> iListDataListeners = new HashSet<ListDataListener>();
	/**
	 * HashSets collapse duplicate registrations and notify in no fixed order; the query listener
	 * list keeps duplicates and is notified last-added first.
	 */
	private HashSet<SortChangedListener> iSortChangedListeners = new HashSet<SortChangedListener>();
	private List<ProductsQueryListener> iProductsQueryListeners = new ArrayList<ProductsQueryListener>();

	/**
	 * Erstelle ein ProductsModel auf einem IProducts dem ein IProductFilter zu
	 * Grunde liegt.
	 * 
	 * @param aProducts
	 *            das IProducts
	 * @param aFilter
	 *            das IProductFilter
	 */
	public ProductsModel(IProducts aProducts, IProductFilter aFilter) {
		super();
		iProducts = aProducts;
		iFilter = aFilter;
		iCacheListIndexes = new Hashtable<String, Integer>();
		// Runs abstract methods from the constructor, before subclass fields are initialized.
		iCachedSortedColumn = getBasicSortColumn();
		iProductListObserver = new ProductListObserver();
		updateProductList();
	}

	/**
	 * Erneuere die Dokumentliste.
	 */
	public void refresh() {
		updateProductList();
	}
	
	/**
	 * Setze neuen IProductFilter.
	 * 
	 * @param aFilter
	 *            der neue IProductFilter
	 */
	public void setFilter(IProductFilter aFilter) {
		iFilter = aFilter;

		if (iFilter != null) {
			setOrder(iFilter);
		}
		updateProductList();
	}
	
	/**
	 * Retourniere den aktuellen IProductFilter.
	 * 
	 * @return den IProductFilter
	 */
	public IProductFilter getFilter() {
		return iFilter;
	}
	
	/**
	 * Retourniere das IProducts.
	 */
	public IProducts getProducts() {
		return iProducts;
	}

	/**
	 * Retourniere die IProductList.
	 * 
	 * @return die IProductList
	 */
	public IProductList getProductList() {
		return iProductList;
	}


	/**
	 * Retourniere Daten der angeforderten Row.
	 * 
	 * @param aIndex
	 *            Index der angeforderten Row
	 */
	public synchronized Object[] getCacheRow(int aIndex) {
		// A single-row cache; any fireTable* call clears it through clearCacheRow.
		if (iCachedRowIdx == aIndex) {
			return iCachedRow;
		}
		
		IProduct iProd = getElementAt(aIndex);
		if (iProd instanceof IProductPart) {
			// wenn das ein ProductPart ist dann muessen die Daten hier extra
			// gecached werden.
			iCachedRow = new Object[getColumnCount() + getDataOffset()]; 		
		} else {
			iCachedRow = productToArray(iProd);
		}		
		iCachedRowIdx = aIndex;
		return iCachedRow;
	}
	
	/**
	 * Retourniere die Anzahl der Rows im Listmodel.
	 */
	public int getRowCount() {
		if (iProductList != null) {
			return iProductList.size();
		}
		return 0;
	}

	/**
	 * Handelt ProductEvents der iProductList.
	 * 
	 * @param aEvent
	 *            das ProductEvent
	 */
	public void onEvent(ProductEvent aEvent) {
		if (aEvent instanceof ProductListChanged) {
			int type = ((ProductListChanged) aEvent).getType();
			int index0 = ((ProductListChanged) aEvent).getIndex0();
			int index1 = ((ProductListChanged) aEvent).getIndex1();

			// Type 0 or 2 updates, 1 inserts and -1 deletes; table listeners are told before list
			// listeners, and other types are ignored.
			switch (type) {
			default:
				break;
			case 0:
			case 2:
				fireTableRowsUpdated(index0, index1);
				fireContentsChanged(index0, index1);
				break;
			case 1:
				fireTableRowsInserted(index0, index1);
				fireIntervalAdded(index0, index1);
				break;
			case -1:
				fireTableRowsDeleted(index0, index1);
				fireIntervalRemoved(index0, index1);
				break;
			}
		}
	}

	// ListModel - Interface

	/**
	 * Retourniere das IProduct am angegebenen Index.
	 * 
	 * @param aIndex
	 *            der Index
	 * @return das IProduct, oder null
	 */
	public IProduct getElementAt(int aIndex) {

		if (iProductList == null) {
			return null;
		}

		IProduct iProd;
		try {
			// Only ArrayIndexOutOfBoundsException is turned into null; other exceptions propagate.
			iProd = iProductList.get(aIndex);
			if (iProd != null) {
				synchronized (iCacheListIndexes) {
					iCacheListIndexes.put(iProd.getId(), aIndex);
				}
			}		
			return iProd;
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			return null;
		}
	}

	/**
	 * Liefert die aktuelle interne Sortierspalte des ProductsModels. Dies wird
	 * in Column Indexierung ProductsModel interne TableModel Indexierung
	 * ausgedrückt. Werte <0 bedeuten keine Sortierung!
	 */
	public abstract int getSortedBy();

	/**
	 * Setzt die Sortierspalte des ProductsModels. Dies wird in Column
	 * Indexierung ProductsModel interne TableModel Indexierung ausgedrückt.
	 * Werte <0 bedeuten keine Sortierung!
	 * 
	 * @param aIndex
	 *            die Sortierspalte
	 * @param aAscent
	 *            TRUE wenn aufsteigend sortiert werden soll.
	 */
	public abstract void setSortedBy(int aIndex, boolean aAscent);

	/**
	 * Sortiert im Model.
	 */
	public void sortByColumn() {
		int column = getSortedColumn();
		if (!sortingAllowed(column)) {
			return;
		}
		// SORTING true and false bracket the work; when the DB sort is unchanged only the hints
		// are recalculated and the data-changed event is fired.
		firePropertyChange("SORTING",null,true);
		// Compares the DB-sortable column, so an unsupported column that falls back to the basic
		// one does not query again.
		if (getDBSortedColumn() != iCachedSortedColumn
			|| getSortedAscent() != iCachedSortedAscent) {
			iCachedSortedColumn = getDBSortedColumn();
			iCachedSortedAscent = getSortedAscent();
			if (iFilter != null) {
				iFilter = setOrder(iFilter);
			}
			updateProductList();
			fireSortChanged();
		}
		
		synchronized (this) {
			recalculateHints();
		}
		
		fireTableDataChanged();
		firePropertyChange("SORTING",null,false);
	}

	/**
	 * liefert die Groesse des interen Model liste
	 * 
	 * @return die Groesse
	 */
	public int getSize() {
		return getRowCount();
	}

	/**
	 * Adds a listener to the list that's notified each time a change to the
	 * data model occurs.
	 */
	public void addListDataListener(ListDataListener l) {
		if (l == null) {
			return;
		}
		iListDataListeners.add(l);
	}

	/**
	 * Removes a listener from the list that's notified each time a change to the
	 * data model occurs.
	 */
	public void removeListDataListener(ListDataListener l) {
		iListDataListeners.remove(l);
	}

	/**
	 * Adds a listener that's notified each time the sorting of the
	 * data model changes.
	 */
	public void addSortChangedListener(SortChangedListener l) {
		iSortChangedListeners.add(l);
	}

	/**
	 * Removes a listener that's notified each time the sorting of the
	 * data model changes.
	 */
	public void removeSortChangedListener(SortChangedListener l) {
		iSortChangedListeners.remove(l);
	}

	/**
	 * Fügt einen Listener hinzu, der über die Abarbeitungszustände der
	 * Produkteabfrage informiert wird.
	 * 
	 * @param aListener
	 *            der Listener
	 */
	public void addProductsQueryListener(ProductsQueryListener aListener) {
		iProductsQueryListeners.add(aListener);
	}

	/**
	 * Entfernt einen ProductsQueryListener.
	 * 
	 * @param aListener
	 *            der Listener
	 */
	public void removeProductsQueryListener(ProductsQueryListener aListener) {
		iProductsQueryListeners.remove(aListener);
	}

	/**
	 * schliest das Model
	 */
	public void close() {
		synchronized (this) {
			if (iProductList != null) {
				iProductList.close();
				iProductList = null;
			}
		}
		// After close the index map is null, so getElementAt must not be reached with a live list
		// again.
		iCacheListIndexes.clear();
		iCacheListIndexes = null;
		iProducts = null;
		iFilter = null;
		super.iTableData.clear();
		super.iRowsIdx.clear();
	}

	protected abstract Object[] productToArray(IProduct aProduct);

	protected abstract IProductFilter setOrder(IProductFilter aProductFilter);

	protected abstract boolean isSupportedSort(int aIndex);

	protected abstract int getBasicSortColumn();

	protected int getDBSortedColumn() {

		int ix = getSortedColumn();
		// A negative value means no sorting and is passed through unchanged.
		if (ix < 0) {
			return ix;
		}

		if (isSupportedSort(ix)) {
			return ix;
		}
		return getBasicSortColumn();
	}

	protected int getCachedSortedColumn() {
		// Example: cached column 3 with a data offset of 2 gives 5.
		return iCachedSortedColumn + getDataOffset();
	}

	protected boolean getCachedSortedAscent() {
		return iCachedSortedAscent;
	}

	protected boolean isNaturalOrdering() {

		// Natural when unsorted, when sorting is not allowed, or when the list was queried sorted
		// by the requested column itself.
		if (getSortedColumn() == -1 || !sortingAllowed(getSortedColumn())) {
			return true;
		}
		return (getSortedColumn() == iCachedSortedColumn);
	}

	public void fireTableDataChanged() {
		// The row cache is cleared before listeners run, so they never read a stale row.
		clearCacheRow();
		super.fireTableDataChanged();
	}

	public void fireTableRowsDeleted(int aFirst, int aLast) {
		clearCacheRow();
		super.fireTableRowsDeleted(aFirst, aLast);
	}

	public void fireTableRowsInserted(int aFirst, int aLast) {
		clearCacheRow();
		super.fireTableRowsInserted(aFirst, aLast);
	}

	public void fireTableRowsUpdated(int aFirst, int aLast) {
		clearCacheRow();
		super.fireTableRowsUpdated(aFirst, aLast);
	}

	protected void fireContentsChanged(int aIndex0, int aIndex1) {
		ListDataEvent e = new ListDataEvent(this,
				ListDataEvent.CONTENTS_CHANGED, aIndex0, aIndex1);
		Iterator<ListDataListener> it = iListDataListeners.iterator();
		while (it.hasNext()) {
			it.next().contentsChanged(e);
		}
	}

	protected void fireContentsChanged() {
		// On an empty model this fires the range (0, -1).
		fireContentsChanged(0, getSize() - 1);
	}

	protected void fireIntervalAdded(int aIndex0, int aIndex1) {
		ListDataEvent e = null;
		Iterator<ListDataListener> it = iListDataListeners.iterator();
		while (it.hasNext()) {
			// The event is created only when at least one listener exists.
			if (e == null) {
				e = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED,
						aIndex0, aIndex1);
			}
			it.next().intervalAdded(e);
		}
	}

	protected void fireIntervalRemoved(int aIndex0, int aIndex1) {
		ListDataEvent e = null;
		Iterator<ListDataListener> it = iListDataListeners.iterator();
		while (it.hasNext()) {
			if (e == null) {
				e = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED,
						aIndex0, aIndex1);
			}
			it.next().intervalRemoved(e);
		}
	}

	protected void fireProductsQueryEvent(ProductsQueryEvent aEvent) {

		ProductsQueryListener[] array;
		// Snapshot under the lock, so listeners may add or remove themselves while being notified;
		// types other than 1, 2 and 3 are ignored.
		synchronized (iProductsQueryListeners) {
			array = new ProductsQueryListener[iProductsQueryListeners.size()];
			iProductsQueryListeners.toArray(array);
		}

		for (int i = array.length - 1; i >= 0; i--) {
			switch (aEvent.getType()) {
			case 1:
				array[i].queryInitializing(aEvent);
				break;
			case 2:
				array[i].queryInitialized(aEvent);
				break;
			case 3:
				array[i].queryFailed(aEvent);
				break;
			}
		}
	}

	protected void fireSortChanged() {
		Iterator<SortChangedListener> it = iSortChangedListeners.iterator();
		while (it.hasNext()) {			
			it.next().sorted(getSortedColumn(),getSortedAscent());			
		}
	}

	private void clearCacheRow() {
		iCachedRowIdx = -1;
		iCachedRow = null;
	}

	private void updateProductList() {

		// The previous list is closed before any new query; with no filter the model stays empty
		// and only the change events are fired.
		if (iProductList != null) {
			iProductList.close();
			iProductList = null;
		}

		if (iFilter == null) {
			fireTableDataChanged();
			fireContentsChanged();
			return;
		}

		try {
			// Type 1 (initializing) fires before the query; initialized and failed arrive later
			// through ProductListObserver.
			fireProductsQueryEvent(new ProductsQueryEvent(this,
					1, null));
			iProductList = getProducts().listProducts(iFilter,
					iProductListObserver);
		} catch (Exception aException) {
			// On failure iProductList stays null, so the model reports zero rows, but the change
			// events below still fire. Listeners get type 2 with the exception, as from
			// ProductListObserver; type 3 would make MainPanel refresh and query again at once.
			aException.printStackTrace();
			fireProductsQueryEvent(new ProductsQueryEvent(this,
					2, aException));
		}
		fireTableDataChanged();
		fireContentsChanged();
	}

	// Listener um Beobachtungen der ProductList zu machen.
	private class ProductListObserver implements IProductListObserver {

		public void productListInitialized(IProductList aProductList,
				Exception aException) {
			// Callbacks from a list that has since been replaced or closed are ignored.
			if (iProductList == aProductList) {
				ProductsQueryEvent e = new ProductsQueryEvent(ProductsModel.this, 2,
						aException);
				fireProductsQueryEvent(e);
			}
		}

		public void productListFailed(IProductList aProductList,
				Exception aException) {
			if (iProductList == aProductList) {
				ProductsQueryEvent e = new ProductsQueryEvent(
						ProductsModel.this, 3,
						aException);
				fireProductsQueryEvent(e);
			}
		}
	}

	/**
	 * Comperator f+r expandierte Elemente nach ihrem Row-Index.
	 */
	public static class ExpProductComparator implements Comparator<Object[]> {
		public int compare(Object[] aDocInfo1, Object[] aDocInfo2) {
			// Both row slots must be non-null Integers, or this throws.
			return ((Integer) aDocInfo1[EXPANDED_IDX_ROW]).compareTo((Integer) aDocInfo2[EXPANDED_IDX_ROW]);
		}
	}

	public interface SortChangedListener {

		public void sorted(int column,boolean aAscent);
	}
}
