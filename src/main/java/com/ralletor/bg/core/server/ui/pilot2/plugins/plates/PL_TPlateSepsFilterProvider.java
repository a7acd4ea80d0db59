/*
 * Supplies filter templates for the "flexoplates" provider, copying the list from
 * PL_TPlateSepsFilter into an array on first request and caching it.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.plates;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;

import java.util.List;

public class PL_TPlateSepsFilterProvider extends PL_TDefaultFilterProvider
{
  private BG_TTemplate []                mTemplates;
  
  public PL_TPlateSepsFilterProvider()
  {
    super( "flexoplates" );
  }
  
  @Override
  public BG_TTemplate [] getTemplates()
  {
    // Filled only on the first call; later calls return the same array, so later changes to the
    // source list do not show.
    if ( mTemplates == null )
    {
      final List<BG_TTemplate> lList = PL_TPlateSepsFilter.getTemplates();
      mTemplates = new BG_TTemplate[ lList.size() ];
      lList.toArray( mTemplates );
    }
    
    return mTemplates;
  }
}
