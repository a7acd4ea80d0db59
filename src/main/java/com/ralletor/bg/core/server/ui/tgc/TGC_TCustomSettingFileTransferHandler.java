/*
 * Adapts the custom setting file data provider for file transfers. File and destination folder
 * URLs come from the provider and are converted for the "custom" resource area where needed, with
 * checked failures rethrown as RuntimeException. Name filtering and the allowed extension both
 * follow the provider's extension.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * File transfer implementation for a custom setting file
 */
public class TGC_TCustomSettingFileTransferHandler implements TGC_IFileTransferHandler
{
  private TGC_TCustomSettingFileDataProvider mDataProvider;

  public TGC_TCustomSettingFileTransferHandler(TGC_TCustomSettingFileDataProvider pDataProvider)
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

  @Override
  public BG_TURL getDestinationFolder()
  {
    try
    {
      BG_TURL lURL = mDataProvider.getFolderUrl();
      lURL = BGUtilities.toResourceUrlIfNeeded(lURL, "custom");
      return lURL;
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public boolean accept(File pDir, String pName)
  {
    // Delegates, so the filter matches the same exact extension the provider lists.
    return mDataProvider.accept(pDir, pName);
  }

  @Override
  public List<String> getAllowedExtensions()
  {
    // Drops the leading dot, e.g. ".lut" gives "lut".
    return Collections.singletonList(mDataProvider.getExtension().substring(1));
  }
}
