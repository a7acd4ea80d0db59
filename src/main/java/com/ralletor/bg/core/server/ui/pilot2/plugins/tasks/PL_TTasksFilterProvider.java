package com.ralletor.bg.core.server.ui.pilot2.plugins.tasks;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;

import java.util.List;

/**
 * Provides a tasklist filter.
 */
public class PL_TTasksFilterProvider extends PL_TDefaultFilterProvider
{
   public PL_TTasksFilterProvider()
   {
      super("tasks");
   }
   
   /**
    * Gets the filter templates, creating them on first use.
    * @return the templates that are used by the filter
    */
   @Override
   public BG_TTemplate[] getTemplates()
   {
      // After the first call the same array is always returned, so the templates reflect the
      // resources available at that time.
      if (mTemplates == null)
      {
         // built lazily, because the frame context is needed to acquire the resource provider
         List theList = PL_TTasksFilter.getTemplates(getFrameContext());
         BG_TTemplate[] rrval = new BG_TTemplate[theList.size()];
         theList.toArray(rrval);
         mTemplates = rrval;
      }
      return mTemplates;
   }
   
   /**
    * The list of templates for this filter.
    */
   private BG_TTemplate[] mTemplates;
}
