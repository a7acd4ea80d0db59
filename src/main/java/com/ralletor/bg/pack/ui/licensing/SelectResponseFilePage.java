/*
 * Sets up a path selection page for choosing a response file, taking its explanation, title, label
 * and browser title from translations chosen for either activation or deactivation.
 */
package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.PlatformUtils;

public class SelectResponseFilePage extends PathSelectionPage
{
   /**
    * When activation is true, the activation texts are used; when it is false, the deactivation
    * texts are used.
    */
   public SelectResponseFilePage(boolean activation)
   {
      super(0);

      // The translation mode must be set before the translate() calls below.
      if (activation)
      {
         translateForActivation();
      }
      else
      {
         translateForDeactivation();
      }

      setExplanation(translate("selectresponsefilepage.explanation"));
      setTitle(translate("selectresponsefilepage.title"));
      // On Mac platforms setLabel is never called.
      if (!PlatformUtils.isMac)
      {
         setLabel(translate("selectionresponsefilepage.label"));
      }
      setBrowserTitle(translate("selectresponsefilepage.browsertitle"));
   }
}
