package com.ralletor.bg.core.server.bgtypes;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * BG_UnPack implementations read their fields through this, in the order BG_Pack wrote them
 * through BG_IOutputStream.
 */
public interface BG_IInputStream
{
  public DataInputStream GetDataInputStream();
  /**
   * While set, String keys of the hashtables read are interned.
   */
  public void SetHashtableKeysIntern(boolean aValue);
  /**
   * Reads the next typed value: null, a boxed number, a BG unsigned, a String, a Date, a Hashtable,
   * a Vector, a BG_TAnyNull, or a packable.
   */
  public Object ReadObject() throws IOException;
  /**
   * The Pull methods read what the matching Push method of BG_IOutputStream wrote, tag included,
   * and give the bare value.
   */
  public long PullBG_TUInt64() throws IOException;
  public long PullBG_TUInt32() throws IOException;
  public int PullBG_TUInt16() throws IOException;
  public short PullBG_TUInt8() throws IOException;
  public long PullBG_TInt64() throws IOException;
  public int PullBG_TInt32() throws IOException;
  public short PullBG_TInt16() throws IOException;
  public byte PullBG_TInt8() throws IOException;
  public boolean PullBG_TBool() throws IOException;
  public float PullBG_TFloat() throws IOException;
  public double PullBG_TDouble() throws IOException;
  /**
   * Reads a superclass header written by InsertClassHeader and fails unless it names aClassName.
   */
  public void ExtractClassHeader(String aClassName) throws IOException;
  /**
   * Reads the end byte written by InsertClassTrailer.
   */
  public void ExtractClassTrailer(String aClassName) throws IOException;
}
