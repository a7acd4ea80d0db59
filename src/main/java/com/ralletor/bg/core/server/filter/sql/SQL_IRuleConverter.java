package com.ralletor.bg.core.server.filter.sql;

import com.dorviza.core.predicate.BG_IRule;

/**
 * Turns one rule into a DB_TFilter or DB_TFilterSet on a table column.
 */
public interface SQL_IRuleConverter {

  /**
   * Called for each rule to create the filter.
   *
   * @param tableName
   * @param columnName
   * @param rule
   *
   * @return a filter, filterset, or null if no filter could be created for the given rule.
   */
  public Object createFilter(String tableName, String columnName, BG_IRule rule);
}
