/*
 * Parameter-panel separator whose static factory marks a new instance with a client property
 * requesting the gradient style.
 */
package com.ralletor.bg.core.server.ui.tgc.panel;

import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;

/**
 * TGC_TParameterSeparator is a custom TGC_TSeparator.
 * 
 */
public class TGC_TParameterSeparator extends BG_TParameterSeparator
{

  /**
   * Constructor.
   */
  public TGC_TParameterSeparator()
  {
    super();
  }

  public static TGC_TParameterSeparator createGradientSeparator()
  {
    final TGC_TParameterSeparator tSep = new TGC_TParameterSeparator();
    // Only factory-made separators get this property; the plain constructor leaves it unset.
    tSep.putClientProperty("BG_TSeparator.separatorType", "gradient");
    return tSep;
  }
}
