/*
 * Options model for the screened file export: it hands a new FRPFileS_TExpOptionsModel to the
 * parent constructor and switches two flags on.
 */
package com.ralletor.bg.print.expose.fripfile_s.panel;

import com.ralletor.bg.core.expose.fripfile_s.panel.FRPFileS_TExpOptionsModel;
import com.ralletor.bg.print.expose.frpfile.panel.IFRPFile_TOptionsModel;

class IFRPFileS_TOptionsModel extends IFRPFile_TOptionsModel
{  
  public IFRPFileS_TOptionsModel()
  {
    super(new FRPFileS_TExpOptionsModel());    
  }

  /**
   * Overridden to report screening as always enabled for this variant.
   */
  protected boolean hasScreening()
  {
    return true;  
  }

  public boolean getAllowPublicParameters()
  {
    return true;  
  }
}
