/*
 * Job variant of the default tab. It only swaps in an SJL_TLocationSelector, creating a new one
 * whenever iSelectorPanel is still null.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.jobs.smartjoblocation;

import com.ralletor.bg.core.server.ui.cfsedt_plugins.smartlocation.SL_TDefaultTab;
import com.ralletor.bg.core.server.ui.locationselector.SJL_TLocationSelector;
import com.ralletor.bg.core.server.ui.locationselector.SL_TLocationSelector;

/**
 This class implements a simple panel with just a location selector.
 */
class SJL_TDefaultTab extends SL_TDefaultTab
{
   protected SL_TLocationSelector getLocationSelector()
   {
      if(iSelectorPanel == null)
         return new SJL_TLocationSelector();
      else
         return iSelectorPanel;
   }
}
