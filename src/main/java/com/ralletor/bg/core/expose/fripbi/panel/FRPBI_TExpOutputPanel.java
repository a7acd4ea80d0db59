/*
 * Lays out the FRPBI output tab: the inherited configuration group spans two rows on the left,
 * with the Basic group above the Merging group on the right and filler panels taking leftover
 * space. update refreshes the base panel and, when the model names a device, both groups, then
 * enables the merging group unless the selected submit behaviour maps to "0", "1" or "3". launch
 * forwards only to the Basic group, which stores the beams choice.
 */
package com.ralletor.bg.core.expose.fripbi.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOutputPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * class to create and manage the output options within output panel
 */
public class FRPBI_TExpOutputPanel extends FRPGen_TExpOutputPanel implements FRPBI_IOutputPanel
{
	private static final long serialVersionUID = 1L;

	private FRPBI_TBasicGroup    iBasicGroup;
	private FRPBI_TMergingGroup  iMergingGroup;

	/**
	 * Constructor of TExpOutputPanel class.
	 * @param aOptionsModel Model in which all settings are stored.
	 *
	 */
	public FRPBI_TExpOutputPanel(FRPBI_TExpOptionsModel aOptionsModel)
	{
		super(aOptionsModel);
		
		iOptionsModel = aOptionsModel;

		// Create subpanels
		iBasicGroup       = new FRPBI_TBasicGroup(aOptionsModel);
		iMergingGroup     = new FRPBI_TMergingGroup(aOptionsModel);

		// Layout panel
		setLayout(new GridBagLayout());
		GridBagConstraints lGridBagCons = new GridBagConstraints();

		lGridBagCons.fill       = GridBagConstraints.BOTH;
		lGridBagCons.gridx      = 0;
		lGridBagCons.gridy      = 0;
		lGridBagCons.weightx    = 10.0;
		lGridBagCons.anchor     = GridBagConstraints.NORTHWEST;
		// gridheight 2 lets the configuration group span the rows of both groups on the right.
		lGridBagCons.gridheight = 2;
		((GridBagLayout)getLayout()).setConstraints(iConfigurationGroup, lGridBagCons);
		add(iConfigurationGroup);

		lGridBagCons.gridx      = 1;
		lGridBagCons.gridheight = 1;
		lGridBagCons.fill       = GridBagConstraints.BOTH;
		((GridBagLayout)getLayout()).setConstraints(iBasicGroup, lGridBagCons);
		add(iBasicGroup);

		lGridBagCons.gridy      = 1;
		lGridBagCons.fill       = GridBagConstraints.HORIZONTAL;
		((GridBagLayout)getLayout()).setConstraints(iMergingGroup, lGridBagCons);
		add(iMergingGroup);

		lGridBagCons.gridx      = 1;
		lGridBagCons.fill       = GridBagConstraints.HORIZONTAL;
		lGridBagCons.weightx    = 1;
		JPanel aPanel = new JPanel();
		aPanel.setOpaque(false);
		((GridBagLayout)getLayout()).setConstraints(aPanel, lGridBagCons);
		add(aPanel);

		// The last filler sits in row 2 with weighty 10, taking the extra vertical space so the
		// groups stay at the top.
		lGridBagCons.gridy      = 2;
		lGridBagCons.fill       = GridBagConstraints.VERTICAL;
		lGridBagCons.weighty    = 10.0;
		aPanel = new JPanel();
		aPanel.setOpaque(false);
		((GridBagLayout)getLayout()).setConstraints(aPanel, lGridBagCons);
		add(aPanel);

		TGFS_TDBG.Type(2, " FRPBI_TExpOutputPanel: Construction done.");
	}

	/**
	 * Do GUI update. This means updates of sub-panels/groups.
	 *
	 * @throws TGC_EFripInfoException
	 */
	public void update() throws TGC_EFripInfoException
	{
		TGFS_TDBG.Type(2, " FRPBI_TExpOutputPanel: Update started.");

		super.update();
		// Without a device neither group is updated and the merging group keeps its previous
		// enabled state.
		String aDevice = iOptionsModel.getDevice();
		if (aDevice == null)
			return;

		iBasicGroup.update(aDevice);
		iMergingGroup.update(aDevice);

		// The selected item is mapped to its model value; with nothing selected the value is null
		// and the merging group is enabled. Example: "1" disables merging, while "2" enables it.
		Object lSelectedItem = iBasicGroup.iSubmitBehPanel.getSelectedItem();
		String lSubmitBehaviour = lSelectedItem == null ? null : iBasicGroup.iSubmitBehPanel.getValueFromModel(lSelectedItem);

		if( "0".equals(lSubmitBehaviour) ||
				"1".equals(lSubmitBehaviour) ||
				"3".equals(lSubmitBehaviour) )
			iMergingGroup.setEnabled(false);
		else
			iMergingGroup.setEnabled(true);

		TGFS_TDBG.Type(2, " FRPCDI_TExpOutputPanel: Update done.");
	}

	/**
	 * Only the Basic group is launched, which writes NrOfBeams; the merging group is not called
	 * here.
	 */
	public void launch()
	{
	    iBasicGroup.launch();
	}
}
