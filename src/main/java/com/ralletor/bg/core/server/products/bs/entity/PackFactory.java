package com.ralletor.bg.core.server.products.bs.entity;

/**
 * LazyPacker answers this from the Laziness marker alone.
 */
public interface PackFactory
{
	/**
	 * Lazy objects don't need to be treated as blobs and chains of packables. This interface
	 * will allow implicit laziness decisions downtream.
	 * @param anObject The object to ask wether it is lazy or not.
	 * @return true if the object is initialized, false if it is lazy.
	 */
	public boolean isInitialized( Object anObject );
}
