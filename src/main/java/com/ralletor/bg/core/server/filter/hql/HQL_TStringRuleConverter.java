/*
 * Turns a string rule into an HQL where-clause fragment on qualifier.attribute. Each search value
 * is registered in the supplied HQL_TParameters and referred to by the colon-prefixed name that
 * add returns. createFilter chooses the fragment's shape by operator, createAndFilter joins the
 * terms of one CONTAINS group with and, and getValue encodes, escapes and wildcards each value. A
 * null result means the rule yields no condition.
 */
package com.ralletor.bg.core.server.filter.hql;

import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.List;

public class HQL_TStringRuleConverter implements HQL_IRuleConverter {
	public interface Encoder {
		String encode(String string);
	}

	private Encoder mEncoder;

	@Override
	public String createFilter(String qualifier, String attribute, BG_IRule rule, HQL_TParameters parameters, HQL_TQueryContext context) {
		if (!(rule instanceof BG_TStringRule)) {
			return null;
		}
		BG_TStringRule stringRule = (BG_TStringRule) rule;
		switch (stringRule.getOperator()) {
			case CONTAINS: {
				if (stringRule.getString().length() == 0) {
					return null;
				}

				// split2 gives groups of terms: terms in a group are joined with and, and groups
				// are joined with or. For example, [[a,b],[c]] gives (x.y like :n1 escape '\' and
				// x.y like :n2 escape '\' or x.y like :n3 escape '\'), which groups correctly
				// because and binds tighter than or.
				List<List<String>> splitValues = BG_TStringRule.split2(stringRule.getString());
				if (splitValues.isEmpty()) {
					return null;
				}

				StringBuilder sb = new StringBuilder();
				// Parentheses are added only when there are several alternatives, so the or cannot
				// leak into conditions joined around this fragment.
				if (splitValues.size() > 1) {
					sb.append("(");
				}
				boolean firstParameter = true;
				for (List<String> values : splitValues) {
					String filter = createAndFilter(qualifier, attribute, stringRule.getOperator(), values, parameters);
					if (firstParameter) {
						sb.append(filter);
						firstParameter = false;
					} else {
						sb.append(" or ").append(filter);
					}
				}
				if (splitValues.size() > 1) {
					sb.append(")");
				}
				return sb.toString();
			}
			case BEGINS_WITH:
			case ENDS_WITH:
			case IS: {
				if (stringRule.getString().length() == 0) {
					return null;
				}
				List<String> values = BG_TStringRule.split(stringRule.getString());
				if (values.isEmpty()) {
					return null;
				}
				StringBuilder sb = new StringBuilder();
				if (values.size() > 1) {
					sb.append("(");
				}
				boolean firstParameter = true;
				for (String value : values) {
					String filter = qualifier + "." + attribute + " like :" + parameters.add(getValue(stringRule.getOperator(), value)) + " escape '\\'";
					if (firstParameter) {
						sb.append(filter);
						firstParameter = false;
					} else {
						sb.append(" or ").append(filter);
					}
				}
				if (values.size() > 1) {
					sb.append(")");
				}
				return sb.toString();
			}
			case EMPTY:
				// EMPTY matches null or the empty string, and the empty string is still passed as
				// a parameter rather than written inline.
				return "(" + qualifier + "." + attribute + " is null or " + qualifier + "." + attribute + " like :" + parameters.add("") + ")";
			default:
				return null;
		}
	}

	private String createAndFilter(String qualifier, String attribute, BG_TStringRule.Operator operator, List<String> values, HQL_TParameters parameters) {
		if (values.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		boolean firstParameter = true;
		for (String value : values) {
			if (firstParameter) {
				firstParameter = false;
			} else {
				sb.append(" and ");
			}
			sb.append(qualifier).append(".").append(attribute).append(" like :").append(parameters.add(getValue(operator, value))).append(" escape '\\'");
		}
		return sb.toString();
	}

	private String getValue(BG_TStringRule.Operator operator, String string) {
		String value = null;
		// Escaping turns backslash, %, _ and the other special characters into literals, so
		// BEGINS_WITH on 50% yields the pattern 50\%%.
		string = HQL_TStringUtils.escape(encode(string), '\\');
		switch (operator) {
			case BEGINS_WITH:
				value = string + "%";
				break;
			case CONTAINS:
				value = "%" + string + "%";
				break;
			case ENDS_WITH:
				value = "%" + string;
				break;
			case IS:
				value = string;
				break;
		}
		return value;
	}

	private String encode(String string) {
		if (mEncoder == null) {
			return string;
		} else {
			return mEncoder.encode(string);
		}
	}

}
