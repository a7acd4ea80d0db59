/*
 * Packs a zip with a directory entry, a nested file and a top-level file, writes an offline ticket
 * with that zip as its only input and OutputDir as the target, then runs the unzip task in a
 * separate process. It runs either directly or through TW_TOfflineRun under the flzip feature. The
 * first test checks that the refusal unpacks nothing; the second reads the ".done" ticket and the
 * unpacked contents.
 */
package com.ralletor.bg.core.zip.unziptask.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_TOfflineRun;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The unzip task: run offline with --ticket=&lt;file&gt; it meets its licence check (flzip), which
 * the stand-ins refuse, and ends with status 3; behind the check it unpacks the zip of the ticket
 * into the output folder.
 */
public class UNZIP_TTaskTest
{
	@Rule
	public TemporaryFolder iTmp = new TemporaryFolder();

	private File Ticket(File out) throws Exception
	{
		File zip = iTmp.newFile("pack.zip");
		// Closing the stream at the end of the block finishes the archive, so it is complete
		// before the ticket is written and the task opens it.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip)))
		{
			// "docs/" is a directory entry without data; the entry after it holds the file inside
			// that directory.
			z.putNextEntry(new ZipEntry("docs/"));
			z.putNextEntry(new ZipEntry("docs/a.txt"));
			z.write("hello".getBytes(StandardCharsets.UTF_8));
			z.putNextEntry(new ZipEntry("b.txt"));
			z.write("world".getBytes(StandardCharsets.UTF_8));
		}
		AT_TTicket t = new AT_TTicket();
		Vector<BG_TURL> inputs = new Vector<>();
		inputs.add(BG_TURL.LocalToBG_TURL(zip.getPath()));
		t.SetInputs(inputs);
		t.TaskInfo().put("OutputDir", BG_TURL.LocalToBG_TURL(out.getPath()));
		return TW_TOfflineRun.WriteTicket(t, iTmp.newFile("unzip.ticket"));
	}

	@Test
	public void offlineRunMeetsTheLicenceCheck() throws Exception
	{
		File out = new File(iTmp.getRoot(), "out");
		File ticket = Ticket(out);
		StubProcesses p = new StubProcesses(iTmp.newFolder("data"));
		Process unzip = p.Start("unzip", UNZIP_TTask.class.getName(), "--ticket=" + ticket.getPath());
		assertTrue("ended", unzip.waitFor(60, TimeUnit.SECONDS));
		String said = p.Output("unzip");
		// The exit code is 0 despite status 3, so the refusal is visible only in the printed
		// output.
		assertEquals(said, 0, unzip.exitValue());
		assertTrue(said, said.contains("taskmonitor.err.tasknolic flzip"));
		assertTrue(said, said.contains("finished with execution status 3"));
		// The missing top-level file shows that the refused run did not unpack anything into the
		// output folder.
		assertFalse(new File(out, "b.txt").exists());
	}

	@Test
	public void unpacksBehindTheLicenceCheck() throws Exception
	{
		File out = new File(iTmp.getRoot(), "out");
		File ticket = Ticket(out);
		StubProcesses p = new StubProcesses(iTmp.newFolder("data"));
		Process run = p.Start("unzip", TW_TOfflineRun.class.getName(), "flzip", UNZIP_TTask.class.getName(), ticket.getPath());
		assertTrue("ended", run.waitFor(60, TimeUnit.SECONDS));
		AT_TTicket done = TW_TOfflineRun.ReadTicket(new File(ticket.getPath() + ".done"));

		assertEquals(p.Output("unzip"), 0, done.ExecutionStatus());
		assertEquals("hello", new String(Files.readAllBytes(new File(out, "docs/a.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("world", new String(Files.readAllBytes(new File(out, "b.txt").toPath()), StandardCharsets.UTF_8));
		// Three entries, one of them a directory, give two outputs.
		assertEquals(2, done.Outputs().size());
	}
}
