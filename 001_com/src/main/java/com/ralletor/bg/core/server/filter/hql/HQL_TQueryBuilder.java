/*
 * Turns a tree of BG predicates into an HQL "from ... where ..." string against one default
 * entity, with literal values passed to converters through the parameters object. createQuery
 * calls the recursive createCriteria, which handles comparison, compound and exists predicates.
 * Comparisons pick a rule converter from the per-attribute map first, then from the per-rule-class
 * map. Exists predicates go through a per-collection or default exists converter. A subpredicate
 * that yields null is dropped, so a predicate with no usable rules gives a null query.
 */
package com.ralletor.bg.core.server.filter.hql;

import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TExistsPredicate;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Converts BG predicates in hibernate queries.
 */
public class HQL_TQueryBuilder {

	/**
	 * Fallback converters keyed by exact rule class; lookup uses rule.getClass(), so a subclass of
	 * a registered rule class finds no entry here.
	 */
	private HashMap<Class<? extends BG_IRule>, HQL_IRuleConverter> mDefaultConverters = new HashMap<Class<? extends BG_IRule>, HQL_IRuleConverter>();
	/**
	 * Per-attribute converters, keyed by the full attribute string as given in the comparison
	 * predicate, for example "orders.amount", and consulted before the class map.
	 */
	private HashMap<String, HQL_IRuleConverter> mConverters = new HashMap<String, HQL_IRuleConverter>();
	
	private HQL_IExistsPredicateConverter mDefaultExistsPredicateConverter = new HQL_TExistsPredicateConverter();
	/**
	 * Keyed by the collection name of the exists predicate; a null collection looks up the null
	 * key, which HashMap permits.
	 */
	private HashMap<String, HQL_IExistsPredicateConverter> mExistsPredicateConverters = new HashMap<String, HQL_IExistsPredicateConverter>();
	
	private String mDefaultTableName;
	
	/**
	 * Creates a new query builder for the given table (HQL)
	 */
	public HQL_TQueryBuilder(String pDefaultTableName) {
		mDefaultTableName = pDefaultTableName;
		
		setConverter(BG_TStringRule.class, new HQL_TStringRuleConverter());
		setConverter(BG_TDateRule.class, new HQL_TDateRuleConverter());
	}
	
	/**
	 * Set the default rule converter for this rule class.
	 * Is used all over the model.
	 */
	public void setConverter(Class<? extends BG_IRule> pRuleClass, HQL_IRuleConverter pConverter) {
		// Replaces any converter registered earlier for the same class, including the string and
		// date converters installed by the constructor.
		mDefaultConverters.put(pRuleClass, pConverter);
	}
	
	/**
	 * Set the specific rule converter for this attribute.
	 * Overrules the default rule converter
	 */
	public void setConverter(String pAttribute, HQL_IRuleConverter pConverter) {
		mConverters.put(pAttribute, pConverter);
	}

	/**
	 * Set a exists predicate converter for this attribute
	 */
	public void setExistsPredicateConverter(String pAttribute, HQL_IExistsPredicateConverter pConverter) {
		mExistsPredicateConverters.put(pAttribute, pConverter);
	}

	/**
	 * Converts a predicate to an hibernate query.
	 * <br>
	 * A null predicate gives a null predicate.
	 * 
	 * @return the query (never empty)
	 */
	public String createQuery(BG_IPredicate pPredicate, HQL_TParameters pParameters, HQL_TQueryContext pContext) {
		// A null collection means top level, so each comparison on another table gets its own
		// correlated exists subquery.
		String theCriteria = createCriteria(pPredicate, null, pParameters, pContext);
		// Null means no usable criteria, so the caller gets null rather than an unfiltered query.
		if (theCriteria == null) return null; //no criteria
        
        HashSet<String> theTables = getTables(pPredicate);
        // The default table is removed so that the alias is declared when any other collected
        // attribute remains.
        theTables.remove(mDefaultTableName);

        String theQuery = null;
        if (theTables.isEmpty()) {
            theQuery = "from " + mDefaultTableName;
        } else {
            // The alias is declared because the exists subqueries built in createCriteria refer
            // back to the default table through it.
            theQuery = "from " + mDefaultTableName + " " + HQL_TAliases.get(mDefaultTableName);
        }
        return theQuery + " where " + theCriteria;
	}
    
    /**
     * all collections/tables this predicate depends on by collection.attribute expressions
     */
    private HashSet<String> getTables(BG_IPredicate pPredicate) {
        HashSet<String> theCollections = new HashSet<String>();
        addTables(theCollections, pPredicate);
        return theCollections;
    }
 
    /**
     * adds all collections/tables this predicate depends on by collection.attribute expressions
     */
    private void addTables(HashSet<String> pCollections, BG_IPredicate pPredicate) {
        if (pPredicate instanceof BG_TComparisonPredicate) {
            String theAttribute = ((BG_TComparisonPredicate)pPredicate).getAttribute();
            // Stores the whole attribute string, such as "orders.amount" or "name", not only the
            // part before the dot.
            pCollections.add(theAttribute);
        } else if (pPredicate instanceof BG_TCompoundPredicate) {
        	BG_IPredicate[] predicates = ((BG_TCompoundPredicate)pPredicate).getPredicates();
            for(BG_IPredicate subpredicate : predicates) {
            	addTables(pCollections, subpredicate);
            }
        } else if (pPredicate instanceof BG_TExistsPredicate) {
            addTables(pCollections, ((BG_TExistsPredicate)pPredicate).getPredicate());
        }
    }	
	
	/**
	 * Create where criteria for a query.
	 */
	private String createCriteria(BG_IPredicate pPredicate, String pForCollection, HQL_TParameters pParameters, HQL_TQueryContext pContext) {
		if (pPredicate instanceof BG_TComparisonPredicate) {
			BG_TComparisonPredicate compPred = (BG_TComparisonPredicate)pPredicate;
			
			BG_IRule rule = compPred.getRule();
			
			// The attribute is concatenated into the HQL text, so it is validated first; an
			// invalid name throws IllegalArgumentException.
			String attribute = checkIdentifierPath(compPred.getAttribute());
			HQL_IRuleConverter converter = mConverters.get(attribute);
			if (converter == null) {
				converter = mDefaultConverters.get(rule.getClass());
			}
			if (converter == null) {
				throw new RuntimeException("no converter was installed for the rule type " + rule.getClass().getCanonicalName());
			}
            // Splits at the first dot: "orders.amount" gives table "orders" and property "amount",
            // "name" gives the default table, and "a.b.c" gives table "a" and property "b.c".
            int theIndex = attribute.indexOf('.');
            String theProperty = theIndex >= 0 ? attribute.substring(theIndex+1) : attribute;
            String theTable = theIndex >= 0 ? attribute.substring(0, theIndex) : mDefaultTableName;
            String theAlias = HQL_TAliases.get(theTable);
			String theFilter = converter.createFilter(theAlias, theProperty, rule, pParameters, pContext);
            // A converter returning null means the rule yields no condition, and the enclosing
            // compound drops it.
            if (theFilter == null) return null;
            
            //HQL Exist (subquery): only needed for direct where clauses, so don't generate them in predicates for exists
            if (!theTable.equals(mDefaultTableName) && !theTable.equals(pForCollection)) {
                String theBasePK = HQL_TAliases.get(mDefaultTableName) + ".id";
                // With default alias d and other alias o this gives "o.d.id = d.id", tying
                // subquery rows to the current default-table row.
                String theLink = theAlias + "." + theBasePK + " = " + HQL_TAliases.get(mDefaultTableName) + ".id"; 
                return "exists (select " + theAlias + ".id from " + theTable + " " + theAlias + " where " + theLink + " and " + theFilter + ")";
            } else {
                return theFilter;
            }
            
		} else if (pPredicate instanceof BG_TCompoundPredicate) {
			BG_TCompoundPredicate comp = (BG_TCompoundPredicate)pPredicate;
			BG_IPredicate[] theSubPreds = comp.getPredicates();
			// An empty compound gives null so the parent ignores it instead of emitting "()".
			if (theSubPreds.length == 0) {
				return null;
			}
			
			//create criteria of all subpredicates
			ArrayList<String> theCriteria = new ArrayList<String>(theSubPreds.length);
			for(BG_IPredicate thePred : theSubPreds) {
				String theCur = createCriteria(thePred, pForCollection, pParameters, pContext);
				if (theCur != null) theCriteria.add(theCur);
			}
			if (theCriteria.isEmpty()) {
				return null;
			} else if (theCriteria.size() == 1) {
				// With one remaining criterion, AND and OR return it unwrapped; NOT falls through
				// so it is still negated below.
				switch (comp.getOperator()) {
				case AND:
				case OR:
					String theCur = theCriteria.get(0); //ignore instead of not or unknown
					return theCur;
				}
			}
			
			//make compound predicate of it
			String theQuery = "(";
			switch (comp.getOperator()) {
			case AND:
				boolean bFirst = true;
				for (String thePred : theCriteria) {
					if (bFirst) {
						theQuery += thePred;
						bFirst = false;
					} else {
						theQuery += " and " + thePred;
					}
				}
				break;
			case OR:
				bFirst = true;
				for (String thePred : theCriteria) {
					if (bFirst) {
						theQuery += thePred;
						bFirst = false;
					} else {
						theQuery += " or " + thePred;
					}
				}
				break;
			// NOT negates the disjunction of its children: children A and B give "(not (A or B))".
			case NOT:
				theQuery += "not (";
				bFirst = true;
				for (String thePred : theCriteria) {
					if (bFirst) {
						theQuery += thePred;
						bFirst = false;
					} else {
						theQuery += " or " + thePred;
					}
				}
				theQuery += ")";
				break;
			}
			theQuery += ")";
			return theQuery;
			
		} else if (pPredicate instanceof BG_TExistsPredicate) {
			
			BG_TExistsPredicate thePred = (BG_TExistsPredicate)pPredicate;
			
			BG_IPredicate theSubPredicate = thePred.getPredicate();
			if (theSubPredicate == null) return null; //no predicate
			
			String theCollection = thePred.getCollection();
			// Only validated; the collection name is used unchanged below.
			if (theCollection != null) checkIdentifierPath(theCollection);
			// Passing the collection stops comparisons on that collection from opening their own
			// subquery.
			String theCriteria = createCriteria(theSubPredicate, theCollection, pParameters, pContext);
			if (theCriteria == null) return null; //no predicate in exists
			
			HQL_IExistsPredicateConverter thePredicateConverter = mExistsPredicateConverters.get(theCollection);
			if (thePredicateConverter == null) {
				thePredicateConverter = mDefaultExistsPredicateConverter;
			}
			String theQuery = thePredicateConverter.createFilter(mDefaultTableName, theCollection, theCriteria);
			// A null from the exists converter drops the whole exists predicate.
			if (theQuery == null) return null; //rule failure

			BG_TExistsPredicate.Operator theOperator = thePred.getOperator();
			if (BG_TExistsPredicate.Operator.NOT_EXISTS.equals(theOperator)) {
				theQuery = "not (" + theQuery + ")";
			}
			return theQuery;
		}
		
		// Predicate types not handled above, and null, produce null and are ignored like empty
		// ones.
		return null;
	}	

	/**
	 * Checks that the given name is a dot separated path of java identifiers,
	 * as used for entity and property names in HQL.
	 */
	private static String checkIdentifierPath(String pPath) {
		if (pPath == null || pPath.length() == 0) {
			throw new IllegalArgumentException("invalid attribute name: " + pPath);
		}
		// The limit of -1 keeps trailing empty parts, so "a." and "a..b" fail the empty-part check
		// below.
		for (String thePart : pPath.split("\\.", -1)) {
			if (thePart.length() == 0 || !Character.isJavaIdentifierStart(thePart.charAt(0))) {
				throw new IllegalArgumentException("invalid attribute name: " + pPath);
			}
			for (int i = 0; i < thePart.length(); i++) {
				char theChar = thePart.charAt(i);
				// Identifier-ignorable characters are rejected even though isJavaIdentifierPart
				// accepts them.
				if (!Character.isJavaIdentifierPart(theChar) || Character.isIdentifierIgnorable(theChar)) {
					throw new IllegalArgumentException("invalid attribute name: " + pPath);
				}
			}
		}
		return pPath;
	}
}
