/*
 * Wraps a 64-bit value in a long and converts it to and from eight big-endian bytes. BG_Pack
 * writes the eight bytes from Stream, and BG_UnPack reads exactly eight and rebuilds the value
 * through Inflate. BG_PackFast and BG_UnPackFast work on raw longs and put a tag byte 8 before the
 * eight value bytes. Nothing is masked, so all 64 bits are stored and signed long rules apply in
 * arithmetic and printing.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.DataOutputStream;
import java.io.IOException;

public class BG_TUInt64 extends Number implements BG_IPackable
{
	public static final long	sMinValue	= 0;
	public static final long	sMaxValue	= 0xFFFFFFFFL;

	private final static String sInflateException = "Inflate JBG_TUInt64:";

	/**
	 * All 64 bits count, so the bytes FF FF FF FF FF FF FF FF are held as -1.
	 */
	private long	iValue;

	public BG_TUInt64()
	{
		iValue	= 0;
	}

	public BG_TUInt64( BG_TUInt64 n )
	{
		iValue	= n.iValue;
	}

	public BG_TUInt64( long n )
	{
		// Stored as given, with no range check.
		iValue	= n;
	}

	public byte		byteValue()														{ return (byte)iValue; }
	public double		doubleValue()													{ return (double)iValue; }
	public float		floatValue()													{ return (float)iValue; }
	public int		intValue()														{ return (int)iValue; }
	public long		longValue()														{ return iValue; }
	public short	shortValue()													{ return (short)iValue; }

	public long			Value()														{ return iValue; }
	public void			setValue( long n )											{ iValue	= n; }

	public String toString()
	{
		// Prints the signed long, so the all-ones value shows as -1 rather than
		// 18446744073709551615.
		return ( new Long( iValue ) ).toString();
	}

	public boolean equals( Object obj )
	{
		if ( obj == null )
			return false;

		if ( !( obj instanceof BG_TUInt64 ) )
			return false;

		// Only another BG_TUInt64 can be equal, so a BG_TUInt32 holding the same number is not.
		return ( iValue == ( (BG_TUInt64)obj ).Value() );
	}

	public int hashCode()
	{
		// Folds the upper half into the lower half, the same formula Long.hashCode uses.
		return (int)( iValue ^ iValue >>> 32 );
	}

	public final void BG_Pack( BG_IOutputStream iOS ) throws IOException
	{
		iOS.GetDataOutputStream().write( Stream() );
	}

	final byte [] Stream()
	{
		byte []sT = new byte[8];

		// Most significant byte first: each mask picks one byte and the shift moves it to the low
		// 8 bits, so 0x0102030405060708 gives 01 02 03 04 05 06 07 08.
		sT[0] = (byte)( ( iValue & 0xFF00000000000000L ) >>> 56 & 0xFF );
		sT[1] = (byte)( ( iValue & 0x00FF000000000000L ) >>> 48 & 0xFF );
		sT[2] = (byte)( ( iValue & 0x0000FF0000000000L ) >>> 40 & 0xFF );
		sT[3] = (byte)( ( iValue & 0x000000FF00000000L ) >>> 32 & 0xFF );
		sT[4] = (byte)( ( iValue & 0x00000000FF000000L ) >>> 24 & 0xFF );
		sT[5] = (byte)( ( iValue & 0x0000000000FF0000L ) >>> 16 & 0xFF );
		sT[6] = (byte)( ( iValue & 0x000000000000FF00L ) >>> 8  & 0xFF );
		sT[7] = (byte)( ( iValue & 0x00000000000000FFL )  & 0xFF );

		return sT;
	}

	public final void BG_UnPack( BG_IInputStream iIS ) throws IOException
	{
		byte []sT = new byte[8];

		iIS.GetDataInputStream().readFully( sT );

		Inflate( sT );
	}


	final void Inflate( byte []sT ) throws IOException
	{
		if ( sT == null || sT.length != 8 )
			throw new BG_TStreamException( sInflateException );

		// Each byte is widened to long before the shift, because an int shift uses only the low
		// five bits of its count and << 56 on an int would act as << 24.
		iValue = ( (long)( 0xFF & sT[0] ) << 56 ) | ( (long)( 0xFF & sT[1] ) << 48 )
			   | ( (long)( 0xFF & sT[2] ) << 40 ) | ( (long)( 0xFF & sT[3] ) << 32 )
			   | ( (long)( 0xFF & sT[4] ) << 24 ) | ( (long)( 0xFF & sT[5] ) << 16 )
			   | ( (long)( 0xFF & sT[6] ) << 8  ) | ( 0xFF & sT[7] );
	}

	/**
	 * Decodes like Inflate but skips the length check, so it reads only the first eight bytes and
	 * needs at least that many.
	 */
	public BG_TUInt64( byte []sT )
	{
		iValue = ( (long)( 0xFF & sT[0] ) << 56 ) | ( (long)( 0xFF & sT[1] ) << 48 )
			   | ( (long)( 0xFF & sT[2] ) << 40 ) | ( (long)( 0xFF & sT[3] ) << 32 )
			   | ( (long)( 0xFF & sT[4] ) << 24 ) | ( (long)( 0xFF & sT[5] ) << 16 )
			   | ( (long)( 0xFF & sT[6] ) << 8  ) | ( 0xFF & sT[7] );
	}

	//===============================================================================
	public static final long BG_UnPackFast( byte []iStream ) throws IOException
	{
		// Byte 0 must be the tag 8, and the value is in bytes 1 to 8, so the array needs at least
		// nine bytes.
		if ( iStream[0] != 8 )
			throw new BG_TStreamException( "Unexpected value" + iStream[0] );
  		
		//
		// Motorola-style byte ordering
		//
		long	lBGTypesVal;
    
		lBGTypesVal = ( (long)( 0xFF & iStream[1] ) << 56 ) | ( (long)( 0xFF & iStream[2] ) << 48 )
					| ( (long)( 0xFF & iStream[3] ) << 40 ) | ( (long)( 0xFF & iStream[4] ) << 32 )
					| ( (long)( 0xFF & iStream[5] ) << 24 ) | ( (long)( 0xFF & iStream[6] ) << 16 )
					| ( (long)( 0xFF & iStream[7] ) << 8  ) | ( 0xFF & iStream[8] );

    	return lBGTypesVal;
    }

	//===============================================================================
	//
	//===============================================================================
	public static final void BG_PackFast( final DataOutputStream iStream,
										  final long val ) throws IOException
	{
		// Write ID code
		iStream.writeByte( 8 );
	
		// Big-endian like Stream, giving nine bytes in total with the tag.
		iStream.write( (int)(val >>> 56) & 0xFF );
		iStream.write( (int)(val >>> 48) & 0xFF );
		iStream.write( (int)(val >>> 40) & 0xFF );
		iStream.write( (int)(val >>> 32) & 0xFF );
		iStream.write( (int)(val >>> 24) & 0xFF );
		iStream.write( (int)(val >>> 16) & 0xFF );
		iStream.write( (int)(val >>> 8 ) & 0xFF );
		iStream.write( (int)(val >>> 0 ) & 0xFF );
		
		return;
	}

}
