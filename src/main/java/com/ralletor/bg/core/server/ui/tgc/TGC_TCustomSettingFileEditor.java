/*
 * Resolves a custom setting file name to its URL through the shared data provider. The URL is
 * converted to a resource URL for the "custom" area where needed, and any failure is rethrown as a
 * RuntimeException.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

/**
 * File editor implementation for a custom setting file
 */
public class TGC_TCustomSettingFileEditor implements TGC_IFileEditor
{
  private TGC_TCustomSettingFileDataProvider mDataProvider;

  public TGC_TCustomSettingFileEditor(TGC_TCustomSettingFileDataProvider pDataProvider)
  {
    mDataProvider = pDataProvider;
  }

  @Override
  public BG_TURL getFile(String pName)
  {
    try
    {
      BG_TURL lURL = mDataProvider.getUrl(pName);
      lURL = BGUtilities.toResourceUrlIfNeeded(lURL, "custom");
      return lURL;
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }
}
