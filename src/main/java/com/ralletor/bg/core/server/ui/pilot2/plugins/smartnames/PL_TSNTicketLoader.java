/*
 * Loads tickets for the ticket utilities, either by name through TGFS_TTicket or as a task's
 * ticket from the task manager server; failures are printed and reported as null.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ticket.AT_TTicketUtilities;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;

class PL_TSNTicketLoader implements AT_TTicketUtilities.TicketLoader
{
	@Override
	public AT_TTicket loadTicket(String iTicketName)
	{
		try
		{
			return TGFS_TTicket.LoadTicket(iTicketName);
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			return null;
		}
	}

	@Override
	public AT_TTicket loadTaskTicket(String[] iDependencies)
	{
		if (iDependencies == null || iDependencies.length == 0)
			return null;

		// Only the first dependency is used as the task ID; any others are ignored.
		String taskID = iDependencies[0];
		if (taskID == null)
			return null;

		TM_TProxy taskMgr = Finder.getTaskMgrServer();

		// Stays null if GetTaskTicket throws, so callers cannot tell a failure from no ticket.
		AT_TTicket res = null;
		try
		{
			res = taskMgr.GetTaskTicket(taskID);
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}

		return res;
	}
}
