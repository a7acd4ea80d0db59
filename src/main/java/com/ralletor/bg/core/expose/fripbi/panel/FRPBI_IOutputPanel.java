package com.ralletor.bg.core.expose.fripbi.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;

/**
 * Interface of the panel that manages output options.
 */
public interface FRPBI_IOutputPanel
{
	/**
	 * Refill the output controls from the options model's current values.
	 */
	public void update() throws TGC_EFripInfoException;
}
