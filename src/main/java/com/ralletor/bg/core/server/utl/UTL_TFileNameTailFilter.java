package com.ralletor.bg.core.server.utl;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose name ends with a given tail, typically an extension such as ".dgc",
 * ignoring case. Directories are not accepted.
 */
public class UTL_TFileNameTailFilter implements FilenameFilter
{
  private String iTail;

  public UTL_TFileNameTailFilter(String aTail)
  {
    iTail=(aTail==null) ? "" : aTail.toLowerCase();
  }

  public String GetTail()
  {
    return iTail;
  }

  public boolean accept(File aDir, String aName)
  {
    if (aName==null || !aName.toLowerCase().endsWith(iTail))
      return false;
    return (aDir==null) || !new File(aDir, aName).isDirectory();
  }
}
