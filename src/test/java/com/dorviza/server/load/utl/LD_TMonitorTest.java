package com.dorviza.server.load.utl;

import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer;
import com.ralletor.bg.stubs.GuiProcess;
import com.ralletor.bg.stubs.StubProcesses;
import com.ralletor.bg.stubs.logon.LOGON_TServers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Assume;
import org.junit.Test;

/**
 * The load monitor (C4) opened as its main opens it, under an X display, against LoadServer,
 * TaskManager and the stand-ins (BGMD, CFS, EventBroker, LogonServer): the user picks the server
 * and signs in, the monitor asks LoadServer for its system figures (Sigar, whose native library
 * comes from Sigar's "native" jar) and its summary lists the node LoadServer reports, the queue
 * of the TaskManager and the connected applications.
 */
public class LD_TMonitorTest
{
	private static final String sSigarLib = "libsigar-amd64-linux-1.6.4.so";

	/** Sigar's native library, taken from its native jar (class path, else the local Maven repository). */
	private static File SigarFolder(File into) throws Exception
	{
		File jar = null;
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		for (String e : cp.split(File.pathSeparator))
		{
			if (e.endsWith("sigar-1.6.4-native.jar"))
			{
				jar = new File(e);
			}
		}
		if (jar == null)
		{
			jar = new File(System.getProperty("user.home"), ".m2/repository/org/fusesource/sigar/1.6.4/sigar-1.6.4-native.jar");
		}
		Assume.assumeTrue("no org.fusesource:sigar:1.6.4:native", jar.isFile());
		try (ZipFile z = new ZipFile(jar))
		{
			ZipEntry e = z.getEntry(sSigarLib);
			try (InputStream in = z.getInputStream(e))
			{
				into.mkdirs();
				Files.copy(in, new File(into, sSigarLib).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return into;
	}

	@Test
	public void showsTheLoadOfTheServer() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null); GuiProcess gui = new GuiProcess())
		{
			File sigar = SigarFolder(new File(run.DataRoot(), "sigar"));
			run.StartBGMD().StartCFS().StartEventBroker().StartServer("LogonServer", LOGON_TServers.class.getName())
				.StartServer("TaskManager", TM_TServer.class.getName())
				.StartServer("LoadServer", "com.dorviza.server.load.srv.LD_TServer", "-Dorg.hyperic.sigar.path=" + sigar.getPath());
			File props = new File(run.DataRoot(), "client/dat/custom/bg.properties");
			props.getParentFile().mkdirs();
			Files.copy(new File(StubProcesses.Root(), "stubs/client/dat/custom/bg.properties").toPath(), props.toPath());
			String icons = new File(StubProcesses.Root(), "stubs/client/dat/icons").getPath();
			// the user of stubs/logon/logon.properties; the load events come once a second
			String out = gui.Run(run.Log("LD_TMonitor"),
					Arrays.asList("-Dbg.properties=" + props.getPath(), "-Ddev.dat.icons=" + icons,
							"-Duser.home=" + run.DataRoot().getPath(), "-Dprobe.user=operator", "-Dprobe.password=operator",
							"-Dprobe.settle=8000"),
					"LoadBalancing-Monitor on " + StubProcesses.sHost, LD_TMonitor.class.getName());
			assertTrue(out, out.contains("PROBE LOGON Select AE-Server to connect to"));
			assertTrue(out, out.contains("PROBE WINDOW LoadBalancing-Monitor on " + StubProcesses.sHost));
			assertTrue(out, out.contains("PROBE TEXT recording"));
			assertTrue(out, out.contains("PROBE TEXT data"));
			assertTrue(out, out.contains("PROBE TEXT operator"));
			// the TaskManager's queue (stubs/cfs/tree.txt) and the node LoadServer reports
			assertTrue(out, out.contains("PROBE CELL CPU"));
			assertTrue(out, out.matches("(?s).*PROBE TEXT Nodes:\\s+PROBE CELL \\S+.*"));
		}
	}
}
