/*
 * Builds a file-based localization loader. The semicolon-separated "root" property is split, only
 * existing directories are kept, and they are handed to EG_TResourceBundle, which resolves names
 * to .properties files.
 */
package com.ralletor.bg.core.server.appl;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.StringTokenizer;

/**
 * Loads localization data from property files in the configured root directories.
 */
public class EG_TFileLocLoader implements EG_ILocResourceLoader
{
	private EG_TResourceBundle iRB = null;

	public void SetProperties(Properties properties)
	{
		String s1 = properties.getProperty("root");
		StringTokenizer tokenizer = new StringTokenizer(s1, ";");
		ArrayList list = new ArrayList(5);
		while (tokenizer.hasMoreTokens())
		{
			File file = new File(tokenizer.nextToken());
			if (file.exists() && file.isDirectory())
				list.add(file);
		}
		File[] files = (File[]) list.toArray(new File[list.size()]);
		iRB = new EG_TResourceBundle(files, ".properties");
	}

	public PropertyResourceBundle CreateLocalizationData(Locale locale, String name) throws Exception
	{
		// Requires SetProperties first; throws MissingResourceException when neither the given
		// locale nor the default locale yields a bundle.
		return iRB.getBundle(name, locale);
	}
}
