/*
 * Modal dialog that renames a group and reports the result to the caller. renameGroup builds the
 * dialog, shows it (the call waits while the modal dialog is open) and then returns the renamed
 * group, or null. yes() sends a clone of the original group, holding the new name, to the
 * authentication server, and stores the result and closes the dialog only if that call succeeds.
 * On failure it shows an error and leaves the dialog open, with a specific message when the server
 * reports a duplicate group name.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.dorviza.server.auth.clt.A_TGroup;

import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PL_TGroupsRenameDialog extends BG_TOptionDialog {

   static {
      Loc.addDatabase("accounts");
   }

   /*****************************************************************************
    * Rename a group.
    ****************************************************************************/
   public static A_TGroup renameGroup(Window owner, A_TGroup in) {
      // Because the dialog is modal, setVisible does not return until the dialog closes, so
      // getGroup is read afterwards.
      PL_TGroupsRenameDialog dialog = new PL_TGroupsRenameDialog(owner, in);
      dialog.pack();
      dialog.setLocationRelativeTo(null);
      dialog.setVisible(true);
      return dialog.getGroup();
   }
   private BG_TTextField mName;
   private A_TGroup mGroup;
   /**
    * Stays null unless an update succeeds, so cancelling makes renameGroup return null.
    */
   private A_TGroup mNewGroup;

   private PL_TGroupsRenameDialog(Window owner, A_TGroup in) {
      super(owner);
      setModal(true);
      setTitle(Loc.translate("accounts.title.renamegroup"));
      mGroup = in;

      mName = new BG_TTextField(20);

      BG_TParameterGroup pg = new BG_TParameterGroup(true);
      JPanel page = new BG_TPageBox();
      page.add(new BG_TParameterContainer(pg, mName, 
         new JLabel(Loc.translate("accounts.label.groupname")), 1));
      setContent(page);
      getYesButton().setText(Loc.translate("applications.caption.RENAME"));

      getYesButton().setVisible(true);
      getCancelButton().setVisible(true);
      // The field is prefilled with the current name for the user to edit.
      mName.setText(in.getName());
      pack();
      // The packed preferred size becomes the minimum size, so the dialog cannot shrink below its
      // content.
      setMinimumSize(getPreferredSize());
      setLocationRelativeTo(null);
   }

   public A_TGroup getGroup() {
      return mNewGroup;
   }

   @Override
   public void yes() {
      // Cleared at the start of every attempt, so a failed attempt leaves getGroup returning null.
      mNewGroup = null;
      BG_TSwingUtilities.commitWindow(this);
      String name = mName.getText();
      try {
         // The clone is what gets edited and sent, so the group passed in is not changed here;
         // dirty flags are cleared before setName, making the name the only change after the
         // clear.
         A_TGroup g = mGroup.clone();
         g.ClearDirtyFlags();
         g.setName(name);
         UserInfo.getAuthenticateServer().updateGroup(g);
         // The result is stored only after updateGroup returns, and the dialog then closes through
         // super.yes().
         mNewGroup = g;
         super.yes();
      } catch (BG_EException ex) {
         ex.printStackTrace();
         // A server error whose data is "EXC-DUPLICATEGROUP" gets the "already exists" text with
         // the attempted name; other server errors show their localized message.
         if ("EXC-DUPLICATEGROUP".equals(ex.GetData())) {
            Msg.err(
               this, 
               Loc.translate("accounts.message.failedtorenamegroup"), 
               Loc.translate("accounts.info.groupalreadyexists", name));
         }
         else {
            Msg.err(
               this, 
               Loc.translate("accounts.message.failedtorenamegroup"),
               ex.getLocalizedMessage());
         }
      } catch (Exception ex) {
         // Any other exception is logged and shown with its localized message, and the dialog
         // stays open for another try.
         ex.printStackTrace();
         Msg.err(
            this, 
            Loc.translate("accounts.message.failedtorenamegroup"),
            ex.getLocalizedMessage());
      }
   }
}
