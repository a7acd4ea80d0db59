/*
 * Options model for the status panel that reads and writes named options directly in the inherited
 * options map.
 */
package com.ralletor.bg.core.server.products.bs.task.mps.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

public class MPS_TOptionsModel extends TGF_TAbstractOptionsModel
{
  public Object getOption(String aName)
  {
    return getOptions().get(aName);
  }

  public Object setOption(String aName, Object aValue)
  {
    return getOptions().put(aName, aValue);
  }

  public boolean IsOutputSectionDisabled()
  {
    return true;
  }

  public boolean getAllowPublicParameters()
  {
    return true;
  }

  /**
   * Fills in empty strings only for status options that are missing, leaving any value already set
   * untouched.
   */
  public void update()
  {
    if (getOption("StatusValue") == null){
	    setOption("StatusValue", "");
    }
    if (getOption("StatusNotes") == null){
	    setOption("StatusNotes", "");
    }
  }
}
