// Stand-in for the device server "Devices" and the CDI imagers it manages, which are not in the Java code:
// devices from the config tree, each with a JMF queue that takes the merged plates submitted to it.
package com.ralletor.bg.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.utl.PropertyCatcher;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the device server "Devices" and its CDI imagers, which are not in the Java code.
 * The devices are those of the config tree, Servers/Devices/CDI/&lt;id&gt; (Name, Model, Id2,
 * Properties; Properties/JMFURL the address of the device's JMF interface on this machine), with
 * what the imager itself tells: CDIProperties (DRUMID, the drum mounted), PlateTypes/&lt;name&gt;
 * and Drums/&lt;ID&gt; (branches of values).
 * <p>
 * Calls served, as DEV_TProxy makes them: getDeviceByID (the device, or none), listDevices (the
 * devices of the categories asked, all for none), CMD_QLIST (the device's queue), and by the
 * device's id or Id2: CMD_CDIPROP and CMD_LISTCONF (its CDIProperties), CMD_CDIPLATELIST (its plate
 * types, each with its NAME), CMD_CDIDRUMLIST (its drums, each with its ID).
 * <p>
 * Each device takes, at its JMFURL, a JMF SubmitQueueEntry command (the plate's URL in its
 * QueueSubmissionParams): the entry joins its queue as Waiting, and the answer names its
 * QueueEntryID (ReturnCode 0). Nothing is exposed.
 * Start: {@code bin/stubs start Devices}, or {@code bin/run com.ralletor.bg.stubs.DEV_TDevicesServer}
 * with the BGMD and config server replacements running; it registers as "Devices".
 */
public class DEV_TDevicesServer extends BGM_TServer implements BGM_IHandler
{
	public static final String	sServerName = "Devices";
	public static final String	sCategory = "CDI";

	private static final Pattern	sURL = Pattern.compile("QueueSubmissionParams[^>]*URL=\"([^\"]*)\"");

	private final Hashtable<String, DEV_TDevice>	iDevices = new Hashtable<>();
	private final Hashtable<String, BG_TTree>	iTrees = new Hashtable<>();
	private final Hashtable<String, Vector<Hashtable<String, Object>>>	iQueues = new Hashtable<>();
	private int	iEntries;

	public DEV_TDevicesServer(BG_TTree devices) throws Exception
	{
		super();
		SetHandler(this);
		if (devices != null)
		{
			for (String id : devices.GetChildrenList())
			{
				DEV_TDevice d = DEV_TDevice.fromTree(sCategory, id, devices.GetChild(id));
				// the tree form holds the properties as a branch of leaves
				BG_TTree props = devices.GetChild(id).GetChild(DEV_TDevice.sProperties);
				if (d.getProperties() == null && props != null)
				{
					Hashtable<String, Object> h = new Hashtable<>();
					for (String key : props.GetChildrenList())
					{
						h.put(key, props.GetDataOfChild(key));
					}
					d.setProperties(h);
					d.ClearDirtyFlags();
				}
				iDevices.put(id, d);
				iTrees.put(id, devices.GetChild(id));
				iQueues.put(id, new Vector<>());
				Object jmf = d.getProperties() != null ? d.getProperties().get("JMFURL") : null;
				if (jmf != null)
				{
					Serve(id, new URL((String)jmf));
				}
			}
		}
	}

	/** The device's JMF interface: SubmitQueueEntry puts the plate into its queue. */
	private void Serve(String id, URL jmf) throws Exception
	{
		HttpServer http = HttpServer.create(new InetSocketAddress(jmf.getHost(), jmf.getPort()), 0);
		http.createContext(jmf.getPath(), exchange -> {
			String body;
			try (InputStream in = exchange.getRequestBody())
			{
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			Matcher m = sURL.matcher(body);
			String answer;
			if (body.contains("Type=\"SubmitQueueEntry\"") && m.find())
			{
				Hashtable<String, Object> entry = new Hashtable<>();
				synchronized (this)
				{
					entry.put("QueueEntryID", id + "-" + (++iEntries));
				}
				entry.put("URL", m.group(1));
				entry.put("Status", "Waiting");
				entry.put("SubmissionTime", new Date());
				iQueues.get(id).add(entry);
				Print(id + ": queue entry " + entry.get("QueueEntryID") + " " + m.group(1));
				answer = "<Response ReturnCode=\"0\" Type=\"SubmitQueueEntry\"><QueueEntry QueueEntryID=\""
						+ entry.get("QueueEntryID") + "\" Status=\"Waiting\"/></Response>";
			}
			else
			{
				answer = "<Response ReturnCode=\"5\"><Notification Class=\"Error\">not supported</Notification></Response>";
			}
			byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<JMF xmlns=\"http://www.CIP4.org/JDFSchema_1_1\""
					+ " SenderID=\"" + id + "\" Version=\"1.3\">" + answer + "</JMF>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/vnd.cip4-jmf+xml");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream o = exchange.getResponseBody())
			{
				o.write(out);
			}
		});
		http.start();
		Print(id + ": JMF at " + jmf);
	}

	public Object Process(BGM_TServer server, Hashtable request) throws Exception
	{
		String m = (String)request.get("M");
		Object p1 = request.get("P1");
		if ("getDeviceByID".equals(m))
		{
			DEV_TDevice d = p1 != null ? iDevices.get(p1) : null;
			return d != null ? d : BG_TAnyNull.sInstance;
		}
		if ("listDevices".equals(m))
		{
			Vector<DEV_TDevice> r = new Vector<>();
			if (p1 == null || ((String)p1).contains(sCategory))
			{
				r.addAll(iDevices.values());
			}
			return r;
		}
		if ("CMD_CDIPROP".equals(m) || "CMD_LISTCONF".equals(m))
		{
			return Values(Tree(p1).GetChild("CDIProperties"), null, null);
		}
		if ("CMD_CDIPLATELIST".equals(m) || "CMD_CDIDRUMLIST".equals(m))
		{
			String key = "CMD_CDIPLATELIST".equals(m) ? "NAME" : "ID";
			BG_TTree list = Tree(p1).GetChild("CMD_CDIPLATELIST".equals(m) ? "PlateTypes" : "Drums");
			Vector<Hashtable<String, String>> r = new Vector<>();
			if (list != null)
			{
				for (String name : list.GetChildrenList())
				{
					r.add(Values(list.GetChild(name), key, name));
				}
			}
			return r;
		}
		if ("CMD_QLIST".equals(m))
		{
			Vector<Hashtable<String, Object>> q = iQueues.get(p1);
			if (q == null)
			{
				throw new Exception("Devices: no device " + p1);
			}
			return new Vector<>(q);
		}
		throw new Exception("Devices: " + m + " is not served by this stand-in");
	}

	/** The config branch of the device with that id or Id2. */
	private BG_TTree Tree(Object id) throws Exception
	{
		for (String d : iDevices.keySet())
		{
			if (d.equals(id) || (id != null && id.equals(iDevices.get(d).getId2())))
			{
				return iTrees.get(d);
			}
		}
		throw new Exception("Devices: no device " + id);
	}

	/** The leaves of a branch as texts, and key = name when a key is given. */
	private static Hashtable<String, String> Values(BG_TTree branch, String key, String name)
	{
		Hashtable<String, String> r = new Hashtable<>();
		if (branch != null)
		{
			for (String k : branch.GetChildrenList())
			{
				r.put(k, String.valueOf(branch.GetDataOfChild(k)));
			}
		}
		if (key != null)
		{
			r.put(key, name);
		}
		return r;
	}

	static void Print(String s)
	{
		System.out.println(new Date() + " Devices: " + s);
	}

	/** Starts the server with the devices of the config tree and registers it with the BGMD. */
	public static void main(String[] args)
	{
		PropertyCatcher.CatchProperties(args);
		try
		{
			CFS_TProxy cfs = new CFS_TProxy(System.getProperty("bg.server", "localhost"), false);
			DEV_TDevicesServer s = new DEV_TDevicesServer((BG_TTree)cfs.Get("Servers/Devices/" + sCategory));
			cfs.CancelConnection();
			s.Bind(sServerName, new BG_TUInt32(BG_TUtils.ProcessID()));
			int inst = CFS_TConfigServer.WaitRegistered(s, 15000);
			Print(inst > 0 ? "registered with the BGMD as " + sServerName + "-" + inst + ", port "
						+ s.Port() : "not registered with the BGMD (is it running?)");
			s.SetTimeOut(-1);
			s.EventLoop();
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
