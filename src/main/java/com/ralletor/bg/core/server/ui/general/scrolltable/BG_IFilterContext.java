package com.ralletor.bg.core.server.ui.general.scrolltable;

import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;

/**
 * A filter context is a filter which additionally has a filter set.
 *
 * @param <T> Element to be filtered.
 */
public interface BG_IFilterContext<T> extends BG_IFilter<T>
{
    /**
     * Returns the filter set.
     * 
     * @return the filter set.
     */
    public DB_TFilterSet getFilterSet();
}
