package com.ralletor.bg.core.server.his.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HistoryServer started as the README says (BGMD, config server and EventBroker replacements
 * first): it reads Servers/HistoryServer/Properties, registers, and refuses its work without the
 * licence (fljobhistory), which the stand-in refuses; it stops on request. Behind the licence check
 * (the server's handler, HIS_TServerImpl, licensed) the history is kept in the embedded Derby
 * database Resources/Databases/Database_HIS: tasks moved to history are queried, their tickets
 * fetched, flushed to XML and restored through HIS_TProxy.
 */
public class HIS_TServerTest
{
	private static final String[]	sProps = { "DATAROOT", "bg.server", "derby.system.home"
			, "his.resource.database", "db.xml", "bgm.tserver.debug" };

	private static StubProcesses	sRun;

	@BeforeClass
	public static void start() throws Exception
	{
		sRun = new StubProcesses(null);
		sRun.StartBGMD().StartCFS().StartEventBroker()
			.StartServer(HIS_IIF.sServerName, HIS_TServer.class.getName());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (sRun != null)
		{
			sRun.close();
		}
		for (String p : sProps)
		{
			System.clearProperty(p);
		}
	}

	private static Hashtable<String, Object> Task(String id, String parent, String sub) throws Exception
	{
		AT_TTicket t = new AT_TTicket();
		t.SetTaskID(id);
		t.SetTaskName("copyfile");
		t.SetName("tickets/copyfile/Default");
		t.SetJobName("Job1");
		t.TaskInfo().put("Started", new Date(1000000000000L));
		t.TaskInfo().put("Finished", new Date(1000000060000L));
		BG_TList<String> parents = new BG_TList<>();
		BG_TList<String> subs = new BG_TList<>();
		if (parent != null)
		{
			parents.addElement(parent);
		}
		if (sub != null)
		{
			subs.addElement(sub);
		}
		Hashtable<String, Object> h = new Hashtable<>();
		h.put("Ticket", t);
		h.put("TaskType", parent == null ? "task" : "sub");
		h.put("Parents", parents);
		h.put("Subtasks", subs);
		h.put("JID", "J1");
		return h;
	}

	private static DB_TFilterSet Ids(String... ids)
	{
		DB_TFilterSet fs = new DB_TFilterSet();
		fs.Add(new DB_TFilter(HIS_TProxy.ColumnName(HIS_TProxy.sColID), " in ", (Object[])ids));
		return fs;
	}

	@Test
	public void keepsTheHistory() throws Exception
	{
		// the server started: no licence, so it refuses, but it stops on request
		HIS_TProxy proxy = new HIS_TProxy(StubProcesses.sHost);
		try
		{
			proxy.GetFilterInfo();
			fail("answered without licence");
		}
		catch (Exception e)
		{
			assertTrue(e.toString(), e.toString().contains("fljobhistory"));
		}
		proxy.StopIt();
		proxy.CancelConnection();
		BGM_TProxy bgmd = new BGM_TProxy(StubProcesses.sHost);
		long end = System.currentTimeMillis() + 20000;
		while (bgmd.IsRunning(HIS_IIF.sServerName) && System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
		}

		// behind the licence check: the server's handler, licensed, with its settings from the
		// config server as HIS_TServer's main reads them
		System.setProperty("DATAROOT", sRun.DataRoot().getPath());
		System.setProperty("bg.server", StubProcesses.sHost);
		BGM_TServer.IniConfigParameters("Servers/" + HIS_IIF.sServerName + "/Properties", StubProcesses.sHost);
		System.setProperty("db.xml", new File(StubProcesses.Root(), "stubs/db").getPath());
		HIS_TDB.SetResourceKey(System.getProperty("his.resource.database"));
		BGM_TServer srv = new BGM_TServer();
		srv.SetName(HIS_IIF.sServerName);
		HIS_TServerImpl impl = new HIS_TServerImpl(true, HIS_IIF.sServerName);
		srv.SetHandler(impl);
		srv.AddBGMEventListener(impl);
		srv.Bind(HIS_IIF.sServerName, new BG_TUInt32(1));
		Thread loop = new Thread(() -> {
			try
			{
				srv.SetTimeOut(-1);
				srv.EventLoop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}, "HIS-EventLoop");
		loop.setDaemon(true);
		loop.start();
		end = System.currentTimeMillis() + 20000;
		while (!bgmd.IsRunning(HIS_IIF.sServerName) && System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
		}
		bgmd.CancelConnection();

		// the caller to answer when the tasks are stored
		BlockingQueue<Object> moved = new LinkedBlockingQueue<>();
		BGM_TServer tm = new BGM_TServer();
		tm.SetName("HIS_TServerTest");
		tm.SetHandler((server, request) -> moved.add(request.get("P1")));
		tm.Bind(tm.GetName(), new BG_TUInt32(2));
		Thread tmLoop = new Thread(() -> {
			try
			{
				tm.SetTimeOut(-1);
				tm.EventLoop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}, "TM-EventLoop");
		tmLoop.setDaemon(true);
		tmLoop.start();

		proxy = new HIS_TProxy(StubProcesses.sHost);
		try
		{
			BG_TList<Object> tree = new BG_TList<>();
			tree.addElement(Task("t1", null, "t2"));
			tree.addElement(Task("t2", "t1", null));
			BG_TList<Object> moves = new BG_TList<>();
			moves.addElement(tree);
			Hashtable<String, Object> callBack = new Hashtable<>();
			callBack.put("Host", StubProcesses.sHost);
			callBack.put("Server", tm.GetName());
			callBack.put("Method", "Moved");
			proxy.MoveToHistory(moves, callBack);
			// the answer goes to the caller (the TaskManager's "Moved"): task id -> stored
			assertEquals("{t2=true, t1=true}", moved.poll(60, TimeUnit.SECONDS).toString());

			Object[][] rows = proxy.QueryAll(Ids("t1", "t2"), new short[] { HIS_TProxy.sColID });
			assertEquals(2, rows.length);
			assertEquals("t1", rows[0][HIS_TProxy.sColID]);
			assertEquals("Job1", rows[0][HIS_TProxy.sColJobFolderName]);
			assertEquals("Default", rows[0][HIS_TProxy.sColTicketName]);
			assertEquals(new Date(1000000060000L), rows[1][HIS_TProxy.sColFinished]);
			assertEquals("t1", rows[1][HIS_TProxy.sColParents]);

			// top-level tasks only, paged
			assertEquals(1, proxy.QueryStart(true, null, null));
			assertEquals("t1", proxy.Query(0, 10)[0][HIS_TProxy.sColID]);
			proxy.QueryClose();

			assertEquals("t2", proxy.GetTicket("t2").TaskID());
			assertEquals("[t2]", proxy.GetTaskStructureInfo(new String[] { "t1" }, false).get("t1").toString());

			// flushed to XML (and out of the history), then restored from it
			File xml = new File(sRun.DataRoot(), "his-t2.xml");
			BG_TURL url = BG_TURL.LocalToBG_TURL(xml.getPath());
			assertEquals(1, proxy.Flush2XMLNow(url, Ids("t2"), false));
			assertEquals(1, proxy.QueryAll(Ids("t1", "t2"), null).length);
			assertEquals(1, proxy.XML2HisNow(url));
			assertEquals("t2", proxy.GetTicket("t2").TaskID());

			assertEquals(2, proxy.DeleteRecords(Ids("t1", "t2")));
			assertEquals(0, proxy.QueryAll(Ids("t1", "t2"), null).length);
		}
		finally
		{
			proxy.CancelConnection();
			srv.UnBind();
			tm.UnBind();
			impl.ShutDown();
		}
	}
}
