/*
 * Exposes the filter templates and relationships of the cloudproducts filter set by delegating to
 * static methods of CL_TProductsFilter, converting the template list into the array form the
 * provider methods return.
 */
package com.ralletor.bg.core.server.products.cloud.ui;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;

import java.util.List;

public class CL_TProductsFilterProvider extends PL_TDefaultFilterProvider
{
	public CL_TProductsFilterProvider()
	{
		super("cloudproducts");
	}

	public BG_TTemplate[] getTemplates()
	{
		List< BG_TTemplate > list = CL_TProductsFilter.getTemplates();
		// Sizing the array to the list length lets toArray fill this array instead of allocating a
		// new one.
		BG_TTemplate[] templates = new BG_TTemplate[ list.size() ];
		list.toArray( templates );
		return templates;
	}

	public BG_TRelationship[] getRelationships()
	{
		return CL_TProductsFilter.getRelationships();
	}
}
