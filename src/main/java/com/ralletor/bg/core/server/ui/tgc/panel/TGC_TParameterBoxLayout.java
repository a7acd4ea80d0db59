package com.ralletor.bg.core.server.ui.tgc.panel;

import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBoxLayout;

/**
 * TGC_TParameterBoxLayout is a layout use for TGC_TParameterBox.
 * STILL EMPTY hierarchically positionned between BG and TGC layers
 * 
 */
public class TGC_TParameterBoxLayout extends BG_TParameterBoxLayout
{
  /**
   * Constructor.
   */
  public TGC_TParameterBoxLayout()
  {
    // This adds nothing to the base layout.
    super();
  }

  /**
   * Constructor with the position of the boxLayout.
   *
   * @param alignment  the position of the boxLayout.
   */
  public TGC_TParameterBoxLayout(int alignment)
  {
    super(alignment);
  }
}
