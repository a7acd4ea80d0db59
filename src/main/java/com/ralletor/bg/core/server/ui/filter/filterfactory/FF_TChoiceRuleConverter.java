/*
 * Turns a choice rule into an equality filter on the given column and table, or returns null when
 * no choice is set, which the factory then drops.
 */
package com.ralletor.bg.core.server.ui.filter.filterfactory;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TChoiceRule;

public class FF_TChoiceRuleConverter implements FF_IRuleConverter
{
  @Override
  public DB_TFilter createFilter(String tableName, String columnName, BG_IRule rule)
  {
    // Any rule that is not a BG_TChoiceRule makes this cast throw.
    BG_TChoiceRule choiceRule = (BG_TChoiceRule) rule;
    if (choiceRule.getChoice() == null)
    {
      return null;
    }
    DB_TFilter filter = new DB_TFilter(columnName, " = ", choiceRule.getChoice());
    filter.SetTableName(tableName);
    return filter;
  }
}
