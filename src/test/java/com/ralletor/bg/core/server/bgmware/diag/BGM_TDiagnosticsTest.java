/*
 * Starts the daemon and CFS, asks the daemon to make CFS dump its threads, and polls the CFS
 * output until the dump shows. It then reads the daemon's log in one block and finally opens a
 * streamed log connection and reads one block from it. The log checks come after the dump, so the
 * log already holds both the registration line and the dump line.
 */
package com.ralletor.bg.core.server.bgmware.diag;

import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgmware.BGM_TBuf;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TSupport;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.stubs.StubProcesses;

import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The diagnostics window's calls to the BGMD (C2): a thread dump of a server named by its instance
 * number (BGM_TMainPanel), the log read in blocks (BGM_TLogReader) and streamed to a log view
 * (BGM_TMain through BGM_TClient.SetupConnection).
 */
public class BGM_TDiagnosticsTest
{
	@Test
	public void dumpsThreadsAndShowsTheLog() throws Exception
	{
		try (StubProcesses run = new StubProcesses(null))
		{
			run.StartBGMD().StartCFS();
			BGM_TProxy bgmd = new BGM_TProxy(StubProcesses.sHost);
			assertTrue(bgmd.PutDumpThreads("CFS", new BG_TUInt16(1)));
			bgmd.CancelConnection();
			// The dump arrives asynchronously, so the output is polled every 100 ms for up to 20
			// seconds before the assertion.
			long end = System.currentTimeMillis() + 20000;
			while (!run.Output("CFS").contains(":DumpThreads") && System.currentTimeMillis() < end)
			{
				Thread.sleep(100);
			}
			assertTrue(run.Output("CFS"), run.Output("CFS").contains(":DumpThreads"));

			BGM_TLogReader reader = new BGM_TLogReader(StubProcesses.sHost);
			reader.SetSource(null);
			int size = reader.GetSize();
			// The range 0 to size - 1 covers the log as GetSize reports it.
			String log = new String(reader.GetBlock(0, size - 1).GetData(), StandardCharsets.UTF_8);
			reader.close();
			assertTrue(log, log.contains("registered CFS-1") && log.contains("THREADDUMP sent to CFS-1"));

			// With a capacity of one, the queue holds the single socket channel the callback hands
			// over, and poll waits up to 30 seconds for it.
			BlockingQueue<Object> channel = new ArrayBlockingQueue<>(1);
			BGM_TClient client = new BGM_TClient();
			client.SetHostPort(StubProcesses.sHost, BGM_TSupport.DAEMON_PORT);
			// The client connects straight to the daemon port; SetupConnection then passes the
			// opened channel to the callback.
			client.Reconnect();
			client.SetupConnection((o, arg) -> channel.offer(arg), 1);
			SocketChannel c = (SocketChannel)channel.poll(30, TimeUnit.SECONDS);
			BGM_TBuf buf = new BGM_TBuf();
			BGM_TSupport.ReadBlock(c.socket(), buf);
			String chunk = new String(buf.GetBuffer(), 0, buf.GetLength(), StandardCharsets.UTF_8);
			assertTrue(chunk, chunk.contains("registered CFS-1"));
			// The test took the channel from the callback, so it closes it itself before
			// cancelling the client.
			c.close();
			client.CancelConnection();
		}
	}
}
