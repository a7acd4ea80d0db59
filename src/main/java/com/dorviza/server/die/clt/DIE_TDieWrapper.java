/*
 * Holds one die record's identifier, name, dates, type, two sizes, substrate and URL, and tracks
 * which fields have changed since the flags were last cleared. Setters set a bit only when the
 * value actually changes, and getDirtyValues turns the set bits into a column-keyed map of changed
 * values. The same fields can be written and read as indented human-readable text, or packed and
 * unpacked as a binary stream behind a version marker. Equality, hashing and cloning cover every
 * field except the dirty flags.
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class DIE_TDieWrapper implements Cloneable, BG_IPackable,
		BG_IHumanReadable {

	/**
	 * Written first by BG_Pack; BG_UnPack reads it back and discards it.
	 */
	private static final Short sVersion1 = 1;

	/**
	 * Each field has its own bit, from 1 up to 1 << 8 (256), so several changes can be combined
	 * with OR in one int.
	 */
	private static final int sID = 1;

	private static final int sName = 1 << 1;

	private static final int sCreated = 1 << 2;

	private static final int sModified = 1 << 3;

	private static final int sType = 1 << 4;

	private static final int sVSize = 1 << 5;

	private static final int sHSize = 1 << 6;

	private static final int sSubstrate = 1 << 7;

	private static final int sUrl = 1 << 8;

	/**
	 * Zero means nothing has changed; the setters OR in a field's bit, and only clearDirtyFlags
	 * resets it.
	 */
	private int iDirtyFlags = 0;

	private String iID;

	private String iName;

	private Date iCreated;

	private Date iModified;

	private short iType;

	private double iVSize;

	private double iHSize;

	private String iSubstrate;

	private String iUrl;

	public DIE_TDieWrapper() {
	}


	/**
	 * Copies every field except ID from the source through the setters. A setter flags a field
	 * only when the value differs, so an identical source adds no flags. The test below also sees
	 * flags that were set before this call. For example, a differing name sets bit 2, and Modified
	 * becomes the current time rather than the source's value.
	 */
	public void update(DIE_TDieWrapper pSource) {
		setName(pSource.getName());
		setVSize(pSource.getVSize());
		setHSize(pSource.getHSize());
		setCreated(pSource.getCreated());
		setType(pSource.getType());
		setSubstrate(pSource.getSubstrate());
		setUrl(pSource.getUrl());
		if (iDirtyFlags != 0) {
			setModified(new Date());
		} else {
			setModified(pSource.getModified());
		}
	}

	public String getID() {
		return iID;
	}

	public void setID(String pID) {
		// Null-safe comparison, so setting the same value again, including null over null, leaves
		// the flags untouched.
		if (!equals(this.iID, pID)) {
			iDirtyFlags |= sID;
			this.iID = pID;
		}
	}

	public String getName() {
		return iName;
	}

	public void setName(String pName) {
		if (!equals(this.iName, pName)) {
			iDirtyFlags |= sName;
			this.iName = pName;
		}
	}

	public Date getCreated() {
		return iCreated;
	}

	public void setCreated(Date pCreated) {
		if (!equals(this.iCreated, pCreated)) {
			iDirtyFlags |= sCreated;
			this.iCreated = pCreated;
		}
	}

	public Date getModified() {
		return iModified;
	}

	public void setModified(Date pModified) {
		if (!equals(this.iModified, pModified)) {
			iDirtyFlags |= sModified;
			this.iModified = pModified;
		}
	}

	public short getType() {
		return iType;
	}

	public void setType(short pType) {
		// Primitive fields are compared with != directly, so there is no null case here.
		if (this.iType != pType) {
			iDirtyFlags |= sType;
			this.iType = pType;
		}
	}

	public double getVSize() {
		return iVSize;
	}

	public void setVSize(double pVSize) {
		// For doubles, != is true for NaN against NaN, so setting NaN again flags VSize once more.
		if (this.iVSize != pVSize) {
			iDirtyFlags |= sVSize;
			this.iVSize = pVSize;
		}
	}

	public double getHSize() {
		return iHSize;
	}

	public void setHSize(double pHSize) {
		if (this.iHSize != pHSize) {
			iDirtyFlags |= sHSize;
			this.iHSize = pHSize;
		}
	}

	public String getSubstrate() {
		return iSubstrate;
	}

	public void setSubstrate(String pSubstrate) {
		if (!equals(this.iSubstrate, pSubstrate)) {
			iDirtyFlags |= sSubstrate;
			this.iSubstrate = pSubstrate;
		}
	}

	public String getUrl() {
		return iUrl;
	}

	public void setUrl(String pUrl) {
		if (!equals(this.iUrl, pUrl)) {
			iDirtyFlags |= sUrl;
			this.iUrl = pUrl;
		}
	}

	public void clearDirtyFlags() {
		iDirtyFlags = 0;
	}

	/**
	 * Tests one field bit, for example sType (16) against flags 0b10010 gives true.
	 */
	private boolean isDirty(int pField) {
		return (iDirtyFlags & pField) != 0;
	}

	/**
	 * Any set bit makes the value positive, because the highest bit used is 256.
	 */
	public boolean isDirty() {
		return iDirtyFlags > 0;
	}

	/**
	 * Only fields whose bit is set appear, keyed by the string form of the matching DieCol
	 * constant. Primitives are boxed, and an empty map means no changes.
	 */
	public Map<String, Object> getDirtyValues() {
		Map<String, Object> result = new HashMap<String, Object>();
		if (isDirty(sID)) {
			result.put(DIE_IIF.DieCol.ID.toString(), iID);
		}
		if (isDirty(sName)) {
			result.put(DIE_IIF.DieCol.Name.toString(), iName);
		}
		if (isDirty(sCreated)) {
			result.put(DIE_IIF.DieCol.Created.toString(), iCreated);
		}
		if (isDirty(sModified)) {
			result.put(DIE_IIF.DieCol.Modified.toString(), iModified);
		}
		if (isDirty(sVSize)) {
			result.put(DIE_IIF.DieCol.VSize.toString(), iVSize);
		}
		if (isDirty(sHSize)) {
			result.put(DIE_IIF.DieCol.HSize.toString(), iHSize);
		}
		if (isDirty(sType)) {
			result.put(DIE_IIF.DieCol.Type.toString(), iType);
		}
		if (isDirty(sSubstrate)) {
			result.put(DIE_IIF.DieCol.Substrate.toString(), iSubstrate);
		}
		if (isDirty(sUrl)) {
			result.put(DIE_IIF.DieCol.Url.toString(), iUrl);
		}
		return result;
	}

	public String toString() {
		return "DIE_TDieWrapper [iDirtyFlags=" + iDirtyFlags + ", iID=" + iID
				+ ", iName=" + iName + ", iCreated=" + iCreated
				+ ", iModified=" + iModified + ", iType=" + iType + ", iVSize="
				+ iVSize + ", iHSize=" + iHSize + ", iSubstrate=" + iSubstrate
				+ ", iUrl=" + iUrl + "]";
	}

	@Override
	public void BG_WriteTo(PrintWriter pWriter) throws IOException {
		// Create the helper on top of the stream
		BG_THumanReadableOutputStream helper = new BG_THumanReadableOutputStream(
				pWriter);
		// The returned prefix indents every "Tag = value" line, and DecrementIndent at the end
		// restores the helper's indent level.
		String prefix = helper.IncrementIndent();
		helper.WriteRawln("");
		helper.WriteRaw(prefix + "ID = ");
		helper.WriteObject(iID);
		helper.WriteRaw(prefix + "Name = ");
		helper.WriteObject(iName);
		helper.WriteRaw(prefix + "VSize = ");
		helper.WriteObject(iVSize);
		helper.WriteRaw(prefix + "HSize = ");
		helper.WriteObject(iHSize);
		helper.WriteRaw(prefix + "Created = ");
		helper.WriteObject(iCreated);
		helper.WriteRaw(prefix + "Modified = ");
		helper.WriteObject(iModified);
		helper.WriteRaw(prefix + "Type = ");
		helper.WriteObject(iType);
		helper.WriteRaw(prefix + "Substrate = ");
		helper.WriteObject(iSubstrate);
		// The tag is written as "URL", which is the exact keyword BG_ReadFrom matches, not the
		// field name.
		helper.WriteRaw(prefix + "URL = ");
		helper.WriteObject(iUrl);
		helper.DecrementIndent();
	}

	/**
	 * Requires a word token followed by '=', and returns the word. A number, an end-of-stream
	 * token or a missing '=' raises a syntax error with the tokenizer's current line.
	 */
	private String readTag(StreamTokenizer pTokener, int pToken)
			throws IOException, BG_EHRSyntaxError {
		String tag = null;
		if (pToken == StreamTokenizer.TT_WORD) {
			tag = pTokener.sval;
		} else {
			throw new BG_EHRSyntaxError("Unexpected character at line "
					+ pTokener.lineno());
		}
		if (pTokener.nextToken() != '=') {
			throw new BG_EHRSyntaxError("Missing = at line "
					+ pTokener.lineno());
		}
		return tag;
	}

	@Override
	public void BG_ReadFrom(StreamTokenizer pTokener) throws IOException,
			BG_EHRSyntaxError {
		BG_THumanReadableInputStream helper = new BG_THumanReadableInputStream(
				pTokener);

		// Reads tag/value pairs in any order until '}'. Tags that are absent leave their fields
		// unchanged, and the dirty flags are not touched. Reaching end of stream before '}' fails
		// inside readTag.
		int token = pTokener.nextToken();
		while (token != '}') {
			String name = readTag(pTokener, token);
			if ("ID".equals(name)) {
				iID = (String) helper.ReadObject();
			} else if ("Name".equals(name)) {
				iName = (String) helper.ReadObject();
			} else if ("VSize".equals(name)) {
				// The helper must yield a Double for sizes, a Date for dates and a Short for Type,
				// matching what BG_WriteTo wrote.
				iVSize = (Double) helper.ReadObject();
			} else if ("HSize".equals(name)) {
				iHSize = (Double) helper.ReadObject();
			} else if ("Created".equals(name)) {
				iCreated = (Date) helper.ReadObject();
			} else if ("Modified".equals(name)) {
				iModified = (Date) helper.ReadObject();
			} else if ("Type".equals(name)) {
				iType = (Short) helper.ReadObject();
			} else if ("Substrate".equals(name)) {
				iSubstrate = (String) helper.ReadObject();
			} else if ("URL".equals(name)) {
				iUrl = (String) helper.ReadObject();
			} else {
				throw new BG_EHRSyntaxError("Unknown keyword " + name
						+ " at line " + pTokener.lineno());
			}
			token = pTokener.nextToken();
		}
		// The closing brace is left for the caller, which reads the enclosing block's end.
		pTokener.pushBack(); // Push the curly brace back
	}

	@Override
	public void BG_Pack(BG_IOutputStream pOut) throws IOException {
		// The field order after the version must stay identical to the reads in BG_UnPack, because
		// the binary stream carries no tags.
		pOut.WriteObject(sVersion1);

		pOut.WriteObject(iID);
		pOut.WriteObject(iName);
		pOut.PushBG_TDouble(iVSize);
		pOut.PushBG_TDouble(iHSize);
		pOut.WriteObject(iCreated);
		pOut.WriteObject(iModified);
		// Type is pushed through the unsigned 8-bit writer and pulled back with PullBG_TUInt8.
		pOut.PushBG_TUInt8(iType);
		pOut.WriteObject(iSubstrate);
		pOut.WriteObject(iUrl);
	}

	/**
	 * Mixes the same nine fields that equals compares. Each double is folded from its 64-bit
	 * pattern by XOR of the high and low halves.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((iCreated == null) ? 0 : iCreated.hashCode());
		long temp;
		temp = Double.doubleToLongBits(iHSize);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((iID == null) ? 0 : iID.hashCode());
		result = prime * result
				+ ((iModified == null) ? 0 : iModified.hashCode());
		result = prime * result + ((iName == null) ? 0 : iName.hashCode());
		result = prime * result
				+ ((iSubstrate == null) ? 0 : iSubstrate.hashCode());
		result = prime * result + iType;
		result = prime * result + ((iUrl == null) ? 0 : iUrl.hashCode());
		temp = Double.doubleToLongBits(iVSize);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	/**
	 * Doubles are compared by bit pattern, so NaN equals NaN, while 0.0 and -0.0 differ, in step
	 * with hashCode. Dirty flags are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DIE_TDieWrapper other = (DIE_TDieWrapper) obj;
		if (iCreated == null) {
			if (other.iCreated != null)
				return false;
		} else if (!iCreated.equals(other.iCreated))
			return false;
		if (Double.doubleToLongBits(iHSize) != Double
				.doubleToLongBits(other.iHSize))
			return false;
		if (iID == null) {
			if (other.iID != null)
				return false;
		} else if (!iID.equals(other.iID))
			return false;
		if (iModified == null) {
			if (other.iModified != null)
				return false;
		} else if (!iModified.equals(other.iModified))
			return false;
		if (iName == null) {
			if (other.iName != null)
				return false;
		} else if (!iName.equals(other.iName))
			return false;
		if (iSubstrate == null) {
			if (other.iSubstrate != null)
				return false;
		} else if (!iSubstrate.equals(other.iSubstrate))
			return false;
		if (iType != other.iType)
			return false;
		if (iUrl == null) {
			if (other.iUrl != null)
				return false;
		} else if (!iUrl.equals(other.iUrl))
			return false;
		if (Double.doubleToLongBits(iVSize) != Double
				.doubleToLongBits(other.iVSize))
			return false;
		return true;
	}

	public Object clone() throws CloneNotSupportedException {
		DIE_TDieWrapper result = null;
		try {
			// super.clone copies every field, including the dirty flags. The Dates are mutable, so
			// each is copied to keep the clone's dates apart from this object's.
			result = (DIE_TDieWrapper) super.clone();
			if (iCreated != null) {
				result.iCreated = (Date) iCreated.clone();
			}
			if (iModified != null) {
				result.iModified = (Date) iModified.clone();
			}
		} catch (CloneNotSupportedException e) {
			// Ignore
		}
		return result;
	}

	/**
	 * Reads in the same order as BG_Pack. The flags are not reset, so a freshly unpacked object
	 * still reports only earlier changes.
	 */
	public void BG_UnPack(BG_IInputStream pOut) throws IOException {
		pOut.ReadObject(); // Ignore the version
		iID = (String)pOut.ReadObject();
		iName = (String)pOut.ReadObject();
		iVSize = pOut.PullBG_TDouble();
		iHSize = pOut.PullBG_TDouble();
		iCreated =(Date) pOut.ReadObject();
		iModified = (Date)pOut.ReadObject();
		iType = pOut.PullBG_TUInt8();
		iSubstrate = (String) pOut.ReadObject();
		iUrl = (String) pOut.ReadObject();
		
	}
	
	/**
	 * True for the same reference, including both null. Otherwise the check is delegated to o1's
	 * equals, and a null o1 against a non-null o2 gives false.
	 */
	private static boolean equals(Object o1, Object o2) {
		return o1 == o2 || (o1 != null && o1.equals(o2));
	}

}
