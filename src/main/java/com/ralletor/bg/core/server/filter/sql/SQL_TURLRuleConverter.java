/*
 * Turns a URL rule into a database filter tree of LIKE conditions on one column. For CONTAINS, the
 * rule text is split into nested lists: createAndFilter ANDs the terms of each inner list, and the
 * results are ORed in a set. For any other operator the text is split into a flat list whose terms
 * are ORed. getValue turns each term into a LIKE pattern: it normalizes the term through BG_TURL,
 * escapes it with the backslash and wraps it in a fixed prefix and wildcards. Every leaf filter
 * gets the table name and the escape character.
 */
package com.ralletor.bg.core.server.filter.sql;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.core.predicate.BG_TURLRule;

import java.util.List;

public class SQL_TURLRuleConverter implements SQL_IRuleConverter {

	/**
	 * The same character goes to DB_TFilter.escape when building patterns and to setEscape on
	 * every leaf, so the escaped text and the SQL escape clause always agree.
	 */
	private static final char ESCAPE_CHARACTER = '\\';

	@Override
	public Object createFilter(String iTableName, String iColumnName, BG_IRule iRule) {
		Object filter = null;
		// Rules of another type and rules with empty text give null, meaning no filter.
		if (!(iRule instanceof BG_TURLRule)) {
			return filter;
		}
		BG_TURLRule rule = (BG_TURLRule) iRule;
		if (rule.getString().length() == 0) {
			return filter;
		}

		if (rule.getOperator().equals(BG_TURLRule.Operator.CONTAINS)) {
			List<List<String>> strings = BG_TStringRule.split2(rule.getString());
			if (strings.isEmpty()) {
				return filter;
			}
			if (strings.size() == 1) {
				return createAndFilter(iTableName, iColumnName, rule.getOperator(), strings.get(0));
			} else {
				DB_TFilterSet set = new DB_TFilterSet();
				for (List<String> list : strings) {
					Object f = createAndFilter(iTableName, iColumnName, rule.getOperator(), list);
					// createAndFilter returns a single DB_TFilter for a one-term list and a
					// DB_TFilterSet otherwise, so the cast picks the matching Add overload.
					if (f instanceof DB_TFilter) {
						set.Add((DB_TFilter) f);
					} else {
						set.Add((DB_TFilterSet) f);
					}
				}
				// n children get n-1 AddOr calls, all made after the children are added; three
				// inner lists give three children and two AddOr calls.
				for (int i = 1; i < strings.size(); i++) {
					set.AddOr();
				}
				return set;
			}
		} else {
			List<String> strings = BG_TStringRule.split(rule.getString());
			if (strings.isEmpty()) {
				return filter;
			}
			if (strings.size() == 1) {
				// A single term needs no set, so a bare leaf filter is returned.
				filter = new DB_TFilter(iColumnName, " like ", getValue(rule.getOperator(), strings.get(0)));
				((DB_TFilter) filter).SetTableName(iTableName);
				((DB_TFilter) filter).setEscape(ESCAPE_CHARACTER);
			} else {
				filter = new DB_TFilterSet();
				for (String string : strings) {
					DB_TFilter f = new DB_TFilter(iColumnName, " like ", getValue(rule.getOperator(), string));
					f.SetTableName(iTableName);
					f.setEscape(ESCAPE_CHARACTER);
					((DB_TFilterSet) filter).Add(f);
				}
				for (int i = 1; i < strings.size(); i++) {
					((DB_TFilterSet) filter).AddOr();
				}
			}
		}
		return filter;
	}

	/**
	 * ANDs the terms of one inner list. An empty list gives null, and two terms give a set with
	 * two leaves and one AddAnd.
	 */
	private Object createAndFilter(String iTableName, String iColumnName,
			BG_TURLRule.Operator iOperator, List<String> strings) {
		if (strings.isEmpty()) {
			return null;
		}
		Object filter;
		if (strings.size() == 1) {
			filter = new DB_TFilter(iColumnName, " like ", getValue(iOperator, strings.get(0)));
			((DB_TFilter) filter).SetTableName(iTableName);
			((DB_TFilter) filter).setEscape(ESCAPE_CHARACTER);
		} else {
			filter = new DB_TFilterSet();
			for (String string : strings) {
				DB_TFilter f = new DB_TFilter(iColumnName, " like ", getValue(iOperator, string));
				f.SetTableName(iTableName);
				f.setEscape(ESCAPE_CHARACTER);
				((DB_TFilterSet) filter).Add(f);
			}
			for (int i = 1; i < strings.size(); i++) {
				((DB_TFilterSet) filter).AddAnd();
			}
		}
		return filter;
	}

	/**
	 * In the IS pattern the URL sits right after the opening quote, so the stored text must start
	 * with the prefix and that URL. CONTAINS puts % on both sides of the URL, so it may match
	 * anywhere inside the quotes.
	 */
	private String getValue(BG_TURLRule.Operator iOperator, String string) {
		String value = null;
		switch (iOperator) {
		case IS:
			try {
				// If the term cannot be parsed as a URL, the IS pattern becomes the empty string.
				value = "BG_TURL   {\"" + DB_TFilter.escape(BG_TURL.FromString2(string).toString(), ESCAPE_CHARACTER) + "\"  }%";
			} catch (BG_EHRSyntaxError x) {
				value = "";
			}
			break;
		case CONTAINS:
			try {
				value = "BG_TURL   {\"%" + DB_TFilter.escape(BG_TURL.FromString2(string).toString(), ESCAPE_CHARACTER) + "%\"  }%";
			} catch (BG_EHRSyntaxError x) {
				// not a parsable URL: keep the scheme and hex-encode each path segment
				StringBuilder encodedString = new StringBuilder();
				String remainingString = string;
				int idx = string.indexOf("://");
				if (idx >= 0) {
					encodedString.append(string.substring(0, idx + "://".length()));
					remainingString = string.substring(idx + "://".length());
				}
				// String.split drops trailing empty strings, so "x/" yields the single segment "x"
				// and loses the final slash.
				String[] split = remainingString.split("/");
				for (int i = 0; i < split.length; i++) {
					if (i == 0) {
						encodedString.append(BG_TURL.ToHex(split[i]));
					} else {
						encodedString.append("/").append(BG_TURL.ToHex(split[i]));
					}
				}
				// The hex-encoded text gets the same escaping and CONTAINS wrapping as a parsed
				// URL.
				value = "BG_TURL   {\"%" + DB_TFilter.escape(encodedString.toString(), ESCAPE_CHARACTER) + "%\"  }%";
			}
		}
		return value;
	}

}
