/*
 * Hosts the user preference pages in the tabs of an option dialog, loads the job-removal page
 * after layout and saves every page when the yes button is pressed. The pilot tab needs the
 * "fljobenabled" flex permission, and the job-removal tab needs that plus administrator rights.
 * All five pages are still created and passed to Save, whether their tab is shown or not.
 */
package com.ralletor.bg.core.server.ui.general.preferences;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JTabbedPane;

public class PL_TPreferenceDlg extends BG_TOptionDialog {

	static {
		// Runs once at class load, before the constructors' translate calls.
		Loc.addDatabase("preferences");
	}

	private PL_TTicPreferences iTicPref;
	private PL_TUnitPreferences iUnitPref;
	private PL_TFIPreferences iFIPref;
	private PL_TPilotPreferences iPilotPref;
	private PL_TJobRemovalPrefs iJobRemovalPref;

	public PL_TPreferenceDlg(Frame owner, BG_TUserInfo aUser) {
		super(owner, Loc.translate("p.mitem.USERPREF"), true);
		Build(aUser);
		setLocationRelativeTo(null);
	}

	public PL_TPreferenceDlg(Dialog owner, BG_TUserInfo aUser) {
		super(owner, Loc.translate("p.mitem.USERPREF"), true);
		Build(aUser);
		setLocationRelativeTo(null);
	}

	@Override
	public void yes() {
		// Save catches and reports any Exception itself, so super.yes() runs even when saving
		// fails.
		Save();
		super.yes();
	}

	@Override
	public void dispose() {
		// Errors while freeing are printed so that super.dispose() still runs.
		try {
			BG_TFree.BGFree(this.getContentPane());
			iTicPref = null;
			iUnitPref = null;
			iFIPref = null;
			iPilotPref = null;
			iJobRemovalPref = null;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		super.dispose();
	}

	private void Build(BG_TUserInfo aUser) {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		this.iTicPref = new PL_TTicPreferences(aUser);
		this.iUnitPref = new PL_TUnitPreferences(aUser);
		this.iFIPref = new PL_TFIPreferences(aUser);
		this.iPilotPref = new PL_TPilotPreferences(aUser);
		this.iJobRemovalPref = new PL_TJobRemovalPrefs(PL_TPreferenceModel.getInstance());

		boolean lbFlex = BG_TPerm.FlexInfo("fljobenabled");
		boolean lbIsAdmin = BG_TPerm.IsAdministrator();

		JTabbedPane tabPane = new BG_TTabbedPane();
		tabPane.add(Loc.translate("p.ticpanel"), iTicPref);
		tabPane.add(Loc.translate("p.units"), iUnitPref);
		tabPane.add(Loc.translate("p.fipanel"), iFIPref);
		if (lbFlex) {
			tabPane.add(Loc.translate("p.pilotpanel"), iPilotPref);
		}
		if (lbFlex && lbIsAdmin) {
			tabPane.add(Loc.translate("p.jobs.pan"), iJobRemovalPref);
		}
		setContent(tabPane);

		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);

		this.pack();

		// Only the job-removal page needs a separate load step; the pilot page, for one, reads its
		// values in its constructor.
		Model2GUI();
	}

	private void Model2GUI() {
		try {
			this.iJobRemovalPref.Model2GUI();
		} catch (Throwable exc) {
			exc.printStackTrace();
		}
	}

	private void Save() {
		try {
			// Pages are saved in this order, and the first exception skips the remaining ones
			// before it is shown in an error message.
			iTicPref.Save();
			iUnitPref.Save();
			iFIPref.Save();
			iPilotPref.Save();
			iJobRemovalPref.Save();
		} catch (Exception exc) {
			exc.printStackTrace();
			Msg.error(this, Loc.translate("p.ERR_SAVE", exc.getMessage()), exc);
		}
	}

}
