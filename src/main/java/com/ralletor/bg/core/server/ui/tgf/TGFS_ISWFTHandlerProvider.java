/*
 * Implemented by components that can hand out their TGFS_TSWFTHandler.
 */
package com.ralletor.bg.core.server.ui.tgf;

public interface TGFS_ISWFTHandlerProvider
{
	public TGFS_TSWFTHandler getSWFTHandler();
}
