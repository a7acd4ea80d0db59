/*
 * Declares the writing side of the BG stream format. WriteObject serializes a whole object, and
 * the Push methods write single primitives under BG type names. WriteBG_TAnyPrefix, WriteObject
 * and WriteBG_TAnyPostfix called in that order write a value as a tagged any, as BG_EException
 * does for its data. InsertClassHeader and InsertClassTrailer take a class name.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.DataOutputStream;
import java.io.IOException;

public interface BG_IOutputStream
{
  public DataOutputStream GetDataOutputStream();
  public void WriteObject(Object aItem) throws IOException;
  public void WriteBG_TAnyPrefix(Object aItem) throws IOException;
  public void WriteBG_TAnyPostfix() throws IOException;
  public void WriteAsBG_TAny(Object aItem) throws IOException;
  public void PushBG_TUInt32(long aPrim) throws IOException;
  public void PushBG_TUInt16(int aPrim) throws IOException;
  public void PushBG_TUInt8(short aPrim) throws IOException;
  public void PushBG_TInt32(int aPrim) throws IOException;
  public void PushBG_TInt16(short aPrim) throws IOException;
  public void PushBG_TInt8(byte aPrim) throws IOException;
  public void PushBG_TBool(boolean aPrim) throws IOException;
  public void PushBG_TFloat(float aPrim) throws IOException;
  public void PushBG_TDouble(double aPrim) throws IOException;
  public void InsertClassHeader(String aClassName) throws IOException;
  public void InsertClassTrailer(String aClassName) throws IOException;

  /** Whether this stream writes with a consistent ordering; false by default. */
  default boolean isConsistentOrdering() { return false;}
}
