package com.ralletor.bg.core.server.notify.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorviza.server.export.E_TTicketExporter;
import com.dorviza.server.export.E_TTicketExporterFactory;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JNotify started as the README says (BGMD, config server and EventBroker replacements first): it
 * reads Servers/JNotify/Properties and the notification settings of the config tree, registers, and
 * keeps the mail templates in DATAROOT/Notification/Templates, served to NTF_TProxy. Its ticket
 * export (ZipT) asks the ticket server, which no stand-in serves; the exporter it uses writes a
 * ticket into a zip.
 */
public class NTF_TServerTest
{
	private static StubProcesses	sRun;

	@BeforeClass
	public static void start() throws Exception
	{
		sRun = new StubProcesses(null);
		new File(sRun.DataRoot(), "Notification/Templates").mkdirs();
		sRun.StartBGMD().StartCFS().StartEventBroker()
			.StartServer("JNotify", NTF_TServer.class.getName());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (sRun != null)
		{
			sRun.close();
		}
	}

	@Test
	public void servesTemplatesAndExportsTickets() throws Exception
	{
		NTF_TProxy proxy = new NTF_TProxy(StubProcesses.sHost);
		try
		{
			assertTrue(proxy.AddTemplate("hello", "Hello $name"));
			assertTrue(Arrays.asList(proxy.ListTemplates()).contains("hello"));
			assertEquals("Hello $name", proxy.FetchTemplate("hello").trim());
			assertTrue(proxy.DeleteTemplate("hello"));
			assertTrue(new File(sRun.DataRoot(), "Notification/Templates").list().length == 0);
		}
		finally
		{
			proxy.CancelConnection();
		}

		// the exporter of ZipT, on a ticket given
		AT_TTicket ticket = new AT_TTicket();
		ticket.SetName("copyfile/Default");
		ticket.SetTaskName("copyfile");
		E_TTicketExporterFactory factory = new E_TTicketExporterFactory();
		factory.setMaster("vm");
		factory.setServerVersion("20.0");
		E_TTicketExporter exporter = factory.createTicketExporter();
		File folder = new File(sRun.DataRoot(), "export");
		folder.mkdirs();
		exporter.setTempFolder(folder);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		Hashtable report = exporter.ExportTicket(ticket, zip);
		assertEquals(null, report.get("Exception"));
		assertEquals("{copyfile/Default=tickets/copyfile/Default}"
				, ((Hashtable)report.get("Dependencies")).get("Tickets").toString());

		Hashtable<String, Object> entries = new Hashtable<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray())))
		{
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
			{
				entries.put(e.getName(), e.getName().startsWith("tickets/")
						? new BG_THumanReadableInputStream(new InputStreamReader(in, StandardCharsets.UTF_8)).ReadObject()
						: new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		assertEquals("copyfile", ((AT_TTicket)entries.get("tickets/copyfile/Default")).TaskName());
		assertTrue(entries.get("export.xml").toString().contains("version=\"20.0\""));
	}
}
