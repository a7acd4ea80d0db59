/*
 * Options panel for the screened file export: it builds its own IFRPFileS_TOptionsModel and
 * overrides output-panel creation so the output panel is a FRPFileS_TExpOutputPanel bound to that
 * model's inner export model.
 */
package com.ralletor.bg.print.expose.fripfile_s.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOutputPanel;
import com.ralletor.bg.core.expose.fripfile_s.panel.FRPFileS_TExpOptionsModel;
import com.ralletor.bg.core.expose.fripfile_s.panel.FRPFileS_TExpOutputPanel;
import com.ralletor.bg.print.expose.frpfile.panel.IFRPFile_TOptionsModel;
import com.ralletor.bg.print.expose.frpfile.panel.IFRPFile_TOptionsPanel;

public class IFRPFileS_TOptionsPanel extends IFRPFile_TOptionsPanel
{
  public IFRPFileS_TOptionsPanel()
  {
    super(new IFRPFileS_TOptionsModel());
  }

  
  protected FRPGen_TExpOutputPanel createOutputPanel(final IFRPFile_TOptionsModel model)
  {
    // The cast succeeds only if the model's GetGRSModel returns a FRPFileS_TExpOptionsModel, like
    // the one IFRPFileS_TOptionsModel is constructed with.
    return new FRPFileS_TExpOutputPanel((FRPFileS_TExpOptionsModel)model.GetGRSModel());
  }
}
