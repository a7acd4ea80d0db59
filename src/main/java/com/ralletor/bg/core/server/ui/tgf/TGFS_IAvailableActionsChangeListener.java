/*
 * Callback that receives the current list of available action names and may throw.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.util.Vector;

public interface TGFS_IAvailableActionsChangeListener
{
	void AvailableActionsChanged(Vector<String> aActions) throws Exception;
}
