package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;

import java.util.EventListener;

/**
 * Implementations receive the tone setup channel whose metric changed and whether its target
 * curve changed with it.
 */
interface PS_TSPCMetricChangeListener extends EventListener
{
  /**
   * Notifies about a changed metric
   */
  public void metricChanged(PSC_IToneSetupChannel channel, boolean curveChanged);
}
