/*
 * Translates a predicate tree into a DB_TFilterSet through pluggable rule converters. The
 * constructor registers default converters for six rule classes; setConverter can replace them or
 * add attribute-specific ones, and each exists collection needs its converter registered before
 * use. createFilterSet calls the recursive createFilter, which converts comparisons, combines
 * compound predicates with AND, OR or a negated OR, and wraps exists subqueries. Null at any level
 * means no condition.
 */
package com.ralletor.bg.core.server.filter.sql;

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
import java.util.List;
import java.util.Map;

public class SQL_TQueryBuilder {

  /**
   * Keyed by the rule's exact runtime class, so a subclass of a registered rule finds no entry.
   */
  private Map<Class<? extends BG_IRule>, SQL_IRuleConverter> mDefaultConverters;
  private Map<String, SQL_IRuleConverter> mConverters;
  private String mDefaultTableName;
  private Map<String, SQL_IExistsPredicateConverter> mExistsPredicateConverters;

  public SQL_TQueryBuilder() {
    this(null);
  }

  public SQL_TQueryBuilder(String defaultTableName) {
    mDefaultTableName = defaultTableName;
    mDefaultConverters = new HashMap<>();
    mConverters = new HashMap<>();
    mExistsPredicateConverters = new HashMap<>();
    setConverter(BG_TStringRule.class, new SQL_TStringRuleConverter());
    setConverter(BG_TChoiceRule.class, new SQL_TChoiceRuleConverter());
    setConverter(BG_TCompoundChoiceRule.class, new SQL_TCompoundChoiceRuleConverter());
    setConverter(BG_TDateRule.class, new SQL_TDateRuleConverter());
    setConverter(BG_TURLRule.class, new SQL_TURLRuleConverter());
    setConverter(BG_TMeasureRule.class, new SQL_TMeasureRuleConverter(new Unit()));
  }

  public void setConverter(Class<? extends BG_IRule> rule, SQL_IRuleConverter converter) {
    mDefaultConverters.put(rule, converter);
  }

  public void setConverter(String attribute, SQL_IRuleConverter converter) {
    mConverters.put(attribute, converter);
  }

  public void setExistsPredicateConverter(String collection, SQL_IExistsPredicateConverter converter) {
    mExistsPredicateConverters.put(collection, converter);
  }

  /**
   * Gives callers a set or null: a lone filter is wrapped in a new one-element set, and anything
   * else gives null.
   */
  public DB_TFilterSet createFilterSet(BG_IPredicate predicate) {
    Object filter = createFilter(predicate);
    if (filter instanceof DB_TFilterSet) {
      return (DB_TFilterSet) filter;
    } else if (filter instanceof DB_TFilter) {
      DB_TFilterSet result = new DB_TFilterSet();
      result.Add((DB_TFilter) filter);
      return result;
    } else {
      return null;
    }
  }

    private Object createFilter(BG_IPredicate predicate) {
		if (predicate instanceof BG_TComparisonPredicate) {
			BG_TComparisonPredicate specificPredicate = (BG_TComparisonPredicate) predicate;
			BG_IRule rule = specificPredicate.getRule();
			SQL_IRuleConverter ruleConverter = mConverters.get(specificPredicate.getAttribute());
			if (ruleConverter == null) {
				ruleConverter = mDefaultConverters.get(rule.getClass());
			}
			if (ruleConverter == null) {
				// A rule with no matching converter throws instead of being dropped.
				throw new RuntimeException("no converter was installed for the rule type " + rule.getClass().getCanonicalName());
			}
			// attribute is "column" or "column@table"
			String[] split = specificPredicate.getAttribute().split("@");
			String column = split[0];
			// For example, price@items targets table items and column price, while plain price
			// uses mDefaultTableName; so does a@b@c, whose split has three parts.
			Object partialFilter = ruleConverter.createFilter((split.length == 2) ? split[1] : mDefaultTableName, column, rule);
			return partialFilter;
		} else if (predicate instanceof BG_TCompoundPredicate) {
			BG_TCompoundPredicate compoundPredicate = (BG_TCompoundPredicate) predicate;

			BG_IPredicate[] predicates = compoundPredicate.getPredicates();
			if (predicates.length == 0) {
				return null;
			}

			List<Object> filters = new ArrayList<>(predicates.length);
			for (BG_IPredicate p : predicates) {
				Object o = createFilter(p);
				// Children that yield no condition are skipped; if none remain, the compound
				// yields null.
				if (o != null) {
					filters.add(o);
				}
			}

			if (filters.isEmpty()) {
				return null;
			}

			// With one child left, AND and OR add nothing, so the child is returned unwrapped; NOT
			// still falls through to be wrapped and negated.
			if (filters.size() == 1) {
				switch (compoundPredicate.getOperator()) {
					case AND:
					case OR:
						return filters.get(0);
					default:
						break;
				}
			}

			DB_TFilterSet result = new DB_TFilterSet();
			for (Object o : filters) {
				if (o instanceof DB_TFilter) {
					result.Add((DB_TFilter) o);
				} else if (o instanceof DB_TFilterSet) {
					result.Add((DB_TFilterSet) o);
				}
			}

			// n children need n-1 connectors; NOT joins them with or and negates the set, so it
			// matches only when no child matches.
			switch (compoundPredicate.getOperator()) {
				case OR:
					for (int i = 1; i < filters.size(); i++) {
						result.AddOr();
					}
					break;
				case NOT:
					for (int i = 1; i < filters.size(); i++) {
						result.AddOr();
					}
					result.SetNegation(true);
					break;
				case AND:
					for (int i = 1; i < filters.size(); i++) {
						result.AddAnd();
					}
					break;
			}

			return result;
		} else if (predicate instanceof BG_TExistsPredicate) {
			BG_TExistsPredicate specificPredicate = (BG_TExistsPredicate) predicate;

			BG_IPredicate innerPredicate = specificPredicate.getPredicate();
			if (innerPredicate == null) {
				return null;
			}
			// Going through createFilterSet ensures the converter receives a set even when the
			// inner predicate is a single comparison.
			DB_TFilterSet filterSet = createFilterSet(innerPredicate);
			if (filterSet == null) {
				return null;
			}

			String collection = specificPredicate.getCollection();
			SQL_IExistsPredicateConverter existsPredicateConverter = mExistsPredicateConverters.get(collection);
			if (existsPredicateConverter == null) {
				throw new RuntimeException("no exists predicate converter was installed for the collection " + collection);
			}

			// Exists converters get the default table, not any @table named inside the inner
			// predicate.
			Object filter = existsPredicateConverter.createFilter(mDefaultTableName, collection, filterSet);
			if (filter == null) {
				return filter;
			}

			BG_TExistsPredicate.Operator operator = specificPredicate.getOperator();
			// NOT_EXISTS wraps the converter's result in a negated set rather than altering it.
			if (BG_TExistsPredicate.Operator.NOT_EXISTS.equals(operator)) {
				DB_TFilterSet notFilterSet = new DB_TFilterSet();
				if (filter instanceof DB_TFilter) {
					notFilterSet.Add((DB_TFilter) filter);
				} else if (filter instanceof DB_TFilterSet) {
					notFilterSet.Add((DB_TFilterSet) filter);
				}
				notFilterSet.SetNegation(true);
				filter = notFilterSet;
			}

			return filter;
		} else {
			return null;
		}
	}

}
