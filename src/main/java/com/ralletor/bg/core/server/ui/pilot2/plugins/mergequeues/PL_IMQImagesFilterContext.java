package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues;

import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TQEntryWrapper;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

/**
 * Supplies per-queue image filtering for the mergequeue panel: an optional database filter set
 * plus a per-entry include check, both applied when loading images.
 */
public interface PL_IMQImagesFilterContext
{
    /**
     * @return The (display) name of the mergequeue.
     */
    public String getQueueName();

    /**
     * Return the filters that should be used to fetch the images with. If not <code>null</code> then this set will be
     * used to filter the images to load in combination with an additional check returned by {@link #include(MQ_TQEntryWrapper)}.
     * 
     * @return The filters to use or <code>null</code> to only apply the checking via
     *         {@link #include(MQ_TQEntryWrapper)}.
     */
    public DB_TFilterSet createFilterSet();

    /**
     * Method used to filter out images that should <strong>NOT</strong> be displayed in the mergequeue panel.
     * 
     * @param inQueueEntry The entry to check.
     * @return True if the entry needs to be displayed, false otherwise.
     */
    public boolean include(MQ_TQEntryWrapper inQueueEntry);
}
