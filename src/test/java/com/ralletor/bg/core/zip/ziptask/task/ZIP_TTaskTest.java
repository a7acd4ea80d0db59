package com.ralletor.bg.core.zip.ziptask.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_TOfflineRun;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The zip task: run offline with --ticket=&lt;file&gt; it meets its licence check (flzip), which the
 * stand-ins refuse, and ends with status 3; behind the check it zips the ticket's inputs into one
 * zip file in the output folder.
 */
public class ZIP_TTaskTest
{
	@Rule
	public TemporaryFolder iTmp = new TemporaryFolder();

	private File Ticket(File out) throws Exception
	{
		File in = iTmp.newFolder("in");
		Files.write(new File(in, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(in, "b.txt").toPath(), "world".getBytes(StandardCharsets.UTF_8));
		AT_TTicket t = new AT_TTicket();
		Vector<BG_TURL> inputs = new Vector<>();
		inputs.add(BG_TURL.LocalToBG_TURL(new File(in, "a.txt").getPath()));
		inputs.add(BG_TURL.LocalToBG_TURL(new File(in, "b.txt").getPath()));
		t.SetInputs(inputs);
		t.TaskInfo().put("OutputDir", BG_TURL.LocalToBG_TURL(out.getPath()));
		return TW_TOfflineRun.WriteTicket(t, iTmp.newFile("zip.ticket"));
	}

	@Test
	public void offlineRunMeetsTheLicenceCheck() throws Exception
	{
		File out = new File(iTmp.getRoot(), "out");
		File ticket = Ticket(out);
		StubProcesses p = new StubProcesses(iTmp.newFolder("data"));
		Process zip = p.Start("zip", ZIP_TTask.class.getName(), "--ticket=" + ticket.getPath());
		assertTrue("ended", zip.waitFor(60, TimeUnit.SECONDS));
		String said = p.Output("zip");
		assertEquals(said, 0, zip.exitValue());
		assertTrue(said, said.contains("taskmonitor.err.tasknolic flzip"));
		assertTrue(said, said.contains("finished with execution status 3"));
		assertFalse(new File(out, "a.txt.zip").exists());
	}

	@Test
	public void zipsTheInputsBehindTheLicenceCheck() throws Exception
	{
		File out = new File(iTmp.getRoot(), "out");
		File ticket = Ticket(out);
		StubProcesses p = new StubProcesses(iTmp.newFolder("data"));
		Process run = p.Start("zip", TW_TOfflineRun.class.getName(), "flzip", ZIP_TTask.class.getName(), ticket.getPath());
		assertTrue("ended", run.waitFor(60, TimeUnit.SECONDS));
		AT_TTicket done = TW_TOfflineRun.ReadTicket(new File(ticket.getPath() + ".done"));

		assertEquals(0, done.ExecutionStatus());
		File zip = new File(out, "a.txt.zip");
		assertEquals(zip.getPath(), ((BG_TURL) done.Outputs().elementAt(0)).LocalName());
		List<String> names = new ArrayList<>();
		try (ZipFile z = new ZipFile(zip))
		{
			for (ZipEntry e : java.util.Collections.list(z.entries()))
			{
				names.add(e.getName());
			}
			assertEquals("world", new String(z.getInputStream(z.getEntry("b.txt")).readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals(List.of("a.txt", "b.txt"), names);
	}
}
