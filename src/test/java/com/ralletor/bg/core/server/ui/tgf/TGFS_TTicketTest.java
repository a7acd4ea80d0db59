package com.ralletor.bg.core.server.ui.tgf;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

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

	/** A step of another task whose name starts with the same text is not an earlier occurrence. */
	@Test
	public void occurrencesCountOnlyTheSameTask()
	{
		ArrayList<String> steps = new ArrayList<String>(Arrays.asList("PDFOut", "PDF", TGFS_TTicketStepModel.DuplTaskName("PDF", 1)));
		assertEquals(0, TGFS_TTicket.CountOccur(new ArrayList<String>(steps.subList(0, 1)), "PDF"));
		assertEquals(2, TGFS_TTicket.CountOccur(steps, "PDF"));
	}
}
