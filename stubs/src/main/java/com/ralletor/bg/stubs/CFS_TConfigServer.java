// Stand-in for the config server "CFS", which is not in the Java code: a key tree loaded from stubs/cfs/tree.txt,
// served to CFS_TProxy; what is written is kept in DATAROOT/cfs/tree.txt and announced as CFS events;
// DATAROOT/CFS/Config.db holds the tree as the config server's own file.
package com.ralletor.bg.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TLink;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Stands in for the config server "CFS", which is not in the Java code: a tree of keys and values
 * (BG_TTree) that the programs read and write through CFS_TProxy.
 * <p>
 * The tree is loaded from a file in the project's human-readable BG_TTree form (lines starting with
 * '#' before it are comments): cfs.store when that file exists (it keeps what was written), else
 * cfs.tree (stubs/cfs/tree.txt, the seed). Every change is written to cfs.store
 * (DATAROOT/cfs/tree.txt by default).
 * </p>
 * Calls served, as CFS_TProxy and BGM_TServer.IniConfigParameters make them:
 * <ul>
 * <li>"[]" path: the value of a leaf, or the sub tree of a branch (a copy); "[]" with a Vector of
 * paths: a Hashtable path to value of the paths that exist. A path that does not exist is refused
 * with CFS_EIllegalPath, a leaf without value with CFS_EValueNotSet. Names are matched exactly,
 * else without regard to case.</li>
 * <li>Expand / Retrieve path: as "[]" with the links (CFS_TLink) resolved: REDIR gives the value
 * at the path it names; a DLL link of "rootdirplugin" gives the folder named by its options under
 * the data root (cfs.dataroot, else DATAROOT, else stubs/data) as a BG_TURL of this machine (the
 * folder is made).</li>
 * <li>KeysAt (the names of the children), KeyInfo (child name to "BG_TTree" for a branch, else the
 * class of its value).</li>
 * <li>SetAt, SetAtNoNotify, BranchAt, Delete; all but SetAtNoNotify broadcast an event {Type: CFS,
 * Action: the method, Key: the path} to the EventBroker.</li>
 * <li>ServerTreeName (cfs.servertree, "FastServer" by default); GetRootDirectory(name[, app]):
 * Expand("Resources/" + share + "/RootDirectory") where share is the value at
 * "Resources/&lt;ServerTreeName&gt;/Resources/&lt;name&gt;" (else the name itself).</li>
 * </ul>
 * Start: {@code bin/stubs}, or {@code bin/run com.ralletor.bg.stubs.CFS_TConfigServer} with the
 * BGMD replacement running; it registers as "CFS".
 */
public class CFS_TConfigServer extends BGM_TServer implements BGM_IHandler
{
	public static final String	sServerName = "CFS";

	private static final String	sRootDirPlugin = "rootdirplugin";

	private BG_TTree			iTree;

	private final File			iStore;

	private final File			iDataRoot;

	private final String		iServerTree;

	private final ExecutorService	iNotifier = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "CFS-Notifier");
		t.setDaemon(true);
		return t;
	});

	private EB_TSender			iSender;

	public CFS_TConfigServer(BG_TTree tree, File store, File dataRoot, String serverTree)
	{
		super();
		iTree = tree;
		iStore = store;
		iDataRoot = dataRoot;
		iServerTree = serverTree;
		SetHandler(this);
	}

	// ------------------------------------------------------------------ file

	/**
	 * Reads a tree in the human-readable form; leading lines starting with '#' are skipped. "@PROGROOT"
	 * in a value is the project root (PROGROOT, else the working folder), as an installation writes its
	 * folder into the values that name its files (e.g. a digital press's DFE/PluginJar).
	 */
	public static BG_TTree Load(File f) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		boolean head = true;
		try (BufferedReader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8))
		{
			for (String line; (line = r.readLine()) != null; )
			{
				if (head && (line.trim().startsWith("#") || line.trim().isEmpty()))
				{
					continue;
				}
				head = false;
				sb.append(line.replace("@PROGROOT", System.getProperty("PROGROOT", System.getProperty("user.dir"))))
						.append('\n');
			}
		}
		Object o = new BG_THumanReadableInputStream(new StringReader(sb.toString())).ReadObject();
		if (!(o instanceof BG_TTree))
		{
			throw new IOException(f + ": not a BG_TTree");
		}
		return (BG_TTree)o;
	}

	private synchronized void Save()
	{
		SaveDB();
		try
		{
			File dir = iStore.getAbsoluteFile().getParentFile();
			dir.mkdirs();
			File tmp = new File(dir, iStore.getName() + ".tmp");
			try (PrintWriter w = new PrintWriter(tmp, StandardCharsets.UTF_8))
			{
				w.println("# config tree kept by " + getClass().getName() + ", " + new Date());
				new BG_THumanReadableOutputStream(w).WriteObject(iTree);
				w.println();
			}
			Files.move(tmp.toPath(), iStore.toPath(), StandardCopyOption.REPLACE_EXISTING
						, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (Exception e)
		{
			Print("could not write " + iStore + ": " + e);
		}
	}

	/**
	 * Writes the config server's own files that LoadServer's diagnostics read
	 * (DI_TServerTestHelper): DATAROOT/CFS/Config.db, the tree in binary form, and an empty
	 * DATAROOT/CFS/Config.chg (every change is in Config.db at once).
	 */
	private synchronized void SaveDB()
	{
		File dir = new File(iDataRoot, "CFS");
		dir.mkdirs();
		try (OutputStream o = new BufferedOutputStream(new FileOutputStream(new File(dir, "Config.db"))))
		{
			new BG_TOutputStream(o).WriteObject(iTree);
			new FileOutputStream(new File(dir, "Config.chg")).close();
		}
		catch (Exception e)
		{
			Print("could not write " + dir + "/Config.db: " + e);
		}
	}

	// ------------------------------------------------------------------ tree

	private static List<String> Split(String path)
	{
		List<String> rv = new ArrayList<>();
		if (path != null)
		{
			for (String s : path.split("/"))
			{
				if (!s.isEmpty())
				{
					rv.add(s);
				}
			}
		}
		return rv;
	}

	/** The name of the child of 'node' matching 'name' (exactly, else without case); null if none. */
	private static String ChildName(BG_TTree node, String name)
	{
		if (node.GetChild(name) != null)
		{
			return name;
		}
		for (String c : node.GetChildrenList())
		{
			if (c.equalsIgnoreCase(name))
			{
				return c;
			}
		}
		return null;
	}

	/** The node at 'path'; null when it does not exist. */
	private BG_TTree Node(String path)
	{
		BG_TTree n = iTree;
		for (String s : Split(path))
		{
			String c = ChildName(n, s);
			if (c == null)
			{
				return null;
			}
			n = n.GetChild(c);
		}
		return n;
	}

	private BG_TTree NodeOrFail(String path) throws BG_EException
	{
		BG_TTree n = Node(path);
		if (n == null)
		{
			throw Error(new CFS_TProxy.CFS_EIllegalPath(), path);
		}
		return n;
	}

	/** The value at 'path': a copy of a branch, the data of a leaf. */
	private synchronized Object Value(String path, boolean expand) throws Exception
	{
		BG_TTree n = NodeOrFail(path);
		if (n.IsLeaf())
		{
			Object d = expand ? Expand(n.GetData(), 0) : n.GetData();
			if (d == null)
			{
				throw Error(new CFS_TProxy.CFS_EValueNotSet(), path);
			}
			return d;
		}
		BG_TTree copy = Copy(n);
		if (expand)
		{
			ExpandTree(copy, 0);
		}
		return copy;
	}

	/** A deep copy, made by packing and unpacking (the reply is packed after the lock is left). */
	private static BG_TTree Copy(BG_TTree n) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream(1024);
		new BG_TOutputStream(b).WriteObject(n);
		return (BG_TTree)new BG_TInputStream(new ByteArrayInputStream(b.toByteArray())).ReadObject();
	}

	private void ExpandTree(BG_TTree n, int depth) throws Exception
	{
		if (n.IsLeaf())
		{
			n.SetData(Expand(n.GetData(), depth));
			return;
		}
		for (String c : n.GetChildrenList())
		{
			ExpandTree(n.GetChild(c), depth);
		}
	}

	/** Resolves a link; other values are returned as they are. */
	private Object Expand(Object value, int depth) throws Exception
	{
		if (!(value instanceof CFS_TLink))
		{
			return value;
		}
		if (depth > 16)
		{
			throw Error(new CFS_TProxy.CFS_EConfigException(), "links nest too deep");
		}
		CFS_TLink l = (CFS_TLink)value;
		switch (l.getType())
		{
		case CFS_TLink.REDIR:
			return Expand(Value(l.getParameter(), false), depth + 1);
		case CFS_TLink.DLL:
			if (l.getParameter() != null && l.getParameter().toLowerCase().startsWith(sRootDirPlugin))
			{
				return RootDir(String.valueOf(l.getOptions()));
			}
			throw Error(new CFS_TProxy.CFS_EConfigException(), "no plug-in " + l.getParameter());
		default:
			return null;
		}
	}

	/**
	 * The folder of a share under the data root, made when missing; a share made here gets what ships
	 * for it in stubs/shares/&lt;share&gt; (as an installation puts it there), e.g. the MarksServer's marks.
	 */
	private BG_TURL RootDir(String share) throws Exception
	{
		File f = new File(iDataRoot, share);
		if (!f.isDirectory() && !f.mkdirs())
		{
			throw Error(new CFS_TProxy.CFS_EConfigException(), "cannot make " + f);
		}
		File shipped = new File(new File(StubsDir(), "shares"), share);
		if (shipped.isDirectory() && f.list().length == 0)
		{
			try (java.util.stream.Stream<Path> files = Files.walk(shipped.toPath()))
			{
				for (Path from : files.toArray(Path[]::new))
				{
					Path to = f.toPath().resolve(shipped.toPath().relativize(from));
					if (!Files.exists(to))
					{
						Files.copy(from, to);
					}
				}
			}
		}
		return BG_TURL.LocalToBG_TURL(f.getCanonicalPath());
	}

	/** Sets the value (a BG_TTree replaces the node) at 'path', making the branches on the way. */
	private synchronized void SetAt(String path, Object value)
	{
		List<String> names = Split(path);
		if (names.isEmpty())
		{
			if (value instanceof BG_TTree)
			{
				iTree = (BG_TTree)value;
			}
			else
			{
				iTree.SetData(value);
			}
			return;
		}
		BG_TTree parent = Branches(names.subList(0, names.size() - 1));
		String last = names.get(names.size() - 1);
		String existing = ChildName(parent, last);
		BG_TTree node = value instanceof BG_TTree ? (BG_TTree)value : new BG_TTree(value);
		parent.Add(existing != null ? existing : last, node);
	}

	private BG_TTree Branches(List<String> names)
	{
		BG_TTree n = iTree;
		for (String s : names)
		{
			String c = ChildName(n, s);
			BG_TTree child = c != null ? n.GetChild(c) : null;
			if (child == null)
			{
				child = new BG_TTree(5);
				n.Add(s, child);
			}
			n = child;
		}
		return n;
	}

	private synchronized void BranchAt(String path)
	{
		Branches(Split(path));
	}

	private synchronized void Delete(String path) throws BG_EException
	{
		List<String> names = Split(path);
		if (names.isEmpty())
		{
			throw Error(new CFS_TProxy.CFS_EIllegalPath(), "the root cannot be deleted");
		}
		BG_TTree parent = NodeOrFail(String.join("/", names.subList(0, names.size() - 1)));
		String c = ChildName(parent, names.get(names.size() - 1));
		if (c == null)
		{
			throw Error(new CFS_TProxy.CFS_EIllegalPath(), path);
		}
		parent.Remove(c);
	}

	private synchronized BG_TList<String> KeysAt(String path) throws BG_EException
	{
		BG_TList<String> rv = new BG_TList<>();
		for (String c : NodeOrFail(path).GetChildrenList())
		{
			rv.addElement(c);
		}
		return rv;
	}

	private synchronized Hashtable<String, String> KeyInfo(String path) throws BG_EException
	{
		BG_TTree n = NodeOrFail(path);
		Hashtable<String, String> rv = new Hashtable<>();
		for (String c : n.GetChildrenList())
		{
			BG_TTree child = n.GetChild(c);
			Object d = child.GetData();
			rv.put(c, !child.IsLeaf() || d == null ? "BG_TTree" : d.getClass().getSimpleName());
		}
		return rv;
	}

	private BG_TURL GetRootDirectory(String name) throws Exception
	{
		String share = name;
		BG_TTree n;
		synchronized (this)
		{
			n = Node("Resources/" + iServerTree + "/Resources/" + name);
			if (n != null && n.GetData() instanceof String)
			{
				share = (String)n.GetData();
			}
		}
		Object v = Value("Resources/" + share + "/RootDirectory", true);
		if (!(v instanceof BG_TURL))
		{
			throw Error(new CFS_TProxy.CFS_EConfigException(), "no root directory for " + name);
		}
		return (BG_TURL)v;
	}

	// ------------------------------------------------------------------ events

	/** Sends {Type: CFS, Action, Key} to the EventBroker, in the background. */
	private void Notify(String action, String path)
	{
		iNotifier.execute(() -> {
			Hashtable<String, Object> ev = new Hashtable<>(4);
			ev.put("Type", "CFS");
			ev.put("Action", action);
			ev.put("Key", path);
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
				Print("event " + ev + " not sent: " + e);
				if (iSender != null)
				{
					iSender.CancelConnection();
					iSender = null;
				}
			}
		});
	}

	// ------------------------------------------------------------------ RPC's

	public Object Process(BGM_TServer server, Hashtable request) throws Exception
	{
		String m = (String)request.get("M");
		Object p1 = request.get("P1");
		Object p2 = request.get("P2");

		if ("[]".equals(m))
		{
			if (p1 instanceof List)
			{
				Hashtable<String, Object> rv = new Hashtable<>();
				for (Object p : (List<?>)p1)
				{
					try
					{
						rv.put((String)p, Value((String)p, false));
					}
					catch (BG_EException e)
					{
						// a path that does not exist or has no value is left out
					}
				}
				return rv;
			}
			return Value((String)p1, false);
		}
		else if ("Expand".equals(m) || "Retrieve".equals(m))
		{
			return Value((String)p1, true);
		}
		else if ("KeysAt".equals(m))
		{
			return KeysAt((String)p1);
		}
		else if ("KeyInfo".equals(m))
		{
			return KeyInfo((String)p1);
		}
		else if ("SetAt".equals(m) || "SetAtNoNotify".equals(m))
		{
			SetAt((String)p1, p2);
			Save();
			if ("SetAt".equals(m))
			{
				Notify(m, (String)p1);
			}
			return Boolean.TRUE;
		}
		else if ("BranchAt".equals(m))
		{
			BranchAt((String)p1);
			Save();
			Notify(m, (String)p1);
			return Boolean.TRUE;
		}
		else if ("Delete".equals(m))
		{
			Delete((String)p1);
			Save();
			Notify(m, (String)p1);
			return Boolean.TRUE;
		}
		else if ("ServerTreeName".equals(m))
		{
			return iServerTree;
		}
		else if ("GetRootDirectory".equals(m))
		{
			return GetRootDirectory((String)p1);
		}
		throw new Exception("CFS: unknown method:" + m);
	}

	// ------------------------------------------------------------------ helpers

	private static BG_EException Error(BG_EException e, String message)
	{
		e.SetMessage(message);
		return e;
	}

	static void Print(String s)
	{
		System.out.println(new Date() + " CFS: " + s);
	}

	/** The folder of the stubs (stubs/), found from the working folder. */
	static File StubsDir()
	{
		File here = new File(System.getProperty("user.dir")).getAbsoluteFile();
		for (File d = here; d != null; d = d.getParentFile())
		{
			File s = new File(d, "stubs");
			if (new File(s, "cfs").isDirectory())
			{
				return s;
			}
		}
		return new File(here, "stubs");
	}

	/** Waits up to 'millis' until the server has its instance from the BGMD (0: not registered). */
	static int WaitRegistered(BGM_TServer server, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (server.GetInstance() == 0 && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		return server.GetInstance();
	}

	/**
	 * Binds 'server' as 'name', says through 'print' whether the BGMD registered it ('more' follows its
	 * port), serves until the server is stopped and ends the program.
	 */
	static void Serve(BGM_TServer server, String name, String more, Consumer<String> print) throws Exception
	{
		server.Bind(name, new BG_TUInt32(BG_TUtils.ProcessID()));
		int inst = WaitRegistered(server, 15000);
		print.accept(inst > 0 ? "registered with the BGMD as " + name + "-" + inst + ", port " + server.Port()
					+ more : "not registered with the BGMD (is it running?)");
		server.SetTimeOut(-1);
		server.EventLoop();
		print.accept("stopped");
		System.exit(0);
	}

	/**
	 * Starts the config server and registers it with the BGMD on this machine.
	 * Arguments -Dname=value set properties: cfs.tree, cfs.store, cfs.dataroot, cfs.servertree,
	 * DATAROOT, bg.server (the EventBroker's host).
	 */
	public static void main(String[] args)
	{
		PropertyCatcher.CatchProperties(args);
		try
		{
			File stubs = StubsDir();
			String dr = System.getProperty("DATAROOT");
			File dataRoot = new File(System.getProperty("cfs.dataroot"
					, dr != null ? dr : new File(stubs, "data").getPath())).getAbsoluteFile();
			File seed = new File(System.getProperty("cfs.tree"
					, new File(new File(stubs, "cfs"), "tree.txt").getPath()));
			File store = new File(System.getProperty("cfs.store"
					, new File(new File(dataRoot, "cfs"), "tree.txt").getPath()));
			File from = store.isFile() ? store : seed;
			BG_TTree tree = Load(from);
			Print("tree loaded from " + from + "; changes are kept in " + store
					+ "; data root " + dataRoot);

			CFS_TConfigServer s = new CFS_TConfigServer(tree, store, dataRoot
					, System.getProperty("cfs.servertree", "FastServer"));
			s.SaveDB();
			Serve(s, sServerName, "", CFS_TConfigServer::Print);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(3);
		}
	}
}
