/*
 * Builds an HQL condition that compares a measure attribute with the rule's measure, after
 * converting that measure into the unit given at construction. The converted values are added to
 * parameters and referenced by the names that parameters.add returns.
 */
package com.ralletor.bg.core.server.filter.hql;

import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TMeasureRule;

public class HQL_TMeasureRuleConverter implements HQL_IRuleConverter
{
  private Unit mUnit;
  
  public HQL_TMeasureRuleConverter(Unit unit)
  {
    mUnit = unit;
  }
  
  @Override
  public String createFilter(String alias, String attribute, BG_IRule rule, HQL_TParameters parameters, HQL_TQueryContext queryContext)
  {
    BG_TMeasureRule measureRule = (BG_TMeasureRule)rule;
    
    Measure m = measureRule.getMeasure();
    if (m == null)
      return null;
    
    // A missing measure, or one that cannot be converted to the unit, yields null, so the rule
    // adds no condition and no parameter.
    if (!m.canConvert(mUnit))
      return null;
    
    Measure mConverted = m.convert(mUnit);
    switch (measureRule.getOperator())
    {
      case EQUALS:
        return alias + "." + attribute + " = :" + parameters.add(mConverted.getValue());
        
      case LESS_THAN:
        return alias + "." + attribute + " < :" + parameters.add(mConverted.getValue());
        
      case GREATER_THAN:
        return alias + "." + attribute + " > :" + parameters.add(mConverted.getValue());
        
      case BETWEEN:
        {
          Measure m2 = measureRule.getEndMeasure();
          if (m2 == null)
            return null;
          
          if (!m2.canConvert(mUnit))
            return null;
          
          Measure m2Converted = m2.convert(mUnit);
          
          // BETWEEN is inclusive at both ends and adds two parameters, start first and then end,
          // giving alias.attr >= :n1 and alias.attr <= :n2, where n1 and n2 are the names
          // parameters.add returned.
          return alias + "." + attribute + " >= :" + parameters.add(mConverted.getValue()) + " and " + alias + "." + attribute + " <= :" + parameters.add(m2Converted.getValue());
        }
        
      default:
        return null;
    }
  }
}
