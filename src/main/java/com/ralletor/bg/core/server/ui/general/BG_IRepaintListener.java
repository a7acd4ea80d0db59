package com.ralletor.bg.core.server.ui.general;

import java.util.EventListener;

/**
 * Interface for listener for {@link BG_TRepaintEvent}s.
 *
 */
public interface BG_IRepaintListener extends EventListener {

	/**
	 * This method is called when a component is repainted.
	 */
	public void componentRepainting(BG_TRepaintEvent event);
}
