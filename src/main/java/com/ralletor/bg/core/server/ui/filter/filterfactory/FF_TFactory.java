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
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.core.predicate.BG_TURLRule;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <code>FF_TFactory</code> allows creating a {@link DB_TFilterSet} from a
 * {@link BG_IPredicate}.
 * 
 * <p>Note: This class is <b>not</b> thread-safe. You should restrict access to
 * instances of this class to a single thread.</p>
 * 
 * @see FF_IRuleConverter
 * @see FF_TQueue
 */
public class FF_TFactory {

	/**
	 * Keyed by the rule's exact class (getClass()), so a subclass of a registered rule type gets
	 * no default converter.
	 */
	private HashMap<Class<? extends BG_IRule>, FF_IRuleConverter> mDefaultConverters;
	private HashMap<String, FF_IRuleConverter> mConverters;
	private String mDefaultTableName;
	
	/**
	 * Converts a sample AND/OR predicate tree and prints the resulting filter set as a where clause.
	 */
	public static void main (String[] args){
		BG_TCompoundPredicate predicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, 
		new BG_IPredicate[] {
			new BG_TComparisonPredicate("jobname", new BG_TStringRule(BG_TStringRule.Operator.IS, "blub")),
			new BG_TComparisonPredicate("user", new BG_TChoiceRule("jdoe")),
			new BG_TComparisonPredicate("duedate", new BG_TDateRule(BG_TDateRule.Operator.TODAY)),
			new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, new BG_IPredicate[] {
				new BG_TComparisonPredicate("state", new BG_TStringRule(BG_TStringRule.Operator.CONTAINS, "fail")),
				new BG_TComparisonPredicate("state", new BG_TStringRule(BG_TStringRule.Operator.CONTAINS, "wait")),
			}),
		});
		System.out.println(new FF_TFactory("JobDatabase").createFilterSet(predicate).AsWhereClauseString());
	}
	
	/**
	 * Creates a new factory without a default table name.
	 */
	public FF_TFactory() {
		this(null);
	}
	
	/**
	 * Creates a new factory with a default table name and some default
	 * converters.
	 * <p>The default table name is used for those attributes
	 * that don't specify a table name.</p>
	 * <p>The following converters are installed by default:
	 * <ul>
	 * <li>{@link BG_TStringRule} → {@link FF_TStringRuleConverter}</li>
	 * <li>{@link BG_TChoiceRule} → {@link FF_TChoiceRuleConverter}</li>
	 * <li>{@link BG_TCompoundChoiceRule} → {@link FF_TCompoundChoiceRuleConverter}</li>
	 * <li>{@link BG_TDateRule} → {@link FF_TDateRuleConverter}</li>
	 * <li>{@link BG_TURLRule} → {@link FF_TURLRuleConverter}</li>
	 * <li>{@link BG_TMeasureRule} → {@link FF_TMeasureRuleConverter}</li>
	 * </ul>
	 * </p>
	 * 
	 * @param defaultTableName - the default table name
	 */
	public FF_TFactory(String defaultTableName) {
		mDefaultConverters = new HashMap<Class<? extends BG_IRule>, FF_IRuleConverter>();
		mConverters = new HashMap<String, FF_IRuleConverter>();
		
		mDefaultTableName = defaultTableName;

		// install default converters
		setConverter(BG_TStringRule.class, new FF_TStringRuleConverter());
		setConverter(BG_TChoiceRule.class, new FF_TChoiceRuleConverter());
		setConverter(BG_TCompoundChoiceRule.class, new FF_TCompoundChoiceRuleConverter());
		setConverter(BG_TDateRule.class, new FF_TDateRuleConverter());
		setConverter(BG_TURLRule.class, new FF_TURLRuleConverter());
		setConverter(BG_TMeasureRule.class, new FF_TMeasureRuleConverter(new Unit()));
	}
	
	/**
	 * Installs the given converter as the default converter for the specified
	 * rule type.
	 * 
	 * @param ruleType - the type of the rule for which the provided converter
	 * 		should be used.
	 * @param converter - the converter to use for the specified rule type by
	 * 		default.
	 */
	public void setConverter(Class<? extends BG_IRule> ruleType, FF_IRuleConverter converter) {
		mDefaultConverters.put(ruleType, converter);
	}
	
	/**
	 * Installs the given converter as the converter for the specified attribute.
	 * <p>Note: If the attribute specifies a table name, then you must refer to it
	 * using that same table name.</p>
	 * 
	 * @param attribute - the name of the attribute for which the provided
	 * 		converter should be used.
	 * @param converter - the converter to use for the specified attribute.
	 */
	public void setConverter(String attribute, FF_IRuleConverter converter) {
		mConverters.put(attribute, converter);
	}
	
	/**
	 * Creates a {@link DB_TFilterSet} from the specified {@link BG_IPredicate}.
	 * 
	 * <p>Nested {@link BG_TCompoundPredicate}s become nested filter sets, each
	 * combined with the {@link BG_TCompoundPredicate.Operator} of its own
	 * level.</p>
	 * 
	 * @param predicate - (a hierachy of) predicate(s) that specify(ies) a
	 * 		certain filter
	 * 
	 * @return a <code>DB_TFilterSet</code> built from the provided
	 * 		<tt>predicate</tt>, or <code>null</code> if no filter could be built.
	 */ 
	public DB_TFilterSet createFilterSet(BG_IPredicate predicate) {
		// createFilter yields a DB_TFilter, a DB_TFilterSet or null. A single filter is wrapped so
		// callers get either a set or null.
		Object filter = createFilter(predicate);
		if(filter instanceof DB_TFilterSet) {
			return (DB_TFilterSet) filter;
		}
		else if(filter instanceof DB_TFilter) {
			DB_TFilterSet filterSet = new DB_TFilterSet();
			
			filterSet.Add((DB_TFilter) filter);
			
			return filterSet;
		}
		else {
			return null;
		}
	}
	
	private Object createFilter(BG_IPredicate predicate) {
		if(predicate instanceof BG_TComparisonPredicate) {
			BG_TComparisonPredicate comparison = (BG_TComparisonPredicate) predicate;
			BG_IRule rule = comparison.getRule();
			
			// Lookup order: the converter for the attribute first, then the one for the rule's
			// class.
			FF_IRuleConverter converter = mConverters.get(comparison.getAttribute());
			
			if(converter == null) {
				converter = mDefaultConverters.get(rule.getClass());
			}
			
			// Unchecked, so it propagates through createFilterSet to the caller.
			if(converter == null) {
				throw new RuntimeException(
					"no converter was installed for the rule type " +
					rule.getClass().getCanonicalName()
				);
			}
			
			// determine table and column name
			String tableName;
			String columnName;
			
			// "jobname@JobDatabase" gives column "jobname" and table "JobDatabase". "jobname"
			// alone uses the default table, which may be null. "a@b@c" splits into 3 parts, so
			// column is "a" and the default table is used.
			String[] parts = comparison.getAttribute().split("@");
			
			columnName = parts[0];
			
			if(parts.length == 2) {
				tableName = parts[1];
			}
			else {
				tableName = mDefaultTableName;
			}
			
			return converter.createFilter(tableName, columnName, rule);
		}
		else if(predicate instanceof BG_TCompoundPredicate) {
			BG_TCompoundPredicate compound = (BG_TCompoundPredicate) predicate;
			
			// recursively build the individual filters and filter sets
			ArrayList<BG_IPredicate> predicates = new ArrayList<BG_IPredicate>(java.util.Arrays.asList(compound.getPredicates()));
			
			// An empty compound yields null, and its parent drops it.
			if(predicates.size() == 0) {
				return null;
			}
			
			ArrayList<Object> filters = new ArrayList<Object>(predicates.size());
			
			for( BG_IPredicate iPredicate : predicates ) {
				Object filter = createFilter(iPredicate);
				
				// Operands yielding null (empty strings, empty compounds, unknown predicate types)
				// are dropped. Operator counts below use only the operands that remain.
				if(filter == null) {
					continue;
				}
				
				filters.add(filter);
			}
			
			if(filters.isEmpty()) {
				return null;
			}
			
			// A single AND/OR operand is returned unwrapped. NOT falls through so its negation is
			// kept even for one operand.
			if(filters.size() == 1) {
				switch(compound.getOperator()) {
					case AND:
					case OR:
						return filters.get(0);
				}
			}
			
			// build filter set
			DB_TFilterSet filterSet = new DB_TFilterSet();
			
			// add filters and filter sets to parent filter set
			for( Object filter : filters ) {
				// All operands are added first, then n-1 operators. For example, 3 operands under
				// AND give 3 Adds and 2 AddAnd.
				if(filter instanceof DB_TFilter) {
					filterSet.Add( (DB_TFilter) filter );
				}
				else if(filter instanceof DB_TFilterSet) {
					filterSet.Add( (DB_TFilterSet) filter );
				}
			}
			
			// install operators
			switch(compound.getOperator()) {
				case AND: {
					for(int i = 1; i < filters.size(); i++) {
						filterSet.AddAnd();
					}
					break;
				}
				case OR: {
					for(int i = 1; i < filters.size(); i++) {
						filterSet.AddOr();
					}
					break;
				}
				// NOT(a, b) becomes NOT (a OR b).
				case NOT: {
					// NOT negates the OR-combination of its operands
					for(int i = 1; i < filters.size(); i++) {
						filterSet.AddOr();
					}
					
					filterSet.SetNegation(true);
					break;
				}
			}
			
			return filterSet;
		}
		
		// Predicate types other than comparison and compound yield no filter.
		return null;
	}
}
