package com.ralletor.bg.core.server.bgmware;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralletor.bg.stubs.StubProcesses;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A client asking the BGMD (its replacement) for a server that is not running gets
 * BGM_TProxy.BGM_EServerNotFound, and BGM_TProxy.IsRunning answers false.
 */
public class BGM_TClientTest
{
	private static StubProcesses sRun;

	@BeforeClass
	public static void start() throws Exception
	{
		sRun = new StubProcesses(null);
		sRun.StartBGMD();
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
	public void serverNotRunning() throws Exception
	{
		BGM_TProxy bgmd = new BGM_TProxy(StubProcesses.sHost);
		try
		{
			assertTrue(bgmd.IsBGMDReady());
			assertFalse(bgmd.IsRunning("DGCServer"));
		}
		finally
		{
			bgmd.CancelConnection();
		}

		BGM_TClient client = new BGM_TClient();
		client.SetConnectAttempts(1);
		client.SetConnectInterval(100);
		client.SetConnectionAddress(StubProcesses.sHost, "DGCServer");
		try
		{
			client.RPC("List", new Object[] {Short.valueOf((short)1)});
			fail("a server that is not running answered");
		}
		catch (BGM_TProxy.BGM_EServerNotFound e)
		{
			assertTrue(e.GetMessage(), e.GetMessage().contains("DGCServer"));
		}
		finally
		{
			client.CancelConnection();
		}
	}
}
