package com.ralletor.bg.core.server.taskmanager.filter;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.filter.sql.SQL_IRuleConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TMeasureRuleConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.filter.sql.SQL_TStringRuleConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TURLRuleConverter;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.ui.filter.filterfactory.FF_IRuleConverter;
import com.ralletor.bg.core.server.ui.filter.filterfactory.FF_TFactory;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_IRuleEvaluator;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.core.predicate.BG_TURLRule;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

/**
 * Filter support for task manager tokens: SQL rule converters and in-memory rule evaluators
 * for the "virtual" filter properties (hot folder, sources, combined state, time spans, chain, task level).
 */
public class TM_TFilter
{
	/**
	 * Returns a query builder configured with the converters for the virtual filter properties.
	 */
	public static SQL_TQueryBuilder getQueryBuilder()
	{
		// Every key registered here also has an evaluator in getPredicateEvaluator, so SQL and
		// in-memory filtering treat the same virtual properties.
		SQL_TQueryBuilder ret = new SQL_TQueryBuilder();
		
		//rules with special filtering cases (special virtual fields and virtual operators); if there's no exception, use default filtering
		ret.setConverter(TM_TProxy.ColumnName((short) 22), new HotFolderRuleConverter());
		ret.setConverter("upload point", new SourceRuleConverter("UploadPoint"));

		//state rule is also special
		ret.setConverter("combined state", new StateRuleConverter());
		
		ret.setConverter("merge queue", new SourceRuleConverter("MQ"));
		ret.setConverter("SnD Substrate", new SourceRuleConverter("iCutAutomate"));
		
		// The unit is seconds, so measure rules compare against whole seconds from DATEDIFF.
		// TimeDifferenceRuleEvaluator computes the same spans in memory from the same columns.
		ret.setConverter("queue time", new LiteralMeasureRuleConverter("DATEDIFF(SECOND, Created, Started)", Unit.getSecondUnit()));
		ret.setConverter("process time", new LiteralMeasureRuleConverter("DATEDIFF(SECOND, Started, Finished)", Unit.getSecondUnit()));
		ret.setConverter("cpu time", new LiteralMeasureRuleConverter("DATEDIFF(SECOND, Started, Ended)", Unit.getSecondUnit()));
		
		ret.setConverter("chain", new ChainRuleConverter());
		ret.setConverter(TM_TProxy.ColumnName((short) 2), new TaskLevelRuleConverter());
		
		return ret;
	}

	/**
	 * The filter set factory (of the filter editors) with the same converters for the virtual
	 * filter properties as getQueryBuilder.
	 */
	public static FF_TFactory getFilterSetFactory()
	{
		FF_TFactory factory = new FF_TFactory();

		factory.setConverter(TM_TProxy.ColumnName((short) 22), asFF(new HotFolderRuleConverter()));
		factory.setConverter("upload point", asFF(new SourceRuleConverter("UploadPoint")));
		factory.setConverter("combined state", asFF(new StateRuleConverter()));
		factory.setConverter("merge queue", asFF(new SourceRuleConverter("MQ")));
		factory.setConverter("SnD Substrate", asFF(new SourceRuleConverter("iCutAutomate")));
		factory.setConverter("queue time", asFF(new LiteralMeasureRuleConverter("DATEDIFF(SECOND, Created, Started)", Unit.getSecondUnit())));
		factory.setConverter("process time", asFF(new LiteralMeasureRuleConverter("DATEDIFF(SECOND, Started, Finished)", Unit.getSecondUnit())));
		factory.setConverter("cpu time", asFF(new LiteralMeasureRuleConverter("DATEDIFF(SECOND, Started, Ended)", Unit.getSecondUnit())));
		factory.setConverter("chain", asFF(new ChainRuleConverter()));
		factory.setConverter(TM_TProxy.ColumnName((short) 2), asFF(new TaskLevelRuleConverter()));

		return factory;
	}

	/** The query builder's converters make the same filters as the filter set factory's. */
	private static FF_IRuleConverter asFF(SQL_IRuleConverter converter)
	{
		return converter::createFilter;
	}

	/**
	 * Returns a predicate evaluator configured with the evaluators for the virtual filter properties.
	 */
	public static <T> BG_TPredicateEvaluator<T> getPredicateEvaluator()
	{
		// The keys must stay the same as in getQueryBuilder, or a property would filter
		// differently in SQL and in memory.
		BG_TPredicateEvaluator<T> ret = new BG_TPredicateEvaluator<>();
		
		ret.setRuleEvaluator(TM_TProxy.ColumnName((short) 22), new HotFolderRuleEvaluator<>());
		ret.setRuleEvaluator("upload point", new SourceRuleEvaluator<>("UploadPoint"));
		ret.setRuleEvaluator("combined state", new StateRuleEvaluator<>());
		ret.setRuleEvaluator("merge queue", new SourceRuleEvaluator<>("MQ"));
		ret.setRuleEvaluator("SnD Substrate", new SourceRuleEvaluator<>("iCutAutomate"));
		
		ret.setRuleEvaluator("queue time", new TimeDifferenceRuleEvaluator<>("Created", "Started"));
		ret.setRuleEvaluator("process time", new TimeDifferenceRuleEvaluator<>("Started", "Finished"));
		ret.setRuleEvaluator("cpu time", new TimeDifferenceRuleEvaluator<>("Started", "Ended"));
		
		ret.setRuleEvaluator(TM_TProxy.ColumnName((short) 2), new TaskLevelRuleEvaluator<>());
		ret.setRuleEvaluator("chain", new ChainRuleEvaluator<>());
		
		return ret;
	}


	/**
	 * Rule converter for hot folder preset. Restricts the URL filter to tokens with the hot folder source.
	 */
	private static class HotFolderRuleConverter implements SQL_IRuleConverter
	{
		private SQL_TURLRuleConverter mDelegate = new SQL_TURLRuleConverter();
		
		@Override
		public Object createFilter(String tableName, String dummyColumnName, BG_IRule rule)
		{
			BG_TURLRule remote = (BG_TURLRule) rule;
			// An empty URL pattern yields no filter; HotFolderRuleEvaluator returns true in the
			// same case.
			if (remote.getString() == null || remote.getString().length() == 0 )
				return null;
			
			DB_TFilter rest = new DB_TFilter(TM_TProxy.ColumnName((short) 21), " = ", "HotFolder");
			
			// The delegate always runs against column 22 with no table name, whatever column was
			// passed in.
			Object res = mDelegate.createFilter(null, TM_TProxy.ColumnName((short) 22), rule);
			DB_TFilterSet set = new DB_TFilterSet();
			set.Add(rest);
			// If the delegate returns neither a filter nor a set, only the source restriction
			// applies, so every hot folder token matches.
			if (res instanceof DB_TFilter)
			{
				set.Add((DB_TFilter) res);
				set.AddAnd();
			}
			else if (res instanceof DB_TFilterSet)
			{
				set.Add((DB_TFilterSet) res);
				set.AddAnd();
			}			
			
			return set;
		}		
	}
	
	/**
	 * Rule converter for the combined state rule. Matches token states and, for failed tokens, error ids.
	 */
	private static class StateRuleConverter implements SQL_IRuleConverter
	{
		@Override
		public Object createFilter(String tableName, String dummyColumnName, BG_IRule rule)
		{
	    Object[] values = ((BG_TCompoundChoiceRule) rule).getChoices();
	  	if ((null == values) || (0 == values.length))
	  	{
	  		return null;
	  	}
	  	
			ArrayList<String> stateNames = new ArrayList<>();
			ArrayList<Short> stateIds = new ArrayList<>();
			for (Object o : values)
			{
				if (o instanceof String)
				{
					stateNames.add((String) o);
					// This keeps the IN list in step with StateRuleEvaluator, where a choice of
					// "3" also matches the token state "4".
					if ( "3".equals(o) ) // if Processing is requested, include it's synonym
						stateNames.add("4");
				}
				else if (o instanceof Short)
				{
					stateIds.add((Short) o);
					// This mirrors StateRuleEvaluator, where a choice of sTESError also matches an
					// error id of sTESException.
					if ( TM_IIF.sTESError.equals(o) ) // if JDF Error is requested, include it's synonyms; 
						stateIds.add(TM_IIF.sTESException); // JDF Exception is treated the same way at task state level
				}
			}
			
			// Choices that are neither String nor Short are dropped. If nothing is left, no filter
			// is produced.
			if (stateNames.isEmpty() && stateIds.isEmpty())
				return null;

			DB_TFilter token = null;
			if (!stateNames.isEmpty())
			{
				// this is the "normal" case where the list of states is the state values of the token.
				Object[] arr = new Object[stateNames.size()];
				stateNames.toArray(arr);
		    token = new DB_TFilter(TM_TProxy.ColumnName((short) 18), " in ", arr);
			}

			DB_TFilterSet taskState = null;
			if (!stateIds.isEmpty())
			{
				// error ids are only checked in combination with the "Failed" token state
				DB_TFilter errorTaskState = null;
				if (!stateIds.isEmpty())
				{
					// this is the case where the task states are evaluated by the errorid.
			    Object[] arr = new Object[stateIds.size()];
					stateIds.toArray(arr);
					errorTaskState = new DB_TFilter(TM_TProxy.ColumnName((short) 15), " in ", arr);
				}
				
				// here is the combination branch of error state and failed state.
				DB_TFilter failedState = new DB_TFilter(TM_TProxy.ColumnName((short) 18), " = ", "6");
				taskState = new DB_TFilterSet();
				taskState.Add(errorTaskState);
				taskState.Add(failedState);
				taskState.AddAnd();
			}
			
			// The result is (column 15 IN ids AND column 18 = '6') OR column 18 IN names. When
			// only one side exists, it is returned on its own.
			return createCompoundOrFilter(taskState, token);
		}
		
		
		/**
		 * Returns whichever side is non-null, or null when both are null. Only when both are
		 * present is an OR set built.
		 */
		private Object createCompoundOrFilter(Object userSelectedStateFilter, Object errorStateFilter)
		{
			if (userSelectedStateFilter == null)
			{
				return errorStateFilter;
			}
			else if (errorStateFilter == null)
			{
				return userSelectedStateFilter;				
			}
			else
			{
				DB_TFilterSet ret = new DB_TFilterSet();
				if (userSelectedStateFilter instanceof DB_TFilter)
					ret.Add((DB_TFilter) userSelectedStateFilter);
				else
					ret.Add((DB_TFilterSet) userSelectedStateFilter);
				
				if (errorStateFilter instanceof DB_TFilter)
					ret.Add((DB_TFilter) errorStateFilter);
				else
					ret.Add((DB_TFilterSet) errorStateFilter);
				
				ret.AddOr();
				return ret;
			}
		}


	}
	
	/**
	 * Rule converter for upload points, merge queues and snd substrates. Defers to string rule converter but also limits filtering to the given source type.
	 */
	private static class SourceRuleConverter implements SQL_IRuleConverter
	{
		private SQL_TStringRuleConverter mConverter = new SQL_TStringRuleConverter();
		private String mSourceType;
		SourceRuleConverter(String protocol)
		{
			mSourceType = protocol;
		}
		
		@Override
		public Object createFilter(String tableName, String dummyColumnName, BG_IRule rule)
		{
			BG_TStringRule remote = (BG_TStringRule) rule;	
			switch (remote.getOperator())
			{
				case CONTAINS:
				case BEGINS_WITH:
				case ENDS_WITH:
				case IS:
					// An empty pattern yields no filter for these operators. EMPTY and any other
					// operator go on to build a filter.
					if (remote.getString() == null || remote.getString().length() == 0 )
						return null;
			}
			
    	DB_TFilter protocol = new DB_TFilter(TM_TProxy.ColumnName((short) 21), " = ", mSourceType);
			
			switch (remote.getOperator())
			{
				case CONTAINS:
				case EMPTY:
					// The encoder lives on the one delegate this converter shares across calls and
					// is replaced on every call, so it has to be set before createFilter below
					// runs.
					mConverter.setEncoder(t -> encode(t));
					break;
				case ENDS_WITH:
					//the stored value ends with "\r\n, so the pattern must end with it too
					mConverter.setEncoder((t )-> encode(t) + "\"\r\n");
					break;
				case BEGINS_WITH:
					mConverter.setEncoder((t) -> "\"" + encode(t));
					break;
				case IS:
					// IS turns abc into "abc"\r\n, so the pattern has to cover the whole stored
					// value, quotes and line break included.
					mConverter.setEncoder((t) -> "\"" + encode(t) + "\"\r\n");
					break; //match pattern of "pattern"\r\n exactly
				default:
					break;
			}

			//the stored value starts with " and ends with "\r\n,
			//so when calculating the filter value we need to respect that encoding, so it can be compared.
			Object res = mConverter.createFilter(null, TM_TProxy.ColumnName((short) 22), rule);
			
			DB_TFilterSet set = new DB_TFilterSet();
			set.Add(protocol);
			if (res instanceof DB_TFilter)
			{
				set.Add((DB_TFilter) res);
				set.AddAnd();
			}
			else if (res instanceof DB_TFilterSet)
			{
				set.Add((DB_TFilterSet) res);
				set.AddAnd();
			}
			
			switch (remote.getOperator())
			{
				// EMPTY gives (source = type AND value empty) OR source != type, so tokens from
				// other sources also match. SourceRuleEvaluator returns true for them in the same
				// case.
				case EMPTY:
					//tokens of other source types also match
	    		DB_TFilter rest = new DB_TFilter(TM_TProxy.ColumnName((short) 21), " != ", mSourceType);
	    		set.Add(rest);
	    		set.AddOr();
					break;
				default:
					break;
			}
			
			return set;
		}

		private String encode(String pattern)
		{
			try
			{
				StringWriter writer = new StringWriter();
				PrintWriter out = new PrintWriter(writer);
				
				BG_THumanReadableOutputStream oos = new BG_THumanReadableOutputStream(out);
				oos.SetAppendBlank(false);
			  oos.WriteObject(pattern, false);
			  out.flush();
			  
			  // strip the surrounding quotes
			  String ret = writer.toString();
			  // The written form is taken to be wrapped in a single quote character at each end,
			  // so it must be at least two characters long. The escaping inside is kept so the
			  // pattern uses the same encoding as the stored value.
			  return ret.substring(1, ret.length() - 1);
				
			}
			catch (Exception e)
			{
				// Checked exceptions are rethrown unchecked so that encode can be called from the
				// encoder lambdas without a throws clause.
				throw new RuntimeException(e);
			}
		}

	}

	/**
	 * Hybrid rule converter that defers to a measure rule converter, but uses a fixed literal SQL expression
	 * in place of the column name.
	 */
	private static class LiteralMeasureRuleConverter implements SQL_IRuleConverter
	{
		private SQL_TMeasureRuleConverter mDelegate;
		private String mLiteralValue;
		
		public LiteralMeasureRuleConverter(String literalValue, Unit unit) 
		{
			mDelegate = new SQL_TMeasureRuleConverter(unit);
			mLiteralValue = literalValue;
		}

		@Override
		public Object createFilter(String dummy, String columnName, BG_IRule rule) 
		{
			// the column name is replaced by the literal expression
			Object filter = mDelegate.createFilter(dummy, mLiteralValue, rule);
			// Marks every leaf as literal so that the expression passed in place of the column
			// name is used as written, including leaves inside a filter set.
			setLiteralRecursive(filter, true);
			return filter;
		}
		
		private void setLiteralRecursive(Object filterTree, boolean value)
		{
			if (filterTree instanceof DB_TFilter)
			{
				DB_TFilter filter = (DB_TFilter) filterTree;
				filter.SetLiteral(value);
			}
			else if (filterTree instanceof DB_TFilterSet)
			{
				DB_TFilterSet filterSet = (DB_TFilterSet) filterTree;
				DB_TFilter[] list = filterSet.AsFilters();
				for (DB_TFilter filter : list)
					setLiteralRecursive(filter, value);
			}
		}
	}

	private static class TaskLevelRuleConverter implements SQL_IRuleConverter
	{

		@Override
		public Object createFilter(String tableName, String columnName, BG_IRule rule)
		{
			// A null choice yields no filter. Any other choice gives the same wfs OR tsk filter,
			// since the choice value itself is not read.
			if ( ((BG_TChoiceRule) rule).getChoice() == null )
				return null;
			
			// Unlike the hot folder and source converters, these filters are tied to the table
			// name the caller passes.
			DB_TFilter wfs = new DB_TFilter(TM_TProxy.ColumnName((short) 2), " = ", "wfs");
			wfs.SetTableName(tableName);
			DB_TFilter tsk = new DB_TFilter(TM_TProxy.ColumnName((short) 2), " = ", "tsk");
			tsk.SetTableName(tableName);
			DB_TFilterSet lvl = new DB_TFilterSet();
			lvl.Add(wfs);
			lvl.Add(tsk);
			lvl.AddOr();
			return lvl;
		}
	}
	
	/**
	 * Rule converter for the chain property: matches wfs level tokens and wfe level tokens
	 * without a value in column 29; a false choice negates the match.
	 */
	private static class ChainRuleConverter implements SQL_IRuleConverter
	{

		@Override
		public Object createFilter(String tableName, String columnName, BG_IRule rule)
		{
			BG_TChoiceRule choiceRule = (BG_TChoiceRule) rule;
			
			if (choiceRule.getChoice() == null)
				return null;
			DB_TFilter wfs = new DB_TFilter(TM_TProxy.ColumnName((short) 2), " = ", "wfs");
			wfs.SetTableName(tableName);
			
			DB_TFilter wfe = new DB_TFilter(TM_TProxy.ColumnName((short) 2), " = ", "wfe");
			wfe.SetTableName(tableName);
			
			// The chain is wfs OR (wfe AND column 29 IS NULL); a FALSE choice negates the whole
			// set.
			DB_TFilter ended = new DB_TFilter(TM_TProxy.ColumnName((short) 29), " IS NULL ", null);
			ended.SetTableName(tableName);
			
			DB_TFilterSet run = new DB_TFilterSet();
			run.Add(wfe);
			run.Add(ended);
			run.AddAnd();
			
			
			DB_TFilterSet set = new DB_TFilterSet();
			set.Add(wfs);
			set.Add(run);
			set.AddOr();
			
			if (Boolean.FALSE.equals(choiceRule.getChoice()))
				set.SetNegation(true);
			
			return set;
		}

	}	
		
	/**
	 * Rule evaluator for the combined state property.
	 */
	private static class StateRuleEvaluator<T> implements BG_IRuleEvaluator<T>
	{

		/**
		 * Evaluate for token based state filter
		 */
		@Override
		public boolean evaluate(T tok, BG_IRule rule, String dummyName, BG_IDictionary<? super T> dictionary)
		{
	    // No choices means every token matches; the converter returns no filter in the same case.
	    Object[] values = ((BG_TCompoundChoiceRule) rule).getChoices();

	    // standard case / no state filter selected --> always return true
	  	if ((null == values) || (0 == values.length))
	  	{
	  		return true;
	  	}
	  	
	  	// get the token state...value of the token state to compare with the choice(s)
			String tokenState = (String) dictionary.get(tok, TM_TProxy.ColumnName((short) 18));
	  	
			// get error id...necessary to check for "JDF Error" state filter
			Short errorId = (Short) dictionary.get(tok, TM_TProxy.ColumnName((short) 15));
			
			// the token matches if any of the choices matches
			for (Object value : values)
			{
				// Choices match by equals, so a state choice must be a String and an error id
				// choice a Short; a Short never equals an Integer.
				if (value.equals(tokenState))
				{
					return true;
				}

					// failed token with a matching error id
					if ( "6".equals(tokenState) && value.equals(errorId) )
						return true;

					// this is special case for "Processing..."
					if( "3".equals(value) )
					{
						if ("4".equals(tokenState))
							{
								return true;
							}
					}
					
					// JDF Exception counts as JDF Error
					if ( "6".equals(tokenState) && TM_IIF.sTESError.equals(value) && TM_IIF.sTESException.equals(errorId) )
					{
						return true;
					}
			}
			
			//if we don't return from the loop earlier then the result is false
			return false;
		}
	}
	
	/**
	 * Rule evaluator for upload point, merge queue and snd substrate. Restricts evaluation to a certain kind of source.
	 */
	private static class SourceRuleEvaluator<T> implements BG_IRuleEvaluator<T>
	{
		private String mSourceType;
		public SourceRuleEvaluator(String sourceType)
		{
			mSourceType = sourceType;
		}
		@Override
		public boolean evaluate(T tok, BG_IRule rule, String dummyName, BG_IDictionary<? super T> dictionary)
		{
			BG_TStringRule sourceRule = (BG_TStringRule) rule;
			switch (sourceRule.getOperator())
			{
				case CONTAINS:
				case BEGINS_WITH:
				case ENDS_WITH:
				case IS:
					if (sourceRule.getString() == null || sourceRule.getString().length() == 0 )
						return true;
			}
			
			Object protocol = dictionary.get(tok, TM_TProxy.ColumnName((short) 21));
			// A token from another source matches only under EMPTY.
			if (!mSourceType.equals(protocol))
			{
				switch (sourceRule.getOperator())
				{
					case EMPTY:
						return true;
					default:
						return false;
				}
			}
			
			Object tmp = dictionary.get(tok, TM_TProxy.ColumnName((short) 22));
			return rule.evaluate(tmp);
		}
	}
	
	/**
	 * Rule evaluator for hot folder preset. Works analogous to hot folder converter by restricting string pattern based evaluation on hot folder protocol.
	 */
	private static class HotFolderRuleEvaluator<T> implements BG_IRuleEvaluator<T>
	{
		@Override
		public boolean evaluate(T tok, BG_IRule rule, String dummyName, BG_IDictionary<? super T> dictionary)
		{
			BG_TURLRule remote = (BG_TURLRule) rule;
			if (remote.getString() == null || remote.getString().length() == 0 )
				return true;
			
			String protocol = (String) dictionary.get(tok, TM_TProxy.ColumnName((short) 21));
			if (!"HotFolder".equals(protocol))
				return false;
			
			return rule.evaluate(dictionary.get(tok, TM_TProxy.ColumnName((short) 22)));
		}
		
	}
	
	
	/**
	 * Rule evaluator for time span properties.
	 */
	private static class TimeDifferenceRuleEvaluator<T> implements BG_IRuleEvaluator<T>
	{
		private String mStartDateAttribute;
		private String mEndDateAttribute;
		public TimeDifferenceRuleEvaluator(String startDate, String endDate)
		{
			mStartDateAttribute = startDate;
			mEndDateAttribute = endDate;
		}
		
		@Override
		public boolean evaluate(T token, BG_IRule rule, String columnName, BG_IDictionary<? super T> dictionary)
		{
			// A missing start or end date never matches, whatever the rule.
			Date start = (Date) dictionary.get(token, mStartDateAttribute);
			if (start == null)
				return false;
			Date end = (Date) dictionary.get(token, mEndDateAttribute);
			if (end == null)
				return false;
			
			// The cast comes before the division, so milliseconds are kept as a fraction; 90500 ms
			// gives 90.5 seconds.
			double seconds = (double) (end.getTime() - start.getTime())/1000;
			return rule.evaluate( new Measure(seconds, Unit.getSecondUnit()) );
		}
		
	}

	/**
	 * Rule evaluator for the task level property: matches wfs and tsk level tokens.
	 */
	private static class TaskLevelRuleEvaluator<T> implements BG_IRuleEvaluator<T>
	{
		@Override
		public boolean evaluate(T tok, BG_IRule rule, String dummyName, BG_IDictionary<? super T> dictionary)
		{
			// A null choice matches every token. Any other choice only checks that the level is
			// wfs or tsk.
			if ( ((BG_TChoiceRule) rule).getChoice() == null )
				return true;
			
			String level = (String) dictionary.get(tok, TM_TProxy.ColumnName((short) 2));
			return "wfs".equals(level) || "tsk".equals(level);
		}
	}
	
	/**
	 * Rule evaluator for the chain property: matches wfs level tokens and wfe level tokens
	 * without a value in column 29; a false choice negates the match.
	 */
	private static class ChainRuleEvaluator<T> implements BG_IRuleEvaluator<T>
	{
		@Override
		public boolean evaluate(T tok, BG_IRule rule, String dummyName, BG_IDictionary<? super T> dictionary)
		{
			BG_TChoiceRule choiceRule = (BG_TChoiceRule) rule;
			if (choiceRule.getChoice() == null)
				return true;
			
			String level = (String) dictionary.get(tok, TM_TProxy.ColumnName((short) 2));
			String ended = (String) dictionary.get(tok, TM_TProxy.ColumnName((short) 29));

			// This is the in-memory form of the ChainRuleConverter set; any choice other than TRUE
			// returns the negation.
			boolean value = "wfs".equals(level) || ("wfe".equals(level) && ended == null);
			if (Boolean.TRUE.equals(choiceRule.getChoice()))
				return value;
			else 
				return !value;
		}
	}
	
	
	/**
	 * Only static members are used, so no instances are made.
	 */
	private TM_TFilter()
	{}


}
