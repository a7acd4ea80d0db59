// Stand-in for the CIP3 server "IPLServer" (IPLS_TProxy, not in the Java code), for the lists the ipltask
// panel offers: its plate settings and press configurations are those of the config tree under
// Servers/IPLServer.
package com.ralletor.bg.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.util.Date;
import java.util.Hashtable;

/**
 * Stands in for the CIP3 server "IPLServer" (IPLS_TProxy), which is not in the Java code: its plate
 * setting files are the children of Servers/IPLServer/PlateSettings in the config tree (the config
 * server on bg.server), each holding the administrative data of its file; its press configuration
 * files are the list Servers/IPLServer/PressConfigs.
 * <p>
 * Calls served, as IPLS_TProxy makes them:
 * <ul>
 * <li>GetPlateSettingList, GetPressConfigList: the names.</li>
 * <li>GetCIPAdmData (plate setting): its data under the keys IPL_TPlateController reads (JobName,
 * SheetName, JobCode, Make, Artist, Customer, Software, Job_JobName, PressConfigFile, PageSide), ""
 * where the tree holds none; a plate setting not in the tree is refused.</li>
 * </ul>
 * Any other call (GetDataIPL, StoreCIPParams: the CIP3 output itself) is refused: no CIP3 file is
 * made here. Start: {@code bin/stubs start IPLServer}; it registers as "IPLServer".
 */
public class IPL_TIPLServer extends BGM_TServer implements BGM_IHandler
{
	public static final String	sServerName = "IPLServer";
	private static final String	sKey = "Servers/IPLServer/";
	private static final String[]	sAdmKeys = { "JobName", "SheetName", "JobCode", "Make", "Artist", "Customer"
			, "Software", "Job_JobName", "PressConfigFile", "PageSide" };

	public IPL_TIPLServer()
	{
		super();
		SetHandler(this);
	}

	public Object Process(BGM_TServer server, Hashtable request) throws Exception
	{
		String m = (String)request.get("M");
		Object p1 = request.get("P1");
		Print(m + (p1 != null ? " " + p1 : ""));
		CFS_TProxy cfs = new CFS_TProxy(System.getProperty("bg.server", "localhost"));
		try
		{
			BG_TTree plates = (BG_TTree)cfs.Get(sKey + "PlateSettings");
			switch (m)
			{
			case "GetPlateSettingList":
			{
				BG_TList names = new BG_TList();
				for (String name : plates.GetChildrenList())
				{
					names.addElement(name);
				}
				return names;
			}
			case "GetPressConfigList":
				return cfs.Get(sKey + "PressConfigs");
			case "GetCIPAdmData":
			{
				BG_TTree plate = p1 instanceof String ? plates.GetChild((String)p1) : null;
				if (plate == null)
				{
					throw new Exception("IPLServer: no plate setting " + p1);
				}
				Hashtable<String, Object> data = new Hashtable<>();
				for (String key : sAdmKeys)
				{
					Object value = plate.GetDataOfChild(key, 47);
					data.put(key, value != null ? value : "");
				}
				return data;
			}
			default:
				throw new Exception("IPLServer: " + m + " is not served here (no CIP3 file is made)");
			}
		}
		finally
		{
			cfs.CancelConnection();
		}
	}

	static void Print(String s)
	{
		System.out.println(new Date() + " IPLServer: " + s);
	}

	/** Starts the server and registers it with the BGMD on this machine. */
	public static void main(String[] args)
	{
		PropertyCatcher.CatchProperties(args);
		try
		{
			IPL_TIPLServer s = new IPL_TIPLServer();
			CFS_TConfigServer.Serve(s, sServerName, "", IPL_TIPLServer::Print);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(3);
		}
	}
}
