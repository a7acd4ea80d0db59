/*
 * Supplies filter templates for the "tickets" filter provider. On the first call they are built
 * from TGFS_TTicketFilter using the frame context's proxy provider, and later calls return the
 * cached array.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;

import java.util.List;

public class TGFS_TPilotPlugInTEFilterProvider extends PL_TDefaultFilterProvider {

  private BG_TTemplate[] mTemplates;

  /**
   * Create a new <code>TGFS_TPilotPlugInTEFilterProvider</code> instance.
   * 
   */
  public TGFS_TPilotPlugInTEFilterProvider() {
    super("tickets");
  }

  @Override
  public BG_TTemplate[] getTemplates() {
    if (mTemplates == null) {
      final List l = TGFS_TTicketFilter.getTemplates(getFrameContext().GetProxyProvider());     
      final BG_TTemplate[] result = new BG_TTemplate[l.size()];
      l.toArray(result);
      mTemplates = result;
    }
    return mTemplates;
  }

}
