package com.ralletor.bg.core.server.ui.tgc.panel;

import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterPane;

import java.awt.Component;

/**
 * TGC_TParameterPane is a panel container for TGC_TParameters and layout with TGC_TParameterPaneLayout.
 * 
 */
public class TGC_TParameterPane extends BG_TParameterPane
{
  /**
   * Constructor.
   */
  public TGC_TParameterPane(Component data)
  {
    // The data component goes to the base pane unchanged.
    super(data);
  }
}
