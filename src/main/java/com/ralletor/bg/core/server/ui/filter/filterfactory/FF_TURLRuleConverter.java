/*
 * Converts a URL rule into LIKE filters on a column holding URL text. CONTAINS input is split into
 * OR groups of keywords, each group becoming an AND set of filters. Other operators split the
 * input into flat items joined by OR. getValue builds every pattern: it parses the text with
 * BG_TURL, escapes the result with a backslash escape character and wraps it in a BG_TURL {"..."}
 * text pattern.
 */
package com.ralletor.bg.core.server.ui.filter.filterfactory;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.core.predicate.BG_TURLRule;

import java.util.ArrayList;

public class FF_TURLRuleConverter implements FF_IRuleConverter
{
	/**
	 * Escape character used
	 */
	private static final char ESCAPE_CHARACTER = '\\';
	
	public FF_TURLRuleConverter()
	{
		super();
	}

	/**
	 * @see FF_IRuleConverter#createFilter(String, String, BG_IRule)
	 */
	@Override
	public Object createFilter(String localTable, String columnName, BG_IRule rule)
	{
		// Any other rule type yields null instead of failing on the cast.
		if (!(rule instanceof BG_TURLRule)) return null;

		BG_TURLRule urlRule = (BG_TURLRule) rule;
		
		// Empty input makes no filter.
		if ( urlRule.getString().length() == 0) return null;

		if ( urlRule.getOperator().equals( BG_TURLRule.Operator.CONTAINS ) )
		{
			// Following the keyword syntax, "a b OR c" gives the groups [[a, b], [c]].
			ArrayList<ArrayList<String>> orList = BG_TStringRule.split2(urlRule.getString());
			if (orList.isEmpty())
				return null;
			
			if (orList.size() == 1)
			{
				// One group needs no OR wrapper around it.
				return createAndFilter( localTable, columnName, urlRule.getOperator(), orList.get( 0 ) );
			}
			else
			{
				//There are keywords that are separated by space and also keywords that are separated by OR.
				
				DB_TFilterSet orFilterSet = new DB_TFilterSet();
				
				for (ArrayList<String> andList : orList)
				{
					Object filter = createAndFilter(localTable, columnName, urlRule.getOperator(), andList);
					// createAndFilter returns a plain filter for one keyword and a set for
					// several, so both forms must be added.
					if (filter instanceof DB_TFilter)
						orFilterSet.Add( (DB_TFilter)filter);
					else
						orFilterSet.Add( (DB_TFilterSet)filter);
				}
				// n groups need n-1 OR joins.
				for ( int j = 1; j < orList.size(); j++)
				{
					orFilterSet.AddOr();
				}
				return orFilterSet;
			}

		}
		else
		{
			// Here each split item is one whole alternative, with no AND grouping.
			ArrayList<String> orList = BG_TStringRule.split(urlRule.getString());
			if (orList.isEmpty()) return null;

			if (orList.size() == 1)
			{
				// there is only one item in the string rule
				DB_TFilter filter = new DB_TFilter( columnName, " like ", getValue(urlRule.getOperator(), orList.get(0)));
				filter.SetTableName(localTable);
				// This is the same escape character that getValue passes to DB_TFilter.escape, so
				// the escapes in the pattern are read as intended.
				filter.setEscape( ESCAPE_CHARACTER );
				return filter;
			}
			else
			{
				DB_TFilterSet orFilterSet = new DB_TFilterSet();
				for (String item : orList)
				{
					DB_TFilter filter = new DB_TFilter( columnName, " like ", getValue(urlRule.getOperator(), item));
					filter.SetTableName(localTable);
					filter.setEscape( ESCAPE_CHARACTER );
					orFilterSet.Add( filter );
				}
				for ( int j = 1; j < orList.size(); j++)
				{
					orFilterSet.AddOr();
				}
				return orFilterSet;
			}
		}

	}
	
	private Object createAndFilter(String localTable, String columnName, BG_TURLRule.Operator operator, ArrayList<String> keywords)
	{
		if (keywords.isEmpty()) return null;

		if(keywords.size() == 1)
		{
			DB_TFilter filter = new DB_TFilter( columnName, " like ", getValue( operator, keywords.get(0) ) );
			filter.SetTableName(localTable);
			filter.setEscape( ESCAPE_CHARACTER );
			return filter;
		}
		else
		{
			DB_TFilterSet andFilterSet = new DB_TFilterSet();
			for(String keyword : keywords)
			{
				DB_TFilter andFilter = new DB_TFilter( columnName, " like ", getValue( operator, keyword ) );
				andFilter.SetTableName(localTable);
				andFilter.setEscape(ESCAPE_CHARACTER);
				andFilterSet.Add(andFilter);
			}
	
			// k starts at 1 because n keywords need n-1 AND joins.
			for ( int k = 1; k < keywords.size(); k++)
			{
				andFilterSet.AddAnd();
			}
			return andFilterSet;
	
		}
	}
	
	private String getValue(BG_TURLRule.Operator operator, String text)
	{
		// result stays null for operators other than CONTAINS and IS.
		String result = null;
		switch(operator)
		{
		case CONTAINS:
		{
			BG_TURL url = null;;
			try
			{
				// The parsed URL's string form, not the raw text, is what gets matched.
				url = BG_TURL.FromString2(text);
	
				String value = DB_TFilter.escape( url.toString(), ESCAPE_CHARACTER );
				value = "%"+value+"%";
				// If the parsed URL prints as X, the pattern becomes BG_TURL   {"%X%"  }%, so X
				// may appear anywhere inside the quotes.
				value = "BG_TURL   {\"" + value + "\"  }%";
				result = value;
			}
			catch (BG_EHRSyntaxError err)
			{
				// the string is not formatted correctly. try convert it to hexadecimal
	
				String urlStr = "";
				String unformattedStr = text;
				int index = text.indexOf("://");
				if(index >= 0)
				{
					urlStr += text.substring(0,index+"://".length());
					unformattedStr = text.substring(index+"://".length());
				}
	
				String[] splitStr = unformattedStr.split("/");
				for(int i=0;i<splitStr.length;i++)
				{
					// The first segment gets no leading slash, so slashes are put back only
					// between segments.
					if(i==0)
					{
						urlStr += BG_TURL.ToHex(splitStr[i]);
					}
					else
					{
						urlStr += "/" + BG_TURL.ToHex(splitStr[i]);
					}
				}
	
				String value = DB_TFilter.escape( urlStr, ESCAPE_CHARACTER );
				value = "%" + value + "%";
				value = "BG_TURL   {\"" + value + "\"  }%";
	
				result = value;
			}
		}
		break;
		case IS:
		{
			// For IS there is no % inside the quotes, so the quoted text must equal the parsed URL
			// exactly, and the trailing % lets anything follow the brace. Unparseable text gives
			// an empty pattern.
			BG_TURL url = null;
			try
			{
				url = BG_TURL.FromString2(text);
	
				String value = DB_TFilter.escape( url.toString(), ESCAPE_CHARACTER );
				value = "BG_TURL   {\"" + value + "\"  }%";
				result = value;
	
			}
			catch (BG_EHRSyntaxError err)
			{
				// the string is not formatted correctly.
				result = "";
			}
		}
		break;
		}
	
		return result;
	}
}
