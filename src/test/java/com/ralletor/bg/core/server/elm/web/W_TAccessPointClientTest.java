/*
 * Runs the access point client's main against a local HTTP server on a free loopback port and
 * checks what it prints and writes. The server answers with the method, the URI, the Content-Type
 * and AutomationEngine-Token headers and the body it received, so each assertion sees exactly what
 * the client sent.
 */
package com.ralletor.bg.core.server.elm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class W_TAccessPointClientTest {

	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();

	/**
	 * Captures everything main prints by swapping System.out for a UTF-8 stream. The finally block
	 * puts the original back even when main throws, so later output still reaches the console.
	 */
	private static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			W_TAccessPointClient.main(args);
		}
		finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	@Test
	public void postsAFileAndGetsAnAnswer() throws Exception {
		// a loopback access point that answers with what it got
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The /ws/ context matches any path below it, so /ws/AccessPoint1 lands here. getFirst
		// gives null for a header the request lacks.
		server.createContext("/ws/", x -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = x.getRequestBody()) {
				in.transferTo(body);
			}
			byte[] answer = (x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Content-Type")
					+ " " + x.getRequestHeaders().getFirst("AutomationEngine-Token") + "\n" + body.toString("UTF-8")).getBytes("UTF-8");
			// The length passed is the byte count of the UTF-8 answer, not its character count, so
			// the declared length matches the body the client reads.
			x.sendResponseHeaders(200, answer.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ws/AccessPoint1";
			File pdf = iFolder.newFile("a.pdf");
			Files.write(pdf.toPath(), "%PDF-1.4 test".getBytes("UTF-8"));
			File token = iFolder.newFile("token.txt");
			// The token file ends in a newline, yet the header that arrives is secret-1 alone, so
			// the client sends the token without it.
			Files.write(token.toPath(), "secret-1\n".getBytes("UTF-8"));

			String out = run("-file", pdf.getPath(), "-url", url + "?filename=a.pdf", "-aetoken", token.getPath());
			assertTrue(out, out.startsWith("HTTP-POST  to " + url + "?filename=a.pdf"));
			assertTrue(out, out.contains("Response: \n200\nPOST /ws/AccessPoint1?filename=a.pdf application/octet-stream secret-1\n%PDF-1.4 test"));

			File answer = new File(iFolder.getRoot(), "answer.txt");
			// With -out, the answer body goes to the file and only the status is printed. No token
			// or content type is sent, so the echo shows null for both headers.
			out = run("-cmd", "get", "-url", url, "-out", answer.getPath());
			assertEquals("Response: \n200\n", out);
			assertEquals("GET /ws/AccessPoint1 null null\n", new String(Files.readAllBytes(answer.toPath()), "UTF-8"));
		}
		finally {
			server.stop(0);
		}
	}
}
