/*
 * Callback that FE_TFilterModel invokes separately for filter changes and for data changes.
 */
package com.ralletor.bg.core.server.ui.filter.filtereditor;

public interface FE_IChangeListener
{
    public void FilterChange();
    public void DataChange();
}
