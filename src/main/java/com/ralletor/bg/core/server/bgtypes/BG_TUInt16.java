package com.ralletor.bg.core.server.bgtypes;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A straight-forward BG compliant unsigned 16 bit integer.
 */
public class BG_TUInt16 extends Number implements BG_IPackable 
{
    /**
     * Constructor. Value initialized to zero.
     */
    public BG_TUInt16()
    {
        super();
        iValue = 0;
    }

    /**
     * Copy constructor.
     *
     * @param   bguint16        The uint16 to copy.
     */
    public BG_TUInt16( BG_TUInt16 bguint16 )
    {
        super();
        this.iValue = bguint16.iValue;
    }
    /**
     * Constructor. Only the low 16 bits of the value are kept.
     *
     * @param   iInt           A Java int value.
     */
    public BG_TUInt16( int iInt )
    {
        super();
        // Only the low 16 bits are kept: 65541 becomes 5, and -1 becomes 65535.
        this.iValue = (0x0000FFFF & iInt);
    }

    /**
     * Gets the value of the uint16 as a byte.
     */
    @Override
    public byte byteValue()
    {
        // Keeps the low 8 bits only, e.g. 300 gives 44.
        return( (byte)iValue );
    }
    /**
     * Gets the value of the uint16 as a double.
     */
    @Override
    public double doubleValue()
    {
        return( (double)iValue );
    }

    /**
     * Gets the value of the uint16 as a float.
     */
    @Override
    public float floatValue()
    {
        return( (float)iValue );
    }

    /**
     * Gets the value of the uint16 as an int.
     */
    @Override
    public int intValue()
    {
        return iValue;
    }
    /**
     * Gets the value of the uint16 as a long.
     */
    @Override
    public long longValue()
    {
        return( (long)iValue );
    }

    /**
     * Gets the value of the uint16 as a short.
     */
    @Override
    public short shortValue()
    {
        // Values above 32767 come out negative, e.g. 65535 gives -1.
        return( (short)iValue );
    }

    public int Value()
    {
        return( iValue );
    }

    public void setValue(int value)
    {
        iValue = (0x0000FFFF & value);
    }
    /**
     * Gets the Java Integer string representation of the value of
     * this uint16.
     */
    @Override
    public String toString()
    {
        Integer temp;
        temp = new Integer( iValue );
        return( temp.toString() );
    }

    /**
     * Returns true if the value of the uint16 is equal to the
     * value of the uint16 represented by iObject.
     */
    @Override
    public boolean equals( Object iObject )
    {
        if( iObject==null )
            return( false );
        if( !(iObject instanceof BG_TUInt16) )
            return( false );
        // Equal only to another BG_TUInt16 with the same value; an Integer with the same value is
        // not equal.
        return( iValue==((BG_TUInt16)iObject).Value() );
    }

    /**
     * Returns a hash code for this uint16, which is its value.
     */
    @Override
    public int hashCode()
    {
        return iValue;
    }

    /**
     * Packs this object into the output stream.
     */
    @Override
    public final void BG_Pack( BG_IOutputStream iOutput )
                           throws IOException
    {
        // Writes the two value bytes with no tag, unlike BG_PackFast, which writes 0x06 first.
        iOutput.GetDataOutputStream().write(Stream());
    }
    
    final byte[] Stream() 
    {
        byte[] buffer = new byte[2];
        // Big-endian: 0x1234 gives {0x12, 0x34}.
        buffer[0] = (byte)( (0xFF & (iValue >>>  8)) );
        buffer[1] = (byte)( (0xFF & (iValue >>>  0)) );
        return buffer;
    }
        
    /**
     * Unpacks this object from the input stream.
     */
    @Override
    public final void BG_UnPack( BG_IInputStream iInput )
                             throws IOException
    {
        byte[] nrBuff = new byte[2];
        iInput.GetDataInputStream().readFully( nrBuff );
        Inflate(nrBuff);
    }
    
    final void Inflate( byte[] nrBuff ) throws IOException
    {
        // Exactly two bytes are required.
        if  (( nrBuff==null )
          ||( nrBuff.length!=2 ))
        {
            throw( new BG_TStreamException( sInflateException ) );
        }

        iValue = ( ((0xFF & nrBuff[0]) << 8) |
                   ((0xFF & nrBuff[1]) << 0) );
    }

    public BG_TUInt16(  byte[] nrBuff )
    {
        // The length is not checked. Fewer than two bytes throws ArrayIndexOutOfBoundsException,
        // and extra bytes are ignored.
        iValue = ( ((0xFF & nrBuff[0]) << 8) |
                   ((0xFF & nrBuff[1]) << 0) );
    }
    
    public final static int BG_UnPackFast( byte[] aOutOfBandbuf ) throws IOException
    {
        // Expects tag 0x06, then the high and low bytes. {06, 01, 00} gives 256. Any other tag
        // throws.
        if ( aOutOfBandbuf[0] != 0x06)
        {
            throw( new BG_TStreamException( "Unexpected value" + aOutOfBandbuf[0]) );
        }
        return  (((0xFF & aOutOfBandbuf[1]) << 8) |
                 ((0xFF & aOutOfBandbuf[2]) << 0) );
    }
    
    public final static void BG_PackFast( DataOutputStream iOutput, int aValue ) throws IOException
    {
        // Values outside 0..65535 lose their upper bits, e.g. 70000 is written as 4464.
        iOutput.writeByte( 0x06 );
        iOutput.write( (aValue >>>  8) & 0xFF);
        iOutput.write( (aValue >>>  0) & 0xFF);
    }
    
    private int iValue;

    public  static final int    sMinValue = 0;
    public  static final int    sMaxValue = 65535;
    private static final String sInflateException  = "Inflate JBG_TUInt16:";
}
