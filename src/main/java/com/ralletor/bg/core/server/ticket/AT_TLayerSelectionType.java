/*
 * Holds two boolean flags that say how a layer selection may be edited, and carries them through
 * packed binary, human readable Name = value text, and Java serialization. Packing writes a
 * version number and then both flags; unpacking reads and discards the version, so it depends on
 * this single layout. The text reader takes the flags in any order up to a closing brace that it
 * leaves for the caller. Both equals and hashCode cover the two flags.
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

public class AT_TLayerSelectionType implements AT_ITypeInfo, BG_IHumanReadable, BG_IPackable, Serializable {

	private static final long serialVersionUID = 1L;

	public AT_TLayerSelectionType() {
		this(true);
	}

	/**
	 * Only the type-editable flag is set here; the values-in-ticket flag starts false, and the
	 * no-argument constructor makes the type editable.
	 */
	public AT_TLayerSelectionType(boolean processingStepsTypeEditable) {
		iProcessingStepsTypeEditable = processingStepsTypeEditable;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Both flags feed the hash, matching equals.
		result = prime * result + (iProcessingStepsTypeEditable ? 1231 : 1237);
		result = prime * result + (iProcessingStepsValuesInTicket ? 1231 : 1237);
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
		// Because the classes must match exactly, a subclass instance never equals an instance of
		// this class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		AT_TLayerSelectionType other = (AT_TLayerSelectionType) obj;
		if (iProcessingStepsTypeEditable != other.iProcessingStepsTypeEditable) {
			return false;
		}
		if (iProcessingStepsValuesInTicket != other.iProcessingStepsValuesInTicket) {
			return false;
		}
		return true;
	}

	public boolean isProcessingStepsTypeEditable() {
		return iProcessingStepsTypeEditable;
	}

	public void setProcessingStepsTypeEditable(boolean processingStepsTypeEditable) {
		iProcessingStepsTypeEditable = processingStepsTypeEditable;
	}

	public boolean isProcessingStepsValuesInTicket() {
		return iProcessingStepsValuesInTicket;
	}

	public void setProcessingStepsValuesInTicket(boolean processingStepsValuesInTicket) {
		iProcessingStepsValuesInTicket = processingStepsValuesInTicket;
	}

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
		BG_THumanReadableInputStream anIS = new BG_THumanReadableInputStream(aST);
		int tt;
		tt = aST.nextToken();
		// Loops over keyword = value pairs until '}', then pushes that brace back for the caller.
		// Flags that are not named keep their values, and an unknown keyword raises a syntax
		// error. If input ends before '}', readTag fails on the non-word token.
		while (tt != '}') {
			String aTag = readTag(aST, tt);

			if ("ProcessingStepsTypeEditable".equals(aTag))
				iProcessingStepsTypeEditable = (Boolean) anIS.ReadObject();
			else if ("ProcessingStepsValuesInTicket".equals(aTag))
				iProcessingStepsValuesInTicket = (Boolean) anIS.ReadObject();
			else {
				throw new BG_EHRSyntaxError("Unknown keyword " + aTag + " at line " + aST.lineno());
			}
			tt = aST.nextToken();
		}
		aST.pushBack();
	}

	/**
	 * Write this object to the given writer as human readable text
	 *
	 * @throws java.io.IOException on error
	 */
	public void BG_WriteTo(PrintWriter anOutput) throws IOException {
		BG_THumanReadableOutputStream anOS = new BG_THumanReadableOutputStream(anOutput);
		// Each entry is written one indent level deeper than the caller's, starting after a line
		// break, and the level is restored when done.
		String prefix = anOS.IncrementIndent();
		anOS.WriteRawln("");

		anOS.WriteRaw(prefix + "ProcessingStepsTypeEditable = ");
		anOS.WriteObject(iProcessingStepsTypeEditable);
		anOS.WriteRaw(prefix + "ProcessingStepsValuesInTicket = ");
		anOS.WriteObject(iProcessingStepsValuesInTicket);
		anOS.DecrementIndent();
	}

	/**
	 * Write this object
	 *
	 * @param anOS reference to the stream
	 * @throws java.io.IOException on error
	 */
	public void BG_Pack(BG_IOutputStream anOS) throws IOException {
		// Version 1 is written first as a long, ahead of the two flags, in the order BG_UnPack
		// reads them.
		anOS.WriteObject(sVersion);
		anOS.WriteObject(iProcessingStepsTypeEditable);
		anOS.WriteObject(iProcessingStepsValuesInTicket);
	}

	/**
	 * Read this object
	 *
	 * @param anIS reference to the stream
	 * @throws java.io.IOException on error
	 */
	public void BG_UnPack(BG_IInputStream anIS) throws IOException {
		// version, not needed while there is only one layout
		anIS.ReadObject();
		iProcessingStepsTypeEditable = (Boolean) anIS.ReadObject();
		iProcessingStepsValuesInTicket = (Boolean) anIS.ReadObject();
	}

	/**
	 * Requires a word token followed by '='; on return the tokenizer is positioned just after the
	 * '=', ready for the value.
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
	 * Written by BG_Pack; BG_UnPack reads the packed version but does not compare it with this
	 * value.
	 */
	private static final long sVersion = 1;

	private boolean iProcessingStepsTypeEditable;
	private boolean iProcessingStepsValuesInTicket;
}
