package com.ralletor.bg.core.server.ui.pilot2.plugins.patchqueue;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PQ_TQEntryWrapper;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

/**
 * Lets the table model decide whether an entry announced as created belongs in the filtered view.
 */
public interface PL_IPQImagesFilterContext {

  /**
   * Tells whether the given patch queue entry passes the current filter.
   */
  public boolean include(PQ_TQEntryWrapper entry);

  /**
   * Creates the filter set used to query the patch queue images.
   */
  public DB_TFilterSet createFilterSet();
}
