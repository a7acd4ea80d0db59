package com.ralletor.bg.stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;

/**
 * For the tests of the standalone windows: an X display (DISPLAY, else an Xvfb of its own on the
 * first free display from :95; the test is skipped when neither is there) and a program run there
 * in a child JVM through WindowProbe, which prints what the program's window shows.
 * Close stops the Xvfb it started.
 */
public final class GuiProcess implements AutoCloseable
{
	private final String	iDisplay;
	private Process			iXvfb;

	public GuiProcess() throws Exception
	{
		String d = System.getenv("DISPLAY");
		if (d == null || d.isEmpty())
		{
			File xvfb = new File("/usr/bin/Xvfb");
			Assume.assumeTrue("no DISPLAY and no Xvfb (apt-get install xvfb)", xvfb.canExecute());
			int n = 95;
			while (new File("/tmp/.X11-unix/X" + n).exists() || new File("/tmp/.X" + n + "-lock").exists())
			{
				n++;
			}
			d = ":" + n;
			iXvfb = new ProcessBuilder(xvfb.getPath(), d, "-screen", "0", "1280x1024x24")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			long end = System.currentTimeMillis() + 10000;
			while (!new File("/tmp/.X11-unix/X" + n).exists())
			{
				if (!iXvfb.isAlive() || System.currentTimeMillis() > end)
				{
					throw new IllegalStateException("Xvfb " + d + " did not start");
				}
				Thread.sleep(100);
			}
		}
		iDisplay = d;
	}

	/**
	 * Runs mainClass with its arguments under WindowProbe in a child JVM (working folder: the
	 * project's root) until the window whose title matches titleRegex shows, and returns all the
	 * output. jvmOptions are -D options of the child (probe.user, probe.password, bg.server, ...).
	 */
	public String Run(File log, List<String> jvmOptions, String titleRegex, String mainClass, String... args)
			throws Exception
	{
		String cp = System.getProperty("surefire.test.class.path");
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("--add-exports");
		cmd.add("java.desktop/com.sun.java.swing.plaf.motif=ALL-UNNAMED");
		cmd.add("-Djava.library.path=" + StubProcesses.NativeDir().getPath());
		cmd.add("-Dprobe.title=" + titleRegex);
		cmd.addAll(jvmOptions);
		cmd.add("-cp");
		cmd.add(cp != null && !cp.isEmpty() ? cp : System.getProperty("java.class.path"));
		cmd.add(WindowProbe.class.getName());
		cmd.add(mainClass);
		for (String a : args)
		{
			cmd.add(a);
		}
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(StubProcesses.Root())
				.redirectErrorStream(true).redirectOutput(log);
		pb.environment().put("DISPLAY", iDisplay);
		Process p = pb.start();
		if (!p.waitFor(150, TimeUnit.SECONDS))
		{
			p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
		return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
	}

	/** The X display the programs run on (DISPLAY, or the Xvfb started here). */
	public String Display()
	{
		return iDisplay;
	}

	@Override
	public void close() throws Exception
	{
		if (iXvfb != null)
		{
			iXvfb.destroy();
			iXvfb.waitFor(10, TimeUnit.SECONDS);
		}
	}
}
