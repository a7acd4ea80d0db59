/*
 * Keeps five boolean flags: three that mark screening, dot shape and merge as editable, plus
 * composite and screening-values-in-ticket. It converts them to and from two formats. The
 * constructors chain down to the five-argument one. The text form is a list of keyword = value
 * pairs, which BG_WriteTo emits indented and BG_ReadFrom parses with readTag until a closing
 * brace. The binary form is a Long version followed by the flags in fixed order, and BG_UnPack
 * sets flags missing from older versions to false. equals and hashCode both cover all five flags.
 */
package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;

public class AT_TInkSelectionType implements AT_ITypeInfo, BG_IHumanReadable, BG_IPackable, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Binary format version written by BG_Pack. BG_UnPack reads the two flags added after version
	 * 1 only when the stream's version exceeds 1 and 2 respectively.
	 */
	private static final long sVersion = 3;

	private boolean iScreeningEditable;
	private boolean iDotshapeEditable;
	private boolean iMergeEditable;
	private boolean iComposite;
	private boolean iScreeningValuesInTicket;

	/**
	 * With no arguments, the three editable flags end up true, and composite and screening values
	 * in ticket end up false, through the constructor chain below.
	 */
	public AT_TInkSelectionType() {
		this(true, true, true);
	}

	public AT_TInkSelectionType(boolean screeningEditable, boolean dotshapeEditable, boolean mergeEditable) {
		this(screeningEditable, dotshapeEditable, mergeEditable, false);
	}

	public AT_TInkSelectionType(boolean screeningEditable, boolean dotshapeEditable, boolean mergeEditable, boolean composite) {
		this(screeningEditable, dotshapeEditable, mergeEditable, composite, false);
	}

	public AT_TInkSelectionType(boolean screeningEditable, boolean dotshapeEditable, boolean mergeEditable, boolean composite, boolean newScreeningValuesInTicket) {
		iScreeningEditable = screeningEditable;
		iDotshapeEditable = dotshapeEditable;
		iMergeEditable = mergeEditable;
		iComposite = composite;
		iScreeningValuesInTicket = newScreeningValuesInTicket;
	}

	/**
	 * All five flags feed in, the same set that equals compares. 1231 and 1237 are the values
	 * Boolean.hashCode gives for true and false; for example, with composite true the first step
	 * yields 31 * 1 + 1231 = 1262.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (iComposite ? 1231 : 1237);
		result = prime * result + (iDotshapeEditable ? 1231 : 1237);
		result = prime * result + (iMergeEditable ? 1231 : 1237);
		result = prime * result + (iScreeningEditable ? 1231 : 1237);
		result = prime * result + (iScreeningValuesInTicket ? 1231 : 1237);
		return result;
	}

	/**
	 * The exact runtime classes must match, so an instance of a subclass never equals an instance
	 * of this class.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AT_TInkSelectionType other = (AT_TInkSelectionType) obj;
		if (iComposite != other.iComposite)
			return false;
		if (iDotshapeEditable != other.iDotshapeEditable)
			return false;
		if (iMergeEditable != other.iMergeEditable)
			return false;
		if (iScreeningEditable != other.iScreeningEditable)
			return false;
		if (iScreeningValuesInTicket != other.iScreeningValuesInTicket)
			return false;
		return true;
	}

	public boolean isScreeningEditable() {
		return iScreeningEditable;
	}

	public void setScreeningEditable(boolean screeningEditable) {
		iScreeningEditable = screeningEditable;
	}

	public boolean isDotshapeEditable() {
		return iDotshapeEditable;
	}

	public void setDotshapeEditable(boolean dotshapeEditable) {
		iDotshapeEditable = dotshapeEditable;
	}

	public boolean isMergeEditable() {
		return iMergeEditable;
	}

	public void setMergeEditable(boolean mergeEditable) {
		iMergeEditable = mergeEditable;
	}

	public boolean isComposite() {
		return iComposite;
	}

	public void setComposite(boolean composite) {
		iComposite = composite;
	}

	public boolean isScreeningValuesInTicket() {
		return iScreeningValuesInTicket;
	}

	public void setScreeningValuesInTicket(boolean newScreeningValuesInTicket) {
		iScreeningValuesInTicket = newScreeningValuesInTicket;
	}

	/**
	 * Returns the runtime class's simple name, so a subclass reports its own name rather than this
	 * one.
	 */
	public String getName() {
		return this.getClass().getSimpleName();
	}

	/**
	 * Reads keyword = value pairs in any order until a closing brace, which is pushed back so the
	 * caller consumes it. Keys may repeat, with the last value winning, and keys that are absent
	 * leave their fields unchanged. End of input before the brace reaches readTag as a non-word
	 * token and raises a syntax error.
	 */
	@SuppressWarnings("unused")
	public void BG_ReadFrom(StreamTokenizer aIn) throws IOException, BG_EHRSyntaxError {
		BG_THumanReadableInputStream hris = new BG_THumanReadableInputStream(aIn);
		String tag = null;
		int type = aIn.nextToken();
		while (type != '}') {
			tag = readTag(aIn, type);
			if ("ScreeningEditable".equals(tag)) {
				iScreeningEditable = (Boolean) hris.ReadObject();
			} else if ("DotshapeEditable".equals(tag)) {
				iDotshapeEditable = (Boolean) hris.ReadObject();
			} else if ("MergeEditable".equals(tag)) {
				iMergeEditable = (Boolean) hris.ReadObject();
			} else if ("Composite".equals(tag)) {
				iComposite = (Boolean) hris.ReadObject();
			} else if ("ScreeningValuesInTicket".equals(tag)) {
				iScreeningValuesInTicket = (Boolean) hris.ReadObject();
			} else {
				// Any keyword outside the five known ones stops parsing with a syntax error.
				throw new BG_EHRSyntaxError("Unknown keyword " + tag + " at line " + aIn.lineno());
			}
			type = aIn.nextToken();
		}
		aIn.pushBack();
	}

	/**
	 * Writes a newline and the indented pairs but no braces. The keywords must match those
	 * BG_ReadFrom accepts, and the indent is lowered again at the end so that following output is
	 * not shifted.
	 */
	public void BG_WriteTo(PrintWriter aOut) throws IOException {
		BG_THumanReadableOutputStream hros = new BG_THumanReadableOutputStream(aOut);
		String indent = hros.IncrementIndent();
		hros.WriteRawln(""); // Write a newline for the opening bracket to be on the following line
		hros.WriteRaw(indent + "ScreeningEditable = ");
		hros.WriteObject(iScreeningEditable);
		hros.WriteRaw(indent + "DotshapeEditable = ");
		hros.WriteObject(iDotshapeEditable);
		hros.WriteRaw(indent + "MergeEditable = ");
		hros.WriteObject(iMergeEditable);
		hros.WriteRaw(indent + "Composite = ");
		hros.WriteObject(iComposite);
		hros.WriteRaw(indent + "ScreeningValuesInTicket = ");
		hros.WriteObject(iScreeningValuesInTicket);
		hros.DecrementIndent();
	}

	public void BG_Pack(BG_IOutputStream aOut) throws IOException {
		// The version goes out as a Long because BG_UnPack casts the first object to Long.
		aOut.WriteObject(new Long(sVersion));
		aOut.WriteObject(iScreeningEditable);
		aOut.WriteObject(iDotshapeEditable);
		aOut.WriteObject(iMergeEditable);
		aOut.WriteObject(iComposite);
		aOut.WriteObject(iScreeningValuesInTicket);
	}

	public void BG_UnPack(BG_IInputStream aIn) throws IOException {
		Long vers = (Long) aIn.ReadObject();
		iScreeningEditable = (Boolean) aIn.ReadObject();
		iDotshapeEditable = (Boolean) aIn.ReadObject();
		iMergeEditable = (Boolean) aIn.ReadObject();
		// Example: a version 2 stream supplies composite but not screening values in ticket, which
		// is then set to false; a version 1 stream sets both to false.
		if (vers > 1) iComposite = (Boolean) aIn.ReadObject();
		else iComposite = false;
		if (vers > 2) iScreeningValuesInTicket = (Boolean) aIn.ReadObject();
		else iScreeningValuesInTicket = false;
	}

	@SuppressWarnings("unused")
	private String readTag(StreamTokenizer aIn, int aType) throws IOException, BG_EHRSyntaxError {
		String lTag = null;
		if (aType != StreamTokenizer.TT_WORD) throw new BG_EHRSyntaxError("Unexpected character at line " + aIn.lineno());
		lTag = aIn.sval;
		if (aIn.nextToken() != '=') throw new BG_EHRSyntaxError("Missing = at line " + aIn.lineno());
		return lTag;
	}
}
