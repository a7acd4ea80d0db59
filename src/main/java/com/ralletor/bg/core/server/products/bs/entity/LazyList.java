package com.ralletor.bg.core.server.products.bs.entity;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * This class reimplements a <CODE>List</CODE> in a Lazy way. It serves
 * as a replacement for proxy objects. Access to getters on
 * <CODE>LazyList</CODE> will all throw a <CODE>LazyAccessException</CODE>.
 *
 * <b>Do not access a <CODE>LazyList</CODE> unless you'r sure you get the info</b>
 */
public class LazyList<E> implements List<E>, Laziness
{
	//Internal identity variables.
	private Class clazz;

	private String id;

	/**
	 * Created this Lazy list, providing the class and id of the object that is represented
	 */
	public LazyList( Class aClazz, String anId )
	{
		// Class and id only feed the exception message; no elements are ever held.
		this.clazz = aClazz;
		this.id = anId;
	}


	/**
	 * Every List operation, reads as well as writes, throws. equals, hashCode and toString are not
	 * overridden, so they use Object's identity versions and do not throw.
	 */
	@Override
	public boolean add( E o )
	{
		throw new LazyAccessException( clazz, id );
	}

	@Override
	public void add( int index, E element )
	{
		throw new LazyAccessException( clazz, id );

	}

	@Override
	public boolean addAll( Collection<? extends E> c )
	{
		throw new LazyAccessException( clazz, id );
	}

	@Override
	public boolean addAll( int index, Collection<? extends E> c )
	{
		throw new LazyAccessException( clazz, id );
	}

	@Override
	public void clear()
	{
		throw new LazyAccessException( clazz, id );

	}

	@Override
	public boolean contains( Object o )
	{
		throw new LazyAccessException( clazz, id );
	}

	@Override
	public boolean containsAll( Collection c )
	{
		throw new LazyAccessException( clazz, id );
	}

	@Override
	public E get( int index )
	{
		throw new LazyAccessException( clazz, id );
		
	}

	@Override
	public int indexOf( Object o )
	{
		throw new LazyAccessException( clazz, id );
		
	}

	/**
	 * isEmpty throws too, so a lazy list cannot be told from an empty one except through
	 * PackFactory.isInitialized.
	 */
	@Override
	public boolean isEmpty()
	{
		throw new LazyAccessException( clazz, id );
		
	}

	/**
	 * A for-each loop over a LazyList fails at once, because it calls this method.
	 */
	@Override
	public Iterator<E> iterator()
	{
		throw new LazyAccessException( clazz, id );
	}

	@Override
	public int lastIndexOf( Object o )
	{
		throw new LazyAccessException( clazz, id );
	}

	@Override
	public ListIterator<E> listIterator()
	{
		throw new LazyAccessException( clazz, id );
	}

	@Override
	public ListIterator<E> listIterator( int index )
	{
		throw new LazyAccessException( clazz, id );
	}

	@Override
	public boolean remove( Object o )
	{
		throw new LazyAccessException( clazz, id );

	}

	@Override
	public E remove( int index )
	{
		throw new LazyAccessException( clazz, id );
	}

	@Override
	public boolean removeAll( Collection c )
	{
		throw new LazyAccessException( clazz, id );
	}

	@Override
	public boolean retainAll( Collection c )
	{
		throw new LazyAccessException( clazz, id );
	}

	@Override
	public E set( int index, E element )
	{
		throw new LazyAccessException( clazz, id );
		
	}

	/**
	 * Even size throws, so no caller can inspect the list without first checking for Laziness.
	 */
	@Override
	public int size()
	{
		throw new LazyAccessException( clazz, id );
	}

	@Override
	public List subList( int fromIndex, int toIndex )
	{
		throw new LazyAccessException( clazz, id );
	}

	@Override
	public Object[] toArray()
	{
		throw new LazyAccessException( clazz, id );
	}

	@Override
	public <T> T[] toArray( T[] a )
	{
		throw new LazyAccessException( clazz, id );
	}

}
