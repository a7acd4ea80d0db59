/*
 * Holds a named string value with optional type information, persisted with one table per concrete
 * subclass. The type information is kept in two forms that stay in step: the object and its
 * serialized byte array. Only the byte array is stored, since the object getter is transient.
 * setTypeInfo fills the bytes from the object, and setType, used by the persistence layer through
 * the private property accessors, rebuilds the object from the bytes.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Lob;
import javax.persistence.Transient;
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

	private String iId;

	private String iName;

	private String iValue;

	// #################################################
	// + Constructors +
	// #################################################
	protected Parameter()
	{
	}
	
	public Parameter( String aName, String aValue )
	{
		iName = aName;
		iValue = aValue;
	}

	/**
	 * Goes through setTypeInfo so the byte form is filled as well; the two-argument constructor
	 * leaves both forms null.
	 */
	public Parameter( String aName, String aValue, AT_ITypeInfo aTypeInfo )
	{
		iName = aName;
		iValue = aValue;
		setTypeInfo( aTypeInfo );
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
	
	@Size( max = 3990, message = "The maximum length of the Parameter's Value is {max} characters" )
	public String getValue()
	{
		return iValue;
	}
	
	public void setValue( String aValue )
	{
		iValue = aValue;
	}
	
	/**
	 * Serialized form of iTypeInfo; it is null whenever setTypeInfo was given null.
	 */
	private byte[] iType;

	private AT_ITypeInfo iTypeInfo;

	@Lob
	private byte[] getType()
	{
		return iType;
	}

	/**
	 * Both fields are set here, so a loaded row yields a usable getTypeInfo without any further
	 * call.
	 */
	private void setType( byte[] aType )
	{
		iType = aType;
		iTypeInfo = unmarshallTypeInfo( aType );
	}

	/**
	 * Writes the type info through a BG_TOutputStream into an in-memory buffer and returns what
	 * GetBuf gives. A null argument gives null, and an IOException is rethrown unchecked.
	 */
	private byte[] marshallTypeInfo( AT_ITypeInfo aTypeInfo )
	{
		if ( aTypeInfo == null )
			return null;
		final BGM_TByteArrayOutputStream byteStream = new BGM_TByteArrayOutputStream( 1024 );
		final BG_TOutputStream stream = new BG_TOutputStream( byteStream );
		try
		{
			stream.WriteObject( aTypeInfo );
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
		return byteStream.GetBuf();
	}

	private AT_ITypeInfo unmarshallTypeInfo( byte[] aType )
	{
		// Null and zero-length arrays both map to no type info, so an empty column never reaches
		// the stream reader.
		if ( aType == null || aType.length == 0 )
			return null;
		final BG_TInputStream stream = new BG_TInputStream( new ByteArrayInputStream( aType ) );
		try
		{
			// The cast throws ClassCastException if the stored object is not an AT_ITypeInfo.
			return (AT_ITypeInfo)stream.ReadObject();
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
	}

	@Transient
	public AT_ITypeInfo getTypeInfo()
	{
		return iTypeInfo;
	}

	/**
	 * Replacing the object re-marshals it at once, so iType follows the new object and the stored
	 * column matches getTypeInfo.
	 */
	public void setTypeInfo( AT_ITypeInfo aTypeInfo )
	{
		iTypeInfo = aTypeInfo;
		iType = marshallTypeInfo( aTypeInfo );
	}

	@Override
	public String  toString()
	{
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
