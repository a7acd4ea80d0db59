package com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo;

import java.awt.Window;

/**
 * This interface must be implemented to support the updating of client applications.
 */
public interface UpdateHandler {

  /**
   * Sets the host of the update server that is to be used for finding updates.
   * 
   * @param host  the host address
   */
  public void setServerHost(String host);
  
  /**  
   * Sets whether or not update tunneling is enabled.<br>
   * 
   * @param enabled  whether or not tunneling is enabled
   */
  public void setTunnelingEnabled(boolean enabled);

  /**  
   * Sets whether or not to ignore all updates that become available.<br>
   * 
   * @param ignore  whether or not updates should be ignored
   */
  public void setIgnoreUpdates(boolean ignore);
  
  /**  
   * Returns the downloads page url to provide the user with 
   * 
   * @return  the url as a string or null if no downloads page url is available
   */
  public String getDownloadsPageUrl();
  
  /**
   * Shows a dialog informing the user that a required update is available. If the user chooses to 
   * perform the update the method must return true.
   *  
   * @param parent  the parent component for the dialog
   * @return        whether or not to perform the update
   */
  public boolean showUpdateRequiredDialog(Window parent);

  /**
   * Must perform the actual update of the client application.
   *  
   * @return         whether or not the update was started
   * @throws Exception   if the update could not be started
   */
  public boolean startUpdate() throws Exception;
    
  /**
   * Quits the client application.
   */
  public void quitClientApp();
    
}
