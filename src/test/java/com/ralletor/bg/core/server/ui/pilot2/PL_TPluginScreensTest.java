package com.ralletor.bg.core.server.ui.pilot2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorviza.server.buc.clt.BUC_TPoint;
import com.dorviza.server.buc.clt.BUC_TProxy;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;
import com.dorviza.server.snd.clt.SD_TNestingSetting;
import com.dorviza.server.snd.clt.SD_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer;
import com.ralletor.bg.core.server.templatenames.server.T_TServer;
import com.ralletor.bg.stubs.GuiProcess;
import com.ralletor.bg.stubs.StubProcesses;
import com.ralletor.bg.stubs.fs.FS_TFileServer;
import com.ralletor.bg.stubs.logon.LOGON_TServers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Pilot's plug-in screens, each opened from the main frame as the user chooses it
 * (PL_TPluginScreensDriver in a child JVM, behind the licence check that the stand-ins refuse),
 * with the plug-ins of Tools/PilotPlus/Default/Plugins in stubs/cfs/tree.txt and the stand-ins
 * and servers of stubs/ running. Every screen must open and show a component; screens whose
 * server is not among the stand-ins open in their empty or error state. All failures are
 * reported together; the dialogs they show on opening (servers missing) are in the log (DRIVER DIALOG),
 * and a plug-in that fails to load (its load error dialog, also for the view Pilot opens at start)
 * fails the test. Pilot gets 150 s in all (the driver gives up on screens after 120 s), the test 170 s.
 */
public class PL_TPluginScreensTest
{
	private StubProcesses iRun;
	private GuiProcess iGui;
	private Process iPilot;

	@Before
	public void start() throws Exception
	{
		iGui = new GuiProcess();
		iRun = new StubProcesses(null);
		iRun.StartBGMD().StartCFS().StartEventBroker()
				.StartServer("LogonServer", LOGON_TServers.class.getName())
				.StartServer(FS_TFileServer.sServerName, FS_TFileServer.class.getName())
				.StartServer("ElemServer", "com.ralletor.bg.core.server.elm.ELM_TServer")
				.StartServer("TaskManager", TM_TServer.class.getName())
				.StartServer("HotFolders", "com.ralletor.bg.core.server.hotfolders.server.HF_TServer")
				.StartServer("SmartNamesServer", T_TServer.class.getName())
				.StartServer("Containerserver", "com.ralletor.bg.stubs.CW_TContainerServer")
				.StartServer("UploadCenter", "com.ralletor.bg.stubs.BUC_TUploadCenter")
				.StartServer("Devices", "com.ralletor.bg.stubs.DEV_TDeviceServer")
				.StartServer("CloudMapper", "com.ralletor.bg.stubs.CM_TCloudMapper")
				.StartServer("iCutAutomate", "com.ralletor.bg.stubs.SD_TGangServer");
	}

	@After
	public void stop() throws Exception
	{
		if (iPilot != null)
		{
			iPilot.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
		if (iRun != null)
		{
			iRun.close();
		}
		if (iGui != null)
		{
			iGui.close();
		}
	}

	@Test(timeout = 170000)
	public void opensEveryPluginScreen() throws Exception
	{
		File root = StubProcesses.Root();
		// Pilot's client folder as bin/pilot makes it: dat/custom/bg.properties and dat/icons
		File custom = new File(iRun.DataRoot(), "pilot/dat/custom");
		custom.mkdirs();
		Files.copy(new File(root, "stubs/client/dat/custom/bg.properties").toPath(), new File(custom, "bg.properties").toPath());
		Files.createSymbolicLink(new File(iRun.DataRoot(), "pilot/dat/icons").toPath(), new File(root, "stubs/client/dat/icons").toPath());
		File home = new File(iRun.DataRoot(), "home");
		home.mkdirs();
		Seed();
		File log = iRun.Log("Pilot");
		String cp = System.getProperty("surefire.test.class.path");
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("--add-exports");
		cmd.add("java.desktop/com.sun.java.swing.plaf.motif=ALL-UNNAMED");
		cmd.add("-Djava.library.path=" + new File(root, "target/native").getPath());
		cmd.add("-Dbg.properties=" + new File(custom, "bg.properties").getPath());
		cmd.add("-Duser.home=" + home.getPath());
		cmd.add("-Ddriver.rows=Containers,AccessPoints,Devices,DevicesOverview,GangRuns");
		cmd.add("-cp");
		cmd.add(cp != null && !cp.isEmpty() ? cp : System.getProperty("java.class.path"));
		cmd.add(PL_TPluginScreensDriver.class.getName());
		cmd.add("operator");	// the user of stubs/logon/logon.properties
		cmd.add("operator");
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(root).redirectErrorStream(true).redirectOutput(log);
		pb.environment().put("DISPLAY", iGui.Display());
		iPilot = pb.start();
		if (!iPilot.waitFor(150, TimeUnit.SECONDS))
		{
			iPilot.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
		String said = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);

		StringBuilder failed = new StringBuilder();
		StringBuilder driver = new StringBuilder();
		int opened = 0;
		for (String line : said.split("\n"))
		{
			if (line.startsWith("DRIVER"))
			{
				driver.append(line).append('\n');
			}
			// a plug-in that does not load (PL_TPluginProxy: p.err.LOAD_PLUGIN, p.err.EXC_PLUGIN_UNEXPCLS)
			if (line.startsWith("DRIVER FAILED") || line.startsWith("DRIVER DIALOG") && line.contains("p.err."))
			{
				failed.append(line).append('\n');
			}
			else if (line.startsWith("DRIVER OPENED"))
			{
				opened++;
			}
		}
		assertTrue(driver + said.substring(Math.max(0, said.length() - 8000)), said.contains("DRIVER DONE"));
		assertTrue(driver.toString(), opened > 0);
		assertEquals(driver.toString(), "", failed.toString());
		// the two items each stand-in was given (the gang runs list also shows "all queues")
		for (String rows : new String[] {"Containers [2]", "AccessPoints [2]", "Devices [2]", "DevicesOverview [2]", "GangRuns [3"})
		{
			assertTrue(driver.toString(), driver.toString().contains("DRIVER ROWS " + rows));
		}
	}

	/** Two containers, access points, devices and gang runs, made through the servers' proxies. */
	private void Seed() throws Exception
	{
		CW_TProxy cw = new CW_TProxy(StubProcesses.sHost);
		BUC_TProxy buc = new BUC_TProxy(StubProcesses.sHost);
		DEV_TProxy dev = new DEV_TProxy(StubProcesses.sHost);
		SD_TProxy sd = new SD_TProxy(StubProcesses.sHost);
		for (String name : new String[] {"One", "Two"})
		{
			cw.AddLocal(name, iRun.DataRoot().getPath(), "Fixed");
			BUC_TPoint p = new BUC_TPoint();
			p.setName(name);
			p.setProtocol("H_POST");
			buc.CreatePoint(p);
			DEV_TDevice d = new DEV_TDevice();
			d.setCategory("CDI");
			d.setName(name);
			dev.addDevice(d);
			SD_TNestingSetting ns = new SD_TNestingSetting();
			ns.setSubstrate(name);
			sd.CreateNestingSetting(ns);
		}
		cw.CancelConnection();
		buc.CancelConnection();
		dev.CancelConnection();
		sd.CancelConnection();
	}
}
