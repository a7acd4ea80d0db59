/*
 * Describes one public parameter: its option names, display names, a user display name, a default
 * index, restricted values and type infos. It travels in two forms: a versioned binary pack, where
 * BG_UnPack must read fields in the exact order BG_Pack writes them, and a human-readable text of
 * "key = value" pairs, which BG_WriteTo writes and BG_ReadFrom parses through readTag up to a
 * closing brace. The copy constructor and assign share the other object's vectors rather than
 * copying them. equals and hashCode cover the same six fields, so the two stay consistent.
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
import java.util.Vector;

/**
 * Class AT_TPublicParameter.
 * <p>
 * All public attributes known to the server are organized by means of this class.
 * For more details please refer to AT documentation.
 * </p>
 */
public class AT_TPublicParameter implements Serializable, BG_IPackable, BG_IHumanReadable {
	private static final long serialVersionUID = 1L;
	/**
	 * Written first by BG_Pack; BG_UnPack reads a single display name string for versions below 2
	 * and a vector of display names for version 2 and above.
	 */
	private static final long sVersion = 2;
	private Vector<String> iOptionNames = new Vector<String>(1);
	private String iUserDisplayName = "";
	/**
	 * -1 means no default is set: BG_WriteTo then omits the "Default" entry, and BG_ReadFrom
	 * leaves -1 unless that entry is present.
	 */
	private int iDefaultIndex = -1;
	private Vector<AT_TRestrictedValue> iRestrictedValues = new Vector<AT_TRestrictedValue>(0);
	private Vector<AT_ITypeInfo> iTypeInfos = new Vector<AT_ITypeInfo>(1);
	private Vector<String> iDisplayNames = new Vector<String>(1);

	/**
	 * Creates a default AT_TPublicParameter object.
	 */
	public AT_TPublicParameter() {
	}
	/**
	 * Creates an AT_TPublicParameter object with OptionName
	 * aOptionName and DisplayName aOptionName.
	 */
	
	public AT_TPublicParameter(String aOptionName) {
		// The option name doubles as the display name, so new AT_TPublicParameter("Size") holds
		// OptionNames [Size] and DisplayNames [Size].
		this(aOptionName,aOptionName);
	}
	
	/**
	 * Creates an AT_TPublicParameter object with OptionName
	 * aOptionName and DisplayName aDisplayName.
	 */
	public AT_TPublicParameter(String aOptionName,String aDisplayName) {
		iOptionNames.add(aOptionName);
		iDisplayNames.add(aDisplayName);
	}
	
	/**
	 * Same as the two-string constructor, but also records one type info entry.
	 */
	public AT_TPublicParameter(String aOptionName,String aDisplayName, AT_ITypeInfo aInfo) {
		iOptionNames.add(aOptionName);
		iDisplayNames.add(aDisplayName);
		iTypeInfos.add(aInfo);
	}

	/**
	 * Creates an AT_TPublicParameter object with OptionNames
	 * aOptionNames and DisplayName aDisplayName.
	 */
	public AT_TPublicParameter(Vector<String> aOptionNames,String aDisplayName) {
		if (iOptionNames == null)
			throw new NullPointerException("OptionNames");
		// The caller's vector becomes this object's list, so later changes to it through either
		// reference are seen by both.
		iOptionNames = aOptionNames;
		iDisplayNames.add(aDisplayName);
	}

	/**
	 * Creates an AT_TPublicParameter object with OptionName
	 * aOptionNames and DisplayNames aDisplayNames.
	 */
	public AT_TPublicParameter(Vector<String> aOptionNames,Vector<String> aDisplayNames) {
		if (iOptionNames == null)
			throw new NullPointerException("OptionNames");
		if (iDisplayNames == null)
			throw new NullPointerException("DisplayNames");
		iOptionNames = aOptionNames;
		iDisplayNames = aDisplayNames;
	}

	/**
	 * Creates an AT_TPublicParameter object as clone of the
	 * public parameter object aPublicParameter.
	 */
	public AT_TPublicParameter(AT_TPublicParameter aPublicParameter) {
		// Only references are taken, so this object and aPublicParameter share the same vectors;
		// adding an option name through one is visible through the other.
		iOptionNames = aPublicParameter.iOptionNames;
		iDisplayNames = aPublicParameter.iDisplayNames;
		iUserDisplayName = aPublicParameter.iUserDisplayName;
		iDefaultIndex = aPublicParameter.iDefaultIndex;
		iRestrictedValues = aPublicParameter.iRestrictedValues;
		iTypeInfos = aPublicParameter.iTypeInfos;
	}

	/**
	 * Assign operator.
	 */
	public void assign(AT_TPublicParameter aPublicParameter) {
		// Like the copy constructor, this shares the source's vectors instead of duplicating them.
		iOptionNames = aPublicParameter.iOptionNames;
		iDisplayNames = aPublicParameter.iDisplayNames;
		iUserDisplayName = aPublicParameter.iUserDisplayName;
		iDefaultIndex = aPublicParameter.iDefaultIndex;
		iRestrictedValues = aPublicParameter.iRestrictedValues;
		iTypeInfos = aPublicParameter.iTypeInfos;
	}

	/**
	 * Returns OptionNames
	 */
	public Vector<String> getOptionNames() {
		return iOptionNames;
	}
	/**
	 * Sets OptionNames to aOptionNames
	 */
	public void setOptionNames(Vector<String> aOptionNames) {
		iOptionNames = aOptionNames;
	}

	/**
	 * Returns DisplayName
	 */
	public String getDisplayName() {
		// Only the first entry counts as the display name; with an empty list the result is null.
		return (iDisplayNames.isEmpty() ? null : iDisplayNames.firstElement());
	}
	/**
	 * Sets DisplayName to aDisplayName
	 */
	public void setDisplayName(String aDisplayName) {
		// Replaces entry 0 so that any further display names keep their positions, and adds it
		// when the list is empty.
		if (iDisplayNames.isEmpty())
			iDisplayNames.add(aDisplayName);
		else 
			iDisplayNames.set(0, aDisplayName);
	}

	/**
	 * Returns UserDisplayName
	 */
	public String getUserDisplayName() {
		return iUserDisplayName;
	}
	
	/**
	 * Returns DisplayNames
	 */
	
	public Vector<String> getDisplayNames() {
		return iDisplayNames;
	}
	
	/**
	 * Sets DisplayNames to aDisplayNames
	 */

	public void setDisplayNames(Vector<String> aDisplayNames) {
		// A null list is rejected here because getDisplayName, toString and BG_WriteTo use the
		// list without a null check.
		if (aDisplayNames == null)
			throw new NullPointerException("DisplayNames");
		iDisplayNames = aDisplayNames;	
	}


	/**
	 * Sets UserDisplayName to aUserDisplayName
	 */
	public void setUserDisplayName(String aUserDisplayName) {
		iUserDisplayName = aUserDisplayName;
	}



	/**
	 * Returns RestrictedValues
	 */
	public Vector<AT_TRestrictedValue> getRestrictedValues() {
		return iRestrictedValues;
	}

	/**
	 * Sets RestrictedValues to aRestrictedValues
	 */
	public void setRestrictedValues(Vector<AT_TRestrictedValue> aRestrictedValues) {
		iRestrictedValues = aRestrictedValues;
	}
	
	
	/**
	 * Returns TypeInfos
	 */
	public Vector<AT_ITypeInfo> getTypeInfos() {
		return iTypeInfos;
	}

	/**
	 * Sets TypeInfos to aTypeInfos
	 */
	public void setTypeInfos(Vector<AT_ITypeInfo> aTypeInfos) {
		iTypeInfos = aTypeInfos;
	}


	/**
	 * Returns Default
	 */
	public int getDefault() {
		return iDefaultIndex;
	}

	/**
     * Sets Default to aDefaultIndex
	 */
	public void setDefault(int aDefaultIndex) {
		iDefaultIndex = aDefaultIndex;
	}

	/**
	 * hashcode method required by implementation of equals
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the six fields together with the usual multiply-by-31 scheme, with a null field
		// counting as 0, matching the fields that equals compares.
		result = prime
				* result
				+ iDefaultIndex;
		result = prime * result
				+ ((iDisplayNames == null) ? 0 : iDisplayNames.hashCode());
		result = prime * result
				+ ((iOptionNames == null) ? 0 : iOptionNames.hashCode());
		result = prime
				* result
				+ ((iRestrictedValues == null) ? 0 : iRestrictedValues
						.hashCode());
		result = prime * result
				+ ((iTypeInfos == null) ? 0 : iTypeInfos.hashCode());
		result = prime
				* result
				+ ((iUserDisplayName == null) ? 0 : iUserDisplayName.hashCode());
		return result;
	}

	/**
	 * equals method, compares all fields
	 */
	public boolean equals(Object aOther) {
		if (this == aOther)
			return true;
		if (aOther == null)
			return false;
		if (getClass() != aOther.getClass())
			return false;
		// getClass() has already been checked above, so this cast cannot fail; subclasses never
		// compare equal to this class.
		final AT_TPublicParameter other = (AT_TPublicParameter) aOther;
		if (iDefaultIndex != other.iDefaultIndex)
			return false;
		if (iDisplayNames == null) {
			if (other.iDisplayNames != null)
				return false;
		} else if (!iDisplayNames.equals(other.iDisplayNames))
			return false;
		if (iOptionNames == null) {
			if (other.iOptionNames != null)
				return false;
		} else if (!iOptionNames.equals(other.iOptionNames))
			return false;
		if (iRestrictedValues == null) {
			if (other.iRestrictedValues != null)
				return false;
		} else if (!iRestrictedValues.equals(other.iRestrictedValues))
			return false;
		if (iTypeInfos == null) {
			if (other.iTypeInfos != null)
				return false;
		} else if (!iTypeInfos.equals(other.iTypeInfos))
			return false;
		if (iUserDisplayName == null) {
			if (other.iUserDisplayName != null)
				return false;
		} else if (!iUserDisplayName.equals(other.iUserDisplayName))
			return false;
		return true;
	}

    /**
     * toString method, useful for debugging
     */
	public String toString() {
		StringBuilder lSB = new StringBuilder();
		lSB.append("DisplayNames:");
		lSB.append(iDisplayNames);
		lSB.append("UserDisplayName:");
		// A null user display name prints as an empty string, the same rule BG_Pack applies.
		lSB.append(iUserDisplayName==null?"":iUserDisplayName);
		lSB.append("\tOptionNames:");
		lSB.append(iOptionNames.toString());
		lSB.append("\tTypeInfos:");
		lSB.append(iTypeInfos);
		lSB.append("\tRestrictedValues:");
		lSB.append(iRestrictedValues);
		lSB.append("\tDefaultIndex:");
		lSB.append(iDefaultIndex);
		return lSB.toString();
	}

	/**
	 * Writes the object to a packed stream, prefixed by its version.
	 */ 
	 public void BG_Pack(BG_IOutputStream aStream) throws IOException {
	 	// The version must come first because BG_UnPack reads it before anything else to decide
	 	// how to read the display names.
	 	aStream.WriteObject(new Long(sVersion));
		aStream.WriteObject(iOptionNames);
		aStream.WriteObject(iDisplayNames);
		// Null is written as "", so unpacking yields an empty string rather than null.
		aStream.WriteObject(iUserDisplayName==null?"":iUserDisplayName);
		aStream.WriteObject(new Integer(iDefaultIndex));
		aStream.WriteObject(iRestrictedValues);
		aStream.WriteObject(iTypeInfos);
	}
	/**
	 * Reads the object from a packed stream.
	 */ 
	public void BG_UnPack(BG_IInputStream aStream) throws IOException {
		Long lVersion = (Long)aStream.ReadObject();
		iOptionNames = (Vector<String>)aStream.ReadObject();
		// Example: a version 1 stream carrying "Size" as its display name gives DisplayNames
		// [Size] on a default-constructed object, because the value is appended to the existing
		// list.
		if(lVersion < 2)
		{
			//Version 1 has a single String				
			String lDisplayName = (String)aStream.ReadObject();
			iDisplayNames.add(lDisplayName);
		}
		else
		{
			iDisplayNames = (Vector<String>)aStream.ReadObject();
		}
		// From here on both versions share the same layout, in the order BG_Pack writes it.
		iUserDisplayName = (String)aStream.ReadObject();
		iDefaultIndex = ((Integer)aStream.ReadObject()).intValue();
		iRestrictedValues = (Vector<AT_TRestrictedValue>)aStream.ReadObject();
		iTypeInfos = (Vector<AT_ITypeInfo>)aStream.ReadObject();
	}

	/**
	 * Method that reads the object from a stream tokenizer.
	 */
	 public void BG_ReadFrom(java.io.StreamTokenizer aStokenizer) throws IOException, BG_EHRSyntaxError {
		String lTag;
		
		// Now read the data
		BG_THumanReadableInputStream lHrin = new BG_THumanReadableInputStream(aStokenizer);
		// See which key follows
		for (int thisToken = aStokenizer.nextToken(); thisToken != '}'; thisToken = aStokenizer.nextToken()) {
			lTag = readTag(aStokenizer, thisToken);
			if ("DisplayName".equals(lTag)) {
				String lDisplayName = (String)lHrin.ReadObject();
				// The singular "DisplayName" key replaces the whole list with a one-element list,
				// while "DisplayNames" replaces it with the vector that was read.
				iDisplayNames.clear();
				iDisplayNames.add(lDisplayName);
			} else if ("DisplayNames".equals(lTag)) {
				iDisplayNames = (Vector<String>)lHrin.ReadObject();
			} else if ("UserDisplayName".equals(lTag)) {
				iUserDisplayName = (String)lHrin.ReadObject();
			} else if ("OptionNames".equals(lTag)) {
				iOptionNames = (Vector<String>)lHrin.ReadObject();
			} else if ("RestrictedValues".equals(lTag)) {
				iRestrictedValues = (Vector<AT_TRestrictedValue>)lHrin.ReadObject();
			} else if ("Default".equals(lTag)) {
				iDefaultIndex = ((Integer)lHrin.ReadObject()).intValue();
			} else if ("Types".equals(lTag)) {
				iTypeInfos = (Vector<AT_ITypeInfo>)lHrin.ReadObject();	
			} else {
				// Any key not listed above stops parsing with the tokenizer's current line number.
				throw new BG_EHRSyntaxError("Unknown keyword " + lTag + " at line " + aStokenizer.lineno());
			}
		}
		// Pushing back the brace leaves it for the caller to consume as the end of this object.
		aStokenizer.pushBack(); // retract the } we just seen
	}

	/**
	 * method to read the tag of a key = value pair
	 */
	private String readTag(StreamTokenizer aStokenizer, int aTokenType) throws IOException, BG_EHRSyntaxError {
		String lStr=null;
		switch (aTokenType) {
			// A key must be a word token, and the token after it must be '='; otherwise a syntax
			// error reports the line.
			case StreamTokenizer.TT_WORD: lStr=aStokenizer.sval; break;
			default: throw new BG_EHRSyntaxError("Unexpected character at line " + aStokenizer.lineno());
 		}
 		if (aStokenizer.nextToken() != '=')
 				throw new BG_EHRSyntaxError("Missing = at line " + aStokenizer.lineno());
		return lStr;
	}
	/**
	 * Writes the object in human readable form.
	 */ 	
	 public void BG_WriteTo(java.io.PrintWriter out) throws IOException {
		BG_THumanReadableOutputStream lHrout = new BG_THumanReadableOutputStream(out);
		String lIndent = lHrout.IncrementIndent(); // from now on indented
		// Starts a new line so that each following entry sits on its own indented line.
		lHrout.WriteRawln("");
		lHrout.WriteRaw(lIndent + "DisplayNames = ");
		lHrout.WriteObject(iDisplayNames);
		// Entries still at their defaults are skipped (null user display name, empty or null
		// restricted values or types, default index -1), and BG_ReadFrom leaves those fields
		// untouched when their keys are missing.
		if(iUserDisplayName != null)
		{
			lHrout.WriteRaw(lIndent + "UserDisplayName = ");
			lHrout.WriteObject(iUserDisplayName);
		}
		lHrout.WriteRaw(lIndent + "OptionNames = ");
		lHrout.WriteObject(iOptionNames);
		if(iRestrictedValues != null && (!iRestrictedValues.isEmpty()))
		{
			lHrout.WriteRaw(lIndent + "RestrictedValues = ");
			lHrout.WriteObject(iRestrictedValues);
		}
		if(iDefaultIndex != -1)
		{
			lHrout.WriteRaw(lIndent + "Default = ");
			lHrout.WriteObject(new Integer(iDefaultIndex));
		}
		if(iTypeInfos != null && (!iTypeInfos.isEmpty()))
		{
			lHrout.WriteRaw(lIndent + "Types = ");
			lHrout.WriteObject(iTypeInfos);
		}
		// Restores the indent level raised at the start, so text written after this object is not
		// indented.
		lHrout.DecrementIndent(); // unindented from now on
	}
}; // EOC
