package com.ralletor.bg.core.server.gen.xsl_fo;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class XSLFO_TJarLoader implements XSLFO_IResourceLoader
{
    /**
     * Prefix for every resource name. It is empty unless SetProperties finds 'root'; for example,
     * root "xsl/" turns "fonts/a.ttf" into "xsl/fonts/a.ttf".
     */
    private String iRoot = "";

    /**
     * Sets the properties to be used by ResourceLoader.
     * Loader will look for the property 'root' to determine the
     * place to search.
     */
    public void SetProperties(Properties inProperties)
    {
        String s = inProperties.getProperty("root");
        // A missing 'root' keeps the previous prefix.
        if (s !=null)
        {
            iRoot = s;
        }
    }

    /**
     * Returns a stream to a StyleSheet or Font
     *
     * @param inResourceName  name of stylesheet of font
     * @return  stream, or null if not found
     * @exception Exception  in case of error
     */
    public InputStream getResourceStream(String inResourceName) throws Exception
    {
        InputStream aStream=null;
        String aResourceName = iRoot + inResourceName;

        ClassLoader aCL = getClass().getClassLoader();
        // A null class loader means the bootstrap loader loaded this class, so only the system
        // loader is asked.
        if (aCL == null)
        {
            aStream = ClassLoader.getSystemResourceAsStream(aResourceName);
        }
        else
        {
            aStream = aCL.getResourceAsStream(aResourceName);
            // Falls back to the system class loader when this class's loader lacks the resource.
            if (aStream == null)
            {
                aStream = ClassLoader.getSystemResourceAsStream(aResourceName);
            }
        }
        System.out.println("Loaded (Stream from jar) : " + aResourceName + " : " + (aStream !=null ? "OK" : "null"));
        return aStream;
    }


    public URL getResourceURL(String inResourceName) throws Exception
    {
        URL aURL=null;
        String aResourceName = iRoot + inResourceName;

        ClassLoader aCL = getClass().getClassLoader();
        if (aCL == null)
        {
            aURL = ClassLoader.getSystemResource(aResourceName);
        }
        else
        {
            // Same lookup order as getResourceStream.
            aURL = aCL.getResource(aResourceName);
            if (aURL == null)
            {
                aURL = ClassLoader.getSystemResource(aResourceName);
            }
        }
        System.out.println("Loaded (URL in jar) : " + aResourceName + " : " + aURL );
        return aURL;

    }

}
