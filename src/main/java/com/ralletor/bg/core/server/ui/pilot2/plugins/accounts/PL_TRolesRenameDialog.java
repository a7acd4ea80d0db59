/*
 * Runs a modal dialog that renames one role through the authentication server. renameRole builds
 * the dialog, blocks while it is shown, and returns the renamed role, or null if the user cancels
 * or the rename fails. When the user confirms, yes validates the name, changes a clone of the
 * role, sends it to the server, and closes the dialog only on success. Every failure shows an
 * error and keeps the dialog open so the user can try again.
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
import com.dorviza.server.auth.clt.A_TRole;

import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PL_TRolesRenameDialog extends BG_TOptionDialog {
    private BG_TTextField mName;
    private A_TRole mRole;
    private A_TRole mNewRole;

    static {
        // Runs once when the class is initialized, so the accounts database is added before any
        // dialog is built.
        Loc.addDatabase("accounts");
    }

    /**
     * The dialog is modal, so setVisible returns only after it closes, and getRole then returns
     * whatever yes stored.
     */
    public static A_TRole renameRole(Window pwnd, A_TRole pRole) {
        PL_TRolesRenameDialog dialog = new PL_TRolesRenameDialog(pwnd, pRole);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        return dialog.getRole();
    }

    public A_TRole getRole() {
        return mNewRole;
    }

    @Override
    public void yes() {
        // Cleared on each attempt, so a failed attempt followed by a cancel returns null.
        mNewRole = null;
        BG_TSwingUtilities.commitWindow(this);
        String name = mName.getText();
        // Only an empty name is rejected; a name of spaces passes on to the server.
        if (name.isEmpty()) {
            Msg.err(this,
                    Loc.translate("accounts.message.noname"),
                    Loc.translate("accounts.info.noname"));
            mName.requestFocusInWindow();
            return;
        }
        try {
            // The change is made on the clone, with dirty flags cleared first, so setName is the
            // only change made after clearing.
            A_TRole role = mRole.clone();
            role.ClearDirtyFlags();
            role.setName(name);
            UserInfo.getAuthenticateServer().updateRole(role);
            mNewRole = role;
            // mNewRole is set before super.yes, so the result is in place when the dialog closes.
            super.yes();
        } catch (BG_EException exception) {
            exception.printStackTrace();
            // A server error whose data is "EXC-DUPLICATEROLE" shows a message with the rejected
            // name; any other BG_EException shows its own message.
            if ("EXC-DUPLICATEROLE".equals(exception.GetData())) {
                Msg.err(this,
                        Loc.translate("accounts.message.failedtorenamerole"),
                        Loc.translate("accounts.info.rolealreadyexists", name));
            } else {
                Msg.err(this,
                        Loc.translate("accounts.message.failedtorenamerole"),
                        exception.getLocalizedMessage());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Msg.err(this,
                    Loc.translate("accounts.message.failedtorenamerole"),
                    exception.getLocalizedMessage());
        }
    }

    private PL_TRolesRenameDialog(Window pwnd, A_TRole pRole) {
        super(pwnd);

        // Modality is what makes renameRole wait for the user.
        setModal(true);
        setTitle(Loc.translate("accounts.title.renamerole"));

        mRole = pRole;

        mName = new BG_TTextField(20);
        mName.setPlaceholderText(Loc.translate("applications.placeholder.REQUIRED"));

        JPanel panel = new BG_TPageBox();

        BG_TParameterGroup layout = new BG_TParameterGroup(true);
        panel.add(new BG_TParameterContainer(layout, mName, new JLabel(Loc.translate("accounts.label.rolename")), 1));

        setContent(panel);
        getYesButton().setText(Loc.translate("applications.caption.RENAME"));
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

        // The field starts with the current name.
        mName.setText(pRole.getName());

        pack();
        // After pack, the preferred size becomes the minimum, so the dialog cannot be shrunk below
        // its layout.
        setMinimumSize(getPreferredSize());
        setLocationRelativeTo(null);
    }
}
