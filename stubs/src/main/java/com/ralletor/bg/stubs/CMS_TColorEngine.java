// Stand-in for the colour management engine "BGCMS" (CMS), which is not in the Java code: an engine on
// which no colour strategies, profiles, ink books or matches are configured.
package com.ralletor.bg.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.util.Date;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Stands in for the colour management engine "BGCMS", which is not in the Java code: an engine on
 * which nothing is configured, no colour strategies, processes, profiles, process links, tables,
 * layouts, verification presets, matches or ink books.
 * <p>
 * Calls served, as CMS_TProxy makes them:
 * <ul>
 * <li>the lists (ColorStrategies..., PrintProcesses, MonitorProcesses, ScannerProcesses,
 * ProcessLinksForProduct, GetConvertionTable..., GetListOf..., GetBGCMSMatch..., GetICCMatch...):
 * empty; GetListOfBooksEx: no books (empty lists BGNames and GUINames).</li>
 * <li>RefreshCMSData: there is nothing to reload.</li>
 * <li>GetPantoneLIVEClientLicense: not licensed, always.</li>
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
			, "ColorStrategiesForNrOutputInks", "ColorStrategiesExt", "ColorStrategiesExt2"
			, "ColorStrategiesExt4", "PrintProcesses", "MonitorProcesses", "ScannerProcesses"
			, "GetConvertionTableProcesses", "GetConvertionTableNames", "GetListOfAllProoferProfiles"
			, "GetListOfProfiles", "GetListOfDestinationProfiles", "GetListOfProcessLinks"
			, "GetListOfLayouts", "GetListOfVerificationPresets", "GetBGCMSMatchNames", "GetBGCMSMatches"
			, "GetICCMatchNames", "GetICCMatches", "GetListOfBooks", "GetListOfCustBooks", "GetListOfInks");

	public CMS_TColorEngine()
	{
		super();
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
		else if ("GetListOfBooksEx".equals(m))
		{
			// the books' binding names and their names on screen, two lists by position
			Hashtable<String, Object> books = new Hashtable<>();
			books.put("BGNames", new Vector<String>());
			books.put("GUINames", new Vector<String>());
			return books;
		}
		else if ("RefreshCMSData".equals(m))
		{
			return Boolean.TRUE;
		}
		else if ("GetPantoneLIVEClientLicense".equals(m))
		{
			return Boolean.FALSE;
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
			CMS_TColorEngine s = new CMS_TColorEngine();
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
