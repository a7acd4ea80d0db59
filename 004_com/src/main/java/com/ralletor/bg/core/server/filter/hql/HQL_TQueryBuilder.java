/*
 * Turns a predicate tree into an HQL query string over a default table, filling a parameters
 * object with the values the condition refers to. createQuery first builds the where criteria with
 * createCriteria. That method recurses over compound and exists predicates and passes each
 * comparison to a rule converter, found by attribute name or else by rule class. createQuery then
 * inspects the predicate's attribute names to decide whether the from clause needs an alias.
 * Exists predicates go through a converter registered for their collection, or through a default
 * one. Null from any step means no condition.
 */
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

public class HQL_TQueryBuilder
{
  /**
   * Table used for attributes without a table prefix, and as the root of the from clause.
   */
  private String mDefaultTableName;
  private HQL_IExistsPredicateConverter mDefaultExistsPredicateConverter;
  private HashMap<Class<? extends BG_IRule>, HQL_IRuleConverter> mDefaultConverters;
  private HashMap<String,HQL_IRuleConverter> mConverters;
  /**
   * Per-collection converters for exists predicates; collections without an entry use the default
   * converter.
   */
  private HashMap<String, HQL_IExistsPredicateConverter> mExistsPredicateConverters;
  
  public HQL_TQueryBuilder(String defaultTableName)
  {
    mDefaultConverters = new HashMap<Class<? extends BG_IRule>, HQL_IRuleConverter>();
    mConverters = new HashMap<String, HQL_IRuleConverter>();
    mDefaultExistsPredicateConverter = new HQL_TExistsPredicateConverter();
    mExistsPredicateConverters = new HashMap<String, HQL_IExistsPredicateConverter>();
    
    mDefaultTableName = defaultTableName;
    
    setConverter(BG_TStringRule.class, new HQL_TStringRuleConverter());
    setConverter(BG_TDateRule.class, new HQL_TDateRuleConverter());
    setConverter(BG_TMeasureRule.class, new HQL_TMeasureRuleConverter(new Unit()));
  }
  
  public void setConverter(Class<? extends BG_IRule> t, HQL_IRuleConverter converter)
  {
    mDefaultConverters.put(t, converter);
  }
  
  /**
   * The key is the full attribute string, prefix included, as it appears in the predicate. Putting
   * the same key again replaces the entry.
   */
  public void setConverter(String attribute, HQL_IRuleConverter converter)
  {
    mConverters.put(attribute, converter);
  }
  
  public void setExistsPredicateConverter(String collection, HQL_IExistsPredicateConverter converter)
  {
    mExistsPredicateConverters.put(collection, converter);
  }
  
  public String createQuery(BG_IPredicate predicate, HQL_TParameters parameters, HQL_TQueryContext queryContext)
  {
    // Criteria are built before the attribute scan, so parameters are already added when the from
    // clause is chosen. A null result means there is nothing to filter on.
    String criteria = createCriteria(predicate, null, parameters, queryContext);
    if (criteria == null)
      return null;
    else
    {
      HashSet<String> tables = getTables(predicate);
      tables.remove(mDefaultTableName);

      String query = null;
      // The default table gets its alias only when some name other than the default table name was
      // collected; otherwise the plain from clause is used.
      if (tables.isEmpty())
        query = "from " + mDefaultTableName;
      else
      {
        query = "from " + mDefaultTableName + " " + HQL_TAliases.get(mDefaultTableName);
      }
            
      return query + " where " + criteria;
    }
  }
  
  private HashSet<String> getTables(BG_IPredicate predicate)
  {
    HashSet<String> ret = new HashSet<String>();
    
    addTables(ret, predicate);
    
    return ret;
  }
  
  /**
   * Adds the full attribute string of every comparison reached through compounds and exists
   * predicates. An exists predicate with no nested predicate adds nothing, because null fails
   * every instanceof test.
   */
  private void addTables(HashSet<String> tables, BG_IPredicate predicate)
  {
    if (predicate instanceof BG_TComparisonPredicate)
      tables.add(((BG_TComparisonPredicate)predicate).getAttribute());
    else if (predicate instanceof BG_TCompoundPredicate)
    {
      BG_TCompoundPredicate compoundPredicate = (BG_TCompoundPredicate)predicate;
      BG_IPredicate[] predicates = compoundPredicate.getPredicates();
      for (BG_IPredicate p : predicates)
        addTables(tables, p);
    }
    else if (predicate instanceof BG_TExistsPredicate)
    {
      BG_TExistsPredicate t = (BG_TExistsPredicate)predicate;
      addTables(tables, t.getPredicate());
    }
  }
  
  private String createCriteria(BG_IPredicate predicate, String tablePrefix, HQL_TParameters parameters, HQL_TQueryContext queryContext)
  {
    if (predicate instanceof BG_TComparisonPredicate)
    {
      BG_TComparisonPredicate comparisonPredicate = (BG_TComparisonPredicate)predicate;
      BG_IRule rule = comparisonPredicate.getRule();
      
      // Lookup order is the attribute map first, then the exact rule class; finding neither
      // throws.
      HQL_IRuleConverter converter = mConverters.get(comparisonPredicate.getAttribute());
      if (converter == null)
        converter = mDefaultConverters.get(rule.getClass());
      if (converter == null)
        throw new RuntimeException("no converter was installed for the rule type " + rule.getClass().getCanonicalName());
      else
      {
        String fullAttribute = comparisonPredicate.getAttribute();
        
        // Splits at the first dot: "order.total" gives table order and attribute total, while
        // "total" uses the default table. The alias is whatever HQL_TAliases.get returns for the
        // table.
        int pos = fullAttribute.indexOf('.');
        String attribute = pos >= 0 ? fullAttribute.substring(pos + 1) : fullAttribute;
        String table = pos >= 0 ? fullAttribute.substring(0, pos) : mDefaultTableName;
        String alias = HQL_TAliases.get(table);
        
        String filter = converter.createFilter(alias, attribute, rule, parameters, queryContext);
        if (filter == null)
          return null;
        
        else if (table.equals(mDefaultTableName) || table.equals(tablePrefix))
          return filter;
        else
        {
          // Other tables are reached through a correlated subquery joined on the default table's
          // id: exists (select A.id from T A where A.D.id = D.id and filter), where A and D are
          // the aliases of T and of the default table.
          String joinClause = alias + "." + HQL_TAliases.get(mDefaultTableName) + ".id = " + HQL_TAliases.get(mDefaultTableName) + ".id";
          return "exists (select " + alias + ".id from " + table + " " + alias + " where " + joinClause + " and " + filter + ")";
        }
      }
    }
    else if (predicate instanceof BG_TCompoundPredicate)
    {
      BG_TCompoundPredicate compoundPredicate = (BG_TCompoundPredicate)predicate;
      BG_IPredicate[] predicates = compoundPredicate.getPredicates();
      // An empty compound yields null, and children that convert to null are left out.
      if (predicates.length == 0)
        return null;
      ArrayList<String> criterions = new ArrayList<String>(predicates.length);
      for (BG_IPredicate p : predicates)
      {
        String criterion = createCriteria(p, tablePrefix, parameters, queryContext);
        if (criterion != null)
          criterions.add(criterion);
      }
      if (criterions.isEmpty())
        return null;
      else if (criterions.size() == 1)
      {
        // A single remaining child is returned bare for AND and OR; NOT still wraps it.
        switch (compoundPredicate.getOperator())
        {
          case AND:
          case OR:
            return criterions.get(0);
        }
      }
      // Example: AND over a and b gives (a and b), while NOT over a and b gives (not (a or b)),
      // which holds only when no child holds.
      String compound = "(";
      switch (compoundPredicate.getOperator())
      {
        case AND:
          {
            boolean bFirst = true;
            for (String c : criterions)
            {
              if (bFirst)
              {
                compound += c;
                bFirst = false;
              }
              else
                compound += " and " + c;
            }
          }
          break;
        case OR:
          {
            boolean bFirst = true;
            for (String c : criterions)
            {
              if (bFirst)
              {
                compound += c;
                bFirst = false;
              }
              else
                compound += " or " + c;
            }
          }
          break;
        case NOT:
          {
            compound += "not (";
            boolean bFirst = true;
            for (String c : criterions)
            {
              if (bFirst)
              {
                compound += c;
                bFirst = false;
              }
              else
                compound += " or " + c;
            }
            compound += ")";
          }
          break;
      }
      return compound + ")";
    }
    else if (predicate instanceof BG_TExistsPredicate)
    {
      BG_TExistsPredicate t = (BG_TExistsPredicate)predicate;
      BG_IPredicate p = t.getPredicate();
      if (p == null)
        return null;
      String c = t.getCollection();
      // The nested predicate is converted with the collection as tablePrefix, so its conditions on
      // that collection are not wrapped in their own subquery.
      String criterion = createCriteria(p, c, parameters, queryContext);
      if (criterion == null)
        return null;
      
      HQL_IExistsPredicateConverter converter = mExistsPredicateConverters.get(c);
      if (converter == null)
        converter = mDefaultExistsPredicateConverter;
      
      // The converter receives the default table, the collection and the nested criterion; a null
      // from it drops the whole exists predicate.
      criterion = converter.createFilter(mDefaultTableName, c, criterion);
      if (criterion == null)
        return null;
      
      BG_TExistsPredicate.Operator operator = t.getOperator();
      // NOT_EXISTS negates the converted criterion by wrapping it in not (...).
      if (BG_TExistsPredicate.Operator.NOT_EXISTS.equals(operator))
        criterion = "not (" + criterion + ")";
      
      return criterion;
    }
    else
      return null;
  }
}
