package com.ralletor.bg.core.server.ui.cfsedt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The config editor (CFS_TApplet) started through its own main against the stand-ins of stubs/,
 * signed in as the stand-ins' user, its window played by CFS_TEditorDriver under X (Xvfb): the
 * plug-ins of Tools/CFSEDTPlugIns (stubs/cfs/tree.txt) are its tree; a value edited in a plug-in
 * and saved lands in the config server; each plug-in opens from the tree.
 */
public class CFS_TAppletTest
{
	private static final String sSMTP = "Resources/Notification/SMTP";

	private static CFS_TEditorRun sRun;

	@BeforeClass
	public static void start() throws Exception
	{
		sRun = new CFS_TEditorRun();
		// the servers some plug-ins ask: jobs and locations, AutoMove rules, colour profiles, smart names,
		// job containers, notification templates
		sRun.Stubs().StartServer("ElemServer", "com.ralletor.bg.core.server.elm.ELM_TServer")
				.StartServer("SmartNamesServer", "com.ralletor.bg.core.server.templatenames.server.T_TServer")
				.StartServer("Containerserver", "com.ralletor.bg.stubs.CW_TContainerServer")
				.StartServer("TaskManager", "com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer")
				.StartServer("BGCMS", "com.ralletor.bg.stubs.CMS_TColorEngine")
				.StartServer("JNotify", "com.ralletor.bg.core.server.notify.server.NTF_TServer");
		new File(sRun.Stubs().DataRoot(), "Imaging").mkdirs();
		sRun.Stubs().StartServer("PixelMachineServer", "com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TServer",
				"-Dbgm.servername=PixelMachineServer", "-DPort=0", "-DTimeOut=60", "stubs/imaging");
		CFS_TProxy cfs = new CFS_TProxy(StubProcesses.sHost);
		try
		{
			BG_TTree smtp = new BG_TTree();
			smtp.Add("Host", new BG_TTree("mail.before.test"));
			smtp.Add("SystemAddress", new BG_TTree("admin@before.test"));
			cfs.SetAt(sSMTP, smtp);
			// a preflight engine as a site that installed one configures it (none ships: no engine runs
			// here); Preflight shows a node for it
			Hashtable<String, Object> engine = new Hashtable<>();
			engine.put("LocalizedName", "PitStop Server");
			engine.put("ExecutorClass", "com.ralletor.bg.print.preflight.server.enfocus.PitStopSrv4Executor");
			engine.put("Enabled", Boolean.FALSE);
			BG_TTree engines = new BG_TTree();
			engines.Add("PitStopServer", new BG_TTree((Object)engine));
			cfs.SetAt("Resources/Tasks/Preflight/EngineTypes", engines);
		}
		finally
		{
			cfs.CancelConnection();
		}
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (sRun != null)
		{
			sRun.close();
		}
	}

	/** For each node selected or plug-in opened, what the window showed then. */
	private static Map<String, String> Shown(String said)
	{
		Map<String, String> shown = new LinkedHashMap<>();
		String node = null;
		for (String l : said.split("\n"))
		{
			if (l.startsWith("DRIVER SELECTED ") || l.startsWith("DRIVER OPENED "))
			{
				node = l.substring(l.indexOf(' ', 7) + 1).trim().split(" ")[0];
			}
			else if (l.startsWith("DRIVER SHOWS ") && node != null)
			{
				shown.put(node, l.substring("DRIVER SHOWS ".length()));
				node = null;
			}
		}
		return shown;
	}

	@Test
	public void showsThePlugInsAndSavesAnEditedValue() throws Exception
	{
		String said = sRun.Run(CFS_TApplet.class.getName(), "select:cfssmtp.caption.SMTPConfig",
				"settext:mail.before.test=mail.after.test", "menu:cfsedt.menu.File.Save", "answer:");

		assertTrue(said, said.contains("DRIVER DONE"));
		String rows = CFS_TEditorRun.Line(said, "ROWS");
		assertNotNull(said, rows);
		// the plug-ins without a licence, MailAccounts added by the tree itself
		for (String p : new String[] { "cfsedt.caption.MailAccounts", "cfssmtp.caption.SMTPConfig"
				, "cfssiteprefs.caption.SitePreferences", "te.tit.TrackEditSession" })
		{
			assertTrue(rows, rows.contains(p));
		}
		// those that name a licence are left out: the stand-ins grant none
		assertTrue(said, said.contains("No license for GangRuns"));
		String smtp = Shown(said).get("cfssmtp.caption.SMTPConfig");
		assertTrue(said, smtp.contains("mail.before.test") && smtp.contains("admin@before.test"));
		assertTrue(said, CFS_TEditorRun.Line(said, "ASKED").startsWith("cfsedt.msg.Confirm_save"));

		CFS_TProxy cfs = new CFS_TProxy(StubProcesses.sHost);
		try
		{
			assertEquals("mail.after.test", cfs.Get(sSMTP + "/Host"));
			assertEquals("admin@before.test", cfs.Get(sSMTP + "/SystemAddress"));
		}
		finally
		{
			cfs.CancelConnection();
		}
	}

	@Test
	public void opensEachPlugIn() throws Exception
	{
		String[] inTree = { "cfsautomove.cap.automove", "cfsproducts.cap", "cfsdfe.caption.DigitalPress", "cfsedt.caption.MailAccounts"
				, "cfsedt_printingmethods.cap.PRINTING_METHODS", "cfshis.cap.DBConfig", "cfsjw.tit.jobwebspace"
				, "cfssiteprefs.caption.SitePreferences", "jobsetup.cap.preferences", "smartnames.caption.names"
				, "te.tit.TrackEditSession" };
		// left out of the tree for want of a licence: opened as the tree does past that check
		String[] licensed = { "com.ralletor.bg.core.io.dcswrap.cfsedt.CFS_TDcsWrap"
				, "com.ralletor.bg.core.server.ui.cfsedt_plugins.flowconnect.CFS_FlowConnect"
				, "com.ralletor.bg.core.proof.fripapproval.cfsedtplugin.CFS_TApproval"
				, "com.ralletor.bg.core.expose.fripbi.cfsedtplugin.CFS_TBI"
				, "com.ralletor.bg.core.expose.fripcdi.cfsedtplugin.CFS_TCDI"
				, "com.ralletor.bg.core.server.ui.cfsedt_plugins.gangruns.CFS_TGRPlugin"
				, "com.ralletor.bg.core.server.ui.cfsedt_plugins.locations.CFS_TLocations"
				, "com.ralletor.bg.core.server.notify.cfsedt.CFS_TNotification"
				, "com.ralletor.bg.print.preflight.client.configtool.EnginesConfigNode"
				, "com.ralletor.bg.core.server.ui.cfsedt_plugins.processing.PR_TCFSRoot"
				, "com.ralletor.bg.core.expose.frip_dcs.cfsedtplugin.CFS_TFiledcs_s"
				, "com.ralletor.bg.core.expose.frip_dcs.cfsedtplugin.CFS_TFiledcs_u"
				, "com.ralletor.bg.core.expose.fripb.cfsedtplugin.CFS_TMegaSetter"
				, "com.ralletor.bg.core.expose.fripcdi.cfsedtplugin.CFS_TCDI_Compact"
				, "com.ralletor.bg.core.expose.fripcdi.cfsedtplugin.CFS_TCDI_Spark"
				, "com.ralletor.bg.core.expose.fripvdptask.cfsedtplugin.CFS_TFripVDP"
				, "com.ralletor.bg.core.lotus.Workflow.Imaging.cfsedtplugin.CFS_TImaging"
				, "com.ralletor.bg.core.lotus.Workflow.Imaging.cfsedtplugin.CFS_TImagingProofServers"
				, "com.ralletor.bg.core.proof.flexproof.cfsedtplugin.CFS_TIDTask"
				, "com.ralletor.bg.core.proof.fripproof.cfsedtplugin.CFS_TProof"
				, "com.ralletor.bg.core.server.ui.cfsedt_plugins.jobs.CFS_TJobs"
				, "com.ralletor.bg.core.server.ui.cfsedt_plugins.mergequeues.CFS_TMQPlugin"
				, "com.ralletor.bg.print.publish.webcenter.cfsedt.CFS_TWebCenterSite" };
		// the plug-ins that a group plug-in above puts under itself
		String[] children = { "cfsproducts.cap/spl.tit", "cfsjobs.cap.jobs/jdf.cap.defaultsettings"
				, "cfsjobs.cap.jobs/sjl.tit.SmartJobLocation", "cfstxtntf.cap.notif/cfstxtntf.cap.rules"
				, "cfstxtntf.cap.notif/cfstxtntf.cap.TXTConfig", "pr.tit.processing/pr.tit.autonorm"
				, "pr.tit.processing/pr.tit.pdfplus", "EnginesConfigNode.name/PitStop Server"
				, "pr.tit.processing/pr.tit.maxsizeinternalim" };
		String[] commands = new String[inTree.length + licensed.length + children.length + 3];
		for (int i = 0; i < inTree.length; i++)
		{
			commands[i] = "select:" + inTree[i];
		}
		for (int i = 0; i < licensed.length; i++)
		{
			commands[inTree.length + i] = "plugin:" + licensed[i];
		}
		for (int i = 0; i < children.length; i++)
		{
			commands[inTree.length + licensed.length + i] = "select:" + children[i];
		}
		// the last child shown edits one value, saved to the config server (it asks nothing)
		String[] save = { "settext:640=800", "menu:cfsedt.menu.File.Save", "select:cfsautomove.cap.automove" };
		System.arraycopy(save, 0, commands, commands.length - save.length, save.length);
		String said = sRun.Run(CFS_TApplet.class.getName(), commands);

		assertTrue(said, said.contains("DRIVER DONE"));
		Map<String, String> shown = Shown(said);
		for (String p : inTree)
		{
			assertTrue(p + ": " + said, shown.containsKey(p));
		}
		for (String p : licensed)
		{
			assertTrue(p + ": " + said, shown.containsKey(p));
		}
		for (String p : children)
		{
			assertTrue(p + ": " + said, shown.containsKey(p.split(" ")[0]));
		}
		// each shows its own panel
		assertTrue(said, shown.get("cfsjw.tit.jobwebspace").contains("cfsjw.lab.address"));
		assertTrue(said, shown.get("te.tit.TrackEditSession").contains("te.cap.track"));
		assertTrue(said, shown.get("jobsetup.cap.preferences").contains("jobsetup.lab.gen"));
		assertTrue(said, shown.get("smartnames.caption.names").contains("smartnames.caption.pick..."));
		assertTrue(said, shown.get("cfsedt.caption.MailAccounts").contains("cfsedt.caption.MailAccounts"));
		assertTrue(said, shown.get("com.ralletor.bg.core.io.dcswrap.cfsedt.CFS_TDcsWrap").contains("cfsdcswrap.caption.Inks"));
		assertTrue(said, shown.get("com.ralletor.bg.core.server.ui.cfsedt_plugins.flowconnect.CFS_FlowConnect")
				.contains("flowconnect.config.serverlabel"));
		assertTrue(said, shown.get("com.ralletor.bg.core.server.ui.cfsedt_plugins.gangruns.CFS_TGRPlugin")
				.contains("cfsgr.lbl.OUTPUT_FOLDER"));
		assertTrue(said, shown.get("cfsautomove.cap.automove").contains("automove.lab.apply"));
		assertTrue(said, shown.get("EnginesConfigNode.name/PitStop").contains("PitStop Server"));
		assertTrue(said, shown.get("pr.tit.processing/pr.tit.pdfplus").contains("pr.cap.documentprofile"));
		CFS_TProxy cfs = new CFS_TProxy(StubProcesses.sHost);
		try
		{
			assertEquals("800", cfs.Get("Resources/Brix/MaxSizeInternalImage"));
		}
		finally
		{
			cfs.CancelConnection();
		}
	}

	/**
	 * The notification templates page (past its licence check) left with nothing edited: going on
	 * to another page asks nothing and shows that page.
	 */
	@Test
	public void leavingUneditedTemplatesAsksNothing() throws Exception
	{
		String said = sRun.Run(CFS_TApplet.class.getName(), "plugin:com.ralletor.bg.core.server.notify.cfsedt.CFS_TTemplates",
				"select:cfssiteprefs.caption.SitePreferences");

		assertTrue(said, said.contains("DRIVER DONE"));
		assertTrue(said, Shown(said).get("com.ralletor.bg.core.server.notify.cfsedt.CFS_TTemplates").contains("cfstxtntf.cap.dir"));
		assertTrue(said, !Shown(said).get("cfssiteprefs.caption.SitePreferences").contains("cfstxtntf.cap.dir"));
	}

	private static final String sNew = "|menu:cfsedt.menu.File.New|", sSave = "|menu:cfsedt.menu.File.Save",
			sCore = "plugin:com.ralletor.bg.core.", sDev = "Devices/Instances", sRip = "\"RipNodeName\"\\s*\\] = \"rip";

	/**
	 * The plug-ins no list named before (gaps/unregistered-cfsedt-plugins.txt), each reached as a
	 * user reaches it (past its licence check where it names one), one value edited on its page and
	 * stored the plug-in's way (Save; a device kind first makes its device with New): then what the
	 * key holds shows the value. Rows: reach, edit and store (driver commands, "|" between), key, value (a pattern).
	 */
	private static final String[][] sEdits = {
		{ sCore + "expose.fripb.cfsedtplugin.CFS_TMegaSetter" + sNew + "settext:=rip1" + sSave, sDev, sRip + "1\"" },
		{ sCore + "expose.fripcdi.cfsedtplugin.CFS_TCDI_Compact" + sNew + "settext:=rip2" + sSave, sDev, sRip + "2\"" },
		{ sCore + "expose.fripcdi.cfsedtplugin.CFS_TCDI_Spark" + sNew + "settext:=rip3" + sSave, sDev, sRip + "3\"" },
		{ sCore + "proof.fripproof.cfsedtplugin.CFS_TProof" + sNew + "settext:=rip4" + sSave, sDev, sRip + "4\"" },
		{ sCore + "expose.frip_dcs.cfsedtplugin.CFS_TFiledcs_s|select:cfsfrip.caption.File_s/TIFF" + sNew + "settext:=rip5" + sSave, sDev, sRip + "5\"" },
		{ sCore + "expose.frip_dcs.cfsedtplugin.CFS_TFiledcs_u|select:cfsfrip.caption.File_u/TIFF" + sNew + "settext:=rip6" + sSave, sDev, sRip + "6\"" },
		{ sCore + "proof.flexproof.cfsedtplugin.CFS_TIDTask" + sNew + "settext:=rip7" + sSave, sDev, "\"ProofNodeName\"\\s*\\] = \"rip7\"" },
		{ sCore + "server.ui.cfsedt_plugins.mergequeues.CFS_TMQPlugin|settext:Order=Customer" + sSave + "|answer:",
				"Resources/PilotPlus/MergeQueueSetup/CustomField1", "Customer" },
		{ sCore + "expose.fripvdptask.cfsedtplugin.CFS_TFripVDP" + sNew + "settext:=rip8" + sSave, sDev, sRip + "8\"" },
		{ sCore + "server.notify.cfsedt.CFS_TNotification|select:cfstxtntf.cap.notif/cfstxtntf.cap.TXTConfig|press:cfstxtntf.cap.cre"
				+ "|settext:=file://localhost/tmp/ntf" + sSave + "|answer:", "Resources/Notification/File/Text/File_cand", "file://localhost/tmp/ntf" },
		{ sCore + "server.notify.cfsedt.CFS_TNotification|select:cfstxtntf.cap.notif/cfstxtntf.cap.rules|pick:ntrulesed.text.alltasks"
				+ "|press:applications.caption.ADD|answer:", "Resources/Notification/DefaultRules", "E-Mail" },
		{ sCore + "server.ui.cfsedt_plugins.jobs.CFS_TJobs|select:cfsjobs.cap.jobs/jdf.cap.defaultsettings|tab:jdf.tab.customfields"
				+ "|settext:=jdf-cat2" + sSave, "Servers/JDFServer/UserConfig/JC", "Cat2XP=jdf-cat2" },
		{ "plugin:com.ralletor.bg.print.preflight.client.configtool.EnginesConfigNode|select:EnginesConfigNode.name/PitStop Server"
				+ "|settext:=file://localhost/tmp/pitstop" + sSave, "Resources/Tasks/Preflight/EngineTypes/PitStopServer", "file://localhost/tmp/pitstop" },
		{ "select:cfsautomove.cap.automove|press:automove.button.restoredefaults" + sSave, "Servers/TaskManager/AutoMove", "^\\[" },
		{ "plugin:com.ralletor.bg.print.publish.webcenter.cfsedt.CFS_TWebCenterSite" + sNew + "settext:=http://wc.test/" + sSave + "|answer:",
				"Remote Approval Sites/Instances", "\"http://wc.test/\"" },
		// smart job and product locations: in the container the test adds, stored in the ElemServer
		{ sCore + "server.ui.cfsedt_plugins.jobs.CFS_TJobs|select:cfsjobs.cap.jobs/sjl.tit.SmartJobLocation|tab:sjl.tab.defaultjoblocation"
				+ "|combo:=Jobs|settext:=sjl" + sSave + "|answer:", "ELM:SJL/DefaultJobLocationPath", "^sjl$" },
		{ "select:cfsproducts.cap/spl.tit|tab:spl.tab.defaultproductlocation|combo:=Jobs|settext:=spl|settext:=spl.pdf" + sSave + "|answer:",
				"ELM:SPL/DefaultProductLocationFileName", "^spl\\.pdf$" },
		{ sCore + "server.ui.cfsedt_plugins.processing.PR_TCFSRoot|select:pr.tit.processing/pr.tit.autonorm|combo:null=#0" + sSave + "|answer:",
				"Resources/Brix/NormOnTheFly", "batchbrix.psin/Default" },
		{ "select:pr.tit.processing/pr.tit.pdfplus|combo:ISOcoated_v2_300_eci.icc=PSOuncoated_v3_FOGRA52.icc" + sSave + "|answer:",
				"Resources/PDF+/DefaultDocumentProfile", "^PSOuncoated_v3_FOGRA52\\.icc$" },
		{ sCore + "lotus.Workflow.Imaging.cfsedtplugin.CFS_TImaging" + sNew + "settext:=imghost1" + sSave, sDev, "\"Host\"\\s*\\] = \"imghost1\"" },
		{ sCore + "lotus.Workflow.Imaging.cfsedtplugin.CFS_TImagingProofServers|press:applications.caption.ADD|answer:127.0.0.2",
				"Servers/PixelMachineServer/ProofServers", "127\\.0\\.0\\.2" },
	};

	@Test
	public void editsAndStoresEachPlugIn() throws Exception
	{
		List<String> commands = new ArrayList<>();
		for (String[] e : sEdits)
		{
			commands.addAll(Arrays.asList(e[0].split("\\|")));
		}
		commands.add("rows:");
		// the job container the location pages pick
		CW_TProxy cw = new CW_TProxy(StubProcesses.sHost);
		cw.AddLocal("Jobs", sRun.Stubs().DataRoot().getPath(), "Fixed");
		cw.CancelConnection();
		String said = sRun.Run(CFS_TApplet.class.getName(), commands.toArray(new String[0]));

		assertTrue(said, said.contains("DRIVER DONE"));
		CFS_TProxy cfs = new CFS_TProxy(StubProcesses.sHost);
		ELM_TProxy elm = new ELM_TProxy(StubProcesses.sHost);
		try
		{
			for (String[] e : sEdits)
			{
				// "ELM:section/key": a setting of the ElemServer
				String[] k = e[1].substring(4).split("/");
				Object v = e[1].startsWith("ELM:") ? elm.Bytes2Object(elm.RetrieveMiscSetting(k[0], k[1])) : cfs.Get(e[1]);
				assertTrue(e[1] + " = " + v, Pattern.compile(e[2]).matcher(String.valueOf(v)).find());
			}
		}
		finally
		{
			cfs.CancelConnection();
			elm.CancelConnection();
		}
	}

	/**
	 * The classic-mode page (PR_TClassic): switching classic mode off and saving stores the
	 * preference and takes the open classic plug-in (DcsWrap, put into the tree past its licence
	 * check) out of the editor's tree.
	 */
	@Test
	public void classicModeOffConvertsTheOpenClassicViews() throws Exception
	{
		String dcs = "com.ralletor.bg.core.io.dcswrap.cfsedt.CFS_TDcsWrap";
		String said = sRun.Run(CFS_TApplet.class.getName(), "plugin:" + dcs, "select:pr.tit.allowclassicmode",
				"press:pr.cap.allowclassicmode", "menu:cfsedt.menu.File.Save", "answer:", "rows:");

		assertTrue(said, said.contains("DRIVER DONE"));
		String caption = CFS_TEditorRun.Line(said, "OPENED").substring(dcs.length() + " as ".length());
		String rows = said.substring(said.lastIndexOf("DRIVER ROWS "));
		assertTrue(said, rows.contains("pr.tit.allowclassicmode") && !rows.contains(caption));
		CFS_TProxy cfs = new CFS_TProxy(StubProcesses.sHost);
		try
		{
			assertEquals(Boolean.FALSE, cfs.Get("Site Preferences/AllowClassicMode"));
		}
		finally
		{
			cfs.CancelConnection();
		}
	}
}
