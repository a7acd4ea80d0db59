/*
 * Supplies the ticket filter templates, built from the frame context once and cached.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;

import java.util.List;

public class TGFS_TPilotPlugInTEFilterProvider
        extends PL_TDefaultFilterProvider
{
    /**
     * Null until the first call to getTemplates; after that it holds the cached array.
     */
    private BG_TTemplate[] mTemplates;

    public TGFS_TPilotPlugInTEFilterProvider()
    {
        super("tickets");
    }


    public BG_TTemplate[] getTemplates()
    {
        if (mTemplates == null)
        {
            // The list is converted to an array once. Later calls return the same array even if
            // the context's templates change.
            final List templates = TGFS_TTicketFilter.getTemplates(getFrameContext());
            final BG_TTemplate[] array = new BG_TTemplate[templates.size()];
            templates.toArray(array);
            mTemplates = array;
        }
        return mTemplates;
    }
}
