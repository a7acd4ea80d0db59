/*
 * Declares the operations a client update flow needs: setting the server host, tunneling and
 * ignore flag, showing an update-required dialog, starting the update and quitting the client.
 */
package com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo;

import java.awt.Window;

public abstract interface UpdateHandler
{
  public abstract void setServerHost(String host);

  public abstract void setTunnelingEnabled(boolean enabled);

  public abstract void setIgnoreUpdates(boolean ignore);

  public abstract boolean showUpdateRequiredDialog(Window owner);

  public abstract boolean startUpdate()
    throws Exception;

  public abstract void quitClientApp();
}
