package com.ralletor.bg.core.server.taskmanager.jsrv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.stubs.StubProcesses;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TaskManager started as the README says (BGMD, config server and EventBroker replacements first):
 * its database is Resources/Databases/Database_TM of the config tree, an embedded Derby database
 * under DATAROOT/Databases whose tables it makes from stubs/db; its queues are
 * Servers/TaskManager/Queues. A queue put on hold through TM_TProxy is kept on hold (in the
 * QueueOnHold table) until released.
 */
public class TM_TServerTest
{
	private static final String	sName = "TaskManager";

	private static StubProcesses	sRun;

	@BeforeClass
	public static void start() throws Exception
	{
		sRun = new StubProcesses(null);
		// it binds its name once booted (database and queues set up)
		sRun.StartBGMD().StartCFS().StartEventBroker().StartServer(sName, TM_TServer.class.getName());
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
	public void holdsAndReleasesAQueue() throws Exception
	{
		TM_TProxy proxy = new TM_TProxy(StubProcesses.sHost);
		try
		{
			assertFalse(sRun.Output(sName), proxy.IsQueueOnHold("CPU"));
			assertTrue(proxy.HoldQueue("CPU"));
			assertTrue(proxy.IsQueueOnHold("CPU"));
			assertTrue(proxy.ReleaseQueue("CPU"));
			assertFalse(proxy.IsQueueOnHold("CPU"));
		}
		finally
		{
			proxy.CancelConnection();
		}
	}

	/** GetTasks opens its query without a filter: the header row comes back and the query is closed */
	@Test
	public void getsTasksWithoutFilter() throws Exception
	{
		TM_TProxy proxy = new TM_TProxy(StubProcesses.sHost);
		try
		{
			assertFalse(sRun.Output(sName), proxy.GetTasks().isEmpty());
			// closed again, so a new query can be opened
			assertFalse(proxy.GetTasks().isEmpty());
		}
		finally
		{
			proxy.CancelConnection();
		}
	}

	/** GDQ without a host name lists the dynamic queues for any host instead of failing */
	@Test
	public void listsDynamicQueuesWithoutAHost() throws Exception
	{
		TM_TProxy proxy = new TM_TProxy(StubProcesses.sHost);
		try
		{
			assertNotNull(sRun.Output(sName), proxy.GetDynamicQueues());
		}
		finally
		{
			proxy.CancelConnection();
		}
	}

	/** A host retired under a mixed-case name, with no load info yet, can be unretired again */
	@Test
	public void unretiresAMixedCaseHost() throws Exception
	{
		TM_TTaskLinker linker = new TM_TTaskLinker(StubProcesses.sHost);
		assertTrue(linker.RetireHost("SatHost", false));
		assertTrue(linker.UnRetireHost("SatHost"));
	}
}
