package com.ralletor.bg.core.server.products.bs.entity;

import java.util.Date;
import java.util.Set;

/**
 * This class reimplements a <CODE>ProductUsage</CODE> in a Lazy way. It serves
 * as a replacement for proxy objects. Access to getters on
 * <CODE>LazyProductUsage</CODE> will all throw a <CODE>LazyAccessException</CODE>.
 * This class allows you to avoid fetching the whole graph when
 * the only thing you need is the iID of the product usage.
 * <b>Do not access a <CODE>LazyProductUsage</CODE> unless
 * you'r sure you get the info</b>
 */
public class LazyProductUsage extends ProductUsage implements Laziness
{
	/**
	 * Only the id is held; every overridden data getter throws, ProductUsage.class naming the type
	 * in the message.
	 */
	private String iID;

	//only constructor
	public LazyProductUsage( String aProductUsageID )
	{
		this.iID = aProductUsageID;
	}

	@Override
	public String getId()
	{
		return iID;
	}

	@Override
	public Date getLinkTime()
	{
		throw new LazyAccessException( ProductUsage.class, getId() );
	}

	@Override
	public Integer getAmount()
	{
		throw new LazyAccessException( ProductUsage.class, getId() );
	}

	@Override
	public Set<ExpansionParams> getExpansionParams()
	{
		throw new LazyAccessException( ProductUsage.class, getId() );
	}

	/**
	 * getJob throws instead of returning a LazyJob.
	 */
	@Override
	public Job getJob()
	{
		throw new LazyAccessException( ProductUsage.class, getId() );
	}

	/**
	 * getJid throws even though it would return only an id.
	 */
	@Override
	public String getJid()
	{
		throw new LazyAccessException( ProductUsage.class, getId() );
	}

	@Override
	public Product getProduct()
	{
		throw new LazyAccessException( ProductUsage.class, getId() );
	}

	@Override
	public String toString()
	{
		// Uses only the id, so printing never throws.
		return "LazyProductUsage [iID=" + iID + "]";
	}


}
