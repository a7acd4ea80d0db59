package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

/**
 * Loads the tickets that the task nodes of a workflow refer to. The main holds one
 * (TGFS_TMain.getTicketProvider); a nested workflow frame shares the provider of the main it
 * was opened from.
 */
public class TGFS_TTicketProvider
{
	public TGFS_TTicketProvider()
	{
	}

	/**
	 * First tries the name exactly as given. If nothing loads, a context is given and the name
	 * carries a job folder, it retries with the same task and short name inside the context's job
	 * folder. The returned ticket is renamed to whichever full name actually loaded.
	 * 
	 * @param aName -- full ticket name
	 * @param aContext -- job id of the context, or null
	 * @return the ticket, or null if neither attempt finds one
	 */
	public AT_TTicket loadTicket(String aName, String aContext) throws Exception
	{
		AT_TTicket lTicket = null;
		String lFullTicketName = aName;

		lTicket = TGFS_TTicket.LoadTicket(lFullTicketName);
		if (lTicket == null && aContext != null && TGFS_TTicket.JobFolderFromTicketName(aName) != null)
		{
			lFullTicketName = TGFS_TTicket.MakeFullTicketName(aContext, TGFS_TTicket.TaskNameFromTicketName(aName),
				TGFS_TTicket.ShortTicketName(aName));
			lTicket = TGFS_TTicket.LoadTicket(lFullTicketName);
		}

		if (lTicket != null)
		{
			lTicket.SetName(lFullTicketName);
		}
		return lTicket;
	}
}
