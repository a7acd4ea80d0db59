/*
 * Provides the merge-queue image filter templates under the "mergequeues" key, copying the list
 * from PL_TMQImagesFilter.getTemplates into an array on each call.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;

import java.util.List;

public class PL_TMQImagesFilterProvider extends PL_TDefaultFilterProvider
{
	public PL_TMQImagesFilterProvider()
    {
		super( "mergequeues" );
	}

    @Override
    public BG_TTemplate[] getTemplates()
    {
        final List<BG_TTemplate> aTemplates = PL_TMQImagesFilter.getTemplates();
        final BG_TTemplate[] aAttributes = new BG_TTemplate[ aTemplates.size() ];
        aTemplates.toArray( aAttributes );

        return aAttributes;
    }
}
