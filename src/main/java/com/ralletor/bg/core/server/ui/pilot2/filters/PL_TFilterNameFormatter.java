package com.ralletor.bg.core.server.ui.pilot2.filters;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;

/**
 * This formatter returns the name of a filter as string to display in cells.
 * <br>
 * This class implements {@link BG_IFormatter} to format {@link PL_TFilter} in the first column.
 */
public class PL_TFilterNameFormatter implements BG_IFormatter<PL_TFilter>
{
    public PL_TFilterNameFormatter()
    {
    }

    /**
     * Returns the name unchanged. The name column also sorts on this value through
     * BG_TTextComparator.
     */
    @Override
    public String getString(PL_TFilter object)
    {
        return object.getName();
    }
}
