package com.ralletor.bg.core.dpc.bstask.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TOfflineRun;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.stubs.StubProcesses;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DFE task server (Main) with the stand-ins (BGMD, CFS, EventBroker): it registers as "dfe",
 * takes the digital presses of Devices/Instances from the config server and lists them to
 * DFE_TProxy; asked to connect to a DFE (startdfe), it cannot load the DFE's plug-in (no DFE runs
 * here) and reports the failure. Offline with --ticket=&lt;file&gt;, a dfe ticket for that press ends
 * with the task's error "connection not ok", before its licence check (fljdfcreatejob), which a
 * connected DFE would lead to.
 */
public class MainTest
{
	@Rule
	public TemporaryFolder iTmp = new TemporaryFolder();

	private static BG_TTree Tree(String... keyValues)
	{
		BG_TTree t = new BG_TTree();
		for (int i = 0; i < keyValues.length; i += 2)
		{
			BG_TTree c = new BG_TTree();
			c.SetData(keyValues[i + 1]);
			t.Add(keyValues[i], c);
		}
		return t;
	}

	@Test
	public void servesItsPressesAndRunsATicketOffline() throws Exception
	{
		try (StubProcesses p = new StubProcesses(iTmp.newFolder("data")))
		{
			p.StartBGMD().StartCFS().StartEventBroker();
			BG_TTree device = Tree("Class", "Digital Press");
			device.Add("DFE", Tree("Server", "DFEHost", "PluginJar", "file://dfehost/CWFSinterface/bsplugin.jar"
					, "PDFVersion", "1.6", "Type", "IDP"));
			device.Add("Press", Tree("ID", "P7", "InternalType", "sheetfed", "Name", "Press 7", "Type", "digital"));
			CFS_TProxy cfs = new CFS_TProxy(StubProcesses.sHost);
			cfs.SetAt("Devices/Instances/Press7", device);
			cfs.CancelConnection();

			p.StartServer("dfe", Main.class.getName(), "-Dbgm.servername=dfe");
			DFE_TProxy dfe = new DFE_TProxy(StubProcesses.sHost);
			BGM_TClient control = new BGM_TClient(StubProcesses.sHost, "dfe");
			try
			{
				// the DFE of this press, besides the one of the shipped DigitalPress1 (localhost)
				Callable<Map> dfehost = () -> {
					for (Map i : dfe.getDeviceInfos())
					{
						if ("dfehost".equals(((Map) i.get("DFE")).get("Host")))
						{
							return i;
						}
					}
					return null;
				};
				Map info = dfehost.call();
				for (long end = System.currentTimeMillis() + 20000; info == null && System.currentTimeMillis() < end; )
				{
					Thread.sleep(200);
					info = dfehost.call();
				}
				assertEquals(2, dfe.getDeviceInfos().size());
				assertEquals(Boolean.FALSE, info.get("Connected"));
				Map press = (Map) ((Map) ((List) info.get("Presses")).get(0)).get("Info");
				assertTrue(press.toString(), press.toString().contains("Press7"));

				assertEquals(Boolean.TRUE, control.RPC("startdfe", "dfehost"));
				Object failure = null;
				for (long end = System.currentTimeMillis() + 20000; failure == null && System.currentTimeMillis() < end; )
				{
					Thread.sleep(200);
					failure = dfehost.call().get("ConnectionFailure");
				}
				assertTrue(String.valueOf(failure), String.valueOf(failure).contains("bsplugin.jar"));
			}
			finally
			{
				control.CancelConnection();
				dfe.CancelConnection();
			}

			AT_TTicket t = new AT_TTicket();
			t.SetTaskName("dfe");
			t.SetDeviceName("Press7");
			String ticket = TW_TOfflineRun.WriteTicket(t, iTmp.newFile("dfe.ticket")).getPath();
			Process offline = p.Start("dfeoffline", Main.class.getName(), "-Dbgm.servername=dfeoffline"
					, "--ticket=" + ticket);
			assertTrue("ended", offline.waitFor(60, TimeUnit.SECONDS));
			String said = p.Output("dfeoffline");
			assertEquals(said, 0, offline.exitValue());
			assertTrue(said, said.contains("dfetask.connection_not_ok"));
			assertTrue(said, said.contains("finished with execution status 3"));
		}
	}
}
