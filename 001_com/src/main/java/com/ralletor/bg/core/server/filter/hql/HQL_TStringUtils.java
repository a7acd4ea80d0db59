package com.ralletor.bg.core.server.filter.hql;

/**
 * Handy functions for manipulating strings intended to be used in HQL queries.
 */
public class HQL_TStringUtils {

	public static String escape(String pStr, char pEscapeChar) {
		if (pStr == null) return null;
		
		String theEsc = String.valueOf(pEscapeChar);
		// The escape character is doubled first; doing it later would double the escapes just
		// added. Example: "a_b" with '\' becomes "a\_b".
		pStr = pStr.replace(theEsc, theEsc+theEsc);
		pStr = pStr.replace("%", theEsc+"%");
		pStr = pStr.replace("_", theEsc+"_");
		pStr = pStr.replace("[", theEsc+"[");
		pStr = pStr.replace("]", theEsc+"]");
		pStr = pStr.replace("&", theEsc+"&");
		pStr = pStr.replace("'", theEsc+"'");
		
		return pStr;
	}	
}
