/*
 * Checked exception carrying the plugin jar URL that could not be loaded; the message is that URL,
 * followed by the cause's message when a cause is given.
 */
package com.ralletor.bg.core.dpc.bstask.gen;

import java.net.URL;

public class DFE_ECouldNotLoadPlugin extends Exception
{
   /** The url for the plugin jar */
   protected URL iPluginJarUrl = null;


   public DFE_ECouldNotLoadPlugin(URL theUrl)
   {
      super(String.valueOf(theUrl));
      iPluginJarUrl = theUrl;
   }

   public DFE_ECouldNotLoadPlugin(URL theUrl, Throwable iCause)
   {
      // iCause must be non-null here, because its message is read while building the text.
      super(theUrl + " (" + iCause.getMessage() + ")", iCause);
      iPluginJarUrl = theUrl;
   }


   public URL getUrl()
   {
      return iPluginJarUrl;
   }
}
