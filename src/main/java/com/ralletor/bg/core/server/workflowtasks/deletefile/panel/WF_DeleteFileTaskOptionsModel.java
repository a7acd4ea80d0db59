/*
 * Options model for the delete-file task. It marks the output section disabled and launches
 * tickets through the inherited GroupedLaunching. It also exposes removeOption and containsOption
 * so the panel in this package can edit the options map directly.
 */
package com.ralletor.bg.core.server.workflowtasks.deletefile.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

class WF_DeleteFileTaskOptionsModel extends TGF_TDefaultOptionsModel
{
	@Override
	public boolean IsOutputSectionDisabled()
	{
		return true;
	}

	protected void removeOption(String key)
	{
		getOptions().remove(key);
	}

	@Override
	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] fileInfos, AT_TTicket outputTicket, TGFS_ITaskLaunchOptionsModel taskLaunchOptionsModel)
	{
		return GroupedLaunching(fileInfos, outputTicket, taskLaunchOptionsModel);
	}

	protected boolean containsOption(String key)
	{
		return getOptions().containsKey(key);
	}
}
