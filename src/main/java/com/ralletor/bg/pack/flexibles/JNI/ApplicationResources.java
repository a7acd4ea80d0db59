/*
 * Static native lookups for the resources directory and for icon file paths.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class ApplicationResources
{
   public static native String getResourcesDirectory(  );
   public static native String getPathForIcon( String filename );

}
