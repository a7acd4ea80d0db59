/*
 * Filter provider registered as "bsproducts". It takes its templates and relationships from
 * BSProductFilter, and the templates are looked up through the element server proxy of the frame
 * context.
 */
package com.ralletor.bg.core.server.products.bs.ui;

import com.ralletor.bg.core.server.products.bs.ui.filter.BSProductFilter;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;

import java.util.List;

public class BSProductsPLFilterProvider extends PL_TDefaultFilterProvider {

	public BSProductsPLFilterProvider() {
		super("bsproducts");
	}

	@Override
	public BG_TTemplate[] getTemplates() {
		List<BG_TTemplate> list = BSProductFilter
				.getTemplates(getFrameContext().GetProxyProvider()
						.GetElemServerProxy());
		// The list is copied into an array of exactly its size.
		BG_TTemplate[] templates = new BG_TTemplate[list.size()];
		list.toArray(templates);
		return templates;
	}

	@Override
	public BG_TRelationship[] getRelationships() {
		return BSProductFilter.getRelationships();
	}
}
