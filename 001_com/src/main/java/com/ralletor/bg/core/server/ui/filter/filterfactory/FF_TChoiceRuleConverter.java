/*
 * Turns a single-choice rule into one equality filter on the given column, with the given table
 * name set on it.
 */
package com.ralletor.bg.core.server.ui.filter.filterfactory;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TChoiceRule;

public class FF_TChoiceRuleConverter implements FF_IRuleConverter
{
	@Override
	public DB_TFilter createFilter(String localTable, String columnName, BG_IRule rule)
	{
		BG_TChoiceRule choiceRule = (BG_TChoiceRule)rule;
		// A null choice produces no filter at all, so the caller gets null instead of a comparison
		// against null.
		if ( choiceRule.getChoice() == null)
			return null;
		
		DB_TFilter filter = new DB_TFilter(columnName, " = ", (Object)choiceRule.getChoice());
		filter.SetTableName(localTable);
		return filter;
	}
	
}
