package com.ralletor.bg.core.server.filter.hql;

import com.dorviza.core.predicate.BG_IRule;

/**
 * Represents a BG_IRule to filter converter.
 * 
 */
public interface HQL_IRuleConverter
{
  /**
   * Creates a filter for a selection of a table.
   * @param aliasTableName alias of the table on which the filter is applied.
   * @param attributeName the name of the attribute to test.
   * @param rule the <code>BG_IRule</code> to execute over the attribute.
   * @param parameters HQL query parameters which should be embedded in the returned query.
   * @param context HQL query context with informations 
   * @return A not <code>null</code> nor empty string representing the HQL query on success else <code>null</code>in case of error.
   */
	String createFilter(String aliasTableName, String attributeName, BG_IRule rule, HQL_TParameters parameters, HQL_TQueryContext context);
}
