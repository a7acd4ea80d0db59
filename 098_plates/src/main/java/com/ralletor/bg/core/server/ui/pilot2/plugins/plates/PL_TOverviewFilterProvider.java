package com.ralletor.bg.core.server.ui.pilot2.plugins.plates;

import com.ralletor.bg.core.server.ui.pilot2.filters.PL_IFilterProvider;

public class PL_TOverviewFilterProvider extends PL_IFilterProvider
{
    /**
     * The key under which this filter provider is looked up.
     */
    public String getKey()
    {
        return "platesoverview";
    }
}
