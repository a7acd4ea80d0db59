/*
 * Turns a predicate tree into database filter objects. Comparison predicates go to a rule
 * converter chosen first by attribute string and then by the rule's exact class. Compound
 * predicates are converted recursively and joined with AND or OR operators, with NOT expressed as
 * a negated OR set. Exists predicates convert their sub-predicate into a filter set and hand it to
 * a converter registered for the collection. Converters must be registered before conversion, or
 * conversion throws for that predicate.
 */
package com.ralletor.bg.core.server.ui.filter.filterfactory;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TExistsPredicate;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.core.predicate.BG_TURLRule;

import java.util.ArrayList;
import java.util.HashMap;

public class FF_TFactory
{
  /**
   * Looked up with rule.getClass(), so only the exact registered class matches and a subclass of a
   * registered rule type finds no default.
   */
  private HashMap<Class<? extends BG_IRule>, FF_IRuleConverter> mDefaultConverters;
  private HashMap<String, FF_IRuleConverter> mConverters;
  private HashMap<String, FF_IExistsPredicateConverter> mExistsPredicateConverters;
  private String mDefaultTableName;

  public FF_TFactory()
  {
    this(null);
  }

  public FF_TFactory(String defaultTableName)
  {
    mDefaultConverters = new HashMap<>();
    mConverters = new HashMap<>();
    mExistsPredicateConverters = new HashMap<>();

    mDefaultTableName = defaultTableName;

    // Defaults for the built-in rule types; a later setConverter call with the same class replaces
    // the entry.
    setConverter(BG_TStringRule.class, new FF_TStringRuleConverter());
    setConverter(BG_TChoiceRule.class, new FF_TChoiceRuleConverter());
    setConverter(BG_TCompoundChoiceRule.class, new FF_TCompoundChoiceRuleConverter());
    setConverter(BG_TDateRule.class, new FF_TDateRuleConverter());
    setConverter(BG_TURLRule.class, new FF_TURLRuleConverter());
    setConverter(BG_TMeasureRule.class, new FF_TMeasureRuleConverter(new Unit()));
  }

  public void setConverter(Class<? extends BG_IRule> rule, FF_IRuleConverter converter)
  {
    mDefaultConverters.put(rule, converter);
  }

  public void setConverter(String attribute, FF_IRuleConverter converter)
  {
    mConverters.put(attribute, converter);
  }

  public void setExistsPredicateConverter(String collection, FF_IExistsPredicateConverter converter)
  {
    mExistsPredicateConverters.put(collection, converter);
  }

  /**
   * Wraps a single filter in a new set; returns null when the predicate converts to nothing.
   */
  public DB_TFilterSet createFilterSet(BG_IPredicate predicate)
  {
    Object filterOrFilterSet = createFilter(predicate);

    if (filterOrFilterSet instanceof DB_TFilterSet)
    {
      return (DB_TFilterSet) filterOrFilterSet;
    }

    if (filterOrFilterSet instanceof DB_TFilter)
    {
      DB_TFilterSet filterSet = new DB_TFilterSet();
      filterSet.Add((DB_TFilter) filterOrFilterSet);
      return filterSet;
    }

    return null;
  }

  /**
   * Returns a DB_TFilter, a DB_TFilterSet or null; null means the predicate contributes no
   * condition, including for unrecognised predicate types.
   */
  private Object createFilter(BG_IPredicate predicate)
  {
    if (predicate instanceof BG_TComparisonPredicate)
    {
      BG_TComparisonPredicate comparisonPredicate = (BG_TComparisonPredicate) predicate;
      BG_IRule rule = comparisonPredicate.getRule();

      // find converter

      FF_IRuleConverter converter = (FF_IRuleConverter) mConverters.get(comparisonPredicate.getAttribute());
      // An attribute-specific converter takes precedence over the default for the rule class.
      if (converter == null)
      {
        converter = (FF_IRuleConverter) mDefaultConverters.get(rule.getClass());
      }

      if (converter == null)
      {
        throw new RuntimeException(
          "no converter was installed for the rule type " + rule.getClass().getCanonicalName());
      }

      // extract attribute

      String[] av = comparisonPredicate.getAttribute().split("@");
      String attribute = av[0];
      // Example: "price@items" gives attribute "price" and table "items"; "price" uses the default
      // table; "a@b@c" splits into three parts, so the attribute is "a" and the default table is
      // used.
      String tableName = av.length == 2 ? av[1] : mDefaultTableName;

      // apply converter

      return converter.createFilter(tableName, attribute, rule);
    }

    if (predicate instanceof BG_TCompoundPredicate)
    {
      BG_TCompoundPredicate compundPredicate = (BG_TCompoundPredicate) predicate;
      BG_IPredicate[] predicates = compundPredicate.getPredicates();

      // if no predicates are given, return empty filter

      if (predicates.length == 0)
      {
        return null;
      }

      // transform each subpredicate into a filter set

      ArrayList filtersOrFilterSets = new ArrayList(predicates.length);
      for (BG_IPredicate predicate2 : predicates)
      {
        Object filterOrFilterSet = createFilter(predicate2);
        // Sub-predicates that convert to null, such as a choice rule without a choice, are dropped
        // and do not count towards the operators.
        if (filterOrFilterSet != null)
        {
          filtersOrFilterSets.add(filterOrFilterSet);
        }
      }

      // if no predicates are left after conversion, return empty filter

      if (filtersOrFilterSets.isEmpty())
      {
        return null;
      }

      // if only one predicate is left, return it if the operator is AND or OR

      if (filtersOrFilterSets.size() == 1)
      {
        // A single surviving operand is returned unwrapped for AND and OR; for NOT it falls
        // through so it can be wrapped in a negated set.
        switch (compundPredicate.getOperator())
        {
        case AND:
        case OR:
          return filtersOrFilterSets.get(0);
        }
      }

      // build the filter

      DB_TFilterSet filterSet = new DB_TFilterSet();

      for (Object item : filtersOrFilterSets)
      {
        if (item instanceof DB_TFilter)
        {
          filterSet.Add((DB_TFilter) item);
        }
        else if (item instanceof DB_TFilterSet)
        {
          filterSet.Add((DB_TFilterSet) item);
        }
      }

      // apply the compound operator

      switch (compundPredicate.getOperator())
      {
      case AND:
        // n operands get n-1 operators; for example, three filters get two AddAnd calls.
        for (int i = 1; i < filtersOrFilterSets.size(); ++i)
        {
          filterSet.AddAnd();
        }
        break;
      case OR:
        for (int i = 1; i < filtersOrFilterSets.size(); ++i)
        {
          filterSet.AddOr();
        }
        break;
      case NOT:
        // NOT(a, b) becomes the negation of (a OR b).
        for (int i = 1; i < filtersOrFilterSets.size(); ++i)
        {
          filterSet.AddOr();
        }
        filterSet.SetNegation(true);
        break;
      }

      return filterSet;
    }

    if (predicate instanceof BG_TExistsPredicate)
    {
      BG_TExistsPredicate existsPredicate = (BG_TExistsPredicate) predicate;
      BG_IPredicate subPredicate = existsPredicate.getPredicate();

      if (subPredicate == null)
      {
        return null;
      }

      // transform the sub predicate to a filter set

      DB_TFilterSet subPredicateFilterSet = createFilterSet(subPredicate);

      // The sub-predicate produced no condition, so the whole exists predicate is dropped.
      if (subPredicateFilterSet == null)
      {
        return null;
      }

      // find right exists predicate converter
      String collection = existsPredicate.getCollection();

      FF_IExistsPredicateConverter converter = (FF_IExistsPredicateConverter) mExistsPredicateConverters
        .get(collection);

      if (converter == null)
      {
        throw new RuntimeException(
          "no exists predicate converter was installed for the collection " + collection);
      }

      // transform the subexpression to a filter
      Object filterOrFilterSet = converter.createFilter(mDefaultTableName, collection, subPredicateFilterSet);

      // A null result from the converter is passed on as is, so NOT_EXISTS is not applied to it.
      if (filterOrFilterSet == null)
      {
        return filterOrFilterSet;
      }

      // handle EXISTS / NOT_EXISTS operator
      BG_TExistsPredicate.Operator op = existsPredicate.getOperator();
      // Any operator other than NOT_EXISTS returns the converter's result unchanged.
      if (BG_TExistsPredicate.Operator.NOT_EXISTS.equals(op))
      {
        DB_TFilterSet notFilterSet = new DB_TFilterSet();
        if (filterOrFilterSet instanceof DB_TFilter)
        {
          notFilterSet.Add((DB_TFilter) filterOrFilterSet);
        }
        else if (filterOrFilterSet instanceof DB_TFilterSet)
        {
          notFilterSet.Add((DB_TFilterSet) filterOrFilterSet);
        }

        notFilterSet.SetNegation(true);
        filterOrFilterSet = notFilterSet;
      }

      return filterOrFilterSet;
    }

    return null;
  }
}
