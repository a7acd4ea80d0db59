package com.ralletor.bg.core.server.products.comps;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Dialog with OK and Cancel buttons. The return status is 0 after OK and 1 after Cancel.
 */
public class OkCancelDlg extends BaseDlg {

	/** A listener for the OK button */
	private ActionListener iOkListener = null;
	
	/** A listener for the Cancel button */
	private ActionListener iCancelListener = null;
	
	/**
	 * The {@link OkCancelDlg} constructor
	 * 
	 * @param parentDlg The parent dialog
	 * @param dlgTitle The message dialog title
	 */
	public OkCancelDlg(Dialog parentDlg, String dlgTitle) {
		// The button order fixes the indexes: OK is 0 and Cancel is 1. This matches
		// "BUTTON0"/"BUTTON1" and iButtons[0]/[1].
		super(parentDlg, dlgTitle, new String[]{Loc.translate("Products.Dialog.Button.Ok"),
												Loc.translate("Products.Dialog.Button.Cancel")});
		initialize();
	}
	
	/**
	 * The {@link OkCancelDlg} constructor
	 * 
	 * @param parentFrm The parent frame
	 * @param dlgTitle The message dialog title
	 */
	public OkCancelDlg(Frame parentFrm, String dlgTitle) {
		super(parentFrm, dlgTitle, new String[]{Loc.translate("Products.Dialog.Button.Ok"),
												Loc.translate("Products.Dialog.Button.Cancel")});
		initialize();
	}
	
	/**
	 * Initializes the UI
	 */
	private void initialize() {	
		// Both listeners are created once and cached, so dispose removes the very instances added
		// here.
		addActionListener("BUTTON0", getOkListener());
		addActionListener("BUTTON1", getCancelListener());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void dispose() {
		// Each listener is removed only if it was created. Clearing the fields makes a repeated
		// dispose skip the removal.
		if (iOkListener != null) {
			removeActionListener("BUTTON0", iOkListener);
			iOkListener = null;
		}
		if (iCancelListener != null) {
			removeActionListener("BUTTON1", iCancelListener);
			iCancelListener = null;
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
		return new OkActionListener();
	}
	
	/**
	 * @return the <code>ActionListener</code> for OK button
	 */
	private ActionListener getOkListener() {
		// Lazy creation lets an override of createOkListener supply the listener.
		if (iOkListener == null) {
			iOkListener = createOkListener();
		}
		return iOkListener;
	}
	
	/**
	 * Creates <code>ActionListener</code> for Cancel button.
	 * Override if you want your own listener.
	 *
	 * @return An ActionListener for cancel button.
	 */
	protected ActionListener createCancelListener() {
		return new CancelActionListener();
	}
	
	/**
	 * @return the <code>ActionListener</code> for Cancel button
	 */
	private ActionListener getCancelListener() {
		if (iCancelListener == null) {
			iCancelListener = createCancelListener();
		}
		return iCancelListener;
	}
	
	/**
	 * Set enabled states for the OK and Cancel buttons
	 * @param okState The OK button enabled state
	 * @param cancelState the Cancel button enabled state
	 */
	protected void setBtnEnabled(boolean okState, boolean cancelState) {
		
		// A button is touched only when its state differs from the requested one.
		if (iButtons[0].isEnabled() != okState) {
			iButtons[0].setEnabled(okState);
		}
		
		if (iButtons[1].isEnabled() != cancelState) {
			iButtons[1].setEnabled(cancelState);
		}
		
	}
	
	protected class OkActionListener implements ActionListener {
		
		/**
		 * {@inheritDoc}
		 */
		public void actionPerformed(ActionEvent actEvt) {
			  iReturnStatus = 0;
			  setVisible(false);		
		}
		
	}
	
	protected class CancelActionListener implements ActionListener {
		
		/**
		 * {@inheritDoc}
		 */
		public void actionPerformed(ActionEvent actEvt) {
			  // Status 1 marks Cancel. The dialog is only hidden, so the status stays readable.
			  iReturnStatus = 1;
			  setVisible(false);		
		}
		
	}
	
}
