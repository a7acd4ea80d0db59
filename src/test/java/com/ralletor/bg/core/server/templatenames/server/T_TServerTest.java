package com.ralletor.bg.core.server.templatenames.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.templatenames.T_TProxy;
import com.ralletor.bg.stubs.StubProcesses;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SmartNamesServer started as the README says (BGMD, config server and EventBroker replacements
 * first): a smart name created through T_TProxy is kept in the config tree under
 * Resources/&lt;scope&gt;/&lt;name&gt; and read back through the server.
 */
public class T_TServerTest
{
	private static final String	sName = "SmartNamesServer";

	private static StubProcesses	sRun;

	@BeforeClass
	public static void start() throws Exception
	{
		sRun = new StubProcesses(null);
		sRun.StartBGMD().StartCFS().StartEventBroker().StartServer(sName, T_TServer.class.getName());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (sRun != null)
		{
			sRun.close();
		}
	}

	@Test
	public void createsAndReadsASmartName() throws Exception
	{
		T_TProxy proxy = new T_TProxy(StubProcesses.sHost);
		try
		{
			BG_TTree sn = new BG_TTree();
			sn.Add("Type", new BG_TTree("Text"));
			sn.Add("Value", new BG_TTree("Job [jobname]"));
			proxy.createSmartName("JobTitle", "SmartNames", sn);

			Hashtable<String, BG_TTree> scopes = proxy.getSmartNames(new Vector<String>(Arrays.asList("SmartNames")));
			BG_TTree scope = scopes.get("SmartNames");
			assertNotNull(sRun.Output(sName) + scopes, scope);
			assertEquals("Job [jobname]", scope.GetDataOfChild("JobTitle/Value", '/'));
		}
		finally
		{
			proxy.CancelConnection();
		}
	}
}
