/*
 * Holds one grid record tied to a die ID: a grid name, row and column counts, vertical and
 * horizontal offsets and gaps, station sizes, a rotation and a station name. Each setter compares
 * the new value with the old one and sets a bit in iDirtyFlags only when it differs.
 * getDirtyValues turns the set bits into a column-name map, and clearDirtyFlags resets them. The
 * same twelve fields travel in two forms: "Tag = value" text written by BG_WriteTo and parsed by
 * BG_ReadFrom, and a binary stream written by BG_Pack and read back in the same order by
 * BG_UnPack. The reading paths assign fields directly and leave the dirty bits as they were.
 */
package com.dorviza.server.die.clt;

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
import java.util.HashMap;
import java.util.Map;

public class DIE_TGridWrapper implements Cloneable, BG_IPackable, BG_IHumanReadable {

	/**
	 * Written first by BG_Pack; BG_UnPack reads and discards it without checking, so changing this
	 * value has no effect on reading.
	 */
	private static final Short sVersion1 = 0x01;

	// the +'ve powers of 2
	private static final int sDIE_ID = 0x01;
	private static final int sGridName = 0x02;
	private static final int sNRows = 0x04;
	private static final int sNCols = 0x08;
	private static final int sVOffset = 0x10;
	private static final int sHOffset = 0x20;
	private static final int sVGap = 0x40;
	private static final int sHGap = 0x80;
	private static final int sStationVSize = 0x100;
	private static final int sStationHSize = 0x200;
	private static final int sStationRotation = 0x400;
	private static final int sStationName = 0x800;

	/**
	 * Bitmask of fields changed through setters, one bit per s* constant; e.g. setNRows then
	 * setHGap with new values gives 0x04 | 0x80 = 0x84.
	 */
	private int iDirtyFlags = 0;

	private String iDieID;
	private String iGridName;
	private int iNRows;
	private int iNCols;
	private double iVOffset;
	private double iHOffset;
	private double iVGap;
	private double iHGap;
	private double iStationVSize;
	private double iStationHSize;
	private double iStationRotation;
	private String iStationName;

	public DIE_TGridWrapper() {
	}

	public String getDieID() {
		return iDieID;
	}

	/**
	 * Copies every field except the die ID through the setters, so only fields whose value really
	 * differs get a dirty bit and this object keeps its own die ID.
	 */
	public void update (final DIE_TGridWrapper grid) {
		setGridName(grid.getGridName());
		setNRows(grid.getNRows());
		setNCols(grid.getNCols());
		setVOffset(grid.getVOffset());
		setHOffset(grid.getHOffset());
		setVGap(grid.getVGap());
		setHGap(grid.getHGap());
		setStationVSize(grid.getStationVSize());
		setStationHSize(grid.getStationHSize());
		setStationRotation(grid.getStationRotation());
		setStationName(grid.getStationName());
	}

	/**
	 * Uses the null-safe static equals below, so replacing null with null, or a string with an
	 * equal string, leaves the flags untouched.
	 */
	public void setDieID (String pDieID) {
		if (!equals(iDieID, pDieID)) {
			iDieID = pDieID;
			iDirtyFlags |= sDIE_ID;
		}
	}

	public String getGridName () {
		return iGridName;
	}

	public void setGridName (String pGridName) {
		if (!equals(iGridName, pGridName)) {
			iGridName = pGridName;
			iDirtyFlags |= sGridName;
		}
	}

	/**
	 * Number of rows
	 */
	public int getNRows () {
		return iNRows;
	}

	/**
	 * Number of rows
	 */
	public void setNRows (int pNRows) {
		if (iNRows != pNRows) {
			iNRows = pNRows;
			iDirtyFlags |= sNRows;
		}
	}

	/**
	 * Number of columns
	 */
	public int getNCols () {
		return iNCols;
	}

	/**
	 * Number of columns
	 */
	public void setNCols (int pNCols) {
		if (iNCols != pNCols) {
			iNCols = pNCols;
			iDirtyFlags |= sNCols;
		}
	}

	public double getVOffset () {
		return iVOffset;
	}

	public void setVOffset (double pVOffset) {
		// Doubles are compared with !=, so 0.0 and -0.0 count as equal and set no bit, while a NaN
		// always counts as different and sets the bit on every call.
		if (iVOffset != pVOffset) {
			iVOffset = pVOffset;
			iDirtyFlags |= sVOffset;
		}
	}

	public double getHOffset () {
		return iHOffset;
	}

	public void setHOffset (double pHOffset) {
		if (iHOffset != pHOffset) {
			iHOffset = pHOffset;
			iDirtyFlags |= sHOffset;
		}
	}

	public double getVGap () {
		return iVGap;
	}

	public void setVGap (double pVGap) {
		if (iVGap != pVGap) {
			iVGap = pVGap;
			iDirtyFlags |= sVGap;
		}
	}

	public double getHGap () {
		return iHGap;
	}

	public void setHGap (double pHGap) {
		if (iHGap != pHGap) {
			iHGap = pHGap;
			iDirtyFlags |= sHGap;
		}
	}

	public double getStationVSize () {
		return iStationVSize;
	}

	public void setStationVSize (double pStationVSize) {
		if (iStationVSize != pStationVSize) {
			iStationVSize = pStationVSize;
			iDirtyFlags |= sStationVSize;
		}
	}

	public double getStationHSize () {
		return iStationHSize;
	}

	public void setStationHSize (double pStationHSize) {
		if (iStationHSize != pStationHSize) {
			iStationHSize = pStationHSize;
			iDirtyFlags |= sStationHSize;
		}
	}

	/**
	 * Get station name
	 */
	public String getStationName () {
		return iStationName;
	}

	/**
	 * Set station name
	 */
	public void setStationName (String pStationName) {
		if (!equals(iStationName, pStationName)) {
			iStationName = pStationName;
			iDirtyFlags |= sStationName;
		}
	}

	public double getStationRotation () {
		return iStationRotation;
	}

	public void setStationRotation (double pStationRotation) {
		if (iStationRotation != pStationRotation) {
			iStationRotation = pStationRotation;
			iDirtyFlags |= sStationRotation;
		}
	}

	public void clearDirtyFlags() {
		iDirtyFlags = 0;
	}

	/**
	 * Tests a single field bit, e.g. with flags 0x84 and pFlag 0x80 the AND is nonzero, so HGap is
	 * dirty.
	 */
	private boolean isDirty(int pFlag) {
		return (iDirtyFlags&pFlag)!=0;
	}

	public boolean isDirty() {
		// The highest bit used is 0x800, so the mask never turns negative and any set bit makes it
		// greater than zero.
		return iDirtyFlags>0;
	}

	/**
	 * Only fields with a set bit are put in the map, keyed by the DIE_IIF.GridCol constant names;
	 * ints and doubles are boxed and null strings stored as null values. Reading the map does not
	 * clear the flags; clearDirtyFlags must be called separately.
	 */
	public Map<String, Object> getDirtyValues() {
		Map<String, Object> map = new HashMap<String, Object>();
		if (isDirty(sDIE_ID)) {
			map.put(DIE_IIF.GridCol.DIE_ID.toString(), iDieID);
		}
		if (isDirty(sGridName)) {
			map.put(DIE_IIF.GridCol.GridName.toString(), iGridName);
		}
		if (isDirty(sNRows)) {
			map.put(DIE_IIF.GridCol.NRows.toString(), iNRows);
		}
		if (isDirty(sNCols)) {
			map.put(DIE_IIF.GridCol.NCols.toString(), iNCols);
		}
		if (isDirty(sVOffset)) {
			map.put(DIE_IIF.GridCol.VOffset.toString(), iVOffset);
		}
		if (isDirty(sHOffset)) {
			map.put(DIE_IIF.GridCol.HOffset.toString(), iHOffset);
		}
		if (isDirty(sVGap)) {
			map.put(DIE_IIF.GridCol.VGap.toString(), iVGap);
		}
		if (isDirty(sHGap)) {
			map.put(DIE_IIF.GridCol.HGap.toString(), iHGap);
		}
		if (isDirty(sStationVSize)) {
			map.put(DIE_IIF.GridCol.StationVSize.toString(), iStationVSize);
		}
		if (isDirty(sStationHSize)) {
			map.put(DIE_IIF.GridCol.StationHSize.toString(), iStationHSize);
		}
		if (isDirty(sStationRotation)) {
			map.put(DIE_IIF.GridCol.StationRotation.toString(), iStationRotation);
		}
		if (isDirty(sStationName)) {
			map.put(DIE_IIF.GridCol.StationName.toString(), iStationName);
		}
		
		return map;
	}

	@Override
	public String toString() {
		return "DIE_TGridWrapper [iDirtyFlags=" + iDirtyFlags + ", iDieID=" + iDieID
				+ ", iGridName=" + iGridName + ", iNRows=" + iNRows
				+ ", iNCols=" + iNCols + ", iVOffset=" + iVOffset
				+ ", iHOffset=" + iHOffset + ", iVGap=" + iVGap + ", iHGap="
				+ iHGap + ", iStationVSize=" + iStationVSize
				+ ", iStationHSize=" + iStationHSize + ", iStationRotation="
				+ iStationRotation + ", iStationName=" + iStationName + "]";
	}

	/**
	 * Combines the same fields equals compares, folding each double's 64-bit pattern into 32 bits
	 * by XOR of its halves, so equal objects get equal hashes. The dirty flags are left out.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((iDieID == null) ? 0 : iDieID.hashCode());
		result = prime * result
				+ ((iGridName == null) ? 0 : iGridName.hashCode());
		long temp;
		temp = Double.doubleToLongBits(iHGap);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(iHOffset);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + iNCols;
		result = prime * result + iNRows;
		temp = Double.doubleToLongBits(iStationHSize);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((iStationName == null) ? 0 : iStationName.hashCode());
		temp = Double.doubleToLongBits(iStationRotation);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(iStationVSize);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(iVGap);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(iVOffset);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	/**
	 * Compares doubles by bit pattern, so two NaNs are equal and 0.0 differs from -0.0, which is
	 * the reverse of how the setters decide a change. The dirty flags are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DIE_TGridWrapper other = (DIE_TGridWrapper) obj;
		if (iDieID == null) {
			if (other.iDieID != null)
				return false;
		} else if (!iDieID.equals(other.iDieID))
			return false;
		if (iGridName == null) {
			if (other.iGridName != null)
				return false;
		} else if (!iGridName.equals(other.iGridName))
			return false;
		if (Double.doubleToLongBits(iHGap) != Double.doubleToLongBits(other.iHGap))
			return false;
		if (Double.doubleToLongBits(iHOffset) != Double.doubleToLongBits(other.iHOffset))
			return false;
		if (iNCols != other.iNCols)
			return false;
		if (iNRows != other.iNRows)
			return false;
		if (Double.doubleToLongBits(iStationHSize) != Double.doubleToLongBits(other.iStationHSize))
			return false;
		if (iStationName == null) {
			if (other.iStationName != null)
				return false;
		} else if (!iStationName.equals(other.iStationName))
			return false;
		if (Double.doubleToLongBits(iStationRotation) != Double.doubleToLongBits(other.iStationRotation))
			return false;
		if (Double.doubleToLongBits(iStationVSize) != Double.doubleToLongBits(other.iStationVSize))
			return false;
		if (Double.doubleToLongBits(iVGap) != Double.doubleToLongBits(other.iVGap))
			return false;
		if (Double.doubleToLongBits(iVOffset) != Double.doubleToLongBits(other.iVOffset))
			return false;
		return true;
	}

	@Override
	public void BG_WriteTo(PrintWriter pWriter) throws IOException {
		// Writes one tag per field at one extra indent level; the tag names match the keys
		// BG_ReadFrom accepts, and the indent is restored at the end.
		BG_THumanReadableOutputStream wrtr = new BG_THumanReadableOutputStream (pWriter);
		String indent = wrtr.IncrementIndent();

		wrtr.WriteRawln("");

		wrtr.WriteRaw(indent + "DIE_ID = ");
		wrtr.WriteObject(iDieID);

		wrtr.WriteRaw(indent + "GridName = ");
		wrtr.WriteObject(iGridName);
		wrtr.WriteRaw(indent + "NRows = ");
		wrtr.WriteObject(iNRows);
		wrtr.WriteRaw(indent + "NCols = ");
		wrtr.WriteObject(iNCols);
		wrtr.WriteRaw(indent + "VOffset = ");
		wrtr.WriteObject(iVOffset);
		wrtr.WriteRaw(indent + "HOffset = ");
		wrtr.WriteObject(iHOffset);
		wrtr.WriteRaw(indent + "VGap = ");
		wrtr.WriteObject(iVGap);
		wrtr.WriteRaw(indent + "HGap = ");
		wrtr.WriteObject(iHGap);
		wrtr.WriteRaw(indent + "StationVSize = ");
		wrtr.WriteObject(iStationVSize);
		wrtr.WriteRaw(indent + "StationHSize = ");
		wrtr.WriteObject(iStationHSize);
		wrtr.WriteRaw(indent + "StationName = ");
		wrtr.WriteObject(iStationName);
		wrtr.WriteRaw(indent + "StationRotation = ");
		wrtr.WriteObject(iStationRotation);
		wrtr.DecrementIndent();
	}

	/**
	 * Expects a word token followed by '='; returns the word. Any other first token, or a missing
	 * '=', raises a syntax error carrying the tokenizer's line number.
	 */
	private String readTag (StreamTokenizer pRdr, int tok) throws IOException, BG_EHRSyntaxError {
		String tagName = null;
		if (tok == StreamTokenizer.TT_WORD) {
			tagName = pRdr.sval;
			tok = pRdr.nextToken();
			if (tok != '=') throw new BG_EHRSyntaxError("Missing = at line " + pRdr.lineno());
		} else {
			throw new BG_EHRSyntaxError("Unexpected character at line " + pRdr.lineno());
		}
		return tagName;
	}

	/**
	 * Reads tag/value pairs until a '}' token, in any order; a tag that never appears leaves its
	 * field as it was, and an unknown tag throws. If the stream ends first, TT_EOF is not '}', so
	 * readTag reports an unexpected character.
	 */
	@Override
	public void BG_ReadFrom(StreamTokenizer pRdr) throws IOException, BG_EHRSyntaxError {
		BG_THumanReadableInputStream rdr = new BG_THumanReadableInputStream(pRdr);
		int tok = pRdr.nextToken();
		while (tok != '}') {
			String tagName = readTag (pRdr, tok);
			if ("DIE_ID".equals(tagName)) {
				iDieID = (String) rdr.ReadObject();
			} else if ("GridName".equals(tagName)) {
				iGridName = (String) rdr.ReadObject();
			} else if ("NRows".equals(tagName)) {
				// Each value read is cast to the field's boxed type, so a value of another type
				// throws ClassCastException here.
				iNRows = (Integer) rdr.ReadObject();
			} else if ("NCols".equals(tagName)) {
				iNCols = (Integer) rdr.ReadObject();
			} else if ("VOffset".equals(tagName)) {
				iVOffset = (Double) rdr.ReadObject();
			} else if ("HOffset".equals(tagName)) {
				iHOffset = (Double) rdr.ReadObject();
			} else if ("VGap".equals(tagName)) {
				iVGap = (Double) rdr.ReadObject();
			} else if ("HGap".equals(tagName)) {
				iHGap = (Double) rdr.ReadObject();
			} else if ("StationVSize".equals(tagName)) {
				iStationVSize = (Double) rdr.ReadObject();
			} else if ("StationHSize".equals(tagName)) {
				iStationHSize = (Double) rdr.ReadObject();
			} else if ("StationName".equals(tagName)) {
				iStationName = (String) rdr.ReadObject();
			} else if ("StationRotation".equals(tagName)) {
				iStationRotation = (Double) rdr.ReadObject();
			} else {
				throw new BG_EHRSyntaxError ("Unknown keyword " + tagName + " at line " + pRdr.lineno());
			}
			tok = pRdr.nextToken();
		}
		// Returns the '}' to the tokenizer so the caller that opened the block can consume it.
		pRdr.pushBack();
	}

	/**
	 * The write order here is the format: BG_UnPack reads in exactly this sequence, so adding or
	 * moving a field means changing both methods together.
	 */
	@Override
	public void BG_Pack(BG_IOutputStream pWriter) throws IOException {
		pWriter.WriteObject(sVersion1);
		pWriter.WriteObject(iDieID);

		pWriter.WriteObject(iGridName);
		pWriter.PushBG_TInt32 (iNRows);
		pWriter.PushBG_TInt32 (iNCols);
		pWriter.PushBG_TDouble(iVOffset);
		pWriter.PushBG_TDouble(iHOffset);
		pWriter.PushBG_TDouble(iVGap);
		pWriter.PushBG_TDouble(iHGap);
		pWriter.PushBG_TDouble(iStationVSize);
		pWriter.PushBG_TDouble(iStationHSize);
		pWriter.WriteObject(iStationName);
		pWriter.PushBG_TDouble(iStationRotation);
	}

	@Override
	public void BG_UnPack(BG_IInputStream pReader) throws IOException {
		// skip the version
		pReader.ReadObject();
		iDieID = (String) pReader.ReadObject();

		iGridName = (String) pReader.ReadObject();
		iNRows = pReader.PullBG_TInt32();
		iNCols = pReader.PullBG_TInt32();
		iVOffset = pReader.PullBG_TDouble();
		iHOffset = pReader.PullBG_TDouble();
		iVGap = pReader.PullBG_TDouble();
		iHGap = pReader.PullBG_TDouble();
		iStationVSize = pReader.PullBG_TDouble();
		iStationHSize = pReader.PullBG_TDouble();
		iStationName = (String) pReader.ReadObject();
		iStationRotation = pReader.PullBG_TDouble();
	}

	/**
	 * Null-safe equality: two nulls are equal and a null never equals a non-null.
	 */
	private static boolean equals(Object a, Object b) {
		return (a == b) || (a != null && a.equals(b));
	}
}
