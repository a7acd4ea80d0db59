/*
 * Checked exception raised when a named plugin class cannot be loaded or instantiated; keeps the
 * class name, which the message quotes, and optionally the underlying cause.
 */
package com.ralletor.bg.core.dpc.bstask.gen;

public class DFE_ECouldNotLoadPluginClass extends Exception
{

   protected String iClassName = null;

   public DFE_ECouldNotLoadPluginClass(String theClassName)
   {
      super("Error connecting to DFE, could not load plugin class '" + theClassName + "'");
      iClassName = theClassName;
   }

   public DFE_ECouldNotLoadPluginClass(String theClassName, Throwable iCause)
   {
      super("Error connecting to DFE, could not load plugin class '" + theClassName + "'", iCause);
      iClassName = theClassName;
   }


   public String getClassName()
   {
      return iClassName;
   }
}
