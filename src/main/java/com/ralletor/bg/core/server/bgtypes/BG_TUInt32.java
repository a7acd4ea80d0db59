/*
 * Holds an unsigned 32-bit value in a long and converts it to and from four big-endian bytes.
 * Every assignment masks the value to its low 32 bits. BG_Pack writes the bytes from Stream to the
 * wrapped output stream, and BG_UnPack reads exactly four bytes and rebuilds the value through
 * Inflate. The static fast pair works on raw longs instead and puts a tag byte 7 before the four
 * value bytes.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.DataOutputStream;
import java.io.IOException;

public class BG_TUInt32 extends Number implements BG_IPackable
{
	public static final long	sMinValue	= 0;
	public static final long	sMaxValue	= 0xFFFFFFFFL;

	private final static String sInflateException = "Inflate JBG_TUInt32:";

	/**
	 * Stays between 0 and 0xFFFFFFFF because every constructor and setter masks its input, so the
	 * upper 32 bits are always zero.
	 */
	private long	iValue;

	public BG_TUInt32()
	{
		iValue	= 0;
	}

	public BG_TUInt32( BG_TUInt32 n )
	{
		iValue	= n.iValue;
	}

	public BG_TUInt32( long n )
	{
		// Wraps input that is out of range: -1 becomes 4294967295 and 0x100000005 becomes 5.
		iValue	= n & 0xFFFFFFFFL;
	}

	public byte		byteValue()														{ return (byte)iValue; }
	public double		doubleValue()													{ return (double)iValue; }
	public float		floatValue()													{ return (float)iValue; }
	/**
	 * Values above 0x7FFFFFFF come back negative here, while longValue keeps them unsigned.
	 */
	public int		intValue()														{ return (int)iValue; }
	public long		longValue()														{ return iValue; }
	public short	shortValue()													{ return (short)iValue; }

	public long			Value()														{ return iValue; }
	public void			setValue( long n )											{ iValue	= n & 0xFFFFFFFFL; }
	/**
	 * Adds n, which may be negative, modulo 2^32: 0 incremented by -1 gives 0xFFFFFFFF, whose
	 * intValue is -1.
	 */
	public void			increment( int n )											{ iValue	= ( iValue + n ) & 0xFFFFFFFFL; }

	public String toString()
	{
		return ( new Long( iValue ) ).toString();
	}

	public boolean equals( Object obj )
	{
		if ( obj == null )
			return false;

		if ( !( obj instanceof BG_TUInt32 ) )
			return false;

		// Only another BG_TUInt32 can be equal, so a BG_TUInt64 holding the same number is not.
		return ( iValue == ( (BG_TUInt32)obj ).Value() );
	}

	public int hashCode()
	{
		return (int)( iValue ^ iValue >>> 32 );
	}

	public final void BG_Pack( BG_IOutputStream iOS ) throws IOException
	{
		iOS.GetDataOutputStream().write( Stream() );
	}

	final byte [] Stream()
	{
		byte []sT = new byte[4];

		// Most significant byte first, so 0x12345678 gives 12 34 56 78.
		sT[0] = (byte)( ( iValue & 0xFF000000 ) >>> 24 & 0xFF );
		sT[1] = (byte)( ( iValue & 0x00FF0000 ) >>> 16 & 0xFF );
		sT[2] = (byte)( ( iValue & 0x0000FF00 ) >>> 8 & 0xFF );
		sT[3] = (byte)( ( iValue & 0x000000FF ) & 0xFF );

		return sT;
	}

	public final void BG_UnPack( BG_IInputStream iIS ) throws IOException
	{
		byte []sT = new byte[4];

		// readFully waits for all four bytes and throws EOFException if the stream ends first.
		iIS.GetDataInputStream().readFully( sT );

		Inflate( sT );
	}

	final void Inflate( byte []sT ) throws IOException
	{
		if ( sT == null || sT.length != 4 )
			throw new BG_TStreamException( sInflateException );

		// Builds the high 16 bits from the first two bytes, then shifts them up and adds the low
		// 16: bytes 12 34 56 78 give 0x1234, then 0x12345678.
		iValue =  (       ( 0xFF & sT[0] )  << 8       ) | ( 0xFF & sT[1] );
		iValue = ( iValue << 16 & 0xFFFFFFFFL ) | ( ( ( 0xFF & sT[2] ) << 8 ) | ( 0xFF & sT[3] ) & 0xFFFFL );
	}

	/**
	 * Decodes like Inflate but skips the length check, so it reads only the first four bytes and
	 * needs at least that many.
	 */
	public BG_TUInt32( byte []sT )
	{
		iValue =  (       ( 0xFF & sT[0] )  << 8       ) | ( 0xFF & sT[1] );
		iValue = ( iValue << 16 & 0xFFFFFFFFL ) | ( ( ( 0xFF & sT[2] ) << 8 ) | ( 0xFF & sT[3] ) & 0xFFFFL );
	}


	//===============================================================================
	public static final long BG_UnPackFast( byte []iStream ) throws IOException
	{

		// Byte 0 is a type tag that must be 7, and the value is in bytes 1 to 4, so the array
		// needs at least five bytes.
		if ( iStream[0] != 7 )
			throw new BG_TStreamException( "Unexpected value" + iStream[0] );
  		
		//
		// Motorola-style byte ordering
		//
		long	lBGTypesVal;
    
    	lBGTypesVal = (       ( 0xFF & iStream[1] )  << 8       ) | ( 0xFF & iStream[2] );
	    lBGTypesVal = ( lBGTypesVal << 16 & 0xFFFFFFFFL ) | ( ( ( 0xFF & iStream[3] ) << 8 ) | ( 0xFF & iStream[4] ) & 0xFFFFL );

    	return lBGTypesVal;
    }

	//===============================================================================
	//
	//===============================================================================
	public static final void BG_PackFast( final DataOutputStream iStream,
										  final long val ) throws IOException
	{
		// Write ID code
		iStream.writeByte( 7 );
	
		// Write Value
		iStream.write( (int)(val >>> 24) & 0xFF );
		iStream.write( (int)(val >>> 16) & 0xFF );
		iStream.write( (int)(val >>> 8 ) & 0xFF );
		// Adding the tag byte gives five bytes in all, which is the layout BG_UnPackFast decodes.
		iStream.write( (int)(val >>> 0 ) & 0xFF );
		
		return;
	}

}
