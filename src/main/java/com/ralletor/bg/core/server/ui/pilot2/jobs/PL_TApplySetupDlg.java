package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * With this dialog, the operator selects the job whose setup should be applied
 * and what should be copied from it
 */
public class PL_TApplySetupDlg extends BG_TOptionDialog {

	/** Panel to select from which job the setup should be applied */
	private PL_TCopyFromPanel iCopyFromPanel = null;

	/** What should be copied from the selected job **/
	private boolean[] iToCopy;

	/** Job from where to copy **/
	private PL_TJobElement iTemplJob;

	/**
	 * Constructor creates a new PL_TApplySetupDialog, centered on the screen
	 *
	 * @param aOwner
	 *            the owner of the dialog
	 */
	public PL_TApplySetupDlg(Dialog aOwner) {
		super(aOwner, Loc.translate("pilot2.title.applysetup"));
		setModal(true);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		Build(false);
		setLocationRelativeTo(null);
	}

	/**
	 * Constructor creates a new PL_TApplySetupDialog
	 *
	 * @param iOwner
	 *            if not null, the dialog is positioned relative to the owner
	 * @param aNoURL
	 *            if true, no URL is selected
	 */
	public PL_TApplySetupDlg(Dialog iOwner, boolean aNoURL) {
		super(iOwner, Loc.translate("pilot2.title.applysetup"));
		setModal(true);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		Build(aNoURL);

		BGUtilities.setLocationCentered(iOwner, this);
	}

	/**
	 * Constructor creates a new PL_TApplySetupDialog
	 *
	 * @param aOwner
	 *            if not null, the dialog is positioned relative to the owner
	 */
	public PL_TApplySetupDlg(Frame aOwner) {
		super(aOwner, Loc.translate("pilot2.title.applysetup"));
		setModal(true);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		Build(false);

		BGUtilities.setLocationCentered(aOwner, this);
	}

	/**
	 * Sets the iTemplJob var when the user presses Yes
	 */
	public void yes() {
		// Without a job, super.yes() is never reached and iToCopy keeps its earlier value.
		iTemplJob = iCopyFromPanel.GetJob();
		if (iTemplJob == null) {
			Msg.error(this, Loc.translate("pilot2.err.selectjob"));
			return;
		}

		iToCopy = iCopyFromPanel.GetToCopy();

		super.yes();
	}

	/**
	 * Nulls iTemplJob if the cancel button is pressed
	 */
	public void cancel() {
		// Both results are cleared so a caller reading getTemplateJob after cancelling gets null.
		iTemplJob = null;
		iToCopy = null;
		super.cancel();
	}

	/**
	 * Disposes the dlg
	 */
	@Override
	public void dispose() {
		try {
			// Errors while freeing are only printed, so super.dispose() always runs.
			BG_TFree.BGFree(getContentPane());
			iCopyFromPanel = null;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		super.dispose();
	}

	public PL_TJobElement getTemplateJob() {
		return iTemplJob;
	}

	public boolean[] getToCopy() {
		return iToCopy;
	}

	private void Build(boolean aNoURL) {
		// No delete-original checkbox, and the user may choose whether categories are copied.
		iCopyFromPanel = new PL_TCopyFromPanel(false, true);
		// Without a URL the files, tickets, hot folders and folders checkboxes are cleared and
		// disabled.
		iCopyFromPanel.SetURLSelected(!aNoURL);

		JPanel contentPanel = new JPanel(new GridBagLayout());
		GridBagConstraints cGridBag = new GridBagConstraints();
		cGridBag.anchor = GridBagConstraints.NORTHWEST;
		cGridBag.weightx = 1;
		cGridBag.weighty = 1;
		cGridBag.fill = GridBagConstraints.BOTH;
		cGridBag.gridy = 0;
		cGridBag.gridx = 0;
		contentPanel.add(iCopyFromPanel, cGridBag);

		setContent(contentPanel);

		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);

		pack();
	}

}
