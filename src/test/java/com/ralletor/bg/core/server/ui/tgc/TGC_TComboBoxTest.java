package com.ralletor.bg.core.server.ui.tgc;

import static org.junit.Assert.assertTrue;

import com.ralletor.bg.stubs.GuiProcess;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The demo main of the ticket combo box (C16), opened as its main opens it, under an X display. */
public class TGC_TComboBoxTest
{
	@Test
	public void opens() throws Exception
	{
		File log = Files.createTempFile("TGC_TComboBox", ".log").toFile();
		try (GuiProcess gui = new GuiProcess())
		{
			String icons = new File(StubProcesses.Root(), "stubs/client/dat/icons").getPath();
			String out = gui.Run(log, Arrays.asList("-Ddev.dat.icons=" + icons), "TGC_TComboBox Test Application",
					TGC_TComboBox.class.getName());
			assertTrue(out, out.contains("PROBE WINDOW TGC_TComboBox Test Application"));
			assertTrue(out, out.contains("PROBE TEXT Update"));
			assertTrue(out, out.contains("PROBE TEXT Launch"));
		}
		finally
		{
			log.delete();
		}
	}
}
