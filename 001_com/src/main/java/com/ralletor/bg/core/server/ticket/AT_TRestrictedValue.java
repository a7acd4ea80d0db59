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
import java.util.Vector;

/**
 * Pairs a parameter name with a list of values. It can be packed in binary form and read or
 * written as human-readable "key = value" text.
 */
public class AT_TRestrictedValue implements Serializable, BG_IPackable,
		BG_IHumanReadable {

	private static final long serialVersionUID = 1L;

	/**
	 * This version is written by BG_Pack, but BG_UnPack skips it without checking. The layout is
	 * therefore fixed as version, name, values.
	 */
	private static final long sVersion = 1L;

	/** The parameter name */
	private String iName = null;

	/** The parameter values */
	private Vector<Object> iValues = null;

	/**
	 * Create a new AT_TRestrictedValue instance with default values.
	 */
	public AT_TRestrictedValue() {
		super();
	}

	/**
	 * Create a new AT_TRestrictedValue instance with specified values.
	 * 
	 * @param aName
	 *            the parameter name
	 * @param aFirstValue
	 *            the first value.
	 */
	public AT_TRestrictedValue(String aName, Object aFirstValue) {
		super();

		iName = aName;
		// The capacity of 1 fits the single first value. A null aFirstValue is stored as an
		// element.
		iValues = new Vector<Object>(1);
		iValues.add(aFirstValue);
	}

	/**
	 * Access the name.
	 * 
	 * @return the name.
	 */
	public String getName() {
		return iName;
	}

	/**
	 * Set the name.
	 * 
	 * @param aName
	 *            the name to set
	 */
	public void setName(String aName) {
		iName = aName;
	}

	/**
	 * Access the values.
	 * 
	 * @return the values.
	 */
	public Vector<Object> getValues() {
		// Returns the live vector, so changes made through it alter equals and hashCode.
		return iValues;
	}

	/**
	 * Set the values.
	 * 
	 * @param aValues
	 *            the values to set
	 */
	public void setValues(Vector<Object> aValues) {
		iValues = aValues;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		final int aPrime = 31;
		int aResult = 1;

		aResult = aPrime * aResult + ((iName == null) ? 0 : iName.hashCode());
		aResult = aPrime * aResult + ((iValues == null) ? 0 : iValues.hashCode());

		return aResult;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object aObject) {
		if (this == aObject)
			return true;
		if (aObject == null)
			return false;
		if (getClass() != aObject.getClass())
			return false;
		AT_TRestrictedValue other = (AT_TRestrictedValue) aObject;
		if (iName == null) {
			if (other.iName != null)
				return false;
		} else if (!iName.equals(other.iName))
			return false;
		if (iValues == null) {
			if (other.iValues != null)
				return false;
		} else if (!iValues.equals(other.iValues))
			return false;
		return true;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder aBuilder = new StringBuilder();

		aBuilder.append("Name:");
		aBuilder.append(iName);

		aBuilder.append("\tValues:");
		aBuilder.append(iValues);

		return aBuilder.toString();
	}

	/**
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_Pack(com.ralletor.bg.core.server.bgtypes.BG_IOutputStream)
	 */
	public void BG_Pack(BG_IOutputStream aStream) throws IOException {
		aStream.WriteObject(new Long(sVersion));

		aStream.WriteObject(iName);
		aStream.WriteObject(iValues);
	}

	/**
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_UnPack(com.ralletor.bg.core.server.bgtypes.BG_IInputStream)
	 */
	public void BG_UnPack(BG_IInputStream aStream) throws IOException {
		// The version value is read and discarded. Any change to the layout also needs a version
		// check here.
		aStream.ReadObject(); // skip version

		iName = (String) aStream.ReadObject();
		// The element types of the vector are not checked.
		iValues = (Vector) aStream.ReadObject();

	}

	/**
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_ReadFrom(
	 *      java.io.StreamTokenizer)
	 */
	public void BG_ReadFrom(StreamTokenizer aTokenizer) throws IOException,
			BG_EHRSyntaxError {
		BG_THumanReadableInputStream anInputStream = new BG_THumanReadableInputStream(
				aTokenizer);

		int aToken = aTokenizer.nextToken();
		// Reads key = value pairs until the closing '}'. The '}' is pushed back below for the
		// caller.
		while (aToken != '}') {
			String anTag = readTag(aTokenizer, aToken);

			if ("Name".equals(anTag)) {
				iName = (String) anInputStream.ReadObject();
			}else if ("Values".equals(anTag)) {
				iValues = (Vector) anInputStream.ReadObject();
			} else {
				throw new BG_EHRSyntaxError("Unknown keyword " + anTag
						+ " at line " + aTokenizer.lineno());
			}

			aToken = aTokenizer.nextToken();
		}

		// push '}' back
		aTokenizer.pushBack();
	}

	/**
	 * Read a 'key = value' line (The '=' sign is read here)
	 * 
	 * @param aTokenizer
	 *            the stream tokenizer
	 * @param aToken
	 *            the first token to use.
	 * @return the key string.
	 * @throws IOException
	 *             thrown by tokenizer
	 * @throws BG_EHRSyntaxError
	 *             if there is a syntax error
	 */
	private String readTag(StreamTokenizer aTokenizer, int aToken)
			throws IOException, BG_EHRSyntaxError {
		Object aKey = null;
		switch (aToken) {
		case StreamTokenizer.TT_WORD:
			aKey = aTokenizer.sval;
			break;

		default:
			throw new BG_EHRSyntaxError("Unexpected character at line "
					+ aTokenizer.lineno());
		}

		// consume equal sign
		aToken = aTokenizer.nextToken();
		if (aToken != '=') {
			throw new BG_EHRSyntaxError("Missing = at line "
					+ aTokenizer.lineno());
		}

		return (String) aKey;
	}

	/**
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_WriteTo(java.io.
	 *      PrintWriter)
	 */
	public void BG_WriteTo(PrintWriter aWriter) throws IOException {
		BG_THumanReadableOutputStream anOutputStream = new BG_THumanReadableOutputStream(
				aWriter);

		String anIndent = anOutputStream.IncrementIndent();
		anOutputStream.WriteRawln("");

		anOutputStream.WriteRaw(anIndent + "Name = ");
		anOutputStream.WriteObject(iName);
		
		anOutputStream.WriteRaw(anIndent + "Values = ");
		anOutputStream.WriteObject(iValues);

		anOutputStream.DecrementIndent();
	}

}
