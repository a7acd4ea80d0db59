package com.dorviza.server.load.srv;

import static org.junit.Assert.assertTrue;

import com.ralletor.bg.stubs.StubProcesses;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LoadServer started as the README says (BGMD, config server and EventBroker replacements first;
 * Servers/LoadServer/Properties turns its regular server checks off): it takes PrepareShutdown
 * (its load broadcast stops) and UndoPrepareShutdown (it unregisters and ends, to be started
 * again) through LD_TProxy.
 */
public class LD_TServerTest
{
	private static final String	sName = "LoadServer";

	private static StubProcesses	sRun;

	@BeforeClass
	public static void start() throws Exception
	{
		sRun = new StubProcesses(null);
		sRun.StartBGMD().StartCFS().StartEventBroker()
			.StartServer(sName, "com.dorviza.server.load.srv.LD_TServer");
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
	public void preparesAndUndoesShutdown() throws Exception
	{
		LD_TProxy proxy = new LD_TProxy(StubProcesses.sHost);
		try
		{
			assertTrue(sRun.Output(sName), proxy.PrepareShutdown());
			assertTrue(proxy.UndoPrepareShutdown());
		}
		finally
		{
			proxy.CancelConnection();
		}
	}
}
