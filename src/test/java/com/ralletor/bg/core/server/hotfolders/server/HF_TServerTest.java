package com.ralletor.bg.core.server.hotfolders.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HotFolders started as the README says (BGMD, config server and EventBroker replacements first):
 * its database goes to DATAROOT/HotFolders/db. A folder added through HF_TProxy is then known as a
 * hot folder.
 */
public class HF_TServerTest
{
	private static StubProcesses sRun;

	@BeforeClass
	public static void start() throws Exception
	{
		sRun = new StubProcesses(null);
		sRun.StartBGMD().StartCFS().StartEventBroker()
			.StartServer("HotFolders", HF_TServer.class.getName());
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
	public void addsAHotFolder() throws Exception
	{
		File folder = new File(sRun.DataRoot(), "in");
		folder.mkdirs();
		BG_TURL url = BG_TURL.LocalToBG_TURL(folder.getPath());
		HF_TProxy proxy = new HF_TProxy(StubProcesses.sHost);
		try
		{
			assertEquals(0, proxy.GetHotFoldersCount());
			assertFalse(proxy.IsHotFolder(url));
			assertEquals(0, proxy.AddHotFolder(url, new Hashtable<String, Object>()));
			assertEquals(sRun.Output("HotFolders"), 1, proxy.GetHotFoldersCount());
			assertTrue(proxy.IsHotFolder(url));
		}
		finally
		{
			proxy.CancelConnection();
		}
	}
}
