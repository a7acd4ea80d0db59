/*
 * Refreshes the panel as the parent does, then gives its handler monitor privileges after every
 * update.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.dorviza.wf.editor2.privileges.WFE_TMonitorPrivileges;

public class SWFT_TOptionsPanel extends TGFS_TSWFTPanel
{
	@Override
	public void update()
	{
		super.update();
		// Default privileges for Task (=step) Config
		this.getHandler().setPrivileges(new WFE_TMonitorPrivileges());
	}
}
