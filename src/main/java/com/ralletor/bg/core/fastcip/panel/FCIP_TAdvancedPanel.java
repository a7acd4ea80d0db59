/*
 * Builds a form of job output options, with each control bound to its own key in the options model
 * passed in: compression, encoding, file option, rotation, two position fields and units. Each
 * combo box receives a list of stored values and an array of display labels. The constructor lays
 * the controls out as right-aligned label and control rows in an inner GridBagLayout panel that
 * fills this panel. update() calls update() on every control, and launch() has an empty body.
 */
package com.ralletor.bg.core.fastcip.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Is the Advanced Tab 
 */
@SuppressWarnings("serial")
class FCIP_TAdvancedPanel extends JPanel 
{
	/**
	 * Model handed to each control's constructor together with that control's key.
	 */
	private TGF_TAbstractOptionsModel iOptionsModel;

	/**
	 * Two entries: index 0 is bound to "job_posh" and index 1 to "job_posv"; update() walks the
	 * whole array.
	 */
	private TGC_TTextField[] iTxtFields;
	private TGC_TComboBox iEncCombo1;
	private TGC_TComboBox iCompCombo;
	private TGC_TComboBox iRotCombo;
	private TGC_TComboBox iUnitsCombo;
	private TGC_TComboBox iFileoptionCombo;

	FCIP_TAdvancedPanel(TGF_TAbstractOptionsModel aOptionsModel)
	{
		iOptionsModel = aOptionsModel;
		iTxtFields = new TGC_TTextField[2];
		iTxtFields[0] = new TGC_TTextField(aOptionsModel,"job_posh");
		iTxtFields[1] = new TGC_TTextField(aOptionsModel,"job_posv");

		// encoding types
		Vector encValues = new Vector(3);
		encValues.addElement("Binary");
		encValues.addElement("ASCIIHex");
		encValues.addElement("ASCII85");
		
		// compresion types.
		Vector compresionValues = new Vector(2);
		compresionValues.addElement("no");
		compresionValues.addElement("RunLength");
		
		// units types
		Vector unitsValues = new Vector(4);
		unitsValues.addElement("cm");
		unitsValues.addElement("mm");
		unitsValues.addElement("inch");
		unitsValues.addElement("m");
		
		// rotation
		Vector rotationValues = new Vector(4);
		rotationValues.addElement("0");
		rotationValues.addElement("90");
		rotationValues.addElement("180");
		rotationValues.addElement("270");

		// options
		Vector optionsValues = new Vector(2);
		optionsValues.addElement("1");
		optionsValues.addElement("2");
		
		// Passed as the label array beside optionsValues, so the two line up by position: "1" with
		// the first text and "2" with the second.
		String fileoption[] = new String[2];
		
		fileoption[0] = "All in one file ";
		fileoption[1] = "Each are separated";
		
		// Labels are copied one for one from the value lists, so these combos show the stored
		// value itself. Each loop bound (4, 4, 3 and 2) matches the number of entries added to its
		// Vector above.
		String unitsLabels[] = new String[4];
		for (int i = 0; i < unitsLabels.length; i++)
			unitsLabels[i] = (String) unitsValues.elementAt(i);

		String rotationLabels[] = new String[4];
		for (int i = 0; i < rotationLabels.length; i++)
			rotationLabels[i] = (String) rotationValues.elementAt(i);

		String encLabels[] = new String[3];
		for (int i = 0; i < encLabels.length; i++)
			encLabels[i] = (String) encValues.elementAt(i);

		String compLabels[] = new String[2];
		for (int i = 0; i < compLabels.length; i++)
			compLabels[i] = (String) compresionValues.elementAt(i);

		// When adding a choice, keep the values and labels in the same order and at the same
		// length.
		iEncCombo1 = new TGC_TComboBox(iOptionsModel, "cip_encoding", encValues, encLabels);
		iCompCombo = new TGC_TComboBox(iOptionsModel, "cip_compression", compresionValues, compLabels);
		iUnitsCombo = new TGC_TComboBox(iOptionsModel, "job_units", unitsValues, unitsLabels);
		iRotCombo = new TGC_TComboBox(iOptionsModel, "job_rotation", rotationValues, rotationLabels);
		iFileoptionCombo = new TGC_TComboBox(iOptionsModel, "cip_fileoption", optionsValues, fileoption);
		
		JPanel aJPanel = new JPanel();

		GridBagLayout aGBLayout1 = new GridBagLayout();
		GridBagConstraints aGBC1 = new GridBagConstraints();
		aJPanel.setLayout(aGBLayout1);

		// One constraints object serves every cell, so each cell resets gridx and weightx before
		// setConstraints. fill stays HORIZONTAL until the spacer switches it to BOTH, which is why
		// the spacer is added last.
		aGBC1.fill = GridBagConstraints.HORIZONTAL;
		aGBC1.insets = new Insets(0, 0, 3, 3);
		aGBC1.gridy = 0;

		// compression
		JLabel l = new JLabel(Loc.translate("fcip.pre.com"), SwingConstants.RIGHT);
		// Labels get weight 0 and controls weight 1, so extra width goes to the control columns
		// and not to the label column.
		aGBC1.weightx = 0.0;
		aGBC1.gridx = 0;
		aGBLayout1.setConstraints(l, aGBC1);
		aJPanel.add(l);

		aGBC1.weightx = 1.0;
		aGBC1.gridx = 1;
		aGBLayout1.setConstraints(iCompCombo, aGBC1);
		aJPanel.add(iCompCombo);
		// gridy advances after each finished row: compression is row 0, encoding row 1, file
		// option row 2, rotation row 3, position H row 4, and position V with units row 5.
		aGBC1.gridy++;

		// encoding Settings
		l = new JLabel(Loc.translate("fcip.pre.enc"), SwingConstants.RIGHT);
		aGBC1.weightx = 0.0;
		aGBC1.gridx = 0;
		aGBLayout1.setConstraints(l, aGBC1);
		aJPanel.add(l);

		aGBC1.weightx = 1.0;
		aGBC1.gridx = 1;
		aGBLayout1.setConstraints(iEncCombo1, aGBC1);
		aJPanel.add(iEncCombo1);
		aGBC1.gridy++;

		// file options Settings
		l = new JLabel(Loc.translate("fcip.pre.opt"), SwingConstants.RIGHT);
		aGBC1.weightx = 0.0;
		aGBC1.gridx = 0;
		aGBLayout1.setConstraints(l, aGBC1);
		aJPanel.add(l);

		aGBC1.weightx = 1.0;
		aGBC1.gridx = 1;
		aGBLayout1.setConstraints(iFileoptionCombo, aGBC1);
		aJPanel.add(iFileoptionCombo);
		aGBC1.gridy++;

		// Rotation settings
		l = new JLabel(Loc.translate("fcip.pre.rot"), SwingConstants.RIGHT);
		aGBC1.weightx = 0.0;
		aGBC1.gridx = 0;
		aGBLayout1.setConstraints(l, aGBC1);
		aJPanel.add(l);

		aGBC1.weightx = 1.0;
		aGBC1.gridx = 1;
		aGBLayout1.setConstraints(iRotCombo, aGBC1);
		aJPanel.add(iRotCombo);
		aGBC1.gridy++;

		// Position H
		l = new JLabel(Loc.translate("fcip.pre.poh"), SwingConstants.RIGHT);
		aGBC1.weightx = 0.0;
		aGBC1.gridx = 0;
		aGBLayout1.setConstraints(l, aGBC1);
		aJPanel.add(l);

		aGBC1.weightx = 1.0;
		aGBC1.gridx = 1;
		aGBLayout1.setConstraints(iTxtFields[0], aGBC1);
		aJPanel.add(iTxtFields[0]);
		aGBC1.gridy++;

		// Position V
		l = new JLabel(Loc.translate("fcip.pre.pov"), SwingConstants.RIGHT);
		aGBC1.weightx = 0.0;
		aGBC1.gridx = 0;
		aGBLayout1.setConstraints(l, aGBC1);
		aJPanel.add(l);

		aGBC1.weightx = 1.0;
		aGBC1.gridx = 1;
		aGBLayout1.setConstraints(iTxtFields[1], aGBC1);
		aJPanel.add(iTxtFields[1]);

		// Units settings, on the same row as Position V
		l = new JLabel(Loc.translate("fcip.pre.uni"), SwingConstants.RIGHT);
		aGBC1.weightx = 0.0;
		// Columns 2 and 3 are used only on this row; column 3 gets weight 1 like column 1.
		aGBC1.gridx = 2;
		aGBLayout1.setConstraints(l, aGBC1);
		aJPanel.add(l);

		aGBC1.weightx = 1.0;
		aGBC1.gridx = 3;
		aGBLayout1.setConstraints(iUnitsCombo, aGBC1);
		aJPanel.add(iUnitsCombo);
		
		// Add a spacer in a higher level cell
		aGBC1.gridy++; aGBC1.gridx = 2;
		aGBC1.weightx = 0.2; aGBC1.weighty = 1.0;
		aGBC1.fill = GridBagConstraints.BOTH;
		JPanel spacer = new JPanel();
		aGBLayout1.setConstraints(spacer, aGBC1);
		aJPanel.add(spacer);

		/*
		 * add it into the parent
		 */
		GridBagLayout aGBLayout = new GridBagLayout();
		GridBagConstraints aGBC = new GridBagConstraints();

		// The inner panel is the only child and stretches both ways, anchored top-left.
		setLayout(aGBLayout);
		aGBC.fill = GridBagConstraints.BOTH;
		aGBC.anchor = GridBagConstraints.NORTHWEST;
		aGBC.weightx = 1.0;
		aGBC.weighty = 1.0;

		aGBC.gridy = 0;
		aGBC.gridx = 0;
		aGBLayout.setConstraints(aJPanel, aGBC);
		add(aJPanel);
	}

	/**
	 * Calls update() on both text fields and all five combos; a new control is only covered once
	 * it is added here.
	 */
	void update()
	{
		for (int i = 0; i < iTxtFields.length; i++)
		{
			iTxtFields[i].update();
		}

		iEncCombo1.update();
		iCompCombo.update();
		iUnitsCombo.update();
		iRotCombo.update();
		iFileoptionCombo.update();

	}

	/**
	 * Empty body; the options panel calls it along with the other tabs' launch methods.
	 */
	void launch()
	{
	}

}
