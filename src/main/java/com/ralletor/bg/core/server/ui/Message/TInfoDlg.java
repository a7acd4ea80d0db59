/*
 * A modal information dialog with a single button. Its Show entry point translates the text as a
 * key, picks the Frame or Dialog constructor from the parent's type, centres the dialog on screen
 * and shows it.
 */
package com.ralletor.bg.core.server.ui.Message;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

class TInfoDlg extends BG_TAlertDialog {
	
	static void Show (Window pParent, String pTitle, String pText) {
		TInfoDlg lDlg = null;
		// Any parent that is not a Frame, null included, goes through the Dialog cast; the title
		// is used as given.
		if (pParent instanceof Frame) lDlg = new TInfoDlg((Frame)pParent, pTitle, Loc.translate(pText));
		else lDlg = new TInfoDlg((Dialog)pParent, pTitle, Loc.translate(pText));
		
		lDlg.setLocationRelativeTo(null);
		lDlg.setVisible(true);
	}
	
	private TInfoDlg (Frame pF, String pTitle, String pText) {
		super (pF);
		setTitle(pTitle);
		setModal(true);
		Build (pText);
	}
	
	private TInfoDlg (Dialog pF, String pTitle, String pText) {
		super (pF);
		setTitle(pTitle);
		setModal(true);
		Build (pText);
	}
	
	private void Build (String pText) {
		setMessage (pText);
		getYesButton().setVisible(true);
		pack();
	}
}
