/*
 * Provides a filter provider keyed "tablequeues" whose templates come from the Kongsberg queue
 * filter and are loaded once, then cached for later calls.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.timeline;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.D_TKongsbergQueueFilter;

import java.util.List;

public class D_TKongsbergTimelineFilterProvider extends PL_TDefaultFilterProvider
{
    private BG_TTemplate[] mTemplates = null;

    public D_TKongsbergTimelineFilterProvider()
    {
        super("tablequeues");
    }

    public BG_TTemplate[] getTemplates()
    {
        // Filled on the first call only; every later call returns the same array instance.
        if (mTemplates == null)
        {
            // Load default queue templates.
            List templates = D_TKongsbergQueueFilter.getTemplates();

            // Convert to array.
            mTemplates = new BG_TTemplate[templates.size()];
            // The array is sized to the list, so toArray fills it in place.
            templates.toArray(mTemplates);
        }

        return mTemplates;
    }
}
