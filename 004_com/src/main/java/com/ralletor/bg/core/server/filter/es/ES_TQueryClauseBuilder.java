/*
 * Translates a predicate tree into an Elasticsearch query clause in JSON. createQuery and
 * createQueryClause both go through createQueryClauseImp, which recurses over compound and exists
 * predicates and hands each comparison predicate to a rule converter. A converter is looked up
 * first by attribute name and then by the rule's class. The constructor installs class defaults
 * for string, date and measure rules, and either setter can add or replace entries before queries
 * are built. A branch that produces nothing returns null, and that null propagates upward, so
 * empty parts drop out of the final query.
 */
package com.ralletor.bg.core.server.filter.es;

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

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ES_TQueryClauseBuilder
{
  /**
   * Builds the clause for an exists predicate from its collection and the nested clause, which has
   * already been converted.
   */
  private ES_TDefaultExistsPredicateConverter     mDefaultExistsPredicateConverter;
  /**
   * Fallback converters keyed by the exact runtime class of a rule: lookup uses the class object
   * itself, so a subclass of a registered rule class does not match.
   */
  private HashMap<Class<? extends BG_IRule>, ES_IRuleConverter> mDefaultConverters;
  /**
   * Converters keyed by comparison attribute name; these take precedence over the class defaults.
   */
  private HashMap<String, ES_IRuleConverter> mConverters;
  
  public ES_TQueryClauseBuilder()
  {
    mDefaultExistsPredicateConverter = new ES_TDefaultExistsPredicateConverter();
    mDefaultConverters = new HashMap<Class<? extends BG_IRule>, ES_IRuleConverter>();
    mConverters = new HashMap<String, ES_IRuleConverter>();
    
    setConverter(BG_TStringRule.class, new ES_TStringRuleConverter());
    setConverter(BG_TDateRule.class, new ES_TDateRuleConverter());
    setConverter(BG_TMeasureRule.class, new ES_TMeasureRuleConverter(new Unit()));
  }
  
  /**
   * Registering again for the same class replaces the earlier converter, including the defaults
   * installed by the constructor.
   */
  public void setConverter(Class<? extends BG_IRule> t, ES_IRuleConverter converter)
  {
    mDefaultConverters.put(t, converter);
  }
  
  public void setConverter(String attribute, ES_IRuleConverter converter)
  {
    mConverters.put(attribute, converter);
  }
  
  public JsonObject createQueryClause(BG_IPredicate predicate)
  {
    return createQueryClauseImp(predicate);
  }
  
  public JsonObject createQuery(BG_IPredicate predicate)
  {
    // Wraps the clause as query.constant_score.filter, so every match gets the same score. Returns
    // null when the predicate converts to nothing, for example a compound with no children.
    JsonObject queryClause = createQueryClause(predicate);
    if (queryClause == null)
      return null;
    else
      return Json.createObjectBuilder()
          .add("query", Json.createObjectBuilder()
              .add("constant_score", Json.createObjectBuilder()
                  .add("filter", queryClause))).build();
  }
  
  private JsonObject createQueryClauseImp(BG_IPredicate predicate)
  {
    if (predicate instanceof BG_TComparisonPredicate)
    {
      BG_TComparisonPredicate comparisonPredicate = (BG_TComparisonPredicate)predicate;
      BG_IRule rule = comparisonPredicate.getRule();
      
      // An attribute-specific converter wins; the rule-class default is tried only when no
      // converter is registered for this attribute, and finding neither throws.
      ES_IRuleConverter converter = mConverters.get(comparisonPredicate.getAttribute());
      if (converter == null)
        converter = mDefaultConverters.get(rule.getClass());
      if (converter == null)
        throw new RuntimeException("no converter was installed for the rule type " + rule.getClass().getCanonicalName());
      else
        return converter.createQueryClause(comparisonPredicate.getAttribute(), rule);
    }
    else if (predicate instanceof BG_TCompoundPredicate)
    {
      BG_TCompoundPredicate compoundPredicate = (BG_TCompoundPredicate)predicate;
      BG_IPredicate[] predicates = compoundPredicate.getPredicates();
      // An empty compound yields null rather than an empty bool clause.
      if (predicates.length == 0)
        return null;
      ArrayList<JsonObject> filters = new ArrayList<JsonObject>(predicates.length);
      for (BG_IPredicate p : predicates)
      {
        JsonObject queryClause = createQueryClauseImp(p);
        // Children that convert to null are dropped, so a compound made only of unconvertible
        // children also yields null.
        if (queryClause != null)
          filters.add(queryClause);
      }
      if (filters.isEmpty())
        return null;
      else if (filters.size() == 1)
      {
        // With one surviving child, AND and OR add nothing, and the child is returned bare. NOT is
        // not shortcut, because a single negated child still needs must_not.
        switch (compoundPredicate.getOperator())
        {
          case AND:
          case OR:
            return filters.get(0);
        }
      }
      // Example: OR over clauses c1 and c2 gives {"bool":{"should":[c1,c2]}}. NOT gives must_not,
      // which excludes documents that match any of the children.
      JsonObjectBuilder boolBuilder = Json.createObjectBuilder();
      switch (compoundPredicate.getOperator())
      {
        case AND:  
          {
            JsonArrayBuilder mustBuilder = Json.createArrayBuilder();
            for (JsonObject filter : filters)
              mustBuilder.add(filter);
            boolBuilder.add("must", mustBuilder);
          }
          break;
        case OR:
          {
            JsonArrayBuilder shouldBuilder = Json.createArrayBuilder();
            for (JsonObject filter : filters)
              shouldBuilder.add(filter);
            boolBuilder.add("should", shouldBuilder);
          }
          break;
        case NOT:
          {
            JsonArrayBuilder mustNotBuilder = Json.createArrayBuilder();
            for (JsonObject filter : filters)
              mustNotBuilder.add(filter);
            boolBuilder.add("must_not", mustNotBuilder);
          }
          break;
      }
      return Json.createObjectBuilder().add("bool", boolBuilder).build();
    }
    else if (predicate instanceof BG_TExistsPredicate)
    {
      BG_TExistsPredicate t = (BG_TExistsPredicate)predicate;
      BG_IPredicate nestedPredicate = t.getPredicate();
      
      // An exists predicate contributes nothing if it has no nested predicate or if its nested
      // predicate converts to null.
      if (nestedPredicate == null)
        return null;
      
      JsonObject nestedQueryClause = createQueryClause(nestedPredicate);
      if (nestedQueryClause == null)
        return null;
      
      String collection = t.getCollection();
      JsonObject existsQueryClause = mDefaultExistsPredicateConverter.createQueryClause(collection, nestedQueryClause);
      
      BG_TExistsPredicate.Operator operator = t.getOperator();
      // NOT_EXISTS is expressed by wrapping the exists clause in bool.must_not, rather than by
      // asking the converter for a negated form.
      if (BG_TExistsPredicate.Operator.NOT_EXISTS.equals(operator))
        existsQueryClause = Json.createObjectBuilder().add("bool",
            Json.createObjectBuilder().add("must_not", Json.createArrayBuilder().add(existsQueryClause))).build();
      
      return existsQueryClause;
    }
    else
      return null;
  }
}
