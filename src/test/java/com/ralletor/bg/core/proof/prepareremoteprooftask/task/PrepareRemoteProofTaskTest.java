/*
 * Writes a ticket naming an empty job file, two strip files, an output folder and a file name,
 * runs the task as its own process with --ticket pointing at that ticket, and waits up to a
 * minute. It then checks that the process output reports status 0 and that out/proof.zip holds a
 * job.param entry.
 */
package com.ralletor.bg.core.proof.prepareremoteprooftask.task;

import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_TOfflineRun;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The remote proof preparation, run offline with --ticket=&lt;file&gt;: the job, its strip files and
 * the parameter file written beside the job go into &lt;OutputPath&gt;/&lt;FileName&gt;.zip.
 */
public class PrepareRemoteProofTaskTest
{
	@Rule
	public TemporaryFolder iTmp = new TemporaryFolder();

	@Test
	public void zipsTheJobWithItsStripsAndParameters() throws Exception
	{
		AT_TTicket t = new AT_TTicket();
		Vector<BG_TURL> inputs = new Vector<>();
		inputs.add(BG_TURL.LocalToBG_TURL(iTmp.newFile("job.ps").getPath()));
		t.SetInputs(inputs);
		Hashtable<String, Object> p = new Hashtable<>();
		p.put("stripTiffName", iTmp.newFile("strip.tif").getPath());
		p.put("stripRefName", iTmp.newFile("strip.ref").getPath());
		// OutputPath and FileName together give out/proof.zip, the file opened below.
		p.put("OutputPath", iTmp.newFolder("out").getPath());
		p.put("FileName", "proof");
		t.SetParameters(p);
		File ticket = TW_TOfflineRun.WriteTicket(t, iTmp.newFile("prp.ticket"));
		// The data folder sits under the temporary folder, so it is removed with it.
		StubProcesses run = new StubProcesses(iTmp.newFolder("data"));
		Process task = run.Start("prp", PrepareRemoteProofTask.class.getName(), "--ticket=" + ticket.getPath());
		// waitFor returns false if the process is still running after 60 seconds, failing here
		// instead of hanging.
		assertTrue("ended", task.waitFor(60, TimeUnit.SECONDS));
		String said = run.Output("prp");
		assertTrue(said, said.contains("finished with execution status 0"));
		try (ZipFile zip = new ZipFile(new File(iTmp.getRoot(), "out/proof.zip")))
		{
			// Only the parameter file's entry is checked, by the end of its name, so its folder
			// inside the zip does not matter.
			assertTrue(said, zip.stream().anyMatch(e -> e.getName().endsWith("job.param")));
		}
	}
}
