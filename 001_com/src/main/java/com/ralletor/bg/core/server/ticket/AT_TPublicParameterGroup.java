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
 * Class AT_TPublicParameterGroup.
 * <p>
 * All public parameter groups known to the server are organized by means of this class.
 * For more details please refer to AT documentation.
 * </p>
 */
public class AT_TPublicParameterGroup implements Serializable, BG_IPackable, BG_IHumanReadable {
	private static final long serialVersionUID = 1L;
	/**
	 * Written by BG_Pack but ignored by BG_UnPack, so the packed layout cannot change without
	 * breaking older streams.
	 */
	private static final long sVersion = 1;
	private String iName = null;
	/**
	 * Raw Vector: child element types are not checked here.
	 */
	private Vector iChildren = null;

	/**
	 * Creates an AT_TPublicParameterGroup object with Name "".
	 */
	public AT_TPublicParameterGroup() {
		this("");
	}
	/**
	 * Creates an AT_TPublicParameterGroup object with Name aName.
	 */
	public AT_TPublicParameterGroup(String aName) {
		iName = aName;
		// Only this constructor and the default one guarantee non-null children. The two-argument
		// form keeps whatever reference it is given, null included.
		iChildren = new Vector();
	}
	/**
	 * Creates an AT_TPublicParameterGroup object with Name aName
	 * and Children aChildren.
	 */
	public AT_TPublicParameterGroup(String aName, Vector aChildren) {
		iName = aName;
		iChildren = aChildren;
	}
	/**
	 * Returns Name
	 */
	public String getName() {
		return iName;
	}
	/**
	 * Sets Name to aName
	 */
	public void setName(String aName) {
		iName = aName;
	}
	/**
	 * Returns Children
	 */
	public Vector getChildren() {
		return iChildren;
	}
	/**
	 * Sets Children to aChildren
	 */
	public void setChildren(Vector aChildren) {
		iChildren = aChildren;
	}

    /**
     * toString method, useful for debugging
     */
	public String toString() {
		StringBuilder lSB = new StringBuilder();
		lSB.append("Name:");lSB.append(iName);
		lSB.append("\tChildren:");lSB.append(iChildren);
		return lSB.toString();
	}

	/**
	 * Writes the object to a packed stream, prefixed by its version.
	 */ 
	 public void BG_Pack(BG_IOutputStream aStream) throws IOException {
        // Order must match BG_UnPack: version, name, children.
        aStream.WriteObject(new Long(sVersion));
		aStream.WriteObject(iName);
		aStream.WriteObject(iChildren);
	}
	/**
	 * Reads the object from a packed stream.
	 */ 
	public void BG_UnPack(BG_IInputStream aStream) throws IOException {
        // Read only to skip it.
        aStream.ReadObject(); // version, not used
		iName = (String)aStream.ReadObject();
		iChildren = (Vector)aStream.ReadObject();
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
			if ("Name".equals(lTag)) {
				iName = (String)lHrin.ReadObject();
			} else if ("Children".equals(lTag)) {
				iChildren = (Vector)lHrin.ReadObject();
			} else {
				throw new BG_EHRSyntaxError("Unknown keyword " + lTag + " at line " + aStokenizer.lineno());
			}
		}
		// Leaves '}' for the caller to consume.
		aStokenizer.pushBack(); // retract the } we just seen
	}

	/**
	 * method to read the tag of a key = value pair
	 */
	private String readTag(StreamTokenizer aStokenizer, int aTokenType) throws IOException, BG_EHRSyntaxError {
		String lStr=null;
		switch (aTokenType) {
			// A pair must start with a word. End of input before '}' also ends up here as a syntax
			// error.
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
        lHrout.WriteRawln("");
		lHrout.WriteRaw(lIndent + "Name = ");
		lHrout.WriteObject(iName);
		lHrout.WriteRaw(lIndent + "Children = ");
		// Both entries are always written, even when null, unlike the optional entries of
		// AT_TPublicParameter.
		lHrout.WriteObject(iChildren);
		lHrout.DecrementIndent(); // unindented from now on
	}
}; // EOC
