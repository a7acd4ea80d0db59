/*
 * Holds five boolean flags that say how an ink selection may be edited, and carries them through
 * three encodings: packed binary (BG_Pack and BG_UnPack), human readable keyword text (BG_WriteTo
 * and BG_ReadFrom), and Java serialization. The packed form starts with a version number, so older
 * streams that lack later flags still unpack, with the missing flags set to false. The text form
 * is a list of Name = value entries that the reader accepts in any order, stopping at a closing
 * brace that it leaves for the caller. Equality and hashing cover all five flags.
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
	 * With no arguments, the constructor chain makes the three editable flags true and the
	 * composite and screening-values-in-ticket flags false.
	 */
	public AT_TInkSelectionType() {
		this(true, true, true);
	}

	public AT_TInkSelectionType(boolean screeningEditable, boolean dotshapeEditable, boolean mergeEditable) {
		this(screeningEditable, dotshapeEditable, mergeEditable, false);
	}

	public AT_TInkSelectionType(boolean screeningEditable, boolean dotshapeEditable, boolean mergeEditable,
			boolean composite) {
		this(screeningEditable, dotshapeEditable, mergeEditable, composite, false);
	}

	public AT_TInkSelectionType(boolean screeningEditable, boolean dotshapeEditable, boolean mergeEditable,
			boolean composite, boolean screeningValuesInTicket) {
		iScreeningEditable = screeningEditable;
		iDotshapeEditable = dotshapeEditable;
		iMergeEditable = mergeEditable;
		iComposite = composite;
		iScreeningValuesInTicket = screeningValuesInTicket;
	}

	/**
	 * Combines all five flags using the 1231 and 1237 values that Boolean.hashCode uses, so
	 * objects that are equal under equals hash alike.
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

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Because the classes must match exactly, a subclass instance is never equal to an
		// instance of this class, even when the flags match.
		if (getClass() != obj.getClass()) {
			return false;
		}
		AT_TInkSelectionType other = (AT_TInkSelectionType) obj;
		if (iComposite != other.iComposite) {
			return false;
		}
		if (iDotshapeEditable != other.iDotshapeEditable) {
			return false;
		}
		if (iMergeEditable != other.iMergeEditable) {
			return false;
		}
		if (iScreeningEditable != other.iScreeningEditable) {
			return false;
		}
		if (iScreeningValuesInTicket != other.iScreeningValuesInTicket) {
			return false;
		}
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

	public void setScreeningValuesInTicket(boolean screeningValuesInTicket) {
		iScreeningValuesInTicket = screeningValuesInTicket;
	}

	/**
	 * Returns the runtime class's simple name, so a subclass reports its own name.
	 */
	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	/**
	 * Read this object from the given input stream.
	 *
	 * @throws BG_EHRSyntaxError on format of stream not human readable
	 * @throws java.io.IOException on error
	 */
	public void BG_ReadFrom(StreamTokenizer aST) throws IOException, BG_EHRSyntaxError {
		// Each pass reads a keyword, its value and then the next token, and the loop ends at '}'.
		// Flags not named in the text keep their current values, and a repeated keyword takes its
		// last value. If input ends before '}', readTag sees a non-word token and raises a syntax
		// error.
		BG_THumanReadableInputStream anIS = new BG_THumanReadableInputStream(aST);
		int tt;
		tt = aST.nextToken();
		while (tt != '}') {
			String aTag = readTag(aST, tt);

			if ("ScreeningEditable".equals(aTag))
				iScreeningEditable = (Boolean) anIS.ReadObject();
			else if ("DotshapeEditable".equals(aTag))
				iDotshapeEditable = (Boolean) anIS.ReadObject();
			else if ("MergeEditable".equals(aTag))
				iMergeEditable = (Boolean) anIS.ReadObject();
			else if ("Composite".equals(aTag))
				iComposite = (Boolean) anIS.ReadObject();
			else if ("ScreeningValuesInTicket".equals(aTag)) {
				iScreeningValuesInTicket = (Boolean) anIS.ReadObject();
			} else {
				throw new BG_EHRSyntaxError("Unknown keyword " + aTag + " at line " + aST.lineno());
			}
			tt = aST.nextToken();
		}
		// Hands the '}' back to the tokenizer so the caller that opened the block consumes it.
		aST.pushBack();
	}

	/**
	 * Write this object to the given writer as human readable text
	 *
	 * @throws java.io.IOException on error
	 */
	public void BG_WriteTo(PrintWriter anOutput) throws IOException {
		BG_THumanReadableOutputStream anOS = new BG_THumanReadableOutputStream(anOutput);
		// Entries are written one indent level deeper than the caller's, starting after the line
		// break below, and the level is restored at the end; no braces are written here.
		String prefix = anOS.IncrementIndent();
		anOS.WriteRawln("");

		anOS.WriteRaw(prefix + "ScreeningEditable = ");
		anOS.WriteObject(iScreeningEditable);
		anOS.WriteRaw(prefix + "DotshapeEditable = ");
		anOS.WriteObject(iDotshapeEditable);
		anOS.WriteRaw(prefix + "MergeEditable = ");
		anOS.WriteObject(iMergeEditable);
		anOS.WriteRaw(prefix + "Composite = ");
		anOS.WriteObject(iComposite);
		anOS.WriteRaw(prefix + "ScreeningValuesInTicket = ");
		anOS.WriteObject(iScreeningValuesInTicket);
		anOS.DecrementIndent();
	}

	/**
	 * Write this object
	 *
	 * @param anOS reference to the stream
	 * @throws java.io.IOException on error
	 */
	public void BG_Pack(BG_IOutputStream anOS) throws IOException {
		// The version goes first as a long; BG_UnPack reads it back as a Long to decide which
		// trailing flags to expect, so any new flag must be appended after these and sVersion
		// raised.
		anOS.WriteObject(sVersion);
		anOS.WriteObject(iScreeningEditable);
		anOS.WriteObject(iDotshapeEditable);
		anOS.WriteObject(iMergeEditable);
		anOS.WriteObject(iComposite);
		anOS.WriteObject(iScreeningValuesInTicket);
	}

	/**
	 * Read this object
	 *
	 * @param anIS reference to the stream
	 * @throws java.io.IOException on error
	 */
	public void BG_UnPack(BG_IInputStream anIS) throws IOException {
		Long version = (Long) anIS.ReadObject();
		iScreeningEditable = (Boolean) anIS.ReadObject();
		iDotshapeEditable = (Boolean) anIS.ReadObject();
		iMergeEditable = (Boolean) anIS.ReadObject();
		// For example, a version 2 stream carries the composite flag but not the
		// screening-values-in-ticket flag, which then falls back to false; a version 1 stream
		// holds only the first three flags.
		if (version > 1) {
			iComposite = (Boolean) anIS.ReadObject();
		} else {
			iComposite = false;
		}
		if (version > 2) {
			iScreeningValuesInTicket = (Boolean) anIS.ReadObject();
		} else {
			iScreeningValuesInTicket = false;
		}
	}

	/**
	 * Checks that the current token is a word and the next token is '=', then returns the word; on
	 * return the tokenizer sits just past the '=', ready for the value.
	 */
	private String readTag(StreamTokenizer aST, int tt) throws IOException, BG_EHRSyntaxError {
		String aTag = null;

		if (tt != StreamTokenizer.TT_WORD) throw new BG_EHRSyntaxError("Unexpected character at line " + aST.lineno());

		aTag = aST.sval;

		tt = aST.nextToken();
		if (tt != '=') throw new BG_EHRSyntaxError("Missing = at line " + aST.lineno());
		return aTag;
	}

	/**
	 * Packed layout version; 3 is the first layout that carries all five flags.
	 */
	private static final long sVersion = 3;

	private boolean iScreeningEditable;
	private boolean iDotshapeEditable;
	private boolean iMergeEditable;
	private boolean iComposite;
	private boolean iScreeningValuesInTicket;
}
