package com.ralletor.bg.core.server.appl;

import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads localization data as class path resource bundles below the configured root.
 */
public class EG_TJarLocLoader implements EG_ILocResourceLoader
{
	private String iRoot;

	public void SetProperties(Properties properties)
	{
		iRoot = properties.getProperty("root");
	}

	public PropertyResourceBundle CreateLocalizationData(Locale locale, String name)
	throws Exception
	{
		// The root is a prefix to name. The cast fails unless the bundle found is
		// properties-based.
		return (PropertyResourceBundle) ResourceBundle.getBundle(iRoot + name, locale);
	}
}
