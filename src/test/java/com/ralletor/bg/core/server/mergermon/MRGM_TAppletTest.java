package com.ralletor.bg.core.server.mergermon;

import static org.junit.Assert.assertTrue;

import com.ralletor.bg.stubs.GuiProcess;
import com.ralletor.bg.stubs.StubProcesses;
import com.ralletor.bg.stubs.logon.LOGON_TServers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The merger monitor window (C3) opened as its main opens it (--host), under an X display, against
 * the stand-ins (BGMD, CFS, EventBroker, LogonServer): the user signs in, and the monitor shows
 * that no merger server runs.
 */
public class MRGM_TAppletTest
{
	@Test
	public void signsInAndShowsNoMerger() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null); GuiProcess gui = new GuiProcess())
		{
			run.StartBGMD().StartCFS().StartEventBroker().StartServer("LogonServer", LOGON_TServers.class.getName());
			File props = new File(run.DataRoot(), "client/dat/custom/bg.properties");
			props.getParentFile().mkdirs();
			Files.copy(new File(StubProcesses.Root(), "stubs/client/dat/custom/bg.properties").toPath(), props.toPath());
			String icons = new File(StubProcesses.Root(), "stubs/client/dat/icons").getPath();
			// the user of stubs/logon/logon.properties
			String out = gui.Run(run.Log("MRGM_TApplet"),
					Arrays.asList("-Dbg.properties=" + props.getPath(), "-Ddev.dat.icons=" + icons,
							"-Duser.home=" + run.DataRoot().getPath(), "-Dprobe.user=operator", "-Dprobe.password=operator"),
					"mergermon.title.MERGERMONITOR", MRGM_TApplet.class.getName(), "--host=" + StubProcesses.sHost);
			assertTrue(out, out.contains("PROBE LOGON"));
			assertTrue(out, out.contains("PROBE WINDOW mergermon.title.MERGERMONITOR"));
			assertTrue(out, out.contains("PROBE TEXT No Connection."));
			assertTrue(out, out.contains("PROBE TEXT mergermon.menu.view"));
		}
	}
}
