/*
 * Maps a compound choice rule to a single equality filter when there is one choice, or to a filter
 * set that ORs one equality filter per choice; null or empty choices yield null.
 */
package com.ralletor.bg.core.server.filter.sql;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;

public class SQL_TCompoundChoiceRuleConverter implements SQL_IRuleConverter {
  @Override
  public Object createFilter(String tableName, String columnName, BG_IRule rule) {
    BG_TCompoundChoiceRule compoundChoiceRule = (BG_TCompoundChoiceRule) rule;
    Object[] choices = compoundChoiceRule.getChoices();
    if (choices == null || choices.length == 0) {
      return null;
    }
    if (choices.length == 1) {
      DB_TFilter filter = new DB_TFilter(columnName, " = ", choices[0]);
      filter.SetTableName(tableName);
      return filter;
    } else {
      DB_TFilterSet filterSet = new DB_TFilterSet();
      for (Object object : choices) {
        DB_TFilter filter = new DB_TFilter(columnName, " = ", object);
        filter.SetTableName(tableName);
        filterSet.Add(filter);
      }
      // n filters need n-1 connectors, so three choices get two AddOr calls, matching a = 1 or a =
      // 2 or a = 3.
      for (int i = 1; i < choices.length; i++) {
        filterSet.AddOr();
      }
      return filterSet;
    }
  }
}
