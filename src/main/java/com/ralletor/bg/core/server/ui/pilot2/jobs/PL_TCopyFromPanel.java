package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Select the "Copy from job" and what to copy
 */
public class PL_TCopyFromPanel extends BG_TPageBox implements BG_IFreeable {

	/** Interface that listens on job selections **/
	public static interface IJobSelectionListener {
		public void JobSelected(PL_TJobElement aJob);
	}

	/** Action listener for this object **/
	private AL iAL = null;

	/** Textfield with selected job (or empty) **/
	private BG_TTextField iTJob;

	/** Checkbox for copy of files **/
	private BG_TCheckBox iCBFiles;

	/** Checkbox for copy of folders **/
	private BG_TCheckBox iCBFolders;

	/** Checkbox for copy of tickets **/
	private BG_TCheckBox iCBTickets;

	/** Checkbox for copy of HotFolders **/
	private BG_TCheckBox iCBHotFolders;

	/** Checkbox for copy of milestones **/
	private BG_TCheckBox iCBMilestones;

	/** Checkbox for copy of job parameters **/
	private BG_TCheckBox iCBJobParams;

	/** Checkbox for copy of ink info */
	private BG_TCheckBox iCBInks;

	/** Checkbox for deletion of original */
	private BG_TCheckBox iCBDelOriginal;

	/** checkbox for copy of categories */
	private BG_TCheckBox iCBCategories;

	/** Select job button **/
	private BG_TButton iBSelect;

	/** Job label **/
	private JLabel iLJob;

	/** Include label **/
	private JLabel iLInclude;

	/** Whether the categories checkbox can be changed by the user */
	private boolean iInclCat;

	/** job we copy from */
	private PL_TJobElement iFromJob;

	/** Listener that listens on job selections **/
	private IJobSelectionListener iListener;

	/** if true, setEnabled leaves the checkboxes' enabled state alone */
	private boolean iTogglesAlways = false;

	/**
	 * Constructor for a new panel that allow users to select a job from and the
	 * operation
	 */
	public PL_TCopyFromPanel() {
		Build(null, false, false);
	}

	/**
	 * Constructor for a new panel that allow users to select a job from and the
	 * operation
	 *
	 * @param aDelOriginal
	 *            if true, there will be a checkbox to delete the original in the
	 *            form
	 */
	public PL_TCopyFromPanel(boolean aDelOriginal) {
		Build(null, aDelOriginal, false);
	}

	/**
	 * Constructor for a new panel that allow users to select a job from and the
	 * operation
	 *
	 * @param aDelOriginal
	 *            if true, there will be a checkbox to delete the original in the
	 *            form
	 * @param aInclCat
	 *            if true, the user can choose whether categories are copied
	 */
	public PL_TCopyFromPanel(boolean aDelOriginal, boolean aInclCat) {
		Build(null, aDelOriginal, aInclCat);
	}

	/**
	 * If set, enabling or disabling the panel does not change the enabled
	 * state of the checkboxes
	 *
	 * @param aTogglesAlways
	 *            if true, the panel will behave like that
	 */
	public void SetTogglesAlways(boolean aTogglesAlways) {
		this.iTogglesAlways = aTogglesAlways;
	}

	/**
	 * Constructor for a new panel that allow users to select a job from and the
	 * operation
	 *
	 * @param aPar
	 *            component shown instead of the job text field
	 */
	public PL_TCopyFromPanel(JComponent aPar) {
		Build(aPar, false, true);
	}

	@Override
	public void setEnabled(boolean aEnabled) {
		// iTJob exists even when aPar replaced it in the layout, so this never meets a null field.
		iTJob.setEnabled(aEnabled);
		// Unless iTogglesAlways is set, setEnabled(true) re-enables checkboxes that
		// SetURLSelected(false) disabled.
		if (!iTogglesAlways) {
			iCBFiles.setEnabled(aEnabled);
			iCBTickets.setEnabled(aEnabled);
			iCBMilestones.setEnabled(aEnabled);
			iCBJobParams.setEnabled(aEnabled);
	
			iCBHotFolders.setEnabled(aEnabled);

			iCBFolders.setEnabled(aEnabled);
			iCBInks.setEnabled(aEnabled);
			iLInclude.setEnabled(aEnabled);
		}

		iBSelect.setEnabled(aEnabled);

		if (iCBDelOriginal != null) {
			iCBDelOriginal.setEnabled(aEnabled && iCBFiles.isSelected() && iCBFolders.isSelected());
		}
		// This still runs when iTogglesAlways skipped the block above, so folders are re-enabled
		// whenever files is unchecked.
		if (aEnabled) {
			if (!iCBFiles.isSelected()) {
				iCBFolders.setEnabled(true);
			}
			if (iCBDelOriginal != null) {
				if (iCBFiles.isSelected() && iCBFolders.isSelected()) {
					iCBDelOriginal.setEnabled(true);
				}
			}
		}
		// Categories can only become enabled when the user may choose them; otherwise Build has
		// preselected them.
		iCBCategories.setEnabled(iInclCat ? aEnabled : false);
		iLJob.setEnabled(aEnabled);
	}

	public void HideParametersCheckBox() {
		iCBJobParams.setVisible(false);
	}

	public void HideInkCheckBox() {
		iCBInks.setVisible(false);
	}

	/**
	 * aPar replaces iTJob only in the layout; iTJob is still built because setEnabled and SetJob
	 * use it.
	 */
	private void Build(JComponent aPar, boolean aDelOriginal, boolean aInclCat) {
		setOpaque(false);

		iInclCat = aInclCat;
		iLJob = new JLabel(Loc.translate("pilot2.label.job"));
		iLInclude = new JLabel(Loc.translate("pilot2.label.include"));

		iCBFiles = new BG_TCheckBox(Loc.translate("pilot2.checkbox.files"));
		iCBFiles.setOpaque(false);
		iCBTickets = new BG_TCheckBox(Loc.translate("pilot2.checkbox.tickets"));
		iCBTickets.setOpaque(false);
		iCBHotFolders = new BG_TCheckBox(Loc.translate("pilot2.checkbox.hotfolders"));
		iCBHotFolders.setOpaque(false);
		iCBFolders = new BG_TCheckBox(Loc.translate("pilot2.checkbox.folders"));
		iCBFolders.setOpaque(false);
		iCBMilestones = new BG_TCheckBox(Loc.translate("p.m.MILESTONES"));
		iCBMilestones.setOpaque(false);
		iCBJobParams = new BG_TCheckBox(Loc.translate("plp.lab.PARAMS"));
		iCBJobParams.setOpaque(false);
		iCBInks = new BG_TCheckBox(Loc.translate("plp.lab.INKS"));
		iCBInks.setOpaque(false);
		iCBMilestones.setSelected(true);
		iCBJobParams.setSelected(true);
		iCBInks.setSelected(true);

		if (aDelOriginal) {
			iCBDelOriginal = new BG_TCheckBox(Loc.translate("plp.checkbox.deloriginal"));
			iCBDelOriginal.setOpaque(false);
			iCBDelOriginal.setEnabled(false);
		}
		iCBCategories = new BG_TCheckBox(Loc.translate("plp.lab.CATS"));
		iCBCategories.setOpaque(false);
		// When the user cannot choose, categories are always copied.
		if (!aInclCat) {
			iCBCategories.setSelected(true);
		}

		// Read-only; only the Select button or SetJob fill it.
		iTJob = new BG_TTextField(36);
		iTJob.setEditable(false);
		iBSelect = new BG_TButton(Loc.translate("pilot2.button.select"));
		iBSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent aAE) {
				BGUtilities.setGlobalBusyOn(PL_TCopyFromPanel.this);

				PL_TSelectionDialog dialog = null;
				PL_TJobElement selectedJob = null;
				// The selection dialog needs a Dialog or Frame owner; in any other window, or
				// none, nothing opens.
				Window parent = SwingUtilities.windowForComponent(PL_TCopyFromPanel.this);

				if (parent instanceof Dialog)
					dialog = new PL_TSelectionDialog((Dialog) parent, Loc.translate("pilot2.title.select"));
				else if (parent instanceof Frame)
					dialog = new PL_TSelectionDialog((Frame) parent, Loc.translate("pilot2.title.select"));
				if (dialog != null) {
					try {
						dialog.showDialog();
					} catch (Exception e) {
						e.printStackTrace();
						Msg.error(parent, Loc.translate("pilot2.error.couldnotshowselectiondialog", e.toString()), e);
					}
					// Also reached after showDialog failed. A cancelled or empty pick keeps the
					// previous job and text, and the listener hears only real picks.
					selectedJob = dialog.GetSelectedJob();
					if (selectedJob != null) {
						iFromJob = selectedJob;
						iTJob.setText(iFromJob.GetWrapper().getName());
						if (iListener != null) {
							iListener.JobSelected(iFromJob);
						}
					}
				}

				BGUtilities.setGlobalBusyOff(PL_TCopyFromPanel.this);
			}
		});

		BG_TParameterGroup pg = new BG_TParameterGroup(true);
		BG_TParameterBox fields = new BG_TParameterBox();
		fields.add(aPar != null ? aPar : iTJob);
		fields.add(Box.createHorizontalStrut(4));
		fields.add(iBSelect);

		add(new BG_TParameterContainer(pg, fields, iLJob, 1));
		add(createSmallParameterContainer(pg, iCBFiles, iLInclude));
		add(createSmallParameterContainer(pg, iCBFolders, null));
		add(createSmallParameterContainer(pg, iCBTickets, null));
		add(createSmallParameterContainer(pg, iCBMilestones, null));
		add(createSmallParameterContainer(pg, iCBJobParams, null));
		add(createSmallParameterContainer(pg, iCBInks, null));
		add(createSmallParameterContainer(pg, iCBCategories, null));

		if (aDelOriginal) {
			add(BG_TParameterSeparator.createGradientSeparator());
			add(new BG_TParameterContainer(pg, iCBDelOriginal));
		}

		// setSelected fires no ActionEvent, so these defaults (tickets and folders on, hot folders
		// off) bypass the AL rules.
		iAL = new AL();
		iCBFiles.addActionListener(iAL);
		iCBTickets.setSelected(true);
		iCBHotFolders.addActionListener(iAL);
		iCBHotFolders.setSelected(false);
		iCBFolders.setSelected(true);
		iCBFolders.addActionListener(iAL);
	}

	/**
	 * This method auto-selects the job in the UI
	 *
	 * @param aJob
	 *            The job to select...
	 */
	public void SetJob(PL_TJobElement aJob) {
		// Unlike the Select button, this does not notify iListener. A null aJob throws on
		// GetWrapper.
		iFromJob = aJob;
		iTJob.setText(iFromJob.GetWrapper().getName());
	}

	/**
	 * Sets the listener that is notified when a job is selected in the UI
	 *
	 * @param aJob
	 *            The listener to notify when selections are made in the UI
	 */
	public void AddJobSelectionListener(IJobSelectionListener aJob) {
		// Only one listener is kept; a new one replaces the previous one.
		iListener = aJob;
	}

	/**
	 * Removes the job selection listener
	 *
	 * @param aJob
	 *            The listener to remove from the selection object
	 */
	public void RemoveJobSelectionListener(IJobSelectionListener aJob) {
		// Clears the listener whatever argument is passed.
		iListener = null;
	}

	/**
	 * If a URL is selected, the tickets, hot folders and folders checkboxes are
	 * selected; otherwise the files, tickets, hot folders and folders
	 * checkboxes are deselected and disabled. Copying URL data without having
	 * a ticket to associate it to is not possible, so the related actions in
	 * the GUI must be disabled
	 */
	void SetURLSelected(boolean aURL_Selected) {
		// A true value never re-enables checkboxes an earlier false call disabled, and leaves
		// files unchanged.
		if (aURL_Selected) {
			iCBTickets.setSelected(true);
			iCBHotFolders.setSelected(true);
			iCBFolders.setSelected(true);
		} else {
			iCBFiles.setEnabled(false);
			iCBFiles.setSelected(false);
			iCBFiles.setToolTipText(Loc.translate("p.tt.JOBFOLDER_NEEDED", "files"));
			iCBTickets.setEnabled(false);
			iCBTickets.setSelected(false);
			iCBTickets.setToolTipText(Loc.translate("p.tt.JOBFOLDER_NEEDED", "tickets"));
			iCBHotFolders.setEnabled(false);
			iCBHotFolders.setSelected(false);
			iCBHotFolders.setToolTipText(Loc.translate("p.tt.JOBFOLDER_NEEDED", "hotfolders"));
			iCBFolders.setEnabled(false);
			iCBFolders.setSelected(false);
			iCBFolders.setToolTipText(Loc.translate("p.tt.JOBFOLDER_NEEDED", "folders"));
		}
	}

	/**
	 * Returns the state of operations to copy
	 *
	 * @return boolean array with all operations... e.g.
	 *
	 *         true [0] -> folders true [1] -> tickets false [2] -> copy urls(not
	 *         used anymore, already included in Files) true [3] -> files and
	 *         folders false [4] -> Copy HotFolders true [5] -> job parameters
	 *         true [6] -> stage milestones true [7] -> inks true [8] ->
	 *         categories
	 */
	public boolean[] GetToCopy() {
		// Indexes 2 and 4 are always false here, so the hot-folders checkbox never reaches the
		// caller.
		int len = 9;
		boolean[] to_copy = new boolean[len];

		to_copy[0] = iCBFolders.isSelected();
		to_copy[1] = iCBTickets.isSelected();
		to_copy[3] = iCBFiles.isSelected();
		to_copy[2] = false; // Copy URLs. Now they are already copied when files
							// are copied, explicit is not needed anymore.
		to_copy[4] = false;
		to_copy[6] = iCBMilestones.isSelected();
		// Hidden params or inks checkboxes report false whatever their selection.
		if (iCBJobParams.isVisible()) {
			to_copy[5] = iCBJobParams.isSelected();
		} else
			to_copy[5] = false;

		if (iCBInks.isVisible()) {
			to_copy[7] = iCBInks.isSelected();
		} else
			to_copy[7] = false;
		// With len 9 the length check always holds; hidden categories leave index 8 at false.
		if (iCBCategories.isVisible() && to_copy.length > 8) {
			to_copy[8] = iCBCategories.isSelected();
		}
		return (to_copy);
	}

	/**
	 * returns if the original should be removed after the copy
	 *
	 * @return true if the original should be removed after the copy
	 */
	boolean GetDeleteOriginal() {
		if (iCBDelOriginal == null) { // operation not supported
			return (false);
		}
		// A disabled checkbox counts as false even if it is still selected, as setEnabled(false)
		// keeps the selection.
		if (iCBDelOriginal.isEnabled()) {
			return (iCBDelOriginal.isSelected());
		}
		return (false);
	}

	/**
	 * Sets the state of operations to copy
	 *
	 * @param aToCopy
	 *            an boolean array with the operations to be copied
	 */
	public void SetToCopy(boolean[] aToCopy) {
		// aToCopy needs at least 8 entries; index 8 is read only if present and categories are
		// selectable. Indexes 2 and 4 are ignored. No ActionEvent fires, so the AL dependencies
		// are not re-applied.
		iCBFolders.setSelected(aToCopy[0]);
		iCBTickets.setSelected(aToCopy[1]);
		iCBFiles.setSelected(aToCopy[3]);
		iCBHotFolders.setSelected(false);
		iCBMilestones.setSelected(aToCopy[6]);
		iCBJobParams.setSelected(aToCopy[5]);
		iCBInks.setSelected(aToCopy[7]);
		if (!iInclCat) {
			iCBCategories.setSelected(true);
		} else if (aToCopy.length > 8) {
			iCBCategories.setSelected(aToCopy[8]);
		}
	}

	/**
	 * Returns the selected job
	 *
	 * @return the selected job
	 */
	public PL_TJobElement GetJob() {
		return iFromJob;
	}

	private BG_TParameterContainer createSmallParameterContainer(BG_TParameterGroup pg, Component comp, JLabel prefix) {
		BG_TParameterContainer retval = new BG_TParameterContainer(pg, comp, prefix);
		retval.setBorder(BG_TParameterContainer.NO_BORDER);
		return retval;
	}

	/**
	 * Action listener for the checkbox of the dialog. This logic will ensure we
	 * do not run into copy errors caused by impossible copy operations
	 */
	private class AL implements ActionListener {
		/**
		 * Invoked when action occurs
		 */
		public void actionPerformed(ActionEvent aAE) {
			// Files and hot folders both need folders: checking either locks folders on, and
			// unchecking folders clears and locks both. Delete-original is offered only while
			// files and folders are both checked, and is cleared when withdrawn.
			if (aAE.getSource().equals(iCBFiles)) {
				if (iCBFiles.isSelected()) {
					iCBFolders.setEnabled(false);
					iCBFolders.setSelected(true);
				} else {
					iCBFolders.setEnabled(true);
				}
				if (iCBDelOriginal != null) {
					if (iCBFiles.isSelected() && iCBFolders.isSelected()) {
						iCBDelOriginal.setEnabled(true);
					} else {
						iCBDelOriginal.setEnabled(false);
						iCBDelOriginal.setSelected(false);
					}
				}
			} else if (aAE.getSource().equals(iCBHotFolders)) {
				if (iCBHotFolders.isSelected()) {
					iCBFolders.setEnabled(false);
					iCBFolders.setSelected(true);
				} else {
					// Folders stay locked while files is still checked.
					if (!iCBFiles.isSelected()) {
						iCBFolders.setEnabled(true);
					}
				}
			} else if (aAE.getSource().equals(iCBFolders)) {
				if (iCBDelOriginal != null) {
					if (iCBFolders.isSelected() && iCBFiles.isSelected()) {
						iCBDelOriginal.setEnabled(true);
					} else {
						iCBDelOriginal.setEnabled(false);
						iCBDelOriginal.setSelected(false);
					}
				}

				if (!iCBFolders.isSelected()) {
					iCBFiles.setSelected(false);
					iCBFiles.setEnabled(false);
					iCBHotFolders.setSelected(false);
					iCBHotFolders.setEnabled(false);
				} else {
					iCBFiles.setEnabled(true);
					iCBHotFolders.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Only the checkbox listener is detached, not the Select button's. Calling this twice is
	 * harmless because iAL is nulled.
	 */
	public void BGFree() {
		if (iAL != null) {
			iCBFiles.removeActionListener(iAL);
			iCBHotFolders.removeActionListener(iAL);
			iCBFolders.removeActionListener(iAL);
			iAL = null;
		}
	}

}
