package com.dorviza.server.softwareupdate.appl;

import static org.junit.Assert.assertTrue;

import com.ralletor.bg.stubs.GuiProcess;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The software updater (C13) started as a client starts it (application, locale, server host,
 * licence accepted, port, 32-bit, client, classes and bin folders, then the client's command),
 * under an X display: its update window opens and asks the server for the updated files (no
 * update server answers here, so it reports that).
 */
public class SU_TApplicationTest
{
	@Test
	public void opensTheUpdateWindow() throws Exception
	{
		File dir = Files.createTempDirectory("su").toFile();
		File log = new File(dir, "su.log");
		try (GuiProcess gui = new GuiProcess())
		{
			for (String d : new String[] { "app", "classes", "bin" })
			{
				new File(dir, d).mkdirs();
			}
			String icons = new File(StubProcesses.Root(), "stubs/client/dat/icons").getPath();
			String out = gui.Run(log, Arrays.asList("-Ddev.dat.icons=" + icons), "su.update.title",
					SU_TApplication.class.getName(), "Pilot", "en_US", StubProcesses.sHost, "0", "1",
					"0", new File(dir, "app").getPath(), new File(dir, "classes").getPath(),
					new File(dir, "bin").getPath(), "true");
			assertTrue(out, out.contains("Client App name: Pilot"));
			assertTrue(out, out.contains("Gathering information..."));
			assertTrue(out, out.contains("PROBE WINDOW su.update.title"));
		}
		finally
		{
			for (File f : dir.listFiles())
			{
				f.delete();
			}
			dir.delete();
		}
	}
}
