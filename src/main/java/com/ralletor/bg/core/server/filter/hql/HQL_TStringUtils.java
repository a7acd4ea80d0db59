package com.ralletor.bg.core.server.filter.hql;

/**
 * This class contains useful String utilities to build queries.
 */
public class HQL_TStringUtils {

	/**
	 * Creates a new instance of this class.
	 */
	private HQL_TStringUtils() {
	}

	/**
	 * Escapes a String with the given escapeCharacter.
	 *
	 * @param string
	 * @param escapeCharacter
	 *
	 * @return the escaped String value, or null if the given String was null
	 */

	public static String escape(String string, char escapeCharacter) {
		if (string == null) {
			return null;
		}

		String esc = String.valueOf(escapeCharacter);

		String escaped = string;

		// Doubling the escape character first keeps the escapes added below from being doubled. In
		// this order a%\ becomes a\%\\; in reverse order it would become a\\%\\, leaving % live.
		escaped = escaped.replace(esc, esc + esc); // must always be first escaped
		escaped = escaped.replace("%", esc + "%");
		escaped = escaped.replace("_", esc + "_");
		escaped = escaped.replace("[", esc + "[");
		escaped = escaped.replace("]", esc + "]");
		escaped = escaped.replace("&", esc + "&");
		escaped = escaped.replace("'", esc + "'");
		return escaped;
	}
}
