package com.ralletor.bg.core.server.ui.cfsedt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.stubs.StubProcesses;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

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
		// job containers
		sRun.Stubs().StartServer("ElemServer", "com.ralletor.bg.core.server.elm.ELM_TServer")
				.StartServer("SmartNamesServer", "com.ralletor.bg.core.server.templatenames.server.T_TServer")
				.StartServer("Containerserver", "com.ralletor.bg.stubs.CW_TContainerServer")
				.StartServer("TaskManager", "com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer")
				.StartServer("BGCMS", "com.ralletor.bg.stubs.CMS_TColorEngine");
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
