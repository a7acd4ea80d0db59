package com.ralletor.bg.core.server.gen.xsl_fo;

import java.util.Properties;

import javax.xml.transform.Source;

/**
 * Both loaders here read their 'root' property in SetProperties, so it has to be called before
 * CreateXSLT, which returns null when nothing is found.
 */
public interface XSLFO_IResourceLoader {
    /** Set implementation specific properties for loading resources */
    void                   SetProperties(Properties  p);

    /** Try to read the data from a resource and return it as a Source */
    Source CreateXSLT(String  resourceName)  throws Exception;

}
