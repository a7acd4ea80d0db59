/*
 * Sets a milestone name holding a double quote, an ampersand and angle brackets on a ticket
 * context, takes the context's AsXML text and parses it with the JDK DOM parser. The root
 * element's eg:MSName attribute must equal the name, which holds only if those characters are
 * escaped in the attribute.
 */
package com.ralletor.bg.core.server.elm.ms;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

public class MS_TTicketContextTest
{
	@Test
	public void asXMLKeepsAMilestoneNameWithMarkupCharacters() throws Exception
	{
		String name = "Proof \"A\" & <B>";
		MS_TTicketContext ctx = new MS_TTicketContext();
		ctx.SetTicket(new AT_TTicket());
		ctx.SetParam("MSName", name);

		String xml = (String) ctx.GetParam("AsXML");
		String parsed = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement().getAttribute("eg:MSName");
		assertEquals(name, parsed);
	}
}
