package com.ralletor.bg.core.server.gen.launchapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.stubs.StubProcesses;

import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LaunchAPIServer started as the README says (BGMD, config server and EventBroker replacements
 * first). Its ticket calls go on to the ticket server, which the BGMD starts, and to the ElemServer
 * (not started here, so the server says it is not running); "shutdown" unregisters the server and
 * ends it.
 */
public class LA_TServerTest
{
	private static final String	sName = "LaunchAPIServer";

	private static StubProcesses	sRun;

	@BeforeClass
	public static void start() throws Exception
	{
		sRun = new StubProcesses(null);
		sRun.StartBGMD().StartCFS().StartEventBroker().StartServer(sName, LA_TServer.class.getName());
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
	public void servesAndShutsDown() throws Exception
	{
		BGM_TClient client = new BGM_TClient(StubProcesses.sHost, sName);
		BGM_TProxy bgmd = new BGM_TProxy(StubProcesses.sHost);
		try
		{
			Hashtable<String, Object> req = new Hashtable<>();
			req.put("M", "GetTicketParams");
			req.put("P1", "Ticket1");
			try
			{
				client.RPC(req);
				fail("ticket read without ElemServer");
			}
			catch (Exception e)
			{
				// the BGMD starts the ticket server when asked; the launcher's jobs need the ElemServer
				assertTrue(e.toString(), e.toString().contains("ElemServer"));
			}

			req = new Hashtable<>();
			req.put("M", "shutdown");
			assertEquals(Boolean.TRUE, client.RPC(req));
			long end = System.currentTimeMillis() + 20000;
			while (bgmd.IsRunning(sName) && System.currentTimeMillis() < end)
			{
				Thread.sleep(100);
			}
			assertFalse(sRun.Output(sName), bgmd.IsRunning(sName));
		}
		finally
		{
			client.CancelConnection();
			bgmd.CancelConnection();
		}
	}
}
