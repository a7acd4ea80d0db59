/*
 * Starts the BGMD, config server, EventBroker and LogServer as processes once for the class and
 * checks the server through Log_TProxy. Lines written by task id and by a broadcast event are
 * appended to DATAROOT/LOGGING/<task>.log, a write after a read still appends, and a write by URL
 * outside the log folder is refused. Each test uses its own task id, so the shared server keeps
 * their files apart. Writes reach the file later than the call returns, so tests poll for up to 20
 * seconds before asserting.
 */
package com.ralletor.bg.core.server.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LogServer started as the README says (BGMD, config server and EventBroker replacements first):
 * its log folder comes from Servers/LogServer/Properties (log.folder = @DATAROOT/LOGGING). A line
 * sent through Log_TProxy and a line sent as a TaskManager event through the EventBroker are
 * stored in the task's log file.
 */
public class Log_TServerTest
{
	/**
	 * Shared by all tests; created in start and closed in stop.
	 */
	private static StubProcesses sRun;

	@BeforeClass
	public static void start() throws Exception
	{
		sRun = new StubProcesses(null);
		// If the listener line never shows within 30 s, start still returns and only the event
		// part of storesALine can fail.
		sRun.StartBGMD().StartCFS().StartEventBroker()
			.StartServer(Log_IIF.sServerName, Log_TServer.class.getName());
		// the server listens to the EventBroker once it says so
		long end = System.currentTimeMillis() + 30000;
		while (!sRun.Output(Log_IIF.sServerName).contains("EventBroker Listener in place")
				&& System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// Null when the runner's constructor threw in start.
		if (sRun != null)
		{
			sRun.close();
		}
	}

	/**
	 * Returns "" while the file is absent, so the polling loop can compare before the first write
	 * lands.
	 */
	private static String Read(File f) throws Exception
	{
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void storesALine() throws Exception
	{
		Log_TProxy proxy = new Log_TProxy(StubProcesses.sHost);
		try
		{
			assertEquals(Boolean.TRUE, proxy.writeLinesTaskId("task7", "first step done\n"));

			// An event of type TaskManager with operation ReqAddToLog, task id and text in P1; its
			// text must be appended after the line written through the proxy.
			Hashtable<String, Object> event = new Hashtable<>();
			event.put("Type", "TaskManager");
			event.put("Operation", "ReqAddToLog");
			event.put("TaskID", "task7");
			event.put("P1", "second step done\n");
			EB_TSender sender = new EB_TSender(StubProcesses.sHost);
			sender.Broadcast(event);
			sender.CancelConnection();

			File file = new File(sRun.DataRoot(), "LOGGING/task7.log");
			String expected = "first step done\nsecond step done\n";
			long end = System.currentTimeMillis() + 20000;
			// Polls every 100 ms until both lines are present or 20 s pass; the assertion below
			// then reports the server output on failure.
			while (!expected.equals(Read(file)) && System.currentTimeMillis() < end)
			{
				Thread.sleep(100);
			}
			assertEquals(sRun.Output(Log_IIF.sServerName), expected, Read(file));
			assertEquals(expected, proxy.readLogTaskId("task7"));
			assertTrue(proxy.URLforTaskId("task7").toString().endsWith("/LOGGING/task7.log"));
		}
		finally
		{
			proxy.CancelConnection();
		}
	}

	// writes are queued: reads until the expected text is there or 20 s passed
	private static String ReadWhenWritten(Log_TProxy proxy, String task, String expected) throws Exception
	{
		String text = null;
		// The deadline is fixed once; the sleep runs after each pass that did not break.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100))
		{
			try
			{
				if (expected.equals(text = proxy.readLogTaskId(task)))
				{
					break;
				}
			}
			catch (Exception e)
			{
				// Kept so a read that keeps failing shows its exception in the caller's assertion.
				text = e.toString();
			}
		}
		return text;
	}

	@Test
	public void writesAfterARead() throws Exception
	{
		Log_TProxy proxy = new Log_TProxy(StubProcesses.sHost);
		try
		{
			assertEquals(Boolean.TRUE, proxy.writeLinesTaskId("task8", "one\n"));
			// Waiting for the first line makes the next write follow a read of the same file.
			assertEquals("one\n", ReadWhenWritten(proxy, "task8", "one\n"));
			assertEquals(Boolean.TRUE, proxy.writeLinesTaskId("task8", "two\n"));
			assertEquals("one\ntwo\n", ReadWhenWritten(proxy, "task8", "one\ntwo\n"));
		}
		finally
		{
			proxy.CancelConnection();
		}
	}

	@Test
	public void writesByUrlOnlyInTheLogFolder() throws Exception
	{
		Log_TProxy proxy = new Log_TProxy(StubProcesses.sHost);
		try
		{
			// The URL given by URLforTaskId lies inside the log folder, so this write is accepted.
			assertEquals(Boolean.TRUE, proxy.writeLinesUrl(proxy.URLforTaskId("task9"), "in\n"));
			assertEquals("in\n", ReadWhenWritten(proxy, "task9", "in\n"));
			File outside = new File(sRun.DataRoot(), "outside.txt");
			try
			{
				proxy.writeLinesUrl(BG_TURL.LocalToBG_TURL(outside.getPath()), "out\n");
				// fail throws an AssertionError, which is not an Exception, so the catch below
				// does not swallow it.
				fail("written outside the log folder");
			}
			catch (Exception e)
			{
				// Only checks that no file was made; any exception type counts as a refusal.
				assertFalse(outside.exists());
			}
		}
		finally
		{
			proxy.CancelConnection();
		}
	}
}
