package com.ralletor.bg.core.server.products.bs.entity;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.hibernate.annotations.Type;

/**
 * Entity Bean mapping Persistence for Parameter
 */
@Entity
@Inheritance( strategy = InheritanceType.TABLE_PER_CLASS )
public abstract class Parameter implements Serializable, Packable
{
	// This is an explicit declaration, not to be confused with the implicit
	// schema version that is part of the packing
	private static final long serialVersionUID = 1L;

	/**
	 * There is no generator annotation, so the id must be set through setId before persisting.
	 */
	private String iId;

	private String iName;

	private String iValue;

	// #################################################
	// + Constructors +
	// #################################################
	protected Parameter()
	{
	}
	
	/**
	 * The id is left null here until setId is called.
	 */
	public Parameter( String aName, String aValue )
	{
		iName = aName;
		iValue = aValue;
	}

	// #################################################
	// + Getters and setters +
	// #################################################
	@Override
	@Id
	@Type( type = "string" )
	public String getId()
	{
		return iId;
	}

	@Override
	public void setId( String anId )
	{
		iId = anId;
	}

	/**
	 * A name of up to 64 characters that has no '/', '<' or '>'. "a/b" fails; "a-b" passes.
	 */
	@Size( max = 64, message = "The maximum length of the name of the Parameter is {max} characters" )
	@Pattern( regexp = "^[^/<>]*$", message = "The name of the Parameter must not contain '/><'" )
	public String getName()
	{
		return iName;
	}
	
	public void setName( String aName )
	{
		iName = aName;
	}
	
	/**
	 * Values of up to 3990 characters; checked only by bean validation, not by setValue.
	 */
	@Size( max = 3990, message = "The maximum length of the Parameter's Value is {max} characters" )
	public String getValue()
	{
		return iValue;
	}
	
	public void setValue( String aValue )
	{
		iValue = aValue;
	}
	
	@Override
	public String  toString()
	{
		// Prints null fields as "null"; for example "{Parameter: id=null; name=x; value=1}".
		StringBuffer sb = new StringBuffer( "{" );
		sb.append( "Parameter: id=" ).append( getId() );
		sb.append( "; name=" ).append( getName() );
		sb.append( "; value=" ).append( getValue() );
		sb.append( "}" );
		
		return sb.toString();
	}
	
	@Override
	public void pack( @SuppressWarnings( "rawtypes" ) Vector aBuf, Vector<Packable> aPendingChilds, PackFactory aFactory,
					  IdentityProvider provider )
	{
	}
	
	@Override
	public void unpack( @SuppressWarnings( "rawtypes" ) Vector aBuf )
	{
	}

	
	@Override
	public void resolve( @SuppressWarnings( "rawtypes" ) Vector aBuf, Hashtable<String, Packable> aParents )
	{
	}
}
