package com.ralletor.bg.core.server.bgtypes;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * BG compliant output stream for Java.
 */
public class BG_TOutputStream implements BG_IOutputStream
{
    /**
     * Constructor.
     *
     * @param   iOutputStream   The output stream.
     */
    public BG_TOutputStream( OutputStream iOutputStream )
    {
        // An output that already is a DataOutputStream is used directly; any other stream gets a
        // new DataOutputStream wrapped around it.
        super();
        if (iOutputStream instanceof DataOutputStream)
            iOutput = (DataOutputStream)iOutputStream;
        else
            iOutput = new DataOutputStream( iOutputStream );
    }

    /**
     * @return  The data output stream.
     */
    @Override
    public DataOutputStream GetDataOutputStream()
    {
        return iOutput;
    }

    /**
     * Writes a generic object to the output stream.
     *
     * @param   iObject                     The object to be written. Object
     *                                      can be null, or it must be of
     *                                      a supported type. Objects can
     *                                      implement BG_IPackable.
     */
    @Override
    public final void WriteObject( Object iObject )
                            throws IOException
    {
        // Null is a single 0x00 tag byte with no payload.
        if( iObject==null )
            iOutput.writeByte( 0x00 );
        else if( iObject instanceof String )
            WriteString( (String)iObject );
        else if( iObject instanceof char[] )
            // A char array (a password, as A_TProxy sends it) goes out as the string it holds.
            WriteString( new String( (char[])iObject ) );
        else if( iObject instanceof java.lang.Number )
        {
            // The BG unsigned wrappers are tested before the boxed Java types. Each one writes its
            // own tag and value bytes through BG_PackFast.
            if( iObject instanceof BG_TUInt32 )
            {
                BG_TUInt32.BG_PackFast(iOutput, ((Number)iObject).longValue());
            }
            else if( iObject instanceof BG_TUInt64 )
            {
                BG_TUInt64.BG_PackFast(iOutput, ((Number)iObject).longValue());
            }
            else if( iObject instanceof BG_TUInt16 )
            {
                BG_TUInt16.BG_PackFast(iOutput, ((Number)iObject).intValue());
            }
            else if( iObject instanceof BG_TUInt8 )
            {
                BG_TUInt8.BG_PackFast(iOutput, ((Number)iObject).shortValue());
            }
            else if( iObject instanceof Integer )
            {
                // Tag 0x03, then four big-endian bytes, e.g. 1 gives 03 00 00 00 01.
                iOutput.writeByte( 0x03 );
                iOutput.writeInt( ((Integer)iObject).intValue() );
            }
            else if( iObject instanceof Long )
            {
                iOutput.writeByte( 0x04 );
                iOutput.writeLong( ((Long)iObject).longValue() );
            }
            else if( iObject instanceof Short )
            {
                iOutput.writeByte( 0x02 );
                // writeShort keeps only the low 16 bits of the int it is given.
                iOutput.writeShort( ((Short)iObject).intValue() );
            }
            else if( iObject instanceof Double )
            {
                iOutput.writeByte( 0x0C );
                iOutput.writeDouble( ((Double)iObject).doubleValue() );
            }
            else if( iObject instanceof Byte )
            {
                iOutput.writeByte( 0x01 );
                iOutput.writeByte( ((Byte)iObject).intValue() );
            }
            else if( iObject instanceof Float )
            {
                iOutput.writeByte( 0x0B );
                iOutput.writeFloat( ((Float)iObject).floatValue() );
            }
            else if( iObject instanceof BG_IPackable )
            {
                // A Number that is also packable but none of the types above gets the generic
                // packable header, not a typed one.
                WritePackable( (BG_IPackable)iObject );
            }
            else
            {
                // Any other Number subclass is rejected.
                throw( new BG_TStreamException( "BG_TOutputStream.WriteObject:Unsupported Object:" +
                                                iObject.getClass().getName() ) );
            }
        }
        else if( iObject instanceof BG_IPackable )
        {
            // These types each have their own tag byte and must be tested before the generic
            // WritePackable fallback.
            if( iObject instanceof BG_TURL )
                WriteURL( (BG_TURL)iObject );
            else if( iObject instanceof BG_TFileInfo )
                WriteFileInfo( (BG_TFileInfo)iObject );
            else if( iObject instanceof BG_TUserInfo )
                WriteUserInfo( (BG_TUserInfo)iObject );
            else if( iObject instanceof BG_TTree )
                WriteTree( (BG_TTree)iObject );
            else if( iObject instanceof BG_TList )
                WriteList( (BG_TList)iObject );
            else
                WritePackable( (BG_IPackable)iObject );
        }
        else if( iObject instanceof Date )
            WriteDate( (Date)iObject );
        else if( iObject instanceof java.util.Map )
        {
            // The map is locked while it is iterated, so code that synchronizes on the same map
            // cannot change it between the size and the pairs.
            synchronized( iObject )
            {
                WriteHashtable( (java.util.Map)iObject );
            }
        }
        else if( iObject instanceof java.util.List )
        {
            synchronized( iObject )
            {
                WriteVector( (java.util.List)iObject );
            }
        }
        else if( iObject instanceof Boolean )
        {
            // Tag 0x09, then one byte: 1 for true, 0 for false.
            iOutput.writeByte( 0x09 );
            iOutput.writeBoolean( ((Boolean)iObject).booleanValue() );
        }
        else if( iObject instanceof Character )
        {
            // Tag 0x0A. For example, U+0141 goes out as the single byte 0x41.
            iOutput.writeByte( 0x0A );

            // Only the low byte of the character is written.
            iOutput.writeByte( 0xFF & ((Character)iObject).charValue() );
        }
        else if( iObject instanceof BG_TAnyNull )
        {
            // A bare BG_TAnyNull is an any header with type 0 and no data after it.
            WriteBG_TAnyPrefix( iObject );
            WriteBG_TAnyPostfix();
        }
        else if( iObject instanceof Throwable )
        {
            // A Throwable is written as the packable that BG_EException.ThrowExc returns for it.
            WritePackable(BG_EException.ThrowExc((Throwable)iObject));
        }
        else
        {
            throw( new BG_TStreamException( "BG_TOutputStream.WriteObject:Unsupported Object:" +
                                            iObject.getClass().getName() ) );
        }
    }

    /**
     * Writes a string to the output stream.
     *
     * @param   iString    The string to be written.
     */
    private final void WriteString( String iString )
                            throws IOException
    {
        // Layout: 0x41, the char count as a UInt32, then 0x0F, the byte count and the UTF-16
        // big-endian chars. "ab" gives count 2, byte count 4, then 00 61 00 62. The count is in
        // UTF-16 units, not code points.
        iOutput.writeByte( 0x41 );
        final int len = iString.length();
        BG_TUInt32.BG_PackFast( iOutput, (long)len );
        iOutput.writeByte( 0x0F );
        iOutput.writeInt( len*2 );
        iOutput.writeChars( iString );
    }

    /**
     * Writes a Java date to the output stream.
     *
     * @param   iDate       The Java date object to be written.
     */
    private final void WriteDate( Date iDate )
                            throws IOException
    {
        // Tag 0x48, then whole seconds and microseconds. 1500 ms gives 1 s and 500000 us. Division
        // truncates toward zero, so dates before the epoch give negative parts.
        iOutput.writeByte( 0x48 );
        final long ms = iDate.getTime();
        final long ed = ms/1000;
        final long mu = (ms - ed*1000)*1000;
        BG_TUInt32.BG_PackFast( iOutput, ed );
        BG_TUInt32.BG_PackFast( iOutput, mu );
    }

    /**
     * Writes a Java hashtable to the output stream.
     *
     * @param   iHashtable  The Java hashtable object to be written. Keys
     *                      and values have to be of a supported type.
     */
    private final void WriteHashtable( java.util.Map iHashtable )
                            throws IOException
    {
        // Tag 0x45, the pair count, then each key followed by its value wrapped in an any.
        iOutput.writeByte( 0x45 );
        // Write size.
        BG_TUInt32.BG_PackFast( iOutput, iHashtable.size() );
        // Write all key value pairs.
        Object iKey;
        Object iValue;
        Iterator iter = iHashtable.keySet().iterator();
        while( iter.hasNext() )
        {
            iKey = iter.next();
            // A missing or null value is written as BG_TAnyNull.
            iValue = iHashtable.get( iKey );
            // Write the key.
            WriteObject( iKey );
            // Write the value.
            if( iValue==null )
                WriteObject( BG_TAnyNull.sInstance );
            else if( iValue instanceof BG_TAnyNull )
                WriteObject( iValue );
            else
            {
                // A non-null value gets an any header so a reader learns its type before its data.
                // BG_TAnyNull writes its own header in WriteObject, so it is not wrapped twice.
                WriteBG_TAnyPrefix( iValue );
                WriteObject( iValue );
                WriteBG_TAnyPostfix();
            }
        }
    }

    /**
     * Writes a Java vector to the output stream.
     *
     * @param   iVector     The Java vector object to be written. Values have
     *                      to be of a supported type.
     */
    private final void WriteVector( java.util.List iVector )
                            throws IOException
    {
        // Tag 0x46, then origin and range as tagged Int32, two tagged booleans, then each element
        // as an any. Three elements start with 46 03 00000000 03 00000003 09 01 09 00.
        iOutput.writeByte( 0x46 );
        Object iObject;
        // The origin is always 0, so range equals the element count.
        final int origin = 0;
        final int range = iVector.size();
        iOutput.writeByte( 0x03 );
        iOutput.writeInt( origin );
        iOutput.writeByte( 0x03 );
        iOutput.writeInt( range );
        // Two fixed boolean flags follow the range.
        iOutput.writeByte( 0x09 );
        iOutput.writeBoolean( true );
        iOutput.writeByte( 0x09 );
        iOutput.writeBoolean( false );
        for( int i=origin; i<range; i++ )
        {
            iObject = iVector.get( i );
            if( iObject==null )
                WriteObject( BG_TAnyNull.sInstance );
            else if( iObject instanceof BG_TAnyNull )
                WriteObject( iObject );
            else
            {
                WriteBG_TAnyPrefix( iObject );
                WriteObject( iObject );
                WriteBG_TAnyPostfix();
            }
        }
    }

    /**
     * Writes a BG compliant header for a BG_TAny type to the output stream.
     * After writing the any prefix the any data itself can be inserted
     * using @see WriteObject().
     *
     * @param   iObject     The object for which the BG any prefix has to
     *                      be written. Note that obviously this object must
     *                      still be inserted using @see WriteObject()
     *                      as this function is called first.
     */
    @Override
    public final void WriteBG_TAnyPrefix( Object iObject )
                            throws IOException
    {
        // Any header: 0x40, then 0x05 and one type byte.
        iOutput.writeByte( 0x40 );
        // Throwable sort of wins from packable which means that if you need
        // an exception typed any you get an exception type.
        final byte type;
        if( iObject instanceof BG_TAnyNull )
            type = 0x00;
        else if( iObject instanceof Throwable )
            type = 0x12;
        else
        {
            type = BG_TBGTypes.GetAnyTypeForClass( iObject );
            // A type of 0 means the class has no any type, and 0 is also the null any type. A null
            // argument reaches this lookup, and the message names it "null".
            if ( 0==type )
            {
                throw( new BG_TStreamException( "BG_TOutputStream.WriteBG_TAnyPrefix:Unsupported Object:" +
                                                (iObject!=null?iObject.getClass().getName():"null" )) );
            }
        }
        iOutput.writeByte( 0x05 );
        iOutput.writeByte( type );
    }

    /**
     * Writes a BG compliant footer for a BG_TAny type to the output stream.
     * This function should be called after writing the any data of
     * @see WriteBG_TAnyPrefix(). Note that currently this is a nop.
     */
    @Override
    public final void WriteBG_TAnyPostfix()
                            throws IOException
    {
    }

    /**
     * Writes an object wrapped in a BG any, the way hashtable values and vector elements are
     * written: the any header, the object, the any footer. Null is written as BG_TAnyNull, which
     * ReadObject gives back as BG_TAnyNull.sInstance.
     *
     * @param   iObject     The object to be written, null or of a type that has an any type.
     */
    @Override
    public final void WriteAsBG_TAny( Object iObject )
                            throws IOException
    {
        if( iObject==null )
            WriteObject( BG_TAnyNull.sInstance );
        else if( iObject instanceof BG_TAnyNull )
            WriteObject( iObject );
        else
        {
            WriteBG_TAnyPrefix( iObject );
            WriteObject( iObject );
            WriteBG_TAnyPostfix();
        }
    }

    /**
     * Writes a packable object to the stream by:
     * -# Writing the simple name of the class.
     * -# Calling the pack method of the object.
     * -# Writing a termination byte.
     *
     * @param   iPackable   The object to be packed.
     */
    private final void WritePackable( BG_IPackable iPackable )
                            throws IOException
    {
        // Insert the packable header.
        String iClassName = iPackable.getClass().getSimpleName();
        // getBytes uses the platform default charset. Only the simple name is written, so classes
        // with equal simple names in different packages produce the same header.
        byte[] iClassNameBuffer = iClassName.getBytes();
        // Packable framing: 0x0D, the 4-byte name length and the name bytes, then the body, then
        // 0xFF. Class "Foo" starts with 0D 00 00 00 03.
        iOutput.writeByte( 0x0D );
        iOutput.writeInt( iClassNameBuffer.length );
        iOutput.write( iClassNameBuffer );
        // Perform the packing itself.
        iPackable.BG_Pack( this );
        // Insert termination byte.
        iOutput.writeByte( 0xFF );
    }

    /**
     * Writes a natively supported BG unsigned 32 bit integer to the stream.
     * A BG unsigned 32 bit integer is represented by a Java long value.
     *
     * @param   iUInt32         The BG unsigned 32 bit integer.
     */
    @Override
    public final void PushBG_TUInt32( long iUInt32 )
                            throws IOException
    {
        BG_TUInt32.BG_PackFast( iOutput, iUInt32 );
    }

    /**
     * Writes a natively supported BG unsigned 16 bit integer to the stream.
     * A BG unsigned 16 bit integer is represented by a Java integer value.
     *
     * @param   iUInt16         The BG unsigned 16 bit integer.
     */
    @Override
    public final void PushBG_TUInt16( int iUInt16 )
                            throws IOException
    {
        // This writes 0x06, then the high byte and the low byte.
        BG_TUInt16.BG_PackFast( iOutput, iUInt16 );
    }

    /**
     * Writes a natively supported BG unsigned 8 bit integer to the stream.
     * A BG unsigned 8 bit integer is represented by a Java short value.
     *
     * @param   iUInt8          The BG unsigned 8 bit integer.
     */
    @Override
    public final void PushBG_TUInt8( short iUInt8 ) throws IOException
    {
        BG_TUInt8.BG_PackFast( iOutput, iUInt8 );
    }

    /**
     * Writes a natively supported BG signed 32 bit integer to the stream.
     * A BG signed 32 bit integer is represented by a Java integer value.
     *
     * @param   iInt32          The BG signed 32 bit integer.
     */
    @Override
    public final void PushBG_TInt32( int iInt32 ) throws IOException
    {
        // The Push methods use the same tags as WriteObject does for the boxed types, so both
        // paths write identical bytes.
        iOutput.writeByte( 0x03 );
        iOutput.writeInt( iInt32 );
    }

    /**
     * Writes a natively supported BG signed 16 bit integer to the stream.
     * A BG signed 16 bit integer is represented by a Java short value.
     *
     * @param   iInt16          The BG signed 16 bit integer.
     */
    @Override
    public final void PushBG_TInt16( short iInt16 ) throws IOException
    {
        iOutput.writeByte( 0x02 );
        iOutput.writeShort( iInt16 );
    }

    /**
     * Writes a natively supported BG signed 8 bit integer to the stream.
     * A BG signed 8 bit integer is represented by a Java byte value.
     *
     * @param   iInt8           The BG signed 8 bit integer.
     */
    @Override
    public final void PushBG_TInt8( byte iInt8 ) throws IOException
    {
        iOutput.writeByte( 0x01 );
        iOutput.writeByte( iInt8 );
    }

    /**
     * Writes a natively supported BG boolean to the stream.
     * A BG boolean is represented by a Java boolean value.
     *
     * @param   iBool           The BG boolean.
     */
    @Override
    public final void PushBG_TBool( boolean iBool ) throws IOException
    {
        iOutput.writeByte( 0x09 );
        iOutput.writeBoolean( iBool );
    }

    /**
     * Writes a natively supported BG float to the stream.
     * A BG float is represented by a Java float value.
     *
     * @param   iFloat          The BG float.
     */
    @Override
    public final void PushBG_TFloat( float iFloat ) throws IOException
    {
        iOutput.writeByte( 0x0B );
        iOutput.writeFloat( iFloat );
    }

    /**
     * Writes a natively supported BG double to the stream.
     * A BG double is represented by a Java double value.
     *
     * @param   iDouble         The BG double.
     */
    @Override
    public final void PushBG_TDouble( double iDouble ) throws IOException
    {
        iOutput.writeByte( 0x0C );
        iOutput.writeDouble( iDouble );
    }

    /**
     * Writes a Java url object to the output stream.
     *
     * @param   iURL            The url to be written.
     */
    private final void WriteURL( BG_TURL iURL )
                            throws IOException
    {
        // Typed packables are written as a tag and a body only. There is no class name and no 0xFF
        // trailer, unlike WritePackable.
        iOutput.writeByte( 0x43 );
        iURL.BG_Pack( this );
    }

    /**
     * Writes a Java file info object to the output stream.
     *
     * @param   iFileInfo       The file info.
     */
    private final void WriteFileInfo( BG_TFileInfo iFileInfo )
                            throws IOException
    {
        iOutput.writeByte( 0x42 );
        iFileInfo.BG_Pack( this );
    }

    /**
     * Writes a Java user info object to the output stream.
     *
     * @param   iUserInfo       The user info.
     */
    private final void WriteUserInfo( BG_TUserInfo iUserInfo )
                            throws IOException
    {
        iOutput.writeByte( 0x44 );
        iUserInfo.BG_Pack( this );
    }

    /**
     * Writes a Java tree object to the output stream.
     *
     * @param   iTree           The tree.
     */
    private final void WriteTree( BG_TTree iTree )
                            throws IOException
    {
        iOutput.writeByte( 0x49 );
        iTree.BG_Pack( this );
    }

    /**
     * Writes a Java list object to the output stream.
     *
     * @param   iList           The list.
     */
    private final void WriteList( BG_TList iList )
                            throws IOException
    {
        iOutput.writeByte( 0x47 );
        iList.BG_Pack( this );
    }

    // From IOutputStream, insert the START byte.
    @Override
    public void InsertClassHeader( String aClassName ) throws IOException
    {
        // The four shifted writes match writeInt: big-endian length, then the name bytes. "Foo"
        // gives 0E 00 00 00 03 and three name bytes.
        iOutput.writeByte( 0x0E );
        int len = aClassName.length();
        iOutput.write( (len >>> 24) & 0xFF );
        iOutput.write( (len >>> 16) & 0xFF );
        iOutput.write( (len >>>  8) & 0xFF );
        iOutput.write( (len >>>  0) & 0xFF );
        iOutput.write( aClassName.getBytes() );
    }

    // From IOutputStream, insert the STOP byte.
    @Override
    public void InsertClassTrailer( String aClassName ) throws IOException
    {
        // A single 0xFF regardless of the name, the same terminator WritePackable writes.
        iOutput.writeByte( 0xFF );
    }

    /**
     * Set once in the constructor; every write goes through it.
     */
    private DataOutputStream iOutput;
}
