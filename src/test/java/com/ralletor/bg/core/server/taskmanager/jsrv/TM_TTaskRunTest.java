package com.ralletor.bg.core.server.taskmanager.jsrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tickets given to the TaskManager as the README starts it: the task's Hosts in the config tree name
 * the task server WFTasks, which the BGMD stand-in starts when the TaskManager locates it; the
 * TaskManager records the end, and LogServer keeps the task's log.
 */
public class TM_TTaskRunTest
{
	private static StubProcesses	sRun;

	private static TM_TProxy		sTM;

	@BeforeClass
	public static void start() throws Exception
	{
		sRun = new StubProcesses(null);
		sRun.StartBGMD().StartCFS().StartEventBroker()
				.StartServer("LogServer", "com.ralletor.bg.core.server.log.Log_TServer")
				.StartServer("TaskManager", TM_TServer.class.getName());
		sTM = new TM_TProxy(StubProcesses.sHost);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (sTM != null)
		{
			sTM.CancelConnection();
		}
		if (sRun != null)
		{
			sRun.close();
		}
	}

	/** Fires a ticket of the task and waits for its end; the TaskManager's info of it. */
	private static Hashtable<String, Object> Run(String task) throws Exception
	{
		String id = sTM.CreateTask(new AT_TTicket().SetTaskName(task));
		for (int i = 0; i < 120 && !sTM.WaitForTask(id, 1000); i++)
		{
		}
		return sTM.GetTaskInfo(id);
	}

	private static String Log(Hashtable<String, Object> info) throws Exception
	{
		File log = new File(sRun.DataRoot(), "LOGGING/" + info.get("TaskID") + ".log");
		return new String(Files.readAllBytes(log.toPath()), "UTF-8");
	}

	@Test
	public void runsATaskOnTheTaskServerStartedForIt() throws Exception
	{
		Hashtable<String, Object> info = Run("waittask");
		assertEquals(info + sRun.Output("BGMD"), "6", info.get("State"));
		assertEquals(info.toString(), "0", String.valueOf(info.get("ExecState")));
		assertTrue(sRun.Output("BGMD"), sRun.Output("BGMD").contains("registered WFTasks-1"));
		assertTrue(Log(info), Log(info).contains("TASKEND"));
		// the task monitor's list (LT) and search (FT)
		List<Object[]> rows = new ArrayList<>();
		assertTrue(sTM.listTasks(rows, null, new short[0], 1, 50) >= 1);
		assertTrue(rows.stream().anyMatch(r -> Arrays.asList(r).contains(info.get("TaskID"))));
		assertTrue(sTM.findTask(null, new short[0], (String)info.get("TaskID")) >= 1);
	}

	@Test
	public void aTaskBehindItsLicenceStopsThere() throws Exception
	{
		Hashtable<String, Object> info = Run("CopyMove");
		assertEquals(info.toString(), "3", String.valueOf(info.get("ExecState")));
		assertTrue(Log(info), Log(info).contains("TW_ENoLic: flcopymove"));
	}

	@Test
	public void refusesAnUnknownTask() throws Exception
	{
		try
		{
			sTM.CreateTask(new AT_TTicket().SetTaskName("nosuchtask"));
			fail("created");
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("Queue not configured for task nosuchtask"));
		}
	}
}
