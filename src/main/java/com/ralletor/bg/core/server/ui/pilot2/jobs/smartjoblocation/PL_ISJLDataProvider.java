package com.ralletor.bg.core.server.ui.pilot2.jobs.smartjoblocation;

import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;

/**
 * This interface provides job data to the SmartJobLocator through which is can populate its
 * SmartName templates and resolve the SmartName expressions.
 */
public interface PL_ISJLDataProvider {

  /**
   * Serve the wrapped job
   */
  public J_TJobWrapper GetJobWrapper();
  
}
