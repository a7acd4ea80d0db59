package com.ralletor.bg.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TSupport;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * For the tests: starts the stand-ins of stubs/ (BGMD, CFS, EventBroker) and servers of the
 * project as child JVMs on this machine, with the test's classpath, a data root of their own
 * (DATAROOT, where the config server puts the servers' folders) and the native stand-ins of
 * stubs/native on java.library.path. The BGMD takes port 8088, as the clients expect it there.
 * Close stops them all, the last started first.
 */
public final class StubProcesses implements AutoCloseable
{
	/** The host the tests talk to: this machine, through loopback. */
	public static final String sHost = "localhost";

	private final File			iDataRoot;
	private final File			iLogs;
	private final List<Process>	iProcesses = new ArrayList<>();
	private final List<String>	iNames = new ArrayList<>();

	/** @param dataRoot the DATAROOT of the programs (a new temporary folder when null) */
	public StubProcesses(File dataRoot) throws IOException
	{
		iDataRoot = dataRoot != null ? dataRoot
				: Files.createTempDirectory("bgstubs").toFile();
		iLogs = new File(iDataRoot, "run");
		iLogs.mkdirs();
	}

	public File DataRoot()
	{
		return iDataRoot;
	}

	/** The project's root folder (the one holding stubs/), found from the working folder. */
	public static File Root()
	{
		for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null
				; d = d.getParentFile())
		{
			if (new File(d, "stubs/native/build.sh").isFile())
			{
				return d;
			}
		}
		throw new IllegalStateException("no stubs/ above " + System.getProperty("user.dir"));
	}

	/** target/native, built by stubs/native/build.sh when the library is not there yet. */
	static synchronized File NativeDir() throws Exception
	{
		File root = Root();
		File dir = new File(root, "target/native");
		if (!new File(dir, "libbgtypesjbltin.so").isFile())
		{
			Process p = new ProcessBuilder("bash", new File(root, "stubs/native/build.sh").getPath()
							, dir.getPath()).inheritIO().start();
			if (p.waitFor() != 0)
			{
				throw new IllegalStateException("stubs/native/build.sh failed");
			}
		}
		return dir;
	}

	private static String ClassPath()
	{
		String cp = System.getProperty("surefire.test.class.path");
		return cp != null && !cp.isEmpty() ? cp : System.getProperty("java.class.path");
	}

	/** Starts a main class in a child JVM; its output goes to run/<name>.log of the data root. */
	public Process Start(String name, String mainClass, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Djava.library.path=" + NativeDir().getPath());
		cmd.add("-cp");
		cmd.add(ClassPath());
		cmd.add(mainClass);
		cmd.add("-DDATAROOT=" + iDataRoot.getPath());
		cmd.add("-Dbg.server=" + sHost);
		for (String a : args)
		{
			cmd.add(a);
		}
		Process p = new ProcessBuilder(cmd).directory(Root()).redirectErrorStream(true)
				.redirectOutput(Log(name)).start();
		iProcesses.add(p);
		iNames.add(name);
		return p;
	}

	public File Log(String name)
	{
		return new File(iLogs, name + ".log");
	}

	/** The output of a started program so far. */
	public String Output(String name)
	{
		try
		{
			return new String(Files.readAllBytes(Log(name).toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return "";
		}
	}

	/** The BGMD replacement, once it accepts connections on port 8088. */
	public StubProcesses StartBGMD() throws Exception
	{
		int port = BGM_TSupport.DAEMON_PORT;
		try (ServerSocket s = new ServerSocket(port))
		{
			s.setReuseAddress(true);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("port " + port + " is in use: stop the BGMD running"
					+ " there (bin/stubs stop) before the tests", e);
		}
		Process p = Start("BGMD", BGMD_TDaemon.class.getName());
		long end = System.currentTimeMillis() + 30000;
		while (true)
		{
			try (Socket s = new Socket())
			{
				s.connect(new InetSocketAddress(sHost, port), 1000);
				return this;
			}
			catch (IOException e)
			{
				if (!p.isAlive() || System.currentTimeMillis() > end)
				{
					throw new IllegalStateException("BGMD did not start:\n" + Output("BGMD"));
				}
				Thread.sleep(100);
			}
		}
	}

	public StubProcesses StartCFS() throws Exception
	{
		return StartServer(CFS_TConfigServer.sServerName, CFS_TConfigServer.class.getName());
	}

	public StubProcesses StartEventBroker() throws Exception
	{
		return StartServer(EB_TEventBroker.sServerName, EB_TEventBroker.class.getName());
	}

	/** The ticket server stand-in (its tickets in DATAROOT/tickets). */
	public StubProcesses StartTicketServer() throws Exception
	{
		return StartServer(AT_TTicketServer.sServerName, AT_TTicketServer.class.getName());
	}

	/** Starts a server and waits until the BGMD knows it as running. */
	public StubProcesses StartServer(String name, String mainClass, String... args) throws Exception
	{
		Process p = Start(name, mainClass, args);
		long end = System.currentTimeMillis() + 60000;
		BGM_TProxy bgmd = new BGM_TProxy(sHost);
		try
		{
			while (!bgmd.IsRunning(name))
			{
				if (!p.isAlive() || System.currentTimeMillis() > end)
				{
					throw new IllegalStateException(name + " did not start:\n" + Output(name));
				}
				Thread.sleep(100);
			}
		}
		finally
		{
			bgmd.CancelConnection();
		}
		return this;
	}

	/** Stops the started programs, the last started first, and removes the data root. */
	@Override
	public void close() throws Exception
	{
		for (int i = iProcesses.size() - 1; i >= 0; i--)
		{
			Process p = iProcesses.get(i);
			// and what it started (the BGMD's servers started on demand), which would outlive it
			List<ProcessHandle> started = p.descendants().collect(Collectors.toList());
			p.destroy();
			if (!p.waitFor(10, TimeUnit.SECONDS))
			{
				p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			}
			started.forEach(ProcessHandle::destroyForcibly);
		}
		iProcesses.clear();
		// the pooled connections to the BGMD that stopped
		BGM_TClient.FreeResources();
		try (Stream<Path> s = Files.walk(iDataRoot.toPath()))
		{
			s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
}
