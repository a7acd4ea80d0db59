package com.ralletor.bg.core.server.ui.cfsedt;

import com.dorviza.utl.cloader.EG_TClassLoaderFac;

/**
 * A classloader extension for the CfsEdt.
 * It loads classes from the cfsedt jars when such a class loader is available.
 */
abstract class CFS_TClassLoader
{
    /**
     * Regular expression for the jar names, e.g. "cfsedt_tools.jar"; the dot before "jar" is
     * escaped.
     */
    private static final String CFS_JAR_PATTERN = "cfsedt_.*\\.jar";
    private static ClassLoader sInstance;
    private static int sTries = 0;

    /**
     * Loads the class through the cfsedt class loader, or via Class.forName( aClassName ) if there is none.
     *
     * @param aClassName Name of the class to be loaded
     * @throws ClassNotFoundException if the class has not been found.
     */
    public static Class< ? > loadClass( String aClassName ) throws ClassNotFoundException
    {
        ClassLoader lClassLoader = getInstance();
        // A null loader means no cfsedt jar class loader could be made, so the normal class path
        // is used.
        if( lClassLoader == null )
        {  // unpacked mode
            return Class.forName( aClassName );
        }
        else
        {  // jars mode
            return lClassLoader.loadClass( aClassName );

        }
    }


    private CFS_TClassLoader()
    {
        // empty
    }


    private static ClassLoader getInstance()
    {
        // The loader is only attempted once. After a failed attempt sTries is 1, so every later
        // call returns null and falls back to Class.forName.
        if( ( sInstance == null ) && ( sTries <= 0 ) )
        { // try to load it... once
            synchronized( CFS_TClassLoader.class )
            {
                ++sTries;

                try
                {
                    sInstance = EG_TClassLoaderFac.MakeClassLoaderForPattern( "bgclient.jar", CFS_JAR_PATTERN,
                        CFS_TClassLoader.class.getClassLoader() );
                }
                catch( Exception lExc )
                {
                    // On failure sInstance stays null.
                    lExc.printStackTrace();
                } // catch

            } // synchronized

        } // if

        return sInstance;

    }

} // class
