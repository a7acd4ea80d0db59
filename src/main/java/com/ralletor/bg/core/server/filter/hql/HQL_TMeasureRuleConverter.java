/*
 * Turns a measure rule into an HQL condition after converting the rule's value, and for BETWEEN
 * its end value, into one fixed unit chosen at construction.
 */
package com.ralletor.bg.core.server.filter.hql;

import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TMeasureRule;

/**
 * Convert a BG_TMeasureRule to a HQL query.
 * 
 */
public class HQL_TMeasureRuleConverter implements HQL_IRuleConverter
{
  /**
   * Target unit for every comparison; rule values are converted to it before being stored as
   * parameters.
   */
  private Unit mUnit;
  
  public HQL_TMeasureRuleConverter(Unit unit)
  {
    mUnit = unit;
  }
  
	public String createFilter(String tableName, String attributeName, BG_IRule rule, HQL_TParameters parameters, HQL_TQueryContext context)
  {
    // The cast assumes the caller passes a BG_TMeasureRule.
    BG_TMeasureRule measureRule = (BG_TMeasureRule)rule;
    Measure value = measureRule.getMeasure();
    
    if(value == null)
      return null;
    
    // A missing value or one that cannot be expressed in the target unit gives no condition.
    if(value.canConvert(mUnit) == false)
      return null;
    
    value = value.convert(mUnit);
    
    switch(measureRule.getOperator())
    {
      case EQUALS:
        return tableName + "." + attributeName + " = :" + parameters.add(value.getValue());
      case LESS_THAN:
        return tableName + "." + attributeName + " < :" + parameters.add(value.getValue());
      case GREATER_THAN:
        return tableName + "." + attributeName + " > :" + parameters.add(value.getValue());
      case BETWEEN:
      {
        Measure endValue = measureRule.getEndMeasure();
        if(endValue == null)
          return null;
        if(endValue.canConvert(mUnit) == false)
          return null;
        endValue = endValue.convert(mUnit);

        // Both bounds are inclusive; when start and end convert to equal values, parameters.add
        // returns the same name for both.
        return tableName + "." + attributeName + " >= :" + parameters.add(value.getValue()) + " and " + tableName + "." + attributeName + " <= :" + parameters.add(endValue.getValue());
      }
    }
    
    return null;
  }
}
