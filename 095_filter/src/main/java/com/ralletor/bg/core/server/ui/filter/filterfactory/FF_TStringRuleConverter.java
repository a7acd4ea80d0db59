package com.ralletor.bg.core.server.ui.filter.filterfactory;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.core.predicate.BG_TStringRule.Operator;

import java.util.ArrayList;

/**
 * <code>FF_TStringRuleConverter</code> allows converting a
 * {@link BG_TStringRule} into a filter, which helps building strings comparison
 * clauses, such as <tt>SELECT * FROM table WHERE column LIKE 'value%'</tt>.
 * 
 * <p>For the CONTAINS operator the string is split into groups of words; the
 * words of a group are combined with the AND operator and the groups with the
 * OR operator.</p>
 * <p>For the other operators the string is split into words which are combined
 * with the OR operator.</p>
 * 
 * <p>Note: This class is <b>not</b> thread-safe. You should restrict access to
 * instances of this class to a single thread.</p>
 * 
 * @see FF_IRuleConverter
 * @see DB_TFilter
 * 
 * @see BG_TStringRule.Operator
 */
public class FF_TStringRuleConverter implements FF_IRuleConverter {
	
    /**
     * Defines the interface for handling string encoding.
     * 
     * <p>Note: The encoded string is escaped for use in a LIKE clause
     * afterwards.</p>
     */
    public interface Encoder {
		
    	/**
		 * Encodes the given string.
		 * 
		 * @param string - the string to encode.
		 * 
		 * @return the encoded string
		 */
		public String encode(String string);
		
    }
    
	/**
	 * Values are escaped with this character and each filter declares it via setEscape. Both must
	 * match for escaped characters to be taken literally.
	 */
	private static final char ESCAPE_CHARACTER = '\\';
	private Encoder mEncoder;

	/**
	 * Creates a string rule converter without a string encoder.
	 */
	public FF_TStringRuleConverter() {
		this(null);
	}
	
	/**
	 * Creates a string rule converter with an
	 * {@link com.ralletor.bg.core.server.ui.filter.filterfactory.FF_TStringRuleConverter.Encoder}
	 */
	public FF_TStringRuleConverter(Encoder encoder) {
		setEncoder(encoder);
	}
	
	/**
	 * Installs the given encoder to handle string encoding.
	 * 
	 * @param encoder - the encoder to use
	 */
	public void setEncoder(Encoder encoder) {
		mEncoder = encoder;
	}
	
	@Override
	public Object createFilter(String tableName, String columnName, BG_IRule rule) {
		// Other rule types yield null, which the factory drops.
		if( !(rule instanceof BG_TStringRule) ) {
			return null;
		}
		
		BG_TStringRule stringRule = (BG_TStringRule)rule;
		// An empty string yields no filter, so the comparison drops out of its parent.
		if( stringRule.getString().length() == 0 ) {
			return null;
		}
		
		if ( stringRule.getOperator().equals(Operator.CONTAINS) ) {
			// Groups [[x, y], [z]] give (x AND y) OR z.
			ArrayList<ArrayList<String>> grouppedStringList = BG_TStringRule.split2(stringRule.getString());

			if ( grouppedStringList.isEmpty() ) {
				return null;
			}
			
			if ( grouppedStringList.size() == 1 ) {
				return createAndFilter(tableName, columnName, stringRule.getOperator(), grouppedStringList.get(0));
			} else {
				// create a filter set
				DB_TFilterSet filterSet = new DB_TFilterSet();
				
				for( ArrayList<String> stringList : grouppedStringList ) {
					Object filter = createAndFilter(tableName, columnName, stringRule.getOperator(), stringList);
					
					if ( filter instanceof DB_TFilter ) {
						filterSet.Add( (DB_TFilter) filter );
					} else {
						filterSet.Add( (DB_TFilterSet) filter );
					}
				}
				
				// n groups get n-1 AddOr operators, matching the n operands added above.
				for( int i = 1; i < grouppedStringList.size(); i++ ) {
					filterSet.AddOr();
				}
				return filterSet;
			}
		} else  { // Other operators.
			ArrayList<String> stringList;
			
			stringList = BG_TStringRule.split(stringRule.getString());
			
			if ( stringList.isEmpty() ) {
				return null;
			}
			
			// A single word gives a plain filter with no wrapping set.
			if ( stringList.size() == 1 ) {
				DB_TFilter filter =  new DB_TFilter(
					columnName,
					" like ",
					getValue(stringRule.getOperator(), stringList.get(0))
				);
				filter.SetTableName(tableName);
				filter.setEscape(ESCAPE_CHARACTER);
				return filter;
			} else {
				// create a filter set
				DB_TFilterSet filterSet = new DB_TFilterSet();
				
				for( String string : stringList ) {
					DB_TFilter filter = new DB_TFilter(
						columnName,
						" like ",
						getValue(stringRule.getOperator(), string)
					);
					filter.SetTableName(tableName);
					filter.setEscape(ESCAPE_CHARACTER);
					filterSet.Add(filter);
				}
				
				// add OR operators
				for( int i = 1; i < stringList.size(); i++ ) {
					filterSet.AddOr();
				}
				
				return filterSet;
			}
		}
	}

	private Object createAndFilter(String tableName, String columnName, Operator theOperator, ArrayList<String> stringList) {
		if ( stringList.isEmpty() ) {
			return null;
		}
		
		if ( stringList.size() == 1 ) {
			DB_TFilter filter = new DB_TFilter(
				columnName,
				" like ",
				getValue(theOperator, stringList.get(0))
			);
			filter.SetTableName(tableName);
			filter.setEscape(ESCAPE_CHARACTER);
			return filter;
		} else {
			// create a filter set
			DB_TFilterSet filterSet = new DB_TFilterSet();
			
			for( String string : stringList ) {
				DB_TFilter filter = new DB_TFilter(
					columnName,
					" like ",
					getValue(theOperator, string)
				);
				filter.SetTableName(tableName);
				filter.setEscape(ESCAPE_CHARACTER);
				filterSet.Add(filter);
			}
			
			// add AND operators
			for( int i = 1; i < stringList.size(); i++ ) {
				filterSet.AddAnd();
			}
			
			return filterSet;
		}
	}

	
	private String getValue(Operator theOperator, String string) {
		String result = null;
		// The string is encoded first, then escaped, so the encoder's output is escaped too. The %
		// wildcards added below are added after escaping and stay wildcards.
		String encodedString = DB_TFilter.escape( encode(string), ESCAPE_CHARACTER );
		
		switch(theOperator) {
			// For "abc": CONTAINS gives "%abc%", BEGINS_WITH "abc%", ENDS_WITH "%abc", IS "abc".
			case CONTAINS:
				result = "%" + encodedString + "%";
				break;
			case BEGINS_WITH:
				result = encodedString + "%";
				break;
			case ENDS_WITH:
				result = "%" + encodedString;
				break;
			case IS:
				result = encodedString;
				break;
			// Any other operator leaves the value null.
			default:
				break;
		}
		
		return result;
	}
	
	private String encode(String inputString) {
		String result;
		// Without an encoder the string passes through unchanged.
		if ( mEncoder == null ) {
			result = inputString;
		} else {
			result = mEncoder.encode(inputString);
		}
		return result;
	}
	
}
