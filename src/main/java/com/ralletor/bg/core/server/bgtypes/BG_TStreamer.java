package com.ralletor.bg.core.server.bgtypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Turns a value into the bytes BG_TOutputStream writes for it.
 */
public final class BG_TStreamer
{
  private BG_TStreamer()
  {
  }

  /**
   * @param   aObject     A value BG_TOutputStream.WriteObject takes (null included).
   * @return  The bytes written; BG_TInputStream.ReadObject reads the value back from them.
   * @throws  IOException for a value of an unsupported type.
   */
  public static byte[] Stream(Object aObject) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
    BG_TOutputStream out = new BG_TOutputStream(bytes);
    out.WriteObject(aObject);
    out.GetDataOutputStream().flush();
    return bytes.toByteArray();
  }
}
