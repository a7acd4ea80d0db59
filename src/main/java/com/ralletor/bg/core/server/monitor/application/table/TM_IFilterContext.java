package com.ralletor.bg.core.server.monitor.application.table;

import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

/**
 * The context to apply filtering
 */
public interface TM_IFilterContext
{
    public DB_TFilterSet getFilterSet();

    /**
     * If true subtasks should always be visible
     */
    public boolean showSubTasks();
    
    public short[] getSorting();
    /**
     * True when aTask matches this context and passes the filter.
     */
    public boolean isFiltered(Object aTask);
}
