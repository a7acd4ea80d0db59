/*
 * Provides a tab panel whose single button opens a modal dialog for PDF password and permission
 * options kept in a shared APDL_TOptionsModel. The button is enabled only when the model's
 * pdfversion option is 4, 9, 12 or 13. The dialog's controls edit working options with mixed-case
 * names. loadOptions copies the committed lower-case options into them on each dialog update, and
 * saveOptions copies them back only after OK passes validation, while Cancel reloads the committed
 * values. The panel's model listener forwards every model event to the open dialog through
 * iDialogListener, which the dialog constructor sets and mainButtonClicked clears once the modal
 * dialog closes.
 */
package com.ralletor.bg.core.apdlout.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPassWordField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Tab content for password security: it holds only the button that opens SecurityDialog, and it
 * relays model events to that dialog while it is open.
 */
public class APDL_TSecurityPanel extends JPanel
{
	private BG_TButton 						iB_panelButton;	
	private APDL_TOptionsModel				iModel;	
	/**
	 * Listener of the dialog currently open, or null. SecurityDialog's constructor sets it, it is
	 * cleared when mainButtonClicked returns from the modal dialog, and in between it receives
	 * every model event that ModelListener sees.
	 */
	private PropertyChangeListener			iDialogListener;

	/**
	 * Registers ModelListener before building the button, so pdfversion changes adjust the button
	 * from then on. The button's enabled state is first set only when update() or a pdfversion
	 * event runs setMainOptionsEnabled.
	 */
	public APDL_TSecurityPanel(APDL_TOptionsModel anOptionsModel) 
	{		
		super(new BorderLayout(5,5));		
		
		iModel = anOptionsModel;
		iModel.addPropertyChangeListener(new ModelListener());		

		// make component
		iB_panelButton = new BG_TButton(Loc.translate("apdlout.ps.caption.settings"));
		
		iB_panelButton.addActionListener(new ButtonListener());
		
		LayoutOnPanel();		
	}
	
	public static String CaptionForTab()
	{
		return Loc.translate("apdlout.ps.caption.passwordSecurity");
	}
	
	/**
	 * Nests a GridBagLayout panel in the BorderLayout centre and places the button in column 1 of
	 * row 0, filling horizontally with a weight of 1 in both directions.
	 */
	public void LayoutOnPanel() 
	{
		GridBagLayout gbl = new GridBagLayout();
		JPanel panel = new JPanel(gbl);
		add(panel);

		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridwidth  = 2;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
			
		// Layout for General Settings
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 1;
		gbl.setConstraints(iB_panelButton, c);
		panel.add(iB_panelButton);
	}
	
	/**
	 * Builds a new SecurityDialog on each click, so each opening reloads its state from the model
	 * through update().
	 */
	private void mainButtonClicked() {
		Window parentFrame = SwingUtilities.getWindowAncestor(this);
		SecurityDialog somethingDlg = new SecurityDialog(parentFrame, iModel);
		// update() runs before pack so the compatibility and permission choices and the checkbox
		// visibility are settled before the dialog size is computed.
		somethingDlg.update(); // set some variables
		somethingDlg.pack();
		// Centres the dialog on screen, replacing the offset position set in the dialog
		// constructor.
		somethingDlg.setLocationRelativeTo(null);
		
		// The dialog is modal, so this call blocks until OK or Cancel closes it.
		somethingDlg.setVisible(true);				
		// Detaches the closed dialog so that ModelListener stops forwarding events to it.
		iDialogListener = null;
	}	
	
	/**
	 * Public refresh hook; it only re-evaluates whether the button is enabled.
	 */
	public void update() 
	{		
		setMainOptionsEnabled();
	}	
	
	private void setMainOptionsEnabled() 
	{
		// pdfversion must hold a BG_TUInt32 in the model, or this cast throws ClassCastException.
		BG_TUInt32 pdfverOpt = (BG_TUInt32)iModel.getOption("pdfversion");
		int nPDFver = pdfverOpt.intValue();
				
		// For example, pdfversion 9 enables the button and 5 disables it. These four values are
		// the only ones setCompatibilityLevel maps to a compatibility list.
		boolean enableSecurity = (nPDFver == 4) || (nPDFver == 9) || (nPDFver == 12) || (nPDFver == 13);
		iB_panelButton.setEnabled(enableSecurity);
	}

	private class ButtonListener implements ActionListener 
	{
		public void actionPerformed(ActionEvent e) 
		{
			mainButtonClicked();			
		}
	}	
	
	/**
	 * Registered for the panel's lifetime. It keeps the button in step with pdfversion and relays
	 * each event, whatever its name, to the open dialog.
	 */
	private class ModelListener implements PropertyChangeListener 
	{
		public void propertyChange(PropertyChangeEvent e) {
			String name = e.getPropertyName();
			
			if ("pdfversion".equals(name))
				setMainOptionsEnabled();
			
			// This is null between dialogs, so events that arrive with no dialog open go no
			// further.
			if (iDialogListener != null)
				iDialogListener.propertyChange(e);
		}
	}		
	
	/**
	 * Modal dialog whose controls are bound by option name to the shared model. It edits the
	 * mixed-case working options and commits them to the lower-case names on OK.
	 */
	private class SecurityDialog extends BG_TOptionDialog
	{
		private JLabel iL_compatibility;
		private TGC_TComboBox iCoB_compatibility;
		
		private JLabel iL_encryptionLevel;
		/**
		 * Its text follows the selected compatibility level and is set in setCompatibilityLevel.
		 */
		private JLabel iL_encryptionLevelText;
		private TGC_TCheckBox iChB_requirePassword;
		private JLabel iL_documentOpen;
		private TGC_TPassWordField iPW_openPassWord;
		/**
		 * Info-icon note under the open password field; it is enabled together with that field.
		 */
		private JLabel iL_warn;
		
		private TGC_TCheckBox iChB_usePasswordPerm;
		private JLabel iL_PermPassword;
		private TGC_TPassWordField iPW_usePassWordPerm;
		private JLabel iL_printingPerm;
		private TGC_TComboBox iCoB_printingPerm;
		private JLabel iL_changesPerm;
		private TGC_TComboBox iCoB_changesPerm;
		private TGC_TCheckBox iChB_enableCopyingPerm;
		private TGC_TCheckBox iChB_enableTextPerm;
		private TGC_TCheckBox iChB_enablePlainText;
		private JLabel iL_dummy;		
		
		/**
		 * Same model object as the outer iModel, since mainButtonClicked passes that in.
		 * setCompatibilityLevel reads list lookups through the outer reference and everything else
		 * through this one.
		 */
		private APDL_TOptionsModel iModelDlg;
		
		/**
		 * Each v vector holds option values, and the s array beside it holds labels at the same
		 * index. The compatibility suffix is the highest level the list offers: 3, 5, 6 or 7.
		 */
		private Vector<BG_TUInt32> vCompatibility3;
		private String[] sCompatibility3;

		private Vector<BG_TUInt32> vCompatibility5;
		private String[] sCompatibility5;
		
		private Vector<BG_TUInt32> vCompatibility6;
		private String[] sCompatibility6;
		
		private Vector<BG_TUInt32> vCompatibility7;
		private String[] sCompatibility7;
		
		/**
		 * The permission lists with suffix 3 are used when compatibility is below 5, and those
		 * with suffix 5 are used from 5 up.
		 */
		private Vector<BG_TUInt32> vPermChanges3;
		private String[] sPermChanges3;

		private Vector<BG_TUInt32> vPermPrinting3;
		private String[] sPermPrinting3;

		private Vector<BG_TUInt32> vPermChanges5;
		private String[] sPermChanges5;

		private Vector<BG_TUInt32> vPermPrinting5;
		private String[] sPermPrinting5;

		
		public SecurityDialog(Window parentDlg, APDL_TOptionsModel anOptionsModel) 
		{
			super(parentDlg);
			
			setTitle(Loc.translate("apdlout.ps.caption.sec.passwordSecuritySettings"));
			setSize(400, 480);
			setModal(true);
			
			// Offsets the dialog from its default location; mainButtonClicked later re-centres it
			// with setLocationRelativeTo(null).
			Point pp = super.getLocation();
			setLocation(pp.x+150, pp.y+250);			
			
			iModelDlg = anOptionsModel;
			// The open dialog's listener receives the shared model's changes through the panel's listener.
			iDialogListener = new PropertyChangeHandler();
			
			// Must run before the combo boxes are built, since they take these vectors and arrays
			// and would otherwise receive null.
			fillInComboBoxes();

			iL_compatibility = new JLabel(Loc.translate("apdlout.ps.sec.compatibility"));

			// Starts with the one-entry Acrobat 3 list; setCompatibilityLevel at the end of the
			// constructor replaces these choices according to pdfversion.
			iCoB_compatibility = new TGC_TComboBox(iModelDlg, "SecurityCompatibility", vCompatibility3, sCompatibility3);			
			iCoB_compatibility.setAllowPublicParameterSupport(false);
			
			iL_encryptionLevel = new JLabel(Loc.translate("apdlout.ps.sec.encryptionLevel"));
			iL_encryptionLevelText = new JLabel(Loc.translate("apdlout.ps.sec.encryptionLevelHigh"));

			iChB_requirePassword = new TGC_TCheckBox(iModelDlg, Loc.translate("apdlout.ps.sec.requirePassword"), "RequireOpenPassword");
			
			iChB_requirePassword.setAllowPublicParameterSupport(false);
			
			iL_documentOpen = new JLabel(Loc.translate("apdlout.ps.sec.documentOpen"));
			iPW_openPassWord = new TGC_TPassWordField(iModelDlg, "OpenPassword"); 
			iPW_openPassWord.setAllowPublicParameterSupport(false);
			
			iL_warn = new JLabel(Loc.translate("apdlout.ps.sec.passwordIsRequired"),
                    new BG_TImageIcon("get_info_small"), SwingConstants.LEFT);			
					
			
			iChB_usePasswordPerm = new TGC_TCheckBox(iModelDlg, Loc.translate("apdlout.ps.sec.UsePasswordToRestrict"), "UsePasswordPermissions");           
            iChB_usePasswordPerm.setAllowPublicParameterSupport(false);			
            iL_PermPassword = new JLabel(Loc.translate("apdlout.ps.sec.PermissionsPassword"));

            iPW_usePassWordPerm = new TGC_TPassWordField(iModelDlg, "PermissionsPassword"); 
			iPW_usePassWordPerm.setAllowPublicParameterSupport(false);
            
            iL_printingPerm = new JLabel(Loc.translate("apdlout.ps.sec.PrintingAllowed"));
			// The permission combos start with the three-entry lists; setCompatibilityLevel
			// switches them to the two-entry lists when compatibility is below 5.
			iCoB_printingPerm = new TGC_TComboBox(iModelDlg, "PermissionsPrinting", vPermPrinting5, sPermPrinting5);			
			iCoB_printingPerm.setAllowPublicParameterSupport(false);

			iL_changesPerm = new JLabel(Loc.translate("apdlout.ps.sec.ChangesAllowed"));
			iCoB_changesPerm = new TGC_TComboBox(iModelDlg, "PermissionsChanges", vPermChanges5, sPermChanges5);
			iCoB_changesPerm.setAllowPublicParameterSupport(false);

            iChB_enableCopyingPerm = new TGC_TCheckBox(iModelDlg, Loc.translate("apdlout.ps.sec.EnableCopyingContent"), "PermissionsEnableCopying");
            iChB_enableCopyingPerm.setAllowPublicParameterSupport(false);
            iChB_enableTextPerm = new TGC_TCheckBox(iModelDlg, Loc.translate("apdlout.ps.sec.EnableTextAccess"), "PermissionsEnableText");
            iChB_enableTextPerm.setAllowPublicParameterSupport(false);
            iChB_enablePlainText = new TGC_TCheckBox(iModelDlg, Loc.translate("apdlout.ps.sec.EnablePlainText"), "PermissionsPlainText");
            iChB_enablePlainText.setAllowPublicParameterSupport(false);
			
			// Fixes the password fields at 100 pixels wide while keeping their natural height.
			Dimension dim = iPW_openPassWord.getPreferredSize();
			dim.setSize(100, dim.getHeight());
			iPW_openPassWord.setPreferredSize(dim);
			
			dim = iPW_usePassWordPerm.getPreferredSize();
			dim.setSize(100, dim.getHeight());
			iPW_usePassWordPerm.setPreferredSize(dim);
			
			dim = iCoB_printingPerm.getPreferredSize();
			dim.setSize(150, dim.getHeight());
			iCoB_printingPerm.setPreferredSize(dim);
			
			// Reuses the 150-pixel Dimension from the printing combo, so both permission combos
			// get the same size.
			iCoB_changesPerm.setPreferredSize(dim);
			
			// Blank spacer that fills column 2 beside the permissions password field.
			iL_dummy = new JLabel("       ");
			
			// Chooses the lists for the current pdfversion and SecurityCompatibility before the
			// controls are laid out.
			setCompatibilityLevel();
			LayoutOnDlgPanel();
		}
		
		/**
		 * Builds the lookup tables once per dialog, and each compatibility list adds one higher
		 * level: vCompatibility6 holds 3, 5 and 6. The printing and changes lists hold 0 and 2 at
		 * the lower level and 0, 1 and 2 at the higher one. A stored 2 therefore sits at index 1
		 * in one list and at index 2 in the other.
		 */
		private void fillInComboBoxes()
		{			
			vCompatibility7 = new Vector<BG_TUInt32>(4);
			vCompatibility7.addElement(new BG_TUInt32(3));			
			vCompatibility7.addElement(new BG_TUInt32(5));			
			vCompatibility7.addElement(new BG_TUInt32(6));			
			vCompatibility7.addElement(new BG_TUInt32(7));			
			
			sCompatibility7 = new String[4];
			sCompatibility7[0] = new String(Loc.translate("apdlout.ps.caption.sec.Acro3Later"))+" ";
			sCompatibility7[1] = new String(Loc.translate("apdlout.ps.caption.sec.Acro5Later"))+" ";
			sCompatibility7[2] = new String(Loc.translate("apdlout.ps.caption.sec.Acro6Later"))+" ";
			sCompatibility7[3] = new String(Loc.translate("apdlout.ps.caption.sec.Acro7Later"))+"     ";
			
			vCompatibility6 = new Vector<BG_TUInt32>(3);
			vCompatibility6.addElement(new BG_TUInt32(3));			
			vCompatibility6.addElement(new BG_TUInt32(5));			
			vCompatibility6.addElement(new BG_TUInt32(6));
			
			sCompatibility6 = new String[3];
			sCompatibility6[0] = new String(Loc.translate("apdlout.ps.caption.sec.Acro3Later"))+" ";
			sCompatibility6[1] = new String(Loc.translate("apdlout.ps.caption.sec.Acro5Later"))+" ";
			sCompatibility6[2] = new String(Loc.translate("apdlout.ps.caption.sec.Acro6Later"))+"     ";
			
			vCompatibility5 = new Vector<BG_TUInt32>(2);
			vCompatibility5.addElement(new BG_TUInt32(3));			
			vCompatibility5.addElement(new BG_TUInt32(5));			
			
			sCompatibility5 = new String[2];
			sCompatibility5[0] = new String(Loc.translate("apdlout.ps.caption.sec.Acro3Later"))+" ";
			sCompatibility5[1] = new String(Loc.translate("apdlout.ps.caption.sec.Acro5Later"))+"     ";
			
			vCompatibility3 = new Vector<BG_TUInt32>(1);
			vCompatibility3.addElement(new BG_TUInt32(3));			
			
			sCompatibility3 = new String[1];
			sCompatibility3[0] = new String(Loc.translate("apdlout.ps.caption.sec.Acro3Later"))+"     ";

			vPermPrinting3 = new Vector<BG_TUInt32>(2);
			vPermPrinting3.addElement(new BG_TUInt32(0));
			vPermPrinting3.addElement(new BG_TUInt32(2));
			
			sPermPrinting3 = new String[2];
			sPermPrinting3[0] = Loc.translate("apdlout.ps.sec.None");
			sPermPrinting3[1] = Loc.translate("apdlout.ps.sec.HighResolution");
			
			vPermPrinting5 = new Vector<BG_TUInt32>(3);
			vPermPrinting5.addElement(new BG_TUInt32(0));
			vPermPrinting5.addElement(new BG_TUInt32(1));
			vPermPrinting5.addElement(new BG_TUInt32(2));
			
			sPermPrinting5 = new String[3];
			sPermPrinting5[0] = Loc.translate("apdlout.ps.sec.None");
			sPermPrinting5[1] = Loc.translate("apdlout.ps.sec.LowResolution150dpi");
			sPermPrinting5[2] = Loc.translate("apdlout.ps.sec.HighResolution");
			
			vPermChanges3 = new Vector<BG_TUInt32>(2);
			vPermChanges3.addElement(new BG_TUInt32(0));
			vPermChanges3.addElement(new BG_TUInt32(2));
			
			sPermChanges3 = new String[2];
			sPermChanges3[0] = Loc.translate("apdlout.ps.sec.None");
			sPermChanges3[1] = Loc.translate("apdlout.ps.sec.AnyExceptExtractingPages");
			
			vPermChanges5 = new Vector<BG_TUInt32>(3);
			vPermChanges5.addElement(new BG_TUInt32(0));
			vPermChanges5.addElement(new BG_TUInt32(1));
			vPermChanges5.addElement(new BG_TUInt32(2));
			
			sPermChanges5 = new String[3];
			sPermChanges5[0] = Loc.translate("apdlout.ps.sec.None");
			sPermChanges5[1] = Loc.translate("apdlout.ps.sec.InsertingDeletingRotatingPages");
			sPermChanges5[2] = Loc.translate("apdlout.ps.sec.AnyExceptExtractingPages");
		}
		
		/**
		 * Stacks three sub-panels in one column of the content panel: compatibility, open password
		 * and the titled permissions box. It then adds two filler panels. One GridBagLayout serves
		 * every panel; setConstraints stores a copy of c for each component, so c can be changed
		 * between calls.
		 */
		private void LayoutOnDlgPanel()
		{
			GridBagLayout gbl = new GridBagLayout();
			JPanel panel = new JPanel(gbl);

			GridBagConstraints c = new GridBagConstraints();
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.gridwidth  = 1;
			c.gridheight = 1;
			c.fill = GridBagConstraints.NONE; 
			c.anchor = GridBagConstraints.WEST;
			
			JPanel socopanel = new JPanel(gbl);			
			// Layout labels for compatibility and encryption level
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.NONE;
			// Insets stay in c until they are reassigned, so later components inherit these values
			// unless reset.
			c.insets = new Insets(5, 5, 3, 3);
			gbl.setConstraints(iL_compatibility, c);	
			socopanel.add (iL_compatibility);
			
			c.gridx = 1;
			c.gridy = 0;
			c.gridwidth = 2;
			gbl.setConstraints(iCoB_compatibility, c);	
			socopanel.add (iCoB_compatibility);
			
			c.gridx = 0;
			c.gridy = 1;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.NONE;
			gbl.setConstraints(iL_encryptionLevel, c);	
			socopanel.add (iL_encryptionLevel);
			
			c.gridx = 1;
			c.gridy = 1;
			c.gridwidth = 2;
			c.fill = GridBagConstraints.NONE;
			gbl.setConstraints(iL_encryptionLevelText, c);	
			socopanel.add (iL_encryptionLevelText);
				
			JPanel docopanel = new JPanel(gbl);
			
			// Layout checkbox and edit for password required
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 3;
			c.fill = GridBagConstraints.HORIZONTAL;
			gbl.setConstraints(iChB_requirePassword, c);	
			docopanel.add (iChB_requirePassword);
			
			c.gridx = 0;
			c.gridy = 1;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.NONE;
			// A left inset of 30 indents rows that depend on the checkbox above them.
			c.insets = new Insets(5, 30, 3, 3);
			gbl.setConstraints(iL_documentOpen, c);	
			docopanel.add (iL_documentOpen);
			
			c.gridx = 1;
			c.gridy = 1;
			c.gridwidth = 2;
			c.insets = new Insets(5, 5, 3, 3);
			gbl.setConstraints(iPW_openPassWord, c);	
			docopanel.add (iPW_openPassWord);
			
			c.gridx = 0;
			c.gridy = 2;
			c.gridwidth = 3;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 30, 3, 3);
			gbl.setConstraints(iL_warn, c);	
			docopanel.add (iL_warn);
			
			// Layout for all 'Permissions' box
			JPanel permpanel = new JPanel(gbl);
			TitledBorder tb = BorderFactory.createTitledBorder(Loc.translate("apdlout.ps.sec.Permissions"));
			permpanel.setBorder(tb);

			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth  = 3;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 5, 3, 3);
			gbl.setConstraints(iChB_usePasswordPerm, c);	
			permpanel.add (iChB_usePasswordPerm);
			
			c.gridx = 0;
			c.gridy = 1;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, 30, 3, 3);
			gbl.setConstraints(iL_PermPassword, c);	
			permpanel.add (iL_PermPassword);
			
			c.gridx = 1;
			c.gridy = 1;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 5, 3, 3);
			gbl.setConstraints(iPW_usePassWordPerm, c);	
			permpanel.add (iPW_usePassWordPerm);
			
			c.gridx = 2;
			c.gridy = 1;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 5, 3, 3);
			gbl.setConstraints(iL_dummy, c);	
			permpanel.add (iL_dummy);
			
			c.gridx = 0;
			c.gridy = 2;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, 30, 3, 3);
			gbl.setConstraints(iL_printingPerm, c);	
			permpanel.add (iL_printingPerm);
			
			c.gridx = 1;
			c.gridy = 2;
			c.gridwidth = 2;			
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 5, 3, 3);
			gbl.setConstraints(iCoB_printingPerm, c);	
			permpanel.add (iCoB_printingPerm);
			
			c.gridx = 0;
			c.gridy = 3;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, 30, 3, 3);
			gbl.setConstraints(iL_changesPerm, c);	
			permpanel.add (iL_changesPerm);
			
			c.gridx = 1;
			c.gridy = 3;
			c.gridwidth = 2;			
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 5, 3, 3);
			gbl.setConstraints(iCoB_changesPerm, c);	
			permpanel.add (iCoB_changesPerm);
			
			c.gridx = 0;
			c.gridy = 4;
			c.gridwidth = 3;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 5, 3, 3);
			gbl.setConstraints(iChB_enableCopyingPerm, c);	
			permpanel.add (iChB_enableCopyingPerm);
			
			c.gridx = 0;
			c.gridy = 5;
			c.gridwidth = 3;
			c.fill = GridBagConstraints.HORIZONTAL;
			gbl.setConstraints(iChB_enableTextPerm, c);	
			permpanel.add (iChB_enableTextPerm);
			
			c.gridx = 0;
			c.gridy = 6;
			c.gridwidth = 3;
			c.fill = GridBagConstraints.HORIZONTAL;
			gbl.setConstraints(iChB_enablePlainText, c);	
			permpanel.add (iChB_enablePlainText);
			
			// Forces the permissions box to 420 pixels wide, keeping the height its contents need.
			Dimension dim = permpanel.getPreferredSize();
			dim.setSize(420, dim.getHeight());
			permpanel.setPreferredSize(dim);
			
			// Layout for main dialog panel
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.insets = new Insets(5, 5, 3, 3);
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			gbl.setConstraints(socopanel, c);	
			panel.add (socopanel);
			
			c.gridx = 0;
			c.gridy = 1;
			c.gridwidth = 1;
			gbl.setConstraints(docopanel, c);	
			panel.add (docopanel);
			
			c.gridx = 0;
			c.gridy = 2;
			c.gridwidth = 1;
			gbl.setConstraints(permpanel, c);	
			panel.add (permpanel);	
			
			// Filler at row 10 with weighty 1000 takes nearly all extra vertical space, which
			// keeps the three sub-panels at the top.
			JPanel p1 = new JPanel(gbl);
			c.gridx = 0;
			c.gridy = 10;
			c.gridwidth = 1;
			c.weightx = 1.0;
			c.weighty = 1000;
			c.anchor = GridBagConstraints.WEST;
			gbl.setConstraints(p1, c);	
			panel.add (p1);
        
			// Filler at column 4 with weightx 1000 takes the extra horizontal space, so the
			// content column stays at the left.
			p1 = new JPanel(gbl);
			c.gridx = 4;
			c.gridy = 0;
			c.gridwidth = 1;
			c.weightx = 1000;
			c.weighty = 1.0;
			gbl.setConstraints(p1, c);	
			panel.add (p1);		
			
			setContent(panel);
			
			// Shows OK and Cancel, whose actions are the yes() and cancel() overrides below.
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
		}

		/**
		 * The order matters here. loadOptions must first copy the committed values into the
		 * working options that setOptionsEnabled and setCompatibilityLevel read. updateCtrls runs
		 * last so that each control shows the reloaded values.
		 */
		public void update() 
		{		
			loadOptions();
			setOptionsEnabled();		
			setCompatibilityLevel();
			updateCtrls();
		}
		
		/**
		 * Asks each bound control to refresh from the model; the plain labels are not bound and
		 * are left alone.
		 */
		private void updateCtrls()
		{
			iCoB_compatibility.update();
			iChB_requirePassword.update();
			iPW_openPassWord.update();
			iChB_usePasswordPerm.update();
			iPW_usePassWordPerm.update();
			iCoB_printingPerm.update();
			iCoB_changesPerm.update();
			iChB_enableCopyingPerm.update();
			iChB_enableTextPerm.update();
			iChB_enablePlainText.update();
		}
		
		/**
		 * Enabling follows two working checkbox options. RequireOpenPassword governs the
		 * open-password row and its note. UsePasswordPermissions governs everything in the
		 * permissions box except its own checkbox.
		 */
		private void setOptionsEnabled() 
		{
			// Both options read here must hold a Boolean, or the cast fails.
			boolean enablePassword = (Boolean)iModelDlg.getOption("RequireOpenPassword");
			
			iL_encryptionLevel.setEnabled(true);
			iL_encryptionLevelText.setEnabled(true);
			iChB_requirePassword.setEnabled(true);
			
			iL_documentOpen.setEnabled(enablePassword);
			iPW_openPassWord.setEnabled(enablePassword);
			iL_warn.setEnabled(enablePassword);
			
			enablePassword = (Boolean)iModelDlg.getOption("UsePasswordPermissions");
			
			iL_PermPassword.setEnabled(enablePassword);
			iPW_usePassWordPerm.setEnabled(enablePassword);
			iL_printingPerm.setEnabled(enablePassword);
			iCoB_printingPerm.setEnabled(enablePassword);
			iL_changesPerm.setEnabled(enablePassword);
			iCoB_changesPerm.setEnabled(enablePassword);
			iChB_enableCopyingPerm.setEnabled(enablePassword);
			iChB_enableTextPerm.setEnabled(enablePassword);
			iChB_enablePlainText.setEnabled(enablePassword);
		}
		
		/**
		 * Chooses the compatibility list from pdfversion. It then derives the encryption text,
		 * checkbox visibility and permission lists from the working SecurityCompatibility value.
		 */
		private void setCompatibilityLevel()
		{
			int nPDFver = ((BG_TUInt32)iModelDlg.getOption("pdfversion")).intValue();
			int nCompatibility = 0;
			int nComboIndex = 0;
			// Mapping: 4 gives 4, 9 gives 5, and 12 and 13 give 6. Any other version stays at 0,
			// which matches no branch below and leaves the current compatibility choices in place.
			if( nPDFver == 4 ) nCompatibility = 4;
			else if( nPDFver == 9 ) nCompatibility = 5;
			else if( nPDFver == 12 ) nCompatibility = 6;
			else if( nPDFver == 13 ) nCompatibility = 6;
			
			if( nCompatibility == 7 )
			{
				nComboIndex = vCompatibility7.indexOf(APDL_TSecurityPanel.this.iModel.getOption("SecurityCompatibility"));
				if (nComboIndex < 0)
					nComboIndex = 1;
				
				iCoB_compatibility.SetChoices(vCompatibility7, sCompatibility7, nComboIndex);
			}
			else if( nCompatibility == 6 )
			{
				// indexOf compares with equals, and a stored value missing from the list selects
				// index 1, which is value 5. For example, a stored 6 with pdfversion 12 selects
				// index 2.
				nComboIndex = vCompatibility6.indexOf(APDL_TSecurityPanel.this.iModel.getOption("SecurityCompatibility"));
				if (nComboIndex < 0)
					nComboIndex = 1;
				
				iCoB_compatibility.SetChoices(vCompatibility6, sCompatibility6, nComboIndex);
			}
			else if( nCompatibility == 5 )
			{
				nComboIndex = vCompatibility5.indexOf(APDL_TSecurityPanel.this.iModel.getOption("SecurityCompatibility"));
				if (nComboIndex < 0)
					nComboIndex = 1;
				
				iCoB_compatibility.SetChoices(vCompatibility5, sCompatibility5, nComboIndex);
			}
			else if( nCompatibility == 3 || nCompatibility == 4 )
			{
				// Level 4 shares the one-entry list, and a missing value falls back to index 0,
				// its only entry.
				nComboIndex = vCompatibility3.indexOf(APDL_TSecurityPanel.this.iModel.getOption("SecurityCompatibility"));
				if (nComboIndex < 0)
					nComboIndex = 0;
				
				iCoB_compatibility.SetChoices(vCompatibility3, sCompatibility3, nComboIndex);
			}

			// Values other than 3, 5, 6 and 7 leave the encryption label text unchanged.
			int comp = ((BG_TUInt32)iModelDlg.getOption("SecurityCompatibility")).intValue();
			if ( comp == 3)
				iL_encryptionLevelText.setText(Loc.translate("apdlout.ps.sec.encryptionLevelLow"));
			else if ( comp == 5)
				iL_encryptionLevelText.setText(Loc.translate("apdlout.ps.sec.encryptionLevelHigh"));
			else if ( comp == 6)
				iL_encryptionLevelText.setText(Loc.translate("apdlout.ps.sec.encryptionLevelHigh"));
			else if ( comp == 7)
				iL_encryptionLevelText.setText(Loc.translate("apdlout.ps.sec.encryptionLevelHighAES"));
			
			// Text access appears from compatibility 5 and plain text from 6; at 5 the first is
			// shown and the second hidden.
			iChB_enableTextPerm.setVisible( comp >= 5 );
			iChB_enablePlainText.setVisible( comp >= 6 );
			
			int nChanges = 0;
			int nPrinting = 0;
			// Value 1 exists only in the three-entry lists. So below level 5 a stored 1 is not
			// found and index 0, None, is selected. A stored 2 maps to index 2 here but to index 1
			// in the lower lists.
			if( comp >= 5 ) 
			{
				nComboIndex = vPermChanges5.indexOf(APDL_TSecurityPanel.this.iModel.getOption("PermissionsChanges"));
				nChanges = (nComboIndex < 0)? 0 : nComboIndex;
				nComboIndex = vPermPrinting5.indexOf(APDL_TSecurityPanel.this.iModel.getOption("PermissionsPrinting"));
				nPrinting = (nComboIndex < 0)? 0 : nComboIndex;
				
				iCoB_changesPerm.SetChoices(vPermChanges5, sPermChanges5, nChanges);
				iCoB_printingPerm.SetChoices(vPermPrinting5, sPermPrinting5, nPrinting);				
			}
			else 
			{
				nComboIndex = vPermChanges3.indexOf(APDL_TSecurityPanel.this.iModel.getOption("PermissionsChanges"));
				nChanges = (nComboIndex < 0)? 0 : nComboIndex;
				nComboIndex = vPermPrinting3.indexOf(APDL_TSecurityPanel.this.iModel.getOption("PermissionsPrinting"));
				nPrinting = (nComboIndex < 0)? 0 : nComboIndex;
				
				iCoB_changesPerm.SetChoices(vPermChanges3, sPermChanges3, nChanges);
				iCoB_printingPerm.SetChoices(vPermPrinting3, sPermPrinting3, nPrinting);
			}
		}
		
		/**
		 * Check all the dialog settings.
		 * @return true if all's well, or false if there are any problems to be notified on.
		 */
		private boolean saveDlgOptions()
		{
			// Checks run in order and stop at the first failure, each with its own warning: an
			// empty open password when one is required, an empty permissions password when one is
			// used, then both passwords being equal.
			boolean bOpenPW = (Boolean)iModelDlg.getOption("RequireOpenPassword");
			if(bOpenPW)
			{
				String pw = new String((String)iModelDlg.getOption("OpenPassword"));
				if(pw.length() < 1)
				{
					Msg.warning(this, Loc.translate("apdlout.ps.sec.needPassword"));
					return false;
				}
			}
			boolean bPrintChgPW = (Boolean)iModelDlg.getOption("UsePasswordPermissions");
			if(bPrintChgPW)
			{
				String pw = new String((String)iModelDlg.getOption("PermissionsPassword"));
				if(pw.length() < 1)
				{
					Msg.warning(this, Loc.translate("apdlout.ps.sec.needUsePassword"));
					return false;
				}
				// Equality is tested only when an open password is required and non-empty.
				// Identical texts fail; when no open password is required, any permissions
				// password passes.
				if(bOpenPW)
				{
					String pw2 = new String((String)iModelDlg.getOption("OpenPassword"));
					if(pw2.length() > 0)
					{
						if(pw.equals(pw2))
						{
							Msg.warning(this, Loc.translate("apdlout.ps.sec.samePasswords"));
							return false;
						}
					}
				}
			}
			return true;
		}
		
		/**
		 * Copies each working option to its lower-case committed name; only yes() calls this,
		 * after validation. An exception is printed, and the copies after the failing line are
		 * skipped.
		 */
		private void saveOptions()
		{
			try
			{
				iModelDlg.setOption("securitycompatibility", iModelDlg.getOption("SecurityCompatibility"));
				iModelDlg.setOption("requireopenpassword", iModelDlg.getOption("RequireOpenPassword"));
				iModelDlg.setOption("openpassword", iModelDlg.getOption("OpenPassword"));
				iModelDlg.setOption("usepasswordpermissions", iModelDlg.getOption("UsePasswordPermissions"));
				iModelDlg.setOption("permissionspassword", iModelDlg.getOption("PermissionsPassword"));			
				iModelDlg.setOption("permissionsprinting", iModelDlg.getOption("PermissionsPrinting"));
				iModelDlg.setOption("permissionschanges", iModelDlg.getOption("PermissionsChanges"));
				iModelDlg.setOption("permissionsenablecopying", iModelDlg.getOption("PermissionsEnableCopying"));
				iModelDlg.setOption("permissionsenabletext", iModelDlg.getOption("PermissionsEnableText"));
				iModelDlg.setOption("permissionsplaintext", iModelDlg.getOption("PermissionsPlainText"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Reverse of saveOptions: it overwrites the working options with the committed ones, which
		 * discards edits made since the last OK.
		 */
		private void loadOptions()
		{
			try
			{
				iModelDlg.setOption("SecurityCompatibility", iModelDlg.getOption("securitycompatibility"));
				iModelDlg.setOption("RequireOpenPassword", iModelDlg.getOption("requireopenpassword"));
				iModelDlg.setOption("OpenPassword", iModelDlg.getOption("openpassword"));
				iModelDlg.setOption("UsePasswordPermissions", iModelDlg.getOption("usepasswordpermissions"));
				iModelDlg.setOption("PermissionsPassword", iModelDlg.getOption("permissionspassword"));			
				iModelDlg.setOption("PermissionsPrinting", iModelDlg.getOption("permissionsprinting"));
				iModelDlg.setOption("PermissionsChanges", iModelDlg.getOption("permissionschanges"));
				iModelDlg.setOption("PermissionsEnableCopying", iModelDlg.getOption("permissionsenablecopying"));
				iModelDlg.setOption("PermissionsEnableText", iModelDlg.getOption("permissionsenabletext"));
				iModelDlg.setOption("PermissionsPlainText", iModelDlg.getOption("permissionsplaintext"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Runs when pdfversion changes while the dialog is open. It compares the committed
		 * securitycompatibility, not the working value, with the limit the new version allows,
		 * using the same mapping as setCompatibilityLevel. A committed 6 with pdfversion 9, limit
		 * 5, warns. An unmapped version gives limit 0, so any positive level warns; no option is
		 * changed.
		 */
		private void checkCompatibilityLevel()
		{
			boolean isChanged = false;
			int nPDFver = ((BG_TUInt32)iModelDlg.getOption("pdfversion")).intValue();
			int compatibility = ((BG_TUInt32)iModelDlg.getOption("securitycompatibility")).intValue();
			int nComp = 0;
			if( nPDFver == 4 ) nComp = 4;
			else if( nPDFver == 9 ) nComp = 5;
			else if( nPDFver == 12 ) nComp = 6;
			else if( nPDFver == 13 ) nComp = 6;
						
			if (compatibility > nComp)
				isChanged = true;
			if (isChanged)
				Msg.warning(this, Loc.translate("apdlout.ps.sec.checkpdfversion"));
		}		
		
		/**
		 * Receives model events through the panel's ModelListener while this dialog is held in
		 * iDialogListener. Exceptions are printed, not propagated.
		 */
		private class PropertyChangeHandler implements PropertyChangeListener
		{
			public void propertyChange (PropertyChangeEvent e)
			{
				String name = e.getPropertyName();
	
				try
				{
					if (name.equals("RequireOpenPassword"))
					{
						setOptionsEnabled();
					}
					
					// A compatibility change rebuilds the permission lists and updates the
					// encryption text and checkbox visibility.
					if (name.equals("SecurityCompatibility"))
					{
						setCompatibilityLevel();
					}
						
					if (name.equals("UsePasswordPermissions"))
					{
						setOptionsEnabled();
					}
					
					if (name.equals("pdfversion"))
					{
						checkCompatibilityLevel();
					}
				}
				catch (Exception fatal)
				{
					fatal.printStackTrace();
				}
			}
		}		
		
		@Override
        public void yes()
		{
			BG_TSwingUtilities.commitWindow(this);
			// If validation fails, the dialog stays open with the user's entries. Only on success
			// are the working values committed and control handed to super.yes().
			if(saveDlgOptions())
			{
				saveOptions();
				super.yes();
			}
		}
		
		@Override
        public void cancel()
		{
			// Reloads the committed options so that values edited in the dialog are discarded
			// before super.cancel() runs.
			update();
			super.cancel();
		}		
	}
}
