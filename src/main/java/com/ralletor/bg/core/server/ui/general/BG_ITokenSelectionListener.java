package com.ralletor.bg.core.server.ui.general;

import java.util.EventListener;

/**
 * Listener interface for objects which want to receive information
 * about changes of token selections.
 *
 */
interface BG_ITokenSelectionListener extends EventListener {

	/**
	 * This method is called when the selected token in a token text component changes.
	 *
	 * @param event  the token selection event to be sent to the listener
	 */
	public void valueChanged(BG_TTokenSelectionEvent event);
}
