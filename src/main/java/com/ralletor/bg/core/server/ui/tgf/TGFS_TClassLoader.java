package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TClassLoader;

/**
 * Loads plug-in classes
 */
public class TGFS_TClassLoader
{
	/**
	 * Prohibit constructing of objects
	 */
	private TGFS_TClassLoader()
	{
	}

	/**
	 * DO NOT USE THIS METHOD! USE LoadClass instead!
	 */
	@Deprecated
	static ClassLoader GetInstance()
	{
		return PL_TClassLoader.GetInstance();
	}
	
	/**
	 * 
	 * Should be used to load (extension) classes please use this method instead of the getInstance
	 * 
	 * @param inClassName the full name of the class.
	 * @return the results of the loading of the request className.
	 * @throws ClassNotFoundException 
	 * @throws SecurityException 
	 * @throws LinkageError 
	 * @throws ExceptionInInitializerError 
	 */
	public static Class<?> LoadClass(String inClassName) throws ClassNotFoundException
	{
		ClassLoader loader = GetInstance();
		// When the plug-in loader is unavailable, Class.forName resolves the class through this
		// class's own loader.
		if (loader == null)
			return Class.forName(inClassName);
		else
			return loader.loadClass(inClassName);
	}
}
