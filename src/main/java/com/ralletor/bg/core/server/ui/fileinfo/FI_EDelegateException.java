/*
 * Checked exception thrown by the user-interface delegate's plugin listing and printing; each
 * constructor only passes its arguments to Exception.
 */
package com.ralletor.bg.core.server.ui.fileinfo;

public class FI_EDelegateException extends Exception {

  public FI_EDelegateException () {
    super ();
  }

  public FI_EDelegateException (String message, Throwable cause) {
    super (message, cause);
  }

  public FI_EDelegateException (String message) {
    super (message);
  }

  public FI_EDelegateException (Throwable cause) {
    super (cause);
  }

}
