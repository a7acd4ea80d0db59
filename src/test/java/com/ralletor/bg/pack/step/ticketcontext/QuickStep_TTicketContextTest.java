package com.ralletor.bg.pack.step.ticketcontext;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Vector;

import org.junit.Test;

public class QuickStep_TTicketContextTest
{
	/** an input run list given before any grid is kept when an XML setting without grids follows */
	@Test
	public void keepsInputRunListOverXMLWithoutGrids() throws Exception
	{
		AT_TTicket ticket = new AT_TTicket();
		QuickStep_TTicketContext ctx = new QuickStep_TTicketContext();
		ctx.SetTicket(ticket);
		Vector<String> runList = new Vector<>();
		runList.add("/tmp/in1.pdf");
		ctx.SetParam("InputRunList", runList);
		ctx.SetParam("AsXML", "<STEPPINGPARAM><MACROSET>Offset</MACROSET></STEPPINGPARAM>");
		assertEquals(runList, ctx.GetParam("InputRunList"));
	}
}
