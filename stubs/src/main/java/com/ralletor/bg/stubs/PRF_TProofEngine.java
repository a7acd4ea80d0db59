// Stand-in for the proof engine "eficonnectserver64", which is not in the Java code: it answers for the proof
// servers and their proof workflows configured under Servers/eficonnectserver64/ProofServers.
package com.ralletor.bg.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Stands in for the proof engine "eficonnectserver64" (EFIConnect64_TProxy), which is not in the Java
 * code and passes the calls on to the proof servers. Here a proof server is a branch of the config
 * tree, {@code Servers/eficonnectserver64/ProofServers/<host>} (read at each call): its {@code Version},
 * its {@code Workflows/<name>} and the output devices ({@code Devices/<name>/Attributes}) its workflows
 * print on. A workflow holds {@code Type} (0 normal, the order of ProofWorkflow.WorkflowType),
 * {@code Proofer} (its device), {@code MediaSet} (Width, Height), {@code Profile}, {@code Refinement},
 * {@code Inks} (InkNames and BookNames, by position), {@code Options} (by position: copies at 1, reading
 * 4, mirror 6, rotate 7, vertical and horizontal scale 8 and 9, scale used 10, fit to size 11),
 * {@code Attributes} (Resolution) and {@code Margins} (left, right, top, bottom, sleeve, break); the
 * white, clear and metallic ink and nesting flags a workflow does not hold are 0.
 * <p>
 * Served: XF_Init (1 for a configured proof server, 0 for another: it cannot be reached), XF_End,
 * the version call (the Version), the workflows' names, ID (the position among them, -1 for an unknown
 * one) and the values above, the devices' attributes, a workflow's proofer ID (its device's position
 * among the devices). No characterization file or strip is
 * on the servers: getXFStrips lists none (after its count), getXFCharacterizationData answers an empty
 * list. A workflow is never changed here: the set... calls and makeXFWorkflowForDevice are refused, and
 * so is a call naming an unknown workflow or device. Start: {@code bin/stubs start eficonnectserver64}
 * (after CFS).
 */
public class PRF_TProofEngine extends BGM_TServer implements BGM_IHandler
{
	public static final String	sServerName = "eficonnectserver64";

	/** Calls answering a flag of a workflow (0 when it holds none), and the key holding it. */
	private static final Map<String, String>	sFlags = Map.of("getXFWorkflowNesting", "Nesting"
			, "getWhiteInkSupportAvailable", "WhiteInkSupport", "getMetallicInkSupportAvailable", "MetallicInkSupport"
			, "getWhite_InkUsed", "WhiteInk", "getWhite_Ink2Used", "WhiteInk2", "getClear_InkUsed", "ClearInk"
			, "getClear_Ink2Used", "ClearInk2", "getClear_Ink3Used", "ClearInk3", "getMetallic_InkUsed", "MetallicInk");

	/** Calls answering a text of a workflow, and the key holding it. */
	private static final Map<String, String>	sTexts = Map.of("getXFWorkflowProfile", "Profile"
			, "getXFWorkflowRefinement", "Refinement", "getXFWorkflowProoferName", "Proofer");

	private final CFS_TProxy	iCFS;

	public PRF_TProofEngine() throws Exception
	{
		super();
		iCFS = new CFS_TProxy(System.getProperty("bg.server", "localhost"));
		SetHandler(this);
	}

	/**
	 * The proof server's branch; null when none is configured under that host name ("localhost"
	 * names this machine, which the imaging server lists under its host name).
	 */
	private BG_TTree Server(Object host) throws Exception
	{
		BG_TTree servers = (BG_TTree)iCFS.Get("Servers/" + sServerName + "/ProofServers");
		if (servers != null && host != null)
		{
			for (String name : servers.GetChildrenList())
			{
				String n = name.equalsIgnoreCase("localhost") ? InetAddress.getLocalHost().getHostName() : name;
				if (name.equalsIgnoreCase(host.toString()) || n.equalsIgnoreCase(host.toString()))
				{
					return servers.GetChild(name);
				}
			}
		}
		return null;
	}

	private BG_TTree Known(Object host) throws Exception
	{
		BG_TTree server = Server(host);
		if (server == null)
		{
			throw new Exception(sServerName + ": no proof server " + host);
		}
		return server;
	}

	private static List<String> Names(BG_TTree server, String branch)
	{
		BG_TTree b = server.GetChild(branch);
		return b == null ? List.of() : Arrays.asList(b.GetChildrenList());
	}

	private BG_TTree Workflow(BG_TTree server, Object name) throws Exception
	{
		BG_TTree w = Names(server, "Workflows").contains(name) ? server.GetChild("Workflows").GetChild((String)name) : null;
		if (w == null)
		{
			throw new Exception(sServerName + ": no proof workflow " + name);
		}
		return w;
	}

	/** A branch or list of the config as the engine sends it: Hashtable, Vector. */
	private static Object Sent(Object o)
	{
		if (o instanceof BG_TTree)
		{
			Hashtable<String, Object> h = new Hashtable<>();
			for (String k : ((BG_TTree)o).GetChildrenList())
			{
				BG_TTree c = ((BG_TTree)o).GetChild(k);
				h.put(k, Sent(c.GetChildrenList().length > 0 ? c : c.GetData()));
			}
			return h;
		}
		if (o instanceof BG_TList)
		{
			Vector<Object> v = new Vector<>();
			for (Object e : (BG_TList<?>)o)
			{
				v.add(Sent(e));
			}
			return v;
		}
		return o;
	}

	public Object Process(BGM_TServer server, Hashtable request) throws Exception
	{
		String m = (String)request.get("M");
		Object host = request.get("P1");
		Object p2 = request.get("P2");
		Print(m + " " + host + (p2 != null ? " " + p2 : ""));
		switch (m)
		{
		case "XF_Init":
			return Server(host) != null ? 1 : 0;
		case "XF_End":
			return 1;
		case "getEskoVersion":
			return Known(host).GetDataOfChild("Version");
		case "getXFWorkflowNames":
			return new Vector<>(Names(Known(host), "Workflows"));
		case "getXFWorkflowID":
			return Names(Known(host), "Workflows").indexOf(p2);
		case "getXFOutputDeviceAttributes":
		{
			BG_TTree s = Known(host);
			if (!Names(s, "Devices").contains(p2))
			{
				throw new Exception(sServerName + ": no output device " + p2);
			}
			BG_TTree a = s.GetChild("Devices").GetChild((String)p2).GetChild("Attributes");
			return a == null ? new Hashtable<String, Object>() : Sent(a);
		}
		case "getXFStrips":
			// (after the number of files) the paths of the characterization files: none
			Workflow(Known(host), p2);
			return new Vector<>(List.of("0"));
		case "getXFCharacterizationData":
			Workflow(Known(host), p2);
			return new Vector<Object>();
		default:
			break;
		}
		BG_TTree s = Known(host);
		BG_TTree w = Workflow(s, p2);
		if (sFlags.containsKey(m))
		{
			Object v = w.GetDataOfChild(sFlags.get(m));
			return v == null ? 0 : ((Number)v).intValue();
		}
		if (sTexts.containsKey(m))
		{
			return (String)w.GetDataOfChild(sTexts.get(m));
		}
		switch (m)
		{
		case "getXFWorkflowType":
			return ((Number)w.GetDataOfChild("Type")).intValue();
		case "getXFWorkflowMediaSet":
			return Sent(w.GetChild("MediaSet"));
		case "getXFWorkflowInks":
			return Sent(w.GetChild("Inks"));
		case "getXFOptions":
			return Sent(w.GetDataOfChild("Options"));
		case "getXFWorkflowAttributes":
			return Sent(w.GetChild("Attributes"));
		case "getXFWorkflowMargins":
			return Sent(w.GetDataOfChild("Margins"));
		case "getXFWorkflowProoferID":
		{
			int id = Names(s, "Devices").indexOf(w.GetDataOfChild("Proofer"));
			if (id < 0)
			{
				throw new Exception(sServerName + ": workflow " + p2 + " has no output device");
			}
			return id;
		}
		default:
			throw new Exception(sServerName + ": " + m + " is not served (no workflow is changed here)");
		}
	}

	static void Print(String s)
	{
		System.out.println(new Date() + " " + sServerName + ": " + s);
	}

	/** Starts the engine and registers it with the BGMD on this machine. */
	public static void main(String[] args)
	{
		PropertyCatcher.CatchProperties(args);
		try
		{
			PRF_TProofEngine s = new PRF_TProofEngine();
			CFS_TConfigServer.Serve(s, sServerName, "", PRF_TProofEngine::Print);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(3);
		}
	}
}
