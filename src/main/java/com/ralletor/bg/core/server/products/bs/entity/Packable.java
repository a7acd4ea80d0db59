package com.ralletor.bg.core.server.products.bs.entity;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This interface defines the behaviour Packable object APIs have to implement.
 */
public interface Packable extends Identity
{
	/**
	 * Packing stands for collapsing an entity bean into a Vector.
	 * Only children that still need packing are added to the pending children,
	 * depending on the factory.
	 * <p>
	 * The rules for packing and resolve :
	 * 1. pack 1st element of Vector is a unqualified Java Class Simple Name
	 * 2. pack 2nd element is the Identity returned by the IdentityProvider
	 * 3. pack 3rd element is the version as a long number
	 * 4. pack all other items in the order needed
	 * 5. resolve checks the first 2 items with assert
	 * 
	 * @param aBuf
	 *            the vector to pack into
	 */
	public void pack( @SuppressWarnings( "rawtypes" ) Vector aBuf, Vector<Packable> aPendingChilds, PackFactory aFactory, IdentityProvider provider );

	/**
	 * Unpacking is the process of expanding an entity bean from a bound
	 * Vector. Referenced objects are not set here; that is done by resolve.
	 * 
	 * @param aBuf
	 *            , packBuf[0] contains the class simple name for identification
	 */
	public void unpack( @SuppressWarnings( "rawtypes" ) Vector aBuf );

	/**
	 * Called right after unpacking, it is used as a final process step to fix
	 * the references to other packed objects.
	 * 
	 * @param aBuf
	 * @param aParents
	 */
	public void resolve( @SuppressWarnings( "rawtypes" ) Vector aBuf, Hashtable<String, Packable> aParents );

	/**
	 * This method will set the identity on the Identity object
	 */
	public void setId( String aId );
}
