package com.ralletor.bg.core.server.products.bs.entity;

/**
 * This class reimplements a <CODE>ProductPart</CODE> in a Lazy way. It serves
 * as a replacement for proxy objects. Access to getters on
 * <CODE>LazyProductPart</CODE> will all throw a <CODE>LazyAccessException</CODE>.
 * This class allows you to avoid fetching the whole graph when
 * the only thing you need is the iID of the product part.
 * This is not a compromise: <em>you will not
 * get the product or the part, only the iID</em>.
 * <b>Do not access a <CODE>LazyProductPart</CODE> unless
 * you'r sure you get the info</b>
 */
public class LazyProductPart extends ProductPart implements Laziness
{
	private String iID;

	//only constructor
	public LazyProductPart( String aProductPartID )
	{
		this.iID = aProductPartID;
	}

	@Override
	public String getId()
	{
		return iID;
	}

	@Override
	public Product getProduct()
	{
		throw new LazyAccessException( ProductPart.class, getId() );
	}

	@Override
	public Part getPart()
	{
		throw new LazyAccessException( ProductPart.class, getId() );
	}

	@Override
	public String toString()
	{
		// Uses only the id, so printing never throws.
		return "LazyProductPart [iID=" + iID + "]";
	}

}
