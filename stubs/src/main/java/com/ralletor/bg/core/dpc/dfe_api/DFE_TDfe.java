// Stand-in for the DFE plug-in of a digital press (the jar a DFE shares as CWFSinterface/bsplugin.jar, not in
// the Java code), and for the DFE it talks to: its presses and job tickets come from its data file
// DFE_TDfe.properties, packed beside it into target/dfe/bsplugin.jar by stubs/dfe/build.sh.
package com.ralletor.bg.core.dpc.dfe_api;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Stands in for the handler factory of a DFE plug-in, the class DFE_TPluginLoader creates from the
 * plug-in jar of a digital press device (Devices/Instances/&lt;device&gt;/DFE/PluginJar), and for the
 * DFE behind it, which is not here: the DFE is on this machine (setServer names it, connect refuses any
 * other) and holds the presses and job tickets of its data file (DFE_TDfe.properties in the jar:
 * dfeType, pdfVersion, presses, per press its name, type and tickets, per ticket its name and data
 * type, static or variable).
 * <p>
 * Its press handlers list the press's tickets (filtered on a ticket field, sorted by name), name
 * its default tickets (the first static and the first variable one) and keep the print runs
 * created on the press while the plug-in is loaded (state readyToPrint; deleted by name prefix).
 * No event is ever sent: nothing prints here.
 */
public class DFE_TDfe implements DFE_IHandlerFactory
{
	private final Properties	iData = new Properties();
	private String				iServer;
	private boolean				iConnected;

	public DFE_TDfe() throws Exception
	{
		try (InputStream in = DFE_TDfe.class.getResourceAsStream("DFE_TDfe.properties"))
		{
			iData.load(in);
		}
	}

	public void setServer(String inServer)
	{
		iServer = inServer;
	}

	public void connect() throws Exception
	{
		InetAddress at = InetAddress.getByName(iServer);
		if (!at.isLoopbackAddress() && !at.equals(InetAddress.getLocalHost()))
		{
			throw new Exception("No DFE at " + iServer + ": the DFE of this plug-in is on this machine");
		}
		iConnected = true;
	}

	public void disconnect() throws Exception
	{
		iConnected = false;
	}

	public Hashtable<String, Object> getDfeInfo()
	{
		Hashtable<String, Object> info = new Hashtable<>();
		info.put(sDfeTypeKey, iData.getProperty("dfeType"));
		info.put(sPDFVersionKey, iData.getProperty("pdfVersion"));
		return info;
	}

	public String[] listPresses()
	{
		return iConnected ? iData.getProperty("presses").split(",") : new String[0];
	}

	public Hashtable<String, Object> getPressInfo(String inPressName)
	{
		if (!Arrays.asList(listPresses()).contains(inPressName))
		{
			return null;
		}
		Hashtable<String, Object> info = new Hashtable<>();
		info.put(DFE_IPressHandler.sPressNameKey, iData.getProperty(inPressName + ".name"));
		info.put(DFE_IPressHandler.sPressTypeKey, iData.getProperty(inPressName + ".type"));
		info.put(DFE_IPressHandler.sPressTypeDescriptionKey, iData.getProperty(inPressName + ".typedescription"));
		info.put(DFE_IPressHandler.sCurrentStateKey, "idle");
		return info;
	}

	public DFE_IPressHandler createPressHandler(String inPressName)
	{
		return getPressInfo(inPressName) == null ? null : new Press(inPressName);
	}

	public boolean addEventListener(DFE_IEventListener listener)
	{
		return false;
	}

	public void removeEventListener(DFE_IEventListener listener)
	{
	}

	/** A press of the DFE: its tickets and the print runs created on it. */
	private class Press implements DFE_IPressHandler
	{
		private final String						iName;
		private final Map<String, Hashtable<String, Object>>	iPrintRuns = new LinkedHashMap<>();

		Press(String name)
		{
			iName = name;
		}

		public Hashtable<String, Object> getPressInfo()
		{
			return DFE_TDfe.this.getPressInfo(iName);
		}

		public void free()
		{
			iPrintRuns.clear();
		}

		public Vector<String> getPrintRunOptionsToSupportByCWFS()
		{
			return new Vector<>();
		}

		private List<String> Tickets()
		{
			return Arrays.asList(iData.getProperty(iName + ".tickets", "").split(","));
		}

		public String createPrintRun(String inPrintRunName, File[] inFiles, String inTicketId
				, Hashtable<String, Object> inOptions) throws Exception
		{
			if (!Tickets().contains(inTicketId))
			{
				throw new Exception("No ticket " + inTicketId + " on " + iName);
			}
			if (iPrintRuns.containsKey(inPrintRunName))
			{
				throw new Exception("A print run " + inPrintRunName + " exists on " + iName);
			}
			Hashtable<String, Object> run = new Hashtable<>();
			run.put(sNameKey, inPrintRunName);
			run.put(sCurrentStateKey, sPrintRunStateReadyToPrint);
			run.put("ticketID", inTicketId);
			run.put("files", inFiles.length);
			iPrintRuns.put(inPrintRunName, run);
			return inPrintRunName;
		}

		public String deletePrintRun(String inPrefix) throws Exception
		{
			List<String> gone = new ArrayList<>();
			iPrintRuns.keySet().removeIf(n -> n.startsWith(inPrefix) && gone.add(n));
			return String.join(",", gone);
		}

		public Hashtable<String, Object> getPrintRunInfo(String inPrintRunName)
		{
			return iPrintRuns.get(inPrintRunName);
		}

		public String cancelCurrentProcessing(String internalstate)
		{
			return internalstate;
		}

		public boolean isLockedPrintRun(String inPrintRunName)
		{
			return false;
		}

		/** The states in the order a print run goes through them. */
		private final List<String>	iStates = Arrays.asList(sPrintRunStateReadyToStepAndRepeat
				, sPrintRunStateReadyToPrint, sPrintRunStateInHeldList, sPrintRunStateInRetainList);

		public int comparePrintRunStates(String state1, String state2)
		{
			return Integer.compare(iStates.indexOf(state1), iStates.indexOf(state2));
		}

		public boolean isFailedPrintRunState(String inPrintRunState)
		{
			return !iStates.contains(inPrintRunState);
		}

		public boolean isDeletablePrintRunState(String state)
		{
			return true;
		}

		public boolean isCancelablePrintRunState(String inPrintRunState)
		{
			return sPrintRunStateReadyToStepAndRepeat.equals(inPrintRunState);
		}

		public int progressForPrintRunState(String inPrintRunState)
		{
			return iStates.contains(inPrintRunState) ? 100 * (iStates.indexOf(inPrintRunState) + 1) / iStates.size() : 0;
		}

		private String First(String dataType)
		{
			for (String t : Tickets())
			{
				if (dataType.equals(iData.getProperty("ticket." + t + ".dataType")))
				{
					return t;
				}
			}
			return null;
		}

		public String getDefaultTicketID()
		{
			return First("static");
		}

		public String getDefaultVDPTicketID()
		{
			return First("variable");
		}

		public Vector<String> getSortedTicketIDs(Hashtable<String, Object> inFilterCriteria
				, Hashtable<String, Object> inSortCriteria) throws Exception
		{
			Vector<String> ids = new Vector<>();
			for (String t : Tickets())
			{
				if (inFilterCriteria == null || String.valueOf(inFilterCriteria.get(sFilterKeyValue))
						.equals(iData.getProperty("ticket." + t + "." + inFilterCriteria.get(sFilterKeyPath))))
				{
					ids.add(t);
				}
			}
			if (inSortCriteria != null)
			{
				String path = (String) inSortCriteria.get(sSortKeyPath);
				ids.sort((a, b) -> iData.getProperty("ticket." + a + "." + path, "")
						.compareToIgnoreCase(iData.getProperty("ticket." + b + "." + path, "")));
				if (Boolean.FALSE.equals(inSortCriteria.get(sSortKeyAscending)))
				{
					Collections.reverse(ids);
				}
			}
			return ids;
		}

		public Vector<String> getTicketNames(Vector<String> inTicketIDs) throws Exception
		{
			Vector<String> names = new Vector<>();
			for (String t : inTicketIDs)
			{
				names.add(iData.getProperty("ticket." + t + ".name", t));
			}
			return names;
		}
	}
}
