/*
 * Shows a role's name in a modal dialog and, on confirmation, sends the role to the authentication
 * server with updateRole. editRole blocks until the dialog is closed. It returns the updated role,
 * or null when the dialog was cancelled or the update failed. The role passed in is not sent
 * itself; a clone with cleared dirty flags is sent instead, and that clone is what editRole
 * returns.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.dorviza.server.auth.clt.A_TRole;

import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class
	PL_TRolesEditDialog
	extends
		BG_TOptionDialog
{
	private BG_TLabel mName;
	private A_TRole mRole;
	private A_TRole mNewRole;

	static
	{
		Loc.addDatabase("accounts");
	}

	public static A_TRole
		editRole(Window aParent, A_TRole aRole)
	{
		PL_TRolesEditDialog dialog = new PL_TRolesEditDialog(aParent, aRole);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);		
		return dialog.getRole();
	}

	public A_TRole getRole()
	{
		return mNewRole;
	}

	@Override
	public void yes()
	{
		mNewRole = null;
		try
		{
			// Pending edits in the window are committed before any value is read.
			BG_TSwingUtilities.commitWindow(this);

			String roleName = mName.getText();
			// An empty name keeps the dialog open with an error and focus on the name, the same as
			// in PL_TRolesAddDialog.
			if (roleName.isEmpty())
			{
				Msg.err(this, Loc.translate("accounts.message.noname"), Loc.translate("accounts.info.noname"));
				mName.requestFocusInWindow();
				return;
			}

			A_TRole clone = mRole.clone();
			clone.ClearDirtyFlags();
			UserInfo.getAuthenticateServer().updateRole(clone);
			// mNewRole is set only after updateRole returns, so a failure leaves getRole null and
			// skips super.yes.
			mNewRole = clone;

			super.yes();
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			Msg.err(this, Loc.translate("accounts.message.failedtoeditrole"), exc.getLocalizedMessage());		
		}
	}

	private PL_TRolesEditDialog(Window aParent, A_TRole aRole)
	{
		super(aParent);

		setModal(true);
		setTitle(Loc.translate("accounts.title.editrole"));
		// Kept as given; yes works on a clone of it.
		mRole = aRole;

		mName = new BG_TLabel();

		BG_TParameterGroup parameterGroup = new BG_TParameterGroup(true);
		JPanel content = new BG_TPageBox();
		content.add(new BG_TParameterContainer(parameterGroup, mName, new JLabel(Loc.translate("accounts.label.rolename")), 1));
		setContent(content);

		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);

		mName.setText(aRole.getName());

		pack();
		setMinimumSize(getPreferredSize());	
		setLocationRelativeTo(null);
	}
}
