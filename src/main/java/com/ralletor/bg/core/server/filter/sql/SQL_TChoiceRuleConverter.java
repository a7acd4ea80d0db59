/*
 * Maps a choice rule to one equality filter on the given table and column; a rule without a choice
 * yields null, so no condition is added.
 */
package com.ralletor.bg.core.server.filter.sql;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TChoiceRule;

public class SQL_TChoiceRuleConverter implements SQL_IRuleConverter {
  @Override
  public DB_TFilter createFilter(String tableName, String columnName, BG_IRule rule) {
    BG_TChoiceRule choiceRule = (BG_TChoiceRule) rule;
    if (choiceRule.getChoice() == null) {
      return null;
    }
    DB_TFilter filter = new DB_TFilter(columnName, " = ", choiceRule.getChoice());
    filter.SetTableName(tableName);
    return filter;
  }
}
