/*
 * Turns a predicate, passed under the "Predicate" key of a parameter table, into a database filter
 * set and also tests single tasks against it in memory. createFilterSet can first strip date rules
 * from the predicate, then has the filter factory build a filter set from it and ANDs that set
 * with a fixed "TASKS" filter. matches applies its own "TASKS" check to a task's column 19 before
 * evaluating the predicate with the evaluator from TM_TFilter. The evaluator reads task values
 * through TaskDictionary, which the constructor installs.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.filter.TM_TFilter;
import com.ralletor.bg.core.server.ui.filter.filterfactory.FF_TFactory;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_IRuleConverter;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TPredicateConverter;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.util.HashMap;
import java.util.Hashtable;

public class TM_TAMRulesFilter{

	private FF_TFactory                        mFilterFactory    = TM_TFilter.getFilterSetFactory();
	private BG_TPredicateEvaluator<TM_TTask>   mFilterEvaluator  = TM_TFilter.getPredicateEvaluator();
	
	public TM_TAMRulesFilter(){
		// Evaluation in matches resolves each attribute name to a task column through this
		// dictionary.
		mFilterEvaluator.setDictionary(new TaskDictionary());
	}
	
	public DB_TFilterSet createFilterSet( Hashtable<String, Object> parameters){
		// Date rules are kept in this form.
		return createFilterSet(parameters, false);
	}
	

	public DB_TFilterSet createFilterSet( Hashtable<String, Object> parameters, boolean removeDateRules){
		// Fixed filter requiring the column named by TM_IIF.sWIPCols[17] to equal "TASKS"; it is
		// always the first entry of the returned set.
		DB_TFilter fil = new DB_TFilter(TM_IIF.sWIPCols[17], " = ", "TASKS");
		
		// A value under "Predicate" that is not a BG_IPredicate makes this cast throw
		// ClassCastException.
		BG_IPredicate predicate = (BG_IPredicate)parameters.get("Predicate");
		if(removeDateRules){
			predicate = removeDataRules(predicate);
		}
		DB_TFilterSet fs = mFilterFactory.createFilterSet(predicate);
		
		DB_TFilterSet fsClassic = new DB_TFilterSet();
		fsClassic.Add(fil);
		// When the factory returns null, the result holds only the "TASKS" filter; otherwise
		// AddAnd follows the two added entries to join them with AND.
		if(fs!=null){
			fsClassic.Add(fs);
			fsClassic.AddAnd();
		}
		
		return fsClassic;
	}
	

	
	public boolean matches(Hashtable<String, Object> parameters, TM_TTask task){
		// Calling equals on the literal gives false for a null column value instead of throwing.
		if(!"TASKS".equals((String)task.GetDataInColumn(19))){
			return false;
		}
		
		BG_IPredicate predicate = (BG_IPredicate)parameters.get("Predicate"); 
		// Predicates the evaluator cannot handle let every task through
		if(!mFilterEvaluator.canEvaluate(predicate)){
			return true;
		}
		return mFilterEvaluator.evaluate(task, predicate);
	}
	
	/**
	 * Registers RemoveRuleConverter for BG_TDateRule, so each date rule in the predicate is
	 * converted to null.
	 */
	private BG_IPredicate removeDataRules( BG_IPredicate predicate){
		BG_TPredicateConverter converter = new BG_TPredicateConverter();
		converter.setConverter(BG_TDateRule.class, new RemoveRuleConverter());
 		return converter.convert(predicate);
	}
	
	private static class RemoveRuleConverter implements BG_IRuleConverter{

		@Override
		public BG_IRule convert(BG_IRule rule, String negationAtLeaf){
			// Returns null for every rule it is registered for, whatever the negation argument.
			return null;
		}
	}
	
	private static class TaskDictionary implements BG_IDictionary<TM_TTask>{

		/**
		 * Keys are names from TM_TProxy.ColumnName; values are column ids in the task data, which
		 * often differ from the proxy ids, for example proxy column 5's name maps to task column
		 * 7.
		 */
		private HashMap<String, Short> mAttributeToColumnID;

		public TaskDictionary(){
			mAttributeToColumnID = new HashMap<String, Short>();
			
			// column name -> column id in the task data
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)1),	(short)1);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)5),	(short)7);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)25),	(short)27);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)26),	(short)28);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)9),	(short)10);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)10),	(short)11);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)11),	(short)12);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)3),	(short)5);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)4),	(short)6);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)27),	(short)29);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)6),	(short)9);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)7),	(short)8);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)16),	(short)18);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)21),	(short)23);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)22),	(short)24);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)19),	(short)21);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)8),	(short)16);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)31),	(short)33);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)15),	(short)17);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)18),	(short)20);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)2),	(short)2);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)0),	(short)0);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)28),	(short)30);
			mAttributeToColumnID.put(TM_TProxy.ColumnName((short)29),	(short)31);
		}
		
		@Override
		public Object get(TM_TTask obj, String attribute){
			// An attribute missing from the map makes the lookup return null, so shortValue throws
			// NullPointerException.
			return obj.GetDataInColumn(mAttributeToColumnID.get(attribute).shortValue());
		}
	}
}
