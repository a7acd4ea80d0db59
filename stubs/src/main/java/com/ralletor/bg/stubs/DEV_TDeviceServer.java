// Stand-in for the device server "Devices" (not in the Java code), as DEV_TProxy calls it: it keeps the
// devices named in the config tree (Devices/Categories/<category>/<id>); no device is reached from here,
// but an imager with a JMFURL answers there itself: it takes the merged plates submitted into its queue.
package com.ralletor.bg.stubs;

import com.dorviza.server.dev.clt.DEV_TDevice;
import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the device server "Devices": the devices (DEV_TDevice) are kept in the config tree,
 * one branch a device, {@code Devices/Categories/<category>/<id>} = {Id2, Name, Model, Description,
 * Properties} (DEV_TDevice.toTree). No device (imager, cutting table, digital press, TIFF folder) is
 * connected to this machine: each device's state is "Offline" and a command to a device is refused.
 * <p>
 * Calls served, as DEV_TProxy makes them:
 * <ul>
 * <li>listDevices (categories: "ALL" or names, comma separated; fresh): the devices, each with its
 * state in PropertiesEx "State"; getDeviceByID (id): the device, null if none.</li>
 * <li>addDevice (device): kept under a new id (unless it has one), answered with the device kept;
 * updDevice (category, id, changed columns): 1, or 0 for no such device; delDevice (category, id).
 * Each is told to the EventBroker (Type DEV, Operation DeviceAdded / DeviceUpdated / DeviceRemoved).</li>
 * <li>TAB_jho / TAB_oro (the cutting tables' job history and orders): no results, no table is reached.</li>
 * <li>JDF_gds (device): its state {State: Offline}; JDF_gkd, JDF_GetGenericDFETypes, ListAgents: none
 * known here.</li>
 * </ul>
 * Start: {@code bin/stubs start Devices}, with the BGMD, CFS and EventBroker stand-ins running.
 */
public class DEV_TDeviceServer extends BGM_TServer implements BGM_IHandler
{
	public static final String	sServerName = "Devices";
	static final String			sKey = "Devices/Categories";
	static final String			sOffline = "Offline";

	private final CFS_TProxy	iCFS;
	private EB_TSender			iSender;
	/** The imagers' queues (JMF SubmitQueueEntry), by device id. */
	private final Hashtable<String, Vector<Hashtable<String, Object>>>	iQueues = new Hashtable<>();
	private int					iEntries;
	private static final Pattern	sURL = Pattern.compile("QueueSubmissionParams[^>]*URL=\"([^\"]*)\"");

	public DEV_TDeviceServer() throws Exception
	{
		super();
		iCFS = new CFS_TProxy(System.getProperty("bg.server", "localhost"));
		SetHandler(this);
	}

	static void Print(String s)
	{
		System.out.println(new Date() + " Devices: " + s);
	}

	private static DEV_TDevice WithState(DEV_TDevice d)
	{
		Hashtable<String, Object> ex = new Hashtable<>();
		ex.put(DEV_TDevice.sPropEx_STATE, sOffline);
		d.setPropertiesEx(ex);
		return d;
	}

	/** The devices of the categories (null: all) as the config tree names them. */
	private Vector<DEV_TDevice> Devices(List<String> categories) throws Exception
	{
		Vector<DEV_TDevice> rv = new Vector<>();
		Object all = iCFS.Get(sKey);
		if (!(all instanceof BG_TTree))
		{
			return rv;
		}
		BG_TTree tree = (BG_TTree)all;
		for (String cat : tree.GetChildrenList())
		{
			if (categories != null && !categories.contains(cat))
			{
				continue;
			}
			BG_TTree devices = tree.GetChild(cat);
			for (String id : devices.GetChildrenList())
			{
				DEV_TDevice d = DEV_TDevice.fromTree(cat, id, devices.GetChild(id));
				// the tree form holds the properties as a branch of leaves
				BG_TTree props = devices.GetChild(id).GetChild(DEV_TDevice.sProperties);
				if (d.getProperties() == null && props != null)
				{
					d.setProperties(new Hashtable<String, Object>(Values(props, null, null)));
					d.ClearDirtyFlags();
				}
				rv.add(WithState(d));
			}
		}
		return rv;
	}

	private DEV_TDevice Find(String id) throws Exception
	{
		for (DEV_TDevice d : Devices(null))
		{
			if (d.getId().equals(id))
			{
				return d;
			}
		}
		return null;
	}

	private void Store(DEV_TDevice d) throws Exception
	{
		iCFS.SetAt(sKey + "/" + d.getCategory() + "/" + d.getId(), d.toTree(false));
	}

	private synchronized DEV_TDevice Add(DEV_TDevice d) throws Exception
	{
		if (d.getCategory() == null || d.getCategory().isEmpty() || d.getCategory().contains("/"))
		{
			throw new Exception("Devices: a device needs a category");
		}
		if (d.getId() == null || d.getId().isEmpty())
		{
			d.setId(UUID.randomUUID().toString());
		}
		else if (d.getId().contains("/") || Find(d.getId()) != null)
		{
			throw new Exception("Devices: device " + d.getId() + " exists already or is no id");
		}
		Store(d);
		d.ClearDirtyFlags();
		Notify("DeviceAdded", d.getCategory(), d.getId(), WithState(d));
		return d;
	}

	private synchronized Integer Update(String category, String id, Map<?, ?> cols) throws Exception
	{
		DEV_TDevice d = Find(id);
		if (d == null || !d.getCategory().equals(category))
		{
			return Integer.valueOf(0);
		}
		for (Map.Entry<?, ?> e : cols.entrySet())
		{
			Object v = e.getValue() instanceof BG_TAnyNull ? null : e.getValue();
			switch (String.valueOf(e.getKey()))
			{
			case DEV_TDevice.sId2:
				d.setId2((String)v);
				break;
			case DEV_TDevice.sName:
				d.setName((String)v);
				break;
			case DEV_TDevice.sModel:
				d.setModel((String)v);
				break;
			case DEV_TDevice.sDescription:
				d.setDescription((String)v);
				break;
			case DEV_TDevice.sProperties:
				d.setProperties((Hashtable<String, Object>)v);
				break;
			default:
				throw new Exception("Devices: " + e.getKey() + " is no column of a device");
			}
		}
		Store(d);
		d.ClearDirtyFlags();
		Notify("DeviceUpdated", category, id, d);
		return Integer.valueOf(1);
	}

	private synchronized void Remove(String category, String id) throws Exception
	{
		DEV_TDevice d = Find(id);
		if (d == null || !d.getCategory().equals(category))
		{
			throw new Exception("Devices: no device " + id + " in " + category);
		}
		iCFS.Delete(sKey + "/" + category + "/" + id);
		Notify("DeviceRemoved", category, id, null);
	}

	/** Sends {Type: DEV, Operation, Category, ID[, Device]} to the EventBroker. */
	private void Notify(String operation, String category, String id, DEV_TDevice d)
	{
		Hashtable<String, Object> ev = new Hashtable<>();
		ev.put("Type", "DEV");
		ev.put("Operation", operation);
		ev.put("Category", category);
		ev.put("ID", id);
		if (d != null)
		{
			ev.put("Device", d);
		}
		try
		{
			if (iSender == null)
			{
				iSender = new EB_TSender(System.getProperty("bg.server", "localhost"), 1, 0);
			}
			iSender.Broadcast(ev);
		}
		catch (Exception e)
		{
			Print("event " + operation + " not sent: " + e);
			if (iSender != null)
			{
				iSender.CancelConnection();
				iSender = null;
			}
		}
	}

	public Object Process(BGM_TServer server, Hashtable request) throws Exception
	{
		String m = (String)request.get("M");
		Object p1 = request.get("P1");
		Object p2 = request.get("P2");
		Print(m + (p1 != null ? " " + p1 : ""));
		switch (m)
		{
		case "listDevices":
		{
			String cats = p1 instanceof String ? ((String)p1).trim() : "ALL";
			return Devices(cats.isEmpty() || "ALL".equals(cats) ? null : Arrays.asList(cats.split("\\s*,\\s*")));
		}
		case "getDeviceByID":
		{
			DEV_TDevice d = Find((String)p1);
			return d != null ? d : BG_TAnyNull.sInstance;
		}
		case "addDevice":
			return Add((DEV_TDevice)p1);
		case "updDevice":
			return Update((String)p1, (String)p2, (Map<?, ?>)request.get("P3"));
		case "delDevice":
			Remove((String)p1, (String)p2);
			return Boolean.TRUE;
		case "JDF_gds":
		{
			Hashtable<String, String> rv = new Hashtable<>();
			rv.put(DEV_TDevice.sPropEx_STATE, sOffline);
			return rv;
		}
		case "TAB_jho":
		case "TAB_oro":
		{
			// no cutting table is reached: it cut no jobs and holds no orders (the proxy's "no results")
			Vector<Integer> rv = new Vector<>();
			rv.add(Integer.valueOf(-1));
			rv.add(Integer.valueOf(0));
			return rv;
		}
		case "CMD_CDIPROP":
		case "CMD_LISTCONF":
			return Values(Imager(p1, "CDIProperties"), null, null);
		case "CMD_CDIPLATELIST":
		case "CMD_CDIDRUMLIST":
		{
			String key = "CMD_CDIPLATELIST".equals(m) ? "NAME" : "ID";
			BG_TTree list = Imager(p1, "CMD_CDIPLATELIST".equals(m) ? "PlateTypes" : "Drums");
			Vector<Hashtable<String, String>> rv = new Vector<>();
			if (list != null)
			{
				for (String name : list.GetChildrenList())
				{
					rv.add(Values(list.GetChild(name), key, name));
				}
			}
			return rv;
		}
		case "CMD_QLIST":
		{
			Vector<Hashtable<String, Object>> q = iQueues.get(Imager(p1));
			return q != null ? new Vector<>(q) : new Vector<Hashtable<String, Object>>();
		}
		case "JDF_gkd":
		case "JDF_GetGenericDFETypes":
		case "ListAgents":
			return new Vector<Object>();
		default:
			throw new Exception("Devices: " + m + ": the device is not reached from here (" + sOffline + ")");
		}
	}

	/** The id of the device with that id or Id2. */
	private String Imager(Object id) throws Exception
	{
		for (DEV_TDevice d : Devices(null))
		{
			if (d.getId().equals(id) || (id != null && id.equals(d.getId2())))
			{
				return d.getId();
			}
		}
		throw new Exception("Devices: no device " + id);
	}

	/** A branch of the device's config (with that id or Id2), null if none. */
	private BG_TTree Imager(Object id, String branch) throws Exception
	{
		String dev = Imager(id);
		for (DEV_TDevice d : Devices(null))
		{
			if (d.getId().equals(dev) && branch != null)
			{
				Object t = iCFS.Get(sKey + "/" + d.getCategory() + "/" + dev + "/" + branch);
				return t instanceof BG_TTree ? (BG_TTree)t : null;
			}
		}
		return null;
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

	/** The imagers with a JMFURL answer there: SubmitQueueEntry puts the plate into their queue. */
	void ServeImagers() throws Exception
	{
		for (DEV_TDevice d : Devices(null))
		{
			Object jmf = d.getProperties() != null ? d.getProperties().get("JMFURL") : null;
			if (jmf != null)
			{
				try
				{
					Serve(d.getId(), new URL((String)jmf));
				}
				catch (Exception e)
				{
					// the device server runs on without that imager's JMF (e.g. its port is taken)
					Print(d.getId() + ": JMF not served at " + jmf + ": " + e);
				}
			}
		}
	}

	private void Serve(String id, URL jmf) throws Exception
	{
		iQueues.put(id, new Vector<>());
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

	/** Starts the stand-in and registers it with the BGMD on this machine. */
	public static void main(String[] args)
	{
		PropertyCatcher.CatchProperties(args);
		try
		{
			DEV_TDeviceServer s = new DEV_TDeviceServer();
			s.ServeImagers();
			CFS_TConfigServer.Serve(s, sServerName, "", DEV_TDeviceServer::Print);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(3);
		}
	}
}
