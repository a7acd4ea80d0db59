package com.ralletor.bg.print.publish.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.taskwrapper.TW_ITaskFactory;
import com.ralletor.bg.core.server.taskwrapper.TW_TOfflineRun;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.print.publish.utils.ConfigInstance;
import com.ralletor.bg.stubs.StubProcesses;
import com.ralletor.bg.stubs.fs.FS_TFileServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ConnectException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The publish server (publishsrv): run offline with --ticket=&lt;file&gt; it starts as its main
 * does (BGMD, config server and EventBroker replacements first) and its task meets the licence
 * check (fljdfpublish), which the stand-ins refuse: status 3. Behind the check (the server's
 * handler and tasks as its main builds them with the licence): the config editor's connection
 * check and a WebCenter site added in the config server reach the WebCenter client, whose
 * stand-in has no server to talk to; a publish task to that site gets to its delivery and fails
 * to connect to the site.
 */
public class MainTest
{
	@Rule
	public TemporaryFolder iTmp = new TemporaryFolder();

	private File Ticket() throws Exception
	{
		AT_TTicket t = new AT_TTicket();
		Vector<BG_TURL> inputs = new Vector<>();
		inputs.add(BG_TURL.LocalToBG_TURL(iTmp.newFile("art.pdf").getPath()));
		t.SetInputs(inputs);
		Hashtable<String, Object> delivery = new Hashtable<>();
		delivery.put("Engine", "Site1");
		Hashtable<String, Object> p = new Hashtable<>();
		p.put("DeliveryContact", delivery);
		t.SetParameters(p);
		return TW_TOfflineRun.WriteTicket(t, iTmp.newFile("publish.ticket"));
	}

	@Test
	public void offlineRunMeetsTheLicenceCheck() throws Exception
	{
		File ticket = Ticket();
		try (StubProcesses p = new StubProcesses(iTmp.newFolder("data")))
		{
			p.StartBGMD().StartCFS().StartEventBroker();
			Process pub = p.Start("publishsrv", Main.class.getName(), "-Dbgm.servername=publishsrv", "--ticket=" + ticket.getPath());
			assertTrue("ended", pub.waitFor(60, TimeUnit.SECONDS));
			String said = p.Output("publishsrv");
			assertTrue(said, said.contains("taskmonitor.err.tasknolic"));
			assertTrue(said, said.contains("finished with execution status 3"));
		}
	}

	@Test
	public void behindTheLicenceCheck() throws Exception
	{
		File ticket = Ticket();
		try (StubProcesses p = new StubProcesses(iTmp.newFolder("data")))
		{
			p.StartBGMD().StartCFS().StartEventBroker().StartServer(FS_TFileServer.sServerName, FS_TFileServer.class.getName());
			System.setProperty("DATAROOT", p.DataRoot().getPath());
			System.setProperty("bg.server", StubProcesses.sHost);
			Manager manager = new Manager(new ProxyProvider(StubProcesses.sHost));
			Server server = new Server(manager, true);

			// the config editor's "check connection" of a site (CFS_TWebCenterPanel)
			ConfigInstance site = new ConfigInstance(new BG_TTree(), "Site1");
			site.setSiteClass("WebCenter");
			site.setID("EG_site1");
			site.setWebSite("http://localhost:1/wc");
			Hashtable<String, Object> check = new Hashtable<>();
			check.put("M", "CheckConnection");
			check.put("P1", site.getName());
			check.put("P2", site.getTree());
			try
			{
				server.Process(null, check);
				fail("no WebCenter is there");
			}
			catch (BG_EException e)
			{
				assertEquals(ConnectException.class.getName(), ((Map<?, ?>) e.GetData()).get("classname"));
			}

			// the site stored and announced as the config editor does (CFS_TApprovalSite)
			new CFS_TProxy(StubProcesses.sHost).SetAt(ConfigInstance.sInstancesDirKey + "Site1", site.getTree());
			Hashtable<String, Object> event = new Hashtable<>();
			event.put("Type", "RemoteApprovalInstance");
			event.put("Operation", "Change");
			event.put("ID", site.getID());
			event.put("Name", "Site1");
			new EB_TSender(StubProcesses.sHost).Broadcast(event);
			long end = System.currentTimeMillis() + 20000;
			while (manager.getWebCenterServiceByName("Site1") == null && System.currentTimeMillis() < end)
			{
				Thread.sleep(100);
			}
			Map<?, ?> webCenter = manager.getWebCenterServiceByName("Site1").getDebugInfo();
			assertEquals(Boolean.FALSE, webCenter.get("Connected"));

			// a publish task to that site, made as the server's task factory makes it
			TW_TTask.SetTaskFactory(new TW_ITaskFactory()
			{
				public TW_TTask CreateTask(String aTaskID)
				{
					Task task = new Task(aTaskID);
					task.setManager(manager);
					return task;
				}

				public TW_TTask CreateTask(AT_TTicket aTicket) throws Exception
				{
					Task task = new Task(aTicket);
					task.setManager(manager);
					return task;
				}
			});
			TW_TOfflineRun.GrantInThisTestJVM("fljdfpublish");
			PrintStream out = System.out;
			ByteArrayOutputStream said = new ByteArrayOutputStream();
			System.setOut(new PrintStream(said, true));
			AT_TTicket done;
			try
			{
				done = TW_TOfflineRun.Run(Task.class.getName(), ticket);
			}
			finally
			{
				System.setOut(out);
			}
			// the task's error (status 2) ends the ticket with 3
			assertEquals(said.toString(), 3, done.ExecutionStatus());
			assertTrue(said.toString(), said.toString().contains("publish.stage.delivery"));
			assertTrue(said.toString(), said.toString().contains("publish.error.FailedToConnectToWebCenter"));
			manager.stop(10, TimeUnit.SECONDS);
		}
		finally
		{
			TW_TTask.SetTaskFactory(null);
			System.clearProperty("DATAROOT");
			System.clearProperty("bg.server");
		}
	}
}
