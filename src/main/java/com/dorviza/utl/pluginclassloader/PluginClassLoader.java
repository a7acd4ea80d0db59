package com.dorviza.utl.pluginclassloader;

import java.net.URL;
import java.net.URLClassLoader;

/** This internal class is the java class loader using for dynamically
 loading plug-in java classes.
 **/
public class PluginClassLoader extends URLClassLoader {
	private boolean iVerbose = false;
	private String[] iPluginInterfaceNames = null;


	/** Constructor
	 * @param urls list of URL's to be searched for class files
	 * @param parent application's class loader
	 * @param pluginInterfaceNames list of interface names defined in the plug-ins
	 */ 
	public PluginClassLoader(URL[] urls, ClassLoader parent, String[] pluginInterfaceNames) {
		super(urls, parent);
		iPluginInterfaceNames = pluginInterfaceNames;
	}

	/** This method is used to load every class and interface in the plug-ins.
	    Classes that are not one of the plug-in interfaces are loaded by the parent of the system class loader
		or, failing that, from the plug-in paths; the plug-in interfaces themselves are loaded by the framework,
		so that plug-in classes and framework classes share the same interface definition.
	 * @param name the name of the class to be loaded
	 * @param resolve passed on when the class is loaded by the framework
	 * @return the class is returned
	 * @throws ClassNotFoundException thrown if the class is not found
	 */ 
	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class c = null;
		boolean found = false;
		// Exact, case-sensitive match against the configured names; with an empty list every class
		// takes the non-interface path below.
		for (String pluginInterfaceName : iPluginInterfaceNames) {
			if (name.equals(pluginInterfaceName)) {
				found = true;
			}
		}

		if (!found) {
			try {
				// Non-interface classes are asked of the parent of the system class loader first,
				// so platform classes resolve there and classpath classes are not seen; anything
				// else must come from this loader's own URLs.
				ClassLoader system = ClassLoader.getSystemClassLoader().getParent();
				c = system.loadClass(name);
				if (iVerbose) System.out.println(name + " loaded by " + system.getClass().getName());
			} catch (ClassNotFoundException e) {
				// A class this loader defined before is given again, not defined a second time.
				c = findLoadedClass(name);
				if (c == null)
					c = super.findClass(name);
				if (iVerbose) System.out.println(name + " loaded by URLClassLoader");
			}
			if (c == null)
				throw new ClassNotFoundException();
		} else {
			// Plug-in interfaces use normal delegation through the constructor's parent, so
			// framework and plug-ins share one Class object.
			c = super.loadClass(name, resolve);
			if (iVerbose) System.out.println(name + " loaded by framework");
		}

		return c;
	}

}
