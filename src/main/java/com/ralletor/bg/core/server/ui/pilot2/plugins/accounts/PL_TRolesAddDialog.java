/*
 * Asks for a role name in a modal dialog and creates the role on the authentication server.
 * addRole blocks in setVisible until the dialog is closed. It then returns the created role, or
 * null when the dialog was cancelled or creation never succeeded. yes checks the name, sends a new
 * A_TRole to addRole and keeps a clone carrying the returned id.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.dorviza.server.auth.clt.A_TRole;

import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class
	PL_TRolesAddDialog
	extends
		BG_TOptionDialog
{
	private BG_TTextField mName;
	private A_TRole mRole;

	static
	{
		Loc.addDatabase("accounts");
	}

	public static A_TRole
		addRole(Window aParent)
	{
		PL_TRolesAddDialog dialog = new PL_TRolesAddDialog(aParent);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);		
		return dialog.getRole();
	}

	public A_TRole getRole()
	{
		return mRole;
	}

	@Override
	public void yes()
	{
		// Cleared first so getRole is non-null only when this attempt succeeds.
		mRole = null;
		String roleName = mName.getText();
		// An empty name keeps the dialog open with an error and puts focus back on the field; a
		// name of only spaces passes this check.
		if (roleName.isEmpty())
		{
			Msg.err(this, Loc.translate("accounts.message.noname"), Loc.translate("accounts.info.noname"));
			mName.requestFocusInWindow();
			return;
		}

		try
		{
			A_TRole newRole = new A_TRole();
			newRole.setName(roleName);
		    String id = UserInfo.getAuthenticateServer().addRole(newRole);
			// The server returns the id, which is set on a clone; super.yes runs only after this
			// succeeded, otherwise the error is shown and this method does not confirm the dialog.
			mRole = newRole.clone();
			mRole.setId(id);
			 
			super.yes();
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			Msg.err(this, Loc.translate("accounts.message.failedtocreaterole"), exc.getLocalizedMessage());
		}		
	}

	private PL_TRolesAddDialog(Window aParent)
	{
		super(aParent);

		setModal(true);
		setTitle(Loc.translate("accounts.title.newrole"));		
		mName = new BG_TTextField(20);
		mName.setPlaceholderText(Loc.translate("applications.placeholder.REQUIRED"));

		BG_TParameterGroup parameterGroup = new BG_TParameterGroup(true);
		JPanel content = new BG_TPageBox();
		content.add(new BG_TParameterContainer(parameterGroup, mName, new JLabel(Loc.translate("accounts.label.rolename")), 1));
		setContent(content);

		getYesButton().setText(Loc.translate("applications.caption.CREATE"));
		
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		pack();
		setMinimumSize(getPreferredSize());	
		setLocationRelativeTo(null);
	}
}
