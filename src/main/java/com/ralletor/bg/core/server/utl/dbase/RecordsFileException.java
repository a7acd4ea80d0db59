package com.ralletor.bg.core.server.utl.dbase;

import java.io.IOException;

/**
 * A problem with a records file: a corrupt or foreign file, a key that already exists or is too
 * long, a write on a file opened read only. It is an IOException, so callers that handle I/O
 * errors handle these too.
 */
public class RecordsFileException extends IOException
{
  private static final long serialVersionUID = 1L;

  public RecordsFileException(String aMessage)
  {
    super(aMessage);
  }
}
