package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import static org.junit.Assert.assertEquals;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * The imaging server started as the README says (BGMD, config server and EventBroker
 * replacements, TaskManager and LogServer first; its JMF web server set up from stubs/imaging):
 * it registers as PixelMachineServer, serves PM_TProxy, and runs the ImagingFromAE task of
 * Servers/PixelMachineServer/Tasks named by a ticket executed on it, as the TaskManager does.
 * No imaging engine (PixelMachine) runs here, so the task, from its start, finds none for the
 * ticket's device, tells the TaskManager so and ends in error.
 */
public class PM_TServerTest
{
	@Test
	public void runsAnImagingTaskFromItsStart() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null))
		{
			new File(run.DataRoot(), "Imaging").mkdirs();
			run.StartBGMD().StartCFS().StartEventBroker().StartServer("TaskManager", TM_TServer.class.getName())
					.StartServer("LogServer", "com.ralletor.bg.core.server.log.Log_TServer")
					.StartServer("PixelMachineServer", PM_TServer.class.getName(),
							"-Dbgm.servername=PixelMachineServer", "-DPort=0", "-DTimeOut=60", "stubs/imaging");
			String said = run.Output("PixelMachineServer");
			// its proof servers (Servers/PixelMachineServer/ProofServers: localhost, by this machine's name)
			assertEquals(said, List.of(InetAddress.getLocalHost().getHostName().toUpperCase())
					, PM_TProxy.getPMProxy(StubProcesses.sHost).getProofServers());

			AT_TTicket ticket = new AT_TTicket();
			ticket.SetTaskID("PM-1-test");
			ticket.SetTaskName("ContoneProofing");
			ticket.SetDeviceName("Proofer1");
			Vector<BG_TURL> inputs = new Vector<>();
			inputs.add(BG_TURL.LocalToBG_TURL(new File(run.DataRoot(), "job.pdf").getPath()));
			ticket.SetInputs(inputs);
			BGM_TClient server = new BGM_TClient(StubProcesses.sHost, "PixelMachineServer");
			AT_TTicket done = (AT_TTicket) server.RPC(-1, "Execute", new Object[] { ticket });
			server.CancelConnection();

			assertEquals(said, 3, done.ExecutionStatus());
			TM_TProxy tm = new TM_TProxy(StubProcesses.sHost);
			Vector<Object> messages = tm.GetMessages("PM-1-test", 0, 100);
			tm.CancelConnection();
			assertEquals("Imaging.NoIEForSelectedDevice", ((Hashtable<?, ?>) messages.get(1)).get("Message"));
		}
	}
}
