/*
 * Builds HQL like-clauses for string rules and binds each searched value as a named parameter.
 * CONTAINS text is split into groups whose tokens are ANDed and whose groups are ORed. The begins,
 * ends and exact operators OR one clause per split value, and EMPTY matches null or empty columns.
 * getValue prepares each value and adds the wildcards that fit the operator.
 */
package com.ralletor.bg.core.server.filter.hql;

import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;

public class HQL_TStringRuleConverter implements HQL_IRuleConverter {

	public static interface Encoder {
		String encode(String pString);
	}

	private Encoder mEncoder = null;

	/**
	 * Returns null for rules of another type and for blank search text, which leaves the property
	 * unrestricted.
	 */
	public String createFilter(String pAttribute, String pName, BG_IRule pRule, HQL_TParameters pParameters, HQL_TQueryContext pContext) {
		if (pRule instanceof BG_TStringRule == false)
			return null;
		BG_TStringRule rule= (BG_TStringRule)pRule;

		String criteria= null;

		switch (rule.getOperator()) {
		case CONTAINS:
			if (rule.getString().length() == 0) {
				// Empty strings match any text.
				return null;
			}
			ArrayList<ArrayList<String>> tokens= BG_TStringRule.split2(rule.getString());
			if (tokens.isEmpty())
				return null;
			boolean first= true;
			StringBuilder result= new StringBuilder();
			// Parentheses are added only when more than one group is ORed, so the OR binds
			// correctly inside a surrounding AND.
			if (tokens.size() > 1) {
				result.append("(");
			}
			for (ArrayList<String> andTokens : tokens) {
				String andFilter= createAndFilter(pAttribute, pName, rule.getOperator(), andTokens, pParameters);
				if (first) {
					result.append(andFilter);
					first= false;
					continue;
				}
				result.append(" or ").append(andFilter);
			}
			if (tokens.size() > 1) {
				result.append(")");
			}
			return result.toString();
		case BEGINS_WITH:
		case ENDS_WITH:
		case IS:
			if (rule.getString().length() == 0) {
				// Empty strings match any text.
				return null;
			}
			ArrayList<String> values= BG_TStringRule.split(rule.getString());
			if (values.isEmpty())
				return null;
			first= true;
			result= new StringBuilder();
			if (values.size() > 1) {
				result.append("(");
			}
			for (String value : values) {
				// Each value becomes "alias.name like :p escape '\'", where p is whatever
				// pParameters.add returns; two values give two such clauses joined by or inside
				// parentheses.
				String text= pAttribute + "." + pName + " like :" + pParameters.add(getValue(rule.getOperator(), value)) + " escape '\\'";
				if (first) {
					result.append(text);
					first= false;
					continue;
				}
				result.append(" or ").append(text);
			}
			if (values.size() > 1) {
				result.append(")");
			}
			return result.toString();
		case EMPTY:
			// A null value and an empty string are the same thing.
			criteria= "(" + pAttribute + "." + pName + " is null or ";
			// The empty string is bound as a parameter rather than written into the query text.
			criteria+= pAttribute + "." + pName + " like :" + pParameters.add("") + ")";
			break;
		}

		return criteria;
	}

	private String createAndFilter(String pAttribute, String pName, BG_TStringRule.Operator pOperator, ArrayList<String> pTokens, HQL_TParameters pParameters) {
		if (pTokens.isEmpty())
			return null;
		boolean first= true;
		StringBuilder result= new StringBuilder();
		for (String token : pTokens) {
			if (first) {
				first= false;
			} else {
				result.append(" and ");
			}
			result.append(pAttribute).append(".").append(pName).append(" like :").append(pParameters.add(getValue(pOperator, token))).append(
					" escape '\\'");
		}
		return result.toString();
	}

	private String getValue(BG_TStringRule.Operator pOperator, String pValue) {
		String value= null;
		// The value is encoded only when an encoder is set, then escaped with the backslash that
		// the clauses name as escape character; the % wildcards are added afterwards, so they are
		// not escaped. For ENDS_WITH an escaped token t becomes "%t", while IS uses t with no
		// wildcard.
		String token= HQL_TStringUtils.escape(encode(pValue), '\\');
		switch (pOperator) {
		case CONTAINS:
			value= "%" + token + "%";
			break;
		case BEGINS_WITH:
			value= token + "%";
			break;
		case ENDS_WITH:
			value= "%" + token;
			break;
		case IS:
			value= token;
			break;
		}
		return value;
	}

	private String encode(String pString) {
		if (mEncoder == null)
			return pString;
		return mEncoder.encode(pString);
	}

}
