package com.ralletor.bg.core.server.taskmanager.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer;
import com.ralletor.bg.stubs.AT_TTicketServer;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

/**
 * The shipped default tickets of tasks whose servers the BGMD starts on demand, fired with
 * FireTickets at the TaskManager as the README starts it, through the shipped config tree: an
 * imaging task (ContoneProofing: PixelMachineServer, which ends at its first step, no imaging
 * engine here), the dfe task (its press DigitalPress1's queue, the DFE task server "dfe": the press
 * is not connected), publish (publishsrv: its licence) and IDTask (its device Image-DownLoader1's
 * queue; no task server is named for it, so it waits there).
 */
public class TM_TDeviceTaskFireTest
{
	private static final String[]	sTasks	= { "ContoneProofing", "dfe", "publish", "IDTask" };

	@Test
	public void firedTicketsReachTheServersTheBGMDStarts() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null))
		{
			run.StartBGMD().StartCFS().StartEventBroker()
					.StartServer("LogServer", "com.ralletor.bg.core.server.log.Log_TServer")
					.StartServer(AT_TTicketServer.sServerName, AT_TTicketServer.class.getName())
					.StartServer("TaskManager", TM_TServer.class.getName());
			File dir = new File(run.DataRoot(), "fire");
			dir.mkdirs();
			for (String t : sTasks)
			{
				Files.copy(new File(StubProcesses.Root(), "stubs/tickets/" + t + ".ticket").toPath()
						, new File(dir, t + ".ticket").toPath());
			}
			FireTickets.main(new String[] { dir.getPath() });

			TM_TProxy tm = new TM_TProxy(StubProcesses.sHost);
			try
			{
				Hashtable<String, Object[]> rows = new Hashtable<>();
				List<Object[]> l = new ArrayList<>();
				tm.listTasks(l, null, new short[0], 1, 50);
				for (Object[] r : l)
				{
					rows.put(String.valueOf(r[TM_IIF.sColTaskName]), r);
				}
				assertEquals(rows.keySet().toString(), sTasks.length, rows.size());
				assertEquals("Image-DownLoader1Queue", rows.get("IDTask")[TM_IIF.sColQueue]);
				assertEquals("DigitalPress1Queue", rows.get("dfe")[TM_IIF.sColQueue]);

				assertEquals("Imaging.NoIEForSelectedDevice", Ended(run, tm, rows.get("ContoneProofing")).split("\n")[0]);
				assertTrue(Ended(run, tm, rows.get("dfe")).startsWith("dfetask.connection_not_ok"));
				assertTrue(Ended(run, tm, rows.get("publish")).contains("TW_ENoLic: No license to run the publish task"));
			}
			finally
			{
				tm.CancelConnection();
			}
			String bgmd = run.Output("BGMD");
			assertTrue(bgmd, bgmd.contains("registered PixelMachineServer-1") && bgmd.contains("registered dfe-1")
					&& bgmd.contains("registered publishsrv-1"));
		}
	}

	/** Waits for the task's end in error; its log. */
	private static String Ended(StubProcesses run, TM_TProxy tm, Object[] row) throws Exception
	{
		String id = (String)row[TM_IIF.sColTaskID];
		for (int i = 0; i < 120 && !tm.WaitForTask(id, 1000); i++)
		{
		}
		Hashtable<String, Object> info = tm.GetTaskInfo(id);
		assertEquals(info.toString(), "3", String.valueOf(info.get("ExecState")));
		return new String(Files.readAllBytes(new File(run.DataRoot(), "LOGGING/" + id + ".log").toPath()), "UTF-8");
	}
}
