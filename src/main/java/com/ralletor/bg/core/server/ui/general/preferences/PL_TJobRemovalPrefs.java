/*
 * Shows two check boxes on a job-removal preferences page and keeps them in step with a list of
 * strings stored under the job-removal preference key. Each box's action command is the string it
 * stands for. Loading selects the boxes whose command appears in the stored list, and saving
 * collects the commands of the selected boxes. Model2GUI must run before Save, because Save
 * compares against the list Model2GUI read.
 */
package com.ralletor.bg.core.server.ui.general.preferences;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

class PL_TJobRemovalPrefs extends BG_TPageBox {

	private PL_TPreferenceModel iPrefModel;
	private BG_TCheckBox[] iCheckBoxes;
	private Vector<String> iPreviousSelectedColumns;

	PL_TJobRemovalPrefs(PL_TPreferenceModel aModel) {
		super();
		this.setOpaque(false);
		this.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		this.iPrefModel = aModel;

		iCheckBoxes = new BG_TCheckBox[2];
		iCheckBoxes[0] = new BG_TCheckBox(Loc.translate("p.jr.igninuse"));
		iCheckBoxes[0].setOpaque(false);
		iCheckBoxes[0].setActionCommand(PL_TPreferenceModel.sPrefJRIgnInUse);
		iCheckBoxes[1] = new BG_TCheckBox(Loc.translate("p.jr.igntasks"));
		iCheckBoxes[1].setOpaque(false);
		iCheckBoxes[1].setActionCommand(PL_TPreferenceModel.sPrefJRIgnTasks);

		BG_TParameterGroup param = new BG_TParameterGroup(true);
		BG_TPageBox panel = new BG_TPageBox();
		panel.setBorder(new EmptyBorder(0, 20, 0, 0));

		// Boxes start cleared, and Model2GUI only ever selects, so a box whose command is not in
		// the stored list stays off.
		for (int i = 0; i < iCheckBoxes.length; i++) {
			iCheckBoxes[i].setSelected(false);
			panel.add(new BG_TParameterContainer(param, iCheckBoxes[i]));
		}

		add(Box.createVerticalStrut(4));
		add(new JLabel(Loc.translate("p.jr.txt1")), "Horizontal");
		add(Box.createVerticalStrut(4));
		add(panel, "Horizontal");
	}

	@SuppressWarnings("unchecked")
	void Model2GUI() throws Exception {

		// With nothing stored for the model's current user, the model returns its default, an
		// empty list, and no box gets selected.
		iPreviousSelectedColumns = (Vector<String>) iPrefModel.GetPreference(PL_TPreferenceModel.sPrefJobRemoval);

		// Stored strings that match no box's action command are ignored.
		for (String command : iPreviousSelectedColumns) {
			//find correspondent checkBox and set it to selected
			for (int j = 0; j < iCheckBoxes.length; j++) {
				if (command.equals(iCheckBoxes[j].getActionCommand())) {
					iCheckBoxes[j].setSelected(true);
					break;
				}
			}
		}
	}

	void Save() throws Exception {
		boolean lbSaveNewVal = false;

		Vector<String> preferences = new Vector<String>(4);

		// for each check box, check if selected.
		//If selected, add the command to the new vector
		for (int i = 0; i < iCheckBoxes.length; i++) {
			if (iCheckBoxes[i].isSelected()) {
				preferences.addElement(iCheckBoxes[i].getActionCommand());
			}
		}

		// A different count means a change; with equal counts the list is saved only if some
		// earlier entry is now missing. Example: previously [JR_IgnInUse], now [JR_IgnTasks]: both
		// hold one entry, JR_IgnInUse is not in the new list, so the new list is saved.
		if (preferences.size() != iPreviousSelectedColumns.size()) {
			lbSaveNewVal = true;
		} else {
			Iterator<String> iter = iPreviousSelectedColumns.iterator();
			while (!lbSaveNewVal && iter.hasNext()) {
				lbSaveNewVal = !preferences.contains(iter.next());
			}
		}

		if (lbSaveNewVal) {
			iPrefModel.SavePreference(PL_TPreferenceModel.sPrefJobRemoval, preferences);
		}
	}
}
