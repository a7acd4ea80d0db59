package com.ralletor.bg.core.server.gen.xsl_fo;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Used by <code>XSLFO_TOutputter</code> for loading stylesheets,
 * fonts etc.
 *
 */


public interface XSLFO_IResourceLoader
{
    /**
	 * Set the properties to be used by ResourceLoader.
	 * Loader will look for the property 'root' to determine the
	 * place to search.
	 *
	 * @param inProperties  the properties
	 */
	public void SetProperties(Properties inProperties);

    /**
     * Returns stream to the resource with the specified name.
     *
     * @param inResourceName name to the resource (could be a relative path)
     * @return stream or null if resource not found
     * @throws Exception   if whatever happens
     */
    public InputStream getResourceStream(String inResourceName) throws Exception;


    /**
     * Returns URL to the resource with the specified name.
     *
     * @param inResourceName name to the resource (could be a relative path)
     * @return URL or null if resource not found
     * @throws Exception   if whatever happens
     */
    public URL getResourceURL(String inResourceName) throws Exception;

}
