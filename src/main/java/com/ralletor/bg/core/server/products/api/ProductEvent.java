package com.ralletor.bg.core.server.products.api;

/**
 * Base of the events about products that ProductEventListeners receive: the events of the
 * products server (products.bs.event, built from the event broker's dictionaries) and the changes
 * of product lists in the client (ProductListChanged). The source is the object the event comes
 * from, null when unknown.
 */
public abstract class ProductEvent
{
	protected Object source;

	protected ProductEvent()
	{
	}

	protected ProductEvent(Object aSource)
	{
		source = aSource;
	}

	public Object getSource()
	{
		return source;
	}

	/**
	 * ProductList clears the source once the event is dispatched, so the event no longer holds
	 * on to the list.
	 */
	public void setSource(Object aSource)
	{
		source = aSource;
	}
}
