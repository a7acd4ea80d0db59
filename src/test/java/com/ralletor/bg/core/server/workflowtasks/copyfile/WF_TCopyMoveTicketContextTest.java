package com.ralletor.bg.core.server.workflowtasks.copyfile;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ticket.AT_TTicketContextFactory;

import org.junit.Test;

/**
 * A ticket of the replaced CopyFileTask, given to the context registered for CopyMove (as the
 * editor converts a deprecated task's ticket), becomes a CopyMove ticket with its values and the
 * defaults of the options it lacks.
 */
public class WF_TCopyMoveTicketContextTest
{
	@Test
	public void copyFileTicketConvertsToCopyMove() throws Exception
	{
		AT_TTicket ticket = new AT_TTicket();
		ticket.SetTaskName("CopyFileTask");
		ticket.SetName("CopyFileTask/mine");
		ticket.Parameters().put("MoveFlag", Boolean.TRUE);
		AT_ITicketContext ctx = AT_TTicketContextFactory.GetInstance().NewInstance("CopyMove");
		ctx.SetTicket(ticket);
		assertEquals("CopyMove", ticket.TaskName());
		assertEquals("CopyMove/mine", ticket.Name());
		assertEquals(Boolean.TRUE, ticket.Parameters().get("MoveFlag"));
		assertEquals(Boolean.FALSE, ticket.Parameters().get("OmitExtension"));
	}
}
