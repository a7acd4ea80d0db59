/*
 * Sends one resource type both ways over a loopback HttpServer that stands in for the sync
 * servlet. A POST is parsed as MIME into the consumer repository; a GET builds a multipart answer
 * for the path after "/sync" from the producer repository. The uploader posts "/sn" from the local
 * producer, and the downloader fetches "/sn" and hands it to the consumer. Both directions must
 * give TConsumerFactory the same three entries in order: the type, the text part, and the file
 * part with its content. The handler and both clients share the two repositories and the unpack
 * folder.
 */
package com.dorviza.server.sync.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.MimeMultipart;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A resource type goes from a producer to a consumer over HTTP, both ways: posted by the uploader,
 * and answered to the downloader. The HTTP server here does what the sync servlet does.
 */
public class S_TResourceUpLoaderTest
{
    @Rule
    public TemporaryFolder iFolder = new TemporaryFolder();

    private HttpServer iServer;

    @After
    public void stop()
    {
        if (iServer != null)
            iServer.stop(0);
    }

    /** Produces "/sn": a text and a file. */
    static class TProducerFactory implements S_IResourceProducerFactory
    {
        /**
         * Set by the test before any request; the producer reads it only when a resource is asked
         * for.
         */
        File iFile;

        public void setHost(String pHost) {}

        /**
         * Registered as "sn" without a slash, while the GET handler looks it up as "/sn" and
         * expects it found, so the test expects both spellings to match.
         */
        public String[] getResourceTypes() { return new String[] { "sn" }; }

        public S_IResourceProducer createResourceProducer(String pType)
        {
            // The text part comes before the file part, and the consumer records them in this
            // order, as the expected strings show.
            return pRequest -> {
                ArrayList content = new ArrayList();
                content.add(new S_TDataSource.TString("names", "Customer,Order"));
                // The file's name becomes the part name, which the consumer records as
                // "names.txt".
                content.add(new S_TDataSource.TDataFile("application/octet-stream", iFile.getName(), iFile));
                return content;
            };
        }
    }

    /** Takes "/sn" in: keeps what arrived. */
    static class TConsumerFactory implements S_IResourceConsumerFactory
    {
        /**
         * Accumulates across calls, so the test clears it between the upload and the download
         * check.
         */
        List<String> iReceived = new ArrayList<String>();

        public void setHost(String pHost) {}

        public String[] getResourceTypes() { return new String[] { "/sn" }; }

        public S_IResourceConsumer createResourceConsumer(String pType)
        {
            // The type recorded is the PathInfo request property, "/sn" in both directions.
            return (Properties pRequest, List<S_TDataSource> pParts) -> {
                iReceived.add("type=" + pRequest.getProperty("PathInfo"));
                // Every part that is not text is cast to a data file and read inside this call,
                // because the received files are expected to be gone from the unpack folder once
                // the consumer returns.
                for (S_TDataSource part : pParts) {
                    if (part instanceof S_TDataSource.TString)
                        iReceived.add(part.getName() + "=" + ((S_TDataSource.TString) part).getText());
                    else
                        iReceived.add(part.getName() + "=file:" + new String(Files.readAllBytes(((S_TDataSource.TDataFile) part).getFile().toPath()), StandardCharsets.UTF_8));
                }
            };
        }
    }

    @Test
    public void uploadsAndDownloadsAResourceType() throws Exception
    {
        // The file content "smart names" is what both directions must deliver after "file:".
        File file = iFolder.newFile("names.txt");
        Files.write(file.toPath(), "smart names".getBytes(StandardCharsets.UTF_8));
        TProducerFactory producers = new TProducerFactory();
        producers.iFile = file;
        S_TResourceProducerRepository producerRepo = new S_TResourceProducerRepository();
        producerRepo.RegisterResourceProducerFactory(producers);
        TConsumerFactory consumers = new TConsumerFactory();
        S_TResourceConsumerRepository consumerRepo = new S_TResourceConsumerRepository();
        consumerRepo.RegisterResourceConsumerFactory(consumers);
        // The server's parser unpacks posted files here, and the downloader uses the same folder
        // as its temp dir, so one emptiness check at the end covers both directions.
        File unpack = iFolder.newFolder("unpack");

        iServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        iServer.createContext("/sync", exchange -> {
            try {
                if ("POST".equals(exchange.getRequestMethod())) {
                    // A new handler and parser are wired up for each POST, pointing at the
                    // consumer repository and the unpack folder.
                    S_TMimeResourceHandler h = new S_TMimeResourceHandler();
                    h.setResourceConsumerRepository(consumerRepo);
                    S_TMimeInputParser p = new S_TMimeInputParser();
                    p.setResourceHandler(h);
                    p.setUnPackDir(unpack);
                    p.Parse(exchange.getRequestBody());
                    // A length of -1 tells the JDK server that the response has no body.
                    exchange.sendResponseHeaders(200, -1);
                }
                else {
                    // The request path without its "/sync" prefix is the resource type: "/sync/sn"
                    // gives "/sn".
                    String pi = exchange.getRequestURI().getPath().substring("/sync".length());
                    Properties props = new Properties();
                    props.setProperty("PathInfo", pi);
                    MimeMultipart out = new MimeMultipart("mixed");
                    // The first body part carries the request properties, and the resource's parts
                    // are appended after it.
                    out.addBodyPart(S_IResourceProducer.CreateRequestPart(props));
                    // CleanUp runs only after StreamMultipart, so whatever the request set up
                    // under the temp root is still there while the body is written.
                    S_IResourceProducer.TRequest req = new S_IResourceProducer.TRequest(props, iFolder.getRoot());
                    S_IResourceProducer.BuildUpMultipart(out, producerRepo.getResourceProducer(pi).getResource(req));
                    exchange.getResponseHeaders().add("Content-Type", "multipart/mixed");
                    // A length of 0 means chunked encoding, since the multipart's size is not
                    // known before streaming.
                    exchange.sendResponseHeaders(200, 0);
                    S_IResourceProducer.StreamMultipart(out, exchange.getResponseBody(), true);
                    req.CleanUp();
                }
            }
            catch (Exception e) {
                // Any failure while parsing or producing becomes status 500, which the clients'
                // assertEquals(200, ...) checks would reject.
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        iServer.start();
        String host = "127.0.0.1:" + iServer.getAddress().getPort();

        S_TResourceUpLoader up = new S_TResourceUpLoader();
        up.setResourceProducerRepository(producerRepo);
        up.setTempDir(iFolder.newFolder("pack"));
        up.setUploadHost(host);
        // ExecSyncRequest returns the HTTP status of the exchange.
        assertEquals(200, up.ExecSyncRequest("/sn"));
        assertEquals("[type=/sn, names=Customer,Order, names.txt=file:smart names]", consumers.iReceived.toString());

        consumers.iReceived.clear();
        S_TResourceDownLoader down = new S_TResourceDownLoader();
        down.setResourceConsumerRepository(consumerRepo);
        down.setTempDir(unpack);
        down.setXMLParser(DocumentBuilderFactory.newInstance().newDocumentBuilder());
        down.setDownloadHost(host);
        assertEquals(200, down.ExecSyncRequest("/sn", false));
        assertEquals("[type=/sn, names=Customer,Order, names.txt=file:smart names]", consumers.iReceived.toString());

        // the received files are gone once the consumer has them
        assertEquals(0, unpack.list().length);
        // no producer for it
        assertTrue(producerRepo.getResourceProducer("/dgc") == null);
        // A path under "/sn" is expected to find the "/sn" consumer, while "/dgc" has no producer
        // at all.
        assertFalse(consumerRepo.getResourceConsumer("/sn/x") == null);
    }
}
