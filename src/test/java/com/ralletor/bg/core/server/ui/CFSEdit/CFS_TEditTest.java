package com.ralletor.bg.core.server.ui.CFSEdit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TEditorRun;
import com.ralletor.bg.stubs.StubProcesses;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The raw config editor (CFS_TEdit) started through its own main against the stand-ins of
 * stubs/, signed in as the stand-ins' user, its window played under X (Xvfb) by the config editor
 * driver: its tree shows the keys of the config server; a leaf's value shows in the text area, and
 * the value edited there and changed lands in the config server.
 */
public class CFS_TEditTest
{
	private static final String sKey = "Servers/LogServer/Properties/log.engine.cache";

	private CFS_TEditorRun iRun;

	@Before
	public void start() throws Exception
	{
		iRun = new CFS_TEditorRun();
	}

	@After
	public void stop() throws Exception
	{
		if (iRun != null)
		{
			iRun.close();
		}
	}

	@Test
	public void showsTheKeysAndChangesAValue() throws Exception
	{
		String said = iRun.Run(CFS_TEdit.class.getName(), "select:" + sKey, "text:\"35\"", "press:Change");

		assertTrue(said, said.contains("DRIVER DONE"));
		String rows = CFS_TEditorRun.Line(said, "ROWS");
		assertTrue(said, rows != null && rows.contains("Resources") && rows.contains("Servers") && rows.contains("Tools"));
		// the value of the seed tree (stubs/cfs/tree.txt), in the human-readable form
		assertTrue(said, CFS_TEditorRun.Line(said, "SHOWS").contains("\"20\""));

		CFS_TProxy cfs = new CFS_TProxy(StubProcesses.sHost);
		try
		{
			assertEquals("35", cfs.Get(sKey));
		}
		finally
		{
			cfs.CancelConnection();
		}
	}
}
