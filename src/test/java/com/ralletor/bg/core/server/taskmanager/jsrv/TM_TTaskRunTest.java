package com.ralletor.bg.core.server.taskmanager.jsrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.hotfolders.server.HF_TProxy;
import com.ralletor.bg.stubs.StubProcesses;
import com.ralletor.bg.stubs.fs.FS_TFileServer;
import com.ralletor.bg.stubs.logon.LOGON_TServers;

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
				.StartServer("LogonServer", LOGON_TServers.class.getName())
				.StartServer(FS_TFileServer.sServerName, FS_TFileServer.class.getName())
				.StartServer("LogServer", "com.ralletor.bg.core.server.log.Log_TServer")
				.StartServer("TaskManager", TM_TServer.class.getName())
				.StartServer("ElemServer", "com.ralletor.bg.core.server.elm.ELM_TServer")
				.StartServer("HotFolders", "com.ralletor.bg.core.server.hotfolders.server.HF_TServer");
		sTM = new TM_TProxy(StubProcesses.sHost);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// Either field stays null if start threw before reaching it, so each is checked before
		// closing.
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
		// The ticket carries only a task name, and CreateTask returns the id that Wait polls.
		return Wait(sTM.CreateTask(new AT_TTicket().SetTaskName(task)));
	}

	private static Hashtable<String, Object> Wait(String id) throws Exception
	{
		return Wait(sTM, id);
	}

	/** Waits (two minutes at most) for the task's end; the TaskManager's info of it. */
	static Hashtable<String, Object> Wait(TM_TProxy tm, String id) throws Exception
	{
		// Each WaitForTask call waits up to 1000 ms, so 120 rounds cap the wait near two minutes.
		// The info is fetched even if the task never ended, and the callers' asserts then fail on
		// its state.
		for (int i = 0; i < 120 && !tm.WaitForTask(id, 1000); i++)
		{
		}
		return tm.GetTaskInfo(id);
	}

	private static String Log(Hashtable<String, Object> info) throws Exception
	{
		return Log(sRun, info);
	}

	/** The task's log, as the LogServer of the run keeps it. */
	static String Log(StubProcesses run, Hashtable<String, Object> info) throws Exception
	{
		// The file is named after the TaskID entry, e.g. an id T1 gives DATAROOT/LOGGING/T1.log.
		File log = new File(run.DataRoot(), "LOGGING/" + info.get("TaskID") + ".log");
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
		// The task is found by its TaskID appearing in any column of a returned row.
		assertTrue(sTM.listTasks(rows, null, new short[0], 1, 50) >= 1);
		assertTrue(rows.stream().anyMatch(r -> Arrays.asList(r).contains(info.get("TaskID"))));
		assertTrue(sTM.findTask(null, new short[0], (String)info.get("TaskID")) >= 1);
	}

	@Test
	public void startsTheTaskServerAgainOnceItEnded() throws Exception
	{
		Run("waittask");
		BGM_TProxy bgmd = new BGM_TProxy(StubProcesses.sHost);
		try
		{
			// SHUTDOWN goes through the BGMD, then IsRunning is polled every 100 ms for about ten
			// seconds at most.
			assertTrue(bgmd.PutCommand("WFTasks", new BG_TUInt16(0), "SHUTDOWN"));
			for (int i = 0; i < 100 && bgmd.IsRunning("WFTasks"); i++)
			{
				Thread.sleep(100);
			}
		}
		finally
		{
			bgmd.CancelConnection();
		}
		Hashtable<String, Object> info = Run("waittask");
		assertEquals(info.toString(), "0", String.valueOf(info.get("ExecState")));
		// Splitting yields one more piece than there are occurrences, e.g. "a started WFTasks b
		// started WFTasks c" gives three pieces, so 2 starts. The count spans the whole run's BGMD
		// output, and it misses an occurrence at the very end, because split drops trailing empty
		// strings.
		assertEquals(sRun.Output("BGMD"), 2, sRun.Output("BGMD").split("started WFTasks").length - 1);
	}

	@Test
	public void aTaskBehindItsLicenceStopsThere() throws Exception
	{
		Hashtable<String, Object> info = Run("CopyMove");
		// The TW_ENoLic line names the task process flcopymove, not the ticket's task name
		// CopyMove.
		assertEquals(info.toString(), "3", String.valueOf(info.get("ExecState")));
		assertTrue(Log(info), Log(info).contains("TW_ENoLic: flcopymove"));
	}

	@Test
	public void aHotFolderLaunchesItsTaskForADroppedFile() throws Exception
	{
		File folder = new File(sRun.DataRoot(), "hot");
		folder.mkdirs();
		// A single rule, keyed allfiletypes, carries the ticket to fire, a Destination and the
		// Enabled flag.
		Hashtable<String, Object> rule = new Hashtable<>();
		rule.put("Ticket", new AT_TTicket().SetTaskName("waittask"));
		rule.put("Destination", "done");
		rule.put("Enabled", Boolean.TRUE);
		Hashtable<String, Object> config = new Hashtable<>();
		config.put("allfiletypes", rule);
		HF_TProxy hf = new HF_TProxy(StubProcesses.sHost);
		try
		{
			hf.AddHotFolder(BG_TURL.LocalToBG_TURL(folder.getPath()), config);
		}
		finally
		{
			hf.CancelConnection();
		}
		Files.write(new File(folder, "a.pdf").toPath(), "%PDF-1.4\n%%EOF\n".getBytes("UTF-8"));
		String id = null;
		// The drop yields no task id here, so the TaskManager list is polled each second, up to a
		// minute, for a row whose file-name column is a.pdf.
		for (int i = 0; i < 60 && id == null; i++)
		{
			Thread.sleep(1000);
			List<Object[]> rows = new ArrayList<>();
			sTM.listTasks(rows, null, new short[0], 1, 50);
			for (Object[] r : rows)
			{
				// A row that does not match leaves id unchanged, so the last matching row wins.
				id = "a.pdf".equals(r[TM_IIF.sColFileName]) ? (String)r[TM_IIF.sColTaskID] : id;
			}
		}
		assertTrue(sRun.Output("HotFolders"), id != null);
		Hashtable<String, Object> info = Wait(id);
		// Tasks launched by the hot folder run under the user name hotfolder.
		assertEquals(info.toString(), "hotfolder", info.get("UserName"));
		assertEquals(info.toString(), "0", String.valueOf(info.get("ExecState")));
	}

	@Test
	public void refusesAnUnknownTask() throws Exception
	{
		try
		{
			sTM.CreateTask(new AT_TTicket().SetTaskName("nosuchtask"));
			// fail throws an AssertionError, which the catch of Exception does not take, so a task
			// that gets created fails the test.
			fail("created");
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("Queue not configured for task nosuchtask"));
		}
	}
}
