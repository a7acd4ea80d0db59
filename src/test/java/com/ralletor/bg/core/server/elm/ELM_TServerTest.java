package com.ralletor.bg.core.server.elm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorviza.server.buc.clt.BUC_TPoint;
import com.dorviza.server.buc.clt.BUC_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TLocationWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.elm.web.W_TAccessPointClient;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer;
import com.ralletor.bg.core.server.todo.todoserver.TD_TProxy;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.stubs.BUC_TUploadCenter;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ElemServer started as the README says (BGMD, config server and EventBroker replacements first),
 * with the plug-ins of Servers/ElemServer/PlugIns: its web plug-in serves the access points on
 * elm.web.sync.port (4415) from the contexts of stubs/elmweb/elmweb.xml. W_TAccessPointClient posts
 * to the access point servlet, which answers. The job, milestone and to-do plug-ins answer their
 * proxies (J_TProxy, MS_TProxy, TD_TProxy) from the Derby tables of stubs/db. The access point
 * mappings come from the UploadCenter stand-in.
 */
public class ELM_TServerTest
{
	private static StubProcesses sRun;

	@BeforeClass
	public static void start() throws Exception
	{
		sRun = new StubProcesses(null);
		// the milestone plug-in links its waiting tasks through the TaskManager when it starts
		sRun.StartBGMD().StartCFS().StartEventBroker()
			.StartServer("TaskManager", TM_TServer.class.getName())
			.StartServer("ElemServer", ELM_TServer.class.getName())
			.StartServer(BUC_TUploadCenter.sServerName, BUC_TUploadCenter.class.getName());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (sRun != null)
		{
			sRun.close();
		}
	}

	@Test
	public void accessPointAnswers() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try
		{
			W_TAccessPointClient.main(new String[] { "-text", "ping", "-url",
				"http://" + StubProcesses.sHost + ":4415/ws/DEBUGTESTCONNECTION" });
		}
		finally
		{
			System.setOut(out);
		}
		String answer = buf.toString("UTF-8");
		assertTrue(answer, answer.contains("Response: \n200\n"));
		assertTrue(answer, answer.contains("<rc>0</rc>"));
		assertTrue(answer, answer.contains("<message>Connection OK.</message>"));
	}

	/** The web plug-in lists the mappings (/ws/list): the web service access points of the UploadCenter. */
	@Test
	public void listsTheAccessPointMappings() throws Exception
	{
		BUC_TProxy buc = new BUC_TProxy(StubProcesses.sHost);
		BUC_TPoint p = new BUC_TPoint();
		p.setName("Orders");
		p.setProtocol("H_POST");
		p.setAc2Dest("aworkflow/monitor/super");
		buc.CreatePoint(p);
		buc.CancelConnection();
		URL list = new URL("http://" + StubProcesses.sHost + ":4415/ws/list");
		try (InputStream in = list.openStream())
		{
			String mappings = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(mappings, mappings.contains("\"source\"  ] = \"Orders\""));
			assertTrue(mappings, mappings.contains("\"aworkflow/monitor/super\""));
		}
	}

	@Test
	public void jobsMilestonesTodos() throws Exception
	{
		// jobs need the licence feature fljobenabled, which the stand-in refuses: the plug-in
		// answers as unlicensed (J_TDBTest covers the job tables behind that check)
		J_TProxy jobs = new J_TProxy(StubProcesses.sHost);
		MS_TProxy milestones = new MS_TProxy(StubProcesses.sHost);
		TD_TProxy todos = new TD_TProxy(StubProcesses.sHost);
		try
		{
			J_TJobWrapper job = new J_TJobWrapper();
			job.setName("Job1");
			assertNull(jobs.CreateJob(job, false));
			assertEquals(0, jobs.QueryJobsAll(null, null).length);

			// a milestone set for a job and read back, by id and by the job's milestones
			Date due = new Date(System.currentTimeMillis() / 1000 * 1000 + 86400000L);
			MS_TWrapper ms = new MS_TWrapper();
			ms.setName("ms.proofsready");
			ms.setJID("JID-1");
			ms.setJobName("Job1");
			ms.setOwner(new BG_TUserInfo("operator", "", "Operator", ""));
			ms.setDueDate(due);
			ms.setCreationDate(new Date());
			String msid = milestones.CreateMilestone(ms);
			assertNotNull(sRun.Output("ElemServer"), msid);
			MS_TWrapper read = milestones.GetMilestone(msid);
			assertEquals("ms.proofsready", read.getName());
			assertEquals(due, read.getDueDate());
			assertEquals("operator", read.getOwner().GetUserId());
			DB_TFilterSet ofJob = new DB_TFilterSet();
			ofJob.Add(new DB_TFilter(MS_TProxy.ColumnName((short) 2), " = ", "JID-1"));
			assertEquals(1, milestones.QueryAll(ofJob, null).length);
			assertTrue(java.util.Arrays.asList(milestones.GetMilestoneNames()).contains("ms.proofsready"));

			// a to-do created and listed; as an action of the milestone it counts there
			TD_TTodoWrapper todo = new TD_TTodoWrapper();
			todo.setType("MilestoneAction");
			todo.setTypeId(msid);
			todo.setJobId("JID-1");
			todo.setJobName("Job1");
			todo.setSubject("Check the proofs");
			todo.setSender(new BG_TUserInfo("operator", "", "Operator", ""));
			todo.setReceiver(new BG_TUserInfo("operator", "", "Operator", ""));
			String todoid = todos.CreateTodo(todo);
			assertNotNull(sRun.Output("ElemServer"), todoid);
			DB_TFilterSet ofJobT = new DB_TFilterSet();
			ofJobT.Add(new DB_TFilter(TD_TProxy.TodoColumnName((short) 4), " = ", "JID-1"));
			Vector<TD_TTodoWrapper> listed = todos.QueryTodos(ofJobT, null);
			assertEquals(1, listed.size());
			assertEquals("Check the proofs", listed.get(0).getSubject());
			assertEquals(todoid, listed.get(0).getTodoId());
			assertEquals(1, milestones.GetMilestone(msid).GetActionCount());
		}
		finally
		{
			jobs.CancelConnection();
			milestones.CancelConnection();
			todos.CancelConnection();
		}
	}

	@Test
	public void deletedTodoIsGone() throws Exception
	{
		TD_TProxy todos = new TD_TProxy(StubProcesses.sHost);
		try
		{
			TD_TTodoWrapper todo = new TD_TTodoWrapper();
			todo.setType("MilestoneAction");
			todo.setJobId("JID-2");
			todo.setSubject("Sign off");
			todo.setSender(new BG_TUserInfo("operator", "", "Operator", ""));
			todo.setReceiver(new BG_TUserInfo("operator", "", "Operator", ""));
			String todoid = todos.CreateTodo(todo);
			assertEquals("Sign off", todos.GetTodo(todoid).getSubject());
			assertEquals(1, todos.DeleteTodo(todoid));
			assertNull(todos.GetTodo(todoid));
			assertEquals(0, todos.DeleteTodo("no-such-todo"));
		}
		finally
		{
			todos.CancelConnection();
		}
	}

	@Test
	public void jobLocations() throws Exception
	{
		// as Pilot's PL_TLocations and the config editor's CFS_TLocationsTable ask them
		J_TProxy jobs = new J_TProxy(StubProcesses.sHost);
		try
		{
			for (String name : new String[] { "Gent", "Antwerp", "Brugge" })
			{
				J_TLocationWrapper loc = new J_TLocationWrapper();
				loc.setLocation(name);
				assertTrue(jobs.addLocation(loc));
			}
			J_TLocationWrapper again = new J_TLocationWrapper();
			again.setLocation("GENT");
			assertFalse(jobs.addLocation(again));
			assertTrue(jobs.removeLocation("Brugge"));
			List<J_TLocationWrapper> page = new ArrayList<>();
			assertEquals(2, jobs.listLocations(page, 2, 10));
			assertEquals(1, page.size());
			assertEquals("Gent", page.get(0).getLocation());
			assertEquals(255, jobs.LocColumnLength((short) 0));
		}
		finally
		{
			jobs.CancelConnection();
		}
	}
}
