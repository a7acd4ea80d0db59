/*
 * Supplies filter templates and relationships under the "cloudjobs" key by delegating to static
 * methods of PL_TCloudJobsFilter, converting the template list to an array.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.cloudjobs;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;

import java.util.List;

public class PL_TCloudJobsFilterProvider extends PL_TDefaultFilterProvider {

	public PL_TCloudJobsFilterProvider() {
		super("cloudjobs");
	}

	@Override
	public BG_TTemplate[] getTemplates() {
		List<BG_TTemplate> lTemplates = PL_TCloudJobsFilter.getTemplates();

		// An array sized exactly to the list lets toArray fill it in place, so this same array is
		// returned.
		BG_TTemplate[] lTemplatesArray = new BG_TTemplate[lTemplates.size()];
		lTemplates.toArray(lTemplatesArray);
		return lTemplatesArray;
	}

	@Override
	public BG_TRelationship[] getRelationships() {
		return PL_TCloudJobsFilter.getRelationships();
	}

}
