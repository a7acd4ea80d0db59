/*
 * Keeps a table's list selection and turns it into products from the products model's product
 * list. Product list change events re-announce the selected rows inside the changed range as runs
 * of consecutive indices. Every selection change marks a cached index array dirty.
 * getSelectedIndicies rebuilds that array only when it is dirty, and another thread can cancel the
 * rebuild through interrupt(). getSelection and processSelection hand the cached indices to the
 * product list. They need the products model, so they must not be called after BGFree.
 */
package com.ralletor.bg.core.server.products.comps;

import com.ralletor.bg.core.server.products.api.IProductFilter;
import com.ralletor.bg.core.server.products.api.ProductEvent;
import com.ralletor.bg.core.server.products.api.ProductEventListener;
import com.ralletor.bg.core.server.products.base.IProductList;
import com.ralletor.bg.core.server.products.base.ISelectionSource;
import com.ralletor.bg.core.server.products.base.ProductListChanged;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.util.Observer;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;

public abstract class ProductsSelectionModel extends DefaultListSelectionModel implements
        ProductEventListener,
        BG_IFreeable,
        ISelectionSource
{
    /**
     * Set by interrupt() and polled during the index rebuild. It is cleared at the start of each
     * rebuild, so an interrupt only cancels a rebuild already running.
     */
    private boolean iInterupted;
    /**
     * Cached ascending selected row indices, valid only while iDirty is false.
     */
    private int[] iIndicies;
    /**
     * Starts dirty so the first request builds the cache.
     */
    private boolean iDirty = true;

    protected ProductsModel iProductsModel;

    public ProductsSelectionModel(ProductsModel aProductsModel)
    {
        iInterupted = false;
        iProductsModel = aProductsModel;
    }

    /**
     * Hook for subclasses to release their resources; does nothing by default.
     */
    public void close()
    {
    }

    /**
     * Releases subclass resources first, then drops the model. The model is what getProductList
     * reads.
     */
    public void BGFree()
    {
        close();
        iProductsModel = null;
    }

    /**
     * This method closes the selection model; the given filter is not used here.
     * 
     * @param aFilter The new filter
     */
    public void setFilter(IProductFilter aFilter)
    {
        close();
    }

    /**
     * This method is called when notified by the product list (from the products model).
     * 
     * @param event The product event
     */
    @Override
    public void onEvent(ProductEvent event)
    {
        if (event instanceof ProductListChanged)
        {
            // Clip the changed range to the current selection bounds. Example: change 2..20 with
            // selection 5..9 gives 5..9. If the result is empty, or there is no selection (-1
            // bounds), the method returns early.
            int from = getMinSelectionIndex();
            int to = getMaxSelectionIndex();
            int type = ((ProductListChanged)event).getType();
            int index0 = ((ProductListChanged)event).getIndex0();
            int index1 = ((ProductListChanged)event).getIndex1();
            index0 = Math.max(index0, from);
            index1 = Math.min(index1, to);
            if (index1 < index0)
            {
                return;
            }

            switch (type)
            {
                // Only these two change type codes re-fire; any other code is ignored.
                case 0:
                case 2:
                    int minIndex = -1;
                    int maxIndex = -1;
                    // Group selected indices into consecutive runs and fire one event per run.
                    // Example: selected 5, 6, 7 and 9 fire (5,7), then (9,9) after the loop.
                    for (int i = index0; i <= index1; i++)
                    {
                        if (isSelectedIndex(i))
                        {
                            if (minIndex == -1)
                                maxIndex = minIndex = i;
                            else if (i == maxIndex + 1)
                                maxIndex = i;
                            else
                            {
                                fireValueChanged(minIndex, maxIndex);
                                maxIndex = minIndex = i;
                            }
                        }
                    }
                    if (minIndex >= 0)
                        fireValueChanged(minIndex, maxIndex);
                    break;
                default:
                    break;
            }
        }

    }

    private IProductList getProductList()
    {
        return iProductsModel.getProductList();
    }

    /** {@inheritDoc} */
    @Override
    public void interrupt()
    {
        iInterupted = true;
    }

    /** {@inheritDoc} */
    @Override
    public Object getSelection() throws InterruptedException
    {
        iInterupted = false;
        return getSelection(getProductList());
    }

    /**
     * DefaultListSelectionModel routes its two-argument fireValueChanged here too, so every
     * selection change invalidates the cached indices.
     */
    @Override
    protected void fireValueChanged(int firstIndex, int lastIndex, boolean isAdjusting)
    {
        iDirty = true;
        super.fireValueChanged(firstIndex, lastIndex, isAdjusting);
    }
    
    /**
     * Scans min..max and collects selected indices into a Vector, then copies them into an int
     * array. If interrupted, it throws before iDirty is cleared, so the next call rebuilds from
     * scratch. With no selection the result is an empty array, not null.
     */
    public int[] getSelectedIndicies() throws InterruptedException
    {
        if (iDirty)
        {
            int min = getMinSelectionIndex();
            int max = getMaxSelectionIndex();
            iInterupted = false;
            Vector tmp = new Vector();
            if (min >= 0 && max >= 0)
            {
                for (int i = min; i <= max; i++)
                {
                    if (isSelectedIndex(i))
                    {
                        tmp.add(i);
                    }
                    if (iInterupted)
                    {
                        throw new InterruptedException();
                    }
                }
            }
            iIndicies = new int[tmp.size()];
            for (int i = 0; i < iIndicies.length; i++)
            {
                iIndicies[i] = (Integer)tmp.get(i);
                if (iInterupted)
                {
                    throw new InterruptedException();
                }
            }
            iDirty = false;
        }
        return iIndicies;
    }

    /**
     * Returns null rather than an empty Vector when the product list gives null or an empty set.
     */
    private Object getSelection(IProductList aProductList) throws InterruptedException
    {
        Object selection = null;

        Set list = aProductList.getProducts(getSelectedIndicies());
        if (list != null && list.isEmpty() != true)
        {
            selection = new Vector(list);
        }

        return selection;
    }

    /** {@inheritDoc} */
    @Override
    public void processSelection(Observer o)
    {
        // Failures are logged, not thrown, and that includes an InterruptedException from the
        // index rebuild.
        try
        {
            getProductList().iterateProducts(getSelectedIndicies(), o);
        }
        catch (Exception e)
        {
             ProductLog.error(e);
        }
    }
}
