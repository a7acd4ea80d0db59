package com.ralletor.bg.core.server.ui.pilot2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.stubs.StubProcesses;
import com.ralletor.bg.stubs.logon.LOGON_TServers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Pilot started through its own start (PL_TApplication.main, in a child JVM run by
 * PL_TApplicationDriver) against the stand-ins of stubs/ (BGMD, LogonServer/AAServer), with the
 * client folder of stubs/client (bg.properties with bg.server=localhost, blank icons), as bin/pilot
 * does. The log-on window opens; a wrong password is refused with the log-on's own message; the
 * stand-in's user signs in; the licence check finds no licence (the stand-ins refuse every
 * licence), Pilot says so and ends as its code does (exit 0), without starting.
 * <p>
 * Needs an X display: DISPLAY, else an Xvfb of its own (skipped when neither is there).
 * </p>
 */
public class PL_TApplicationTest
{
	private StubProcesses iRun;
	private Process iXvfb;
	private String iDisplay;

	@Before
	public void start() throws Exception
	{
		iDisplay = System.getenv("DISPLAY");
		if (iDisplay == null || iDisplay.isEmpty())
		{
			StartXvfb();
		}
		iRun = new StubProcesses(null);
		iRun.StartBGMD().StartServer("LogonServer", LOGON_TServers.class.getName());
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

	@After
	public void stop() throws Exception
	{
		if (iRun != null)
		{
			iRun.close();
		}
		if (iXvfb != null)
		{
			iXvfb.destroy();
			iXvfb.waitFor(10, TimeUnit.SECONDS);
		}
	}

	/** Pilot's client folder as bin/pilot makes it: dat/custom/bg.properties and dat/icons. */
	private File ClientFolder() throws Exception
	{
		File root = StubProcesses.Root();
		File client = new File(iRun.DataRoot(), "pilot");
		File custom = new File(client, "dat/custom");
		custom.mkdirs();
		Files.copy(new File(root, "stubs/client/dat/custom/bg.properties").toPath(),
				new File(custom, "bg.properties").toPath());
		Files.createSymbolicLink(new File(client, "dat/icons").toPath(),
				new File(root, "stubs/client/dat/icons").toPath());
		return client;
	}

	@Test
	public void logsOnAndMeetsTheLicenceCheck() throws Exception
	{
		File client = ClientFolder();
		File home = new File(iRun.DataRoot(), "home");
		home.mkdirs();
		File out = iRun.Log("Pilot");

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
		cmd.add(PL_TApplicationDriver.class.getName());
		cmd.add("operator");	// the user of stubs/logon/logon.properties
		cmd.add("operator");
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(StubProcesses.Root())
				.redirectErrorStream(true).redirectOutput(out);
		pb.environment().put("DISPLAY", iDisplay);
		Process pilot = pb.start();
		if (!pilot.waitFor(150, TimeUnit.SECONDS))
		{
			pilot.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
		String said = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		// Pilot signs out before it ends; the stand-in may print it a moment later
		long end = System.currentTimeMillis() + 5000;
		while (!iRun.Output("LogonServer").contains("signed out") && System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
		}
		String servers = iRun.Output("LogonServer");

		assertTrue(said, said.contains("DRIVER WINDOW "));
		assertTrue(said, said.contains("DRIVER REFUSED applications.logon.error.LOGIN_FAILED"
				+ " | applications.logon.message.ILLEGAL_USER_OR_PASSWORD"));
		assertTrue(servers, servers.contains("AAServer: sign-in refused for operator"));
		assertTrue(servers, servers.contains("AAServer: operator signed in"));
		assertTrue(servers, servers.contains("LogonServer: licence flbspilot: not licensed"));
		assertTrue(said, said.contains("DRIVER ALERT appl.err.nolic | appl.err.nolic.info"));
		assertFalse(said, said.contains("DRIVER STARTED"));
		assertFalse(said, said.contains("DRIVER FAILED"));
		assertEquals(said, 0, pilot.exitValue());
		assertTrue(servers, servers.contains("AAServer: operator signed out"));
	}
}
