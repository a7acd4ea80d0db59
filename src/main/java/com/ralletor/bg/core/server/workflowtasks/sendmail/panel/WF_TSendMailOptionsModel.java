/*
 * Options model for the send-mail panel; it allows public parameters when built, reports its
 * output section as disabled, and builds launch tickets through GroupedLaunching with the given
 * file infos, ticket and launch options.
 */
package com.ralletor.bg.core.server.workflowtasks.sendmail.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

class WF_TSendMailOptionsModel extends TGF_TDefaultOptionsModel {

	WF_TSendMailOptionsModel() {
		setAllowPublicParameters(true);
	}

	public boolean IsOutputSectionDisabled() {
		return true;
	}

	public AT_TTicket[] TicketsToLaunch(
		BG_TFileInfo[] infos, AT_TTicket iTicket,
		TGFS_ITaskLaunchOptionsModel tglom) {
		return GroupedLaunching(
				infos, iTicket, tglom);
	}
}
