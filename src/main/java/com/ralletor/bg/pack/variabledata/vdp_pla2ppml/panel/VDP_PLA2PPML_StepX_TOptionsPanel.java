/*
 * Options panel for the step, built on a new default options model with a grid-bag layout but no
 * controls, so update and launch do nothing.
 */
package com.ralletor.bg.pack.variabledata.vdp_pla2ppml.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.GridBagLayout;

/**
 * Options dialog panel for the step.
 */
public class VDP_PLA2PPML_StepX_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
	///////////////////////////////////////////////////////////////
	//
	// Constructors
	//
	///////////////////////////////////////////////////////////////

	/**
	 * Constructor.
	 */
	public VDP_PLA2PPML_StepX_TOptionsPanel() throws Exception 
	{
		// Each instance gets its own new default model rather than one passed in by the caller.
		super(new TGF_TDefaultOptionsModel());
		
		// Replaces any layout set by the superclass constructor.
		this.setLayout(new GridBagLayout());
	}

	///////////////////////////////////////////////////////////////
	//
	// Methods of TAbstractOptionsPanel
	//
	///////////////////////////////////////////////////////////////

	/**
	 * Updates the display.
	 */
	public void update()
	{	
	}

	/**
	 * Launches the dialog.
	 */
	public void launch()
	{
	}
}
