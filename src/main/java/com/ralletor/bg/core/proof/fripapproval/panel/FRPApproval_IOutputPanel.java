package com.ralletor.bg.core.proof.fripapproval.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;

/**
 * Output tab of the FlexRip approval proofer panels (expose and rip): refreshed from the options
 * model and written back to it when the ticket is launched.
 */
public interface FRPApproval_IOutputPanel
{
	/** Shows the options of the model. */
	public void update() throws TGC_EFripInfoException;

	/** Writes the options shown back to the model. */
	public void launch();
}
