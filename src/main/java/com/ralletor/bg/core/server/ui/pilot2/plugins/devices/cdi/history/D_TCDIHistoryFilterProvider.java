/*
 * Hands the templates and relationships defined in D_TCDIHistoryFilter to the default filter
 * provider, whose constructor receives "mergedplates".
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.history;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;

import java.util.List;

public class D_TCDIHistoryFilterProvider extends PL_TDefaultFilterProvider {

	public D_TCDIHistoryFilterProvider() {
		super("mergedplates");
	}

	/**
	 * @see com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider#getTemplates()
	 */
	@Override
	public BG_TTemplate[] getTemplates() {
		List<BG_TTemplate> templates = D_TCDIHistoryFilter.getTemplates();
		// The array is sized to the list, so toArray fills it in place with one slot per template;
		// an empty list yields an empty array.
		BG_TTemplate[] temp = new BG_TTemplate[templates.size()];
		templates.toArray(temp);
		return temp;
	}

	/**
	 * @see com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider#getRelationships()
	 */
	@Override
	public BG_TRelationship[] getRelationships() {
		// Passes through the filter's own array without copying it.
		return D_TCDIHistoryFilter.getRelationships();
	}
}
