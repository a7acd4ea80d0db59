package com.dorviza.wf.swft.srv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ticket.AT_TTicketUtilities;
import com.ralletor.bg.stubs.StubProcesses;
import com.dorviza.wf.route.WFR_TRouteAttribute;
import com.dorviza.wf.route.WFR_TRouteManager;
import com.dorviza.wf.route.WFR_TRouteNumericRule;
import com.dorviza.wf.editor2.WFE_TResourceManager;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.ui.plugin.model.WFE_TBSSelectFile;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WFMgr started as the README says, with TaskManager and the workflow task server: a workflow as
 * the workflow editor saves it (MarkFileTask, a route on the number of files, waittask, ok and
 * error ends), fired at the TaskManager, runs its tasks there in order and ends by the end its
 * first task's status leads to; GetWFReport tells the run. A new workflow from the shipped default
 * ticket (its start and ok end) with a task between runs to its ok end.
 */
public class WM_TServerTest
{
	private static StubProcesses sRun;

	private static TM_TProxy sTM;

	private static WM_TProxy sWM;

	@BeforeClass
	public static void start() throws Exception
	{
		sRun = new StubProcesses(null);
		sRun.StartBGMD().StartCFS().StartEventBroker();
		CFS_TProxy cfs = new CFS_TProxy(StubProcesses.sHost);
		// MarkFileTask is not in the shipped task registry: it runs on the workflow task server too
		cfs.SetAt("Tasks/Instances/MarkFileTask/Hosts", new BG_THumanReadableInputStream(new StringReader(
			"BG_TTree { [ \"@localhost\" ] = BG_TTree { [ \"Server\" ] = \"WFTasks\" [ \"TasksPerInstance\" ] = 2UL } }")).ReadObject());
		cfs.CancelConnection();
		sRun.StartServer("LogServer", "com.ralletor.bg.core.server.log.Log_TServer");
		sRun.StartServer("TaskManager", TM_TServer.class.getName(), "-Dlog4j.configuration=file:" + new File(StubProcesses.Root(), "stubs/conf/log4j.properties"));
		sRun.StartServer("WFMgr", WM_TServer.class.getName(), "-wfeng_config=" + new File(StubProcesses.Root(), "stubs/wfmgr/wfengine.xml"), "-Dlog4j.configuration=file:" + new File(StubProcesses.Root(), "stubs/conf/log4j.properties"));
		WaitForEngine();
		sTM = new TM_TProxy(StubProcesses.sHost);
		sWM = new WM_TProxy(StubProcesses.sHost);
	}

	// the engine runs once WFMgr has set up its database
	private static void WaitForEngine() throws Exception
	{
		Hashtable<String, Object> debug = new Hashtable<String, Object>();
		debug.put("M", "debug");
		debug.put("P1", "eng");
		BGM_TClient client = new BGM_TClient(StubProcesses.sHost, "WFMgr");
		for (int i = 0; i < 300 && !Boolean.TRUE.equals(((Hashtable) client.RPC(debug)).get("running")); i++)
			Thread.sleep(100);
		client.CancelConnection();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (sTM != null)
			sTM.CancelConnection();
		if (sWM != null)
			sWM.CancelConnection();
		if (sRun != null)
			sRun.close();
	}

	@Test
	public void runsBothTasksInOrderAndEndsOK() throws Exception
	{
		File f = new File(sRun.DataRoot(), "in.pdf");
		f.createNewFile();
		String report = Run(f);
		assertTrue(report, report.contains("state=\"ended\" status=\"0\"") && report.contains(" tm=0"));
		int mark = report.indexOf("event=\"ended\" info=\"OK\" node=\"mark\"");
		int route = report.indexOf("info=\"bsroute\" node=\"route\"");
		int wait = report.indexOf("event=\"started\" info=\"bstask\" node=\"wait\"");
		int end = report.indexOf("event=\"wfended\" info=\"0\" node=\"endok\"");
		assertTrue(report, mark > 0 && route > mark && wait > route && end > wait);
	}

	@Test
	public void failingFirstTaskTakesTheErrorEnd() throws Exception
	{
		String report = Run(new File(sRun.DataRoot(), "missing.pdf"));
		assertTrue(report, report.contains("state=\"ended\" status=\"2\"") && report.contains(" tm=3"));
		assertTrue(report, report.contains("info=\"Error\" node=\"mark\"") && report.contains("event=\"wfended\" info=\"2\" node=\"enderror\""));
		assertEquals(report, -1, report.indexOf("node=\"wait\""));
	}

	@Test
	public void theNextNodeGetsTheTaskOutputs() throws Exception
	{
		File f = new File(sRun.DataRoot(), "w.pdf");
		f.createNewFile();
		AT_TTicket swft = Ticket(f);
		// waittask first: it has no outputs, so the route on the number of files matches no rule
		swft.Parameters().put("WorkFlowDefinition", Definition().replace("MarkFileTask", "waittask"));
		String report = Await(sTM.CreateTask(swft, new BG_TList(), false), "state=\"ended\"");
		assertTrue(report, report.contains("info=\"OK\" node=\"mark\"") && report.contains("info=\"bsroute\" node=\"route\""));
		assertEquals(report, -1, report.indexOf("node=\"wait\""));
	}

	@Test
	public void pausesAndCancelsARunningWorkflow() throws Exception
	{
		File f = new File(sRun.DataRoot(), "p.pdf");
		f.createNewFile();
		String id = sTM.CreateTask(Ticket(f), new BG_TList(), false);
		Await(id, "event=\"waiting\"");
		assertTrue(sWM.PauseWF(id, true));
		assertTrue(sWM.isWFPaused(id));
		// the token stops before the route node
		String report = Await(id, "event=\"paused\"");
		assertTrue(report, report.contains("node=\"route\" state=\"paused\"") && report.contains("state=\"running\""));
		// canceled in the TaskManager (TM_TProxy.CancelTask, as the workflow's task frame does): it sends the cancel on to WFMgr
		sTM.CancelTask(id);
		report = Await(id, "state=\"ended\"");
		assertTrue(report, report.contains("event=\"canceled\"") && !report.contains("node=\"wait\""));
	}

	@Test
	public void routesAPausedTokenManuallyAndRunsItThere() throws Exception
	{
		File f = new File(sRun.DataRoot(), "m.pdf");
		f.createNewFile();
		String id = sTM.CreateTask(Ticket(f), new BG_TList(), false);
		Await(id, "event=\"waiting\"");
		assertTrue(sWM.PauseWFBlock(id, "route", true));
		Await(id, "event=\"paused\"");
		// routed from the paused route node straight to the ok end (the RPC a client sends)
		Hashtable<String, Object> route = new Hashtable<String, Object>();
		route.put("M", "routemanually");
		route.put("P1", id);
		route.put("P2", "endok");
		BGM_TClient client = new BGM_TClient(StubProcesses.sHost, "WFMgr");
		assertEquals(Boolean.TRUE, client.RPC(route));
		client.CancelConnection();
		String report = Await(id, "state=\"ended\"");
		assertTrue(report, report.contains("state=\"ended\" status=\"0\"") && report.contains("event=\"wfended\" info=\"0\" node=\"endok\""));
		assertEquals(report, -1, report.indexOf("node=\"wait\""));
	}

	@Test
	public void selectFileNodeGoesOnWithTheFilesItsXMLNames() throws Exception
	{
		// the second file the XML names, the select-file node's channel, the end taken
		String[][] rows = { { "b.pdf", "OK", "event=\"wfended\" info=\"0\" node=\"endok\"" }, { "none.pdf", "Error", "node=\"enderror\"" } };
		new File(sRun.DataRoot(), "a.pdf").createNewFile();
		new File(sRun.DataRoot(), "b.pdf").createNewFile();
		for (String[] row : rows)
		{
			File xml = new File(sRun.DataRoot(), row[0] + ".xml");
			Files.write(xml.toPath(), ("<job><file>a.pdf</file><file>" + row[0] + "</file></job>").getBytes());
			WFE_TBSSelectFile sel = new WFE_TBSSelectFile();
			sel.setID("mark");
			sel.setRules(new Vector<Hashtable<String, String>>(Arrays.asList(WFE_TBSSelectFile.MakeRule(null, null, "xpath:/job/file", "0", "0", "0", "0"))));
			AT_TTicket swft = Ticket(xml);
			// the route takes the files on to waittask and the ok end if the node selected both
			swft.Parameters().put("WorkFlowDefinition", Definition(sel, 2));
			String report = Await(sTM.CreateTask(swft, new BG_TList(), false), "state=\"ended\"");
			assertTrue(report, report.contains("event=\"ended\" info=\"" + row[1] + "\" node=\"mark\"") && report.contains(row[2]));
		}
	}

	@Test
	public void newWorkflowFromTheShippedDefaultRunsToOK() throws Exception
	{
		// File > New of a workflow: the default ticket shipped in stubs/tickets, with its start and ok end
		AT_TTicket swft;
		try (InputStream in = Files.newInputStream(new File(StubProcesses.Root(), "stubs/tickets/swft.ticket").toPath()))
		{
			swft = (AT_TTicket) new BG_THumanReadableInputStream(in).ReadObject();
		}
		Element root = new SAXBuilder().build(new StringReader(AT_TTicketUtilities.getWorkflowDefinition(swft))).getRootElement();
		assertEquals("InputCondition_1", root.getChild("start-state").getAttributeValue("name"));
		// a task node dropped and connected from the start node to the ok end, saved
		root.getChild("start-state").addContent(Transition("OK", "wait"));
		root.addContent(1, TaskNode("wait", "waittask", root.getChild("resources")).addContent(Transition("OK", "OutputCondition_2")));
		AT_TTicketUtilities.setWorkflowDefinition(new XMLOutputter().outputString(root), swft, true);
		swft.SetUserName(new BG_TUserInfo("operator", "", "Operator", ""));
		String report = Await(sTM.CreateTask(swft, new BG_TList(), false), "state=\"ended\"");
		assertTrue(report, report.contains("state=\"ended\" status=\"0\"") && report.contains("info=\"OK\" node=\"wait\""));
		assertTrue(report, report.contains("event=\"wfended\" info=\"0\" node=\"OutputCondition_2\""));
	}

	// fires a workflow ticket with the file as input; answers the workflow's report once it ended
	private static String Run(File aInput) throws Exception
	{
		String id = sTM.CreateTask(Ticket(aInput), new BG_TList(), false);
		String report = Await(id, "state=\"ended\"");
		// the swft task ends in the TaskManager with the workflow's end
		Hashtable info = sTM.GetTaskInfo(id);
		for (int i = 0; i < 100 && !"6".equals(String.valueOf(info.get("State"))); i++)
		{
			Thread.sleep(200);
			info = sTM.GetTaskInfo(id);
		}
		return report + " tm=" + info.get("ExecState") + "\n" + sRun.Output("WFMgr");
	}

	private static String Await(String aWFId, String aText) throws Exception
	{
		String report = sWM.GetWFReport(aWFId, true);
		for (int i = 0; i < 300 && !report.contains(aText); i++)
		{
			Thread.sleep(100);
			report = sWM.GetWFReport(aWFId, true);
		}
		return report;
	}

	private static AT_TTicket Ticket(File aInput) throws Exception
	{
		AT_TTicket swft = new AT_TTicket();
		swft.SetTaskName("swft");
		swft.SetName("wftest");
		swft.SetUserName(new BG_TUserInfo("operator", "", "Operator", ""));
		swft.Parameters().put("WorkFlowDefinition", Definition());
		Vector<BG_TURL> inputs = new Vector<BG_TURL>();
		inputs.add(BG_TURL.LocalToBG_TURL(aInput.getAbsolutePath()));
		swft.SetInputs(inputs);
		return swft;
	}

	private static String Definition() throws Exception
	{
		return Definition(null, 1);
	}

	// the definition as the workflow editor writes it; its first node (mark) MarkFileTask or the node given,
	// the route taking the files on if there are at least aFiles
	private static String Definition(WFE_TWFNode aFirst, int aFiles) throws Exception
	{
		Element root = new Element("process-definition");
		Element resources = new Element("resources");
		root.addContent(Node("start-state", "start", null).addContent(Transition("OK", "mark")));
		Element first = aFirst == null ? TaskNode("mark", "MarkFileTask", resources) : aFirst.toXML(new WFE_TResourceManager(resources));
		root.addContent(first.addContent(Transition("OK", "route")).addContent(Transition("Error", "enderror")));
		WFR_TRouteManager manager = new WFR_TRouteManager(null);
		WFR_TRouteAttribute files = manager.getAttribute("BS_TNbrOfFilesRouter");
		manager.setActiveAttribute(files);
		WFR_TRouteNumericRule rule = (WFR_TRouteNumericRule) files.addRule(0);
		rule.setOperator(WFR_TRouteNumericRule.Operators.RN_GREATER_OR_EQUAL);
		rule.setValue1(aFiles);
		rule.setOutputName("one");
		resources.addContent(manager.toXML(new Element("resource").setAttribute("id", "r2")));
		Element route = Node("node", "route", "bsroute");
		route.getChild("action").addContent(new Element("resourceref").setText("r2"));
		root.addContent(route.addContent(Transition(rule.getOutputID(), "wait")).addContent(Transition("Error", "enderror")));
		root.addContent(TaskNode("wait", "waittask", resources).addContent(Transition("OK", "endok")).addContent(Transition("Error", "enderror")));
		root.addContent(Node("end-state", "endok", null).setAttribute("type", "end-state"));
		root.addContent(Node("end-state", "enderror", null).setAttribute("type", "errorcontinue"));
		root.addContent(resources);
		return new XMLOutputter().outputString(root);
	}

	private static Element TaskNode(String aName, String aTask, Element aResources)
	{
		AT_TTicket t = new AT_TTicket();
		t.SetTaskName(aTask);
		t.SetName(aName);
		aResources.addContent(new Element("resource").setAttribute("id", "r" + aName).addContent(new Element("AT_TTICKET").setText(BG_THumanReadableOutputStream.AsString(t))));
		Element node = Node("node", aName, "bstask");
		node.getChild("action").addContent(new Element("taskname").setText(aTask)).addContent(new Element("resourceref").setText("r" + aName));
		return node;
	}

	private static Element Node(String aElement, String aName, String aClass)
	{
		Element e = new Element(aElement).setAttribute("name", aName);
		if (aClass != null)
			e.addContent(new Element("action").setAttribute("class", aClass).addContent(new Element("warningpolicy").setText("okonwarning")));
		return e;
	}

	private static Element Transition(String aChannel, String aTo)
	{
		return new Element("transition").setAttribute("channel", aChannel).setAttribute("to", aTo);
	}
}
