/*
 * Builds a form of six labelled text fields, each bound to its own key in the options model passed
 * in. The fields are laid out as right-aligned label and field rows in an inner GridBagLayout
 * panel that fills this panel. update() calls update() on each field in array order, and launch()
 * has an empty body.
 */
package com.ralletor.bg.core.fastcip.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Is the General Tab 
 */
@SuppressWarnings("serial")
class FCIP_TGeneralPanel extends JPanel 
{
	private TGF_TAbstractOptionsModel iOptionsModel;

	/**
	 * Indexes 0 to 5 are bound to "cip_customer", "cip_software", "cip_jobcode", "cip_make",
	 * "cip_artist" and "cip_plugin", matching the row order.
	 */
	private TGC_TTextField[] iTxtFields;

	FCIP_TGeneralPanel(TGF_TAbstractOptionsModel aOptionsModel)
	{
		iOptionsModel = aOptionsModel;
		iTxtFields = new TGC_TTextField[6];

		iTxtFields[0] = new TGC_TTextField(aOptionsModel, "cip_customer");
		iTxtFields[1] = new TGC_TTextField(aOptionsModel, "cip_software");
		iTxtFields[2] = new TGC_TTextField(aOptionsModel, "cip_jobcode");
		iTxtFields[3] = new TGC_TTextField(aOptionsModel, "cip_make");
		iTxtFields[4] = new TGC_TTextField(aOptionsModel, "cip_artist");
		iTxtFields[5] = new TGC_TTextField(aOptionsModel, "cip_plugin");

		JPanel aJPanel = new JPanel();

		GridBagLayout aGBLayout1 = new GridBagLayout();
		GridBagConstraints aGBC1 = new GridBagConstraints();
		aJPanel.setLayout(aGBLayout1);

		// One constraints object serves every cell, so each label resets weightx and gridx to 0
		// and each field sets them to 1. fill changes to BOTH only for the spacer, which therefore
		// comes last.
		aGBC1.fill = GridBagConstraints.HORIZONTAL;
		aGBC1.insets = new Insets(0, 0, 3, 3);
		aGBC1.gridy = 0;

		//Customer
		JLabel l = new JLabel(Loc.translate("fcip.cap.cus"), SwingConstants.RIGHT);
		aGBC1.weightx = 0.0;
		aGBC1.gridx = 0;
		aGBLayout1.setConstraints(l, aGBC1);
		aJPanel.add(l);
		aGBC1.weightx = 1.0;
		aGBC1.gridx = 1;
		aGBLayout1.setConstraints(iTxtFields[0], aGBC1);
		aJPanel.add(iTxtFields[0]);
		// Rows run 0 to 5 in the order customer, software, job code, make, artist, plugin.
		aGBC1.gridy++;

		//Software
		l = new JLabel(Loc.translate("fcip.cap.sw"), SwingConstants.RIGHT);
		aGBC1.weightx = 0.0;
		aGBC1.gridx = 0;
		aGBLayout1.setConstraints(l, aGBC1);
		aJPanel.add(l);

		aGBC1.weightx = 1.0;
		aGBC1.gridx = 1;
		aGBLayout1.setConstraints(iTxtFields[1], aGBC1);
		aJPanel.add(iTxtFields[1]);
		aGBC1.gridy++;

		// Jobcode
		l = new JLabel(Loc.translate("fcip.cap.jc"), SwingConstants.RIGHT);
		aGBC1.weightx = 0.0;
		aGBC1.gridx = 0;
		aGBLayout1.setConstraints(l, aGBC1);
		aJPanel.add(l);

		aGBC1.weightx = 1.0;
		aGBC1.gridx = 1;
		aGBLayout1.setConstraints(iTxtFields[2], aGBC1);
		aJPanel.add(iTxtFields[2]);
		aGBC1.gridy++;

		//Make
		l = new JLabel(Loc.translate("fcip.cap.mak"), SwingConstants.RIGHT);
		aGBC1.weightx = 0.0;
		aGBC1.gridx = 0;
		aGBLayout1.setConstraints(l, aGBC1);
		aJPanel.add(l);

		aGBC1.weightx = 1.0;
		aGBC1.gridx = 1;
		aGBLayout1.setConstraints(iTxtFields[3], aGBC1);
		aJPanel.add(iTxtFields[3]);
		aGBC1.gridy++;

		//Artist
		l = new JLabel(Loc.translate("fcip.cap.ass"), SwingConstants.RIGHT);
		aGBC1.weightx = 0.0;
		aGBC1.gridx = 0;
		aGBLayout1.setConstraints(l, aGBC1);
		aJPanel.add(l);

		aGBC1.weightx = 1.0;
		aGBC1.gridx = 1;
		aGBLayout1.setConstraints(iTxtFields[4], aGBC1);
		aJPanel.add(iTxtFields[4]);
		aGBC1.gridy++;

		//Plugin
		l = new JLabel(Loc.translate("fcip.cap.plg"), SwingConstants.RIGHT);
		aGBC1.weightx = 0.0;
		aGBC1.gridx = 0;
		aGBLayout1.setConstraints(l, aGBC1);
		aJPanel.add(l);

		aGBC1.weightx = 1.0;
		aGBC1.gridx = 1;
		aGBLayout1.setConstraints(iTxtFields[5], aGBC1);
		aJPanel.add(iTxtFields[5]);

		// Add a spacer in a higher level cell
		aGBC1.gridy++; aGBC1.gridx = 2;
		aGBC1.weightx = 0.2; aGBC1.weighty = 1.0;
		aGBC1.fill = GridBagConstraints.BOTH;
		JPanel spacer = new JPanel();
		aGBLayout1.setConstraints(spacer, aGBC1);
		aJPanel.add(spacer);


		/*
		 * add everything
		 */

		GridBagLayout aGBLayout = new GridBagLayout();
		GridBagConstraints aGBC = new GridBagConstraints();

		// The inner panel is the only child and stretches over the whole panel, anchored top-left.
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
	 * Walks the whole array, so any field added to iTxtFields is covered without changing this
	 * loop.
	 */
	void update()
	{
		for (int i = 0; i < iTxtFields.length; i++)
		{
			iTxtFields[i].update();
		}
	}

	/**
	 * Empty body; called from the options panel's launch().
	 */
	void launch()
	{
	}

}
