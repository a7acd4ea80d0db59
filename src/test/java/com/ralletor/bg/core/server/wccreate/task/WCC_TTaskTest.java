/*
 * Writes an offline ticket that names a WebCenter site, credentials and the project fields, then
 * runs the create-project task in a separate process. Run directly, the task stops at the licence
 * check. Run through TW_TOfflineRun with the feature name, it posts to a local HTTP endpoint that
 * records what it receives and answers with a project ID. The result ticket, written beside the
 * input with ".done" appended, is then checked.
 */
package com.ralletor.bg.core.server.wccreate.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_TOfflineRun;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.wccreate.WCC_TOptionNames;
import com.ralletor.bg.stubs.StubProcesses;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The WebCenter "create project" task: run offline with --ticket=&lt;file&gt; it meets its licence
 * check (ae_createwcrproject), which the stand-ins refuse, and ends with status 3. Behind the
 * check it posts the project to the site's CreateProject.jsp (here a small HTTP endpoint of the
 * test standing where a WebCenter site would be) and reports the ID of the created project.
 */
public class WCC_TTaskTest
{
	@Rule
	public TemporaryFolder iTmp = new TemporaryFolder();

	/**
	 * Builds the ticket with one empty input file and the given site URL, writes it with
	 * TW_TOfflineRun.WriteTicket and returns the written file.
	 */
	private File Ticket(String site) throws Exception
	{
		AT_TTicket t = new AT_TTicket();
		Vector<BG_TURL> inputs = new Vector<>();
		inputs.add(BG_TURL.LocalToBG_TURL(iTmp.newFile("art.pdf").getPath()));
		t.SetInputs(inputs);
		Hashtable<String, Object> p = new Hashtable<>();
		p.put(WCC_TOptionNames.sWebCenterSite, site);
		p.put("UserName", "operator");
		p.put("Password", "secret");
		p.put("projectname", "Carton 42");
		p.put("projecttemplatename", "Folding carton");
		t.SetParameters(p);
		return TW_TOfflineRun.WriteTicket(t, iTmp.newFile("wcc.ticket"));
	}

	@Test
	public void offlineRunMeetsTheLicenceCheck() throws Exception
	{
		// The site points at port 1, where no endpoint of this test listens; the run is expected
		// to stop at the licence check before it posts anything.
		File ticket = Ticket("http://localhost:1/wc");
		StubProcesses p = new StubProcesses(iTmp.newFolder("data"));
		Process wcc = p.Start("wcc", WCC_TTask.class.getName(), "--ticket=" + ticket.getPath());
		assertTrue("ended", wcc.waitFor(60, TimeUnit.SECONDS));
		String said = p.Output("wcc");
		assertTrue(said, said.contains("taskmonitor.err.tasknolic"));
		assertTrue(said, said.contains("finished with execution status 3"));
		assertFalse(said, said.contains("Project created"));
	}

	@Test
	public void createsTheProjectBehindTheLicenceCheck() throws Exception
	{
		StringBuilder posted = new StringBuilder();
		// Port 0 lets the system pick a free port, which is read back below when the site URL is
		// built.
		HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		site.createContext("/wc/CreateProject.jsp", x -> {
			// The handler keeps both the request URI and the body, so the assertions can find the
			// user name in either one and the project fields as multipart form parts.
			posted.append(x.getRequestURI()).append('\n')
				.append(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = "<createproject><projectID>00001_0000000042</projectID></createproject>"
					.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, answer.length);
			try (OutputStream o = x.getResponseBody())
			{
				o.write(answer);
			}
		});
		site.start();
		try
		{
			File ticket = Ticket("http://localhost:" + site.getAddress().getPort() + "/wc");
			StubProcesses p = new StubProcesses(iTmp.newFolder("data"));
			// Here TW_TOfflineRun runs the task class under the feature name ae_createwcrproject,
			// and the finished ticket is read from the input path with ".done" appended.
			Process run = p.Start("wcc", TW_TOfflineRun.class.getName(), "ae_createwcrproject", WCC_TTask.class.getName(), ticket.getPath());
			assertTrue("ended", run.waitFor(60, TimeUnit.SECONDS));
			String said = p.Output("wcc");
			AT_TTicket done = TW_TOfflineRun.ReadTicket(new File(ticket.getPath() + ".done"));

			assertEquals(said, 0, done.ExecutionStatus());
			assertTrue(said, said.contains("Project created with ID 00001_0000000042"));
			assertEquals(1, done.Outputs().size());
			assertTrue(posted.toString(), posted.toString().contains("username=operator"));
			assertTrue(posted.toString(), posted.toString().contains("name=\"ProjectName\"\r\n\r\nCarton 42"));
			assertTrue(posted.toString(), posted.toString().contains("name=\"ProjectTemplateName\"\r\n\r\nFolding carton"));
		}
		finally
		{
			// stop(0) shuts the endpoint down at once, and the finally also does so when an
			// assertion fails.
			site.stop(0);
		}
	}
}
