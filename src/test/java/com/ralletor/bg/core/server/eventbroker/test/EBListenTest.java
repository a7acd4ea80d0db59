package com.ralletor.bg.core.server.eventbroker.test;

import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.stubs.StubProcesses;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * EBListen (F14) run as its users run it, in a process of its own against the EventBroker
 * replacement: the events matching its -k filter are printed, and an input line ends it with the
 * count of events received.
 */
public class EBListenTest
{
	@Test
	public void printsTheEventsOfItsFilter() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null))
		{
			run.StartBGMD().StartEventBroker();
			Process listen = run.Start("EBListen", "com.ralletor.bg.core.server.eventbroker.test.EBListen",
					"-host", StubProcesses.sHost, "-noload", "-k", "Type", "EBListenTest");

			Hashtable<String, Object> event = new Hashtable<>();
			event.put("Type", "EBListenTest");
			event.put("Operation", "Hello");
			event.put("Job", "job-4711");
			Hashtable<String, Object> other = new Hashtable<>();
			other.put("Type", "SomethingElse");
			other.put("Job", "job-other");
			EB_TSender sender = new EB_TSender(StubProcesses.sHost);
			try
			{
				// the listener registers its filter a moment after it starts: send until it shows
				long end = System.currentTimeMillis() + 30000;
				while (!run.Output("EBListen").contains("job-4711"))
				{
					assertTrue(run.Output("EBListen"), listen.isAlive() && System.currentTimeMillis() < end);
					sender.Broadcast(other);
					sender.Broadcast(event);
					Thread.sleep(300);
				}
			}
			finally
			{
				sender.CancelConnection();
			}
			listen.getOutputStream().write('\n');
			listen.getOutputStream().flush();
			assertTrue(listen.waitFor(30, TimeUnit.SECONDS));
			String out = run.Output("EBListen");
			assertTrue(out, out.contains("Hello"));
			assertTrue(out, !out.contains("job-other"));
			assertTrue(out, out.matches("(?s).*Events received: [1-9].*"));
		}
	}
}
