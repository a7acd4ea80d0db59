/*
 * Contract for turning one rule on a column into a filter object.
 */
package com.ralletor.bg.core.server.ui.filter.filterfactory;

import com.dorviza.core.predicate.BG_IRule;

public interface FF_IRuleConverter
{
	public Object createFilter(String localTable, String columnName, BG_IRule rule);
}
