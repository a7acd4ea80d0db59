package com.dorviza.server.load.utl;

import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TServer;
import com.ralletor.bg.stubs.StubProcesses;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The load events the capturer hands on, with events provided from outside (as LoadServer does)
 * and the initial situation asked from the TaskManager (BGMD, CFS and EventBroker stand-ins).
 */
public class LD_TDataCapturerTest
{
	@Test
	public void dispatchesAfterAQuickRestart() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null))
		{
			run.StartBGMD().StartCFS().StartEventBroker().StartServer("TaskManager", TM_TServer.class.getName());
			LD_TDataCapturer capturer = new LD_TDataCapturer(StubProcesses.sHost, null);
			capturer.setExternalEventProvider(true);
			final CountDownLatch loads = new CountDownLatch(1);
			capturer.addEventListener(new LD_IEventListener()
			{
				@Override
				public void handleEvent(LD_TEvent pEvent)
				{
					if (pEvent.isLoad())
					{
						loads.countDown();
					}
				}
			});
			capturer.Start();
			try
			{
				// restarted while its dispatcher is still inside its 3-second poll
				capturer.Stop();
				capturer.Start();
				assertTrue(capturer.isCapturing());
				Thread.sleep(4000);
				Hashtable<String, Object> load = new Hashtable<>();
				load.put("Type", "SystemLoad");
				load.put("Host", "node1");
				load.put("CPU", 0.5);
				load.put("Load", 0.25);
				load.put("Time", System.currentTimeMillis());
				capturer.consumeEvent(load);
				assertTrue("the load event was not dispatched", loads.await(5, TimeUnit.SECONDS));
			}
			finally
			{
				capturer.Stop();
			}
		}
	}
}
