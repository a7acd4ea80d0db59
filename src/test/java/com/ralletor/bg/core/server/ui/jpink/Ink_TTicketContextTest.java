/*
 * Builds a ticket whose ALLINKS parameter holds two inks as nested Hashtables and writes it to XML
 * through one ink context. It then reads that XML into an empty ticket through a second context
 * and expects equal ink tables.
 */
package com.ralletor.bg.core.server.ui.jpink;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ticket.AT_TTicketContextFactory;

import java.util.Hashtable;

import org.junit.Test;

/**
 * The ink context registered for batchbrix.psin (META-INF/services/ticket/ctx) gives a ticket's
 * inks as XML (AsXML) and takes them back into another ticket.
 */
public class Ink_TTicketContextTest
{
	@Test
	public void inksGoToXMLAndBack() throws Exception
	{
		Hashtable<String, Object> cyan = new Hashtable<>();
		cyan.put("inknr", 1);
		cyan.put("angle", 15.0);
		cyan.put("lineature", 150.0);
		// Black starts as a copy of Cyan's entries and then overrides inknr and angle, so both
		// inks share lineature 150.0.
		Hashtable<String, Object> black = new Hashtable<>(cyan);
		black.put("inknr", 2);
		black.put("angle", 45.0);
		Hashtable<String, Object> inks = new Hashtable<>();
		inks.put("Cyan", cyan);
		inks.put("Black", black);
		AT_TTicket ticket = new AT_TTicket();
		ticket.SetTaskName("batchbrix.psin");
		ticket.Parameters().put("ALLINKS", inks);

		AT_ITicketContext ctx = AT_TTicketContextFactory.GetInstance().NewInstance("batchbrix.psin");
		ctx.SetTicket(ticket);
		String xml = (String) ctx.GetParam("AsXML");
		AT_TTicket back = new AT_TTicket();
		back.SetTaskName("batchbrix.psin");
		AT_ITicketContext ctx2 = AT_TTicketContextFactory.GetInstance().NewInstance("batchbrix.psin");
		ctx2.SetTicket(back);
		ctx2.SetParam("AsXML", xml);
		// Hashtable equality compares entries by equals, so the values must come back with the
		// types they were put in with: an Integer inknr, a Double angle and lineature.
		assertEquals(xml, inks, back.Parameters().get("ALLINKS"));
	}
}
