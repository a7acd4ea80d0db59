package com.ralletor.bg.core.server.ui.general;

import java.util.EventListener;

/**
 * Listener interface for objects which want to receive information
 * about changes of string tokens.
 *
 */
public interface BG_ITokenListener extends EventListener {

	/**
	 * This method is called after tokens have been inserted.
	 */
	public void tokensInserted(BG_TTokenEvent aEvent);

	/**
	 * This method is called after tokens have been removed.
	 */
	public void tokensRemoved(BG_TTokenEvent aEvent);

	/**
	 * This method is called after tokens have been changed.
	 */
	public void tokensChanged(BG_TTokenEvent aEvent);
}
