package com.ralletor.bg.core.server.appl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
	 * This is implementation of the ResourceBundle using property files.
	 * Properties files with localization data can be in application directories.
	 */
class EG_TResourceBundle
{
	/**
	 * Cached for names known to be absent and compared by identity.
	 */
	private static final java.lang.Integer NOTFOUND = new java.lang.Integer(-1);
	/**
	 * Static and keyed only by base name plus suffix, so instances with different roots share
	 * entries.
	 */
	private static Hashtable cacheList = new Hashtable();
	private File[] iRoots;
	private String iExt;

	/* Constructors */
	EG_TResourceBundle(File[] roots, String extension)
	{
		iRoots = roots;
		iExt = ".properties";
	}

	/**
	 * This method is like the other version of getBundle.  The resource
	 * bundles contain strings that can be returned for a given locale may be
	 * obtained through this method.				 <br>
	 * The bundle is loaded using the following search pattern.
	 * <UL>
	 * <LI>Search for bundles that matches name,locale.language,locale.country,locale.variant 
	 * <LI>Search for bundle that matches name,locale.language,locale.country. 
	 * <LI>Search for bundle that matches name,locale.language. 
	 * <LI>Search for bundle that matches name,default.language,default.country,default.variant 
	 * <LI>Search for bundle that matches name,default.language,default.country. 
	 * <LI>Search for bundle that matches name,default.language. 
	 * </UL>
	 * @param baseName	Prefix of the properties file. Locale information will be appended 
	 * after the baseName.
	 * @param locale	The locale of the stringbundle the necessary input.
	 * @see java.util.ResourceBundle#getLocale
	 * @return The bundle that contains the strings.
	 * @exception	MissingResourceException Thrown when bundle information is not found.
	 */
	synchronized PropertyResourceBundle getBundle(String baseName, Locale locale) throws
	MissingResourceException
	{
		// For example, locale de_CH gives the suffix "_de_CH".
		StringBuffer suffix = new StringBuffer("_").append(locale.toString());
		// This pass never tries the bare base name and caches no misses.
		EG_TPropertyResourceBundle prb = findBundle(baseName, suffix, false);

		if (prb == null)
		{
			suffix.setLength(0);
			// Falls back to the default locale. This pass may end at the bare base name and
			// records misses.
			suffix.append("_").append(Locale.getDefault().toString());
			prb = findBundle(baseName, suffix, true);
			if (prb == null)
			{
				throw new MissingResourceException("can't find resource for " 
					+ baseName + "_" + locale, baseName + "_" + locale, "");
			}
		}
		EG_TPropertyResourceBundle tmp = prb;
		// findBundle leaves suffix at the level where the bundle was found. After a cache hit it
		// is empty, which stops the parent lookup.
		while (tmp != null && tmp.getParent() == null)
		{
			int index = suffix.toString().lastIndexOf('_');
			if (index != -1)
			{
				suffix.setLength(index);
				debug(10, "Searching for parent " + baseName + suffix);
				tmp.setParent(findBundle(baseName, suffix, true));
			}
			tmp = tmp.getParent();
		}
		return prb;
	}

	private EG_TPropertyResourceBundle findBundle(String baseName, StringBuffer suffix, 
		boolean addToCache)
	{

		// Walks toward shorter suffixes, e.g. "_de_CH", "_de", then "" when addToCache is set.
		String fullName = suffix.toString();
		String key;
		Object rez = null;
		Vector cacheSet = new Vector();

		while (true)
		{
			key = baseName + fullName;
			rez = cacheList.get(key);
			if (rez == NOTFOUND)
			{
				debug(0, "Found " + key + " in cache as NOTFOUND");
				suffix.setLength(0);
				break;

			}
			else if (rez != null)
			{
				debug(5, "Found " + key + " in cache");
				suffix.setLength(0);
				break;
			}
			else
			{
				cacheSet.addElement(key);
				InputStream is = loadPropertyStreamApplication(baseName, fullName);
				EG_TPropertyResourceBundle prb;
				if (is != null)
				{
					BufferedInputStream buf = new BufferedInputStream(is);
					try
					{
						prb = new EG_TPropertyResourceBundle(buf);
						rez = prb;
						break;
					}
					catch (Exception e)
					{
					}
				}
				int index = fullName.lastIndexOf('_');
				// Without addToCache, index 0 (the bare base name) is never tried.
				if (index == 0 && !addToCache || index == -1)
					break;
				fullName = fullName.substring(0, index);
				suffix.setLength(index);
			}
		}

		// Every name tried on the way maps to the bundle finally found, so "_de_CH" can point to
		// the "_de" bundle.
		if (rez != null)
		{
			for (int i = 0; i < cacheSet.size(); i++)
			{
				cacheList.put(cacheSet.elementAt(i), rez);
				debug(1, "Adding " + cacheSet.elementAt(i) + " to cache" 
					+ (rez == NOTFOUND ? " as NOTFOUND." : "."));
			}
		}
		else
		{
			// Misses are cached only when addToCache is set, so locale-specific misses are retried
			// on every call.
			if (addToCache)
			{
				for (int i = 0; i < cacheSet.size(); i++)
				{
					cacheList.put(cacheSet.elementAt(i), NOTFOUND);
					debug(1, "Adding " + cacheSet.elementAt(i) + " to cache as NOTFOUND.");
				}
			}
		}
		if (rez == NOTFOUND || rez == null)
			return null;

		return (EG_TPropertyResourceBundle) rez;
	}

	private InputStream loadPropertyStreamApplication(String baseName, String locale)
	{
		FileInputStream result = null;
		File file = null;
		int i = 0;
		while (result == null && i < iRoots.length)
		{
			// For example, root + "messages" + "_de" + ".properties".
			file = new File(iRoots[i], baseName + locale + iExt);
			if (file.exists())
			{
				try
				{
					result = new FileInputStream(file);
				}
				catch (Throwable ex)
				{
				}
			}
			i++;
		}
		return result;
	} // loadPropertyStreamApplication

	// Debug output, currently disabled
	private static void debug(int level, String message)
	{
	}

	private static class EG_TPropertyResourceBundle extends PropertyResourceBundle
	{
		EG_TPropertyResourceBundle(InputStream p) throws IOException
		{
			super(p);
		}
		/**
		 * Made public so the outer class can link parents, since ResourceBundle.setParent is
		 * protected.
		 */
		public void setParent(ResourceBundle parent)
		{
			super.setParent(parent);
		}
		EG_TPropertyResourceBundle getParent()
		{
			// Parents are only ever set to this type or null here, so the cast holds.
			return (EG_TPropertyResourceBundle) parent;
		}
	}
}
