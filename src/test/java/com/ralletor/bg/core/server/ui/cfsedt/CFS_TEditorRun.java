package com.ralletor.bg.core.server.ui.cfsedt;

import static org.junit.Assert.assertTrue;

import com.ralletor.bg.stubs.StubProcesses;
import com.ralletor.bg.stubs.logon.LOGON_TServers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;

/**
 * For the tests of the config editors: an X display (DISPLAY, else an Xvfb of its own), the
 * stand-ins of stubs/ (BGMD, CFS, EventBroker, LogonServer/AAServer with the user of
 * stubs/logon/logon.properties) and the client folder of stubs/client (bg.properties with
 * bg.server=localhost), as bin/pilot makes it; runs an editor in a JVM of its own through
 * CFS_TEditorDriver and answers what it printed.
 */
public final class CFS_TEditorRun implements AutoCloseable
{
	/** The user of stubs/logon/logon.properties. */
	public static final String sUser = "operator";

	private final StubProcesses iRun;
	private Process iXvfb;
	private String iDisplay;
	private int iRuns;

	public CFS_TEditorRun() throws Exception
	{
		iDisplay = System.getenv("DISPLAY");
		if (iDisplay == null || iDisplay.isEmpty())
		{
			StartXvfb();
		}
		iRun = new StubProcesses(null);
		iRun.StartBGMD().StartCFS().StartEventBroker().StartServer("LogonServer", LOGON_TServers.class.getName());
	}

	public StubProcesses Stubs()
	{
		return iRun;
	}

	/** An Xvfb of the test's own, on the first free display from :91. */
	private void StartXvfb() throws Exception
	{
		File xvfb = new File("/usr/bin/Xvfb");
		Assume.assumeTrue("no DISPLAY and no Xvfb (apt-get install xvfb)", xvfb.canExecute());
		int n = 91;
		while (new File("/tmp/.X11-unix/X" + n).exists() || new File("/tmp/.X" + n + "-lock").exists())
		{
			n++;
		}
		iDisplay = ":" + n;
		iXvfb = new ProcessBuilder(xvfb.getPath(), iDisplay, "-screen", "0", "1280x1024x24")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		long end = System.currentTimeMillis() + 10000;
		while (!new File("/tmp/.X11-unix/X" + n).exists())
		{
			assertTrue("Xvfb " + iDisplay + " did not start", iXvfb.isAlive() && System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/** The client folder as bin/pilot makes it: dat/custom/bg.properties and dat/icons. */
	private File ClientFolder() throws Exception
	{
		File root = StubProcesses.Root();
		File client = new File(iRun.DataRoot(), "client");
		File custom = new File(client, "dat/custom");
		if (!custom.isDirectory())
		{
			custom.mkdirs();
			Files.copy(new File(root, "stubs/client/dat/custom/bg.properties").toPath(),
					new File(custom, "bg.properties").toPath());
			Files.createSymbolicLink(new File(client, "dat/icons").toPath(),
					new File(root, "stubs/client/dat/icons").toPath());
		}
		return client;
	}

	/**
	 * Runs the editor (its main class) through CFS_TEditorDriver with the commands given, signed
	 * in as the stand-ins' user; answers what it printed.
	 */
	public String Run(String mainClass, String... commands) throws Exception
	{
		File client = ClientFolder();
		File home = new File(iRun.DataRoot(), "home");
		home.mkdirs();
		File out = iRun.Log("editor" + (++iRuns));
		String cp = System.getProperty("surefire.test.class.path");
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("--add-exports");
		cmd.add("java.desktop/com.sun.java.swing.plaf.motif=ALL-UNNAMED");
		cmd.add("-Djava.library.path=" + new File(StubProcesses.Root(), "target/native").getPath());
		cmd.add("-Dbg.properties=" + new File(client, "dat/custom/bg.properties").getPath());
		cmd.add("-Duser.home=" + home.getPath());
		cmd.add("-cp");
		cmd.add(cp != null && !cp.isEmpty() ? cp : System.getProperty("java.class.path"));
		cmd.add(CFS_TEditorDriver.class.getName());
		cmd.add(mainClass);
		cmd.add(sUser);
		cmd.add(sUser);
		cmd.addAll(Arrays.asList(commands));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(StubProcesses.Root())
				.redirectErrorStream(true).redirectOutput(out);
		pb.environment().put("DISPLAY", iDisplay);
		Process p = pb.start();
		if (!p.waitFor(240, TimeUnit.SECONDS))
		{
			p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	/** The line the driver printed that starts with "DRIVER " + what, without that start. */
	public static String Line(String said, String what)
	{
		for (String l : said.split("\n"))
		{
			if (l.startsWith("DRIVER " + what + " "))
			{
				return l.substring(("DRIVER " + what + " ").length()).trim();
			}
		}
		return null;
	}

	@Override
	public void close() throws Exception
	{
		iRun.close();
		if (iXvfb != null)
		{
			iXvfb.destroy();
			iXvfb.waitFor(10, TimeUnit.SECONDS);
		}
	}
}
