package com.ralletor.bg.core.server.ui.tgc.panel;

import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;

/**
 * TGC_TParameterBox is a panel container for TGC_TParameters and layout with TGC_TParameterBoxLayout.
 * 
 */
public class TGC_TParameterBox extends BG_TParameterBox
{
  /**
   * Constructor.
   */
  public TGC_TParameterBox()
  {
    // Alignment 0 is the default.
    this(0);
  }

  /**
   * Constructor with the position of the boxLayout.
   *
   * @param alignment  the position of the boxLayout.
   */
  public TGC_TParameterBox(int alignment)
  {
    super();
    setLayout(new TGC_TParameterBoxLayout(alignment));
  }
}
