/*
 * Holds one public parameter: option-name aliases, display names, a user display name, a default
 * index, restricted values, type infos, and enabled-if and visible-if predicates. State is filled
 * through the constructors, the setters or assign, and moves in two formats. BG_Pack and BG_UnPack
 * write and read a version-stamped sequence of objects in a fixed order. BG_WriteTo and
 * BG_ReadFrom use tagged "Tag = value" text. Vectors and predicates are held by reference, so
 * copies made by the copy constructor or assign share them with their source. equals and hashCode
 * cover the same eight fields.
 */
package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateUtilities;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Vector;

public class AT_TPublicParameter implements Serializable, BG_IPackable,
		BG_IHumanReadable {

	/**
	 * Written first by BG_Pack; BG_UnPack branches on values below 2 and above 2, so the field
	 * order in both methods has to change together with this number.
	 */
	private static final long sVersion = 3;

	// list of option names an option can have multiple of names (aliases)
	private Vector<String> iOptionNames = new Vector<String>(1);

	/**
	 * BG_Pack writes null as "", so after a pack/unpack round trip this is never null.
	 */
	private String iUserDisplayName = "";
	/**
	 * -1 means unset: BG_WriteTo leaves out the Default tag for it, so a text round trip into a
	 * new object keeps -1.
	 */
	private int iDefaultIndex = -1;
	private Vector<AT_TRestrictedValue> iRestrictedValues = new Vector<AT_TRestrictedValue>(0);
	private Vector<AT_ITypeInfo> iTypeInfos = new Vector<AT_ITypeInfo>(1);

	/**
	 * Element 0 is what getDisplayName returns and setDisplayName replaces; pre-version-2 streams
	 * and the text tag DisplayName each supply just one name.
	 */
	private Vector<String> iDisplayNames = new Vector<String>(1);

	/**
	 * Null means no predicate: BG_WriteTo then skips the tag, and equals and hashCode pass null
	 * handling to BG_TPredicateUtilities.
	 */
	private BG_IPredicate iEnabledIfPredicate;
	private BG_IPredicate iVisibleIfPredicate;

	public AT_TPublicParameter() {
		// Default constructor
	};

	/**
	 * This constructor will create a new instance of AT_TPublicParameter
	 * 
	 * @param parName
	 */
	public AT_TPublicParameter(String parName) {
		// The one string becomes both the single option name and the single display name.
		this(parName, parName);
	}

	/**
	 * This constructor will create a new instance of AT_TPublicParameter
	 * 
	 * @param parOptName
	 * @param parName
	 */
	public AT_TPublicParameter(String parOptName, String parName) {
		iOptionNames.add(parOptName);
		iDisplayNames.add(parName);
	}

	/**
	 * Unlike the two-string form, this also seeds the type list, giving one option name, one
	 * display name and one type info.
	 */
	public AT_TPublicParameter(String name, String parName, AT_ITypeInfo parTypeInfo) {
		iOptionNames.add(name);
		iDisplayNames.add(parName);
		iTypeInfos.add(parTypeInfo);
	}

	public AT_TPublicParameter(Vector<String> optNames, String parName) {
		if (iOptionNames == null)
			throw new NullPointerException("OptionNames");
		iOptionNames = optNames;
		iDisplayNames.add(parName);
	}

	public AT_TPublicParameter(Vector<String> optNames, Vector<String> parNames) {
		if (iOptionNames == null)
			throw new NullPointerException("OptionNames");
		if (iDisplayNames == null)
			throw new NullPointerException("DisplayNames");
		iOptionNames = optNames;
		iDisplayNames = parNames;
	}

	/**
	 * Copies references only: the vectors are shared with parToClone, so adding an option name
	 * through either object shows in both.
	 */
	public AT_TPublicParameter(AT_TPublicParameter parToClone) {
		iOptionNames = parToClone.iOptionNames;
		iDisplayNames = parToClone.iDisplayNames;
		iUserDisplayName = parToClone.iUserDisplayName ;
		iDefaultIndex = parToClone.iDefaultIndex;
		iRestrictedValues = parToClone.iRestrictedValues;
		iTypeInfos = parToClone.iTypeInfos;
		iEnabledIfPredicate = parToClone.iEnabledIfPredicate;
		iVisibleIfPredicate = parToClone.iVisibleIfPredicate;
	}

	/**
	 * Overwrites every field of this object with references from parToClone, with the same list
	 * sharing as the copy constructor.
	 */
	public void assign(AT_TPublicParameter parToClone) {
		iOptionNames = parToClone.iOptionNames;
		iDisplayNames = parToClone.iDisplayNames;
		iUserDisplayName = parToClone.iUserDisplayName ;
		iDefaultIndex = parToClone.iDefaultIndex;
		iRestrictedValues = parToClone.iRestrictedValues;
		iTypeInfos = parToClone.iTypeInfos;
		iEnabledIfPredicate = parToClone.iEnabledIfPredicate;
		iVisibleIfPredicate = parToClone.iVisibleIfPredicate;
	}

	public Vector<String> getOptionNames() {
		return iOptionNames;
	}

	public void setOptionNames(Vector<String> name) {
		iOptionNames = name;
	}

	public String getDisplayName() {
		// Gives null instead of throwing when the list is empty, e.g. after setDisplayNames with
		// an empty vector.
		return iDisplayNames.isEmpty() ? null : iDisplayNames.firstElement();
	}

	public void setDisplayName(String name) {
		// Keeps the other names: with ["A","B"], setDisplayName("C") gives ["C","B"]; with [], it
		// gives ["C"].
		if (iDisplayNames.isEmpty()) {
			iDisplayNames.add(name);
		} else {
			iDisplayNames.set(0, name);
		}
	}

	public String getUserDisplayName() {
		return iUserDisplayName;
	}

	public Vector<String> getDisplayNames() {
		return iDisplayNames;
	}

	public void setDisplayNames(Vector<String> name) {
		if (name == null)
			throw new NullPointerException("DisplayNames");
		iDisplayNames = name;
	}

	public void setUserDisplayName(String name) {
		iUserDisplayName = name;
	}

	public Vector<AT_TRestrictedValue> getRestrictedValues() {
		return iRestrictedValues;
	}

	public void setRestrictedValues(Vector<AT_TRestrictedValue> restrictedValues) {
		iRestrictedValues = restrictedValues;
	}

	public Vector<AT_ITypeInfo> getTypeInfos() {
		return iTypeInfos;
	}

	public void setTypeInfos(Vector<AT_ITypeInfo> parTypeInfos) {
		iTypeInfos = parTypeInfos;
	}

	public int getDefault() {
		return iDefaultIndex;
	}

	public void setDefault(int def) {
		iDefaultIndex = def;
	}

	/**
	 * @param parEnabledIfPredicate
	 */
	public void setEnabledIfPredicate(BG_IPredicate parEnabledIfPredicate) {
		iEnabledIfPredicate = parEnabledIfPredicate;
	}

	/**
	 * @return the enabledIfPredicate
	 */
	public BG_IPredicate getEnabledIfPredicate() {
		return iEnabledIfPredicate;
	}

	/**
	 * @param visibleIfPredicate
	 *            the visibleIfPredicate to set
	 */
	public void setVisibleIfPredicate(BG_IPredicate visibleIfPredicate) {
		iVisibleIfPredicate = visibleIfPredicate;
	}

	/**
	 * @return the visibleIfPredicate
	 */
	public BG_IPredicate getVisibleIfPredicate() {
		return iVisibleIfPredicate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A 31-multiplier chain over the same fields that equals compares, so equal objects hash
		// equally.
		result = prime * result + iDefaultIndex;
		result = prime * result + ((iDisplayNames == null) ? 0 : iDisplayNames.hashCode());
		result = prime * result + ((iOptionNames == null) ? 0 : iOptionNames.hashCode());
		result = prime * result + ((iRestrictedValues == null) ? 0 : iRestrictedValues.hashCode());
		result = prime * result + ((iTypeInfos == null) ? 0 : iTypeInfos.hashCode());
		result = prime * result + ((iUserDisplayName == null) ? 0 : iUserDisplayName.hashCode());
		result = prime * result + BG_TPredicateUtilities.hashCode(iVisibleIfPredicate);
		result = prime * result + BG_TPredicateUtilities.hashCode(iEnabledIfPredicate);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AT_TPublicParameter other = (AT_TPublicParameter) obj;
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
		// The predicates go through BG_TPredicateUtilities, so their equality and null rules come
		// from there and match the hash terms above.
		if (!BG_TPredicateUtilities.equals(iVisibleIfPredicate, other.iVisibleIfPredicate)) {
			return false;
		}
		if (!BG_TPredicateUtilities.equals(iEnabledIfPredicate, other.iEnabledIfPredicate)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("DisplayNames:");
		result.append(iDisplayNames);
		result.append(" UserDisplayName:");
		result.append(iUserDisplayName == null ? "" : iUserDisplayName);
		result.append(" OptionNames:");
		result.append(iOptionNames.toString());
		result.append(" TypeInfos:");
		result.append(iTypeInfos);
		result.append(" RestrictedValues:");
		result.append(iRestrictedValues);
		result.append(" DefaultIndex:");
		result.append(iDefaultIndex);
		return result.toString();
	}

	// to be able to check that we do not use old versions
	@Override
	public void BG_Pack(BG_IOutputStream parToStream) throws IOException {
		// Autoboxed to Long; BG_UnPack casts the first object back to Long, so sVersion has to
		// stay a long.
		parToStream.WriteObject(sVersion);

		parToStream.WriteObject(iOptionNames);
		parToStream.WriteObject(iDisplayNames);
		parToStream.WriteObject(iUserDisplayName == null ? "" : iUserDisplayName);
		// Autoboxed to Integer, which BG_UnPack casts back with (Integer).
		parToStream.WriteObject(iDefaultIndex);
		parToStream.WriteObject(iRestrictedValues);
		parToStream.WriteObject(iTypeInfos);
		parToStream.WriteObject(iEnabledIfPredicate);
		parToStream.WriteObject(iVisibleIfPredicate);
	}

	@Override
	public void BG_UnPack(BG_IInputStream parFromStream) throws IOException {
		// The fields after the version are read in exactly the order BG_Pack wrote them; any
		// mismatch makes the casts fail.
		Long version = (Long) parFromStream.ReadObject();

		iOptionNames = (Vector<String>) parFromStream.ReadObject();
		// Version 1 stored one display-name string. It is appended to the current list rather than
		// replacing it, so a default-constructed object ends with exactly one entry.
		if (version < 2) {
			String displayName = (String) parFromStream.ReadObject();
			iDisplayNames.add(displayName);
		} else {
			iDisplayNames = (Vector<String>) parFromStream.ReadObject();
		}
		iUserDisplayName = (String) parFromStream.ReadObject();
		iDefaultIndex = (Integer) parFromStream.ReadObject();
		iRestrictedValues = (Vector<AT_TRestrictedValue>) parFromStream.ReadObject();
		iTypeInfos = (Vector<AT_ITypeInfo>) parFromStream.ReadObject();
		// Predicates are present only from version 3 on; for a version 2 stream both keep their
		// current values, which are null on a default-constructed object.
		if (version > 2) {
			iEnabledIfPredicate = (BG_IPredicate) parFromStream.ReadObject();
			iVisibleIfPredicate = (BG_IPredicate) parFromStream.ReadObject();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_ReadFrom(java.io.StreamTokenizer)
	 */
	@Override
	public void BG_ReadFrom(StreamTokenizer parTokenizer) throws IOException, BG_EHRSyntaxError {
		// Reads values from the same tokenizer, so tags read here and values read by sis
		// interleave in one token stream.
		BG_THumanReadableInputStream sis = new BG_THumanReadableInputStream(parTokenizer);

		// Reads "tag = value" pairs in any order until '}'. A repeated tag overwrites the earlier
		// value, and tags missing from the input leave their fields unchanged.
		int t = parTokenizer.nextToken();
		while (t != '}') {

			String tag = readTag(parTokenizer, t);

			if ("DisplayName".equals(tag)) {
				String name = (String) sis.ReadObject();
				// The single-name tag drops all existing names, so "DisplayName" after
				// "DisplayNames" leaves a one-element list.
				iDisplayNames.clear();
				iDisplayNames.add(name);
			} else if ("DisplayNames".equals(tag)) {
				iDisplayNames = (Vector<String>) sis.ReadObject();
			} else if ("UserDisplayName".equals(tag)) {
				iUserDisplayName = (String) sis.ReadObject();
			} else if ("OptionNames".equals(tag)) {
				iOptionNames = (Vector<String>) sis.ReadObject();
			} else if ("RestrictedValues".equals(tag)) {
				iRestrictedValues = (Vector<AT_TRestrictedValue>) sis.ReadObject();
			} else if ("Default".equals(tag)) {
				iDefaultIndex = (Integer) sis.ReadObject();
			} else if ("Types".equals(tag)) {
				iTypeInfos = (Vector<AT_ITypeInfo>) sis.ReadObject();
			} else if ("EnabledIf".equals(tag)) {
				iEnabledIfPredicate = (BG_IPredicate) sis.ReadObject();
			} else if ("VisibleIf".equals(tag)) {
				iVisibleIfPredicate = (BG_IPredicate) sis.ReadObject();
			} else {
				// Any tag outside the nine known names stops parsing, including a mistyped one.
				throw new BG_EHRSyntaxError("Unknown keyword " + tag + " at line " + parTokenizer.lineno());
			}
			t = parTokenizer.nextToken();
		}
		// Hands the '}' back so the caller that opened the block can consume it.
		parTokenizer.pushBack();
	}

	/**
	 * Consumes the tag word and its '=', leaving the tokenizer at the value; anything else raises
	 * BG_EHRSyntaxError with the current line number.
	 */
	private String readTag(StreamTokenizer parTokenizer, int t) throws IOException, BG_EHRSyntaxError {
		String tag = null;
		if (t == StreamTokenizer.TT_WORD)
			tag = parTokenizer.sval;
		else
			throw new BG_EHRSyntaxError("Unexpected character at line " + parTokenizer.lineno());

		if (parTokenizer.nextToken() != '=')
			throw new BG_EHRSyntaxError("Missing = at line " + parTokenizer.lineno());

		return tag;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_WriteTo(java.io.PrintWriter)
	 */
	@Override
	public void BG_WriteTo(PrintWriter parWriter) throws IOException {
		BG_THumanReadableOutputStream sos = new BG_THumanReadableOutputStream(parWriter);
		String indent = sos.IncrementIndent();

		sos.WriteRawln("");
		// The full list is always written under DisplayNames; the DisplayName tag is only accepted
		// on input.
		sos.WriteRaw(indent + "DisplayNames = ");
		sos.WriteObject(iDisplayNames);
		
		if (iUserDisplayName!=null) {
			sos.WriteRaw(indent + "UserDisplayName = ");
			sos.WriteObject(iUserDisplayName);
		}
		
		sos.WriteRaw(indent + "OptionNames = ");
		sos.WriteObject(iOptionNames);
		// Empty or null lists, a -1 default and null predicates are left out. Reading this text
		// into a new object restores those same empty, -1 or null values.
		if (iRestrictedValues != null && !iRestrictedValues.isEmpty()) {
			sos.WriteRaw(indent + "RestrictedValues = ");
			sos.WriteObject(iRestrictedValues);
		}
		if (iDefaultIndex != -1) {
			sos.WriteRaw(indent + "Default = ");
			sos.WriteObject(Integer.valueOf(iDefaultIndex));
		}
		if (iTypeInfos != null && !iTypeInfos.isEmpty()) {
			sos.WriteRaw(indent + "Types = ");
			sos.WriteObject(iTypeInfos);
		}
		if (iEnabledIfPredicate != null) {
			sos.WriteRaw(indent + "EnabledIf = ");
			sos.WriteObject(iEnabledIfPredicate);
		}
		if (iVisibleIfPredicate != null) {
			sos.WriteRaw(indent + "VisibleIf = ");
			sos.WriteObject(iVisibleIfPredicate);
		}
		// Undoes the IncrementIndent above, so later output from the enclosing writer goes back to
		// its own depth.
		sos.DecrementIndent();
	}
}
