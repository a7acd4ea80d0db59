package com.ralletor.bg.core.server.products.bs.entity;

/**
 * This class reimplements an <CODE>OrderMaterial</CODE> in a Lazy way. It serves
 * as a replacement for proxy objects: a product that only knows the id of its order
 * material holds one. Access to getters other than getId on
 * <CODE>LazyOrderMaterial</CODE> will throw a <CODE>LazyAccessException</CODE>.
 */
public class LazyOrderMaterial extends OrderMaterial implements Laziness
{
	private static final long serialVersionUID = 1L;

	/**
	 * This class keeps its own id, and getId is the only getter here that answers; the others
	 * throw.
	 */
	private String id;

	//only constructor
	public LazyOrderMaterial( String anId )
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
		throw new LazyAccessException( OrderMaterial.class, getId() );
	}

	@Override
	public String getDescription()
	{
		throw new LazyAccessException( OrderMaterial.class, getId() );
	}

	@Override
	public Double getThickness()
	{
		throw new LazyAccessException( OrderMaterial.class, getId() );
	}

	@Override
	public Double getWeight()
	{
		throw new LazyAccessException( OrderMaterial.class, getId() );
	}

	@Override
	public String toString()
	{
		// Uses only the id, so logging a placeholder never throws.
		return "{LazyOrderMaterial: " + getId() + "}";
	}

}
