/*
 * Callback handed a Vector of actions; it returns nothing, so any change is made in place.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.util.Vector;

public interface TGFS_IAvailableActionsFilter
{
	public void FilterAvailableActions(Vector actions);
}
