package com.ralletor.bg.core.server.products.bs.ui.filter;

import java.util.Hashtable;

/**
 * The model that takes care of the actual date filtering.
 * The model can be used stand-alone or to interact with a filter panel.
 */
public class BSFilterDateModel extends BSFilterModel
{
	/**
	 * Constant containing the name of the product filter.
	 */
	public static final String FILTER_NAME = "BSFilterDate";

	/**
	 * Key of the Hashtable with the creation date filter information.
	 */
	public static final String FILTER_DATE = "Date";


	/**
	 * Constructor - just sets the constants for the filters
	 */
	public BSFilterDateModel ()
	{
		// FILTER_NAME identifies this filter's properties within the filter model.
		super(FILTER_NAME);
	}

	/**
	 * is this value pass the filter
	 * @return true if a date description is set in the filter
	 */
	public boolean IsValueFiltered (Object aValue)
	{
		// aValue is never inspected; the result only says whether a date description is stored.
		boolean BGFiltered = true;//start positive, the tests will say otherwise when needed
		BGFiltered = BGFiltered && getFilter().containsKey(FILTER_DATE);

		return BGFiltered;
	}

	/**
	 * Sets date description filter
	 * @param aHash filter description
	 */
	public void setDateDescription (Hashtable aHash)
	{
		setFilterHashtableValue(FILTER_DATE, aHash);
	};

	/**
	 * Returns date description
	 * @return date description
	 */
	public Hashtable getDateDescription ()
	{
		return getFilterHashtableValue(FILTER_DATE);
	};
}
