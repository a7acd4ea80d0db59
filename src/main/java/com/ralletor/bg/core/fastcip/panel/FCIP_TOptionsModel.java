package com.ralletor.bg.core.fastcip.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

/***********************************************************************
 * A small wrapper around the TGF_TDefaultOptionsModel to disable<br>
 * the output section<br>
 ***********************************************************************/
class FCIP_TOptionsModel extends TGF_TDefaultOptionsModel 
{

  /**
   * @return always true, the output section is disabled
   */
  public boolean IsOutputSectionDisabled()
  {
    // Constant true regardless of state, so every caller sees the output section as disabled.
    return true;  
  }

}
