// Stand-in for the screening engine "ScreenServer", which is not in the Java code: it serves the dot shapes
// and angle sets of a small data file (stubs/screens/dotshapes.txt).
package com.ralletor.bg.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Stands in for the screening engine "ScreenServer" (screenserver_TProxy), which is not in the Java
 * code: the dot shapes and angle sets are those of a data file ({@code -Dscreens.file}, default
 * {@code stubs/screens/dotshapes.txt}, whose head says its form).
 * <p>
 * Calls served, as screenserver_TProxy makes them: the dot shapes with their flags
 * (getDotShapesWithParameters2, getDotShapes, isDotShapeAvailable, is.../uses.../has..., the long name
 * and mnemonic of each other), the angle sets (getAngleSets), the rulings a dot shape offers at a
 * resolution (getRulingsForDotShape: those whose cell, resolution / ruling, is at least the dot shape's
 * smallest cell), getAngleModuloForDotShape, and getActualRuling (the ruling of the whole cell nearest
 * to the target). The screens are amplitude modulated: getEffectInfo answers no FM part.
 * A mnemonic not in the file is refused. Start: {@code bin/stubs start ScreenServer}.
 */
public class SCR_TScreenServer extends BGM_TServer implements BGM_IHandler
{
	public static final String	sServerName = "ScreenServer";

	/** A dot shape of the file. */
	private static class Dot
	{
		String	iMnemonic;
		String	iName;
		String	iFlags;
		int		iModulo;
		double	iSmallestCell;
		Vector<Double>	iOffsetRulings;
		Vector<Double>	iFlexoRulings;
	}

	/** By lower-case mnemonic, in the file's order. */
	private final Map<String, Dot>	iDots = new LinkedHashMap<>();
	private final Vector<Hashtable<String, Object>>	iAngleSets = new Vector<>();

	public SCR_TScreenServer(File file) throws Exception
	{
		super();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
		{
			if (line.trim().isEmpty() || line.trim().startsWith("#"))
			{
				continue;
			}
			String[] f = line.split("\\|");
			for (int i = 0; i < f.length; i++)
			{
				f[i] = f[i].trim();
			}
			if ("dot".equals(f[0]))
			{
				Dot d = new Dot();
				d.iMnemonic = f[1];
				d.iName = f[2];
				d.iFlags = f[3];
				d.iModulo = Integer.parseInt(f[4]);
				d.iSmallestCell = Double.parseDouble(f[5]);
				d.iOffsetRulings = Numbers(f[6]);
				d.iFlexoRulings = Numbers(f[7]);
				iDots.put(d.iMnemonic.toLowerCase(), d);
			}
			else if ("angleset".equals(f[0]))
			{
				Hashtable<String, Object> set = new Hashtable<>();
				set.put("name", f[1]);
				set.put("type", f[2]);
				Vector<Float> angles = new Vector<>();
				for (Double a : Numbers(f[3]))
				{
					angles.add(a.floatValue());
				}
				set.put("angles", angles);
				iAngleSets.add(set);
			}
		}
		SetHandler(this);
	}

	private static Vector<Double> Numbers(String s)
	{
		Vector<Double> v = new Vector<>();
		for (String n : s.trim().split("\\s+"))
		{
			if (!n.isEmpty())
			{
				v.add(Double.valueOf(n));
			}
		}
		return v;
	}

	/** The dot shape of a mnemonic; refused when the file has none. */
	private Dot DotOf(Object mnemonic) throws Exception
	{
		Dot d = mnemonic == null ? null : iDots.get(mnemonic.toString().toLowerCase());
		if (d == null)
		{
			throw new Exception("ScreenServer: no dot shape " + mnemonic);
		}
		return d;
	}

	private Boolean Flag(Hashtable request, char flag) throws Exception
	{
		// (screen name, mnemonic): the mnemonic names the dot shape
		return DotOf(request.get("P2")).iFlags.indexOf(flag) >= 0;
	}

	public Object Process(BGM_TServer server, Hashtable request) throws Exception
	{
		String m = (String)request.get("M");
		Object p1 = request.get("P1");
		Print(m + (p1 != null ? " " + p1 : ""));
		switch (m)
		{
		case "getDotShapesWithParameters2":
		{
			Vector<Hashtable<String, Object>> dots = new Vector<>();
			for (Dot d : iDots.values())
			{
				Hashtable<String, Object> h = new Hashtable<>();
				h.put("Mnemonic", d.iMnemonic);
				h.put("Name", d.iName);
				h.put("IsHDFlexoScreen", d.iFlags.indexOf('H') >= 0);
				h.put("IsCrystalScreen", d.iFlags.indexOf('C') >= 0);
				h.put("IsCrystalStochScreen", d.iFlags.indexOf('T') >= 0);
				h.put("UsesQCells", d.iFlags.indexOf('Q') >= 0);
				h.put("HaveSeamlessSupport", d.iFlags.indexOf('S') >= 0);
				h.put("YellowMoireBuiltIn", d.iFlags.indexOf('Y') >= 0);
				h.put("HaveAPPEAngleConventionSupport", d.iFlags.indexOf('A') >= 0);
				dots.add(h);
			}
			Hashtable<String, Object> reply = new Hashtable<>();
			reply.put("dots", dots);
			reply.put("errors", new Vector<Object>());
			return reply;
		}
		case "getDotShapes":
		{
			// (flexo only, square dots only): a square dot repeats every 90 degrees
			Vector<String> names = new Vector<>();
			for (Dot d : iDots.values())
			{
				if ((!(Boolean)p1 || !d.iFlexoRulings.isEmpty()) && (!(Boolean)request.get("P2") || d.iModulo == 90))
				{
					names.add(d.iMnemonic);
				}
			}
			return names;
		}
		case "isDotShapeAvailable":
			return p1 != null && iDots.containsKey(p1.toString().toLowerCase());
		case "isHDFlexoScreen":
			return Flag(request, 'H');
		case "isCrystalScreen":
			return Flag(request, 'C');
		case "isCrystalStochScreen":
			return Flag(request, 'T');
		case "usesQCells":
			return Flag(request, 'Q');
		case "isSeamlessSupported":
			return Flag(request, 'S');
		case "hasYellowMoireBuiltIn":
			return Flag(request, 'Y');
		case "isAPPEAngleConventionSupported":
			return Flag(request, 'A');
		case "getLongNameForMnemonicName":
			return DotOf(p1).iName;
		case "getMnemonicNameForLongName":
			for (Dot d : iDots.values())
			{
				if (d.iName.equalsIgnoreCase(String.valueOf(p1)))
				{
					return d.iMnemonic;
				}
			}
			throw new Exception("ScreenServer: no dot shape named " + p1);
		case "getAngleSets":
			return iAngleSets;
		case "getRulingsForDotShape":
		{
			// (resolution, mnemonic, flexo, angle set type)
			double res = ((Number)p1).doubleValue();
			Dot d = DotOf(request.get("P2"));
			Vector<Double> rulings = new Vector<>();
			for (Double r : "flexo".equalsIgnoreCase((String)request.get("P4")) ? d.iFlexoRulings : d.iOffsetRulings)
			{
				if (res / r >= d.iSmallestCell)
				{
					rulings.add(r);
				}
			}
			return rulings;
		}
		case "getAngleModuloForDotShape":
			return Integer.valueOf(DotOf(p1).iModulo);
		case "getActualRuling":
		{
			// (dot shape, experimental, resolution, width, height, angle, target ruling, tier): a cell of
			// whole pixels, the nearest to the target's
			DotOf(p1);
			double res = ((Number)request.get("P3")).doubleValue();
			double target = ((Number)request.get("P7")).doubleValue();
			return res / Math.max(1, Math.round(res / target));
		}
		case "getEffectInfo":
			DotOf(p1);
			return new Hashtable<String, Object>();
		default:
			throw new Exception("ScreenServer: " + m + " is not served");
		}
	}

	static void Print(String s)
	{
		System.out.println(new Date() + " ScreenServer: " + s);
	}

	/** Starts the engine and registers it with the BGMD on this machine. */
	public static void main(String[] args)
	{
		PropertyCatcher.CatchProperties(args);
		try
		{
			SCR_TScreenServer s = new SCR_TScreenServer(new File(System.getProperty("screens.file", "stubs/screens/dotshapes.txt")));
			CFS_TConfigServer.Serve(s, sServerName, "", SCR_TScreenServer::Print);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(3);
		}
	}
}
