/*
 * Holds one ink record's column values as strings plus an angle and a frequency, truncating
 * strings to per-column maximum lengths and renaming three color type values as they are set.
 * Every setter, clearAngle and clearFrequency also set a bit in a dirty mask; GetColsToUpd reads
 * that mask to build a table of only the changed columns, keyed by J_TProxy.InkColumnName, and
 * ClearDirtyFlags resets it. AsDict instead builds a table of every set value, keyed by
 * J_IIF.sInkCols. BG_Pack and BG_UnPack carry all values, including the dirty mask, through a
 * versioned binary layout, and BG_WriteTo prints them in readable form. Angle and frequency use
 * negative infinity to mean unset.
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
import java.io.StreamTokenizer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Utility class to wrap Ink columns.
 * 
 */
public final class J_TInkWrapper implements Cloneable, BG_IPackable, BG_IHumanReadable {

	/**
	 * Version markers for the packed layout; BG_UnPack treats a stream that starts with a String
	 * as version 0, reads the CMYK field only when the version is not 0, and reads the printing
	 * method only from version 2 on.
	 */
	private static final Short sVersion0 = new Short((short) 0);
	private static final Short sVersion1 = new Short((short) 1);
	private static final Short sVersion2 = new Short((short) 2);

	/**
	 * Color type values that setColorType replaces with other names before storing.
	 */
	private static final String sJDFDieLine = "DieLine";
	private static final String sJDFTransparent = "Transparent";
	private static final String sJDFOpaqueIgnore = "OpaqueIgnore";

	/**
	 * Maximum string length per column, indexed like J_IIF.sInkCols; a negative entry means no
	 * limit, and the static block starts every entry at -1 so nothing is truncated until
	 * SetLengths supplies limits.
	 */
	private static int sLengths[] = new int[J_IIF.sInkCols.length];

	static {
		for (int lI = 0; lI < sLengths.length; lI++) {
			sLengths[lI] = -1;
		}
	}

	/**
	 * Replaces the length table shared by all instances, keeping the given array rather than a
	 * copy; setPrintingMethod reads index 14, so a shorter array makes that setter throw
	 * ArrayIndexOutOfBoundsException.
	 */
	static void SetLengths(int theLengths[]) {
		J_TInkWrapper.sLengths = theLengths;
	}

	// Dirty flags, one bit per modifiable column
	private final static int sFSepName = 0x01;
	private final static int sFColorName = 0x02;
	private final static int sFColorType = 0x04;
	private final static int sFColorBook = 0x08;
	private final static int sFColorBookEntry = 0x10;
	private final static int sFColorsRGB = 0x20;
	private final static int sFColorsCMYK = 0x40;
	private final static int sFScreeningType = 0x80;
	private final static int sFScreeningFamily = 0x100;
	private final static int sFSpotFunction = 0x200;
	/**
	 * Angle and frequency have bits too, so clearing either one also counts as a change.
	 */
	private final static int sFAngle = 0x400;
	private final static int sFFrequency = 0x800;
	private final static int sFPrintingMethod = 0x1000;

	private String iSepName;
	private String iColorName;
	private String iColorType;
	private String iColorBook;
	private String iColorBookEntry;
	private String iColorsRGB;
	private String iColorsCMYK; // v1
	private String iScreeningType;
	private String iScreeningFamily;
	private String iSpotFunction;
	/**
	 * Negative infinity marks the value as unset; AsDict leaves such a column out, while
	 * GetColsToUpd still sends it if its dirty bit is set.
	 */
	private double iAngle = Double.NEGATIVE_INFINITY;
	private double iFrequency = Double.NEGATIVE_INFINITY;
	private String iPrintingMethod; // v2
	/**
	 * Bit mask built from the sF* flags; only ClearDirtyFlags resets it, and BG_UnPack overwrites
	 * it with the packed value.
	 */
	private int iDirtyFlags = 0;

	/**
	 * public constructor
	 */
	public J_TInkWrapper() {
		super();
	}

	// --------------------------------------------------------------------
	// Object extensions...

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object theOther) {
		// Compares every string with TestEq and both doubles with Double.compare, so two NaN
		// values count as equal while 0.0 and -0.0 do not; the dirty mask is not compared.
		boolean rCond = true;

		if ((theOther == null) || !(theOther instanceof J_TInkWrapper))
			rCond = false;
		else {
			J_TInkWrapper lInkWrapper = (J_TInkWrapper) theOther;
			rCond = rCond && TestEq(this.iSepName, lInkWrapper.getSepName());
			rCond = rCond && TestEq(this.iColorName, lInkWrapper.getColorName());
			rCond = rCond && TestEq(this.iColorType, lInkWrapper.getColorType());
			rCond = rCond && TestEq(this.iColorBook, lInkWrapper.getColorBook());
			rCond = rCond && TestEq(this.iColorBookEntry, lInkWrapper.getColorBookEntry());
			rCond = rCond && TestEq(this.iColorsRGB, lInkWrapper.getColorsRGB());
			rCond = rCond && TestEq(this.iColorsCMYK, lInkWrapper.getColorsCMYK());
			rCond = rCond && TestEq(this.iScreeningType, lInkWrapper.getScreeningType());
			rCond = rCond && TestEq(this.iScreeningFamily, lInkWrapper.getScreeningFamily());
			rCond = rCond && TestEq(this.iSpotFunction, lInkWrapper.getSpotFunction());
			rCond = rCond && TestEq(this.iPrintingMethod, lInkWrapper.getPrintingMethod());
			rCond = rCond && (Double.compare(this.iAngle, lInkWrapper.getAngle()) == 0);
			rCond = rCond && (Double.compare(this.iFrequency, lInkWrapper.getFrequency()) == 0);
		}

		return rCond;
	}

	/**
	 * Null-aware string equality: two nulls are equal, and a null against a non-null is unequal.
	 */
	private static boolean TestEq(String theLhs, String theRhs) {

		boolean rCond = true;

		if (theLhs == null)
			rCond = theRhs == null;
		else if (theRhs == null)
			rCond = false;
		else
			rCond = theLhs.equals(theRhs);

		return rCond;
	}

	/**
	 * Makes a copy of this object.
	 * 
	 * @return Object the copy
	 */
	public Object clone() {
		// Object.clone copies each field, including the dirty mask and the same String references;
		// CloneNotSupportedException cannot arise because the class implements Cloneable, so the
		// result is not null.
		Object rClone = null;

		try {
			rClone = super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return rClone;
	}

	// -----------------------------------------------
	// Query interface;
	// -----------------------------------------------

	/**
	 * 
	 * @return String the sepname
	 */
	public String getSepName() {
		return iSepName;
	}

	/**
	 * 
	 * @return String the colorname
	 */
	public String getColorName() {
		return iColorName;
	}

	/**
	 * 
	 * @return String the colortype
	 */
	public String getColorType() {
		return iColorType;
	}

	/**
	 * 
	 * @return String the colorbook
	 */
	public String getColorBook() {
		return iColorBook;
	}

	/**
	 * 
	 * @return String the colorbook entry
	 */
	public String getColorBookEntry() {
		return iColorBookEntry;
	}

	/**
	 * 
	 * @return String the ColorsRGB
	 */
	public String getColorsRGB() {
		return iColorsRGB;
	}

	/**
	 * 
	 * @return String the ColorsCMYK
	 */
	public String getColorsCMYK() {
		return iColorsCMYK;
	}

	/**
	 * 
	 * @return String the ScreeningType
	 */
	public String getScreeningType() {
		return iScreeningType;
	}

	/**
	 * 
	 * @return String the ScreeningFamily
	 */
	public String getScreeningFamily() {
		return iScreeningFamily;
	}

	/**
	 * 
	 * @return String the SpotFunction
	 */
	public String getSpotFunction() {
		return iSpotFunction;
	}

	/**
	 * 
	 * @return String the PrintingMethod
	 */
	public String getPrintingMethod() {
		return iPrintingMethod;
	}

	/**
	 * The significant name for this Ink wrapper instance
	 * 
	 * @return the significant name
	 */
	public String getSignificantName1() {
		// Takes the first non-empty value of color book entry, color name and separation name; for
		// example entry "" and color name "Cyan" give "Cyan", and all three null or empty give
		// null.
		String rName = this.getColorBookEntry();
		if ((rName == null) || (rName.length() <= 0))
			rName = this.getColorName();
		if ((rName == null) || (rName.length() <= 0))
			rName = this.getSepName();
		if ((rName == null) || (rName.length() <= 0))
			rName = null;
		return rName;
	}

	/**
	 * 
	 * @return boolean if Angle has been set
	 */
	public boolean isValidAngle() {
		return isValidDouble(iAngle);
	}

	/**
	 * 
	 * @return boolean if Frequency has been set
	 */
	public boolean isValidFrequency() {
		return isValidDouble(iFrequency);
	}

	/**
	 * @param theDouble
	 *            the double
	 * @return boolean if valid
	 */
	private boolean isValidDouble(double theDouble) {
		// Only negative infinity counts as unset, so NaN or positive infinity is reported as
		// valid.
		boolean rCond = (Double.NEGATIVE_INFINITY != theDouble);
		return rCond;
	}

	/**
	 * @return double the angle
	 */
	public double getAngle() {
		return iAngle;
	}

	/**
	 * @return double the Frequency
	 */
	public double getFrequency() {
		return iFrequency;
	}

	// ---------------------------------------------------------------
	// Modification interface...

	/**
	 * @param theSepName
	 *            the sepname
	 */
	public void setSepName(String theSepName) {
		// Truncate turns "" into null and cuts to this column's limit; index 2 is the same column
		// number that GetColsToUpd and AsDict use for this field.
		iSepName = Truncate(theSepName, sLengths[2]);
		iDirtyFlags |= sFSepName;
	}

	/**
	 * @param theColorName
	 *            the colorname
	 */
	public void setColorName(String theColorName) {
		iColorName = Truncate(theColorName, sLengths[3]);
		iDirtyFlags |= sFColorName;
	}

	/**
	 * @param theColorType
	 *            the colortype
	 */
	public void setColorType(String theColorType) {
		// Truncation runs before the renaming, so a short limit can stop a match: with a limit of
		// 5, "DieLine" becomes "DieLi" and is stored unchanged.
		String str = Truncate(theColorType, sLengths[4]);
		if (sJDFDieLine.equals(str))
			str = "Technical";
		else if (sJDFTransparent.equals(str))
			str = "Varnish";
		else if (sJDFOpaqueIgnore.equals(str))
			str = "Opaque";
		iColorType = str;
		iDirtyFlags |= sFColorType;
	}

	/**
	 * @param theColorBook
	 *            the colorbook
	 */
	public void setColorBook(String theColorBook) {
		iColorBook = Truncate(theColorBook, sLengths[5]);
		iDirtyFlags |= sFColorBook;
	}

	/**
	 * @param theColorBookEntry
	 *            the colorbook entry
	 */
	public void setColorBookEntry(String theColorBookEntry) {
		iColorBookEntry = Truncate(theColorBookEntry, sLengths[6]);
		iDirtyFlags |= sFColorBookEntry;
	}

	/**
	 * @param theColorsRGB
	 *            the ColorsRGB
	 */
	public void setColorsRGB(String theColorsRGB) {
		iColorsRGB = Truncate(theColorsRGB, sLengths[7]);
		iDirtyFlags |= sFColorsRGB;
	}

	/**
	 * @param theColorsCMYK
	 *            the ColorsCMYK
	 */
	public void setColorsCMYK(String theColorsCMYK) {
		iColorsCMYK = Truncate(theColorsCMYK, sLengths[8]);
		iDirtyFlags |= sFColorsCMYK;
	}

	/**
	 * @param theScreeningType
	 *            the ScreeningType
	 */
	public void setScreeningType(String theScreeningType) {
		iScreeningType = Truncate(theScreeningType, sLengths[9]);
		iDirtyFlags |= sFScreeningType;
	}

	/**
	 * @param theScreeningFamily
	 *            the ScreeningFamily
	 */
	public void setScreeningFamily(String theScreeningFamily) {
		iScreeningFamily = Truncate(theScreeningFamily, sLengths[10]);
		iDirtyFlags |= sFScreeningFamily;
	}

	/**
	 * @param theSpotFunction
	 *            the SpotFunction
	 */
	public void setSpotFunction(String theSpotFunction) {
		iSpotFunction = Truncate(theSpotFunction, sLengths[11]);
		iDirtyFlags |= sFSpotFunction;
	}

	/**
	 * @param thePrintingMethod
	 *            the PrintingMethod
	 */
	public void setPrintingMethod(String thePrintingMethod) {
		// Uses index 14 because 12 and 13 belong to angle and frequency, which are never
		// truncated.
		iPrintingMethod = Truncate(thePrintingMethod, sLengths[14]);
		iDirtyFlags |= sFPrintingMethod;
	}

	/**
	 * @param theAngle
	 *            the angle
	 */
	public void setAngle(double theAngle) {
		iAngle = theAngle;
		iDirtyFlags |= sFAngle;
	}

	/**
	 * clear the angle
	 */
	public void clearAngle() {
		// Still marks the column dirty, so GetColsToUpd sends the negative infinity value for it.
		iAngle = Double.NEGATIVE_INFINITY;
		iDirtyFlags |= sFAngle;
	}

	/**
	 * @param theFrequency
	 *            the Frequency
	 */
	public void setFrequency(double theFrequency) {
		iFrequency = theFrequency;
		iDirtyFlags |= sFFrequency;
	}

	/**
	 * clear the Frequency
	 */
	public void clearFrequency() {
		iFrequency = Double.NEGATIVE_INFINITY;
		iDirtyFlags |= sFFrequency;
	}

	/**
	 * Merge theOther into this. Only the color name is taken over, if it is
	 * set.
	 * 
	 * @param theOther
	 *            the other instance
	 */
	public void Merge(J_TInkWrapper theOther) {
		// A null or empty color name in theOther leaves this unchanged; a non-empty one goes
		// through setColorName, so it is truncated and marked dirty. theOther itself must not be
		// null.
		String lS = theOther.getColorName();
		if (!((lS != null) && (lS.length() > 0)))
			return;
		this.setColorName(lS);
	}

	/**
	 * Has the wrapper been modified?
	 * 
	 * @param theFlags
	 *            the flags
	 * @return boolean isDirty
	 */
	private boolean IsDirty(int theFlags) {
		// True if any bit of theFlags is set in the mask.
		boolean rCond = (iDirtyFlags & theFlags) != 0;
		return rCond;
	}

	/**
	 * After this, GetColsToUpd returns null until another setter or clear method runs.
	 */
	void ClearDirtyFlags() {
		this.iDirtyFlags = 0;
	}

	/**
	 * Get Ink Columns to update
	 * 
	 * @return Hashtable colums to update
	 */
	Hashtable GetColsToUpd() {
		// A dirty string column that is null is sent as BG_TAnyNull.sInstance, since Hashtable
		// rejects null values; for example setSepName("") stores null, so column 2 maps to
		// BG_TAnyNull. A dirty angle or frequency is sent even when unset, as negative infinity.
		Hashtable rColsToUpd = new Hashtable(5);

		if (this.IsDirty(sFSepName))
			rColsToUpd.put(J_TProxy.InkColumnName((short) 2), (iSepName != null) ? (Object) iSepName : BG_TAnyNull.sInstance);
		if (this.IsDirty(sFColorName))
			rColsToUpd.put(J_TProxy.InkColumnName((short) 3), (iColorName != null) ? (Object) iColorName : BG_TAnyNull.sInstance);
		if (this.IsDirty(sFColorType))
			rColsToUpd.put(J_TProxy.InkColumnName((short) 4), (iColorType != null) ? (Object) iColorType : BG_TAnyNull.sInstance);
		if (this.IsDirty(sFColorBook))
			rColsToUpd.put(J_TProxy.InkColumnName((short) 5), (iColorBook != null) ? (Object) iColorBook : BG_TAnyNull.sInstance);
		if (this.IsDirty(sFColorBookEntry))
			rColsToUpd.put(J_TProxy.InkColumnName((short) 6), (iColorBookEntry != null) ? (Object) iColorBookEntry : BG_TAnyNull.sInstance);
		if (this.IsDirty(sFColorsRGB))
			rColsToUpd.put(J_TProxy.InkColumnName((short) 7), (iColorsRGB != null) ? (Object) iColorsRGB : BG_TAnyNull.sInstance);
		if (this.IsDirty(sFColorsCMYK))
			rColsToUpd.put(J_TProxy.InkColumnName((short) 8), (iColorsCMYK != null) ? (Object) iColorsCMYK : BG_TAnyNull.sInstance);
		if (this.IsDirty(sFScreeningType))
			rColsToUpd.put(J_TProxy.InkColumnName((short) 9), (iScreeningType != null) ? (Object) iScreeningType : BG_TAnyNull.sInstance);
		if (this.IsDirty(sFScreeningFamily))
			rColsToUpd.put(J_TProxy.InkColumnName((short) 10), (iScreeningFamily != null) ? (Object) iScreeningFamily : BG_TAnyNull.sInstance);
		if (this.IsDirty(sFSpotFunction))
			rColsToUpd.put(J_TProxy.InkColumnName((short) 11), (iSpotFunction != null) ? (Object) iSpotFunction : BG_TAnyNull.sInstance);
		if (this.IsDirty(sFAngle))
			rColsToUpd.put(J_TProxy.InkColumnName((short) 12), new Double(iAngle));
		if (this.IsDirty(sFFrequency))
			rColsToUpd.put(J_TProxy.InkColumnName((short) 13), new Double(iFrequency));
		if (this.IsDirty(sFPrintingMethod))
			rColsToUpd.put(J_TProxy.InkColumnName((short) 14), (iPrintingMethod != null) ? (Object) iPrintingMethod : BG_TAnyNull.sInstance);

		// Returns null rather than an empty table when no bit is set.
		if (rColsToUpd.size() <= 0)
			rColsToUpd = null;

		return rColsToUpd;
	}

	/**
	 * Return as dict to store in DB
	 * 
	 * @return Hashtable the dict
	 */
	Hashtable AsDict() {
		// Unlike GetColsToUpd, keys come from J_IIF.sInkCols and the dirty mask is ignored; null
		// strings and unset doubles are omitted instead of being sent as null markers.
		String[] lColNames = J_IIF.sInkCols;
		Hashtable rTable = new Hashtable(8);

		synchronized (rTable) {
			if (iSepName != null)
				rTable.put(lColNames[2], iSepName);
			if (iColorName != null)
				rTable.put(lColNames[3], iColorName);
			if (iColorType != null)
				rTable.put(lColNames[4], iColorType);
			if (iColorBook != null)
				rTable.put(lColNames[5], iColorBook);
			if (iColorBookEntry != null)
				rTable.put(lColNames[6], iColorBookEntry);
			if (iColorsRGB != null)
				rTable.put(lColNames[7], iColorsRGB);
			if (iColorsCMYK != null)
				rTable.put(lColNames[8], iColorsCMYK);
			if (iScreeningType != null)
				rTable.put(lColNames[9], iScreeningType);
			if (iScreeningFamily != null)
				rTable.put(lColNames[10], iScreeningFamily);
			if (iSpotFunction != null)
				rTable.put(lColNames[11], iSpotFunction);
			if (this.isValidAngle())
				rTable.put(lColNames[12], new Double(iAngle));
			if (this.isValidFrequency())
				rTable.put(lColNames[13], new Double(iFrequency));
			if (iPrintingMethod != null)
				rTable.put(lColNames[14], iPrintingMethod);
		}
		return rTable;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_Pack(com.ralletor.bg.core.server.bgtypes.BG_IOutputStream)
	 */
	public final void BG_Pack(BG_IOutputStream theStream) throws java.io.IOException {

		// The write order defines the version 2 layout: marker, separation name, dirty mask, nine
		// strings, angle, frequency, printing method; BG_UnPack must read in exactly this order.
		theStream.WriteObject(sVersion2);

		theStream.WriteObject(iSepName);
		theStream.PushBG_TInt32(iDirtyFlags);
		theStream.WriteObject(iColorName);
		theStream.WriteObject(iColorType);
		theStream.WriteObject(iColorBook);
		theStream.WriteObject(iColorBookEntry);
		theStream.WriteObject(iColorsRGB);
		theStream.WriteObject(iColorsCMYK);
		theStream.WriteObject(iScreeningType);
		theStream.WriteObject(iScreeningFamily);
		theStream.WriteObject(iSpotFunction);
		theStream.PushBG_TDouble(iAngle);
		theStream.PushBG_TDouble(iFrequency);
		theStream.WriteObject(iPrintingMethod);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_UnPack(com.ralletor.bg.core.server.bgtypes.BG_IInputStream)
	 */
	public final void BG_UnPack(BG_IInputStream theStream) throws java.io.IOException {

		// Stays version 0 when the first object is a String, meaning the stream carries no version
		// marker.
		Short lVersion = J_TInkWrapper.sVersion0;

		Object lObj = theStream.ReadObject();

		if (lObj instanceof String) // older streams start without a version
			iSepName = (String) lObj;
		else {
			// Any first object other than a String must be a Short marker, or this cast throws
			// ClassCastException.
			lVersion = (Short) lObj;
			iSepName = (String) theStream.ReadObject();
		}

		iDirtyFlags = theStream.PullBG_TInt32();
		iColorName = (String) theStream.ReadObject();
		iColorType = (String) theStream.ReadObject();
		iColorBook = (String) theStream.ReadObject();
		iColorBookEntry = (String) theStream.ReadObject();
		iColorsRGB = (String) theStream.ReadObject();
		// Version 0 layouts have no CMYK field, so it is set to "" here, unlike the setters, which
		// store "" as null.
		if (!lVersion.equals(sVersion0)) {
			iColorsCMYK = (String) theStream.ReadObject();
		}
		else {
			iColorsCMYK = "";
		}
		iScreeningType = (String) theStream.ReadObject();
		iScreeningFamily = (String) theStream.ReadObject();
		iSpotFunction = (String) theStream.ReadObject();
		iAngle = theStream.PullBG_TDouble();
		iFrequency = theStream.PullBG_TDouble();

		// Before version 2 there is no printing method field, and the current value is kept rather
		// than reset.
		if (lVersion.intValue() >= sVersion2.intValue())
			iPrintingMethod = (String) theStream.ReadObject();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_WriteTo(java.io.PrintWriter)
	 */
	public void BG_WriteTo(PrintWriter thePrintWriter) throws IOException {
		BG_THumanReadableOutputStream lStream = new BG_THumanReadableOutputStream(thePrintWriter);

		// Writes each field one indent level deeper, boxing the mask and the doubles for the
		// readable stream, and restores the indent afterwards.
		lStream.IncrementIndent();

		lStream.WriteObject(sVersion2, true);
		lStream.WriteObject(iSepName, true);
		lStream.WriteObject(new Integer(iDirtyFlags), true);
		lStream.WriteObject(iColorName, true);
		lStream.WriteObject(iColorType, true);
		lStream.WriteObject(iColorBook, true);
		lStream.WriteObject(iColorBookEntry, true);
		lStream.WriteObject(iColorsRGB, true);
		lStream.WriteObject(iScreeningType, true);
		lStream.WriteObject(iScreeningFamily, true);
		lStream.WriteObject(iSpotFunction, true);
		lStream.WriteObject(new Double(iAngle), true);
		lStream.WriteObject(new Double(iFrequency), true);
		lStream.WriteObject(iPrintingMethod, true);

		lStream.DecrementIndent();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_ReadFrom(java.io.StreamTokenizer)
	 */
	public void BG_ReadFrom(StreamTokenizer theStreamTokenizer) throws IOException, BG_EHRSyntaxError {
		new BG_THumanReadableInputStream(theStreamTokenizer);
	}

	// -------------------------------------------------------
	// private helpers

	/**
	 * Clamps theString to theMaxSize elements; an empty string becomes null
	 * 
	 * @param theString
	 *            the string
	 * @param theMaxSize
	 *            maxSize
	 * @return String truncated string
	 */
	private final static String Truncate(final String theString, final int theMaxSize) {
		// Null stays null, "" becomes null, and a negative limit keeps the string whole; otherwise
		// a string as long as the limit or longer is cut to theMaxSize characters, so "Magenta"
		// with limit 4 gives "Mage", and a limit of 0 gives "".
		String rString = theString;
		if (theString == null)
			return rString;
		else if (theString.length() <= 0)
			rString = null;
		else if (theMaxSize < 0)
			return theString;
		else if (theString.length() < theMaxSize)
			return theString;
		else
			rString = theString.substring(0, theMaxSize);
		return rString;
	}

	/**
	 * Get J_TInkWrapper[] as Vector
	 * 
	 * @param theOne
	 *            the wrapper array
	 * @return Vector the indirect list;
	 */
	final static Vector Arr2Vec_cpp(J_TInkWrapper[] theOne) {
		// Produces one AsDict table per wrapper, in array order; a null element throws
		// NullPointerException.
		Vector rVec = new Vector(1 + theOne.length);
		for (int lI = 0; lI < theOne.length; lI++)
			rVec.addElement(theOne[lI].AsDict());
		return rVec;
	}

}
