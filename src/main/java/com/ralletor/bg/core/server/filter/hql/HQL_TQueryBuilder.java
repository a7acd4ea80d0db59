package com.ralletor.bg.core.server.filter.hql;

import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TExistsPredicate;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * HQL query builder. This class should be able to transform any predicate to an HQL query for any object model except
 * for rules based on measure and time. In the latest case, the internal structure of the object model should be known
 * since the kind of measure should be previously determined and the specific time rule converter above this converter
 * should know if it should convert the time/date to a specific time/date format eg: basic milisecond timestamp.
 * 
 */
public final class HQL_TQueryBuilder
{
  private String mDefaultTableName;
  private Map<Class<? extends BG_IRule>, HQL_IRuleConverter> mDefaultConverters;
  private Map<String, HQL_IRuleConverter> mConverters;
  private HQL_IExistsPredicateConverter mDefaultExistsPredicateConverter;
  private Map<String, HQL_IExistsPredicateConverter> mExistsPredicateConverters;
  
  /**
   * Creates a builder for the main table specified and installs the default rule converters.
   * @param defaultTableName name of the main table queried.
   */
  public HQL_TQueryBuilder(String defaultTableName)
  {
    mDefaultTableName = defaultTableName;
    mDefaultConverters = new HashMap<Class<? extends BG_IRule>, HQL_IRuleConverter>();
    mConverters = new HashMap<String, HQL_IRuleConverter>();
    mDefaultExistsPredicateConverter = new HQL_TExistsPredicateConverter();
    mExistsPredicateConverters = new HashMap<String, HQL_IExistsPredicateConverter>();

    setConverter(BG_TStringRule.class, new HQL_TStringRuleConverter());
    setConverter(BG_TDateRule.class, new HQL_TDateRuleConverter());
    setConverter(BG_TMeasureRule.class, new HQL_TMeasureRuleConverter(new Unit()));
  }
  
  /**
   * Sets the rule to HQL query converter for the type of rules specified.
   * @param dataType a <code>BG_IRule</code> or specialized rule type which belong to this converter domain. It's not applied to the derive rule classes
   * so <code>BG_TStringRule</code> should be different than a <code>BG_TEditableStringRule</code> if this class should manage all the strings.
   * @param converter a <code>HQL_IRuleConverter</code> which should convert the rule to an HQL query.
   */
  public void setConverter(Class<? extends BG_IRule> dataType, HQL_IRuleConverter converter)
  {
    mDefaultConverters.put(dataType, converter);
  }

  /**
   * Sets the rule to HQL query converter for the attribute specified. Use it when the same type of rule should behave differently depending of the attribute to filter.
   * @param attributeName the name of the attribute which use the converter. It's predicate-database spefific.
   * @param converter a <code>HQL_IRuleConverter</code> which should convert the rule to an HQL query.
   */
  public void setConverter(String attributeName, HQL_IRuleConverter converter)
  {
    mConverters.put(attributeName, converter);
  }
  
  /**
   * Register an existing predicate converter for a specific exists predicate.
   * @param collectionName unique collection name used in the exists predicate. This value is model-database dependent.
   * @param converter a predicate converter instance which refers to "collectionName".
   */
  public void setExistsPredicateConverter(String collectionName, HQL_IExistsPredicateConverter converter)
  {
    mExistsPredicateConverters.put(collectionName, converter);
  }
  
  /**
   * Generates an HQL query for the predicate specified.
   * @param predicate a predicate which can be compound or comparison predicate.
   * @param parameters container for the parameter values. Using this container instead of direct HQL embedded values prevents HQL injection.
   * @param context HQL query context with informations 
   * @return An HQL query or <code>null</code> if it's not possible to convert this predicate eg: missing rule converter.
   */
  public String createQuery(BG_IPredicate predicate, HQL_TParameters parameters, HQL_TQueryContext context)
  {
    String criteria = createCriteria(predicate, null, parameters,  context);
    if(criteria == null)
      return null;
    
    // Get all the used tables
    Set<String> tables = getTables(predicate);
    
    // Remove the out of scope tables
    tables.remove(mDefaultTableName);
    
    String elements = null;
    if(tables.isEmpty())
      elements = "from " + mDefaultTableName;
    else
    {
      elements = "from " + mDefaultTableName + " " + HQL_TAliases.get(mDefaultTableName);
    }
    
    return elements + " where " + criteria;
  }
  
  /**
   * Generates an HQL update query for the predicate specified.
   * @param predicate a predicate which can be compound or comparison predicate and can search against other tables but not filter other tables.
   * @param updates a map of updated attributes and their new values.
   * @param parameters container for the parameter values. Using this container instead of direct HQL embedded values prevents HQL injection.
   * @param context HQL query context with informations 
   * @return An HQL query or <code>null</code> if it's not possible to convert this predicate eg: missing rule converter.
   */
  public String createUpdateQuery(BG_IPredicate predicate, Map<String, Object> updates, HQL_TParameters parameters, HQL_TQueryContext context)
  {
    if(updates == null || updates.isEmpty())
      return null;
    
    // Transform the predicate in an HQL query criteria
    String criteria = createCriteria(predicate, null, parameters,  context);
    if(criteria == null)
      return null;

    // Create the update query    
    StringBuilder result = new StringBuilder();
    result.append("update ").append(mDefaultTableName).append(" ").append(HQL_TAliases.get(mDefaultTableName)).append(" set ");
    boolean first = true;
    for(Map.Entry<String, Object> update : updates.entrySet())
    {
      // Add the value
      String parameterName = parameters.add(update.getValue());
      
      // Add the attribute on which to change the value and the value
      if(first)
        first = false;
      else
        result.append(",");
      
      String attribute = update.getKey();
      int tableSeparator = attribute.indexOf('.');
      String attributeName = tableSeparator >= 0 ? attribute.substring(tableSeparator + 1) : attribute;
      String tableName = tableSeparator >= 0 ? attribute.substring(0, tableSeparator) : mDefaultTableName;
      result.append(HQL_TAliases.get(tableName)).append(".").append(attributeName).append("=:").append(parameterName);
    }
    
    return result.append(" where ").append(criteria).toString();
  }

  private String createCriteria(BG_IPredicate predicate, String collectionName, HQL_TParameters parameters, HQL_TQueryContext context)
  {
    if(predicate instanceof BG_TComparisonPredicate)
    {
      BG_TComparisonPredicate comparison = (BG_TComparisonPredicate)predicate;
      BG_IRule rule = comparison.getRule();

      // Get the adequate attribute converter
      HQL_IRuleConverter converter = mConverters.get(comparison.getAttribute());
      
      // If no attribute converter, then get the rule converter
      if(converter == null)
        converter = mDefaultConverters.get(rule.getClass());
      
      if(converter == null)
        throw new IllegalStateException("no converter was installed for the rule type " + rule.getClass().getCanonicalName());

      String attributeName = comparison.getAttribute();
      int tableSeparator = attributeName.indexOf('.');
      attributeName = tableSeparator >= 0 ? attributeName.substring(tableSeparator + 1) : attributeName;
      String tableName = tableSeparator >= 0 ? comparison.getAttribute().substring(0, tableSeparator) : mDefaultTableName;
      String aliasTableName = HQL_TAliases.get(tableName);
      
      String result = converter.createFilter(aliasTableName, attributeName, rule, parameters, context);
      if(result == null)
        return null;
      
      // Create the necessary reference to match this subtable
      if(tableName.equals(mDefaultTableName) == false && tableName.equals(collectionName) == false)
      {
        String link = aliasTableName + "." + HQL_TAliases.get(mDefaultTableName) + ".id = " +  HQL_TAliases.get(mDefaultTableName) + ".id";
        result = "exists (select " + aliasTableName + ".id from " + tableName + " " + aliasTableName + " where " + link + " and " + result + ")";
      }

      return result;
    }
    else if(predicate instanceof BG_TCompoundPredicate)
    {
      BG_TCompoundPredicate compound = (BG_TCompoundPredicate)predicate;
      BG_IPredicate[] subPredicates = compound.getPredicates();
      if(subPredicates.length == 0)
        return null;
      
      List<String> criterias = new ArrayList<String>(subPredicates.length);
      for(BG_IPredicate subPredicate : subPredicates)
      {
        String subCriteria = createCriteria(subPredicate, collectionName, parameters, context);
        if(subCriteria != null)
          criterias.add(subCriteria);
      }
      
      if(criterias.isEmpty())
        return null;
      
      if(criterias.size() == 1)
      {
        switch(compound.getOperator())
        {
          case AND:
          case OR:
            return criterias.get(0);
        }
      }
      
      StringBuilder result = new StringBuilder();
      result.append("(");
      
      switch(compound.getOperator())
      {
        case AND:
        {
          boolean first = true;
          for(String criteria : criterias)
          {
            if(first)
            {
              first = false;
              result.append(criteria);
            }
            else
              result.append(" and ").append(criteria);
          }
          break;
        }
        case OR:
        {
          boolean first = true;
          for(String criteria : criterias)
          {
            if(first)
            {
              first = false;
              result.append(criteria);
            }
            else
              result.append(" or ").append(criteria);
          }
          break;
        }
        case NOT:
        {
          result.append("not (");
          
          boolean first = true;
          for(String criteria : criterias)
          {
            if(first)
            {
              first = false;
              result.append(criteria);
            }
            else
              result.append(" or ").append(criteria);
          }
          
          result.append(")");
          break;
        }
      }
      
      result.append(")");
      return result.toString();
    }
    else if(predicate instanceof BG_TExistsPredicate)
    {
      BG_TExistsPredicate existsPredicate = (BG_TExistsPredicate)predicate;
      BG_IPredicate subPredicate = existsPredicate.getPredicate();
      if(subPredicate == null)
        return null;

      String collection = existsPredicate.getCollection();
      String result = createCriteria(subPredicate, collection, parameters, context);
      if(result == null)
        return null;
      
      HQL_IExistsPredicateConverter converter = mExistsPredicateConverters.get(collection);
      if(converter == null)
        converter = mDefaultExistsPredicateConverter;
      
      result = converter.createFilter(mDefaultTableName, collection, result);
      if(result == null)
        return null;
      
      BG_TExistsPredicate.Operator operator = existsPredicate.getOperator();
      if(BG_TExistsPredicate.Operator.NOT_EXISTS.equals(operator))
        result = "not (" + result + ")";
      
      return result;
    }
    
    return null;
  }
  
  private static Set<String> getTables(BG_IPredicate predicate)
  {
    Set<String> result = new HashSet<String>();
    addTables(result, predicate);
    return result;
  }
  
  private static void addTables(Set<String> result, BG_IPredicate predicate)
  {
    if(predicate instanceof BG_TComparisonPredicate)
    {
      BG_TComparisonPredicate comparison = (BG_TComparisonPredicate)predicate;
      
      result.add(comparison.getAttribute());
    }
    else if(predicate instanceof BG_TCompoundPredicate)
    {
      BG_TCompoundPredicate compound = (BG_TCompoundPredicate)predicate;
      BG_IPredicate[] subPredicates = compound.getPredicates();
      for(BG_IPredicate subPredicate : subPredicates)
        addTables(result, subPredicate);
    }
    else if(predicate instanceof BG_TExistsPredicate)
    {
      BG_TExistsPredicate existsPredicate = (BG_TExistsPredicate)predicate;
      BG_IPredicate subPredicate = existsPredicate.getPredicate();
      addTables(result, subPredicate);
    }
  }
}
