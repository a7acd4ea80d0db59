/*
 * Holds one order row (order id, name, creation and due dates, description, customer id and name),
 * with a change bit per column set by each setter. String setters truncate to column lengths held
 * in a static array shared by all instances. GetColsToUpd maps the changed columns to values for
 * writing. BG_Pack and BG_UnPack carry the fields and change bits in a fixed order with no version
 * marker, so both sides must keep that order in step.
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
import java.util.Hashtable;

/**
	This is an glass-off of the ELM ORDERS table content.
*/

public final class J_TOrderWrapper implements BG_IPackable, BG_IHumanReadable
{
	//****************************************************************************
	//**
	//**	Data Members
	//**
	//****************************************************************************
	/** Maximal lengths of columns. */
	private static int[] sLengths = new int [J_IIF.sOrdCols.length];
	/**
	 * Until SetLengths installs real limits, every entry is -1, which makes Truncate leave strings
	 * unchanged.
	 */
	static
	{
		for ( int i = 0; i < sLengths.length; i++ )
		{
			sLengths[i] = -1; // -1 => not set yet
		}
	}


	/**
	 * Shared by all instances. The indices used are 0 order id, 1 name, 2 description, 5 customer
	 * id and 6 customer name. The date columns 3 and 4 are never truncated.
	 */
	static void SetLengths ( int[] aLengths )
	{
		sLengths = aLengths;
	}

	// Change Flags
	private static final int	sFOrderId				= 1 << 0;
	/**
	 * One bit per column. The bit positions follow declaration order, not the column indices that
	 * GetColsToUpd passes to the column-name lookup.
	 */
	private static final int	sFName					= 1 << 1;
	private static final int	sFCreationDate	= 1 << 2;
	private static final int	sFDueDate				= 1 << 3;
	private static final int	sFDescription		= 1 << 4;
	private static final int	sFCustomerId		= 1 << 5;
	private static final int	sFCustomerName	= 1 << 6;

	// Matching members in table => please keep order of declarations as in table
	private String	iOrderId;
	/**
	 * The order id alone decides equality and hashing.
	 */
	private String	iName;
	private Date		iCreationDate;
	private Date		iDueDate;
	/**
	 * Starts as "" rather than null, so an order whose description was never set packs and prints
	 * an empty string.
	 */
	private String	iDescription = "";
	private String	iCustomerId;
	private String	iCustomerName;

	private int			iDirtyFlags = 0;

	//****************************************************************************
	//**
	//**	Operators
	//**
	//****************************************************************************

	public boolean equals ( Object aObj )
	{
		// Equal only when this order id is non-null and matches the other wrapper's order id
		// exactly. A wrapper without an id is never equal to anything.
		boolean lEq = false;

		if ( iOrderId != null && aObj != null && aObj instanceof J_TOrderWrapper )
		{
			lEq = iOrderId.equals ( ( (J_TOrderWrapper) aObj ).getOrderId() );
		}

		return lEq;
	}

	/**
	 * 0 for a missing id, which keeps the hash in line with equals.
	 */
	public int hashCode()
	{
		return ( iOrderId == null ) ? 0 : iOrderId.hashCode();
	}

	//****************************************************************************
	//**
	//**	Data Access
	//**
	//****************************************************************************

	public String getOrderId()
	{
		return iOrderId;
	}

	public String getName()
	{
		return iName;
	}

	public Date getCreationDate()
	{
		return iCreationDate;
	}

	public Date getDueDate()
	{
		return iDueDate;
	}

	public String getDescription()
	{
		return iDescription;
	}

	public String getCustomerID()
	{
		return iCustomerId;
	}

	public String getCustomerName()
	{
		return iCustomerName;
	}

	/**
	 * Changing the order id also changes equals and hashCode, so re-insert the wrapper into
	 * hash-based collections after calling this.
	 */
	public void setOrderId ( String aOrderId )
	{
		iOrderId = Truncate ( aOrderId, sLengths[0] );
		iDirtyFlags |= sFOrderId;
	}

	public void setName ( String aName )
	{
		iName = Truncate ( aName, sLengths[1] );
		iDirtyFlags |= sFName;
	}

	/**
	 * Truncated with the length at index 2, the same index GetColsToUpd uses for the description
	 * column.
	 */
	public void setDescription ( String aDescription )
	{
		iDescription = Truncate ( aDescription, sLengths[2] );
		iDirtyFlags |= sFDescription;
	}

	public void setCreationDate ( Date aCreationDate )
	{
		iCreationDate = aCreationDate;
		iDirtyFlags |= sFCreationDate;
	}

	public void setDueDate ( Date aDueDate )
	{
		iDueDate = aDueDate;
		iDirtyFlags |= sFDueDate;
	}

	public void setCustomerID ( String aCustomerID )
	{
		iCustomerId = Truncate ( aCustomerID, sLengths[5] );
		iDirtyFlags |= sFCustomerId;
	}

	public void setCustomerName ( String aCustomerName )
	{
		iCustomerName = Truncate ( aCustomerName, sLengths[6] );
		iDirtyFlags |= sFCustomerName;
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
	 * Unlike the job-parameter wrapper, this puts every changed column into the map, whatever its
	 * value. Returns null when no bit is set.
	 */
	Hashtable GetColsToUpd()
	{
		Hashtable lColsToUpd = new Hashtable ( 5 );

		if ( IsDirty ( sFOrderId ) )
		{
			lColsToUpd.put ( J_TProxy.OrdColumnName ( (short) 0 ), iOrderId );
		}
		if ( IsDirty ( sFName ) )
		{
			lColsToUpd.put ( J_TProxy.OrdColumnName ( (short) 1 ), iName );
		}
		if ( IsDirty ( sFDescription ) )
		{
			lColsToUpd.put ( J_TProxy.OrdColumnName ( (short) 2 ), iDescription );
		}
		if ( IsDirty ( sFCreationDate ) )
		{
			lColsToUpd.put ( J_TProxy.OrdColumnName ( (short) 3 ), iCreationDate );
		}
		if ( IsDirty ( sFDueDate ) )
		{
			lColsToUpd.put ( J_TProxy.OrdColumnName ( (short) 4 ), iDueDate );
		}
		if ( IsDirty ( sFCustomerId ) )
		{
			lColsToUpd.put ( J_TProxy.OrdColumnName ( (short) 5 ), iCustomerId );
		}
		if ( IsDirty ( sFCustomerName ) )
		{
			lColsToUpd.put ( J_TProxy.OrdColumnName ( (short) 6 ), iCustomerName );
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
		// The order id comes first and the change bits second. BG_UnPack must read in exactly this
		// sequence, since no version marker tells formats apart.
		aStream.WriteObject ( iOrderId );
		aStream.PushBG_TInt32 ( iDirtyFlags );
		aStream.WriteObject ( iName );
		aStream.WriteObject ( iDescription );
		aStream.WriteObject ( iCreationDate );
		aStream.WriteObject ( iDueDate );
		aStream.WriteObject ( iCustomerId );
		aStream.WriteObject ( iCustomerName );
	}

	/**
	 * Restores the change bits as packed, so columns changed before packing still appear in
	 * GetColsToUpd on the receiving side.
	 */
	public final void BG_UnPack ( BG_IInputStream aStream ) throws IOException
	{
		iOrderId = (String) aStream.ReadObject();
		iDirtyFlags = aStream.PullBG_TInt32();
		iName = (String) aStream.ReadObject();
		iDescription = (String) aStream.ReadObject();
		iCreationDate = (Date) aStream.ReadObject();
		iDueDate = (Date) aStream.ReadObject();
		iCustomerId = (String) aStream.ReadObject();
		iCustomerName = (String) aStream.ReadObject();
	}

	//****************************************************************************
	//**
	//**	BG_IHumanReadable Implementation
	//**
	//****************************************************************************

	public void BG_WriteTo ( PrintWriter aStream ) throws IOException
	{
		// Writes the values in pack order without field labels, inside one extra indent level that
		// is removed at the end.
		final BG_THumanReadableOutputStream lHRStream = new BG_THumanReadableOutputStream ( aStream );
		lHRStream.IncrementIndent();
		lHRStream.WriteObject ( iOrderId, false );
		lHRStream.WriteObject ( Integer.valueOf ( iDirtyFlags ), true );
		lHRStream.WriteObject ( iName, true );
		lHRStream.WriteObject ( iDescription, true );
		lHRStream.WriteObject ( iCreationDate, true );
		lHRStream.WriteObject ( iDueDate, true );
		lHRStream.WriteObject ( iCustomerId, true );
		lHRStream.WriteObject ( iCustomerName, true );
		lHRStream.DecrementIndent();
	}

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
}
