package com.ralletor.bg.core.server.utl.cfgdumper;

import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.stubs.StubProcesses;
import com.ralletor.bg.stubs.logon.LOGON_TServers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * F2: the configuration dump of the tickets (-tickets), as its main runs it, against the stand-ins
 * (BGMD, CFS, EventBroker, LogonServer with an administrator, TicketServer): a ticket saved through
 * AT_TProxy is listed with its parameters.
 */
public class CFG_DumperTest
{
	@Test
	public void dumpsTheStoredTickets() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null))
		{
			File settings = new File(run.DataRoot(), "logon.properties");
			Files.write(settings.toPath(), ("logon.users=admin\nlogon.user.admin.password=secret\n"
					+ "logon.user.admin.admin=1\n").getBytes(StandardCharsets.UTF_8));
			run.StartBGMD().StartCFS().StartEventBroker()
				.StartServer("LogonServer", LOGON_TServers.class.getName(), "-Dlogon.settings=" + settings.getPath())
				.StartTicketServer();

			AT_TTicket t = new AT_TTicket();
			t.SetTaskName("batchbrix.t2k_scan");
			t.SetName("batchbrix.t2k_scan/Scan1");
			t.Parameters().put("TrapWidth", "0.25");
			AT_TProxy tickets = new AT_TProxy(StubProcesses.sHost);
			tickets.Save("batchbrix.t2k_scan/Scan1", t);
			tickets.CancelConnection();

			File out = new File(run.DataRoot(), "dump.txt");
			CFG_Dumper.main(new String[] {"-host", StubProcesses.sHost, "-user", "admin", "-pwd", "secret"
					, "-tickets", "-allowcompare", "-out", out.getPath()});
			String dump = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			// the tasks' default tickets the stand-in stores at start (stubs/tickets) and this one
			int defaults = new File(StubProcesses.Root(), "stubs/tickets").list().length;
			assertTrue(dump, dump.contains((defaults + 1) + " tickets found"));
			assertTrue(dump, dump.contains("++ batchbrix.t2k_scan/Scan1 (batchbrix.t2k_scan)"));
			assertTrue(dump, dump.contains("TrapWidth"));
		}
	}
}
