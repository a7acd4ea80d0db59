package com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.srv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PrintingConditionsServer started as the README says (BGMD, config server and EventBroker
 * replacements first): its database is Resources/Databases/Database_PC of the config tree, an
 * embedded Derby database under DATAROOT/Databases. It is asked through the messages of PC_IServer;
 * writing is behind the licence, which the stand-in refuses.
 */
public class PC_TServerTest
{
	private static final String	sName = "PrintingConditionsServer";

	private static StubProcesses	sRun;

	@BeforeClass
	public static void start() throws Exception
	{
		sRun = new StubProcesses(null);
		File base = new File(sRun.DataRoot(), "pc");
		base.mkdirs();
		new File(base, "Tables.csv").createNewFile();
		new File(base, "FixedData.csv").createNewFile();
		// the folder, then a property, as bin/stubs gives them
		sRun.StartBGMD().StartCFS().StartEventBroker()
			.StartServer(sName, PC_TServer.class.getName(), base.getPath(), "-Dbgm.tserver.debug=0");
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
	public void listsAndRefusesWritesWithoutLicence() throws Exception
	{
		BGM_TClient client = new BGM_TClient(StubProcesses.sHost, sName);
		try
		{
			Object list = client.RPC(PC_IServer.sGetPrintingConditions
					, new Vector<String>(Arrays.asList(PC_IServer.sPrintingConditionKeys[0])));
			assertEquals(sRun.Output(sName), new Vector<Object>(), list);
			assertEquals(Boolean.TRUE, client.RPC(PC_IServer.sIsValidPrintingConditionName, "Flexo 1"));

			Hashtable<String, Object> pc = new Hashtable<>();
			pc.put(PC_IServer.sPrintingConditionKeys[0], "Flexo 1");
			try
			{
				client.RPC(PC_IServer.sAddPrintingCondition, pc);
				fail("added without licence");
			}
			catch (Exception e)
			{
				assertTrue(e.getMessage(), e.getMessage().contains("No license"));
			}
			assertTrue(new File(sRun.DataRoot(), "Databases/PrintingConditions").isDirectory());
		}
		finally
		{
			client.CancelConnection();
		}
	}

	@Test
	public void readsTheFolderGiven()
	{
		String out = sRun.Output(sName);
		assertFalse(out, out.contains("FileNotFoundException"));
	}
}
