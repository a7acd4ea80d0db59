/*
 * Carries the fields of one print run frame and records which fields changed. Each setter sets a
 * bit in a flag word, but only when the new value differs from the current one. getDirtyValues
 * turns those bits into a map keyed by PR_IIF.FrameCol names. The frame can be written and read as
 * tagged text (BG_WriteTo/BG_ReadFrom) or packed in binary form (BG_Pack/BG_UnPack). Both readers
 * assign fields directly and so leave the dirty flags untouched. Pack and unpack must keep the
 * same field order.
 */
package com.dorviza.server.printrun.clt;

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

public final class PR_TFrameWrapper implements Cloneable, BG_IPackable, BG_IHumanReadable {
	/**
	 * Version of this Transfer object when packed remotely.
	 */
	private static final Short sVersion1 = (short) 0x01;

	/**
	 * Each flag is a distinct power of two, so flags combine with OR. For example, setName then
	 * setQuantity gives 4 | 8 = 12. A new field needs the next free bit, 256.
	 */
	private static final int sID = 1;
	private static final int sPrintRunID = 2;
	private static final int sName = 4;
	private static final int sQuantity = 8;
	private static final int sState = 16;
	private static final int sState1 = 32;
	private static final int sState2 = 64;
	private static final int sStatusDetails = 128;

	/**
	 * Dirty flags.
	 */
	private int iDirtyFlags = 0;

	/**
	 * Members.
	 */
	private String iID;
	private String iPrintRunID;
	private String iName;
	/**
	 * Primitive fields start at 0 and strings at null. On a new frame, setQuantity(0) or
	 * setName(null) therefore marks nothing dirty.
	 */
	private int iQuantity;
	private int iState;
	private int iState1;
	private int iState2;
	private String iStatusDetails;

	/**
	 * Sets values from another print run frame. Changed values are marked
	 * dirty.
	 * 
	 * @param theFrame
	 *            Paste from that print run frame.
	 */
	public void update(PR_TFrameWrapper theFrame) {
		// Copies only the six data fields; ID and print run ID are kept. Each setter marks a field
		// dirty only if its value differs, and a null theFrame throws NullPointerException.
		setName(theFrame.getName());
		setQuantity(theFrame.getQuantity());
		setState(theFrame.getState());
		setState1(theFrame.getState1());
		setState2(theFrame.getState2());
		setStatusDetails(theFrame.getStatusDetails());
	};

	/**
	 * Getters and setters.
	 */

	public String getID() {
		return iID;
	}

	public void setID(String theID) {
		// With two arguments this call resolves to the private static null-safe helper at the end
		// of the class, not to equals(Object).
		if (!equals(iID, theID)) {
			iID = theID;
			iDirtyFlags |= sID;
		}
	}

	/**
	 * Retrieves the display name of this print run frame.
	 * 
	 * @return Display name of this print run frame.
	 */
	public String getName() {
		return iName;
	}

	/**
	 * Sets the display name of this print run frame.
	 * 
	 * @param theName
	 *            New display name of this print run frame.
	 */
	public void setName(String theName) {
		if (!equals(iName, theName)) {
			iName = theName;
			iDirtyFlags |= sName;
		}
	}

	/**
	 * Retrieves the id of the print run this print run frame belongs to.
	 * 
	 * @return ID of the print run this print run frame belongs to.
	 */
	public String getPrintRunID() {
		return iPrintRunID;
	}

	/**
	 * Sets the id of the print run this print run frame belongs to.
	 * 
	 * @param theID
	 *            ID of the print run this print run frame belongs to.
	 */
	public void setPrintRunID(String theID) {
		if (!equals(iPrintRunID, theID)) {
			iPrintRunID = theID;
			iDirtyFlags |= sPrintRunID;
		}
	}

	/**
	 * Retrieves the quantity of this print run frame.
	 * 
	 * @return Quantity of this print run frame.
	 */
	public int getQuantity() {
		return iQuantity;
	}

	/**
	 * Sets the quantity of this print run frame.
	 * 
	 * @param theQuantity
	 *            New quantity of this print run frame.
	 */
	public void setQuantity(int theQuantity) {
		if (iQuantity != theQuantity) {
			iQuantity = theQuantity;
			iDirtyFlags |= sQuantity;
		}
	}

	public int getState() {
		return iState;
	}

	public void setState(int theState) {
		if (iState != theState) {
			iState = theState;
			iDirtyFlags |= sState;
		}
	}

	public int getState1() {
		return iState1;
	}

	public void setState1(int theState) {
		if (iState1 != theState) {
			iState1 = theState;
			iDirtyFlags |= sState1;
		}
	}

	public int getState2() {
		return iState2;
	}

	public void setState2(int theSt2) {
		if (iState2 != theSt2) {
			iState2 = theSt2;
			iDirtyFlags |= sState2;
		}
	}

	public String getStatusDetails() {
		return iStatusDetails;
	}

	public void setStatusDetails(String theSD) {
		if (!equals(iStatusDetails, theSD)) {
			iStatusDetails = theSD;
			iDirtyFlags |= sStatusDetails;
		}
	}

	/**
	 * Resets dirty flags.
	 */
	public void clearDirtyFlags() {
		iDirtyFlags = 0;
	}

	/**
	 * Dirty flags.
	 */

	private boolean isDirty(int theFlag) {
		// Tests one bit. For example, flags 12 with sName (4) gives 12 & 4 = 4, which counts as
		// dirty.
		return (iDirtyFlags & theFlag) != 0;
	}

	public boolean isDirty() {
		// The highest bit used is 128, so any set flag makes the value positive.
		return iDirtyFlags > 0;
	}

	public Map<String, Object> getDirtyValues() {
		// A new map is built on each call. When nothing is dirty it is empty, never null, and a
		// string field changed to null is stored as a null value.
		Map<String, Object> dirty = new HashMap<String, Object>();

		if (isDirty(sID)) {
			dirty.put(PR_IIF.FrameCol.ID.toString(), getID());
		}
		if (isDirty(sPrintRunID)) {
			dirty.put(PR_IIF.FrameCol.PrintRun.toString(), getPrintRunID());
		}
		if (isDirty(sName)) {
			dirty.put(PR_IIF.FrameCol.Name.toString(), getName());
		}
		if (isDirty(sQuantity)) {
			// int values are autoboxed to Integer in the map.
			dirty.put(PR_IIF.FrameCol.Quantity.toString(), getQuantity());
		}
		if (isDirty(sState)) {
			dirty.put(PR_IIF.FrameCol.State.toString(), getState());
		}
		if (isDirty(sState1)) {
			dirty.put(PR_IIF.FrameCol.State1.toString(), getState1());
		}
		if (isDirty(sState2)) {
			dirty.put(PR_IIF.FrameCol.State2.toString(), getState2());
		}
		if (isDirty(sStatusDetails)) {
			dirty.put(PR_IIF.FrameCol.StatusDetails.toString(), getStatusDetails());
		}

		return dirty;
	}

	/**
	 * Standard methods.
	 */

	@Override
	public String toString() {
		return "PR_TFrameWrapper [iDirtyFlags=" + iDirtyFlags + ", iID=" + iID + ", iPrintRunID=" + iPrintRunID + ", iName=" + iName + ", iQuantity="
				+ iQuantity + ", iState=" + iState + ", iState1=" + iState1 + ", iState2=" + iState2 + ", iStatusDetails=" + iStatusDetails + "]";
	}

	/**
	 * The hash covers the same fields as equals and leaves out iDirtyFlags. Two frames with equal
	 * data but different change tracking therefore compare equal and hash alike.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((iID == null) ? 0 : iID.hashCode());
		result = prime * result + ((iName == null) ? 0 : iName.hashCode());
		result = prime * result + ((iPrintRunID == null) ? 0 : iPrintRunID.hashCode());
		result = prime * result + iQuantity;
		result = prime * result + iState;
		result = prime * result + iState1;
		result = prime * result + iState2;
		result = prime * result + ((iStatusDetails == null) ? 0 : iStatusDetails.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PR_TFrameWrapper other = (PR_TFrameWrapper) obj;
		if (iID == null) {
			if (other.iID != null)
				return false;
		} else if (!iID.equals(other.iID))
			return false;
		if (iName == null) {
			if (other.iName != null)
				return false;
		} else if (!iName.equals(other.iName))
			return false;
		if (iPrintRunID == null) {
			if (other.iPrintRunID != null)
				return false;
		} else if (!iPrintRunID.equals(other.iPrintRunID))
			return false;
		if (iQuantity != other.iQuantity)
			return false;
		if (iState != other.iState)
			return false;
		if (iState1 != other.iState1)
			return false;
		if (iState2 != other.iState2)
			return false;
		if (iStatusDetails == null) {
			if (other.iStatusDetails != null)
				return false;
		} else if (!iStatusDetails.equals(other.iStatusDetails))
			return false;
		return true;
	}

	public Object clone() throws CloneNotSupportedException {
		PR_TFrameWrapper theClone = null;

		try {
			// Object.clone makes a field-by-field copy that includes iDirtyFlags. Because this
			// class implements Cloneable, that call does not throw, and the catch block is not
			// reached.
			theClone = (PR_TFrameWrapper) super.clone();
		} catch (CloneNotSupportedException e) {
		}

		return theClone;
	}

	/**
	 * I/O.
	 */
	public void BG_WriteTo(PrintWriter theOS) throws IOException {
		// Writes one "Tag = value" entry per field at an increased indent. The tag spellings must
		// match those BG_ReadFrom recognises, and no closing brace is written here.
		BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream(theOS);

		String indent = out.IncrementIndent();
		out.WriteRawln("");

		out.WriteRaw(indent + "ID = ");
		out.WriteObject(iID);

		out.WriteRaw(indent + "PrintRunID = ");
		out.WriteObject(iPrintRunID);

		out.WriteRaw(indent + "Name = ");
		out.WriteObject(iName);

		out.WriteRaw(indent + "Quantity = ");
		out.WriteObject(iQuantity);

		out.WriteRaw(indent + "State = ");
		out.WriteObject(iState);

		out.WriteRaw(indent + "State1 = ");
		out.WriteObject(iState1);

		out.WriteRaw(indent + "State2 = ");
		out.WriteObject(iState2);

		out.WriteRaw(indent + "StatusDetails = ");
		out.WriteObject(iStatusDetails);

		// Restores the indent level raised at the start, so output written after this frame is not
		// indented further.
		out.DecrementIndent();
	}

	/**
	 * Expects a word token followed by '='. For input Name = ..., it returns "Name" and leaves the
	 * tokenizer just past '=' so the value can be read next. Any other first token, or a missing
	 * '=', raises BG_EHRSyntaxError.
	 */
	private String readTag(StreamTokenizer theIS, int theToken) throws IOException, BG_EHRSyntaxError {
		String tag = null;
		String tagval = null;
		switch (theToken) {
		case StreamTokenizer.TT_WORD:
			tag = theIS.sval;
			theToken = theIS.nextToken();
			if (theToken != '=') {
				throw new BG_EHRSyntaxError("Missing = at line " + theIS.lineno());
			}
			break;
		default:
			throw new BG_EHRSyntaxError("Unexpected character at line " + theIS.lineno());
		}
		return tag;
	}

	public void BG_ReadFrom(StreamTokenizer theIS) throws IOException, BG_EHRSyntaxError {
		BG_THumanReadableInputStream in = new BG_THumanReadableInputStream(theIS);

		// read out all the members
		String tag;
		int token;
		while (true) {
			// Reads one tag-value pair per pass until a closing brace appears; there is no other
			// exit except an exception.
			token = theIS.nextToken();

			if (token == '}') {
				break;
			}
			tag = readTag(theIS, token);

			// Fields are assigned directly, not through the setters, so reading marks nothing
			// dirty. A missing tag leaves its field as it was, and a repeated tag keeps the last
			// value.
			if ("ID".equals(tag)) {
				iID = (String) in.ReadObject();
			} else if ("PrintRunID".equals(tag)) {
				iPrintRunID = (String) in.ReadObject();
			} else if ("Name".equals(tag)) {
				iName = (String) in.ReadObject();
			} else if ("Quantity".equals(tag)) {
				// A value that is not an Integer throws ClassCastException; a null value throws
				// NullPointerException when unboxed.
				iQuantity = (Integer) in.ReadObject();
			} else if ("State".equals(tag)) {
				iState = (Integer) in.ReadObject();
			} else if ("State1".equals(tag)) {
				iState1 = (Integer) in.ReadObject();
			} else if ("State2".equals(tag)) {
				iState2 = (Integer) in.ReadObject();
			} else if ("StatusDetails".equals(tag)) {
				iStatusDetails = (String) in.ReadObject();
			} else {
				throw new BG_EHRSyntaxError("Unknown keyword " + tag + " at line " + theIS.lineno());
			}

		}
		// Returns the '}' that ended the loop to the tokenizer, so the caller still sees it.
		theIS.pushBack();
	}

	public void BG_Pack(BG_IOutputStream theOS) throws IOException {
		// The version goes first, then the fields in a fixed order. BG_UnPack reads them in the
		// same order, with PullBG_TInt32 matching each PushBG_TInt32. Dirty flags are not packed.
		theOS.WriteObject(sVersion1);
		theOS.WriteObject(iID);
		theOS.WriteObject(iPrintRunID);
		theOS.WriteObject(iName);
		theOS.PushBG_TInt32(iQuantity);
		theOS.PushBG_TInt32(iState);
		theOS.PushBG_TInt32(iState1);
		theOS.PushBG_TInt32(iState2);
		theOS.WriteObject(iStatusDetails);
	}

	public void BG_UnPack(BG_IInputStream theIS) throws IOException {
		// version
		theIS.ReadObject();

		// The version object read just before is discarded, so any version value is accepted. The
		// flags are not reset, so an object unpacked into keeps whatever flags it already had.
		iID = (String) theIS.ReadObject();
		iPrintRunID = (String) theIS.ReadObject();
		iName = (String) theIS.ReadObject();
		iQuantity = theIS.PullBG_TInt32();
		iState = theIS.PullBG_TInt32();
		iState1 = theIS.PullBG_TInt32();
		iState2 = theIS.PullBG_TInt32();
		iStatusDetails = (String) theIS.ReadObject();
	}

	/**
	 * Null safe equals() implementation.
	 * 
	 * @param theObj1
	 *            An object.
	 * @param theObj2
	 *            Another object.
	 * @return theObj1 == null ? theObj2 == null : theObj1.equals(theObj2)
	 */
	private static boolean equals(Object theObj1, Object theObj2) {
		// True when both are the same reference or both null. For example, (null, "a") gives
		// false, and ("a", null) also gives false through String.equals.
		return theObj1 == theObj2 || (theObj1 != null && theObj1.equals(theObj2));
	}
}
