package com.dorviza.dfs.aeclient.test;

import static org.junit.Assert.assertTrue;

import com.ralletor.bg.stubs.GuiProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

/**
 * The merge queues test window (C15) opened as its main opens it, under an X display, before it
 * connects to a server: the server field and the image set and submit controls.
 */
public class MQ_TTestApplicationTest
{
	@Test
	public void opensItsPanel() throws Exception
	{
		File log = Files.createTempFile("MQ_TTestApplication", ".log").toFile();
		try (GuiProcess gui = new GuiProcess())
		{
			String out = gui.Run(log, Collections.<String>emptyList(), "Merge Queues Test Application",
					MQ_TTestApplication.class.getName());
			assertTrue(out, out.contains("PROBE WINDOW Merge Queues Test Application"));
			assertTrue(out, out.contains("PROBE TEXT Automation Engine Server:"));
			assertTrue(out, out.contains("PROBE TEXT Load Image Set"));
			assertTrue(out, out.contains("PROBE TEXT Submit"));
		}
		finally
		{
			log.delete();
		}
	}
}
