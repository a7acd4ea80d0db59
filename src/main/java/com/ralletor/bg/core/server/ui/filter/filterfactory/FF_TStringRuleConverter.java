package com.ralletor.bg.core.server.ui.filter.filterfactory;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;

/**
 * The default {@code BG_TStringRule} converter
 *
 */
public class FF_TStringRuleConverter implements FF_IRuleConverter
{

	/**
	 * Escape character used
	 */
	private static final char ESCAPE_CHARACTER = '\\';
	
	/** Encoder used to encode string rules */
	private Encoder mEncoder;
	
	/**
	 * Constructs a new instance of FF_TStringRuleConverter.
	 */
	public FF_TStringRuleConverter()
	{
		this(null);
	}
	
	/**
	 * Constructs a new instance of FF_TStringRuleConverter.
	 * @param encoder
	 * <ul>
	 * <li>Not <code>null</code>: Used to translate the parameter before constructing the filter.</li>
	 * <li><code>null</code>: No encoding will be performed.</li>
	 * </ul>
	 * @see #setEncoder(Encoder)
	 */
	public FF_TStringRuleConverter( Encoder encoder )
	{
		super();
		setEncoder( encoder );
	}
	
	/**
	 * Sets the encoder used for converting a string to another string
	 * before the filter is constructed.
	 * @param encoder
	 * <ul>
	 * <li>Not <code>null</code>: Used to translate the parameter before constructing the filter.</li>
	 * <li><code>null</code>: No encoding will be performed.</li>
	 * </ul>
	 */
	public void setEncoder( Encoder encoder )
	{
		mEncoder = encoder;
	}
	
	@Override
	public Object createFilter(String localTable, String columnName, BG_IRule rule)
	{
		// Other rule types give null rather than an exception.
		if (!(rule instanceof BG_TStringRule)) return null; 
		
		BG_TStringRule stringRule = (BG_TStringRule) rule;
		
		switch (stringRule.getOperator())
		{
		case CONTAINS:
			return createContainsFilter( localTable, columnName, stringRule );
		case BEGINS_WITH:
		case ENDS_WITH:
		case IS:
			return createFilter( localTable, columnName, stringRule );
		case EMPTY:
			// EMPTY matches empty strings as well as NULLs: the column is like '' OR the column IS
			// NULL.
			DB_TFilter filterNulls = new DB_TFilter( columnName, " like ", "" );
			filterNulls.SetTableName(localTable);
			DB_TFilter filterIsNull = new DB_TFilter( columnName, " IS NULL ", null );
			filterIsNull.SetTableName(localTable);
			DB_TFilterSet fSet = new DB_TFilterSet();
			fSet.Add(filterNulls);
			fSet.Add(filterIsNull);
			// A single AddOr joins the two filters.
			fSet.AddOr();
			return fSet;
		}

		// An operator not handled above gives no condition.
		return null;
	}
	
	/**
	 * Creates a filter for the string rule when the operator is {@link BG_TStringRule.Operator#CONTAINS}
	 * @param localTable
	 * @param columnName
	 * @param stringRule
	 * @return the created filter, or <code>null</code> when there are no keywords
	 */
	private Object createContainsFilter( String localTable, String columnName, BG_TStringRule stringRule )
	{
		//stringRule.getString() contains one or more keywords. Keywords are separated by spaces, space separated keywords
		//between quotes represent one keyword. Groups of keywords are separated by the keystroke OR.
		//keywordA OR keywordB OR "a quoted phrase"
		
		//The DB_TFilterSet will contain all or conditions from the list of keywords
		if (stringRule.getString().length() == 0)
			return null;
		// Following the format above, "a b OR c" gives [[a, b], [c]], i.e. (like %a% AND like %b%)
		// OR like %c%.
		ArrayList<ArrayList<String>> orList = BG_TStringRule.split2(stringRule.getString());
		if (orList.isEmpty())
			return null;
		
		if (orList.size() == 1)
		{
			//There is only one list of keywords. All keywords from this list need to be contained in the string rule column.
			return createAndFilter( localTable, columnName, stringRule.getOperator(), orList.get( 0 ) );
		}
		else
		{
			//There are keywords that are separated by space and also keywords that are separated by OR.
			
			DB_TFilterSet orFilterSet = new DB_TFilterSet();
			
			for (ArrayList<String> andList : orList)
			{
				Object filter = createAndFilter(localTable, columnName, stringRule.getOperator(), andList);
				if (filter instanceof DB_TFilter)
					orFilterSet.Add( (DB_TFilter)filter);
				else
					orFilterSet.Add( (DB_TFilterSet)filter);
			}
			// n AND-groups need n-1 OR connectors.
			for ( int j = 1; j < orList.size(); j++)
			{
				orFilterSet.AddOr();
			}
			return orFilterSet;
		}
	}

	/**
	 * Every keyword must match. One keyword gives a plain filter; n keywords give a set joined by
	 * n-1 ANDs. An empty list gives null.
	 */
	private Object createAndFilter(String localTable, String columnName, BG_TStringRule.Operator operator, ArrayList<String> keywords)
	{
		if (keywords.isEmpty())
			return null;

		if(keywords.size() == 1)
		{
			DB_TFilter filter = new DB_TFilter( columnName, " like ", getValue( operator, keywords.get(0) ) );
			filter.SetTableName(localTable);
			// Must be the same character passed to DB_TFilter.escape in getValue, so the escaped
			// characters are read literally by like.
			filter.setEscape( ESCAPE_CHARACTER );
			return filter;
		}
		
		DB_TFilterSet andFilterSet = new DB_TFilterSet();
		
		for(String keyword : keywords)
		{
			DB_TFilter andFilter = new DB_TFilter( columnName, " like ", getValue( operator, keyword ) );
			andFilter.SetTableName(localTable);
			andFilter.setEscape(ESCAPE_CHARACTER);
			andFilterSet.Add(andFilter);
		}

		for ( int k = 1; k < keywords.size(); k++)
		{
			andFilterSet.AddAnd();
		}
		return andFilterSet;
	}
	
	/**
	 * Handles BEGINS_WITH, ENDS_WITH and IS. Each item from split becomes one like filter, and the
	 * items are joined by OR.
	 */
	private Object createFilter( String localTable, String columnName, BG_TStringRule stringRule )
	{
		// Each item of the string rule becomes an alternative: "abcd" OR "efgh" OR ...
		if (stringRule.getString().length() == 0)
		{
			return null;
		}
		
		ArrayList<String> orList = BG_TStringRule.split(stringRule.getString());
		if (orList.isEmpty())
		{
			return null;
		}
		
		if (orList.size() == 1)
		{
			// there is only one item in the string rule
			DB_TFilter filter = new DB_TFilter( columnName, " like ", getValue(stringRule.getOperator(), orList.get(0)));
			filter.SetTableName(localTable);
			filter.setEscape(ESCAPE_CHARACTER);
			return filter;
		}
		else
		{
			DB_TFilterSet orFilterSet = new DB_TFilterSet();
			for (String item : orList)
			{
				DB_TFilter filter = new DB_TFilter( columnName, " like ", getValue(stringRule.getOperator(), item));
				filter.SetTableName(localTable);
				filter.setEscape(ESCAPE_CHARACTER);
				orFilterSet.Add( filter );
			}
			for ( int j = 1; j < orList.size(); j++)
			{
				orFilterSet.AddOr();
			}
			return orFilterSet;
		}
	}
	
	private String getValue(BG_TStringRule.Operator operator, String text)
	{
		String result = null;
		// Escaping happens after encoding, so characters introduced by the encoder are escaped
		// too.
		String encodedValue = DB_TFilter.escape(encode(text), ESCAPE_CHARACTER);
		switch(operator)
		{
		case CONTAINS:
			// For the text "abc": CONTAINS gives "%abc%", BEGINS_WITH gives "abc%", ENDS_WITH
			// gives "%abc", and IS gives "abc", which is an exact like match.
			result = "%"+encodedValue + "%";
			break;
		case BEGINS_WITH:
			result = encodedValue + "%";
			break;
		case ENDS_WITH:
			result = "%"+encodedValue;
			break;
		case IS:
			result = encodedValue;
		case EMPTY:
			break;
		}
		return result;
	}
	
	private String encode( String str )
	{
		// A null encoder passes the text through unchanged.
		if (mEncoder == null)
			return str;
		else
			return mEncoder.encode( str );
	}
	
	/**
	 * Interface for encoding strings.
	 *
	 */
	public interface Encoder
	{
		public String encode( String str );
	}
}
