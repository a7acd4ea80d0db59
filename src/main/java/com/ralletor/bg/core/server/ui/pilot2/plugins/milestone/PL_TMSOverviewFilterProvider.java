/*
 * Supplies the filter templates and relationships for the milestone overview filter, registered
 * under the key passed to the parent constructor. Both come from PL_TJobOverviewFilter; templates
 * are copied into an array once and cached.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.filters.PL_TJobOverviewFilter;

import java.util.List;

/**
 * This provider returns the templates and relationships for the MSOverviewFilter
 */
public class PL_TMSOverviewFilterProvider extends PL_TDefaultFilterProvider
{
  /**
   * Null until the first getTemplates call fills it.
   */
  private BG_TTemplate[] mTemplates;

  public PL_TMSOverviewFilterProvider()
  {
    super("msoverview");
  }

  public BG_TTemplate[] getTemplates()
  {
    if(mTemplates == null){
      // After the first call the same cached array is returned, so later changes to the source
      // list are not seen.
      List templates = PL_TJobOverviewFilter.getTemplates();
      BG_TTemplate[] templatesArray = new BG_TTemplate[templates.size()];
      templates.toArray(templatesArray);
      mTemplates = templatesArray;
    }
    return mTemplates;
  }

  public BG_TRelationship[] getRelationships()
  {
    // Delegates on every call with no caching.
    return PL_TJobOverviewFilter.getRelationships();
  }



}
