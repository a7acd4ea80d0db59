package com.ralletor.bg.core.server.todo.todoserver;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class TD_TTodoParameterWrapper
  implements Cloneable, Serializable, BG_IPackable, BG_IHumanReadable
{
  /**
   * Written first by BG_Pack; BG_UnPack reads it and throws it away.
   */
  private static final Short sVersion1 = 1;
  /**
   * Maximum lengths, indexed the same way as TD_IIF.sTodoParameterCols; the setters read slots 1,
   * 2 and 4 to 12.
   */
  private static int[] sLengths = new int[TD_IIF.sTodoParameterCols.length];
  private String iID;
  private String iTodoID;
  private String iType;
  private int iPosition;
  private String iName;
  private String iValue;
  private String iPrompt;
  private String iInfo;
  private String iStyle;
  private String iPlaceholder;
  private String iDisplayText;
  private String iCheckBoxOnValue;
  private String iCheckBoxOffValue;
  /**
   * Bit 1 << k set means column k of TD_IIF.sTodoParameterCols was changed; for example setName
   * ORs in 16, which is column 4.
   */
  private int iDirtyFlags = 0;

  static void setLengths(int[] aLengths)
  {
    // Only the array reference is replaced, so strings already stored keep their length, and the
    // array needs at least 13 slots or setCheckBoxOffValue fails on index 12.
    sLengths = aLengths;
  }

  // A negative length means the column value is not truncated
  static
  {
    int i = 0;
    for (; i < sLengths.length; i++) sLengths[i] = -1;
  }

  /**
   * Sent to the store as one comma-joined string in column 13.
   */
  private List<String> iValues;
 
  /**
   * Each value is 1 << column index; the setters and GetColsToUpd write these same numbers as
   * literals.
   */
  private static final int sFID = 1;
  private static final int sFTodoID = 2;
  private static final int SFType = 4;
  private static final int SFPosition = 8;
  private static final int sFName = 16;
  private static final int sFValue = 32;
  private static final int sFPrompt = 64;
  private static final int sFInfo = 128;
  private static final int sFStyle = 256;
  private static final int sFPlaceholder = 512;
  private static final int sFDisplayText = 1024;
  private static final int sFCheckBoxOnValue = 2048;
  private static final int sFCheckBoxOffValue = 4096;
  private static final int sFValues = 8192;

  public boolean equals(Object obj)
  {
    // Two objects with equal non-null IDs are equal; an object with a null ID equals only itself,
    // and never an object that has an ID.
    if (!(obj instanceof TD_TTodoParameterWrapper)) {
      return false;
    }
    TD_TTodoParameterWrapper parameter = (TD_TTodoParameterWrapper)obj;
    if (this.iID != null) {
      return this.iID.equals(parameter.getId());
    }
    if (parameter.getId() == null) {
      return this == obj;
    }
    return false;
  }

  public int hashCode()
  {
    // Follows equals: the ID hash when there is an ID, otherwise the identity hash.
    return (this.iID != null) ? this.iID.hashCode() : System.identityHashCode(this);
  }

  public Object clone()
  {
    Object todoParameter = null;
    try {
      // Object.clone makes a shallow copy, so the original and the copy share the same iValues
      // list.
      todoParameter = super.clone();
    }
    catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return todoParameter;
  }

  public String getId()
  {
    return this.iID;
  }

  public String getName() {
    return this.iName;
  }

  public String getValue() {
    return this.iValue;
  }

  public String getTodoId() {
    return this.iTodoID;
  }

  public String getType() {
    return this.iType;
  }

  public int getPosition() {
    return this.iPosition;
  }

  public String getPrompt() {
    return this.iPrompt;
  }

  public String getInfo() {
    return this.iInfo;
  }

  public String getStyle() {
    return this.iStyle;
  }

  public String getPlaceholder() {
    return this.iPlaceholder;
  }

  public String getDisplayText() {
    return this.iDisplayText;
  }

  public String getCheckBoxOnValue() {
    return this.iCheckBoxOnValue;
  }

  public String getCheckBoxOffValue() {
    return this.iCheckBoxOffValue;
  }

  /**
   * Returns the stored list itself, so changes to it reach this object without setting the dirty
   * bit.
   */
  public List<String> getValues() {
    return this.iValues;
  }

  void setId(String aID) {
    // Stored as given, with no truncation and no dirty bit.
    this.iID = aID;
  }

  void setTodoId(String aTodoId) {
    this.iTodoID = Truncate(aTodoId, sLengths[1]);
    this.iDirtyFlags |= 2;
  }

  void setPosition(int aPosition) {
    // Position is an int, so it has no length limit.
    this.iPosition = aPosition;
    this.iDirtyFlags |= 8;
  }

  public void setType(String aType)
  {
    this.iType = Truncate(aType, sLengths[2]);
    this.iDirtyFlags |= 4;
  }

  public void setName(String aName)
  {
    this.iName = Truncate(aName, sLengths[4]);
    this.iDirtyFlags |= 16;
  }

  public void setValue(String aValue)
  {
    this.iValue = Truncate(aValue, sLengths[5]);
    this.iDirtyFlags |= 32;
  }

  public void setPrompt(String aPrompt)
  {
    this.iPrompt = Truncate(aPrompt, sLengths[6]);
    this.iDirtyFlags |= 64;
  }

  public void setInfo(String aInfo)
  {
    this.iInfo = Truncate(aInfo, sLengths[7]);
    this.iDirtyFlags |= 128;
  }

  public void setStyle(String aStyle)
  {
    this.iStyle = Truncate(aStyle, sLengths[8]);
    this.iDirtyFlags |= 256;
  }

  public void setPlaceholder(String aPlaceholder)
  {
    this.iPlaceholder = Truncate(aPlaceholder, sLengths[9]);
    this.iDirtyFlags |= 512;
  }

  public void setDisplayText(String aDisplayText) {
    this.iDisplayText = Truncate(aDisplayText, sLengths[10]);
    this.iDirtyFlags |= 1024;
  }

  public void setCheckBoxOnValue(String aCheckBoxOnValue)
  {
    this.iCheckBoxOnValue = Truncate(aCheckBoxOnValue, sLengths[11]);
    this.iDirtyFlags |= 2048;
  }

  public void setCheckBoxOffValue(String aCheckBoxOffValue)
  {
    this.iCheckBoxOffValue = Truncate(aCheckBoxOffValue , sLengths[12]);
    this.iDirtyFlags |= 4096;
  }

  public void setValues(List<String> aValues) {
    // The caller's list is kept by reference.
    this.iValues = aValues;
    this.iDirtyFlags |= 8192;
  }

  private boolean IsDirty(int aFlag) {
    return (this.iDirtyFlags & aFlag) != 0;
  }

  /**
   * After this, GetColsToUpd returns null until a setter runs again.
   */
  void ClearDirtyFlags() {
    this.iDirtyFlags = 0;
  }

  Hashtable<String, Object> GetColsToUpd()
  {
    Hashtable h = new Hashtable();
    // A null field is skipped even when its bit is set, because Hashtable rejects null values.
    if ((IsDirty(1)) && 
      (this.iID != null)) {
      h.put(TD_IIF.sTodoParameterCols[0], this.iID);
    }

    if ((IsDirty(2)) && 
      (this.iTodoID != null)) {
      h.put(TD_IIF.sTodoParameterCols[1], this.iTodoID);
    }

    if ((IsDirty(4)) && 
      (this.iType != null)) {
      h.put(TD_IIF.sTodoParameterCols[2], this.iType);
    }

    // Position is a primitive, so a set bit always adds it; e.g. after setPosition(3) the map
    // holds column 3 mapped to Integer 3.
    if (IsDirty(8)) {
      h.put(TD_IIF.sTodoParameterCols[3], Integer.valueOf(this.iPosition));
    }

    if ((IsDirty(16)) && 
      (this.iName != null)) {
      h.put(TD_IIF.sTodoParameterCols[4], this.iName);
    }

    if ((IsDirty(32)) && 
      (this.iValue != null)) {
      h.put(TD_IIF.sTodoParameterCols[5], this.iValue);
    }

    if ((IsDirty(64)) && 
      (this.iPrompt != null)) {
      h.put(TD_IIF.sTodoParameterCols[6], this.iPrompt);
    }

    if ((IsDirty(128)) && 
      (this.iInfo != null)) {
      h.put(TD_IIF.sTodoParameterCols[7], this.iInfo);
    }
    
    if ((IsDirty(256)) && 
      (this.iStyle != null)) {
      h.put(TD_IIF.sTodoParameterCols[8], this.iStyle);
    }
    
    if ((IsDirty(512)) && 
      (this.iPlaceholder != null)) {
      h.put(TD_IIF.sTodoParameterCols[9], this.iPlaceholder);
    }
    
    if ((IsDirty(1024)) && 
      (this.iDisplayText != null)) {
      h.put(TD_IIF.sTodoParameterCols[10], this.iDisplayText);
    }
    
    if ((IsDirty(2048)) && 
      (this.iCheckBoxOnValue != null)) {
      h.put(TD_IIF.sTodoParameterCols[11], this.iCheckBoxOnValue);
    }
    
    if ((IsDirty(4096)) && 
      (this.iCheckBoxOffValue != null)) {
      h.put(TD_IIF.sTodoParameterCols[12], this.iCheckBoxOffValue);
    }
    
    if ((IsDirty(8192)) && 
      (this.iValues != null)) {
      // Values are stored as a single string; for example ["a", "b"] becomes "a,b".
      h.put(TD_IIF.sTodoParameterCols[13], toCommaSeparatedString(this.iValues));
    }

    // Callers get null, not an empty map, when no column needs updating; this also happens when
    // every dirty field is null.
    if (h.size() <= 0) h = null;
    return h;
  }

  /**
   * Null stays null and an empty list gives "", so those two cases survive a round trip through
   * fromCommaSeparatedString.
   */
  public static String toCommaSeparatedString(List<String> aValues) {
    if (aValues == null) return null;
    if (aValues.isEmpty()) return "";
    return String.join(",", aValues);
  }

  public static List<String> fromCommaSeparatedString(String aValueStr)
  {
    if (aValueStr == null) return null;
    if (aValueStr.isEmpty()) return new ArrayList<String>(0);
    // String.split drops trailing empty parts, and each part is then trimmed: "a, b," gives ["a",
    // "b"], and a value that itself held a comma comes back as two values.
    String[] parts = aValueStr.split(",");
    List<String> values = new ArrayList<String>(parts.length);
    for (String part : parts) values.add(part.trim());
    return values;
  }

  public final void BG_Pack(BG_IOutputStream os)
    throws IOException
  {
    // The write order here must match the read order in BG_UnPack exactly, because the stream
    // carries no field names.
    os.WriteObject(sVersion1);
    os.PushBG_TInt32(this.iDirtyFlags);
    os.WriteObject(this.iID);
    os.WriteObject(this.iTodoID);
    os.WriteObject(this.iType);
    os.WriteObject(this.iName);
    os.WriteObject(this.iValue);
    os.WriteObject(this.iPrompt);
    os.WriteObject(this.iInfo);
    os.WriteObject(this.iStyle);
    os.WriteObject(this.iPlaceholder); 
    os.WriteObject(this.iDisplayText);
    os.WriteObject(this.iCheckBoxOnValue);
    os.WriteObject(this.iCheckBoxOffValue);
    os.WriteObject(this.iValues);
  }

  public final void BG_UnPack(BG_IInputStream is)
    throws IOException
  {
    // The version is read but not checked.
    is.ReadObject();
    // The dirty mask is restored, so GetColsToUpd on the unpacked copy reports the same changed
    // columns as the sender.
    this.iDirtyFlags = is.PullBG_TInt32();
    this.iID = ((String)is.ReadObject());
    this.iTodoID = ((String)is.ReadObject());
    this.iType = ((String)is.ReadObject());
    this.iName = ((String)is.ReadObject());
    this.iValue = ((String)is.ReadObject());
    this.iPrompt = ((String)is.ReadObject());
    this.iInfo = ((String)is.ReadObject());
    this.iStyle = ((String)is.ReadObject());
    this.iPlaceholder = ((String)is.ReadObject());
    this.iDisplayText = ((String)is.ReadObject());
    this.iCheckBoxOnValue = ((String)is.ReadObject());
    this.iCheckBoxOffValue = ((String)is.ReadObject());
    // Each cast throws ClassCastException if the stream holds another type at that position.
    this.iValues = ((List<String>)is.ReadObject());
  }

  public void BG_WriteTo(PrintWriter os)
    throws IOException
  {
    BG_THumanReadableOutputStream ost = new BG_THumanReadableOutputStream(os);
    String i0 = ost.IndentString();
    // Starts with a blank line, then prints one indented "[ Field ] = value" line per field, in
    // the same order BG_Pack uses.
    ost.WriteRawln("");
    ost.WriteRaw(i0);
    ost.WriteRaw("[ Version ] = ");
    ost.WriteObject(sVersion1);
    ost.WriteRaw(i0);
    ost.WriteRaw("[ DirtyFlags ] = ");
    ost.WriteObject(Integer.valueOf(this.iDirtyFlags));
    ost.WriteRaw(i0);
    ost.WriteRaw("[ ID ] = ");
    ost.WriteObject(this.iID);
    ost.WriteRaw(i0);
    ost.WriteRaw("[ TodoID ] = ");
    ost.WriteObject(this.iTodoID);
    ost.WriteRaw(i0);
    ost.WriteRaw("[ Type ] = ");
    ost.WriteObject(this.iType);
    ost.WriteRaw(i0);
    ost.WriteRaw("[ Name ] = ");
    ost.WriteObject(this.iName);
    ost.WriteRaw(i0);
    ost.WriteRaw("[ Value ] = ");
    ost.WriteObject(this.iValue);
    ost.WriteRaw(i0);
    ost.WriteRaw("[ Prompt ] = ");
    ost.WriteObject(this.iPrompt);
    ost.WriteRaw(i0);
    ost.WriteRaw("[ Info ] = ");
    ost.WriteObject(this.iInfo);
    ost.WriteRaw(i0);
    ost.WriteRaw("[ Style ] = ");
    ost.WriteObject(this.iStyle);
    ost.WriteRaw(i0);
    ost.WriteRaw("[ Placeholder ] = ");
    ost.WriteObject(this.iPlaceholder);
    ost.WriteRaw(i0);
    ost.WriteRaw("[ DisplayText ] = ");
    ost.WriteObject(this.iDisplayText);
    ost.WriteRaw(i0);
    ost.WriteRaw("[ CheckBoxOnValue ] = ");
    ost.WriteObject(this.iCheckBoxOnValue);
    ost.WriteRaw(i0);
    ost.WriteRaw("[ CheckBoxOffValue ] = ");
    ost.WriteObject(this.iCheckBoxOffValue);
    ost.WriteRaw(i0);
    ost.WriteRaw("[ Values ] = ");
    ost.WriteObject(this.iValues);
  }

  public void BG_ReadFrom(StreamTokenizer st)
    throws IOException, BG_EHRSyntaxError
  {
    // This always throws, so these objects can be printed but not read back from text.
    throw new UnsupportedOperationException("Human readable parsing is not supported");
  }

  /**
   * Null stays null, a negative limit keeps the value whole, and a value shorter than the limit is
   * returned as is; otherwise the value is cut to the limit. With limit 4, "abcdef" becomes "abcd"
   * and "abc" is returned unchanged.
   */
  private static final String Truncate(String aValue, int aLength) { if (aValue == null) return aValue;
    if (aLength < 0) return aValue;
    if (aValue.length() < aLength) return aValue;
    return aValue.substring(0, aLength);
  }
}
