/*
 * Runs a dialog that sets a new password for a given user through the authentication server proxy.
 * changePassword allows this only when the target is the current user or the current user is an
 * admin; otherwise it shows an error and opens no dialog. yes() commits the window, requires a
 * non-empty password that matches the verify field, and sends it with the target's id. On any
 * failure it shows an error and keeps the dialog open.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPasswordField;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.dorviza.server.auth.clt.A_EPasswordException;
import com.dorviza.server.auth.clt.A_TProxy;
import com.dorviza.server.auth.clt.A_TUser;

import java.awt.Window;

import javax.swing.Box;
import javax.swing.JLabel;

public class PL_TUsersChangePasswordDialog extends BG_TOptionDialog {
  /**
   * Target account; only its id is sent to the server and its name appears in the heading.
   */
  private A_TUser           mUser;

  private BG_TPasswordField mPassword;
  private BG_TPasswordField   mVerify;

  /**
   * Ownership is decided by equals() against the current user, with admin status as the fallback
   * permission.
   */
  public static void changePassword(Window aWindow,A_TUser aUser)
  {
    final A_TUser cuser = UserInfo.getCurrentUser();
    // Check for invalid use of this method
    if (!aUser.equals(cuser) && !cuser.isAdmin()) {
      Msg.err(aWindow,Loc.translate("accounts.message.actionnotallowed"),Loc.translate("accounts.info.adminmustchangepassword"));
      return;
    }

    new PL_TUsersChangePasswordDialog(aWindow,aUser).setVisible(true);
  }

  @Override
  public void yes()
  {
    // Runs before the fields are read, so the values checked below are those present after the
    // commit.
    BG_TSwingUtilities.commitWindow(this);
    final String    password = new String(mPassword.getPassword());
    final String password2 = new String(mVerify.getPassword());

    // Unlike the add dialog, an empty password is never accepted here because there is no
    // invitation alternative.
    if (password.isEmpty()) {
      Msg.err(this,Loc.translate("accounts.message.nopassword"),Loc.translate("accounts.info.nopassword"));
      mPassword.requestFocusInWindow();
      return;
    } else if (!password.equals(password2)) {
      Msg.err(getContentPane(),Loc.translate("accounts.message.passwordsdonotmatch"),Loc.translate("accounts.info.passwordsdonotmatch"));
      mPassword.selectAll();
      mPassword.requestFocusInWindow();
      return;
    }

    final A_TProxy atp = UserInfo.getAuthenticateServer();
    try {
      // The char array from the field is sent, not the String copy used for validation.
      // super.yes() is reached only when the server accepts the change.
      atp.changePassword(mUser.getId(),mPassword.getPassword());
      super.yes();
    } catch (A_EPasswordException epe) {
        epe.printStackTrace();
        final StringBuilder sb = new StringBuilder();
        sb.append(Loc.translate("accounts.info.passworddoesnotmeetpolicyrequirements"));
        sb.append("\n");
        sb.append("\n");
        sb.append(Loc.translate(epe.getMessage()));
        Msg.err(this,Loc.translate("accounts.message.failedtochangepassword"),sb.toString());
    } catch (Exception es) {
        es.printStackTrace();
        Msg.err(this,Loc.translate("accounts.message.failedtochangepassword"),es.getLocalizedMessage());
    }
  }

  private PL_TUsersChangePasswordDialog(Window aWindow,A_TUser aUser)
  {
    super(aWindow);
    setTitle(Loc.translate("accounts.title.changepassword"));

    mUser = aUser;
    mPassword = new BG_TPasswordField(25);
    mVerify = new BG_TPasswordField(25);

    final BG_TParameterGroup grp = new BG_TParameterGroup(true);
    final BG_TPageBox pnl = new BG_TPageBox();
    // The heading names the target user so an admin can see whose password is being changed.
    pnl.add(new JLabel(Loc.translate("accounts.info.changepasswordforuser",aUser.getName())),"Horizontal");
    pnl.add(Box.createVerticalStrut(10));
    pnl.add(new BG_TParameterContainer(grp,mPassword,new JLabel(Loc.translate("accounts.label.newpassword")),1));
    pnl.add(new BG_TParameterContainer(grp,mVerify,new JLabel(Loc.translate("accounts.label.verify")),1));
    setContent(pnl);

    getYesButton().setText(Loc.translate("accounts.button.changepassword"));
    getYesButton().setVisible(true);
    getCancelButton().setVisible(true);
    pack();
    setLocationRelativeTo(null);
  }
}
// End of PL_TUsersChangePasswordDialog
