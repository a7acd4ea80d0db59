/*
 * Runs the BGMD, config server, EventBroker, ticket server, TaskManager, ElemServer and
 * LaunchAPIServer as processes, stores a ticket with two parameters through AT_TProxy, then asks
 * the LaunchAPIServer for them by RPC. It asks once for all parameters and once for a single one.
 */
package com.ralletor.bg.core.server.gen.launchapi;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.stubs.StubProcesses;

import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;

/**
 * D9: LaunchAPIServer's ticket calls (GetTicketParams, GetTicketParam) go on to the ticket server
 * stand-in; its launcher also connects to the TaskManager and ElemServer, so they run too. A ticket
 * saved through AT_TProxy answers with its parameters.
 */
public class LA_TServerTicketTest
{
	@Test
	public void readsTheParametersOfAStoredTicket() throws Exception
	{
		// The try-with-resources closes the runner, and with it the started processes, when the
		// test ends or fails.
		try (StubProcesses run = new StubProcesses(null))
		{
			run.StartBGMD().StartCFS().StartEventBroker().StartTicketServer()
				.StartServer("TaskManager", TM_TServer.class.getName())
				.StartServer("ElemServer", "com.ralletor.bg.core.server.elm.ELM_TServer")
				.StartServer("LaunchAPIServer", LA_TServer.class.getName());

			AT_TTicket t = new AT_TTicket();
			t.SetTaskName("CopyMove");
			t.Parameters().put("MoveFlag", Boolean.TRUE);
			t.Parameters().put("FAILIFEXISTS", Boolean.TRUE);
			AT_TProxy tickets = new AT_TProxy(StubProcesses.sHost);
			// The ticket is saved under "CopyMove/Archive", the same name sent as P1 below.
			tickets.Save("CopyMove/Archive", t);
			tickets.CancelConnection();

			BGM_TClient client = new BGM_TClient(StubProcesses.sHost, "LaunchAPIServer");
			try
			{
				Hashtable<String, Object> req = new Hashtable<>();
				req.put("M", "GetTicketParams");
				req.put("P1", "CopyMove/Archive");
				// GetTicketParams answers with a map of the ticket's parameters, so both saved
				// keys must come back as Boolean.TRUE.
				Map<?, ?> params = (Map<?, ?>)client.RPC(req);
				assertEquals(Boolean.TRUE, params.get("MoveFlag"));
				assertEquals(Boolean.TRUE, params.get("FAILIFEXISTS"));

				// The request is reused: M changes, P1 still names the ticket and P2 names the one
				// parameter to read.
				req.put("M", "GetTicketParam");
				req.put("P2", "MoveFlag");
				assertEquals(Boolean.TRUE, client.RPC(req));
			}
			finally
			{
				client.CancelConnection();
			}
		}
	}
}
