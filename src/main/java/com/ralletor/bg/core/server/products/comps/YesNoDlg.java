/*
 * Builds a dialog on BaseDlg with translated Yes and No buttons, each wired to a listener that
 * stores a choice code in iReturnStatus (0 for Yes, 1 for No) and then hides the dialog. The
 * listeners are created lazily and are detached in dispose before the base cleanup runs.
 */
package com.ralletor.bg.core.server.products.comps;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class YesNoDlg extends BaseDlg {
	private ActionListener iYesListener = null;
	private ActionListener iNoListener = null;

	public YesNoDlg( Dialog owner, String title ) {
		super( owner, title, new String[] {Loc.translate("Products.Dialog.Button.Yes"), Loc.translate("Products.Dialog.Button.No")} );
		initialize();
	}

	public YesNoDlg( Frame owner, String title ) {
		super( owner, title, new String[] {Loc.translate("Products.Dialog.Button.Yes"), Loc.translate("Products.Dialog.Button.No")} );
		initialize();
	}

	private void initialize() {
		// Handlers come through the protected getters, so a subclass overriding them supplies its
		// own listeners here, during construction.
		addActionListener( "BUTTON0", getYesListener() );
		addActionListener( "BUTTON1", getNoListener() );
	}

	@Override
	public void dispose() {
		// Removing and nulling each listener means a repeated dispose call skips removal.
		if ( iYesListener != null ) {
			removeActionListener( "BUTTON0", iYesListener );
			iYesListener = null;
		}
		if ( iNoListener != null ) {
			removeActionListener( "BUTTON1", iNoListener );
			iNoListener = null;
		}
		super.dispose();
	}

	protected ActionListener getYesListener() {
		if ( iYesListener == null )
			iYesListener = new YesActionListener();

		return iYesListener;
	}

	protected ActionListener getNoListener() {
		if ( iNoListener == null )
			iNoListener = new NoActionListener();

		return iNoListener;
	}

	protected class YesActionListener implements ActionListener {
		public void actionPerformed( ActionEvent event ) {
			// The dialog is hidden, not disposed, after the choice code is set.
			iReturnStatus = 0;
			setVisible( false );
		}
	}

	protected class NoActionListener implements ActionListener {
		public void actionPerformed( ActionEvent event ) {
			iReturnStatus = 1;
			setVisible( false );
		}
	}
}
