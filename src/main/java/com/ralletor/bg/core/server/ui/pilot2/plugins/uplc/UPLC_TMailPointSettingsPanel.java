/*
 * Edits the connection settings of a mail point: incoming server, account type, secure mode, user
 * name, password and customer. setPoint copies a point into the fields, isValidPoint checks the
 * required fields, and getPoint writes the fields back into that same point or into a new one. The
 * account type and the secure flag share one four-character option string, which getAccountType
 * and isSecureMode read and getOpt1 rebuilds. build must run before setPoint or getPoint, and the
 * constructor calls it for this reason.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TPasswordField;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.server.buc.clt.BUC_TPoint;

import java.util.Date;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

public class UPLC_TMailPointSettingsPanel extends UPLC_TAbstractPointSettingsPanel
{
	/**
	 * Point last passed to setPoint. getPoint edits this point in place, or creates one when it is
	 * null.
	 */
	private BUC_TPoint iPoint;
	/**
	 * One-letter account codes, aligned by index with the combo box items added in build: "p" at 0
	 * and "i" at 1.
	 */
	private final Vector<String> iAccountTypes = new Vector<String>();
	
	private BG_TTextField iIncomingMailServer;
	private BG_TComboBox<String> iAccountType;
	private BG_TCheckBox iSecureMode;
	private BG_TTextField iUserName;
	private BG_TPasswordField iPassword;
	
	public UPLC_TMailPointSettingsPanel(PL_TProxyProvider aProxyProvider,
			BG_TParameterGroup aParameterGroup)
	{
		super(aProxyProvider);
		
		// Takes the first letter of each name, so the list holds "p" then "i". This order must
		// match the order of the combo items.
		iAccountTypes.add("pop3".substring(0, 1));
		iAccountTypes.add("imap".substring(0, 1));
		
		this.build(aParameterGroup);
	}
	
	public void setPoint(BUC_TPoint aPoint)
	{
		iPoint = aPoint;
		
		if (aPoint != null)
		{
			String lAccountType = this.getAccountType(aPoint);
			boolean lIsSecureMode = this.isSecureMode(aPoint);
			
			iIncomingMailServer.setText(aPoint.getHost());
			// indexOf maps the stored letter to a combo index. For example, "i" selects index 1.
			iAccountType.setSelectedIndex(iAccountTypes.indexOf(lAccountType));
			iSecureMode.setSelected(lIsSecureMode);
			iUserName.setText(aPoint.getUser());
			iPassword.setText(aPoint.getPassword());
			
			this.getCustomerSelector().setSelectedCustomer(aPoint.getCustomerId());
		}
		else
		{
			// With no point, both helpers fall back to the default option string. That gives
			// account type "p", which is index 0, and secure mode off.
			String lAccountType = this.getAccountType(null);
			boolean lIsSecureMode = this.isSecureMode(null);
			
			iIncomingMailServer.setText(null);
			iAccountType.setSelectedIndex(iAccountTypes.indexOf(lAccountType));
			iSecureMode.setSelected(lIsSecureMode);
			iUserName.setText(null);
			iPassword.setText(null);

			this.getCustomerSelector().setSelectedCustomer(null);
		}
	}
	
	public BUC_TPoint getPoint()
	{
		// A new point is created only when none was set, with the mail protocol, the current date
		// and the active flag "Y". An existing point keeps these values, and only the edited
		// fields are overwritten.
		if (iPoint == null)
		{
			iPoint = new BUC_TPoint();
			iPoint.setProtocol("MAIL");
			iPoint.setCreationDate(new Date());
			iPoint.setActive("Y");
		}
		
		iPoint.setHost(iIncomingMailServer.getText());
		iPoint.setUser(iUserName.getText());
		// The password field returns a char array, which is turned into a String for storage.
		iPoint.setPassword(new String(iPassword.getPassword()));
		iPoint.setCustomerId(this.getCustomerSelector().getSelectedCustomer());
		// Stores the account type letter and the secure flag, both encoded by getOpt1.
		iPoint.setOpt1(this.getOpt1());
		
		return iPoint;
	}
	
	/**
	 * Checks the server, the user name and the password, in that order. The first empty one gets a
	 * warning and the focus, and the method returns false. The account type and the customer are
	 * not checked.
	 */
	public boolean isValidPoint()
	{
		if (iIncomingMailServer.getText() == null || iIncomingMailServer.getText().isEmpty())
		{
			Msg.warning(this, "upl.point.mail.incomingmailserver.notfilledin.message", new Object[0]);
			iIncomingMailServer.requestFocusInWindow();
			return false;
		}
		
		if (iUserName.getText() == null || iUserName.getText().isEmpty())
		{
			Msg.warning(this, "upl.point.mail.username.notfilledin.message", new Object[0]);
			iUserName.requestFocusInWindow();
			return false;
		}
		
		if (iPassword.getPassword() == null || iPassword.getPassword().length == 0)
		{
			Msg.warning(this, "upl.point.mail.password.notfilledin.message", new Object[0]);
			iPassword.requestFocusInWindow();
			return false;
		}
		
		return true;
	}
	
	private void build(BG_TParameterGroup aParameterGroup)
	{
		iIncomingMailServer = new BG_TTextField(25);
		
		iAccountType = new BG_TComboBox<String>();
		iAccountType.addItem(Loc.translate("upl.point.mail.accounttype.pop3"));
		iAccountType.addItem(Loc.translate("upl.point.mail.accounttype.imap"));
		
		iSecureMode = new BG_TCheckBox(Loc.translate("upl.point.mail.secure"));
		iSecureMode.setOpaque(false);
		
		iUserName = new BG_TTextField(25);
		
		iPassword = new BG_TPasswordField(25);
		
		BG_TInfoTextArea lInfo = new BG_TInfoTextArea(Loc.translate("upl.point.mail.info"));
		
		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		this.add(new BG_TParameterContainer(aParameterGroup, iIncomingMailServer, new JLabel(Loc.translate("upl.point.mail.incomingmailserver")), 1));
		
		this.add(new BG_TParameterContainer(aParameterGroup, iAccountType, new JLabel(Loc.translate("upl.point.mail.accounttype"))));
		this.add(new BG_TParameterContainer(aParameterGroup, iSecureMode));
		
		this.add(Box.createVerticalStrut(2));
		this.add(new BG_TParameterContainer(aParameterGroup, lInfo, null, 1));
		this.add(BG_TParameterSeparator.createGradientSeparator());
		
		this.add(new BG_TParameterContainer(aParameterGroup, iUserName, new JLabel(Loc.translate("upl.point.mail.username")), 1));
		this.add(new BG_TParameterContainer(aParameterGroup, iPassword, new JLabel(Loc.translate("upl.point.mail.password")), 1));
		this.add(BG_TParameterSeparator.createGradientSeparator());
		
		this.add(new BG_TParameterContainer(aParameterGroup, this.getCustomerSelector(), new JLabel(Loc.translate("upl.point.mail.customer")), 1));
	}
	
	private String getAccountType(BUC_TPoint aPoint)
	{
		// Reads position 1 of the point's option string, or of the default when the point or its
		// option is null. For the default, this returns "p".
		String lOpt1 = aPoint != null && aPoint.getOpt1() != null ? aPoint.getOpt1() : "Mp0b";
		return lOpt1.substring(1, 2);
	}
	
	private boolean isSecureMode(BUC_TPoint aPoint)
	{
		String lOpt1 = aPoint != null && aPoint.getOpt1() != null ? aPoint.getOpt1() : "Mp0b";
		// Any character other than '0' at position 2 counts as secure. The default has '0' there,
		// so secure mode is off.
		return lOpt1.charAt(2) == '0' ? Boolean.FALSE : Boolean.TRUE;
	}
	
	private String getOpt1()
	{
		// Position 1 holds the account type, position 2 the secure mode flag
		char[] lOpt1 = "Mp0b".toCharArray();
		// The selected combo index picks the letter; for example, index 1 gives "i". Positions 0
		// and 3 keep the default's characters.
		lOpt1[1] = iAccountTypes.get(iAccountType.getSelectedIndex()).charAt(0);
		lOpt1[2] = iSecureMode.isSelected() ? '1' : '0';
		
		return new String(lOpt1);
	}
}
