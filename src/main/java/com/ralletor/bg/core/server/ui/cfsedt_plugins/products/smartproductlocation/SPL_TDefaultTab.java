package com.ralletor.bg.core.server.ui.cfsedt_plugins.products.smartproductlocation;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt_plugins.smartlocation.SL_TDefaultTab;
import com.ralletor.bg.core.server.ui.locationselector.SL_ENoValidLocation;
import com.ralletor.bg.core.server.ui.locationselector.SL_TLocationSelector;
import com.ralletor.bg.core.server.ui.locationselector.SPL_TLocationSelector;

/**
 * Panel to manage the default settings for the LocationManager Component.
 *
 */
public class SPL_TDefaultTab
  extends SL_TDefaultTab
{
  /**
   * The Constructor.
   */
  public SPL_TDefaultTab()
  {
  }


  /**
   * When no selector is set, a new transparent one is returned each time and is not stored here.
   */
  protected SL_TLocationSelector getLocationSelector()
  {
    if (iSelectorPanel == null)
    {
      SPL_TLocationSelector loc = new SPL_TLocationSelector();
      loc.setOpaque(false);

      return loc;
    }
    return iSelectorPanel;
  }


  /**
   * Get the file name of the default template.
   * @return The default template's file name.
   */
  public String getFileName()
  {
    // Assumes the selector panel is an SPL_TLocationSelector, as getLocationSelector creates it.
    return ((SPL_TLocationSelector) iSelectorPanel).getFileName();
  }


  /**
   * Set the given container, path and filename as the
   * selected default settings in this panel.
   * @param aURL The container.
   * @param aPath The path.
   * @param aFilename The filename.
   */
  public void setLocation(BG_TURL aURL, String aPath, String aFilename)
  {
    // An invalid location is reported to the user and is not thrown to the caller.
    try
    {
      ((SPL_TLocationSelector) iSelectorPanel).setLocation(aURL, aPath, aFilename);
    }
    catch (SL_ENoValidLocation e)
    {
      Msg.error(
        this,
        Loc.translate("sl.dt.err.novaliddefloc", aURL),
        e);
    }
  }
}
