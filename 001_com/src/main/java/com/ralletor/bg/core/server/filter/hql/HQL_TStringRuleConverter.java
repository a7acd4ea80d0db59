package com.ralletor.bg.core.server.filter.hql;

import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;

/**
 * A converter for string rules.
 */
public class HQL_TStringRuleConverter implements HQL_IRuleConverter {

	/**
	 * While null, encode returns the text unchanged.
	 */
	private Encoder mEncoder = null;
	
	public HQL_TStringRuleConverter() {
		
	}
	
	@Override
	public String createFilter(String pTable, String pProperty, BG_IRule pRule, HQL_TParameters pParameters, HQL_TQueryContext pCtx) {
		// Any rule that is not a string rule gives null, meaning no filter.
		if (!(pRule instanceof BG_TStringRule)) return null;
		
		BG_TStringRule theRule = (BG_TStringRule)pRule;

		switch(theRule.getOperator()) {
		case IS:
		case BEGINS_WITH:
		case ENDS_WITH:
			{
				if (theRule.getString().length() == 0) return null; //no filter, don't use empty strings
				
				// Each word gets its own like clause and the clauses are joined with or, so
				// matching any one word is enough.
				ArrayList<String> theWords = BG_TStringRule.split(theRule.getString());
				if (theWords.isEmpty()) return null; //no filter
				
				String theQuery = "";
				boolean bFirst = true; //flag to determine when before, otherwise we use "or" automatically
				for (String word : theWords) {
					// Each word is bound as a parameter, never inlined; the escape clause matches
					// the backslash used by getValue.
					String theSubQuery = pTable + "." + pProperty + " like :" + pParameters.add(getValue(theRule.getOperator(), word)) + " escape '\\'";
					if (bFirst) {
						theQuery = theSubQuery;
						bFirst = false;
					} else {
						theQuery += " or " + theSubQuery;
					}
				}
				// The parentheses are added only when there are several words, so the or-chain
				// stays grouped inside an enclosing and.
				if (theWords.size() > 1) { //more than one word
					theQuery = "(" + theQuery + ")";
				}
				return theQuery;
			}
		case CONTAINS:
			{
				if (theRule.getString().length() == 0) return null; //no filter, don't use empty strings
				
				// (word1in1 AND word2in1 AND word3in1) OR (word1in2 AND word2in2) OR (word1in3 AND word2in3 AND word3in3)
				// or together exprs with ands: ((expr1) OR (expr2) OR (expr3))
				ArrayList< ArrayList<String> > theExpressions = BG_TStringRule.split2(theRule.getString());
				if (theExpressions.isEmpty()) return null; //no filter
				
				String theQuery = "";
				boolean bFirst = true; //flag to determine when before, otherwise we use "or" automatically
				for (ArrayList<String> word : theExpressions) {
					String theSubQuery = createAndFilter(pTable, pProperty, theRule.getOperator(), word, pParameters);
					if (bFirst) {
						theQuery = theSubQuery;
						bFirst = false;
					} else {
						theQuery += " or " + theSubQuery;
					}
				}
				if (theExpressions.size() > 1) { //more than one expression
					theQuery = "(" + theQuery + ")";
				}
				return theQuery;
			}
		case EMPTY:
			//condition a: table.property is null or table.property like ''
			return "(" + pTable + "." + pProperty + " is null or " + pTable + "." + pProperty + " like :" + pParameters.add("") + ")";
		}
		
		return null; //no rule
	}
	
	private String createAndFilter(String pTable, String pProperty, BG_TStringRule.Operator pOperator, ArrayList<String> pSubStrings, HQL_TParameters pParameters) {
		if (pSubStrings.isEmpty()) return null; //no statement
		
		String theQuery = "";

		boolean bFirst = true;
		for (String item : pSubStrings) {
			if (bFirst) {//stick together with "and"
				bFirst = false;
			} else {
				theQuery += " and ";
			}
			theQuery += pTable + "." + pProperty + " like :" + pParameters.add(getValue(pOperator, item)) + " escape '\\'";
		}

		return theQuery;
	}
	
	private String getValue(BG_TStringRule.Operator pOperator, String pString) {
		String theValue = null;
		
		// Encoding runs before escaping, so characters the encoder produces are escaped too. The
		// wildcards are added after escaping so they stay active: CONTAINS "50%" gives "%50\%%".
		String theString = HQL_TStringUtils.escape(encode(pString), '\\');
		switch(pOperator) {
		case CONTAINS:
			theValue = "%" + theString + "%";
			break;
		case BEGINS_WITH:
			theValue = theString + "%";
			break;
		case ENDS_WITH:
			theValue = "%" + theString;
			break;
		case IS:
			theValue = theString;
			break;
		}
		
		// Null for any operator not listed above, such as EMPTY.
		return theValue;
	}

	private String encode(String pText) {
		if (mEncoder == null) return pText;
		return mEncoder.encode(pText);
	}
	
	public interface Encoder {
		/**
		 * Encodes a string to match the string in the database
		 * @param pText the un-encoded string
		 * @return the encoded string
		 */
		String encode(String pText);
	}
	
}
