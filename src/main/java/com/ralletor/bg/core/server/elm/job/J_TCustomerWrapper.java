/*
 * Holds one customer record of 25 fields (id, name, description, five info texts, three contacts
 * and e-mails, an address, three locations and cloud data) and tracks which fields changed since
 * the last ClearDirtyFlags. Setters normalise input through verifyId or Truncate against the
 * shared per-column limits in sLengths, and each sets one dirty bit; GetColsToUpd turns the dirty
 * bits into a column-name-to-value table, while ToDict lists every non-null field. Merge and
 * OverWrite copy from another wrapper through the same setters, so copied values are limited and
 * flagged too. BG_Pack and BG_UnPack move the record and its dirty bits over a versioned binary
 * stream, BG_WriteTo prints it as labelled text, and FillTemplate and DefineTemplate expose
 * thirteen fields as template names.
 */
package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.templatenames.T_EException;
import com.ralletor.bg.core.server.templatenames.T_TName;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Date;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class J_TCustomerWrapper implements BG_IPackable, BG_IHumanReadable
{
  /**
   * Version assumed by BG_UnPack when a stream starts directly with the id string instead of a
   * Short version number.
   */
  private static final Short sVersion1 = new Short ( ( short ) 1 );
  private static final Short sVersion3 = new Short ( ( short ) 3 );
  private static final Short sVersion4 = new Short ( ( short ) 4 );
  private static final Short sVersion5 = new Short ( ( short ) 5 );
  private static final Short sVersion6 = new Short ( ( short ) 6 );
  private static final Short sVersion7 = new Short ( ( short ) 7 ); // adds sFCloudId,sFCloudBy,sFCloudAt

  /**
   * Maximum length per column, indexed like J_IIF.sCusCols and like the column numbers in
   * GetColsToUpd; -1 makes Truncate leave the value unchanged, so until SetLengths is called
   * nothing is shortened.
   */
  private static int[] sLengths = new int[ J_IIF.sCusCols.length ];

  static
  {
    for ( int i = 0; i < sLengths.length; i++ )
    {
      sLengths[ i ] = -1;
    }
  }

  /**
   * Stores the given array itself and it applies to every instance at once; only later setter
   * calls are affected, already stored values are not shortened again. Setters read indices 1
   * through 23, so the array needs at least 24 entries.
   */
  static void SetLengths ( final int[] theLengths )
  {
    J_TCustomerWrapper.sLengths = theLengths;
  }

  /**
   * One shared Matcher is reused for every check, so isCloudId must hold its lock across reset and
   * matches or two threads could overwrite each other's input.
   */
  private static Matcher sCloudCustomerIdMatcher;
  static
  {
    try
    {
      // The whole id must be one or more non-slash characters, then "/C/", then at least one more
      // character; for example "abc/C/x" matches, while "/C/x" and "abc/C/" do not.
      sCloudCustomerIdMatcher = Pattern.compile ( "[^/]+/C/.+").matcher ( "" );
    }
    catch (Throwable t) {}
  }
  
  /**
   * verifyId calls this only with a non-null id.
   */
  static boolean isCloudId (String id)
  {
    synchronized (sCloudCustomerIdMatcher)
    {
      sCloudCustomerIdMatcher.reset( id );
      return sCloudCustomerIdMatcher.matches();
    }
  }
  
  /**
   * Normalises a customer id: null stays null, an empty string becomes null, and ids under 32
   * characters pass unchanged. Longer ids are cut to 32 characters unless they match the cloud
   * pattern, in which case they are kept up to 42 characters and rejected with
   * IllegalArgumentException beyond that. Example: a 40-character plain id becomes its first 32
   * characters, a 40-character cloud id is kept whole, and a 45-character cloud id throws.
   */
  static String verifyId ( String id )
  {
    if ( id == null ) 
    {
      return id;
    }
    if ( id.length() <= 0 )
    {
      return null;
    }
    if ( id.length() < 32 )
    {
      return id;
    }
    if ( !isCloudId( id ) )
    {
      // An id of exactly 32 characters comes back unchanged here, since substring(0, 32) covers it
      // all.
      return id.substring( 0, 32 );
    }
    if ( id.length() > 42 )
    {
      throw new IllegalArgumentException( "Customer-Id too long: " + id.length() );
    }
    return id;
  }

  /**
   * One bit per field, where bit n is 1 << n for column number n; sFId is bit 0 and sFCloudAt is
   * 0x1000000, bit 24, matching the column numbers 0 to 24 passed to AddUpdCol.
   */
  private static final int sFId = 0x0001;
  private static final int sFName = 0x0002;
  private static final int sFDescription = 0x0004;
  private static final int sFInfo1 = 0x0008;
  private static final int sFInfo2 = 0x0010;
  private static final int sFInfo3 = 0x0020;
  private static final int sFInfo4 = 0x0040;
  private static final int sFInfo5 = 0x0080;
  private static final int sFContact1 = 0x0100;
  private static final int sFContact2 = 0x0200;
  private static final int sFContact3 = 0x0400;
  private static final int sFEMail1 = 0x0800;
  private static final int sFEMail2 = 0x1000;
  private static final int sFEMail3 = 0x2000;
  private static final int sFStreet1 = 0x4000;
  private static final int sFStreet2 = 0x8000;
  private static final int sFZip = 0x10000;
  private static final int sFCity = 0x20000;
  private static final int sFCountry = 0x40000;
  private static final int sFJobLocation = 0x80000;
  private static final int sFPrdLocation = 0x100000;
  private static final int sFUplLocation = 0x200000;
  private static final int sFCloudId = 0x400000;
  private static final int sFCloudBy = 0x800000;
  private static final int sFCloudAt = 0x1000000;
  /**
   * Set by the setters, reset only by ClearDirtyFlags, and carried through BG_Pack and BG_UnPack,
   * so an unpacked copy reports the same changed columns.
   */
  private int iDirtyFlags;

  private String iId;
  private String iName;
  private String iDescription;
  private String iInfo1;
  private String iInfo2;
  private String iInfo3;
  private String iInfo4;
  private String iInfo5;
  private String iContact1;
  private String iContact2;
  private String iContact3;
  private String iEMail1;
  private String iEMail2;
  private String iEMail3;
  private String iStreet1;
  private String iStreet2;
  private String iZip;
  private String iCity;
  private String iCountry;
  private String iJobLocation;
  private String iPrdLocation;
  private String iUplLocation;
  private String iCloudId;
  private String iCloudBy;
  private Date   iCloudAt;

  /**
   * All fields start null and no field is dirty, so GetColsToUpd returns null until a setter runs.
   */
  public J_TCustomerWrapper ()
  {
    iDirtyFlags = 0;
  }

  /**
   * Two wrappers are equal only when this id is not null and its trimmed form equals the other's trimmed id; all
   * other fields are ignored.
   */
  @Override
  public boolean equals ( final Object theOther )
  {
    boolean result = false;
    if ( ( iId != null ) && ( theOther != null ) && ( theOther instanceof J_TCustomerWrapper ) )
    {
      result = getId().equals( ( ( J_TCustomerWrapper ) theOther ).getId() );
    }
    return result;
  }

  public String getId ()
  {
    // Callers see the id without surrounding blanks, while ToDict, GetColsToUpd and BG_Pack use
    // the stored value as it is.
    return (iId == null) ? null : iId.trim();
  }

  public String getName ()
  {
    return iName;
  }

  public String getDescription ()
  {
    return iDescription;
  }

  public String getInfo1 ()
  {
    return iInfo1;
  }

  public String getInfo2 ()
  {
    return iInfo2;
  }

  public String getInfo3 ()
  {
    return iInfo3;
  }

  public String getInfo4 ()
  {
    return iInfo4;
  }

  public String getInfo5 ()
  {
    return iInfo5;
  }

  public String getContact1 ()
  {
    return iContact1;
  }

  public String getContact2 ()
  {
    return iContact2;
  }

  public String getContact3 ()
  {
    return iContact3;
  }

  public String getEMail1 ()
  {
    return iEMail1;
  }

  public String getEMail2 ()
  {
    return iEMail2;
  }

  public String getEMail3 ()
  {
    return iEMail3;
  }

  public String getStreet1 ()
  {
    return iStreet1;
  }

  public String getStreet2 ()
  {
    return iStreet2;
  }

  public String getZip ()
  {
    return iZip;
  }

  public String getCity ()
  {
    return iCity;
  }

  public String getCountry ()
  {
    return iCountry;
  }

  public String getJobLocation ()
  {
    return iJobLocation;
  }

  public String getPrdLocation ()
  {
    return iPrdLocation;
  }

  public String getUplLocation ()
  {
    return iUplLocation;
  }

  /**
   * Gets the cloudId attribute of the J_TCustomerWrapper object
   *
   * @return   The cloudId value
   */
  public String getCloudId ()
  {
    return iCloudId;
  }

  /**
   * Gets the cloudBy attribute of the J_TCustomerWrapper object
   *
   * @return   The cloudBy value
   */
  public String getCloudBy ()
  {
    return iCloudBy;
  }


  /**
   * Gets the cloudAt attribute of the J_TCustomerWrapper object
   *
   * @return   The cloudAt value
   */
  public Date getCloudAt ()
  {
    return iCloudAt;
  }



  /**
   * Indices 0 to 3 select Info1 to Info4; every other index, negative or too large, falls through
   * to Info5 instead of failing.
   */
  public String getInfo ( final int theIndex )
  {
    if ( theIndex == 0 )
    {
      return iInfo1;
    }
    else if ( theIndex == 1 )
    {
      return iInfo2;
    }
    else if ( theIndex == 2 )
    {
      return iInfo3;
    }
    else if ( theIndex == 3 )
    {
      return iInfo4;
    }
    return iInfo5;
  }

  /**
   * Index 0 gives Contact1 and 1 gives Contact2; any other value gives Contact3.
   */
  public String getContact ( final int theIndex )
  {
    if ( theIndex == 0 )
    {
      return iContact1;
    }
    else if ( theIndex == 1 )
    {
      return iContact2;
    }
    return iContact3;
  }

  /**
   * Index 0 gives EMail1 and 1 gives EMail2; any other value gives EMail3.
   */
  public String getEMail ( final int theIndex )
  {
    if ( theIndex == 0 )
    {
      return iEMail1;
    }
    else if ( theIndex == 1 )
    {
      return iEMail2;
    }
    return iEMail3;
  }

  /**
   * Goes through verifyId, so this can throw IllegalArgumentException for an overlong cloud id;
   * the dirty bit is set even when the value is unchanged or becomes null.
   */
  public void setId ( final String theId )
  {
    iId = verifyId ( theId );
    iDirtyFlags |= sFId;
  }

  public void setName ( final String theValue )
  {
    // Index 1 of sLengths belongs to the name column; each of the following setters uses the index
    // equal to its column number, limits the value through Truncate and marks its bit even when
    // the new value equals the old one.
    iName = Truncate( theValue, sLengths[ 1 ] );
    iDirtyFlags |= sFName;
  }

  public void setDescription ( final String theValue )
  {
    iDescription = Truncate( theValue, sLengths[ 2 ] );
    iDirtyFlags |= sFDescription;
  }

  public void setInfo1 ( final String theValue )
  {
    iInfo1 = Truncate( theValue, sLengths[ 3 ] );
    iDirtyFlags |= sFInfo1;
  }

  public void setInfo2 ( final String theValue )
  {
    iInfo2 = Truncate( theValue, sLengths[ 4 ] );
    iDirtyFlags |= sFInfo2;
  }

  public void setInfo3 ( final String theValue )
  {
    iInfo3 = Truncate( theValue, sLengths[ 5 ] );
    iDirtyFlags |= sFInfo3;
  }

  public void setInfo4 ( final String theValue )
  {
    iInfo4 = Truncate( theValue, sLengths[ 6 ] );
    iDirtyFlags |= sFInfo4;
  }

  public void setInfo5 ( final String theValue )
  {
    iInfo5 = Truncate( theValue, sLengths[ 7 ] );
    iDirtyFlags |= sFInfo5;
  }

  /**
   * Same index mapping as getInfo, so an out-of-range index writes Info5.
   */
  public void setInfo ( final int theIndex, final String theValue )
  {
    if ( theIndex == 0 )
    {
      setInfo1( theValue );
    }
    else if ( theIndex == 1 )
    {
      setInfo2( theValue );
    }
    else if ( theIndex == 2 )
    {
      setInfo3( theValue );
    }
    else if ( theIndex == 3 )
    {
      setInfo4( theValue );
    }
    else
    {
      setInfo5( theValue );
    }
  }

  public void setContact1 ( final String theValue )
  {
    iContact1 = Truncate( theValue, sLengths[ 8 ] );
    iDirtyFlags |= sFContact1;
  }

  public void setContact2 ( final String theValue )
  {
    iContact2 = Truncate( theValue, sLengths[ 9 ] );
    iDirtyFlags |= sFContact2;
  }

  public void setContact3 ( final String theValue )
  {
    iContact3 = Truncate( theValue, sLengths[ 10 ] );
    iDirtyFlags |= sFContact3;
  }

  /**
   * Index 0 and 1 pick Contact1 and Contact2; anything else writes Contact3.
   */
  public void setContact ( final int theIndex, final String theValue )
  {
    if ( theIndex == 0 )
    {
      setContact1( theValue );
    }
    else if ( theIndex == 1 )
    {
      setContact2( theValue );
    }
    else
    {
      setContact3( theValue );
    }
  }

  public void setEMail1 ( final String theValue )
  {
    iEMail1 = Truncate( theValue, sLengths[ 11 ] );
    iDirtyFlags |= sFEMail1;
  }

  public void setEMail2 ( final String theValue )
  {
    iEMail2 = Truncate( theValue, sLengths[ 12 ] );
    iDirtyFlags |= sFEMail2;
  }

  public void setEMail3 ( final String theValue )
  {
    iEMail3 = Truncate( theValue, sLengths[ 13 ] );
    iDirtyFlags |= sFEMail3;
  }

  /**
   * Index 0 and 1 pick EMail1 and EMail2; anything else writes EMail3.
   */
  public void setEMail ( final int theIndex, final String theValue )
  {
    if ( theIndex == 0 )
    {
      setEMail1( theValue );
    }
    else if ( theIndex == 1 )
    {
      setEMail2( theValue );
    }
    else
    {
      setEMail3( theValue );
    }
  }

  public void setStreet1 ( final String theValue )
  {
    iStreet1 = Truncate( theValue, sLengths[ 14 ] );
    iDirtyFlags |= sFStreet1;
  }

  public void setStreet2 ( final String theValue )
  {
    iStreet2 = Truncate( theValue, sLengths[ 15 ] );
    iDirtyFlags |= sFStreet2;
  }

  public void setZip ( final String theValue )
  {
    iZip = Truncate( theValue, sLengths[ 16 ] );
    iDirtyFlags |= sFZip;
  }

  public void setCity ( final String theValue )
  {
    iCity = Truncate( theValue, sLengths[ 17 ] );
    iDirtyFlags |= sFCity;
  }

  public void setCountry ( final String theValue )
  {
    iCountry = Truncate( theValue, sLengths[ 18 ] );
    iDirtyFlags |= sFCountry;
  }

  public void setJobLocation ( final String theValue )
  {
    iJobLocation = Truncate( theValue, sLengths[ 19 ] );
    iDirtyFlags |= sFJobLocation;
  }

  public void setPrdLocation ( final String theValue )
  {
    iPrdLocation = Truncate( theValue, sLengths[ 20 ] );
    iDirtyFlags |= sFPrdLocation;
  }

  public void setUplLocation ( final String theValue )
  {
    iUplLocation = Truncate( theValue, sLengths[ 21 ] );
    iDirtyFlags |= sFUplLocation;
  }

  /**
   * Sets the cloudId attribute of the J_TCustomerWrapper object
   *
   * @param theValue  The new cloudId value
   *
   * @throws IllegalArgumentException when theValue is too long
   */
  public void setCloudId ( final String theValue )
  {
    // The cloud id is never shortened; it is rejected with IllegalArgumentException only when the
    // configured limit at index 22 is at least 1024 and the value is longer than that limit. With
    // a limit of -1 or 500, any length is stored.
    if (    ( theValue != null )
         && ( sLengths[ 22 ] >= 1024 )
         && ( theValue.length() > sLengths[ 22 ] ) )
    {
      throw new IllegalArgumentException( "CloudId too long: " + theValue.length() );
    }
    iCloudId = theValue;
    iDirtyFlags |= sFCloudId;
  }

  /**
   * Sets the cloudBy attribute of the J_TCustomerWrapper object
   *
   * @param theValue  The new cloudBy value
   */
  public void setCloudBy ( final String theValue )
  {
    iCloudBy = Truncate( theValue, sLengths[ 23 ] );
    iDirtyFlags |= sFCloudBy;
  }


  /**
   * Sets the cloudAt attribute of the J_TCustomerWrapper object
   *
   * @param theValue  The new cloudAt value
   */
  public void setCloudAt ( final Date theValue )
  {
    // Unlike the other setters, the dirty bit is set only on a real change: null over null, or a
    // Date equal to the stored one, leaves both the field and the flag as they are.
    boolean aIsEqual = false;
    if ( theValue != null )
    {
      aIsEqual = theValue.equals(iCloudAt);
    }
    else if (iCloudAt == null)
    {
      aIsEqual = true;
    }
    if (!aIsEqual)
    {
      iCloudAt = theValue;
      iDirtyFlags |= sFCloudAt;
    }
  }

  /**
   * True when any bit of theFlags is set, so a mask of several bits asks whether at least one of
   * those fields changed.
   */
  private boolean IsDirty ( final int theFlags )
  {
    return ( ( iDirtyFlags & theFlags ) != 0 );
  }

  /**
   * Typically called after the changes returned by GetColsToUpd have been applied; otherwise the
   * same columns keep being reported.
   */
  public void ClearDirtyFlags ()
  {
    iDirtyFlags = 0;
  }

  /**
   * Builds a table of column name to value for the dirty fields only; the column numbers passed
   * here are the same as the sLengths indices used by the setters and the bit positions of the
   * flags.
   */
  public Hashtable GetColsToUpd ()
  {
    Hashtable       aRet = new Hashtable( 8 );

    AddUpdCol( aRet, sFId, ( short ) 0, iId );
    AddUpdCol( aRet, sFName, ( short ) 1, iName );
    AddUpdCol( aRet, sFDescription, ( short ) 2, iDescription );
    AddUpdCol( aRet, sFInfo1, ( short ) 3, iInfo1 );
    AddUpdCol( aRet, sFInfo2, ( short ) 4, iInfo2 );
    AddUpdCol( aRet, sFInfo3, ( short ) 5, iInfo3 );
    AddUpdCol( aRet, sFInfo4, ( short ) 6, iInfo4 );
    AddUpdCol( aRet, sFInfo5, ( short ) 7, iInfo5 );
    AddUpdCol( aRet, sFContact1, ( short ) 8, iContact1 );
    AddUpdCol( aRet, sFContact2, ( short ) 9, iContact2 );
    AddUpdCol( aRet, sFContact3, ( short ) 10, iContact3 );
    AddUpdCol( aRet, sFEMail1, ( short ) 11, iEMail1 );
    AddUpdCol( aRet, sFEMail2, ( short ) 12, iEMail2 );
    AddUpdCol( aRet, sFEMail3, ( short ) 13, iEMail3 );
    AddUpdCol( aRet, sFStreet1, ( short ) 14, iStreet1 );
    AddUpdCol( aRet, sFStreet2, ( short ) 15, iStreet2 );
    AddUpdCol( aRet, sFZip, ( short ) 16, iZip );
    AddUpdCol( aRet, sFCity, ( short ) 17, iCity );
    AddUpdCol( aRet, sFCountry, ( short ) 18, iCountry );
    AddUpdCol( aRet, sFJobLocation, ( short ) 19, iJobLocation );
    AddUpdCol( aRet, sFPrdLocation, ( short ) 20, iPrdLocation );
    AddUpdCol( aRet, sFUplLocation, ( short ) 21, iUplLocation );
    AddUpdCol( aRet, sFCloudId, ( short ) 22, iCloudId );
    AddUpdCol( aRet, sFCloudBy, ( short ) 23, iCloudBy );
    AddUpdCol( aRet, sFCloudAt, ( short ) 24, iCloudAt );

    // An empty result becomes null, so callers can tell "nothing changed" by a null check instead
    // of testing the size.
    if ( aRet.size() <= 0 )
    {
      // nothing to be done
      aRet = null;
    }
    return aRet;
  }

  private void AddUpdCol ( final Hashtable  theDict
                         , final int        theFlags 
                         , final short      theCol 
                         , final Object     theValue )
  {
    if ( IsDirty( theFlags ) )
    {
      if ( theValue != null )
      {
        // The key is the name J_TProxy.CusColumnName gives for this column number.
        theDict.put( J_TProxy.CusColumnName( theCol ), theValue );
      }
      else
      {
        // Hashtable rejects null values, so BG_TAnyNull.sInstance stands for null; a field cleared
        // by a setter still appears in the table.
        theDict.put( J_TProxy.CusColumnName( theCol ), BG_TAnyNull.sInstance );
      }
    }
  }

  /**
   * Fills only the fields of this wrapper that are still null, taking them from theSrc; fields are
   * copied in groups keyed on one field, so contact plus e-mail depends on the contact, the five
   * address fields depend on Street1, and the three cloud fields depend on the cloud id. Id and
   * the three locations are never copied. Example: with Contact1 set and EMail1 null here, EMail1
   * stays null even if theSrc has one.
   */
  public void Merge ( J_TCustomerWrapper theSrc )
  {
    
    if ( iName == null )
    {
      // Each copy goes through the setter, so the field is truncated and marked dirty even when
      // the copied source value is null.
      setName ( theSrc.getName() );
    }
    if ( iDescription == null )
    {
      setDescription ( theSrc.getDescription() );
    }
    if ( iInfo1 == null )
    {
      setInfo1 ( theSrc.getInfo1() );
    }
    if ( iInfo2 == null )
    {
      setInfo2 ( theSrc.getInfo2() );
    }
    if ( iInfo3 == null )
    {
      setInfo3 ( theSrc.getInfo3() );
    }
    if ( iInfo4 == null )
    {
      setInfo4 ( theSrc.getInfo4() );
    }
    if ( iInfo5 == null )
    {
      setInfo5 ( theSrc.getInfo5() );
    }
    if ( iContact1 == null )
    {
      setContact1 ( theSrc.getContact1() );
      setEMail1 ( theSrc.getEMail1() );
    }
    if ( iContact2 == null )
    {
      setContact2 ( theSrc.getContact2() );
      setEMail2 ( theSrc.getEMail2() );
    }
    if ( iContact3 == null )
    {
      setContact3 ( theSrc.getContact3() );
      setEMail3 ( theSrc.getEMail3() );
    }
    if ( iStreet1 == null )
    {
      setStreet1 ( theSrc.getStreet1() );
      setStreet2 ( theSrc.getStreet2() );
      setZip ( theSrc.getZip() );
      setCity ( theSrc.getCity() );
      setCountry ( theSrc.getCountry() );
    }
    if (iCloudId == null)
    {
      // setCloudId can throw IllegalArgumentException here if the source value exceeds a limit of
      // 1024 or more.
      setCloudId ( theSrc.getCloudId() );
      setCloudBy ( theSrc.getCloudBy() );
      setCloudAt ( theSrc.getCloudAt() );
    }
    
  }

  /**
   * Name, description and the three contact and e-mail pairs are always taken from theSrc, even
   * when its values are null, so they can be cleared. Info fields, the address group and the cloud
   * group are replaced only when the source value is non-null, and id and the three locations are
   * left alone.
   */
  public void OverWrite ( J_TCustomerWrapper theSrc )
  {
    setName ( theSrc.getName() );
    setDescription ( theSrc.getDescription() );

    setContact1 ( theSrc.getContact1() );
    setEMail1 ( theSrc.getEMail1() );

    setContact2 ( theSrc.getContact2() );
    setEMail2 ( theSrc.getEMail2() );

    setContact3 ( theSrc.getContact3() );
    setEMail3 ( theSrc.getEMail3() );

    if ( theSrc.getInfo1() != null )
    {
      setInfo1 ( theSrc.getInfo1() );
    }

    if ( theSrc.getInfo2() != null )
    {
      setInfo2 ( theSrc.getInfo2() );
    }

    if ( theSrc.getInfo3() != null )
    {
      setInfo3 ( theSrc.getInfo3() );
    }
    if ( theSrc.getInfo4() != null )
    {
      setInfo4 ( theSrc.getInfo4() );
    }
    if ( theSrc.getInfo5() != null )
    {
      setInfo5 ( theSrc.getInfo5() );
    }

    // The whole address group follows Street1: a source with Street1 set also overwrites Street2,
    // Zip, City and Country, including with null.
    if ( theSrc.getStreet1() != null )
    {
      setStreet1 ( theSrc.getStreet1() );
      setStreet2 ( theSrc.getStreet2() );
      setZip ( theSrc.getZip() );
      setCity ( theSrc.getCity() );
      setCountry ( theSrc.getCountry() );
    }

    if ( theSrc.getCloudId() != null )
    {
      setCloudId ( theSrc.getCloudId() );
      setCloudBy ( theSrc.getCloudBy() );
      setCloudAt ( theSrc.getCloudAt() );
    }
  }

  public final void BG_Pack ( BG_IOutputStream theStream ) throws IOException
  {
    // The write order must stay in step with BG_UnPack: version, id, dirty flags as a 32-bit int,
    // then the fields in column order with the cloud fields last.
    theStream.WriteObject( sVersion7 );
    theStream.WriteObject( iId );
    theStream.PushBG_TInt32( iDirtyFlags );
    theStream.WriteObject( iName );
    theStream.WriteObject( iDescription );
    theStream.WriteObject( iInfo1 );
    theStream.WriteObject( iInfo2 );
    theStream.WriteObject( iInfo3 );
    theStream.WriteObject( iInfo4 );
    theStream.WriteObject( iInfo5 );
    theStream.WriteObject( iContact1 );
    theStream.WriteObject( iContact2 );
    theStream.WriteObject( iContact3 );
    theStream.WriteObject( iEMail1 );
    theStream.WriteObject( iEMail2 );
    theStream.WriteObject( iEMail3 );
    theStream.WriteObject( iStreet1 );
    theStream.WriteObject( iStreet2 );
    theStream.WriteObject( iZip );
    theStream.WriteObject( iCity );
    theStream.WriteObject( iCountry );
    theStream.WriteObject( iJobLocation );
    theStream.WriteObject( iPrdLocation );
    theStream.WriteObject( iUplLocation );
    theStream.WriteObject( iCloudId );
    theStream.WriteObject( iCloudBy );
    theStream.WriteObject( iCloudAt );
  }


  /**
   * Reads a record written by BG_Pack or by an older layout. Version 1 carries only id, flags,
   * name and description; any other version adds the info, contact, e-mail and address block;
   * version 4 and later add the job location, 5 the product location, 6 the upload location and 7
   * the three cloud fields. Fields the stream's version does not carry keep whatever value they
   * had before.
   */
  public final void BG_UnPack ( BG_IInputStream theStream ) throws IOException
  {
    Short   aVersion = sVersion1;
    Object  aTmp = theStream.ReadObject();
    
    // A leading String means the stream has no version number and the string is already the id.
    if ( aTmp instanceof String )
    {
      iId = ( String ) aTmp;
      // a stream without leading version number is treated as version 1
    }
    else
    {
      aVersion = ( Short ) aTmp;
      iId = ( String ) theStream.ReadObject();
      
    }
    iDirtyFlags = theStream.PullBG_TInt32();
    iName = ( String ) theStream.ReadObject();
    iDescription = ( String ) theStream.ReadObject();
    // Versions 2 and 3 read this block but nothing after it, because the location fields start at
    // version 4.
    if ( !aVersion.equals( sVersion1 ) )
    {
      iInfo1 = ( String ) theStream.ReadObject();
      iInfo2 = ( String ) theStream.ReadObject();
      iInfo3 = ( String ) theStream.ReadObject();
      iInfo4 = ( String ) theStream.ReadObject();
      iInfo5 = ( String ) theStream.ReadObject();
      iContact1 = ( String ) theStream.ReadObject();
      iContact2 = ( String ) theStream.ReadObject();
      iContact3 = ( String ) theStream.ReadObject();
      iEMail1 = ( String ) theStream.ReadObject();
      iEMail2 = ( String ) theStream.ReadObject();
      iEMail3 = ( String ) theStream.ReadObject();
      iStreet1 = ( String ) theStream.ReadObject();
      iStreet2 = ( String ) theStream.ReadObject();
      iZip = ( String ) theStream.ReadObject();
      iCity = ( String ) theStream.ReadObject();
      iCountry = ( String ) theStream.ReadObject();
    }
    if ( aVersion.intValue() >= sVersion4.intValue() )
    {
      iJobLocation = ( String ) theStream.ReadObject();
      if ( aVersion.intValue() >= sVersion5.intValue() )
      {
        iPrdLocation = ( String ) theStream.ReadObject();
        if ( aVersion.intValue() >= sVersion6.intValue() )
        {
          iUplLocation = ( String ) theStream.ReadObject();
          if ( aVersion.intValue() >= sVersion7.intValue() )
          {
            iCloudId = ( String ) theStream.ReadObject();
            iCloudBy = ( String ) theStream.ReadObject();
            iCloudAt = ( Date ) theStream.ReadObject();
          }
        }
      }
    }
  }


  public void BG_WriteTo ( PrintWriter theWriter ) throws IOException
  {
    BG_THumanReadableOutputStream aStream;
    String                        aIndentString;

    // Each entry is written as the indent string, a bracketed label and the value, in the same
    // field order as BG_Pack; the indent string is fetched once and reused for every entry.
    aStream = new BG_THumanReadableOutputStream( theWriter );
    aIndentString = aStream.IndentString();

    // Starts the output on a fresh line before the first entry.
    aStream.WriteRawln( "" );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ Version ] = " );
    aStream.WriteObject( sVersion6 );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ Id ] = " );
    aStream.WriteObject( iId );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ DirtyFlags ] = " );
    // The flags are boxed as an Integer here, because WriteObject takes an object.
    aStream.WriteObject( new Integer( iDirtyFlags ) );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ Name ] = " );
    aStream.WriteObject( iName );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ Description ] = " );
    aStream.WriteObject( iDescription );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ Info1 ] = " );
    aStream.WriteObject( iInfo1 );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ Info2 ] = " );
    aStream.WriteObject( iInfo2 );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ Info3 ] = " );
    aStream.WriteObject( iInfo3 );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ Info4 ] = " );
    aStream.WriteObject( iInfo4 );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ Info5 ] = " );
    aStream.WriteObject( iInfo5 );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ Contact1 ] = " );
    aStream.WriteObject( iContact1 );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ Contact2 ] = " );
    aStream.WriteObject( iContact2 );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ Contact3 ] = " );
    aStream.WriteObject( iContact3 );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ EMail1 ] = " );
    aStream.WriteObject( iEMail1 );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ EMail2 ] = " );
    aStream.WriteObject( iEMail2 );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ EMail3 ] = " );
    aStream.WriteObject( iEMail3 );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ Street1 ] = " );
    aStream.WriteObject( iStreet1 );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ Street2 ] = " );
    aStream.WriteObject( iStreet2 );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ Zip ] = " );
    aStream.WriteObject( iZip );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ City ] = " );
    aStream.WriteObject( iCity );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ Country ] = " );
    aStream.WriteObject( iCountry );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ JobLocation ] = " );
    aStream.WriteObject( iJobLocation );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ PrdLocation ] = " );
    aStream.WriteObject( iPrdLocation );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ UplLocation ] = " );
    aStream.WriteObject( iUplLocation );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ CloudId ] = " );
    aStream.WriteObject( iCloudId );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ CloudBy ] = " );
    aStream.WriteObject( iCloudBy );

    aStream.WriteRaw( aIndentString );
    aStream.WriteRaw( "[ CloudAt ] = " );
    aStream.WriteObject( iCloudAt );
  }


  public void BG_ReadFrom ( StreamTokenizer theTokenizer ) throws IOException
                                                                 , BG_EHRSyntaxError
  {
    BG_THumanReadableInputStream  aStream;

    aStream = new BG_THumanReadableInputStream( theTokenizer );
  }


  /**
   * Returns column name to value for every non-null field, keyed by J_IIF.sCusCols with the same
   * indices as the setters; null fields are left out because Hashtable cannot store them, unlike
   * GetColsToUpd, which stores a null marker. The stored id is used untrimmed.
   */
  Hashtable ToDict ()
  {
    String[]  aCols = J_IIF.sCusCols;
    Hashtable aDict = new Hashtable( 8 );

    synchronized ( aDict )
    {
      if ( iId != null )
      {
        aDict.put( aCols[ 0 ], iId );
      }
      if ( iName != null )
      {
        aDict.put( aCols[ 1 ], iName );
      }
      if ( iDescription != null )
      {
        aDict.put( aCols[ 2 ], iDescription );
      }
      if ( iInfo1 != null )
      {
        aDict.put( aCols[ 3 ], iInfo1 );
      }
      if ( iInfo2 != null )
      {
        aDict.put( aCols[ 4 ], iInfo2 );
      }
      if ( iInfo3 != null )
      {
        aDict.put( aCols[ 5 ], iInfo3 );
      }
      if ( iInfo4 != null )
      {
        aDict.put( aCols[ 6 ], iInfo4 );
      }
      if ( iInfo5 != null )
      {
        aDict.put( aCols[ 7 ], iInfo5 );
      }
      if ( iContact1 != null )
      {
        aDict.put( aCols[ 8 ], iContact1 );
      }
      if ( iContact2 != null )
      {
        aDict.put( aCols[ 9 ], iContact2 );
      }
      if ( iContact3 != null )
      {
        aDict.put( aCols[ 10 ], iContact3 );
      }
      if ( iEMail1 != null )
      {
        aDict.put( aCols[ 11 ], iEMail1 );
      }
      if ( iEMail2 != null )
      {
        aDict.put( aCols[ 12 ], iEMail2 );
      }
      if ( iEMail3 != null )
      {
        aDict.put( aCols[ 13 ], iEMail3 );
      }
      if ( iStreet1 != null )
      {
        aDict.put( aCols[ 14 ], iStreet1 );
      }
      if ( iStreet2 != null )
      {
        aDict.put( aCols[ 15 ], iStreet2 );
      }
      if ( iZip != null )
      {
        aDict.put( aCols[ 16 ], iZip );
      }
      if ( iCity != null )
      {
        aDict.put( aCols[ 17 ], iCity );
      }
      if ( iCountry != null )
      {
        aDict.put( aCols[ 18 ], iCountry );
      }
      if ( iJobLocation != null )
      {
        aDict.put( aCols[ 19 ], iJobLocation );
      }
      if ( iPrdLocation != null )
      {
        aDict.put( aCols[ 20 ], iPrdLocation );
      }
      if ( iUplLocation != null )
      {
        aDict.put( aCols[ 21 ], iUplLocation );
      }
      if ( iCloudId != null )
      {
        aDict.put( aCols[ 22 ], iCloudId );
      }
      if ( iCloudBy != null )
      {
        aDict.put( aCols[ 23 ], iCloudBy );
      }
      if ( iCloudAt != null )
      {
        aDict.put( aCols[ 24 ], iCloudAt );
      }
    }
    return aDict;
  }


  /**
   * Null stays null and an empty string becomes null; a negative limit, as in the initial -1
   * entries, keeps the string whole. Otherwise the result has at most theMaxLength characters:
   * with limit 5, "abcdefg" becomes "abcde" and "abc" is kept. A limit of 0 turns any non-empty
   * string into "", not null.
   */
  private static final String Truncate ( String theStr, final int theMaxLength )
  {
    if ( theStr == null )
    {
      return theStr;
    }
    if ( theStr.length() <= 0 )
    {
      return null;
    }
    if ( theMaxLength < 0 )
    {
      return theStr;
    }
    if ( theStr.length() < theMaxLength )
    {
      return theStr;
    }
    return theStr.substring( 0, theMaxLength );
  }


  /**
   * Sets only the thirteen names the template has defined, writing "" for a null field. One try
   * block covers all of them, so a T_EException from any call stops the remaining names from being
   * filled and is then dropped.
   */
  public void FillTemplate ( T_TName theName )
  {
    try
    {
      if ( theName.IsDefined( "jobcustomername" ) )
      {
        theName.SetValue( "jobcustomername", getName() != null ? getName() : "" );
      }
      if ( theName.IsDefined( "jobcustomerdesc" ) )
      {
        theName.SetValue( "jobcustomerdesc", getDescription() != null ? getDescription() : "" );
      }
      if ( theName.IsDefined( "customercontact1" ) )
      {
        theName.SetValue( "customercontact1", getContact1() != null ? getContact1() : "" );
      }
      if ( theName.IsDefined( "customercontact2" ) )
      {
        theName.SetValue( "customercontact2", getContact2() != null ? getContact2() : "" );
      }
      if ( theName.IsDefined( "customercontact3" ) )
      {
        theName.SetValue( "customercontact3", getContact3() != null ? getContact3() : "" );
      }
      if ( theName.IsDefined( "customeremail1" ) )
      {
        theName.SetValue( "customeremail1", getEMail1() != null ? getEMail1() : "" );
      }
      if ( theName.IsDefined( "customeremail2" ) )
      {
        theName.SetValue( "customeremail2", getEMail2() != null ? getEMail2() : "" );
      }
      if ( theName.IsDefined( "customeremail3" ) )
      {
        theName.SetValue( "customeremail3", getEMail3() != null ? getEMail3() : "" );
      }
      if ( theName.IsDefined( "customerinfo1" ) )
      {
        theName.SetValue( "customerinfo1", getInfo1() != null ? getInfo1() : "" );
      }
      if ( theName.IsDefined( "customerinfo2" ) )
      {
        theName.SetValue( "customerinfo2", getInfo2() != null ? getInfo2() : "" );
      }
      if ( theName.IsDefined( "customerinfo3" ) )
      {
        theName.SetValue( "customerinfo3", getInfo3() != null ? getInfo3() : "" );
      }
      if ( theName.IsDefined( "customerinfo4" ) )
      {
        theName.SetValue( "customerinfo4", getInfo4() != null ? getInfo4() : "" );
      }
      if ( theName.IsDefined( "customerinfo5" ) )
      {
        theName.SetValue( "customerinfo5", getInfo5() != null ? getInfo5() : "" );
      }
    }
    catch ( T_EException t )
    {
    }
  }


  /**
   * Defines the customer template parameters
   */
  public static void DefineTemplate ( T_TName theName )
  {
    // Defines the same thirteen names that FillTemplate looks up; any Throwable from a Define call
    // ends the loop of definitions silently, so later names stay undefined and FillTemplate skips
    // them.
    try
    {
      theName.Define( "jobcustomername", T_TName.sName, T_TName.sTable );
      theName.Define( "jobcustomerdesc", T_TName.sName, T_TName.sTable );
      theName.Define( "customercontact1", T_TName.sName, T_TName.sTable );
      theName.Define( "customercontact2", T_TName.sName, T_TName.sTable );
      theName.Define( "customercontact3", T_TName.sName, T_TName.sTable );
      theName.Define( "customeremail1", T_TName.sName, T_TName.sTable );
      theName.Define( "customeremail2", T_TName.sName, T_TName.sTable );
      theName.Define( "customeremail3", T_TName.sName, T_TName.sTable );
      theName.Define( "customerinfo1", T_TName.sName, T_TName.sTable );
      theName.Define( "customerinfo2", T_TName.sName, T_TName.sTable );
      theName.Define( "customerinfo3", T_TName.sName, T_TName.sTable );
      theName.Define( "customerinfo4", T_TName.sName, T_TName.sTable );
      theName.Define( "customerinfo5", T_TName.sName, T_TName.sTable );
    }
    catch ( Throwable t )
    {}
  }

}
