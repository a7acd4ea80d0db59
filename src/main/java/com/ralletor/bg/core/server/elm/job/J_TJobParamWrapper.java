/*
 * Holds one job parameter row (name, value, type, task name, job id, creation date, database id)
 * and tracks which columns changed since the last ClearDirtyFlags. Setters trim and truncate
 * strings to column lengths held in a static array shared by all instances, and each setter sets a
 * change bit. GetColsToUpd turns those bits into a column-name-to-value map. BG_Pack and BG_UnPack
 * carry the row, including its change bits, over a versioned stream. A static helper collects
 * barcode attributes from a DOM tree into a hashtable.
 */
package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
	This is an glass-off of the ELM JOBPARAM table content.
*/

public final class J_TJobParamWrapper implements Cloneable, BG_IPackable, BG_IHumanReadable
{
	//****************************************************************************
	//**
	//**	Constants & Enums
	//**
	//****************************************************************************

	private static final String sBarCodeName = "BarCode";
	/**
	 * Parameters whose name starts with this prefix are recognised by isStepRepeat.
	 */
	public static final String	sStepRepeatPrefix = "steprepeat.";
	public static final String	sJDFSNPrefix = "jdfsmartname.";

	/**
	 * Version markers for the packed form: BG_Pack always writes version 3, while BG_UnPack still
	 * reads versions 1 and 2.
	 */
	private static final Short sVersion1 = Short.valueOf ( (short)1 );
	private static final Short sVersion2 = Short.valueOf ( (short)2 );
	private static final Short sVersion3 = Short.valueOf ( (short)3 );

	/**
	 * Values of the type column: user parameters by default, and system parameters such as the
	 * barcode parameter.
	 */
	public static final String sUsr = "U";
	public static final String sSys	= "S";

	//****************************************************************************
	//**
	//**	Data Members
	//**
	//****************************************************************************
	/** Maximal lengths of columns. */
	private static int[] sLengths = new int [J_IIF.sJobParamCols.length];
	/**
	 * Until SetLengths installs real limits, every entry is -1, which makes Truncate leave strings
	 * unchanged.
	 */
	static
	{
		for ( int i = 0; i < sLengths.length; i++ )
		{
			sLengths [i] = -1; // -1 => not set yet
		}
	}

	/**
	 * Replaces the shared array by reference, so the limits apply to every instance at once. Index
	 * 0 is job id, 1 name, 2 type, 3 task name and 4 value, matching the indices GetColsToUpd
	 * passes to the column-name lookup.
	 */
	static void SetLengths ( int[] aLengths )
	{
		sLengths = aLengths;
	}

	// Change Flags
	private static final int sFName			= 1 << 0;
	/**
	 * One bit per column. Each setter ORs in its bit, so a setter that was called again still
	 * leaves a single bit set.
	 */
	private static final int sFValue		= 1 << 1;
	private static final int sFJID			= 1 << 2;
	private static final int sFCreated	= 1 << 3;
	private static final int sFType		= 1 << 4;
	private static final int sFTaskName	= 1 << 5;
	// Matching members in table => please keep order of declarations as in table

	private Long							iID;
	
	/**
	 * Several parameters may share a name when their type or task name differs, so the name alone
	 * does not identify a row.
	 */
	private String					iName;
	private String					iValue;
	private String					iTaskName;
	
	private String					iJID;
	private Date						iCreated;
	private String					iType = sUsr;

	/**
	 * Bit set of the sF* flags for columns changed since creation, unpacking or the last
	 * ClearDirtyFlags.
	 */
	private int							iDirtyFlags = 0;

	//****************************************************************************
	//**
	//**	Operators
	//**
	//****************************************************************************

	public boolean equals ( Object aObj )
	{
		// Two parameters are equal when their database ids match. When both have no id yet, only
		// the same instance counts as equal. When only one of them has an id, they are never
		// equal.
		boolean lEq = false;

		if ( aObj != null && aObj instanceof J_TJobParamWrapper )
		{
			final J_TJobParamWrapper param = (J_TJobParamWrapper) aObj;

			if ( iID != null )
			{
				lEq = ( iID.equals ( param.getID() ) );
			}
			else if ( param.getID() == null )
			{
				// both IDs null => hard compare of handles
				lEq = ( this == aObj );
			}
		}

		return lEq;
	}

	/**
	 * An id-less instance hashes by identity, so the hash changes once setID gives it an id.
	 * Re-insert it into hash-based collections after that.
	 */
	public int hashCode()
	{
		// Consistent with equals: based on the ID, or on identity when there is no ID.
		return ( iID != null ) ? iID.hashCode() : System.identityHashCode ( this );
	}

	/**
	 * A shallow copy: the strings, the Date and the Long are shared with the original. The change
	 * bits are copied as well.
	 */
	public Object clone()
	{
		Object lObj = null;
		try
		{
			lObj = super.clone();
		}
		catch ( CloneNotSupportedException lExc )
		{
			lExc.printStackTrace();
		}
		return lObj;
	}

	//****************************************************************************
	//**
	//**	Data Access
	//**
	//****************************************************************************

	/** Note: JobParameters with same Name but different Types/Tasks can appear twice */

	public String getName()
	{
		return iName;
	}

	public String getValue()
	{
		return iValue;
	}

	public String getType()
	{
		return iType;
	}

	public String getTaskName()
	{
		return iTaskName;
	}

	public String getJID()
	{
		return iJID;
	}

	public Number getID()
	{
		return iID;
	}

	public Date getCreated()
	{
		return iCreated;
	}

	/**
	 * True only when the name is exactly "BarCode" and the type is the system type; both
	 * comparisons are case-sensitive.
	 */
	public boolean isBarCode()
	{
		return sBarCodeName.equals ( iName ) && sSys.equals ( iType );
	}

	/**
	 * Strips everything up to and including a leading "?>" XML declaration end, then trims. For
	 * example, a value of "<?xml version='1.0'?> <Barcode/>" gives "<Barcode/>". Returns "" when
	 * this is not the barcode parameter or has no value.
	 */
	public String getXml()
	{
		String lXml = null;
		if ( isBarCode() && iValue != null )
		{
			final int lIdx = iValue.indexOf ( "?>" );
			lXml = ( lIdx < 0 ? iValue : iValue.substring ( lIdx + 2 ).trim() );
		}

		return lXml != null ? lXml : "";
	}

	public boolean isStepRepeat()
	{
		return iName != null && iName.startsWith ( sStepRepeatPrefix );
	}

	public boolean isJDFSmartName()
	{
		return ( iName != null ) && iName.startsWith ( sJDFSNPrefix );
	}

	/**	To check whether two instances have different value, type or task name.
		<br>Note: a null parameter is always considered different.
	 */

	boolean IsContentDiff ( J_TJobParamWrapper aParam )
	{
		// Compares value, then type, then task name, and stops at the first difference. Name, job
		// id, date and id are ignored. Two nulls in the same field count as equal.
		boolean lDiff = false;
		if ( aParam == null )
		{
			lDiff = true;
		}
		else
		{
			// check value
			if ( iValue != null )
			{
				lDiff = !iValue.equals ( aParam.iValue );
			}
			else if ( aParam.iValue != null )
			{
				lDiff = true;
			}

			if ( !lDiff )
			{
				// check type
				if ( iType != null )
				{
					lDiff = !iType.equals ( aParam.iType );
				}
				else if ( aParam.iType != null )
				{
					lDiff = true;
				}

				if ( !lDiff )
				{
					// check taskname
					if ( iTaskName != null )
					{
						lDiff = !iTaskName.equals ( aParam.iTaskName );
					}
					else if ( aParam.iTaskName != null )
					{
						lDiff = true;
					}
				}
			}
		}

		return lDiff;
	}

	/**
	 * Does not set a change bit, because the id is not among the columns GetColsToUpd writes.
	 */
	void setID ( Long aID )
	{
		iID = aID;
	}

	/**
	 * Widens any other Number to a Long, so an Integer 5 is stored as 5L and equals compares Long
	 * to Long. aID must be non-null.
	 */
	void setID ( Number aID )
	{
		if ( aID instanceof Long )
		{
			iID = (Long) aID;
		}
		else
		{
			iID = aID.longValue();
		}
	}

	/**
	 * Trims before truncating, so surrounding spaces do not use up the column length. A name
	 * containing '=' raises IllegalArgumentException, and the change bit is then not set.
	 */
	public void setName ( String aName )
	{
		iName = Truncate ( aName != null ? aName.trim() : aName, sLengths [1] );
		if ( iName != null )
		{
			// check for forbidden character
			int lIdx = iName.indexOf ( '=' );
			if ( lIdx >= 0 )
			{
				throw new IllegalArgumentException ( "Certain characters in name for Job Parameter not supported:(" + lIdx + ") " + aName );
			}
		}
		iDirtyFlags |= sFName;
	}

	/**
	 * Unlike setType and setTaskName, the value is trimmed before it is truncated to its column
	 * length.
	 */
	public void setValue ( String aValue )
	{
		aValue = aValue != null ? aValue.trim() : aValue;

		iValue = Truncate ( aValue, sLengths [4] );

		iDirtyFlags |= sFValue;
	}

	public void setType ( String aType )
	{
		iType = Truncate ( aType, sLengths [2] );
		iDirtyFlags |= sFType;
	}

	public void setTaskName ( String aTaskName )
	{
		iTaskName = Truncate ( aTaskName, sLengths [3] );
		iDirtyFlags |= sFTaskName;
	}

	public void setJID ( String aJID )
	{
		iJID = Truncate ( aJID, sLengths [0] );
		iDirtyFlags |= sFJID;
	}

	public void setCreated ( Date aCreated )
	{
		iCreated = aCreated;
		iDirtyFlags |= sFCreated;
	}

	private boolean IsDirty ( int aFlag )
	{
		return ( ( iDirtyFlags & aFlag ) != 0 );
	}

	void ClearDirtyFlags()
	{
		iDirtyFlags = 0;
	}

	/**
	 * Maps table column names to values, but only for columns that are both marked changed and
	 * non-null. A column set back to null is therefore left out. Returns null rather than an empty
	 * map when there is nothing to write.
	 */
	Map<String,Object> GetColsToUpd()
	{
		Map<String,Object>	lColsToUpd = new HashMap<String,Object> ( 5 );

		if ( IsDirty ( sFName ) && iName != null )
		{
			lColsToUpd.put ( J_TProxy.JobParamColumnName ( (short) 1 ), iName );
		}
		if ( IsDirty ( sFType ) && iType != null )
		{
			lColsToUpd.put ( J_TProxy.JobParamColumnName ( (short) 2 ), iType );
		}
		if ( IsDirty ( sFTaskName ) && iTaskName != null )
		{
			lColsToUpd.put ( J_TProxy.JobParamColumnName ( (short) 3 ), iTaskName );
		}
		if ( IsDirty ( sFValue ) && iValue != null )
		{
			lColsToUpd.put ( J_TProxy.JobParamColumnName ( (short) 4 ), iValue );
		}
		if ( IsDirty ( sFJID ) && iJID != null )
		{
			lColsToUpd.put ( J_TProxy.JobParamColumnName ( (short) 0 ), iJID );
		}
		if ( IsDirty ( sFCreated ) && iCreated != null )
		{
			lColsToUpd.put ( J_TProxy.JobParamColumnName ( (short) 5 ), iCreated );
		}

		if ( lColsToUpd.size() <= 0 )
		{
			lColsToUpd = null;
		}

		return lColsToUpd;
	}

	/**
	 * The element order here (name, type, task name, value, job id, created, id) differs from the
	 * column-index order used by GetColsToUpd. Callers rely on these positions.
	 */
	Vector AsArray()
	{
		final Vector lArray = new Vector ( 5 );
		synchronized ( lArray )
		{
			lArray.addElement ( ( iName ) );
			lArray.addElement ( ( iType ) );
			lArray.addElement ( ( iTaskName ) );
			lArray.addElement ( ( iValue ) );
			lArray.addElement ( ( iJID ) );
			lArray.addElement ( ( iCreated ) );
			lArray.addElement ( ( iID ) );
		}

		return lArray;
	}

	//****************************************************************************
	//**
	//**	BG_IPackable Interface
	//**
	//****************************************************************************

	public final void BG_Pack ( BG_IOutputStream aStream ) throws IOException
	{
		// The version marker must come first and the change bits must follow the name, because
		// BG_UnPack reads the fields back in exactly this order.
		aStream.WriteObject ( sVersion3 );
		aStream.WriteObject ( iName );
		aStream.PushBG_TInt32 ( iDirtyFlags );
		aStream.WriteObject ( iType );
		aStream.WriteObject ( iTaskName );
		aStream.WriteObject ( iValue );
		aStream.WriteObject ( iJID );
		aStream.WriteObject ( iCreated );
		aStream.WriteObject ( iID );
	}

	/**
	 * Data without a marker starts directly with the name String and is treated as version 1,
	 * which stores no id. Version 2 ids may be any Number and are widened to a Long; version 3 ids
	 * are read as a Long.
	 */
	public final void BG_UnPack ( BG_IInputStream aStream ) throws IOException
	{
		final Object lObj = aStream.ReadObject();

		Short lVersion = sVersion1;

		if ( lObj instanceof String )
		{
			// old data
			iName = (String) lObj;
		}
		else
		{
			lVersion = (Short) lObj;
			iName = (String) aStream.ReadObject();
		}

		iDirtyFlags = aStream.PullBG_TInt32();
		iType = (String) aStream.ReadObject();
		iTaskName = (String) aStream.ReadObject();
		iValue = (String) aStream.ReadObject();
		iJID = (String) aStream.ReadObject();
		iCreated = (Date) aStream.ReadObject();

		if ( lVersion.equals ( sVersion3 ) )
		{
			iID = (Long) aStream.ReadObject();
		}
		else if ( lVersion.equals ( sVersion2 ) )
		{
			iID = Long.valueOf ( ( (Number) aStream.ReadObject() ).longValue() );
		}
	}

	//****************************************************************************
	//**
	//**	BG_IHumanReadable Implementation
	//**
	//****************************************************************************

	public void BG_WriteTo ( PrintWriter aStream ) throws IOException
	{
		// Writes one labelled line per field after a leading blank line. The change bits are
		// written as an integer.
		final BG_THumanReadableOutputStream lHRStream = new BG_THumanReadableOutputStream ( aStream );
		final String lIndentString = lHRStream.IndentString();
		lHRStream.WriteRawln ( "" );
		lHRStream.WriteRaw ( lIndentString );
		lHRStream.WriteRaw ( "[ Name ] = " );
		lHRStream.WriteObject ( iName );
		lHRStream.WriteRaw ( lIndentString );
		lHRStream.WriteRaw ( "[ DirtyFlags ] = " );
		lHRStream.WriteObject ( Integer.valueOf ( iDirtyFlags ) );
		lHRStream.WriteRaw ( lIndentString );
		lHRStream.WriteRaw ( "[ Type ] = " );
		lHRStream.WriteObject ( iType );
		lHRStream.WriteRaw ( lIndentString );
		lHRStream.WriteRaw ( "[ TaskName ] = " );
		lHRStream.WriteObject ( iTaskName );
		lHRStream.WriteRaw ( lIndentString );
		lHRStream.WriteRaw ( "[ Value ] = " );
		lHRStream.WriteObject ( iValue );
		lHRStream.WriteRaw ( lIndentString );
		lHRStream.WriteRaw ( "[ JID ] = " );
		lHRStream.WriteObject ( iJID );
		lHRStream.WriteRaw ( lIndentString );
		lHRStream.WriteRaw ( "[ Created ] = " );
		lHRStream.WriteObject ( iCreated );
		lHRStream.WriteRaw ( lIndentString );
		lHRStream.WriteRaw ( "[ ID ] = " );
		lHRStream.WriteObject ( iID );
	}

	/**
	 * Builds a human-readable input stream over the tokenizer but assigns no fields.
	 */
	public void BG_ReadFrom ( StreamTokenizer aStream ) throws IOException, BG_EHRSyntaxError
	{
		new BG_THumanReadableInputStream ( aStream );
	}

	//****************************************************************************
	//**
	//**	Private Methods
	//**
	//****************************************************************************

	private static final String Truncate ( final String aString, final int aMaxLen )
	{
		// Null strings and a negative limit pass through unchanged. Otherwise a string is cut to
		// at most aMaxLen characters: with a limit of 8, a 10-character string keeps its first 8.
		String lNewStr = aString;

		if ( aString != null && aMaxLen >= 0 )
		{
			if ( aString.length() >= aMaxLen )
			{
				lNewStr = aString.substring ( 0, aMaxLen );
			}
		}
		return lNewStr;
	}

	/**
	 * Starts the walk at the document's root element and returns the collected attributes, an
	 * empty table when none match.
	 */
	public static Hashtable<String,Object> XML2BarcodeHash ( Document aXmlTree )
	{
		// fill in barcode parameter
		Hashtable<String,Object> ht = new Hashtable<String,Object>(4);
		SearchBarcode ( ht, aXmlTree.getDocumentElement() );
		return ht;
	}

	private static void SearchBarcode ( Hashtable<String,Object> aVector, Element aElem )
	{
		if ( aElem.getTagName().endsWith ( "BarcodeParam" ) )
		{
			final NamedNodeMap attributes = aElem.getAttributes();
			if ( attributes != null )
			{
			  for ( int i=0; i<attributes.getLength(); i++)
			  {
				  Attr a = (Attr) attributes.item(i);
				  if (a instanceof Attr)
				  {
					  String lValue = a.getValue();

						if ( !lValue.startsWith ( "http://" ) )
						{
							String lN = a.getName();
							final int pos = lN.indexOf ( ':' );

							if ( pos > 0 )
							{
								lN = lN.substring ( pos + 1 );
							}
							aVector.put ( lN, lValue );
						}
					}
				}
			}
		}

		// recursive search
		for ( Node lCh = aElem.getFirstChild(); lCh != null; lCh = lCh.getNextSibling() )
		{
			if ( lCh.getNodeType() == Node.ELEMENT_NODE )
			{
				SearchBarcode( aVector, (Element) lCh );
			}
		}
	}
}
