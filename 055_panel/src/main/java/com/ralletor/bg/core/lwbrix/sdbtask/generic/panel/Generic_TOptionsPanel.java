/*
 * Hosts the generic options form inside the framework's abstract options panel, creating the model
 * the base class holds and handing that same instance to the inner form. Framework calls to update
 * and launch go through to the inner panel unchanged.
 */
package com.ralletor.bg.core.lwbrix.sdbtask.generic.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class Generic_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
	//-----------------------------------------------------------------------------------------------------
	//	Members
	//-----------------------------------------------------------------------------------------------------
	protected Generic_TOptionsModel iModel;
	protected Generic_TMainPanel iMainPanel;

	//-----------------------------------------------------------------------------------------------------
	//	Constructor
	//-----------------------------------------------------------------------------------------------------
	public Generic_TOptionsPanel()
	{
		super(new Generic_TOptionsModel());
		this.iModel = (Generic_TOptionsModel) this.getModel();
		this.iMainPanel = new Generic_TMainPanel(this.iModel);

		// Initialize layout
		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHEAST;
		c.insets = new Insets(4, 4, 4, 4);
		// Any positive weight gives the single cell all extra space; with no fill set, the inner
		// panel keeps its preferred size and sits in the top-right corner.
		c.weightx = 3.0;
		c.weighty = 3.0;
		c.gridx = 0;
		c.gridy = 0;
		layout.addLayoutComponent(this.iMainPanel, c);
		add(this.iMainPanel);
	}

	//-----------------------------------------------------------------------------------------------------
	//	Methods
	//-----------------------------------------------------------------------------------------------------
	public void update()
	{
		this.iMainPanel.update();
	}

	public void launch()
	{
		this.iMainPanel.launch();
	} 
}
