package com.ralletor.bg.core.server.ui.general;

// Listener for toolbar visibility changes
public interface BG_IToolbarListener {
	/**
	 * aID identifies the toolbar whose visibility changed; either callback may throw.
	 */
	public void ToolbarBecameInvisible (int aID) throws Exception;
	public void ToolbarBecameVisible (int aID) throws Exception;
}
