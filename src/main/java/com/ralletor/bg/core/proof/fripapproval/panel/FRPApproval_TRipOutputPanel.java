/*
 * Lays out the output tab: the inherited configuration group with its output group hidden on the
 * left, and a basic group with beams shown on the right, both over one shared
 * FRPApproval_TRipOptionsModel. update refreshes the inherited part first and then the basic group
 * for the model's current device.
 */
package com.ralletor.bg.core.proof.fripapproval.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOutputPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * This class provides output panel to change rip output options.
 */
class FRPApproval_TRipOutputPanel
	extends FRPGen_TRipOutputPanel
	implements FRPApproval_IOutputPanel
{
	private FRPApproval_TBasicGroup iBasicGroup;
	/**
	 * Creates my outputpanel with a given model.
	 * @param pOptionsModel the options model. 
	 */
	FRPApproval_TRipOutputPanel(FRPApproval_IOptionsModel pOptionsModel)
	{
		// The model must be an FRPApproval_TRipOptionsModel; any other FRPApproval_IOptionsModel
		// fails here with a ClassCastException.
		super((FRPApproval_TRipOptionsModel) pOptionsModel);
		iOptionsModel = (FRPApproval_TRipOptionsModel) pOptionsModel;
		iConfigurationGroup.setVisibleOutputGroup(false);
		iBasicGroup =
			new FRPApproval_TBasicGroup((FRPApproval_TRipOptionsModel) iOptionsModel);	
		iBasicGroup.setVisibleBeams(true);
		JPanel lPanel = this;
		GridBagLayout lLayout = new GridBagLayout();
		lPanel.setLayout(lLayout);
		//	Use dummy panels to give the panel the right composition
		GridBagConstraints lConstraints = new GridBagConstraints();
		lConstraints.fill = GridBagConstraints.VERTICAL;
		lConstraints.gridx = 0;
		lConstraints.gridy = 0;
		lConstraints.anchor = GridBagConstraints.NORTHWEST;
		lConstraints.gridheight = 2;
		lLayout.setConstraints(iConfigurationGroup, lConstraints);
		lPanel.add(iConfigurationGroup);
		lConstraints.gridx = 1;
		lConstraints.gridheight = 1;
		lConstraints.fill = GridBagConstraints.HORIZONTAL;
		lLayout.setConstraints(iBasicGroup, lConstraints);
		lPanel.add(iBasicGroup);
		lConstraints.gridx = 1;
		lConstraints.fill = GridBagConstraints.HORIZONTAL;
		lConstraints.weightx = 10.0;
		// This filler has weightx 10 and takes the spare width; p2 below keeps that weight and
		// adds weighty 10, taking the spare height so the groups stay at the top left.
		JPanel p1 = new JPanel();
		lLayout.setConstraints(p1, lConstraints);
		lPanel.add(p1);
		lConstraints.gridy = 2;
		lConstraints.fill = GridBagConstraints.VERTICAL;
		lConstraints.weighty = 10.0;
		JPanel p2 = new JPanel();
		lLayout.setConstraints(p2, lConstraints);
		lPanel.add(p2);
		TGFS_TDBG.Type(2, " FRPApproval_TRipOutputPanel: Construction done.");
	}
	/**
	 * Updates the basic group panel. 
	 * @throws TGC_EFripInfoException
	 */
	public void update()
		throws TGC_EFripInfoException
	{
		TGFS_TDBG.Type(2, " FRPApproval_TRipOutputPanel: Update started.");
		super.update();
		String lDevice = iOptionsModel.getDevice();

		// With no device selected, the basic group keeps its old content and the done trace is
		// skipped.
		if (lDevice == null)
			return;
		iBasicGroup.update(lDevice);
		TGFS_TDBG.Type(2, " FRPApproval_TRipOutputPanel: Update done.");
	}
	public void launch()
	{
	}
}
