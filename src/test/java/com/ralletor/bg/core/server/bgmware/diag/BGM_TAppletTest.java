package com.ralletor.bg.core.server.bgmware.diag;

import static org.junit.Assert.assertTrue;

import com.ralletor.bg.stubs.GuiProcess;
import com.ralletor.bg.stubs.StubProcesses;
import com.ralletor.bg.stubs.logon.LOGON_TServers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The server diagnostics window (C2) opened as its main opens it, under an X display, against the
 * stand-ins (BGMD, CFS, EventBroker, LogonServer): the user picks the server host in its first
 * dialog, and the window lists the servers the BGMD knows.
 */
public class BGM_TAppletTest
{
	@Test
	public void listsTheRunningServers() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null); GuiProcess gui = new GuiProcess())
		{
			run.StartBGMD().StartCFS().StartEventBroker().StartServer("LogonServer", LOGON_TServers.class.getName());
			File props = new File(run.DataRoot(), "client/dat/custom/bg.properties");
			props.getParentFile().mkdirs();
			Files.copy(new File(StubProcesses.Root(), "stubs/client/dat/custom/bg.properties").toPath(), props.toPath());
			String icons = new File(StubProcesses.Root(), "stubs/client/dat/icons").getPath();
			String out = gui.Run(run.Log("BGM_TApplet"),
					Arrays.asList("-Dbg.properties=" + props.getPath(), "-Ddev.dat.icons=" + icons,
							"-Duser.home=" + run.DataRoot().getPath(), "-Dprobe.user=" + StubProcesses.sHost),
					"bgm.title.MON " + StubProcesses.sHost, BGM_TApplet.class.getName());
			assertTrue(out, out.contains("PROBE WINDOW bgm.title.MON " + StubProcesses.sHost));
			assertTrue(out, out.contains("PROBE CELL EventBroker-1"));
			assertTrue(out, out.contains("PROBE CELL CFS-1"));
			assertTrue(out, out.contains("PROBE TEXT bgm.mode.history"));
		}
	}
}
