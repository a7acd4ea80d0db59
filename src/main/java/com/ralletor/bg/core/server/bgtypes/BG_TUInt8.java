/*
 * Holds an unsigned byte, 0 to 255, in a short and packs it as one byte. Every int it is given is
 * masked to its low 8 bits. BG_Pack and BG_UnPack move that single byte through the wrapped
 * streams using Stream and Inflate. The static fast pair puts a tag byte 5 before the value byte.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.DataOutputStream;
import java.io.IOException;

public class BG_TUInt8 extends Number implements BG_IPackable
{
	public static final short	sMinValue	= 0;
	public static final short	sMaxValue	= 255;

	private final static String sInflateException = "Inflate JBG_TUInt8:";

	private short	iValue;

	public BG_TUInt8()
	{
		iValue	= 0;
	}

	public BG_TUInt8( BG_TUInt8 n )
	{
		iValue	= n.iValue;
	}

	public BG_TUInt8( int n )
	{
		// Keeps only the low byte: 300 becomes 44 and -1 becomes 255.
		iValue	= (short)( n & 0x000000FF );
	}

	/**
	 * Values from 128 to 255 turn negative here, so 200 gives -56.
	 */
	public byte		byteValue()														{ return (byte)iValue; }
	public double		doubleValue()												{ return (double)iValue; }
	public float		floatValue()												{ return (float)iValue; }
	public int		intValue()														{ return (int)iValue; }
	public long		longValue()														{ return (long)iValue; }
	public short	shortValue()													{ return iValue; }

	public short	Value()															{ return iValue; }
	public void		setValue( int n )												{ iValue	= (short)( n & 0x000000FF ); }

	public String toString()
	{
		return ( new Short (iValue) ).toString();
	}

	public boolean equals( Object obj )
	{
		if ( obj == null )
			return false;

		if ( obj instanceof BG_TUInt8 == false )
			return false;

		return iValue == ( (BG_TUInt8)obj ).Value();
	}

	public int hashCode()
	{
		// The value is 0 to 255, so it serves directly as a hash with no collisions.
		return iValue;
	}

	public final void BG_Pack( BG_IOutputStream iOS ) throws IOException
	{
		iOS.GetDataOutputStream().write( Stream() );
	}

	final byte [] Stream()
	{
		byte []sT = new byte[1];

		sT[0] = (byte)( iValue & 0x000000FF );

		return sT;
	}

	public final void BG_UnPack( BG_IInputStream iIS ) throws IOException
	{
		byte []sT = new byte[1];

		iIS.GetDataInputStream().read( sT );

		Inflate( sT );
	}

	final void Inflate( byte []sT ) throws IOException
	{
		if ( sT == null || sT.length != 1 )
			throw new BG_TStreamException( sInflateException );

		// The mask undoes sign extension, so the byte -56 becomes 200.
		iValue = (short)( 0xFF & sT[0] );
	}

	/**
	 * Reads only the first byte, and an empty array throws ArrayIndexOutOfBoundsException.
	 */
	public BG_TUInt8( byte []sT )
	{
		iValue = (short)( 0xFF & sT[0] );
	}


	//===============================================================================
	//
	//===============================================================================
	public static final short BG_UnPackFast( final byte []iStream ) throws IOException
	{
		// Byte 0 must be the tag 5, and byte 1 holds the value.
		if ( iStream[0] != 5 )
			throw new BG_TStreamException( "Unexpected value" + iStream[0] );

		return (short)( iStream[1] & 0xff );
	}

	//===============================================================================
	//
	//===============================================================================
	public static final void BG_PackFast( final DataOutputStream iStream,
										  final short val ) throws IOException
	{
		// Write ID code
		iStream.writeByte( 5 );

		// Write value
		iStream.write( val & 0xff );

		return;
	}

}
