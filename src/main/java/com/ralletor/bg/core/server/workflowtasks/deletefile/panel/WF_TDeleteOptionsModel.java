/*
 * Options model for the delete task. It reports the output section as disabled and builds its
 * tickets with the inherited GroupedLaunching, passing the file infos, output ticket and launch
 * options through unchanged.
 */
package com.ralletor.bg.core.server.workflowtasks.deletefile.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

class WF_TDeleteOptionsModel extends TGF_TDefaultOptionsModel 
{
	@Override
	public boolean IsOutputSectionDisabled()
	{
		return true;
	}
	
	
	@Override
	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] fileInfos, AT_TTicket outputTicket, TGFS_ITaskLaunchOptionsModel taskLaunchOptionsModel) 
	{
		return GroupedLaunching(fileInfos, outputTicket, taskLaunchOptionsModel);
	}
}
