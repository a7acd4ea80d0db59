package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;

/**
 * A value that BG_TOutputStream can write and BG_TInputStream can read back. The stream writes the
 * simple class name before BG_Pack and an end byte after it; the reading side finds the class by
 * that name (BG_TBGTypes.RegisterBGType), makes it with its no-argument constructor and calls
 * BG_UnPack, which must read the fields in the order BG_Pack wrote them.
 */
public interface BG_IPackable
{
  public void BG_Pack(BG_IOutputStream aStream) throws IOException;
  public void BG_UnPack(BG_IInputStream aStream) throws IOException;
}
