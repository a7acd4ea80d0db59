/*
 * Each test writes a ticket with one input file "c.txt", an OutputDir under the temporary root and
 * MoveFlag set. It then starts a separate process, either on WF_TTask with --ticket or on
 * TW_TOfflineRun with a licence feature, a task class and the ticket path. Direct runs are checked
 * by exit code and printed output. Runs through TW_TOfflineRun are checked through the ".done"
 * ticket and the files left in the input and output folders.
 */
package com.ralletor.bg.core.server.workflowtasks.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_TOfflineRun;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.workflowtasks.copyfile.WF_CopyFileTask;
import com.ralletor.bg.core.server.workflowtasks.copyfile.WF_TCopyMoveTask;
import com.ralletor.bg.core.server.workflowtasks.deletefile.WF_TDeleteTask;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The WFTasks process run offline with --ticket=&lt;file&gt;: its task factory picks the task by the
 * ticket's task name. Copy/move meets its licence check (flcopymove), refused by the stand-ins,
 * and ends with status 3; the wait task has no licence and ends with 0. Behind the licence checks
 * copy/move moves the input into the output folder and delete removes it.
 */
public class WF_TTaskTest
{
	@Rule
	public TemporaryFolder iTmp = new TemporaryFolder();

	private File iIn;
	private File iOut;
	private StubProcesses iP;

	/**
	 * A fresh input file and stub process set are made for each test, because the move and delete
	 * tests remove the input; the output folder is only named here, not created.
	 */
	@Before
	public void setUp() throws Exception
	{
		iIn = new File(iTmp.newFolder("in"), "c.txt");
		Files.write(iIn.toPath(), "content".getBytes(StandardCharsets.UTF_8));
		iOut = new File(iTmp.getRoot(), "out");
		iP = new StubProcesses(iTmp.newFolder("data"));
	}

	private File Ticket(String taskName) throws Exception
	{
		AT_TTicket t = new AT_TTicket();
		t.SetTaskName(taskName);
		Vector<BG_TURL> inputs = new Vector<>();
		inputs.add(BG_TURL.LocalToBG_TURL(iIn.getPath()));
		t.SetInputs(inputs);
		// OutputDir goes into the task info rather than the parameters, and MoveFlag TRUE makes
		// copy/move move the file instead of copying it.
		t.TaskInfo().put("OutputDir", BG_TURL.LocalToBG_TURL(iOut.getPath()));
		t.Parameters().put("MoveFlag", Boolean.TRUE);
		return TW_TOfflineRun.WriteTicket(t, iTmp.newFile(taskName + ".ticket"));
	}

	private String RunOffline(String taskName) throws Exception
	{
		// The process is named by the task name, which is also the key used to read its output
		// back.
		Process p = iP.Start(taskName, WF_TTask.class.getName(), "--ticket=" + Ticket(taskName).getPath());
		assertTrue("ended", p.waitFor(60, TimeUnit.SECONDS));
		// Exit code 0 is required even when the task reports status 3, so a refused licence shows
		// only in the printed text.
		assertEquals(iP.Output(taskName), 0, p.exitValue());
		return iP.Output(taskName);
	}

	private AT_TTicket RunBehindTheCheck(String feature, Class<?> task, String taskName) throws Exception
	{
		File ticket = Ticket(taskName);
		Process p = iP.Start(taskName, TW_TOfflineRun.class.getName(), feature, task.getName(), ticket.getPath());
		assertTrue("ended", p.waitFor(60, TimeUnit.SECONDS));
		// Only the result ticket's status and outputs tell how the task ended; the process exit
		// code is not checked here.
		return TW_TOfflineRun.ReadTicket(new File(ticket.getPath() + ".done"));
	}

	@Test
	public void copyMoveOfflineMeetsTheLicenceCheck() throws Exception
	{
		String said = RunOffline(WF_TCopyMoveTask.sTaskName);
		assertTrue(said, said.contains("taskmonitor.err.tasknolic flcopymove"));
		assertTrue(said, said.contains("finished with execution status 3"));
		// The refused licence leaves the input file in place.
		assertTrue(iIn.exists());
	}

	@Test
	public void waitTaskRunsOffline() throws Exception
	{
		String said = RunOffline("waittask");
		assertTrue(said, said.contains("finished with execution status 0"));
	}

	@Test
	public void copyMoveMovesBehindTheLicenceCheck() throws Exception
	{
		AT_TTicket done = RunBehindTheCheck("flcopymove", WF_TCopyMoveTask.class, WF_TCopyMoveTask.sTaskName);
		assertEquals(iP.Output(WF_TCopyMoveTask.sTaskName), 0, done.ExecutionStatus());
		assertFalse(iIn.exists());
		File moved = new File(iOut, "c.txt");
		assertEquals("content", new String(Files.readAllBytes(moved.toPath()), StandardCharsets.UTF_8));
		// The single output URL names the moved file's local path.
		assertEquals(moved.getPath(), ((BG_TURL) done.Outputs().elementAt(0)).LocalName());
	}

	@Test
	public void copyFileWithoutMoveFlagCopiesBehindTheLicenceCheck() throws Exception
	{
		// a CopyFileTask ticket without MoveFlag, as its shipped default (marked files: no handler offline)
		File ticket = Ticket(WF_CopyFileTask.sCopyFileTaskName);
		// The written ticket is read back, changed and written over the same file, so the run sees
		// no MoveFlag and IgnoreMarked TRUE. The input must therefore stay, and a copy must appear
		// in the output folder.
		AT_TTicket t = TW_TOfflineRun.ReadTicket(ticket);
		t.Parameters().remove("MoveFlag");
		t.Parameters().put("IgnoreMarked", Boolean.TRUE);
		TW_TOfflineRun.WriteTicket(t, ticket);
		Process p = iP.Start(WF_CopyFileTask.sCopyFileTaskName, TW_TOfflineRun.class.getName(), "flcopymove", WF_CopyFileTask.class.getName(), ticket.getPath());
		assertTrue("ended", p.waitFor(60, TimeUnit.SECONDS));
		AT_TTicket done = TW_TOfflineRun.ReadTicket(new File(ticket.getPath() + ".done"));
		assertEquals(iP.Output(WF_CopyFileTask.sCopyFileTaskName), 0, done.ExecutionStatus());
		assertTrue(iIn.exists());
		assertEquals("content", new String(Files.readAllBytes(new File(iOut, "c.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void deleteRemovesBehindTheLicenceCheck() throws Exception
	{
		AT_TTicket done = RunBehindTheCheck("fldelete", WF_TDeleteTask.class, WF_TDeleteTask.sTaskName);
		assertEquals(iP.Output(WF_TDeleteTask.sTaskName), 0, done.ExecutionStatus());
		assertFalse(iIn.exists());
	}
}
