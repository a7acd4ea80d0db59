/*
 * Titled "Output" group that holds a single configuration group built on the task options model.
 * It lays that group out with a grid bag and forwards update and launch to it.
 */
package com.ralletor.bg.core.proof.flexproof.panel;

import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_TConfigurationGroup;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class IDTask_TOutputPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private FRPProof_TConfigurationGroup iConfigurationGroup;
	
	protected IDTask_TOptionsModel iOptionsModel;

	public IDTask_TOutputPanel(IDTask_TOptionsModel iOptionsModel)
	{
		super();
		this.iOptionsModel = iOptionsModel;
		
		iConfigurationGroup = new FRPProof_TConfigurationGroup(iOptionsModel);
		
		layoutOnPanel();
		TGFS_TDBG.Type(2, " FRPProof_TExpOutputPanel: Construction done.");
	}

	private void layoutOnPanel()
	{
		final int allignment 	= GridBagConstraints.NORTHWEST;
 		final int fill 			= GridBagConstraints.HORIZONTAL;
	
		setOpaque(false);

		GridBagLayout	gridbag = new GridBagLayout();
		setLayout(gridbag);

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = allignment;
	
		gbc.gridheight = 1;
		
		gbc.weightx = 1.0;
		gbc.fill = fill;
		gbc.insets = new Insets(15, 3, 3, 10);

		gbc.gridheight = 1;
		gbc.gridx = 0;
		gbc.weightx = 4.0;
		gbc.insets = new Insets(4, 4, 4, 4);
		// The constraints in force for the configuration group are NORTHWEST anchor, horizontal
		// fill, weightx 4.0 and a 4-pixel inset on each side.
		gridbag.setConstraints(iConfigurationGroup, gbc);
		add(iConfigurationGroup);
				
		// The compound border puts the titled border outside whatever border the panel already
		// had.
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Loc.translate("frpproof.output.caption.OUTPUT")), getBorder()));
	}	
	
	public void update()
	{
	    try
		{
	    	// Exceptions are printed and swallowed, so the caller's update carries on.
	    	iConfigurationGroup.update();
		}catch(Exception e)
		{
		    e.printStackTrace();
		}
		
	}

	public void launch()
	{
		// Not guarded, so any exception from the configuration group's launch reaches the caller.
		iConfigurationGroup.launch();
	}

}
