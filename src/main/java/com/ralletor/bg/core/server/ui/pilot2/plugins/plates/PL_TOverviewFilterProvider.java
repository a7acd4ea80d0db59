/*
 * Supplies the filter templates for the "platesoverview" provider, building them once from
 * PL_TOverviewFilter with the frame context and caching the array.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.plates;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;

import java.util.List;

public class PL_TOverviewFilterProvider extends PL_TDefaultFilterProvider
{
   private BG_TTemplate[] mTemplates;   
   
   public PL_TOverviewFilterProvider()
   {
      super("platesoverview");
   }

   public BG_TTemplate[] getTemplates()
   {
      // The first call fills the cache; later calls return that same array without asking the
      // frame context again.
      if(mTemplates == null)
      {
         List list = PL_TOverviewFilter.getTemplates(getFrameContext());
         BG_TTemplate[] arr = new BG_TTemplate[list.size()];
         list.toArray(arr);
         mTemplates = arr;
      }
      return mTemplates;
   }
}
