package com.ralletor.bg.core.server.ui.general.pagination;

/**
 * Implementations return -1 rather than throwing when the value is not shown. -1 is the only
 * not-found value.
 */
public interface BG_IScrollRowProvider<T>
{
    /**
     * Returns the row of the given value in the table or tree. This method
     * usually is invoked to find the row for the object that is selected
     * or highlighted.
     *
     * @param aValue the object to find
     * @return the row in the view or {@code -1} when not found
     */
    public int getRow(T aValue);
}
