/*
 * Builds an HQL where clause step by step. Each addWhere call appends a parenthesised condition
 * joined with "and", and the Map variant also binds its value as a named parameter. closeWhere
 * then adds the keyword, so callers must pass the same string and map through every call.
 */
package com.ralletor.bg.core.server.products.bs.session;

import java.util.Hashtable;
import java.util.Map;

class HQLUtils {
	
	private HQLUtils() { }
	
	static String addWhere(String where, Map params, String comparison, Object value) {
		final String result;
		if (value == null) 
			result = where;
		else {
			// The name follows the map size, so with two entries already bound this is par3. A
			// null value leaves both the map and the clause unchanged.
			final String paramName = "par" + (params.size() + 1); //NOI18N
			params.put(paramName, value);
			
			String whereAddition = comparison + " :" + paramName; //NOI18N
			
			result = where.length()> 0 ? 
					where + " and ( " + whereAddition + " )" :
					
					"( " + whereAddition + " )"; //NOI18N
		}
		return result;
	}
	
	static String addWhere(String where, String additionalWhere) {
		final String result;
		if (where.length() > 0)
			result = where + " and ( " + additionalWhere + " )"; //NOI18N
		else
			result = "( " + additionalWhere + " )"; //NOI18N
		return result;
	}
	
	static String closeWhere(String where) {
		// An empty clause is returned as is, so a query with no conditions gets no where keyword.
		return (where.length()>0) ? " where " + where : where; //NOI18N
	}
}
