/*
 * Offline model: launching is delegated to the inherited grouped launching with the given inputs,
 * ticket and model, and public parameters are always allowed.
 */
package com.ralletor.bg.core.expose.Frip2JDF.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;

class IS_TOfflineOptionsModel extends IS_TBaseOptionsModel
{

	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] infos, AT_TTicket ticket,
			TGFS_ITaskLaunchOptionsModel model) {

		return GroupedLaunching(infos, ticket, model);
	}


	public boolean getAllowPublicParameters()
	{
		return true;
	}


}
