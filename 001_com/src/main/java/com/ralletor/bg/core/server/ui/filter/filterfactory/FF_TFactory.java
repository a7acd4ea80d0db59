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

/**
 * The {@code FF_TFactory} class is used for creating {@link DB_TFilterSet}
 * objects from {@link BG_IPredicate} instances.
 * <h3>Converting rules</h3>
 * The {@code FF_TFactory} has default converters for the following {@link BG_IRule}
 * classes. 
 * <ul>
 * <li>{@link BG_TChoiceRule}: Converter {@link FF_TChoiceRuleConverter}</li>
 * <li>{@link BG_TCompoundChoiceRule}: Converter {@link FF_TCompoundChoiceRuleConverter}</li>
 * <li>{@link BG_TStringRule}: Converter {@link FF_TStringRuleConverter}</li>
 * <li>{@link BG_TDateRule}: Converter {@link FF_TDateRuleConverter}</li>
 * <li>{@link BG_TURLRule}: Converter {@link FF_TURLRuleConverter}</li>
 * <li>{@link BG_TMeasureRule}: Converter {@link FF_TMeasureRuleConverter}</li>
 * </ul>  
 * It is also possible to overwrite the default rules conversion by using the methods
 * {@link FF_TFactory#setConverter(String, FF_IRuleConverter)}.
 * <pre>
 * {@code
 * FF_TFactory factory = new FF_TFactory("HelperTableName");
 * //Overwrite a specific rule converter
 * factory.setConverter("PurchaseOrderNumber", new MyCustomStringConverter());
 * }
 * </pre>
 * <h3>Converting exists predicates</h3>
 * The {@code FF_TFactory} has no default exists predicate converters. You will need to
 * install your own converters for converting exists predicates with
 * {@link FF_TFactory#setExistsPredicateConverter(String, FF_IExistsPredicateConverter)}.
 */
public class FF_TFactory
{

	/** Table name to be used when no table name is specified in the attribute */
	private String mDefaultTableName;
	/** Default converters */
	private HashMap<Class<? extends BG_IRule>, FF_IRuleConverter> mDefaultConverters;
	/** Customized converters */
	private HashMap<String, FF_IRuleConverter> mConverters;
	/** Exists predicate converters */
	private HashMap<String, FF_IExistsPredicateConverter> mExistsPredicateConverters;
	
	/**
	 * Constructs a new instance of FF_TFactory.
	 */
	public FF_TFactory()
	{
		// With no default table, an attribute without an '@table' suffix passes null as the table
		// to its converter.
		this(null);
	}
	
	/**
	 * Constructs a new instance of FF_TFactory.
	 * @param defaultTableName 
	 * <ul>
	 * <li>Not <code>null</code>: forms the default table for the generated DB_TFilterSets
	 * objects.</li>
	 * <li><code>null</code>: no default table.</li>
	 * </ul>
	 */
	public FF_TFactory(String defaultTableName)
	{
		mDefaultConverters = new HashMap<Class<? extends BG_IRule>, FF_IRuleConverter>();
		mConverters = new HashMap<String, FF_IRuleConverter>();
		mExistsPredicateConverters = new HashMap<String, FF_IExistsPredicateConverter>();
		mDefaultTableName = defaultTableName;
		
		//Install default converters
		setConverter( BG_TStringRule.class, 	new FF_TStringRuleConverter() );
		setConverter( BG_TChoiceRule.class, 	new FF_TChoiceRuleConverter() );
		setConverter( BG_TCompoundChoiceRule.class, new FF_TCompoundChoiceRuleConverter() );
		setConverter( BG_TDateRule.class,		new FF_TDateRuleConverter() );
		setConverter( BG_TURLRule.class,		new FF_TURLRuleConverter() );
		setConverter( BG_TMeasureRule.class,	new FF_TMeasureRuleConverter( new Unit() ) );
	}
	
	/**
	 * Sets a converter for a specific {@link BG_IRule} type.
	 * @param ruleClass
	 * @param ruleConverter 
	 * <ul>
	 * <li>Not <code>null</code>: The converter to be used for the rule type.</li>
	 * <li><code>null</code>: removes the current installed converter for the rule type.</li>
	 * </ul>
	 */
	public void setConverter( Class<? extends BG_IRule> ruleClass, FF_IRuleConverter ruleConverter )
	{
		// The key is matched against rule.getClass() exactly, so a subclass of a registered rule
		// type finds no default converter.
		mDefaultConverters.put( ruleClass, ruleConverter );
	}
	
	/**
	 * Sets a converter for a specific attribute.
	 * This method should be used when you want to use another converter
	 * than the one specified by the default converters for the current rule.
	 * @param attribute Attribute name for which the converter should be registered.
	 * The name can end with '@' followed by a table name.
	 * If the attribute has no table name specifier, the default table name specified
	 * by the constructor will be used.
	 * @param ruleConverter 
	 * <ul>
	 * <li>Not <code>null</code>: The converter to be used for this specific attribute.</li>
	 * <li><code>null</code>: removes the current installed converter for the specified attribute.</li>
	 * </ul>
	 * @see BG_TExistsPredicate
	 */
	public void setConverter( String attribute, FF_IRuleConverter ruleConverter )
	{
		// The key must equal the full attribute string, including any '@table' suffix, because
		// lookup uses the unsplit attribute.
		mConverters.put( attribute, ruleConverter );
	}
	
	/**
	 * Sets an exist predicate converter.
	 * @param existsClause Must be the same as the collection of the exists predicate.
	 * @param converter 
	 * <ul>
	 * <li>Not <code>null</code>: The converter to be used for the exists predicate.</li>
	 * <li><code>null</code>: removes the current installed converter for the specific exists clause.</li>
	 * </ul>
	 */
	public void setExistsPredicateConverter( String existsClause, FF_IExistsPredicateConverter converter)
	{
		// The key is compared with the exists predicate's getCollection() value using equals.
		mExistsPredicateConverters.put( existsClause, converter );
	}
	
	/**
	 * Creates a {@link DB_TFilterSet} object from the specified predicate.
	 * @param predicate The predicate to convert. 
	 * @return 
	 * <ul>
	 * <li>The {@code DB_TFilterSet} created</li>
	 * <li>{@code null}: When no filter could be created, e.g. when <code>predicate == null</code></li> 
	 * </ul>
	 */
	public DB_TFilterSet createFilterSet( BG_IPredicate predicate )
	{
		// A lone DB_TFilter is wrapped so that callers always get either a set or null.
		Object filter = createFilter(predicate);
		if (filter instanceof DB_TFilterSet)
			return (DB_TFilterSet)filter;
		else if (filter instanceof DB_TFilter)
		{
			DB_TFilterSet set = new DB_TFilterSet();
			set.Add((DB_TFilter)filter);
			return set;
		}
		else
			return null;
	}
	
	/**
	 * Recursively turns a predicate into a DB_TFilter, a DB_TFilterSet, or null. A null or unknown
	 * predicate type gives null.
	 */
	private Object createFilter( BG_IPredicate predicate )
	{
		if (predicate instanceof BG_TComparisonPredicate)
		{
			BG_TComparisonPredicate bgpredicate = (BG_TComparisonPredicate)predicate;
			BG_IRule rule = bgpredicate.getRule();
			// A converter registered for the attribute wins over the default one for the rule
			// type.
			FF_IRuleConverter converter = mConverters.get( bgpredicate.getAttribute() );
			if (converter == null)
				converter = mDefaultConverters.get(rule.getClass());
			// A rule type with no converter aborts the whole conversion instead of being skipped.
			if (converter == null)
			{
				throw new RuntimeException("no converter was installed for the rule type "+rule.getClass().getCanonicalName());
			}
			else
			{
				// "Price@Orders" gives column "Price" on table "Orders". With no '@', or more than
				// one '@' as in "a@b@c", the default table is used.
				String[] tokens = bgpredicate.getAttribute().split("@");
				String column = tokens[0];
				return converter.createFilter(
						((tokens.length == 2)?tokens[1]:mDefaultTableName), 
						column, 
						rule );
			}
			
		}
		else if (predicate instanceof BG_TCompoundPredicate)
		{
			BG_TCompoundPredicate bgpredicate = (BG_TCompoundPredicate)predicate;
			BG_IPredicate[] predicates = bgpredicate.getPredicates();
			// An empty compound predicate gives null, and so does one whose children all convert
			// to null. Parents then drop it.
			if (predicates.length == 0)
				return null;

			ArrayList<Object> filters = new ArrayList<Object>(predicates.length);
			for (BG_IPredicate cpredicate : predicates)
			{
				Object filter = createFilter(cpredicate);
				if (filter != null)
					filters.add(filter);
			}
			if ( filters.isEmpty() ) return null;
			// A single child of AND or OR is returned as is. NOT breaks out so that the child
			// still ends up in a negated set.
			if (filters.size() == 1)
			{
				switch ( bgpredicate.getOperator() )
				{
				case AND:
				case OR:
					return filters.get(0);
				case NOT:
					break;
				}
			}
			
			DB_TFilterSet set = new DB_TFilterSet();
			for (Object filter : filters)
			{
				if (filter instanceof DB_TFilter)
				{
					set.Add((DB_TFilter)filter);
				}
				else if ( filter instanceof DB_TFilterSet )
					set.Add((DB_TFilterSet)filter);
			}
			
			switch ( bgpredicate.getOperator() )
			{
			case AND:
				// n children need n-1 AND connectors, so three children give two AddAnd calls.
				for (int j = 1; j < filters.size(); j++)
				{
					set.AddAnd();
				}
				break;
			case OR:
				for (int j = 1; j < filters.size(); j++)
				{
					set.AddOr();
				}
				break;
			case NOT:
				//DB_TFilterSet not is handled by negating as the only filter that is added
				for (int j = 1; j < filters.size(); j++)
				{
					set.AddOr();
				}
				// Negating the OR of all children means none may hold, e.g. NOT(a, b) matches rows
				// where neither a nor b holds.
				set.SetNegation(true);
				break;
			}
			return set;
			
		}
		else if (predicate instanceof BG_TExistsPredicate)
		{
			BG_TExistsPredicate bgpredicate = (BG_TExistsPredicate)predicate;
			BG_IPredicate clause = bgpredicate.getPredicate();
			if (clause == null)
				return null;
			
			// The inner predicate always reaches the exists converter as a set. A null inner
			// result drops the whole exists predicate.
			DB_TFilterSet filters = createFilterSet( clause );
			if (filters == null)
				return null;
			
			//Get the exists converter and generate the predicate specified by the exists clause in the BG_TExistsPredicate
			String existsClause = bgpredicate.getCollection();
			FF_IExistsPredicateConverter existsConverter = mExistsPredicateConverters.get( existsClause );
			if (existsConverter == null)
				throw new RuntimeException( "no exists predicate converter was installed for the collection "+existsClause);
			// The exists converter always gets the default table, never a table from an attribute
			// suffix.
			Object existsFilter = existsConverter.createFilter( mDefaultTableName, existsClause, filters );
			// A null from the exists converter means no condition and is passed up unchanged.
			if (existsFilter == null) return existsFilter;
			
			BG_TExistsPredicate.Operator operator = bgpredicate.getOperator();
			// NOT_EXISTS is expressed by wrapping the result in a set and negating the set, since
			// negation is only applied to DB_TFilterSet here.
			if (BG_TExistsPredicate.Operator.NOT_EXISTS.equals( operator ))
			{
				//Put the generated filter in a filter set and negate
				DB_TFilterSet set = new DB_TFilterSet();
				if (existsFilter instanceof DB_TFilter)
					set.Add( (DB_TFilter)existsFilter );
				else if (existsFilter instanceof DB_TFilterSet)
					set.Add( (DB_TFilterSet)existsFilter );
				set.SetNegation( true );
				existsFilter = set;
			}
			
			return existsFilter;
		}
		// Reached for null and for predicate types other than comparison, compound and exists.
		return null;
	}
	
	
}
