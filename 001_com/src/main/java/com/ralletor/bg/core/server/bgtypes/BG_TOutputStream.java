/*
 * Serializes Java values into a tagged binary format on a DataOutputStream by writing a one-byte
 * type tag before each value's payload, with multi-byte numbers in big-endian order as
 * DataOutputStream writes them. WriteObject is the dispatcher: it picks an encoding from the
 * runtime type and recurses into maps, lists and packable objects, whose BG_Pack calls back into
 * this stream for their own fields. Map values and list elements are framed by WriteBG_TAnyPrefix
 * and WriteBG_TAnyPostfix, which put a type code ahead of the value. The Push methods write single
 * primitives with the same tags that WriteObject uses for their boxed forms.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BG_TOutputStream
                  implements BG_IOutputStream
{
  // attributes
  private DataOutputStream iOutput;

  // constructors
  public BG_TOutputStream (OutputStream aOutput)
  {
    // An existing DataOutputStream is reused rather than wrapped again, so in that case
    // GetDataOutputStream hands back the caller's own stream.
    if ( aOutput instanceof DataOutputStream )
      iOutput = (DataOutputStream)aOutput;
    else
      iOutput = new DataOutputStream( aOutput );
  }
  /**
   * Lets callers make raw writes that skip the type tags, so those bytes must match what the
   * reader expects at that point.
   */
  public DataOutputStream GetDataOutputStream ()
  {
    return( iOutput );
  }

  // public methods
  // every value is preceded by a one byte type tag
  final public void WriteObject( Object aObject ) 
                   throws IOException
  {
    // The order of the instanceof checks decides the encoding. A null becomes the single byte 0,
    // and the unsigned wrapper types use their own packing. A Number that also implements
    // BG_IPackable but matches none of the listed types is handled by WritePackable inside the
    // Number branch.
    if ( aObject == null )
      iOutput.writeByte( 0 );
    else if ( aObject instanceof String )
      WriteString( (String)aObject );
    else if ( aObject instanceof Number )
    {
      if ( aObject instanceof BG_TUInt32 )
        BG_TUInt32.BG_PackFast( iOutput, ((BG_TUInt32)aObject).longValue() );
      else if ( aObject instanceof BG_TUInt64 )
        BG_TUInt64.BG_PackFast( iOutput, ((BG_TUInt64)aObject).longValue() );
      else if ( aObject instanceof BG_TUInt16 )
        BG_TUInt16.BG_PackFast( iOutput, ((BG_TUInt16)aObject).intValue() );
      else if ( aObject instanceof BG_TUInt8 )
        BG_TUInt8.BG_PackFast( iOutput, ((BG_TUInt8)aObject).shortValue() );
      else if ( aObject instanceof Integer )
      {
        iOutput.writeByte(3);
        iOutput.writeInt( ((Integer)aObject).intValue() );
      }
      else if ( aObject instanceof Long )
      {
        iOutput.writeByte(4);
        iOutput.writeLong( ((Long)aObject).longValue() );
      }
      else if ( aObject instanceof Short )
      {
        iOutput.writeByte(2);
        iOutput.writeShort( ((Short)aObject).intValue() );
      }
      else if ( aObject instanceof Double )
      {
        iOutput.writeByte(12);
        iOutput.writeDouble( ((Double)aObject).doubleValue() );
      }
      else if ( aObject instanceof Byte )
      {
        iOutput.writeByte(1);
        iOutput.writeByte( ((Byte)aObject).intValue() );
      }
      else if ( aObject instanceof Float )
      {
        iOutput.writeByte(11);
        iOutput.writeFloat( ((Float)aObject).floatValue() );
      }
      else if ( aObject instanceof BG_IPackable )
        WritePackable((BG_IPackable)aObject);
      else
        throw new BG_TStreamException( "BG_TOutputStream.WriteObject:Unsupported Object:"+aObject.getClass().getName() );
    }
    else if ( aObject instanceof BG_IPackable )
    {
      // These five packable types get their own tags (67, 66, 68, 73, 71), with no class-name
      // header and no trailer. Any other packable goes through WritePackable, which adds both.
      if ( aObject instanceof BG_TURL )
        WriteURL((BG_TURL)aObject);
      else if ( aObject instanceof BG_TFileInfo )
        WriteFileInfo((BG_TFileInfo)aObject);
      else if ( aObject instanceof BG_TUserInfo )
        WriteUserInfo((BG_TUserInfo)aObject);
      else if ( aObject instanceof BG_TTree )
        WriteTree((BG_TTree)aObject);
      else if ( aObject instanceof BG_TList )
        WriteList((BG_TList)aObject);
      else
        WritePackable((BG_IPackable)aObject);
    }
    else if ( aObject instanceof Date )
      WriteDate((Date)aObject);
    else if ( aObject instanceof Map )
    {
      // Synchronize it
      synchronized (aObject) {
      // The collection's monitor is held while iterating, so code that locks on the same map or
      // list cannot change it between the count being written and the entries that follow.
      WriteHashtable((Map)aObject);
      }
    }
    else if ( aObject instanceof List )
    {
      // Synchronize it
      synchronized (aObject) {
      WriteVector((List)aObject);
      }
    }
    else if ( aObject instanceof Boolean )
    {
      iOutput.writeByte(9);
      iOutput.writeBoolean( ((Boolean)aObject).booleanValue() );
    }
    else if ( aObject instanceof Character )
    {
      iOutput.writeByte(10);
      iOutput.writeByte( 0xFF&((Character)aObject).charValue() );
    }
    else if ( aObject instanceof BG_TAnyNull )
    {
      // A BG_TAnyNull on its own is written as the any-prefix alone with type code 0, giving the
      // bytes 64, 5, 0 and no payload.
      WriteBG_TAnyPrefix( aObject );
      WriteBG_TAnyPostfix();
    }
    else if ( aObject instanceof Throwable )
    {
      // The throwable is converted by BG_EException.ThrowExc and written as a packable, which
      // matches type code 18 that WriteBG_TAnyPrefix picks for throwables.
      WritePackable( BG_EException.ThrowExc((Throwable)aObject) );
    }
    else
      throw new BG_TStreamException( "BG_TOutputStream.WriteObject:Unsupported Object:"+aObject.getClass().getName() );
  }

  /**
   * Writes tag 64 and then the type code as a tagged byte (5, code). Codes come from
   * BG_TBGTypes.GetAnyTypeForClass, except null markers (0) and throwables (18). If the lookup
   * returns 0, the class is unsupported and BG_TStreamException is raised after tag 64 has already
   * been written.
   */
  final public void WriteBG_TAnyPrefix( Object aObject ) 
                   throws IOException
  {
    iOutput.writeByte(64);
    byte anyType;
    if ( aObject instanceof BG_TAnyNull )
      anyType = 0;
    else if ( aObject instanceof Throwable )
      // Throwable is sent as BG_EException
      anyType = 18;
    else
    {
       anyType = BG_TBGTypes.GetAnyTypeForClass(aObject);
       if ( anyType == 0 )
       {
         String className = "null";
         if ( aObject != null )
           className = aObject.getClass().getName();
         throw new BG_TStreamException( "BG_TOutputStream.WriteBG_TAnyPrefix:Unsupported Object:"+className );
       }
    }
    iOutput.writeByte(5);
    iOutput.writeByte( anyType );
  }  
  /**
   * Writes nothing, but callers still pair it with every prefix so that the framing stays
   * symmetric.
   */
  final public void WriteBG_TAnyPostfix()
                   throws IOException
  {
    // NOP
  }  

  /**
   * The unsigned pushes add no tag here and leave all bytes to the type's BG_PackFast, unlike the
   * signed pushes below.
   */
  final public void PushBG_TUInt32( long aNativeValue )
                   throws IOException
  {
    BG_TUInt32.BG_PackFast( iOutput, aNativeValue );
  }
  final public void PushBG_TUInt16( int aNativeValue )
                   throws IOException
  {
    BG_TUInt16.BG_PackFast( iOutput, aNativeValue );
  }
  final public void PushBG_TUInt8( short aNativeValue )
                   throws IOException
  {
    BG_TUInt8.BG_PackFast( iOutput, aNativeValue );
  }
  /**
   * Produces the same bytes as WriteObject on an Integer: tag 3 and then four big-endian bytes, so
   * 5 becomes 03 00 00 00 05.
   */
  final public void PushBG_TInt32( int aNativeValue )
                   throws IOException
  {
    iOutput.writeByte(3);
    iOutput.writeInt(aNativeValue);
  }
  final public void PushBG_TInt16( short aNativeValue )
                   throws IOException
  {
    iOutput.writeByte(2);
    iOutput.writeShort(aNativeValue);
  }
  final public void PushBG_TInt8( byte aNativeValue )
                   throws IOException
  {
    iOutput.writeByte(1);
    iOutput.writeByte(aNativeValue);
  }
  final public void PushBG_TBool( boolean aNativeValue )
                   throws IOException
  {
    iOutput.writeByte(9);
    iOutput.writeBoolean(aNativeValue);
  }
  final public void PushBG_TFloat( float aNativeValue )
                   throws IOException
  {
    iOutput.writeByte(11);
    iOutput.writeFloat(aNativeValue);
  }
  final public void PushBG_TDouble( double aNativeValue )
                   throws IOException
  {
    iOutput.writeByte(12);
    iOutput.writeDouble(aNativeValue);
  }


  // private methods
  private final void WriteString( String aString ) 
                   throws IOException
  {
    // Strings carry two lengths. The character count is packed as a UInt32, then tag 15 is
    // followed by the byte count as an int, and then each char is written as two big-endian bytes.
    // For "ab" that gives count 2, byte count 4, then 00 61 00 62.
    iOutput.writeByte(65);
    int  stringLength = aString.length();
    BG_TUInt32.BG_PackFast( iOutput, stringLength );
    iOutput.writeByte(15);
    iOutput.writeInt(stringLength*2);
    iOutput.writeChars( aString );
  }
  private final void WriteDate( Date aDate ) 
                   throws IOException
  {
    // Splits epoch milliseconds into seconds and microseconds: 1500 ms gives 1 second and (1500 -
    // 1000) * 1000 = 500000 microseconds. Seconds above 0xffffffff go through the 64-bit packer
    // instead.
    iOutput.writeByte(72);
    long bgTime = aDate.getTime();
    long bgTimeSec = bgTime / 1000;
    long bgTimeMyusec = (bgTime-bgTimeSec*1000)*1000;
    if ( bgTimeSec <= 0xffffffffL )
      BG_TUInt32.BG_PackFast(iOutput,bgTimeSec);
    else
      BG_TUInt64.BG_PackFast(iOutput,bgTimeSec);
    BG_TUInt32.BG_PackFast(iOutput,bgTimeMyusec);
  }
  private final void WriteHashtable( Map aHashTable ) 
                   throws IOException
  {
    // Writes tag 69 and the entry count, then a key and a value for each entry. Keys are written
    // plainly and values with the any-prefix. A null value is replaced by BG_TAnyNull so that the
    // prefix never receives null.
    iOutput.writeByte(69);
    BG_TUInt32.BG_PackFast( iOutput, aHashTable.size() );
    Iterator iter = aHashTable.keySet().iterator();
    while ( iter.hasNext() )
    {
      Object currentKey     = iter.next();
      Object currentObject  = aHashTable.get( currentKey );
      WriteObject( currentKey );
      if ( currentObject == null )
        WriteObject( BG_TAnyNull.sInstance );
      else if ( currentObject instanceof BG_TAnyNull )
        WriteObject( currentObject );
      else
      {
        WriteBG_TAnyPrefix( currentObject );
        WriteObject( currentObject );
        WriteBG_TAnyPostfix();
      }
    }
  }
  private final void WriteVector( List aVector ) 
                   throws IOException
  {
    // The header is tag 70, an Int32 start index of 0, an Int32 element count, and the Boolean
    // flags true and false, each field with its own tag. Elements follow from index 0 to count - 1
    // and are framed like map values.
    iOutput.writeByte(70);
    // header: start index, item count and two flags
    int iStart = 0;
    iOutput.writeByte( 3 );
    iOutput.writeInt( iStart );
    int iLast = aVector.size();
    iOutput.writeByte( 3 );
    iOutput.writeInt( iLast );
    iOutput.writeByte( 9 );
    iOutput.writeBoolean( true );
    iOutput.writeByte( 9 );
    iOutput.writeBoolean( false );
    // follow the vector contents
    for ( int i = iStart ; i < iLast ; ++i )
    {
      Object currentObject  = aVector.get( i );
      if ( currentObject == null )
        WriteObject( BG_TAnyNull.sInstance );
      else if ( currentObject instanceof BG_TAnyNull )
        WriteObject( currentObject );
      else
      {
        WriteBG_TAnyPrefix( currentObject );
        WriteObject( currentObject );
        WriteBG_TAnyPostfix();
      }
    }
  }
  private final void WritePackable( BG_IPackable aPackable ) 
                   throws IOException
  {
    // The class's simple name, in the platform default charset, serves as the table id. The layout
    // is tag 13, an int length, the name bytes, the object's own fields via BG_Pack, and then
    // trailer byte 255. A class named BG_TFoo writes length 7.
    byte [] tableID = aPackable.getClass().getSimpleName().getBytes();
    iOutput.writeByte(13);
    iOutput.writeInt(tableID.length);
    iOutput.write(tableID);
    aPackable.BG_Pack(this);
    iOutput.writeByte(255);
  }
  private final void WriteURL( BG_TURL aURL ) 
                   throws IOException
  {
    // No class name is written, so the reader has to recognise from tag 67 alone that a BG_TURL
    // follows. The same holds for the other dedicated tags below.
    iOutput.writeByte(67);
    aURL.BG_Pack(this);
  }
  private final void WriteFileInfo( BG_TFileInfo aFileInfo )
                   throws IOException
  {
    iOutput.writeByte(66);
    aFileInfo.BG_Pack(this);
  }
  private final void WriteUserInfo( BG_TUserInfo aUserInfo )
                   throws IOException
  {
    iOutput.writeByte(68);
    aUserInfo.BG_Pack(this);
  }
  private final void WriteTree( BG_TTree aTree )
                   throws IOException
  {
    iOutput.writeByte(73);
    aTree.BG_Pack(this);
  }
  private final void WriteList( BG_TList aList )
                   throws IOException
  {
    iOutput.writeByte(71);
    aList.BG_Pack(this);
  }
  public void InsertClassHeader( String aClassName ) 
                   throws IOException
  {
    // Writes tag 14, then the name length as four big-endian bytes (the same bytes writeInt would
    // give), then the name bytes in the default charset.
    iOutput.writeByte(14);
    int  LIDFileLen = aClassName.length();
    iOutput.write((LIDFileLen >>> 24) & 0xFF);
    iOutput.write((LIDFileLen >>> 16) & 0xFF);
    iOutput.write((LIDFileLen >>>  8) & 0xFF);
    iOutput.write((LIDFileLen >>>  0) & 0xFF);
    iOutput.write( aClassName.getBytes() );
  }
  public void InsertClassTrailer( String aClassName ) 
                  throws IOException
  {
    // Writes the same 255 terminator that WritePackable ends with; the class name argument is not
    // used.
    iOutput.writeByte(255);
  }
}
