/*
 * Tests H_TPoster against an echo server, through its command-line main and through its Send
 * method. A loopback HttpServer under "/ws/" replies with the request's method, URI, Content-Type
 * and body, so the output captured from System.out shows exactly what the poster sent. The cases
 * are a plain GET, a file POST, a multipart form with a field and a file, a stream POST with
 * chunked streaming switched off through reflection and restored, and the report of a 404 status.
 */
package com.dorviza.utl.http;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class H_TPosterTest
{
    @Rule
    public TemporaryFolder iFolder = new TemporaryFolder();

    private HttpServer iServer;
    private String iBase;

    /** a loopback server that answers with the method, content type and body of the request */
    @Before
    public void startServer() throws Exception
    {
        // A fresh server on a free port is started for each test, and iBase keeps its base URL.
        iServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        iServer.createContext("/ws/", x -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The whole request body is read before the answer is built, so the echo holds all of
            // it.
            try (InputStream in = x.getRequestBody()) { in.transferTo(body); }
            // getFirst returns null when no Content-Type was sent, which shows up as the word
            // "null" in the GET case.
            byte[] answer = (x.getRequestMethod() + " " + x.getRequestURI() + " "
                + x.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("UTF-8")).getBytes("UTF-8");
            // Passing the exact length sends a fixed Content-Length response instead of a chunked
            // one.
            x.sendResponseHeaders(200, answer.length);
            try (OutputStream out = x.getResponseBody()) { out.write(answer); }
        });
        iServer.start();
        iBase = "http://127.0.0.1:" + iServer.getAddress().getPort();
    }

    @After
    public void stopServer()
    {
        iServer.stop(0);
    }

    /**
     * Swaps System.out for a buffer while main runs, restores it in finally even if main throws,
     * and returns what main printed.
     */
    private static String run(String... args) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try
        {
            H_TPoster.main(args);
        }
        finally
        {
            System.setOut(out);
        }
        return buf.toString("UTF-8");
    }

    @Test
    public void getsAndPostsFilesAndForms() throws Exception
    {
        File f = iFolder.newFile("job.xml");
        Files.write(f.toPath(), "<job name='TestJob1'/>".getBytes("UTF-8"));

        // With only -p the poster sends a GET with no body and no Content-Type, hence "null".
        String out = run("-p", iBase + "/ws/AccessPoint");
        assertTrue(out, out.startsWith("GET /ws/AccessPoint null\n"));

        // -f posts the file's bytes as the raw body with type application/octet-stream.
        out = run("-p", iBase + "/ws/in", "-f", f.getPath());
        assertTrue(out, out.startsWith("POST /ws/in application/octet-stream\n<job name='TestJob1'/>"));

        // -paramf and -param together produce a multipart/form-data POST carrying the file and the
        // field "jobname".
        out = run("-p", iBase + "/ws/AccessPoint", "-paramf", f.getPath(), "-param", "jobname", "TestJob1");
        assertTrue(out, out.startsWith("POST /ws/AccessPoint multipart/form-data; boundary="));
        // The boundary runs from just after "boundary=" (9 characters) to the end of the first
        // line: "...; boundary=abc\n" gives "abc".
        String boundary = out.substring(out.indexOf("boundary=") + 9, out.indexOf('\n'));
        // The file part ends with the closing delimiter "--" + boundary + "--", so it must be the
        // last part of the form.
        assertTrue(out, out.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"jobname\"\r\n\r\nTestJob1\r\n"));
        assertTrue(out, out.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"job.xml\"; filename=\"job.xml\"\r\n"
            + "Content-Type: application/octet-stream\r\n\r\n<job name='TestJob1'/>\r\n--" + boundary + "--\r\n"));
    }

    /** with http.chunkedstreaming=0 a stream is buffered to learn its length, then posted */
    @Test
    public void postsAStreamWithoutChunkedStreaming() throws Exception
    {
        // sChunkedStreaming is a private static field, so it is set through reflection and put
        // back in finally together with System.out, keeping later tests unaffected.
        Field chunked = H_TPoster.class.getDeclaredField("sChunkedStreaming");
        chunked.setAccessible(true);
        int old = chunked.getInt(null);
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        String err;
        chunked.setInt(null, 0);
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try
        {
            H_TPoster poster = new H_TPoster(new URL(iBase + "/ws/in"), true);
            // Send returns null on success; any other value is the error, used as the failure
            // message below.
            err = poster.Send(new ByteArrayInputStream("<job name='TestJob1'/>".getBytes("UTF-8")), "text/xml");
        }
        finally
        {
            System.setOut(out);
            chunked.setInt(null, old);
        }
        assertNull(err, err);
        String answer = buf.toString("UTF-8");
        // The echo arrives in buf, so Send writes the response to System.out, and the body must
        // have arrived whole with the given text/xml type.
        assertTrue(answer, answer.startsWith("POST /ws/in text/xml\n<job name='TestJob1'/>"));
    }

    @Test
    public void printsTheStatusOfAFailedRequest() throws Exception
    {
        // "/nothing/here" lies outside the "/ws/" context, so the JDK server itself answers 404,
        // and the poster prints its code and reason.
        String out = run("-p", iBase + "/nothing/here");
        assertTrue(out, out.contains("Http response:404:Not Found"));
    }
}
