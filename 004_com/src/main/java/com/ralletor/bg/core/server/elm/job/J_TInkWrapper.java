/*
 * Holds the colour and screening properties of one ink as strings, plus a screen angle and
 * frequency, and records in a bitmask which fields were changed. Each setter first truncates its
 * value to a per-column length from a static table shared by all instances, then sets that field's
 * dirty bit. GetColsToUpd turns the dirty fields into a column-name map, and ClearDirtyFlags
 * resets the mask once those changes are handled. AsDict and Arr2Vec_cpp export every set field.
 * BG_Pack/BG_UnPack and BG_WriteTo/BG_ReadFrom write and read the fields in one fixed order, led
 * by a version tag.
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

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Hashtable;
import java.util.Vector;

/**
* A helper class to provide access to the ink properties of a page.
*/

public final class J_TInkWrapper implements Cloneable, Serializable,  BG_IPackable, BG_IHumanReadable
{
	/**
	 * Version tags written first by BG_Pack and BG_WriteTo. BG_UnPack reads CMYK for any version
	 * other than 0, and the printing method only from version 2 on, so a version 1 stream carries
	 * CMYK but no printing method.
	 */
	private static final Short sVersion0 = new Short ((short) 0);
    private static final Short sVersion1 = new Short ((short) 1);
    private static final Short sVersion2 = new Short ((short) 2); // Adds the 'Printing Method' property. 
    
	// Private JDF constants.
	private static final String sJDFDieLine = "DieLine";
	private static final String sJDFTransparent = "Transparent";
	private static final String sJDFOpaqueIgnore = "OpaqueIgnore";

    /**
     * Truncation length per ink column, indexed by column number: slot 2 is the separation name
     * and slot 14 the printing method. Setters read slots 2 to 14, so the table needs at least 15
     * entries.
     */
    private static int[] sLengths = new int[J_IIF.sInkCols.length];
    static
    {
    	// Starting at -1 makes Truncate keep whole values until SetLengths installs real limits.
    	for (int i=0; i<sLengths.length; i++)
    		sLengths[i] = -1;
    };
    
    // Replaces the per-column truncation lengths; -1 means no truncation.
    static void SetLengths(int[] pLengths){
        // The caller's array is stored, not copied, so later changes to it alter truncation.
        // Because the table is static, the change applies to every instance's later setter calls.
        sLengths = pLengths;
    }

    /**
     * Indicate if two objects are equal
     */
    public boolean equals( Object pObj )
    {
        // Never changes, so reaching the end means every field matched.
        boolean deep = true;
        if( null == pObj || !(pObj instanceof J_TInkWrapper) )
            return( false );

        J_TInkWrapper other = (J_TInkWrapper)pObj;
        // Strings are compared with the null-aware TestEq. iDirtyFlags is not compared, so two
        // wrappers with equal values but different pending changes are equal.
        if( !TestEq( this.iSepName, other.getSepName() ) )         return( false );
        if( !TestEq( this.iColorName, other.getColorName() ) )     return( false );
        if( !TestEq( this.iColorType, other.getColorType() ) )     return( false );
        if( !TestEq( this.iColorBook, other.getColorBook() ) )     return( false );
        if( !TestEq( this.iColorBookEntry, other.getColorBookEntry() ) )     return( false );
        if( !TestEq( this.iColorsRGB, other.getColorsRGB() ) )     return( false );
        if( !TestEq( this.iColorsCMYK, other.getColorsCMYK() ) )     return( false );
        if( !TestEq( this.iScreeningType, other.getScreeningType() ) )     return( false );
        if( !TestEq( this.iScreeningFamily, other.getScreeningFamily() ) )     return( false );
        if( !TestEq( this.iSpotFunction, other.getSpotFunction() ) )     return( false );
        if( !TestEq( this.iPrintingMethod, other.getPrintingMethod() ) )     return( false );
        // Double.compare treats two unset values (both NEGATIVE_INFINITY) as equal, and NaN as
        // equal to NaN, but 0.0 and -0.0 as different.
        if( Double.compare( this.iAngle, other.getAngle() ) != 0 ) return( false );
        if( Double.compare( this.iFrequency, other.getFrequency() ) != 0 ) return( false );
        
        return( deep );
    }
    /**
     * True when both are null or both hold equal text.
     */
    private static boolean TestEq( String s1, String s2 )
    {
        if( null == s1 ) return( null == s2 );
        if( null == s2 ) return( false );
        return( s1.equals( s2 ) );
    }

    /**
    * Clone the J_TInkWrapper object.
    * @return A new J_TInkWrapper.
    */

    public Object clone()
    {
        Object val = null;
        try
        {
            // The copy shares the strings and copies iDirtyFlags, so the clone reports the same
            // pending column updates as the source.
            val = super.clone(); // Since all members are immutable we can do a shallow clone.
        }
        catch(CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        return( val );
    }

	public String getSepName()			{  return iSepName;			    }
	public String getColorName()		{  return iColorName;			}
	public String getColorType()		{  return iColorType;			}
	public String getColorBook()		{  return iColorBook;			}
	public String getColorBookEntry()	{  return iColorBookEntry;		}
	public String getColorsRGB()		{  return iColorsRGB;			}
	public String getColorsCMYK()       {  return iColorsCMYK;	        }
	public String getScreeningType()	{  return iScreeningType;		}
	public String getScreeningFamily()	{  return iScreeningFamily;		}
	public String getSpotFunction()		{  return iSpotFunction;		}
	public String getPrintingMethod()	{  return iPrintingMethod;		}

    /**
     * Returns the color book entry, else the color name, else the separation name.
     * @return The first of these that has a value, or null if none has one.
     */
    public String getSignificantName1()
    {
        // Empty strings count as missing. For example, entry "" and colour name "Cyan" give
        // "Cyan". Setters already turn "" into null, but unpacked values can still be empty, such
        // as the "" CMYK value set for version 0 streams.
        String name2 = getColorBookEntry();
        if( name2 == null || name2.length() <= 0 ) name2 = getColorName();
        if( name2 == null || name2.length() <= 0 ) name2 = getSepName();
        if( name2 != null && name2.length() > 0 ) return name2;
        else                                      return null;
    }
    
    public boolean isValidAngle(){       return isValidDouble(this.iAngle);   }

    public boolean isValidFrequency(){   return isValidDouble(this.iFrequency); }
    
    // Double.NEGATIVE_INFINITY marks an unset value.
    private boolean isValidDouble(final double pDouble){
        // Any other value, NaN included, counts as set.
        return Double.NEGATIVE_INFINITY != pDouble;
    }
    
    /**
    * Accessor to retrieve the angle of a screen pattern.
    * @return The screen angle, or Double.NEGATIVE_INFINITY if it is not set;
    *         see #isValidAngle.
    */
    public double getAngle(){   return iAngle;   }

    /**
    * Accessor to retrieve the frequency of a screen pattern.
    * @return The screen frequency, or Double.NEGATIVE_INFINITY if it is not set;
    *         see #isValidFrequency.
    */
    public double getFrequency(){   return iFrequency; }

	
	public void	setSepName( String pSepName )
	{
	    // An empty name is stored as null. The dirty bit is set even when the value does not
	    // change, so GetColsToUpd will still send it.
	    iSepName = Truncate(pSepName, sLengths[2]);
	    iDirtyFlags |= sFSepName;
	}

	public void	setColorName( String pColorName )
	{
	    iColorName = Truncate(pColorName, sLengths[3]);
	    iDirtyFlags |= sFColorName;
	}

	public void	setColorType( String pColorType )
	{
        // Convert JDF color types to the internal color types.
        String colTypeTruncd = Truncate(pColorType, sLengths[4]);
        // The JDF names are matched after truncation, so a slot 4 length shorter than the name
        // stops the mapping: with length 4, "DieLine" becomes "DieL" and is stored unmapped.
        // Mapped names are not truncated again.
        if( sJDFDieLine.equals( colTypeTruncd ) )
            pColorType = "Technical";
        else if( sJDFTransparent.equals( colTypeTruncd ) )
            pColorType = "Varnish";
        else if( sJDFOpaqueIgnore.equals( colTypeTruncd ) )
            pColorType = "Opaque";
        else 
            pColorType = colTypeTruncd;

		iColorType = pColorType;
		iDirtyFlags |= sFColorType;
	}

	public void	setColorBook( String pColorBook )
	{
        iColorBook = Truncate( pColorBook, sLengths[5] );
		iDirtyFlags |= sFColorBook;
	}

	public void	setColorBookEntry( String pColorBookEntry )
	{
        iColorBookEntry = Truncate( pColorBookEntry, sLengths[6] );
		iDirtyFlags |= sFColorBookEntry;
	}

	public void	setColorsRGB( String pColorsRGB ) 
	{ 
        iColorsRGB = Truncate( pColorsRGB, sLengths[7] );
		iDirtyFlags |= sFColorsRGB;
	}

	public void	setColorsCMYK( String pColorsCMYK ) 
	{ 
        iColorsCMYK = Truncate( pColorsCMYK, sLengths[8] );
		iDirtyFlags |= sFColorsCMYK;
	}

	public void	setScreeningType( String pScreeningType )
	{
        iScreeningType = Truncate( pScreeningType, sLengths[9] );
		iDirtyFlags |= sFScreeningType;
	}

	public void	setScreeningFamily( String pScreeningFamily )
	{
        iScreeningFamily = Truncate( pScreeningFamily, sLengths[10] );
		iDirtyFlags |= sFScreeningFamily;
	}

	public void	setSpotFunction( String pSpotFunction )
	{
        iSpotFunction = Truncate( pSpotFunction, sLengths[11] );
		iDirtyFlags |= sFSpotFunction;
	}

	public void	setPrintingMethod( String pPrintingMethod )
	{
        // Slot 14 matches the column number GetColsToUpd uses for this field.
        iPrintingMethod = Truncate( pPrintingMethod, sLengths[14] );
		iDirtyFlags |= sFPrintingMethod;
	}

	/**
	* Set screen angle.
	*/
	public void	setAngle( double pAngle ) 
	{ 
		// The value is not checked, so passing NEGATIVE_INFINITY has the same effect as
		// clearAngle.
		iAngle = pAngle;
	    iDirtyFlags |= sFAngle;
	}

	/**
	* Mark the screen angle as not set.
	*/
    public void	clearAngle() 
    { 
        // Clearing also marks the field dirty, so GetColsToUpd sends the column with a
        // NEGATIVE_INFINITY Double rather than a null marker.
        iAngle = Double.NEGATIVE_INFINITY; 
        iDirtyFlags |= sFAngle; 
    }

	/**
	* Set screen frequency.  
	*/
	public void	setFrequency( double pFrequency ) 
	{ 
		// The value is not checked; NEGATIVE_INFINITY here means unset, as in clearFrequency.
		iFrequency = pFrequency;
	    iDirtyFlags |= sFFrequency;
	}

	/**
	* Mark the screen frequency as not set.
	*/
    public void	clearFrequency() 
    { 
        iFrequency = Double.NEGATIVE_INFINITY;
        iDirtyFlags |= sFFrequency; 
    }

	/**
	 * Only the colour name is copied, and only when it is non-empty, so the other ink cannot blank
	 * this one's name. All other fields stay as they are. A null argument throws
	 * NullPointerException.
	 */
	public void Merge( J_TInkWrapper pInkWrap )
	{
        boolean needsWrite;

		String otherVal = pInkWrap.getColorName();
		needsWrite = otherVal != null  &&
                     otherVal.length() > 0;
		if( needsWrite )
			setColorName( otherVal );

	}

    // Flag values for writing.
    private static final int sFSepName          = 1<<0;
    /**
     * There is one bit per field, bits 0 to 12 for 13 fields. BG_Pack and BG_UnPack carry the
     * whole mask.
     */
    private static final int sFColorName        = 1<<1;
    private static final int sFColorType        = 1<<2;
    private static final int sFColorBook        = 1<<3;
    private static final int sFColorBookEntry   = 1<<4;
    private static final int sFColorsRGB        = 1<<5;
    private static final int sFColorsCMYK       = 1<<6;
    private static final int sFScreeningType    = 1<<7;
    private static final int sFScreeningFamily  = 1<<8;
    private static final int sFSpotFunction     = 1<<9;
    private static final int sFAngle            = 1<<10;
    private static final int sFFrequency        = 1<<11;
    private static final int sFPrintingMethod   = 1<<12;

	private String	iSepName;
	private String	iColorName;
	private String	iColorType;
	private String	iColorBook;
	private String	iColorBookEntry;
	private String	iColorsRGB;
	private String	iColorsCMYK;
	private String	iScreeningType;
	private String	iScreeningFamily;
	private String	iSpotFunction;
	/**
	 * Both start unset, so isValidAngle and isValidFrequency are false until a setter runs.
	 */
	private double	iAngle       = Double.NEGATIVE_INFINITY;
	private double	iFrequency   = Double.NEGATIVE_INFINITY;
	private String	iPrintingMethod;
	
	/**
	 * Every setter and clear method ORs in its sF* bit. Only the constructor and ClearDirtyFlags
	 * reset the mask, while BG_UnPack and BG_ReadFrom replace it with the stored value.
	 */
	private int iDirtyFlags;


    /**
    * Construct a new instance of the J_TInkWrapper object.
    */
    public J_TInkWrapper()
    {   iDirtyFlags = 0;  }

    /**
     * Only dirty fields are included. Null strings become BG_TAnyNull, since Hashtable rejects
     * null values, and angle and frequency are always sent as Doubles. For example,
     * setColorName("Cyan") then clearAngle() gives column 3 → "Cyan" and column 12 → -Infinity.
     * When nothing is dirty the result is null, not an empty map. Flags stay set until
     * ClearDirtyFlags is called.
     */
    Hashtable GetColsToUpd()
    {
        Hashtable cols = new Hashtable(5);

        if( IsDirty( sFSepName         ) ) cols.put( J_TProxy.InkColumnName( (short) 2  ), (iSepName != null) ? (Object) iSepName : BG_TAnyNull.sInstance );
        if( IsDirty( sFColorName       ) ) cols.put( J_TProxy.InkColumnName( (short) 3  ), (iColorName != null) ? (Object) iColorName : BG_TAnyNull.sInstance );
        if( IsDirty( sFColorType       ) ) cols.put( J_TProxy.InkColumnName( (short) 4  ), (iColorType != null) ? (Object) iColorType : BG_TAnyNull.sInstance );
        if( IsDirty( sFColorBook       ) ) cols.put( J_TProxy.InkColumnName( (short) 5  ), (iColorBook != null) ? (Object) iColorBook : BG_TAnyNull.sInstance );
        if( IsDirty( sFColorBookEntry  ) ) cols.put( J_TProxy.InkColumnName( (short) 6  ), (iColorBookEntry != null) ? (Object) iColorBookEntry : BG_TAnyNull.sInstance );
        if( IsDirty( sFColorsRGB       ) ) cols.put( J_TProxy.InkColumnName( (short) 7  ), (iColorsRGB != null) ? (Object) iColorsRGB : BG_TAnyNull.sInstance );
        if( IsDirty( sFColorsCMYK      ) ) cols.put( J_TProxy.InkColumnName( (short) 8  ), (iColorsCMYK != null) ? (Object) iColorsCMYK : BG_TAnyNull.sInstance );
        if( IsDirty( sFScreeningType   ) ) cols.put( J_TProxy.InkColumnName( (short) 9  ), (iScreeningType != null) ? (Object) iScreeningType : BG_TAnyNull.sInstance );
        if( IsDirty( sFScreeningFamily ) ) cols.put( J_TProxy.InkColumnName( (short) 10 ), (iScreeningFamily != null) ? (Object) iScreeningFamily : BG_TAnyNull.sInstance );
        if( IsDirty( sFSpotFunction    ) ) cols.put( J_TProxy.InkColumnName( (short) 11 ), (iSpotFunction != null) ? (Object) iSpotFunction : BG_TAnyNull.sInstance );
        if( IsDirty( sFAngle           ) ) cols.put( J_TProxy.InkColumnName( (short) 12 ), new Double(iAngle) );
        if( IsDirty( sFFrequency       ) ) cols.put( J_TProxy.InkColumnName( (short) 13 ), new Double(iFrequency) );
        if( IsDirty( sFPrintingMethod  ) ) cols.put( J_TProxy.InkColumnName( (short) 14 ), (iPrintingMethod != null) ? (Object) iPrintingMethod : BG_TAnyNull.sInstance );

        if ( cols.size() <= 0 )
            cols = null;

        return( cols );

    }

    /**
     * Call this after the columns from GetColsToUpd are applied, or the same changes are reported
     * again.
     */
    void ClearDirtyFlags()  {   iDirtyFlags = 0; }

    private boolean IsDirty( int pFlag )
    {   return( (iDirtyFlags & pFlag) != 0 );   }

    /**
     * All set fields are included whatever the dirty state, keyed by the names in J_IIF.sInkCols.
     * Null strings and unset angle or frequency are left out instead of marked, so absent keys
     * mean unset.
     */
    Hashtable	AsDict()
    {
        String[] fields = J_IIF.sInkCols;
        Hashtable ht = new Hashtable( 8 );
        synchronized( ht )
        {
            if( iSepName != null ) ht.put( fields[2], iSepName );
            if( iColorName != null ) ht.put( fields[3], iColorName );
            if( iColorType != null ) ht.put( fields[4], iColorType );
            if( iColorBook != null ) ht.put( fields[5], iColorBook );
            if( iColorBookEntry != null ) ht.put( fields[6], iColorBookEntry );
            if( iColorsRGB != null ) ht.put( fields[7], iColorsRGB );         
            if( iColorsCMYK != null ) ht.put( fields[8], iColorsCMYK );                 
            if( iScreeningType != null ) ht.put( fields[9], iScreeningType );          
            if( iScreeningFamily != null ) ht.put( fields[10], iScreeningFamily );       
            if( iSpotFunction != null ) ht.put( fields[11], iSpotFunction );    
            if( this.isValidAngle() )        ht.put( fields[12], new Double(iAngle) );       
            if( this.isValidFrequency() )    ht.put( fields[13], new Double(iFrequency) );            
            if( iPrintingMethod != null ) ht.put( fields[14], iPrintingMethod );    
        }
        return( ht );
    }

    /**
     * The order here is version, separation name, flags, then the remaining fields, and BG_UnPack
     * reads in exactly this order. The version written is always 2. Angle and frequency go out as
     * raw doubles, unset values included.
     */
    public final void BG_Pack( BG_IOutputStream pDest ) throws IOException
    {
        pDest.WriteObject( sVersion2 );
        pDest.WriteObject( iSepName );
        pDest.PushBG_TInt32( iDirtyFlags );

        pDest.WriteObject( iColorName );
        pDest.WriteObject( iColorType );
        pDest.WriteObject( iColorBook );
        pDest.WriteObject( iColorBookEntry );
        pDest.WriteObject( iColorsRGB );
        pDest.WriteObject( iColorsCMYK );
        pDest.WriteObject( iScreeningType );

        pDest.WriteObject( iScreeningFamily );
        pDest.WriteObject( iSpotFunction );
        pDest.PushBG_TDouble( iAngle );
        pDest.PushBG_TDouble( iFrequency );
        pDest.WriteObject( iPrintingMethod );
    }

    public final void BG_UnPack( BG_IInputStream pSrc ) throws IOException
    {
        // Assumes version 0 until the first object shows a version tag.
        Short    version = J_TInkWrapper.sVersion0;
        // Version 0 streams start directly with the separation name.
        Object       ver = pSrc.ReadObject();
        // Version 0 streams carry no tag, so a leading String is already the separation name.
        if( ver instanceof String )
            iSepName  = (String)ver;
        else
        {
	        version = (Short)ver;
	        iSepName = (String)  pSrc.ReadObject();
        }

        // The stored mask replaces any pending changes this object had.
        iDirtyFlags = pSrc.PullBG_TInt32();

        iColorName = (String)  pSrc.ReadObject();
        iColorType = (String)  pSrc.ReadObject();
        iColorBook = (String)  pSrc.ReadObject();
        iColorBookEntry = (String)  pSrc.ReadObject();
        iColorsRGB = (String)  pSrc.ReadObject();
        // Version 0 streams have no CMYK field. It is set to "" rather than null, so AsDict still
        // exports it.
        if (!version.equals(J_TInkWrapper.sVersion0))
            iColorsCMYK = (String)  pSrc.ReadObject();
        else
            iColorsCMYK = "";
        iScreeningType = (String)  pSrc.ReadObject();
        iScreeningFamily = (String)  pSrc.ReadObject();
        iSpotFunction = (String)  pSrc.ReadObject();
        iAngle = pSrc.PullBG_TDouble();
        iFrequency = pSrc.PullBG_TDouble();

        // Before version 2 there is no printing method, and the field keeps whatever value it had
        // before this call.
        if (version.intValue()>=sVersion2.intValue())
        {
            iPrintingMethod = (String)  pSrc.ReadObject();
        }
    }
    /**
     * Same field order as BG_Pack, but the flags go out as an Integer and an unset angle or
     * frequency as BG_TAnyNull, which BG_ReadFrom skips.
     */
    public void BG_WriteTo( PrintWriter pDest ) throws IOException
    {
        BG_THumanReadableOutputStream writer = new BG_THumanReadableOutputStream( pDest );

        writer.WriteObject( sVersion2 );
        writer.WriteObject( iSepName );

        writer.WriteObject( new Integer( iDirtyFlags ) );
        writer.WriteObject( iColorName );
        writer.WriteObject( iColorType );
        writer.WriteObject( iColorBook );
        writer.WriteObject( iColorBookEntry );
        writer.WriteObject( iColorsRGB );
        writer.WriteObject( iColorsCMYK );
        writer.WriteObject( iScreeningType );

        writer.WriteObject( iScreeningFamily );
        writer.WriteObject( iSpotFunction );
        if( this.isValidAngle() ) writer.WriteObject( new Double( iAngle ) );
        else                      writer.WriteObject( BG_TAnyNull.sInstance );

        if( this.isValidFrequency() ) writer.WriteObject( new Double( iFrequency ) );
        else                          writer.WriteObject( BG_TAnyNull.sInstance );

        writer.WriteObject( iPrintingMethod );
    }

    public void BG_ReadFrom( StreamTokenizer pSrc ) throws IOException, BG_EHRSyntaxError
    {
        BG_THumanReadableInputStream reader = new BG_THumanReadableInputStream( pSrc );

        Object obj;
        // The version is read and discarded, so the version 2 field order of BG_WriteTo is
        // assumed.
        obj = reader.ReadObject(); //Version

        obj = reader.ReadObject(); //sepName
        iSepName = (String)obj;

        obj = reader.ReadObject(); //Flags
        iDirtyFlags = ((Number)obj).intValue();

        obj = reader.ReadObject(); //ColorName
        iColorName = (String)obj;

        obj = reader.ReadObject(); //ColorType
        iColorType = (String)obj;

        obj = reader.ReadObject(); //ColorBook
        iColorBook = (String)obj;

        obj = reader.ReadObject(); //ColorBookEntry
        iColorBookEntry = (String)obj;

        obj = reader.ReadObject(); //ColorsRGB
        iColorsRGB = (String)obj;

        obj = reader.ReadObject(); //ColorsCMYK
        iColorsCMYK = (String)obj;

        obj = reader.ReadObject(); //iScreeningType 
        iScreeningType = (String)obj;

        obj = reader.ReadObject(); //iScreeningFamily
        iScreeningFamily = (String)obj;

        obj = reader.ReadObject(); //iSpotFunction
        iSpotFunction = (String)obj;

        obj = reader.ReadObject();  //iAngle
        // A non-Double, such as the null marker written for an unset angle, leaves iAngle as it
        // was. A freshly built object therefore stays unset.
        if( obj instanceof Double ) iAngle = ((Double)obj).doubleValue();

        obj = reader.ReadObject();  //iFrequency
        // Like the angle, a non-Double leaves iFrequency unchanged.
        if( obj instanceof Double ) iFrequency = ((Double)obj).doubleValue();

        obj = reader.ReadObject();   //iPrintingMethod
        iPrintingMethod = (String)obj;
    }

    /**
     * Writes one labelled field per line, each after the writer's indent string. Unlike
     * BG_WriteTo, angle and frequency are written as Doubles even when unset, so they show as
     * negative infinity.
     */
    public void BG_WriteToBeautified( PrintWriter pDest ) throws IOException
    {
        BG_THumanReadableOutputStream writer = new BG_THumanReadableOutputStream( pDest );
        String indentStr = writer.IndentString();

        writer.WriteRawln( "" );
        writer.WriteRaw( indentStr );
        writer.WriteRaw( "[ Version ] = " );
        writer.WriteObject( sVersion2, true );

        writer.WriteRaw( indentStr );
        writer.WriteRaw( "[ SepName ] = " );
        writer.WriteObject( iSepName, true );

        writer.WriteRaw( indentStr );
        writer.WriteRaw( "[ DirtyFlags ] = " );
        writer.WriteObject( new Integer( iDirtyFlags ), true );

        writer.WriteRaw( indentStr );
        writer.WriteRaw( "[ ColorName ] = " );
        writer.WriteObject( iColorName, true );

        writer.WriteRaw( indentStr );
        writer.WriteRaw( "[ ColorType ] = " );
        writer.WriteObject( iColorType, true );

        writer.WriteRaw( indentStr );
        writer.WriteRaw( "[ ColorBook ] = " );
        writer.WriteObject( iColorBook, true );

        writer.WriteRaw( indentStr );
        writer.WriteRaw( "[ ColorBookEntry ] = " );
        writer.WriteObject( iColorBookEntry, true );

        writer.WriteRaw( indentStr );
        writer.WriteRaw( "[ ColorsRGB ] = " );
        writer.WriteObject( iColorsRGB, true );

        writer.WriteRaw( indentStr );
        writer.WriteRaw( "[ ScreeningType ] = " );
        writer.WriteObject( iScreeningType, true );

        writer.WriteRaw( indentStr );
        writer.WriteRaw( "[ ScreeningFamily ] = " );
        writer.WriteObject( iScreeningFamily, true );

        writer.WriteRaw( indentStr );
        writer.WriteRaw( "[ SpotFunction ] = " );
        writer.WriteObject( iSpotFunction, true );

        writer.WriteRaw( indentStr );
        writer.WriteRaw( "[ Angle ] = " );
        writer.WriteObject( new Double( iAngle ), true );

        writer.WriteRaw( indentStr );
        writer.WriteRaw( "[ Frequency ] = " );
        writer.WriteObject( new Double( iFrequency ), true );

        writer.WriteRaw( indentStr );
        writer.WriteRaw( "[ PrintingMethod ] = " );
        writer.WriteObject( iPrintingMethod, true );
    }

    /**
     * Null stays null and "" becomes null. A negative length means no limit, otherwise the value
     * is cut to at most pNChars. For example, "Process Cyan" with 7 gives "Process". A value
     * exactly pNChars long reaches substring and comes back whole, and pNChars 0 gives "".
     */
    private static final String Truncate(String pVal, int pNChars)
    {
        if (pVal==null)
            return pVal;
        else if  (pVal.length()<=0)
            return null;
    
        if  (pNChars<0)
            return pVal;
        else if  (pVal.length() < pNChars)
            return pVal;
        
        return pVal.substring(0, pNChars);
    }
    
	/**
	 * Builds one AsDict table per ink, in array order. A null element throws NullPointerException.
	 */
	static final Vector Arr2Vec_cpp(J_TInkWrapper[] pInks)
	{
		Vector dq = new Vector( 1+pInks.length );
	
		int i, iMax = pInks.length;
		for( i=0; i<iMax; ++i )
			dq.addElement( pInks[i].AsDict() );

		return dq;
	}
}
