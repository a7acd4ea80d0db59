package com.ralletor.bg.core.server.filter.hql;

import java.util.Hashtable;
import java.util.Map;

/**
 * Storage for query parameters.
 */
public class HQL_TParameters {
	/**
	 * Keyed by value, so adding an equal value again returns the existing name. Names are assigned
	 * in order as par0, par1, and so on.
	 */
	private Hashtable<Object, String> mParameters = new Hashtable<Object, String>();

	/**
	 * Adds a value as parameter. It will return the parameter name to be used
	 * in a query.
	 * 
	 * @param aValue
	 *            Value to add to query.
	 * @return Parameter name to be used in a query.
	 */
	public String add(Object aValue) {
		// Hashtable rejects null, so a null value throws NullPointerException.
		String aId = mParameters.get(aValue);

		// Add only if not existing yet.
		if (aId == null) {
			aId = "par" + mParameters.size();
			mParameters.put(aValue, aId);
		}

		// Can be used for the query now.
		return aId;
	}

	/**
	 * Returns all parameters. The key will be the id used in the query string
	 * and the value the object value to be used in the query.
	 * 
	 * @return Hashtable containing the id's and the values.
	 */
	public Hashtable<String, Object> getParameters() {
		// Inverts the storage so that each query name maps to its value.
		Hashtable<String, Object> result = new Hashtable<String, Object>(mParameters.size());

		for (Map.Entry<Object, String> lParameter : mParameters.entrySet()) {
			result.put(lParameter.getValue(), lParameter.getKey());
		}

		return result;
	}
}
