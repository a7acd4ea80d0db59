package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/**
 * It is used for the box size selection.
 */
public interface TGC_IJobSizePlugIn extends TGC_IPlugIn {

  /**
   * Returns double[] containing the dimensions of a file.
   * The plugIn should also be able to retrieve from a FPP ticket.
   */
  public double[] getJobSize(BG_TURL aUrl) throws Exception;
 }
