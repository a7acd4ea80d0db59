/*
 * A Swing panel that edits the settings of one delivery method, where every editor reads and
 * writes a named key in the shared TGF_IOptions object. The constructor creates the components,
 * places them in a two-column label and editor grid, and hides the sender row. Callers then show
 * or hide rows with the setVisible methods, call setTemplates and launch, and call update to load
 * the editors from the options. The password mode radio buttons write "UseSmartPassword" back to
 * the options and enable one of the two password editors. The inner contact field keeps a
 * Hashtable under "SenderContact", which is filled either from typed text or from a contact editor
 * dialog.
 */
package com.ralletor.bg.print.publish.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPassWordField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/**
 * Panel to set the properties of a delivery method
 */
class PUB_TDeliveryPanel extends JPanel
{
	/**
	 * Options object handed to each editor together with its key name; PasswordModeListener and
	 * the contact field also write to it directly.
	 */
	private TGF_IOptions iOptions;
	private PUB_TSitesComboBox iSitesCombo;
	private TGC_TLabel iSiteL;
	private TGC_TTemplateText iWorkSpace;
	private TGC_TLabel iWorkSpaceL;
	private TGC_TTemplateText iProject;
	private TGC_TLabel iProjectL;
	private TGC_TTemplateText iFolder;
	private TGC_TLabel iFolderL;
	private TGC_TTemplateText iDocName;
	private TGC_TLabel iDocNameL;
	private TGC_TTemplateText iDocDescr;
	private TGC_TLabel iDocDescrL;
	private TGC_TTemplateText iProjectTemplate;
	private TGC_TLabel iProjectTemplateL;
	private JTextField iStore;
	private TGC_TLabel iStoreL;
	private TGC_TLabel iSenderL;
	private PUB_TContactField iContactField;
	private TGC_TLabel iLocatorL;
	private TGC_TTextField iLocator;
	/**
	 * Titled group holding the user name and the two password modes; layoutOnPanel places it on
	 * its own row spanning the remaining columns.
	 */
	private JPanel iSiteLogonPanel;
	private TGC_TLabel iUserNameL;
	private TGC_TTemplateText iUserNameE;
	private TGC_TLabel iPasswordL;
	private JRadioButton iEncryptedR;
	private TGC_TPassWordField iPasswordE;
	private JRadioButton iUseSmartNamesR;
	private TGC_TTemplateText iPasswordSN;
	
	/**
	 * Builds the logon group. Column 0 holds the two labels in rows 0 and 1. Column 1 holds, in
	 * rows 0 to 4: the user name, the encrypted radio, the password field, the smart names radio
	 * and the smart password field. As a result the password label sits beside the encrypted
	 * radio, not beside the field. Must run before layoutOnPanel, which adds iSiteLogonPanel.
	 */
	private void buildSiteLogonPanel()
	{
		iSiteLogonPanel = new JPanel();
		iSiteLogonPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),Loc.translate("pub.caption.SiteLogon")));
    	GridBagLayout gl = new GridBagLayout();
    	iSiteLogonPanel.setLayout(gl);
    	GridBagConstraints gc = new GridBagConstraints();
    	gc.anchor = GridBagConstraints.WEST;
    	gc.insets = new Insets(2,2,2,2);
    	iUserNameL = new TGC_TLabel(Loc.translate("pub.caption.Username"));
    	iPasswordL = new TGC_TLabel(Loc.translate("pub.caption.Password"));
    	iUserNameE = new TGC_TTemplateText(true,iOptions,"UserName");
    	iUserNameE.AllowURLNever();
    	// The user name gets its own fixed template here, and setTemplates never replaces it.
    	iUserNameE.setTemplate("publish",true,true);
    	iUserNameL.setLabelFor(iUserNameE);
    	// One listener serves both radios, so selecting either one stores the mode and refreshes
    	// which password editor is enabled.
    	PasswordModeListener pml = new PasswordModeListener();
    	iEncryptedR = new JRadioButton(Loc.translate("pub.caption.Encrypted"));
    	iEncryptedR.addActionListener(pml);
    	iPasswordE = new TGC_TPassWordField(iOptions,"Password");
    	iPasswordE.setColumns(40);
    	iPasswordL.setLabelFor(iPasswordE);
    	iUseSmartNamesR = new JRadioButton(Loc.translate("pub.caption.UseSmartNames"));
    	iUseSmartNamesR.addActionListener(pml);
    	iPasswordSN = new TGC_TTemplateText(true,iOptions,"SmartPassword");
    	iPasswordSN.AllowURLNever();	
    	// The group makes the radios mutually exclusive; neither is selected until update sets
    	// them from the options.
    	ButtonGroup group = new ButtonGroup();
    	group.add(iEncryptedR);
    	group.add(iUseSmartNamesR);
    	
    	//add components
    	int dy = (new JRadioButton("")).getPreferredSize().width;
    	Insets insets1 = new Insets(2,2,2,2);
    	Insets insets2 = new Insets(2,2+dy,2,2);
    	int row = 0;
    	gc.fill=GridBagConstraints.NONE;
    	gc.insets =insets1;
    	gc.weightx = 0.0;
    	gc.weighty = 0.0;
    	gc.gridx = 0;
    	gc.gridy = row++;
    	gl.setConstraints(iUserNameL,gc);
    	iSiteLogonPanel.add(iUserNameL);
    	gc.gridy = row++;
    	gl.setConstraints(iPasswordL,gc);
    	iSiteLogonPanel.add(iPasswordL);
    	
    	// Column 1 restarts at row 0. Fields use the indented insets2 and radios use insets1.
    	gc.gridx = 1;
    	gc.fill=GridBagConstraints.HORIZONTAL;
    	row = 0;
    	gc.gridy = row++;
    	gc.insets = insets2;
    	gl.setConstraints(iUserNameE,gc);
    	iSiteLogonPanel.add(iUserNameE);
    	gc.gridy = row++;
    	gc.insets = insets1;
    	gl.setConstraints(iEncryptedR,gc);
    	iSiteLogonPanel.add(iEncryptedR);
    	gc.gridy = row++;
    	gc.insets = insets2;
    	gl.setConstraints(iPasswordE,gc);
    	iSiteLogonPanel.add(iPasswordE);
    	gc.gridy = row++;
    	gc.insets = insets1;
    	gl.setConstraints(iUseSmartNamesR,gc);
    	iSiteLogonPanel.add(iUseSmartNamesR);
    	gc.gridy = row++;
    	gc.insets = insets2;
    	gl.setConstraints(iPasswordSN,gc);
    	iSiteLogonPanel.add(iPasswordSN);
	}

	/**
	 * Order matters: build must create every component before layoutOnPanel adds them. The sender
	 * row starts hidden until a caller uses setVisibleContact(true).
	 */
	PUB_TDeliveryPanel(TGF_IOptions theOptions)
	{
		iOptions = theOptions;
		build();
		layoutOnPanel();
		setVisibleContact(false);
	}

	/**
	 * Creates the labels, the logon group and the editors, binds each editor to its options key,
	 * and links each label to its editor.
	 */
	private void build()
	{
		iSiteL = new TGC_TLabel(Loc.translate("pub.caption.Site"));
		iWorkSpaceL = new TGC_TLabel(Loc.translate("pub.caption.Workspace"));
		iProjectL = new TGC_TLabel(Loc.translate("pub.caption.Project"));
		iFolderL = new TGC_TLabel(Loc.translate("pub.caption.Folder"));
		iDocNameL = new TGC_TLabel(Loc.translate("pub.caption.DocName"));
		iDocDescrL = new TGC_TLabel(Loc.translate("pub.caption.DocDescr"));
		iProjectTemplateL = new TGC_TLabel(Loc.translate("pub.caption.ProjectTemplate"));
		iLocatorL = new TGC_TLabel(Loc.translate("pub.caption.Locator"));
		iStoreL = new TGC_TLabel(Loc.translate("pub.caption.Store"));
		iSenderL = new TGC_TLabel(Loc.translate("pub.caption.Sender"));
		buildSiteLogonPanel();

		// This single array instance is given to all six template fields, so newline and tab are
		// barred from each of them.
		char[] illegal = {'\n','\t'};

		iSitesCombo = new PUB_TSitesComboBox(iOptions);
		iWorkSpace = new TGC_TTemplateText(iOptions,"Workspace");
		iWorkSpace.AllowURLAlways();
		iWorkSpace.setIllegalCharacterSet(illegal);
		// Workspace, like Locator below, also switches off public parameter support; the other
		// template fields keep the default.
		iWorkSpace.setAllowPublicParameterSupport(false);
		iProject = new TGC_TTemplateText(iOptions,"Project");
		iProject.AllowURLAlways();
		iProject.setIllegalCharacterSet(illegal);
		iFolder = new TGC_TTemplateText(iOptions,"Folder");
		iFolder.AllowURLAlways();
		iFolder.setIllegalCharacterSet(illegal);
		iDocName = new TGC_TTemplateText(iOptions,"DocumentName");
		iDocName.AllowURLAlways();
		iDocName.setIllegalCharacterSet(illegal);
		iDocDescr = new TGC_TTemplateText(iOptions,"DocumentDescription");
		iDocDescr.AllowURLAlways();
		iDocDescr.setIllegalCharacterSet(illegal);
		iProjectTemplate = new TGC_TTemplateText(iOptions,"ProjectTemplate");
		iProjectTemplate.AllowURLAlways();
		iProjectTemplate.setIllegalCharacterSet(illegal);
		iLocator = new TGC_TTextField(iOptions, "Locator");
		iLocator.setAllowPublicParameterSupport(false);
		// Unlike the other editors, iStore is a plain JTextField with no options key, so launch,
		// update and setTemplates never touch it.
		iStore = new JTextField();
		iContactField = new PUB_TContactField(iOptions, "SenderContact");
		iSiteL.setLabelFor(iSitesCombo);
		iWorkSpaceL.setLabelFor(iWorkSpace);
		iProjectL.setLabelFor(iProject);
		iFolderL.setLabelFor(iFolder);
		iDocNameL.setLabelFor(iDocName);
		iDocDescrL.setLabelFor(iDocDescr);
		iProjectTemplateL.setLabelFor(iProjectTemplate);
		iLocatorL.setLabelFor(iLocator);
		iStoreL.setLabelFor(iStore);
		iSenderL.setLabelFor(iContactField);
	}

	/**
	 * Forwards launch to every options-bound editor except the sites combo. The contact field's
	 * launch does nothing.
	 */
	void launch()
	{
		iWorkSpace.launch();
		iProject.launch();
		iFolder.launch();
		iDocName.launch();
		iDocDescr.launch();
		iProjectTemplate.launch();
		iLocator.launch();
		iContactField.launch();
		iUserNameE.launch();
		iPasswordE.launch();
		iPasswordSN.launch();
	}

	/**
	 * Applies one template to the six delivery template fields and to the smart password field.
	 */
	void setTemplates(T_TName theTemplate)
	{
		iWorkSpace.setTemplate(theTemplate);
		iProject.setTemplate(theTemplate);
		iFolder.setTemplate(theTemplate);
		iDocName.setTemplate(theTemplate);
		iDocDescr.setTemplate(theTemplate);
		iProjectTemplate.setTemplate(theTemplate);
		iPasswordSN.setTemplate(theTemplate);
	}

	/**
	 * Refreshes every bound editor from the options, then restores the password mode. The radios
	 * must be set before checkOptions so that the enabled state matches the stored mode.
	 */
	void update()
	{
		iSitesCombo.update();
		iWorkSpace.update();
		iProject.update();
		iFolder.update();
		iDocName.update();
		iDocDescr.update();
		iProjectTemplate.update();
		iLocator.update();
		iContactField.update();
		iUserNameE.update();
		// A missing option counts as false, so encrypted mode is the default. Any stored value
		// that is not a Boolean would throw ClassCastException.
		Boolean proxy = (Boolean)iOptions.getOption("UseSmartPassword");
		if(proxy == null)
			proxy = Boolean.FALSE;
		// setSelected does not fire ActionEvents, so PasswordModeListener stays silent here and
		// checkOptions has to be called explicitly below.
		iEncryptedR.setSelected(!proxy.booleanValue());
		iUseSmartNamesR.setSelected(proxy.booleanValue());
		iPasswordE.update();
		iPasswordSN.update();
		checkOptions();
	}

	/**
	 * Enables exactly the password editor whose radio is selected. If neither radio is selected,
	 * both editors are disabled.
	 */
	private void checkOptions()
	{
		iPasswordE.setEnabled(iEncryptedR.isSelected());
		iPasswordSN.setEnabled(iUseSmartNamesR.isSelected());
	}

	/**
	 * Each setVisible method hides a label together with its editor. GridBagLayout skips invisible
	 * components, so the hidden row takes no space.
	 */
	void setVisibleSiteLogon(boolean visible)
	{
		iSiteLogonPanel.setVisible(visible);
	}

	void setVisibleWorkSpace(boolean visible)
	{
		iWorkSpace.setVisible(visible);
		iWorkSpaceL.setVisible(visible);
	}

	void setVisibleProject(boolean visible)
	{
		iProjectL.setVisible(visible);
		iProject.setVisible(visible);
	}

	void setVisibleProjectTemplate(boolean visible)
	{
		iProjectTemplateL.setVisible(visible);
		iProjectTemplate.setVisible(visible);
	}

	void setVisibleFolder(boolean visible)
	{
		iFolderL.setVisible(visible);
		iFolder.setVisible(visible);
	}

	void setVisibleDocName(boolean visible)
	{
		iDocNameL.setVisible(visible);
		iDocName.setVisible(visible);
	}

	void setVisibleDocDescription(boolean visible)
	{
		iDocDescrL.setVisible(visible);
		iDocDescr.setVisible(visible);
	}

	void setVisibleLocator(boolean visible)
	{
		iLocatorL.setVisible(visible);
		iLocator.setVisible(visible);
	}

	void setVisibleStore(boolean visible)
	{
		iStore.setVisible(visible);
		iStoreL.setVisible(visible);
	}

	void setVisibleContact(boolean visible)
	{
		iSenderL.setVisible(visible);
		iContactField.setVisible(visible);
	}

	/**
	 * Puts the grid at BorderLayout North so it keeps its preferred height instead of stretching
	 * vertically. Labels occupy column 0, rows 0 to 9, and the logon group takes row 10. Editors
	 * occupy column 1, rows 0 to 9, and gain any extra width through weightx 1.0.
	 */
	private void layoutOnPanel()
	{
		setLayout(new BorderLayout());
		JPanel panel = new JPanel();
		add("North",panel);
    	GridBagLayout gl = new GridBagLayout();
    	panel.setLayout(gl);
    	GridBagConstraints gc = new GridBagConstraints();
    	gc.anchor = GridBagConstraints.WEST;
    	Insets insets1 = new Insets(2,2,2,2);
    	Insets insets2 = new Insets(2,0,2,2);
    	gc.insets = insets1;
    	gc.fill = GridBagConstraints.NONE;
    	gc.weightx = 0.0;
    	gc.weighty = 0.0;
    	gc.gridx = 0;
    	int row = 0;
    	gc.gridy = row++;
    	gl.setConstraints(iSiteL,gc);
    	panel.add(iSiteL);
    	gc.gridy = row++;
    	gl.setConstraints(iWorkSpaceL,gc);
    	panel.add(iWorkSpaceL);
    	gc.gridy = row++;
    	gl.setConstraints(iProjectL,gc);
    	panel.add(iProjectL);
    	gc.gridy = row++;
    	gl.setConstraints(iFolderL,gc);
    	panel.add(iFolderL);
    	gc.gridy = row++;
    	gl.setConstraints(iDocNameL,gc);
    	panel.add(iDocNameL);
    	gc.gridy = row++;
    	gl.setConstraints(iDocDescrL,gc);
    	panel.add(iDocDescrL);
    	gc.gridy = row++;
    	gl.setConstraints(iProjectTemplateL,gc);
    	panel.add(iProjectTemplateL);
    	gc.gridy = row++;
    	gl.setConstraints(iLocatorL,gc);
    	panel.add(iLocatorL);
    	gc.gridy = row++;
    	gl.setConstraints(iStoreL,gc);
    	panel.add(iStoreL);
    	gc.gridy = row++;
    	gl.setConstraints(iSenderL,gc);
    	panel.add(iSenderL);
    	
    	// row is 10 at this point, after the ten label rows. insets2 has a zero left inset so that
    	// the group's border lines up with the label column.
    	gc.insets = insets2;
    	gc.gridy = row++;
    	gc.gridwidth = GridBagConstraints.REMAINDER;
    	gl.setConstraints(iSiteLogonPanel,gc);
    	panel.add(iSiteLogonPanel);    	
    	// gridwidth must go back to 1 here; with REMAINDER still set, every editor would span to
    	// the end of its row.
    	gc.gridwidth = 1;
    	gc.insets = insets1;
    	gc.gridx = 1;
    	row = 0;
    	gc.gridy = row++;
    	// The sites combo keeps its preferred width. Fill and weight are switched on only
    	// afterwards, for the text editors.
    	gc.fill = GridBagConstraints.NONE;
    	gl.setConstraints(iSitesCombo,gc);
    	panel.add(iSitesCombo); 
    	gc.fill = GridBagConstraints.HORIZONTAL;
    	gc.weightx = 1.0;
    	gc.gridy = row++;
    	gl.setConstraints(iWorkSpace,gc);
    	panel.add(iWorkSpace);
    	gc.gridy = row++;
    	gl.setConstraints(iProject,gc);
    	panel.add(iProject);
    	gc.gridy = row++;
    	gl.setConstraints(iFolder,gc);
    	panel.add(iFolder);
    	gc.gridy = row++;
    	gl.setConstraints(iDocName,gc);
    	panel.add(iDocName);
    	gc.gridy = row++;
    	gl.setConstraints(iDocDescr,gc);
    	panel.add(iDocDescr);
    	gc.gridy = row++;
    	gl.setConstraints(iProjectTemplate,gc);
    	panel.add(iProjectTemplate);
    	gc.gridy = row++;
    	gl.setConstraints(iLocator,gc);
    	panel.add(iLocator);
    	gc.gridy = row++;
    	gl.setConstraints(iStore,gc);
    	panel.add(iStore);
    	gc.gridy = row++;
    	gl.setConstraints(iContactField,gc);
    	panel.add(iContactField);
	}
	
	/**
	 * Option listener for encryption mode
	 */
	private class PasswordModeListener implements ActionListener
	{
		/**
		 * ActionListener interface fulfilment:
		 */
		public void actionPerformed(ActionEvent e)
		{
			// Stores the mode as a Boolean, which is the same key update reads back, then
			// refreshes the enabled state.
			iOptions.setOption("UseSmartPassword",iUseSmartNamesR.isSelected() ? Boolean.TRUE : Boolean.FALSE);
			checkOptions();
		}
	}

	/**
	 * Shows the sender as editable "first family" text next to an Edit button. The value is a
	 * Hashtable stored under "SenderContact" whose "Person" entry is a Hashtable holding FirstName
	 * and FamilyName.
	 */
	private class PUB_TContactField extends JPanel
	{
		private JTextField iContactE;
		private JButton iEditB;
		/**
		 * Shadows the outer iOptions field. The outer panel passes in its own options object, so
		 * both refer to the same object.
		 */
		private TGF_IOptions iOptions;

		PUB_TContactField(TGF_IOptions theOptions, String theOptionName)
		{
			iOptions = theOptions;
			build();
			geometry();
		}

		private void build()
		{
			iContactE = new JTextField();
			ContactListener listener = new ContactListener();
			iContactE.addActionListener(listener);
			iContactE.addFocusListener(listener);
			iEditB = new JButton(Loc.translate("pub.caption.Edit"));
			iEditB.addActionListener(new PUB_TEditSenderListener());
		}

		/**
		 * The text field takes all extra width, while the button keeps its preferred size at the
		 * right.
		 */
		private void geometry()
		{
			GridBagLayout gl = new GridBagLayout();
			setLayout(gl);
			GridBagConstraints gc = new GridBagConstraints();
			gc.anchor = GridBagConstraints.WEST;
			gc.insets = new Insets(0,0,0,2);
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.weightx = 1.0;
			gc.weighty = 0.0;
			gc.gridx = 0;
			gc.gridy = 0;
			gl.setConstraints(iContactE,gc);
			add(iContactE);
			gc.insets = new Insets(0,2,0,0);
			gc.fill = GridBagConstraints.NONE;
			gc.weightx = 0.0;
			gc.gridx = 1;
			gc.gridy = 0;
			gl.setConstraints(iEditB,gc);
			add(iEditB);
		}
		
		/**
		 * When the options have no contact, an empty table is created and stored, so this method
		 * never returns null. A side effect is that even update can add the key.
		 */
		private Hashtable getSenderContact()
		{
			Hashtable c = (Hashtable)iOptions.getOption("SenderContact");
			if(c == null)
			{
				c = new Hashtable();
				iOptions.setOption("SenderContact",c);
			}
			return c;
		}

		private void setSenderContact(Hashtable theContact)
		{
			iOptions.setOption("SenderContact",theContact);
		}

		/**
		 * Builds the display text from the stored person. FirstName "Ann" with FamilyName "Lee"
		 * gives "Ann Lee". FirstName alone gives "Ann " with a trailing space, and FamilyName
		 * alone gives "Lee". If the person is missing, or both names are absent, the text is
		 * cleared.
		 */
		void update()
		{
			Hashtable hashtable = getSenderContact();
			if(hashtable == null)
			{
				iContactE.setText("");
				return;
			}
			Hashtable person = (Hashtable)hashtable.get("Person");
			if(person == null)
			{
				iContactE.setText("");
				return;
			}
			String f = (String)person.get("FirstName");
			String s = (String)person.get("FamilyName");
			if(f == null && s == null)
			{
				iContactE.setText("");
				return;
			}
			StringBuffer sb = new StringBuffer(80);
			if(f != null)
			{
				sb.append(f);
				sb.append(" ");
			}
			if(s != null)
				sb.append(s);
			iContactE.setText(sb.toString());
		}

		void launch()
		{

		}

		/**
		 * Launch the contact editor. 
		 */
		private class PUB_TEditSenderListener implements ActionListener
		{
			/**
			 * Created on the first click and then reused, so the dialog and its listener exist
			 * only once.
			 */
			private PUB_TContactEditor iContactEditor;
			public void actionPerformed(ActionEvent e)
			{
				if(iContactEditor == null)
				{
					// The enclosing JFrame of the button becomes the owner of the dialog and the
					// reference point for positioning it.
					JFrame f = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, iEditB);
					iContactEditor = new PUB_TContactEditor(f);
					iContactEditor.setLocationRelativeTo(f);
					iContactEditor.addActionListener(new SenderEditedAction());
				}
				// The current contact is reloaded from the options on every click, so the dialog
				// reflects any text typed since it was last shown.
				Hashtable c = getSenderContact();
				iContactEditor.setContact(c);
				iContactEditor.update();
				iContactEditor.setVisible(true);
			}
		}

		/**
		 * Stores the typed sender name as first and family name
		 * of the sender contact's person.
		 */
		private class ContactListener implements ActionListener, FocusListener
		{
			/**
			 * Enter in the text field and loss of focus both commit the text.
			 */
			public void actionPerformed(ActionEvent e)
			{
				upd();
			}
		
			public void focusGained(FocusEvent e)
			{
			}
		
			public void focusLost(FocusEvent e)
			{
				upd();
			}
		
			/**
			 * Splits the text at the first space only. "Ann Marie Lee" gives FirstName "Ann" and
			 * FamilyName "Marie Lee". "Ann" gives "Ann" and "". An empty text gives "" for both.
			 * The person table is changed in place inside the stored contact, so setOption is not
			 * called again.
			 */
			private final void upd()
			{
				String txt = iContactE.getText();
				String fName,fam;
				String[] s = txt.split(" ",2);
				fName = s[0];
				fam = "";
				if(s.length>1)
					fam = s[1];
				Hashtable cont = getSenderContact();
				Hashtable pers = (Hashtable)(cont.get("Person"));
				// A missing person entry is created and attached to the contact before the names
				// are written.
				if(pers == null)
				{
					pers = new Hashtable(2);
					cont.put("Person",pers);
				}
				pers.put("FirstName",fName);
				pers.put("FamilyName",fam);
			}
		}

		/**
		 * The edit of the sender has finished: set it as local sender contact.
		 */
		private class SenderEditedAction implements ActionListener
		{
			public void actionPerformed(ActionEvent e)
			{
				// Only the "OK" command replaces the stored contact; any other command leaves the
				// options unchanged. The event source must be the PUB_TContactEditor.
				if(e.getActionCommand().equals("OK"))
				{
					Hashtable c = ((PUB_TContactEditor)e.getSource()).getContact();
					setSenderContact(c);
					// This resolves to PUB_TContactField.update, so only the sender text is
					// refreshed from the new contact, not the outer panel.
					update();
				}
			}
		}
		
	}
}
