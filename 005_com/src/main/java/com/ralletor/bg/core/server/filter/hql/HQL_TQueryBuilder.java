/*
 * Turns a tree of predicates into an HQL query string over one default table, and registers bound
 * values in the passed parameters object. createQuery walks the tree through createCriteria, which
 * handles comparison, compound and exists nodes. A separate walk through getTables decides whether
 * the from clause needs the default table's alias. Rule converters are looked up first by
 * attribute name and then by exact rule class, and exists converters by collection name, so
 * setters should be called before queries are built. A node that yields no criteria drops out of
 * its parent, and an empty result at the top makes the whole query null.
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
import java.util.Map;
import java.util.Set;

/**
 * An instance of this class converts a {@link BG_IPredicate} into a HQL query.
 */
public final class HQL_TQueryBuilder {

	/**
	 * Keyed by the exact runtime class of the rule, so a subclass of a registered rule class finds
	 * no entry here.
	 */
	private Map<Class<? extends BG_IRule>, HQL_IRuleConverter> mDefaultConverters = new HashMap<Class<? extends BG_IRule>, HQL_IRuleConverter>();

	/**
	 * Converters per attribute string; for that attribute they take precedence over the
	 * class-keyed defaults.
	 */
	private Map<String, HQL_IRuleConverter> mConverters = new HashMap<String, HQL_IRuleConverter>();

	private HQL_IExistsPredicateConverter mDefaultExistsPredicateConverter = new HQL_TExistsPredicateConverter();

	/**
	 * Per-collection exists converters; a collection without an entry uses the default converter
	 * above.
	 */
	private Map<String, HQL_IExistsPredicateConverter> mExistsPredicateConverters = new HashMap<String, HQL_IExistsPredicateConverter>();

	private String mDefaultTableName;

	/**
	 * Installs converters for string, date and measure rules; calling setConverter later with one
	 * of these classes replaces the installed one.
	 */
	public HQL_TQueryBuilder(String pTableName) {
		mDefaultTableName= pTableName;
		setConverter(BG_TStringRule.class, new HQL_TStringRuleConverter());
		setConverter(BG_TDateRule.class, new HQL_TDateRuleConverter());
		setConverter(BG_TMeasureRule.class, new HQL_TMeasureRuleConverter(
				new Unit()));
	}

	public void setConverter(Class<? extends BG_IRule> pType, HQL_IRuleConverter pConverter) {
		mDefaultConverters.put(pType, pConverter);
	}

	public void setConverter(String pAttribute, HQL_IRuleConverter pConverter) {
		mConverters.put(pAttribute, pConverter);
	}

	public void setExistsPredicateConverter(String pCollection, HQL_IExistsPredicateConverter pConverter) {
		mExistsPredicateConverters.put(pCollection, pConverter);
	}

	/**
	 * Creates a HQL query for the specified predicate.
	 */
	public String createQuery(BG_IPredicate pPredicate, HQL_TParameters pParameters, HQL_TQueryContext pContext) {
		// A null criteria means the predicate restricts nothing, such as an empty compound or a
		// blank string rule, and then no query is built.
		String criteria= createCriteria(pPredicate, null, pParameters, pContext);
		if (criteria == null)
			return null;
		Set<String> tables= getTables(pPredicate);
		// Only names other than the default table put the alias into the from clause, because the
		// exists sub-selects refer to the default table through that alias.
		tables.remove(mDefaultTableName);

		String query= null;
		if (tables.isEmpty()) {
			query= "from " + mDefaultTableName;
		} else {
			query= "from " + mDefaultTableName + " " + HQL_TAliases.get(mDefaultTableName);
		}
		return query + " where " + criteria;
	}

	private String createCriteria(BG_IPredicate pPredicate, String pCollectionName, HQL_TParameters pParameters,
			HQL_TQueryContext pContext) {
		if (pPredicate instanceof BG_TComparisonPredicate) {
			BG_TComparisonPredicate predicate= (BG_TComparisonPredicate)pPredicate;
			BG_IRule rule= predicate.getRule();

			// The attribute-specific converter wins, and the rule class is only the fallback.
			HQL_IRuleConverter converter= mConverters.get(predicate.getAttribute());
			if (converter == null) {
				converter= mDefaultConverters.get(rule.getClass());
			}
			if (converter == null) {
				throw new IllegalStateException("no converter was installed for the rule type " + rule.getClass().getCanonicalName());
			}

			String attribute= predicate.getAttribute();
			// The text before the first dot is the table and the rest is the property:
			// "orders.total" gives table "orders" and name "total", while "total" alone uses the
			// default table. From here on, attribute holds the table's alias rather than the
			// attribute text.
			int delimiter= attribute.indexOf('.');
			String name= delimiter >= 0 ? attribute.substring(delimiter + 1) : attribute;
			String table= delimiter >= 0 ? attribute.substring(0, delimiter) : mDefaultTableName;
			attribute= HQL_TAliases.get(table);

			String comparison= converter.createFilter(attribute, name, rule, pParameters, pContext);
			if (comparison == null) {
				return null;
			}

			// Inside an exists predicate the comparison is already scoped to that collection, so
			// its own table needs no extra join.
			if (table.equals(mDefaultTableName) || table.equals(pCollectionName)) {
				// There is no join.
				return comparison;
			}

			// Join tables.
			String join= attribute + "." + HQL_TAliases.get(mDefaultTableName) + ".id = " + HQL_TAliases.get(mDefaultTableName) + ".id";
			// For a foreign table T with alias a and default alias d this yields "exists (select
			// a.id from T a where a.d.id = d.id and <comparison>)".
			return "exists (select " + attribute + ".id from " + table + " " + attribute + " where " + join + " and " + comparison + ")";
		}

		if (pPredicate instanceof BG_TCompoundPredicate) {
			BG_TCompoundPredicate parent= (BG_TCompoundPredicate)pPredicate;

			BG_IPredicate[] predicates= parent.getPredicates();
			// Children that produce no criteria are skipped, and if all of them are skipped the
			// compound contributes nothing.
			if (predicates.length == 0)
				return null;
			ArrayList<String> items= new ArrayList<String>(predicates.length);
			for (BG_IPredicate p : predicates) {
				String criteria= createCriteria(p, pCollectionName, pParameters, pContext);
				if (criteria != null) {
					items.add(criteria);
				}
			}

			if (items.isEmpty())
				return null;

			switch (parent.getOperator()) {
			case AND:
			case OR:
				// A single AND or OR item is returned bare, without parentheses; NOT always falls
				// through, so it is still negated.
				if (items.size() == 1)
					return items.get(0);
				break;
			case NOT:
				break;
			}

			boolean first;
			StringBuilder criteria= new StringBuilder();
			criteria.append("(");
			switch (parent.getOperator()) {
			case AND:
				first= true;
				for (String item : items) {
					if (first) {
						criteria.append(item);
						first= false;
						continue;
					}
					criteria.append(" and ").append(item);
				}
				break;
			case NOT:
				// NOT negates the OR of its items, so it matches only when none of them hold:
				// items a and b give "(not (a or b))".
				criteria.append("not (");
				first= true;
				for (String item : items) {
					if (first) {
						criteria.append(item);
						first= false;
						continue;
					}
					criteria.append(" or ").append(item);
				}
				criteria.append(")");
				break;
			case OR:
				first= true;
				for (String item : items) {
					if (first) {
						criteria.append(item);
						first= false;
						continue;
					}
					criteria.append(" or ").append(item);
				}
				break;
			}
			criteria.append(")");
			return criteria.toString();
		}

		if (pPredicate instanceof BG_TExistsPredicate) {
			BG_TExistsPredicate predicate= (BG_TExistsPredicate)pPredicate;

			BG_IPredicate p= predicate.getPredicate();
			if (p == null)
				return null;

			String collectionName= predicate.getCollection();
			// Passing the collection name lets comparisons on that collection skip the join.
			String criteria= createCriteria(p, collectionName, pParameters, pContext);
			if (criteria == null)
				return null;

			HQL_IExistsPredicateConverter converter= mExistsPredicateConverters.get(collectionName);
			if (converter == null) {
				converter= mDefaultExistsPredicateConverter;
			}

			// The converter wraps the inner criteria into a filter that relates the default table
			// to the collection; a null from it drops the whole exists predicate.
			criteria= converter.createFilter(mDefaultTableName, collectionName, criteria);
			if (criteria == null)
				return null;

			BG_TExistsPredicate.Operator operator= predicate.getOperator();
			if (BG_TExistsPredicate.Operator.NOT_EXISTS.equals(operator)) {
				criteria= "not (" + criteria + ")";
			}
			return criteria;
		}

		// Any other predicate type contributes no criteria.
		return null;
	}

	private static Set<String> getTables(BG_IPredicate pPredicate) {
		Set<String> tableNames= new HashSet<String>();
		addTables(tableNames, pPredicate);
		return tableNames;
	}

	private static void addTables(Set<String> pTableNames, BG_IPredicate pPredicate) {
		if (pPredicate instanceof BG_TComparisonPredicate) {
			BG_TComparisonPredicate predicate= (BG_TComparisonPredicate)pPredicate;
			String attribute= predicate.getAttribute();
			// Adds the attribute text as given; createQuery then removes only an entry equal to
			// the default table name.
			pTableNames.add(attribute);
			return;
		}
		if (pPredicate instanceof BG_TCompoundPredicate) {
			BG_TCompoundPredicate parent= (BG_TCompoundPredicate)pPredicate;
			BG_IPredicate[] predicates= parent.getPredicates();
			for (BG_IPredicate p : predicates) {
				addTables(pTableNames, p);
			}
			return;
		}
		if (pPredicate instanceof BG_TExistsPredicate) {
			BG_TExistsPredicate predicate= (BG_TExistsPredicate)pPredicate;
			BG_IPredicate p= predicate.getPredicate();
			// A null inner predicate matches none of the instanceof checks, so it adds nothing.
			addTables(pTableNames, p);
		}
	}

}
