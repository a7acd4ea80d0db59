package com.ralletor.bg.core.server.ui.tgf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The task name read from a ticket name: a template job ticket ("jftt://job/task/name") skips its
 * job folder as a job ticket ("jft://job/task/name") does.
 */
public class TGFS_TTicketTest
{
	@Test
	public void templateJobTicketGivesItsTaskName()
	{
		assertEquals("ReticulatePDF", TGFS_TTicket.TaskNameFromTicketName("jft://Job1/ReticulatePDF/Western"));
		assertEquals("ReticulatePDF", TGFS_TTicket.TaskNameFromTicketName("jftt://Job1/ReticulatePDF/Western"));
	}
}
