/*
 * Runs the Merger with the TaskManager and checks that two exposures for Imagesetter1 end on one
 * film. The class starts BGMD, CFS, EventBroker, TaskManager, LogServer and the merge server once.
 * The test creates each exposure as a TaskManager task, then executes it on the Merger by RPC, and
 * only the second ticket forces the pool out. It then polls the TaskManager until three tasks
 * exist and checks that the new one is a flexrip task with one master holding both jobs.
 */
package com.ralletor.bg.core.expose.merger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.stubs.StubProcesses;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Merger ("merge", MRG_TExposeMerger) with the TaskManager: two exposures queued to it for the
 * device Imagesetter1 of the config tree (the MDB merge) are merged onto one film, for which the
 * Merger makes one rip task.
 */
public class MRG_TExposeMergerTest
{
	private static StubProcesses sRun;

	@BeforeClass
	public static void start() throws Exception
	{
		sRun = new StubProcesses(null);
		// The merge server is given the data root as its task temporary folder.
		sRun.StartBGMD().StartCFS().StartEventBroker()
			.StartServer("TaskManager", TM_TServer.class.getName())
			.StartServer("LogServer", "com.ralletor.bg.core.server.log.Log_TServer")
			.StartServer("merge", MRG_TExposeMerger.class.getName(), "-Dbgm.servername=merge"
				, "-Dtask.tempdir=" + sRun.DataRoot());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// JUnit still runs this after a failing start, so sRun can be null when the constructor
		// threw.
		if (sRun != null)
		{
			sRun.close();
		}
	}

	/** An exposure of v x h (1/10000 mm) as the expose task queues it to the Merger. */
	private static AT_TTicket Exposure(int v, int h, boolean forceOut) throws Exception
	{
		// Names come from v, so the two sizes used here, v of 3000000 and 2000000, give distinct
		// names; equal v values would collide.
		String task = "exposure" + v;
		AT_TTicket t = new AT_TTicket();
		t.SetVersion(1);
		t.SetTaskName("merge");
		t.SetDeviceName("Imagesetter1");
		t.SetName(task);
		t.SetUserName(new BG_TUserInfo("operator", "", "Operator", ""));
		t.SetInputs(new Vector<BG_TURL>(Arrays.asList(new BG_TURL("file://localhost/tmp/" + task + ".grs"))));
		Hashtable<String, Object> p = t.Parameters();
		p.put("DeviceName", "Imagesetter1");
		p.put("UsrExtrRestr", "");
		p.put("Merge", Boolean.TRUE);
		p.put("InksOnSeparateFilms", Boolean.FALSE);
		p.put("HoldInMergeDB", Boolean.FALSE);
		p.put("ForceOutMergeDB", forceOut);
		p.put("HoldInFRipQueue", Boolean.FALSE);
		p.put("VScale", 1.0);
		p.put("HScale", 1.0);
		p.put("VDistortion", 1.0);
		p.put("HDistortion", 1.0);
		p.put("MergePriority", "n");
		p.put("Rotate", "0");
		p.put("MainJobName", task);
		p.put("MainTaskId", task);
		p.put("ForceOutTimePeriod", new BG_TUInt32(0));
		// In 1/10000 mm the device is 1000 x 800 mm; the exposures are 300 x 400 mm and 200 x 500
		// mm (v x h).
		p.put("DeviceHSize", new BG_TUInt32(10000000));
		p.put("DeviceVSize", new BG_TUInt32(8000000));
		p.put("Copies", new BG_TUInt16(1));
		p.put("Registration", BG_TAnyNull.sInstance);
		p.put("PageSelection", new Vector<Object>(Arrays.asList(new Vector<Object>(Arrays.asList(new BG_TUInt32(1), new BG_TUInt32(1))))));
		Hashtable<String, Object> ink = new Hashtable<>();
		ink.put("Name", "Black");
		p.put("InkSelection", new Vector<Object>(Arrays.asList(new Vector<Object>(Arrays.asList(ink)))));
		// Sizes list h before v, then four zeros.
		p.put("Sizes", new Vector<Object>(Arrays.asList(new Vector<Object>(Arrays.asList(h, v, 0, 0, 0, 0)))));
		return t;
	}

	@Test
	public void twoExposuresOnOneFilm() throws Exception
	{
		TM_TProxy tm = new TM_TProxy(StubProcesses.sHost);
		BGM_TClient merger = new BGM_TClient(StubProcesses.sHost, "merge");
		try
		{
			// each exposure a task of the TaskManager, executed on the Merger as the TaskManager does
			Vector<String> ids = new Vector<>();
			// Each pair is v then h, as Exposure takes them.
			int[][] sizes = { { 3000000, 4000000 }, { 2000000, 5000000 } };
			for (int i = 0; i < 2; i++)
			{
				AT_TTicket t = Exposure(sizes[i][0], sizes[i][1], i == 1);
				String id = tm.CreateTask(t, false);
				ids.add(id);
				t.SetTaskID(id);
				// The ticket gets the id CreateTask returned, and MainTaskId is replaced with it,
				// so the film's jobs can be matched to these ids below.
				t.Parameters().put("MainTaskId", id);
				Hashtable<String, Object> r = new Hashtable<>();
				r.put("M", "Execute");
				r.put("P1", t);
				// The RPC is the map the TaskManager sends: M names the method, P1 carries the
				// ticket, with a 60 s timeout.
				assertNotNull(merger.RPC(60000, r));
			}
			// the second one forces the device's pool out: one film (master) holding both, ripped by
			// one flexrip task the Merger creates in the TaskManager
			String[] all = {};
			// Polls every 200 ms for up to 30 s; the sleep sits in the update part, so one more
			// sleep runs after three are found.
			for (long end = System.currentTimeMillis() + 30000; all.length < 3 && System.currentTimeMillis() < end; Thread.sleep(200))
			{
				all = tm.QueryTaskIds(new DB_TFilterSet());
			}
			// The merge server's output is the failure message.
			assertEquals(sRun.Output("merge"), 3, all.length);
			// Picks the one id not among the exposures; for example, with all = {e1, rip, e2},
			// all[0] is known and all[1] is not, so all[1] is taken.
			String rip = ids.contains(all[0]) ? (ids.contains(all[1]) ? all[2] : all[1]) : all[0];
			AT_TTicket film = tm.GetTaskTicket(rip);
			assertEquals("flexrip", film.TaskName());
			Hashtable<?, ?> masters = (Hashtable<?, ?>) film.Parameters().get("Masters");
			assertEquals(1, masters.size());
			Vector<?> jobs = (Vector<?>) ((Hashtable<?, ?>) masters.values().iterator().next()).get("Jobs");
			assertEquals(2, jobs.size());
			for (Object job : jobs)
			{
				// Each job on the film must carry one of the two exposure task ids set above.
				assertTrue(ids.contains(((Hashtable<?, ?>) job).get("MainTaskId")));
			}
		}
		finally
		{
			// Both connections are cancelled even when an assertion fails.
			merger.CancelConnection();
			tm.CancelConnection();
		}
	}
}
