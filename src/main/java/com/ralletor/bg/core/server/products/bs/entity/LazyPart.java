package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/**
 * This class reimplements a <CODE>Part</CODE> in a Lazy way. It serves
 * as a replacement for proxy objects. Access to getters on
 * <CODE>LazyPart</CODE> will all throw a <CODE>LazyAccessException</CODE>.
 * <p>
 * This class allows you to avoid fetching the whole graph when
 * the only thing you need is the iID of the Part. This is not a compromise:
 *  <em>you will not
 * get the name, only the iID</em>.
 * <b>Do not access a <CODE>LazyPart</CODE> unless
 * you'r sure you get the info</b>
 */
public class LazyPart extends Part implements Laziness
{
	/**
	 * Only this id is held; none of Part's other state is ever set.
	 */
	private String iID;

	//only constructor
	public LazyPart( String aPartId )
	{
		this.iID = aPartId;
	}

	@Override
	public String getId()
	{
		// getId is the one getter that answers.
		return iID;
	}

	@Override
	public String getCategory1()
	{
		// The message names Part.class rather than LazyPart, for example "LazyAccessException:
		// Part P7".
		throw new LazyAccessException( Part.class, getId() );
	}

	@Override
	public String getCategory2()
	{
		throw new LazyAccessException( Part.class, getId() );

	}

	@Override
	public String getCategory3()
	{
		throw new LazyAccessException( Part.class, getId() );
	}

	@Override
	public String getName()
	{
		throw new LazyAccessException( Part.class, getId() );
	}
	
	@Override
	public P_TStatus getStatus()
	{
		throw new LazyAccessException( Part.class, getId() );
	}

	@Override
	public BG_TURL getURL()
	{
		// The URL getter throws as well, even though it is not a plain string field.
		throw new LazyAccessException( Part.class, getId() );
	}

}
