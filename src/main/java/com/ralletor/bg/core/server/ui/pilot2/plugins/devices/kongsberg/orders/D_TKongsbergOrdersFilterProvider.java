/*
 * Provides the "kongsbergorders" filter provider with its templates, which come from the order
 * filter's template list.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.orders;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;

import java.util.List;

public class D_TKongsbergOrdersFilterProvider extends PL_TDefaultFilterProvider  {

	private BG_TTemplate[] mTemplates;
	public D_TKongsbergOrdersFilterProvider() {
		super("kongsbergorders");
	}
	@Override
	public BG_TTemplate[] getTemplates() {
		// Built on the first call and cached. Later calls return the same array, and toArray
		// copies the list, so later changes to the list are not seen.
		if(mTemplates == null) {
			List<BG_TTemplate> templateList = D_TKongsbergOrdersFilter.getTemplates();
			BG_TTemplate[] templateArray = new BG_TTemplate[templateList.size()];
			templateList.toArray(templateArray);
			mTemplates = templateArray;
		}
		return mTemplates;
	}

}
