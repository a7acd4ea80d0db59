/*
 * Runs SU_TFileContentCollector's command-line main in collect mode on a temporary folder holding
 * two jars and one text file. It captures System.out and checks the printed report: a count of 2,
 * then each jar's name followed by its manifest as a data block, in name order, with the manifest
 * bytes shown in hex. The jar helper gives each file a manifest and one entry, so both are valid
 * zips.
 */
package com.dorviza.server.softwareupdate.utl;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SU_TFileContentCollectorTest
{
    @Rule
    public TemporaryFolder iFolder = new TemporaryFolder();

    /**
     * Writes a jar into the temporary folder; the manifest handed to JarOutputStream is written
     * ahead of the entries, and the single a.txt entry holding 'x' keeps the archive from being
     * empty.
     */
    private void jar(String name, String title) throws Exception
    {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, title);
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(new File(iFolder.getRoot(), name)), mf))
        {
            jos.putNextEntry(new ZipEntry("a.txt"));
            jos.write('x');
        }
    }

    @Test
    public void collectsTheManifestsOfTheJarsInAFolder() throws Exception
    {
        jar("beta.jar", "beta");
        // "Alpha.jar" is expected at index 0 and "beta.jar" at index 2. 'A' (65) sorts before 'b'
        // (98) whether the comparison ignores case or not, so the expected order holds either way.
        jar("Alpha.jar", "alpha");
        // no zip file: left out
        Files.write(new File(iFolder.getRoot(), "notes.txt").toPath(), "no jar".getBytes("UTF-8"));

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush with UTF-8 makes everything main prints land in buf; the original stream is
        // restored in finally so later tests print normally.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try
        {
            SU_TFileContentCollector.main(new String[] { "-cmd", "collect", "-folder", iFolder.getRoot().getPath(), "-verbose" });
        }
        finally
        {
            System.setOut(out);
        }
        String s = buf.toString("UTF-8");
        // "files:2" means notes.txt, which is not a zip, was not counted.
        assertTrue(s, s.startsWith("collected Manifests for files:2"));
        // file name, then its manifest as a data block, sorted by name
        assertTrue(s, s.indexOf("[ 0 ] = \"Alpha.jar\"") > 0);
        // The report alternates name and data block, so index 1 is Alpha.jar's manifest and index
        // 2 the next name.
        assertTrue(s, s.indexOf("[ 1 ] = BG_TDataBlock") > 0);
        assertTrue(s, s.indexOf("[ 2 ] = \"beta.jar\"") > 0);
        // "Manifest-Version: 1.0" as hex
        assertTrue(s, s.contains("4d61 6e69 6665 7374 2d56 6572 7369 6f6e"));
    }
}
