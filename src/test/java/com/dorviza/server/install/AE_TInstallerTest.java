/*
 * Starts BGMD, the config server, the event broker and a ticket server, then writes a small
 * install script that adds one task. It runs AE_TInstaller's main in a separate JVM on the same
 * class path, with DATAROOT and PROGROOT set to the run's data root. After the process exits with
 * status 0 within a minute, the config server must hold the task's option panel and task class
 * under /Tasks/Instances/demoTask.
 */
package com.dorviza.server.install;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * F1: AE_TInstaller, as its main runs it, imports an .ae script against the stand-ins (BGMD, CFS,
 * EventBroker, TicketServer): its tasktool addtask puts the task into Tasks/Instances.
 */
public class AE_TInstallerTest
{
	@Test
	public void importsATaskFromAnAeScript() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null))
		{
			run.StartBGMD().StartCFS().StartEventBroker().StartTicketServer();
			File script = new File(run.DataRoot(), "demo.ae");
			Files.write(script.toPath(), ("<install><tasktool><cmd nam=\"addtask\">"
					+ "<arg nam=\"name\">demoTask</arg><arg nam=\"panel\">RP_TOptionsPanel</arg>"
					+ "<arg nam=\"group\">Workflow</arg></cmd></tasktool></install>").getBytes(StandardCharsets.UTF_8));
			String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
			ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", cp, "-DDATAROOT=" + run.DataRoot().getPath(), "-DPROGROOT=" + run.DataRoot().getPath(),
					AE_TInstaller.class.getName(), "--file=" + script.getPath(), "--server=" + StubProcesses.sHost);
			// the installer reads the machine's architecture as Windows names it
			pb.environment().put("PROCESSOR_ARCHITECTURE", "AMD64");
			Process p = pb.redirectErrorStream(true).redirectOutput(run.Log("AE_TInstaller")).start();
			// Each assertion passes the installer's captured output as its message, so a failure
			// shows what the process printed.
			assertEquals(run.Output("AE_TInstaller"), true, p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(run.Output("AE_TInstaller"), 0, p.exitValue());
			CFS_TProxy cfs = new CFS_TProxy(StubProcesses.sHost);
			assertEquals("RP_TOptionsPanel", cfs.Get("/Tasks/Instances/demoTask/OptionPanel"));
			// The group given as Workflow in the script is read back as the lowercase task class
			// workflow.
			assertEquals("workflow", cfs.Get("/Tasks/Instances/demoTask/TaskClass"));
			cfs.CancelConnection();
		}
	}
}
