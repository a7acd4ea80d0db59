// Stand-in for the BGM daemon "BGMD" (port 8088), the name registry of the BGM servers, which is not in the
// Java code: servers register on a kept connection, clients locate them by name; it starts no servers.
package com.ralletor.bg.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_IClientConnection;
import com.ralletor.bg.core.server.bgmware.BGM_IEventListener;
import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TEvent;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgmware.BGM_TSupport;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Stands in for the BGM daemon "BGMD" (bgmd, port 8088), which is not in the Java code: the name
 * registry of the BGM servers of this machine.
 * <p>
 * It answers the calls that BGM_TServer's daemon handler, BGM_TClient and BGM_TProxy make:
 * <ul>
 * <li>Register / RegisterEx: a server registers its name, port, instance and process id on a
 * connection it keeps open; the registration lasts as long as that connection. Instance 0 asks for
 * the lowest free instance (1, 2, ...); a given instance that is taken is refused with
 * BGM_EDuplicateInstance. The answer is the instance.</li>
 * <li>LocateEx (name, instance, mode): "host:port" of a registered server (instance 0: the lowest
 * one). Mode 1 (WaitUntilStarted) waits up to bgmd.wait ms (20000) for the server to register.
 * This daemon starts no servers, so a server that is not registered is answered with
 * BGM_EServerNotFound.</li>
 * <li>Locate (name, instance, mode), as BGM_TProxy.IsRunning uses it: the port; mode 0 answers 0
 * when the server is not registered, other modes BGM_EServerNotFound.</li>
 * <li>ServerName, MasterServerName (bgmd.master, else this machine's name), IsBGMDReady,
 * GetServerConfiguration (RunAsMaster: a single machine), GetHosts, Servers, GetStartTime, the
 * version calls, GetServiceLevel(App) (0).</li>
 * <li>PutCommand / PutDumpThreads / StopServers / Shutdown: SHUTDOWN and THREADDUMP are written on
 * the kept connection of the registered server, which its daemon handler executes.
 * The server is named by its name and instance number. PutDebugLevel is a command the daemon
 * handler does not know: false.</li>
 * <li>LogSize, LogBlock (unused, first, last): the bytes of what this daemon printed (its log);
 * MakeConnectionWith (host, port, id): connects to a log view listening there and sends it the log,
 * then every line printed, one block each (the diagnostics window's log views).</li>
 * </ul>
 * Start: {@code bin/stubs} or {@code bin/run com.ralletor.bg.stubs.BGMD_TDaemon}. The port is 8088, as
 * the clients use it.
 */
public class BGMD_TDaemon extends BGM_TServer implements BGM_IHandler, BGM_IEventListener
{
	/** The command a server's daemon handler shuts down on. */
	public static final String sCmdShutdown = "SHUTDOWN";

	/** The command a server's daemon handler dumps its threads on. */
	public static final String sCmdThreadDump = "THREADDUMP";

	/** One registered server. */
	private static final class TEntry
	{
		final String	iName;
		final int		iInstance;
		final String	iHost;
		final int		iPort;
		final Object	iPID;
		final String	iConnID;
		final Socket	iSocket;
		final Date		iStarted = new Date();

		TEntry(String name, int instance, String host, int port, Object pid, String connID
				, Socket socket)
		{
			iName = name;
			iInstance = instance;
			iHost = host;
			iPort = port;
			iPID = pid;
			iConnID = connID;
			iSocket = socket;
		}

		String Address()
		{
			return iHost + ":" + iPort;
		}

		Hashtable<String, Object> Info()
		{
			Hashtable<String, Object> h = new Hashtable<>(8);
			h.put("Name", iName);
			h.put("Instance", new BG_TUInt16(iInstance));
			h.put("Host", iHost);
			h.put("Port", new BG_TUInt16(iPort));
			if (iPID != null)
			{
				h.put("PID", iPID);
			}
			h.put("Started", iStarted);
			return h;
		}

		public String toString()
		{
			return iName + "-" + iInstance + " at " + Address();
		}
	}

	private final List<TEntry>	iRegistry = new ArrayList<>();

	private final Date			iStartTime = new Date();

	private final long			iWaitMillis = Long.getLong("bgmd.wait", 20000L);

	public BGMD_TDaemon()
	{
		super();
		SetHandler(this);
		AddBGMEventListener(this);
	}

	// ------------------------------------------------------------------ registry

	private synchronized int Register(String name, String host, int port, int instance
										, Object pid, BGM_IClientConnection conn)
			throws BG_EException
	{
		if (name == null || name.length() == 0)
		{
			throw Error(new BGM_TProxy.BGM_EException(), "no server name");
		}

		int inst = instance;
		if (inst == 0)
		{
			inst = 1;
			while (Find(name, inst) != null)
			{
				++inst;
			}
		}
		else if (Find(name, inst) != null)
		{
			BG_EException e = new BG_EException();
			e.SetSubClassName("BGM_EDuplicateInstance");
			throw Error(e, name + "-" + inst + " is already registered: " + Find(name, inst));
		}

		TEntry e = new TEntry(name, inst, host, port, pid
				, conn != null ? conn.GetID() : null, conn != null ? conn.getSocket() : null);
		iRegistry.add(e);
		notifyAll();
		Print("registered " + e);
		return inst;
	}

	/** instance 0: the lowest instance registered under the name */
	private synchronized TEntry Find(String name, int instance)
	{
		TEntry rv = null;
		for (TEntry e : iRegistry)
		{
			if (e.iName.equals(name) && (instance == 0 || e.iInstance == instance)
					&& (rv == null || e.iInstance < rv.iInstance))
			{
				rv = e;
			}
		}
		return rv;
	}

	/**
	 * The server a command goes to: callers (the diagnostics window, TM_TTask) pass the instance
	 * number where BGM_TProxy names the argument a port.
	 */
	private TEntry FindByPort(String name, int instance)
	{
		return Find(name, instance);
	}

	/** Waits up to the given time for the server to register; null when it does not. */
	private synchronized TEntry WaitFor(String name, int instance, long millis)
			throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		TEntry e = Find(name, instance);
		while (e == null)
		{
			long left = end - System.currentTimeMillis();
			if (left <= 0)
			{
				break;
			}
			wait(left);
			e = Find(name, instance);
		}
		return e;
	}

	private TEntry Locate(String name, int instance, int mode) throws Exception
	{
		TEntry e = Find(name, instance);
		if (e == null && mode == BGM_TClientModes.WaitUntilStarted)
		{
			e = WaitFor(name, instance, iWaitMillis);
		}
		if (e == null)
		{
			throw Error(new BGM_TProxy.BGM_EServerNotFound(), name + "-" + instance
					+ " is not running on " + BG_TUtils.HostName());
		}
		return e;
	}

	/** The registrations made on a connection end with it. */
	public void HandleBGMEvent(BGM_TEvent ev)
	{
		if (ev.GetType() != 2)
		{
			return;
		}
		String id = ev.GetClientConnectionID();
		if (id == null)
		{
			return;
		}
		// On a thread of its own: the dropping thread holds its server handler, which
		// BGM_TServer.EventLoop asks for (NrOfAsyncRequests) while it holds this daemon's monitor.
		new Thread(() -> {
		synchronized (this)
		{
			for (int i = iRegistry.size() - 1; i >= 0; i--)
			{
				TEntry e = iRegistry.get(i);
				if (id.equals(e.iConnID))
				{
					iRegistry.remove(i);
					Print("unregistered " + e);
				}
			}
		}
		}, "BGMD_Unregister").start();
	}

	/** Writes a command on the kept connection of a registered server. */
	private boolean PutCommand(TEntry e, String command)
	{
		if (e == null || e.iSocket == null)
		{
			return false;
		}
		try
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream(32);
			new BG_TOutputStream(b).WriteObject(command);
			synchronized (e)
			{
				OutputStream os = e.iSocket.getOutputStream();
				os.write(b.toByteArray());
				os.flush();
			}
			Print(command + " sent to " + e);
			return true;
		}
		catch (IOException x)
		{
			Print(command + " not sent to " + e + ": " + x);
			return false;
		}
	}

	private synchronized List<TEntry> Entries()
	{
		return new ArrayList<>(iRegistry);
	}

	// ------------------------------------------------------------------ RPC's

	public Object Process(BGM_TServer server, Hashtable request) throws Exception
	{
		String m = (String)request.get("M");
		Object p1 = request.get("P1");
		Object p2 = request.get("P2");
		Object p3 = request.get("P3");

		if ("Register".equals(m))
		{
			BGM_IClientConnection c = ClientConnectionOf(request);
			String host = c != null ? c.GetHostIP() : BG_TUtils.HostName();
			return new BG_TUInt16(Register((String)p1, host, Int(p2), Int(p3)
					, request.get("P4"), c));
		}
		else if ("RegisterEx".equals(m))
		{
			BGM_IClientConnection c = ClientConnectionOf(request);
			return new BG_TUInt16(Register((String)p2, Reachable((String)p1, c), Int(p3)
					, Int(request.get("P4")), request.get("P5"), c));
		}
		else if ("LocateEx".equals(m))
		{
			return Locate((String)p1, Int(p2), Int(p3)).Address();
		}
		else if ("Locate".equals(m))
		{
			int mode = Int(p3);
			TEntry e = Find((String)p1, Int(p2));
			if (e == null && mode == 0)
			{
				return new BG_TUInt16(0);
			}
			return new BG_TUInt16(Locate((String)p1, Int(p2), mode).iPort);
		}
		else if ("ServerName".equals(m))
		{
			return BG_TUtils.HostName();
		}
		else if ("MasterServerName".equals(m))
		{
			return System.getProperty("bgmd.master", BG_TUtils.HostName());
		}
		else if ("IsBGMDReady".equals(m))
		{
			return Boolean.TRUE;
		}
		else if ("GetServerConfiguration".equals(m))
		{
			return "RunAsMaster";
		}
		else if ("GetHosts".equals(m))
		{
			BG_TList<Hashtable<String, Object>> l = new BG_TList<>();
			Hashtable<String, Object> h = new Hashtable<>(2);
			h.put("Name", BG_TUtils.HostName());
			h.put("ServerConfiguration", "RunAsMaster");
			l.addElement(h);
			return l;
		}
		else if ("Servers".equals(m))
		{
			BG_TList<Hashtable<String, Object>> l = new BG_TList<>();
			for (TEntry e : Entries())
			{
				l.addElement(e.Info());
			}
			return l;
		}
		else if ("PutCommand".equals(m))
		{
			return Boolean.valueOf(PutCommand(FindByPort((String)p1, Int(p2)), (String)p3));
		}
		else if ("PutDumpThreads".equals(m))
		{
			return Boolean.valueOf(PutCommand(FindByPort((String)p1, Int(p2)), sCmdThreadDump));
		}
		else if ("LogSize".equals(m))
		{
			return Integer.valueOf(LogBytes().length);
		}
		else if ("LogBlock".equals(m))
		{
			byte[] log = LogBytes();
			int first = Int(p2), last = Math.min(Int(p3), log.length - 1);
			return new BG_TDataBlock(java.util.Arrays.copyOfRange(log, Math.max(first, 0), Math.max(last + 1, first)));
		}
		else if ("MakeConnectionWith".equals(m))
		{
			return Boolean.valueOf(StreamLogTo((String)p1, Int(p2)));
		}
		else if ("PutDebugLevel".equals(m))
		{
			return Boolean.FALSE;
		}
		else if ("StopServers".equals(m))
		{
			for (TEntry e : Entries())
			{
				PutCommand(e, sCmdShutdown);
			}
			return Boolean.TRUE;
		}
		else if ("StartServers".equals(m))
		{
			// no servers are configured to be started by this daemon
			return Boolean.TRUE;
		}
		else if ("Shutdown".equals(m))
		{
			for (TEntry e : Entries())
			{
				PutCommand(e, sCmdShutdown);
			}
			Thread t = new Thread(() -> {
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException x)
				{
					Thread.currentThread().interrupt();
				}
				Shutdown();
			}, "BGMD-Shutdown");
			t.setDaemon(true);
			t.start();
			return Boolean.TRUE;
		}
		else if ("GetStartTime".equals(m))
		{
			return iStartTime;
		}
		else if ("GetVersionLabel".equals(m))
		{
			return BG_TBuildInfo.GetVersionLabel();
		}
		else if ("GetReleaseStage".equals(m))
		{
			return BG_TBuildInfo.GetReleaseStage();
		}
		else if ("GetBuildDate".equals(m))
		{
			return BG_TBuildInfo.GetDate();
		}
		else if ("GetBuildTime".equals(m))
		{
			return BG_TBuildInfo.GetTime();
		}
		else if ("GetProductTreeName".equals(m))
		{
			return BG_TBuildInfo.GetProductTreeName();
		}
		else if ("GetServiceLevel".equals(m) || "GetServiceLevelApp".equals(m))
		{
			return Integer.valueOf(0);
		}
		throw new Exception("BGMD: unknown method:" + m);
	}

	// ------------------------------------------------------------------ helpers

	/** The modes of BGM_TClient.SetConnectionAddress, as the client sends them. */
	private static final class BGM_TClientModes
	{
		static final int WaitUntilStarted = 1;
	}

	/**
	 * The host a server registers under (its machine name); the address it registered from when
	 * that name does not resolve here.
	 */
	private static String Reachable(String host, BGM_IClientConnection c)
	{
		if (host != null && !host.isEmpty())
		{
			try
			{
				InetAddress.getByName(host);
				return host;
			}
			catch (IOException e)
			{
				// not known here
			}
		}
		return c != null ? c.GetHostIP() : BG_TUtils.HostName();
	}

	private static int Int(Object o)
	{
		return o instanceof Number ? ((Number)o).intValue() : 0;
	}

	private static BG_EException Error(BG_EException e, String message)
	{
		e.SetMessage(message);
		return e;
	}

	static void Print(String s)
	{
		String line = new Date() + " BGMD: " + s;
		System.out.println(line);
		byte[] b = (line + "\n").getBytes(StandardCharsets.UTF_8);
		synchronized (sLog)
		{
			sLog.write(b, 0, b.length);
			for (int i = sLogStreams.size() - 1; i >= 0; i--)
			{
				try
				{
					BGM_TSupport.WriteLength(sLogStreams.get(i), b.length);
					sLogStreams.get(i).getOutputStream().write(b);
				}
				catch (IOException x)
				{
					sLogStreams.remove(i);
				}
			}
		}
	}

	/** What this daemon printed: its log, served by LogSize and LogBlock. */
	private static final ByteArrayOutputStream	sLog = new ByteArrayOutputStream();

	/** The log views connected with MakeConnectionWith: each new line goes to them as a block. */
	private static final List<Socket>			sLogStreams = new ArrayList<>();

	private static byte[] LogBytes()
	{
		synchronized (sLog)
		{
			return sLog.toByteArray();
		}
	}

	/**
	 * MakeConnectionWith (host, port, id): connects to the log view listening there (BGM_TClient.
	 * SetupConnection) and sends it the log so far, then each line printed, one block each.
	 */
	private static boolean StreamLogTo(String host, int port)
	{
		try
		{
			Socket socket = new Socket(host, port);
			synchronized (sLog)
			{
				byte[] b = sLog.toByteArray();
				BGM_TSupport.WriteLength(socket, b.length);
				socket.getOutputStream().write(b);
				sLogStreams.add(socket);
			}
			return true;
		}
		catch (IOException x)
		{
			System.out.println("BGMD: no log view at " + host + ":" + port + ": " + x);
			return false;
		}
	}

	/**
	 * Starts the daemon on port 8088 (BGM_TSupport.DAEMON_PORT) and serves until Shutdown.
	 * Arguments -Dname=value set properties (bgmd.master, bgmd.wait).
	 */
	public static void main(String[] args)
	{
		PropertyCatcher.CatchProperties(args);
		int port = BGM_TSupport.DAEMON_PORT;
		// BGM_TServer keeps retrying a port it cannot bind, so a taken port is reported here
		try (ServerSocket probe = new ServerSocket(port))
		{
			probe.setReuseAddress(true);
		}
		catch (IOException e)
		{
			System.err.println("BGMD: port " + port + " is in use (" + e.getMessage()
									+ "); is a BGMD running already?");
			System.exit(2);
		}

		try
		{
			BGMD_TDaemon d = new BGMD_TDaemon();
			d.Bind(port);
			d.SetName("BGMD");
			Print("listening on port " + port + " of " + BG_TUtils.HostName());
			d.SetTimeOut(-1);
			d.EventLoop();
			Print("stopped");
			System.exit(0);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(3);
		}
	}
}
