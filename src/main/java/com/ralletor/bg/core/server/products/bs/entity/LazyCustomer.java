package com.ralletor.bg.core.server.products.bs.entity;

/**
 * This class reimplements a <CODE>Customer</CODE> in a Lazy way. It serves
 * as a replacement for proxy objects. Access to getters on
 * <CODE>LazyCustomer</CODE> will all throw a <CODE>LazyAccessException</CODE>.
 * <b>Do not access a <CODE>LazyCustomer</CODE> unless you'r sure you get the info</b>
 */
public class LazyCustomer extends Customer implements Laziness
{
	/**
	 * This class keeps its own id, and getId is the only getter here that answers; the others
	 * throw.
	 */
	private String id;

	//only constructor
	public LazyCustomer( String anId )
	{
		this.id = anId;
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		throw new LazyAccessException( Customer.class, getId() );
	}

	@Override
	public String getDescr()
	{
		throw new LazyAccessException( Customer.class, getId() );
	}

	@Override
	public String getPrdloc()
	{
		throw new LazyAccessException( Customer.class, getId() );
	}

	@Override
	public String toString()
	{
		// Uses only the id, so logging a placeholder never throws.
		return "{LazyCustomer: " + getId() + "}";
	}

}
