package com.dorviza.utl.cloader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Makes class loaders for jars that lie beside a jar of the class path (the anchor, e.g.
 * "bgclient.jar" or "mail.jar"): plug-in jars (pilot_*.jar, tgf_*.jar, cfsedt jars, fi_*.jar) and
 * the jars named in the configuration (JDBC drivers, viewer jars).
 * <p>
 * The loaders made are always URLClassLoaders (PL_TViewerHandler casts them). When the anchor is
 * not on the class path (running from a classes folder), a pattern finds no jar and the loader
 * has no URL of its own: every class then comes from the parent.
 * </p>
 */
public final class EG_TClassLoaderFac
{
	private EG_TClassLoaderFac()
	{
	}

	/**
	 * @param aAnchorJar
	 *            file name of a jar of the class path; the jars are looked for in its folder
	 * @param aPattern
	 *            regular expression on the file names (e.g. "pilot_.*\\.jar|tgf_.*\\.jar"); a
	 *            file name matching it as a wildcard pattern ("fi_*.jar") is taken as well
	 * @param aParent
	 *            parent of the loader; null for the class loader of this class
	 * @return a URLClassLoader over the matching jars, sorted by name
	 */
	public static ClassLoader MakeClassLoaderForPattern(String aAnchorJar, String aPattern, ClassLoader aParent)
		throws Exception
	{
		List<URL> lUrls = new ArrayList<URL>();
		File lDir = FindAnchorFolder(aAnchorJar);
		if (lDir != null && aPattern != null)
		{
			Pattern lRegex = null;
			try
			{
				lRegex = Pattern.compile(aPattern);
			}
			catch (PatternSyntaxException e)
			{
				lRegex = null;
			}
			Pattern lWildcard = Pattern.compile(WildcardToRegex(aPattern));

			File[] lFiles = lDir.listFiles();
			if (lFiles != null)
			{
				Arrays.sort(lFiles);
				for (File lFile : lFiles)
				{
					String lName = lFile.getName();
					if (!lFile.isFile())
						continue;
					if ((lRegex != null && lRegex.matcher(lName).matches()) || lWildcard.matcher(lName).matches())
						lUrls.add(ToURL(lFile));
				}
			}
		}
		return Make(lUrls, aParent);
	}

	/**
	 * @param aAnchorJar
	 *            file name of a jar of the class path; relative entries of the list are taken
	 *            from its folder (else from the working directory)
	 * @param aList
	 *            jar files (or folders) separated by ';', ',' or the path separator
	 * @param aParent
	 *            parent of the loader; null for the class loader of this class
	 * @return a URLClassLoader over the entries of the list that exist
	 */
	public static ClassLoader MakeClassLoaderForList(String aAnchorJar, String aList, ClassLoader aParent)
		throws Exception
	{
		List<URL> lUrls = new ArrayList<URL>();
		File lDir = FindAnchorFolder(aAnchorJar);
		if (aList != null)
		{
			StringTokenizer lTok = new StringTokenizer(aList, ";," + File.pathSeparator);
			while (lTok.hasMoreTokens())
			{
				String lEntry = lTok.nextToken().trim();
				if (lEntry.isEmpty())
					continue;
				File lFile = new File(lEntry);
				if (!lFile.isAbsolute() && lDir != null)
					lFile = new File(lDir, lEntry);
				if (lFile.exists())
					lUrls.add(ToURL(lFile));
				else
					System.out.println("EG_TClassLoaderFac: not found: " + lFile);
			}
		}
		return Make(lUrls, aParent);
	}

	/**
	 * @return the folder of the class path entry whose file name is aAnchorJar, null when there is
	 *         none
	 */
	public static File FindAnchorFolder(String aAnchorJar)
	{
		if (aAnchorJar == null)
			return null;
		String lCP = System.getProperty("java.class.path", "");
		StringTokenizer lTok = new StringTokenizer(lCP, File.pathSeparator);
		while (lTok.hasMoreTokens())
		{
			File lEntry = new File(lTok.nextToken());
			if (aAnchorJar.equalsIgnoreCase(lEntry.getName()))
			{
				try
				{
					lEntry = lEntry.getCanonicalFile();
				}
				catch (IOException e)
				{
					lEntry = lEntry.getAbsoluteFile();
				}
				return lEntry.getParentFile();
			}
		}
		return null;
	}

	private static ClassLoader Make(List<URL> aUrls, ClassLoader aParent)
	{
		ClassLoader lParent = aParent != null ? aParent : EG_TClassLoaderFac.class.getClassLoader();
		return new URLClassLoader(aUrls.toArray(new URL[aUrls.size()]), lParent);
	}

	private static URL ToURL(File aFile) throws MalformedURLException
	{
		return aFile.getAbsoluteFile().toURI().toURL();
	}

	private static String WildcardToRegex(String aWildcard)
	{
		StringBuilder lSB = new StringBuilder();
		for (char c : aWildcard.toCharArray())
		{
			if (c == '*')
				lSB.append(".*");
			else if (c == '?')
				lSB.append('.');
			else if (c == '|')
				lSB.append('|');
			else
				lSB.append(Pattern.quote(String.valueOf(c)));
		}
		return lSB.toString();
	}
}
