/*
 * A Swing panel for editing one WebCenter approval configuration: the web site address, a same-LAN
 * switch, and the account user name and password used by the connector. createDeliveryDetailsPanel
 * builds the widgets and installs the listeners. Tree2GUI fills the widgets from a ConfigInstance,
 * and GUI2Tree writes them back, returning the last error text or null. When the same-LAN box is
 * ticked, the account widgets are disabled and the connector URL, user name and password are
 * cleared from the tree, so a null connector URL on load means same LAN. The Check button copies
 * the current fields into a throwaway instance and asks the publish server to test it, turning a
 * failure into a specific message.
 */
package com.ralletor.bg.print.publish.webcenter.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TPasswordField;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.print.publish.cfsedt.CFS_TApprovalPanel;
import com.ralletor.bg.print.publish.utils.ConfigInstance;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.net.ssl.SSLException;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This class implements the Panel used by the WebCenter configuration
 */
@SuppressWarnings("serial")
public class CFS_TWebCenterPanel
	extends CFS_TApprovalPanel
{
	// JMS Connexion Parameters
	private BG_TCheckBox iSameLan;
	private BG_TTextField iUserName;
	private BG_TPasswordField iPassword;
	/**
	 * These widgets are disabled while the same-LAN box is ticked: the help text, the account
	 * caption, and the user name and password rows. The site field, the checkbox and the Check
	 * button are not in the list, so they stay enabled.
	 */
	private List<JComponent> iOutsideLanComponents;

	/**
	 * @param aInstance the default info panel
	 */
	public CFS_TWebCenterPanel(JPanel aInstance)
	{
		super(aInstance);
	}

	/**
	 * @return the Panel to configure the instance
	 */
	protected JPanel buildInstPanel()
	{
		JPanel lInstPanel;

		lInstPanel = createDeliveryDetailsPanel();

		return lInstPanel;
	}

	/**
	 * Builds the page and must run before the other methods here. iSameLan, iUserName, iPassword
	 * and iOutsideLanComponents are only assigned in this method, and setOnSameLAN and the tree
	 * transfer methods dereference them without null checks.
	 */
	protected JPanel createDeliveryDetailsPanel()
	{
		JPanel lRet;

		// Creates the inherited iWebSite field and its label, which the pane and the listeners
		// below use, so this call has to come first.
		createWebSite();

		JButton lCheckWebSiteButton = new JButton(Loc.translate("applications.caption.OPEN"));
		lCheckWebSiteButton.setUI(new BG_TTextFieldButtonUI());

		// The OPEN button sits inside the text field pane beside the site field rather than on a
		// row of its own.
		BG_TTextFieldPane lWebSitePane = new BG_TTextFieldPane(iWebSite);
		lWebSitePane.addButton(lCheckWebSiteButton);

		iSameLan = new BG_TCheckBox(Loc.translate("cfsremoteapproval.caption.SameLAN"));

		iUserName = new BG_TTextField(20);
		iPassword = new BG_TPasswordField(20);

		BG_TButton lCheckConnectionButton = new BG_TButton(Loc.translate("cfsremoteapproval.caption.Check"));
		BG_TLineBox lCheckBox = new BG_TLineBox();
		lCheckBox.add(Box.createHorizontalGlue());
		lCheckBox.add(lCheckConnectionButton);

		BG_TInfoTextArea lHelpTextArea = new BG_TInfoTextArea(Loc.translate("cfsremoteapproval.caption.HelpText"));

		// Every row added to the page below is built against this one parameter group.
		BG_TParameterGroup lAccountInfoGroup = new BG_TParameterGroup(true);
		BG_TParameterContainer lHelpContainer = new BG_TParameterContainer(lAccountInfoGroup, lHelpTextArea, null, 1);
		BG_TParameterContainer lAccountInfoContainer = new BG_TParameterContainer(
																					lAccountInfoGroup,
																					new JLabel(
																						Loc.translate("cfsremoteapproval.caption.AccountInfo")));
		BG_TParameterContainer lUserNameContainer = new BG_TParameterContainer(
																				lAccountInfoGroup,
																				iUserName,
																				new JLabel(
																					Loc.translate("cfsremoteapproval.caption.UserName")),
																				1);
		BG_TParameterContainer lPasswordContainer = new BG_TParameterContainer(
																				lAccountInfoGroup,
																				iPassword,
																				new JLabel(
																					Loc.translate("cfsremoteapproval.caption.Password")),
																				1);

		BG_TPageBox lPage = new BG_TPageBox();
		lPage.add(new BG_TParameterContainer(lAccountInfoGroup, lWebSitePane, iWebSiteLabel, 1));
		lPage.add(BG_TParameterSeparator.createGradientSeparator());
		lPage.add(new BG_TParameterContainer(lAccountInfoGroup, iSameLan));
		lPage.add(lHelpContainer);
		// The struts add fixed vertical gaps of 13 and 23 pixels between the help text, the
		// account rows and the Check button row.
		lPage.add(Box.createVerticalStrut(13));
		lPage.add(lAccountInfoContainer);
		lPage.add(lUserNameContainer);
		lPage.add(lPasswordContainer);
		lPage.add(Box.createVerticalStrut(23));
		lPage.add(new BG_TParameterContainer(lAccountInfoGroup, lCheckBox, null, 1));

		// These widgets are collected after layout so that setOnSameLAN can toggle them together.
		// Any new account-only row must be added here as well, or it stays editable on the same
		// LAN.
		iOutsideLanComponents = new ArrayList<JComponent>();
		iOutsideLanComponents.add(lHelpContainer);
		iOutsideLanComponents.add(lAccountInfoContainer);
		iOutsideLanComponents.add(lUserNameContainer);
		iOutsideLanComponents.add(lPasswordContainer);
		lRet = lPage;

		// Install listeners
		WebSiteChangedHandler lWebSiteChangedHandler = new WebSiteChangedHandler();
		// The same handler serves Enter (action) and leaving the field (focus lost), so the
		// address is normalised and checked in either case.
		iWebSite.addActionListener(lWebSiteChangedHandler);
		iWebSite.addFocusListener(lWebSiteChangedHandler);

		lCheckWebSiteButton.addActionListener(new CheckWebSiteHandler());
		iSameLan.addActionListener(new SameLanActionHandler());
		lCheckConnectionButton.addActionListener(new CheckConnectionHandler());

		return lRet;
	}

	/**
	 * Keeps the checkbox and the enabled state of the outside-LAN widgets in step. It is called
	 * both when loading from the tree and after a click, where setSelected only repeats the box's
	 * current state.
	 */
	private void setOnSameLAN(boolean aOnSameLAN)
	{
		iSameLan.setSelected(aOnSameLAN);

		for (JComponent comp : iOutsideLanComponents)
		{
			comp.setEnabled(!aOnSameLAN);
		}
	}

	/**
	 * A null user name or password from the tree shows as an empty field. A failure to read the
	 * password is reported but does not stop loading, and the same-LAN state is derived last.
	 */
	private void tree2GUIJMSConnector(ConfigInstance tree)
	{
		String lStr;
		String lPassword;

		lStr = tree.getConnectorUserName();
		iUserName.setText(lStr == null ? "" : lStr);

		lPassword = null;
		try
		{
			lPassword = tree.getConnectorPassword();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Msg.error(this, Loc.translate("cfsremoteapproval.msg.CouldNotLoadPassword", e.getMessage()), e);
			lPassword = null;
		}
		iPassword.setText(lPassword == null ? "" : lPassword);

		// GUI2TreeJMSConnection stores a URL only when the box is cleared and sets it to null
		// otherwise, so a null URL here means the same LAN.
		setOnSameLAN(tree.getConnectorURL() == null);
	}

	/**
	 * Writes the connector settings and returns a translated error text, or null. Each failing
	 * check overwrites lRet, so only the last problem is reported. For example, with a blank user
	 * name and a blank web site, the user name error is replaced by the missing-info message.
	 */
	private String GUI2TreeJMSConnection(ConfigInstance tree)
	{
		String lRet;

		lRet = null;
		if (iSameLan.isSelected() == false)
		{
			String lUserName = iUserName.getText().trim();
			if (lUserName.length() <= 0)
			{
				lRet = Loc.translate("cfsremoteapproval.msg.NoUserNameSpecified");
			}
			else
			{
				try
				{
					// The char array from the password field is handed to the tree and then
					// overwritten with zeros, so this array no longer holds the typed password.
					// The user name is saved only after the password call returns without an
					// exception.
					char[] lPassword = iPassword.getPassword();
					tree.setConnectorPassword(lPassword);
					if (lPassword != null)
					{
						for (int i = 0; i < lPassword.length; i++)
							lPassword[i] = 0;
					}
					tree.setConnectorUserName(lUserName);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					lRet = Loc.translate("cfsremoteapproval.msg.CouldNotSavePassword", e.getMessage());
				}
			}

			// The site is checked even after a user name error, and its error then takes
			// precedence.
			String lWebSite = iWebSite.getText().trim();
			if (lWebSite.length() <= 0)
			{
				lRet = Loc.translate("cfsedt.message.MISSINGINFO", Loc.translate("cfsremoteapproval.msg.WebSite"));
			}
			else
			{
				try
				{
					URI lURI = new URI(lWebSite);
					lURI =
							new URI(lURI.getScheme(), null, lURI.getHost(), lURI.getPort(), null, null,
										null);
					tree.setConnectorURL(lURI.toString());
				}
				catch (URISyntaxException ex)
				{
					ex.printStackTrace();
					lRet = Loc.translate("cfsremoteapproval.msg.MalformedURL", lWebSite);
				}
			}
		}
		else
		{
			// Clear all of the parameters when connecting to the local computer
			tree.setConnectorUserName(null);
			// A failure to clear the password becomes the returned message, but the URL is still
			// cleared afterwards.
			try
			{
				tree.setConnectorPassword(null);
			}
			catch (Exception ex)
			{
				lRet = ex.getMessage();
			}
			tree.setConnectorURL(null);
		}
		return lRet;
	}

	/**
	 * Tests the connection with the values currently on screen, not with the saved configuration.
	 * The values are copied into a new in-memory instance named CheckConnectionTest, which takes
	 * its ID from getCreateID and is sent with its tree to the publishsrv service.
	 */
	private void resynchronize()
	{
		ConfigInstance lTestInstance = new ConfigInstance(new BG_TTree(), "CheckConnectionTest");
		GUI2Tree(lTestInstance);
		lTestInstance.setID(lTestInstance.getCreateID());

		BGM_TClient lClient = null;
		try
		{
			lClient = new BGM_TClient(Finder.getHost(), "publishsrv");
			Hashtable data = new Hashtable();

			// The request map uses key M for the method name, P1 for the instance name and P2 for
			// its tree; the reply is cast to a String.
			data.put("M", "CheckConnection");
			data.put("P1", lTestInstance.getName());
			data.put("P2", lTestInstance.getTree());

			String lResult = (String) lClient.RPC(data); // throws BG_EException
			Msg.info(this, "cfsremoteapproval.msg.CheckConfigurationOK", lResult);
		}
		catch (BG_EException e)
		{
			e.printStackTrace();
			// The server reports its failure as a map holding the message text and the class name
			// of the exception it caught.
			Map map = (Map) e.GetData();
			String lMessage = (String) map.get("message");

			String lClassName = (String) map.get("classname");
			try
			{
				// The class is loaded by name so that subclasses match too. Order matters here:
				// UnknownHostException, ConnectException and SSLException all extend IOException,
				// so they must be tested before the IOException branch or each would get the
				// generic I/O message. The two WebCenter exceptions are matched by a substring of
				// the name, which also works in the ClassNotFoundException branch below.
				Class lClass = Class.forName(lClassName);
				if (UnknownHostException.class.isAssignableFrom(lClass))
				{
					Msg.error(this, Loc.translate("cfsremoteapproval.msg.UnknownHostException", lMessage));
				}
				else if (ConnectException.class.isAssignableFrom(lClass))
				{
					Msg.error(this, Loc.translate("cfsremoteapproval.msg.ConnectException", lTestInstance.getWebSite(),
													lMessage));
				}
				else if (SSLException.class.isAssignableFrom(lClass))
				{
					Msg.error(
								this,
								Loc.translate("cfsremoteapproval.msg.SSLException", lTestInstance.getWebSite(),
												lMessage),
								e);
				}
				else if (IOException.class.isAssignableFrom(lClass))
				{
					Msg.error(
								this,
								Loc.translate("cfsremoteapproval.msg.IOException", lTestInstance.getWebSite(),
												lMessage),
								e);
				}
				else if (AuthenticationException.class.isAssignableFrom(lClass))
				{
					Msg.error(
								this,
								Loc.translate("cfsremoteapproval.msg.AuthenticationException",
												lTestInstance.getWebSite(), lMessage),
								e);
				}
				else if (lClassName.contains("WebCenterIsNotDeployedException"))
				{
					Msg.error(
								this,
								Loc.translate("cfsremoteapproval.msg.WebCenterIsNotDeployedException",
												lTestInstance.getWebSite()));
				}
				else if (lClassName.contains("UnsupportedWebCenterVersionException"))
				{
					Msg.error(
								this,
								Loc.translate("cfsremoteapproval.msg.UnsupportedWebCenterVersionException",
												lTestInstance.getWebSite()));
				}
				else
				{
					Msg.error(this, Loc.translate("cfsremoteapproval.msg.CheckConfigurationFailed", lMessage), e);
				}
			}
			catch (ClassNotFoundException e1)
			{
				// We could not find the class, try by simple string comparison
				if (lClassName.contains("WebCenterIsNotDeployedException"))
				{
					Msg.error(
								this,
								Loc.translate("cfsremoteapproval.msg.WebCenterIsNotDeployedException",
												lTestInstance.getWebSite()));
				}
				else if (lClassName.contains("UnsupportedWebCenterVersionException"))
				{
					Msg.error(
								this,
								Loc.translate("cfsremoteapproval.msg.UnsupportedWebCenterVersionException",
												lTestInstance.getWebSite()));
				}
				else
				{
					Msg.error(this, Loc.translate("cfsremoteapproval.msg.CheckConfigurationFailed", lMessage), e);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception other than BG_EException, for instance one from creating the client,
			// ends in the generic check-failed message.
			e.printStackTrace();
			Msg.error(this, Loc.translate("cfsremoteapproval.msg.CheckConfigurationFailed", e.getMessage()), e);
		}
		finally
		{
			// The client connection is cancelled whether the check succeeded or failed; lClient
			// stays null if its constructor threw.
			if (lClient != null)
				lClient.CancelConnection();
		}
	}

	/**
	 * Loads the properties from the tree into the Panels
	 *
	 * @param aInstance the configuration tree
	 */
	public void Tree2GUI(ConfigInstance aInstance)
	{
		// The website is loaded before the connector fields.
		tree2GUIWebsite(aInstance);
		tree2GUIJMSConnector(aInstance);
	}

	/**
	 * Saves the properties to the tree
	 *
	 * @param aInstance the configuration tree
	 */
	public String GUI2Tree(ConfigInstance aInstance)
	{
		// Runs the website step and then the connector step, always both. A non-null message
		// replaces any earlier one, so null means both steps succeeded, and otherwise a connector
		// error wins over a website error.
		String lRet;
		String lTempMessage;

		lRet = null;
		lTempMessage = GUI2TreeWebsite(aInstance);
		if (lTempMessage != null)
		{
			lRet = lTempMessage;
		}

		lTempMessage = GUI2TreeJMSConnection(aInstance);
		if (lTempMessage != null)
		{
			lRet = lTempMessage;
		}

		return lRet;
	}

	private class SameLanActionHandler
		implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The box has already changed state when this fires, so its new state is applied to
			// the account widgets.
			setOnSameLAN(iSameLan.isSelected());
		}
	}

	private class WebSiteChangedHandler
		implements ActionListener, FocusListener
	{
		/**
		 * Replaces backslashes with slashes and trims the text, so " a\b " becomes "a/b", then
		 * checks that the result parses as a URI. It returns whether the text parsed; an empty
		 * field, tested before trimming, counts as valid. A parse failure shows a message but
		 * leaves the text in the field.
		 */
		private boolean check(AWTEvent aActionEvent)
		{
			boolean lRet = false;
			JTextField lTxt = (JTextField) aActionEvent.getSource();

			// Check that the address is parseable as a URI
			String lUrl = lTxt.getText();
			if (lUrl.length() <= 0)
			{
				// An empty URL is accepted
				lRet = true;
			}
			else
			{
				try
				{
					lUrl = lUrl.replace('\\', '/').trim();
					// The text is written back only when normalising changed it, so text already
					// in normal form is not reset.
					if (lUrl.equals(lTxt.getText()) == false)
					{
						lTxt.setText(lUrl);
					}
					new URI(lUrl);
					lRet = true;
				}
				catch (URISyntaxException ex)
				{
					ex.printStackTrace();
					Msg.error(CFS_TWebCenterPanel.this, "cfsremoteapproval.msg.MalformedURL", lTxt.getText());
				}
			}
			return lRet;
		}

		@Override
		public void focusLost(FocusEvent e)
		{
			check(e);
		}

		@Override
		public void focusGained(FocusEvent e)
		{
			// Nothing to do
		}

		@Override
		public void actionPerformed(ActionEvent aActionEvent)
		{
			check(aActionEvent);
		}
	}

	private class CheckConnectionHandler
		implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The busy indicator is switched off in finally, so it cannot stay on when the check
			// throws.
			BGUtilities.setGlobalBusyOn(CFS_TWebCenterPanel.this);
			try
			{
				resynchronize();
			}
			finally
			{
				BGUtilities.setGlobalBusyOff(CFS_TWebCenterPanel.this);
			}
		}
	}

	private class CheckWebSiteHandler
		implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The field text is opened as shown, without the scheme, host and port reduction
			// applied when saving.
			String lWebSite = iWebSite.getText();

			try
			{
				// A false result is turned into an exception, so both kinds of failure end in the
				// same could-not-open message.
				if (BGUtilities.OpenURL(lWebSite) == false)
					throw new Exception("Could not launch");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				Msg.error(iWebSite, "cfsremoteapproval.msg.CouldNotOpenURL", lWebSite, ex.getMessage());
			}
		}
	}
}
