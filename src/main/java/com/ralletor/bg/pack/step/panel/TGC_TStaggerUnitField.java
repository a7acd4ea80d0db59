/*
 * Lays out a smart-name text field for the StaggerAmount option beside a combo box of distance
 * units and percent. Choosing a unit writes a kind ("distance" or "percent") and the raw unit
 * value into the shared options model. update() reads the stored unit back, falls back to the
 * user's DIST_UNIT preference, and selects the matching entry.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class TGC_TStaggerUnitField extends JPanel {
	private TGF_IOptions iModel;
	private TGC_TSmartNameTextField iNumber;
	private JComboBox<String> iUnits;
	/**
	 * Raw unit values in combo order; the combo shows translated labels, so a selected index maps
	 * back through this array.
	 */
	private String[] iUnitValues = {"mm","cm","mil","inch","percent"};
	private static final String UNITS_LOCALIZATION_PREFIX="tgc.units.";
	/**
	 * Must stay equal to the index of "percent" in iUnitValues if that array is reordered.
	 */
	private int iPercentIndex = 4; //index in iUnitValues where the value is percent. code below checks that to set the unit
	public TGC_TStaggerUnitField(QuickStep_TFormulaController controller,TGF_IOptions iModel2) {
		this.setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
		// bag type 0: smart names
		iNumber = new TGC_TSmartNameTextField(controller,0,iModel2,"StaggerAmount");
		iNumber.setPreferredSize(new Dimension(75,20));

		iUnits= new JComboBox<String>();
		for (int i=0;i<iUnitValues.length;i++) { 
			// The label key is the prefix plus the raw value, e.g. "tgc.units.cm".
			iUnits.addItem(Loc.translate(UNITS_LOCALIZATION_PREFIX+iUnitValues[i]));
		}
		iModel=iModel2;
		// Added after the items are filled, so filling the combo does not run the handler or write
		// to the model.
		iUnits.addActionListener(new ActionHandler());
		
		this.add(iNumber);
		this.add(Box.createHorizontalStrut(5));
		this.add(iUnits);
	}
	private class ActionHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent arg0) {
			try {
				// Example: picking the second entry gives index 1, so kind becomes "distance" and
				// unit "cm"; index 4 gives kind "percent" and unit "percent".
				if(iUnits.getSelectedIndex()!=iPercentIndex)
					iModel.setOption("StaggerAmountKind", "distance");
				else
					iModel.setOption("StaggerAmountKind", "percent");
				iModel.setOption("StaggerAmountunit", iUnitValues[iUnits.getSelectedIndex()]);
			} catch (Exception e) {
				// Failures are printed, not rethrown, so the combo keeps the new selection even if
				// the model did not take it.
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void setEnabled(boolean value) {
		// Enables only the two children; super is not called, so the panel's own enabled flag is
		// left as it was.
		iNumber.setEnabled(value);
		iUnits.setEnabled(value);
	}
	@Override
	public Dimension getPreferredSize() {
		Dimension size1 = iNumber.getPreferredSize();
		Dimension size2 = iUnits.getPreferredSize();
		// Width is both children plus 10, which covers the 5-pixel strut, e.g. 75 + 60 + 10 = 145;
		// height is that of the taller child.
		size1.width = size1.width + size2.width + 10;
		if (size1.height < size2.height)
			size1.height = size2.height;
		return size1;
	}
	public void update()
	{
		iNumber.update();
		String s = (String) iModel.getOption("StaggerAmountunit");
		if(s == null) {
			PL_TPreferenceModel pref=PL_TPreferenceModel.getInstance();
			s = (String) pref.GetPreference(UserInfo.Who(), "DIST_UNIT");
		}
		// An unknown unit string leaves i at 0, so "mm" is selected.
		int i = 0;
		for (int j=0; j<iUnitValues.length; j++)
			if(s.equals(iUnitValues[j]))
				i = j;
		// setSelectedIndex fires the combo's action event, so the handler writes this unit and its
		// kind back into the model. When the option was unset, that stores the preference value.
		iUnits.setSelectedIndex(i);
	}
}
