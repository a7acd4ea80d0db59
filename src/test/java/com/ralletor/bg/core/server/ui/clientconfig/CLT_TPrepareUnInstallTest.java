package com.ralletor.bg.core.server.ui.clientconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.stubs.GuiProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

/**
 * The uninstall preparation (C11) started as its main starts it, under an X display: it first asks
 * whether to go on (nothing is deleted before the answer; the probe ends it there).
 */
public class CLT_TPrepareUnInstallTest
{
	@Test
	public void asksFirst() throws Exception
	{
		File log = Files.createTempFile("CLT_TPrepareUnInstall", ".log").toFile();
		try (GuiProcess gui = new GuiProcess())
		{
			String out = gui.Run(log, Collections.<String>emptyList(), "Prepare Uninstallation",
					CLT_TPrepareUnInstall.class.getName());
			assertTrue(out, out.contains("PROBE WINDOW Prepare Uninstallation"));
			assertTrue(out, out.contains("PROBE TEXT Are you sure ?"));
			assertTrue(out, out.contains("PROBE TEXT No"));
		}
		finally
		{
			log.delete();
		}
	}

	@Test
	public void findsTheFolderOfAJarNamedWithoutFolder() throws Exception
	{
		String classPath = System.getProperty("java.class.path");
		try
		{
			System.setProperty("java.class.path", "clientconfig.jar");
			assertEquals(new File("").getAbsoluteFile(), CLT_TUtl.LocateClassesDir("clientconfig.jar"));
		}
		finally
		{
			System.setProperty("java.class.path", classPath);
		}
	}
}
