/*
 * A subclass of the base split-pane UI that adds nothing and only forwards its config array to the
 * parent constructor.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.ui.general.BG_TContainerSplitPaneUI;

class PL_TMSSplitPaneUI extends BG_TContainerSplitPaneUI
{
	public PL_TMSSplitPaneUI(Object[] theConfigs)
	{
		super(theConfigs);
	}
}
