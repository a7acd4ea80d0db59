/*
 * Supplies the gang-run job filter templates to the shared filter provider under the gangruns key,
 * turning the list from PL_TGRJobsFilter.getTemplates into the array this override returns.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;

import java.util.List;

public class PL_TGRJobsFilterProvider extends PL_TDefaultFilterProvider {
	
	public PL_TGRJobsFilterProvider() {
		super("gangruns");
	}
	
	@Override
	public BG_TTemplate[] getTemplates() {
        List<BG_TTemplate> templates = PL_TGRJobsFilter.getTemplates();
        BG_TTemplate[] templateArray = new BG_TTemplate[templates.size()];
        templates.toArray(templateArray);
        return templateArray;
	}	
}
