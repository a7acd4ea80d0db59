package com.ralletor.bg.core.server.ui.filter.filterfactory;

import com.ralletor.bg.core.server.filter.sql.SQL_TDateRuleConverter;
import com.dorviza.core.predicate.BG_IRule;

/**
 * The default {@code BG_TDateRule} converter: a filter on a date column, built as the query
 * builder of the task manager builds it (SQL_TDateRuleConverter).
 */
public class FF_TDateRuleConverter implements FF_IRuleConverter
{
	private final SQL_TDateRuleConverter mConverter = new SQL_TDateRuleConverter();

	@Override
	public Object createFilter(String localTable, String columnName, BG_IRule rule)
	{
		return mConverter.createFilter(localTable, columnName, rule);
	}
}
