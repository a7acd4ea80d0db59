/*
 * Modal login dialog that collects a user name, password and server, checks them through
 * UserInfo.ValidatePassword and reports failures in alert dialogs. LoginListener routes button
 * clicks, Enter in the password field and user-name edits; DoLogon disables input, validates, then
 * either re-enables input or hides the dialog. When validation fails with a version-mismatch
 * message, isUpdateRequired decides whether the UpdateHandler is asked to offer an update, and
 * iInstallUpdateNow records whether it started. The update and diagnostics paths only appear if
 * their handlers were set before the dialog is shown.
 */
package com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPasswordField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class LoginWindow extends JDialog implements BG_IFreeable
{
   /**
    * Set only when the constructor gets a non-null user; passed to SetCurrLogonData when an update
    * is started.
    */
   private String iPreviousUser;

   private BG_TTextField      iUserNameF;
   private BG_TPasswordField  iPasswordF;
   private BG_TComboBox       iServerF;
   private BG_TOptionPane     iOptionPane;
   private UpdateHandler      iUpdateHandler;
   private DiagnosticsHandler iDiagnosticsHandler;
	/**
	 * True only after the user accepted the update dialog and startUpdate returned true; it also
	 * makes DoLogon close the dialog after a failed logon.
	 */
	private boolean            iInstallUpdateNow = false;

   LoginWindow (Frame pFrame, ComboBoxModel pServerListModel, String pPreviousUser)
   {
   	// The cast selects the Window-owner constructor of JDialog.
   	super((Window) pFrame);
      setTitle(Loc.translate("applications.logon.title.LogonTitle"));
      setModal(true);
      if (pFrame == null)
      	setIconImage(BGUtilities.GetIconForOrphanWindows());

      // Must run before the user name is filled in below, because build creates iUserNameF.
      build(pServerListModel);

   	if (pPreviousUser != null)
   	{
   		iPreviousUser = pPreviousUser;
   		// The document listener is already registered, so this insert also enables the Yes button.
   		iUserNameF.setText(pPreviousUser);
   	}

      setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
      setResizable(false);
   }
   
   public void setUpdateHandler(UpdateHandler pHandler)
   {
      iUpdateHandler = pHandler;
   }

   public void setDiagnosticsHandler(DiagnosticsHandler pHandler)
   {
      iDiagnosticsHandler = pHandler;
   }

   public boolean getInstallUpdateNow()
   {
   	return iInstallUpdateNow;
   }

   public void setLocationRelativeTo (Component pComp)
   {
   	// A null component places the dialog centred horizontally and a quarter down the screen; for a
   	// 1920x1080 screen and a 400x200 dialog that is (760, 220).
   	if (pComp == null)
      {
         Dimension size = getSize();
         Dimension screenSize = getToolkit().getScreenSize();
         
         this.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 4);
      }
      else
      {
   		super.setLocationRelativeTo(pComp);
      }
   }

   public void dispose ()
   {
   	BG_TFree.BGFree(getContentPane());
   	super.dispose();
   }

   /**
    * Listener callbacks dereference these fields, so this must only run once the dialog is no
    * longer in use.
    */
   public void BGFree ()
   {
   	iUserNameF  = null;
   	iPasswordF  = null;
   	iServerF    = null;
   	iOptionPane = null;
   }

   private void build(ComboBoxModel pServerListModel)
   {
      JLabel lb      = new JLabel (Loc.translate("applications.logon.comment", ""));
      JLabel lbIcon  = new JLabel(new BG_TImageIcon("logon"));
		JLabel lbUNm   = new JLabel(Loc.translate("applications.logon.username"));
		JLabel lbPW    = new JLabel(Loc.translate("applications.logon.password"));
		JLabel lbServ  = new JLabel(Loc.translate("applications.logon.server"));

		lbIcon.setBorder(new EmptyBorder(10, 10, 10, 10));
		lbIcon.setVerticalAlignment(JLabel.CENTER);
		lbIcon.setHorizontalAlignment(JLabel.CENTER);
		
		iUserNameF    = new BG_TTextField(25);
		iPasswordF    = new BG_TPasswordField(25);
      iServerF      = new BG_TComboBox(pServerListModel);
      // Editable, so a server typed by the user is what getSelectedItem returns in DoLogon.
      iServerF.setEditable(true);
      iOptionPane   = new BG_TOptionPane();

		iOptionPane.getYesButton().setVisible(true);
		iOptionPane.getCancelButton().setVisible(true);

		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		JPanel tmpPn = new JPanel(new GridBagLayout());
			// One constraints object is reused: labels go in column 0, right-aligned, and fill is
			// set only afterwards so the fields in column 1 stretch but the labels do not.
			gbc.gridx              = 0;
			gbc.insets.top         = 2;
			gbc.insets.right       = 2;
			gbc.anchor             = GridBagConstraints.EAST;
			gbc.gridy              = 0; tmpPn.add(lbUNm, gbc);
			gbc.gridy              = 1; tmpPn.add(lbPW, gbc);
			gbc.gridy              = 2; tmpPn.add(lbServ, gbc);
			gbc.gridx              = 1;
			gbc.fill               = GridBagConstraints.HORIZONTAL;
			gbc.gridy              = 0; tmpPn.add(iUserNameF, gbc);
			gbc.gridy              = 1; tmpPn.add(iPasswordF, gbc);
			gbc.gridy              = 2; tmpPn.add(iServerF, gbc);

		JPanel midPn = new JPanel(new BorderLayout());
			midPn.add("West", lbIcon);
			midPn.add("Center", tmpPn);

		JPanel topPn = new JPanel(new BorderLayout(0,10));
			topPn.add("North", lb);
			topPn.add("Center", midPn);
			topPn.add("South", iOptionPane);
			
		GridBagConstraints gbc2 = new GridBagConstraints();
		   // The single panel fills the width of the dialog; Mac OS X gets slightly wider margins.
		   gbc2.gridx      = 0;
		   gbc2.gridy      = 1;
		   gbc2.weightx    = 1.0;
		   gbc2.fill       = GridBagConstraints.HORIZONTAL;
		
			if (BG_TSystem.MAC_OS_X)
				gbc2.insets = new Insets (13, 13, 13, 13);
			else
				gbc2.insets = new Insets (10, 10, 10, 10);		

		add(topPn, gbc2);

      // These command strings are what LoginListener.actionPerformed dispatches on.
      iOptionPane.getYesButton().setActionCommand("ok");
      iOptionPane.getCancelButton().setActionCommand("ca");
      iPasswordF.setActionCommand("pw");

      LoginListener loginListener = new LoginListener();
      iOptionPane.getYesButton().addActionListener(loginListener);
      iOptionPane.getCancelButton().addActionListener(loginListener);
      iPasswordF.addActionListener(loginListener);
      iUserNameF.getDocument().addDocumentListener(loginListener);
	   // The Yes button stays disabled until the user name document becomes non-empty.
	   iOptionPane.getYesButton().setEnabled(false);
   	this.addWindowListener(loginListener);
      
      // Enter triggers the Yes button; Escape, and Cmd+period on Mac OS X, run CancelAction.
      getRootPane().setDefaultButton(iOptionPane.getYesButton());
      getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelAction");
      getRootPane().getActionMap().put("cancelAction", new CancelAction());
      if (BG_TSystem.MAC_OS_X)
         getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                                          KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                                          "cancelAction");

      // Sizes the dialog to its preferred size, which getMinimumSize and getMaximumSize also
      // return.
      pack();
   }
	
   /**
    * Returns the password field when the user name has non-blank text, otherwise the user name
    * field.
    */
   JComponent GetComp1()
   {
      JTextField t = iUserNameF;
      if (iUserNameF.getText().trim().length() > 0)
			t = iPasswordF;
		return t;
   }

   public Dimension getMaximumSize()
   {
      return getPreferredSize();
   }

   public Dimension getMinimumSize()
   {
      return getPreferredSize();
   }

   /**
    * Returns the result of UserInfo.ValidatePassword; any UserInfoException leads to an alert or
    * to the update path, and then to false.
    */
   private boolean ValidatePassword (String pServerName, 
												 String pUserName,
												 String pPassword,
                                     String pBuildNumber)
   {
      try
      {
         // Emptiness is checked before trimming.
         if (pServerName == null || pServerName.length() <= 0)
            throw new UserInfoException(Loc.translate("applications.logon.message.SERVER_NOT_FILLED_IN"));
         if (pUserName == null || pUserName.length() <= 0)
            throw new UserInfoException(Loc.translate("applications.logon.message.USER_NAME_NOT_FILLED_IN"));
         pUserName = pUserName.trim();
         pServerName = pServerName.trim();
         // A bare user name gets the server appended, so "alice" on server "srv1" becomes
         // "alice@srv1".
         if (pUserName.indexOf('@') < 0)
            pUserName = pUserName + '@' + pServerName;

         boolean ok = UserInfo.ValidatePassword(pServerName, pUserName, pPassword, pBuildNumber);
         return ok;
      }
      catch (UserInfoException e)
      {
      	Object pars[] = e.getParameters();
      	// Without parameters the message key is translated alone; with parameters they are
      	// inserted into the translated text.
      	if (pars == null)
      	{
	         BG_TAlertDialog dialog = new BG_TAlertDialog(this);
	         dialog.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
	         dialog.setMessage(Loc.translate("applications.logon.error.LOGIN_FAILED", pUserName));
            dialog.setInfo(Loc.translate(e.getMessage()));
		      dialog.getYesButton().setVisible(true);
            if (iDiagnosticsHandler != null)
               dialog.addActionButton(new BG_TButton(new DiagnosticsAction(dialog, pServerName)));
		      dialog.pack();
		      dialog.setLocationRelativeTo(null);
		      dialog.setVisible(true);
      	}
      	else
      	{
				boolean update = false;
				// Only this message carries four string parameters: client version, client build,
				// server version, server build.
				if ("appl.logon.msg.WRONG_VERS2".equals(e.getMessage()))
				{			
					String clientVersion = (String)pars[0];
					String clientBuild   = (String)pars[1];
					String serverVersion = (String)pars[2];
					String serverBuild   = (String)pars[3];

					update = isUpdateRequired(clientVersion, clientBuild, serverVersion, serverBuild);
			      if (update)
				      System.out.println("The version of the client (" + clientVersion + " build " + clientBuild + ") does not match the version of the server " + pServerName + " (" + serverVersion + " build " + serverBuild + "). An update of the client is required.");
			   }
         	
				// When an update is offered, no error alert is shown for this failure.
				if (update && iUpdateHandler != null)
				{
               iUpdateHandler.setServerHost(pServerName);
					iInstallUpdateNow = iUpdateHandler.showUpdateRequiredDialog(this);
					if (iInstallUpdateNow)
						try {
							// A false result or an exception from startUpdate clears the flag, so
							// the dialog stays open.
							if (!iUpdateHandler.startUpdate())
								iInstallUpdateNow = false;
		            }
		            catch (Exception ex) {
		            	ex.printStackTrace();
		            	iInstallUpdateNow = false;
		            }
					if (iInstallUpdateNow)
					{
						String userName = pUserName;						
						// Removes the appended server again: "alice@srv1" with server "srv1"
						// becomes "alice".
						if (userName.toLowerCase().endsWith("@"+pServerName))
							userName = userName.substring(0, userName.toLowerCase().lastIndexOf("@"+pServerName));
						BGUtilities.SetCurrLogonData(iServerF.getModel(), iPreviousUser, pServerName, iPreviousUser, userName);
					}
				}
				else
				{
	         	// String parameters are treated as message keys and translated; other values are
	         	// passed as they are.
	         	Object messageArgs[] = new Object[pars.length];
		         for (int i = 0; i < pars.length; i++)
		         {
		            if (pars[i] instanceof String)
		               messageArgs[i] = Loc.translate((String)pars[i]);
		            else
		               messageArgs[i] = pars[i];
		         }
		         
		         BG_TAlertDialog dialog = new BG_TAlertDialog(this);
		         dialog.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
		         dialog.setMessage(Loc.translate("applications.logon.error.LOGIN_FAILED", pUserName));
		         dialog.setInfo(Loc.translate(e.getMessage(), messageArgs));
		         dialog.getYesButton().setVisible(true);
                if (iDiagnosticsHandler != null)
                   dialog.addActionButton(new BG_TButton(new DiagnosticsAction(dialog, pServerName)));
		         dialog.pack();
		         dialog.setLocationRelativeTo(null);
		         dialog.setVisible(true);
				}
         }
         // Reached on every exception path, so DoLogon closes the dialog only if an update was
         // started.
         return false;
      }
   }

	/**
	 * Returns false when major.minor differ and true when they match but the patch or build
	 * differs; for example 5.2.1 build 100 against 5.2.3 gives true, 5.2 against 6.0 gives false.
	 * Each version needs at least two dot-separated parts, because cv[1] and sv[1] are read
	 * unconditionally.
	 */
	private boolean isUpdateRequired(String clientVersion, String clientBuild, String serverVersion, String serverBuild)
	{
		// make sure major and minor version are equal
		String[] cv = clientVersion.split("\\.");
		String[] sv = serverVersion.split("\\.");
		String clientMajMin = cv[0]+"."+cv[1], serverMajMin = sv[0]+"."+sv[1];
		if (!clientMajMin.equals(serverMajMin))
			return false;
		
		// check patch versions
		String clientPatch = cv.length > 2 ? cv[2] : "";
		String serverPatch = sv.length > 2 ? sv[2] : "";
		if (!clientPatch.equals(serverPatch))
			return true;
		
		// compare build numbers
		if (!clientBuild.equals(serverBuild))
			return true;
		
		return false;
	}
	
// - private classes -------------------------------------------------------------------------------------------

	private class LoginListener extends WindowAdapter implements ActionListener, DocumentListener
	{
		public void insertUpdate (DocumentEvent ev)
		{
			// Spaces count here, so a blank-looking name still enables the Yes button.
			boolean b = iUserNameF.getText().length() > 0;
			iOptionPane.getYesButton().setEnabled(b);
		}
	
		public void removeUpdate (DocumentEvent ev)
		{
			insertUpdate(ev);
		}
	
		public void changedUpdate(DocumentEvent ev) // Plain text components do not fire these events..
		{
		}
	
		public void windowClosing (WindowEvent ev)
		{
			// Hiding ends the modal show.
			setVisible(false);
		}
	
		public void actionPerformed (ActionEvent pEv)
		{
			String cmd = pEv.getActionCommand();
			if (cmd == null)
				return;
	
			Component src = (Component)pEv.getSource();
	   					
			// Enter in the password field logs on exactly like the OK button.
			if (cmd.equals("ok") || cmd.equals("pw"))
			{
				DoLogon(src, BG_TBuildInfo.GetBuildNumber());
			}
			else if (cmd.equals("ca"))
			{
	   		// Cancel with Alt held logs on with build "*" and tells the update handler to ignore
	   		// updates.
	   		if ((pEv.getModifiers()&InputEvent.ALT_MASK) > 0)
	   		{
	   			if (iUpdateHandler != null)
	   				iUpdateHandler.setIgnoreUpdates(true);
	   			DoLogon(src, "*");
	   		}
	   		else
				{
					setVisible(false);
				}
			}
		}
	
		/**
		 * Marks the source busy and disables Yes and the password field while the blocking
		 * validation runs.
		 */
		private void DoLogon (Component pSrc, String pBuildNumber)
		{
	      BGUtilities.setGlobalBusyOn(pSrc);
			iOptionPane.getYesButton().setEnabled(false);
			iPasswordF.setEnabled(false);
			String serverName = (String)iServerF.getSelectedItem();
	      String userName   = iUserNameF.getText();
	      String password   = new String(iPasswordF.getPassword());
			boolean ok        = ValidatePassword(serverName, userName, password, pBuildNumber);
	      BGUtilities.setGlobalBusyOff(pSrc);
			// Input is re-enabled only on a plain failure; success or a started update closes the
			// dialog.
			if (!ok && !iInstallUpdateNow)
			{
				iOptionPane.getYesButton().setEnabled(true);
				iPasswordF.setEnabled(true);
			}
			else
				setVisible(false);
		}
	}

   private class CancelAction extends AbstractAction
   {
      public CancelAction()
      {
      }

      public void actionPerformed(ActionEvent pEv)
      {
         // Escape runs through the same "ca" branch as a click on Cancel, with the button shown
         // pressed for 100 ms.
         iOptionPane.getCancelButton().doClick(100);
      }
   }
   
   private class DiagnosticsAction extends AbstractAction
   {
      /**
       * The alert dialog that owns the diagnostics window, and the server name that was tried.
       */
      private Window mOwner;
      private String mHost;
      
      public DiagnosticsAction(Window pOwner, String pHost) 
      {
         mOwner = pOwner;
         mHost  = pHost;
         putValue(NAME, Loc.translate("applications.button.diagnostics"));
      }

      public void actionPerformed(ActionEvent pEv) 
      {
         // The handler is checked again at click time because the field can change after the
         // button was created.
         if (iDiagnosticsHandler != null)
            iDiagnosticsHandler.showDialog(mOwner, mHost);
      }
   }   
}
