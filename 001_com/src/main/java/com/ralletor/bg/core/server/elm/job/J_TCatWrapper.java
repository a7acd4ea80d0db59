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
 * Wrapper class which adheres to the dirty-record/pack-unpack/ehr pattern.
 */
public final class J_TCatWrapper implements BG_IPackable, BG_IHumanReadable {
	private static final Short sVersion1 = new Short((short) 1);
	// Maximum field lengths: index 0 is the type, index 1 is the category.
	private static int[] sLengths = new int[J_IIF.sCatCols.length];
	static {
		// Every limit starts at -1, which Truncate treats as no limit, until SetLengths replaces
		// the array.
		for (int i = 0; i < sLengths.length; ++i) {
			sLengths[i] = -1; // no restriction in size
		}
	}

	// Dirty flag bits.
	private static final int sFCatTyp = 1;
	private static final int sFCatCat = 2;

	// DB FIELD DATA
	private String iCatTyp;
	private String iCatCat;

	// CONTROL FIELD DATA
	private int iDirtyFlags = 0;

	/**
	 * Sets the maximum field lengths.
	 */
	static void SetLengths(int[] aLengths) {
		// The given array is used as is; index 0 limits the type and index 1 limits the category.
		sLengths = aLengths;
	}

	@Override
	public boolean equals(Object aObj) {
		boolean result = false;
		// Equal only when both type and category are non-null here and match the other's, so a
		// wrapper with a null field is not equal even to itself.
		if (iCatTyp != null && aObj != null && aObj instanceof J_TCatWrapper
				&& iCatTyp.equals(((J_TCatWrapper) aObj).getType())
				&& iCatCat != null) {
			result = iCatCat.equals(((J_TCatWrapper) aObj).getCatId());
		}
		return result;
	}

	public String getCatId() {
		return this.iCatCat;
	}

	public String getType() {
		return this.iCatTyp;
	}

	public void setCatId(String aCat) {
		if (aCat != null) {
			// Only the category is trimmed, and before truncation, so surrounding blanks don't
			// count toward its limit.
			aCat = aCat.trim();
		}
		this.iCatCat = Truncate(aCat, sLengths[1]);
		// The flag is set even when the value is unchanged, so the column is still sent on the
		// next update.
		this.iDirtyFlags |= sFCatCat;
	}

	public void setType(String aType) {
		this.iCatTyp = Truncate(aType, sLengths[0]);
		this.iDirtyFlags |= sFCatTyp;
	}

	private boolean IsDirty(int aFlag) {
		return (this.iDirtyFlags & aFlag) != 0;
	}

	/**
	 * Clear the dirty flags only for this instance.
	 */
	void ClearDirtyFlags() {
		this.iDirtyFlags = 0;
	}

	/**
	 * Return the (dirty) columns in a hashtable for updating, or null when
	 * nothing is dirty.
	 */
	Hashtable GetColsToUpd() {
		Hashtable cols = new Hashtable(5); // incidence: below 3 fields, so
											// using 5 avoids resizing
		if (IsDirty(sFCatCat)) {
			// Ordinal 1 is the category column and 0 the type, matching the sLengths indices.
			cols.put(J_TProxy.OrdColumnName((short) 1), this.iCatCat);
		}
		if (IsDirty(sFCatTyp)) {
			cols.put(J_TProxy.OrdColumnName((short) 0), this.iCatTyp);
		}

		// An empty table becomes null so callers can tell that there is nothing to update.
		if (cols.size() <= 0) {
			cols = null;
		}
		return cols;
	}

	// BEGIN BG_IPackable interface

	/**
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_Pack(BG_IOutputStream)
	 */
	public final void BG_Pack(BG_IOutputStream aStream) throws IOException {
		// BG_UnPack reads in this order: version, type, category, flags.
		aStream.WriteObject(sVersion1);
		aStream.WriteObject(this.iCatTyp);
		aStream.WriteObject(this.iCatCat);
		aStream.PushBG_TInt32(this.iDirtyFlags);
	}

	/**
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_UnPack(BG_IInputStream)
	 */
	public final void BG_UnPack(BG_IInputStream aStream) throws IOException {
		Short v = (Short) aStream.ReadObject();
		this.iCatTyp = (String) aStream.ReadObject();
		this.iCatCat = (String) aStream.ReadObject();
		this.iDirtyFlags = aStream.PullBG_TInt32();
		// TODO depending on v, read correctly.
	}

	// END BG_IPackable interface
	// BEGIN BG_IHumanReadable interface
	public void BG_WriteTo(PrintWriter aWriter) throws IOException {
		BG_THumanReadableOutputStream hros = new BG_THumanReadableOutputStream(
				aWriter);
		hros.IncrementIndent();
		hros.WriteObject(sVersion1, false);
		hros.WriteObject(this.iCatTyp, false);
		hros.WriteObject(this.iCatCat, false);
		hros.WriteObject(new Integer(this.iDirtyFlags), true);
		hros.DecrementIndent();
	}

	public void BG_ReadFrom(StreamTokenizer aReader) throws IOException,
			BG_EHRSyntaxError {
		BG_THumanReadableInputStream pf = new BG_THumanReadableInputStream(
				aReader);
	}

	// END IHUMANREADABLE interface
	// Helper functions
	private static final String Truncate(String aIn, int aMaxLength) {
		if (aIn == null) {
			return aIn;
		}
		// With a limit of 3, "ABCDE" becomes "ABC" and "AB" is kept; a negative limit keeps the
		// whole string.
		if (aMaxLength < 0) {
			return aIn;
		}
		if (aIn.length() < aMaxLength) {
			return aIn;
		}
		return aIn.substring(0, aMaxLength);
	}
}
