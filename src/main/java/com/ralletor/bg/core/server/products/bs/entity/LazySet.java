package com.ralletor.bg.core.server.products.bs.entity;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * This class reimplements a <CODE>Set</CODE> in a Lazy way. It serves
 * as a replacement for proxy objects. Access to getters on
 * <CODE>LazySet</CODE> will all throw a <CODE>LazyAccessException</CODE>.
 *
 * <b>Do not access a <CODE>LazySet</CODE> unless you'r sure you get the info</b>
 */
public class LazySet<E> implements Set<E>, Laziness
{
	//Internal identity variables.
	private Class clazz;

	private String id;

	/**
	 * Created this Lazy set, providing the class and id of the object that is represented.
	 */
	public LazySet( Class aClazz, String anId )
	{
		// Class and id only feed the exception message; no elements are ever held.
		this.clazz = aClazz;
		this.id = anId;

	}

	/**
	 * Every Set operation, reads as well as writes, throws. equals, hashCode and toString come
	 * from Object and do not throw.
	 */
	@Override
	public boolean add( E o )
	{
		throw new LazyAccessException( clazz,  id );
	}

	@Override
	public boolean addAll( Collection<? extends E> c )
	{
		throw new LazyAccessException( clazz,  id );
	}

	@Override
	public void clear()
	{
		throw new LazyAccessException( clazz,  id );
	}

	@Override
	public boolean contains( Object o )
	{
		throw new LazyAccessException( clazz,  id );
	}

	@Override
	public boolean containsAll( Collection< ? > c )
	{
		throw new LazyAccessException( clazz,  id );
	}

	/**
	 * isEmpty throws too, so a lazy set cannot be told from an empty one except through
	 * PackFactory.isInitialized.
	 */
	@Override
	public boolean isEmpty()
	{
		throw new LazyAccessException( clazz,  id );
	}

	/**
	 * A for-each loop over a LazySet fails at once, because it calls this method.
	 */
	@Override
	public Iterator<E> iterator()
	{
		throw new LazyAccessException( clazz,  id );
	}

	@Override
	public boolean remove( Object o )
	{
		throw new LazyAccessException( clazz,  id );
	}

	@Override
	public boolean removeAll( Collection< ? > c )
	{
		throw new LazyAccessException( clazz,  id );
	}

	@Override
	public boolean retainAll( Collection< ? > c )
	{
		throw new LazyAccessException( clazz,  id );
	}

	@Override
	public int size()
	{
		throw new LazyAccessException( clazz,  id );
	}

	@Override
	public Object[] toArray()
	{
		throw new LazyAccessException( clazz,  id );
	}

	@Override
	public < T > T[] toArray( T[] a )
	{
		throw new LazyAccessException( clazz,  id );
	}

}
