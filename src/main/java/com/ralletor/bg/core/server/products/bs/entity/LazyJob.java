package com.ralletor.bg.core.server.products.bs.entity;

/**
 * This class reimplements a <CODE>Job </CODE>in a Lazy way. It serves
 * as a replacement for proxy objects. Access to getters on
 * <CODE>LazyJob</CODE> will all throw a <CODE>LazyAccessException</CODE>.
 * <b>Do not access a <CODE>LazyJob</CODE> unless you'r sure you get the info</b>
 */
public class LazyJob extends Job implements Laziness
{
	/**
	 * getId is answered from this field; the data getters overridden below throw.
	 */
	private String id;

	//only constructor
	public LazyJob( String anId )
	{
		this.id = anId;
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public String getOrderid()
	{
		throw new LazyAccessException( Job.class, getId() );
	}

	@Override
	public String getSuborderid()
	{
		throw new LazyAccessException( Job.class, getId() );
	}

	@Override
	public String getName()
	{
		throw new LazyAccessException( Job.class, getId() );
	}

	@Override
	public String getUrl()
	{
		throw new LazyAccessException( Job.class, getId() );
	}
	
	/**
	 * pack on a LazyJob also throws, at its first call to getOrderid.
	 */
	@Override
	public Customer getCustomer()
	{
		throw new LazyAccessException( Job.class, getId() );

	}


	@Override
	public String toString()
	{
		// Uses only the id, so logging a placeholder never throws.
		return "{LazyJob: " + getId() + "}";
	}

}
