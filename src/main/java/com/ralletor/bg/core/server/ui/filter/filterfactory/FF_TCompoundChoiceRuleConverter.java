/*
 * Turns a multi-choice rule into equality filters on one column: null for no choices, a bare
 * filter for one choice, otherwise a set of filters joined by OR.
 */
package com.ralletor.bg.core.server.ui.filter.filterfactory;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;

public class FF_TCompoundChoiceRuleConverter implements FF_IRuleConverter
{
	@Override
	public Object createFilter(String localTable, String columnName, BG_IRule rule)
	{
		BG_TCompoundChoiceRule choiceRule = (BG_TCompoundChoiceRule)rule;
		Object[] choices = choiceRule.getChoices();
		if ( choices == null || choices.length == 0)
			return null;
		
		// A single choice gives a plain filter, not a one-member set.
		if (choices.length == 1)
		{
			DB_TFilter filter = new DB_TFilter(columnName, " = ", choices[0]);
			filter.SetTableName(localTable);
			return filter;
		}
		
		DB_TFilterSet set = new DB_TFilterSet();
		for (Object choice : choices)
		{
			DB_TFilter filter = new DB_TFilter(columnName, " = ", choice);
			filter.SetTableName(localTable);
			set.Add( filter );
		}
		
		// A set of n filters needs n-1 OR joins, so three choices add two.
		for (int i = 1; i < choices.length; i++)
		{
			set.AddOr();
		}
		
		return set;
	}
	
}
