/*
 * Resolves image names to files under configured root directories. SetProperties splits the
 * semicolon-separated "extension" and "root" properties into arrays and reads an optional
 * "postfix". CreateImage then builds candidate file names, and FindImage checks each root in
 * order, so SetProperties must run first.
 */
package com.ralletor.bg.core.server.appl;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Loads images from the file system, searching the configured root directories.
 */
public class EG_TFileImageLoader implements EG_IImageResourceLoader
{
	private File[] iRoots;
	private String[] iExts;
	private String iPostFix;

	public void SetProperties(Properties properties)
	{
		String s1 = properties.getProperty("extension");
		String s2 = properties.getProperty("root");
		iPostFix = properties.getProperty("postfix");
		StringTokenizer tokenizer = new StringTokenizer(s1, ";");
		ArrayList list = new ArrayList(5);
		while (tokenizer.hasMoreTokens())
			list.add(tokenizer.nextToken());

		iExts = (String[]) list.toArray(new String[list.size()]);
		list.clear();
		tokenizer = new StringTokenizer(s2, ";");
		while (tokenizer.hasMoreTokens())
		{
			File file = new File(tokenizer.nextToken());
			// Roots that are missing or are not directories are dropped here, so later lookups
			// never see them.
			if (file.exists() && file.isDirectory())
				list.add(file);
		}
		iRoots = (File[]) list.toArray(new File[list.size()]);
	}

	public Image CreateImage(String name) throws Exception
	{
		// Try name + extension, then name + postfix + extension, then the plain name
		Image image = null;
		int i = 0;
		// Extensions are appended as given; with extension ".png;.gif" and postfix "_s", "icon"
		// tries icon.png, icon.gif, icon_s.png, icon_s.gif, then icon.
		while ((image == null) && (i < iExts.length))
			image = FindImage(name + iExts[i++]);

		if (image == null && iPostFix != null)
		{
			String postFixName = name + iPostFix;
			int j = 0;
			while ((image == null) && (j < iExts.length))
				image = FindImage(postFixName + iExts[j++]);
		} // if
		if (image == null)
			image = FindImage(name);
		return image;
	}

 	public Image CreateImage(String name, double scale) throws Exception
 	{
 		return null;
	}

	private Image FindImage(String name) throws Exception
	{
		Image image = null;
		File file = null;
		int i = 0;
		// The first root holding an existing file wins; a name absent from every root yields null
		// rather than an exception.
		while ((image == null) && (i < iRoots.length))
		{
			file = new File(iRoots[i], name);
			if (file.exists())
				image = Toolkit.getDefaultToolkit().createImage(file.getCanonicalPath());
			i++;
		}
		return image;
	}
}
