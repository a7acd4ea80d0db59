package com.ralletor.bg.core.server.products.comps;

import com.ralletor.bg.core.server.products.api.IProduct;
import com.ralletor.bg.core.server.products.api.IProductFilter;
import com.ralletor.bg.core.server.products.api.IProductPart;
import com.ralletor.bg.core.server.products.api.ProductEvent;
import com.ralletor.bg.core.server.products.api.ProductEventListener;
import com.ralletor.bg.core.server.products.base.IProductList;
import com.ralletor.bg.core.server.products.base.IProducts;
import com.ralletor.bg.core.server.products.base.ProductListChanged;
import com.ralletor.bg.core.server.products.base.ProductLog;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The ProductsModel encapsulates a ProductList object, i.e. a list of products.
 * It can be easily used as a datamodel for a table connecting it using a TableSorter.
 * 
 * @todo add selection handling
 * 
 */

public abstract class ProductsModel
    extends CachedTableModel
    implements ListModel,
               ProductEventListener
{

    /**
     * These are slot positions within an expanded row array: the row index and the product.
     */
    protected static final int EXPANDED_IDX_ROW = 0;
    protected static final int EXPANDED_IDX_PRODUCT = 1;

    /*
     * list to be contained in the model
     */
    protected IProductList            iProductList = null;
    private IProducts                 iProducts;
    private IProductFilter            iFilter;
    private Object[]                  iCachedRow = null;
    private int                       iCachedRowIdx = -1;

    protected int                     iCachedSortedColumn;
    protected boolean                 iCachedSortedAscent = true;
    private Hashtable<String, Integer> iCacheListIndexes;

    //
    // listeners
    protected HashSet<ListDataListener> iListDataListeners = new HashSet<ListDataListener>();
    protected HashSet<SortChangedListener> iSortChangedListeners = new HashSet<SortChangedListener>();


    /**
     * Constructor
     * 
     * @param aProducts The source of the products
     * @param aFilter The initial filter
     */
    public ProductsModel(
        IProducts       aProducts,
        IProductFilter  aFilter)
    {
        iProducts = aProducts;
        iFilter = aFilter;
        iCacheListIndexes = new Hashtable<String, Integer>();
        // The cached sort column must be set before update(), because the filter order used by
        // subclasses may read it.
        iCachedSortedColumn = getBasicSortColumn();
        update();
    }


    public void close()
    {
        // Only the list is closed under the lock. After this, getElementAt returns null early
        // because the list is null, before the cleared index map is touched.
        synchronized (this)
        {
            if (iProductList != null)
            {
                iProductList.close();
                iProductList = null;
            }
        }
        iCacheListIndexes.clear();
        iCacheListIndexes = null;
        iProducts = null;
        iFilter = null;
        iTableData.clear();
        iRowsIdx.clear();
    }


    public IProducts getProducts()
    {
        return iProducts;
    }
    
    /**
     * Set the filter
     * 
     * @param aFilter The new aFilter
     */
    public void setFilter(IProductFilter aFilter)
    {
        iFilter = aFilter;
        // The job id and sort order are applied to the new filter before the list is re-fetched
        // with it.
        iFilter.setJid(getJobId());
        setOrder(iFilter);
        update();
    }


    public IProductFilter getFilter()
    {
        return iFilter;
    }

    
    /**
     * Returns the productlist backed by this model.
     * 
     * @return The productlist
     */
    public IProductList getProductList()
    {
        return iProductList;
    }

    
    /**
     * Inits the TableModel with a modified or new filter
     * 
     * @param aFilter The filter to use
     */
    public void initialize(IProductFilter aFilter)
    {
        // Passing the same filter instance again does nothing while a list is loaded. With no list
        // loaded it retries the fetch.
        if (iFilter == aFilter && iProductList != null)
        {
            return;
        }
   
        iFilter = aFilter;
        update();
    }

    
    /**
     * Fetches the ProductList, and fires an update event
     */
    protected void update()
    {
        // The old list is closed before the new one is fetched. If fetching fails or is
        // interrupted, the method returns without firing any change event.
        synchronized (this)
        {
            try
            {
                if (iProductList != null)
                {
                    iProductList.close();
                    iProductList = null;
                }
                // The list is replaced under the model lock, so a concurrent close() or update()
                // cannot interleave with the close-and-replace step.
                iProductList = getProducts().listProducts(iFilter);
            }
            catch (InterruptedException e)
            {
                ProductLog.debug("Retrieving the product list is interrupted", e);
                return;
            }
            catch (Exception e)
            {
                ProductLog.error("The product list cannot be obtained.", e);
                return;
            }
        }

        // The instance thread, from which the update method has been called.
        final Thread theThread = Thread.currentThread();
        // Runnable implementation for later use.
        Runnable theRunnable = new Runnable() {
            public void run() {
                // This may run later on the event thread. By then the caller may have been
                // interrupted or the model closed, so both conditions are checked again before
                // each fire.
                if (iProductList == null || theThread.isInterrupted())
                {
                    ProductLog.debug("Updating ProductsModel1 is skipped");
                }
                else
                {
                    fireTableDataChanged();
                }
                if (iProductList == null || theThread.isInterrupted())
                {
                    ProductLog.debug("Updating ProductsModel2 is skipped");
                }
                else
                {
                    fireContentsChanged();
                }
            }
        };
        // The runnable thus defined must be run in the swing event-dispatch thread.
        if (SwingUtilities.isEventDispatchThread())
        {
            theRunnable.run();
        }
        else
        {
            // Thread.interrupted() also clears the caller's interrupt flag. An interrupted caller
            // schedules nothing and returns with its flag reset.
            if (Thread.interrupted() == false)
            {
                SwingUtilities.invokeLater(theRunnable);
            }
        }
    }

    /**
     * Returns the cached row for performance reasons
     * 
     * @param rowIndex The row index
     * @return The cached row.
     */
    public synchronized Object[] getCacheRow(int rowIndex)
    {
        // Only one row is cached. The fire* overrides reset it, so any list change invalidates it.
        if (iCachedRowIdx != rowIndex)
        {
            Object obj = getElementAt(rowIndex);
            if (obj instanceof IProductPart)
            {
                // A product part gets an all-null row sized for data plus offset columns. For
                // example, 5 columns with an offset of 2 give 7 null slots.
                iCachedRow = new Object[getColumnCount()+getDataOffset()];

            }
            else
            {
                iCachedRow = productToArray((IProduct)obj);
            }
            iCachedRowIdx = rowIndex;
        }
        return iCachedRow;
    }


    /**
     * Converts a product into a table row
     * 
     * @param product The product
     * @return The row data
     */
    protected abstract Object[] productToArray(IProduct product);


    /**
     * Returns the Size of the underlying list
     * 
     * @return The Size of the table.
     */
    public int getRowCount()
    {
        // When no list is loaded, the table reports zero rows.
        if (iProductList == null)
        {
            ProductLog.trace("Size: ProductList is null");
            return 0;
        }

        int size = iProductList.size();
        ProductLog.trace("Size: " + size);
        return size;

    }


    /**
     * Product event handler
     * 
     * @see com.ralletor.bg.core.server.products.api.ProductEventListener#onEvent(ProductEvent)
     */
    public void onEvent(ProductEvent event)
    {
        if (event instanceof ProductListChanged)
        {
            int type = ((ProductListChanged)event).getType();
            int i0 = ((ProductListChanged)event).getIndex0();
            int i1 = ((ProductListChanged)event).getIndex1();

            // Type 1 means insert and -1 means delete. Types 0 and 2 are both treated as updates,
            // and other types are ignored. Table listeners and list listeners are both notified
            // with the same range.
            switch (type)
            {
                case 1:
                    fireTableRowsInserted(i0, i1);
                    fireIntervalAdded(i0, i1);
                    break;
                case -1:
                    fireTableRowsDeleted(i0, i1);
                    fireIntervalRemoved(i0, i1);
                    break;
                case 0:
                case 2:
                    fireTableRowsUpdated(i0, i1);
                    fireContentsChanged(i0, i1);
                    break;
                default:
            }

        }
    }


    /**
     * Adds a list data listener; null is ignored
     * 
     * @param listener The listener to add
     * @see javax.swing.ListModel#addListDataListener(javax.swing.event.ListDataListener)
     */
    public void addListDataListener(ListDataListener listener)
    {
        // Listeners are held in a set, so adding the same listener twice registers it once.
        if (listener == null) return;
        iListDataListeners.add(listener);
    }


    /**
     * Returns the product at the given index, or null if there is none
     * 
     * @param index The index
     * @return The product
     * @see javax.swing.ListModel#getElementAt(int)
     */
    public Object getElementAt(int index)
    {
        if (iProductList == null)
        {
            ProductLog.trace("getElementAt: ProductList is null");
            return null;
        }

        try
        {
            IProduct p = iProductList.get(index);
            if (p != null)
            {
                synchronized (iCacheListIndexes)
                {
                    // Each product handed out records its id-to-position mapping, so the map
                    // reflects the positions last read.
                    iCacheListIndexes.put(p.getId(), (index));
                }
            }

            return p;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            return null;
        }
    }


    /**
     * Set the sort order of the filter to a sensible value
     */
    protected abstract IProductFilter setOrder(IProductFilter aFilter);


    /**
     * Whether or not the column will be sorted in the database, otherwise it
     * simulated
     */
    protected abstract boolean isSupportedSort(int aColumn);


    /**
     * The sort column the data comes in from database arbitrarily
     */
    protected abstract int getBasicSortColumn();


    /**
     * Set sort column and ascending state
     * 
     * @param aColumn The sort column
     * @param aState The ascending state
     */
    public abstract void setSortedBy(
        int     aColumn,
        boolean aState);


    /**
     * Get sort column
     * 
     * @return The sort column
     */
    public abstract int getSortedBy();


    protected int getDBSortedColumn()
    {
        int sortedTable = getSortedColumn();
        // A negative value means no sort column and is passed through. A column the database
        // cannot sort falls back to the column the data arrives in.
        if (sortedTable < 0)
            return sortedTable;
        if (isSupportedSort(sortedTable))
            return sortedTable;
        return getBasicSortColumn();
    }


    protected int getCachedSortedColumn()
    {
        // The stored column is in table terms. The offset converts it to an index into the row
        // array. For example, column 3 with an offset of 2 gives slot 5.
        return iCachedSortedColumn + getDataOffset();
    }


    protected boolean getCachedSortedAscent()
    {
        return iCachedSortedAscent;
    }


    /**
     * Whether or not the data is already sorted for being displayed
     */
    protected boolean isNaturalOrdering()
    {
        // With no sort column or a column that may not be sorted, the data is shown as it arrives.
        // Otherwise it is natural only when the database already sorts by the requested column.
        if (getSortedColumn() == -1 || !sortingAllowed(getSortedColumn()))
            return true;
        else
            return (getSortedColumn() == iCachedSortedColumn);
    }


    /**
     * If the requested and cachedsorted column and ascent is not equal, set
     * the filter order and update the filter
     */
    public void sortByColumn()
    {
        if (sortingAllowed(getSortedColumn()))
        {
            // The SORTING property brackets the whole operation with true and false, so observers
            // see start and end even when no re-query happens.
            firePropertyChange("SORTING", null, new Boolean(true));
            // The list is only re-fetched when the column or direction actually changed. Hints are
            // recalculated and a data change is fired either way.
            if (getDBSortedColumn() != iCachedSortedColumn ||
                getSortedAscent() != iCachedSortedAscent)
            {
                iCachedSortedColumn = getDBSortedColumn();
                iCachedSortedAscent = getSortedAscent();
                iFilter = setOrder(iFilter);
                update();
                fireSortChanged();
            }
            synchronized (this)
            {
                recalculateHints();
            }
            fireTableDataChanged();
            firePropertyChange("SORTING", null, new Boolean(false));
        }
    }


    public int getSize()
    {
        return getRowCount();
    }


    /**
     * Removes a list data listener
     * 
     * @param listener The listener to remove
     * @see javax.swing.ListModel#removeListDataListener(javax.swing.event.ListDataListener)
     */
    public void removeListDataListener(ListDataListener listener)
    {
        iListDataListeners.remove(listener);
    }

    
    private void clearCacheRow()
    {
        iCachedRowIdx = -1;
        iCachedRow = null;        
    }
    
    @Override
    public void fireTableDataChanged()
    {
        clearCacheRow();
        super.fireTableDataChanged();
    }


    @Override
    public void fireTableRowsDeleted(
        int     firstRow,
        int     lastRow)
    {
        clearCacheRow();
        super.fireTableRowsDeleted(firstRow, lastRow);
    }


    @Override
    public void fireTableRowsInserted(
        int     firstRow,
        int     lastRow)
    {
        clearCacheRow();
        super.fireTableRowsInserted(firstRow, lastRow);
    }


    @Override
    public void fireTableRowsUpdated(
        int     firstRow,
        int     lastRow)
    {
        clearCacheRow();
        super.fireTableRowsUpdated(firstRow, lastRow);
    }


    ///////////////////////////////
    // Fire ListDataListener events
    //

    protected void fireContentsChanged(
        int     indexFrom,
        int     indexTo)
    {
        ListDataEvent e = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, indexFrom, indexTo);
        Iterator iter = iListDataListeners.iterator();
        while (iter.hasNext())
        {
            ((ListDataListener) iter.next()).contentsChanged(e);
        }
    }


    protected void fireContentsChanged()
    {
        // For an empty list the range is 0 to -1.
        fireContentsChanged(0, getSize()-1);
    }


    protected void fireIntervalAdded(
        int     indexFrom,
        int     indexTo)
    {
        ListDataEvent e = null;
        Iterator iter = iListDataListeners.iterator();
        while (iter.hasNext())
        {
            // The event object is built only when at least one listener is registered.
            if (e == null)
            {
                e = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, indexFrom, indexTo);
            }
            ((ListDataListener) iter.next()).intervalAdded(e);
        }
    }


    protected void fireIntervalRemoved(
        int     indexFrom,
        int     indexTo)
    {
        ListDataEvent e = null;
        Iterator iter = iListDataListeners.iterator();
        while (iter.hasNext())
        {
            if (e == null)
            {
                e = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, indexFrom, indexTo);
            }
            ((ListDataListener) iter.next()).intervalRemoved(e);
        }
    }


    ///////////////////////////////////
    // Fire SortChangeListener events
    //

    public void addSortChangedListener(SortChangedListener aListener)
    {
        // Unlike list listeners, null is not filtered here.
        iSortChangedListeners.add(aListener);
    }


    public void removeSortChangedListener(SortChangedListener aListener)
    {
        iSortChangedListeners.remove(aListener);
    }


    protected void fireSortChanged()
    {
        SortChangedListener sl;
        Iterator iter = iSortChangedListeners.iterator();
        while (iter.hasNext())
        {
            sl = (SortChangedListener) iter.next();
            sl.sorted(getSortedColumn(), getSortedAscent());
        }
    }


    //****************************************************************
    public interface SortChangedListener
    {

        void sorted(
            int     column,
            boolean ascent);
    }


    //****************************************************************
    public static class ExpProductComparator
        implements Comparator<Object[]>
    {

        /**
         * Rows are ordered ascending by the Integer in the row slot. A non-Integer there throws
         * ClassCastException.
         */
        @Override // Comparator
        public int compare(Object[] aObject1, Object[] aObject2){
            return ((Integer)aObject1[EXPANDED_IDX_ROW]).compareTo((Integer)aObject2[EXPANDED_IDX_ROW]);
        }
    }

}
