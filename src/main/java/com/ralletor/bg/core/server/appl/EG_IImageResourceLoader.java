package com.ralletor.bg.core.server.appl;

import java.awt.Image;
import java.util.Properties;

/**
 * Loads images by name from a configured image resource location.
 */
public interface EG_IImageResourceLoader 
{
	/**
	 * Must be called before CreateImage; each loader reads its settings here.
	 */
	void SetProperties(Properties properties);
	Image CreateImage(String name) throws Exception;
 	Image CreateImage(String name, double scale) throws Exception;
}
