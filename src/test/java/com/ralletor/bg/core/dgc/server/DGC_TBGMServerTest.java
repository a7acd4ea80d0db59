package com.ralletor.bg.core.dgc.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DGCServer started as the README says (BGMD and config server replacements first), its folder
 * given by the config server (bg_data_dgc under a temporary data root); List, Save, Get and Delete
 * through the project's proxy DGC_TBGMProxy.
 */
public class DGC_TBGMServerTest
{
	private static StubProcesses sRun;

	@BeforeClass
	public static void start() throws Exception
	{
		sRun = new StubProcesses(null);
		sRun.StartBGMD().StartCFS().StartServer("DGCServer", DGC_TBGMServer.class.getName());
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
	public void listSaveGetDelete() throws Exception
	{
		DGC_TBGMProxy proxy = DGC_TBGMProxy.GetDGCProxy(StubProcesses.sHost);
		byte[] curve = "dot gain curve 50:55".getBytes(StandardCharsets.UTF_8);

		assertEquals(0, proxy.List(DGC_IResourceMgr.sDGC).length);
		proxy.Save(DGC_IResourceMgr.sDGC, "press1", curve);
		assertEquals(Arrays.asList("press1"), Arrays.asList(proxy.List(DGC_IResourceMgr.sDGC)));
		assertArrayEquals(curve, proxy.Get(DGC_IResourceMgr.sDGC, "press1"));

		// the file is in the folder the config server gave the server
		File file = new File(sRun.DataRoot(), "bg_data_dgc_v010/press1.dgc");
		assertTrue(sRun.Output("DGCServer"), file.isFile());

		proxy.Delete(DGC_IResourceMgr.sDGC, "press1");
		assertEquals(0, proxy.List(DGC_IResourceMgr.sDGC).length);
		assertFalse(file.exists());
	}
}
