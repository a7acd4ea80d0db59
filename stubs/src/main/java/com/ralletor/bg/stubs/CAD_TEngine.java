// Stand-in for the CAD engine "CADServer" and the CADX engine "CADXServer", which are not in the
// Java code: they answer version and query, reading the designs a CAD file holds.
package com.ralletor.bg.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the CAD engine "CADServer" (CAD_TProxy) and the CADX engine "CADXServer"
 * (CADX_TProxy), which are not in the Java code. Calls served, as the proxies and their testers
 * (CAD_TProxyTester, CADX_TProxyTester) make them:
 * <ul>
 * <li>version: the engine's name and this stand-in's version.</li>
 * <li>query &lt;file&gt; (a path or BG_TURL): what the CAD file holds. "Designs": one entry per
 * design ("Name", "PrintItems" with "" for the design itself), "DesignType": 3 when the file is a
 * layout placing designs, 1 when it holds designs only; "Format": the file's extension. CF2 files
 * give their MAIN and SUB blocks (a layout when they call subs, "C," lines); DXF files their named
 * BLOCKs (a layout when they INSERT blocks); any other file (MFG) is one design named after the
 * file. A file that cannot be read is refused.</li>
 * </ul>
 * Start: {@code bin/stubs start CADServer}, or {@code bin/run com.ralletor.bg.stubs.CAD_TEngine}
 * with the BGMD replacement running; it registers as "CADServer" and "CADXServer".
 */
public class CAD_TEngine extends BGM_TServer implements BGM_IHandler
{
	public static final String	sServerName = "CADServer";
	public static final String	sXServerName = "CADXServer";
	static final String			sVersion = "1.0 (stand-in)";

	private final String		iName;

	public CAD_TEngine(String name)
	{
		super();
		iName = name;
		SetHandler(this);
	}

	public Object Process(BGM_TServer server, Hashtable request) throws Exception
	{
		String m = (String) request.get("M");
		Object p1 = request.get("P1");
		Print(iName, m + (p1 != null ? " " + p1 : ""));
		if ("version".equals(m))
		{
			return iName + " " + sVersion;
		}
		else if ("query".equals(m))
		{
			File file = p1 instanceof BG_TURL ? new File(((BG_TURL) p1).LocalName()) : new File(String.valueOf(p1));
			return Query(file);
		}
		throw new Exception(iName + ": unknown call " + m);
	}

	/** What the CAD file holds: its designs, whether it is a layout, its format. */
	static Hashtable<String, Object> Query(File file) throws Exception
	{
		if (!file.isFile())
		{
			throw new Exception("cannot read " + file);
		}
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String ext = dot >= 0 ? name.substring(dot + 1).toUpperCase() : "";
		// design name -> places other designs
		Map<String, Boolean> designs = new LinkedHashMap<>();
		if (ext.equals("CF2"))
		{
			String current = null;
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1))
			{
				String[] f = line.trim().split("\\s*,\\s*");
				String key = f[0].toUpperCase();
				if ((key.equals("MAIN") || key.equals("SUB")) && f.length > 1)
				{
					designs.put(current = f[1], Boolean.FALSE);
				}
				else if (key.equals("END"))
				{
					current = null;
				}
				else if (key.equals("C") && current != null)
				{
					designs.put(current, Boolean.TRUE);
				}
			}
		}
		else if (ext.equals("DXF"))
		{
			// group code / value pairs: BLOCK ... 2 <name>; INSERT places a block
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
			boolean inBlock = false;
			for (int i = 0; i + 1 < lines.size(); i += 2)
			{
				String code = lines.get(i).trim(), value = lines.get(i + 1).trim();
				if (code.equals("0"))
				{
					inBlock = value.equals("BLOCK");
					if (value.equals("INSERT"))
					{
						designs.put("", Boolean.TRUE);
					}
				}
				else if (code.equals("2") && inBlock && !value.startsWith("*"))
				{
					designs.put(value, Boolean.FALSE);
					inBlock = false;
				}
			}
		}
		boolean layout = designs.remove("") != null || designs.containsValue(Boolean.TRUE);
		if (designs.isEmpty())
		{
			designs.put(dot >= 0 ? name.substring(0, dot) : name, Boolean.FALSE);
		}
		BG_TList<Object> list = new BG_TList<>();
		for (String d : designs.keySet())
		{
			Hashtable<String, Object> entry = new Hashtable<>();
			entry.put("Name", d);
			BG_TList<Object> items = new BG_TList<>();
			items.addElement("");
			entry.put("PrintItems", items);
			list.addElement(entry);
		}
		Hashtable<String, Object> result = new Hashtable<>();
		result.put("Designs", list);
		result.put("DesignType", new BG_TUInt32(layout ? 3 : 1));
		result.put("Format", ext);
		return result;
	}

	static void Print(String name, String s)
	{
		System.out.println(new Date() + " " + name + ": " + s);
	}

	/** Starts both engines and registers them with the BGMD on this machine. */
	public static void main(String[] args)
	{
		PropertyCatcher.CatchProperties(args);
		try
		{
			List<Thread> loops = new ArrayList<>();
			for (String name : new String[] { sServerName, sXServerName })
			{
				CAD_TEngine s = new CAD_TEngine(name);
				s.Bind(name, new BG_TUInt32(BG_TUtils.ProcessID()));
				int inst = CFS_TConfigServer.WaitRegistered(s, 15000);
				Print(name, inst > 0 ? "registered with the BGMD as " + name + "-" + inst + ", port "
							+ s.Port() : "not registered with the BGMD (is it running?)");
				s.SetTimeOut(-1);
				Thread t = new Thread(() -> {
					try
					{
						s.EventLoop();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					Print(name, "stopped");
				}, name);
				t.start();
				loops.add(t);
			}
			for (Thread t : loops)
			{
				t.join();
			}
			System.exit(0);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(3);
		}
	}
}
