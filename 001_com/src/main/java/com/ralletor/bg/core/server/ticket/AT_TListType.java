/*
 * Describes the columns of a list type through three parallel vectors (item names, optional
 * display names, item types) plus a property table. Every constructor and item setter funnels into
 * the three-argument setItemInfo, which replaces null names with empty vectors and checks the
 * sizes before storing anything. The type can be stored two ways: packed with a version number via
 * BG_Pack/BG_UnPack, or as tagged "Name = value" text via BG_WriteTo/BG_ReadFrom. Older data that
 * keeps a single item type under the "ItemType" property is converted on reading into a one-column
 * item list.
 */
package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is a helper class describing the items of a list type. Internally it uses
 * three vectors to describe the object. A typical item consists of a name (itemname),
 * a type (itemtype) and a display name (itemdisplayname).
 * Additionally the type holds a table of properties.
 *
 */

public class AT_TListType implements AT_ITypeInfo, Serializable, BG_IPackable, BG_IHumanReadable
{
 private static final long serialVersionUID = 1;
 
    /**
     * Current version
     */
 private static final long sVersion = 2;
 
 
 
 /**
  * Starts as an empty table, so the containsKey check in BG_ReadFrom works even when the text has
  * no Properties tag.
  */
 private Hashtable iProperties = new Hashtable( 0 );
 /**
  * When names are present, names and types correspond by index; display names are either empty or
  * as long as the names.
  */
 private Vector<String> iItemNames;
 private Vector<String> iItemDisplayNames;
 private Vector<? extends AT_ITypeInfo> iItemTypes;


 /** default constructor **/
 public AT_TListType()
 {
 // The cast picks the single-type constructor over the Object one; null gives an empty type vector
 // and no names.
 this( (AT_ITypeInfo) null );
 }


 /** one column **/
 public AT_TListType( AT_ITypeInfo aItemType )
 {
  setItemInfo( aItemType );
 }


 /** Multiple columns **/
 public AT_TListType( Vector<String> aItemNames,Vector<? extends AT_ITypeInfo> aItemTypes    )
 {
  this( aItemNames, new Vector<String>( 0 ), aItemTypes );
 }


 public AT_TListType( Vector<String> aItemNames, Vector<String> aItemDisplayNames, Vector<? extends AT_ITypeInfo> aItemTypes )
 {
  setItemInfo( aItemNames, aItemDisplayNames, aItemTypes );
 }


 
 /**
  * Any argument that is not an AT_ITypeInfo, including null, makes this constructor throw
  * IllegalArgumentException.
  */
 public AT_TListType( Object aItemType )
 {
  setItemType( aItemType );
 }


 
 /**
  * The stored vector itself is returned, so changes made to it by a caller change this type.
  */
 public Vector<String> getItemNames()
 {
  return iItemNames;
 }


 public Vector<String> getItemDisplayNames()
 {
  return iItemDisplayNames;
 }


 public Vector<? extends AT_ITypeInfo> getItemTypes()
 {
  return iItemTypes;
 }


 public AT_ITypeInfo getItemInfo()
 {
  Vector<? extends AT_ITypeInfo> items = getItemTypes();
  // An empty or null type vector yields null instead of throwing.
  if( items != null && !items.isEmpty() )
  {
   return items.get( 0 );
  }
  return null;
 }


 public void setItemInfo( AT_ITypeInfo aItemType )
 {
  Vector<AT_ITypeInfo> items = new Vector<AT_ITypeInfo>( 1 );
  if( aItemType != null )
  {
   items.add( aItemType );
  }

  // Empty names pass the size check with any number of types, so a single type needs no name.
  setItemInfo( new Vector<String>( 0 ), items );
 }


 
 public void setItemInfo( Vector<String> aItemNames, Vector<? extends AT_ITypeInfo> aItemTypes )
 {
  setItemInfo( aItemNames, new Vector<String>( 0 ), aItemTypes );
 }


 
 public void setItemInfo( final Vector<String> aItemNames, final Vector<String> aItemDisplayNames, final Vector<? extends AT_ITypeInfo> aItemTypes )
 {
   // Locals shadow the fields so nothing is stored until all checks pass; a rejected call leaves
   // the previous state intact.
   Vector<String> iItemNames = aItemNames;
   Vector<String> iItemDisplayNames = aItemDisplayNames;
   Vector<? extends AT_ITypeInfo> iItemTypes = aItemTypes;
             
   if( iItemNames == null )
            {
                iItemNames = new Vector<String>( 0 );
            }
            if( iItemDisplayNames == null )
            {
                iItemDisplayNames = new Vector<String>( 0 );
            }
            if( iItemTypes == null )
            {
                throw new NullPointerException( "itemTypes" );
            }

            // Null names and null display names become empty vectors; display names, when given,
            // must match the names in length. Names may be empty with any number of types, but once
            // names are given their count must equal the number of types. Example: 2 names, 2
            // display names and 3 types is rejected with "2 <> 3".
            if( !iItemDisplayNames.isEmpty() && iItemDisplayNames.size() != iItemNames.size() )
            {
                throw new IllegalArgumentException( iItemNames.size() + " <> " + iItemDisplayNames.size() );
            }
            if( iItemNames.size() > 0 && iItemNames.size() != iItemTypes.size() )
            {
                throw new IllegalArgumentException( iItemNames.size() + " <> " + iItemTypes.size() );
            }

  // The caller's vectors are kept by reference, not copied.
  this.iItemNames = iItemNames;
  this.iItemDisplayNames = iItemDisplayNames;
  this.iItemTypes = iItemTypes;
 }


 /** throws exception if does not implement info **/
 public void setItemType( Object aItemType )
 {
  // instanceof is false for null, so null also throws here.
  if( aItemType instanceof AT_ITypeInfo )
  {
   setItemInfo( (AT_ITypeInfo) aItemType );
  }
  else
  {
   throw new IllegalArgumentException( "itemType must implement AT_ITypeInfo" );
  }
 }


 /** returns info **/
 public Object getItemType()
 {
  return getItemInfo();
 }


 /** Get textual representation of content */
 public String toString()
 {
   StringBuilder sb = new StringBuilder();
   sb.append("ItemNames:");
   sb.append(this.getItemNames());
   sb.append(" ItemTypes:");
   sb.append(this.getItemTypes());
   sb.append(" ItemDisplayNames");
   sb.append(this.getItemDisplayNames());
   return sb.toString();
 }


 /* (non-Javadoc)
  * @see com.ralletor.bg.core.server.ticket.AT_ITypeInfo#getName()
  */
 @Override
 public String getName()
 {
  // The name is the full textual content, so two lists with different items have different names.
  return toString();
 }


 /* (non-Javadoc)
  * @see java.lang.Object#hashCode()
  */
 @Override
 public int hashCode()
 {
  // Uses the same four fields as equals, null-safely, so equal objects hash alike; vector hashes
  // depend on element order.
  final int prime = 31;
  int result = 1;
  result = prime * result + ( ( iItemDisplayNames == null ) ? 0 : iItemDisplayNames.hashCode() );
  result = prime * result + ( ( iItemNames == null ) ? 0 : iItemNames.hashCode() );
  result = prime * result + ( ( iItemTypes == null ) ? 0 : iItemTypes.hashCode() );
  result = prime * result + ( ( iProperties == null ) ? 0 : iProperties.hashCode() );
  return result;
 }


 /* (non-Javadoc)
  * @see java.lang.Object#equals(java.lang.Object)
  */
 @SuppressWarnings("unchecked")
 @Override
 public boolean equals( Object obj )
 {
  if( this == obj )
   return true;
  if( obj == null )
   return false;
  if( getClass() != obj.getClass() )
   return false;
  AT_TListType other = (AT_TListType) obj;
  if( iItemDisplayNames == null )
  {
   if( other.iItemDisplayNames != null )
    return false;
  }
  else if( !iItemDisplayNames.equals( other.iItemDisplayNames ) )
   return false;
  if( iItemNames == null )
  {
   if( other.iItemNames != null )
    return false;
  }
  else if( !iItemNames.equals( other.iItemNames ) )
   return false;
  if( iItemTypes == null )
  {
   if( other.iItemTypes != null )
    return false;
  }
  else if( !iItemTypes.equals( other.iItemTypes ) )
   return false;
  if( iProperties == null )
  {
   if( other.iProperties != null )
    return false;
  }
  else if( !iProperties.equals( other.iProperties ) )
   return false;
  return true;
 }


 public void BG_Pack( BG_IOutputStream aOut ) throws IOException
 {
  // Write order is version, properties, names, display names, types; BG_UnPack must read in
  // exactly this order.
  aOut.WriteObject( new Long( sVersion ) );
  aOut.WriteObject( iProperties );
  aOut.WriteObject( iItemNames );
  aOut.WriteObject( iItemDisplayNames );
  aOut.WriteObject( iItemTypes );
 }


 public void BG_UnPack( BG_IInputStream aIn ) throws IOException
 {
  Long version = (Long) aIn.ReadObject();
  iProperties = (Hashtable) aIn.ReadObject();
  
  // versions before 2 keep the item type in the properties
  if( version < 2 )
  {
   // Version 1 data holds the sole item type in the properties; removing it stops it from being
   // kept twice. A missing entry yields null, which setItemType rejects.
   Object itemType = iProperties.remove( "ItemType" );
   setItemType( itemType );
  }
  else
  {
    // Java evaluates arguments left to right, so the three reads take names, display names and
    // types in their packed order and then go through the size checks.
    setItemInfo( (Vector<String>) aIn.ReadObject(), (Vector<String>) aIn.ReadObject(),
      (Vector<? extends AT_ITypeInfo>) aIn.ReadObject() );
  }
 }


 /**
  * Accepts only a word followed by '='; on success the tokenizer is positioned just after the '='
  * so the value can be read next.
  */
 private String readTag( StreamTokenizer aTokenizer, int aToken ) throws IOException, BG_EHRSyntaxError
 {
  String tagname = null;
  switch( aToken )
  {
   case StreamTokenizer.TT_WORD:
    tagname = aTokenizer.sval;
    // next token should be the =
    int token = aTokenizer.nextToken();
    if( token == '=' )
    {
     return tagname;
    }
    else
    {
     throw new BG_EHRSyntaxError( "Missing = at line " + aTokenizer.lineno() );
    }

   default:
    throw new BG_EHRSyntaxError( "Unexpected character at line " + aTokenizer.lineno() );
  }
 }


 @Override
 public void BG_ReadFrom( StreamTokenizer aTokenizer ) throws IOException, BG_EHRSyntaxError
 {
  BG_THumanReadableInputStream inputStream = new BG_THumanReadableInputStream( aTokenizer );

  int token = aTokenizer.nextToken();
  // Tags may come in any order and any may be absent, in which case that field keeps its current
  // value.
  while( token != '}' )
  {
   String tagname = readTag( aTokenizer, token );

   if( "Properties".equals( tagname ) )
   {
    iProperties = (Hashtable) inputStream.ReadObject();
   }
   else if( "ItemNames".equals( tagname ) )
   {
    iItemNames = (Vector<String>) inputStream.ReadObject();
   }
   else if( "ItemDisplayNames".equals( tagname ) )
   {
    iItemDisplayNames = (Vector<String>) inputStream.ReadObject();
   }
   else if( "ItemTypes".equals( tagname ) )
   {
    // Fields are assigned straight from the text as each tag is read, without going through
    // setItemInfo.
    iItemTypes = (Vector<? extends AT_ITypeInfo>) inputStream.ReadObject();
   }
   else
   {
    // Any tag other than the four known ones aborts reading with the current line number.
    throw new BG_EHRSyntaxError( "Unknown keyword " + tagname + " at line " + aTokenizer.lineno() );
   }

   token = aTokenizer.nextToken();
  }
  // The closing brace is pushed back so the caller's reader still sees it.
  aTokenizer.pushBack();

  // Text written in the older form keeps the item type as a property; moving it out replaces the
  // names, display names and types with a single unnamed column.
  if( iProperties.containsKey( "ItemType" ) )
  {
   Object itemType = iProperties.remove( "ItemType" );
   setItemType( itemType );
  }
 }


 @Override
 public void BG_WriteTo( PrintWriter aWriter ) throws IOException
 {
  BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream( aWriter );
  // The tag names written here must match the ones BG_ReadFrom recognises, or reading back fails
  // with "Unknown keyword".
  String indent = out.IncrementIndent();
  out.WriteRawln( "" );
  out.WriteRaw( indent + "Properties = " );
  out.WriteObject( iProperties );
  out.WriteRaw( indent + "ItemNames = " );
  out.WriteObject( iItemNames );
  out.WriteRaw( indent + "ItemDisplayNames = " );
  out.WriteObject( iItemDisplayNames );
  out.WriteRaw( indent + "ItemTypes = " );
  out.WriteObject( iItemTypes );
  // Restores the indent taken above so following output is not shifted.
  out.DecrementIndent();
 }
}
