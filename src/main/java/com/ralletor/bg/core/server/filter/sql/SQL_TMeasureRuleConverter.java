/*
 * Converts a measure rule into a numeric filter on a column stored in one fixed unit. The rule's
 * measure is converted to that unit, then compared with =, <, > or a between on start and end. A
 * missing measure, or one that cannot be converted to the unit, yields null so the condition is
 * left out.
 */
package com.ralletor.bg.core.server.filter.sql;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TMeasureRule;

public class SQL_TMeasureRuleConverter implements SQL_IRuleConverter {
  private Unit mUnit;

  public SQL_TMeasureRuleConverter(Unit unit) {
    mUnit = unit;
  }

  @Override
  public Object createFilter(String tableName, String columnName, BG_IRule rule) {
    BG_TMeasureRule measureRule = (BG_TMeasureRule) rule;
    Measure value = measureRule.getMeasure();
    if (value == null) {
      return null;
    }
    if (!value.canConvert(mUnit)) {
      return null;
    }
    // Only the converted number is compared, so a rule entered in another convertible unit still
    // matches the stored values.
    Measure newValue = value.convert(mUnit);

    DB_TFilter filter = null;
    switch (measureRule.getOperator()) {
      case EQUALS:
        filter = new DB_TFilter(columnName, " = ", Double.valueOf(newValue.getValue()));
        break;
      case LESS_THAN:
        filter = new DB_TFilter(columnName, " < ", Double.valueOf(newValue.getValue()));
        break;
      case GREATER_THAN:
        filter = new DB_TFilter(columnName, " > ", Double.valueOf(newValue.getValue()));
        break;
      case BETWEEN:
        value = measureRule.getEndMeasure();
        if (value == null) {
          return null;
        }
        if (!value.canConvert(mUnit)) {
          return null;
        }
        Measure newEndValue = value.convert(mUnit);
        // BI takes a two-element array of start and end, both expressed in the converter's unit.
        Object[] mValue = new Object[] { newValue.getValue(), newEndValue.getValue() };
        filter = new DB_TFilter(columnName, "BI", mValue);
        break;
    }
    filter.SetTableName(tableName);
    return filter;
  }
}
