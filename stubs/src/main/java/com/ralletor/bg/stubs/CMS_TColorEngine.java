// Stand-in for the colour management engine "BGCMS" (CMS), which is not in the Java code: an engine on
// which no colour strategies or ink books are configured; it knows its own matches (rendering intents),
// its built-in colour strategy "linear" and the destination profiles of a data file.
package com.ralletor.bg.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

/**
 * Stands in for the colour management engine "BGCMS", which is not in the Java code: an engine on
 * which nothing is configured, no colour strategies, processes, process links, tables, layouts,
 * verification presets or ink books; its destination profiles are those of a data file
 * (stubs/cms/profiles.txt, -Dcms.profiles). It knows its built-in matches (rendering intents),
 * each an id and a name: the ids CMS_TProxy names (TCMS_ALL_MATCH "Don't care" in both lists,
 * TCMS_SAPP_MATCH and TCMS_COL_MATCH of BGCMS, TCMS_ICC_..._MATCH the four ICC intents) and
 * BGCMS's "No Background", the intent its callers take as BGCMS's default (no constant names its
 * id; here the next one).
 * <p>
 * Calls served, as CMS_TProxy makes them:
 * <ul>
 * <li>the lists (ColorStrategies..., PrintProcesses, MonitorProcesses, ScannerProcesses,
 * ProcessLinksForProduct, GetConvertionTable..., GetListOf... but destination profiles, GetBGCMSMatch..., GetICCMatch...):
 * empty; GetListOfBooksEx: no books (empty lists BGNames and GUINames).</li>
 * <li>GetBGCMSMatches/GetBGCMSMatchNames, GetICCMatches/GetICCMatchNames: the ids and names of
 * the matches of each kind, by position; TCMS_MatchName2MatchId and TCMS_MatchId2MatchName
 * translate between them (an unknown one is refused).</li>
 * <li>ColorStrategiesExt: for no destination process (""), the engine's built-in strategy "linear"
 * (the one its callers take as default and take the engine to have, TGC_TColorStrategyComboBox,
 * TGC_TConstrainableColorStrategyComboBox); for a named process, which the engine does not know,
 * none.</li>
 * <li>GetListOfDestinationProfiles: the profiles of the file of the class asked (print, mon), the
 * creator asked (TCMS_ICC_PROFILES, TCMS_BG_PROFILES; TCMS_ALL_PROFILES: any) and as many colorants
 * as asked, each colorant named among them.</li>
 * <li>GetPreviewForInk: for a process ink (cyan, magenta, yellow, black; of any book) its solid's
 * red, green and blue (0..1), from its colorant at full: (1 - c)(1 - k), (1 - m)(1 - k), (1 - y)(1 - k).</li>
 * <li>IsICCProcess: for a destination profile of the file, 1 if made by ICC, 0 if by BG.</li>
 * <li>BGNameToGUINameOfBook: "designer", the designer book the engine always has, is "Designer".</li>
 * <li>ExtractInkNameFromFile: for no file names, no ink names.</li>
 * <li>RefreshCMSData: there is nothing to reload.</li>
 * <li>GetPantoneLIVEClientLicense: not licensed, always.</li>
 * <li>IsPantoneLIVEBook: 0 (not a PantoneLIVE book) for any book, as no ink book is configured.</li>
 * </ul>
 * Any other call names a strategy, process, book or ink the engine does not know, and is refused.
 * Start: {@code bin/stubs start BGCMS}, or {@code bin/run com.ralletor.bg.stubs.CMS_TColorEngine}
 * with the BGMD replacement running; it registers as "BGCMS".
 */
public class CMS_TColorEngine extends BGM_TServer implements BGM_IHandler
{
	public static final String	sServerName = "BGCMS";

	/** The calls that answer a list: all empty here. */
	private static final Set<String>	sLists = Set.of("ProcessLinksForProduct", "ColorStrategies"
			, "ColorStrategiesForType", "ColorStrategiesForDestinationProcess"
			, "ColorStrategiesForNrOutputInks", "ColorStrategiesExt2"
			, "ColorStrategiesExt4", "PrintProcesses", "MonitorProcesses", "ScannerProcesses"
			, "GetConvertionTableProcesses", "GetConvertionTableNames", "GetListOfAllProoferProfiles"
			, "GetListOfProfiles", "GetListOfProcessLinks"
			, "GetListOfLayouts", "GetListOfVerificationPresets", "GetListOfBooks", "GetListOfCustBooks"
			, "GetListOfInks");

	/** The process inks, as the colorants of a CMYK process, in order. */
	private static final List<String>	sProcessInks = List.of("cyan", "magenta", "yellow", "black");

	/** The matches: id, name, and whether it is an ICC intent (else BGCMS's); "Don't care" is both. */
	private static final Object[][]	sMatches = { { -1, "Don't care", null }, { 6, "No Background", false }
			, { 0, "Spotcolor approve", false }, { 1, "Colorimetric", false }, { 2, "Perceptual", true }
			, { 3, "Relative Colorimetric", true }, { 4, "Saturation", true }, { 5, "Absolute Colorimetric", true } };

	/** The destination profiles: name, class, creator (ICC, BG), colorants. */
	private final List<String[]>	iProfiles = new ArrayList<>();

	public CMS_TColorEngine(File profiles) throws Exception
	{
		super();
		for (String line : Files.readAllLines(profiles.toPath(), StandardCharsets.UTF_8))
		{
			if (!line.trim().isEmpty() && !line.trim().startsWith("#"))
			{
				iProfiles.add(line.trim().split("\\s*\\|\\s*"));
			}
		}
		SetHandler(this);
	}

	public Object Process(BGM_TServer server, Hashtable request) throws Exception
	{
		String m = (String)request.get("M");
		Print(m);
		if (sLists.contains(m))
		{
			return new Vector<Object>();
		}
		else if ("GetListOfDestinationProfiles".equals(m))
		{
			// (class, creator, folder), (colorants, spots, GCR, BPC), inks, ink types, process
			Vector<?> in = (Vector<?>)request.get("P1");
			String creator = String.valueOf(in.get(1)).replace("TCMS_", "").replace("_PROFILES", "");
			int colorants = ((Number)((Vector<?>)request.get("P2")).get(0)).intValue();
			Vector<Object> list = new Vector<>();
			for (String[] p : iProfiles)
			{
				List<String> inks = Arrays.asList(p[3].split("\\s*,\\s*"));
				if (p[1].equals(in.get(0)) && ("ALL".equals(creator) || p[2].equals(creator)) && inks.size() == colorants
						&& inks.containsAll(((Vector<?>)request.get("P3")).stream().filter(i -> !"".equals(i)).collect(Collectors.toList())))
				{
					list.add(p[0]);
				}
			}
			return list;
		}
		else if ("ColorStrategiesExt".equals(m))
		{
			Vector<Object> list = new Vector<>();
			if ("".equals(request.get("P1")))
			{
				list.add("linear");
			}
			return list;
		}
		else if (m.endsWith("Matches") || m.endsWith("MatchNames"))
		{
			// the matches of one kind, ids or names
			boolean icc = m.startsWith("GetICC");
			Vector<Object> list = new Vector<>();
			for (Object[] match : sMatches)
			{
				if (match[2] == null || match[2].equals(icc))
				{
					list.add(m.endsWith("Matches") ? match[0] : match[1]);
				}
			}
			return list;
		}
		else if ("TCMS_MatchName2MatchId".equals(m) || "TCMS_MatchId2MatchName".equals(m))
		{
			boolean byName = m.endsWith("MatchId");
			for (Object[] match : sMatches)
			{
				if (match[byName ? 1 : 0].equals(request.get("P1")))
				{
					return match[byName ? 0 : 1];
				}
			}
		}
		else if ("GetListOfBooksEx".equals(m))
		{
			// the books' binding names and their names on screen, two lists by position
			Hashtable<String, Object> books = new Hashtable<>();
			books.put("BGNames", new Vector<String>());
			books.put("GUINames", new Vector<String>());
			return books;
		}
		else if ("GetPreviewForInk".equals(m) && sProcessInks.contains(String.valueOf(request.get("P1")).toLowerCase()))
		{
			// the ink's solid: its colorant at full (c, m, y, k), taken to red, green, blue
			int ink = sProcessInks.indexOf(String.valueOf(request.get("P1")).toLowerCase());
			double k = ink == 3 ? 1.0 : 0.0;
			Vector<Object> rgb = new Vector<>();
			for (int c = 0; c < 3; c++)
			{
				rgb.add((1.0 - (ink == c ? 1.0 : 0.0)) * (1.0 - k));
			}
			return rgb;
		}
		else if ("IsICCProcess".equals(m))
		{
			// a destination profile of the file: 1 made by ICC, 0 the engine's own (BG)
			for (String[] p : iProfiles)
			{
				if (p[0].equals(request.get("P1")))
				{
					return Integer.valueOf("ICC".equals(p[2]) ? 1 : 0);
				}
			}
		}
		else if ("BGNameToGUINameOfBook".equals(m) && "designer".equals(request.get("P1")))
		{
			// the designer book, the one book the engine always has (no ink book is configured)
			return "Designer";
		}
		else if ("ExtractInkNameFromFile".equals(m) && ((Vector<?>)request.get("P1")).isEmpty())
		{
			// no file names, no inks
			return new Vector<Object>();
		}
		else if ("RefreshCMSData".equals(m))
		{
			return Boolean.TRUE;
		}
		else if ("GetPantoneLIVEClientLicense".equals(m))
		{
			return Boolean.FALSE;
		}
		else if ("IsPantoneLIVEBook".equals(m))
		{
			// no ink book is configured, so none is a PantoneLIVE one
			return Integer.valueOf(0);
		}
		throw new Exception("BGCMS: " + m + ": " + request.get("P1") + " is not known (nothing is configured)");
	}

	static void Print(String s)
	{
		System.out.println(new Date() + " BGCMS: " + s);
	}

	/** Starts the engine and registers it with the BGMD on this machine. */
	public static void main(String[] args)
	{
		PropertyCatcher.CatchProperties(args);
		try
		{
			CMS_TColorEngine s = new CMS_TColorEngine(new File(System.getProperty("cms.profiles", "stubs/cms/profiles.txt")));
			CFS_TConfigServer.Serve(s, sServerName, "", CMS_TColorEngine::Print);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(3);
		}
	}
}
