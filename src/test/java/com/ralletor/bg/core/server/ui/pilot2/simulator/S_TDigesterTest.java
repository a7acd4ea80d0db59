/*
 * Writes two call logs to a temporary folder and passes them, with the digest path, to
 * S_TDigester.main through system properties, which a finally block restores. The digest XML is
 * then parsed, and its single Request element is checked against box-plot figures for the
 * successful getA timings.
 */
package com.ralletor.bg.core.server.ui.pilot2.simulator;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * S_TDigester reads the simulator's call logs and writes the box-plot figures per class.method.
 */
public class S_TDigesterTest
{
    /**
     * JAXP system property that picks the TransformerFactory implementation; its old value is
     * saved before the run and put back afterwards.
     */
    private static final String FACTORY = "javax.xml.transform.TransformerFactory";

    @Rule
    public TemporaryFolder iFolder = new TemporaryFolder();

    @Test
    public void digestsTheTimingsOfTheCallsPerMethod() throws Exception
    {
        // class at 2, timing at 3, method at 5, status at 7
        File a = iFolder.newFile("a.log");
        Files.write(a.toPath(), ("x,info,com.example.Svc,10,0,getA,y,success\n"
            + "x,info,com.example.Svc,20,0,getA,y,success\n"
            + "x,info,com.example.Svc,30,0,getA,y,success\n").getBytes(StandardCharsets.UTF_8));
        File b = iFolder.newFile("b.log");
        // Adds a failed getA, a failed putB and a line that is not a record; the expected Samples
        // of 5 leaves the failed getA and the malformed line out of the timings.
        Files.write(b.toPath(), ("x,info,com.example.Svc,40,0,getA,y,success\n"
            + "x,info,com.example.Svc,500,0,getA,y,success\n"
            + "x,info,com.example.Svc,7,0,getA,y,FAILURE (1)\n"
            + "x,info,com.example.Svc,7,0,putB,y,FAILURE (1)\n"
            + "not a record\n").getBytes(StandardCharsets.UTF_8));
        File digest = new File(iFolder.getRoot(), "digest.xml");

        String factory = System.getProperty(FACTORY);
        System.setProperty("inputFiles", a.getPath() + "," + b.getPath());
        System.setProperty("digestFile", digest.getPath());
        // xalan 2.4.1 (which fop 0.20.5 brings) cannot write to a StreamResult of a File; the
        // JDK's transformer can
        System.setProperty(FACTORY, "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
        try
        {
            S_TDigester.main(new String[0]);
        }
        finally
        {
            System.clearProperty("inputFiles");
            System.clearProperty("digestFile");
            // System.setProperty throws NullPointerException on a null value, so a factory that
            // was unset is cleared instead.
            if (factory == null)
                System.clearProperty(FACTORY);
            else
                System.setProperty(FACTORY, factory);
        }

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(digest);
        // putB only failed: no Request of its own
        assertEquals(1, doc.getElementsByTagName("Request").getLength());
        Element request = (Element) doc.getElementsByTagName("Request").item(0);
        assertEquals("com.example.Svc.getA", text(request, "Method"));
        // The five successful getA timings sorted are 10, 20, 30, 40, 500: median 30, lower-half
        // median (10+20)/2 = 15, upper-half median (40+500)/2 = 270.
        assertEquals("10", text(request, "Minimum"));
        assertEquals("15", text(request, "Q1"));
        assertEquals("30", text(request, "Q2"));
        assertEquals("270", text(request, "Q3"));
        assertEquals("500", text(request, "Maximum"));
        // The expected fence fits Q3 + 1.5 × (Q3 − Q1) = 270 + 1.5 × 255 = 652.5, written as 652.
        assertEquals("652", text(request, "UpperInnerFence"));
        assertEquals("5", text(request, "Samples"));
        assertEquals("1", text(request, "Failed"));
    }

    private static String text(Element parent, String name)
    {
        return parent.getElementsByTagName(name).item(0).getTextContent();
    }
}
