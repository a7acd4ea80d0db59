package com.ralletor.bg.core.server.products.bs.ui.filter;

import com.ralletor.bg.core.server.products.bs.entity.Customer;
import com.ralletor.bg.core.server.products.bs.entity.Product;

/**
 * The model that takes care of the actual customer filtering.
 * The model can be used stand-alone or to interact with a filter panel.
 */
public class BSFilterCustomerModel extends BSFilterModel
{
	/**
	 * Constant containing the name of the product filter.
	 */
	public static final String FILTER_NAME = "BSFilterCustomer";

	/**
	 * Key of the customer id in the filter.
	 */
	public static final String FILTER_CUSTOMER_ID= "CustId";

	/**
	 * Key of the customer name in the filter.
	 */
	public static final String FILTER_CUSTOMER_NAME= "CustName";

	/**
	 * Key of the customer reference in the filter.
	 */
	public static final String FILTER_CUSTOMER_REFERENCE= "CustReference";

	/**
	 * Constructor - just sets the constants for the filters
	 */
	public BSFilterCustomerModel ()
	{
		// FILTER_NAME identifies this filter's properties within the filter model.
		super(FILTER_NAME);
	}

	/**
	 * is this value pass the filter
	 * @return true if the value pass the filter
	 */
	public boolean IsValueFiltered (Object aValue)
	{
		// The value must be a Product, otherwise the cast fails.
		Product BGProduct = (Product)aValue;

		// All three criteria must pass; && stops at the first one that fails.
		boolean BGFiltered = true;//start positive, the tests will say otherwise when needed
		BGFiltered = BGFiltered && checkFilterStringValue(FILTER_CUSTOMER_ID, BGProduct.getCusid());

		Customer BGCustomer = BGProduct.getCustomer();
		// A product without a customer is checked with an empty name instead of failing.
		BGFiltered = BGFiltered && checkFilterStringValue(FILTER_CUSTOMER_NAME, BGCustomer!=null?BGCustomer.getName():"");
		BGFiltered = BGFiltered && checkFilterStringValue(FILTER_CUSTOMER_REFERENCE, BGProduct.getCusref());
		return BGFiltered;
	}

	/**
	 * Adds the given value to the properties used to filter.
	 * @param aValue The customer id to filter on.
	 */
	public void setCustomerId(String aValue)
	{
		// The key constants match the hashtable keys read by hashToProductFilter in BSFilter and
		// BSFilterCustomer.
		setFilterStringValue(FILTER_CUSTOMER_ID, aValue);
	}

	/**
	 * Adds the given value to the properties used to filter.
	 * @param aValue The customer name to filter on.
	 */
	public void setCustomerName(String aValue)
	{
		setFilterStringValue(FILTER_CUSTOMER_NAME, aValue);
	}

	/**
	 * Adds the given value to the properties used to filter.
	 * @param aValue The customer reference to filter on.
	 */
	public void setCustomerReference(String aValue)
	{
		setFilterStringValue(FILTER_CUSTOMER_REFERENCE, aValue);
	}

	/**
	 * Gets the customer id previously set.
	 * @return The customer id.
	 */
	public String getCustomerId()
	{
		return getFilterStringValue(FILTER_CUSTOMER_ID);
	}

	/**
	 * Gets the customer name previously set.
	 * @return The customer name.
	 */
	public String getCustomerName()
	{
		return getFilterStringValue(FILTER_CUSTOMER_NAME);
	}

	/**
	 * Gets the customer reference previously set.
	 * @return The reference.
	 */
	public String getCustomerReference()
	{
		return getFilterStringValue(FILTER_CUSTOMER_REFERENCE);
	}
}
