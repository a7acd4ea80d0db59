package com.ralletor.bg.core.expose.fripb.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;

/**
 * Output tab of the FlexRip/B recorder panels: refreshed from the options model and written
 * back to it when the ticket is launched.
 */
public interface FRPB_IOutputPanel
{
	/** Shows the options of the model. */
	public void update() throws TGC_EFripInfoException;

	/** Writes the options shown back to the model. */
	public void launch();
}
