/*
 * Lazily creates one shared plugin class loader through the factory, from bgclient.jar and the
 * fi_*.jar pattern, and loads tab classes by name through it. Tab instantiation checks that the
 * new object is an FI_ITab before returning it.
 */
package com.ralletor.bg.core.server.ui.fileinfo;

import com.ralletor.bg.core.server.Localization.Loc;
import com.dorviza.utl.cloader.EG_TClassLoaderFac;

abstract class FI_TClassLoader {

  private static final String sPattern = "fi_*.jar";

  private static ClassLoader sInstance = null;

  private static int sTries = 0;


  public static ClassLoader GetInstance () {

    // Only one attempt is made to create the plugin class loader
    if ((sInstance == null) && (sTries <= 0)) {
      synchronized (FI_TClassLoader.class) {
        // The counter is raised before the attempt, so a failed or null creation is not retried
        // and later calls just return null.
        sTries ++;

        try {
          sInstance = EG_TClassLoaderFac.MakeClassLoaderForPattern ("bgclient.jar", sPattern, null);
        } catch (Throwable t) {
          t.printStackTrace ();
        }

      }
    }

    return sInstance;
  }


  static Class LoadClass(String inClassName) throws ClassNotFoundException {
    ClassLoader theClassLoader = GetInstance ();
    // Without a plugin loader, Class.forName is used so tabs on the normal classpath still load.
    if (theClassLoader==null)
      return Class.forName (inClassName);
    else
      return theClassLoader.loadClass (inClassName);
  }


  static FI_ITab InstantiateTab(String inClassName) throws Exception
  {
    Class    theClass  = LoadClass(inClassName);
    Object    theObj    = theClass.newInstance();

    if (!(theObj instanceof FI_ITab))
      throw new Exception (Loc.translate ("fs.message.EXC_PLUGIN_UNEXPCLS",
                                          inClassName,
                                          theObj));

    return (FI_ITab) theObj;
  }

}
