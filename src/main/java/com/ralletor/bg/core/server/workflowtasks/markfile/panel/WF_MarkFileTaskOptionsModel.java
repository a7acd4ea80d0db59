/*
 * Default options model variant whose IsOutputSectionDisabled always returns true and whose
 * TicketsToLaunch passes its arguments unchanged to the inherited GroupedLaunching.
 */
package com.ralletor.bg.core.server.workflowtasks.markfile.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

class WF_MarkFileTaskOptionsModel extends TGF_TDefaultOptionsModel
{
	public boolean IsOutputSectionDisabled()
	{
		return true;
	}

	public AT_TTicket[] TicketsToLaunch( BG_TFileInfo[] aFiles,
			AT_TTicket aTicketToHold, TGFS_ITaskLaunchOptionsModel aModel )
	{
		return GroupedLaunching( aFiles, aTicketToHold, aModel );
	}
}
