/*
 * Builds the exists subquery that ties a collection's rows to the outer main-table alias and
 * applies the inner criteria.
 */
package com.ralletor.bg.core.server.filter.hql;

/**
 * Default implementation of HQL_IExistsPredicateConverter
 *
 */
public class HQL_TExistsPredicateConverter implements HQL_IExistsPredicateConverter
{

  public String createFilter(String tableName, String collection, String criteria)
  {
    String aliasCollection = HQL_TAliases.get(collection);
    // For "CjmJob" and "CjmJob.Levels" the link is "cjmJob.levels.cjmJob.id = cjmJob.id".
    String link = aliasCollection + "." + HQL_TAliases.get(tableName) + ".id = " +  HQL_TAliases.get(tableName) + ".id";
    return "exists (select " + aliasCollection + ".id from " + collection + " " + aliasCollection + " where " + link + " and " + criteria + ")";
  }
}
