package com.ralletor.bg.core.server.workflowtasks.selectfile.panel;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import org.junit.Test;

/**
 * A select-file launch on a job folder and one plain file gives a ticket for each, one input each.
 */
public class WF_TOptionsModelTest
{
	private static BG_TFileInfo input(String url, String type) throws Exception
	{
		BG_TFileInfo info = new BG_TFileInfo();
		info.SetURL(new BG_TURL(url));
		info.SetFileType(type);
		return info;
	}

	@Test
	public void jobFolderAndOnePlainFileGiveTwoTickets() throws Exception
	{
		AT_TTicket[] tickets = new WF_TOptionsModel().TicketsToLaunch(new BG_TFileInfo[] {
			input("file://localhost/jobs/J1", "jobfolder"), input("file://localhost/in/a.pdf", "PDF")}, new AT_TTicket(), null);
		assertEquals(2, tickets.length);
		assertEquals(1, tickets[1].Inputs().size());
	}
}
