package com.ralletor.bg.core.server.products.bs.entity;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * This class reimplements a <CODE>Product</CODE> in a Lazy way. It serves
 * as a replacement for proxy objects. Access to getters on
 * <CODE>LazyProduct</CODE> will all throw a <CODE>LazyAccessException</CODE>.
 * <b>Do not access a <CODE>LazyProduct</CODE> unless you're sure you get the info</b>
 */
public class LazyProduct extends Product implements Laziness
{
	/**
	 * Only the id is held; every other overridden getter throws.
	 */
	private String id;

	/**
	 * Created this Lazy product, providing the id of the object
	 * that is represented
	 */
	public LazyProduct( String anId )
	{
		this.id = anId;
	}

	@Override
	public String getId()
	{
		return this.id;
	}

	@Override
	public String getProdid()
	{
		throw new LazyAccessException( Product.class, getId() );
	}
	
	@Override
	public String getCusref()
	{
		throw new LazyAccessException( Product.class, getId() );
	}

	/**
	 * Even getCusid throws, though it would need only the customer's id.
	 */
	@Override
	public String getCusid()
	{
		throw new LazyAccessException( Product.class, getId() );
	}

	@Override
	public String getName()
	{
		throw new LazyAccessException( Product.class, getId() );
	}

	@Override
	public String getDescr()
	{
		throw new LazyAccessException( Product.class, getId() );
	}

	@Override
	public String getCategory1()
	{
		throw new LazyAccessException( Product.class, getId() );
	}

	@Override
	public String getCategory2()
	{
		throw new LazyAccessException( Product.class, getId() );
	}

	@Override
	public String getCategory3()
	{
		throw new LazyAccessException( Product.class, getId() );
	}

	@Override
	public Date getCreated()
	{
		throw new LazyAccessException( Product.class, getId() );
	}

	@Override
	public String getParent()
	{
		throw new LazyAccessException( Product.class, getId() );
	}

	@Override
	public Customer getCustomer()
	{
		throw new LazyAccessException( Product.class, getId() );
	}

	/**
	 * The collection getters throw rather than return an empty list, so an uninitialized product
	 * is never mistaken for one without parts or usages.
	 */
	@Override
	public List<ProductPart> getParts()
	{
		throw new LazyAccessException( Product.class, getId() );
	}

	@Override
	public Set<ProductUsage> getProductUsage()
	{
		throw new LazyAccessException( Product.class, getId() );
	}

	@Override
	public String toString()
	{
		// Uses only the id, so logging a placeholder never throws.
		return "{LazyProduct: " + getId() + "}";
	}

}
