/*
 * Starts the stub daemons and a device server, runs Frip2JDF as its own process only to see it
 * exit on its licence check, then builds in this JVM what it would build after that check and
 * serves requests on a daemon event-loop thread. Every test talks to that one plug-in through the
 * client service made in start and released in stop. The tests cover queue listing, filling a
 * queue with an imgset.merge task, the cutting specification calls, and sending a merge result on
 * to the device queue.
 */
package com.dorviza.dfs.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorviza.dfs.aeclient.MQ_IEventListener;
import com.dorviza.dfs.aeclient.MQ_IService;
import com.dorviza.dfs.aeclient.MQ_TEvent;
import com.dorviza.dfs.aeclient.MQ_TServiceFactory;
import com.dorviza.dfs.aeclient.test.MQ_TTestCuttingSpecCRUD;
import com.dorviza.dfs.mt.tsk.MT_TBaseTask;
import com.dorviza.dfs.mt.tsk.MT_TSubmitMerge;
import com.dorviza.dfs.mt.tsk.MT_TSubmitMergeXml;
import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TQEntryWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.expose.Frip2JDF.task.Frip2JDFTask;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.gen.db.DB_TConfigurator;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.stubs.DEV_TDeviceServer;
import com.ralletor.bg.stubs.StubProcesses;
import com.dorviza.dfs.st.tsk.ST_TSubmit2DFS;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Frip2JDF started as bin/stubs starts it ends at its licence check (aedevice_cdi, refused). Behind
 * the checks: its merge queue plug-in (licensed aeautomerging), on the Devices database as Frip2JDF
 * sets it up and answering for the server "Frip2JDF", lists the queues of the config tree to the
 * service of MQ_TServiceFactory, an imgset.merge task fills a queue with two images (the service
 * hears the events), and cutting specifications are saved, read and deleted.
 */
public class MQ_TPluginTest
{
	/**
	 * Shared by all tests; savesGetsAndDeletesACuttingSpecification replaces sService after the
	 * command-line tool closes it.
	 */
	private static StubProcesses	sRun;
	private static BGM_TServer		sServer;
	private static MQ_TPlugin		sPlugin;
	private static MQ_IService		sService;

	@BeforeClass
	public static void start() throws Exception
	{
		sRun = new StubProcesses(null);
		// The plug-in built below talks to the config server, event broker and bgmd started here,
		// so they must run first.
		sRun.StartBGMD().StartCFS().StartEventBroker()
			.StartServer(DEV_TDeviceServer.sServerName, DEV_TDeviceServer.class.getName());
		Process f2j = sRun.Start("Frip2JDF", Frip2JDFTask.class.getName(), "-Dbgm.servername=Frip2JDF"
				, "-Dlog4j.configuration=file:" + new File(StubProcesses.Root(), "stubs/conf/log4j.properties"));
		// Waits at most two minutes, so a hung process fails the assertion instead of blocking the
		// run.
		assertTrue(f2j.waitFor(120, TimeUnit.SECONDS));
		assertEquals(1, f2j.exitValue());
		assertTrue(sRun.Output("Frip2JDF"), sRun.Output("Frip2JDF").contains("NO LICENSE"));

		// what Frip2JDF sets up after its checks: its settings, the database, the plug-in, its server
		System.setProperty("DATAROOT", sRun.DataRoot().getPath());
		BGM_TServer.IniConfigParameters("Servers/Frip2JDF/Properties", StubProcesses.sHost);
		// db.xml points the database configurator at the stub database files under the project
		// root.
		System.setProperty("db.xml", new File(StubProcesses.Root(), "stubs/db").getPath());
		DB_TConfigurator db = new DB_TConfigurator(new T_TName());
		db.SetBSResource("/Resources/Databases/Database_Devices");
		EB_TListener eb = new EB_TListener(StubProcesses.sHost);
		// Passing true lets the plug-in answer; the cutting specification test shows that false
		// makes it refuse a request, naming the aeautomerging licence.
		sPlugin = new MQ_TPlugin(StubProcesses.sHost, true);
		sPlugin.SetCFSProxy(new CFS_TProxy(StubProcesses.sHost, false));
		// A broadcast failure is rethrown unchecked, so the sender lambda needs no checked
		// exception.
		sPlugin.SetEventSender(ev -> {
			try
			{
				eb.Broadcast(ev);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		// The plug-in gets its database link before the server is bound and starts handing it
		// requests.
		sPlugin.Initialize(db.Link2DB(3600000, 5));
		sServer = new BGM_TServer();
		sServer.SetName("Frip2JDF");
		sServer.SetHandler(sPlugin);
		sServer.Bind("Frip2JDF", new BG_TUInt32(1));
		// EventLoop blocks, so it runs on its own thread; as a daemon it cannot keep the JVM alive
		// after the tests.
		Thread loop = new Thread(() -> {
			try
			{
				sServer.SetTimeOut(-1);
				sServer.EventLoop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}, "Frip2JDF-EventLoop");
		loop.setDaemon(true);
		loop.start();
		BGM_TProxy bgmd = new BGM_TProxy(StubProcesses.sHost);
		// Polls bgmd every 100 ms for up to 20 seconds until it reports Frip2JDF running; at the
		// deadline the loop just ends, and the service calls that follow show whether the server
		// is reachable.
		long end = System.currentTimeMillis() + 20000;
		while (!bgmd.IsRunning("Frip2JDF") && System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
		}
		// This proxy serves only the readiness check.
		bgmd.CancelConnection();
		sService = MQ_TServiceFactory.getInstance().getMergeQueueService(StubProcesses.sHost);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// The null checks let stop run even when start failed partway.
		if (sService != null)
		{
			sService.close();
		}
		if (sServer != null)
		{
			sServer.UnBind();
		}
		if (sRun != null)
		{
			sRun.close();
		}
	}

	/**
	 * Returns the named queue's row from the service's list, or null when no queue has that name,
	 * so a caller reading from it then throws NullPointerException.
	 */
	private static Hashtable<String, Object> Queue(String name) throws Exception
	{
		for (Hashtable<String, Object> q : sService.listMergeQueues())
		{
			if (name.equals(q.get("Name")))
			{
				return q;
			}
		}
		return null;
	}

	@Test
	public void listsTheQueuesAndAMergeTaskFillsOne() throws Exception
	{
		assertEquals(0, Queue("DigitalFlexo").get("Count"));
		assertEquals(0, Queue("Letterpress").get("Count"));
		assertEquals("GroupingKey1", sService.getGroupingKeys().get(0).get("Name"));
		assertEquals("Order", sService.getGroupingKeys().get(0).get("Label"));

		// A blocking queue collects the imagesCreated events, which arrive on another thread, so
		// the test can wait for them.
		BlockingQueue<MQ_TEvent> events = new LinkedBlockingQueue<>();
		sService.addEventListener(new MQ_IEventListener() {
			public void mergeQueueCreated(MQ_TEvent e) {}
			public void mergeQueueDeleted(MQ_TEvent e) {}
			public void imagesCreated(MQ_TEvent e) { events.add(e); }
			public void imagesDeleted(MQ_TEvent e) {}
		});

		// imgset.merge with two image files for the queue of plate type "DPR 45"
		File dir = new File(sRun.DataRoot(), "in");
		dir.mkdirs();
		Vector<BG_TURL> inputs = new Vector<>();
		for (String name : new String[] { "a.png", "b.png" })
		{
			File f = new File(dir, name);
			// The task needs the input files to exist; a missing one is refused further down.
			ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", f);
			inputs.add(BG_TURL.LocalToBG_TURL(f.getPath()));
		}
		AT_TTicket ticket = new AT_TTicket();
		ticket.SetTaskName("imgset.merge");
		ticket.SetInputs(inputs);
		// The plate type routes the images: the events and counts below expect them in
		// DigitalFlexo, and the shared grouping key value groups them into one image set.
		ticket.Parameters().put("PlateType", "DPR 45");
		ticket.Parameters().put("GroupingKey1", "O-17");
		MT_TSubmitMerge task = new MT_TSubmitMerge(ticket);
		// The task gets the plug-in object directly instead of reaching it through the server.
		task.setMQPlugin(sPlugin);
		assertEquals(0, task.Execute(ticket));

		// One imagesCreated event per image; poll returns null after 30 seconds, so a missing
		// event fails with NullPointerException on getMergeQueue.
		for (int i = 0; i < 2; i++)
		{
			MQ_TEvent e = events.poll(30, TimeUnit.SECONDS);
			assertEquals("DigitalFlexo", e.getMergeQueue().get("Name"));
		}
		assertEquals(2, Queue("DigitalFlexo").get("Count"));
		Vector<Hashtable<String, Object>> sets = sService.getImageSets("DigitalFlexo");
		// Both images share the grouping key O-17, so they form a single image set.
		assertEquals(1, sets.size());
		assertEquals("O-17", sets.get(0).get("GroupingKey1"));
		assertEquals(0.04, ((Number) sets.get(0).get("C-Surface")).doubleValue(), 1e-9);
		Vector<Hashtable<String, Object>> images = sService.getMergeQueueImages(sets.get(0));
		// The images come back in input order.
		assertEquals(Arrays.asList("a.png", "b.png"), Arrays.asList(images.get(0).get("FileName"), images.get(1).get("FileName")));
		assertEquals("A90", images.get(0).get("Rotation"));

		// the plates proxy of Pilot's merge queue view and the config editor's plug-in
		PL_TProxy plates = new PL_TProxy(StubProcesses.sHost, true);
		// ListActiveMQs maps each queue name to its image count, agreeing with the service's
		// count.
		assertEquals(2, plates.ListActiveMQs().get("DigitalFlexo").intValue());
		DB_TFilterSet f = new DB_TFilterSet();
		// The column name comes from the proxy, so the filter keeps only entries of the queue
		// DigitalFlexo.
		f.Add(new DB_TFilter(PL_TProxy.MQImgsColumnName((short) 9), " = ", "DigitalFlexo"));
		MQ_TQEntryWrapper[] entries = plates.QueryMQImgsAll(f, new short[] { 0 });
		assertEquals(2, entries.length);
		assertEquals("O-17", entries[0].getGroupingKey1());
		plates.CancelConnection();

		// a missing image file is refused with the error the config editor reads
		ticket.SetInputs(new Vector<>(Arrays.asList(BG_TURL.LocalToBG_TURL(new File(dir, "none.png").getPath()))));
		try
		{
			// The same ticket with one missing file must throw; fail is reached only if Execute
			// returns.
			task.Execute(ticket);
			fail("no image");
		}
		catch (MT_TBaseTask.MT_TBaseTaskException e)
		{
			// The exception's data is a Hashtable whose "Error" entry names the failure.
			assertEquals("MissingFileError", ((Hashtable<?, ?>) e.GetData()).get("Error"));
		}
	}

	@Test
	public void savesGetsAndDeletesACuttingSpecification() throws Exception
	{
		// without its licence the plug-in answers nothing
		Hashtable<String, Object> list = new Hashtable<>();
		// A request is a Hashtable whose "M" entry names the call, here the cutting specification
		// list.
		list.put("M", PL_IIF.sMQSvcCutSpecList);
		try
		{
			// A second plug-in made with false must throw on any call, its message naming the
			// licence.
			new MQ_TPlugin(StubProcesses.sHost, false).Process(null, list);
			fail("answered without licence");
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("aeautomerging"));
		}
		// The nanoTime suffix gives a fresh name each run, so leftovers of earlier runs cannot
		// clash.
		String name = "spec-" + System.nanoTime();
		Vector<String> lines = new Vector<>(Arrays.asList("<Cut>", "<Line Y=\"10\"/>", "</Cut>"));
		// The specification is saved with an .xml suffix but listed, read and deleted by its bare
		// name.
		assertTrue(sService.saveCuttingSpecification(name + ".xml", lines));
		assertTrue(sService.listCuttingSpecifications().contains(name));
		// the command-line tool lists it as a user runs it (it closes the factory's service)
		PrintStream out = System.out;
		ByteArrayOutputStream said = new ByteArrayOutputStream();
		// System.out is swapped so the tool's printout can be checked, and put back in finally
		// even when the tool throws.
		System.setOut(new PrintStream(said, true));
		try
		{
			MQ_TTestCuttingSpecCRUD.main(new String[] { StubProcesses.sHost, "list" });
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(said.toString(), said.toString().contains(") " + name));
		// A fresh service replaces the closed one, for the rest of this test, for the tests after
		// it and for stop.
		sService = MQ_TServiceFactory.getInstance().getMergeQueueService(StubProcesses.sHost);
		assertEquals(lines, sService.getCuttingSpecification(name));
		assertTrue(sService.deleteCuttingSpecification(name));
		assertFalse(sService.listCuttingSpecifications().contains(name));
		// After deletion a read gives null instead of an empty list.
		assertNull(sService.getCuttingSpecification(name));
	}

	@Test
	public void sendsAMergeResultOnToTheDevice() throws Exception
	{
		File png = new File(sRun.DataRoot(), "c.png");
		ImageIO.write(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB), "png", png);
		// imgset.merge.xml: the image named (relative to the XML file) goes into the queue "MQ" as "Ids" says
		File xml = new File(sRun.DataRoot(), "c.xml");
		Files.write(xml.toPath(), "<Images><Image File=\"c.png\"/></Images>".getBytes(StandardCharsets.UTF_8));
		AT_TTicket merge = new AT_TTicket();
		merge.SetInputs(new Vector<>(Arrays.asList(BG_TURL.LocalToBG_TURL(xml.getPath()))));
		// MQ names the target queue and Ids gives the entry id, which the next lines use to look
		// the image up.
		merge.Parameters().put("MQ", "Letterpress");
		merge.Parameters().put("Ids", new Vector<>(Arrays.asList("lp-1")));
		MT_TSubmitMergeXml mergeTask = new MT_TSubmitMergeXml(merge);
		mergeTask.setMQPlugin(sPlugin);
		assertEquals(0, mergeTask.Execute(merge));
		String id = "lp-1";
		assertEquals("c.png", sService.getImageInformation(new Vector<>(Arrays.asList(id))).get(id).get("FileName"));
		// A merge result for device cdi1 naming the entry; submitting it must take the entry out
		// of the queue.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
				"<MergeResult Device=\"cdi1\"><Image><MergeQueueEntryID>" + id + "</MergeQueueEntryID></Image></MergeResult>")));
		// the queue's plate type and the drum mounted, as the device tells them
		assertEquals("0.95", sService.getPlateType("Letterpress", "cdi1").get("THICKNESS"));
		assertEquals("4835", sService.getDrum("Letterpress", "cdi1").get("NAME"));
		// Starting one second early keeps a result written now from being missed where file times
		// are coarser than milliseconds.
		long before = System.currentTimeMillis() - 1000;
		sService.submitMergeResult("Letterpress", doc, new Hashtable<>(), "operator");
		assertTrue(sService.getImageInformation(new Vector<>(Arrays.asList(id))).isEmpty());

		// the result in the output folder, as the queue's output ticket takes it
		File[] results = new File("/tmp/bg_temp/MergeQueues").listFiles((d, n) -> n.startsWith("localhost_Letterpress_"));
		// Keeps the last file listed that is new enough; older files in the shared folder come
		// from earlier runs.
		File result = null;
		for (File r : results)
		{
			if (r.lastModified() >= before)
			{
				result = r;
			}
		}
		AT_TTicket ticket = new AT_TTicket();
		ticket.SetTaskName("imgset.submit2dfs");
		// The result file is the input of imgset.submit2dfs for device cdi1.
		ticket.SetInputs(new Vector<>(Arrays.asList(BG_TURL.LocalToBG_TURL(result.getPath()))));
		ticket.Parameters().put("Device", "cdi1");
		ST_TSubmit2DFS task = new ST_TSubmit2DFS(ticket);
		File dfs = new File(sRun.DataRoot(), "dfs");
		// The task copies the result into the dfs folder, and the device queue gets the URL made
		// of the web base and the file name, as the checks below assert.
		task.SetWebServerContext(new URL("http://localhost:4412/DFS/"), dfs.toURI().toString());
		DEV_TProxy devices = new DEV_TProxy(StubProcesses.sHost);
		task.SetDEVProxy(devices);
		assertEquals(0, task.Execute(ticket));
		assertTrue(new File(dfs, result.getName()).isFile());
		Vector<Hashtable<String, Object>> queue = devices.listQueueCDI("cdi1");
		assertEquals(1, queue.size());
		assertEquals("http://localhost:4412/DFS/" + result.getName(), queue.get(0).get("URL"));
		devices.CancelConnection();
		// The result is removed so the shared output folder does not collect files across runs.
		result.delete();
	}
}
