/*
 * Holds one order material record (ID, name, description, thickness, weight, created and modified
 * dates). A bit mask tracks which fields changed since the last clearDirtyFlags, and each setter
 * updates it only when the value really differs. getDirtyValues turns that mask into a column-name
 * map, and update copies the user-editable fields from another instance, optionally only those
 * dirty in the source. The record travels in two forms: BG_Pack and BG_UnPack write and read a
 * fixed-order binary sequence led by a version marker, while BG_WriteTo and BG_ReadFrom produce
 * and parse a tagged, human-readable text block.
 */
package com.dorviza.server.ordermaterial.clt;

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
import java.util.Map;

public class OMAT_TOrderMaterialWrapper implements Cloneable, BG_IPackable, BG_IHumanReadable
{
	private static final Short sVersion1	= (short)1;

	// Dirty flags
	private static final int sID					= 1 << 0;
	/**
	 * Each flag is one distinct bit (sID is 1, sName 2, on up to sDescription 64), so several can
	 * be OR-ed into iDirtyFlags and tested independently.
	 */
	private static final int sName					= 1 << 1;
	private static final int sThickness				= 1 << 2;
	private static final int sWeight				= 1 << 3;
	private static final int sCreated				= 1 << 4;
	private static final int sModified				= 1 << 5;
	private static final int sDescription			= 1 << 6;

	/**
	 * Bit mask of changed fields, where zero means clean. Only the setters set bits, so unpacking
	 * or parsing a record leaves the mask as it was.
	 */
	private int iDirtyFlags										= 0;

	private String iID;
	private String iName;
	private double iThickness;
	private double iWeight;
	private Date   iCreated;
	private Date   iModified;
	private String iDescription;


	public void update (final OMAT_TOrderMaterialWrapper aOrderMaterial) 
	{
		update (aOrderMaterial, false /* aUpdateOnlyDirtyFields */);
	}

	/**
	 * ID and Created are never copied. Example: with aUpdateOnlyDirtyFields true and only the
	 * source's name bit set, only the name is copied, and thickness, weight and description keep
	 * their current values.
	 */
	public void update (final OMAT_TOrderMaterialWrapper aOrderMaterial, boolean aUpdateOnlyDirtyFields) 
	{
		// Update all fields that the user can enter

		if (!aUpdateOnlyDirtyFields || aOrderMaterial.isDirty(sName)) {
			this.setName (aOrderMaterial.getName ());
		}
		if (!aUpdateOnlyDirtyFields || aOrderMaterial.isDirty(sThickness)) {
			this.setThickness (aOrderMaterial.getThickness ());
		}
		if (!aUpdateOnlyDirtyFields || aOrderMaterial.isDirty(sWeight)) {
			this.setWeight (aOrderMaterial.getWeight ());
		}
		if (!aUpdateOnlyDirtyFields || aOrderMaterial.isDirty(sDescription)) {
			this.setDescription (aOrderMaterial.getDescription ());
		}

		// Date
		if (iDirtyFlags != 0) {
			// This tests this object's own mask, not the source's. It is non-zero if any field was
			// just copied in with a new value, or if changes were made before the call; then
			// Modified becomes the current time. Otherwise Modified takes the source's value.
			this.setModified (new Date ());
		} else {
			this.setModified (aOrderMaterial.getModified ());
		}
	}

	public String getID ()
	{
		return iID;
	}
	public void setID (final String aID)
	{
		// The null-aware static helper does the comparison, so setting an equal value, including
		// null over null, leaves the field clean.
		if (!equals (iID, aID))
		{
			iID = aID;
			iDirtyFlags |= sID;
		}
	}
	public String getName ()
	{
		return iName;
	}
	public void setName (final String aName)
	{
		if (!equals (iName, aName))
		{
			iName = aName;
			iDirtyFlags |= sName;
		}
	}
	public String getDescription ()
	{
		return iDescription;
	}
	public void setDescription (final String aDescription)
	{
		if (!equals (iDescription, aDescription))
		{
			iDescription = aDescription;
			iDirtyFlags |= sDescription;
		}
	}
	public double getThickness ()
	{
		return iThickness;
	}
	public void setThickness (final double aThickness)
	{
		// Uses a plain != on doubles, so writing the same number leaves the flag clear. NaN never
		// equals itself, so writing NaN always sets the flag.
		if (iThickness != aThickness)
		{
			iThickness = aThickness;
			iDirtyFlags |= sThickness;
		}
	}
	public double getWeight ()
	{
		return iWeight;
	}
	public void setWeight (final double aWeight)
	{
		if (iWeight != aWeight)
		{
			iWeight = aWeight;
			iDirtyFlags |= sWeight;
		}
	}
	public Date getCreated ()
	{
		return iCreated;
	}
	public void setCreated (final Date aCreated)
	{
		if (!equals (iCreated, aCreated))
		{
			iCreated = aCreated;
			iDirtyFlags |= sCreated;
		}
	}
	public Date getModified ()
	{
		return iModified;
	}
	public void setModified (final Date aModified)
	{
		if (!equals (iModified, aModified))
		{
			iModified = aModified;
			iDirtyFlags |= sModified;
		}
	}


	@Override
	public Object clone ()
	{
		OMAT_TOrderMaterialWrapper lClone = null;
		try
		{
			// super.clone copies every field, including the dirty mask. The dates are mutable, so
			// each one is cloned to keep later changes to the copy from reaching this object.
			lClone = (OMAT_TOrderMaterialWrapper) super.clone ();
			if (iCreated != null)
				lClone.iCreated = (Date) iCreated.clone ();
			if (iModified != null)
				lClone.iModified = (Date) iModified.clone ();
		}
		catch (CloneNotSupportedException x)
		{
			// Will not happen
		}

		return lClone;
	}


	public void clearDirtyFlags ()
	{
		iDirtyFlags = 0;
	}

	private boolean isDirty (final int aFlag)
	{
		return (iDirtyFlags & aFlag) != 0;
	}

	public boolean isDirty ()
	{
		// All the flags sit in bits 0 to 6, so the mask is never negative, and > 0 means the same
		// as "any bit set".
		return iDirtyFlags > 0;
	}

	public Map<String,Object> getDirtyValues ()
	{
		// Only changed fields appear, each keyed by the matching OMAT_IIF column name, so a clean
		// object gives an empty map. Thickness and weight are boxed to Double.
		final HashMap<String,Object> lColumns = new HashMap<String,Object> ();
		if (isDirty(sID))
		{
			lColumns.put (OMAT_IIF.OrderMaterialCol.ID.toString (), iID);
		}
		if (isDirty(sName))
		{
			lColumns.put (OMAT_IIF.OrderMaterialCol.Name.toString (), iName);
		}
		if (isDirty(sThickness))
		{
			lColumns.put (OMAT_IIF.OrderMaterialCol.Thickness.toString (), iThickness);
		}
		if (isDirty(sWeight))
		{
			lColumns.put (OMAT_IIF.OrderMaterialCol.Weight.toString (), iWeight);
		}
		if (isDirty(sCreated))
		{
			lColumns.put (OMAT_IIF.OrderMaterialCol.Created.toString (), iCreated);
		}
		if (isDirty(sModified))
		{
			lColumns.put (OMAT_IIF.OrderMaterialCol.Modified.toString (), iModified);
		}
		if (isDirty(sDescription))
		{
			lColumns.put (OMAT_IIF.OrderMaterialCol.Description.toString (), iDescription);
		}
		return lColumns;
	}

	@Override
	public int hashCode ()
	{
		// Hashes the same fields that equals compares and leaves out the dirty mask, so two
		// records that differ only in change tracking are equal and hash alike. Each double is
		// folded to an int by XOR-ing its high and low 32 bits.
		final int lPrime = 31;
		int lResult = 1;
		lResult = lPrime * lResult + ((iCreated == null) ? 0 : iCreated.hashCode ());
		lResult = lPrime * lResult + ((iDescription == null) ? 0 : iDescription.hashCode ());
		lResult = lPrime * lResult + ((iID == null) ? 0 : iID.hashCode ());
		lResult = lPrime * lResult + ((iModified == null) ? 0 : iModified.hashCode ());
		lResult = lPrime * lResult + ((iName == null) ? 0 : iName.hashCode ());
		long temp;
		temp = Double.doubleToLongBits (iThickness);
		lResult = lPrime * lResult + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits (iWeight);
		lResult = lPrime * lResult + (int) (temp ^ (temp >>> 32));
		return lResult;
	}

	@Override
	public boolean equals (final Object aObj)
	{
		if (this == aObj)
			return true;
		if (aObj == null)
			return false;
		if (getClass () != aObj.getClass ())
			return false;
		final OMAT_TOrderMaterialWrapper lOther = (OMAT_TOrderMaterialWrapper) aObj;
		if (iCreated == null)
		{
			if (lOther.iCreated != null)
				return false;
		}
		else if (!iCreated.equals (lOther.iCreated))
			return false;
		if (iDescription == null)
		{
			if (lOther.iDescription != null)
				return false;
		}
		else if (!iDescription.equals (lOther.iDescription))
			return false;
		if (iID == null)
		{
			if (lOther.iID != null)
				return false;
		}
		else if (!iID.equals (lOther.iID))
			return false;
		if (iModified == null)
		{
			if (lOther.iModified != null)
				return false;
		}
		else if (!iModified.equals (lOther.iModified))
			return false;
		if (iName == null)
		{
			if (lOther.iName != null)
				return false;
		}
		else if (!iName.equals (lOther.iName))
			return false;
		// Comparing bit patterns rather than using == makes NaN equal to NaN and makes 0.0 differ
		// from -0.0, which keeps equals consistent with the hash.
		if (Double.doubleToLongBits (iThickness) != Double.doubleToLongBits (lOther.iThickness))
			return false;
		if (Double.doubleToLongBits (iWeight) != Double.doubleToLongBits (lOther.iWeight))
			return false;
		return true;
	}

	@Override
	public String toString ()
	{
		StringBuilder sbResult = new StringBuilder ();

		sbResult.append ("OMAT_TOrderMaterialWrapper [");

		// Dirty flags
		sbResult.append ("iDirtyFlags=");
		sbResult.append (iDirtyFlags);

		sbResult.append (", iID=");
		sbResult.append (iID);

		sbResult.append (", iName=");
		sbResult.append (iName);

		sbResult.append (", iThickness=");
		sbResult.append (iThickness);

		sbResult.append (", iWeight=");
		sbResult.append (iWeight);

		sbResult.append (", iCreated=");
		sbResult.append (iCreated);

		sbResult.append (", iModified=");
		sbResult.append (iModified);

		sbResult.append (", iDescription=");
		sbResult.append (iDescription);

		sbResult.append ("]");
		return sbResult.toString ();
	}


	/**
	 * Writes one "Tag = value" line per field at one more indent level. The tag names must match
	 * those that BG_ReadFrom accepts, and the dirty mask is not written.
	 */
	public void BG_WriteTo (final PrintWriter aWriter)
			throws IOException
	{
		final BG_THumanReadableOutputStream lOut = new BG_THumanReadableOutputStream (aWriter);
		String lIndent = lOut.IncrementIndent ();
		lOut.WriteRawln ("");

		lOut.WriteRaw (lIndent + "ID = ");
		lOut.WriteObject (iID);

		lOut.WriteRaw (lIndent + "Name = ");
		lOut.WriteObject (iName);

		lOut.WriteRaw (lIndent + "Description = ");
		lOut.WriteObject (iDescription);

		lOut.WriteRaw (lIndent + "Thickness = ");
		lOut.WriteObject (Double.valueOf (iThickness));

		lOut.WriteRaw (lIndent + "Weight = ");
		lOut.WriteObject (Double.valueOf (iWeight));

		lOut.WriteRaw (lIndent + "Created = ");
		lOut.WriteObject (iCreated);

		lOut.WriteRaw (lIndent + "Modified = ");
		lOut.WriteObject (iModified);

		lOut.DecrementIndent ();
	}


	/**
	 * Takes a word token as the tag, then requires the next token to be '='. This leaves the
	 * tokenizer positioned at the value for the caller to read.
	 */
	private String readTag (final StreamTokenizer aIn, final int aToken)
			throws IOException, BG_EHRSyntaxError
	{
		String lTag = null;
		Object lValue = null;

		// First read the tag
		if (aToken == StreamTokenizer.TT_WORD)
		{
			lTag = aIn.sval;
		}
		else
		{
			throw new BG_EHRSyntaxError ("Unexpected character at line " + aIn.lineno ());
		}

		int lToken = aIn.nextToken (); // grab '='
		if (lToken != '=')
		{
			throw new BG_EHRSyntaxError ("Missing = at line " + aIn.lineno ());
		}

		return lTag;
	}


	/**
	 * Reads tag and value pairs until the closing '}'. Tags may come in any order, missing tags
	 * leave their fields unchanged, and an unknown tag throws. pushBack returns the '}' to the
	 * tokenizer so the caller can consume it.
	 */
	public void BG_ReadFrom (final StreamTokenizer aIn)
			throws IOException, BG_EHRSyntaxError
	{
		final BG_THumanReadableInputStream lIn = new BG_THumanReadableInputStream (aIn);

		int lToken = aIn.nextToken ();
		while (lToken != '}')
		{
			// Read the tag, analyze it
			final String lTag = readTag (aIn, lToken);
			if ("ID".equals (lTag))
			{
				iID = (String) lIn.ReadObject ();
			}
			else if ("Name".equals (lTag))
			{
				iName = (String) lIn.ReadObject ();
			}
			else if ("Description".equals (lTag))
			{
				iDescription = (String) lIn.ReadObject ();
			}
			else if ("Thickness".equals (lTag))
			{
				iThickness = (Double) lIn.ReadObject ();
			}
			else if ("Weight".equals (lTag))
			{
				iWeight = (Double) lIn.ReadObject ();
			}
			else if ("Created".equals (lTag))
			{
				iCreated = (Date) lIn.ReadObject ();
			}
			else if ("Modified".equals (lTag))
			{
				iModified = (Date) lIn.ReadObject ();
			}
			else 
			{
				throw new BG_EHRSyntaxError ("Unknown keyword " + lTag + " at line " + aIn.lineno ());
			}
			lToken = aIn.nextToken ();
		}
		aIn.pushBack ();
	}


	public void BG_Pack (final BG_IOutputStream aOut)
			throws IOException
	{
		// The write order here is the binary layout that BG_UnPack reads back in the same
		// sequence, so adding or moving a field means changing both methods together.
		aOut.WriteObject (sVersion1);

		aOut.WriteObject (iID);
		aOut.WriteObject (iName);
		aOut.WriteObject (iDescription);
		aOut.PushBG_TDouble (iThickness);
		aOut.PushBG_TDouble (iWeight);
		aOut.WriteObject (iCreated);
		aOut.WriteObject (iModified);
	}


	/**
	 * The leading version marker is read and discarded only to keep the stream aligned with what
	 * BG_Pack wrote.
	 */
	public void BG_UnPack (final BG_IInputStream aIn)
			throws IOException
	{
		// Version, not used
		aIn.ReadObject ();

		iID = (String) aIn.ReadObject ();
		iName = (String) aIn.ReadObject ();
		iDescription = (String) aIn.ReadObject ();
		iThickness = aIn.PullBG_TDouble ();
		iWeight = aIn.PullBG_TDouble ();
		iCreated = (Date) aIn.ReadObject ();
		iModified = (Date) aIn.ReadObject ();
	}

	private static boolean equals (final Object aLHS, final Object aRHS)
	{
		// Returns true when both arguments are the same reference, including both null. Otherwise
		// it delegates to the left side's equals, so a null left side against a non-null value
		// gives false.
		return (aLHS == aRHS || (aLHS != null && aLHS.equals (aRHS)));
	}
}
