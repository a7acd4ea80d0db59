/*
 * Holds a user identity made of a user id, domain, full name and description. It converts that
 * identity to and from the tagged binary stream format, a human-readable "id@domain" token, and
 * plain strings. Equality and hashing look only at the id and domain, compared without regard to
 * case. Display strings are built on first request and cached in two fields. BG_Pack and BG_UnPack
 * must handle the four fields in the same order, because the binary form carries no field names.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Locale;

public final class BG_TUserInfo implements Serializable, BG_IPackable, BG_IHumanReadable
{
  // attributes
  private String iUserId;
  private String iDomain;
  private String iFullName;
  private String iDescription;
  /**
   * Caches for toString2 and toUIString, filled on the first call to each.
   */
  private String iStrRepr;
  private String iStrUIRepr;

  // constructors
  BG_TUserInfo()
  {
  }
  /**
   * Fields are stored as given; nulls are allowed and appear as "null" in the string forms.
   */
  public BG_TUserInfo( String aUserId, String aDomain, String aFullName, String aDescription )
  {
    iUserId = aUserId;
    iDomain = aDomain;
    iFullName = aFullName;
    iDescription = aDescription;
  }

  // public methods
  public String GetUserId()
  {
    return( iUserId );
  }
  public String GetDomain()
  {
    return( iDomain );
  }
  public String GetFullName()
  {
    return( iFullName );
  }
  public String GetDescription()
  {
    return( iDescription );
  }
  /**
   * Builds "id@domain" once, for example "bob@corp", and returns the cached string afterwards.
   */
  public String toString2()
  {
    if ( iStrRepr == null )
    {
      StringBuffer stringBuffer = new StringBuffer();
      stringBuffer.append(iUserId);
      stringBuffer.append("@");
      stringBuffer.append(iDomain);
      iStrRepr = stringBuffer.toString();
    }
    return( iStrRepr );
  }
  /**
   * Uses the full name, or the user id when the full name is null or empty. Id "bob" with an empty
   * full name and domain "corp" gives "bob (corp)".
   */
  public String toUIString() 
  {
    if ( iStrUIRepr == null )
    {
      String name = iFullName;
      if ((name == null) || (name.equals("")) )
        name =  iUserId;
      StringBuffer stringBuffer = new StringBuffer( name );
      stringBuffer.append(" (");
      stringBuffer.append(iDomain);
      stringBuffer.append(")");
      iStrUIRepr = stringBuffer.toString();
    }
    return iStrUIRepr;
  }  
  /**
   * Leaves out the domain when it is null or matches aDomain ignoring case, so domain "CORP" with
   * aDomain "corp" returns just the name. Any other domain gets the cached "name (domain)" form.
   */
  public String toUIString( String aDomain ) 
  {
    if ( (iDomain == null) || (iDomain.equalsIgnoreCase(aDomain)) )
    {
      String name = iFullName;
      if ((name == null) || (name.equals("")) )
        name =  iUserId;
      return( name );
    }
    return toUIString();
  }  
  public String toString()
  {
    return( "Id:"+iUserId+"\n"+
            "Domain:"+iDomain+"\n"+
            "FullName:"+iFullName+"\n"+
            "Description:"+iDescription);
  }
  /**
   * Lowercases with Locale.ROOT so that ids which equals treats as equal ignoring case also hash
   * alike. The domain is not hashed, and a null id hashes to 17.
   */
  public int hashCode()
  {
    return (iUserId != null) ? iUserId.toLowerCase(Locale.ROOT).hashCode() : 17 ; 
  }
  /**
   * Identity is checked first. Then id and domain must both match ignoring case, with null
   * matching only null; full name and description are ignored.
   */
  public boolean equals(Object aOther)
  {
    if(super.equals(aOther))
      return true;
    if (! (aOther instanceof BG_TUserInfo) )
      return false ;
    BG_TUserInfo otherUserInfo = (BG_TUserInfo) aOther ;

    if ( iUserId != null )
    {
      if ( !iUserId.equalsIgnoreCase(otherUserInfo.iUserId))
        return false;
    }
    else 
    {
      if ( otherUserInfo.iUserId != null )
        return false;
    }

    // take additional care on domain
    if ( iDomain != null )
    {
      if ( !iDomain.equalsIgnoreCase(otherUserInfo.iDomain))
        return false;
    }
    else 
    {
      if ( otherUserInfo.iDomain != null )
        return false;
    }
    return true; 
  } 

  // implementation of the BG_IPackable interface

  ////////////////////////////////////////////////////////////////////////
  final public void BG_Pack( BG_IOutputStream aOutput ) 
                   throws IOException
  { 
    // Each field becomes a tagged string, or the single byte 0 when it is null.
    aOutput.WriteObject( iUserId );
    aOutput.WriteObject( iDomain );
    aOutput.WriteObject( iFullName );
    aOutput.WriteObject( iDescription );            
  }
  ///////////////////////////////////////////////////////////////////////
  final public void BG_UnPack( BG_IInputStream aInput )
                   throws IOException
  {
    // Reads the fields in the order BG_Pack wrote them; a value that is not a String raises
    // ClassCastException.
    iUserId       = (String)aInput.ReadObject();
    iDomain       = (String)aInput.ReadObject();
    iFullName     = (String)aInput.ReadObject();
    iDescription  = (String)aInput.ReadObject();    
  }

  // support for IHumanReadable 
  public void BG_WriteTo( PrintWriter aOut )
                   throws IOException
  {
    // Only "id@domain" is written, so BG_ReadFrom cannot restore the full name or description and
    // sets both to "".
    BG_THumanReadableOutputStream hrOutput = new BG_THumanReadableOutputStream( aOut );
    hrOutput.WriteObject(iUserId+"@"+iDomain, false );
  }
  public void BG_ReadFrom( StreamTokenizer aInput )
                   throws IOException,BG_EHRSyntaxError
  {    
    // Splits at the first '@'; without one, the whole token becomes the id and the domain is "".
    BG_THumanReadableInputStream hrInput = new BG_THumanReadableInputStream( aInput );
    String tempString = (String)hrInput.ReadObject();
    int atPos = tempString.indexOf('@');
    if ( atPos >= 0 )
    {
      iUserId = new String(tempString.substring(0,atPos));
      iDomain = new String(tempString.substring(atPos+1));
    }
    else
    {
      iUserId = new String(tempString);
      iDomain = "";
    }
    iFullName = "";
    iDescription = "";
  }

  /**
   * A criterion when a user info should be timely persisted. 
   * The check on full name and description is evaluated but not applied.
   * @return always false
   */
  public boolean IsLossProne()
  {
    boolean isLossProne = false;
    if(iFullName != null && iFullName.length()>0 )
      isLossProne = true;
    else if (iDescription != null && iDescription.length() >0)
      isLossProne = true;
    return false;
  }

  /**
   * Splits at the first '@', so "a@b@c" gives id "a" and domain "b@c", while "bob" gives id "bob"
   * and an empty domain. Full name and description are empty, and a null input returns null.
   */
  public static BG_TUserInfo FromString( String aUserInfoString )
  {
    if ( aUserInfoString == null )
      return null;
    String id = "";
    String domain = "";
    String fullname = "";
    String description = "";
    int iPos = aUserInfoString.indexOf( '@' );
    if ( iPos >= 0 )
    {
      id = new String(aUserInfoString.substring(0,iPos));
      domain = new String(aUserInfoString.substring(iPos+1));
    }
    // no domain given: leave it empty
    else
    {   
      id = new String(aUserInfoString);
      domain = "";
    }
    return new BG_TUserInfo(id, domain, fullname, description);
  }
  /**
   * Reads the four field records with no leading tag, matching ToBGBinary. Any failure, including
   * a short or malformed array, returns null instead of throwing.
   */
  public static BG_TUserInfo FromBGBinary(byte[] aSerializedBGBinary)
  {
    try
    {
      BG_TUserInfo userInfo = new BG_TUserInfo();
      userInfo.BG_UnPack(new BG_TInputStream(new ByteArrayInputStream(aSerializedBGBinary)));
      return userInfo;
    }
    catch (Throwable t) 
    {
    }
    return null;
  }
  /**
   * The bytes hold only the four field records, with no type tag or class header, so FromBGBinary
   * can read them back. Any error returns null.
   */
  public byte[] ToBGBinary()
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream(256);
      BG_Pack(new BG_TOutputStream(out));
      byte[] bgBinary = out.toByteArray();
      return bgBinary;
    }
    catch (Throwable t) 
    {
    }
    return null;
  }
}
