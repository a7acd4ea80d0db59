package com.ralletor.bg.core.server.products.bs.ui.filter;

import java.util.Hashtable;

/**
 * The filter model for the filter BSFilterStatus.
 */
public class BSFilterStatusModel extends BSFilterModel {

    /**
     * Passed to the base constructor as the name of this model.
     */
    public static final String FILTER_NAME = "BSFilterStatus";
    
    /**
     * Keys under which each filter value is stored. BSFilterStatus.hashToProductFilter reads them
     * back with fixed types: String for value, user and notes, Integer for type, and Hashtable for
     * the date. A setter that stores another type under one of these keys makes that cast fail.
     */
    public static final String FILTER_STATUS_VALUE = "StatusValue";
    public static final String FILTER_STATUS_USER = "StatusUser";
    public static final String FILTER_STATUS_NOTES = "StatusNotes";
    public static final String FILTER_STATUS_TYPE = "StatusType";
    public static final String FILTER_DATE = "Date";

    /**
     * Constructor.
     */
    public BSFilterStatusModel() {
        super(FILTER_NAME);
    }

    /**
     * @see com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel#IsValueFiltered(Object)
     */
    public boolean IsValueFiltered(Object aValue) {
        return false;
    }
    
    /**
     * Sets the string filter value with the given name.
     * A single space is stored as no value.
     * 
     * @param aValue The new value of the filter.
     */
    public void setStatusValue(String aValue) {
        // Comparing against the literal lets a null aValue through without a NullPointerException.
        // A null is stored as null, the same as a single space.
        setFilterStringValue(FILTER_STATUS_VALUE, " ".equals(aValue) ? null : aValue);
    }

    /**
     * Sets the string filter value with the given name.
     * 
     * @param aValue The new value of the filter.
     */
    public void setStatusUser(String aValue) {
        setFilterStringValue(FILTER_STATUS_USER, aValue);
    }

    /**
     * Sets the string filter value with the given name.
     * 
     * @param aValue The new value of the filter.
     */
    public void setStatusNotes(String aValue) {
        setFilterStringValue(FILTER_STATUS_NOTES, aValue);
    }

    /**
     * Sets the integer filter value with the given name.
     * 
     * @param aValue The new value of the filter.
     */
    public void setStatusType(int aValue) {
        // Save writes only 0 or 1. hashToProductFilter treats 1 as at least one and any other
        // value as all.
        setFilterIntegerValue(FILTER_STATUS_TYPE, aValue);
    }

    /**
     * Sets the hashtable value with the given name.
     * 
     * @param aValue The new value of the filter.
     */
    public void setDateDescription(Hashtable aValue) {
        // Save fills this from the date selector. hashToProductFilter reads its "Val", "Date1" and
        // "Date2" entries, so the hashtable must keep those keys.
        setFilterHashtableValue(FILTER_DATE, aValue);
    }
    
    /**
     * Returns the string filter value with the given name.
     */
    public String getStatusValue() {
        return getFilterStringValue(FILTER_STATUS_VALUE);
    }
    
    /**
     * Returns the string filter value with the given name.
     */
    public String getStatusUser() {
        return getFilterStringValue(FILTER_STATUS_USER);
    }
    
    /**
     * Returns the string filter value with the given name.
     */
    public String getStatusNotes() {
        return getFilterStringValue(FILTER_STATUS_NOTES);
    }
    
    /**
     * Returns the integer filter value with the given name.
     */
    public int getStatusType() {
        return getFilterIntegerValue(FILTER_STATUS_TYPE);
    }
    
    /**
     * Returns the hashtable filter value with the given name.
     */
    public Hashtable getDateDescription() {
        return getFilterHashtableValue(FILTER_DATE);
    }
}
