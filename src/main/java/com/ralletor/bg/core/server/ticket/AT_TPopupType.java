/*
 * Describes a popup choice as parallel caption and value vectors plus a smart flag. It converts
 * that to and from the BG binary packing and a human-readable tag = value text form. Both forms
 * leave out the values when they equal the captions, and restore them by pointing the values at
 * the captions vector.
 */
package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Vector;

@SuppressWarnings("UnusedDeclaration")
public class AT_TPopupType implements AT_ITypeInfo, AT_ISmart, Serializable, BG_IPackable, BG_IHumanReadable {
  private static final long serialVersionUID = 1L;
  /**
   * Format version written first by BG_Pack. Version 2 added the trailing smart flag, which
   * BG_UnPack reads only when the version is at least 2.
   */
  private static final long sVersion = 2L;

  private Vector<String> iCaptions;
  private Vector<? extends Object> iValues;
  private boolean iSmart = false;

  public AT_TPopupType() {
    // The cast selects this Vector overload; a bare null would be ambiguous against the String[]
    // constructor.
    this((Vector<String>) null, null);
  }

  public AT_TPopupType(final Vector<String> aCaptions, final Vector<? extends Object> aValues) {

    iCaptions = aCaptions;
    iValues = aValues;
  }

  public AT_TPopupType(final String[] aCaptions, final Vector<? extends Object> aValues) {
    this(aCaptions, aValues, false);
  }

  /**
   * The captions are copied into a new Vector, and a null array throws NullPointerException. The
   * values vector is kept by reference.
   */
  public AT_TPopupType(final String[] aCaptions, final Vector<? extends Object> aValues, final boolean aSmart) {
    iCaptions = new Vector<>(aCaptions.length);

    for (String aCaption : aCaptions) {
      iCaptions.add(aCaption);
    }

    iValues = aValues;
    iSmart = aSmart;

  }

  @Override
  public boolean isSmart() {
    return iSmart;
  }

  public void setSmart(boolean aSmart) {
    iSmart = aSmart;
  }

  public Vector<String> getCaptions() {
    return iCaptions;
  }

  public Vector<? extends Object> getValues() {
    return iValues;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((iCaptions == null) ? 0 : iCaptions.hashCode());
    // 1231 and 1237 are Boolean.hashCode for true and false. All three fields used by equals feed
    // in, so equal objects hash alike.
    result = prime * result + (iSmart ? 1231 : 1237);
    result = prime * result + ((iValues == null) ? 0 : iValues.hashCode());
    return result;
  }

  @SuppressWarnings("RedundantIfStatement")
  @Override
  public boolean equals(final Object aObj) {
    if (this == aObj) {
      return true;
    }
    if (aObj == null) {
      return false;
    }
    if (getClass() != aObj.getClass()) {
      return false;
    }
    AT_TPopupType other = (AT_TPopupType) aObj;
    if (iCaptions == null) {
      if (other.iCaptions != null) {
        return false;
      }
    } else if (!iCaptions.equals(other.iCaptions)) {
      return false;
    }
    if (iSmart != other.iSmart) {
      return false;
    }
    if (iValues == null) {
      if (other.iValues != null) {
        return false;
      }
    } else if (!iValues.equals(other.iValues)) {
      return false;
    }
    return true;
  }

  @Override
  public String getName() {
    return this.getClass().getSimpleName();
  }

  @Override
  public void BG_Pack(BG_IOutputStream aOs) throws IOException {
    aOs.WriteObject(sVersion);
    aOs.WriteObject(iCaptions);

    // Captions must be non-null here. Values equal to the captions are written as the BG_TAnyNull
    // marker, so the list is not written twice.
    if (!iCaptions.equals(iValues)) {
      aOs.WriteObject(iValues);
    } else {
      aOs.WriteObject(BG_TAnyNull.sInstance);
    }

    aOs.PushBG_TBool(iSmart);

  }

  @SuppressWarnings("unchecked")
  @Override
  public void BG_UnPack(BG_IInputStream aIs) throws IOException {
    Long version = (Long) aIs.ReadObject();

    iCaptions = (Vector<String>) aIs.ReadObject();

    // BG_TAnyNull means the values equal the captions
    Object values = aIs.ReadObject();
    if (BG_TAnyNull.sInstance.equals(values)) {
      // After this both fields share one Vector instance, so changing one changes the other.
      // Version 1 data leaves iSmart at its current value.
      iValues = iCaptions;
    } else {
      iValues = (Vector<? extends Object>) values;
    }

    if (version >= 2) {
      iSmart = aIs.PullBG_TBool();
    }
  }

  /**
   * Checks the tag for the token the caller already fetched and consumes the =, leaving the
   * tokenizer ready to read the value.
   */
  private String readTag(StreamTokenizer aT, int aToken) throws IOException, BG_EHRSyntaxError {
    String aTag;
    if (aToken == StreamTokenizer.TT_WORD) {
      aTag = aT.sval;
    } else {
      throw new BG_EHRSyntaxError("Unexpected character at line " + aT.lineno());
    }

    if ((aT.nextToken()) != '=') {
      throw new BG_EHRSyntaxError("Missing = at line " + aT.lineno());
    }

    return aTag;

  }

  // <Class name> {<newline>}
  // <member name> = <value spec> <newline>
  // defines the syntax for a human readable function

  @SuppressWarnings("unchecked")
  public void BG_ReadFrom(StreamTokenizer aT) throws IOException, BG_EHRSyntaxError {
    String aTag;

    BG_THumanReadableInputStream hri = new BG_THumanReadableInputStream(aT);
    int aToken = aT.nextToken();

    // Reads tag = value pairs until the closing brace. A repeated tag overwrites the earlier
    // value, an unknown tag aborts with its line number, and Smart must hold a Boolean.
    while (aToken != '}') {
      aTag = readTag(aT, aToken);

      if ("Captions".equals(aTag)) {
        iCaptions = (Vector<String>) hri.ReadObject();
      } else if ("Values".equals(aTag)) {
        iValues = (Vector<? extends Object>) hri.ReadObject();
      } else if ("Smart".equals(aTag)) {
        iSmart = (boolean) ((Boolean) hri.ReadObject());
      } else {
        throw new BG_EHRSyntaxError("Unknown keyword " + aTag + " at line " + aT.lineno());
      }
      aToken = aT.nextToken();
    }

    // leave the closing brace for the caller
    aT.pushBack();

    // Mirrors BG_WriteTo, which leaves out Values when they equal the captions. Only a still-null
    // iValues is replaced, so a reused instance keeps its earlier values.
    if (iValues == null) {
      iValues = iCaptions;
    }
  }

  public void BG_WriteTo(PrintWriter aW) throws IOException {
    BG_THumanReadableOutputStream hro = new BG_THumanReadableOutputStream(aW);
    String ind = hro.IncrementIndent();

    hro.WriteRawln("");
    hro.WriteRaw(ind + "Captions = ");
    hro.WriteObject(iCaptions);

    // Same non-null captions rule and the same omission of values as in BG_Pack.
    if (!iCaptions.equals(iValues)) {
      hro.WriteRaw(ind + "Values = ");
      hro.WriteObject(iValues);
    }
    hro.WriteRaw(ind + "Smart = ");
    hro.WriteObject(Boolean.valueOf(iSmart));
    hro.DecrementIndent();
  }


}
