/*
 * Asks for a user name or e-mail and requests a reset-password mail from the authentication proxy
 * at the given host. resetPassword builds and shows the dialog. yes() checks the field, calls the
 * proxy and, on success, switches the same dialog into a confirmation: the field is removed,
 * cancel is hidden and the yes button is relabelled. The hidden cancel button is the only state
 * flag, so a later yes press goes straight to the base class.
 */
package com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.dorviza.server.auth.clt.A_TProxy;

import java.awt.Window;

import javax.swing.Box;

class ForgotPasswordDialog extends BG_TAlertDialog {
  
  
  public static void resetPassword(Window owner, String serverHost) {      
    new ForgotPasswordDialog(owner, serverHost).setVisible(true);
  }
  
  
  
  ///////////////////////////////////////////////////////////////////////////
  //// Constructor
  ///////////////////////////////////////////////////////////////////////////
  
  public ForgotPasswordDialog(Window owner, String serverHost) {
    super(owner);
    mHost = serverHost;
    
    setTitle(Loc.translate("applications.title.RESET_PASSWORD"));
    setMessage(Loc.translate("applications.message.RESET_PASSWORD"));
    setInfo(Loc.translate("applications.info.RESET_PASSWORD"));
    
    // The icon is removed on every platform except Mac OS X.
    if (!BG_TSystem.MAC_OS_X) {
      setIcon(null);
    }
    
    mName = new BG_TTextField(10);
    mName.setPlaceholderText(Loc.translate("applications.placeholder.NAME_OR_EMAIL"));
    
    BG_TPageBox box = new BG_TPageBox();    
    box.add(mName, "Horizontal");
    // Fixed 23-pixel vertical gap below the name field.
    box.add(Box.createVerticalStrut(23));

    setOptionalContent(box);
    getYesButton().setText(Loc.translate("applications.button.RESET_PASSWORD"));
    getYesButton().setVisible(true);
    getCancelButton().setVisible(true);
    pack();    
    // pack sizes the dialog to the content just set, and the null argument centres it on the
    // screen.
    setLocationRelativeTo(null);        
  }
  
  
  
  
  public void yes() {
    // Cancel is hidden only after a successful send, when the button reads OK, so this press just
    // runs the base action instead of sending again.
    if (!getCancelButton().isVisible()) {
      super.yes();
      return;
    }
    
    String name = mName.getText();
    // An empty field shows an info message and keeps the dialog open; whitespace is not trimmed
    // and is sent as typed.
    if (name.isEmpty()) {
      Msg.inf(this, Loc.translate("applications.message.NAME_OR_EMAIL_REQUIRED"), 
                    Loc.translate("applications.info.NAME_OR_EMAIL_REQUIRED"));
      return;
    } 
    
    String host = mHost;
    // A new proxy is made for each attempt, and the finally block cancels its connection whether
    // the send succeeds, fails or throws.
    A_TProxy ap = new A_TProxy(host);
    try {

      // Send reset password mail
      boolean ok = ap.sendResetPasswordMail(name);
        
      // Check result
      if (!ok) {
        Msg.err(this, Loc.translate("applications.message.FAILED_TO_RESET_PASSWORD"), 
                      Loc.translate("applications.info.FAILED_TO_RESET_PASSWORD"));      
      } else {
        setMessage(Loc.translate("applications.message.RESET_PASSWORD_MAIL_SENT"));
        setInfo(Loc.translate("applications.info.RESET_PASSWORD_MAIL_SENT"));
        // Dropping the input box and hiding cancel puts the dialog into the confirmation state
        // that yes() checks first.
        setOptionalContent(null);
        getCancelButton().setVisible(false);
        getYesButton().setText(Loc.translate("applications.caption.OK"));
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      Msg.exerr(this, Loc.translate("applications.message.FAILED_TO_RESET_PASSWORD"), 
                      ex.getLocalizedMessage(), ex);
    } finally {
      ap.CancelConnection();
    }
  }
  
  
  
  ///////////////////////////////////////////////////////////////////////////
  //// Data members
  ///////////////////////////////////////////////////////////////////////////
  
  private BG_TTextField mName;    
  /**
   * Host handed to each new proxy created in yes().
   */
  private String mHost;
  
}
