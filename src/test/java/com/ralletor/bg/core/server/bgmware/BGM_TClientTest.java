package com.ralletor.bg.core.server.bgmware;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.stubs.StubProcesses;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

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

	/**
	 * A server that greets and then drops the connection on the identification request makes the
	 * call fail after a bounded number of connections (retries included), not recurse.
	 */
	@Test
	public void droppedIdentificationIsNotRetriedEndlessly() throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final AtomicInteger accepted = new AtomicInteger();
		Thread t = new Thread(() -> {
			try
			{
				// stops serving after 100 connections, so a call that keeps reconnecting still ends
				while (accepted.incrementAndGet() <= 100)
				{
					try (Socket s = server.accept())
					{
						BGM_TSupport.WriteBlock(s, new BGM_TByteArrayOutputStream(64),
												new BG_TUInt16(1), new BG_TUInt16(0), "");
						BGM_TSupport.ReadBlock(s);
					}
				}
				server.close();
			}
			catch (Exception e)
			{
				// server closed
			}
		});
		t.setDaemon(true);
		t.start();

		BGM_TClient client = new BGM_TClient();
		client.SetConnectAttempts(1);
		client.SetConnectInterval(10);
		client.SetHostPort(server.getInetAddress().getHostAddress(), server.getLocalPort());
		try
		{
			client.RPC(5000, "List");
			fail("a dropped connection answered");
		}
		catch (Exception expected)
		{
			// expected
		}
		finally
		{
			client.CancelConnection();
			server.close();
		}
		assertTrue("connections: " + accepted.get(), accepted.get() < 20);
	}
}
