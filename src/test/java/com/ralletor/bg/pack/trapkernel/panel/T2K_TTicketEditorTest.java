package com.ralletor.bg.pack.trapkernel.panel;

import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.stubs.GuiProcess;
import com.ralletor.bg.stubs.StubProcesses;
import com.ralletor.bg.stubs.logon.LOGON_TServers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * C10: the T2K ticket editor opened as its main opens it (with a ticket name), under an X display,
 * against the stand-ins (BGMD, CFS, EventBroker, LogonServer, TicketServer): its list shows the
 * tickets of the task batchbrix.t2k_scan stored in the ticket server.
 */
public class T2K_TTicketEditorTest
{
	@Test
	public void listsTheStoredTickets() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null); GuiProcess gui = new GuiProcess())
		{
			run.StartBGMD().StartCFS().StartEventBroker().StartServer("LogonServer", LOGON_TServers.class.getName())
				.StartTicketServer();
			AT_TProxy tickets = new AT_TProxy(StubProcesses.sHost);
			for (String name : new String[] {"Coarse", "Fine"})
			{
				AT_TTicket t = new AT_TTicket();
				t.SetTaskName("batchbrix.t2k_scan");
				t.SetUserName(new BG_TUserInfo("operator", "", "Operator", ""));
				tickets.Save("batchbrix.t2k_scan/" + name, t);
			}
			tickets.CancelConnection();

			File props = new File(run.DataRoot(), "client/dat/custom/bg.properties");
			props.getParentFile().mkdirs();
			Files.copy(new File(StubProcesses.Root(), "stubs/client/dat/custom/bg.properties").toPath(), props.toPath());
			String icons = new File(StubProcesses.Root(), "stubs/client/dat/icons").getPath();
			String out = gui.Run(run.Log("T2K_TTicketEditor"),
					Arrays.asList("-Dbg.properties=" + props.getPath(), "-Ddev.dat.icons=" + icons,
							"-Duser.home=" + run.DataRoot().getPath()),
					"t2k.ticket.editor", T2K_TTicketEditor.class.getName(), "Fine");
			assertTrue(out, out.contains("PROBE WINDOW t2k.ticket.editor"));
			assertTrue(out, out.contains("PROBE ITEM Coarse"));
			assertTrue(out, out.contains("PROBE ITEM Fine"));
		}
	}
}
