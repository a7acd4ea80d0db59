package com.ralletor.bg.core.server.gen.xsl_fo;

import java.io.InputStream;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/** Translator: loads the stylesheet from jar file */

public class XSLFO_TJarLoader implements XSLFO_IResourceLoader {

    /** Root point for loading files */
    private String iRoot;

    /** Set implementation specific properties for loading resources
     *  Property 'root' gives the prefix prepended to each resource name */
    public void        SetProperties(Properties  p) {
        // Used as a plain prefix with no separator added: "xsl/" and "a.xsl" give "xsl/a.xsl".
        iRoot = p.getProperty("root");
    }

    /** Try to read the data from a resource and return it as a Source */
    public Source CreateXSLT(String  resourceName)  throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        InputStream is = null;

        // try loading the stylesheet
        String  sResource = iRoot + resourceName;
        System.out.println("Load xslt : " + sResource);
        // A null class loader means the bootstrap loader, so the system loader is asked instead.
        if (loader == null) {
            is = ClassLoader.getSystemResourceAsStream(sResource);
        } else {
            is = loader.getResourceAsStream(sResource);
            // Falls back to the system loader when this class's loader cannot find the resource.
            if (is == null) {
                is = ClassLoader.getSystemResourceAsStream(sResource);
            }
        }

        InputStream xslSs = is;

        // The stream stays open for whoever reads the Source; null means not found.
        return (xslSs != null) ? new StreamSource(xslSs) : null;
    }



}
