package com.ralletor.bg.core.dgc.editor;

import java.util.EventListener;

/**
 * Implementations receive the row whose metric changed and its new enabled state.
 */
interface PS_SPCMetricChangeListener extends EventListener
{
  
  /**
   * Notifies about a changed metric
   */
  public void metricChanged(int row, boolean enable);
}
