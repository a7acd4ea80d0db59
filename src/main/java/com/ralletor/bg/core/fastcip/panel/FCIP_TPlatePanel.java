/*
 * Builds a form for plate size and position: three text fields and two units combos, each bound to
 * its own key in the options model passed in. The rows are laid out in an inner GridBagLayout
 * panel, with each units combo at the right end of a row beside a field. update() updates the
 * three text fields and then both combos, and launch() has an empty body.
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
 * Is the Plate Tab 
 */
@SuppressWarnings("serial")
class FCIP_TPlatePanel extends JPanel 
{
	private TGF_TAbstractOptionsModel iOptionsModel;

	/**
	 * Index 0 is bound to "PlateH", index 1 to "PlateV" and index 2 to "PlatePos".
	 */
	private TGC_TTextField[] iTxtFields;
	private TGC_TComboBox iUnitsCombo;
	private TGC_TComboBox iPosUnitsCombo;

	FCIP_TPlatePanel(TGF_TAbstractOptionsModel aOptionsModel)
	{
		iOptionsModel = aOptionsModel;
		iTxtFields = new TGC_TTextField[3];
		iTxtFields[0] = new TGC_TTextField(aOptionsModel,"PlateH");
		iTxtFields[1] = new TGC_TTextField(aOptionsModel,"PlateV");
        iTxtFields[2] = new TGC_TTextField(aOptionsModel,"PlatePos");
		
		// units types
		Vector unitsValues = new Vector(4);
		unitsValues.addElement("cm");
		unitsValues.addElement("mm");
		unitsValues.addElement("inch");
		unitsValues.addElement("m");
		
		
		// Labels are copied one for one from the values, so each combo shows the stored text
		// itself. The same Vector and label array go to both units combos, so both offer the same
		// four choices.
		String unitsLabels[] = new String[4];
		for (int i = 0; i < unitsLabels.length; i++)
			unitsLabels[i] = (String) unitsValues.elementAt(i);

		iUnitsCombo = new TGC_TComboBox(iOptionsModel, "PlateUnits", unitsValues, unitsLabels);
        iPosUnitsCombo = new TGC_TComboBox(iOptionsModel, "PlatePosUnits", unitsValues, unitsLabels);
		
		JPanel aJPanel = new JPanel();

		GridBagLayout aGBLayout1 = new GridBagLayout();
		GridBagConstraints aGBC1 = new GridBagConstraints();
		aJPanel.setLayout(aGBLayout1);

		// One constraints object is reused for every cell, so each cell resets gridx and weightx.
		// fill changes to BOTH only for the spacer, which is why it is added last.
		aGBC1.fill = GridBagConstraints.HORIZONTAL;
		aGBC1.insets = new Insets(0, 0, 3, 3);
		aGBC1.gridy = 0;


		// Size H
		JLabel l = new JLabel(Loc.translate("fcip.pla.sizh"), SwingConstants.RIGHT);
		aGBC1.weightx = 0.0;
		aGBC1.gridx = 0;
		aGBLayout1.setConstraints(l, aGBC1);
		aJPanel.add(l);

		aGBC1.weightx = 1.0;
		aGBC1.gridx = 1;
		aGBLayout1.setConstraints(iTxtFields[0], aGBC1);
		aJPanel.add(iTxtFields[0]);
		aGBC1.gridy++;

		// Size V
		l = new JLabel(Loc.translate("fcip.pla.sizv"), SwingConstants.RIGHT);
		aGBC1.weightx = 0.0;
		aGBC1.gridx = 0;
		aGBLayout1.setConstraints(l, aGBC1);
		aJPanel.add(l);

		aGBC1.weightx = 1.0;
		aGBC1.gridx = 1;
		aGBLayout1.setConstraints(iTxtFields[1], aGBC1);
		// gridy is not advanced after size V, so the units label and combo land on row 1, in
		// columns 2 and 3.
		aJPanel.add(iTxtFields[1]);
		
		// Units settings
		l = new JLabel(Loc.translate("fcip.pre.uni"), SwingConstants.RIGHT);
		aGBC1.weightx = 0.0;
		aGBC1.gridx = 2;
		aGBLayout1.setConstraints(l, aGBC1);
		aJPanel.add(l);

		aGBC1.weightx = 1.0;
		aGBC1.gridx = 3;
		aGBLayout1.setConstraints(iUnitsCombo, aGBC1);
		aJPanel.add(iUnitsCombo);
		aGBC1.gridy++;

		// Position H
		l = new JLabel(Loc.translate("fcip.pla.posh"), SwingConstants.RIGHT);
		aGBC1.weightx = 0.0;
		aGBC1.gridx = 0;
		aGBLayout1.setConstraints(l, aGBC1);
		aJPanel.add(l);

		aGBC1.weightx = 1.0;
		aGBC1.gridx = 1;
		aGBLayout1.setConstraints(iTxtFields[2], aGBC1);
		// Likewise, the position units share row 2 with the position field.
		aJPanel.add(iTxtFields[2]);

		// Units settings
		l = new JLabel(Loc.translate("fcip.pre.uni"), SwingConstants.RIGHT);
		aGBC1.weightx = 0.0;
		aGBC1.gridx = 2;
		aGBLayout1.setConstraints(l, aGBC1);
		aJPanel.add(l);

		aGBC1.weightx = 1.0;
		aGBC1.gridx = 3;
		aGBLayout1.setConstraints(iPosUnitsCombo, aGBC1);
		aJPanel.add(iPosUnitsCombo);
		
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

		// The inner panel fills this one both ways, anchored top-left.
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
	 * The text fields update first, then the size units combo, then the position units combo.
	 */
	void update()
	{
		for (int i = 0; i < iTxtFields.length; i++)
		{
			iTxtFields[i].update();
		}

		iUnitsCombo.update();
        iPosUnitsCombo.update();

	}

	/**
	 * Empty body; called from the options panel's launch().
	 */
	void launch()
	{
	}

}
