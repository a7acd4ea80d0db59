package com.ralletor.bg.core.server.taskmanager.test;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * F15: FireTickets sends the ticket files of a folder to the TaskManager (one of them on hold),
 * against the stand-ins (BGMD, CFS, EventBroker, TicketServer) and TaskManager. The ticket is a
 * stored one: saved to the ticket server, loaded back and written out in the human-readable form
 * FireTickets reads.
 */
public class FireTicketsTest
{
	@Test
	public void createsATaskPerTicketFile() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null))
		{
			run.StartBGMD().StartCFS().StartEventBroker().StartTicketServer()
				.StartServer("TaskManager", TM_TServer.class.getName());

			AT_TTicket t = new AT_TTicket();
			t.SetTaskName("CopyMove");
			t.SetUserName(new BG_TUserInfo("operator", "", "Operator", ""));
			t.Parameters().put("Mode", "copy");
			AT_TProxy tickets = new AT_TProxy(StubProcesses.sHost);
			tickets.Save("CopyMove/Fire", t);
			AT_TTicket stored = tickets.Load("CopyMove/Fire");
			tickets.CancelConnection();

			File dir = new File(run.DataRoot(), "fire");
			dir.mkdirs();
			for (String name : new String[] {"fire.tkt", "fire_onhold.tkt"})
			{
				try (PrintWriter w = new PrintWriter(new File(dir, name), StandardCharsets.UTF_8))
				{
					new BG_THumanReadableOutputStream(w).WriteObject(stored);
				}
			}

			TM_TProxy tm = new TM_TProxy(StubProcesses.sHost);
			try
			{
				int before = tm.QueryTasksCount(new DB_TFilterSet());
				FireTickets.main(new String[] {dir.getPath(), "-host", StubProcesses.sHost, "-times", "2"});
				assertEquals(before + 4, tm.QueryTasksCount(new DB_TFilterSet()));
			}
			finally
			{
				tm.CancelConnection();
			}
		}
	}
}
