package com.ralletor.bg.core.lotus.Tools.FlexRipMigrationTool;

import static org.junit.Assert.assertTrue;

import com.ralletor.bg.stubs.GuiProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The FlexRip migration tool (C14) opened as its main opens it, under an X display, on a migration
 * report of an earlier run (-report, no server needed): the summary lists the dispatcher check of
 * the report's host, and the status says the report was read.
 */
public class FlexRipMigrationToolTest
{
	@Rule
	public TemporaryFolder iTmp = new TemporaryFolder();

	@Test
	public void showsTheChecksOfAReport() throws Exception
	{
		File report = iTmp.newFile("MigrationReport.xml");
		Files.write(report.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<FlexRipMigrate Version=\"" + FRMT_MigrationReport.sVersionValue + "\"><Tasks/><Dispatchers>"
				+ "<Host Name=\"riphost1\"><Flavour Name=\"FlexRip/C\">"
				+ "<Dispatcher Name=\"Proofer1\" Status=\"needsAction\" RipClass=\"Proofer\"/>"
				+ "</Flavour></Host></Dispatchers><Tickets/></FlexRipMigrate>\n").getBytes(StandardCharsets.UTF_8));
		try (GuiProcess gui = new GuiProcess())
		{
			String out = gui.Run(iTmp.newFile("gui.log"), Collections.<String>emptyList(), FlexRipMigrationTool.sTitle,
					FlexRipMigrationTool.class.getName(), "-server", "localhost", "-report", report.getPath());
			assertTrue(out, out.contains("PROBE WINDOW " + FlexRipMigrationTool.sTitle + " - localhost"));
			assertTrue(out, out.contains("PROBE TEXT Summary"));
			assertTrue(out, out.contains("PROBE TEXT Dispatchers"));
			assertTrue(out, out.contains("PROBE TEXT Done"));
			// one row: the dispatcher check of riphost1 (its first column is the status icon)
			assertTrue(out, out.split("PROBE CELL ", -1).length == 2);
		}
	}
}
