/*
 * Builds a small config tree with one file-server root node pointing at a temporary folder, saves
 * it as DATAROOT/CFS/Config.db, and writes a diagnostics XML file with one suite. A factory given
 * that XML, the data root and host localhost must list four built-in suites followed by the XML
 * suite. It must run the Containers suite as one result per root node and pass the XML suite's
 * reverse-DNS test. It must also return an empty map for an unknown suite name.
 */
package com.dorviza.server.diagnostics.servertests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_TTestSuiteCallable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs diagnostics suites of the server factory on this machine, with the config tree read from
 * DATAROOT/CFS/Config.db (no config server) and one suite described in XML.
 */
public class DI_TServerTestSuiteFactoryTest
{
    @Rule
    public TemporaryFolder iFolder = new TemporaryFolder();

    @Test
    public void runsTheContainersSuiteAndASuiteOfTheXmlFile() throws Exception
    {
        File dataRoot = iFolder.newFolder("data");
        File share = iFolder.newFolder("jobs");

        // Servers/FileServer/RootNodes/Jobs = the share's folder on this machine
        BG_TTree root = new BG_TTree();
        BG_TTree servers = new BG_TTree();
        root.Add("Servers", servers);
        BG_TTree fileServer = new BG_TTree();
        servers.Add("FileServer", fileServer);
        BG_TTree rootNodes = new BG_TTree();
        fileServer.Add("RootNodes", rootNodes);
        // The leaf holds the share folder as a BG_TURL converted from its local path, so the
        // Containers suite sees exactly one root node, named Jobs.
        rootNodes.Add("Jobs", new BG_TTree(BG_TURL.LocalToBG_TURL(share.getPath())));
        File cfs = new File(dataRoot, "CFS");
        cfs.mkdirs();
        // Config.db holds the whole tree as one object written by BG_TOutputStream, and the
        // try-with-resources closes the file before the factory is created.
        try (OutputStream os = new FileOutputStream(new File(cfs, "Config.db")))
        {
            new BG_TOutputStream(os).WriteObject(root);
        }

        File xml = iFolder.newFile("serverdiagnostics.xml");
        Files.write(xml.toPath(), ("<diagnostics>\n"
            + "  <testsuite name=\"Local\">\n"
            + "    <test name=\"Localhost\" localizedName=\"sharedtests.name.LOCALHOST_REVERSE_DNS\"\n"
            + "          class=\"com.dorviza.server.diagnostics.sharedtests.DI_TLocalhostReverseDnsTest\"/>\n"
            + "  </testsuite>\n"
            + "</diagnostics>\n").getBytes(StandardCharsets.UTF_8));

        // The factory is AutoCloseable, so this block releases it even when an assertion fails.
        try (DI_TServerTestSuiteFactory factory = new DI_TServerTestSuiteFactory(xml.toURI().toURL()))
        {
            factory.setDataRoot(dataRoot);
            factory.setHost("localhost");

            // assertArrayEquals compares position by position, so the XML suite must come after
            // the built-in ones.
            assertArrayEquals(new String[] { "Containers", "Disks", "Network", "Health", "Local" }, factory.getTestSuiteNames());

            // one compound test per root node: the file server's SMB port, then the disk space
            Map<String, DI_IResult> containers = new DI_TTestSuiteCallable("Containers", factory).call();
            assertEquals(Arrays.asList("Jobs"), Arrays.asList(containers.keySet().toArray()));
            DI_IResult jobs = containers.get("Jobs");
            // Both outcomes are accepted because the result depends on whether this machine
            // answers on the SMB port. On ERROR the connect failure names the root node as its
            // first argument, and the dependent disk space test reports that it was not run.
            if (jobs.getStatus() == DI_IResult.Status.ERROR)
            {
                // no SMB server here: the disk space test is skipped
                assertEquals("servertests.fileserver_connect_failed", jobs.getDetails().getLookupName());
                assertEquals("Jobs", jobs.getDetails().getArguments()[0]);
                assertTrue(Arrays.toString(jobs.getMessages()),
                    Arrays.asList(jobs.getMessages()).contains("ContainerDiskSpace-Jobs: Not run: FileServer-Jobs failed."));
            }
            else
            {
                assertTrue(jobs.getDetails().getLookupName(), jobs.getDetails().getLookupName().startsWith("servertests.container_diskspace_"));
            }

            Map<String, DI_IResult> local = new DI_TTestSuiteCallable("Local", factory).call();
            assertEquals(Arrays.asList("Localhost"), Arrays.asList(local.keySet().toArray()));
            DI_IResult localhost = local.get("Localhost");
            assertEquals(DI_IResult.Status.OK, localhost.getStatus());
            assertEquals("sharedtests.localhost_reverse_dns_ok", localhost.getDetails().getLookupName());

            assertTrue(new DI_TTestSuiteCallable("NoSuchSuite", factory).call().isEmpty());
        }
    }
}
