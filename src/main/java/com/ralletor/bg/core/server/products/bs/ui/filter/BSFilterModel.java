package com.ralletor.bg.core.server.products.bs.ui.filter;

import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_EWrongDataType;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;

import java.util.Hashtable;

/**
 * Base class for product filters in the filter editor of the product client
 * 
 */
public abstract class BSFilterModel extends FE_TFilterModel
{
    /**
     * Filter hashtable.
     */
    private Hashtable<String, Object> iFilter;

    /**
     * Constructor.
     *
     * @param aFilterName The name of the filter.
     */
    public BSFilterModel(String aFilterName)
    {
        super(aFilterName);
    }

    /**
     * Created lazily. After SetFilter(null), the next access starts again from an empty table.
     */
    protected Hashtable<String, Object> getFilter()
    {
        if (iFilter == null)
        {
            iFilter = new Hashtable<String, Object>();
        }
        return iFilter;
    }

    /**
     * Checks if the specified string value matches the value for the specified String in the filter.
     * 
     * @param aFilterIdent The key for the filter setting to check
     * @param aVal The value to check with
     * @return <code>true</code> if the filter has no setting for the key or the specified value contains the filter setting
     */
    protected synchronized boolean checkFilterStringValue(String aFilterIdent, String aVal)
    {
        if (getFilter().containsKey(aFilterIdent))
        {
            // Passes when aVal contains the stored setting. For example, "JOB-123".indexOf("123")
            // is 4, so it passes. The stored value must be a String.
            return (aVal.indexOf((String) getFilter().get(aFilterIdent)) != -1);
        }
        else
        {
            return true;
        }
    }

    /**
     * Checks the specified Integer value against the value for the specified String in the filter.
     * 
     * @param aFilterIdent The key for the filter setting to check
     * @param aVal The value to check with
     * @return <code>true</code> if the filter has no setting for the key or the setting is not the specified Integer object
     */
    protected synchronized boolean checkFilterIntegerValue(String aFilterIdent, Integer aVal)
    {
        if (getFilter().containsKey(aFilterIdent))
        {
            return aVal != getFilter().get(aFilterIdent);
        }
        else
        {
            return true;
        }
    }

    /**
     * @see com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel#GetFilter()
     */
    @Override
    public synchronized Object GetFilter()
    {
        // An empty table is reported as null, so callers see no filter rather than an empty one.
        if (getFilter().isEmpty())
        {
            return null;
        }
        // Returns the model's own table, so changes made by the caller affect this model.
        return getFilter();
    }

    /**
     * Returns no database filter
     */
    @Override
    public Object GetDBFilter()
    {
        // Product filters supply no database filter.
        return null;
    }

    /**
     * Sets the specified string value in the filter.
     * 
     * @param aFilterIdent The key for the filter setting to set
     * @param aVal The value to set
     */
    protected synchronized void setFilterStringValue(String aFilterIdent, String aVal)
    {
        // The old entry is removed first so that a null or empty value clears the setting.
        // Hashtable does not accept null values, so put is skipped for null.
        if (getFilter().containsKey(aFilterIdent))
        {
            getFilter().remove(aFilterIdent);
        }

        if ((aVal != null) && (!aVal.equals("")))
        {
            getFilter().put(aFilterIdent, aVal);
        }
    }

    /**
     * Retrieves the specified string value from the filter
     * 
     * @param aFilterIdent The key for the filter setting to retrieve
     * @return The value of the filter setting
     */
    protected synchronized String getFilterStringValue(String aFilterIdent)
    {
        if (!getFilter().containsKey(aFilterIdent))
        {
            // Unset keys read as "".
            return "";
        }

        return (String) getFilter().get(aFilterIdent);
    }

    /**
     * Sets the specified typesafe integer value as Integer object in the filter.
     * 
     * @param aFilterIdent The key for the filter setting to set
     * @param aVal The value to set
     */
    protected synchronized void setFilterIntegerValue(String aFilterIdent, int aVal)
    {
        if (getFilter().containsKey(aFilterIdent))
        {
            getFilter().remove(aFilterIdent);
        }

        // The int is stored boxed as an Integer.
        getFilter().put(aFilterIdent, aVal);
    }

    /**
     * Retrieves the specified typesafe integer value as Integer object from the filter
     * 
     * @param aFilterIdent The key for the filter setting to retrieve
     * @return The value of the filter setting
     */
    protected synchronized int getFilterIntegerValue(String aFilterIdent)
    {
        if (!getFilter().containsKey(aFilterIdent))
        {
            // Unset keys read as 0.
            return 0;
        }

        // The stored value must be an Integer.
        return (Integer) getFilter().get(aFilterIdent);
    }

    /**
     * Sets the specified hashtable value in the filter.
     * 
     * @param aFilterIdent The key for the filter setting to set
     * @param aVal The value to set
     */
    @SuppressWarnings("unchecked")
    protected synchronized void setFilterHashtableValue(String aFilterIdent, Hashtable aVal)
    {
        if (getFilter().containsKey(aFilterIdent))
        {
            getFilter().remove(aFilterIdent);
        }

        // A null value only clears the key.
        if ((aVal != null) && (!aVal.equals("")))
        {
            getFilter().put(aFilterIdent, aVal);
        }
    }

    /**
     * Retrieves the specified hashtable value from the filter
     * 
     * @param aFilterIdent The key for the filter setting to retrieve
     * @return The value of the filter setting
     */
    @SuppressWarnings("unchecked")
    protected synchronized Hashtable getFilterHashtableValue(String aFilterIdent)
    {
        // Null when the key is absent.
        if ((getFilter() == null) || (!getFilter().containsKey(aFilterIdent)))
        {
            return null;
        }

        return (Hashtable) getFilter().get(aFilterIdent);
    }

    /**
     * @see com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel#SetFilter(java.lang.Object)
     */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized void SetFilter(Object aFilter) throws FE_EWrongDataType
    {
        // Null is accepted and clears the filter. Any other non-Hashtable value is rejected before
        // the current table is touched.
        if (aFilter != null)
        {
            if (!(aFilter instanceof Hashtable))
            {
                throw new FE_EWrongDataType("I need a hashtable", "Product");
            }
        }

        // Keeps the given table itself, so later changes to it by the caller show up in this
        // model.
        iFilter = (Hashtable<String, Object>) aFilter;
        // Listeners are notified only after the new table is in place.
        fireFilterChange();
    }

    /**
     * Is called by the filter dialog when the selection data for this model has been updated on the database
     * 
     * @param aData The new updated selection data. The structure is the same as in {@link BSFilterModel#GetSelectionData}
     */
    @Override
    public void RefreshSelectionData(Object aData)
    {
    }

    /**
     * Returns the data for which some items can be selected from a certain category for each filter criterium. Example for the product category
     * filters this would be a list of available product categories.
     * 
     * @return The relevant selection data.
     */
    @Override
    public Object GetSelectionData()
    {
        // A new empty table on each call.
        return new Hashtable<String, Object>();
    }
}
