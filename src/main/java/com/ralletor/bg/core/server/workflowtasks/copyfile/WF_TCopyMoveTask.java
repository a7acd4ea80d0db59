/*
 * Runs the inherited copy or move workflow with marked-file lookup always bypassed.
 */
package com.ralletor.bg.core.server.workflowtasks.copyfile;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

public class WF_TCopyMoveTask extends WF_CopyFileTask
{
	public static final String sTaskName = "CopyMove";

	public int Execute (AT_TTicket aTicket) throws Exception
	{
		return Execute (aTicket, true);
	}

}
