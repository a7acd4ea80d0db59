/*
 * Shows a job's inks in an ink panel tab and writes them back to the job server when they change.
 * Init loads the current job's inks; setInks stores a cloned snapshot in iInks and gives the panel
 * rows pairing a selected flag with each ink. Save rebuilds the array from the panel and compares
 * it with the snapshot, then stores the inks, deletes them or does nothing. After a successful
 * store it refreshes the snapshot. SetTemplateJob loads a template's inks when the copy flag
 * allows, and Hide puts the panel's rows on the clipboard under "Inks".
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.jobpanels;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TInkWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobPanelComponent;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Vector;

public class PL_TMulInkBookInks extends PL_TJobPanelComponent {

	static {
		// A failure to register the translation database is only printed and does not stop class
		// loading.
		try {
			Loc.addDatabase("pilot2");
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Positions within each panel row array: the selected flag at 0 and the ink at 1.
	 */
	private static final int DATA_SELECTED = 0;
	private static final int DATA_INK = 1;
	private PL_TInkPanel iInkPanel;
	/**
	 * Snapshot of the inks last loaded or saved, which Save compares against the panel.
	 */
	private J_TInkWrapper[] iInks;

	public PL_TMulInkBookInks() {
		this.build();
	}

	/**
	 * Without a job or an ID, or when loading fails after an error is shown, the panel is cleared
	 * and the snapshot becomes null.
	 */
	public void Init() {
		String jobID = null;
		PL_TJobElement job = GetJob();
		if (job != null) {
			jobID = (String) job.GetUniqueID();
		}

		if (jobID != null) {
			try {
				this.setInks(getJobProxy().GetJobInks(jobID));
			} catch (Throwable e) {
				e.printStackTrace();
				Msg.error(this, Loc.translate("inks.err.loadinginks", e.getMessage()), e);
				this.setInks((J_TInkWrapper[]) null);
			}
		} else {
			this.setInks((J_TInkWrapper[]) null);
		}

	}

	/**
	 * Returns null on success or when nothing changed, otherwise a translated error text. An empty
	 * panel yields a null array, which deletes the job's inks.
	 */
	public String Save() {
		J_TInkWrapper[] inks = getInks();
		if (Arrays.equals(iInks, inks)) {
			return null;
		} else {
			PL_TJobElement job = GetJob();
			if (job != null) {
				String jobID = (String) job.GetUniqueID();
				if (jobID != null) {
					try {
						if (inks != null) {
							getJobProxy().SetJobInks(jobID, inks);
						} else {
							getJobProxy().DelJobInks(jobID);
						}

						// Cloned, so later in-place edits of the panel's wrappers do not alter the
						// snapshot.
						iInks = deepClone(inks);
						return null;
					} catch (Exception e) {
						e.printStackTrace();
						String message = e.getMessage();
						// A null or empty message falls back to the exception's toString, so the
						// error text is not blank.
						if (message == null || message.equals("")) {
							message = e.toString();
						}

						return Loc.translate("inks.err.save", message);
					}
				} else {
					return Loc.translate("inks.err.nojob");
				}
			} else {
				return Loc.translate("inks.err.nojob");
			}
		}
	}

	/**
	 * Replaces the panel with the template's inks and clears the snapshot so Save stores them.
	 */
	public void SetTemplateJob(PL_TJobElement tJob) {
		// index 7 of the copy flags selects the inks
		if (GetToCopy()[7]) {
			String jobID = null;
			if (tJob != null) {
				jobID = (String) tJob.GetUniqueID();
			}

			if (jobID != null) {
				try {
					setInks(getJobProxy().GetJobInks(jobID));
					// setInks has just made the template inks the snapshot; clearing it lets the
					// next Save see any inks in the panel as changed and store them for this job.
					iInks = null;
				} catch (Throwable e) {
					e.printStackTrace();
					Msg.error(this, Loc.translate("inks.err.loadinginks", e.getMessage()), e);
					setInks(null);
				}
			} else {
				setInks((J_TInkWrapper[]) null);
			}
		}

	}

	public void Hide() {
		super.Hide();

		// Errors are only printed, so hiding always completes after super.Hide.
		try {
			if (this.iInkPanel != null) {
				Vector inks = this.iInkPanel.getInks();
				if (inks != null) {
					SetClipBoardElement("Inks", inks);
				} else {
					SetClipBoardElement("Inks", new Vector(0));
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	public String getName() {
		return Loc.translate("inks.name.inktab");
	}

	private J_TProxy getJobProxy() throws Exception {
		return Finder.getJobServer();
	}

	private void build() {
		this.setOpaque(false);
		this.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		this.iInkPanel = new PL_TInkPanel();
		this.iInkPanel.setOpaque(false);
		this.setLayout(new BorderLayout());
		this.add(this.iInkPanel, "Center");
	}

	/**
	 * Run by setInks before each fill, so rows and defaults from an earlier job do not linger.
	 */
	private void clear() {
		this.iInkPanel.setInks(new Vector(0));
		this.iInkPanel.setDefaultAngle(Double.NEGATIVE_INFINITY);
		this.iInkPanel.setDefaultRuling(Double.NEGATIVE_INFINITY);
		this.iInkPanel.setDefaultDotshape("");
	}

	/**
	 * The snapshot is cloned before the panel receives the original wrappers; a null or empty
	 * array leaves the panel empty.
	 */
	private void setInks(J_TInkWrapper[] wrappers) {
		this.iInks = deepClone(wrappers);
		this.clear();
		if (wrappers != null && wrappers.length > 0) {
			Vector vector = new Vector(wrappers.length);

			// each panel row holds the selected flag and the ink
			for (int i = 0; i < wrappers.length; ++i) {
				Object[] row = new Object[]{Boolean.TRUE, wrappers[i]};
				vector.addElement(row);
			}

			this.iInkPanel.setInks(vector);
		}

	}

	/**
	 * Reads the ink at position 1 of each row and ignores the selected flag. Returns null for an
	 * empty panel rather than an empty array.
	 */
	private J_TInkWrapper[] getInks() {
		J_TInkWrapper[] wrappers = null;
		Vector inks = this.iInkPanel.getInks();
		if (inks != null && inks.size() > 0) {
			wrappers = new J_TInkWrapper[inks.size()];

			for (int i = 0; i < wrappers.length; ++i) {
				Object[] row = (Object[]) inks.elementAt(i);
				wrappers[i] = (J_TInkWrapper) row[1];
			}
		}

		return wrappers;
	}

	/**
	 * Clones each element; null entries stay null, and a null array gives null.
	 */
	private static J_TInkWrapper[] deepClone(J_TInkWrapper[] wrappers) {
		if (wrappers == null) {
			return null;
		} else {
			J_TInkWrapper[] copy = new J_TInkWrapper[wrappers.length];

			for (int i = 0; i < wrappers.length; ++i) {
				J_TInkWrapper wrapper = wrappers[i];
				if (wrapper != null) {
					copy[i] = (J_TInkWrapper) wrapper.clone();
				}
			}

			return copy;
		}
	}
}
