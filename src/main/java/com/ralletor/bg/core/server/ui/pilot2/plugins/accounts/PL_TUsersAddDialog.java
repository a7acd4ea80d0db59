/*
 * Runs a modal Swing dialog that collects a new account's name, display name, e-mail, description
 * and either a password pair or an invitation-mail choice, checks them, and creates the account
 * through the authentication server proxy. The static addUser builds and shows the dialog, then
 * reads back the created user once the modal display returns. The user field stays null unless
 * yes() creates an account. The checkbox listener calls updateEnabledState, which disables and
 * clears the password fields while invitation mail is selected.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPasswordField;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.dorviza.server.auth.clt.A_EPasswordException;
import com.dorviza.server.auth.clt.A_TProxy;
import com.dorviza.server.auth.clt.A_TUser;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PL_TUsersAddDialog extends BG_TOptionDialog {
  static {
    Loc.addDatabase("accounts");
  }
  private BG_TTextField   mName;
  private BG_TTextField   mDisplayName;
  private BG_TTextField   mEmail;
  private BG_TPasswordField   mPassword;
  private BG_TPasswordField   mVerify;
  private BG_TTextField   mDescription;
  private BG_TCheckBox    mSendMail; // Send a invitation e-mail

  private BG_TParameterContainer    mPasswordContainer;
  private BG_TParameterContainer    mVerifyContainer;

  /**
   * Copy of the created user carrying the id the server returned; set only by a successful yes(),
   * otherwise null.
   */
  private A_TUser   mUser;

  private static boolean isValidEmailAddress(String aEMail)
  {
    final int index = aEMail.lastIndexOf('@');
    if (index == -1) {
      return false;
    }
    if (aEMail.substring(0,index).isEmpty()) {
      return false;
    }
    if (aEMail.substring(index + 1).isEmpty()) {
      return false;
    }
    return true;
  }

  /**
   * setVisible blocks because the constructor makes the dialog modal, so getUser() afterwards
   * returns the result of yes(): the new user, or null if nothing was created.
   */
  public static A_TUser addUser(Window aWindow)
  {
    final PL_TUsersAddDialog    adlg = new PL_TUsersAddDialog(aWindow);
    adlg.pack();
    adlg.setLocationRelativeTo(null);
    adlg.setVisible(true);
    return adlg.getUser();
  }

  public A_TUser getUser()
  {
    return mUser;
  }

  @Override
  public void yes()
  {
    // Cleared first so that a failed attempt, after an earlier one in the same dialog, cannot
    // leave a stale user behind.
    mUser = null;

    final boolean     iswebs = "1".equals(System.getProperty("bgm.usetunnel"));

    final String    name = mName.getText();
    final String    dname = mDisplayName.getText();
    final String    email = mEmail.getText().toLowerCase();
    final String    password = new String(mPassword.getPassword());
    final String password2 = new String(mVerify.getPassword());
    final String    descr = mDescription.getText();
    final boolean   isMail = mSendMail.isSelected();
    // The new user is flagged as a system administrator only when the "bgm.usetunnel" property is
    // not "1" and either FlexInfo check, "aesaas" or "aeps2", is true.
    final boolean   sysadm = !iswebs && (BG_TPerm.FlexInfo("aesaas") || BG_TPerm.FlexInfo("aeps2"));

    if (name.isEmpty()) {
      Msg.err(this,Loc.translate("accounts.message.nousername"),Loc.translate("accounts.info.nousername"));
      mName.requestFocusInWindow();
      return;
    }

    // An empty password is allowed only with invitation mail. In that mode both fields are cleared
    // and disabled, so they are empty and equal, and the mismatch check passes.
    if (password.isEmpty() && !isMail) {
      Msg.err(this,Loc.translate("accounts.message.nopassword"),Loc.translate("accounts.info.nopassword"));
      mPassword.grabFocus();
      return;
    } else if (!password.equals(password2)) {
      Msg.err(getContentPane(),Loc.translate("accounts.message.passwordsdonotmatch"),Loc.translate("accounts.info.passwordsdonotmatch"));
      mPassword.selectAll();
      mPassword.requestFocusInWindow();
      return;
    }

    // E-mail is required only for an invitation. Otherwise it is optional, but any non-empty
    // value, already lowercased, must pass isValidEmailAddress.
    if (isMail && email.isEmpty()) {
      Msg.err(getContentPane(),Loc.translate("accounts.message.sendinvitationrequiresmail"),Loc.translate("accounts.info.sendinvitationrequiresmail"));
      mEmail.requestFocusInWindow();
      return;
    } else if (!email.isEmpty() && !isValidEmailAddress(email)) {
      Msg.err(getContentPane(),Loc.translate("accounts.message.emailinvalid"),Loc.translate("accounts.info.emailinvalid"));
      mEmail.requestFocusInWindow();
      return;
    }

    try {
      final A_TUser user = new A_TUser();

      user.setType("I");
      user.setDisplayName(dname);
      user.setName(name);
      user.setEMail(email);
      user.setDescription(descr);
      user.setSysAdm(sysadm);

      final A_TProxy atp = UserInfo.getAuthenticateServer();
      // An empty password is sent as null rather than an empty array. Otherwise the char array
      // comes straight from the field, not from the String copy.
      final String uid = atp.addUser(user,(password.isEmpty()) ? null : mPassword.getPassword());
      // The clone receives the server-assigned id, so the caller gets a user that identifies the
      // stored account.
      mUser = user.clone();
      mUser.setId(uid);

      if (isMail) {
        // A failed welcome mail is only logged: the account already exists, so the dialog still
        // completes through super.yes().
        try {
          atp.sendWelcomeMail(uid,Locale.getDefault().getLanguage());
        } catch (Exception es) {
          es.printStackTrace();
        }
      }
      super.yes();
    } catch (A_EPasswordException epe) {
      epe.printStackTrace();
      final StringBuilder sb = new StringBuilder();
      sb.append(Loc.translate("accounts.info.passworddoesnotmeetpolicyrequirements"));
      sb.append("\n");
      sb.append("\n");
      sb.append(Loc.translate(epe.getMessage()));
      Msg.err(this,Loc.translate("accounts.message.failedtocreateuser"),sb.toString());
    } catch (BG_EException ex) {
      ex.printStackTrace();
      // A duplicate account is recognised only by the exception data "EXC-DUPLICATEUSER" and is
      // reported with the entered name. Other BG_EExceptions show their localized message.
      if ("EXC-DUPLICATEUSER".equals(ex.GetData())) {
        Msg.err(this,Loc.translate("accounts.message.failedtocreateuser"),Loc.translate("accounts.info.useralreadyexists",name));
      } else {
        Msg.err(this,Loc.translate("accounts.message.failedtocreateuser"),ex.getLocalizedMessage());
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      Msg.err(this,Loc.translate("accounts.message.failedtocreateuser"),ex.getLocalizedMessage());
    }
  }

  private PL_TUsersAddDialog(Window aWindow)
  {
    super(aWindow);
    setModal(true);
    setTitle(Loc.translate("accounts.title.newuser"));
    mName = new BG_TTextField(25);
    mName.setPlaceholderText(Loc.translate("applications.placeholder.REQUIRED"));
    mDisplayName = new BG_TTextField(20);
    mEmail = new BG_TTextField(20);
    mEmail.setPlaceholderText(Loc.translate("applications.placeholder.REQUIRED"));
    mPassword = new BG_TPasswordField(20);
    mVerify = new BG_TPasswordField(20);
    mDescription = new BG_TTextField(20);
    mSendMail = new BG_TCheckBox(Loc.translate("accounts.checkbox.sendinvitationmail"));
    // Invitation mail is selected by default, so the dialog opens with the password fields
    // disabled and e-mail marked as required.
    mSendMail.setSelected(true);

    final BG_TParameterGroup grp = new BG_TParameterGroup(true);
    mPasswordContainer = new BG_TParameterContainer(grp,mPassword,new JLabel(Loc.translate("accounts.label.password")),1);
    mVerifyContainer = new BG_TParameterContainer(grp,mVerify,new JLabel(Loc.translate("accounts.label.verify")),1);

    final JPanel pnl = new BG_TPageBox();
    pnl.add(new BG_TParameterContainer(grp,mName,new JLabel(Loc.translate("accounts.label.username")),1));
    pnl.add(new BG_TParameterContainer(grp,mDisplayName,new JLabel(Loc.translate("accounts.label.displayname")),1));
    pnl.add(new BG_TParameterContainer(grp,mEmail,new JLabel(Loc.translate("accounts.label.email")),1));
    pnl.add(new BG_TParameterContainer(grp,mDescription,new JLabel(Loc.translate("accounts.label.description")),1));
    pnl.add(BG_TParameterSeparator.createGradientSeparator());
    pnl.add(new BG_TParameterContainer(grp,mSendMail));
    pnl.add(mPasswordContainer);
    pnl.add(mVerifyContainer);

    setContent(pnl);

    getYesButton().setText(Loc.translate("applications.caption.CREATE"));
    getYesButton().setVisible(true);
    getCancelButton().setVisible(true);
    pack();
    // The minimum size is fixed to the packed layout, so the dialog cannot be shrunk below its
    // fields.
    setMinimumSize(getPreferredSize());
    setLocationRelativeTo(null);

    // The listener is attached after the layout is built, and updateEnabledState is then run once
    // so the initial state matches the preselected checkbox.
    mSendMail.addActionListener(new SendMailActionHandler());

    // Update initial state
    updateEnabledState();
  }

  /**
   * Selecting invitation mail discards any password typed earlier. The e-mail placeholder text
   * follows whether an address is required.
   */
  private void updateEnabledState()
  {
    final boolean selected = mSendMail.isSelected();
    mPasswordContainer.setEnabled(!selected);
    mVerifyContainer.setEnabled(!selected);
    if (selected) {
      mPassword.setText("");
      mVerify.setText("");
      mEmail.setPlaceholderText(Loc.translate("applications.placeholder.REQUIRED"));
    } else {
      mEmail.setPlaceholderText(null);
    }
  }

  /**
   * Re-syncs the field states each time the checkbox fires an action.
   */
  private class SendMailActionHandler implements ActionListener {
    // ---------- ActionListener ----------
    @Override
    public void actionPerformed(ActionEvent aE)
    {
      updateEnabledState();
    }
  }
}
// End of PL_TUsersAddDialog
