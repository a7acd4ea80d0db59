/*
 * Keeps two boolean flags, one marking the processing-steps type as editable and one for
 * processing-steps values in ticket. It converts them to and from a keyword = value text form and
 * a binary form. BG_WriteTo and BG_ReadFrom share the keyword names, and readTag checks each word
 * and its '='. BG_Pack writes a Long version 1 and then both flags, which BG_UnPack reads back in
 * the same order. equals and hashCode both compare the two flags.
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

public class AT_TLayerSelectionType
		implements
			AT_ITypeInfo,
			BG_IHumanReadable,
			BG_IPackable,
			Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Binary version written by BG_Pack; BG_UnPack reads it but does not branch on it.
	 */
	private static final long sVersion = 1;

	private boolean iProcessingStepsTypeEditable;
	private boolean iProcessingStepsValuesInTicket;

	/**
	 * The type-editable flag defaults to true. No constructor assigns the values-in-ticket flag,
	 * so it starts false.
	 */
	public AT_TLayerSelectionType() {
		this(true);
	}

	public AT_TLayerSelectionType(boolean processingStepsTypeEditable) {
		iProcessingStepsTypeEditable = processingStepsTypeEditable;
	}

	@Override
	public int hashCode() {
		// Both flags take part here and in equals, so keep the two methods in step.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ (iProcessingStepsTypeEditable ? 1231 : 1237);
		result = prime * result
				+ (iProcessingStepsValuesInTicket ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AT_TLayerSelectionType other = (AT_TLayerSelectionType) obj;
		if (iProcessingStepsTypeEditable != other.iProcessingStepsTypeEditable)
			return false;
		if (iProcessingStepsValuesInTicket != other.iProcessingStepsValuesInTicket)
			return false;
		return true;
	}

	public boolean isProcessingStepsTypeEditable() {
		return iProcessingStepsTypeEditable;
	}

	public void setProcessingStepsTypeEditable(
			boolean processingStepsTypeEditable) {
		iProcessingStepsTypeEditable = processingStepsTypeEditable;
	}

	public boolean isProcessingStepsValuesInTicket() {
		return iProcessingStepsValuesInTicket;
	}

	public void setProcessingStepsValuesInTicket(
			boolean newProcessingStepsValuesInTicket) {
		iProcessingStepsValuesInTicket = newProcessingStepsValuesInTicket;
	}

	public String getName() {
		return this.getClass().getSimpleName();
	}

	/**
	 * Parses keyword = value pairs until '}', which is pushed back for the caller. Repeated keys
	 * take the last value, and absent keys leave their field unchanged. End of input before the
	 * brace fails in readTag as a non-word token.
	 */
	@SuppressWarnings("unused")
	public void BG_ReadFrom(StreamTokenizer aIn) throws IOException,
			BG_EHRSyntaxError {
		BG_THumanReadableInputStream hris = new BG_THumanReadableInputStream(
				aIn);
		String tag = null;
		int type = aIn.nextToken();
		while (type != '}') {
			tag = readTag(aIn, type);
			if ("ProcessingStepsTypeEditable".equals(tag)) {
				iProcessingStepsTypeEditable = (Boolean) hris.ReadObject();
			} else if ("ProcessingStepsValuesInTicket".equals(tag)) {
				iProcessingStepsValuesInTicket = (Boolean) hris.ReadObject();
			} else {
				// Only the two keywords that BG_WriteTo emits are accepted; anything else stops
				// parsing.
				throw new BG_EHRSyntaxError("Unknown keyword " + tag
						+ " at line " + aIn.lineno());
			}
			type = aIn.nextToken();
		}
		aIn.pushBack();
	}

	/**
	 * The keywords written here must match those BG_ReadFrom recognises. The indent is raised for
	 * the pairs and lowered again at the end.
	 */
	public void BG_WriteTo(PrintWriter aOut) throws IOException {
		BG_THumanReadableOutputStream hros = new BG_THumanReadableOutputStream(
				aOut);
		String indent = hros.IncrementIndent();
		hros.WriteRawln(""); // Write a newline for the opening bracket to be on
								// the following line
		hros.WriteRaw(indent + "ProcessingStepsTypeEditable = ");
		hros.WriteObject(iProcessingStepsTypeEditable);
		hros.WriteRaw(indent + "ProcessingStepsValuesInTicket = ");
		hros.WriteObject(iProcessingStepsValuesInTicket);
		hros.DecrementIndent();
	}

	public void BG_Pack(BG_IOutputStream aOut) throws IOException {
		aOut.WriteObject(new Long(sVersion));
		aOut.WriteObject(iProcessingStepsTypeEditable);
		aOut.WriteObject(iProcessingStepsValuesInTicket);
	}

	/**
	 * Both flags are read unconditionally after the version, so the stream must carry them in the
	 * order BG_Pack writes them.
	 */
	public void BG_UnPack(BG_IInputStream aIn) throws IOException {
		@SuppressWarnings("unused")
		Long vers = (Long) aIn.ReadObject();
		iProcessingStepsTypeEditable = (Boolean) aIn.ReadObject();
		iProcessingStepsValuesInTicket = (Boolean) aIn.ReadObject();
	}

	/**
	 * Requires a word token followed by '='. It returns the word and leaves the value for
	 * ReadObject.
	 */
	@SuppressWarnings("unused")
	private String readTag(StreamTokenizer aIn, int aType) throws IOException,
			BG_EHRSyntaxError {
		String lTag = null;
		if (aType != StreamTokenizer.TT_WORD)
			throw new BG_EHRSyntaxError("Unexpected character at line "
					+ aIn.lineno());
		lTag = aIn.sval;
		if (aIn.nextToken() != '=')
			throw new BG_EHRSyntaxError("Missing = at line " + aIn.lineno());
		return lTag;
	}
}
