package com.ralletor.bg.core.server.filter.hql;

/**
 * Helper class to translate entity names into aliases.
 * 
 * Examples: <br>
 * <br>
 * Adr -> adr<br>
 * Cont.Category ->cont.category
 */

public class HQL_TAliases {
	/**
	 * Lower-cases the first letter of each dot-separated fragment. Because split drops trailing
	 * empty strings, "Adr." gives "adr". A name made only of dots, such as "..", yields no
	 * fragments and is returned unchanged.
	 */
	public static String get(String aName) {
		String lResult = "";
		String lPathFragments[] = aName.split("\\.");
		boolean lIsFirst = true;

		if (lPathFragments.length == 0) {
			return Character.toLowerCase(aName.charAt(0)) + aName.substring(1);
		}
		for (String lFragment : lPathFragments) {
			if (!lIsFirst)
				lResult += ".";
			else
				lIsFirst = false;
			if (!lFragment.isEmpty())
				lResult += Character.toLowerCase(lFragment.charAt(0)) + lFragment.substring(1);
		}
		return lResult;
	}
}
