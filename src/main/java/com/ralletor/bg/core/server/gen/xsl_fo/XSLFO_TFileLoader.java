package com.ralletor.bg.core.server.gen.xsl_fo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/** Translator: loads the stylesheet from a normal file */
public class XSLFO_TFileLoader implements XSLFO_IResourceLoader {
    /** Root point for loading files */
    private File[] iRoots;

    /**
     * Set implementation specific properties for loading resources
     * Property 'root' gives ';' separated list of valid roots
     */
    public void    SetProperties(Properties  p) {
        String  root = p.getProperty("root");
        ArrayList list = new ArrayList(5);
        list.clear();
        // StringTokenizer yields no empty tokens, so "a;;b" gives just "a" and "b".
        StringTokenizer t = new StringTokenizer(root, ";");
        while (t.hasMoreTokens()) {
            String tok = t.nextToken();
            File f = new File(tok);
            // Entries that are missing or are not directories are dropped but still logged below.
            if (f.exists() && f.isDirectory()) {
                list.add(f);
            }
            System.out.println("Root: " + tok);
        }
        // List order is kept, so earlier roots take precedence in CreateXSLT.
        iRoots = (File[])list.toArray(new File[list.size()]);
    }

    /** Try to read the data from a resource and return it as a Source */
    public Source  CreateXSLT(String  resourceName)  throws Exception {
        System.out.println("XSLFO_TFileLoader: CreateXSLT " + resourceName);
        StreamSource ss = null;

        // read stylesheet
        Reader r = null;
        // The first root holding the name wins; with roots "a;b" both holding x.xsl, a/x.xsl is
        // used. Null is returned when no root has it.
        for (int i = 0; ss == null && i < iRoots.length; i++) {
            File f = new File(iRoots[i], resourceName);
            System.out.println("    read stylesheet : " + f);

            if (f.exists()) {
                // getCanonicalPath may throw IOException, which leaves through the throws clause.
                ss = new StreamSource(new File(f.getCanonicalPath()));
                break;
            }
        }
        return ss;
    }

    /** Returns a stream to the file of that name under the first root holding it, or null */
    public InputStream getResourceStream(String resourceName) throws Exception {
        File f = Find(resourceName);
        return f == null ? null : new FileInputStream(f);
    }

    /** Returns the URL of the file (or folder, e.g. "fonts/") under the first root holding it, or null */
    public URL getResourceURL(String resourceName) throws Exception {
        File f = Find(resourceName);
        return f == null ? null : f.getCanonicalFile().toURI().toURL();
    }

    /** The first root holding the name wins, as in CreateXSLT */
    private File Find(String resourceName) {
        for (int i = 0; i < iRoots.length; i++) {
            File f = new File(iRoots[i], resourceName);
            if (f.exists()) return f;
        }
        return null;
    }
}
