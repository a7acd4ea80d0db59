/*
 * Holds one row of the stock table, one field per column named in SD_IIF.sSnDStockCols, and tracks
 * which fields changed in a bitmask of dirty flags. Most setters truncate strings to the shared
 * per-column lengths, compare the new value with the current one and set the field's flag only on
 * a real change. GetColsToUpd turns the flagged fields into a column-to-value table, and
 * TakeInChanges applies such a table back through the same setters. BG_Pack and BG_UnPack move the
 * whole row plus its flags through a versioned binary stream, and BG_WriteTo prints it as labelled
 * text. SetLengths affects every instance, so it must run before any setter that should truncate.
 */
package com.dorviza.server.snd.clt;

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

public final class SD_TStockEntry implements Cloneable, BG_IPackable, BG_IHumanReadable {

	// All possible field versions
	private static final Short sVersion1 = (short) 1;
	private static final Short sVersion2 = (short) 2;
	private static final Short sVersion3 = (short) 3;
	// Version = last supported version
	private static final Short sVersion4 = (short) 3;
	// The length for the columns
	// If an entry is < 0 there is no need to truncate
	private static int[] sLengths;

	// Dirty flags
	public static final int sFId = 1;
	/**
	 * Each flag is a distinct power of two, so several can be ORed into iDirtyFlags and tested
	 * together, e.g. IsDirty(sFName | sFType) is true when either field changed.
	 */
	public static final int sFSubstrate = 2;
	public static final int sFName = 4;
	public static final int sFType = 8;
	public static final int sFCreationDate = 16;
	public static final int sFInStock = 32;
	public static final int sFHeight = 64;
	public static final int sFWidth = 128;
	public static final int sFMarginTop = 256;
	public static final int sFMarginBottom = 512;
	public static final int sFMarginLeft = 1024;
	public static final int sFMarginRight = 2048;
	public static final int sFRis = 4096; // Respect in stock
	public static final int sFHeightMin = 8192;
	public static final int sFHeightMax = 16384;
	public static final int sFMaterial = 32768;
	public static final int sFRanking = 65536;

	/**
	 * These high bits lie outside the column flags and no setter raises them; 1 << 31 equals
	 * Integer.MIN_VALUE, which the bitwise tests in IsDirty and ClearDirtyFlag still handle, since
	 * they never compare with zero by sign.
	 */
	public static final int sFAddQuantity = 1 << 29;
	public static final int sFDeleteIfNegQ = 1 << 30;
	public static final int sFDeleteAlways = 1 << 31;

	// Columns in the stock table
	public static final String sId = SD_IIF.sSnDStockCols[0];
	/**
	 * Each column name is taken by position, and the same positions index sLengths in the string
	 * setters: 1 substrate, 2 name, 3 type, 15 material, 16 ranking.
	 */
	public static final String sSubstrate = SD_IIF.sSnDStockCols[1];
	public static final String sName = SD_IIF.sSnDStockCols[2];
	public static final String sType = SD_IIF.sSnDStockCols[3];
	public static final String sCreationDate = SD_IIF.sSnDStockCols[4];
	public static final String sInStock = SD_IIF.sSnDStockCols[5];
	public static final String sHeight = SD_IIF.sSnDStockCols[6];
	public static final String sWidth = SD_IIF.sSnDStockCols[7];
	public static final String sMarginTop = SD_IIF.sSnDStockCols[8];
	public static final String sMarginBottom = SD_IIF.sSnDStockCols[9];
	public static final String sMarginLeft = SD_IIF.sSnDStockCols[10];
	public static final String sMarginRight = SD_IIF.sSnDStockCols[11];
	public static final String sRis = SD_IIF.sSnDStockCols[12];
	public static final String sHeightMin = SD_IIF.sSnDStockCols[13];
	public static final String sHeightMax = SD_IIF.sSnDStockCols[14];
	public static final String sMaterial = SD_IIF.sSnDStockCols[15];
	public static final String sRanking = SD_IIF.sSnDStockCols[16];

	static {
		// Init truncate lengths to max
		sLengths = new int[SD_IIF.sSnDStockCols.length];
		// Every column starts at -1, which Truncate treats as no limit, until SetLengths replaces
		// the array.
		for (int i = 0; i < SD_TStockEntry.sLengths.length; i++) {
			sLengths[i] = -1;
		}
	}

	/**
	 * Keeps the given array itself, shared by all instances, with no copy. Position i must belong
	 * to column i of SD_IIF.sSnDStockCols, and the setters read index 16, so an array shorter than
	 * 17 makes setRanking throw ArrayIndexOutOfBoundsException.
	 */
	public static void SetLengths(int[] lengths) {
		sLengths = lengths;
	}

	// End init truncate

	//
	// Attributes
	//

	// Dirty flags
	private int iDirtyFlags = 0;

	// Data
	private String iId;
	private String iSubstrate;
	private String iName;
	private String iType;
	private Date iCreationDate;
	private Integer iInStock;
	private Double iHeight;
	private Double iWidth;
	private Double iMarginTop;
	private Double iMarginBottom;
	private Double iMarginLeft;
	private Double iMarginRight;
	private String iRis; // Y or N
	private Double iHeightMin;
	private Double iHeightMax;
	private String iMaterial;
	private String iRanking;

	//
	// Equality
	//
	public boolean equals(Object inOther) {
		boolean result = false;
		if ((iId != null) && (inOther != null) && (inOther instanceof SD_TStockEntry)) {
			result = iId.equals(((SD_TStockEntry) inOther).getId());
		}
		return result;
	}

	/**
	 * Matches equals by hashing only the id, with 0 for a null id.
	 */
	public int hashCode() {
		return (iId != null) ? iId.hashCode() : 0;
	}

	public SD_TStockEntry clone() {
		try {
			return (SD_TStockEntry) super.clone();
		} catch (CloneNotSupportedException ex) {
			// Cannot occur
			throw new RuntimeException("SD_TStockEntry should be cloneable", ex);
		}
	}

	//
	// Access 
	//
	public String getId() {
		return iId;
	}

	public String getSubstrate() {
		return iSubstrate;
	}

	public java.lang.String getName() {
		return iName;
	}

	public java.util.Date getCreationDate() {
		return iCreationDate;
	}

	/**
	 * An unset count reads as 0, so getInStock cannot tell an unset count from a stored zero.
	 */
	public int getInStock() {
		return (iInStock != null) ? iInStock.intValue() : 0;
	}

	/**
	 * Height, width and the min and max heights read as -1.0 when unset, margins as 0.0; the
	 * double setters compare against these defaults, not against null.
	 */
	public double getHeight() {
		return (iHeight != null) ? iHeight.doubleValue() : -1.0;
	}

	public double getWidth() {
		return (iWidth != null) ? iWidth.doubleValue() : -1.0;
	}

	public double getMarginTop() {
		return (iMarginTop != null) ? iMarginTop.doubleValue() : 0.0;
	}

	public double getMarginBottom() {
		return (iMarginBottom != null) ? iMarginBottom.doubleValue() : 0.0;
	}

	public double getMarginLeft() {
		return (iMarginLeft != null) ? iMarginLeft.doubleValue() : 0.0;
	}

	public double getMarginRight() {
		return (iMarginRight != null) ? iMarginRight.doubleValue() : 0.0;
	}

	public double getHeightMin() {
		return (iHeightMin != null) ? iHeightMin.doubleValue() : -1.0;
	}

	public double getHeightMax() {
		return (iHeightMax != null) ? iHeightMax.doubleValue() : -1.0;
	}

	public String getMaterial() {
		return (iMaterial != null) ? iMaterial : "";
	}

	/**
	 * An unset ranking reads as "5", one of the three values setRanking accepts.
	 */
	public String getRanking() {
		return (iRanking != null) ? iRanking : "5";
	}

	// Assumes only 2 types: plano + roto. Default is plano
	public boolean isPlano() {
		// Any type other than "R", including null, counts as plano.
		return !"R".equals(iType);
	}

	public boolean isRoto() {
		return "R".equals(iType);
	}

	/**
	 * Reports "P" for null or any value other than "R", so the result can differ from the stored
	 * iType that ToDict and BG_Pack output.
	 */
	public String getType() {
		return isRoto() ? "R" : "P";
	}

	public boolean isRespectInStock() {
		return "Y".equals(iRis);
	}

	//
	// Accessors
	//
	public double getSurfaceM2(boolean inIgnoreMargins) {
		if (inIgnoreMargins) {
			return (getHeight() * getWidth()) / 1000000.0;
		} else {
			return ((getHeight() - getMarginTop() - getMarginBottom()) * (getWidth() - getMarginLeft() - getMarginRight())) / 1000000.0;
		}
	}

	/**
	 * Sets no dirty flag and skips truncation, so a changed id never shows up in GetColsToUpd.
	 */
	public void setId(String inValue) {
		iId = inValue;
	}

	/**
	 * Truncation comes before the comparison, so a value that differs only past the column limit
	 * counts as unchanged and sets no flag. Setting null over null is also no change, while null
	 * over a value clears the field and marks it dirty.
	 */
	public void setSubstrate(String inValue) {
		inValue = Truncate(inValue, sLengths[1]);
		boolean equals = false;
		if (inValue != null) {
			equals = inValue.equals(iSubstrate);
		} else {
			if (iSubstrate == null) {
				equals = true;
			}
		}
		if (!equals) {
			iSubstrate = inValue;
			iDirtyFlags |= sFSubstrate;
		}
	}

	public void setName(String inValue) {
		inValue = Truncate(inValue, sLengths[2]);
		boolean equals = false;
		if (inValue != null) {
			equals = inValue.equals(iName);
		} else {
			if (iName == null) {
				equals = true;
			}
		}
		if (!equals) {
			iName = inValue;
			iDirtyFlags |= sFName;
		}
	}

	/**
	 * Goes through setType, so truncation, the change test and the type flag all apply.
	 */
	public void setRoto() {
		setType("R");
	}

	public void setPlano() {
		setType("P");
	}

	public void setType(String inValue) {
		inValue = Truncate(inValue, sLengths[3]);
		boolean equals = false;
		if (inValue != null) {
			equals = inValue.equals(iType);
		} else {
			if (iType == null) {
				equals = true;
			}
		}
		if (!equals) {
			iType = inValue;
			iDirtyFlags |= sFType;
		}
	}

	/**
	 * Dates compare with Date.equals, so the flag is set only when the time value differs.
	 */
	public void setCreationDate(Date inValue) {
		boolean equals = false;
		if (inValue != null) {
			equals = inValue.equals(iCreationDate);
		} else {
			if (iCreationDate == null) {
				equals = true;
			}
		}
		if (!equals) {
			iCreationDate = inValue;
			iDirtyFlags |= sFCreationDate;
		}
	}

	public void setInStock(int inValue) {
		// An unset count always counts as changed, so setInStock(0) on a fresh entry still stores
		// 0 and sets the flag.
		boolean sameAsCurrent = (iInStock == null) ? false : iInStock.intValue() == inValue;
		if (!sameAsCurrent) {
			iInStock = inValue;
			iDirtyFlags |= sFInStock;
		}
	}

	public void setRespectInStock(boolean inValue) {
		// With iRis "Y" the value is unchanged when inValue is true; with "N" it is unchanged when
		// inValue is false. A null iRis always leads to storing "Y" or "N" and setting the flag.
		boolean sameAsCurrent = (iRis == null) ? false : "Y".equals(iRis) ? inValue : !inValue;
		if (!sameAsCurrent) {
			iRis = inValue ? "Y" : "N";
			iDirtyFlags |= sFRis;
		}
	}

	public void setHeight(double inValue) {
		// Values within 0.000001 of the current one count as unchanged. Because an unset height
		// reads as -1.0, setHeight(-1.0) on a fresh entry stores nothing and sets no flag.
		boolean sameAsCurrent = Math.abs(getHeight() - inValue) <= 0.000001;
		if (!sameAsCurrent) {
			iHeight = inValue;
			iDirtyFlags |= sFHeight;
		}
	}

	public void setWidth(double inValue) {
		boolean sameAsCurrent = Math.abs(getWidth() - inValue) <= 0.000001;
		if (!sameAsCurrent) {
			iWidth = inValue;
			iDirtyFlags |= sFWidth;
		}
	}


	public void setMarginTop(double inValue) {
		boolean sameAsCurrent = Math.abs(getMarginTop() - inValue) <= 0.000001;
		if (!sameAsCurrent) {
			iMarginTop = inValue;
			iDirtyFlags |= sFMarginTop;
		}
	}

	public void setMarginBottom(double inValue) {
		boolean sameAsCurrent = Math.abs(getMarginBottom() - inValue) <= 0.000001;
		if (!sameAsCurrent) {
			iMarginBottom = inValue;
			iDirtyFlags |= sFMarginBottom;
		}
	}

	public void setMarginLeft(double inValue) {
		boolean sameAsCurrent = Math.abs(getMarginLeft() - inValue) <= 0.000001;
		if (!sameAsCurrent) {
			iMarginLeft = inValue;
			iDirtyFlags |= sFMarginLeft;
		}
	}

	public void setMarginRight(double inValue) {
		boolean sameAsCurrent = Math.abs(getMarginRight() - inValue) <= 0.000001;
		if (!sameAsCurrent) {
			iMarginRight = inValue;
			iDirtyFlags |= sFMarginRight;
		}
	}

	public void setHeightMin(double inValue) {
		boolean sameAsCurrent = Math.abs(getHeightMin() - inValue) <= 0.000001;
		if (!sameAsCurrent) {
			iHeightMin = inValue;
			iDirtyFlags |= sFHeightMin;
		}
	}

	public void setHeightMax(double inValue) {
		boolean sameAsCurrent = Math.abs(getHeightMax() - inValue) <= 0.000001;
		if (!sameAsCurrent) {
			iHeightMax = inValue;
			iDirtyFlags |= sFHeightMax;
		}
	}

	public void setMaterial(String inValue) {
		inValue = Truncate(inValue, sLengths[15]);
		boolean equals = false;
		if (inValue != null) {
			equals = inValue.equals(iMaterial);
		} else {
			if (iMaterial == null) {
				equals = true;
			}
		}
		if (!equals) {
			iMaterial = inValue;
			iDirtyFlags |= sFMaterial;
		}
	}

	public void setRanking(String inValue) {
		// The check runs on the truncated value, so with a limit of 1 an input "15" becomes "1"
		// and is accepted. Only "1", "5", "9" or null pass; anything else throws before the field
		// or flags change, and the message shows the input as given.
		String truncated = Truncate(inValue, sLengths[16]);
		boolean equals = false;
		if ((truncated != null)
				   && !"1".equals(truncated)
				   && !"5".equals(truncated)
				   && !"9".equals(truncated)) {
			throw new IllegalArgumentException("Unsupported value for ranking: " + inValue);
		}
		if (truncated != null) {
			equals = truncated.equals(iRanking);
		} else {
			if (iRanking == null) {
				equals = true;
			}
		}
		if (!equals) {
			iRanking = truncated;
			iDirtyFlags |= sFRanking;
		}
	}

	//
	// Dirty flag management
	//
	public boolean IsDirty(int inFlag) {
		return (iDirtyFlags & inFlag) != 0;
	}

	public void ClearDirtyFlags() {
		iDirtyFlags = 0;
	}

	/**
	 * Clears only the bits in inFlag, leaving the other flags as they are.
	 */
	public void ClearDirtyFlag(int inFlag) {
		iDirtyFlags &= ~inFlag;
	}

	public void SetDirtyFlag(int inFlag) {
		iDirtyFlags |= inFlag;
	}

	//
	// Create the hash-table with the dirty columns of this stock entry
	//
	public Hashtable<String, Object> GetColsToUpd() {
		// Only name, type, stock, dimensions, margins, respect-in-stock, material and ranking are
		// looked at; id, substrate and creation date are never put in. A dirty field that is now
		// null is left out, since Hashtable refuses null values.
		Hashtable<String, Object> table = new Hashtable<>(5);

		// Look for a flag
		if (IsDirty(sFName)) {
			if (iName != null) {
				table.put(sName, iName);
			}
		}
		if (IsDirty(sFType)) {
			if (iType != null) {
				table.put(sType, iType);
			}
		}
		if (IsDirty(sFInStock)) {
			if (iInStock != null) {
				table.put(sInStock, iInStock);
			}
		}
		if (IsDirty(sFHeight)) {
			if (iHeight != null) {
				table.put(sHeight, iHeight);
			}
		}
		if (IsDirty(sFWidth)) {
			if (iWidth != null) {
				table.put(sWidth, iWidth);
			}
		}
		if (IsDirty(sFRis)) {
			if (iRis != null) {
				table.put(sRis, iRis);
			}
		}
		if (IsDirty(sFHeightMin)) {
			if (iHeightMin != null) {
				table.put(sHeightMin, iHeightMin);
			}
		}
		if (IsDirty(sFHeightMax)) {
			if (iHeightMax != null) {
				table.put(sHeightMax, iHeightMax);
			}
		}
		if (IsDirty(sFMarginTop)) {
			if (iMarginTop != null) {
				table.put(sMarginTop, iMarginTop);
			}
		}
		if (IsDirty(sFMarginBottom)) {
			if (iMarginBottom != null) {
				table.put(sMarginBottom, iMarginBottom);
			}
		}
		if (IsDirty(sFMarginLeft)) {
			if (iMarginLeft != null) {
				table.put(sMarginLeft, iMarginLeft);
			}
		}
		if (IsDirty(sFMarginRight)) {
			if (iMarginRight != null) {
				table.put(sMarginRight, iMarginRight);
			}
		}
		if (IsDirty(sFMaterial)) {
			if (iMaterial != null) {
				table.put(sMaterial, iMaterial);
			}
		}
		if (IsDirty(sFRanking)) {
			if (iRanking != null) {
				table.put(sRanking, iRanking);
			}
		}
		// An empty result comes back as null, so callers must test for null, not for an empty
		// table.
		if (table.size() <= 0) {
			table = null;
		}
		return table;
	}

	//  
	//  Streaming interface
	//
	public final void BG_Pack(BG_IOutputStream inStream)
			   throws IOException {
		// The order here (version, dirty flags, then the 17 fields from id to ranking) must match
		// BG_UnPack read for read, or every later field is read into the wrong slot.
		inStream.WriteObject(sVersion4);
		// Dirty flags as last just before body
		inStream.PushBG_TInt32(iDirtyFlags);
		// Write body 
		inStream.WriteObject(iId);
		inStream.WriteObject(iSubstrate);
		inStream.WriteObject(iName);
		inStream.WriteObject(iType);
		inStream.WriteObject(iCreationDate);
		inStream.WriteObject(iInStock);
		inStream.WriteObject(iHeight);
		inStream.WriteObject(iWidth);
		inStream.WriteObject(iMarginTop);
		inStream.WriteObject(iMarginBottom);
		inStream.WriteObject(iMarginLeft);
		inStream.WriteObject(iMarginRight);
		inStream.WriteObject(iRis);
		inStream.WriteObject(iHeightMin);
		inStream.WriteObject(iHeightMax);
		inStream.WriteObject(iMaterial);
		inStream.WriteObject(iRanking);
	}

	/**
	 * Replaces the dirty flags and every field up to iRis unconditionally; fields added in later
	 * versions are read only when the stream's version reaches theirs.
	 */
	public final void BG_UnPack(BG_IInputStream inStream)
			   throws IOException {
		// Read pack version
		Short version = (Short) inStream.ReadObject();
		// Dirty flags as last just before body
		iDirtyFlags = inStream.PullBG_TInt32();
		// Read body 
		iId = (String) inStream.ReadObject();
		iSubstrate = (String) inStream.ReadObject();
		iName = (String) inStream.ReadObject();
		iType = (String) inStream.ReadObject();
		iCreationDate = (Date) inStream.ReadObject();
		iInStock = (Integer) inStream.ReadObject();
		iHeight = (Double) inStream.ReadObject();
		iWidth = (Double) inStream.ReadObject();
		iMarginTop = (Double) inStream.ReadObject();
		iMarginBottom = (Double) inStream.ReadObject();
		iMarginLeft = (Double) inStream.ReadObject();
		iMarginRight = (Double) inStream.ReadObject();
		iRis = (String) inStream.ReadObject();
		// Min+max height came with version 2. Make it backward compatible
		if (sVersion2.compareTo(version) <= 0) {
			// For a version-1 stream neither these nor the later fields are read, so they keep
			// whatever this object held before unpacking.
			iHeightMin = (Double) inStream.ReadObject();
			iHeightMax = (Double) inStream.ReadObject();
		}
		// In 3 material is introduced
		if (sVersion3.compareTo(version) <= 0) {
			iMaterial = (String) inStream.ReadObject();
		}
		// Because sVersion4 holds 3, every stream of version 3 or higher has ranking read right
		// after material.
		if (sVersion4.compareTo(version) <= 0) {
			iRanking = (String) inStream.ReadObject();
		}
	}

	public void BG_WriteTo(PrintWriter inWriter)
			   throws IOException {
		BG_THumanReadableOutputStream output = new BG_THumanReadableOutputStream(inWriter);
		String indent = output.IndentString();
		output.WriteRawln("");
		// The printed version is 2 when material is unset and 3 otherwise, which matches whether
		// the Material line below appears, not the version BG_Pack writes.
		Short version = (iMaterial == null) ? sVersion2 : sVersion3;
		output.WriteRaw(indent);
		output.WriteRaw("[ Version ] = ");
		output.WriteObject(version);
		output.WriteRaw(indent);
		output.WriteRaw("[ DirtyFlags ] = ");
		output.WriteObject(Integer.valueOf(iDirtyFlags));
		output.WriteRaw(indent);
		output.WriteRaw("[ Id ] = ");
		output.WriteObject(iId);
		output.WriteRaw(indent);
		output.WriteRaw("[ Substrate ] = ");
		output.WriteObject(iSubstrate);
		output.WriteRaw(indent);
		output.WriteRaw("[ Name ] = ");
		output.WriteObject(iName);
		output.WriteRaw(indent);
		output.WriteRaw("[ Type ] = ");
		output.WriteObject(iType);
		output.WriteRaw(indent);
		output.WriteRaw("[ CreationDate ] = ");
		output.WriteObject(iCreationDate);
		output.WriteRaw(indent);
		output.WriteRaw("[ InStock ] = ");
		output.WriteObject(iInStock);
		output.WriteRaw(indent);
		output.WriteRaw("[ Height ] = ");
		output.WriteObject(iHeight);
		output.WriteRaw(indent);
		output.WriteRaw("[ Width ] = ");
		output.WriteObject(iWidth);
		output.WriteRaw(indent);
		output.WriteRaw("[ MarginTop ] = ");
		output.WriteObject(iMarginTop);
		output.WriteRaw(indent);
		output.WriteRaw("[ MarginBottom ] = ");
		output.WriteObject(iMarginBottom);
		output.WriteRaw(indent);
		output.WriteRaw("[ MarginLeft ] = ");
		output.WriteObject(iMarginLeft);
		output.WriteRaw(indent);
		output.WriteRaw("[ MarginRight ] = ");
		output.WriteObject(iMarginRight);
		output.WriteRaw(indent);
		output.WriteRaw("[ Ris ] = ");
		output.WriteObject(iRis);
		output.WriteRaw(indent);
		output.WriteRaw("[ HeightMin ] = ");
		output.WriteObject(iHeightMin);
		output.WriteRaw(indent);
		output.WriteRaw("[ HeightMax ] = ");
		output.WriteObject(iHeightMax);
		if (iMaterial != null) {
			output.WriteRaw(indent);
			output.WriteRaw("[ Material ] = ");
			output.WriteObject(iMaterial);
		}
		output.WriteRaw(indent);
		output.WriteRaw("[ Ranking ] = ");
		// Written through getRanking, so an unset ranking prints as "5" rather than null.
		output.WriteObject(getRanking());
	}

	public void BG_ReadFrom(StreamTokenizer inSt)
			   throws IOException,
			          BG_EHRSyntaxError {
		new BG_THumanReadableInputStream(inSt);
		// Not implemented
	}

	//
	// Take in and dump to a table
	//
	public void ToDict(Hashtable inTable) {
		// Locks the caller's table so the whole set of puts happens under one monitor. Only
		// non-null raw fields are copied, with no getter defaults, and existing entries for unset
		// fields stay in the table.
		synchronized (inTable) {
			// All fields that are set
			if (iId != null) {
				inTable.put(sId, iId);
			}

			if (iSubstrate != null) {
				inTable.put(sSubstrate, iSubstrate);
			}

			if (iName != null) {
				inTable.put(sName, iName);
			}

			if (iType != null) {
				inTable.put(sType, iType);
			}

			if (iCreationDate != null) {
				inTable.put(sCreationDate, iCreationDate);
			}

			if (iInStock != null) {
				inTable.put(sInStock, iInStock);
			}

			if (iHeight != null) {
				inTable.put(sHeight, iHeight);
			}

			if (iWidth != null) {
				inTable.put(sWidth, iWidth);
			}

			if (iMarginTop != null) {
				inTable.put(sMarginTop, iMarginTop);
			}

			if (iMarginBottom != null) {
				inTable.put(sMarginBottom, iMarginBottom);
			}

			if (iMarginLeft != null) {
				inTable.put(sMarginLeft, iMarginLeft);
			}

			if (iMarginRight != null) {
				inTable.put(sMarginRight, iMarginRight);
			}

			if (iRis != null) {
				inTable.put(sRis, iRis);
			}

			if (iHeightMin != null) {
				inTable.put(sHeightMin, iHeightMin);
			}

			if (iHeightMax != null) {
				inTable.put(sHeightMax, iHeightMax);
			}

			if (iMaterial != null) {
				inTable.put(sMaterial, iMaterial);
			}

			if (iRanking != null) {
				inTable.put(sRanking, iRanking);
			}
		}
	}

	//
	// Take changes out of a dictionary
	//
	public void TakeInChanges(Hashtable inTable) {
		// Each value goes through its setter, so truncation, the change test and the dirty flags
		// apply just as with direct calls. Keys for id, substrate, creation date and
		// respect-in-stock are ignored, and a value of the wrong type throws ClassCastException.
		Object value;
		value = inTable.get(sName);
		if (value != null) {
			setName((String) value);
		}
		value = inTable.get(sType);
		if (value != null) {
			setType((String) value);
		}
		value = inTable.get(sInStock);
		if (value != null) {
			setInStock(((Integer) value).intValue());
		}
		value = inTable.get(sHeight);
		if (value != null) {
			setHeight(((Double) value).doubleValue());
		}
		value = inTable.get(sWidth);
		if (value != null) {
			setWidth(((Double) value).doubleValue());
		}
		value = inTable.get(sMarginTop);
		if (value != null) {
			setMarginTop(((Double) value).doubleValue());
		}
		value = inTable.get(sMarginBottom);
		if (value != null) {
			setMarginBottom(((Double) value).doubleValue());
		}
		value = inTable.get(sMarginLeft);
		if (value != null) {
			setMarginLeft(((Double) value).doubleValue());
		}
		value = inTable.get(sMarginRight);
		if (value != null) {
			setMarginRight(((Double) value).doubleValue());
		}
		value = inTable.get(sHeightMin);
		if (value != null) {
			setHeightMin(((Double) value).doubleValue());
		}
		value = inTable.get(sHeightMax);
		if (value != null) {
			setHeightMax(((Double) value).doubleValue());
		}
		value = inTable.get(sMaterial);
		if (value != null) {
			setMaterial((String) value);
		}
		// Ranking comes last, so an unsupported ranking throws only after all the other fields
		// have already been applied and flagged.
		value = inTable.get(sRanking);
		if (value != null) {
			setRanking((String) value);
		}
	}

	/**
	 * Returns null unchanged, and returns the string itself when the limit is negative or the
	 * string already fits. With a limit of 4, "ABCDEF" becomes "ABCD", while "ABC" comes back as
	 * it is.
	 */
	private final static String Truncate(String inValue, int inMaxLength) {
		if (inValue == null) {
			return inValue;
		}
		if (inMaxLength < 0) {
			return inValue;
		}
		if (inValue.length() < inMaxLength) {
			return inValue;
		}
		return inValue.substring(0, inMaxLength);
	}

}
