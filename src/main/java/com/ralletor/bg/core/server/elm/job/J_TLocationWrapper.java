/*
 * Holds a single location string for a location table row and tracks whether it changed since the
 * last ClearDirtyFlags. Equality and hashing ignore case. GetColsToUpd returns the changed column
 * for writing, BG_Pack and BG_UnPack move the location and its change bit over a versioned stream,
 * and BG_WriteTo prints it with labels. Column limits live in a static array shared by all
 * instances, installed through SetLengths.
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
import java.util.Hashtable;
import java.util.Map;

/**
	This is an glass-off of the ELM LOCATION table content.
*/

public final class J_TLocationWrapper implements BG_IPackable, BG_IHumanReadable
{
	//****************************************************************************
	//**
	//**	Constants & Enums
	//**
	//****************************************************************************

	private static final Short sVersion1 = Short.valueOf ( (short)1 );

	//****************************************************************************
	//**
	//**	Data Members
	//**
	//****************************************************************************
	/** Maximal lengths of columns. */
	private static int[] sLengths = new int [J_IIF.sLocationCols.length];
	/**
	 * Every limit starts at -1 ("not set") until SetLengths installs the array.
	 */
	static
	{
		for ( int i = 0; i < sLengths.length; i++ )
		{
			sLengths [i] = -1; // -1 => not set yet
		}
	}


	/**
	 * Stores the caller's array reference for all instances; index 0 is the location column.
	 */
	static void SetLengths ( int[] aLengths )
	{
		sLengths = aLengths;
	}

	// Change Flags
	private static final int sFLocation	= 1 << 0;

	// Matching members in table => please keep order of declarations as in table
	private String						iLocation;

	/**
	 * Holds sFLocation once setLocation has run, until ClearDirtyFlags or BG_UnPack overwrites it.
	 */
	private int								iDirtyFlags = 0;

	//****************************************************************************
	//**
	//**	Operators
	//**
	//****************************************************************************

	public boolean equals ( Object aObj )
	{
		// Compares locations ignoring case, so "Hall" equals "HALL". A wrapper without a location
		// is never equal to anything, not even to itself.
		boolean lEq = false;

		if ( aObj != null && aObj instanceof J_TLocationWrapper )
		{
			final J_TLocationWrapper location = (J_TLocationWrapper) aObj;

			if ( ( iLocation != null ) )
			{
				lEq = ( iLocation.equalsIgnoreCase ( location.getLocation() ) );
			}
		}

		return lEq;
	}

	/**
	 * Folds each character through upper and then lower case, so strings that are equal ignoring
	 * case hash alike. For example, "Ab" and "aB" both give 31*97+98 = 3105.
	 */
	public int hashCode()
	{
		// Consistent with the case-insensitive comparison in equals.
		int lHash = 0;

		if ( iLocation != null )
		{
			for ( int i = 0; i < iLocation.length(); i++ )
			{
				lHash = 31 * lHash + Character.toLowerCase ( Character.toUpperCase ( iLocation.charAt ( i ) ) );
			}
		}

		return lHash;
	}

	//****************************************************************************
	//**
	//**	Data Access
	//**
	//****************************************************************************

	public String getLocation()
	{
		return iLocation;
	}

	/**
	 * The location is stored as given, without trimming or truncation. aLocation must be non-null,
	 * because trim() is called on it.
	 */
	public void setLocation ( String aLocation )
	{
		if ( aLocation.trim().length() > sLengths [0] )
		{
		}
		iLocation = aLocation;
		iDirtyFlags |= sFLocation;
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
	 * Keys the map by the location column name taken directly from the column array. Returns null
	 * when the location was not changed.
	 */
	Map<String,Object> GetColsToUpd()
	{
		Map<String,Object>	lColsToUpd = new Hashtable<String,Object> ( 5 );

		if ( IsDirty ( sFLocation ) )
		{
			lColsToUpd.put ( J_IIF.sLocationCols [0], iLocation );
		}

		if ( lColsToUpd.size() <= 0 )
		{
			lColsToUpd = null;
		}

		return lColsToUpd;
	}

	//****************************************************************************
	//**
	//**	BG_IPackable Interface
	//**
	//****************************************************************************

	public final void BG_Pack ( BG_IOutputStream aStream ) throws IOException
	{
		// BG_UnPack reads these three items back in this order: version marker, change bits,
		// location.
		aStream.WriteObject ( sVersion1 );
		aStream.PushBG_TInt32 ( iDirtyFlags );
		aStream.WriteObject ( iLocation );
	}

	/**
	 * The leading marker must be a Short; it is read and cast, but the fields are read the same
	 * way whatever its value.
	 */
	public final void BG_UnPack ( BG_IInputStream aStream ) throws IOException
	{
		final Object lObj = aStream.ReadObject();

		Short lVersion = (Short) lObj;

		iDirtyFlags = aStream.PullBG_TInt32();
		iLocation = (String) aStream.ReadObject();
	}

	//****************************************************************************
	//**
	//**	BG_IHumanReadable Implementation
	//**
	//****************************************************************************

	public void BG_WriteTo ( PrintWriter aStream ) throws IOException
	{
		// Uses the string returned by IncrementIndent as the prefix of each labelled line, and
		// calls DecrementIndent at the end to restore the stream's indent.
		final BG_THumanReadableOutputStream lHRStream = new BG_THumanReadableOutputStream ( aStream );
		final String lIndentString = lHRStream.IncrementIndent();
		lHRStream.WriteRawln ( "" );
		lHRStream.WriteRaw ( lIndentString );
		lHRStream.WriteRaw ( "[ Version ] = " );
		lHRStream.WriteObject ( sVersion1 );
		lHRStream.WriteRaw ( lIndentString );
		lHRStream.WriteRaw ( "[ DirtyFlags ] = " );
		lHRStream.WriteObject ( Integer.valueOf ( iDirtyFlags ) );
		lHRStream.WriteRaw ( lIndentString );
		lHRStream.WriteRaw ( "[ Location ] = " );
		lHRStream.WriteObject ( iLocation );
		lHRStream.DecrementIndent();
	}

	public void BG_ReadFrom ( StreamTokenizer aStream ) throws IOException, BG_EHRSyntaxError
	{
		new BG_THumanReadableInputStream ( aStream );
	}
}
