// Stand-in for the container server "Containerserver" (not in the Java code), as CW_TProxy calls it:
// job containers are folders of the data root, which the file server stand-in then serves.
package com.ralletor.bg.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.containerserver.server.CW_IIF;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Stands in for the container server "Containerserver": a job container is a folder of the data
 * root (DATAROOT) shared under a name; the containers are kept in DATAROOT/Containerserver/containers
 * (name=folder), and the file selector browses them through the file server stand-in.
 * <p>
 * Calls served, as CW_TProxy makes them:
 * <ul>
 * <li>GetJobContainers: name -> {Name, URL, status ("ACC" when the folder is there, else "NACC"),
 * Capacity, Available}.</li>
 * <li>GetDisksAndContainers: the one disk here, the data root {DriveLetter, Type "Fixed", Available,
 * Total, Containers}.</li>
 * <li>AddLocal (name, disk, type): makes the folder disk/name and adds the container; RemJob (name, url,
 * flags): removes the container, its folder stays. Both answer {Result, AddInfo} with the codes of
 * CW_IIF and tell the EventBroker (Type Containerserver, Operation AddJobContainer /
 * RemoveJobContainer, Container).</li>
 * <li>FindParentContainer / IsJobContainer (url): the container holding / being the url, {} if none;
 * InJobContainer (url); GetDefaultContainer: the first container by name.</li>
 * <li>GetNetworkNeighborhood, GetComputers, GetSharesOnComputer: no network is browsed here (empty);
 * AddRemJob (a share of another computer) is refused.</li>
 * </ul>
 * Start: {@code bin/stubs start Containerserver}, with the BGMD stand-in running.
 */
public class CW_TContainerServer extends BGM_TServer implements BGM_IHandler
{
	public static final String	sServerName = CW_IIF.sServerName;

	private final File				iRoot;
	private final File				iStore;
	/** container name -> folder */
	private final Map<String, File>	iContainers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private EB_TSender				iSender;

	public CW_TContainerServer(File root) throws Exception
	{
		super();
		iRoot = root.getAbsoluteFile();
		iStore = new File(iRoot, "Containerserver/containers");
		if (iStore.isFile())
		{
			Properties p = new Properties();
			try (Reader r = new FileReader(iStore))
			{
				p.load(r);
			}
			for (String n : p.stringPropertyNames())
			{
				iContainers.put(n, new File(p.getProperty(n)));
			}
		}
		SetHandler(this);
	}

	static void Print(String s)
	{
		System.out.println(new Date() + " Containerserver: " + s);
	}

	private void Store() throws Exception
	{
		Properties p = new Properties();
		for (Map.Entry<String, File> e : iContainers.entrySet())
		{
			p.setProperty(e.getKey(), e.getValue().getPath());
		}
		iStore.getParentFile().mkdirs();
		try (Writer w = new FileWriter(iStore))
		{
			p.store(w, "job containers: name=folder");
		}
	}

	private static Hashtable<String, Object> Container(String name, File dir) throws Exception
	{
		Hashtable<String, Object> c = new Hashtable<>();
		c.put(CW_IIF.sContainerName, name);
		c.put("URL", BG_TURL.LocalToBG_TURL(dir.getPath()));
		c.put(CW_IIF.sContainerStatus, dir.isDirectory() ? "ACC" : "NACC");
		c.put("Capacity", Long.valueOf(dir.getTotalSpace()));
		c.put("Available", Long.valueOf(dir.getUsableSpace()));
		return c;
	}

	private static Hashtable<String, Object> Reply(int result, int info, String more)
	{
		Hashtable<String, Object> r = new Hashtable<>();
		r.put("Result", new BG_TUInt32(result));
		r.put("AddInfo", new BG_TUInt32(info));
		if (more != null)
		{
			r.put("MoreInfo", more);
		}
		return r;
	}

	private static Hashtable<String, Object> Error(int info, String more)
	{
		return Reply(CW_IIF.ACTION_ERROR, info, more);
	}

	/** The container whose folder is, or holds, the file of url; null if none. */
	private synchronized String ContainerOf(Object url, boolean exact) throws Exception
	{
		if (!(url instanceof BG_TURL))
		{
			return null;
		}
		File f = new File(((BG_TURL)url).LocalName()).getAbsoluteFile();
		for (Map.Entry<String, File> e : iContainers.entrySet())
		{
			String dir = e.getValue().getPath();
			String path = f.getPath();
			if (path.equals(dir) || (!exact && path.startsWith(dir + File.separator)))
			{
				return e.getKey();
			}
		}
		return null;
	}

	private synchronized Hashtable<String, Object> Found(String name) throws Exception
	{
		return name == null ? new Hashtable<>() : Container(name, iContainers.get(name));
	}

	private synchronized Hashtable<String, Object> AddLocal(String name, String disk) throws Exception
	{
		if (name == null || name.isBlank() || name.contains("/") || name.contains("\\") || name.startsWith("."))
		{
			return Error(CW_IIF.ACTION_ERR_NOTACONTAINERNAME, "not a container name: " + name);
		}
		if (iContainers.containsKey(name))
		{
			return Error(CW_IIF.ACTION_ERR_CONTAINERDUPLICATE, name + " is a container already");
		}
		if (disk == null || !new File(disk).getAbsoluteFile().equals(iRoot))
		{
			return Error(CW_IIF.ACTION_ERR_CREATEFOLDER, "not a disk of this server: " + disk);
		}
		File dir = new File(iRoot, name);
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			return Error(CW_IIF.ACTION_ERR_CREATEFOLDER, "cannot make " + dir);
		}
		iContainers.put(name, dir);
		Store();
		Notify(CW_IIF.sAddJobContainer, Container(name, dir));
		return Reply(CW_IIF.ACTION_OK, CW_IIF.ACTION_OK, null);
	}

	private synchronized Hashtable<String, Object> Remove(String name) throws Exception
	{
		File dir = name == null ? null : iContainers.remove(name);
		if (dir == null)
		{
			return Error(CW_IIF.ACTION_ERR_NOTACONTAINERNAME, "no container " + name);
		}
		Store();
		Notify(CW_IIF.sRemoveJobContainer, Container(name, dir));
		return Reply(CW_IIF.ACTION_OK, CW_IIF.ACTION_OK, null);
	}

	/** Sends {Type: Containerserver, Operation, Container} to the EventBroker. */
	private void Notify(String operation, Hashtable<String, Object> container)
	{
		Hashtable<String, Object> ev = new Hashtable<>();
		ev.put("Type", sServerName);
		ev.put(CW_IIF.sOperation, operation);
		ev.put(CW_IIF.sContainer, container);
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
		Print(m + (p1 != null ? " " + p1 : ""));
		switch (m)
		{
		case "GetJobContainers":
		{
			Hashtable<String, Hashtable<String, Object>> rv = new Hashtable<>();
			synchronized (this)
			{
				for (Map.Entry<String, File> e : iContainers.entrySet())
				{
					rv.put(e.getKey(), Container(e.getKey(), e.getValue()));
				}
			}
			return rv;
		}
		case "GetDisksAndContainers":
		{
			Vector<String> names = new Vector<>();
			synchronized (this)
			{
				for (Map.Entry<String, File> e : iContainers.entrySet())
				{
					if (iRoot.equals(e.getValue().getParentFile()))
					{
						names.add(e.getKey());
					}
				}
			}
			Hashtable<String, Object> disk = new Hashtable<>();
			disk.put("DriveLetter", iRoot.getPath());
			disk.put("Type", "Fixed");
			disk.put("Available", Long.valueOf(iRoot.getUsableSpace()));
			disk.put("Total", Long.valueOf(iRoot.getTotalSpace()));
			disk.put("Containers", names);
			Vector<Hashtable<String, Object>> rv = new Vector<>();
			rv.add(disk);
			return rv;
		}
		case "AddLocal":
			return AddLocal((String)p1, (String)request.get("P2"));
		case "RemJob":
			return Remove((String)p1);
		case "AddRemJob":
			return Error(CW_IIF.ACTION_ERR_ADDCONNECTION, "no other computer is reached from here");
		case "FindParentContainer":
			return Found(ContainerOf(p1, false));
		case "IsJobContainer":
			return Found(ContainerOf(p1, true));
		case "InJobContainer":
			return Boolean.valueOf(ContainerOf(p1, false) != null);
		case "GetDefaultContainer":
			synchronized (this)
			{
				return iContainers.isEmpty() ? new Hashtable<>() : Found(iContainers.keySet().iterator().next());
			}
		case "GetNetworkNeighborhood":
		case "GetComputers":
		case "GetSharesOnComputer":
			return new Vector<Object>();
		default:
			throw new Exception(m + " is not served by the Containerserver stand-in");
		}
	}

	/** Starts the container server stand-in on DATAROOT (default stubs/data) and registers it. */
	public static void main(String[] args)
	{
		PropertyCatcher.CatchProperties(args);
		try
		{
			CW_TContainerServer s = new CW_TContainerServer(new File(System.getProperty("DATAROOT", "stubs/data")));
			CFS_TConfigServer.Serve(s, sServerName, "", CW_TContainerServer::Print);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(3);
		}
	}
}
