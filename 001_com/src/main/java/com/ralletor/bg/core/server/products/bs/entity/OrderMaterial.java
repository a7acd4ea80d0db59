/*
 * Maps an order material, an id and a name, onto the BSOrderMaterial table and converts it to and
 * from a flat Vector. pack writes the class simple name, the identity, version 1 and the name.
 * unpack reads them back in that same order, and resolve only checks the header because there are
 * no references to fix.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table( name = "BSOrderMaterial" )
public class OrderMaterial implements Serializable, Packable, External
{

	private static final long serialVersionUID = 1L;
	private String id;
	private String name;

	public OrderMaterial()
	{
	}


	public OrderMaterial( String aID, String aName )
	{
		this.id = aID;
		this.name = aName;
	}

	@Override
	@Id
	@Column( name = "ID" )
	public String getId()
	{
		return this.id;
	}

	@Override
	public void setId( String anID )
	{
		this.id = anID;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName( String aName )
	{
		this.name = aName;
	}

	@Override
	public void pack( @SuppressWarnings( "rawtypes" ) Vector aBuf,
					  Vector<Packable> aPendingChilds,
					  PackFactory aFactory, IdentityProvider provider )
	{
		aBuf.add( this.getClass().getSimpleName() );
		// The id written here comes from the provider, not from the id field; unpack stores it as
		// this object's id.
		aBuf.add( provider.getIdentity( this ) );
		aBuf.add( 1L ); //Version = 1L
		aBuf.add( this.getName() );
	}

	@Override
	public void unpack( @SuppressWarnings( "rawtypes" ) Vector aBuf )
	{
		assert this.getClass().getSimpleName().equals( aBuf.get( 0 ) );

		int idx = 1;
		this.id = ( String ) aBuf.get( idx++ );

		Long version = ( Long ) aBuf.get( idx++ );
		// Only version 1 is accepted; any other version number throws instead of reading the name
		// from the wrong layout.
		if( version != 1 )
			throw new RuntimeException( "Cannot unpack OrderMaterial of version " + version );

		this.name = ( String ) aBuf.get( idx++ );
	}

	@Override
	public void resolve( @SuppressWarnings( "rawtypes" ) Vector aBuf, Hashtable<String, Packable> aParents )
	{
		assert this.getClass().getSimpleName().equals( aBuf.get( 0 ) );
		assert this.getId().equals( aBuf.get( 1 ) );
	}
}
