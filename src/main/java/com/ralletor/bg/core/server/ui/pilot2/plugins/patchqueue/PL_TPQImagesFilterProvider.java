/*
 * Supplies the image templates from PL_TPQImagesFilter, converted to an array, to the default
 * filter provider under the "patchqueue" ID.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.patchqueue;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;

import java.util.List;

public class PL_TPQImagesFilterProvider extends PL_TDefaultFilterProvider {

  public PL_TPQImagesFilterProvider() {
    super("patchqueue");
  }

  @Override
  public BG_TTemplate[] getTemplates() {
    List<BG_TTemplate> templates = PL_TPQImagesFilter.getTemplates();
    return templates.toArray(new BG_TTemplate[templates.size()]);
  }
}
