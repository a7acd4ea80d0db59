/*
 * Checks that DCSWrap_TOptionsModel groups six one-colour files listed by separation into one
 * ticket per page with three inputs each. The model gets a TGF_IMain proxy, an input list and a
 * separator through setOption, then TicketsToLaunch is called on a folder entry.
 */
package com.ralletor.bg.core.io.dcswrap.panel;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGF_IMain;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * A DCS wrap launch on a folder of one-colour files, two pages with C, M and Y each, listed by
 * separation: one ticket per page, each with its three files.
 */
public class DCSWrap_TOptionsModelTest
{
	@Test
	public void interleavedSeparationsGiveOneTicketPerPage() throws Exception
	{
		DCSWrap_TOptionsModel model = new DCSWrap_TOptionsModel();
		Hashtable<String, Object> options = new Hashtable<String, Object>();
		// The proxy answers getOutputName with "out" and getOptions with the shared table; every
		// other method answers null.
		model.setMain((TGF_IMain)Proxy.newProxyInstance(TGF_IMain.class.getClassLoader(), new Class[] {TGF_IMain.class},
				(proxy, method, args) -> method.getName().equals("getOutputName") ? "out" : method.getName().equals("getOptions") ? options : null));
		Vector<BG_TURL> files = new Vector<BG_TURL>();
		// Separation is the outer loop, so the order is P1_C, P2_C, P1_M, P2_M, P1_Y, P2_Y, with
		// each page's files apart.
		for (String sep : new String[] {"C", "M", "Y"})
			for (String page : new String[] {"P1", "P2"})
				files.addElement(new BG_TURL("file://localhost/in/" + page + "_" + sep + ".tif"));
		model.setOption("DCS.InkDefinition", new BG_TUInt32(1L));
		model.setOption("DCS.Separator", "_");
		model.setOption("DCS.InputFiles", files);
		BG_TFileInfo folder = new BG_TFileInfo();
		folder.SetURL(new BG_TURL("file://localhost/in"));
		folder.SetFileType("Folder");

		// One folder entry, a blank ticket and null are passed; the tickets come back per page.
		AT_TTicket[] tickets = model.TicketsToLaunch(new BG_TFileInfo[] {folder}, new AT_TTicket(), null);

		// Six files over two pages give two tickets of three files each.
		assertEquals(2, tickets.length);
		assertEquals(3, tickets[0].Inputs().size());
		assertEquals(3, tickets[1].Inputs().size());
	}
}
