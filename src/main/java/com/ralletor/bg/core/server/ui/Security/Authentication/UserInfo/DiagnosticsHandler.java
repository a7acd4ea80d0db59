/*
 * Declares one callback that shows a dialog for a window and a server host.
 */
package com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo;

import java.awt.Window;

public interface DiagnosticsHandler {

  public void showDialog(Window window, String serverHost);
  
}
