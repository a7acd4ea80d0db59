package com.ralletor.bg.core.server.products.comps;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog with one OK button and a label showing the message.
 */
public class MessageDlg extends BaseDlg {

	/** A listener for the OK button */
	private ActionListener iOkListener = null;
	
	/** A label used to display the message */
	private JLabel iMsgLabel;


	/**
	 * The {@link MessageDlg} constructor
	 * 
	 * @param parentDlg The parent dialog
	 * @param dlgTitle The message dialog title
	 * @param msg The message to display
	 */
	public MessageDlg(Dialog parentDlg, String dlgTitle, String msg) {
		// OK is the only button, wired in initialize under "BUTTON0".
		super(parentDlg, dlgTitle, new String[]{Loc.translate("Products.Dialog.Button.Ok")});
		// initialize must run before initValues, because initValues writes to the label that
		// initialize creates.
		initialize();
		initValues(msg);
	}
	
	/**
	 * The {@link MessageDlg} constructor
	 * 
	 * @param parentFrm The parent frame
	 * @param dlgTitle The message dialog title
	 * @param msg The message to display
	 */
	public MessageDlg(Frame parentFrm, String dlgTitle, String msg) {
		super(parentFrm, dlgTitle, new String[]{Loc.translate("Products.Dialog.Button.Ok")});
		initialize();
		initValues(msg);
	}
	
	/**
	 * Initializes the UI
	 */
	private void initialize() {
		
		// create the dialog
		JPanel dlgPnl = new JPanel(new GridBagLayout());		
		iMsgLabel = new JLabel();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets (3,3,3,3);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = GridBagConstraints.REMAINDER;		
		dlgPnl.add(iMsgLabel, gbc);		
		setContent(dlgPnl);
		
		// The listener is created once and kept, so dispose can remove the same instance.
		addActionListener("BUTTON0", getOkListener());
	}
	
	/**
	 * Fills the content of the dialog with the passed values
	 * 
	 * @param msg The message to be displayed
	 */
	private void initValues(String msg) {
		// set the fields
		iMsgLabel.setText(msg);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void dispose() {
		// Clearing the field makes a second dispose skip the removal. The listener goes before the
		// superclass disposes.
		if (iOkListener != null) {
			removeActionListener("BUTTON0", iOkListener);
			iOkListener = null;
		}
		super.dispose();
	}
	
	/**
	 * Creates <code>ActionListener</code> for OK button.
	 * Override if you want your own listener.
	 *
	 * @return An ActionListener for ok button.
	 */
	protected ActionListener createOkListener() {
		// Subclasses can return their own listener here; getOkListener calls this only once per
		// dialog.
		return new OkActionListener();
	}
	
	/**
	 * @return the <code>ActionListener</code> for OK button
	 */
	private ActionListener getOkListener() {
		if (iOkListener == null) {
			iOkListener = createOkListener();
		}
		return iOkListener;
	}
	
	protected class OkActionListener implements ActionListener {
		
		/**
		 * {@inheritDoc}
		 */
		public void actionPerformed(ActionEvent actEvt) {
			  // Status 0 marks OK. The dialog is only hidden, so the caller can still read the
			  // status.
			  iReturnStatus = 0;
			  setVisible(false);		
		}
		
	}		
	
}
