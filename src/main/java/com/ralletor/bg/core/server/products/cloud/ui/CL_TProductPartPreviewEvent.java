/*
 * Event that carries, along with its source, a list of preview-manager entries for product parts,
 * which listeners read through getEntries.
 */
package com.ralletor.bg.core.server.products.cloud.ui;

import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.ui.general.BG_TPreviewManager;

import java.util.EventObject;
import java.util.List;

public class CL_TProductPartPreviewEvent extends EventObject
{
  private List<BG_TPreviewManager.Entry< ProductPart>> mEntries;

  public CL_TProductPartPreviewEvent(Object iSource,
                                     List<BG_TPreviewManager.Entry<ProductPart>> iEntries)
  {
    super(iSource);
    // Stores the given list itself, not a copy.
    mEntries = iEntries;
  }

  public List<BG_TPreviewManager.Entry<ProductPart>> getEntries()
  {
    return mEntries;
  }
}
