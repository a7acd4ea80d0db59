/*
 * Resolves image names to class path resources. SetProperties stores the "root" prefix, an
 * optional "postfix" and the semicolon-separated "extension" list. Each CreateImage variant builds
 * candidate resource names, and findImage looks each one up through this class's loader, falling
 * back to the system loader.
 */
package com.ralletor.bg.core.server.appl;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Loads images as class path resources below the configured root.
 */
public class EG_TJarImageLoader implements EG_IImageResourceLoader
{
	private String iRoot;
	private String[] iExts;
	private String iPostFix;

	public void SetProperties(Properties properties)
	{
		iRoot = properties.getProperty("root");
		String extensions = properties.getProperty("extension");
		iPostFix = properties.getProperty("postfix");
		StringTokenizer tokenizer = new StringTokenizer(extensions, ";");
		ArrayList list = new ArrayList(5);
		while (tokenizer.hasMoreTokens())
			list.add(tokenizer.nextToken());

		iExts = (String[]) list.toArray(new String[list.size()]);
	}

	public Image CreateImage(String name) throws Exception
	{
		// Try name + extension, then name + postfix + extension, then the plain name
		Image image = null;
		int i = 0;
		while ((image == null) && (i < iExts.length))
			image = findImage(iRoot + name + iExts[i++]);

		if (image == null && iPostFix != null)
		{
			String postFixName = name + iPostFix;
			int j = 0;
			while ((image == null) && (j < iExts.length))
				image = findImage(iRoot + postFixName + iExts[j++]);
		}
		if (image == null)
			image = findImage(iRoot + name);
		return image;
	}

	public Image CreateImage(String name, double scale) throws Exception
	{
		// Only scales 1.0 and 2.0 are handled; any other value returns null.
		if (scale == 1.0)
			return CreateImage(name);
		else if (scale == 2.0)
		{
			Image image = null;
			String scaledName = name + "@2x";
			int i = 0;
			while ((image == null) && (i < iExts.length))
				image = findImage(iRoot + scaledName + iExts[i++]);

			if (image == null && iPostFix != null)
			{
				String postFixName = name + iPostFix + "@2x";
				int j = 0;
				while ((image == null) && (j < iExts.length))
					image = findImage(iRoot + postFixName + iExts[j++]);
			}
			return image;
		}
		return null;
	}

	private Image findImage(String name) throws Exception
	{
		URL url = null;
		ClassLoader classLoader = getClass().getClassLoader();
		// getClassLoader may return null for classes loaded by the bootstrap loader, hence the
		// check before the system loader fallback.
		if (classLoader != null)
			url = classLoader.getResource(name);
		if (url == null)
			url = ClassLoader.getSystemResource(name);
		if (url == null)
			return null;
		return Toolkit.getDefaultToolkit().createImage(url);
	}
}
