/*
 * Serves the filter templates and relationships defined by D_TCDIQueueFilter, under the key given
 * to the base class.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.timeline;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.D_TCDIQueueFilter;

import java.util.List;

public class D_TCDITimelineFilterProvider extends PL_TDefaultFilterProvider
{
  private BG_TTemplate[] mTemplates;

  public D_TCDITimelineFilterProvider()
  {
    super("exposerqueues");
  }

  public BG_TTemplate[] getTemplates() {
    // The array is built on the first call and then cached, so every later caller gets the same
    // array and never sees later changes to the filter's list.
    if (this.mTemplates == null) {
      List list = D_TCDIQueueFilter.getTemplates();
      this.mTemplates = new BG_TTemplate[list.size()];
      list.toArray(this.mTemplates);
    }
    return this.mTemplates;
  }

  /**
   * Not cached: each call asks D_TCDIQueueFilter again.
   */
  public BG_TRelationship[] getRelationships() {
    return D_TCDIQueueFilter.getRelationships();
  }
}
