/*
 * Shows a modal dialog that asks for a group name and an administrator flag, and creates that
 * group on the authentication server when the user confirms. The static addGroup builds and shows
 * the dialog and blocks until it closes, then reads back the group stored by yes(). yes() checks
 * the name, sends a new group to the server and keeps a copy carrying the id the server returned.
 * Any error shows a message and leaves the dialog open with no stored group.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.dorviza.server.auth.clt.A_TGroup;

import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A dialog to add a new group to the server authentication
 */
public class PL_TGroupsAddDialog extends BG_TOptionDialog {
   static { Loc.addDatabase("accounts"); }
   
   /**
    * Add a new group in a dialog
    * @param parent The parent of the dialog
    * @return The A_TGroup object describing the new group; null if the dialog was canceled
    */
   public static A_TGroup addGroup(Window parent) {
      PL_TGroupsAddDialog dialog = new PL_TGroupsAddDialog(parent);
      dialog.pack();
      dialog.setLocationRelativeTo(null);
      // The constructor makes the dialog modal, so this call blocks until the dialog is hidden.
      dialog.setVisible(true);
      
      // Stays null unless yes() reached a successful server call, so a cancelled or failed dialog
      // yields null.
      return dialog.getGroup();
   }
   
   /**
    * Used to retrieve the created group after displaying the dialog
    * @return The created group on success or null on error
    */
   public A_TGroup getGroup() {
      return mGroup;
   }
   
   
/// Overridden from BG_TOptionDialog
   @Override
   public void yes() {
      // Cleared first so a failed attempt after an earlier one cannot leave a stale group behind.
      mGroup = null;
      
      String name = mName.getText();
      boolean administrator = mAdministrator.isSelected();
      
      // Only a zero-length name is rejected here; a name of spaces passes this check.
      if(name.isEmpty()) {
         Msg.err(this, Loc.translate("accounts.message.noname"), Loc.translate("accounts.info.noname"));
         mName.requestFocusInWindow();
         return;
      }
      
      try {
         A_TGroup group = new A_TGroup();
         group.setName(name);
         group.setAdmin(administrator);
         
         String groupId = UserInfo.getAuthenticateServer().addGroup(group);
         
         // The server's id is set on the clone, not on the group object that was sent.
         mGroup = group.clone();
         mGroup.setId(groupId);

         // Reached only after the server call returned, so the base confirm handling never runs
         // for a failed creation.
         super.yes();
      } catch(BG_EException e) {
         e.printStackTrace();
         
         String message = Loc.translate("accounts.message.failedtocreategroup");
         String info;
         // The error data "EXC-DUPLICATEGROUP" is turned into a message naming the group, e.g.
         // "staff" already exists; other data falls back to the exception text.
         if("EXC-DUPLICATEGROUP".equals(e.GetData())) {
            info = Loc.translate("accounts.info.groupalreadyexists", name);
         } else {
            info = e.getLocalizedMessage();
         }
         
         Msg.err(this, message, info);
      } catch(Exception e) {
         e.printStackTrace();
         Msg.err(this, Loc.translate("accounts.message.failedtocreategroup"), e.getLocalizedMessage());
      }
   }
   
   
/// Private
   private PL_TGroupsAddDialog(Window parent) {
      super(parent);
      
      setModal(true);
      setTitle(Loc.translate("accounts.title.newgroup"));

      mName = new BG_TTextField(20);
      mName.setPlaceholderText(Loc.translate("applications.placeholder.REQUIRED"));
      
      mAdministrator = new BG_TCheckBox(Loc.translate("accounts.checkbox.allowusersofgrouptoadministerserver"));

      BG_TParameterGroup mainGroup = new BG_TParameterGroup(true);
      
      JPanel content = new BG_TPageBox();
      content.add(new BG_TParameterContainer(mainGroup, mName, new JLabel(Loc.translate("accounts.label.groupname")), 1));
      content.add(new BG_TParameterContainer(mainGroup, mAdministrator));
      
      setContent(content);
      
      getYesButton().setText(Loc.translate("applications.caption.CREATE"));
      getYesButton().setVisible(true);
      getCancelButton().setVisible(true);
      
      pack();
      // Keeps the dialog from being shrunk below its packed layout size.
      setMinimumSize(getPreferredSize());
      setLocationRelativeTo(null);
   }
   
   private BG_TTextField mName;
   private BG_TCheckBox mAdministrator;
   
   private A_TGroup mGroup;
}
