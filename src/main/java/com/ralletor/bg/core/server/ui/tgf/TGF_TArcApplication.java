/*
 * Defines a task application entry whose constructor passes all six descriptor values unchanged to
 * TGF_TApplication, adding no instance state of its own.
 */
package com.ralletor.bg.core.server.ui.tgf;

/**
 * Archive Task Application
 **/
class TGF_TArcApplication  extends TGF_TApplication
{
  /**
   * Archive
   **/
  final static String sArchive = "Archive";

    /**
     * Package-private, so only classes in this package can create these entries.
     */
    TGF_TArcApplication(String aCategory,
                        String aTaskName,
                        String[] aInputTypes,
                        String[] aOutputTypes,
                        String aOptionPanelClassName,
                        boolean aVisible)
    {
      super(aCategory,
            aTaskName,
            aInputTypes,
            aOutputTypes,
            aOptionPanelClassName,
            aVisible);
    }
}
