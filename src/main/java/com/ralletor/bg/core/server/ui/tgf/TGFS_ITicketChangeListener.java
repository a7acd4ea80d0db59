/*
 * Callback given an AT_TTicket, a TGF_TApplication and a string; it may throw any Exception.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

interface TGFS_ITicketChangeListener
{
	public void TicketChanged(
			AT_TTicket ticket,
			TGF_TApplication appli,
			String dynh)
					throws Exception;
}
