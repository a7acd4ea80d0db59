/*
 * Checks that SU_TUtils.downloadFile saves the whole body of a response that declares no length. A
 * JDK HttpServer on a loopback port streams 20 MiB in 64 KiB blocks, and the file is expected to
 * be named after the URL's last path segment and to hold every byte.
 */
package com.dorviza.server.softwareupdate.appl;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SU_TUtilsTest
{
	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();

	/**
	 * A server that sends no Content-Length (chunked) and more than 16 MiB: the whole file is
	 * downloaded.
	 */
	@Test
	public void downloadsAFileOfUnknownLengthCompletely() throws Exception
	{
		// 20 * 1024 * 1024 = 20,971,520 bytes, which is exactly 320 blocks of 64 KiB, so the loop
		// sends precisely size bytes.
		final int size = 20 * 1024 * 1024;
		// Port 0 lets the system choose a free port, which is read back from getAddress for the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/update.jar", x -> {
			// A length of 0 makes the JDK server use chunked transfer encoding, so no
			// Content-Length header is sent.
			x.sendResponseHeaders(200, 0);
			byte[] block = new byte[64 * 1024];
			try (OutputStream out = x.getResponseBody())
			{
				for (int sent = 0; sent < size; sent += block.length)
				{
					out.write(block);
				}
			}
		});
		server.start();
		try
		{
			File f = SU_TUtils.downloadFile(
					new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/update.jar"), iFolder.getRoot());
			// The saved file takes its name from the URL path "/update.jar".
			assertEquals("update.jar", f.getName());
			assertEquals(size, f.length());
		}
		finally
		{
			server.stop(0);
		}
	}
}
