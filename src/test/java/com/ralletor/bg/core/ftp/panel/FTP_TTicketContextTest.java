package com.ralletor.bg.core.ftp.panel;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ticket.AT_TTicketContextFactory;

import java.util.Hashtable;

import org.junit.Test;

/**
 * The context registered for the Ftp task (META-INF/services/ticket/ctx) names its parameters, and
 * each one can be looked up and collected into a Hashtable, as the ticket launcher does.
 */
public class FTP_TTicketContextTest
{
	@Test
	public void knownParamsAreLookedUpOnANewTicket() throws Exception
	{
		AT_TTicket ticket = new AT_TTicket();
		ticket.SetTaskName("Ftp");
		AT_ITicketContext ctx = AT_TTicketContextFactory.GetInstance().NewInstance("Ftp");
		ctx.SetTicket(ticket);

		Hashtable<Object, Object> params = new Hashtable<>();
		for (String name : ctx.GetKnownParams())
		{
			params.put(name, ctx.GetParam(name));
		}
		assertEquals(8, params.size());
		assertEquals("ACTIVE", params.get("MODE"));
		assertEquals("SW", params.get("STORE"));
		assertEquals("", params.get("HOST"));
	}
}
