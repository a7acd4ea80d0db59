package com.ralletor.bg.core.server.products.bs.entity;

/**
 * Thrown when data of a lazy object is accessed.
 */
public class LazyAccessException extends RuntimeException
{
	public LazyAccessException( @SuppressWarnings( "rawtypes" ) Class aClazz, String anId )
	{
		// For example, Customer.class with id "C1" gives "LazyAccessException: Customer C1".
		super( "LazyAccessException: " + aClazz.getSimpleName() + " " + anId );
	}
}
