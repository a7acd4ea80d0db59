package com.ralletor.bg.core.server.taskmanager.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorviza.jdf.core.JMF_TController;
import com.dorviza.jdf.core.JMF_TWebInterface;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The shipped default ticket of imgset.merge, fired at the TaskManager through the shipped config
 * tree: the BGMD starts Frip2JDF (Servers/BGMD/Servers/Frip2JDF, the task's Hosts), which reads its
 * JDF set-up from stubs/frip2jdf and stops at its licence check. Behind the check, its JMF web
 * interface is set up from the shipped JDFP2.xml as Frip2JDF sets it up: the JMF handlers, the JMF
 * servlet and the DFS folder served.
 */
public class FireFrip2JDFTaskTest
{
	@Test
	public void aFiredTaskStartsFrip2JDFOnItsShippedConfig() throws Exception
	{
		File config = new File(StubProcesses.Root(), "stubs/frip2jdf/expose/imagesetting");
		try (StubProcesses run = new StubProcesses(null))
		{
			run.StartBGMD().StartCFS().StartEventBroker().StartTicketServer()
				.StartServer("TaskManager", TM_TServer.class.getName());
			File dir = new File(run.DataRoot(), "fire");
			dir.mkdirs();
			Files.copy(new File(StubProcesses.Root(), "stubs/tickets/imgset.merge.ticket").toPath()
					, new File(dir, "imgset.merge.ticket").toPath());
			FireTickets.main(new String[] {dir.getPath(), "-host", StubProcesses.sHost});

			long end = System.currentTimeMillis() + 90000;
			while (!run.Output("Frip2JDF").contains("NO LICENSE") && System.currentTimeMillis() < end)
			{
				Thread.sleep(200);
			}
			String log = run.Output("Frip2JDF");
			assertTrue(log, log.contains("NO LICENSE"));
			assertTrue(log, log.contains("Using as configFile: " + new File(config, "JDFP.xml")));
			assertFalse(log, log.contains("Problem with JDF setup"));
		}

		// behind the check: the web interface on the shipped JDFP2.xml, the DFS folder its spool folder
		File dfs = Files.createTempDirectory("dfs").toFile();
		Files.write(new File(dfs, "plate.txt").toPath(), "plate".getBytes(StandardCharsets.UTF_8));
		T_TName template = new T_TName();
		template.Define("dfsroot", T_TName.sName, T_TName.sTable);
		template.SetValue("dfsroot", dfs.getPath());
		JMF_TWebInterface web = new JMF_TWebInterface(new JMF_TController(new T_TName(), null));
		web.SetTemplate(template);
		try (FileInputStream in = new FileInputStream(new File(config, "JDFP2.xml")))
		{
			web.AddConfigStream(in);
		}
		try
		{
			web.Start();
			assertEquals(2, web.GetController().getDebugInfo().get("factories"));
			assertNotNull(web.GetWebAddress("JDFP", "JMF"));
			URL plate = new URL(web.GetWebAddress("DFS", "") + "/plate.txt");
			try (InputStream s = plate.openStream())
			{
				assertEquals("plate", new String(s.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		finally
		{
			web.Stop();
			new File(dfs, "plate.txt").delete();
			dfs.delete();
		}
	}
}
