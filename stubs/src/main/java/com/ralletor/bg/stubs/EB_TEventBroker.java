// Stand-in for the server "EventBroker", which is not in the Java code: it forwards broadcast events to the
// EB_TListener listeners whose filters match.
package com.ralletor.bg.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgmware.BGM_TSupport;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the server "EventBroker", which is not in the Java code: it forwards the events
 * (Maps) that programs broadcast to the listeners whose filters match.
 * <p>
 * Served as EB_TSender and EB_TListener use it (socket mode):
 * <ul>
 * <li>BrokerPort: the port of the listener socket. A listener connects there and is greeted with
 * "OK" and its 36 character id; events reach it on that socket, one block each
 * (BGM_TSupport.WriteBlock). The listener ends when its socket closes.</li>
 * <li>SetListenerIdentification (identification, local port, id), AddFilter / RemFilter (filter,
 * local port, id), AddFilters (filters, local port, id), IsKnownListener (id).</li>
 * <li>Broadcast (event): the event goes to every listener having a filter all of whose entries are
 * equal in the event; a listener without filters gets nothing. The answer is the number of
 * listeners it went to.</li>
 * </ul>
 * The WebSocket tunnel (bgm.usetunnel=1, SetFilters) is not served.
 * Start: {@code bin/stubs}, or {@code bin/run com.ralletor.bg.stubs.EB_TEventBroker} with the BGMD
 * replacement running; it registers as "EventBroker" (instance 1, as the clients ask).
 */
public class EB_TEventBroker extends BGM_TServer implements BGM_IHandler
{
	public static final String	sServerName = "EventBroker";

	/** A connected listener. */
	private final class TListener implements Runnable
	{
		final String				iID = UUID.randomUUID().toString();
		final Socket				iSocket;
		final List<Map<?, ?>>		iFilters = new ArrayList<>();
		String						iIdentification;
		private final BGM_TByteArrayOutputStream	iBuffer = new BGM_TByteArrayOutputStream(1024);
		private final ExecutorService	iSender;

		TListener(Socket socket)
		{
			iSocket = socket;
			iSender = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "EB-Sender-" + iID);
				t.setDaemon(true);
				return t;
			});
		}

		void Greet() throws IOException
		{
			byte[] id = iID.getBytes(StandardCharsets.UTF_8);
			byte[] b = new byte[2 + id.length];
			b[0] = 'O';
			b[1] = 'K';
			System.arraycopy(id, 0, b, 2, id.length);
			iSocket.getOutputStream().write(b);
			iSocket.getOutputStream().flush();
		}

		synchronized boolean Matches(Map<?, ?> event)
		{
			for (Map<?, ?> f : iFilters)
			{
				boolean all = true;
				for (Map.Entry<?, ?> e : f.entrySet())
				{
					if (e.getValue() == null || !e.getValue().equals(event.get(e.getKey())))
					{
						all = false;
						break;
					}
				}
				if (all)
				{
					return true;
				}
			}
			return false;
		}

		void Send(Map<?, ?> event)
		{
			iSender.execute(() -> {
				try
				{
					BGM_TSupport.WriteBlock(iSocket, iBuffer, event);
				}
				catch (IOException e)
				{
					Drop("send failed: " + e);
				}
			});
		}

		/** Reads until the listener closes its socket (a listener sends nothing on it). */
		public void run()
		{
			try
			{
				InputStream in = iSocket.getInputStream();
				while (in.read() >= 0)
				{
					// nothing is expected
				}
			}
			catch (IOException e)
			{
				// closed
			}
			Drop("closed");
		}

		void Drop(String why)
		{
			if (RemoveListener(this))
			{
				Print("listener " + this + " gone: " + why);
			}
			try
			{
				iSocket.close();
			}
			catch (IOException e)
			{
				// closed already
			}
			iSender.shutdown();
		}

		public String toString()
		{
			return iID + (iIdentification != null ? " (" + iIdentification + ")" : "")
				+ " port " + iSocket.getPort();
		}
	}

	private final List<TListener>	iListeners = new ArrayList<>();

	private ServerSocket			iBrokerSocket;

	public EB_TEventBroker()
	{
		super();
		SetHandler(this);
	}

	/** Opens the listener socket (any free port) and accepts listeners on it. */
	void OpenBrokerPort() throws IOException
	{
		iBrokerSocket = new ServerSocket(Integer.getInteger("eb.port", 0));
		Thread t = new Thread(() -> {
			while (!iBrokerSocket.isClosed())
			{
				try
				{
					Socket s = iBrokerSocket.accept();
					s.setKeepAlive(true);
					TListener l = new TListener(s);
					l.Greet();
					synchronized (iListeners)
					{
						iListeners.add(l);
					}
					Thread r = new Thread(l, "EB-Listener-" + l.iID);
					r.setDaemon(true);
					r.start();
					Print("listener " + l + " connected");
				}
				catch (IOException e)
				{
					if (!iBrokerSocket.isClosed())
					{
						Print("accept failed: " + e);
					}
				}
			}
		}, "EB-Accept");
		t.setDaemon(true);
		t.start();
	}

	private boolean RemoveListener(TListener l)
	{
		synchronized (iListeners)
		{
			return iListeners.remove(l);
		}
	}

	/** The listener by id, else by the port its socket has on its side. */
	private TListener Listener(Object id, Object port)
	{
		synchronized (iListeners)
		{
			for (TListener l : iListeners)
			{
				if (id != null && id.equals(l.iID))
				{
					return l;
				}
			}
			if (id == null && port instanceof Number)
			{
				for (TListener l : iListeners)
				{
					if (l.iSocket.getPort() == ((Number)port).intValue())
					{
						return l;
					}
				}
			}
		}
		return null;
	}

	private TListener ListenerOrFail(Object id, Object port) throws Exception
	{
		TListener l = Listener(id, port);
		if (l == null)
		{
			throw new Exception("EventBroker: unknown listener " + id + " (port " + port + ")");
		}
		return l;
	}

	private int Broadcast(Map<?, ?> event)
	{
		List<TListener> to = new ArrayList<>();
		synchronized (iListeners)
		{
			for (TListener l : iListeners)
			{
				if (l.Matches(event))
				{
					to.add(l);
				}
			}
		}
		for (TListener l : to)
		{
			l.Send(event);
		}
		return to.size();
	}

	// ------------------------------------------------------------------ RPC's

	public Object Process(BGM_TServer server, Hashtable request) throws Exception
	{
		String m = (String)request.get("M");
		Object p1 = request.get("P1");
		Object p2 = request.get("P2");
		Object p3 = request.get("P3");

		if ("Broadcast".equals(m))
		{
			if (!(p1 instanceof Map))
			{
				throw new Exception("EventBroker: Broadcast needs a Map");
			}
			return Integer.valueOf(Broadcast((Map<?, ?>)p1));
		}
		else if ("BrokerPort".equals(m))
		{
			return new BG_TUInt16(iBrokerSocket.getLocalPort());
		}
		else if ("SetListenerIdentification".equals(m))
		{
			TListener l = ListenerOrFail(p3, p2);
			l.iIdentification = (String)p1;
			return Boolean.TRUE;
		}
		else if ("AddFilter".equals(m) || "AddFilters".equals(m) || "RemFilter".equals(m))
		{
			TListener l = ListenerOrFail(p3, p2);
			List<?> filters = "AddFilters".equals(m) ? (List<?>)p1 : List.of(p1);
			synchronized (l)
			{
				for (Object f : filters)
				{
					Map<?, ?> filter = new HashMap<>((Map<?, ?>)f);
					if ("RemFilter".equals(m))
					{
						l.iFilters.remove(filter);
					}
					else if (!l.iFilters.contains(filter))
					{
						l.iFilters.add(filter);
					}
				}
			}
			return Boolean.TRUE;
		}
		else if ("IsKnownListener".equals(m))
		{
			return Boolean.valueOf(Listener(p1, null) != null);
		}
		throw new Exception("EventBroker: unknown method:" + m);
	}

	static void Print(String s)
	{
		System.out.println(new Date() + " EventBroker: " + s);
	}

	/**
	 * Starts the event broker and registers it with the BGMD on this machine.
	 * Arguments -Dname=value set properties (eb.port: the listener port, any free one by default).
	 */
	public static void main(String[] args)
	{
		PropertyCatcher.CatchProperties(args);
		try
		{
			EB_TEventBroker b = new EB_TEventBroker();
			b.OpenBrokerPort();
			CFS_TConfigServer.Serve(b, sServerName, ", listeners on port " + b.iBrokerSocket.getLocalPort()
					, EB_TEventBroker::Print);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(3);
		}
	}
}
