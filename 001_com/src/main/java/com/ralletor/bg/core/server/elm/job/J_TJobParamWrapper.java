/*
 * Wraps one job parameter: a name, value, type, task name, job ID, creation date and numeric ID,
 * with a bit mask recording which fields the setters have touched. Setters cut strings to
 * per-column limits held in the shared static sLengths array, and GetColsToUpd turns the touched,
 * non-null fields into a column-name-to-value table for an update. BG_Pack and BG_UnPack move the
 * fields through a binary stream with a version marker, and BG_WriteTo prints them as labelled
 * text.
 */
package com.ralletor.bg.core.server.elm.job;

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
import java.util.Hashtable;
import java.util.Vector;

public final class J_TJobParamWrapper
    implements Cloneable, BG_IPackable, BG_IHumanReadable {
  private static final String sBarCodeName = "BarCode";
  private static final Short sVersion1 = new Short((short) 1); // by definition 1st version of pack/unpack is not marked
  private static final Short sVersion2 = new Short((short) 2);
  /**
   * Shared by every instance; each entry starts at -1, meaning no limit, until SetLengths swaps in
   * another array.
   */
  private static int[] sLengths = new int[J_IIF.sJobParamCols.length];

  public static final String sUsr = "U";
  public static final String sSys = "S";

  /**
   * One bit per field, so several touched fields combine, e.g. setName then setValue gives 1 | 2 =
   * 3.
   */
  private static final int sFName = 1;
  private static final int sFValue = 2;
  private static final int sFJID = 4;
  private static final int sFCreated = 8;
  private static final int sFType = 16;
  private static final int sFTaskName = 32;

  private Integer iID;
  private String iName, iValue, iTaskName, iJID;
  private Date iCreated;
  private String iType = sUsr;
  private int iDirtyFlags = 0;

  static {
	for (int i = 0; i < sLengths.length; i++) {
	  sLengths[i] = -1;
	}
  }

  static void SetLengths(int[] pLengths) {
	sLengths = pLengths;
  }

  public boolean equals(Object pObject) {
	boolean vEqual = false;
	// Equality goes by ID; with both IDs null it falls back to identity, and a null ID never
	// equals a non-null one.
	if (pObject != null && pObject instanceof J_TJobParamWrapper) {
	  J_TJobParamWrapper vJobParamWrapper = (J_TJobParamWrapper) pObject;
	  if (iID != null) {
		vEqual = iID.equals(vJobParamWrapper.getID());
	  }
	  else if (vJobParamWrapper.getID() == null) {
		vEqual = (this == pObject);
	  }
	}
	return vEqual;
  }

  /**
   * Consistent with equals: based on the ID, or on identity when there is no ID.
   */
  public int hashCode() {
	return (iID != null) ? iID.hashCode() : System.identityHashCode(this);
  }

  /**
   * clone
   *
   * @return Object
   * @see Cloneable
   */
  public Object clone() {
	Object vClone = null;
	try {
	  // Shallow copy: the clone shares the same Date object; null is returned only if the
	  // exception is caught.
	  vClone = super.clone();
	}
	catch (CloneNotSupportedException vException) {
	  vException.printStackTrace();
	}
	return vClone;
  }

  public String getName() {
	return iName;
  }

  public String getValue() {
	return iValue;
  }

  public String getType() {
	return iType;
  }

  public String getTaskName() {
	return iTaskName;
  }

  public String getJID() {
	return iJID;
  }

  public Integer getID() {
	return iID;
  }

  public Date getCreated() {
	return iCreated;
  }

  public boolean isBarCode() {
	return sBarCodeName.equals(iName) && sSys.equals(iType);
  }

  public String getXml() {
	String vXml = null;
	// Drops an XML declaration, e.g. "<?xml version='1.0'?> <a/>" gives "<a/>"; values that are
	// not a system BarCode, or are null, give "".
	if (isBarCode() && iValue != null) {
	  int i = iValue.indexOf("?>");
	  vXml = (i < 0) ? iValue : iValue.substring(i + 2).trim();
	}
	return (vXml != null) ? vXml : "";
  }

  static public final String sStepRepeatPrefix = "steprepeat.";

  public boolean isStepRepeat() {
	return iName != null && iName.startsWith(sStepRepeatPrefix);
  }

  static public final String sJDFSNPrefix = "jdfsmartname.";

  public boolean isJDFSmartName() {
    return iName != null && iName.startsWith(sJDFSNPrefix);
  }

  /**
   * Compares only value, type and task name, stopping at the first that differs; name, JID, date
   * and ID are ignored, and a null argument counts as different.
   */
  boolean IsContentDiff(J_TJobParamWrapper pJobParam) {
    boolean vDiff = false;
    if (pJobParam == null) {
      return true;
    }
    if (iValue != null) {
      vDiff = !iValue.equals(pJobParam.iValue);
    }
    else if (pJobParam.iValue != null) {
      return true;
    }
    if (vDiff) {
      return vDiff;
    }
    if (iType != null) {
      vDiff = !iType.equals(pJobParam.iType);
    }
    else if (pJobParam.iType != null) {
      return true;
    }
    if (vDiff) {
      return vDiff;
    }
    if (iTaskName != null) {
      vDiff = !iTaskName.equals(pJobParam.iTaskName);
    }
    else if (pJobParam.iTaskName != null) {
      return true;
    }
    return vDiff;
  }

  void setID(Integer pID) {
	iID = pID;
  }

  // sLengths and column indices: 0 JID, 1 Name, 2 Type, 3 TaskName, 4 Value, 5 Created

  public void setName(String pName) {
	// The '=' check runs on the already truncated name, so with a limit of 4 "abcd=x" is cut to
	// "abcd" and accepted; the index in the message refers to that truncated name.
	iName = Truncate(pName, sLengths[1]);
	if (iName != null) {
	  int i = iName.indexOf('=');
	  if (i >= 0) {
		throw new IllegalArgumentException(
			"Certain characters in name for Job Parameter not supported:(" + i +
			") " + pName);
	  }
	}
	iDirtyFlags |= sFName;
  }

  public void setValue(String pValue) {
	iValue = Truncate(pValue, sLengths[4]);
	iDirtyFlags |= sFValue;
  }

  public void setType(String pType) {
	iType = Truncate(pType, sLengths[2]);
	iDirtyFlags |= sFType;
  }

  public void setTaskName(String pTaskName) {
	iTaskName = Truncate(pTaskName, sLengths[3]);
	iDirtyFlags |= sFTaskName;
  }

  public void setJID(String pJID) {
	iJID = Truncate(pJID, sLengths[0]);
	iDirtyFlags |= sFJID;
  }

  public void setCreated(Date pCreated) {
	iCreated = pCreated;
	iDirtyFlags |= sFCreated;
  }

  private boolean IsDirty(int pMask) {
	return ((iDirtyFlags & pMask) != 0);
  }

  void ClearDirtyFlags() {
	iDirtyFlags = 0;
  }

  /**
   * Returns null rather than an empty table when nothing qualifies; a field set to null is flagged
   * but left out.
   */
  Hashtable GetColsToUpd() {
	Hashtable vHTable = new Hashtable(5);
	if (IsDirty(sFName) && iName != null) {
	  vHTable.put(J_TProxy.JobParamColumnName((short) 1), iName);
	}
	if (IsDirty(sFType) && iType != null) {
	  vHTable.put(J_TProxy.JobParamColumnName((short) 2), iType);
	}

	if (IsDirty(sFTaskName) && iTaskName != null) {
	  vHTable.put(J_TProxy.JobParamColumnName((short) 3), iTaskName);
	}
	if (IsDirty(sFValue) && iValue != null) {
	  vHTable.put(J_TProxy.JobParamColumnName((short) 4), iValue);
	}
	if (IsDirty(sFJID) && iJID != null) {
	  vHTable.put(J_TProxy.JobParamColumnName((short) 0), iJID);
	}
	if (IsDirty(sFCreated) && iCreated != null) {
	  vHTable.put(J_TProxy.JobParamColumnName((short) 5), iCreated);
	}
	if (vHTable.size() <= 0) {
	  vHTable = null;
	}
	return vHTable;
  }

  Vector AsArray() {
	// Order here is name, type, task name, value, JID, created, ID, which is not the column index
	// order; the Vector grows past its initial capacity of 5.
	Vector vArray = new Vector(5);
	synchronized (vArray) {
	  vArray.addElement(iName);
	  vArray.addElement(iType);
	  vArray.addElement(iTaskName);
	  vArray.addElement(iValue);
	  vArray.addElement(iJID);
	  vArray.addElement(iCreated);
	  vArray.addElement(iID);
	}
	return vArray;
  }

  private static final String Truncate(String pValue, int pLength) {
	if (pValue == null) {
	  return pValue;
	}

	if (pLength < 0) {
	  return pValue;
	}

	// Strings shorter than the limit are returned as is; otherwise the first pLength characters
	// are kept, e.g. limit 3 turns "abcd" into "abc".
	if (pValue.length() < pLength) {
	  return pValue;
	}

	return pValue.substring(0, pLength);
  }

  // impl. of Ipackable

  /**
   * Method BG_Pack
   *
   * @param pStream BG_IOutputStream
   * @throws IOException
   */
  public final void BG_Pack(BG_IOutputStream pStream) throws IOException {
	// Layout: version marker 2, name, dirty flags as a 32-bit int, type, task name, value, JID,
	// created, ID; BG_UnPack must read in this same order.
	pStream.WriteObject(sVersion2);
	pStream.WriteObject(iName);
	pStream.PushBG_TInt32(iDirtyFlags);
	pStream.WriteObject(iType);
	pStream.WriteObject(iTaskName);
	pStream.WriteObject(iValue);
	pStream.WriteObject(iJID);
	pStream.WriteObject(iCreated);
	pStream.WriteObject(iID);
  }

  /**
   * Method BG_UnPack
   *
   * @param pStream BG_IInputStream
   * @throws IOException
   */
  public final void BG_UnPack(BG_IInputStream pStream) throws IOException {
	Object vObj = pStream.ReadObject();
	Short vVersion = sVersion1; // the first version is not written to the stream
	// A first object that is a String means the stream has no version marker, which marks the
	// first layout; its first item is the name.
	if (vObj instanceof String) {
	  iName = (String) vObj;
	}
	else {
	  vVersion = (Short) vObj;
	  iName = (String) pStream.ReadObject();
	}
	// Fields are assigned directly, so no truncation or '=' check applies, and the dirty flags are
	// restored as packed.
	iDirtyFlags = pStream.PullBG_TInt32();
	iType = (String) pStream.ReadObject();
	iTaskName = (String) pStream.ReadObject();
	iValue = (String) pStream.ReadObject();
	iJID = (String) pStream.ReadObject();
	iCreated = (Date) pStream.ReadObject();
	// Only the marked layout carries the ID; for the first layout iID keeps whatever it held
	// before.
	if (!vVersion.equals(sVersion1)) {
	  iID = (Integer) pStream.ReadObject();
	}
  }

  // impl. of BG_IHumanReadable

  public void BG_WriteTo(PrintWriter pWriter) throws IOException {
	BG_THumanReadableOutputStream vStream = new BG_THumanReadableOutputStream(
		pWriter);
	String vIndentString = vStream.IndentString();
	// Each labelled field starts with the stream's indent string, after an empty line first.
	vStream.WriteRawln("");
	vStream.WriteRaw(vIndentString);
	vStream.WriteRaw("[ Name ] = ");
	vStream.WriteObject(iName);
	vStream.WriteRaw(vIndentString);
	vStream.WriteRaw("[ DirtyFlags ] = ");
	vStream.WriteObject(new Integer(iDirtyFlags));
	vStream.WriteRaw(vIndentString);
	vStream.WriteRaw("[ Type ] = ");
	vStream.WriteObject(iType);
	vStream.WriteRaw(vIndentString);
	vStream.WriteRaw("[ TaskName ] = ");
	vStream.WriteObject(iTaskName);
	vStream.WriteRaw(vIndentString);
	vStream.WriteRaw("[ Value ] = ");
	vStream.WriteObject(iValue);
	vStream.WriteRaw(vIndentString);
	vStream.WriteRaw("[ JID ] = ");
	vStream.WriteObject(iJID);
	vStream.WriteRaw(vIndentString);
	vStream.WriteRaw("[ Created ] = ");
	vStream.WriteObject(iCreated);
	vStream.WriteRaw(vIndentString);
	vStream.WriteRaw("[ ID ] = ");
	vStream.WriteObject(iID);
  }

  public void BG_ReadFrom(StreamTokenizer pReader) throws IOException,
	  BG_EHRSyntaxError {
	new BG_THumanReadableInputStream(pReader);
  }
}
