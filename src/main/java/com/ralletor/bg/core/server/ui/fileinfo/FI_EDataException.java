/*
 * Checked exception thrown by file-data provider operations; each constructor only passes its
 * arguments on to Exception.
 */
package com.ralletor.bg.core.server.ui.fileinfo;

public class FI_EDataException extends Exception {

  public FI_EDataException () {
    super ();
  }

  public FI_EDataException (String message, Throwable cause) {
    super (message, cause);
  }

  public FI_EDataException (String message) {
    super (message);
  }

  public FI_EDataException (Throwable cause) {
    super (cause);
  }

}
