/*
 * Holds a job's category type and category id as strings, cuts each to a per-column length limit
 * kept in a shared static array, and sets a bit in a mask for each value set. GetColsToUpd turns
 * that mask into a table of column names and values for an update. BG_Pack and BG_UnPack write and
 * read version, type, id and flags in the same order, and BG_WriteTo prints the same four values.
 * BG_ReadFrom only builds an input stream and sets no field.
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

/**
 * This class represents a basic structure for JOB CAT data.
 */
public final class J_TCatWrapper implements BG_IPackable, BG_IHumanReadable {

	private String iCatTyp;
	private String iCatCat;
	private int iDirtyFlags = 0;

	private static final Short sVersion1 = (short) 1;

	/**
	 * Length limits indexed by column: 0 for the type, 1 for the id; the initial -1 means no
	 * limit. The array is static, so any change applies to every later setter call on any
	 * instance.
	 */
	private static int[] sLengths = new int[J_IIF.sCatCols.length];

	private final static int sFCatTyp = 0x1;
	private final static int sFCatCat = 0x2;

	static {
		for (int i = 0; i < sLengths.length; i++) {
			sLengths[i] = -1;
		}
	}

	/**
	 * Swaps in the given array itself; it must have at least two entries, because the setters read
	 * indexes 0 and 1.
	 */
	static void SetLengths(int[] aLengths) {
		sLengths = aLengths;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object aO) {
		// Both type and id must be non-null and match, so a wrapper whose type or id is null is
		// unequal to every object.
		return iCatTyp != null && aO != null && aO instanceof J_TCatWrapper && iCatTyp.equals(((J_TCatWrapper) aO).getType())
				&& (iCatCat != null && iCatCat.equals(((J_TCatWrapper) aO).getCatId()));
	}

	/**
	 * @return the cat_cat
	 */
	public String getCatId() {
		return iCatCat;
	}

	/**
	 * @return the cat_typ
	 */
	public String getType() {
		return iCatTyp;
	}

	/**
	 * @param aCatId the cat_cat to set
	 */
	public void setCatId(String aCatId) {
		if (aCatId != null) {
			// Only the id is trimmed, and trimming comes before truncation so leading spaces do
			// not count against the limit.
			aCatId = aCatId.trim();
		}
		// column 1: cat_cat
		iCatCat = Truncate(aCatId, sLengths[1]);
		iDirtyFlags |= sFCatCat;
	}

	/**
	 * @param aCatTyp the cat_typ to set
	 */
	public void setType(String aCatTyp) {
		// column 0: cat_typ
		iCatTyp = Truncate(aCatTyp, sLengths[0]);
		iDirtyFlags |= sFCatTyp;
	}

	/**
	 * @param aFlag
	 * @return true if <code>this</code> was modified
	 */
	private boolean IsDirty(int aFlag) {
		return (iDirtyFlags & aFlag) != 0;
	}

	/**
	 * Clears the dirty flags
	 */
	void ClearDirtyFlags() {
		iDirtyFlags = 0;
	}

	/**
	 * @return the cols to update
	 */
	Hashtable GetColsToUpd() {
		Hashtable cols = new Hashtable(5);

		if (IsDirty(sFCatCat)) {
			// The id goes under column ordinal 1 and the type under 0, the same indexes used in
			// sLengths.
			cols.put(J_TProxy.OrdColumnName((short) 1), iCatCat);
		}
		if (IsDirty(sFCatTyp)) {
			cols.put(J_TProxy.OrdColumnName((short) 0), iCatTyp);
		}

		// An empty result becomes null, so callers must check for null.
		if (cols.size() <= 0) {
			cols = null;
		}
		return cols;
	}

	/**
	 * @param aOutputStream
	 * @throws IOException
	 */
	public final void BG_Pack(BG_IOutputStream aOutputStream) throws IOException {
		aOutputStream.WriteObject(sVersion1);
		aOutputStream.WriteObject(iCatTyp);
		aOutputStream.WriteObject(iCatCat);
		// Flags come after the strings here, and BG_UnPack reads them back in that order.
		aOutputStream.PushBG_TInt32(iDirtyFlags);
	}

	/**
	 * @param aInputStream
	 * @throws IOException
	 */
	public final void BG_UnPack(BG_IInputStream aInputStream) throws IOException {
		Short version = (Short) aInputStream.ReadObject();
		iCatTyp = (String) aInputStream.ReadObject();
		iCatCat = (String) aInputStream.ReadObject();
		iDirtyFlags = aInputStream.PullBG_TInt32();
	}

	/**
	 * @param aWriter
	 * @throws IOException
	 */
	public void BG_WriteTo(PrintWriter aWriter) throws IOException {
		BG_THumanReadableOutputStream rhrok = new BG_THumanReadableOutputStream(aWriter);

		rhrok.IncrementIndent();
		rhrok.WriteObject(sVersion1, false);
		rhrok.WriteObject(iCatTyp, false);
		rhrok.WriteObject(iCatCat, false);
		rhrok.WriteObject(Integer.valueOf(iDirtyFlags), true);
		rhrok.DecrementIndent();
	}

	/**
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_ReadFrom(java.io.StreamTokenizer)
	 */
	public void BG_ReadFrom(StreamTokenizer aTokenizer) throws IOException, BG_EHRSyntaxError {
		new BG_THumanReadableInputStream(aTokenizer);
	}

	private static final String Truncate(final String aString, final int aLength) {
		if (aString == null) {
			return aString;
		}

		if (aLength < 0) {
			return aString;
		}
		// With a limit of 3, "ab" is returned as is, while "abc" and "abcd" both go through
		// substring and give "abc".
		if (aString.length() < aLength) {
			return aString;
		}

		return aString.substring(0, aLength);
	}
}
